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
 * Reads the bundled XML page files with KXmlParser into a Hashtable. The labels from the last parse
 * or search are returned by getLinkTitles. pageIds and pageUrls are static and shared across
 * instances.
 */
public final class XmlLoader {

    private KXmlParser reader = null;
    private String[] linkTitles = null;
    public static Vector pageIds = new Vector();
    public static Vector pageUrls = new Vector();
    private Hashtable results = new Hashtable();
    private InputStream stream = null;
    private String currentTitle = "";
    private String currentLink = "";
    private HttpConnection connection = null;
  
    public final Hashtable parsePage(String path) throws IOException, XmlPullParserException  {
        // The file comes from PageBrowser.xmlPath. path only selects the element, by its first
        // attribute.
        InputStream inputStream = getClass().getResourceAsStream(PageBrowser.xmlPath);
        reader = new KXmlParser();
        reader.setInput(inputStream, "iso-8859-1");
       
        int j = XmlPullParser.START_TAG;
        
        while (j != XmlPullParser.END_DOCUMENT) {
            j = reader.next();
            // Matches the first start tag whose first attribute equals path. With path "-1", the
            // first start tag matches.
            if (j == XmlPullParser.START_TAG && ((reader.getAttributeCount() > 1 || reader.getAttributeCount() == 1) && reader.getAttributeValue(0).equals(path) || path.equals("-1"))) {
                String p2Tag = reader.getName();
                if (reader.getAttributeCount() > 1) {
                    currentTitle = reader.getAttributeValue(1);
                    currentLink = reader.getAttributeValue(0);
                }
                Vector attVector = new Vector();
                Vector linkVector = new Vector();
                int input = XmlPullParser.START_DOCUMENT;
                boolean nextPage = false;
                String m = null;
                String param = null;
                int u = 0;
                Vector attrs = new Vector();
                // FIRSTSTATICPAGE_ID (no selected page) also collects a third attribute, so list entries
                // then need at least three attributes.
                if (!PageBrowser.selectedPage.equals("-1")) {
                    PageBrowser.screenState = Switcher.INDEXPAGE_ID;
                } else if (PageBrowser.selectedPage.equals("-1")) {
                    PageBrowser.screenState = Switcher.FIRSTSTATICPAGE_ID;
                }
                // m becomes the tag name of list entries: the first name other than n, u and the
                // page tag. A page tag "m" forces "tt".
                while (input != XmlPullParser.END_DOCUMENT) {
                    if (nextPage == false) {
                        if (p2Tag.equals("m")) {
                            m = "tt";
                            nextPage = true;
                        } else if (reader.getName() != null && !reader.getName().equals("n") && !reader.getName().equals("u") && !reader.getName().equals(p2Tag)) {
                            m = reader.getName();
                            nextPage = true;
                        }

                    }
                    if (reader.getName() != null && !reader.getName().equals("n") && !reader.getName().equals("u")) {
                        param = reader.getName();
                        // An entry start tag with at least two attributes adds a label (attribute
                        // 0) and a link (attribute 1). u records that an entry was seen.
                        if (input == XmlPullParser.START_TAG && reader.getAttributeCount() >= 2 && param.equals(m)) {
                            attVector.addElement(reader.getAttributeValue(0));
                            linkVector.addElement(reader.getAttributeValue(1));
                            if (PageBrowser.screenState == Switcher.FIRSTSTATICPAGE_ID) {
                                attrs.addElement(reader.getAttributeValue(2));
                            }
                            u = 1;
                        } else if (input == XmlPullParser.START_TAG && param.equals(m) && u == 0) {
                            results.put("pageTitle", currentTitle);
                            if (PageBrowser.favoriteMode == false || PageBrowser.selectedPage.equals("-1")) {
                                pageIds.removeElementAt(pageIds.size() - 1);
                                pageIds.addElement(Integer.parseInt(PageBrowser.selectedPage) - 1 + "");
                                pageUrls.removeElementAt(pageUrls.size() - 1);
                                pageUrls.addElement(PageBrowser.sectionCodes[1]);
                            }
                            attVector.addElement(currentLink);
                            readTitle(reader);
                            linkTitles = new String[attVector.size()];
                            attVector.copyInto(linkTitles);
                            PageBrowser.screenState = Switcher.CONTENTPAGE_ID;
                            reader = null;
                            inputStream.close();
                            return results;
                        }
                    }
                    // param was updated above from this event, so the loop ends at the page tag's
                    // own end tag.
                    if (input == XmlPullParser.END_TAG && param != null && param.equals(p2Tag)) {
                        break;
                    }
                    input = reader.next();
                }
                linkTitles = new String[attVector.size()];
                attVector.copyInto(linkTitles);
                if (PageBrowser.screenState == Switcher.FIRSTSTATICPAGE_ID) {
                    results.put("attributes", attVector);
                    results.put("endattributes", attrs);
                }
                results.put("links", linkVector);
                // Only the first matching element is parsed. With no match, results is returned as
                // it was.
                break;
            }


        }
        reader = null;
        inputStream.close();
        return results;
    }

