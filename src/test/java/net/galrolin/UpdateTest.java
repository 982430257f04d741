/*
 * Tests the Updates screen of MainFrameActivity against the BackendStub server. openUpdates shows
 * the activity, navigates to Updates and waits for the offer dialog; answer taps a button and
 * waits for the next dialog, while no declines and idles. Tests check that user data survives an
 * update, that a stopped server leaves data untouched, the status log, choosing a database and
 * language from dialogs, and back-up and restore of the database file.
 */
package net.galrolin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.galrolin.data.ConesDataSource;
import net.galrolin.data.Figure;
import net.galrolin.data.Figures;
import net.galrolin.data.UserFiguresList;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Updates screen: its status log, updates from the backend, back-up and restore. */
public class UpdateTest extends AppTest {

    MainFrameActivity openUpdates() throws Exception {
        MainFrameActivity main = show(MainFrameActivity.class, null).get();
        // Navigation is called directly, skipping the drawer's views; the wait covers the screen's
        // background check with the server.
        main.onNavigationDrawerItemSelected(MainFrameActivity.NAV_POS_UPDATES);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return main;
    }

    static String log(MainFrameActivity main) {
        return ((TextView) main.findViewById(R.id.textViewLogWide)).getText().toString();
    }

    static void menu(MainFrameActivity main, int item) {
        clickToolbarItem((Toolbar) main.findViewById(R.id.toolbar_actionbar), item);
    }

