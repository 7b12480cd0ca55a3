/*
 * Keeps its whole setup in the fragment's arguments, written by the builders, so a recreated
 * dialog rebuilds the same way. onCreateDialog inflates the layout, lets the activity fill the
 * view, then builds an alert dialog with title, message and buttons. Events reach the activity as
 * they happen: view created, dialog created, view ready on start, buttons with the tag and
 * arguments, and cancel as dismissed. An activity not implementing DialogListener gets no events,
 * but the dialog still works.
 */
package telvezo.app.usbcamera.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

/**
 * A dialog showing one layout, configured through {@link Builder} or {@link SettingsDialogBuilder}.
 * Its events go to the activity, which must implement {@link DialogListener}.
 */
public class AppDialogFragment extends DialogFragment {
    private static final String KEY_VIEW_ID = "view_id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_DIRECTORY = "directory";
    private static final String KEY_POSITIVE_VISIBLE = "positive_visible";
    private static final String KEY_NEGATIVE_VISIBLE = "negative_visible";
    private static final String KEY_NEUTRAL_VISIBLE = "neutral_visible";
    private static final String KEY_POSITIVE_TEXT = "positive_text";
    private static final String KEY_NEGATIVE_TEXT = "negative_text";
    private static final String KEY_NEUTRAL_TEXT = "neutral_text";
    private static final String KEY_FULL_SCREEN = "full_screen";

    /**
     * Kept so onStart can hand the same view to the listener once the dialog is shown.
     */
    private View root;

    /**
     * The framework recreates fragments through this no-argument constructor, restoring only the
     * arguments.
     */
    public AppDialogFragment() {
    }

