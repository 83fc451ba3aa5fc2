package com.melvotro;

import android.app.Activity;
import android.util.Log;

/**
 * Base of the app's activities. isInForeground is true while one of them is in front; the push
 * listener asks it through Foreground.
 */
public class BaseActivity extends Activity {

    public static boolean isInForeground = false;

    @Override
    protected void onPause() {
        super.onPause();
        isInForeground = false;
        Log.d("Lifecycle GCM: onPause ", this.getClass().getSimpleName() + " isInForeground: " + isInForeground);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInForeground = true;
        Log.d("Lifecycle GCM: onResume", this.getClass().getSimpleName() + " isInForeground: " + isInForeground);
    }
}
