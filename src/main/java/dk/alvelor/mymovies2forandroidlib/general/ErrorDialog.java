/*
 * Shows a modal error alert as soon as an instance is constructed, with one OK button and a title.
 * The constructors that take a message or a message and listener skip empty messages and pick a
 * special title when the message equals the connection-failed prompt text. The three-string
 * constructor uses the given title as it is. showDialog reads the stored application theme, builds
 * the alert and passes its dismissal on to the optional listener once.
 */
package dk.alvelor.mymovies2forandroidlib.general;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.SharedPreferences;
import android.text.TextUtils;

import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymoviesforandroidfree.R;

public class ErrorDialog {
    private OnDismissListener dismissListener = null;

    public ErrorDialog(Context context, String errorMessage) {
        String title;

        // A null context or an empty message shows nothing, leaving an instance that does nothing.
        if (context == null || TextUtils.isEmpty(errorMessage))
            return;

        title = context.getString(R.string.error);

        // Compared ignoring case with the localized prompt, so only that exact text gets the
        // connection-failed title.
        if (errorMessage.equalsIgnoreCase(context.getString(R.string.error_connection_failed_prompt)))
            title = context.getString(R.string.error_connection_failed_title);

        dismissListener = null;

        showDialog(context, errorMessage, title);
    }

    public ErrorDialog(Context context, String errorMessage, String title) {
        if (context == null)
            return;

        dismissListener = null;

        showDialog(context, errorMessage, title);
    }

    public ErrorDialog(Context context, String errorMessage, OnDismissListener dismissListener) {
        String title;

        if (context == null || TextUtils.isEmpty(errorMessage))
            return;

        title = context.getString(R.string.error);

        if (errorMessage.equalsIgnoreCase(context.getString(R.string.error_connection_failed_prompt)))
            title = context.getString(R.string.error_connection_failed_title);

        this.dismissListener = dismissListener;

        showDialog(context, errorMessage, title);
    }

    private void showDialog(Context context, String errorMessage, String title) {
        SharedPreferences preferences = AppSettings.getInstance().getPreferences();
        String theme = preferences.getString("ApplicationTheme", "Black");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Maps the stored theme name, Black when unset, to a holo theme id; any other name leaves
        // 0.
        int theme_resource_id = 0;

        if (theme.equals("Black"))
            theme_resource_id = AlertDialog.THEME_HOLO_DARK;
        else if (theme.equals("White"))
            theme_resource_id = AlertDialog.THEME_HOLO_LIGHT;

        builder
                .setMessage(errorMessage)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alertDialog = builder.create();

        // A null or empty title, possible only through the three-string constructor, leaves the
        // dialog untitled.
        if (!TextUtils.isEmpty(title))
            alertDialog.setTitle(title);

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(final DialogInterface dialog) {
                if (dismissListener != null)
                    dismissListener.onDismiss(dialog);

                // Cleared after the first call so the caller's listener runs at most once per
                // instance.
                dismissListener = null;
            }
        });

        alertDialog.show();
    }
}
