/*
 * Counts the pages of a PDF named by an incoming intent, or renders chosen pages of it to PNG
 * files, and returns the outcome to the caller through setResult. onCreate reads the action, data
 * URI, type and extras, and copies a non-file URI into a buffer file in the app's external files
 * directory, reusing that copy when shared preferences record the same URI. onResume opens a
 * MuPDFCore on the local path, tries the saved password if the document needs one and asks for
 * another if that fails, then performRequest shows a progress dialog and starts BackgroundProcess
 * on a worker thread. The worker records failures in shared flags that onPostExecute turns into a
 * message before it dismisses or cancels the dialog, whose listeners set the result and finish.
 * onPause saves the password, closes any dialog, cancels the worker and waits up to about two
 * seconds before destroying the core.
 */
package com.cydario.pdfview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.FileUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Callers start it with ACTION_COUNT_PAGES or ACTION_RENDER_PAGES, a data URI and a MIME type; any
 * other start leaves uri null, so onResume only shows an informational dialog and ends with
 * RESULT_CANCELED.
 */
public class PDFViewActivity extends Activity {
    public static final        String  globalTAG                            = "PDFView";
    private static final       String  TAG                                  = "PDFView";
    private static final       boolean log                                  = false;

    public static final        String  appName                              = "PDFView";
    /**
     * Name of the copy kept in getExternalFilesDir(null) for non-file URIs; it is overwritten
     * whenever a different or changed source is opened.
     */
    public static final        String  BUFFER_FILE                          = "buffer.pdf";
    /**
     * Shared-preferences key holding the source URI that the buffer file currently mirrors; it is
     * absent while a copy is in progress.
     */
    public static final        String  URI                                  = "uri";
    /**
     * Shared-preferences key holding the last typed password, written in onPause and read back in
     * onResume.
     */
    public static final        String  PASSWORD                             = "password";
    /**
     * Values of the DISPLAY_ORIENTATION extra; the switches in onCreate and onResume map each to
     * an ActivityInfo orientation, and any other value falls back to unspecified.
     */
    private static final       int     DISPLAY_ORIENTATION_UNSPECIFIED      = 0;
    private static final       int     DISPLAY_ORIENTATION_PORTRAIT         = 1;
    private static final       int     DISPLAY_ORIENTATION_LANDSCAPE        = 2;
    private static final       int     DISPLAY_ORIENTATION_REVERSE_PORTRAIT = 3;
    private static final       int     DISPLAY_ORIENTATION_REVERSE_LANDSCAPE= 4;

    /**
     * In this mode the worker only counts pages and the dialog shows a spinner.
     */
    private static final       String  ACTION_COUNT_PAGES                   = "com.cydario.pdfview.action.COUNT_PAGES";
    /**
     * In this mode the worker also writes one PNG per page in the page set and the dialog shows a
     * page-by-page bar.
     */
    private static final       String  ACTION_RENDER_PAGES                  = "com.cydario.pdfview.action.RENDER_PAGES";
    private static final       String  EXTRA_DISPLAY_ORIENTATION            = "DISPLAY_ORIENTATION";
    private static final       String  EXTRA_CONTENT_PROVIDER_CHANGE        = "CONTENT_PROVIDER_CHANGE";
    private static final       String  EXTRA_RENDER_PAGES_PAGE_SET          = "PAGE_SET";
    private static final       String  EXTRA_RENDER_PAGES_RESOLUTION        = "RESOLUTION";
    private static final       String  EXTRA_RENDER_PAGES_PAGE_WIDTH        = "PAGE_WIDTH";
    private static final       String  EXTRA_RENDER_PAGES_PAGE_HEIGHT       = "PAGE_HEIGHT";
    private static final       String  EXTRA_RENDER_PAGES_AUTO_ROTATE       = "AUTO_ROTATE";
    private static final       String  EXTRA_RENDER_PAGES_TRANSLUCENT       = "TRANSLUCENT";
    private static final       String  EXTRA_RENDER_PAGES_DESTINATION       = "DESTINATION";
    /**
     * Key of the page count placed in the result intent on success; it is sent in both modes.
     */
    private static final       String  EXTRA_COUNT_PAGES_RESULT             = "PAGES";

