/*
 * Checks what GetData gives when it parses the bundled XML files. read sets the Switcher statics
 * that MenuCanvas.load also sets before a page is loaded, then parses the file, and each test
 * checks the parsed hashtable, Switcher.page_ID and the static back stacks. Those stacks and
 * Switcher fields are static and outlive each test, so a test that depends on them sets or clears
 * them first.
 */
package mobi.calnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Hashtable;

import mobi.calrero.Switcher;

import org.junit.Test;

/** What parseTag gives for the first page, an index page and a card, and what a search matches. */
public class GetDataTest {

    /**
     * Sets xmlFileName, the attribute value and isBack before parsing, in the order load sets
     * them, and returns the GetData so a test can read both its hashtable and its attribute array.
     */
    static GetData read(String file, String id, boolean back) throws Exception {
        Switcher.xmlFileName = file;
        Switcher.currentAttributValue = id;
        Switcher.isBack = back;
        GetData data = new GetData();
        data.getXmlData(file, id);
        return data;
    }

    @Test
    public void firstPageGivesSectionsAndTheirLastIds() throws Exception {
        Hashtable page = read("/xmlfile_-1.xml", "-1", false).hashtable;
        assertEquals(Switcher.FIRSTSTATICPAGE_ID, Switcher.page_ID);
        assertEquals("[Animals, Plants]", page.get("links").toString());
        // The sections' ids, 15 and 19, come with the last id of each section, 18 and 22.
        // customConstructor copies those two into Switcher.endAttributeArray and, with two
        // entries, names "/xmlfile_1.xml" as the last file.
        assertEquals("[15, 19]", page.get("attributes").toString());
        assertEquals("[18, 22]", page.get("endattributes").toString());
    }

    @Test
    public void indexPageGivesItsLinksAndLeavesTheBackStacks() throws Exception {
        // The stack is cleared so that the size of 0 checked below shows that reading an index
        // page pushes nothing.
        GetData.backAttributeVector.removeAllElements();
        GetData data = read("/xmlfile_0.xml", "15", false);
        Hashtable page = data.hashtable;
        assertEquals(Switcher.INDEXPAGE_ID, Switcher.page_ID);
        assertEquals("[Cat, Dog, Horse]", page.get("links").toString());
        assertEquals("16", data.getAttributeArray()[0]);
        assertEquals(3, data.getAttributeArray().length);
        assertNull(page.get("t"));
        assertEquals(0, GetData.backAttributeVector.size());
    }

    @Test
    public void cardGivesTitleAndTextAndReplacesTheBackStackTop() throws Exception {
        GetData.backAttributeVector.removeAllElements();
        GetData.backVectorForPageType.removeAllElements();
        // The stacks are set as open leaves them for a card: the section "15" marked "in", then a
        // top entry that reading the card is expected to replace with "20" and "co".
        GetData.backAttributeVector.addElement("15");
        GetData.backVectorForPageType.addElement("in");
        GetData.backAttributeVector.addElement("x");
        GetData.backVectorForPageType.addElement("x");
        Hashtable card = read("/xmlfile_1.xml", "21", false).hashtable;
        assertEquals(Switcher.CONTENTPAGE_ID, Switcher.page_ID);
        assertEquals("Rose", card.get("pageTitle"));
        assertEquals("The rose has thorns on its stem and flowers in many colours.", card.get("t"));
        assertEquals("[15, 20]", GetData.backAttributeVector.toString());
        assertEquals("[in, co]", GetData.backVectorForPageType.toString());
        // Going back, the stacks are kept.
        read("/xmlfile_1.xml", "22", true);
        assertEquals("[15, 20]", GetData.backAttributeVector.toString());
        // isBack is static, so it is reset here and later reads do not run as Back.
        Switcher.isBack = false;
    }

    @Test
    public void emptySearchTextMatchesEveryCard() throws Exception {
        // Set here as customConstructor would set it from the first page's endattributes, so the
        // search does not depend on the running MIDlet.
        Switcher.endAttributeArray = new String[] {"18", "22"};
        // An empty text matches every card in both files: six ids, in file order, and their titles
        // in the same order.
        Hashtable hits = new GetData().getContentBySearch("");
        assertEquals("[16, 17, 18, 20, 21, 22]", hits.get("attributeVector").toString());
        assertEquals("[Cat, Dog, Horse, Oak, Rose, Fern]", hits.get("links").toString());
    }
}
