/*
 * Exercises MainFrameActivity's navigation drawer, back handling, rotation, the info web pages and
 * the rotating banner. The drawer helper finds the drawer's RecyclerView by a depth-first view
 * search, taps a row by adapter position and idles. screen returns the fragment now in
 * content_frame, which tests compare by type alongside the activity title. Tests that open Updates
 * first start the BackendStub, one of them stopping it at once so no backend answers.
 */
package net.galrolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The drawer's screens and activities, back, rotation, the info pages and the banner. */
public class NavigationTest extends AppTest {

    MainFrameActivity main;

    void showMain() throws Exception {
        loadData();
        main = show(MainFrameActivity.class, null).get();
    }

    /** Taps a drawer item: 0 figures, 1 lists, 2 videos, 3 updates, 5 about, 6 policy, 7 settings. */
    void drawer(int item) {
        // The drawer library's slider layout holds the item RecyclerView somewhere inside it; find
        // returns the first match.
        RecyclerView items = find(main.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_slider_layout), RecyclerView.class);
        // findViewHolderForAdapterPosition gives null for an item not laid out, so the drawer must
        // already be laid out by an earlier idle.
        items.findViewHolderForAdapterPosition(item).itemView.performClick();
        idle();
    }

    Fragment screen() {
        return main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Depth-first search: the view itself if it matches, else the first match among its
     * descendants in child order, else null.
     */
    static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view))
            return cls.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), cls);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void drawerItemsShowTheirScreensAndBackReturnsToFigures() throws Exception {
        // The server is started only so url_base points at it, then stopped, so opening Updates
        // meets no backend.
        startServer().stop();
        showMain();
        drawer(1);
        assertTrue(screen() instanceof UserListsFragment);
        assertEquals(main.getString(R.string.figures_list), main.getTitle().toString());
        drawer(2);
        assertTrue(screen() instanceof FavouritesFragment);
        assertEquals(main.getString(R.string.my_videos), main.getTitle().toString());
        drawer(3);
        assertTrue(screen() instanceof UpdatesFragment);
        assertEquals(main.getString(R.string.dlg_title_updates), main.getTitle().toString());
        // Back from Updates goes to the figures list, not the screen opened before it, and the
        // count title comes back.
        main.onBackPressed();
        idle();
        assertTrue(screen() instanceof FiguresListFragment);
        assertEquals("Figures (13/13)", main.getTitle().toString());

        // Settings is its own activity, so item 7 starts PreferencesActivity instead of replacing
        // the fragment.
        drawer(7);
        assertEquals(PreferencesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAndMenuWaitWhileAnUpdateRuns() throws Exception {
        startServer();
        showMain();
        drawer(3);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Toolbar toolbar = main.findViewById(R.id.toolbar_actionbar);
        clickToolbarItem(toolbar, R.id.action_update_database);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        main.onBackPressed();
        idle();
        assertTrue(screen() instanceof UpdatesFragment);
        clickToolbarItem(toolbar, R.id.action_choose_database);
        assertEquals("Please wait...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void screenSurvivesRotation() throws Exception {
        loadData();
        ActivityController<MainFrameActivity> controller = show(MainFrameActivity.class, null);
        main = controller.get();
        drawer(1);
        // about opens its page and leaves the lists as the screen to restore
        drawer(5);
        // The about intent is drained here so that the null check after rotation proves recreation
        // started nothing new.
        shadowOf(main).getNextStartedActivity();
        main = rotate(controller);
        assertTrue(screen() instanceof UserListsFragment);
        assertEquals(main.getString(R.string.figures_list), main.getTitle().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aboutAndPolicyShowTheirPagesAndGoUp() throws Exception {
        showMain();
        // Drawer items 5 and 6 pair with these asset pages; each must exist, load in the WebView,
        // show its intent's title and go up to MainFrameActivity.
        int[] items = {5, 6};
        String[] pages = {"about.html", "policy.html"};
        for (int i = 0; i < 2; i++) {
            drawer(items[i]);
            Intent intent = shadowOf(main).getNextStartedActivity();
            InfoWebActivity info = show(InfoWebActivity.class, intent).get();
            assertEquals(intent.getStringExtra("title"), ((Toolbar) info.findViewById(R.id.toolbar_actionbar)).getTitle().toString());
            assertEquals("file:///android_asset/" + pages[i], shadowOf((WebView) info.findViewById(R.id.webView_info)).getLastLoadedUrl());
            // Opening the asset throws IOException if the page file is missing, which fails the
            // test.
            info.getAssets().open(pages[i]).close();

            assertEquals(MainFrameActivity.class.getName(), NavUtils.getParentActivityIntent(info).getComponent().getClassName());
            // clickMenuItem reports whether the home item was handled.
            assertTrue(shadowOf(info).clickMenuItem(android.R.id.home));
        }
    }

    @Test
    public void bannerRotatesEveryFifteenSecondsAndOpensStore() throws Exception {
        showMain();
        PBanner banner = find(main.findViewById(R.id.drawer_layout), PBanner.class);
        int first = shadowOf(banner.getBackground()).getCreatedFromResId();
        ShadowLooper.idleMainLooper(15, java.util.concurrent.TimeUnit.SECONDS);
        int second = shadowOf(banner.getBackground()).getCreatedFromResId();
        ShadowLooper.idleMainLooper(15, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(R.drawable.banner1 + R.drawable.banner2, first + second);
        assertEquals(first, shadowOf(banner.getBackground()).getCreatedFromResId());

        banner.performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());
        // with no store to open it, the tap does nothing
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        banner.performClick();
    }
}
