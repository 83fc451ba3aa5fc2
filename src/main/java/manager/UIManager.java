/*
 * Forwards both dialog overloads unchanged to AlertManager, so this class shows exactly the same
 * dialogs with the same defaults.
 */
package manager;

import android.app.Activity;
import android.content.DialogInterface;

public class UIManager {

    /**
     * Omitting the flag still shows the no button, because AlertManager's shorter overload passes
     * true.
     */
    public static void showExecutionDialog(String msg, Activity currentActivity, String title, int iconID, DialogInterface.OnClickListener listener) {
        AlertManager.showExecutionDialog(msg, currentActivity, title, iconID, listener);
    }

    public static void showExecutionDialog(String msg, Activity currentActivity, String title, int iconID, DialogInterface.OnClickListener listener, boolean hasCancelButton) {
        AlertManager.showExecutionDialog(msg, currentActivity, title, iconID, listener, hasCancelButton);
    }
}
