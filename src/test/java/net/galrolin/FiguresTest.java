/*
 * Drives the figures list of MainFrameActivity under Robolectric, loading the local data directly
 * instead of through the splash. Helpers pick spinner positions, tap sort items on the secondary
 * toolbar, and find rows by their shown title so a test can rebuild a row or tap it to open
 * FigureDetailsActivity. The tests check list order and the title's shown/total count. They also
 * check that edits made in the details header reach the row and survive a reload of
 * ConesDataSource, and that taps still open the right figure after rotation or a replaced list.
 */
package net.galrolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import net.galrolin.data.ConesDataSource;
import net.galrolin.data.Figure;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The figures list, its filters, sorting and search, and a figure's details. */
public class FiguresTest extends AppTest {

    /**
     * Set by showFigures; the row, select and sort helpers read these, so a test calls showFigures
     * or assigns them first.
     */
    MainFrameActivity main;
    ListView list;

    /**
     * Data is loaded before the activity is shown because MainFrameActivity is opened directly,
     * not from the splash that normally loads it.
     */
    void showFigures() throws Exception {
        loadData();
        main = show(MainFrameActivity.class, null).get();
        list = main.findViewById(R.id.listViewFigures);
    }

    void select(int spinner, int position) {
        ((Spinner) main.findViewById(spinner)).setSelection(position);
        // Idling lets the looper deliver the new selection to the spinner's listener and lay out
        // the refiltered list before the caller reads rows.
        idle();
    }

    void sort(int item) {
        clickToolbarItem((Toolbar) main.findViewById(R.id.toolbar_secondary), item);
    }

    View row(String name) {
        // The position comes from the same adapter the screen uses, so it holds only for the list
        // as currently filtered and sorted.
        int position = rows(list, R.id.TextViewFigureTitle).indexOf(name);
        return list.getAdapter().getView(position, null, list);
    }

    /** Opens a figure's details by tapping its row. */
    ActivityController<FigureDetailsActivity> openDetails(String name) throws Exception {
        int position = rows(list, R.id.TextViewFigureTitle).indexOf(name);
        // The click goes through the list's item-click listener; the intent it started is then
        // built into a real FigureDetailsActivity by show.
        shadowOf(list).performItemClick(position);
        return show(FigureDetailsActivity.class, shadowOf(main).getNextStartedActivity());
    }

    static FigureDetailsView header(FigureDetailsActivity details) {
        RecyclerView videos = details.findViewById(R.id.recyclerView_videolinks);
        // The header is the video-links RecyclerView's first adapter item, so it exists only once
        // layout has bound position 0.
        return (FigureDetailsView) videos.findViewHolderForAdapterPosition(0).itemView;
    }

    /**
     * The filter and type spinners intersect: filter position 3 leaves three figures, and type
     * position 2 narrows them to one. With another type, name sort, reverse and level sort each
     * give a different order of the same three, and the count stays 3/13.
     */
    @Test
    public void filtersNarrowAndSortItemsOrderTheList() throws Exception {
        showFigures();
        assertEquals("Figures (13/13)", main.getTitle().toString());
        select(R.id.spinnerFilters, 3);
        assertEquals(Arrays.asList("Double Cross", "Eagle", "Toe Wheeling"), rows(list, R.id.TextViewFigureTitle));
        assertEquals("Figures (3/13)", main.getTitle().toString());
        select(R.id.spinnerTypes, 2);
        assertEquals(Arrays.asList("Double Cross"), rows(list, R.id.TextViewFigureTitle));

        select(R.id.spinnerFilters, 0);
        select(R.id.spinnerTypes, 3);
        sort(R.id.menuSortByName);
        assertEquals(Arrays.asList("Heel Wheeling", "Italian Wheeling", "Toe Wheeling"), rows(list, R.id.TextViewFigureTitle));
        sort(R.id.menuSortReverse);
        assertEquals(Arrays.asList("Toe Wheeling", "Italian Wheeling", "Heel Wheeling"), rows(list, R.id.TextViewFigureTitle));
        sort(R.id.menuSortByLevel);
        assertEquals(Arrays.asList("Italian Wheeling", "Heel Wheeling", "Toe Wheeling"), rows(list, R.id.TextViewFigureTitle));
        assertEquals("Figures (3/13)", main.getTitle().toString());
    }

