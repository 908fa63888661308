// Stand-in for MuPDF's Java binding (com.artifex.mupdf.fitz), backed by Apache PDFBox.
// Only the members that MuPDFCore calls.
package com.artifex.mupdf.fitz;

public class Matrix {

  float a = 1, b = 0, c = 0, d = 1, e = 0, f = 0;

  /** The identity. */
  public Matrix() {
  }

  /** Scales this matrix and returns it. */
  public Matrix scale(float sx, float sy) {
    a *= sx;
    b *= sx;
    c *= sy;
    d *= sy;
    return this;
  }

}
