/*
 * Starts the application by showing a MenuCanvas built around a new Switcher, after reading the
 * application name and creating the ResourceBundle; when resumed after pauseApp, it shows the
 * screen saved then instead. Control passes to Switcher through its static fields mCanvas, appName
 * and page_ID.
 */
package mobi.calrero;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import mobi.calnovan.ResourceBundle;

/**This is MidLet
 */
public class MobiMidlet extends MIDlet {
	
      /**
       * Null until pauseApp runs, so startApp uses it to tell a first start from a resume.
       */
      Displayable currentDisplayable=null;
      Display display;
      private boolean flag=false;
      public MobiMidlet(){
    	  display = Display.getDisplay(this);
      }
    /** starts the application.
     */
    public void startApp() {
        if(currentDisplayable!=null){
        	System.out.println("currentDisplayable not null....");
        	// Relies on mCanvas having been set by showMenuCanvas on the first start.
        	Switcher.mCanvas.switchForShowLinks=1;
        	display.setCurrent(currentDisplayable);
        }else{
        		System.out.println("currentDisplayable null....");
        		try{	
        			Switcher.appName = getAppProperty("MIDlet-Name");
        			ResourceBundle.create(); 
        			Thread.sleep(50);
        		}catch (Exception e) {
					
				}
        	showMenuCanvas(); 
        }
    }
    
 
    /**Creates and sets the  MenuCanvas  for Current Display. 
     */
    private void showMenuCanvas(){
        Switcher.page_ID=0;
        Switcher s=new Switcher(this,display);
        Switcher.mCanvas = new MenuCanvas(s);
        display.setCurrent(Switcher.mCanvas);
    }
    
 /**sets  currentDisplayable to current Display . 
	*/
    public void pauseApp() {
    	currentDisplayable = display.getCurrent();
    }

    /**destroy the midlet and notifyDestroyed.
    	 */
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

}
