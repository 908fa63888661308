/*
 * A ProgressDialog subclass with a transparent alert theme that wraps each framework call in
 * catch-all handlers, so failures inside the dialog do not reach the caller. It adds a third style
 * that hides the progress bar, an optional animation for the spinner, and a minimum spinner time.
 * show records a timestamp in spinner style, and sleep later blocks the caller until 500 ms have
 * passed since then. Platform view ids are resolved by name once in the constructor and used by
 * onStart, dismiss and cancel to hide or adjust panels, with extra tweaks below API 21. Style and
 * message should be set before show, because onStart reads them.
 */
package com.cydario.pdfview;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

public class Advancement extends ProgressDialog {

  private static final String TAG = "PDFView";
  private static final boolean log = false;

  /**
   * Only STYLE_HORIZONTAL maps to the framework horizontal style; STYLE_SPINNER and STYLE_NONE
   * both use the framework spinner.
   */
  public final static int STYLE_SPINNER = 0;
  public final static int STYLE_HORIZONTAL = 1;
  public final static int STYLE_NONE = 2;

  /**
   * Enforced by sleep(), not by dismiss().
   */
  private static final long spinnerMinDuration = 500;  // [ms]
  
  /**
   * Resolved with Resources.getIdentifier, which yields 0 for a name it cannot find. Every lookup
   * below null-checks the view and catches everything.
   */
  private static final String TOP_PANEL = "android:id/topPanel";
  private static final String CONTENT_PANEL = "android:id/contentPanel";
  private static final String CUSTOM_PANEL = "android:id/customPanel";
  private static final String PROGRESS_BAR = "android:id/progress";
  private static final String TITLE_DIVIDER = "android:id/titleDivider";
  private static final String SCROLL_VIEW = "android:id/scrollView";

  private final Context context;
  private int style = STYLE_SPINNER;
  private final int topPanelId, contentPanelId, customPanelId, progressBarId, titleDividerId, scrollViewId;
  private final float screenDensityScale;
  /**
   * Stays true until either setMessage overload runs. onStart then removes the spinner's margins
   * only for a dialog without a message.
   */
  private boolean noMessage = true;
  private Animation animation = null;
  /**
   * Uptime of the last show in spinner style, or 0 otherwise; 0 disables sleep().
   */
  private long spinnerTimeStamp = 0;
  
  public Advancement(Context context) {
    super(context, R.style.Dialog_Alert_Transparent);
    this.context = context;
    Resources resources = context.getResources();
    // Used in onStart to convert 9 dp to pixels.
    screenDensityScale = resources.getDisplayMetrics().density;
    topPanelId = resources.getIdentifier(TOP_PANEL, null, null);
    contentPanelId = resources.getIdentifier(CONTENT_PANEL, null, null);
    customPanelId = resources.getIdentifier(CUSTOM_PANEL, null, null);
    progressBarId = resources.getIdentifier(PROGRESS_BAR, null, null);
    titleDividerId = resources.getIdentifier(TITLE_DIVIDER, null, null);
    scrollViewId = resources.getIdentifier(SCROLL_VIEW, null, null);
  }
  
  @Override
  public void setProgressStyle(int style) {
    try {
      super.setProgressStyle((style==STYLE_HORIZONTAL) ? ProgressDialog.STYLE_HORIZONTAL : ProgressDialog.STYLE_SPINNER);
    } catch (Exception e) {
    } catch (Error e) {}
    // Stored even if the super call threw, because onStart, show and sleep read this field.
    this.style = style;
  }
  
  @Override
  public void setIndeterminateDrawable(Drawable d) {
    try {
      super.setIndeterminateDrawable(d);
    } catch (Exception e) {
    } catch (Error e) {}
  }
  
  /**
   * The animation is started on the progress bar in onStart, and only in spinner style.
   */
  public void setIndeterminateDrawable(Drawable d, Animation animation) {
    try {
      super.setIndeterminateDrawable(d);
    } catch (Exception e) {
    } catch (Error e) {}
    this.animation = animation;
  }
  
  @Override
  public void setCancelable(boolean flag) {
    try {
      super.setCancelable(flag);
    } catch (Exception e) {
    } catch (Error e) {}
  }
  
  @Override
  public void setCanceledOnTouchOutside(boolean cancel) {
    try {
      super.setCanceledOnTouchOutside(cancel);
    } catch (Exception e) {
    } catch (Error e) {}
  }
  
  @Override
  public void setTitle(int resId) {
    try {
      // Resolves the text with the stored context before delegating.
      super.setTitle(context.getText(resId));
    } catch (Exception e) {
    } catch (Error e) {}
  }
  
  @Override
  public void setTitle(CharSequence text) {
    try {
      super.setTitle(text);
    } catch (Exception e) {
    } catch (Error e) {}
  }
  
  public void setMessage(int resId) {
    try {
      super.setMessage(context.getText(resId));
    } catch (Exception e) {
    } catch (Error e) {}
    // Set even if the super call failed.
    noMessage = false;
  }
  
  @Override
  public void setMessage(CharSequence message) {
    try {
      super.setMessage(message);
    } catch (Exception e) {
    } catch (Error e) {}
    noMessage = false;
  }
  
