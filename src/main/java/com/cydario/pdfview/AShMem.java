/*
 * Binds one shared memory region for the whole process and passes it to native code in the "util"
 * library. On API 29 and later it can take a SharedMemory mapped read/write into a direct
 * ByteBuffer; otherwise it takes a ParcelFileDescriptor whose raw fd goes to native code. Each
 * bind first releases whatever region the native side still reports. If the new region is
 * rejected, bind releases it again. unbind picks its release path from the API level and a native
 * legacy flag. All public methods are static synchronized, so bind, unbind, writes and flag access
 * are serialized on the class.
 */
package com.cydario.pdfview;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SharedMemory;
import android.system.OsConstants;

import java.nio.ByteBuffer;

public class AShMem {

  private static final String TAG = "PDFView";
  private static final boolean log = false;
  
  static {
    // Loads the native library when the class initializes, before any native method below can be
    // called.
    System.loadLibrary("util");
  }

  /**
   * Unmaps the buffer before closing the region. All throwables are swallowed so a stale or absent
   * region never blocks a new bind. Does nothing below API 29.
   */
  private static void closeSharedMemory() {
    if (Build.VERSION.SDK_INT>=29) {
      try {
        SharedMemory sharedMemory = getashmemsharedmemory();
        if (sharedMemory != null) {
          ByteBuffer byteBuffer = getashmembytebuffer();
          if (byteBuffer != null)
            SharedMemory.unmap(byteBuffer);
          sharedMemory.close();
        }
      } catch (Exception e) {
      } catch (Error e) {}
    }
  }
    
  private static void closeFileDescriptor() {
    try {
      ParcelFileDescriptor parcelFileDescriptor = getashmemfiledescriptor();
      if (parcelFileDescriptor != null) {
        parcelFileDescriptor.close();
      }
    } catch (Exception e) {
    } catch (Error e) {}
  }
    
  /**
   * Returns false below API 29 without touching native state. The whole region is mapped from
   * offset 0, and only a direct buffer is handed to native code. On success the region is kept for
   * the next release; after false the caller's SharedMemory has been closed on the failure paths.
   */
  public static synchronized boolean bind(SharedMemory sharedMemory) {      // API 29+
    if (Build.VERSION.SDK_INT<29)
      return false;
    closeSharedMemory();
    clearashmem();
    try {
      int size = sharedMemory.getSize();
      ByteBuffer byteBuffer = sharedMemory.map(OsConstants.PROT_READ | OsConstants.PROT_WRITE, 0, size);
      if (byteBuffer != null && byteBuffer.isDirect() && initashmem(sharedMemory, size, byteBuffer))
        return true;
      // mapping not usable: release it again
      if (byteBuffer != null)
        SharedMemory.unmap(byteBuffer);
      sharedMemory.close();
    } catch (Exception e) {
      sharedMemory.close();
    } catch (Error e) {}
    // Clears native state again so a failed bind leaves nothing half set up.
    clearashmem();
    return false;
  }

  /**
   * Unlike the SharedMemory overload, this one has no API level check and closes only the
   * previously bound descriptor before binding.
   */
  public static synchronized boolean bind(ParcelFileDescriptor parcelFileDescriptor) {
    closeFileDescriptor();
    try {
      if (bindashmem(parcelFileDescriptor, parcelFileDescriptor.getFd()))
        return true;
      parcelFileDescriptor.close();
    } catch (Exception e) {
    } catch (Error e) {}
    unbindashmem();
    return false;
  }

  /**
   * Uses the SharedMemory path only on API 29+ when native code does not report a legacy
   * (descriptor) binding. The result comes from the native clear or unbind.
   */
  public static synchronized boolean unbind() {
    if (Build.VERSION.SDK_INT>=29 && !isashmemlegacy()) {
      closeSharedMemory();
      return clearashmem();
    } else {
      closeFileDescriptor();
      return unbindashmem();
    }
  }
    
  /**
   * Synchronized like bind and unbind, so a copy cannot overlap a rebind.
   */
  public static synchronized int copyBitmap2AShMem(Bitmap bitmap, int offset, int size) {
    return partialbitmap2ashmem(bitmap, offset, size);
  }

  public static synchronized int write(int[] data, int offset) {
    return writeashmem(data, offset);
  }

  public static synchronized boolean setWriteOK(boolean state) {
    return setashmemwriteok(state);
  }
  
  public static synchronized boolean getReadOK() {
    return getashmemreadok();
  }

  private static native boolean initashmem(SharedMemory sharedMemory, int size, ByteBuffer byteBuffer);
  private static native boolean bindashmem(ParcelFileDescriptor parcelFileDescriptor, int fd);
  private static native boolean unbindashmem();
  private static native boolean clearashmem();
  private static native int writeashmem(int[] data, int offset);
  private static native int partialbitmap2ashmem(Bitmap bitmap, int offset, int size);
  private static native boolean setashmemwriteok(boolean state);
  private static native boolean getashmemreadok();
  private static native boolean isashmemlegacy();
  private static native SharedMemory getashmemsharedmemory();
  private static native ByteBuffer getashmembytebuffer();
  private static native ParcelFileDescriptor getashmemfiledescriptor();

}
