package mobi.calrero;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import mobi.calnovan.GetData;
import mobi.calnovan.ResourceBundle;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The program's screen. It draws the page that the Switcher holds: the app name while page_ID is
 * 0, a list of links on the first static page and on index pages, and the title and text of a card
 * on a content page.
 */
public class MenuCanvas extends Canvas implements CommandListener, Runnable {

    /** Used to load the pages.*/
    Switcher switcher;

    /** 0 until the canvas shows the links; startApp sets it to 1 on a resume, so the page that
     * was showing is kept and the first page is not loaded again.*/
    public int switchForShowLinks = 0;

    public static int screenWidth = 0;
    public static int screenHeight = 0;

    /** Selected link on a list, and the first text line shown on a card.*/
    int selectedIndex = 0;
    int topLine = 0;

    /** The card's text, wrapped to the screen width.*/
    Vector lines = new Vector();

    /** The card's picture from the server, drawn above its text.*/
    Image picture = null;

    /** Previous and next arrows.*/
    Image[] arrows = null;

    Font font = Font.getDefaultFont();
    int lineHeight = font.getHeight() + 2;

    Command backCommand = new Command(ResourceBundle.get("cmd.back"), Command.BACK, 1);
    Command exitCommand = new Command(ResourceBundle.get("cmd.exit"), Command.EXIT, 9);
    Command searchCommand = new Command(ResourceBundle.get("cmd.search"), Command.SCREEN, 2);
    Command favouritesCommand = new Command(ResourceBundle.get("cmd.favourites"), Command.SCREEN, 3);
    Command addFavouriteCommand = new Command(ResourceBundle.get("cmd.addfavourite"), Command.SCREEN, 4);
    Command removeFavouriteCommand = new Command(ResourceBundle.get("cmd.removefavourite"), Command.SCREEN, 4);
    Command helpCommand = new Command(ResourceBundle.get("cmd.help"), Command.HELP, 5);
    Command aboutCommand = new Command(ResourceBundle.get("cmd.about"), Command.SCREEN, 6);
    Command pictureCommand = new Command(ResourceBundle.get("cmd.picture"), Command.SCREEN, 2);
    Command okCommand = new Command(ResourceBundle.get("cmd.ok"), Command.OK, 1);
    Command cancelCommand = new Command(ResourceBundle.get("cmd.cancel"), Command.CANCEL, 2);
    Command[] commands = { backCommand, exitCommand, searchCommand, favouritesCommand,
            addFavouriteCommand, removeFavouriteCommand, helpCommand, aboutCommand, pictureCommand };

    /**Constructor.
     * @param Switcher
     */
    public MenuCanvas(Switcher switcher){
        this.switcher = switcher;
        screenWidth = getWidth();
        screenHeight = getHeight();
        try{
            arrows = Switcher.parseImageStrip(Image.createImage("/arrows.png"), 2);
        }catch(IOException e){
            e.printStackTrace();
        }
        addCommand(exitCommand);
        setCommandListener(this);
    }

    /** Loads the first page once the canvas is shown, unless it shows the links already. The
     * load runs after the app name is painted, on the thread that delivers keys and commands.*/
    protected void showNotify(){
        if(switchForShowLinks == 0 && Switcher.page_ID == 0){
            switchForShowLinks = 1;
            switcher.display.callSerially(this);
        }
    }

    /** Loads the first page, or else fetches the picture of the card shown.*/
    public void run(){
        if(Switcher.page_ID == 0){
            load("-1", true, false);
            return;
        }
        String id = getId(0);
        Image image = new GetData().getImagesFromServer(id);
        // A picture that comes after its card was left is dropped.
        if(Switcher.page_ID != Switcher.CONTENTPAGE_ID || !id.equals(getId(0)))
            return;
        picture = image;
        topLine = 0;
        if(image == null)
            Switcher.errorString = ResourceBundle.get("msg.nopicture");
        repaint();
    }

