/*
 * Drives the running MIDlet through MidletCase, the way a reader would. choose moves the selection
 * with UP and DOWN and then presses FIRE. press and command run keys and soft keys on the event
 * thread, and title paints the canvas before it reads the page title. All tests share one MIDlet
 * and its static Switcher state. MidletCase's @Before presses Back until the first page shows, so
 * every test starts there.
 */
package mobi.calrero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The reader's jobs, by keys and soft keys on the running MIDlet. */
public class BrowseTest extends MidletCase {

    @Test
    public void startShowsTheSections() throws Exception {
        assertEquals("[Animals, Plants]", links().toString());
        assertEquals(Switcher.appName, title());
        // customConstructor copies the first page's end ids, and 22, the id of the last card,
        // becomes lastAttributeValueOfXMLFile.
        assertEquals("18", Switcher.endAttributeArray[0]);
        assertEquals("22", Switcher.endAttributeArray[1]);
        assertEquals("22", Switcher.lastAttributeValueOfXMLFile);
    }

    @Test
    public void sectionListsItsLinksAndALinkShowsItsCard() throws Exception {
        choose("Animals");
        assertEquals(Switcher.INDEXPAGE_ID, Switcher.page_ID);
        assertEquals("[Cat, Dog, Horse]", links().toString());
        choose("Dog");
        assertEquals(Switcher.CONTENTPAGE_ID, Switcher.page_ID);
        assertEquals("Dog", title());
        assertEquals("The dog was the first animal kept by people. It guards, herds and keeps company.", text());
        // Dog's text needs more than one line, and wrap keeps each line within the canvas width
        // because it wraps to the width minus 8.
        assertTrue(canvas.lines.size() > 1);
        for (int i = 0; i < canvas.lines.size(); i++)
            assertTrue(canvas.font.stringWidth((String) canvas.lines.elementAt(i)) <= canvas.getWidth());
        // On a card, DOWN scrolls the text by one line instead of moving a selection.
        press(MenuCanvas.DOWN);
        assertEquals(1, canvas.topLine);
    }

    @Test
    public void nextGoesIntoTheNextFileAndStopsAtTheLastCard() throws Exception {
        choose("Animals");
        choose("Horse");
        // Horse has id 18, the first file's last id. RIGHT loads the next card with loadPrevious
        // false, which gives Oak from the second file.
        press(MenuCanvas.RIGHT);
        assertEquals("Oak", title());
        assertEquals("/xmlfile_1.xml", Switcher.xmlFileName);
        press(MenuCanvas.RIGHT);
        press(MenuCanvas.RIGHT);
        assertEquals("Fern", title());
        // Fern's id 22 equals lastAttributeValueOfXMLFile, so drawNextImageFlag is false and the
        // RIGHT that follows leaves Fern shown.
        assertFalse(canvas.switcher.drawNextImageFlag);
        press(MenuCanvas.RIGHT);
        assertEquals("Fern", title());
        // LEFT loads the card's id minus one, 22 - 1 = 21, which is Rose, and Rose is not the last
        // card, so the next arrow comes back.
        press(MenuCanvas.LEFT);
        assertEquals("Rose", title());
        assertTrue(canvas.switcher.drawNextImageFlag);
    }

    @Test
    public void fileChosenAtAFilesLastId() throws Exception {
        // The same id, 18, gives Oak when loadPrevious is false and Horse when it is true. back is
        // true, so the back stacks are left alone.
        onEventThread(() -> canvas.load("18", false, true));
        assertEquals("/xmlfile_1.xml", Switcher.xmlFileName);
        assertEquals("Oak", title());
        onEventThread(() -> canvas.load("18", true, true));
        assertEquals("/xmlfile_0.xml", Switcher.xmlFileName);
        assertEquals("Horse", title());
    }

    @Test
    public void backGoesFromCardToIndexToSections() throws Exception {
        choose("Plants");
        choose("Rose");
        // The first Back trims the stacks to one entry and reloads Plants' index. The second Back
        // empties them and loads "-1", the first page, where setCommands adds no Back.
        command("Back");
        assertEquals(Switcher.INDEXPAGE_ID, Switcher.page_ID);
        assertEquals("[Oak, Rose, Fern]", links().toString());
        command("Back");
        assertEquals(Switcher.FIRSTSTATICPAGE_ID, Switcher.page_ID);
        assertEquals("[Animals, Plants]", links().toString());
        assertTrue(findCommand("Back") == null);
    }

    @Test
    public void resumeShowsThePageAsItWas() throws Exception {
        choose("Animals");
        choose("Dog");
        press(MenuCanvas.DOWN);
        MobiMidlet midlet = canvas.switcher.pearson;
        // pauseApp saves the current screen. startApp then sees it is not null, sets
        // switchForShowLinks to 1 so showNotify does not load the first page again, and shows the
        // same canvas with its scroll position.
        midlet.pauseApp();
        midlet.startApp();
        assertSame(canvas, Switcher.mCanvas);
        assertSame(canvas, display().getCurrent());
        assertEquals(1, canvas.switchForShowLinks);
        assertEquals("Dog", title());
        assertEquals(1, canvas.topLine);
    }
}
