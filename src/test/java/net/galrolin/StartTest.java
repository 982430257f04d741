/*
 * Runs the real start path: SplashActivity loads local data, checks the BackendStub for updates,
 * then starts MainFrameActivity, which the tests build from the started intent. With the server
 * up, the splash offers an update that is declined; with it stopped, the start still reaches the
 * full list.
 */
package net.galrolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: launcher, local data from the assets, update check against the backend stand-in,
 * then the figures list, which it prints.
 */
public class StartTest extends AppTest {

    @Test
    public void startOffersUpdateThenShowsFiguresList() throws Exception {
        startServer();
        SplashActivity splash = show(SplashActivity.class, null).get();
        // The offer dialog appears only after the splash's background check finishes, so the main
        // looper is pumped until it shows.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.update_available), shadowOf(update).getTitle().toString());
        String log = ((TextView) splash.findViewById(R.id.textViewLog)).getText().toString();
        // The splash log and, below, the title and rows are printed so they appear in the test
        // output.
        System.out.println(log);
        assertTrue(log.contains(" - Version 1 (en) (2026-01-10)") && log.contains(" - Version 2 (es) (2026-06-01)"));

        // Declining lets the splash go on and start MainFrameActivity.
        update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MainFrameActivity main = mainStarted();
        List<String> rows = rows((ListView) main.findViewById(R.id.listViewFigures), R.id.TextViewFigureTitle);
        System.out.println("Screen: " + main.getTitle());
        for (String row : rows)
            System.out.println("  " + row);
        assertEquals("Figures (13/13)", main.getTitle().toString());
        assertEquals(13, rows.size());
        assertTrue(rows.contains("Criss-Cross"));
    }

    @Test
    public void startGoesOnWithServerDown() throws Exception {
        startServer().stop();
        MainFrameActivity main = startApp();
        assertEquals(13, ((ListView) main.findViewById(R.id.listViewFigures)).getAdapter().getCount());
    }
}
