/*
 * The native library "util" behind AShMem: shared memory between PDFViewService and the app that
 * reads the rendered page.
 *
 * Layout: int 0 is write-ok (set by this side), int 1 is read-ok (set by the reader), and what is
 * sent starts at int 2.
 *
 * The memory is bound either as a SharedMemory that AShMem has mapped (API 29+), or, the legacy
 * way, as a ParcelFileDescriptor whose file is mapped here. Every other call works on whichever
 * was bound last.
 */
#include <jni.h>
#include <stdatomic.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <sys/stat.h>

#define HEADER_INTS 2

static volatile int32_t *memory = NULL;   /* what is bound now, or NULL */
static size_t memorySize = 0;             /* in bytes */
static jboolean legacy = JNI_FALSE;

static jobject sharedMemory = NULL;       /* global references */
static jobject byteBuffer = NULL;
static jobject fileDescriptor = NULL;

static void *legacyMapping = NULL;
static size_t legacySize = 0;

/* What was written is visible to the reader before write-ok is. */
static void setWriteOk(int32_t state) {
  atomic_thread_fence(memory_order_seq_cst);
  memory[0] = state;
}

static void forget(JNIEnv *env, jobject *ref) {
  if (*ref != NULL)
    (*env)->DeleteGlobalRef(env, *ref);
  *ref = NULL;
}

static void unmapLegacy(void) {
  if (legacyMapping != NULL)
    munmap(legacyMapping, legacySize);
  if (legacy && memory != NULL && (void *) memory == legacyMapping) {
    memory = NULL;
    memorySize = 0;
  }
  legacyMapping = NULL;
  legacySize = 0;
}

