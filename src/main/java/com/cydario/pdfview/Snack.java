package com.cydario.pdfview;

import android.content.Context;
import android.widget.Toast;

/**
 * A short message for the user, shown as a toast. An error stays up longer than information.
 */
public class Snack {

  public enum Type {
    Info,
    Error
  }

  private final Toast toast;

  private Snack(Toast toast) {
    this.toast = toast;
  }

  public static Snack makeText(Context context, int resId) {
    return makeText(context, resId, Type.Info);
  }

  public static Snack makeText(Context context, int resId, Type type) {
    return new Snack(Toast.makeText(context, resId, (type==Type.Error) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT));
  }

  public void show() {
    toast.show();
  }

}