    private DialogListener getListener() {
        Activity activity = getActivity();
        if (activity instanceof DialogListener) {
            return (DialogListener) activity;
        }
        return null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // Arguments exist only on fragments made by a builder; a bare instance fails here.
        int viewId = args.getInt(KEY_VIEW_ID);
        DialogListener listener = getListener();

        // Inflated without a parent since the alert dialog supplies it.
        root = getActivity().getLayoutInflater().inflate(viewId, null);
        if (listener != null) {
            listener.onDialogViewCreated(root, viewId);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(root);
        // Without a title the folder being browsed is shown in its place.
        if (args.getInt(KEY_TITLE) != 0) {
            builder.setTitle(args.getInt(KEY_TITLE));
        } else if (args.getString(KEY_DIRECTORY) != null) {
            builder.setTitle(args.getString(KEY_DIRECTORY));
        }
        if (args.getInt(KEY_MESSAGE) != 0) {
            builder.setMessage(args.getInt(KEY_MESSAGE));
        }

        // Positive and neutral buttons report to the listener before the dialog closes itself.
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogListener listener = getListener();
                if (listener != null) {
                    listener.onDialogButton(getTag(), args, which);
                }
            }
        };
        // Positive and negative show by default with the system OK and Cancel texts; neutral is
        // hidden unless asked for.
        if (args.getBoolean(KEY_POSITIVE_VISIBLE, true)) {
            builder.setPositiveButton(args.getInt(KEY_POSITIVE_TEXT, android.R.string.ok), buttonListener);
        }
        if (args.getBoolean(KEY_NEUTRAL_VISIBLE, false)) {
            // Needs setNeutralButtonText, as no default text is given.
            builder.setNeutralButton(args.getInt(KEY_NEUTRAL_TEXT), buttonListener);
        }
        // The negative button cancels, so it is reported like the back key or a touch outside.
        if (args.getBoolean(KEY_NEGATIVE_VISIBLE, true)) {
            builder.setNegativeButton(args.getInt(KEY_NEGATIVE_TEXT, android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // cancel rather than dismiss, so onCancel runs and the listener hears
                            // of it.
                            dialog.cancel();
                        }
                    });
        }

        AlertDialog dialog = builder.create();
        if (listener != null) {
            // Runs before the dialog is shown, so the listener can still change it.
            listener.onDialogCreated(dialog, args);
        }
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set after super.onStart has shown the dialog, overriding its default size.
        if (getArguments().getBoolean(KEY_FULL_SCREEN)) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        DialogListener listener = getListener();
        if (listener != null) {
            listener.onDialogViewReady(root, getArguments().getInt(KEY_VIEW_ID));
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        DialogListener listener = getListener();
        if (listener != null) {
            listener.onDialogDismissed(getTag(), getArguments());
        }
    }

    /**
     * Reports which (e.g. a picked list position) as a button of this dialog, then closes it
     * without a dismissed event.
     */
    public void notifyButton(int which) {
        DialogListener listener = getListener();
        if (listener != null) {
            listener.onDialogButton(getTag(), getArguments(), which);
        }
        dismiss();
    }

    /**
     * Builds a dialog with a positive and a negative button (both shown unless hidden) and an
     * optional neutral button.
     */
    public static class Builder {
        /**
         * Collects the settings; build copies them, so the builder can be reused without changing
         * a built fragment.
         */
        protected final Bundle args = new Bundle();

        public Builder() {
        }

        public Builder setLayout(int layoutId) {
            args.putInt(KEY_VIEW_ID, layoutId);
            return this;
        }

        public Builder setTitle(int resId) {
            args.putInt(KEY_TITLE, resId);
            return this;
        }

        public Builder setMessage(int resId) {
            args.putInt(KEY_MESSAGE, resId);
            return this;
        }

        public Builder setDirectory(String path) {
            args.putString(KEY_DIRECTORY, path);
            return this;
        }

        public Builder setPositiveButtonVisible(boolean visible) {
            args.putBoolean(KEY_POSITIVE_VISIBLE, visible);
            return this;
        }

        public Builder setNegativeButtonVisible(boolean visible) {
            args.putBoolean(KEY_NEGATIVE_VISIBLE, visible);
            return this;
        }

        public Builder setNeutralButtonVisible(boolean visible) {
            args.putBoolean(KEY_NEUTRAL_VISIBLE, visible);
            return this;
        }

        public Builder setPositiveButtonText(int resId) {
            args.putInt(KEY_POSITIVE_TEXT, resId);
            return this;
        }

        public Builder setNegativeButtonText(int resId) {
            args.putInt(KEY_NEGATIVE_TEXT, resId);
            return this;
        }

        public Builder setNeutralButtonText(int resId) {
            args.putInt(KEY_NEUTRAL_TEXT, resId);
            return this;
        }

        public AppDialogFragment build() {
            AppDialogFragment fragment = new AppDialogFragment();
            fragment.setArguments(new Bundle(args));
            return fragment;
        }
    }

    /**
     * Builds a settings dialog: either OK and cancel buttons or none, optionally full screen.
     */
    public static class SettingsDialogBuilder extends Builder {
        /**
         * Not stored in the arguments; build applies it to the fragment, which keeps it itself.
         */
        private boolean cancelable = true;

        public SettingsDialogBuilder() {
        }

        public SettingsDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public SettingsDialogBuilder setShowButtons(boolean show) {
            // Only hides or shows both; the neutral button keeps the base default of hidden.
            setPositiveButtonVisible(show);
            setNegativeButtonVisible(show);
            return this;
        }

        public SettingsDialogBuilder setFullScreen(boolean fullScreen) {
            args.putBoolean(KEY_FULL_SCREEN, fullScreen);
            return this;
        }

        public SettingsDialogBuilder setPositiveText(int resId) {
            setPositiveButtonText(resId);
            return this;
        }

        public SettingsDialogBuilder setNegativeText(int resId) {
            setNegativeButtonText(resId);
            return this;
        }

        @Override
        public AppDialogFragment build() {
            AppDialogFragment fragment = super.build();
            // false ignores the back key and touches outside; the negative button still cancels.
            fragment.setCancelable(cancelable);
            return fragment;
        }
    }
}
