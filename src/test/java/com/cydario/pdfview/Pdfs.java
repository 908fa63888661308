/*
 * Builds test PDFs with PDFBox and saves them under dir. make writes one page for each given size,
 * each with a filled square in its middle, and encrypts the file when a user password is given;
 * the one-argument make uses SIZES with no password.
 */
package com.cydario.pdfview;

import java.io.File;
import java.io.IOException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;

/** PDFs that the tests make: each page is white with a black square in its middle. */
final class Pdfs {

  /** Page sizes in points: a portrait page, a landscape page, a small one. */
  static final float[][] SIZES = { { 200, 300 }, { 300, 200 }, { 100, 150 } };

  static File make(File dir, String name, String userPassword, float[]... sizes) throws IOException {
    File file = new File(dir, name);
    try (PDDocument document = new PDDocument()) {
      for (float[] size : sizes) {
        PDPage page = new PDPage(new PDRectangle(size[0], size[1]));
        document.addPage(page);
        try (PDPageContentStream content = new PDPageContentStream(document, page)) {
          // The square starts a quarter of the way in and spans half of each side: on a 200 by 300
          // page it runs from (50, 75) to (150, 225).
          content.addRect(size[0] / 4, size[1] / 4, size[0] / 2, size[1] / 2);
          content.fill();
        }
      }
      if (userPassword != null) {
        // The owner password is "owner-" plus the user password, so either one opens the file.
        StandardProtectionPolicy policy = new StandardProtectionPolicy("owner-" + userPassword, userPassword, new AccessPermission());
        policy.setEncryptionKeyLength(128);
        document.protect(policy);
      }
      // protect comes before save, which writes the file with its encryption.
      document.save(file);
    }
    return file;
  }

  static File make(File dir) throws IOException {
    return make(dir, "pages.pdf", null, SIZES);
  }

  private Pdfs() {
  }
}
