/*
 * Plays the calling app. run() reads system properties (pdf, action, password, pages, content and
 * those in EXTRAS), then starts PDFViewActivity by intent or binds PDFViewService, and prints what
 * comes back. The static helpers are shared with the tests. start and settle pump the main looper
 * until the activity finishes or shows a Communication, answerPassword fills the prompt, and
 * finish runs the host's teardown. For the service, bind gives a Messenger, send has each message
 * handled before it returns, and readPage walks the handshake in the first two ints of the shared
 * region.
 */
package com.cydario.pdfview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SharedMemory;
import android.system.OsConstants;
import android.widget.EditText;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The calling app, played under Robolectric, which is the Android host here: it starts
 * PDFViewActivity by intent or binds PDFViewService, as another app does, and prints what comes
 * back. The README shows how to run it; the tests call the app through its helpers too.
 */
@RunWith(RobolectricTestRunner.class)
public class PDFViewCaller {

  /**
   * Each intent action is this prefix plus a name such as COUNT_PAGES or RENDER_PAGES.
   */
  static final String ACTION = "com.cydario.pdfview.action.";
  /**
   * The what codes of the service's messages. callService sends them in the order SETUP,
   * BIND_ASHMEM, OPEN_PDF, one RENDER_PAGE per page, CLOSE_PDF and UNBIND_ASHMEM.
   */
  static final int SETUP = 1, BIND_ASHMEM = 2, UNBIND_ASHMEM = 3, OPEN_PDF = 4, CLOSE_PDF = 5, RENDER_PAGE = 6;

