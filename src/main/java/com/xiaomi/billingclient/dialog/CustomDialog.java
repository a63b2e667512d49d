/*
 * Builds an AlertDialog with a message and two buttons. The builder gathers text, listeners and
 * cancelability, and create() passes them to a new dialog, which the caller then shows.
 */
package com.xiaomi.billingclient.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The client's question dialog: a message with a negative and a positive button.
 */
public class CustomDialog extends AlertDialog {

    /**
     * Private, so create() is the only way to get one.
     */
    private CustomDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private String message;
        /**
         * Defaults to true, so the back key dismisses the dialog unless setCancelable(false) is
         * called.
         */
        private boolean cancelable = true;
        private String negativeText;
        private String positiveText;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnClickListener positiveListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        /**
         * Each call builds a new dialog from the builder's current values, so one builder can make
         * several.
         */
        public CustomDialog create() {
            CustomDialog dialog = new CustomDialog(context);
            dialog.setMessage(message);
            dialog.setCancelable(cancelable);
            // Listeners receive the dialog and the button constant, BUTTON_NEGATIVE or
            // BUTTON_POSITIVE, when their button is clicked.
            dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
            dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            return dialog;
        }
    }
}