    /**
     * True only for ACTION_RENDER_PAGES; it picks the dialog style and whether the worker draws
     * pages after counting.
     */
    private                    boolean renderPages                          = false;
    /**
     * Local URI actually opened: the incoming file URI itself, or a file URI of the buffer copy;
     * null means there is nothing to open.
     */
    private                    Uri     uri                                  = null;
    /**
     * Incoming URI and type, returned unchanged in the result intent even when a buffer copy was
     * opened.
     */
    private                    Uri     originalUri                          = null;
    private                    String  originalUriType                      = null;
    private                    int     displayOrientation                   = DISPLAY_ORIENTATION_UNSPECIFIED;
    private                    boolean contentProviderChange                = false;
    /**
     * One-based page numbers to render, in the order given; null or empty means every page.
     */
    private                    int[]   pageSet                              = null;
    /**
     * Dots per inch used to size the bitmap only when no target box is given; 72 keeps one pixel
     * per PDF point.
     */
    private                    float   resolution                           = 72;
    /**
     * Target box in pixels; it is used only when both sides are positive, otherwise resolution
     * decides the size.
     */
    private                    int     pageWidth                            = -1;
    private                    int     pageHeight                           = -1;
    private                    boolean autoRotate                           = false;
    private                    boolean translucent                          = false;
    /**
     * Format pattern that receives the page number to build each PNG path.
     */
    private                    String  destination                          = null;
    private                    MuPDFCore minimalMuPDFCore                   = null;
    /**
     * Mirrors the password field through a TextWatcher and is persisted across pause and resume.
     */
    private                    String    password                           = "";
    /**
     * Stays -1 until the worker counts pages; the dismiss listener returns whatever value it
     * holds.
     */
    private                    int       numberOfPages                      = -1;

    private                    Advancement             advancement                     = null;
    private                    BackgroundProcess       backgroundProcess               = null;
    /**
     * Set by the worker thread and polled by onPause on the main thread, so it is volatile to make
     * those writes visible across threads.
     */
    private volatile           boolean                 backgroundProcessRunning        = false;
    private                    boolean                 cancelWhileBackgroundProcess    = false;
    /**
     * Set only on the worker thread and read after it ends; errorWhileBackgroundProcess marks any
     * failure and the other three pick the message, checked in the order read, out of memory,
     * write.
     */
    private                    boolean                 errorWhileBackgroundProcess     = false;
    private                    boolean                 readErrorWhileBackgroundProcess = false;
    private                    boolean                 outOfMemoryErrorWhileBackgroundProcess = false;
    private                    boolean                 writeErrorWhileBackgroundProcess = false;

    /**
     * Dialog currently on screen, kept so onPause can dismiss it; each dialog's button handlers
     * clear it.
     */
    private                    Communication           communicationShown              = null;

