/*
 * Exercises PDFViewService through the PDFViewCaller helpers. Each test creates the service, binds
 * its Messenger, sends SETUP with a file URI and render options, binds memory and sends OPEN_PDF
 * before reading pages. A page's bytes are compared with what MuPDFCore draws directly at the same
 * size, and the foreground notification shows whether a PDF is open. The tests cover both memory
 * transports, the timing of the chunk handshake, an out-of-range page and a protected PDF.
 */
package com.cydario.pdfview;

import static com.cydario.pdfview.PDFViewCaller.CLOSE_PDF;
import static com.cydario.pdfview.PDFViewCaller.OPEN_PDF;
import static com.cydario.pdfview.PDFViewCaller.RENDER_PAGE;
import static com.cydario.pdfview.PDFViewCaller.SETUP;
import static com.cydario.pdfview.PDFViewCaller.UNBIND_ASHMEM;
import static com.cydario.pdfview.PDFViewCaller.awaitWriteOK;
import static com.cydario.pdfview.PDFViewCaller.bind;
import static com.cydario.pdfview.PDFViewCaller.bindFile;
import static com.cydario.pdfview.PDFViewCaller.bindSharedMemory;
import static com.cydario.pdfview.PDFViewCaller.context;
import static com.cydario.pdfview.PDFViewCaller.readPage;
import static com.cydario.pdfview.PDFViewCaller.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Messenger;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** PDFViewService bound through its Messenger, pages handed over in shared memory. */
@RunWith(RobolectricTestRunner.class)
public class PDFViewServiceTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * JUnit makes a new instance for each test, so each test gets its own service and Messenger.
   */
  private final ServiceController<PDFViewService> controller = Robolectric.buildService(PDFViewService.class).create();
  private final Messenger messenger = bind(controller);

  /**
   * The URI is added to the caller's options bundle, which becomes SETUP's data.
   */
  private void setup(File pdf, Bundle setup) throws Exception {
    setup.putString("URI", Uri.fromFile(pdf).toString());
    send(messenger, SETUP, setup);
  }

  /** The page as MuPDFCore draws it, in the bytes that the reader gets. */
  private static byte[] drawn(File pdf, int page, int width, int height, boolean translucent) throws Exception {
    MuPDFCore core = new MuPDFCore(pdf.getPath());
    // countPages must come before loadPage, which refuses otherwise (see MuPDFCoreTest). page
    // counts from 1 here, while loadPage takes an index from 0.
    core.countPages();
    core.loadPage(page - 1);
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    assertTrue(core.drawPage(bitmap, width, height, translucent));
    // ARGB_8888 takes four bytes per pixel.
    ByteBuffer pixels = ByteBuffer.allocate(width * height * 4);
    bitmap.copyPixelsToBuffer(pixels);
    return pixels.array();
  }

  private int notificationIcon() {
    NotificationManager manager = context().getSystemService(NotificationManager.class);
    return shadowOf(manager).getNotification(2207).getSmallIcon().getResId();
  }

  private boolean foreground() {
    // True only while a notification has been posted and not withdrawn since; a service that never
    // entered the foreground has none.
    return shadowOf(controller.get()).getLastForegroundNotification() != null && !shadowOf(controller.get()).isForegroundStopped();
  }

  @Test
  public void renderPageIntoSharedMemory() throws Exception {
    File pdf = Pdfs.make(folder.getRoot());
    Bundle resolution = new Bundle();
    resolution.putFloat("RESOLUTION", 144f);
    setup(pdf, resolution);
    ByteBuffer memory = bindSharedMemory(messenger, 65536);
    send(messenger, OPEN_PDF, null);
    // A successful OPEN_PDF puts the service in the foreground with the rendering text.
    assertTrue(foreground());
    assertEquals(context().getString(R.string.notification_rendering_active),
        shadowOf(controller.get()).getLastForegroundNotification().extras.getCharSequence("android.text").toString());
    // The portrait icon is shown before any page has been rendered.
    assertEquals(R.drawable.ic_menu_port_dark, notificationIcon());

    ByteArrayOutputStream pixels = new ByteArrayOutputStream();
    // At 144 dpi the 300 x 200 page 2 comes back as 600 x 400 pixels, and the icon then turns to
    // landscape.
    assertArrayEquals(new int[] { 600, 400 }, readPage(messenger, memory, 2, pixels));
    assertArrayEquals(drawn(pdf, 2, 600, 400, false), pixels.toByteArray());
    assertEquals(R.drawable.ic_menu_land_dark, notificationIcon());

    send(messenger, CLOSE_PDF, null);
    // CLOSE_PDF takes the service out of the foreground.
    assertFalse(foreground());
    send(messenger, UNBIND_ASHMEM, null);
  }

  @Test
  public void renderPageThroughAFileDescriptor() throws Exception {
    File pdf = Pdfs.make(folder.getRoot());
    Bundle box = new Bundle();
    box.putInt("PAGE_WIDTH", 100);
    box.putInt("PAGE_HEIGHT", 200);
    box.putBoolean("AUTO_ROTATE", true);
    box.putBoolean("TRANSLUCENT", true);
    setup(pdf, box);
    // 16384 bytes leaves 16376 per chunk, so the handshake runs many rounds for one page.
    ByteBuffer memory = bindFile(messenger, folder.newFile("memory"), 16384);
    send(messenger, OPEN_PDF, null);

    // page 1 fits the 100 x 200 box; the landscape page 2 is turned and scaled by the larger factor,
    // 133 rounded down to even
    ByteArrayOutputStream pixels = new ByteArrayOutputStream();
    // Page 1 is 200 x 300 in a 100 x 200 box. The smaller factor, 1/2, gives 100 x 150.
    assertArrayEquals(new int[] { 100, 150 }, readPage(messenger, memory, 1, pixels));
    pixels.reset();
    // Page 2 is 300 x 200. The factors 200/300 and 100/200 give 2/3 as the larger, so 200 x 133.3.
    assertArrayEquals(new int[] { 200, 132 }, readPage(messenger, memory, 2, pixels));
    assertArrayEquals(drawn(pdf, 2, 200, 132, true), pixels.toByteArray());
    // Here the memory is released before CLOSE_PDF, the reverse of renderPageIntoSharedMemory, and
    // the service still leaves the foreground.
    send(messenger, UNBIND_ASHMEM, null);
    send(messenger, CLOSE_PDF, null);
    assertFalse(foreground());
  }

  @Test
  public void startCommandFollowsWhetherAPdfIsOpen() {
    Intent intent = new Intent(PDFViewService.ACTION_RENDER_PAGES_ASHMEM).setPackage(context().getPackageName());
    assertEquals(PDFViewService.class.getName(), context().getPackageManager().resolveService(intent, 0).serviceInfo.name);
    // A start command with no PDF open does not bring the service into the foreground.
    controller.withIntent(intent).startCommand(0, 1);
    assertNull(shadowOf(controller.get()).getLastForegroundNotification());
  }

  @Test
  public void chunksWaitForTheReaderAndASilentReaderClosesThePdf() throws Exception {
    setup(Pdfs.make(folder.getRoot()), new Bundle());
    ByteBuffer memory = bindSharedMemory(messenger, 4096);
    send(messenger, OPEN_PDF, null);
    Bundle page = new Bundle();
    page.putInt("PAGE", 1);
    // RENDER_PAGE is sent by hand instead of through readPage, so the test controls each step of
    // the handshake.
    send(messenger, RENDER_PAGE, page);
    assertTrue(awaitWriteOK(memory, 1));
    assertEquals(200, memory.getInt(8));
    assertEquals(300, memory.getInt(12));

    // no chunk moves until the reader sets read-ok, nor until it clears it again
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    // A second later write-ok is still 1 and the width is still in the header: no chunk has been
    // written.
    assertEquals(1, memory.getInt(0));
    assertEquals(200, memory.getInt(8));
    // The reader sets read-ok, which the service answers by clearing write-ok.
    memory.putInt(4, 1);
    assertTrue(awaitWriteOK(memory, 0));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    // With read-ok still set, write-ok stays 0 for another second.
    assertEquals(0, memory.getInt(0));
    assertTrue(foreground());

    // the reader stops answering: after the service's waiting time of 5 s, CLOSE_PDF
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    assertFalse(foreground());
  }

  @Test
  public void pageOutOfRangeClosesThePdf() throws Exception {
    setup(Pdfs.make(folder.getRoot()), new Bundle());
    ByteBuffer memory = bindSharedMemory(messenger, 4096);
    send(messenger, OPEN_PDF, null);
    // Page 4 of a three-page PDF: no write-ok comes, so readPage returns null, and the service has
    // left the foreground.
    assertNull(readPage(messenger, memory, 4, new ByteArrayOutputStream()));
    assertFalse(foreground());
  }

  @Test
  public void protectedPdfOpensWithThePasswordTheActivityKept() throws Exception {
    // A protected one-page PDF of 200 x 300.
    setup(Pdfs.make(folder.getRoot(), "secret.pdf", "secret", Pdfs.SIZES[0]), new Bundle());
    ByteBuffer memory = bindSharedMemory(messenger, 65536);
    send(messenger, OPEN_PDF, null);
    // Without a kept password, OPEN_PDF does not open the PDF.
    assertFalse(foreground());

    // commit() writes synchronously, so the password is stored before the second OPEN_PDF reads
    // it.
    context().getSharedPreferences("PDFView", 0).edit().putString("password", "secret").commit();
    send(messenger, OPEN_PDF, null);
    assertTrue(foreground());
    assertArrayEquals(new int[] { 200, 300 }, readPage(messenger, memory, 1, new ByteArrayOutputStream()));
  }
}
