package telvezo.app.usbcamera.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

/**
 * Receives the events of an {@link AppDialogFragment}. The activity that shows the dialog
 * implements it. viewId is the layout given to setLayout, also found under "view_id" in args.
 */
public interface DialogListener {

    /** The dialog exists and is about to be shown. */
    void onDialogCreated(Dialog dialog, Bundle args);

    /** The layout has been inflated; root becomes the dialog's content. */
    void onDialogViewCreated(View root, int viewId);

    /** The dialog is on screen. */
    void onDialogViewReady(View root, int viewId);

    /** A positive or neutral button (which is the DialogInterface constant) or notifyButton(which). */
    void onDialogButton(String tag, Bundle args, int which);

    /** The dialog was cancelled: negative button, back key or a touch outside. */
    void onDialogDismissed(String tag, Bundle args);
}
