// Stand-in for MuPDF's Java binding (com.artifex.mupdf.fitz), backed by Apache PDFBox.
// Only the members that MuPDFCore calls.
package com.artifex.mupdf.fitz;

import java.awt.image.BufferedImage;
import java.util.Arrays;

public class Pixmap {

  BufferedImage image;
  /** ARGB colour that clear() last filled in; drawing a page starts from it. */
  int background = 0;

  /** RGB pixels (DeviceRGB is the only colour space here), with or without alpha. */
  public Pixmap(ColorSpace colorSpace, Rect rect, boolean alpha) {
    image = new BufferedImage((int)(rect.x1-rect.x0), (int)(rect.y1-rect.y0), alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
  }

  /** Every pixel transparent. */
  public void clear() {
    fill(0);
  }

  /** Every sample, alpha included, set to value: 255 gives opaque white. */
  public void clear(int value) {
    value &= 0xff;
    fill(value<<24 | value<<16 | value<<8 | value);
  }

  private void fill(int argb) {
    background = argb;
    int[] row = new int[image.getWidth()];
    Arrays.fill(row, argb);
    for (int y = 0; y < image.getHeight(); y++)
      image.setRGB(0, y, row.length, 1, row, 0, row.length);
  }

  /** One ARGB int a pixel, row by row. */
  public int[] getPixels() {
    return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
  }

  public void destroy() {
    image = null;
  }

}