    /**Rebuilds what is shown from the switcher's hashtable and page_ID.
     */
    public void customConstructor(){
        Hashtable hashtable = switcher.hashtable;
        selectedIndex = 0;
        topLine = 0;
        picture = null;
        Switcher.errorString = null;
        String[] attributes = switcher.getData.getAttributeArray();
        // The ids of what is shown are kept with the page, so a saved page can be shown again.
        if(hashtable.get("attributeVector") == null && attributes != null){
            Vector ids = new Vector();
            for(int i = 0; i < attributes.length; i++)
                ids.addElement(attributes[i]);
            hashtable.put("attributeVector", ids);
        }
        // The files' ends and the last card are read once, from the first page that holds them.
        if(Switcher.endAttributeArray == null && hashtable.get("endattributes") != null){
            Vector ends = (Vector) hashtable.get("endattributes");
            Switcher.endAttributeArray = new String[ends.size()];
            ends.copyInto(Switcher.endAttributeArray);
            Switcher.xmlFileName = "/xmlfile_" + (ends.size() - 1) + ".xml";
            try{
                Switcher.lastAttributeValueOfXMLFile = new GetData().getLastAttributeValueForGivenTag("-1");
            }catch(XmlPullParserException e){
                e.printStackTrace();
            }catch(IOException e){
                e.printStackTrace();
            }
        }
        String text = null;
        if(Switcher.page_ID == Switcher.CONTENTPAGE_ID){
            switcher.drawNextImageFlag = !getId(0).equals(Switcher.lastAttributeValueOfXMLFile);
            text = (String) hashtable.get("t");
        }else if(Switcher.page_ID == Switcher.HELP_ID)
            text = ResourceBundle.get("help.text");
        else if(Switcher.page_ID == Switcher.ABOUTPAGE_ID)
            text = ResourceBundle.get("about.text", Switcher.appName);
        lines = wrap(text, getWidth() - 8);
        setCommands();
        repaint();
    }

    /** Shows the commands of the current page.*/
    void setCommands(){
        for(int i = 0; i < commands.length; i++)
            removeCommand(commands[i]);
        addCommand(exitCommand);
        if(Switcher.page_ID != Switcher.FIRSTSTATICPAGE_ID)
            addCommand(backCommand);
        if(!isAside()){
            addCommand(searchCommand);
            addCommand(favouritesCommand);
            addCommand(helpCommand);
            addCommand(aboutCommand);
        }
        if(Switcher.page_ID == Switcher.CONTENTPAGE_ID){
            addCommand(pictureCommand);
            addCommand(switcher.checkFavorite(getId(0)) ? removeFavouriteCommand : addFavouriteCommand);
        }
    }

    /** Help, About, a list of search hits or favourites and the cards opened from it lie aside
     * from the back stacks: Back returns to the page they began on.*/
    boolean isAside(){
        return Switcher.pageType != 0 || Switcher.page_ID == Switcher.HELP_ID
                || Switcher.page_ID == Switcher.ABOUTPAGE_ID;
    }

    /** Cards, Help and About show text.*/
    boolean showsText(){
        return Switcher.page_ID == Switcher.CONTENTPAGE_ID || Switcher.page_ID == Switcher.HELP_ID
                || Switcher.page_ID == Switcher.ABOUTPAGE_ID;
    }

    /** The text lines that the picture takes.*/
    int getPictureLines(){
        return picture == null ? 0 : picture.getHeight() / lineHeight + 1;
    }

    /** Keeps the page showing, for Back from a page aside.*/
    void savePage(){
        switcher.savedhashtable = switcher.hashtable;
        Switcher.backPage_ID = Switcher.page_ID;
    }

    /** Shows the cards whose text holds the words, or says that none does.*/
    void search(String text){
        switcher.display.setCurrent(this);
        savePage();
        Hashtable found = null;
        try{
            found = new GetData().getContentBySearch(text);
        }catch(XmlPullParserException e){
            e.printStackTrace();
        }catch(IOException e){
            e.printStackTrace();
        }
        if(found == null || found.get("links") == null){
            Switcher.errorString = ResourceBundle.get("msg.nohits");
            repaint();
        }else
            switcher.getData(found, Switcher.INDEXPAGE_ID);
    }

    /** Shows the favourites' titles, or says that there are none.*/
    void showFavourites(){
        savePage();
        String[] ids = switcher.getFaviorite();
        if(ids.length == 0){
            Switcher.errorString = ResourceBundle.get("msg.nofavourites");
            repaint();
            return;
        }
        // The ids run in the reverse order of the titles.
        Vector idVector = new Vector();
        for(int i = ids.length - 1; i >= 0; i--)
            idVector.addElement(ids[i]);
        Hashtable list = new Hashtable();
        list.put("links", switcher.vectorForNames);
        list.put("attributeVector", idVector);
        switcher.getData(list, Switcher.INDEXPAGE_ID);
    }

