/*
 * Checks map jobs behind the account gate, with account 1001 seeded before the tests. One test
 * spends a gem from the gem screen and checks the strength record and the gem count in the store
 * and on screen. The other names the dog through the form, then renames it. It checks the name and
 * sex records and that a name with a space is refused.
 */
package QDog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** The map's jobs behind the trial gate, with an account seeded in records 17 and 18. */
public class GateTest {
    @BeforeClass
    public static void seedAccount() {
        Phone.start();
        HighScoreStore.saveScore(17, 0, "1001");
        HighScoreStore.saveScore(18, 0, "secret");
    }

    /**
     * Waits for a PetForm whose mode field matches. Mode 3 is the naming form and mode 5 the
     * renaming form.
     */
    private static PetForm form(int mode) throws Exception {
        Phone.waitFor("form mode " + mode, () -> Phone.current() instanceof PetForm && ((Integer) Phone.field(Phone.current(), "mode")).intValue() == mode);
        return (PetForm) Phone.current();
    }

    private static void type(PetForm form, String text) throws Exception {
        ((TextField) Phone.field(form, "inputField")).setString(text);
    }

    @Test
    public void usingAGemRaisesItsStatAndLowersTheCount() throws Exception {
        // Record 19 holds 3 of the first gem, so each use can be counted down.
        HighScoreStore.saveScore(19, 3, "Goods1");
        int strength = HighScoreStore.getScore(13);
        Phone.mapItem(2);
        Phone.waitFor("the gems", () -> DogGameCanvas.screenMode == 10 && Phone.current() instanceof DogGameCanvas);
        DogGameCanvas gems = (DogGameCanvas) Phone.current();
        // The first FIRE opens subState 1 for the chosen gem, and the second uses it.
        Phone.action(Canvas.FIRE);
        assertEquals(1, Phone.field(gems, "subState"));
        Phone.action(Canvas.FIRE);
        // One gem adds 10 to the strength record 13 and takes the count from 3 to 2.
        assertEquals(strength + 10, HighScoreStore.getScore(13));
        assertEquals(2, HighScoreStore.getScore(19));
        assertEquals(2, ((int[]) Phone.field(gems, "gemCounts"))[0]);
        Phone.key(-7);
    }

    @Test
    public void namingAndRenamingTheDog() throws Exception {
        // Record 36 at 0 with an empty name makes map item 4 open the naming form.
        HighScoreStore.saveScore(36, 0, "");
        Phone.mapItem(4);
        PetForm naming = form(3);
        // Sending before typing a name keeps the form current.
        Phone.command(naming, "primaryCommand");
        assertSame(naming, Phone.current());
        type(naming, "Rex");
        ((ChoiceGroup) Phone.field(naming, "sexChoice")).setSelectedIndex(1, true);
        Phone.command(naming, "primaryCommand");
        Phone.waitFor("the sync menu", () -> Phone.current() instanceof DogGameCanvas && DogGameCanvas.screenMode == 2);
        // Naming sets record 36 to 1 with the name, and sex index 1 is stored as 1 in record 37.
        assertEquals(1, HighScoreStore.getScore(36));
        assertEquals("Rex", HighScoreStore.getName(36));
        assertEquals(1, HighScoreStore.getScore(37));

        // Three DOWN actions reach the rename entry of the sync menu.
        for (int i = 0; i < 3; i++) {
            Phone.action(Canvas.DOWN);
        }
        Phone.action(Canvas.FIRE);
        PetForm rename = form(5);
        type(rename, "a b");
        Phone.command(rename, "primaryCommand");
        // A name with a space is refused: the input field is replaced by a message and record 36
        // keeps "Rex".
        assertEquals("\u540d\u5b57\u4e0d\u80fd\u542b\u6709\u65e0\u6548\u7b26\u53f7", ((TextField) Phone.field(rename, "inputField")).getString());
        assertEquals("Rex", HighScoreStore.getName(36));
        type(rename, "\u5c0f\u767d");
        Phone.command(rename, "primaryCommand");
        Phone.waitFor("the sync menu", () -> Phone.current() instanceof DogGameCanvas);
        assertEquals("\u5c0f\u767d", HighScoreStore.getName(36));
        Phone.key(-7);
    }
}
