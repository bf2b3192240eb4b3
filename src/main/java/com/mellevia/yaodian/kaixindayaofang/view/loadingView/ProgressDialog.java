/*
 * Shows a bare spinner that neither back nor an outside touch can dismiss, so only code holding
 * the dialog can close it.
 */
package com.mellevia.yaodian.kaixindayaofang.view.loadingView;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/** A dialog with a spinner, shown while a reading is being saved. */
public class ProgressDialog extends Dialog {

    public ProgressDialog(Context context) {
        super(context);
        setCancelable(false);
        setContentView(new ProgressBar(context));
    }
}