    /**
     * Advances to the next "t" start tag and stores its text under "t". It returns without storing
     * on a "t" end tag. Every start tag with attributes on the way, including the current one,
     * overwrites currentLink and currentTitle.
     */
    private void readTitle(KXmlParser reader) {
        String title = "t";
        PageBrowser.screenState = Switcher.CONTENTPAGE_ID;
        int j = XmlPullParser.START_TAG;
        while (j != XmlPullParser.END_DOCUMENT) {
            try {
                if (j == XmlPullParser.START_TAG && reader.getAttributeCount() > 0) {
                    currentLink = reader.getAttributeValue(0);
                    currentTitle = reader.getAttributeValue(1);
                }
                if (j == XmlPullParser.START_TAG && reader.getName().equals(title)) {
                    results.put(reader.getName(), reader.nextText());
                    return;
                } else if (j == XmlPullParser.END_TAG && reader.getName().equals(title)) {
                    return;
                }
                j = reader.next();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops at the first start tag whose first attribute is numerically greater than pageId.
     * Example: pageId "14" over ids 10, 12, 15 stops at 15 and, with no selected page, resets
     * pageIds to ["14"]. Every attributed tag before it must have an int first attribute.
     */
    public final Hashtable parseFirstPage(String pageId) throws IOException, XmlPullParserException {
        Vector titles = new Vector();
        InputStream inputStream = getClass().getResourceAsStream(PageBrowser.xmlPath);
        reader = new KXmlParser();
        reader.setInput(inputStream, "iso-8859-1");
        int j = XmlPullParser.START_TAG;
        while (j != XmlPullParser.END_DOCUMENT) {
            
	    j = reader.next();

            
            if (j == XmlPullParser.START_TAG && reader.getAttributeCount() > 0 && Integer.parseInt(reader.getAttributeValue(0)) > Integer.parseInt(pageId)) {
                if (PageBrowser.selectedPage.equals("-1")) {
                    pageIds.removeAllElements();
                    pageIds.addElement((Integer.parseInt(reader.getAttributeValue(0)) - 1) + "");
                }
                readTitle(reader);
                // currentTitle is the title of the last attributed tag that readTitle passed.
                results.put("pageTitle", currentTitle);
                titles.addElement(currentLink);
                break;
            }
             
        }
        inputStream.close();
        linkTitles = new String[titles.size()];
        titles.copyInto(linkTitles);
        return results;

    }

    /**
     * Scans /xmlfile_0.xml up to the count of PageBrowser.pageIds. Each "t" text is matched
     * case-insensitively and paired with the attributes of the last attributed start tag before
     * it. An empty key matches every title. "links" and "attributeVector" are put only when
     * something matched.
     */
    public final Hashtable search(String key) throws IOException, XmlPullParserException {
        results.clear();
        Vector titleVector = new Vector();
        Vector linkVector = new Vector();
        String attribute = "";
        String link = "";
        reader = new KXmlParser();
        for (int i = 0; i < PageBrowser.pageIds.length; i++) {           
        	
                InputStream inputStream = getClass().getResourceAsStream("/xmlfile_" + i + ".xml");
                reader.setInput(inputStream, "iso-8859-1");
		int j = XmlPullParser.START_TAG;

                while (j != XmlPullParser.END_DOCUMENT) {
            
                j = reader.next();
                if (j == XmlPullParser.START_TAG && reader.getAttributeCount() > 0) {
                    attribute = reader.getAttributeValue(0);
                    link = reader.getAttributeValue(1);
                }

                if (j == XmlPullParser.START_TAG && reader.getName().equals("t")) {
                    String content = reader.nextText();
                    if (content.toLowerCase().indexOf(key.toLowerCase()) != -1) {
                        titleVector.addElement(attribute);
                        linkVector.addElement(link);
                        PageBrowser.screenState = Switcher.INDEXPAGE_ID;
                        PageBrowser.listState = 1;
                    }
                }
            		}
                inputStream.close();
        }

        linkTitles = new String[titleVector.size()];
        titleVector.copyInto(linkTitles);
        if (!linkVector.isEmpty()) {
            results.put("links", linkVector);
            results.put("attributeVector", titleVector);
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
            // getResponseCode sends the request, so the body must be written before it.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                os.close();
                connection.close();
                return null;
            }
            stream = connection.openInputStream();
            os.close();
        } catch (Exception ex) {           
            return null;
        }
        return stream;
    }

    public final Image fetchImage(String iUrl) {
        // The size hints end up in the form body, since postRequest moves everything after '?'
        // there.
        stream = postRequest(ResourceBundle.get("url") + iUrl + "&loc=" + ResourceBundle.get("titleid") + "&width=" + (MenuCanvas.screenWidth - 10) + "&height=" + MenuCanvas.screenHeight);
        if (stream != null) {
            try {
                // available() only sizes the first buffer. The +1 keeps its length at least 1,
                // because a read of length 0 returns 0 rather than -1 and would never end.
                int len = stream.available();
                byte[] buffer = new byte[len + 1];
                int bytesRead = 0;
                int targetBytes = 0;
                int newLength;
                byte[] newBuffer;

                while ((targetBytes = stream.read(buffer, bytesRead,
                        buffer.length - bytesRead)) != -1) {
                    bytesRead += targetBytes;
                    if (bytesRead == buffer.length) {
                        // A full buffer grows by 1024 bytes, so responses longer than available()
                        // are still read whole.
                        newLength = buffer.length + 1024;
                        newBuffer = new byte[newLength];
                        System.arraycopy(buffer, 0, newBuffer, 0, bytesRead);
                        buffer = newBuffer;
                    }
                }

                // Trimmed to the bytes actually read before decoding. Undecodable data throws, and
                // the catch returns null.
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

    /**
     * null until a parse or search has run on this instance.
     */
    public final String[] getLinkTitles() {
        return linkTitles;
    }
}
