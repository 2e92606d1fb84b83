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

import mobi.calnovan.GetData;
import mobi.calnovan.ResourceBundle;

import org.xmlpull.v1.XmlPullParserException;

/**
 * This class is used to get the Data needed.
 */
public class Switcher{

    /** This is the midlet declaration. */
    MobiMidlet pearson;
    
    /** Used to access the display for the MIDlet*/
    Display display;
    
    /** Used to access the MenuCanvas*/
    public static MenuCanvas mCanvas=null;
    
    /** Contain the Url*/
    public static String Url = " ";
    
    /** Time out*/
    private final int TIME_OUT = 60;
    
    /** Contain The Final Url.*/
    String finalUrl = "";
    
    /** Used to get Data.*/
    GetData getData = null;
    
    /** Contain The key Values of Attributes.*/
    Hashtable hashtable = null;
    
    /** Used to keep the page_ID.*/
    public static byte page_ID = 0;

    /*
	*  DECLARING CONSTANTS FOR PAGE ID.
	*/
    
    public static final byte HELP_ID = 7;
    public static final byte FIRSTSTATICPAGE_ID = 12;
    public static final byte INDEXPAGE_ID = 14;
    public static final byte CONTENTPAGE_ID = 15;
    public static final byte ABOUTPAGE_ID = 21;

    
    /** Used to back the page_ID.*/
    public static byte backPage_ID = 0;
    
    public static String errorString = null;    
    
    /** Contain The key Values of Attributes.*/
    Hashtable savedhashtable = null;    
    
    /**Declare Xml file For Fetching the data.*/
    public static String xmlFileName = "/xmlfile";
    
    public static String currentAttributValue = "-1";        

    public static boolean isBack=false;
    
    public static String lastAttributeValueOfXMLFile = "22";
    public static int lastAttributeValueOfXMLFile_Final = -1;    
    public boolean drawNextImageFlag = true;    
    
    /** Contain Category of the Request*/
    public static byte pageType = 0;
    int currentFavoriteRecordId = 0;
    
    /** Total number of links in Current Page*/
    public static int totalCardsInCurrentLink = 0;    
    
    /** Vector for storing Names. */
    public Vector vectorForNames = null;
    public Vector vectorForSearchHash = new Vector();
    
    public static String[] controllers = { "in", "co", "si", "sc" };
    
    public static boolean isLastAttributeValueOfXMLFile_FinalFound = false;
    
    public static byte currentXmlFile = -1;
    
    public static String [] endAttributeArray = null;
    
    /** Application Name. */
    public static String appName = "";
    
    boolean needToWait = false;


    /**Constructor.
	 * @param MobiMidlet
	 * @param Display
	 */
    public Switcher(MobiMidlet pearson,Display display){
        this.pearson = pearson;
        this.display = display;
        Url = ResourceBundle.get("url");
        getData = new GetData();
    }  

    
    /**Stores the given Hash table and page id, then rebuilds the MenuCanvas.
	 * @param Hashtable
	 * @param byte
	 */
    public void getData(Hashtable hashtable, byte page_ID){
        // page_ID is static, so this sets the page for every Switcher.
        this.hashtable = hashtable;
        this.page_ID = page_ID;
        mCanvas.customConstructor();
    } 
    
    
	/**
	 * Picks the first file whose end attribute is above the value, or equal to or above it when
	 * loading previous. If no file matches, the last index is kept. Values must parse as integers.
	 * A value of "-1" skips the search and gives "/xmlfile_-1.xml".
	 */
	private void setCurrentXmlFile(String attributeValue,boolean loadPrevious){
		if(!attributeValue.equals("-1") && currentXmlFile == -1)
			currentXmlFile = 0;
		else if(attributeValue.equals("-1"))
			currentXmlFile = -1;		
		if(currentXmlFile != -1)
		for(byte i=0;i<endAttributeArray.length;i++){
			// With ends {"10","20"} and value "10", going forward gives index 1 and loadPrevious
			// gives 0. With value "25", both give 1.
			if((!loadPrevious && Integer.parseInt(attributeValue) < Integer.parseInt(endAttributeArray[i])) ||
					(loadPrevious && Integer.parseInt(attributeValue) <=Integer.parseInt(endAttributeArray[i]))){
				currentXmlFile = i;
				break;
			}
			else{
				currentXmlFile = i;
			}
		}
		xmlFileName = "/xmlfile_"+ currentXmlFile +".xml";
	}
	
	
    /** Get the Data From GetData class and then rebuild the MenuCanvas.
     * @param String
     * @param boolean
     */
    public void getData(String attributeValue,boolean loadPrevious){

		// A new GetData is made on every call.
		getData = new GetData();
		
		// This must run first, because it sets xmlFileName for the read below.
		setCurrentXmlFile(attributeValue,loadPrevious);
		
		try { 
			if(loadPrevious){
				hashtable = getData.getXmlData(xmlFileName, attributeValue);
			}else{
				hashtable = getData.getContentByAttribute(xmlFileName, attributeValue);
			}
		}catch (XmlPullParserException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}
        // The canvas is rebuilt even when parsing failed. In that case hashtable keeps its earlier
        // contents.
        mCanvas.customConstructor();
    }
    
    

