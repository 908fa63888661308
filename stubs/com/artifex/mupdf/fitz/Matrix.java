// Stand-in for MuPDF's Java binding (com.artifex.mupdf.fitz), backed by Apache PDFBox.
// Only the members that MuPDFCore calls.
package com.artifex.mupdf.fitz;

public class Matrix {

  /** Only scales are made here, so only the diagonal is kept. */
  float a = 1, d = 1;

  /** The identity. */
  public Matrix() {
  }

  /** Scales this matrix and returns it. */
  public Matrix scale(float sx, float sy) {
    a *= sx;
    d *= sy;
    return this;
  }

}
