// Stand-in for MuPDF's Java binding (com.artifex.mupdf.fitz), backed by Apache PDFBox.
// Only the members that MuPDFCore calls.
package com.artifex.mupdf.fitz;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.IOException;

public class Page {

  private final Document document;
  private final int number;

  Page(Document document, int number) {
    this.document = document;
    this.number = number;
    document.pdf().getPage(number);   // throws for a page that does not exist
  }

  /** The page's size in points as it is shown: its crop box, turned by its /Rotate. */
  public Rect getBounds() {
    PDPage page = document.pdf().getPage(number);
    PDRectangle box = page.getCropBox();
    boolean turned = page.getRotation() % 180 != 0;
    return new Rect(0, 0, turned ? box.getHeight() : box.getWidth(), turned ? box.getWidth() : box.getHeight());
  }

  /** Draws the page through the matrix's scale onto the device's pixmap. The cookie is not used. */
  public void run(DrawDevice device, Matrix ctm, Object cookie) {
    Pixmap pixmap = device.pixmap;
    Graphics2D graphics = pixmap.image.createGraphics();
    try {
      // PDFBox fills the page with this colour first: keep the pixmap's own background
      graphics.setBackground(new Color(pixmap.background, true));
      new PDFRenderer(document.pdf()).renderPageToGraphics(number, graphics, ctm.a, ctm.d);
    } catch (IOException e) {
      throw new RuntimeException("cannot draw page " + number, e);
    } finally {
      graphics.dispose();
    }
  }

  public void destroy() {
  }

}
