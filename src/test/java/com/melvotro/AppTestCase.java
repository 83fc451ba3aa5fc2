package com.melvotro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.melvotro.persistence.CardManager;
import com.melvotro.persistence.SharedPrefsManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URI;

import appserver.AppServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app under Robolectric against the server replacement of stubs/server, started once on
 * the port the URL strings name. AsyncTask background work runs at once; idle() delivers its
 * results on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected AppServer server;

    @Before
    public void startApp() throws Exception {
        server = AppServer.ensureRunning(URI.create(RuntimeEnvironment.getApplication().getString(R.string.news_list_url)).getPort());
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // the app's singletons outlive a test's application
        CardManager.singleton = null;
        ReflectionHelpers.setStaticField(SharedPrefsManager.class, "instance", null);
        BaseActivity.isInForeground = false;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands data to the onPostExecute of the activity's inner task class, as the task's background work would. */
    protected static void postExecute(Object activity, String task, String data) throws Exception {
        Constructor<?> create = Class.forName(task).getDeclaredConstructor(activity.getClass());
        create.setAccessible(true);
        Method onPostExecute = create.getDeclaringClass().getDeclaredMethod("onPostExecute", String.class);
        onPostExecute.setAccessible(true);
        onPostExecute.invoke(create.newInstance(activity), data);
    }

    /** How many of the dialogs shown so far are still on screen. */
    protected static long showingDialogs() {
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count();
    }

    /** The activity the given one started last, and takes it off the queue. */
    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
