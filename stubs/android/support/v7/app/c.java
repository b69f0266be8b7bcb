package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in of the support library's obfuscated alert dialog class, as the app's code names it.
 * Its builder {@link a} hands every call on to the real {@link AlertDialog.Builder}.
 */
public class c {

    /**
     * Builder of an alert dialog: message, an OK and a Cancel button, a cancel listener and a
     * content view.
     */
    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /**
         * Sets the message.
         */
        public a b(String message) {
            builder.setMessage(message);
            return this;
        }

        /**
         * Adds the positive button, captioned OK.
         */
        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /**
         * Adds the negative button, captioned Cancel.
         */
        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /**
         * Sets the listener called when the dialog is cancelled without a button.
         */
        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /**
         * Makes the dialog cancelable by the back key.
         */
        public a a() {
            builder.setCancelable(true);
            return this;
        }

        /**
         * Sets the content view.
         */
        public a a(View view) {
            builder.setView(view);
            return this;
        }

        /**
         * Creates the dialog without showing it.
         */
        public Dialog b() {
            return builder.create();
        }
    }
}
