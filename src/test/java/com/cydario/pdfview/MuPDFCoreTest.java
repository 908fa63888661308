/*
 * Checks MuPDFCore's call order on a three-page test PDF. Loading and drawing fail before
 * countPages(), page indexes out of range are clamped, and every call fails or returns -1 after
 * destroy().
 */
package com.cydario.pdfview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MuPDFCore's own rules, which every job that reads a PDF rests on. */
@RunWith(RobolectricTestRunner.class)
public class MuPDFCoreTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void refusesBeforeCountingClampsPagesAndRefusesAfterDestroy() throws Exception {
    MuPDFCore core = new MuPDFCore(Pdfs.make(folder.getRoot()).getPath());
    Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
    assertFalse(core.loadPage(0));
    assertFalse(core.drawPage(bitmap, 10, 10, false));

    assertEquals(3, core.countPages());
    // Index 12 clamps to the last page, which is 100 x 150, and -3 clamps to the first, which is
    // 200 x 300.
    assertTrue(core.loadPage(12));
    assertEquals(100f, core.pageWidth, 0f);
    assertEquals(150f, core.pageHeight, 0f);
    assertTrue(core.loadPage(-3));
    assertEquals(200f, core.pageWidth, 0f);
    assertEquals(300f, core.pageHeight, 0f);
    assertTrue(core.drawPage(bitmap, 10, 10, false));

    core.destroy();
    assertFalse(core.needsPassword());
    assertFalse(core.authenticatePassword(""));
    assertEquals(-1, core.countPages());
    assertFalse(core.loadPage(0));
    assertFalse(core.drawPage(bitmap, 10, 10, false));
  }
}
