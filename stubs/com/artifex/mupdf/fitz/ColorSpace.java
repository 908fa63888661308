// Stand-in for MuPDF's Java binding (com.artifex.mupdf.fitz), backed by Apache PDFBox.
// Only the members that MuPDFCore calls.
package com.artifex.mupdf.fitz;

public class ColorSpace {

  public static final ColorSpace DeviceRGB = new ColorSpace();

  private ColorSpace() {
  }

}
