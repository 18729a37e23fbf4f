package QDog;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The title menu's exit ends the MIDlet; the phone, and so the test JVM, stays up. */
public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.start();
        for (int i = 0; i < 5; i++) {
            Phone.action(Canvas.DOWN);
        }
        Canvas title = (Canvas) Phone.current();
        MIDletBridge.getMIDletAccess(QDogMIDlet.instance).getDisplayAccess().keyPressed(title.getKeyCode(Canvas.FIRE));
        Phone.waitFor("the MIDlet to end", () -> QDogMIDlet.instance == null);
        assertEquals(Player.CLOSED, QDogMIDlet.player.getState());
    }
}
