/*
 * Drives the game's online menus on the emulated phone against the local test server that
 * OnlineBase starts, then checks both the phone's record store and the server's state. The helpers
 * work in a fixed order: screen() waits for a DogGameCanvas mode, choose() moves the cursor to an
 * item and fires it, and fill() types into a PetForm and fires its primary command. Each test
 * first signs in with account(). The server is rebuilt from the data file before every test, so
 * gems, mail and request counts never carry over between tests.
 */
package QDog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Gifts, retrieving a dog, mail and the upload's trial refusal, against the stand-in. */
public class OnlineTest extends OnlineBase {
    /**
     * Reads the private subState by reflection. Inside Phone.waitFor, an exception from this read
     * counts as "not yet" rather than as a failure.
     */
    static int subState(DogGameCanvas screen) throws Exception {
        return ((Integer) Phone.field(screen, "subState")).intValue();
    }

    /**
     * Presses DOWN one settled key at a time until selectedItem matches, then FIRE. There is no
     * step limit, so an item the menu never selects keeps this loop running.
     */
    static void choose(DogGameCanvas screen, int item) throws Exception {
        while (((Integer) Phone.field(screen, "selectedItem")).intValue() != item) {
            Phone.action(Canvas.DOWN);
        }
        Phone.action(Canvas.FIRE);
    }

    /**
     * screenMode is static, so this waits up to 20 seconds for both the right canvas and the mode.
     */
    static DogGameCanvas screen(int mode) {
        Phone.waitFor("mode " + mode, () -> Phone.current() instanceof DogGameCanvas && DogGameCanvas.screenMode == mode);
        return (DogGameCanvas) Phone.current();
    }

    /** Picks an item of the sync menu (map item 4). */
    static void sync(int item) throws Exception {
        // Map item 4 opens the sync menu, which is screen mode 2; screen(2) waits for it before
        // the item is chosen.
        Phone.mapItem(4);
        choose(screen(2), item);
    }

    /**
     * The tests pass the other account's id as input, and the gem count, password or mail text as
     * detail.
     */
    static PetForm fill(String input, String detail) throws Exception {
        Phone.waitFor("a form", () -> Phone.current() instanceof PetForm);
        PetForm form = (PetForm) Phone.current();
        ((TextField) Phone.field(form, "inputField")).setString(input);
        ((TextField) Phone.field(form, "detailField")).setString(detail);
        Phone.command(form, "primaryCommand");
        return form;
    }

    static void giveGreen(String count) throws Exception {
        // Map item 2 opens the goods screen, mode 10. The two DOWN/FIRE pairs reach the green
        // gem's gift form; the test checks this through record 20 and the server's gems[1], which
        // is green.
        Phone.mapItem(2);
        DogGameCanvas goods = screen(10);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        fill("1002", count);
        // Waits for the goods screen again before backing out, so the gift reply has been handled.
        screen(10);
        Phone.key(-7);
    }

    @Test
    public void givingGemsLowersTheChosenGemAndRefusesTooMany() throws Exception {
        account("1001", "secret", 501);
        // Records 19 and 20 hold 4 and 5 gems before any gift.
        HighScoreStore.saveScore(19, 4, "Goods1");
        HighScoreStore.saveScore(20, 5, "Goods2");
        giveGreen("3");
        // Giving 3 green gems lowers record 20 from 5 to 2, leaves record 19 at 4, and adds 3 to
        // account 1002's green count on the server.
        assertEquals(2, HighScoreStore.getScore(20));
        assertEquals(4, HighScoreStore.getScore(19));
        assertEquals(3, server.gems("1002")[1]);
        // Asking to give 9 while holding 2 is refused by the server (count > held), so neither
        // side changes.
        giveGreen("9");
        assertEquals(2, HighScoreStore.getScore(20));
        assertEquals(3, server.gems("1002")[1]);
    }

    @Test
    public void retrievingADogListsTheAccountsDogsAndStoresThePickedOne() throws Exception {
        account("1001", "secret", 501);
        sync(2);
        // With the wrong password the server answers "~". The phone returns to the sync menu and
        // keeps the signed-in user 1001 in record 17.
        fill("1002", "nope");
        screen(2);
        assertEquals("1001", HighScoreStore.getName(17));
        choose(screen(2), 2);
        fill("1002", "pass2");
        DogGameCanvas list = screen(7);
        // Account 1002 has two dogs in the seed data, and the list shows both in file order.
        assertEquals(2, Phone.field(list, "dogListCount"));
        assertEquals("\u5c0f\u767d", ((DogRecord) DogGameCanvas.dogList.elementAt(0)).name);
        // Picks the second dog; subState 1 follows once it has been stored.
        choose(list, 1);
        assertEquals(1, subState(list));
        int[] slots = {13, 14, 15, 16, 39, 40, 41, 42, 8, 10, 11, 26, 37, 38};
        // The expected numbers are the second dog's seed values, including id 503 in record 38;
        // record 36 takes its name.
        int[] lucky = {22, 18, 16, 12, 220, 170, 130, 110, 0, 1, 1, 50, 0, 503};
        for (int i = 0; i < slots.length; i++) {
            assertEquals("record " + slots[i], lucky[i], HighScoreStore.getScore(slots[i]));
        }
        assertEquals("Lucky", HighScoreStore.getName(36));
        // Retrieving a dog also switches the stored sign-in to that account.
        assertEquals("1002", HighScoreStore.getName(17));
        assertEquals("pass2", HighScoreStore.getName(18));
        Phone.key(-7);
    }