    //  Check favorite
    /**Checks whether the record is in favorites and remembers its record id.
     * @param String
     */
    public boolean checkFavorite(String recordName){
         RecordStore store = null;
         RecordEnumeration enumeration = null;
         boolean isPresent = false;
               try{
                   store=RecordStore.openRecordStore("favor", true);
                   if(store.getNumRecords()>0){
                       enumeration = store.enumerateRecords(null,null,false);
                       while(enumeration.hasNextElement()){
                           String nextData = new String(enumeration.nextRecord());
                           System.out.println("nextData in checkFavorite......"+nextData);
                           // Records are stored as "key|recordId|pageTitle", and only the key is
                           // compared. Each record must hold at least two '|' separators.
                           String key = nextData.substring(0,nextData.indexOf("|"));
                           if(key.equals(recordName)){
                               isPresent = true;
                               nextData = nextData.substring(nextData.indexOf("|")+1);
                               String recordId = nextData.substring(0,nextData.indexOf("|"));
                               // deleteFavorite uses this id to remove the matching record.
                               currentFavoriteRecordId = Integer.parseInt(recordId);
                               break;
                           }
                       }
                       enumeration.destroy();
                   }
               }catch (RecordStoreException rse){
                   rse.printStackTrace();
               }finally{
                   try{
                       store.closeRecordStore();
                   }catch(RecordStoreNotOpenException rsne){
                       rsne.printStackTrace();
                   }catch(RecordStoreException rse){
                       rse.printStackTrace();
                   }
               }
               return isPresent;
    }
    
    // Function  for add the record in favor.
    /**Adds the record as "value|recordId|pageTitle".
     * @param String
     */
    public void addFavorite(String pageUrl){
        RecordStore store = null;
        try{
            store = RecordStore.openRecordStore("favor", true);
            // getNextRecordID is the id the next addRecord call gets, so each record holds its own
            // id for later deletion. hashtable must already be set.
            pageUrl = pageUrl+"|"+store.getNextRecordID()+"|"+hashtable.get("pageTitle");
            store.addRecord(pageUrl.getBytes(),0,pageUrl.getBytes().length);
        }catch(RecordStoreException rse){
            rse.printStackTrace();
        }finally{
            try{
                store.closeRecordStore();
            }catch(RecordStoreNotOpenException rsne){
                rsne.printStackTrace();
            }catch(RecordStoreException rse){
                rse.printStackTrace();
            }
          }
    }
    
    /** Returns The Name Array added in  Favorites.
     */
    public String[] getFaviorite(){
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        String array[] = null;
        vectorForNames = new Vector();
        Vector keyVector = new Vector();
              try{
                  store=RecordStore.openRecordStore("favor", true);
                  if(store.getNumRecords()>0){
                       enumeration = store.enumerateRecords(null,null,false);
                       while(enumeration.hasNextElement()){
                           String nextData = new String(enumeration.nextRecord());
                           // Keys go in at the front, so the returned array is in reverse
                           // enumeration order. vectorForNames keeps enumeration order and holds
                           // only the titles.
                           keyVector.insertElementAt(nextData.substring(0,nextData.indexOf("|")),0);
                           nextData = nextData.substring(nextData.indexOf("|")+1);
                           vectorForNames.addElement(nextData.substring(nextData.indexOf("|")+1));
                           // pageType is set only when at least one favorite exists.
                           pageType = 2 ;                          
                       }
                       enumeration.destroy();
                   }
              }catch (RecordStoreException rse){
                  rse.printStackTrace();
              } finally{
                  try{
                      store.closeRecordStore();
                  }catch(RecordStoreNotOpenException rsne){
                      rsne.printStackTrace();
                  }catch(RecordStoreException rse){
                      rse.printStackTrace();
                  }
              }
              // An empty store gives an empty array, never null.
              array = new String[keyVector.size()];
              keyVector.copyInto(array);

        return array;
    }
    
    // method for delete the favorite.
    
    /**Deletes the favorite record with the given id.
     * @param Int
     */
    public void deleteFavorite(int recordId){
        RecordStore store = null;
        try{
            store=RecordStore.openRecordStore("favor", true);
            store.deleteRecord(recordId);
        }catch (RecordStoreException rse){
            rse.printStackTrace();
        }finally{
            try{
                store.closeRecordStore();
            }catch(RecordStoreNotOpenException rsne){
                rsne.printStackTrace();
            }catch(RecordStoreException rse){
                rse.printStackTrace();
            }
        }
    }
    
    // Splits a horizontal image strip into equally wide frames.
  public static Image[] parseImageStrip(Image imgsrc, int numicons){
    // Integer division drops the remainder: a 122-pixel strip cut into 4 gives 30-pixel frames,
    // and the last 2 columns are unused. numicons must not be zero.
    int iconwidth = imgsrc.getWidth() / numicons;
    int iconheight = imgsrc.getHeight();
    Image[] imgarray = new Image[numicons];     
    int xStartPoint = 0;
    for(int i = 0; i < numicons; i++) {
        Image imgnext = Image.createImage(iconwidth, iconheight);
        Graphics gN = imgnext.getGraphics();
        // The whole strip is drawn at a negative x, so only the wanted frame falls inside the
        // frame-sized image. For example, frame 2 of 30-pixel frames is drawn at x = -60.
        gN.drawImage(imgsrc, xStartPoint, 0, Graphics.TOP | Graphics.LEFT);
        // This copies the mutable frame into an immutable image.
        imgarray[i] = Image.createImage(imgnext);
        xStartPoint = xStartPoint - iconwidth;
        }       
    return imgarray;
    }
    
}