    /** Returns the names of the links shown, or null.*/
    Vector getLinks(){
        return (Vector) switcher.hashtable.get("links");
    }

    /** Returns the id shown at the index: a link's id on a list, the card's own id at 0.*/
    String getId(int index){
        return (String) ((Vector) switcher.hashtable.get("attributeVector")).elementAt(index);
    }

    /** Sets the attribute value and loads the page. isBack, also set on pages aside, keeps the
     * back stacks as they are.*/
    void load(String attributeValue, boolean loadPrevious, boolean back){
        Switcher.currentAttributValue = attributeValue;
        Switcher.isBack = back || Switcher.pageType != 0;
        switcher.getData(attributeValue, loadPrevious);
        Switcher.isBack = false;
    }

    /** Opens the selected link: a section's index page, or a card from an index page.*/
    void open(){
        Vector links = getLinks();
        if(links == null || links.isEmpty())
            return;
        String id = getId(selectedIndex);
        // The first page starts the back stacks with the section ("in", controllers[0]); a card
        // ("co", controllers[1]) is pushed above its index page, and the content branch of
        // parseTag then replaces that top entry.
        if(Switcher.pageType == 0){
            int keep = Switcher.page_ID == Switcher.FIRSTSTATICPAGE_ID ? 0 : 1;
            GetData.backAttributeVector.setSize(keep);
            GetData.backVectorForPageType.setSize(keep);
            GetData.backAttributeVector.addElement(id);
            GetData.backVectorForPageType.addElement(Switcher.controllers[keep]);
        }
        load(id, true, false);
    }

    /** Back: from a card to its index page, from an index page to the first page.*/
    void back(){
        if(isAside()){
            Switcher.pageType = 0;
            switcher.getData(switcher.savedhashtable, Switcher.backPage_ID);
            return;
        }
        int keep = Switcher.page_ID == Switcher.CONTENTPAGE_ID ? 1 : 0;
        if(GetData.backAttributeVector.size() > keep){
            GetData.backAttributeVector.setSize(keep);
            GetData.backVectorForPageType.setSize(keep);
        }
        if(GetData.backAttributeVector.isEmpty())
            load("-1", true, true);
        else
            load((String) GetData.backAttributeVector.lastElement(),
                    Switcher.controllers[0].equals(GetData.backVectorForPageType.lastElement()), true);
    }

    protected void keyPressed(int keyCode){
        int action = getGameAction(keyCode);
        Switcher.errorString = null;
        boolean card = Switcher.page_ID == Switcher.CONTENTPAGE_ID;
        if(showsText()){
            if(action == UP && topLine > 0)
                topLine--;
            else if(action == DOWN && topLine < lines.size() + getPictureLines() - 1)
                topLine++;
            else if(card && action == RIGHT && switcher.drawNextImageFlag)
                load(getId(0), false, false);
            else if(card && action == LEFT)
                load((Integer.parseInt(getId(0)) - 1) + "", true, false);
        }else if(Switcher.page_ID != 0){
            Vector links = getLinks();
            int count = links == null ? 0 : links.size();
            if(action == UP && selectedIndex > 0)
                selectedIndex--;
            else if(action == DOWN && selectedIndex < count - 1)
                selectedIndex++;
            else if(action == FIRE)
                open();
        }
        repaint();
    }

    public void commandAction(Command c, Displayable d){
        if(c == exitCommand)
            switcher.pearson.destroyApp(true);
        else if(c == backCommand)
            back();
        else if(c == searchCommand){
            TextBox box = new TextBox(searchCommand.getLabel(), "", 40, TextField.ANY);
            box.addCommand(okCommand);
            box.addCommand(cancelCommand);
            box.setCommandListener(this);
            switcher.display.setCurrent(box);
        }else if(c == okCommand)
            search(((TextBox) d).getString());
        else if(c == cancelCommand)
            switcher.display.setCurrent(this);
        else if(c == favouritesCommand)
            showFavourites();
        else if(c == helpCommand || c == aboutCommand){
            savePage();
            switcher.getData(new Hashtable(), c == helpCommand ? Switcher.HELP_ID : Switcher.ABOUTPAGE_ID);
        }else if(c == pictureCommand)
            new Thread(this).start();
        else if(c == addFavouriteCommand){
            switcher.addFavorite(getId(0));
            setCommands();
        }else if(c == removeFavouriteCommand){
            // setCommands' checkFavorite found the record id of this card.
            switcher.deleteFavorite(switcher.currentFavoriteRecordId);
            setCommands();
        }
    }

