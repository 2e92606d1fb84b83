package mobi.calrero;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import mobi.calnovan.ResourceBundle;
import org.xmlpull.v1.XmlPullParserException;
import unnamed.XmlLoader;

/**
 * Browser state lives mostly in static fields shared with MenuCanvas and XmlLoader. Favourites
 * are kept in the record store "favor" as "url|recordId|title".
 */
public final class PageBrowser {	   //functions here is for getting content from xml by xmlloader
    MobiMidlet midlet;
    Display display=null;
    public static MenuCanvas screen = null;
    XmlLoader parser = null;
    Hashtable pageData = null;	//parsed data of the current page
    public static byte screenState = 0;
    public static String pendingUrl = null;	
    public static String xmlPath = "/xmlfile";
    public static String selectedPage = "-1";
    public static boolean favoriteMode = false;
    public static String defaultCode = "22";
    public static int pageCounter = -1;
    public boolean firstRun = true;	
    public static byte listState = 0;
    int favoriteId = 0;     //record id of the favourite found by isFavorite
    private Vector favoriteTitles = null;
    public static String[] sectionCodes = {
    		"in","co",	 "si","sc"
    	    };
    public Vector history = new Vector();
    private static byte pageIndex = -1;
    public static String[] pageIds = null;
    public static String appName = "";
    public PageBrowser(MobiMidlet midlet, Display display) {
        this.midlet = midlet;
        this.display=display;
        ResourceBundle.get("url");
        parser = new XmlLoader();
    }
    
    /**
     * Picks the bundled file /xmlfile_<pageIndex>.xml that holds page pageId, then parses it.
     * pageIndex is static, so it survives between calls until a pageId of "-1" resets it to -1.
     * Whenever pageId is not "-1", pageIds must be non-null and both pageId and every entry must
     * parse as int.
     */
    public final void openPage(String pageId, boolean exactMatch) {
        // A fresh loader per page, because parsePage never clears its results table.
        parser = new XmlLoader();
        if (!pageId.equals("-1") && pageIndex == -1) {
            pageIndex = 0;
        } else if (pageId.equals("-1")) {
            pageIndex = -1;
        }
        if (pageIndex != -1) {
            // Example with pageIds {"10","20","30"}: pageId "15", exactMatch false stops at b=1
            // (15<20). pageId "20", exactMatch true also stops at b=1 (20<=20). A pageId above every
            // entry leaves the last index. The byte counter allows at most 127 entries.
            for (byte b = 0; b < pageIds.length; b++) {
            	if (( !exactMatch && Integer.parseInt(pageId) < Integer.parseInt(pageIds[b]))||
            			(exactMatch &&Integer.parseInt(pageId)<=Integer.parseInt(pageIds[b]))
            			) {
                    pageIndex = b;
                    break;
                } else {
                    pageIndex = b;
                }
            }
        }
        xmlPath = "/xmlfile_" + pageIndex + ".xml";
        try {
        	// exactMatch true parses the element whose id equals pageId. exactMatch false parses the
        	// first element whose id is greater than pageId. Parse errors are only printed: pageData
        	// keeps its earlier value and the screen is still refreshed.
        	if(exactMatch)
        		pageData = parser.parsePage(pageId);
        	else
        		pageData = parser.parseFirstPage(pageId);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        screen.customConstructor();
    }
    
    /**
     * Compares url with the first field of each record and stops at the first match, storing its
     * middle field in favoriteId for removeFavorite. Every record needs two '|' separators, or
     * substring throws.
     */
    public final boolean isFavorite(String url) {
        boolean found = false;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("favor", true);
            if (rs.getNumRecords() > 0) {
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                while (re.hasNextElement()) {
                    String nextData = new String(re.nextRecord());
                    System.out.println("nextData in checkFavorite......"+nextData);
                    if (nextData.substring(0, nextData.indexOf("|")).equals(url)) {
                        found = true;
                        String nextData1 = nextData.substring(nextData.indexOf("|") + 1);
                        favoriteId = Integer.parseInt(nextData1.substring(0, nextData1.indexOf("|")));
                        break;
                    }
                }
                re.destroy();
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
        return found;
    }

    public final void addFavorite(String url) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("favor", true);
            // The next record id is read before adding, so the record stores the id it is about to
            // get. Example: url "42" saved as record 7 becomes "42|7|<title>". A '|' may appear in
            // the title but not in the url.
            int id = rs.getNextRecordID();
            String data = url + "|" + id + "|" + pageData.get("pageTitle");
            // Written with the default encoding, which matches the new String(byte[]) used when
            // reading.
            rs.addRecord(data.getBytes(), 0, data.getBytes().length);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * URLs are inserted at the front while titles are appended, so result[i] pairs with
     * favoriteTitles at size-1-i. An empty store gives an empty array and leaves listState
     * unchanged.
     */
    public final String[] getFavoriteTitles() {
        RecordStore rs = null;
        favoriteTitles = new Vector();
        Vector favoriteUrls = new Vector();
        try {
            rs = RecordStore.openRecordStore("favor", true);
            if (rs.getNumRecords() > 0) {
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                while (re.hasNextElement()) {
                    String nextData = new String(re.nextRecord());
                    favoriteUrls.insertElementAt(nextData.substring(0, nextData.indexOf("|")), 0);
                    nextData = nextData.substring(nextData.indexOf("|") + 1);
                    favoriteTitles.addElement(nextData.substring(nextData.indexOf("|") + 1));

                    listState = 2;
                }
                re.destroy();
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
        String[] result = new String[favoriteUrls.size()];
        favoriteUrls.copyInto(result);
        return result;
    }

    /**
     * id is a record id, as kept in the middle field of a favourite (see favoriteId).
     */
    public static void removeFavorite(int id) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("favor", true);
            rs.deleteRecord(id);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cuts a horizontal strip into col frames of equal width. Each frame draws the whole sprite
     * shifted left by i*perWidth. Example: width 60, col 3 gives perWidth 20 and offsets 0, -20,
     * -40. Any width % col leftover pixels are dropped, and col 0 throws ArithmeticException.
     */
    public static Image[] splitImage(Image sprite, int col) {
        int width = sprite.getWidth();
        int height = sprite.getHeight();

        int perWidth = width / col;
        Image[] newImages = new Image[col];
        int x = 0;
        for (int i = 0; i < col; i++) {
            Image image = Image.createImage(perWidth, height);
            Graphics graphics = image.getGraphics();
            graphics.drawImage(sprite, x, 0, Graphics.TOP | Graphics.LEFT);
            // Copies the mutable canvas into an immutable image.
            newImages[i] = Image.createImage(image);
            x -= perWidth;
        }
        return newImages;
    }
}