    /**
     * API 23 and later resolve the color through the context, which applies the theme; older
     * releases use the Resources call that has no theme parameter.
     */
    public static int getColor(Context context, int id) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? context.getColor(id) : context.getResources().getColor(id);
    }

    /**
     * Reads the theme attribute id as a color, falling back to the color resource defaultId when
     * the attribute is unset; any exception or error while resolving also yields that fallback.
     * Index 0 addresses the single attribute requested.
     */
    public static int getAttributeColor(Context context, int id, int defaultId) {
        int color = getColor(context, defaultId);
        try {
            TypedArray typedArray = context.obtainStyledAttributes(new int[] { id });
            int attributeColor = typedArray.getColor(0, color);
            typedArray.recycle();
            return attributeColor;
        } catch(Exception exception) {
            //ignore it
        } catch(Error error) {
            //ignore it
        }
        return color;
    }

    /**
     * Same split as getColor, at API 21 instead of 23.
     */
    public static Drawable getDrawable(Context context, int id) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? context.getDrawable(id) : context.getResources().getDrawable(id);
    }

    /**
     * Runs the count and optional render off the main thread; progress values arrive as (total
     * pages, pages done) and the Boolean result decides whether the dialog is dismissed or
     * cancelled.
     */
    private class BackgroundProcess extends AsyncTask<Integer, Integer, Boolean> {
        @Override
        public Boolean doInBackground(Integer... params) {

            // result starts true so that count mode, or a document with no pages, ends as a
            // success; in render mode each page must set it true again for the loop to continue.
            boolean result = true;
            backgroundProcessRunning = true;

            try {
                // The count is stored before any rendering, so it is available to the dismiss
                // listener even when rendering stops early.
                numberOfPages = minimalMuPDFCore.countPages();
                if(numberOfPages > 0 && renderPages) {
                    // With no page set given, every page is rendered: three pages yield {1, 2, 3}.
                    if (pageSet == null || pageSet.length == 0) {
                        pageSet = new int[numberOfPages];
                        for (int i = 0; i < numberOfPages; i++)
                            pageSet[i] = i + 1;
                    }

                    // Sets the bar maximum to the number of pages to draw and its progress to zero
                    // before the first page starts.
                    publishProgress(pageSet.length, 0);

                    // Stops at a cancel request or at the first page that fails, so later pages
                    // are never attempted after an error.
                    for (int i = 0; !isCancelled() && result && i < pageSet.length; i++) {
                        // Cleared for each page and set back to true only by a successful PNG
                        // write.
                        result = false;
                        // Page numbers are one-based while loadPage takes a zero-based index, so
                        // page 1 loads index 0.
                        if (minimalMuPDFCore.loadPage(pageSet[i] - 1)) {

                            int width;
                            int height;

                            // Page size arrives in points; dividing by 72 gives inches, so a 612
                            // by 792 point page becomes 8.5 by 11.
                            float pageWidth = minimalMuPDFCore.pageWidth / 72f; //points to inches
                            float pageHeight = minimalMuPDFCore.pageHeight / 72f; //points to inches

                            // A page with no positive width or height is reported as a read error
                            // below.
                            if(pageWidth > 0 && pageHeight > 0) {
                                // Both target sides must be positive; otherwise the page is sized
                                // by resolution alone.
                                if(PDFViewActivity.this.pageWidth > 0 && PDFViewActivity.this.pageHeight > 0) {
                                    boolean portraitPage = pageWidth <= pageHeight;
                                    boolean portraitDesired = PDFViewActivity.this.pageWidth <= PDFViewActivity.this.pageHeight;

                                    //fit to border
                                    if(autoRotate && portraitPage != portraitDesired) {
                                        // With autoRotate on and the page and box differing in
                                        // orientation, each box side is set against the other page
                                        // side, so the bitmap keeps the page's own orientation
                                        // rather than the box's.
                                        if(PDFViewActivity.this.pageWidth / pageHeight <= PDFViewActivity.this.pageHeight / pageWidth) {
                                            width = PDFViewActivity.this.pageHeight;
                                            height = (int) (PDFViewActivity.this.pageHeight / pageWidth * pageHeight + 0.5f);
                                        } else {
                                            width = (int) (PDFViewActivity.this.pageWidth / pageHeight * pageWidth + 0.5f);
                                            height = PDFViewActivity.this.pageWidth;
                                        }
                                    } else {
                                        // Scales by the smaller of the two box-to-page ratios so
                                        // the page fits inside the box, keeping its aspect ratio.
                                        // Example: an 8.5 by 11 inch page in a 1000 by 1000 box
                                        // gives ratios 117.6 and 90.9, so height is 1000 and width
                                        // is (int)(1000 / 11 * 8.5 + 0.5) = 773.
                                        if(PDFViewActivity.this.pageWidth / pageWidth <= PDFViewActivity.this.pageHeight / pageHeight) {
                                            width = PDFViewActivity.this.pageWidth;
                                            height = (int) (PDFViewActivity.this.pageWidth / pageWidth * pageHeight + 0.5f);
                                        } else {
                                            width = (int) (PDFViewActivity.this.pageHeight / pageHeight * pageWidth + 0.5f);
                                            height = PDFViewActivity.this.pageHeight;
                                        }
                                    }
                                } else {
                                    // Inches times dots per inch, rounded to the nearest pixel: an
                                    // 8.5 by 11 inch page at 150 gives 1275 by 1650, and at 72
                                    // gives 612 by 792.
                                    width = (int) (pageWidth * resolution + 0.5f);
                                    height = (int) (pageHeight * resolution + 0.5f);
                                }

                                //round width and height down to even values
                                if ((width & 1) != 0)
                                    width--;
                                // Clearing the low bit, as done for width just above, rounds each
                                // side down to an even number: 773 becomes 772, 1275 becomes 1274,
                                // while 1650 is kept.
                                if ((height & 1) != 0)
                                    height--;

                                try {
                                    // ARGB_8888 takes four bytes per pixel, so a 1274 by 1650 page
                                    // needs about 8.4 MB; an allocation failure is caught below as
                                    // out of memory.
                                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                                    if(bitmap != null) {
                                        try {
                                            // A false return from drawPage is treated as a read
                                            // error, not a write error, since nothing has been
                                            // written yet.
                                            if (minimalMuPDFCore.drawPage(bitmap, width, height, translucent)) {
                                                // Locale.ENGLISH keeps numeric formatting fixed
                                                // regardless of device language; a destination such
                                                // as "p%d.png" gives "p7.png" for page 7.
                                                String pngDestination = String.format(Locale.ENGLISH, destination, pageSet[i]);
                                                File pngFile = new File(pngDestination);
                                                // try-with-resources closes the stream on every
                                                // path; progress advances only after the page was
                                                // compressed and flushed.
                                                try (FileOutputStream pngOutputStream = new FileOutputStream(pngFile)) {
                                                    // PNG ignores the quality argument; compress returns
                                                    // false when it cannot encode, which also ends the
                                                    // loop.
                                                    result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, pngOutputStream);
                                                    pngOutputStream.flush();
                                                    publishProgress(pageSet.length, i + 1);
                                                }
                                                catch (IOException o) {
                                                    // Opening, compressing or flushing the PNG file
                                                    // counts as a write error, and any of these failures
                                                    // stops the loop.
                                                    errorWhileBackgroundProcess = true;
                                                    writeErrorWhileBackgroundProcess = true;
                                                    result = false;
                                                } catch (Exception o) {
                                                    errorWhileBackgroundProcess = true;
                                                    writeErrorWhileBackgroundProcess = true;
                                                    result = false;
                                                } catch (Error o) {
                                                    errorWhileBackgroundProcess = true;
                                                    writeErrorWhileBackgroundProcess = true;
                                                    result = false;
                                                }
                                            } else {
                                                // Loaded page that could not be drawn into the
                                                // bitmap.
                                                errorWhileBackgroundProcess = true;
                                                readErrorWhileBackgroundProcess = true;
                                                result = false;
                                            }
                                        } catch(Exception exception) {
                                            // Any other throwable raised while drawing or writing
                                            // is reported as a write failure.
                                            errorWhileBackgroundProcess = true;
                                            writeErrorWhileBackgroundProcess = true;
                                            result = false;
                                        } catch(Error error) {
                                            errorWhileBackgroundProcess = true;
                                            writeErrorWhileBackgroundProcess = true;
                                            result = false;
                                        }
                                        // Recycled after each page whether it succeeded or not, so
                                        // only one page's pixels are held at a time.
                                        bitmap.recycle();
                                    } else {
                                        // A null bitmap is treated the same as an allocation
                                        // failure.
                                        errorWhileBackgroundProcess = true;
                                        outOfMemoryErrorWhileBackgroundProcess = true;
                                        result = false;
                                    }
                                } catch(OutOfMemoryError error) {
                                    // Only bitmap allocation or later out-of-memory errors not
                                    // already caught inside land here; earlier errors in drawing
                                    // are caught by the inner handlers.
                                    errorWhileBackgroundProcess = true;
                                    outOfMemoryErrorWhileBackgroundProcess = true;
                                    result = false;
                                }
                            } else {
                                // Loaded page reporting a non-positive width or height.
                                errorWhileBackgroundProcess = true;
                                readErrorWhileBackgroundProcess = true;
                                result = false;

                            }
                        } else {
                            // loadPage returned false for this page number, which includes numbers
                            // past the end of the document.
                            errorWhileBackgroundProcess = true;
                            readErrorWhileBackgroundProcess = true;
                            result = false;
                        }
                    }
                }
            } catch(Exception exception) {
                // Failures outside the page loop, such as in countPages, are read errors.
                errorWhileBackgroundProcess = true;
                readErrorWhileBackgroundProcess = true;
                result = false;
            } catch(Error error) {
                errorWhileBackgroundProcess = true;
                readErrorWhileBackgroundProcess = true;
                result = false;
            }

            // A cancel request turns even a finished run into a failure, so the dialog is
            // cancelled and the result is RESULT_CANCELED.
            if(isCancelled())
                result = false;

            // Cleared last so onPause only destroys the core after the worker has stopped using
            // it.
            backgroundProcessRunning = false;

            return result;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            // The dialog may already be gone when onPause cancelled it, so progress is dropped
            // then.
            if(advancement != null) {
                advancement.setMax(progress[0]);
                advancement.setProgress(progress[1]);
            }
        }

        @Override
        public void onPostExecute(Boolean result) {
            // Only one message is shown, picked in the order read, out of memory, write, even when
            // several flags are set.
            if(errorWhileBackgroundProcess) {
                if(readErrorWhileBackgroundProcess) {
                    Snack.makeText(PDFViewActivity.this, R.string.pdfview_cannot_read_pdf_file_toast, Snack.Type.Error).show();
                } else if(outOfMemoryErrorWhileBackgroundProcess) {
                    Snack.makeText(PDFViewActivity.this, R.string.pdfview_out_of_memory_toast, Snack.Type.Error).show();
                } else if(writeErrorWhileBackgroundProcess) {
                    Snack.makeText(PDFViewActivity.this, R.string.pdfview_cannot_write_png_file_toast, Snack.Type.Error).show();
                }
            }
            if(advancement != null) {
                // advancement is null when onPause already cancelled it, so the result set there
                // is left unchanged.
                if(result)
                    advancement.dismiss(); //it will call dismiss listener
                else
                    advancement.cancel(); //it will call cancel listener
                advancement = null;
            }
        }
    }

    /**
     * Must run on the main thread after minimalMuPDFCore is open and, if needed, authenticated; it
     * shows the progress dialog and then starts the worker, whose outcome the dialog listeners
     * turn into the activity result.
     */
    private void performRequest() {
        advancement = new Advancement(PDFViewActivity.this);
        if(renderPages) {
            // Maximum starts at 0 and is replaced by the page total at the worker's first progress
            // update.
            advancement.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            advancement.setMax(0);
            advancement.setProgress(0);
        } else {
            // Count mode has no known total, so an indeterminate spinner is used.
            advancement.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        // Back cancels the dialog, which ends the activity, while a touch outside does nothing.
        advancement.setCancelable(true);
        advancement.setCanceledOnTouchOutside(false);
        advancement.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The flag also keeps the dismiss listener from reporting success should it run
                // after this one.
                cancelWhileBackgroundProcess = true;
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        advancement.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Any cancel or worker failure yields RESULT_CANCELED with no data.
                if(cancelWhileBackgroundProcess || errorWhileBackgroundProcess) {
                    setResult(Activity.RESULT_CANCELED);
                } else {
                    Intent returnIntent = new Intent();
                    // Returns the caller's own URI and type, never the buffer file, together with
                    // the page count.
                    returnIntent.setDataAndType(originalUri, originalUriType);
                    returnIntent.putExtra(EXTRA_COUNT_PAGES_RESULT, numberOfPages);
                    setResult(Activity.RESULT_OK, returnIntent);
                }
                finish();
            }
        });
        advancement.setTitle(R.string.pdfview_progress_title);
        advancement.setMessage(R.string.pdfview_progress_message);
        advancement.show();

        // An AsyncTask runs only once, so a new instance is created for each request.
        backgroundProcess = new BackgroundProcess();
        backgroundProcess.execute();
    }

    /**
     * Shows a password dialog whose field is prefilled with the current password; OK retries
     * authentication and loops back to a fresh dialog on failure, while the negative button or a
     * cancel ends the activity with RESULT_CANCELED.
     */
    private void requestPasswordAndPerformRequest() {
        Communication.Builder builder = new Communication.Builder(this);
        builder.setCancelable(true).setPositiveButton(R.string.pdfview_get_password_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                communicationShown = null;
                // password already holds the typed text, kept current by the TextWatcher below, so
                // the dialog view is not read here.
                boolean success = minimalMuPDFCore.authenticatePassword(password);
                if(success) {
                    performRequest();
                } else {
                    Snack.makeText(PDFViewActivity.this, R.string.pdfview_wrong_password_toast).show();
                    // Opens a new dialog rather than reusing this one, so a wrong entry keeps
                    // asking until the user succeeds or cancels.
                    requestPasswordAndPerformRequest();
                }
            }
        }).setNegativeButton(R.string.pdfview_get_password_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                communicationShown = null;
                // Each close path clears communicationShown first so onPause does not dismiss a
                // dialog that is already closing.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                communicationShown = null;
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        Communication communication = builder.create();
        communication.setTitle(R.string.pdfview_get_password_title);

        try {
            // Inflated with a null parent because the view is handed to the dialog through
            // setView.
            LayoutInflater li = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View gp = li.inflate(R.layout.getpassword_layout, null);
            EditText editText = gp.findViewById(R.id.pdfview_get_password_password);
            // The cursor is placed after the last character so typing appends to the retained
            // text.
            editText.setText(password);
            editText.setSelection(password.length());
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    //nothing to do
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    //nothing to do
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every edit is copied to the field, which onPause later saves to shared
                    // preferences.
                    password = s.toString();
                }
            });

            communication.setView(gp);
            communication.showFullScreen(false);
            // Recorded before show so onPause can dismiss it even if the activity pauses at once.
            communicationShown = communication;
            communication.show();
        } catch (InflateException exception) {
            // Showing the message is itself guarded, so a failure there still reaches the canceled
            // result and finish below.
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception ex) {
                //nothing
            } catch(Error er) {
                //nothing
            }
            // Without a usable password dialog the request cannot proceed, so the caller gets
            // RESULT_CANCELED.
            setResult(Activity.RESULT_CANCELED);
            finish();
        } catch(Exception exception) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception ex) {
                //nothing
            } catch(Error er) {
                //nothing
            }
            setResult(Activity.RESULT_CANCELED);
            finish();
        } catch(Error error) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception ex) {
                //nothing
            } catch(Error er) {
                //nothing
            }
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Parses the intent into the request fields and prepares a local file to open; any problem
     * shows a message and ends with RESULT_CANCELED. Opening the document is left to onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try {
            // A layout failure also ends the activity with RESULT_CANCELED after an error message.
            setContentView(R.layout.pdfview_layout);
        } catch (InflateException exception) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception ex) {
                //nothing
            } catch(Error er) {
                //nothing
            }
            setResult(Activity.RESULT_CANCELED);
            finish();
        } catch(Exception exception) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception ex) {
                //nothing
            } catch(Error er) {
                //nothing
            }
            setResult(Activity.RESULT_CANCELED);
            finish();
        } catch(Error error) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception ex) {
                //nothing
            } catch(Error er) {
                //nothing
            }
            setResult(Activity.RESULT_CANCELED);
            finish();
        }

        // Keeps the screen on while long renders run.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        if(intent != null) {
            String action = intent.getAction();
            if(action != null) {
                // Any other action leaves all fields at their defaults, so uri stays null and
                // onResume shows the informational dialog.
                renderPages = action.equals(ACTION_RENDER_PAGES);
                if(action.equals(ACTION_COUNT_PAGES) || renderPages) {
                    // uri starts equal to the incoming URI and is replaced by the buffer file's
                    // URI below for non-file schemes.
                    originalUri = intent.getData();
                    uri = originalUri;
                    if(uri != null) {
                        originalUriType = intent.getType();
                        if(originalUriType != null) {
                            String scheme = originalUri.getScheme();
                            if (scheme != null) {
                                Bundle extras = intent.getExtras();
                                if(extras != null) {
                                    // The orientation and content-change extras apply in both
                                    // modes; the render extras are read only for
                                    // ACTION_RENDER_PAGES.
                                    displayOrientation = extras.getInt(EXTRA_DISPLAY_ORIENTATION, DISPLAY_ORIENTATION_UNSPECIFIED);
                                    // When true, the buffer is copied again even if the same URI
                                    // was copied before, since content may change behind an
                                    // unchanged URI.
                                    contentProviderChange = extras.getBoolean(EXTRA_CONTENT_PROVIDER_CHANGE, false);

                                    if(renderPages) {
                                        // Each missing render extra keeps its default: null page
                                        // set for all pages, 72 dpi, -1 box sides for no box,
                                        // auto-rotate and translucency off, and no destination.
                                        pageSet = extras.getIntArray(EXTRA_RENDER_PAGES_PAGE_SET);
                                        resolution = extras.getFloat(EXTRA_RENDER_PAGES_RESOLUTION, 72f);
                                        pageWidth = extras.getInt(EXTRA_RENDER_PAGES_PAGE_WIDTH, -1);
                                        pageHeight = extras.getInt(EXTRA_RENDER_PAGES_PAGE_HEIGHT, -1);
                                        autoRotate = extras.getBoolean(EXTRA_RENDER_PAGES_AUTO_ROTATE, false);
                                        translucent = extras.getBoolean(EXTRA_RENDER_PAGES_TRANSLUCENT, false);
                                        destination = extras.getString(EXTRA_RENDER_PAGES_DESTINATION);
                                    }
                                }
                                // file URIs are opened in place; every other scheme is read
                                // through the content resolver into the buffer file.
                                if(!scheme.equals("file")) {
                                    try {
                                        // A null directory means external storage is unavailable,
                                        // which is reported as a read error.
                                        File directory = getExternalFilesDir(null);
                                        if (directory != null) {
                                            directory.mkdirs();
                                            File temp = new File(directory, BUFFER_FILE);
                                            String uriString = originalUri.toString();
                                            // The buffer is reused only if it exists, no change is
                                            // signalled, and the saved URI is present and
                                            // identical to this one; otherwise it is copied again.
                                            String savedUriString = getSharedPreferences(appName, Context.MODE_PRIVATE).getString(URI, "");
                                            if (!temp.exists() || contentProviderChange || savedUriString.isEmpty() || !uriString.equals(savedUriString)) {
                                                //until the copy is whole, no URI owns the buffer
                                                getSharedPreferences(appName, Context.MODE_PRIVATE).edit().remove(URI).commit();
                                                // API 29 and later use FileUtils.copy; earlier
                                                // releases copy by hand through a 1048576-byte
                                                // buffer.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                                    try (InputStream inputStream = getContentResolver().openInputStream(originalUri);
                                                         OutputStream outputStream = new FileOutputStream(temp)) {
                                                        FileUtils.copy(inputStream, outputStream);
                                                        outputStream.flush();
                                                    }
                                                } else { //before Build.VERSION_CODES.Q
                                                    int buffersize = 1048576;
                                                    byte[] buffer = new byte[buffersize];
                                                    try (BufferedInputStream bufferedInputStream = new BufferedInputStream(getContentResolver().openInputStream(originalUri));
                                                         BufferedOutputStream bufferOutputStream = new BufferedOutputStream(new FileOutputStream(temp))) {
                                                        int n = bufferedInputStream.read(buffer, 0, buffersize);
                                                        // read returns -1 at end of stream, which ends the
                                                        // loop; each pass writes exactly the n bytes just
                                                        // read.
                                                        while (n > 0) {
                                                            bufferOutputStream.write(buffer, 0, n);
                                                            n = bufferedInputStream.read(buffer, 0, buffersize);
                                                        }
                                                        bufferOutputStream.flush();
                                                    }
                                                }
                                                // The saved URI is restored only after a full copy,
                                                // so a later launch reuses this buffer only when the
                                                // copy completed.
                                                if (temp.exists()) {
                                                    uri = Uri.fromFile(temp);
                                                    // commit writes synchronously, so the record is on
                                                    // disk before the document is opened.
                                                    getSharedPreferences(appName, Context.MODE_PRIVATE).edit().putString(URI, uriString).commit();
                                                } else {
                                                    Snack.makeText(this, R.string.pdfview_cannot_read_pdf_file_toast, Snack.Type.Error).show();
                                                    uri = null;
                                                }
                                            } else {
                                                // Same source as last time, so the existing copy is
                                                // opened without reading the URI again.
                                                uri = Uri.fromFile(temp);
                                            }
                                        } else {
                                            Snack.makeText(this, R.string.pdfview_cannot_read_pdf_file_toast, Snack.Type.Error).show();
                                            uri = null;
                                        }
                                    } catch (FileNotFoundException o) {
                                        // openInputStream raises FileNotFoundException when the
                                        // provider cannot open the URI; it and SecurityException
                                        // share the permission message.
                                        Snack.makeText(this, R.string.pdfview_security_problem_toast, Snack.Type.Error).show();
                                        uri = null;
                                    } catch (SecurityException o) {
                                        Snack.makeText(this, R.string.pdfview_security_problem_toast, Snack.Type.Error).show();
                                        uri = null;
                                    } catch (OutOfMemoryError o) {
                                        // A null uri after any of these handlers makes the block
                                        // below end the activity.
                                        Snack.makeText(this, R.string.pdfview_out_of_memory_toast, Snack.Type.Error).show();
                                        uri = null;
                                    } catch (Exception o) {
                                        Snack.makeText(this, R.string.pdfview_cannot_read_pdf_file_toast, Snack.Type.Error).show();
                                        uri = null;
                                    } catch (Error o) {
                                        Snack.makeText(this, R.string.pdfview_cannot_read_pdf_file_toast, Snack.Type.Error).show();
                                        uri = null;
                                    }
                                }
                            } else {
                                Snack.makeText(this, R.string.pdfview_cannot_read_pdf_file_toast, Snack.Type.Error).show();
                                uri = null;
                            }
                        } else {
                            Snack.makeText(this, R.string.pdfview_cannot_read_pdf_file_toast, Snack.Type.Error).show();
                            uri = null;
                        }
                    } else {
                        Snack.makeText(this, R.string.pdfview_cannot_read_pdf_file_toast, Snack.Type.Error).show();
                    }

                    // Covers every failure above, including a missing type or scheme, since each
                    // sets uri to null.
                    if (uri == null) {
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                }
            }
        }

        // Applied here for the first layout and again in onResume.
        switch(displayOrientation) {
            case DISPLAY_ORIENTATION_UNSPECIFIED:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
            case DISPLAY_ORIENTATION_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case DISPLAY_ORIENTATION_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case DISPLAY_ORIENTATION_REVERSE_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case DISPLAY_ORIENTATION_REVERSE_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }
    }

    /**
     * Pausing always ends the current request: the open dialog is dismissed, the progress dialog
     * is cancelled, which sets RESULT_CANCELED and finishes, and the core is freed once the worker
     * has stopped.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Saved before anything else so onResume can offer the same password again.
        getSharedPreferences(appName, Context.MODE_PRIVATE).edit().putString(PASSWORD, password).commit();
        if(communicationShown != null) {
            communicationShown.dismiss();
            communicationShown = null;
        }
        if(advancement != null) {
            // Cancelling goes through the dialog's cancel listener, which marks the cancel, sets
            // RESULT_CANCELED and finishes.
            advancement.cancel(); //it will call cancel listener
            advancement = null;
        }
        if(backgroundProcess != null && backgroundProcessRunning) {
            // cancel(true) interrupts the worker thread; the loop also checks isCancelled between
            // pages.
            backgroundProcess.cancel(true);
            // 200 polls of 10 ms each wait at most about 2000 ms for the worker to clear
            // backgroundProcessRunning.
            int timeout = 200;
            while(backgroundProcessRunning && --timeout >= 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException theException) {
                    //nothing
                }
            }
        }
        // The core is destroyed only when the worker has stopped, since the worker may still be
        // drawing with it.
        if (!backgroundProcessRunning && minimalMuPDFCore != null) {
            try {
                minimalMuPDFCore.destroy();
            } catch (Exception exception) {
                //unimportant
            } catch (Error error) {
                //unimportant
            }
            minimalMuPDFCore = null;
        }
    }

    @Override
    public void onDestroy() {
        //a render that outlasted the wait in onPause has left its core open
        if (minimalMuPDFCore != null)
            minimalMuPDFCore.destroy();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Reapplies the requested orientation, restores the saved password and opens the local file,
     * then either starts the request or asks for a password; with no usable uri it shows an
     * informational dialog instead.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        switch(displayOrientation) {
            case DISPLAY_ORIENTATION_UNSPECIFIED:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
            case DISPLAY_ORIENTATION_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case DISPLAY_ORIENTATION_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case DISPLAY_ORIENTATION_REVERSE_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case DISPLAY_ORIENTATION_REVERSE_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Falls back to the in-memory password when nothing was saved yet.
        password = getSharedPreferences(appName, Context.MODE_PRIVATE).getString(PASSWORD, password);

        if(uri != null) {
            try {
                String path = uri.getPath();
                File file = new File(path);
                if(file.exists()) {
                    // The core is opened by path, which works for both the incoming file URI and
                    // the buffer file's URI.
                    minimalMuPDFCore = new MuPDFCore(path);
                } else {
                    Snack.makeText(PDFViewActivity.this, R.string.pdfview_cannot_read_pdf_file_toast, Snack.Type.Error).show();
                    minimalMuPDFCore = null;
                }
                if (minimalMuPDFCore != null) {
                    // authenticatePassword is called only when needsPassword is true, so an
                    // unprotected document goes straight to performRequest.
                    if (minimalMuPDFCore.needsPassword() && !minimalMuPDFCore.authenticatePassword(password)) {
                        requestPasswordAndPerformRequest();
                    } else {
                        performRequest();
                    }
                }
            } catch(FileNotFoundException o) {
                Snack.makeText(PDFViewActivity.this, R.string.pdfview_security_problem_toast, Snack.Type.Error).show();
                minimalMuPDFCore = null;
            } catch(SecurityException o) {
                Snack.makeText(PDFViewActivity.this, R.string.pdfview_security_problem_toast, Snack.Type.Error).show();
                minimalMuPDFCore = null;
            } catch(OutOfMemoryError o) {
                Snack.makeText(PDFViewActivity.this, R.string.pdfview_out_of_memory_toast, Snack.Type.Error).show();
                minimalMuPDFCore = null;
            } catch(Exception o) {
                Snack.makeText(PDFViewActivity.this, R.string.pdfview_cannot_read_pdf_file_toast, Snack.Type.Error).show();
                minimalMuPDFCore = null;
            } catch(Error o) {
                Snack.makeText(PDFViewActivity.this, R.string.pdfview_cannot_read_pdf_file_toast, Snack.Type.Error).show();
                minimalMuPDFCore = null;
            }
            // Any failure to open the document ends the activity with RESULT_CANCELED after its
            // message.
            if(minimalMuPDFCore == null) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        } else {
            // Reached when the activity was started without a count or render request; the dialog
            // cannot be dismissed by back or outside touch, only by its button, which finishes
            // with RESULT_CANCELED.
            Communication.Builder builder = new Communication.Builder(this);
            builder.setMessage(R.string.pdfview_direct_start_message).setCancelable(false).setPositiveButton(R.string.pdfview_direct_start_done, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    communicationShown = null;
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });
            Communication communication = builder.create();
            communication.setTitle(R.string.pdfview_direct_start_title);
            communication.setIcon(R.drawable.ic_dialog_info_dark);
            communicationShown = communication;
            communication.show();
        }
    }

}
