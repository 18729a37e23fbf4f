package QDog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game's MIDlet once in MicroEmulator, headless and in this JVM, and drives
 * the current screen with keys as the phone would.
 */
public final class Phone {
    public interface Check {
        boolean holds() throws Exception;
    }

    private Phone() {
    }

    public static void start() {
        start(null);
    }

    /** Starts the phone with QDog-Server pointing at the given URL, as the JAD does. */
    public static synchronized void start(String server) {
        if (QDogMIDlet.instance != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        String jad = "";
        try {
            File file = File.createTempFile("qdog", ".jad");
            file.deleteOnExit();
            Files.write(file.toPath(), ("QDog-Server: " + server + "\n").getBytes("UTF-8"));
            jad = file.getPath();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad, "QDog.QDogMIDlet"});
        waitFor("the title screen", () -> current() instanceof DogGameCanvas);
    }

    public static Displayable current() {
        return QDogMIDlet.instance == null ? null : Display.getDisplay(QDogMIDlet.instance).getCurrent();
    }

    public static void show(Displayable screen) {
        Display.getDisplay(QDogMIDlet.instance).setCurrent(screen);
        waitFor("the screen to show", () -> current() == screen && screen.isShown());
    }

    /** Presses a key on the phone and waits until the display has handled it. */
    public static void key(int keyCode) {
        MIDletBridge.getMIDletAccess(QDogMIDlet.instance).getDisplayAccess().keyPressed(keyCode);
        settle();
    }

    /** Presses the key that the device maps to a game action such as Canvas.FIRE. */
    public static void action(int gameAction) {
        key(((Canvas) current()).getKeyCode(gameAction));
    }

    /** Fires one of a form's commands as the phone's soft key would. */
    public static void command(Displayable form, String field) throws Exception {
        java.lang.reflect.Field f = form.getClass().getDeclaredField(field);
        f.setAccessible(true);
        MIDletBridge.getMIDletAccess(QDogMIDlet.instance).getDisplayAccess().commandAction((Command) f.get(form), form);
        settle();
    }

    /** Waits until the events queued so far have been handled. */
    public static void settle() {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(QDogMIDlet.instance).callSerially(done::countDown);
        try {
            if (!done.await(20, TimeUnit.SECONDS)) {
                throw new AssertionError("the event queue did not drain");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads a field of a screen, private or not, for what the screen shows. */
    public static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        while (true) {
            try {
                java.lang.reflect.Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner instanceof Class ? null : owner);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }

    /** Picks an item of the title menu. */
    public static void titleItem(DogGameCanvas title, int item) throws Exception {
        while (((Integer) field(title, "selectedItem")).intValue() != item) {
            action(Canvas.DOWN);
        }
        action(Canvas.FIRE);
    }

    /** Picks an item of the map, reached from the title as the player does. */
    public static void mapItem(int item) throws Exception {
        if (!(current() instanceof MainMenuCanvas)) {
            DogGameCanvas title = (DogGameCanvas) DogGameCanvas.getInstance(0);
            show(title);
            titleItem(title, 1);
        }
        waitFor("the map to take keys", () -> current() instanceof MainMenuCanvas && BaseGameCanvas.selectionEnabled);
        while (((Integer) field(MainMenuCanvas.class, "selectedIndex")).intValue() != item) {
            action(Canvas.UP);
        }
        action(Canvas.FIRE);
    }

    public static void waitFor(String what, Check check) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                if (check.holds()) {
                    return;
                }
            } catch (Exception e) {
                // not yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; current: " + current());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
