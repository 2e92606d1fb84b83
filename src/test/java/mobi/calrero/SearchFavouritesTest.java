/*
 * Checks search and favourites by driving the running MIDlet through soft-key commands with
 * helpers inherited from MidletCase. The search helper types into the TextBox that Search brings
 * up, confirms with OK and expects MenuCanvas again. Tests tell pages apart by Switcher's static
 * fields: pageType is 0 on a category list, 1 on search results and 2 on favourites, and
 * errorString is set when a command finds nothing.
 */
package mobi.calrero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Search and favourites, by soft keys on the running MIDlet. */
public class SearchFavouritesTest extends MidletCase {

    static void search(String text) throws Exception {
        command("Search");
        ((TextBox) shown(TextBox.class)).setString(text);
        command("OK");
        shown(MenuCanvas.class);
    }

    @Test
    public void searchListsTheMatchingCardsAndBackReturns() throws Exception {
        choose("Plants");
        // Oak's title does not hold ACORN, yet it is the one hit, so search matches more than
        // titles.
        search("ACORN");
        assertEquals(1, Switcher.pageType);
        assertEquals("Search", title());
        assertEquals("[Oak]", links().toString());
        command("Back");
        assertEquals(0, Switcher.pageType);
        assertEquals("[Oak, Rose, Fern]", links().toString());
        // Started from Plants, "the" also hits Animals cards, so search is not limited to the
        // current category.
        search("the");
        assertEquals("[Cat, Dog, Horse, Oak, Rose, Fern]", links().toString());
        choose("Horse");
        assertEquals("Horse", title());
        // Back from a card opened out of the results leads to the Plants list, not back to the
        // results.
        command("Back");
        assertEquals("[Oak, Rose, Fern]", links().toString());
        command("Search");
        shown(TextBox.class);
        command("Cancel");
        shown(MenuCanvas.class);
        assertEquals("[Oak, Rose, Fern]", links().toString());
    }

    @Test
    public void searchWithNoHitSaysSoAndStays() throws Exception {
        // Run from the start page, a search without hits leaves page_ID and its link list
        // unchanged.
        search("zebra");
        assertNotNull(Switcher.errorString);
        assertEquals(Switcher.FIRSTSTATICPAGE_ID, Switcher.page_ID);
        assertEquals("[Animals, Plants]", links().toString());
        title();
    }

    @Test
    public void favouritesAreAddedListedOpenedAndRemoved() throws Exception {
        // With nothing stored yet, Favourites reports an error and stays on the start page.
        command("Favourites");
        assertNotNull(Switcher.errorString);
        assertEquals(Switcher.FIRSTSTATICPAGE_ID, Switcher.page_ID);
        choose("Animals");
        choose("Dog");
        command("Add to favourites");
        assertNull(findCommand("Add to favourites"));
        // RIGHT moves off Dog to Horse, as the later favourites list and the id 18 check bear out.
        press(MenuCanvas.RIGHT);
        command("Add to favourites");
        // Opening with false needs the store to exist already, which the first add must have done.
        RecordStore store = RecordStore.openRecordStore("favor", false);
        // The record holds the id, a 1 and the title, split by bars, so Dog's id is 17.
        assertEquals("17|1|Dog", new String(store.getRecord(1)));
        store.closeRecordStore();

        command("Favourites");
        assertEquals(2, Switcher.pageType);
        // The record store picks the order; each title must open its own card.
        assertEquals(2, links().size());
        choose("Dog");
        assertEquals("Dog", title());
        command("Remove from favourites");
        assertNotNull(findCommand("Add to favourites"));
        // Back returns to Horse, the card Favourites was opened from, not to the favourites list.
        command("Back");
        assertEquals("Horse", title());
        command("Favourites");
        assertEquals("[Horse]", links().toString());
        choose("Horse");
        assertEquals("Horse", title());
        assertTrue(canvas.switcher.checkFavorite("18"));
    }
}
