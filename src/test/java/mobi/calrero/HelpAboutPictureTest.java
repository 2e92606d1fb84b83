/*
 * Runs Help, About and the Picture command through MidletCase. The picture test starts a second
 * Java process that serves pictures on the port of the bundle's "url" and waits until that port
 * accepts connections. It then fetches Cat's picture and stops the server. Finally it checks that
 * a fetch for Dog reports an error while the card still works.
 */
package mobi.calrero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.net.Socket;
import java.net.URI;

import mobi.calnovan.ResourceBundle;

import org.junit.Test;

/** Help and About, and a card's picture from the picture server stand-in. */
public class HelpAboutPictureTest extends MidletCase {

    @Test
    public void helpAndAboutShowTheirTextsAndBackReturns() throws Exception {
        choose("Animals");
        // Help and About call savePage first, so Back restores the index page they were opened
        // from rather than the first page.
        command("Help");
        assertEquals("Help", title());
        assertEquals(ResourceBundle.get("help.text"), text());
        command("Back");
        assertEquals("[Cat, Dog, Horse]", links().toString());
        command("About");
        assertEquals("Mobi reads the cards bundled with it, and fetches their pictures from the server.",
                text());
        command("Back");
        assertEquals(Switcher.INDEXPAGE_ID, Switcher.page_ID);
        assertEquals("[Cat, Dog, Horse]", links().toString());
    }

    /**
     * The Picture command runs run() on a new thread, so this polls every 20 ms, up to 250 times
     * (about 5 s), until a picture or an error message appears.
     */
    static void fetchPicture() throws Exception {
        command("Picture");
        for (int i = 0; i < 250 && canvas.picture == null && Switcher.errorString == null; i++)
            Thread.sleep(20);
    }

    @Test
    public void pictureIsSizedToTheScreenAndAFailedFetchLeavesTheCardUsable() throws Exception {
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/PictureServer.java", "src/main/resources/system.properties").inheritIO().start();
        try {
            int port = URI.create(ResourceBundle.get("url")).getPort();
            // Tries to connect up to 301 times, 100 ms apart, and rethrows the last failure if the
            // server never accepts.
            for (int i = 0; ; i++) {
                try {
                    new Socket("localhost", port).close();
                    break;
                } catch (java.io.IOException e) {
                    if (i == 300)
                        throw e;
                    Thread.sleep(100);
                }
            }
            choose("Animals");
            choose("Cat");
            fetchPicture();
            assertNull(Switcher.errorString);
            // The test expects the picture to be 10 pixels narrower than the screen and as tall as
            // the screen; paint draws it at x = 5.
            assertEquals(MenuCanvas.screenWidth - 10, canvas.picture.getWidth());
            assertEquals(MenuCanvas.screenHeight, canvas.picture.getHeight());
            assertEquals("Cat", title());
        } finally {
            // The server is stopped in finally, and waitFor lets the process end before the next
            // fetch, which must then fail.
            server.destroy();
            server.waitFor();
        }
        press(MenuCanvas.RIGHT);
        // customConstructor clears the picture when RIGHT moves to Dog.
        assertNull(canvas.picture);
        fetchPicture();
        // With no server, run receives a null image and sets msg.nopicture. Dog stays shown with
        // no picture, and LEFT still moves to Cat.
        assertNotNull(Switcher.errorString);
        assertNull(canvas.picture);
        assertEquals("Dog", title());
        press(MenuCanvas.LEFT);
        assertEquals("Cat", title());
    }
}
