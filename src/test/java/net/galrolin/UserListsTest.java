/*
 * Drives the user lists screen of MainFrameActivity through its menus and dialogs and through the
 * ConesDataSource singleton. Lists are created, renamed and removed, and figures are added from
 * the picker and by long press, removed and reordered. The helpers share the field main, which
 * showLists or a test sets before any helper that looks up views is called. Several tests close
 * ConesDataSource.Instance and load the data again, so an assertion after that reads what was
 * stored rather than what is held in memory.
 */
package net.galrolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import net.galrolin.data.ConesDataSource;
import net.galrolin.data.Figures;
import net.galrolin.data.UserFiguresList;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The user's own lists of figures. */
public class UserListsTest extends AppTest {

    MainFrameActivity main;

    void showLists() throws Exception {
        loadData();
        main = show(MainFrameActivity.class, null).get();
        // Selects the user lists entry directly, without going through the drawer view.
        main.onNavigationDrawerItemSelected(MainFrameActivity.NAV_POS_USERLISTS);
        idle();
    }

    ListView lists() {
        return main.findViewById(R.id.listViewUserLists);
    }

    /** Types a name into the list name dialog and presses OK. */
    static void enterName(String name) {
        // Uses whichever alert dialog was shown last, so the name dialog must be the latest one
        // opened before this is called.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextNewFiguresList)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    void newList(String name) {
        main.findViewById(R.id.floatingButton_add_list).performClick();
        enterName(name);
    }