JNIEXPORT jboolean JNICALL Java_com_cydario_pdfview_AShMem_initashmem(JNIEnv *env, jclass cls, jobject shm, jint size, jobject buffer) {
  void *address = (*env)->GetDirectBufferAddress(env, buffer);
  jlong capacity = (*env)->GetDirectBufferCapacity(env, buffer);
  if (address == NULL || size < (jint) (HEADER_INTS * sizeof(int32_t)) || capacity < size)
    return JNI_FALSE;
  forget(env, &sharedMemory);
  forget(env, &byteBuffer);
  sharedMemory = (*env)->NewGlobalRef(env, shm);
  byteBuffer = (*env)->NewGlobalRef(env, buffer);
  memory = (volatile int32_t *) address;
  memorySize = (size_t) size;
  legacy = JNI_FALSE;
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_cydario_pdfview_AShMem_bindashmem(JNIEnv *env, jclass cls, jobject pfd, jint fd) {
  struct stat status;
  unmapLegacy();
  forget(env, &fileDescriptor);
  if (fstat(fd, &status) != 0 || status.st_size < (off_t) (HEADER_INTS * sizeof(int32_t)))
    return JNI_FALSE;
  void *address = mmap(NULL, (size_t) status.st_size, PROT_READ | PROT_WRITE, MAP_SHARED, fd, 0);
  if (address == MAP_FAILED)
    return JNI_FALSE;
  legacyMapping = address;
  legacySize = (size_t) status.st_size;
  fileDescriptor = (*env)->NewGlobalRef(env, pfd);
  memory = (volatile int32_t *) address;
  memorySize = legacySize;
  legacy = JNI_TRUE;
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_cydario_pdfview_AShMem_unbindashmem(JNIEnv *env, jclass cls) {
  unmapLegacy();
  forget(env, &fileDescriptor);
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_cydario_pdfview_AShMem_clearashmem(JNIEnv *env, jclass cls) {
  if (!legacy) {
    memory = NULL;
    memorySize = 0;
  }
  forget(env, &sharedMemory);
  forget(env, &byteBuffer);
  return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_cydario_pdfview_AShMem_writeashmem(JNIEnv *env, jclass cls, jintArray data, jint offset) {
  if (memory == NULL || data == NULL || offset < 0)
    return 0;
  jsize count = (*env)->GetArrayLength(env, data);
  if ((size_t) offset + (size_t) count > memorySize / sizeof(int32_t))
    return 0;
  jint *values = (*env)->GetIntArrayElements(env, data, NULL);
  if (values == NULL)
    return -1;
  for (jsize i = 0; i < count; i++)
    memory[offset + i] = values[i];
  (*env)->ReleaseIntArrayElements(env, data, values, JNI_ABORT);
  setWriteOk(1);
  return count;
}

/* Called as copyBitmap2AShMem(bitmap, bitmapOffset, bitmapSize): the next chunk of the bitmap's
 * pixel bytes, from bitmapOffset on, as many as fit after the header, to int 2. */
JNIEXPORT jint JNICALL Java_com_cydario_pdfview_AShMem_partialbitmap2ashmem(JNIEnv *env, jclass cls, jobject bitmap, jint bitmapOffset, jint bitmapSize) {
  if (memory == NULL || bitmap == NULL || bitmapOffset < 0)
    return 0;
  jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
  jmethodID getByteCount = (*env)->GetMethodID(env, bitmapClass, "getByteCount", "()I");
  jmethodID copyPixelsToBuffer = (*env)->GetMethodID(env, bitmapClass, "copyPixelsToBuffer", "(Ljava/nio/Buffer;)V");
  if (getByteCount == NULL || copyPixelsToBuffer == NULL) {
    (*env)->ExceptionClear(env);
    return -1;
  }
  jint byteCount = (*env)->CallIntMethod(env, bitmap, getByteCount);
  if ((*env)->ExceptionCheck(env)) {
    (*env)->ExceptionClear(env);
    return -1;
  }
  jint end = bitmapSize < byteCount ? bitmapSize : byteCount;
  size_t room = memorySize - HEADER_INTS * sizeof(int32_t);
  size_t count = bitmapOffset < end ? (size_t) (end - bitmapOffset) : 0;
  if (count > room)
    count = room;
  if (count == 0)
    return 0;
  void *pixels = malloc((size_t) byteCount);
  if (pixels == NULL)
    return -1;
  jobject buffer = (*env)->NewDirectByteBuffer(env, pixels, byteCount);
  if (buffer != NULL)
    (*env)->CallVoidMethod(env, bitmap, copyPixelsToBuffer, buffer);
  if (buffer == NULL || (*env)->ExceptionCheck(env)) {
    (*env)->ExceptionClear(env);
    free(pixels);
    return -1;
  }
  memcpy((void *) (memory + HEADER_INTS), (char *) pixels + bitmapOffset, count);
  (*env)->DeleteLocalRef(env, buffer);
  free(pixels);
  setWriteOk(1);
  return (jint) count;
}

JNIEXPORT jboolean JNICALL Java_com_cydario_pdfview_AShMem_setashmemwriteok(JNIEnv *env, jclass cls, jboolean state) {
  if (memory == NULL)
    return JNI_FALSE;
  setWriteOk(state ? 1 : 0);
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_cydario_pdfview_AShMem_getashmemreadok(JNIEnv *env, jclass cls) {
  return memory != NULL && memory[1] != 0;
}

JNIEXPORT jboolean JNICALL Java_com_cydario_pdfview_AShMem_isashmemlegacy(JNIEnv *env, jclass cls) {
  return legacy;
}

JNIEXPORT jobject JNICALL Java_com_cydario_pdfview_AShMem_getashmemsharedmemory(JNIEnv *env, jclass cls) {
  return sharedMemory == NULL ? NULL : (*env)->NewLocalRef(env, sharedMemory);
}

JNIEXPORT jobject JNICALL Java_com_cydario_pdfview_AShMem_getashmembytebuffer(JNIEnv *env, jclass cls) {
  return byteBuffer == NULL ? NULL : (*env)->NewLocalRef(env, byteBuffer);
}

JNIEXPORT jobject JNICALL Java_com_cydario_pdfview_AShMem_getashmemfiledescriptor(JNIEnv *env, jclass cls) {
  return fileDescriptor == NULL ? NULL : (*env)->NewLocalRef(env, fileDescriptor);
}
