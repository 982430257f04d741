package net.galrolin;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import java.util.List;

import org.junit.Test;

/** The start: launcher, local data from the assets, update check, then the figures list. */
public class StartTest extends AppTest {

    @Test
    public void startShowsFiguresList() throws Exception {
        MainFrameActivity main = startApp();
        ListView list = main.findViewById(R.id.listViewFigures);
        List<String> rows = rows(list, R.id.TextViewFigureTitle);
        System.out.println("Screen: " + main.getTitle());
        for (String row : rows)
            System.out.println("  " + row);
        assertEquals("Figures (13/13)", main.getTitle().toString());
        assertEquals(13, rows.size());
    }
}
