// Stand-in for MuPDF's Java binding (com.artifex.mupdf.fitz), backed by Apache PDFBox.
// Only the members that MuPDFCore calls.
package com.artifex.mupdf.fitz;

/** Draws onto a pixmap: Page.run renders into it. */
public class DrawDevice {

  Pixmap pixmap;

  public DrawDevice(Pixmap pixmap) {
    this.pixmap = pixmap;
  }

  public void close() {
  }

  public void destroy() {
    pixmap = null;
  }

}