    @Test
    public void searchListsNamesHoldingTheText() throws Exception {
        showFigures();
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar_actionbar)).getMenu().findItem(R.id.action_search_figure);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery("SNAKE", true);
        idle();
        assertEquals(Arrays.asList("Forward Snake", "Backward Snake", "One Foot Snake"), rows(list, R.id.TextViewFigureTitle));
        assertEquals("Figures (3/13)", main.getTitle().toString());
    }

    @Test
    public void detailsEditsAreShownSavedAndKept() throws Exception {
        showFigures();
        // Figure 7 is marked new and committed before the list opens, so the header's new marker
        // starts visible and forget-new has something to clear.
        Figure eagle = ConesDataSource.Instance.getFiguresData().locateById(7);
        eagle.setIsNew(true);
        ConesDataSource.Instance.commitFigure(eagle);

        ActivityController<FigureDetailsActivity> controller = openDetails("Eagle");
        FigureDetailsActivity details = controller.get();
        FigureDetailsView header = header(details);
        assertEquals("Eagle", ((TextView) header.findViewById(R.id.figureDetailsTitle)).getText().toString());
        assertEquals("Level 3", ((TextView) header.findViewById(R.id.figureLevelStr)).getText().toString());
        assertEquals(1, ((LinearLayout) header.findViewById(R.id.conesLayout)).getChildCount());
        // For Eagle the left label carries the both-foot text and the right wheel is hidden, so
        // only one skill is edited in the header.
        assertEquals(details.getString(R.string.both_foot_skill), ((TextView) header.findViewById(R.id.textViewLeftFootLabel)).getText().toString());
        assertEquals(View.INVISIBLE, header.findViewById(R.id.ImageViewRight1).getVisibility());
        assertEquals(View.VISIBLE, header.findViewById(R.id.imageViewNewFigure).getVisibility());

        // 1, 2, 3, 4, then round to 0, 1, 2
        for (int i = 0; i < 7; i++)
            header.findViewById(R.id.ImageViewLeft1).performClick();
        // Seven taps on the left wheel end at skill 2; the reload below shows the right skill
        // holding 2 as well.
        header.findViewById(R.id.checkBoxFavourite).performClick();
        shadowOf(details).clickMenuItem(R.id.action_forget_new);
        assertEquals(View.INVISIBLE, header.findViewById(R.id.imageViewNewFigure).getVisibility());
        // Tearing the details activity down and idling returns control to the list, which must
        // then show the edits in a freshly built row.
        controller.pause().stop().destroy();
        idle();

        View row = row("Eagle");
        // With skill 2 the second left wheel shows wheel_1 and the third shows wheel_0.
        assertEquals(R.drawable.wheel_1, drawable(row, R.id.ImageViewLeft2));
        assertEquals(R.drawable.wheel_0, drawable(row, R.id.ImageViewLeft3));
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageViewFav).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.imageViewNewFigure).getVisibility());

        // Closing and reinitializing ConesDataSource rereads stored data, so these checks prove
        // the edits were committed, not only held in memory.
        ConesDataSource.Instance.close();
        loadData();
        eagle = ConesDataSource.Instance.getFiguresData().locateById(7);
        assertEquals(2, eagle.getLeftSkill());
        assertEquals(2, eagle.getRightSkill());
        assertTrue(eagle.getFavourite());
        assertFalse(eagle.getIsNew());
    }

    @Test
    public void rotatedOrRefilledListOpensTheTappedFigure() throws Exception {
        loadData();
        // A user list is created first so that the long-press on a row, made after rotation, has
        // data to show.
        ConesDataSource.Instance.insertUserList("Warm-up");
        ActivityController<MainFrameActivity> controller = show(MainFrameActivity.class, null);
        main = rotate(controller);
        list = main.findViewById(R.id.listViewFigures);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // The dialog's context must unwrap to the activity built by the rotation, not the one it
        // replaced.
        assertEquals(main, ((ContextWrapper) ShadowAlertDialog.getLatestAlertDialog().getContext()).getBaseContext());

        FiguresListFragment figures = (FiguresListFragment) main.getFragmentManager().findFragmentByTag("figures-list");
        // The list is replaced with Eagle alone; tapping position 0 must start figure 7, so the
        // click reads the current list, not the one first shown.
        figures.setList(new ArrayList<>(Arrays.asList(ConesDataSource.Instance.getFiguresData().locateById(7))));
        shadowOf(list).performItemClick(0);
        assertEquals(7, shadowOf(main).getNextStartedActivity().getIntExtra("figure.id", -1));
    }

    @Test
    public void wheelsStopAtFour() {
        ImageView[] wheels = new ImageView[4];
        for (int i = 0; i < 4; i++)
            wheels[i] = new ImageView(RuntimeEnvironment.getApplication());
        // Skill 5 is more than four wheels can show, and the fourth wheel still ends at wheel_3.
        Figure.wheelsImages(wheels, 5);
        assertEquals(R.drawable.wheel_3, shadowOf(wheels[3].getDrawable()).getCreatedFromResId());
    }

    @Test
    public void hiddenFigureLeavesVisibleListForHiddenFilter() throws Exception {
        showFigures();
        ActivityController<FigureDetailsActivity> controller = openDetails("Fish");
        // Ticking hidden drops Fish from the default list, leaving 12 of 13 rows; filter position
        // 7 then lists only Fish, drawn at a quarter of full opacity.
        header(controller.get()).findViewById(R.id.checkBoxHidden).performClick();
        controller.pause().stop().destroy();
        idle();
        assertFalse(rows(list, R.id.TextViewFigureTitle).contains("Fish"));
        assertEquals(12, list.getAdapter().getCount());

        select(R.id.spinnerFilters, 7);
        assertEquals(Arrays.asList("Fish"), rows(list, R.id.TextViewFigureTitle));
        assertEquals(0.25f, row("Fish").getAlpha(), 0.001);
    }
}
