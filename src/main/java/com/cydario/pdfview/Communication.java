/*
 * Builds and shows the app's alert dialogs. Builder only records a message, cancelability, up to
 * two buttons and a cancel listener. create() copies them onto a new Communication and skips any
 * text whose id is 0, so unset parts never reach the dialog. show() lets the platform size the
 * window first; then, if showFullScreen(true) was called before it, it stretches the window to
 * fill the screen.
 */
package com.cydario.pdfview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;

/**
 * The app's alert dialog. Its Builder takes the texts as resource ids and hands the listeners on
 * to the dialog's buttons.
 */
public class Communication extends AlertDialog {

  /**
   * Whether the window fills the screen once shown.
   */
  private boolean fullScreen = false;

  protected Communication(Context context) {
    super(context);
  }

  /**
   * Read only inside show(), so it must be called before show() to take effect; a dialog already
   * on screen keeps its size.
   */
  public void showFullScreen(boolean fullScreen) {
    this.fullScreen = fullScreen;
  }

  @Override
  public void show() {
    super.show();
    // The layout is set after super.show(), once the window is set up, so the sizing the platform
    // does while showing cannot undo it.
    if (fullScreen)
      getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
  }

  public static class Builder {

    private final Context context;
    /**
     * 0 means no message, and create() then leaves the message out. The button ids follow the same
     * rule: a button whose id is 0 is not added, even if it has a listener.
     */
    private int messageId = 0;
    private boolean cancelable = true;
    private int positiveTextId = 0;
    private DialogInterface.OnClickListener positiveListener = null;
    private int negativeTextId = 0;
    private DialogInterface.OnClickListener negativeListener = null;
    private DialogInterface.OnCancelListener onCancelListener = null;

    public Builder(Context context) {
      this.context = context;
    }

    public Builder setMessage(int messageId) {
      this.messageId = messageId;
      return this;
    }

    public Builder setCancelable(boolean cancelable) {
      this.cancelable = cancelable;
      return this;
    }

    public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
      positiveTextId = textId;
      positiveListener = listener;
      return this;
    }

    public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
      negativeTextId = textId;
      negativeListener = listener;
      return this;
    }

    public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
      onCancelListener = listener;
      return this;
    }

    public Communication create() {
      Communication communication = new Communication(context);
      if (messageId!=0)
        communication.setMessage(context.getText(messageId));
      communication.setCancelable(cancelable);
      if (positiveTextId!=0)
        communication.setButton(BUTTON_POSITIVE, context.getText(positiveTextId), positiveListener);
      if (negativeTextId!=0)
        communication.setButton(BUTTON_NEGATIVE, context.getText(negativeTextId), negativeListener);
      // Set even when it is null, which leaves the dialog with no cancel listener.
      communication.setOnCancelListener(onCancelListener);
      return communication;
    }

  }

}
