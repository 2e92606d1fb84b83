/*
 * Reads the bundled page files with KXmlParser and fetches images over HTTP. parsePage,
 * parseFirstPage and search fill one per-instance results Hashtable, return it by reference, and
 * store the matched ids in linkIds for getLinkIds. Only search clears that table, so keys from an
 * earlier parsePage or parseFirstPage stay in it. The parse methods read PageBrowser.xmlPath and
 * PageBrowser.selectedPage, set PageBrowser.screenState, and may rewrite the static pageIds and
 * pageCodes. fetchImage uses postRequest, and the two share the stream and connection fields:
 * postRequest opens them and fetchImage closes them.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

import mobi.calnovan.ResourceBundle;
import mobi.calrero.MenuCanvas;
import mobi.calrero.PageBrowser;
import mobi.calrero.Switcher;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the bundled XML page files with KXmlParser into a Hashtable. The ids from the last parse
 * or search are returned by getLinkIds. pageIds and pageCodes are static and shared across
 * instances.
 */
public final class XmlLoader {

    /**
     * A new parser is made for each parse; parsePage sets this to null when it finishes.
     */
    private KXmlParser reader = null;
    /**
     * Null until the first parse or search; each later call replaces it only when it reaches its
     * copy step.
     */
    private String[] linkIds = null;
    /**
     * Static, so every instance sees the same vector; parsePage replaces its last element and
     * parseFirstPage can reset it to one element.
     */
    public static Vector pageIds = new Vector();
    public static Vector pageCodes = new Vector();
    /**
     * One table per instance; callers get this same object back, not a copy.
     */
    private Hashtable results = new Hashtable();
    private InputStream stream = null;
    /**
     * Set by parsePage on a matched tag with at least two attributes, and by readText on each
     * attributed start tag it passes.
     */
    private String currentTitle = "";
    private String currentId = "";
    /**
     * Left open by postRequest after a successful response so that fetchImage can read from it and
     * then close it.
     */
    private HttpConnection connection = null;
  
    public final Hashtable parsePage(String pageId) throws IOException, XmlPullParserException  {
        // The file comes from PageBrowser.xmlPath. pageId only selects the element, by its first
        // attribute.
        InputStream inputStream = getClass().getResourceAsStream(PageBrowser.xmlPath);
        reader = new KXmlParser();
        reader.setInput(inputStream, "iso-8859-1");
       
        // Starting at START_TAG only lets the loop run; the first next() call replaces it.
        int eventType = XmlPullParser.START_TAG;
        
        while (eventType != XmlPullParser.END_DOCUMENT) {
            eventType = reader.next();
            // Matches the first start tag whose first attribute equals pageId. With pageId "-1",
            // the first start tag matches.
            if (eventType == XmlPullParser.START_TAG && ((reader.getAttributeCount() > 1 || reader.getAttributeCount() == 1) && reader.getAttributeValue(0).equals(pageId) || pageId.equals("-1"))) {
                String pageTag = reader.getName();
                // A matched tag with only one attribute leaves currentTitle and currentId as an
                // earlier call set them.
                if (reader.getAttributeCount() > 1) {
                    currentTitle = reader.getAttributeValue(1);
                    currentId = reader.getAttributeValue(0);
                }
                Vector idVector = new Vector();
                Vector linkVector = new Vector();
                // START_DOCUMENT makes the first inner pass look at the matched page tag itself
                // before next() is called. That pass sets currentTag to the page tag but never
                // picks it as entryTag.
                int innerEventType = XmlPullParser.START_DOCUMENT;
                boolean entryTagFound = false;
                String entryTag = null;
                String currentTag = null;
                boolean entryFound = false;
                // Holds the third attribute of each entry; it is filled only in
                // FIRSTSTATICPAGE_ID.
                Vector endAttributes = new Vector();
                // FIRSTSTATICPAGE_ID (no selected page) also collects a third attribute, so list
                // entries then need at least three attributes.
                if (!PageBrowser.selectedPage.equals("-1")) {
                    PageBrowser.screenState = Switcher.INDEXPAGE_ID;
                } else if (PageBrowser.selectedPage.equals("-1")) {
                    PageBrowser.screenState = Switcher.FIRSTSTATICPAGE_ID;
                }
                // entryTag becomes the tag name of list entries: the first name other than n, u and
                // the page tag. A page tag "m" forces "tt".
                while (innerEventType != XmlPullParser.END_DOCUMENT) {
                    if (entryTagFound == false) {
                        if (pageTag.equals("m")) {
                            entryTag = "tt";
                            entryTagFound = true;
                        } else if (reader.getName() != null && !reader.getName().equals("n") && !reader.getName().equals("u") && !reader.getName().equals(pageTag)) {
                            entryTag = reader.getName();
                            entryTagFound = true;
                        }

                    }
                    if (reader.getName() != null && !reader.getName().equals("n") && !reader.getName().equals("u")) {
                        currentTag = reader.getName();
                        // An entry start tag with at least two attributes adds an id (attribute
                        // 0) and a link (attribute 1). entryFound records that an entry was seen.
                        if (innerEventType == XmlPullParser.START_TAG && reader.getAttributeCount() >= 2 && currentTag.equals(entryTag)) {
                            idVector.addElement(reader.getAttributeValue(0));
                            linkVector.addElement(reader.getAttributeValue(1));
                            if (PageBrowser.screenState == Switcher.FIRSTSTATICPAGE_ID) {
                                endAttributes.addElement(reader.getAttributeValue(2));
                            }
                            entryFound = true;
                        } else if (innerEventType == XmlPullParser.START_TAG && currentTag.equals(entryTag) && !entryFound) {
                            results.put("pageTitle", currentTitle);
                            if (PageBrowser.favoriteMode == false || PageBrowser.selectedPage.equals("-1")) {
                                // Both vectors must be non-empty. The last page id becomes
                                // selectedPage minus one: "5" gives "4", and "-1" gives "-2". The
                                // last code becomes sectionCodes[1].
                                pageIds.removeElementAt(pageIds.size() - 1);
                                pageIds.addElement(Integer.parseInt(PageBrowser.selectedPage) - 1 + "");
                                pageCodes.removeElementAt(pageCodes.size() - 1);
                                pageCodes.addElement(PageBrowser.sectionCodes[1]);
                            }
                            // The page tag's own id becomes the single link id for a content page.
                            idVector.addElement(currentId);
                            readText(reader);
                            linkIds = new String[idVector.size()];
                            idVector.copyInto(linkIds);
                            PageBrowser.screenState = Switcher.CONTENTPAGE_ID;
                            // This early return closes the stream itself, because the close at the
                            // end of the method is not reached.
                            reader = null;
                            inputStream.close();
                            return results;
                        }
                    }
                    // currentTag was updated above from this event, so the loop ends at the page
                    // tag's own end tag.
                    if (innerEventType == XmlPullParser.END_TAG && currentTag != null && currentTag.equals(pageTag)) {
                        break;
                    }
                    innerEventType = reader.next();
                }
                // For a list page, linkIds holds attribute 0 of each entry, in document order.
                linkIds = new String[idVector.size()];
                idVector.copyInto(linkIds);
                if (PageBrowser.screenState == Switcher.FIRSTSTATICPAGE_ID) {
                    results.put("attributes", idVector);
                    results.put("endattributes", endAttributes);
                }
                // Only list pages reach this line, so "links" is stored even when no entry was
                // found.
                results.put("links", linkVector);
                // Only the first matching page tag is parsed; the break ends the outer scan.
                break;
            }


        }
        // With no matching tag the scan runs to END_DOCUMENT, so results and linkIds are returned
        // as they were.
        reader = null;
        inputStream.close();
        return results;
    }