    /** Long-presses a row and picks an item of the context menu it opens. */
    static void contextMenu(ListView list, int position, int item) {
        // getChildAt counts from the first visible row, so position matches the adapter position
        // only while the list is not scrolled; the assertion fails at once if no context menu
        // opens.
        assertTrue(list.showContextMenuForChild(list.getChildAt(position)));
        // Items count from 0 in menu order; the tests below use 0 to open the name dialog and 1 to
        // remove a row.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Creates the list in the data source, not through the screen, and takes the last entry of
     * getUserFiguresLists as the new list, so it assumes insertUserList appends. Figures are added
     * in the order given: for example 1, 2, 3 gives Forward Snake, Backward Snake, Fish.
     */
    UserFiguresList listWith(String name, int... figureIds) {
        ConesDataSource data = ConesDataSource.Instance;
        data.insertUserList(name);
        UserFiguresList list = data.getUserFiguresLists().get(data.getUserFiguresLists().size() - 1);
        for (int id : figureIds)
            data.insertFigureInUserList(list, data.getFiguresData().locateById(id));
        return list;
    }

    /**
     * Clicking a row replaces the content frame, and the cast fails if anything other than a
     * UserListFragment ends up there.
     */
    UserListFragment openList(int row) {
        shadowOf(lists()).performItemClick(row);
        idle();
        return (UserListFragment) main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void listsAreCreatedRenamedAndRemoved() throws Exception {
        showLists();
        assertEquals(View.VISIBLE, main.findViewById(R.id.textViewRightFootLabel).getVisibility());
        newList("Warm-up");
        ConesDataSource data = ConesDataSource.Instance;
        data.insertFigureInUserList(data.getUserFiguresLists().get(0), data.getFiguresData().locateById(3));
        newList("Slow");
        assertEquals(Arrays.asList("Warm-up", "Slow"), rows(lists(), R.id.textViewUserFigureListName));
        // the first list keeps its figure when another is made
        View row = lists().getAdapter().getView(0, null, lists());
        // Figure 3 has level 1, which gives a count of 1, an average of (1.0) and (0%) progress.
        assertEquals("1", text(row, R.id.textViewNFigures));
        assertEquals("(1.0)", text(row, R.id.textViewLevelAverage));
        assertEquals("(0%)", text(row, R.id.textViewPercent));

        // Item 0 opens the name dialog. An empty name is entered before "Morning", and the renamed
        // row still counts its one figure.
        contextMenu(lists(), 0, 0);
        enterName("");
        contextMenu(lists(), 0, 0);
        enterName("Morning");
        // Item 1 on row 1 removes "Slow", which leaves one row.
        contextMenu(lists(), 1, 1);
        assertEquals(Arrays.asList("Morning"), rows(lists(), R.id.textViewUserFigureListName));
        assertEquals("1", text(lists().getAdapter().getView(0, null, lists()), R.id.textViewNFigures));
    }

    @Test
    public void figuresAreAddedFromPickerAndFromLongPress() throws Exception {
        showLists();
        // The list is made after the screen is shown, and it still appears as row 0 when the lists
        // are opened.
        listWith("Warm-up");
        UserListFragment one = openList(0);
        assertEquals("Warm-up", main.getTitle().toString());

        Toolbar toolbar = main.findViewById(R.id.toolbar_actionbar);
        main.findViewById(R.id.floatingButton_add_figure).performClick();
        idle();
        // While the picker is shown the toolbar has no drag action; the action comes back once the
        // picker returns to the list.
        assertNull(toolbar.getMenu().findItem(R.id.action_user_list_drag));
        ListView picker = main.findViewById(R.id.listViewFigures);
        // The picker row is found by its title, so the test does not rest on Eagle's position in
        // the figures list.
        shadowOf(picker).performItemClick(rows(picker, R.id.TextViewFigureTitle).indexOf("Eagle"));
        idle();
        assertEquals("Added", ShadowToast.getTextOfLatestToast());
        // Picking a figure returns to the same UserListFragment instance, not a new one.
        assertEquals(one, main.getFragmentManager().findFragmentById(R.id.content_frame));
        assertEquals("1", text(main.findViewById(android.R.id.content), R.id.textViewFiguresN));
        // Eagle is the only figure in the list, so its level, 3, is the average.
        assertEquals("(3.0)", text(main.findViewById(android.R.id.content), R.id.textViewAvgLevel));

        assertNotNull(toolbar.getMenu().findItem(R.id.action_user_list_drag));

        // The first back leaves the list for the lists screen with the drawer unlocked; the second
        // leaves that screen for the figures list.
        main.onBackPressed();
        idle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof UserListsFragment);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, NavigationTest.find(main.findViewById(R.id.drawer_layout), DrawerLayout.class)
                .getDrawerLockMode(GravityCompat.START));
        main.onBackPressed();
        idle();
        ListView figures = main.findViewById(R.id.listViewFigures);
        int fish = rows(figures, R.id.TextViewFigureTitle).indexOf("Fish");
        // The long-click listener is called directly with no row view. Item 0 of its dialog adds
        // Fish to the first list, after Eagle.
        figures.getOnItemLongClickListener().onItemLongClick(figures, null, fish, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        List<String> names = Arrays.asList(ConesDataSource.Instance.getUserFiguresLists().get(0).get(0).getFigure().getName(),
                ConesDataSource.Instance.getUserFiguresLists().get(0).get(1).getFigure().getName());
        assertEquals(Arrays.asList("Eagle", "Fish"), names);
    }

    @Test
    public void openListSurvivesRotation() throws Exception {
        loadData();
        // Here the list is made before the activity exists, so it is loaded together with the
        // screen.
        listWith("Warm-up", 1, 2);
        ActivityController<MainFrameActivity> controller = show(MainFrameActivity.class, null);
        main = controller.get();
        main.onNavigationDrawerItemSelected(MainFrameActivity.NAV_POS_USERLISTS);
        idle();
        openList(0);
        // rotate returns the new activity, which must show the same list with its title and both
        // figures in stored order.
        main = rotate(controller);
        assertEquals("Warm-up", main.getTitle().toString());
        assertEquals(Arrays.asList("Forward Snake", "Backward Snake"), rows((ListView) main.findViewById(R.id.listViewUserListFigures), R.id.TextViewFigureTitle));
    }

    @Test
    public void removedFigureLeavesListAndDatabase() throws Exception {
        showLists();
        listWith("Warm-up", 1, 2);
        openList(0);
        ListView figures = main.findViewById(R.id.listViewUserListFigures);
        // Item 1 of the first figure row's context menu removes Forward Snake.
        contextMenu(figures, 0, 1);
        assertEquals(Arrays.asList("Backward Snake"), rows(figures, R.id.TextViewFigureTitle));
        // Closing and loading again reads the list from the database, so a size of 1 shows that
        // the removal was stored.
        ConesDataSource.Instance.close();
        loadData();
        assertEquals(1, ConesDataSource.Instance.getUserFiguresLists().get(0).size());
    }

    @Test
    public void droppedRowKeepsItsPlaceAndOpensDetails() throws Exception {
        showLists();
        listWith("Warm-up", 1, 2, 3);
        UserListFragment one = openList(0);
        ListView figures = main.findViewById(R.id.listViewUserListFigures);
        clickToolbarItem((Toolbar) main.findViewById(R.id.toolbar_actionbar), R.id.action_user_list_drag);
        // In drag mode each row's container begins with the drag handle.
        assertEquals(R.id.drag_drop_handler, ((android.view.ViewGroup) figures.getAdapter().getView(0, null, figures)
                .findViewById(R.id.linear_layout_user_list_item_container)).getChildAt(0).getId());
        // drop(0, 2) moves the first row to the last place, so the ids 1, 2, 3 become 2, 3, 1.
        one.drop(0, 2);
        assertEquals(Arrays.asList("Backward Snake", "Fish", "Forward Snake"), rows(figures, R.id.TextViewFigureTitle));

        // Row 1 is now Fish, id 3. The order of insertion would have given id 2, so the click must
        // follow the order after the drop.
        shadowOf(figures).performItemClick(1);
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(3, details.getIntExtra("figure.id", -1));

        // Reloaded from the database, the list keeps the order 2, 3, 1.
        ConesDataSource.Instance.close();
        loadData();
        Figures all = ConesDataSource.Instance.getFiguresData();
        UserFiguresList list = ConesDataSource.Instance.getUserFiguresLists().get(0);
        assertEquals(Arrays.asList(all.locateById(2), all.locateById(3), all.locateById(1)),
                Arrays.asList(list.get(0).getFigure(), list.get(1).getFigure(), list.get(2).getFigure()));
    }
}
