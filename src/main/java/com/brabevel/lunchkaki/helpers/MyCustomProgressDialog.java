/*
 * A ProgressDialog created with a caller-chosen theme and nothing added.
 */
package com.brabevel.lunchkaki.helpers;

import android.app.ProgressDialog;
import android.content.Context;

public class MyCustomProgressDialog extends ProgressDialog {

    public MyCustomProgressDialog(Context context, int theme) {
        super(context, theme);
    }
}