    static void no() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    static AlertDialog answer(int button) throws Exception {
        // The dialog is captured before the click, so the wait ends only when another dialog, the
        // outcome of the answer, becomes the latest.
        final AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        question.getButton(button).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != question);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void updateKeepsUserDataAndFlagsNewFigures() throws Exception {
        startServer();
        loadData();
        ConesDataSource data = ConesDataSource.Instance;
        Figures figures = data.getFiguresData();
        // Figures 5, 3 and 2 get skills, favourite and hidden, and figure 4 goes into a new user
        // list, so each kind of user data can be checked after the update.
        figures.locateById(5).setLeftSkill(2);
        figures.locateById(5).setRightSkill(4);
        figures.locateById(3).setFavourite(true);
        figures.locateById(2).setHidden(true);
        for (int id : new int[] {2, 3, 5})
            data.commitFigure(figures.locateById(id));
        data.insertUserList("Warm-up");
        data.insertFigureInUserList(data.getUserFiguresLists().get(0), figures.locateById(4));

        MainFrameActivity main = openUpdates();
        // Accepting the offer runs the download; the dialog that follows reports the result.
        AlertDialog done = answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.dlg_txt_update_success), shadowOf(done).getMessage().toString());

        // The database moves to version 2 and gains figure 14, flagged new, while skills,
        // favourite, hidden and the list entry are kept.
        assertEquals("2", data.getConfigValue("version"));
        figures = data.getFiguresData();
        Figure changed = figures.locateById(5);
        assertEquals(2, changed.getLeftSkill());
        assertEquals(4, changed.getRightSkill());
        assertTrue(figures.locateById(3).getFavourite() && figures.locateById(2).getHidden());
        assertTrue(figures.locateById(14).getIsNew());
        UserFiguresList list = data.getUserFiguresLists().get(0);
        assertEquals("Warm-up", list.getName());
        assertEquals("Cross", list.get(0).getFigure().getName());

        main.onBackPressed();
        idle();
        // 13 of 14 are shown because figure 2 stays hidden, and the added Mabrouk is listed.
        assertEquals("Figures (13/14)", main.getTitle().toString());
        assertTrue(rows((ListView) main.findViewById(R.id.listViewFigures), R.id.TextViewFigureTitle).contains("Mabrouk"));
    }

    @Test
    public void failedDownloadKeepsData() throws Exception {
        startServer();
        loadData();
        MainFrameActivity main = openUpdates();
        // The server stops after the offer appears but before it is accepted, so the download
        // fails and version 1 and the old names remain.
        mServer.stop();
        AlertDialog done = answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.dlg_txt_update_fail), shadowOf(done).getMessage().toString());
        assertEquals("1", ConesDataSource.Instance.getConfigValue("version"));
        assertEquals("Criss-Cross", ConesDataSource.Instance.getFiguresData().locateById(4).getName());
    }

    @Test
    public void statusLogAndCheckForUpdatesMenu() throws Exception {
        startServer();
        loadData();
        MainFrameActivity main = openUpdates();
        assertTrue(log(main).contains(" - Program version: 30\n - Database version: 1\n - Database language: en\n - Figures: 13\n"));
        answer(DialogInterface.BUTTON_POSITIVE);
        // With the update installed, a second check reports nothing newer.
        menu(main, R.id.action_update_database);
        waitFor(() -> log(main).contains("No databases update found."));
    }

    @Test
    public void chosenDatabaseAndLanguageAreInstalled() throws Exception {
        startServer();
        loadData();
        MainFrameActivity main = openUpdates();
        // Declining the offer leaves the menu's choice dialog as the latest one.
        no();
        menu(main, R.id.action_choose_database);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("2026-01-10 - en", "2026-06-01 - en", "2026-06-01 - es"), items(choice));
        // Item 2 installs the Spanish database, so locale becomes es and figure 1 takes its
        // Spanish name.
        shadowOf(choice).clickOnItem(2);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != choice);
        assertEquals("es", ConesDataSource.Instance.getConfigValue("locale"));
        assertEquals("Serpiente", ConesDataSource.Instance.getFiguresData().locateById(1).getName());

        menu(main, R.id.action_choose_lang);
        final AlertDialog language = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("(en) English", "(es) Spanish"), items(language));
        shadowOf(language).clickOnItem(0);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != language);
        // Choosing English installs that language's version 2; the log is read after switching to
        // figures and back to Updates.
        main.onNavigationDrawerItemSelected(MainFrameActivity.NAV_POS_FIGURESLIST);
        idle();
        main.onNavigationDrawerItemSelected(MainFrameActivity.NAV_POS_UPDATES);
        idle();
        assertTrue(log(main).contains(" - Database version: 2\n - Database language: en\n - Figures: 14\n"));
    }

    /**
     * The item labels of a list dialog as strings, in the order shown.
     */
    static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems())
            items.add(item.toString());
        return items;
    }

    @Test
    public void backupIsRestoredAfterAChange() throws Exception {
        startServer();
        loadData();
        MainFrameActivity main = openUpdates();
        no();
        // Restoring before any back-up exists gives the failure message.
        menu(main, R.id.action_restore_database);
        assertEquals(main.getString(R.string.dlg_txt_update_fail), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        menu(main, R.id.action_backup_database);
        // The back-up leaves exactly one file in that folder, byte-identical to the app's database
        // file, and the saved dialog's message ends with its path.
        File[] backups = new File(Environment.getExternalStorageDirectory(), "20cones").listFiles();
        assertEquals(1, backups.length);
        assertTrue(backups[0].getName().endsWith(".20cones"));
        File db = main.getDatabasePath(App.DATABASE_FILE);
        assertArrayEquals(Files.readAllBytes(db.toPath()), Files.readAllBytes(backups[0].toPath()));
        AlertDialog saved = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Database saved", shadowOf(saved).getTitle().toString());
        assertTrue(shadowOf(saved).getMessage().toString().endsWith(backups[0].getPath()));

        // Figure 5's left skill changes after the back-up; restoring brings back 0, and the One
        // Foot Snake row then shows wheel_0 on its first left wheel.
        Figure changed = ConesDataSource.Instance.getFiguresData().locateById(5);
        changed.setLeftSkill(4);
        ConesDataSource.Instance.commitFigure(changed);
        menu(main, R.id.action_restore_database);
        assertEquals(main.getString(R.string.dlg_txt_update_success), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, ConesDataSource.Instance.getFiguresData().locateById(5).getLeftSkill());
        main.onBackPressed();
        idle();
        ListView list = main.findViewById(R.id.listViewFigures);
        View row = list.getAdapter().getView(rows(list, R.id.TextViewFigureTitle).indexOf("One Foot Snake"), null, list);
        assertEquals(R.drawable.wheel_0, drawable(row, R.id.ImageViewLeft1));
    }
}
