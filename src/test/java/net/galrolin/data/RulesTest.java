/*
 * Tests the data classes without Android: filtering, search, lookup and sorting in Figures, how
 * Figure keeps skills for symmetric and one-sided figures, the averages of UserFiguresList, and
 * Utils.SHA1. Each test builds its figures with the figure helper and checks results by name or by
 * identity.
 */
package net.galrolin.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.galrolin.Utils;

import org.junit.Test;

/** The rules that the figures list and the user lists rest on. */
public class RulesTest {

    /**
     * Fixes the fifth constructor argument at 1 and the last at 0; a symmetric value of 1 makes a
     * figure with one skill for both feet.
     */
    static Figure figure(int id, String name, int level, int type, int symmetric) {
        return new Figure(id, name, level, type, 1, symmetric, 0);
    }

    static List<String> names(List<Figure> figures) {
        List<String> names = new ArrayList<>();
        for (Figure figure : figures)
            names.add(figure.getName());
        return names;
    }

    @Test
    public void figuresFiltersAndLists() {
        Figures figures = new Figures();
        Figure fish = figure(1, "Fish", 1, 1, 1);
        Figure cross = figure(2, "Cross", 2, 2, 1);
        Figure crazy = figure(3, "crazy", 2, 1, 0);
        Figure beyond = figure(4, "Beyond", 6, 2, 0);
        for (Figure figure : new Figure[] {fish, cross, crazy, beyond})
            figures.add(figure);
        // The flags are set before updateFilters, and the visible list below reflects them.
        crazy.setHidden(true);
        cross.setFavourite(true);
        beyond.setIsNew(true);
        figures.updateFilters();

        // The hidden figure crazy is left out of the visible list, while the new figure Beyond
        // stays in.
        assertEquals(Arrays.asList("Fish", "Cross", "Beyond"), names(figures.getFiguresVisible()));
        // Level lists come from visible figures only: crazy is also level 2 but is hidden.
        assertEquals(Arrays.asList("Cross"), names(figures.getFiguresAtLevel(2)));
        assertTrue(figures.getFiguresAtLevel(5).isEmpty());
        // A null second argument takes all figures, hidden ones too, while passing the visible
        // list leaves crazy out.
        assertEquals(Arrays.asList("Fish", "crazy"), names(figures.getFiguresByType(1, null)));
        assertEquals(Arrays.asList("Fish"), names(figures.getFiguresByType(1, figures.getFiguresVisible())));
        // Search ignores case, so "CR" finds "crazy", and it includes hidden figures; an empty
        // text matches all four.
        assertEquals(Arrays.asList("Cross", "crazy"), names(figures.search("CR")));
        assertEquals(4, figures.search("").size());
        assertEquals(Arrays.asList("Cross"), names(figures.getFiguresFavourites()));
        assertEquals(Arrays.asList("crazy"), names(figures.getHidden()));
        assertEquals(1, figures.getNewsFiguresCount());
        assertEquals(beyond, figures.locateById(4));
        // An unknown id gives null instead of throwing.
        assertEquals(null, figures.locateById(9));

        // clear empties both lists and resets the count of new figures.
        figures.clear();
        assertTrue(figures.getFiguresAll().isEmpty() && figures.getFiguresVisible().isEmpty());
        assertEquals(0, figures.getNewsFiguresCount());
    }

    @Test
    public void symmetricFigureHasOneSkill() {
        Figure both = figure(1, "Fish", 1, 1, 1);
        // For a symmetric figure, either setter sets both feet.
        both.setLeftSkill(3);
        assertEquals(3, both.getRightSkill());
        both.setRightSkill(1);
        assertEquals(1, both.getLeftSkill());

        Figure each = figure(2, "Crazy", 4, 1, 0);
        // setUnchanged resets the change flag, so the left skill set next is what makes isChanged
        // true, while the right foot stays 0.
        each.setUnchanged();
        assertFalse(each.isChanged());
        each.setLeftSkill(4);
        assertTrue(each.isChanged());
        assertEquals(0, each.getRightSkill());
        assertTrue(both.getSymmetric() && !each.getSymmetric());
    }

    @Test
    public void sortOrders() {
        Figure a = figure(1, "b-figure", 3, 2, 0);
        Figure b = figure(2, "A-figure", 1, 3, 0);
        Figure c = figure(3, "C-figure", 2, 1, 0);
        b.setLeftSkill(4);
        c.setLeftSkill(1);
        c.setRightSkill(1);
        ArrayList<Figure> list = new ArrayList<>(Arrays.asList(a, b, c));

        // Names compare without case, giving A-figure, b-figure, C-figure; with case, C-figure
        // would come before b-figure.
        Figures.sortList(list, Figures.SortOrder.BY_NAME, false);
        assertEquals(Arrays.asList(b, a, c), list);
        Figures.sortList(list, Figures.SortOrder.BY_LEVEL, false);
        assertEquals(Arrays.asList(b, c, a), list);
        // true reverses the order, here to levels 3, 2, 1.
        Figures.sortList(list, Figures.SortOrder.BY_LEVEL, true);
        assertEquals(Arrays.asList(a, c, b), list);
        // Sorting by category orders the figures by type: 1, 2, 3.
        Figures.sortList(list, Figures.SortOrder.BY_CATEGORY, false);
        assertEquals(Arrays.asList(c, a, b), list);
        // The most skill comes first: b has 4 on its left foot, c has 1 on each, and a has none.
        Figures.sortList(list, Figures.SortOrder.BY_SKILL, false);
        assertEquals(Arrays.asList(b, c, a), list);
    }

    @Test
    public void userListAverageLevelAndProgress() {
        UserFiguresList list = new UserFiguresList(1, "Warm-up");
        // An empty list gives 0 for both values instead of dividing by zero.
        assertEquals(0f, list.getAvgLevel(), 0);
        assertEquals(0f, list.getProgress(), 0);

        Figure both = figure(1, "Fish", 1, 1, 1);
        both.setLeftSkill(4);
        Figure each = figure(2, "Crazy", 4, 1, 0);
        each.setLeftSkill(2);
        each.setRightSkill(3);
        list.add(new UserListFigureItem(1, 1, both));
        list.add(new UserListFigureItem(2, 2, each));
        // Levels 1 and 4 average 2.5, with each figure counted once.
        assertEquals(2.5f, list.getAvgLevel(), 0.001);
        // the symmetric figure counts once, the other once per foot: (4 + 2 + 3) / 3
        assertEquals(3f, list.getProgress(), 0.001);
    }

    @Test
    public void sha1IsLowercaseHex() {
        // SHA1 returns the digest as 40 lowercase hex digits.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Utils.SHA1("abc"));
    }
}
