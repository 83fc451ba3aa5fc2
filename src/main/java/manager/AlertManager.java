/*
 * Shows a confirmation dialog on the given activity. The title, message and icon go on an
 * AlertDialog builder, and the caller's listener is attached to a yes button. An optional no
 * button closes the dialog without calling back.
 */
package manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class AlertManager {

    public static void showExecutionDialog(String msg, Activity currentActivity, String title, int iconID, DialogInterface.OnClickListener listener) {
        // Passes true, so callers of this shorter overload always get the no button.
        showExecutionDialog(msg, currentActivity, title, iconID, listener, true);
    }

    public static void showExecutionDialog(String msg, Activity currentActivity, String title, int iconID, DialogInterface.OnClickListener listener, boolean hasCancelButton) {

        //STEP-1 : Dialog Builder
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(currentActivity);

        //STEP-2 : Setting Title Icon and Message
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(msg);
        alertBuilder.setIcon(iconID);

        //STEP-3 : Setting Positive and optional Negative Buttons
        alertBuilder.setPositiveButton(android.R.string.yes, listener);
        // With a null listener, tapping no only dismisses the dialog and the caller is not
        // notified.
        if (hasCancelButton) alertBuilder.setNegativeButton(android.R.string.no, null);

        //STEP-4 : Showing Dialog
        alertBuilder.show();

    }
}
