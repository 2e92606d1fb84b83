package mobi.calrero;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.Config;

public class MobiMidlet extends MIDlet {
    private Displayable currentDisplayable=null;
    Display display = null;

    public MobiMidlet() {
        display = Display.getDisplay(this);
    }

    /**
     * Runs on first launch and after every resume. A non-null currentDisplayable, set only by
     * pauseApp, marks a resume, so the existing screen is shown again instead of being rebuilt.
     */
    public void startApp() {
    	if(currentDisplayable!=null){
    		System.out.println("currentDisplayable not null....");
    		// Sets resumeState on the screen before it becomes current again.
    		PageBrowser.screen.resumeState=1;
    		display.setCurrent(currentDisplayable);
    	}else{
    		System.out.println("currentDisplayable null....");
            // Any failure while reading the app name or the config is ignored, and the browser is
            // built regardless.
            try {
            	PageBrowser.appName=getAppProperty("MIDlet-Name");
            	Config.load();
            	Thread.sleep(50);
            } catch (Exception ex) {
            }
            PageBrowser.screenState = 0;
            PageBrowser pb=new PageBrowser(this,display);	
            // screen is static and openPage calls screen.refresh(), so it must be assigned before
            // any page is opened.
            PageBrowser.screen = new BrowserScreen(pb);
            display.setCurrent(PageBrowser.screen);        		
    	}
    }

    public void pauseApp() {
    	currentDisplayable=display.getCurrent();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
