/*
 * Serves as the application entry point. The constructor loads the shared arrow images, then seeds
 * the record store with default stats and zeroed mode scores when the stored markers differ from
 * dogType or gameType, and finally shows the first canvas. The single static player is replaced on
 * each playMidi call. openResource exchanges a POST with the configured server, and openLoginPage
 * hands a login URL to the platform.
 */
package QDog;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class QDogMIDlet extends MIDlet {

    /**
     * Starts true, so the seeding block runs once per constructed MIDlet.
     */
    private boolean initialized = true;
    public static Image menuArrowImage;
    public static Image downArrowImage;

    public static QDogMIDlet instance;
    /**
     * dogType and gameType act as markers stored at entries 0x19 and 0x2b; a mismatch resets the
     * related entries.
     */
    public static int dogType = 3;
    public static int gameType = 7;
    public static Player player;
    public static boolean musicEnabled = true;

    public QDogMIDlet() {
        instance = this;
        try {
            menuArrowImage = Image.createImage("/images/ui/menuarrow.png");
            downArrowImage = Image.createImage("/images/ui/downarrow.png");
        } catch (Exception e) {
        }

        if (initialized) {
            initialized = false;
            // When entry 0x19 does not hold 3, the dog is reset to base stats str 20, val 15, dex
            // 15, itl 10 with caps 200, 150, 150, 100, and all skill and exp entries are zeroed.
            if (HighScoreStore.getScore(0x19) != dogType) {
                HighScoreStore.saveScore(0x19, dogType, "dogtype");
                HighScoreStore.saveScore(0xd, 20, "str");
                HighScoreStore.saveScore(0xe, 15, "val");
                HighScoreStore.saveScore(0xf, 15, "dex");
                HighScoreStore.saveScore(0x10, 10, "itl");

                HighScoreStore.saveScore(0x24, 0, "");
                HighScoreStore.saveScore(0x25, 0, "dogsex");
                HighScoreStore.saveScore(0x26, 0, "dogid");
                HighScoreStore.saveScore(0x8, 0, "skill0");
                HighScoreStore.saveScore(0x9, 0, "skill1");
                HighScoreStore.saveScore(0xa, 0, "skill2");
                HighScoreStore.saveScore(0xb, 0, "skill3");
                HighScoreStore.saveScore(0xc, 0, "skill4");
                HighScoreStore.saveScore(0x1a, 0, "exp0");
                HighScoreStore.saveScore(0x1b, 0, "exp1");
                HighScoreStore.saveScore(0x1c, 0, "exp2");
                HighScoreStore.saveScore(0x1d, 0, "exp3");
                HighScoreStore.saveScore(0x1e, 0, "exp4");
                HighScoreStore.saveScore(0x27, 200, "maxstr");
                HighScoreStore.saveScore(0x28, 150, "maxval");
                HighScoreStore.saveScore(0x29, 150, "maxdex");
                HighScoreStore.saveScore(0x2a, 100, "maxitl");
            }

            // Entries 0 to 5 are the per-mode scores, indexed the same way as the menu's gameIndex
            // 0 to 5.
            if (HighScoreStore.getScore(0x2b) != gameType) {
                HighScoreStore.saveScore(0x2b, gameType, "gametype");
                HighScoreStore.saveScore(0, 0, "jumes");
                HighScoreStore.saveScore(1, 0, "Element");
                HighScoreStore.saveScore(2, 0, "DogDive");
                HighScoreStore.saveScore(3, 0, "Naruto");
                HighScoreStore.saveScore(4, 0, "Nineword");
                HighScoreStore.saveScore(5, 0, "Mixed");
            }
            Display.getDisplay(instance).setCurrent(DogGameCanvas.getInstance(0));
        }
    }

    /**
     * With music off, it returns before touching the current player, which keeps playing.
     * Otherwise the old player is closed before the new one is created, and a loop count of -1
     * repeats forever. All errors are swallowed.
     */
    public final void playMidi(String resource, boolean loop) {
        try {
            if (!musicEnabled) {
                return;
            }
            InputStream input = getClass().getResourceAsStream(resource);
            if (player != null) {
                player.close();
            }
            player = Manager.createPlayer(input, "audio/midi");
            if (loop) {
                player.setLoopCount(-1);
            }
            player.start();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public final void startApp() {
    }

    public final void pauseApp() {
    }

    /**
     * player may still be null; the catch absorbs that.
     */
    public final void destroyApp(boolean unconditional) {
        try {
            player.close();
        } catch (Exception e) {
        }
    }

    /**
     * Order matters: resources are released before notifyDestroyed. Afterwards instance is null,
     * so later calls through it fail.
     */
    public static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    /**
     * POSTs the request text that the caller built, UTF-8, to the URL in the application property
     * QDog-Server and returns the reply. The caller closes the stream; the connection stays open
     * under it, since closing it here would cut the reply off.
     */
    public static InputStream openResource(String request) throws Exception {
        // Connector.open sits outside the try; if it fails there is no connection to close.
        HttpConnection connection = (HttpConnection) Connector.open(instance.getAppProperty("QDog-Server"));
        try {
            byte[] body = request.getBytes("UTF-8");
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Content-Length counts UTF-8 bytes, not characters: "a=é" is 3 characters but 4
            // bytes.
            connection.setRequestProperty("Content-Length", String.valueOf(body.length));
            OutputStream output = connection.openOutputStream();
            output.write(body);
            output.close();
            return connection.openInputStream();
        } catch (Exception e) {
            connection.close();
            throw e;
        }
    }

    /**
     * Entries 17 and 0x12 are read as strings and appended to the query unencoded.
     */
    public final void openLoginPage() {
        String username = HighScoreStore.getName(17);
        String password = HighScoreStore.getName(0x12);
        String url = "http://wap.petgame.example/default.aspx?moUser=" + username + "&moPwd=" + password;
        try {
            // In MIDP, platformRequest returns true when the MIDlet must exit before the request
            // is handled; here the result is only printed.
            boolean platformsuccess = platformRequest(url);
            System.out.println(platformsuccess);
        } catch (ConnectionNotFoundException ex) {
            ex.printStackTrace();
        }
    }
}
