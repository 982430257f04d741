package net.galrolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendStub;
import net.galrolin.data.ConesDataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Runs the app as Android does under Robolectric: the launcher, its loading thread and the main
 * looper, until a condition holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.ShadowBackActivity.class)
public abstract class AppTest {

    /**
     * Robolectric's Activity shadow ends the activity on back; Android's Activity.onBackPressed
     * first pops the activity's fragment back stack, as this does.
     */
    @Implements(Activity.class)
    public static class ShadowBackActivity extends ShadowActivity {
        @RealObject
        Activity mActivity;

        @Implementation
        @Override
        protected void onBackPressed() {
            if (!mActivity.getFragmentManager().popBackStackImmediate())
                super.onBackPressed();
        }
    }

    /** Frames follow the clock, so the splash's endless fade runs only as the clock advances. */
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    protected BackendStub mServer;

    private final List<ActivityController<?>> mShown = new ArrayList<>();

    /**
     * Ends the test's activities, as leaving the app does, then closes its data and server; the
     * splash of the next test loads again, as in a new process.
     */
    @After
    public void closeData() throws Exception {
        for (ActivityController<?> controller : mShown)
            controller.close();
        if (ConesDataSource.Instance.isInitialized())
            ConesDataSource.Instance.close();
        if (mServer != null)
            mServer.stop();
        Field once = UpdatesFragment.class.getDeclaredField("sInitAppOnce");
        once.setAccessible(true);
        once.setBoolean(null, false);
    }

    /** Starts the backend stand-in on a free loopback port and points "url_base" at it. */
    public BackendStub startServer() throws IOException {
        mServer = new BackendStub(0, new File("stubs/data"));
        App.getInstance().getPreferences().edit().putString(App.KEY_URL_BASE,
                "http://127.0.0.1:" + mServer.getPort() + "/fetch.php?vc=$vc$").commit();
        return mServer;
    }

    /** Loads the local data as the splash does, for screens opened on their own. */
    public static void loadData() {
        ConesDataSource.Instance.init(RuntimeEnvironment.getApplication());
    }

    /** The drawable resource that an ImageView of a row shows. */
    public static int drawable(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Taps an item of a toolbar's menu, as its action view or overflow does. */
    public static void clickToolbarItem(Toolbar toolbar, int id) {
        toolbar.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most 20 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    /** Lets a second of the clock pass on the main looper: layout, frames and posted work. */
    public static void idle() {
        for (int i = 0; i < 10; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Starts SplashActivity from the launcher and returns the MainFrameActivity it opens. */
    public MainFrameActivity startApp() throws Exception {
        show(SplashActivity.class, null);
        return mainStarted();
    }

    /** The MainFrameActivity that the splash starts once its update check is done. */
    public MainFrameActivity mainStarted() throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(MainFrameActivity.class.getName(), next[0].getComponent().getClassName());
        return show(MainFrameActivity.class, next[0]).get();
    }

    public <T extends Activity> ActivityController<T> show(Class<T> cls, Intent intent) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        mShown.add(controller);
        idle();
        return controller;
    }

    /** Turns the device to landscape; Android recreates the activity, whose new instance this returns. */
    public static <T extends Activity> T rotate(ActivityController<T> controller) {
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        T activity = controller.configurationChange(landscape).get();
        idle();
        return activity;
    }

    /** The rows of a list as the screen shows them: the text of each row's TextView textId. */
    public static List<String> rows(ListView list, int textId) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            rows.add(((TextView) adapter.getView(i, null, list).findViewById(textId)).getText().toString());
        return rows;
    }
}
