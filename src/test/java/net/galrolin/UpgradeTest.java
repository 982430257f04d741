/*
 * Writes a cones.db of version 19 by hand, with its tables, one figure type, one figure and that
 * figure's user data, then starts the app on it. It checks that the figure rows are replaced, so
 * figure 5 gets a new name and the list holds 13 figures, while the skills and favourite mark in
 * user_data survive.
 */
package net.galrolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

import net.galrolin.data.ConesDataSource;
import net.galrolin.data.Figure;
import net.galrolin.data.VideoLink;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A cones.db of database version 19 is upgraded when the app opens it. */
public class UpgradeTest extends AppTest {

    @Test
    public void version19DatabaseIsUpgradedKeepingSkills() throws Exception {
        // The file goes where the app looks for its database, under the name App.DATABASE_FILE.
        File file = RuntimeEnvironment.getApplication().getDatabasePath(App.DATABASE_FILE);
        // The databases folder may not exist yet in a fresh test environment, and the file can't
        // be created without it.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE metadata (key TEXT, value TEXT)");
        old.execSQL("CREATE TABLE figures_types (id INTEGER PRIMARY KEY, name TEXT)");
        old.execSQL("CREATE TABLE figures (id INTEGER PRIMARY KEY, name TEXT, level INTEGER, type INTEGER, period INTEGER, symmetric INTEGER)");
        old.execSQL("CREATE TABLE user_data (fig_id INTEGER PRIMARY KEY, left_skill INTEGER, right_skill INTEGER, favourite BOOLEAN, hidden BOOLEAN)");
        old.execSQL("CREATE TABLE user_lists (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
        old.execSQL("CREATE TABLE user_lists_data (id INTEGER PRIMARY KEY AUTOINCREMENT, user_list_id INTEGER, fig_id INTEGER, pos INTEGER)");
        old.execSQL("CREATE TABLE user_video_rate (id INTEGER PRIMARY KEY, rate INTEGER)");
        old.execSQL("INSERT INTO metadata VALUES ('version', '0')");
        old.execSQL("INSERT INTO figures_types VALUES (1, 'Basic')");
        old.execSQL("INSERT INTO figures VALUES (5, 'Snake on one foot', 2, 1, 1, 0)");
        old.execSQL("INSERT INTO user_data VALUES (5, 3, 1, 1, 0)");
        // setVersion writes SQLite's user_version, which is separate from the metadata row
        // 'version'; that row starts as '0' and is expected as '1' once the app has opened the
        // file.
        old.setVersion(19);
        // The file is closed so that the app opens it on a connection of its own.
        old.close();

        startServer().stop();
        MainFrameActivity main = startApp();
        assertEquals(13, ((ListView) main.findViewById(R.id.listViewFigures)).getAdapter().getCount());
        ConesDataSource data = ConesDataSource.Instance;
        assertEquals("1", data.getConfigValue("version"));
        Figure figure = data.getFiguresData().locateById(5);
        assertEquals("One Foot Snake", figure.getName());
        assertEquals(3, figure.getLeftSkill());
        assertEquals(1, figure.getRightSkill());
        assertTrue(figure.getFavourite());

        // The version 19 user_video_rate table has only id and rate, so storing a favourite link
        // and reading it back checks the upgraded table.
        VideoLink link = new VideoLink(101, 0);
        link.setFavourite(true);
        data.commitVideoLink(link);
        ArrayList<VideoLink> favourites = new ArrayList<>();
        data.getFavouritesVideos(favourites);
        assertEquals(1, favourites.size());
    }
}
