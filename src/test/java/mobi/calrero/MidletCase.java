package mobi.calrero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator once per test JVM and drives it by keys and commands. */
public abstract class MidletCase {

    static MenuCanvas canvas;

    @BeforeClass
    public static void startMidlet() throws Exception {
        if (Switcher.mCanvas == null) {
            // The suite's MIDlet-Name, which the jar's manifest gives when the suite is run whole.
            File jad = File.createTempFile("mobi", ".jad");
            jad.deleteOnExit();
            FileWriter out = new FileWriter(jad);
            out.write("MIDlet-Name: Mobi\n");
            out.close();
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "mobi.calrero.MobiMidlet", "--propertiesjad", jad.getPath()});
        }
        for (int i = 0; i < 200 && Switcher.page_ID != Switcher.FIRSTSTATICPAGE_ID; i++)
            Thread.sleep(50);
        canvas = Switcher.mCanvas;
        assertEquals(Switcher.FIRSTSTATICPAGE_ID, Switcher.page_ID);
        // The device calls showNotify, which starts the first load, before it makes the canvas current.
        shown(MenuCanvas.class);
    }

    static Display display() {
        return Display.getDisplay(canvas.switcher.pearson);
    }

    /** Waits until the display shows a screen of the type, as setCurrent takes effect later. */
    static Displayable shown(Class type) throws Exception {
        for (int i = 0; i < 500 && !type.isInstance(display().getCurrent()); i++)
            Thread.sleep(20);
        assertTrue(type.isInstance(display().getCurrent()));
        return display().getCurrent();
    }

    interface Action {
        void run() throws Exception;
    }

    /** Runs the action on the event thread, where the device delivers keys, commands and paints. */
    static void onEventThread(final Action action) throws Exception {
        final Throwable[] error = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        display().callSerially(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                error[0] = t;
            }
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        if (error[0] instanceof Error)
            throw (Error) error[0];
        if (error[0] != null)
            throw (Exception) error[0];
    }

    static void press(int gameAction) throws Exception {
        onEventThread(() -> canvas.keyPressed(canvas.getKeyCode(gameAction)));
    }

    static Vector links() {
        return canvas.getLinks();
    }

    /** The text of the page shown, as its wrapped lines joined. */
    static String text() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < canvas.lines.size(); i++)
            sb.append(i > 0 ? " " : "").append(canvas.lines.elementAt(i));
        return sb.toString();
    }

    /** Chooses the link with the given name on the list shown. */
    static void choose(String name) throws Exception {
        Vector links = links();
        assertTrue(name + " in " + links, links.contains(name));
        while (canvas.selectedIndex != links.indexOf(name))
            press(canvas.selectedIndex < links.indexOf(name) ? MenuCanvas.DOWN : MenuCanvas.UP);
        press(MenuCanvas.FIRE);
    }

    /** Returns the command with the label on the screen shown, or null. */
    static Command findCommand(String label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector list = (Vector) commands.invoke(display().getCurrent());
        for (int i = 0; i < list.size(); i++)
            if (((Command) list.elementAt(i)).getLabel().equals(label))
                return (Command) list.elementAt(i);
        return null;
    }

    /** Runs the command with the label on the screen shown, as its soft key does. */
    static void command(String label) throws Exception {
        Displayable current = display().getCurrent();
        Command c = findCommand(label);
        assertTrue("no command " + label + " on " + current, c != null);
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        onEventThread(() -> ((CommandListener) listener.invoke(current)).commandAction(c, current));
    }

    /** Paints the canvas on the event thread, as the device does, and returns the page title it draws. */
    static String title() throws Exception {
        onEventThread(() -> canvas.paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics()));
        return canvas.getPageTitle();
    }

    /** Before each test, goes back to the first page. */
    @Before
    public void home() throws Exception {
        for (int i = 0; i < 5 && Switcher.page_ID != Switcher.FIRSTSTATICPAGE_ID; i++)
            command("Back");
        assertEquals(Switcher.FIRSTSTATICPAGE_ID, Switcher.page_ID);
    }
}
