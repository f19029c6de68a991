/*
 * A ProgressDialog that replaces its content with the view_progress_with_message layout and shows
 * diaLogMessage in that layout's text view.
 */
package com.brabevel.lunchkaki.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.TextView;

import com.brabevel.lunchkaki.R;

public class ProgressCircleDialog extends ProgressDialog {
    private AnimationDrawable animation;
    public String diaLogMessage = "";

    public ProgressCircleDialog(Context context) {
        super(context);
    }

    public ProgressCircleDialog(Context context, int theme, String diaLogMsg) {
        super(context, theme);
        diaLogMessage = diaLogMsg;
    }

    /**
     * Builds an indeterminate dialog the user cannot cancel; it uses the one-argument constructor,
     * so the message stays empty.
     */
    public static ProgressDialog ctor(Context context) {
        ProgressCircleDialog dialog = new ProgressCircleDialog(context);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs once, when the dialog is first created, so diaLogMessage must be set before
        // the first show to appear.
        setContentView(R.layout.view_progress_with_message);
        TextView dialogText = (TextView) findViewById(R.id.progress_dialog_message);
        dialogText.setText(diaLogMessage);
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
