package mobi.calnovan;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

import mobi.calrero.MenuCanvas;
import mobi.calrero.Switcher;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetData {

	private KXmlParser parser = null; // local kxml parser object

	public String attributeArray[] = null;

	public static Vector backAttributeVector = new Vector();

	public static Vector backVectorForPageType = new Vector();
	
	Hashtable hashtable = new Hashtable();

	InputStream inputStream = null; // stream of the current server connection

	String pageTitleForContentPage = "";// holds title for content of each link

	// parses xml file for all of the title pages of first level

	public Hashtable getTitleData(String XMLFile, String startingAttribute,String endingAttribute)
			throws XmlPullParserException, IOException {

		InputStream istream = getClass().getResourceAsStream(
				Switcher.xmlFileName);// creates the stream for accessing data in xmls
		
		parser = new KXmlParser(); // creates the object for parser 

		parser.setInput(istream, "UTF-8");

		int eventType = XmlPullParser.START_TAG;
		Vector nameVector = new Vector(); // vector for holding name
		Vector attribVector = new Vector(); // vector for holding link
		boolean check = true;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			eventType = parser.next();
			
			// Attributed start tags are skipped until one whose first attribute equals
			// startingAttribute appears. From that tag on, check is false and collection runs
			// normally.
			if(check && eventType == XmlPullParser.START_TAG && parser.getAttributeCount() > 0)
			if(!(parser.getAttributeValue(0).equals(startingAttribute)))
				continue;
			else
				check = false;
			// Only tags with exactly three attributes are collected: value 0 as the link attribute
			// and value 2 as the name.
			if (eventType == XmlPullParser.START_TAG
					&& parser.getAttributeCount() == 3){
				
				attribVector.addElement(parser.getAttributeValue(0));
			// if startingAttribute is defined then all the tags will be added from startingAttribute to endingAttribute
				nameVector.addElement(parser.getAttributeValue(2));
			// if endingAttribute is defined then tags will be added for particular tags
				if(parser.getAttributeValue(0).equals(endingAttribute))
						break;
			}
			}
		istream.close();

		// hashtable is a field shared by every lookup. Keys that are not put again keep their
		// earlier values until getContentBySearch clears it.
		hashtable.put("names", nameVector); // puts namevector inside hashtable
		hashtable.put("attribs", attribVector); // puts attribVector inside
												// hashtable

		return hashtable; // returns hashtable
	}

	// parses the xml file for the details of title pages

	public Hashtable getXmlData(String XMLFile, String attribvalue)
			throws XmlPullParserException, IOException {

		InputStream istream = getClass().getResourceAsStream(
                Switcher.xmlFileName);
		
		parser = new KXmlParser();
		parser.setInput(istream, "iso-8859-1");
		int eventType = XmlPullParser.START_TAG;

		while (eventType != XmlPullParser.END_DOCUMENT) {

			eventType = parser.next();

			// && binds tighter than ||, so an attribvalue of "-1" matches the very first start tag
			// of the document, whatever its attributes.
			if (eventType == XmlPullParser.START_TAG
					&& ((parser.getAttributeCount() > 1 || parser
							.getAttributeCount() == 1)
							&& parser.getAttributeValue(0).equals(attribvalue) || attribvalue
							.equals("-1"))) {

				String parserTagName = parser.getName();
				// With fewer than two attributes, the title and saved attribute keep the values
				// left by an earlier call.
				if(parser.getAttributeCount() > 1)
				{
					pageTitleForContentPage = parser.getAttributeValue(1);
					attributeForSaving = parser.getAttributeValue(0);
				}
				
				parseTag(parser, parserTagName);

				break;

			}
		}
		parser = null; // garbage collector will kick in once attributes/names
		// vector is populated using parseTag and stream is null to
		// free the memory
		istream.close();
		istream = null;

		return hashtable; // hashtable is returned here
	}

	public void parseTag(KXmlParser parser, String tagname)
			throws XmlPullParserException, IOException { // parses the xml file
														// For the given tagname

		Vector vector = new Vector(); // creates vector for linkvector
		Vector attributeVector = new Vector(); //creates vector for attribute
		int eventType = XmlPullParser.START_DOCUMENT; // no event processed yet
		boolean requiredTagFound = false; // is the required tag is found
		String requiredTag = null; // the required tag
		String currentTag = null; // current tag
		boolean attributeFound = false; // is the value of first attribute found

		Vector endAttribute = new Vector();

		// FIRSTSTATICPAGE_ID also makes each link tag contribute its third attribute to endAttribute.
		if(!Switcher.currentAttributValue.equals("-1"))
			Switcher.page_ID = Switcher.INDEXPAGE_ID; // it  is set if there are attributes in the first screen
		else
		if(Switcher.currentAttributValue.equals("-1"))
			Switcher.page_ID = Switcher.FIRSTSTATICPAGE_ID; // it is set if there are no any attributes in the first screen
		
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
			// For "m" the links are the "tt" children. Otherwise the first tag name met that is
			// neither "n", "u" nor the parent's own name is taken as the child tag.
			if (!requiredTagFound) { // if required tag is not found 
				//if tag name is m then the required tag will be a child tag of this
				if (tagname.equals("m")) { 
					requiredTag = "tt";
					requiredTagFound = true;
				} else if (parser.getName() != null
						&& !parser.getName().equals("n") // "n" tag is ignored
															// because it holds
															// "null str"
						&& !parser.getName().equals("u") // "u" tag is ignored
						&& !parser.getName().equals(tagname)) {
					requiredTag = parser.getName();
					requiredTagFound = true;
				}
			}
			if (parser.getName() != null && !parser.getName().equals("n")
					&& !parser.getName().equals("u")) {
				currentTag = parser.getName();

				if (eventType == XmlPullParser.START_TAG 
						&& parser.getAttributeCount() >= 2
						&& currentTag.equals(requiredTag)) {

					attributeVector.addElement(parser.getAttributeValue(0));
					vector.addElement(parser.getAttributeValue(1));
					if(Switcher.page_ID == Switcher.FIRSTSTATICPAGE_ID)
						endAttribute.addElement(parser.getAttributeValue(2));
					
					attributeFound = true;

				}

				else if (eventType == XmlPullParser.START_TAG
						&& currentTag.equals(requiredTag) && attributeFound == false) // if attribute is not found for first time
				{ // then gets content for the page 

					hashtable.put("pageTitle", pageTitleForContentPage);
					
					if(!Switcher.isBack || Switcher.currentAttributValue.equals("-1"))
					{
						// Both back vectors must hold at least one entry here, since their top is
						// replaced. For example, a currentAttributValue of "7" leaves "6" on top,
						// and a non-numeric value throws NumberFormatException.
						backAttributeVector.removeElementAt(backAttributeVector
												.size() - 1);
						backAttributeVector.addElement(Integer
												.parseInt(Switcher.currentAttributValue) - 1 + "");
		
						backVectorForPageType.removeElementAt(backVectorForPageType.size()-1);
						backVectorForPageType.addElement(Switcher.controllers [1]);
					}
					
					// This is added before getDataForContentPage, which then overwrites
					// attributeForSaving with the attribute of the tag nearest the text.
					attributeVector.addElement(attributeForSaving);
					
					getDataForContentPage(parser, requiredTag);
					
					// The early return skips the copy at the end of the method, so the array is
					// filled here too.
					attributeArray = new String[attributeVector.size()];
	                attributeVector.copyInto(attributeArray);
	                
	                Switcher.page_ID = Switcher.CONTENTPAGE_ID;
	                
					return; // content page is complete, no links are stored
				}
			}

			if (eventType == XmlPullParser.END_TAG && currentTag != null
					&& currentTag.equals(tagname)) {

				Switcher.isLastAttributeValueOfXMLFile_FinalFound = true;
				break;
			}

			eventType = parser.next();
		}

		attributeArray = new String[attributeVector.size()];
		attributeVector.copyInto(attributeArray);
		
		// Only FIRSTSTATICPAGE_ID refreshes "attributes" and "endattributes"; other pages leave those keys as
		// they were.
		if(Switcher.page_ID == Switcher.FIRSTSTATICPAGE_ID)
		{
			hashtable.put("attributes", attributeVector);
			hashtable.put("endattributes", endAttribute);
		}
		hashtable.put("links", vector);
		

	}
	
	String attributeForSaving="";

	public void getDataForContentPage(KXmlParser parser, String tagName) {
		// gets the content for the content page from stream and stores it to
		// hash table
		String tagname = "t";

		Switcher.page_ID = Switcher.CONTENTPAGE_ID;

		// The parser is expected to sit on a start tag, so that tag's own attributes are read
		// before the first call to next().
		int eventType = XmlPullParser.START_TAG;

		while (eventType != XmlPullParser.END_DOCUMENT) {

			try {
                
				// Every attributed start tag on the way overwrites the saved attribute and title,
				// so the one nearest the "t" text wins. Such tags need at least two attributes.
				if(eventType == XmlPullParser.START_TAG && parser.getAttributeCount() > 0)
				{
					attributeForSaving = parser.getAttributeValue(0);
					pageTitleForContentPage = parser.getAttributeValue(1);
				}
				if (eventType == XmlPullParser.START_TAG
						&& parser.getName().equals(tagname)) {
					// The text of the first "t" element is stored under the key "t". Reaching a
					// closing "t" first ends the scan without storing anything.
					hashtable.put(parser.getName(), parser.nextText());
					break;
				} else if (eventType == XmlPullParser.END_TAG
						&& parser.getName().equals(tagname)) {
					break;
				}
				eventType = parser.next();

			} catch (XmlPullParserException ex) {
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		

	}

	// Searches the intended card linked by back button or option Menu  
	
	public Hashtable getContentByAttribute(String XMLFile, String attribvalue)
			throws XmlPullParserException, IOException {
		
		Vector attributeVector = new Vector();
		InputStream istream = getClass().getResourceAsStream(
                Switcher.xmlFileName);
		parser = new KXmlParser();
		parser.setInput(istream, "iso-8859-1");
		int eventType = XmlPullParser.START_TAG;

		while (eventType != XmlPullParser.END_DOCUMENT) {

			eventType = parser.next();

			// Every attributed tag before the match needs a numeric first attribute, or parseInt
			// throws. With attribvalue "5" and tags 3, 5, 6, the tag with 6 is chosen.
			if (eventType == XmlPullParser.START_TAG
					&& parser.getAttributeCount() > 0
					&& (Integer.parseInt(parser.getAttributeValue(0))) > Integer
							.parseInt(attribvalue)) {
				if(Switcher.currentAttributValue.equals("-1"))
				{
				// Starting from "-1", the back stack is reset to a single entry one below the
				// chosen value, for example "5" for 6.
				backAttributeVector.removeAllElements();
				backAttributeVector.addElement(Integer.parseInt(parser.getAttributeValue(0))-1+"");		
				}
				
				getDataForContentPage(parser, parser.getName());
				// These are read after getDataForContentPage, so the title and attribute come from
				// the tag nearest the text.
				hashtable.put("pageTitle", pageTitleForContentPage);
				attributeVector.addElement(attributeForSaving);
				break;
			}
		}
		istream.close();
		attributeArray = new String[attributeVector.size()];
		attributeVector.copyInto(attributeArray);

		return hashtable;
	}

	public Hashtable getContentByRecordId(String XMLFile, String id)
			throws XmlPullParserException, IOException {

		Vector attributeVector = new Vector();
		InputStream istream = getClass().getResourceAsStream(
				Switcher.xmlFileName);
		parser = new KXmlParser();
		parser.setInput(istream, "UTF-8");
		int eventType = XmlPullParser.START_TAG;

		while (eventType != XmlPullParser.END_DOCUMENT) {

			eventType = parser.next();

			// The record id is matched against the second attribute. The third attribute supplies
			// the title and the first supplies the saved attribute.
			if ((eventType == XmlPullParser.START_TAG 
					&& parser.getAttributeCount() == 3 
					&& parser.getAttributeValue(1).equals(id))) {

				hashtable.put("pageTitle", parser.getAttributeValue(2));
				
				attributeVector.addElement(parser.getAttributeValue(0));
				// displaying details according to the link that is given in xml
				// file
				getDataForContentPage(parser, parser.getName());
				break;

			}

		}
		istream.close();

		attributeArray = new String[attributeVector.size()];
		attributeVector.copyInto(attributeArray);

		return hashtable;
	}

	// displaying result of search 
	
	public Hashtable getContentBySearch(String searchText)
			throws XmlPullParserException, IOException {
		// Clearing drops links and attributes left by earlier navigation, so an empty result holds
		// no keys.
		hashtable.clear();

		Vector attributeVector = new Vector();
		Vector nameVector = new Vector();
		String currentTag = "", currentAttrib = "",currentName = "";

		boolean firstPage = true;

		parser = new KXmlParser();

		// One resource is read per entry of endAttributeArray, reusing the same parser. For
		// example, a length of 3 reads /xmlfile_0.xml to /xmlfile_2.xml.
		for (int i = 0; i < Switcher.endAttributeArray.length; i++) {

			InputStream istream = getClass().getResourceAsStream(
					"/xmlfile_" + i + ".xml");
			parser.setInput(istream, "iso-8859-1");
			int eventType = XmlPullParser.START_TAG;

			while (eventType != XmlPullParser.END_DOCUMENT) {

				eventType = parser.next();

				if (eventType == XmlPullParser.START_TAG
						&& parser.getAttributeCount() > 0) {
					
					// Each hit is credited to the closest attributed start tag before its "t"
					// text, and such tags need two attributes.
					currentTag = parser.getName();
					currentAttrib = parser.getAttributeValue(0);
					currentName = parser.getAttributeValue(1);
				}
				
				if (eventType == XmlPullParser.START_TAG
						&& parser.getName().equals("t")) {
					
					String content = parser.nextText();

					// This is a case-insensitive substring match, so an empty searchText matches
					// every text.
					if (content.toLowerCase().indexOf(searchText.toLowerCase()) != -1)
					{
						attributeVector.addElement(currentAttrib);
						nameVector.addElement(currentName);
						Switcher.page_ID = Switcher.INDEXPAGE_ID;
						Switcher.pageType = 1;
					}	
				}
			}
			istream.close();
		}
		attributeArray = new String[attributeVector.size()];
		attributeVector.copyInto(attributeArray);

		if (nameVector != null && !nameVector.isEmpty())
    	{
			hashtable.put("links", nameVector);
			hashtable.put("attributeVector", attributeVector);
    	}
		
		return hashtable;
	}

	public String getLastAttributeValueForGivenTag(String startingAttributeValue)
			throws XmlPullParserException, IOException {

		String tagName = "";
		String lastAttributeValue = startingAttributeValue;
		boolean lastAttributeValueFound = false;

		InputStream istream = getClass().getResourceAsStream(
                Switcher.xmlFileName);
		parser = new KXmlParser();
		parser.setInput(istream, "iso-8859-1");
		int eventType = XmlPullParser.START_TAG;

		while (eventType != XmlPullParser.END_DOCUMENT) {

			eventType = parser.next();

			// With "-1" the result is the first attribute of the last attributed start tag in the
			// file.
			if(startingAttributeValue.equals("-1"))
			{
			if (eventType == XmlPullParser.START_TAG 
					&& parser.getAttributeCount() > 0 )
				lastAttributeValue = parser.getAttributeValue(0);
			}
			else
			if ( eventType == XmlPullParser.START_TAG 
					&& parser.getAttributeCount() > 0
					&& parser.getAttributeValue(0).equals(startingAttributeValue)) {

                tagName = parser.getName();

                // This walks to the closing tag of the found element and keeps the last first
                // attribute seen. It adds each "t" start tag to totalCardsInCurrentLink, which is
                // not reset here.
                while (eventType != XmlPullParser.END_DOCUMENT) {

                	eventType = parser.next();

                	if (eventType == XmlPullParser.START_TAG
                			&& parser.getName().equals("t"))
                		Switcher.totalCardsInCurrentLink++;
                	
                	if ( eventType == XmlPullParser.START_TAG 
                			&& parser.getAttributeCount() > 0)
                		lastAttributeValue = parser.getAttributeValue(0);
                	else
                	if (eventType == XmlPullParser.END_TAG
                			&& parser.getName().equals(tagName)) {
                		lastAttributeValueFound = true;
                		break;
                	}
                }
			}// if
			
			if (lastAttributeValueFound)
				break;
		} // while
		istream.close();

		// If no tag matches, the starting value itself is returned.
		return lastAttributeValue;
	}
	
	
	HttpConnection connection = null;
	
	
	private InputStream createConnection(String url) {
		int marker = url.indexOf('?') + 1; // do the url processing

		String query = null;
		if (marker > 0) {
			query = url.substring(marker);

			if (query.length() == 0)
				query = null;
		}

		try {
			if (marker > 0) {
				connection = (HttpConnection) Connector.open(url.substring(0, url.indexOf("?")+1),
						Connector.READ_WRITE);
			} else {		
				connection = (HttpConnection) Connector.open(url,
						Connector.READ_WRITE);
			}
			// Method and headers are set before getResponseCode, which sends the request together
			// with the written body.
			setConnection("POST");

			OutputStream os = connection.openOutputStream();
			if (query != null) {
				os.write(query.getBytes());
			}

			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				os.close();
				closeConnection();
				return null;
			}

			inputStream = connection.openInputStream();
			os.close();
			os = null;

		} catch (Exception e) {
			closeConnection();
			return null;
		}
		return inputStream;
	}

	/**
	 * specific function for images
	 * 
	 * @param url query part appended to the configured server url
	 * @return the downloaded image, or null on failure
	 */
	public Image getImagesFromServer(String url) {
		// For example, a 240 by 320 screen adds "&width=230&height=320" after the location id.
		url = new StringBuffer().append(ResourceBundle.get("url")).append(url).append("&loc=").append(
				ResourceBundle.get("titleid")).append("&width=").append(MenuCanvas.screenWidth-10).append("&height=").append(
				MenuCanvas.screenHeight).toString();
		inputStream = createConnection(url);
		Image image = null;
		if (inputStream != null) {
			byte buffer[] = null;
			int size = 0;
			try {
				int a = inputStream.available();
				int s = 1024;
				// The extra byte keeps the read length above zero even when available() reports 0.
				// A zero-length read returns 0 rather than -1, so the loop would never end.
				buffer = new byte[a + 1];
				while ((a = inputStream.read(buffer, size, buffer.length - size)) != -1) {
					size += a;
					// A full buffer grows by s = 1024 bytes, so the next read always has room. For
					// example, it goes 1, 1025, 2049 when available() starts at 0.
					if (size == buffer.length) {
						byte[] t = new byte[buffer.length + s];
						System.arraycopy(buffer, 0, t, 0, size);
						buffer = t;
					}
				}
				// The buffer is trimmed to the bytes actually read, because createImage is given
				// the whole array length.
				byte[] t = new byte[size];
				System.arraycopy(buffer, 0, t, 0, size);
				buffer = t;
				inputStream.close();
				inputStream = null;
				closeConnection();
				image = Image.createImage(buffer, 0, buffer.length);

			} catch (Exception ex) {
				ex.printStackTrace();
				try {
					if (inputStream != null)
						inputStream.close();
				} catch (IOException e) {
				}
				inputStream = null;
				closeConnection();
				return null;
			}
		}
		return image;
	}

	private void closeConnection() {
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			connection = null;
		}
	}
	
	private void setConnection(String type) throws IOException {
		connection.setRequestMethod(type);
		connection.setRequestProperty("Connection", "Keep-Alive");
		connection.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
	}

	public String[] getAttributeArray() {
		return attributeArray;
	}
}
