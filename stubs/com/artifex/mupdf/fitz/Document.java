// Stand-in for MuPDF's Java binding (com.artifex.mupdf.fitz), backed by Apache PDFBox.
// Only the members that MuPDFCore calls.
package com.artifex.mupdf.fitz;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.io.File;
import java.io.IOException;

public class Document {

  private final File file;
  /** null while a password is needed and none has opened the file. */
  private PDDocument pdf;
  private final boolean passwordNeeded;

  private Document(File file) throws IOException {
    this.file = file;
    PDDocument opened = null;
    try {
      opened = Loader.loadPDF(file);
    } catch (InvalidPasswordException e) {
      // stays closed until authenticatePassword opens it
    }
    pdf = opened;
    passwordNeeded = opened == null;
  }

  /** Throws when the file cannot be read as a PDF. */
  public static Document openDocument(String path) {
    try {
      return new Document(new File(path));
    } catch (IOException e) {
      throw new RuntimeException("cannot open document " + path, e);
    }
  }

  public boolean needsPassword() {
    return passwordNeeded;
  }

  /** True when the password (user or owner) opens the file. */
  public boolean authenticatePassword(String password) {
    if (!passwordNeeded)
      return true;
    try {
      PDDocument opened = Loader.loadPDF(file, password);
      destroy();
      pdf = opened;
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  PDDocument pdf() {
    if (pdf == null)
      throw new IllegalStateException("document is closed or needs a password");
    return pdf;
  }

  public int countPages() {
    return pdf().getNumberOfPages();
  }

  public Page loadPage(int number) {
    return new Page(this, number);
  }

  public void destroy() {
    try {
      if (pdf != null)
        pdf.close();
    } catch (IOException e) {
      // nothing left to release
    }
    pdf = null;
  }

}
