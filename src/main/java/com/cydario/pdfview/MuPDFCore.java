/*
 * Opens one document through MuPDF's fitz API and renders one page at a time into an Android
 * Bitmap. countPages must run before loadPage or drawPage, because both return false while the
 * page count is still -1. loadPage keeps one current Page and its size in pageWidth and
 * pageHeight; drawPage renders that page scaled to a requested patch size. Methods are
 * synchronized on the instance. destroy releases the page and the document and resets all state.
 */
package com.cydario.pdfview;

import android.graphics.Bitmap;

import com.artifex.mupdf.fitz.ColorSpace;
import com.artifex.mupdf.fitz.Document;
import com.artifex.mupdf.fitz.DrawDevice;
import com.artifex.mupdf.fitz.Matrix;
import com.artifex.mupdf.fitz.Page;
import com.artifex.mupdf.fitz.Pixmap;
import com.artifex.mupdf.fitz.Rect;

import java.nio.IntBuffer;

// Wrapper for the native PDF rendering library

public class MuPDFCore {

  private static final String TAG = "PDFView";
  private static final boolean log = false;

  private Document document = null;
  private int numberOfPages = -1;
  private int currentPageNumber = -1;
  private Page currentPageContent = null;
  /**
   * Set by loadPage from the page bounds' x1 and y1 and read by drawPage to compute its scale.
   */
  public float pageWidth = 0;
  public float pageHeight = 0;

  public MuPDFCore(String filePath) throws Exception {
    document = Document.openDocument(filePath);
    // The constructor throws rather than leaving an instance with a null document.
    if (document == null) throw new Exception("Failed to open file "+filePath);
  }

  public synchronized boolean needsPassword() {
    if (document == null) return false;
    return document.needsPassword();
  }

  public synchronized boolean authenticatePassword(String password) {
    if (document == null) return false;
    return document.authenticatePassword(password);
  }

  public synchronized int countPages() {
    if (document == null) return -1;
    // Computed on first call and cached; later calls return the cached value.
    if (numberOfPages<0)
      numberOfPages = document.countPages();
    return numberOfPages;
  }

  public synchronized boolean loadPage(int pageNumber) {
    if (document == null) return false;
    if (numberOfPages<0) return false;
    // Clamps out-of-range requests. Example: with 10 pages, 12 becomes 9 and -3 becomes 0.
    if (pageNumber>numberOfPages-1)
      pageNumber = numberOfPages-1;
    else if (pageNumber<0)
      pageNumber = 0;
    // Asking for the current page again reuses it without reloading. Otherwise the old page is
    // destroyed before the new one is loaded, so only one Page is held at a time.
    if (pageNumber!=currentPageNumber) {
      if (currentPageContent != null)
        currentPageContent.destroy();
      currentPageContent = null;
      currentPageNumber = pageNumber;
      currentPageContent = document.loadPage(pageNumber);
      if (currentPageContent == null) return false;
      pageWidth = currentPageContent.getBounds().x1;
      pageHeight = currentPageContent.getBounds().y1;
      // Pages smaller than 1 unit in either dimension are rejected, which also keeps drawPage's
      // divisions finite.
      if (pageWidth<1 || pageHeight<1) return false;
    }
    return true;
  }

  public synchronized boolean drawPage(Bitmap bitmap, int pagePatchW, int pagePatchH, boolean noBackground) {
    if (document == null) return false;
    if (numberOfPages<0) return false;
    if (currentPageNumber<0 || currentPageContent==null) return false;
    if (pageWidth<1 || pageHeight<1) return false;
    // The RGB pixmap with alpha is exactly pagePatchW x pagePatchH.
    Pixmap pixmap = new Pixmap(ColorSpace.DeviceRGB, new Rect(0, 0, pagePatchW, pagePatchH), true);
    // clear() leaves the pixmap transparent; clear(255) fills it with an opaque white background.
    if (noBackground)
      pixmap.clear();
    else
      pixmap.clear(255);
    DrawDevice drawDevice = new DrawDevice(pixmap);
    // Scales the page independently on each axis to fill the patch. Example: a 612x792 page into a
    // 306x396 patch gives 0.5 on both axes; a patch of a different aspect ratio distorts the page.
    currentPageContent.run(drawDevice, (new Matrix()).scale(pagePatchW/pageWidth, pagePatchH/pageHeight), null);
    drawDevice.close();
    drawDevice.destroy();
    // The bitmap must not hold more pixels than the patch, or copyPixelsFromBuffer throws.
    bitmap.copyPixelsFromBuffer(IntBuffer.wrap(pixmap.getPixels()));
    pixmap.destroy();
    return true;
  }

  /**
   * Resets the page number and page count to -1, so countPages must run again before pages can be
   * loaded.
   */
  public synchronized void destroy() {
    if (currentPageContent != null)
      currentPageContent.destroy();
    currentPageContent = null;
    currentPageNumber = -1;
    pageWidth = 0;
    pageHeight = 0;
    if (document != null)
      document.destroy();
    document = null;
    numberOfPages = -1;
  }

}
