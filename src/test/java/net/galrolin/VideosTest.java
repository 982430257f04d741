/*
 * Drives the figure details and My videos screens with the server that startServer starts. Links
 * are listed by rate, rated and marked favourite, and they are also fetched again after mServer is
 * stopped, where the net_error toast is expected. Some tests leave or scroll a screen while its
 * load runs. openFigure and showMyVideos return only once the first load has ended. The last test
 * checks the rate comparators of both adapters without any screen.
 */
package net.galrolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RatingBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.galrolin.data.ConesDataSource;
import net.galrolin.data.Figure;
import net.galrolin.data.VideoLink;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Video links from the backend: a figure's links, rating, favourites and My videos. */
public class VideosTest extends AppTest {

    FigureDetailsActivity openFigure(int id) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FigureDetailsActivity.class).putExtra("figure.id", id);
        final FigureDetailsActivity details = show(FigureDetailsActivity.class, intent).get();
        // The screen is returned only after its busy progress bar is no longer visible, so the
        // links are in place for the caller.
        waitFor(() -> details.findViewById(R.id.progressBar_busy).getVisibility() != View.VISIBLE);
        idle();
        return details;
    }

    static List<Integer> ids(List<VideoLink> links) {
        List<Integer> ids = new ArrayList<>();
        for (VideoLink link : links)
            ids.add(link.getId());
        return ids;
    }

    @Test
    public void figureDetailsListsLinksByRateAndFetchesAgain() throws Exception {
        startServer();
        loadData();
        FigureDetailsActivity details = openFigure(1);
        RecyclerView list = details.findViewById(R.id.recyclerView_videolinks);
        // server rates 4.33, 3.00 and 5.00
        assertEquals(Arrays.asList(103, 101, 102), ids(((FigureRecyclerViewAdapter) list.getAdapter()).mArrayLinks));
        // With links listed, the empty text is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, details.findViewById(R.id.textView_empty_videos).getVisibility());

        mServer.stop();
        // The toasts are cleared so that the wait below ends only on a toast from this fetch, not
        // on one left from opening the figure.
        ShadowToast.reset();
        shadowOf(details).clickMenuItem(R.id.action_download_videolinks);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(details.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgetNewWithTheHeaderScrolledAway() throws Exception {
        startServer();
        loadData();
        Figure snake = ConesDataSource.Instance.getFiguresData().locateById(1);
        snake.setIsNew(true);
        FigureDetailsActivity details = openFigure(1);
        RecyclerView list = details.findViewById(R.id.recyclerView_videolinks);
        // Scrolling 2000 pixels moves adapter position 0 off screen, so it has no view holder, and
        // the menu action must clear the flag on the figure itself.
        list.scrollBy(0, 2000);
        idle();
        assertNull(list.findViewHolderForAdapterPosition(0));
        shadowOf(details).clickMenuItem(R.id.action_forget_new);
        assertFalse(snake.getIsNew());
    }

    @Test
    public void figureWithoutLinksShowsEmptyText() throws Exception {
        startServer();
        loadData();
        // Figure 13 has no links, which shows both the empty text and a toast.
        FigureDetailsActivity details = openFigure(13);
        assertEquals(View.VISIBLE, details.findViewById(R.id.textView_empty_videos).getVisibility());
        assertEquals(details.getString(R.string.no_video_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ratingSendsAndStoresAndFavouriteIsKept() throws Exception {
        startServer();
        loadData();
        FigureDetailsActivity details = openFigure(1);
        RecyclerView list = details.findViewById(R.id.recyclerView_videolinks);
        // Position 1 holds link 103, the highest rated, so adapter positions run one ahead of the
        // mArrayLinks order checked in the first test.
        ViewHolderVideo row = (ViewHolderVideo) list.findViewHolderForAdapterPosition(1);
        assertEquals("Snake for beginners", row.mVideoTitle.getText().toString());

        // A single ACTION_UP touch on the rating bar opens the rating dialog.
        row.mRatingBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Dialog rate = ShadowDialog.getLatestDialog();
        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(2);
        // OK sends a rate of 2. With the two earlier votes of 5, the server's mean becomes (5 + 5
        // + 2) / 3 = 4, which is exactly 4f.
        rate.findViewById(R.id.button_ok).performClick();
        // votes 5 and 5, then mine
        waitFor(() -> mServer.rate("103") == 4f);
        VideoLink stored = new VideoLink(103, 0);
        // The rate is also kept in the local database, and it is read back here into a fresh
        // VideoLink.
        assertTrue(ConesDataSource.Instance.fillVideoLinkData(stored));
        assertEquals(2, stored.mMyRate);

        // The favourite mark goes to the same link, 103.
        row.mFavouriteImage.performClick();
        ArrayList<VideoLink> favourites = new ArrayList<>();
        ConesDataSource.Instance.getFavouritesVideos(favourites);
        assertEquals(Arrays.asList(103), ids(favourites));
    }

    /** Keeps the links as favourites, then opens My videos and waits until it lists them all. */
    MainFrameActivity showMyVideos(int... ids) throws Exception {
        startServer();
        loadData();
        // The links are committed before the screen opens, so the screen starts from these ids.
        for (int id : ids) {
            VideoLink link = new VideoLink(id, 0);
            link.setFavourite(true);
            ConesDataSource.Instance.commitVideoLink(link);
        }
        MainFrameActivity main = show(MainFrameActivity.class, null).get();
        main.onNavigationDrawerItemSelected(MainFrameActivity.NAV_POS_VIDEOS);
        idle();
        final RecyclerView list = main.findViewById(R.id.recyclerView_videolinks);
        // ids is captured by the lambda, and the wait ends once the adapter holds one row for each
        // committed link.
        waitFor(() -> list.getAdapter().getItemCount() == ids.length);
        return main;
    }

    @Test
    public void myVideosRefreshFromServerAndFailWhenItIsDown() throws Exception {
        MainFrameActivity main = showMyVideos(101, 201);
        RecyclerView list = main.findViewById(R.id.recyclerView_videolinks);
        List<VideoLink> links = ((FavouritesRecyclerViewAdapter) list.getAdapter()).mVideoLinksArray;
        assertEquals("Forward snake, slow motion", links.get(0).mTitle);
        // These titles and rates come from the server, because the committed links were made from
        // an id alone.
        assertEquals(3f, links.get(1).mRate, 0.01);

        mServer.stop();
        // With the server down the refresh fails, and the list is left empty with its empty text
        // shown.
        clickToolbarItem((Toolbar) main.findViewById(R.id.toolbar_actionbar), R.id.action_refresh);
        waitFor(() -> main.getString(R.string.net_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.textView_empty_favourites).getVisibility());
    }

    @Test
    public void myVideosLeftBeforeTheDownloadEnds() throws Exception {
        startServer();
        loadData();
        MainFrameActivity main = show(MainFrameActivity.class, null).get();
        main.onNavigationDrawerItemSelected(MainFrameActivity.NAV_POS_VIDEOS);
        // executePendingTransactions puts the My videos fragment in place at once, so its adapter
        // can be taken while its load is still running.
        main.getFragmentManager().executePendingTransactions();
        final FavouritesRecyclerViewAdapter adapter = (FavouritesRecyclerViewAdapter)
                ((RecyclerView) main.findViewById(R.id.recyclerView_videolinks)).getAdapter();
        // The test leaves for the figures list before the load ends, and the late finish on the
        // old adapter must not replace the figures list.
        main.onNavigationDrawerItemSelected(MainFrameActivity.NAV_POS_FIGURESLIST);
        main.getFragmentManager().executePendingTransactions();
        waitFor(() -> adapter.mDataReady);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof FiguresListFragment);
    }

    @Test
    public void myVideosScrolledWhileRefreshing() throws Exception {
        // Twenty links, with ids 1 to 20, make a list long enough to scroll.
        int[] ids = new int[20];
        for (int i = 0; i < ids.length; i++)
            ids[i] = i + 1;
        MainFrameActivity main = showMyVideos(ids);
        final RecyclerView list = main.findViewById(R.id.recyclerView_videolinks);
        list.scrollBy(0, 3000);
        idle();
        ((Toolbar) main.findViewById(R.id.toolbar_actionbar)).getMenu().performIdentifierAction(R.id.action_refresh, 0);
        list.scrollBy(0, -1000);
        waitFor(() -> list.getAdapter().getItemCount() == 20);
    }

    /** Links that a personal rate of 3 or more lifts, whatever the order that they come in. */
    @Test
    public void rateOrderIsOneWhateverTheLinksOrder() {
        loadData();
        // Ordered by the second constructor argument alone, these would run a, c, d, b. d's own
        // rate of 4 puts it ahead of c, while b's 2 and a's 1 leave those two in place.
        VideoLink a = new VideoLink(1, 5), b = new VideoLink(2, 1), c = new VideoLink(3, 3), d = new VideoLink(4, 2);
        a.mMyRate = 1;
        b.mMyRate = 2;
        d.mMyRate = 4;
        List<Comparator<VideoLink>> orders = Arrays.asList(new FavouritesRecyclerViewAdapter(RuntimeEnvironment.getApplication()).mRateComparator,
                new FigureRecyclerViewAdapter(RuntimeEnvironment.getApplication()).mRateComparator);
        for (Comparator<VideoLink> order : orders) {
            // Collections.sort is stable, so if the comparator called any pair equal, that pair
            // would keep its input order and the three starting orders would give different
            // results.
            for (List<VideoLink> links : Arrays.asList(Arrays.asList(a, b, c, d), Arrays.asList(d, c, b, a), Arrays.asList(b, c, a, d))) {
                links = new ArrayList<>(links);
                Collections.sort(links, order);
                assertEquals(Arrays.asList(a, d, c, b), links);
            }
        }
    }
}