  @Test
  public void run() throws Exception {
    String pdf = System.getProperty("pdf");
    // Without -Dpdf, the direct-start dialog is shown, its button is pressed and the result code
    // is printed.
    if (pdf == null) {
      ActivityController<PDFViewActivity> controller = start(new Intent(Intent.ACTION_MAIN));
      AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
      System.out.println("dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      finish(controller);
      System.out.println("Done pressed, result code: " + shadowOf(controller.get()).getResultCode());
      return;
    }
    File file = new File(pdf);
    Uri uri = Uri.fromFile(file);
    // With -Dcontent=true the file is served under a content URI, so the PDF reaches the app
    // through the content resolver instead of a file path.
    if (Boolean.getBoolean("content")) {
      uri = Uri.parse("content://com.cydario.pdfview.caller/" + file.getName());
      serve(uri, file);
    }
    String action = System.getProperty("action", "COUNT_PAGES");
    String password = System.getProperty("password");
    if (action.equals("SERVICE")) {
      // A password is first given to the activity through COUNT_PAGES, because the service opens a
      // protected PDF only with the password the activity kept (see PDFViewServiceTest).
      if (password != null)
        callActivity(intent("COUNT_PAGES", uri, "application/pdf"), password);
      callService(uri);
    } else {
      Intent intent = intent(action, uri, "application/pdf");
      intent.putExtras(extras());
      String pages = System.getProperty("pages");
      if (pages != null)
        intent.putExtra("PAGE_SET", pages.isEmpty() ? new int[0] : Arrays.stream(pages.split(",")).mapToInt(Integer::parseInt).toArray());
      callActivity(intent, password);
    }
  }

  /** Extra name, system property, type. */
  private static final String[][] EXTRAS = {
      { "RESOLUTION", "resolution", "float" }, { "PAGE_WIDTH", "width", "int" }, { "PAGE_HEIGHT", "height", "int" },
      { "AUTO_ROTATE", "autorotate", "boolean" }, { "TRANSLUCENT", "translucent", "boolean" }, { "DESTINATION", "destination", "" },
      { "DISPLAY_ORIENTATION", "orientation", "int" }, { "CONTENT_PROVIDER_CHANGE", "change", "boolean" } };

  /**
   * Only properties that are set become extras, so the activity's own defaults hold for the rest.
   * A type not listed, the empty string in EXTRAS, stores the value as a String, as for
   * DESTINATION.
   */
  private static Bundle extras() {
    Bundle extras = new Bundle();
    for (String[] extra : EXTRAS) {
      String value = System.getProperty(extra[1]);
      if (value == null)
        continue;
      switch (extra[2]) {
        case "float": extras.putFloat(extra[0], Float.parseFloat(value)); break;
        case "int": extras.putInt(extra[0], Integer.parseInt(value)); break;
        case "boolean": extras.putBoolean(extra[0], Boolean.parseBoolean(value)); break;
        default: extras.putString(extra[0], value);
      }
    }
    return extras;
  }

  /**
   * Answers at most two prompts: first the given password, then Cancel if it was wrong, so a run
   * never waits on a dialog. A null password presses Cancel at the first prompt.
   */
  private static void callActivity(Intent intent, String password) throws Exception {
    ActivityController<PDFViewActivity> controller = start(intent);
    if (passwordAsked()) {
      System.out.println("password dialog shown");
      answerPassword(controller, password);
      if (passwordAsked()) {
        System.out.println("wrong password: " + ShadowToast.getTextOfLatestToast() + ", asked again; Cancel pressed");
        answerPassword(controller, null);
      }
    }
    finish(controller);
    Activity activity = controller.get();
    Intent result = shadowOf(activity).getResultIntent();
    System.out.println("result code: " + shadowOf(activity).getResultCode()
        + (result == null ? "" : ", PAGES: " + result.getIntExtra("PAGES", -1)));
    System.out.println("toasts shown: " + ShadowToast.shownToastCount() + (ShadowToast.shownToastCount() > 0 ? ", last: " + ShadowToast.getTextOfLatestToast() : ""));
    String destination = intent.getStringExtra("DESTINATION");
    // PNGs are looked for from page 1 up to the PAGES count in the result. If PAGES is missing the
    // loop does not run, and pages left out of PAGE_SET have no file and are skipped.
    if (destination != null && result != null)
      for (int page = 1; page <= result.getIntExtra("PAGES", 0); page++) {
        // Locale.ENGLISH keeps %d in ASCII digits whatever the default locale is, so the names
        // match the files the activity wrote.
        File png = new File(String.format(Locale.ENGLISH, destination, page));
        if (png.exists()) {
          java.awt.image.BufferedImage image = ImageIO.read(png);
          System.out.println(png + ": " + image.getWidth() + " x " + image.getHeight());
        }
      }
  }

  private static void callService(Uri uri) throws Exception {
    // The service is created but never started; binding alone drives it.
    ServiceController<PDFViewService> controller = Robolectric.buildService(PDFViewService.class).create();
    Messenger messenger = bind(controller);
    Bundle setup = extras();
    setup.putString("URI", uri.toString());
    send(messenger, SETUP, setup);
    // Size of the shared region in bytes, 65536 by default. -Dtransport=fd maps a temporary file
    // instead of SharedMemory.
    int size = Integer.parseInt(System.getProperty("memory", "65536"));
    ByteBuffer memory = System.getProperty("transport", "").equals("fd")
        ? bindFile(messenger, File.createTempFile("pdfview", ".mem"), size) : bindSharedMemory(messenger, size);
    send(messenger, OPEN_PDF, null);
    // There is no foreground notification when OPEN_PDF failed, for example for a protected PDF
    // with no kept password.
    Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
    if (notification != null)
      System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " - " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    // Pages are numbered from 1; only page 1 is read by default.
    for (String page : System.getProperty("pages", "1").split(",")) {
      ByteArrayOutputStream pixels = new ByteArrayOutputStream();
      int[] wh = readPage(messenger, memory, Integer.parseInt(page), pixels);
      if (wh == null) {
        System.out.println("page " + page + ": nothing sent");
        continue;
      }
      String png = String.format(Locale.ENGLISH, System.getProperty("destination", "page-%d.png"), Integer.parseInt(page));
      // The bytes are in the order Bitmap.copyPixelsToBuffer gives for ARGB_8888, so
      // copyPixelsFromBuffer rebuilds the page: width × height × 4 bytes.
      Bitmap bitmap = Bitmap.createBitmap(wh[0], wh[1], Bitmap.Config.ARGB_8888);
      bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels.toByteArray()));
      try (FileOutputStream out = new FileOutputStream(png)) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("page " + page + ": " + wh[0] + " x " + wh[1] + ", " + pixels.size() + " bytes, written to " + png);
    }
    // Closes the PDF, then releases the memory.
    send(messenger, CLOSE_PDF, null);
    send(messenger, UNBIND_ASHMEM, null);
    System.out.println("after CLOSE_PDF, notification gone: " + shadowOf(controller.get()).isForegroundStopped());
  }

  static Context context() {
    return RuntimeEnvironment.getApplication();
  }

  /**
   * type may be null, which gives an intent without a MIME type; the activity refuses that, as
   * refusalsEndCanceled shows.
   */
  static Intent intent(String action, Uri data, String type) {
    Intent intent = new Intent(ACTION + action);
    intent.setDataAndType(data, type);
    return intent;
  }

  /** Serves the file's bytes as the content of uri, through the host's content resolver. */
  static void serve(Uri uri, File file) {
    // The supplier opens a new stream on each read, so a rewritten file is seen. A missing file
    // becomes an unchecked IllegalStateException, because the supplier cannot throw a checked
    // exception.
    shadowOf(context().getContentResolver()).registerInputStreamSupplier(uri, () -> {
      try {
        return new FileInputStream(file);
      } catch (FileNotFoundException e) {
        throw new IllegalStateException(e);
      }
    });
  }

  /** Starts PDFViewActivity and waits until it finishes or shows a dialog for the user. */
  static ActivityController<PDFViewActivity> start(Intent intent) throws InterruptedException {
    // setup() takes the activity through create, start and resume, so whatever it starts there is
    // already running when settle() begins.
    ActivityController<PDFViewActivity> controller = Robolectric.buildActivity(PDFViewActivity.class, intent).setup();
    settle(controller);
    return controller;
  }

  /**
   * Polls up to 3000 times with 10 ms sleeps, about 30 s, and idles the main looper each round so
   * that work posted from other threads runs. On timeout it returns quietly and leaves the
   * caller's checks to fail.
   */
  static void settle(ActivityController<PDFViewActivity> controller) throws InterruptedException {
    for (int i = 0; i < 3000; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Dialog dialog = ShadowDialog.getLatestDialog();
      // A showing Communication means the activity is waiting for the user, so more polling would
      // only run out the time.
      if (controller.get().isFinishing() || (dialog instanceof Communication && dialog.isShowing()))
        return;
      Thread.sleep(10);
    }
  }

  static boolean passwordAsked() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // The password field's id tells the prompt apart from other Communication dialogs, such as the
    // direct-start info.
    return dialog instanceof Communication && dialog.isShowing() && dialog.findViewById(R.id.pdfview_get_password_password) != null;
  }

  /** Types the password into the dialog and presses OK, or presses Cancel when it is null. */
  static void answerPassword(ActivityController<PDFViewActivity> controller, String password) throws InterruptedException {
    // Communication extends AlertDialog, so this cast holds for the prompt.
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    if (password != null)
      ((EditText) dialog.findViewById(R.id.pdfview_get_password_password)).setText(password);
    dialog.getButton(password != null ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
    // Settles again, so the activity has either finished or shown the prompt a second time.
    settle(controller);
  }

  /** Once the activity has finished, the host pauses, stops and destroys it. */
  static void finish(ActivityController<PDFViewActivity> controller) {
    // Idles first, so queued work runs before isFinishing() is checked. An activity that is still
    // running, for example one showing a dialog, is left alive.
    shadowOf(Looper.getMainLooper()).idle();
    if (controller.get().isFinishing())
      controller.pause().stop().destroy();
  }

  static Messenger bind(ServiceController<PDFViewService> controller) {
    // Calls onBind directly and wraps the returned binder. There is no real connection, so the
    // messages wait on the main looper until it is idled.
    return new Messenger(controller.get().onBind(new Intent(ACTION + "RENDER_PAGES_ASHMEM")));
  }

  static void send(Messenger messenger, int what, Bundle data) throws RemoteException {
    Message message = Message.obtain(null, what);
    if (data != null)
      message.setData(data);
    messenger.send(message);
    // Idling runs the service's handler, so the tests can check its state as soon as send returns.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static ByteBuffer bindSharedMemory(Messenger messenger, int size) throws Exception {
    // SharedMemory is Parcelable, so the region itself travels in the Bundle while this side keeps
    // its own read-write mapping.
    SharedMemory sharedMemory = SharedMemory.create("pdfview", size);
    ByteBuffer memory = sharedMemory.map(OsConstants.PROT_READ | OsConstants.PROT_WRITE, 0, size);
    Bundle data = new Bundle();
    data.putParcelable("SHARED_MEMORY", sharedMemory);
    send(messenger, BIND_ASHMEM, data);
    // The header ints are read and written in native byte order on this side.
    return memory.order(ByteOrder.nativeOrder());
  }

  static ByteBuffer bindFile(Messenger messenger, File file, int size) throws Exception {
    ByteBuffer memory;
    // setLength makes the file big enough to map size bytes. The mapping stays valid after the
    // RandomAccessFile is closed.
    try (RandomAccessFile access = new RandomAccessFile(file, "rw")) {
      access.setLength(size);
      memory = access.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, size);
    }
    Bundle data = new Bundle();
    // The service gets its own read-write descriptor for the same file, so both sides see the same
    // bytes.
    data.putParcelable("FILE_DESCRIPTOR", ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE));
    send(messenger, BIND_ASHMEM, data);
    return memory.order(ByteOrder.nativeOrder());
  }

  /**
   * The reader's side: asks for the page, then takes its width and height and its pixels chunk by
   * chunk (int 0 write-ok, int 1 read-ok, data from int 2). Null when the service stops sending.
   */
  static int[] readPage(Messenger messenger, ByteBuffer memory, int page, ByteArrayOutputStream pixels) throws RemoteException {
    // Clears write-ok and read-ok before asking, so flags left over from the previous page cannot
    // be taken for this one.
    memory.putInt(0, 0).putInt(4, 0);
    Bundle data = new Bundle();
    data.putInt("PAGE", page);
    send(messenger, RENDER_PAGE, data);
    // Here write-ok 1 means the width and height are in place at bytes 8 and 12.
    if (!awaitWriteOK(memory, 1))
      return null;
    int[] size = { memory.getInt(8), memory.getInt(12) };
    // A chunk fills everything after the two flags. With 65536 bytes that is 65528, so a 200 x 300
    // page of 240000 bytes takes four rounds, and the last one carries 43416 bytes.
    byte[] chunk = new byte[memory.capacity() - 8];
    for (int remaining = size[0] * size[1] * 4; remaining > 0; ) {
      // Setting read-ok asks for the next chunk; the service answers by clearing write-ok.
      memory.putInt(4, 1);
      if (!awaitWriteOK(memory, 0))
        return null;
      // Clearing read-ok lets the service write the chunk; write-ok back at 1 marks it ready from
      // byte 8.
      memory.putInt(4, 0);
      if (!awaitWriteOK(memory, 1))
        return null;
      // The last chunk is only partly filled, so only the remaining bytes are copied.
      int count = Math.min(chunk.length, remaining);
      // The absolute bulk get leaves the buffer's position unchanged, so every round reads from
      // byte 8.
      memory.get(8, chunk, 0, count);
      pixels.write(chunk, 0, count);
      remaining -= count;
    }
    return size;
  }

  /** Lets the service's messages run, 10 ms at a time, until write-ok is state; false after 10 s. */
  static boolean awaitWriteOK(ByteBuffer memory, int state) {
    // idleFor moves the looper's clock forward, so the service's own timeouts can fire during this
    // wait.
    for (int i = 0; i < 1000 && memory.getInt(0) != state; i++)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    return memory.getInt(0) == state;
  }
}