  @Override
  public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
    try {
      super.setOnCancelListener(listener);
    } catch (Exception e) {
    } catch (Error e) {}
  }
  
  @Override
  public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
    try {
      super.setOnDismissListener(listener);
    } catch (Exception e) {
    } catch (Error e) {}
  }
  
  @Override
  public void setMax(int max) {
    try {
      super.setMax(max);
    } catch (Exception e) {
    } catch (Error e) {}
  }

  @Override
  public void setProgressNumberFormat(String format) {
    try {
      super.setProgressNumberFormat(format);
    } catch (Exception e) {
    } catch (Error e) {}
  }

  @Override
  public void setProgress(int value) {
    try {
      super.setProgress(value);
    } catch (Exception e) {
    } catch (Error e) {}
  }
  
  @Override
  public void show() {
    try {
      super.show();
    } catch (Exception e) {
    } catch (Error e) {}
    // uptimeMillis is used on both ends of the sleep() calculation; any style other than spinner
    // resets the stamp to 0.
    spinnerTimeStamp = (style==STYLE_SPINNER) ? SystemClock.uptimeMillis() : 0;
  }
  
  /**
   * Blocks the calling thread for the rest of the minimum time. Example: shown at uptime 1000 and
   * called at 1200 gives 500-200=300 ms; called at 1600 gives -100, so no sleep. An interrupt ends
   * the sleep early and is swallowed.
   */
  public void sleep() {
    long sleepDuration = -1;
    if (spinnerTimeStamp>0)
      sleepDuration = spinnerMinDuration - (SystemClock.uptimeMillis()-spinnerTimeStamp);
    if (sleepDuration>0) {
      try {
        Thread.sleep(sleepDuration);
      } catch (InterruptedException e) {}
    }
  }
  
  @Override
  public void dismiss() {
    // Hides the custom, content and top panels in that order. An exception skips the remaining
    // panels, but the dismiss below still runs.
    if (Build.VERSION.SDK_INT<21) {  // hide the dialog panels before dismissing
      View view = null;
      try {
        view = findViewById(customPanelId);
        if (view != null)
          view.setVisibility(View.GONE);
        view = findViewById(contentPanelId);
        if (view != null)
          view.setVisibility(View.GONE);
        view = findViewById(topPanelId);
        if (view != null)
          view.setVisibility(View.GONE);
      } catch (Exception e) {
      } catch (Error e) {}
    }
    try {
      super.dismiss();
    } catch (Exception e) {
    } catch (Error e) {}
  }
  
  @Override
  public void cancel() {
    // Same panel hiding as dismiss(), done before the framework cancel.
    if (Build.VERSION.SDK_INT<21) {  // hide the dialog panels before cancelling
      View view = null;
      try {
        view = findViewById(customPanelId);
        if (view != null)
          view.setVisibility(View.GONE);
        view = findViewById(contentPanelId);
        if (view != null)
          view.setVisibility(View.GONE);
        view = findViewById(topPanelId);
        if (view != null)
          view.setVisibility(View.GONE);
      } catch (Exception e) {
      } catch (Error e) {}
    }
    try {
      super.cancel();
    } catch (Exception e) {
    } catch (Error e) {}
  }
  
  @Override
  public void onStart() {
    try {
      super.onStart();
    } catch (Exception e) {
    } catch (Error e) {}
    if (Build.VERSION.SDK_INT<21) {  // hide icon and title divider before API 21
      try {
        // The icon and the divider are handled in separate try blocks, so a failure in one does
        // not skip the other.
        setIcon(0);
      } catch (Exception e) {
      } catch (Error e) {}
      try {
        View div = findViewById(titleDividerId);
        if (div != null)
          div.setVisibility(View.GONE);
      } catch (Exception e) {
      } catch (Error e) {}
    }
    switch (style) {
      case STYLE_SPINNER:
        // The cast assumes margin layout params; a ClassCastException is caught and leaves the
        // margins unchanged.
        if (noMessage) {
          try {
            View pb = findViewById(progressBarId);
            if (pb != null) {
              ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)pb.getLayoutParams();
              layoutParams.setMargins(0, 0, 0, 0);
              pb.setLayoutParams(layoutParams);
            }
          } catch (Exception e) {
          } catch (Error e) {}
        }
        // Started on every onStart, so the animation restarts each time the dialog is shown again.
        if (animation != null) {
          try {
            View pb = findViewById(progressBarId);
            if (pb != null)
              pb.startAnimation(animation);
          } catch (Exception e) {
          } catch (Error e) {}
        }
        break;
      case STYLE_HORIZONTAL:
        if (Build.VERSION.SDK_INT<21) {
          try {
            View sv = findViewById(scrollViewId);
            if (sv != null) {
              // Trims 9 dp from the left padding, clamped at 0. Example: density 2.0 with left
              // padding 40 px gives 40-18=22; padding 10 gives 0.
              sv.setPadding(Math.max(sv.getPaddingLeft()-(int)(9*screenDensityScale), 0), sv.getPaddingTop(), sv.getPaddingRight(), sv.getPaddingBottom());
            }
          } catch (Exception e) {
          } catch (Error e) {}
        }
        break;
      // Hides the progress bar so only the title and message remain.
      case STYLE_NONE:
        try {
          View pb = findViewById(progressBarId);
          if (pb != null)
            pb.setVisibility(View.GONE);
        } catch (Exception e) {
        } catch (Error e) {}
        break;
    }
  }

  @Override
  public void onStop() {
    try {
      super.onStop();
    } catch (Exception e) {
    } catch (Error e) {}
  }

}
