/*
 * Drives PDFViewActivity the way another app would, through the PDFViewCaller helpers. Each test
 * builds an intent and lets the activity run until it finishes or waits on the user. It then
 * checks the result code, the result intent, the dialogs, the toasts and any files written. The
 * PDFs come from Pdfs.make in a fresh temporary folder per test. The cases cover counting,
 * rendering to PNG, content URIs, passwords, the launcher start and refusals.
 */
package com.cydario.pdfview;

import static com.cydario.pdfview.PDFViewCaller.answerPassword;
import static com.cydario.pdfview.PDFViewCaller.context;
import static com.cydario.pdfview.PDFViewCaller.finish;
import static com.cydario.pdfview.PDFViewCaller.intent;
import static com.cydario.pdfview.PDFViewCaller.passwordAsked;
import static com.cydario.pdfview.PDFViewCaller.serve;
import static com.cydario.pdfview.PDFViewCaller.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** PDFViewActivity started by intent, as the manifest declares it. */
@RunWith(RobolectricTestRunner.class)
public class PDFViewActivityTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Runs the host's teardown, then checks that the activity is finishing with the expected code.
   * It returns whatever result intent the activity set.
   */
  private static Intent finished(ActivityController<PDFViewActivity> controller, int resultCode) {
    finish(controller);
    assertTrue(controller.get().isFinishing());
    assertEquals(resultCode, shadowOf(controller.get()).getResultCode());
    return shadowOf(controller.get()).getResultIntent();
  }

  private static Intent pdf(String action, File file) {
    return intent(action, Uri.fromFile(file), "application/pdf");
  }

  /**
   * Each call starts a new activity, so the count comes from that run alone; -1 means the result
   * had no PAGES.
   */
  private static int countPages(Intent intent) throws Exception {
    return finished(start(intent), Activity.RESULT_OK).getIntExtra("PAGES", -1);
  }

  /**
   * destination is a format pattern with one %d for the page number, the same pattern the activity
   * got in DESTINATION.
   */
  private static BufferedImage png(String destination, int page) throws Exception {
    return ImageIO.read(new File(String.format(destination, page)));
  }

  private static String size(BufferedImage image) {
    return image.getWidth() + "x" + image.getHeight();
  }

  @Test
  public void countPages() throws Exception {
    File file = Pdfs.make(folder.getRoot());
    Intent intent = pdf("COUNT_PAGES", file);
    // Checks that the manifest's intent filter sends this action with the PDF type to
    // PDFViewActivity.
    assertEquals(PDFViewActivity.class.getName(), context().getPackageManager().resolveActivity(intent, 0).activityInfo.name);

    Intent result = finished(start(intent), Activity.RESULT_OK);
    assertEquals(3, result.getIntExtra("PAGES", -1));
    assertEquals(Uri.fromFile(file), result.getData());
    assertEquals("application/pdf", result.getType());
    // A progress dialog is shown even when the activity only counts pages.
    assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof Advancement);
  }

  @Test
  public void renderPagesToPng() throws Exception {
    File file = Pdfs.make(folder.getRoot());
    String destination = folder.getRoot() + "/page-%d.png";
    finished(start(pdf("RENDER_PAGES", file).putExtra("PAGE_SET", new int[] { 1, 3 })
        .putExtra("RESOLUTION", 144f).putExtra("DESTINATION", destination)), Activity.RESULT_OK);
    Advancement progress = (Advancement) ShadowDialog.getShownDialogs().get(0);
    // With PAGE_SET { 1, 3 } the progress maximum is two pages, and both are done.
    assertEquals(2, progress.getMax());
    assertEquals(2, progress.getProgress());
    // RESOLUTION 144 is twice 72 points per inch. Page 1, 200 x 300 points, becomes 400 x 600
    // pixels, and page 3, 100 x 150, becomes 200 x 300.
    BufferedImage first = png(destination, 1);
    assertEquals("400x600", size(first));
    assertEquals("200x300", size(png(destination, 3)));
    // Page 2 is not in PAGE_SET, so it gets no file.
    assertFalse(new File(String.format(destination, 2)).exists());
    // Without TRANSLUCENT the centre pixel is opaque black and the pixel near the corner is opaque
    // white.
    assertEquals(0xFF000000, first.getRGB(200, 300));
    assertEquals(0xFFFFFFFF, first.getRGB(2, 2));

    // An empty PAGE_SET is every page. Page 1 fits the 100 x 100 box (67 rounded down to even);
    // the landscape page turned by AUTO_ROTATE is scaled by the larger factor.
    String boxed = folder.getRoot() + "/boxed-%d.png";
    finished(start(pdf("RENDER_PAGES", file).putExtra("PAGE_SET", new int[0]).putExtra("PAGE_WIDTH", 100)
        .putExtra("PAGE_HEIGHT", 100).putExtra("AUTO_ROTATE", true).putExtra("TRANSLUCENT", true)
        .putExtra("DESTINATION", boxed)), Activity.RESULT_OK);
    first = png(boxed, 1);
    // Page 1 is 200 x 300. The factor is the smaller of 100/200 and 100/300, so 1/3, which gives
    // 66.7 x 100.
    assertEquals("66x100", size(first));
    // Page 2 is 300 x 200. Factor 1/2, from 100/200, gives 150 x 100, which is wider than the box.
    assertEquals("150x100", size(png(boxed, 2)));
    assertEquals("66x100", size(png(boxed, 3)));
    // With TRANSLUCENT the corner has alpha 0, while the centre stays opaque black.
    assertEquals(0, first.getRGB(1, 1) >>> 24);
    assertEquals(0xFF000000, first.getRGB(33, 50));
  }

  @Test
  public void contentUriGoesThroughTheBufferFile() throws Exception {
    // No real provider exists; serve() registers the file's bytes with the host's content resolver
    // under this URI.
    Uri uri = Uri.parse("content://com.example.documents/doc.pdf");
    File served = Pdfs.make(folder.getRoot());
    serve(uri, served);
    Intent intent = intent("COUNT_PAGES", uri, "application/pdf");
    assertEquals(3, countPages(intent));
    // The content was copied into buffer.pdf in the app's external files folder before it was
    // read.
    assertTrue(new File(context().getExternalFilesDir(null), "buffer.pdf").exists());

    // The provider's document changes: the same URI reuses the buffer until CONTENT_PROVIDER_CHANGE.
    Pdfs.make(folder.getRoot(), served.getName(), null, Pdfs.SIZES[0]);
    assertEquals(3, countPages(intent));
    assertEquals(1, countPages(new Intent(intent).putExtra("CONTENT_PROVIDER_CHANGE", true)));
  }

  @Test
  public void protectedPdfAsksForThePassword() throws Exception {
    // Pdfs.make with a password gives a protected three-page PDF.
    Intent intent = pdf("COUNT_PAGES", Pdfs.make(folder.getRoot(), "secret.pdf", "secret", Pdfs.SIZES));
    ActivityController<PDFViewActivity> controller = start(intent);
    assertTrue(passwordAsked());
    assertEquals(context().getString(R.string.pdfview_get_password_title), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    // A wrong password shows a toast and brings the prompt back.
    answerPassword(controller, "wrong");
    assertEquals(context().getString(R.string.pdfview_wrong_password_toast), ShadowToast.getTextOfLatestToast());
    assertTrue(passwordAsked());
    answerPassword(controller, "secret");
    assertEquals(3, finished(controller, Activity.RESULT_OK).getIntExtra("PAGES", -1));

    // kept when the activity paused, and tried first next time
    assertEquals(3, countPages(intent));

    // A different protected file: the kept password does not open it, so the prompt appears, and
    // Cancel ends the run with RESULT_CANCELED.
    controller = start(pdf("COUNT_PAGES", Pdfs.make(folder.getRoot(), "other.pdf", "other", Pdfs.SIZES[0])));
    assertTrue(passwordAsked());
    answerPassword(controller, null);
    finished(controller, Activity.RESULT_CANCELED);
  }

  @Test
  public void directStartShowsInfoUntilDone() throws Exception {
    // Resolves the launcher intent to the activity, as the manifest declares.
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context().getPackageName());
    assertEquals(PDFViewActivity.class.getName(), context().getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
    ActivityController<PDFViewActivity> controller = start(launcher);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog instanceof Communication);
    assertEquals(context().getString(R.string.pdfview_direct_start_title), shadowOf(dialog).getTitle().toString());
    assertEquals(context().getString(R.string.pdfview_direct_start_message), shadowOf(dialog).getMessage().toString());
    // The direct-start dialog uses the info icon.
    assertEquals(R.drawable.ic_dialog_info_dark, shadowOf(dialog).getIconId());
    // The activity stays open while the dialog waits for the user.
    assertFalse(controller.get().isFinishing());
    // Pressing the only button ends the activity with RESULT_CANCELED.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    finished(controller, Activity.RESULT_CANCELED);
  }

  @Test
  public void refusalsEndCanceled() throws Exception {
    String cannotRead = context().getString(R.string.pdfview_cannot_read_pdf_file_toast);
    // DISPLAY_ORIENTATION 2 requests landscape before the missing file is found.
    ActivityController<PDFViewActivity> controller = start(pdf("COUNT_PAGES", new File(folder.getRoot(), "missing.pdf")).putExtra("DISPLAY_ORIENTATION", 2));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
    finished(controller, Activity.RESULT_CANCELED);
    assertEquals(cannotRead, ShadowToast.getTextOfLatestToast());

    File file = Pdfs.make(folder.getRoot());
    ShadowToast.reset();
    // An intent with no MIME type is refused with the same toast.
    finished(start(intent("COUNT_PAGES", Uri.fromFile(file), null)), Activity.RESULT_CANCELED);
    assertEquals(cannotRead, ShadowToast.getTextOfLatestToast());

    File junk = folder.newFile("junk.pdf");
    // A file that is not a PDF ends the same way.
    Files.writeString(junk.toPath(), "not a PDF");
    ShadowToast.reset();
    finished(start(pdf("COUNT_PAGES", junk)), Activity.RESULT_CANCELED);
    assertEquals(cannotRead, ShadowToast.getTextOfLatestToast());

    // the progress dialog cancelled while the pages are rendered
    controller = ActivityController.of(new PDFViewActivity(), pdf("RENDER_PAGES", file)
        .putExtra("PAGE_SET", new int[0]).putExtra("DESTINATION", folder.getRoot() + "/p%d.png")).setup();
    // setup() runs without settle(), so the cancel can reach the progress dialog while rendering
    // is still going on.
    ShadowDialog.getLatestDialog().cancel();
    shadowOf(Looper.getMainLooper()).idle();
    // Waits for the activity to notice the cancel and finish.
    PDFViewCaller.settle(controller);
    finished(controller, Activity.RESULT_CANCELED);
  }
}
