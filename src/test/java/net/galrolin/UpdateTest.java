package net.galrolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import net.galrolin.data.ConesDataSource;
import net.galrolin.data.Figure;
import net.galrolin.data.Figures;
import net.galrolin.data.UserFiguresList;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Updating the figures database from the backend, from the Updates screen. */
public class UpdateTest extends AppTest {

    MainFrameActivity openUpdates() throws Exception {
        MainFrameActivity main = show(MainFrameActivity.class, null).get();
        main.onNavigationDrawerItemSelected(MainFrameActivity.NAV_POS_UPDATES);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return main;
    }

    static AlertDialog answer(int button) throws Exception {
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
        figures.locateById(5).setLeftSkill(2);
        figures.locateById(5).setRightSkill(4);
        figures.locateById(3).setFavourite(true);
        figures.locateById(2).setHidden(true);
        for (int id : new int[] {2, 3, 5})
            data.commitFigure(figures.locateById(id));
        data.insertUserList("Warm-up");
        data.insertFigureInUserList(data.getUserFiguresLists().get(0), figures.locateById(4));

        MainFrameActivity main = openUpdates();
        AlertDialog done = answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.dlg_txt_update_success), shadowOf(done).getMessage().toString());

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
        assertEquals("Figures (13/14)", main.getTitle().toString());
        assertTrue(rows((ListView) main.findViewById(R.id.listViewFigures), R.id.TextViewFigureTitle).contains("Mabrouk"));
    }

    @Test
    public void failedDownloadKeepsData() throws Exception {
        startServer();
        loadData();
        MainFrameActivity main = openUpdates();
        mServer.stop();
        AlertDialog done = answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.dlg_txt_update_fail), shadowOf(done).getMessage().toString());
        assertEquals("1", ConesDataSource.Instance.getConfigValue("version"));
        assertEquals("Criss-Cross", ConesDataSource.Instance.getFiguresData().locateById(4).getName());
    }
}
