/*
 * Checks that the Exit soft key ends the MIDlet, after which the emulator no longer reports it as
 * the current MIDlet.
 */
package mobi.calrero;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends MidletCase {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        assertSame(canvas.switcher.pearson, MIDletBridge.getCurrentMIDlet());
        command("Exit");
        assertNotSame(canvas.switcher.pearson, MIDletBridge.getCurrentMIDlet());
    }
}