    static DogGameCanvas mailbox() throws Exception {
        sync(1);
        DogGameCanvas mail = screen(6);
        // subState 1 is the mail menu, reached only after the inbox request has been answered.
        Phone.waitFor("the mail menu", () -> subState(mail) == 1);
        return mail;
    }

    /** The mail is sent while the display is busy: the result alert still leads to the mailbox. */
    @Test
    public void mailReachesTheInboxOpensAndIsDeleted() throws Exception {
        account("1001", "secret", 501);
        DogGameCanvas mail = mailbox();
        choose(mail, 1);
        Phone.waitFor("a form", () -> Phone.current() instanceof PetForm);
        // Queues a one-second sleep on the event thread, so the display is still busy when the
        // form is sent.
        Display.getDisplay(QDogMIDlet.instance).callSerially(() -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        fill("1002", "\u4f60\u597d Rex");
        Phone.waitFor("the mailbox", () -> Phone.current() == mail);
        // The server keeps one mail for 1002 after the send.
        assertEquals(1, server.mailIds("1002").size());
        Phone.key(-7);
        Phone.key(-7);

        // Signs in as the recipient to read the mail.
        account("1002", "pass2", 502);
        DogGameCanvas inbox = mailbox();
        assertEquals(1, Phone.field(inbox, "mailCount"));
        choose(inbox, 0);
        assertEquals(2, subState(inbox));
        // mailContents[0] holds the sender's id.
        assertEquals("1001", ((StringBuffer[]) Phone.field(inbox, "mailContents"))[0].toString());
        Phone.action(Canvas.FIRE);
        Phone.waitFor("the mail", () -> Phone.current() instanceof Alert);
        assertEquals("\u4f60\u597d Rex", ((Alert) Phone.current()).getString());
        // The Alert replaced the mailbox, so the mailbox is shown again before continuing.
        Phone.show(inbox);
        Phone.key(-7);
        choose(inbox, 2);
        assertEquals(5, subState(inbox));
        Phone.action(Canvas.FIRE);
        // The mail count drops to 0 on the phone before anything reaches the server; the next FIRE
        // sends the delete, and subState 7 follows the server's reply.
        assertEquals(0, Phone.field(inbox, "mailCount"));
        Phone.action(Canvas.FIRE);
        Phone.waitFor("deleted", () -> subState(inbox) == 7);
        assertTrue(server.mailIds("1002").isEmpty());
        Phone.key(-7);
        Phone.key(-7);
        Phone.key(-7);
    }

    @Test
    public void anEmptyInboxAndADeadServer() throws Exception {
        account("1003", "pass3", 504);
        DogGameCanvas mail = mailbox();
        choose(mail, 0);
        // Account 1003 has no mail, so opening the inbox gives subState 3.
        assertEquals(3, subState(mail));
        Phone.key(-7);
        Phone.key(-7);
        Phone.key(-7);

        // With the server stopped, the mail request fails and the screen reaches subState 4.
        server.stop();
        sync(1);
        DogGameCanvas dead = screen(6);
        Phone.waitFor("the connection error", () -> subState(dead) == 4);
        Phone.key(-7);
        // Back leaves subState at 4, and screen(2) then waits for the sync menu's mode.
        assertEquals(4, subState(dead));
        screen(2);
        Phone.key(-7);
    }

    @Test
    public void uploadingScoresKeepsTheTrialRefusalAndSendsNothing() throws Exception {
        account("1001", "secret", 501);
        // Counts the requests so far, to show that the upload sends none.
        int before = server.requests();
        sync(0);
        DogGameCanvas upload = screen(2);
        // subState 3 is shown first and then returns to 0 by itself, with no key pressed.
        Phone.waitFor("the trial refusal", () -> subState(upload) == 3);
        Phone.waitFor("the sync menu", () -> subState(upload) == 0);
        assertEquals(before, server.requests());
        Phone.key(-7);
    }
}
