/*
 * Drives the breeding screen as a player would. breeding() opens map item 5 and waits for a
 * nonzero screenState, pick() moves the cursor to a row and fires, and apply() sends a target
 * account number through the apply form. Each test seeds one or two accounts with account() and
 * reads the screen's state and text fields by reflection. The tests check how an application shows
 * on both sides, what agreeing, cancelling and rejecting leave behind, the puppy records written
 * on adoption, and the screens shown on a refused reply or with the server stopped.
 */
package QDog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Breeding (map item 5) against the game-server stand-in, with accounts seeded in the records. */
public class BreedTest extends OnlineBase {
    /**
     * The tests use screenState 1 for the breeding menu and 2 for the failure text, and they also
     * check 6 and 9.
     */
    static int state(DogCareCanvas care) throws Exception {
        return ((Integer) Phone.field(care, "screenState")).intValue();
    }

    /** Opens the breeding screen from the map and waits for the status. */
    static DogCareCanvas breeding() throws Exception {
        // State 0 counts as not yet set, so the wait below ends once the screen has handled its
        // first reply.
        Phone.mapItem(5);
        Phone.waitFor("the breeding screen", () -> Phone.current() instanceof DogCareCanvas && state((DogCareCanvas) Phone.current()) != 0);
        return (DogCareCanvas) Phone.current();
    }

    static String field(DogCareCanvas care, int index) throws Exception {
        // As the tests read it, field 1 holds the number this account applied to and field 2 the
        // number of an account that applied to it.
        return ((StringBuffer[]) Phone.field(care, "fields"))[index].toString();
    }

    /** Picks a row of the breeding menu and waits for the request to end back on the map. */
    static void pick(DogCareCanvas care, int row) throws Exception {
        // The cursor moves one row per DOWN and stops only on an exact match, so row must be one
        // the menu offers.
        while (((Integer) Phone.field(care, "cursor")).intValue() != row) {
            Phone.action(Canvas.DOWN);
        }
        Phone.action(Canvas.FIRE);
    }

    /**
     * Applies from the breeding menu through row 0 and returns once the map is current again,
     * which the tests take as the request having ended.
     */
    static void apply(String target) throws Exception {
        DogCareCanvas care = breeding();
        assertEquals(1, state(care));
        pick(care, 0);
        Phone.waitFor("the apply form", () -> Phone.current() instanceof PetForm);
        PetForm form = (PetForm) Phone.current();
        ((TextField) Phone.field(form, "inputField")).setString(target);
        Phone.command(form, "primaryCommand");
        Phone.waitFor("the map", () -> Phone.current() instanceof MainMenuCanvas);
    }

    @Test
    public void applyingReachesTheOtherAccountWhichAgreesAndAdoptsThePuppy() throws Exception {
        account("1001", "secret", 501);
        DogCareCanvas care = breeding();
        assertEquals(1, state(care));
        // With nothing pending, the menu offers a single row, the apply entry.
        assertEquals(1, Phone.field(care, "optionCount"));
        pick(care, 0);
        Phone.waitFor("the apply form", () -> Phone.current() instanceof PetForm);
        // Sending an empty number keeps the form current, and going back leaves field 1 empty, so
        // nothing was applied.
        PetForm empty = (PetForm) Phone.current();
        Phone.command(empty, "primaryCommand");
        assertSame(empty, Phone.current());
        Phone.command(empty, "backCommand");
        assertEquals("", field(breeding(), 1));

        apply("502");
        assertEquals("502", field(breeding(), 1));

        // As account 502, field 2 names the applicant 501 and the menu grows to three rows; row 1
        // agrees.
        account("1002", "pass2", 502);
        care = breeding();
        assertEquals("501", field(care, 2));
        assertEquals(3, Phone.field(care, "optionCount"));
        pick(care, 1);
        Phone.waitFor("the map", () -> Phone.current() instanceof MainMenuCanvas);

        care = breeding();
        // After agreeing, the screen opens in state 6, and FIRE adopts the puppy and returns to
        // the map.
        assertEquals(6, state(care));
        Phone.action(Canvas.FIRE);
        Phone.waitFor("the map", () -> Phone.current() instanceof MainMenuCanvas);
        // The adopted puppy's stats land in records 13 to 16 and 39 to 42, and records 36, 38, 8,
        // 12, 26 and 30 are zeroed, with the name in 36 emptied.
        int[] slots = {13, 14, 15, 16, 39, 40, 41, 42, 36, 38, 8, 12, 26, 30};
        int[] puppy = {19, 15, 14, 11, 190, 150, 140, 110, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < slots.length; i++) {
            assertEquals("record " + slots[i], puppy[i], HighScoreStore.getScore(slots[i]));
        }
        assertEquals("", HighScoreStore.getName(36));
    }

    @Test
    public void cancellingAndRejectingClearTheApplication() throws Exception {
        account("1001", "secret", 501);
        apply("503");
        DogCareCanvas care = breeding();
        assertEquals("503", field(care, 1));
        // Row 1, seen by the applicant, cancels, which empties field 1.
        pick(care, 1);
        Phone.waitFor("the map", () -> Phone.current() instanceof MainMenuCanvas);
        assertEquals("", field(breeding(), 1));

        apply("503");
        account("1002", "pass2", 503);
        care = breeding();
        assertEquals("501", field(care, 2));
        // Row 2, seen by the target, rejects it. This clears field 2 for 503 and, after switching
        // back, field 1 for 501.
        pick(care, 2);
        Phone.waitFor("the map", () -> Phone.current() instanceof MainMenuCanvas);
        assertEquals("", field(breeding(), 2));
        account("1001", "secret", 501);
        assertEquals("", field(breeding(), 1));
    }

    @Test
    public void refusedRepliesShowTheFailureOrTheTooYoungText() throws Exception {
        account("1001", "secret", 501);
        apply("503");
        DogCareCanvas care = breeding();
        // A wrong password in record 18 makes the reply fail: state 2 shows, then the menu returns
        // with the application still listed.
        HighScoreStore.saveScore(18, 0, "wrong");
        pick(care, 1);
        Phone.waitFor("the failure", () -> state(care) == 2);
        Phone.waitFor("the menu again", () -> state(care) == 1);
        assertEquals("503", field(care, 1));

        // With skill0 at 0 and the right password, the screen opens in state 9. Key -7 leaves it.
        HighScoreStore.saveScore(8, 0, "skill0");
        HighScoreStore.saveScore(18, 0, "secret");
        assertEquals(9, state(breeding()));
        Phone.key(-7);

        HighScoreStore.saveScore(8, 1, "skill0");
        // With skill0 at 1 but the server stopped, the screen falls back to the failure state 2.
        server.stop();
        assertEquals(2, state(breeding()));
        Phone.key(-7);
    }
}