    /**
     * Advances to the next "t" start tag and stores its text under "t". It returns without storing
     * on a "t" end tag. Every start tag with attributes on the way, including the current one,
     * overwrites currentId and currentTitle.
     */
    private void readText(KXmlParser reader) {
        String textTag = "t";
        // Any caller of this method leaves the browser in CONTENTPAGE_ID.
        PageBrowser.screenState = Switcher.CONTENTPAGE_ID;
        int eventType = XmlPullParser.START_TAG;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                if (eventType == XmlPullParser.START_TAG && reader.getAttributeCount() > 0) {
                    currentId = reader.getAttributeValue(0);
                    currentTitle = reader.getAttributeValue(1);
                }
                if (eventType == XmlPullParser.START_TAG && reader.getName().equals(textTag)) {
                    // nextText returns the text of the "t" element and moves the parser to its end
                    // tag.
                    results.put(reader.getName(), reader.nextText());
                    return;
                } else if (eventType == XmlPullParser.END_TAG && reader.getName().equals(textTag)) {
                    return;
                }
                eventType = reader.next();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scans the file named by PageBrowser.xmlPath for the first start tag whose first attribute,
     * read as an int, is greater than pageId. With tags 10 and 20 and pageId "15", it stops at 20.
     * Every attributed start tag before the match must have an int first attribute.
     */
    public final Hashtable parseFirstPage(String pageId) throws IOException, XmlPullParserException {
        Vector ids = new Vector();
        InputStream inputStream = getClass().getResourceAsStream(PageBrowser.xmlPath);
        reader = new KXmlParser();
        reader.setInput(inputStream, "iso-8859-1");
        int eventType = XmlPullParser.START_TAG;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            
	    eventType = reader.next();

            
            if (eventType == XmlPullParser.START_TAG && reader.getAttributeCount() > 0 && Integer.parseInt(reader.getAttributeValue(0)) > Integer.parseInt(pageId)) {
                // With no selected page, pageIds is reset to one element, the matched id minus
                // one: 20 gives "19".
                if (PageBrowser.selectedPage.equals("-1")) {
                    pageIds.removeAllElements();
                    pageIds.addElement((Integer.parseInt(reader.getAttributeValue(0)) - 1) + "");
                }
                readText(reader);
                // currentTitle is the title of the last attributed tag that readText passed.
                results.put("pageTitle", currentTitle);
                // linkIds ends up with one id, or is empty when no tag is greater than pageId.
                ids.addElement(currentId);
                break;
            }
             
        }
        inputStream.close();
        linkIds = new String[ids.size()];
        ids.copyInto(linkIds);
        return results;

    }