    /** Splits the text into lines no wider than the width, at spaces.*/
    Vector wrap(String text, int width){
        Vector result = new Vector();
        StringBuffer line = new StringBuffer();
        int start = 0;
        text = text == null ? "" : text.trim() + " ";
        for(int i = 0; i < text.length(); i++){
            char ch = text.charAt(i);
            if(ch != ' ' && ch != '\n' && ch != '\r' && ch != '\t')
                continue;
            String word = text.substring(start, i);
            start = i + 1;
            if(word.length() == 0)
                continue;
            if(line.length() > 0 && font.stringWidth(line.toString() + " " + word) > width){
                result.addElement(line.toString());
                line.setLength(0);
            }
            if(line.length() > 0)
                line.append(' ');
            line.append(word);
        }
        if(line.length() > 0)
            result.addElement(line.toString());
        return result;
    }

    /** Returns the title of the current page.*/
    String getPageTitle(){
        if(Switcher.page_ID == Switcher.CONTENTPAGE_ID)
            return (String) switcher.hashtable.get("pageTitle");
        if(Switcher.page_ID == Switcher.HELP_ID)
            return helpCommand.getLabel();
        if(Switcher.page_ID == Switcher.ABOUTPAGE_ID)
            return aboutCommand.getLabel();
        if(Switcher.pageType != 0)
            return (Switcher.pageType == 1 ? searchCommand : favouritesCommand).getLabel();
        return Switcher.appName;
    }

    protected void paint(Graphics g){
        int width = getWidth();
        int height = getHeight();
        g.setFont(font);
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        g.setColor(0x000000);
        if(Switcher.page_ID == 0){
            g.drawString(Switcher.appName, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
            return;
        }
        g.setColor(0x2050a0);
        g.fillRect(0, 0, width, lineHeight);
        g.setColor(0xffffff);
        g.drawString(getPageTitle(), width / 2, 1, Graphics.HCENTER | Graphics.TOP);
        int y = lineHeight + 2;
        if(showsText()){
            // The picture and the text scroll together, a line at a time, above the arrows.
            g.setClip(0, lineHeight, width, height - 2 * lineHeight);
            y -= topLine * lineHeight;
            if(picture != null)
                g.drawImage(picture, 5, y, Graphics.LEFT | Graphics.TOP);
            y += getPictureLines() * lineHeight;
            g.setColor(0x000000);
            for(int i = 0; i < lines.size(); i++, y += lineHeight)
                g.drawString((String) lines.elementAt(i), 4, y, Graphics.LEFT | Graphics.TOP);
            g.setClip(0, 0, width, height);
            if(arrows != null && Switcher.page_ID == Switcher.CONTENTPAGE_ID){
                g.drawImage(arrows[0], 4, height - 2, Graphics.LEFT | Graphics.BOTTOM);
                if(switcher.drawNextImageFlag)
                    g.drawImage(arrows[1], width - 4, height - 2, Graphics.RIGHT | Graphics.BOTTOM);
            }
        }else{
            Vector links = getLinks();
            // The list scrolls so that the selected link stays on the screen.
            int rows = (height - y) / lineHeight;
            int first = selectedIndex < rows ? 0 : selectedIndex - rows + 1;
            for(int i = first; links != null && i < links.size(); i++, y += lineHeight){
                if(i == selectedIndex){
                    g.setColor(0xc8d8f0);
                    g.fillRect(0, y - 1, width, lineHeight);
                }
                g.setColor(0x000000);
                g.drawString((String) links.elementAt(i), 4, y, Graphics.LEFT | Graphics.TOP);
            }
        }
        if(Switcher.errorString != null){
            Vector message = wrap(Switcher.errorString, width - 16);
            y = height - (message.size() + 1) * lineHeight;
            g.setColor(0xfff0c0);
            g.fillRect(4, y - 4, width - 8, message.size() * lineHeight + 8);
            g.setColor(0x000000);
            for(int i = 0; i < message.size(); i++, y += lineHeight)
                g.drawString((String) message.elementAt(i), 8, y, Graphics.LEFT | Graphics.TOP);
        }
    }
}