    /**
     * Scans /xmlfile_0.xml through /xmlfile_<n-1>.xml, where n is PageBrowser.pageIds.length,
     * reusing one parser through setInput. Each "t" text containing key, ignoring case, adds one
     * id and one link, so the same page can appear more than once.
     */
    public final Hashtable search(String key) throws IOException, XmlPullParserException {
        results.clear();
        Vector idVector = new Vector();
        Vector linkVector = new Vector();
        String attribute = "";
        String link = "";
        reader = new KXmlParser();
        for (int i = 0; i < PageBrowser.pageIds.length; i++) {           
        	
                InputStream inputStream = getClass().getResourceAsStream("/xmlfile_" + i + ".xml");
                reader.setInput(inputStream, "iso-8859-1");
		int eventType = XmlPullParser.START_TAG;

                while (eventType != XmlPullParser.END_DOCUMENT) {
            
                eventType = reader.next();
                // Remembers the first two attributes of the latest attributed start tag, so a
                // matching "t" is credited to the tag that came last before it.
                if (eventType == XmlPullParser.START_TAG && reader.getAttributeCount() > 0) {
                    attribute = reader.getAttributeValue(0);
                    link = reader.getAttributeValue(1);
                }

                if (eventType == XmlPullParser.START_TAG && reader.getName().equals("t")) {
                    String content = reader.nextText();
                    // "Tea" matches "green tea", because both sides are lower-cased before the
                    // substring test.
                    if (content.toLowerCase().indexOf(key.toLowerCase()) != -1) {
                        idVector.addElement(attribute);
                        linkVector.addElement(link);
                        PageBrowser.screenState = Switcher.INDEXPAGE_ID;
                        PageBrowser.listState = 1;
                    }
                }
            		}
                inputStream.close();
        }

        linkIds = new String[idVector.size()];
        idVector.copyInto(linkIds);
        // results was cleared at the start, so a search with no hits returns an empty table.
        if (!linkVector.isEmpty()) {
            results.put("links", linkVector);
            results.put("attributeVector", idVector);
        }
        return results;
    }

    private InputStream postRequest(String url) {
        int query = url.indexOf('?') + 1;
        String postParams = null;
        if (query > 0) {
            postParams = url.substring(query);
            if (postParams.length() == 0) {
                postParams = null;
            }
        }

        try {
            if (query > 0) {
                // The '?' stays at the end of the opened URL; only the parameters after it are
                // moved into the body.
                url = url.substring(0, url.indexOf("?") + 1);
                connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
            } else {
                connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
            }
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            OutputStream os = connection.openOutputStream();
            if (postParams != null) {
                os.write(postParams.getBytes());
            }
            // Any status other than 200 closes both the output stream and the connection and
            // returns null.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                os.close();
                connection.close();
                return null;
            }
            // The response stream is kept in the field and returned. The connection stays open for
            // the caller.
            stream = connection.openInputStream();
            os.close();
        } catch (Exception ex) {           
            return null;
        }
        return stream;
    }

    public final Image fetchImage(String iUrl) {
        // The request adds the bundle's "titleid" as loc, the screen width minus 10 as width, and
        // the screen height as height.
        stream = postRequest(ResourceBundle.get("url") + iUrl + "&loc=" + ResourceBundle.get("titleid") + "&width=" + (MenuCanvas.screenWidth - 10) + "&height=" + MenuCanvas.screenHeight);
        if (stream != null) {
            try {
                int len = stream.available();
                // The buffer starts at available()+1 bytes and grows by 1024 each time it fills.
                // If available() is 0, the first byte fills it and the read continues into 1025
                // bytes.
                byte[] buffer = new byte[len + 1];
                int bytesRead = 0;
                int targetBytes = 0;
                int newLength;
                byte[] newBuffer;

                while ((targetBytes = stream.read(buffer, bytesRead,
                        buffer.length - bytesRead)) != -1) {
                    bytesRead += targetBytes;
                    if (bytesRead == buffer.length) {
                        newLength = buffer.length + 1024;
                        newBuffer = new byte[newLength];
                        System.arraycopy(buffer, 0, newBuffer, 0, bytesRead);
                        buffer = newBuffer;
                    }
                }

                // Trims the buffer to exactly bytesRead so that createImage decodes only the
                // received bytes.
                newBuffer = new byte[bytesRead];
                System.arraycopy(buffer, 0, newBuffer, 0, bytesRead);
                stream.close();
                stream = null;
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                    connection = null;
                }
                return Image.createImage(newBuffer, 0, newBuffer.length);
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    if (stream != null) {
                        stream.close();
                    }
                    if (connection != null) {
                        connection.close();
                    }
                } catch (IOException ioe) {
                }
                stream = null;
                connection = null;
                return null;
            }
        }
        return null;
    }

    public final String[] getLinkIds() {
        // Returns the stored array itself, which the next parse or search replaces.
        return linkIds;
    }
}
