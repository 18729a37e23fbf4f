/*
 * Walks the title menu, the mini-game menu and the map without an account, on a phone launched
 * once for the class. It checks the stat records seeded on first launch, each title item, browsing
 * a mode and opening its ranking, and the map's items. Map items 2, 4 and 5 lead to the activation
 * screen, where both entries end in subState 3.
 */
package QDog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The title menu, the mini-game menu and the map, without an account. */
public class MenuTest {
    @BeforeClass
    public static void launch() {
        Phone.start();
    }

    /**
     * A fresh DogGameCanvas in mode 0 is shown so that each title item is tried from the top of
     * the title menu.
     */
    private static DogGameCanvas title() {
        DogGameCanvas title = new DogGameCanvas(0);
        Phone.show(title);
        return title;
    }

    @Test
    public void launchShowsTheTitleAndSeedsTheFirstRunRecords() {
        assertTrue(Phone.current() instanceof DogGameCanvas);
        assertEquals(0, DogGameCanvas.screenMode);
        // First launch seeds 20, 15, 15 and 10 in records 13 to 16 and ten times those values in
        // records 39 to 42.
        int[] stats = {20, 15, 15, 10, 200, 150, 150, 100};
        int[] slots = {13, 14, 15, 16, 39, 40, 41, 42};
        for (int i = 0; i < slots.length; i++) {
            assertEquals("record " + slots[i], stats[i], HighScoreStore.getScore(slots[i]));
        }
    }

    @Test
    public void titleMenuStartsTogglesSoundAndShowsHelp() throws Exception {
        Phone.titleItem(title(), 0);
        Phone.waitFor("the mini-game menu", () -> Phone.current() == ModeSelectCanvas.getInstance());

        DogGameCanvas title = title();
        // Title item 2 flips musicEnabled, and one FIRE on the still-current title flips it back.
        boolean music = QDogMIDlet.musicEnabled;
        Phone.titleItem(title, 2);
        assertEquals(!music, QDogMIDlet.musicEnabled);
        Phone.action(Canvas.FIRE);
        assertEquals(music, QDogMIDlet.musicEnabled);

        // Items 3 and 4 open help form mode 4 with option 6 and 7, and back returns to the title
        // in mode 0.
        for (int item = 3; item <= 4; item++) {
            Phone.titleItem(title(), item);
            Phone.waitFor("the help form", () -> Phone.current() instanceof PetForm);
            PetForm help = (PetForm) Phone.current();
            assertEquals(4, Phone.field(help, "mode"));
            assertEquals(item + 3, Phone.field(help, "option"));
            Phone.command(help, "backCommand");
            Phone.waitFor("the title", () -> Phone.current() instanceof DogGameCanvas && DogGameCanvas.screenMode == 0);
        }
    }

    @Test
    public void miniGameMenuBrowsesAndRankingKeepsTheTrialRefusal() throws Exception {
        // Stores best 7 for mode 3 so the menu and the ranking have a score to show.
        HighScoreStore.saveScore(3, 7, "Naruto");
        // With no game to go back to, the menu opens without 返回游戏.
        ModeSelectCanvas menu = (ModeSelectCanvas) ModeSelectCanvas.getInstance();
        menu.setPreviousScreen(null);
        Phone.waitFor("the mini-game menu", () -> Phone.current() == menu && menu.isShown());
        assertEquals(Boolean.FALSE, Phone.field(menu, "resumeAvailable"));
        for (int i = 0; i < 3; i++) {
            Phone.action(Canvas.DOWN);
        }
        // Three DOWN actions and FIRE choose mode 3 and load its best into ModeSelectCanvas.score.
        Phone.action(Canvas.FIRE);
        assertEquals(3, ModeSelectCanvas.selectedMode);
        assertEquals(7, ModeSelectCanvas.score);
        // The row below opens the ranking in screenMode 4, which sits in subState 3 and still
        // shows the local best 7.
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        Phone.waitFor("the ranking", () -> Phone.current() instanceof DogGameCanvas && DogGameCanvas.screenMode == 4);
        DogGameCanvas ranking = (DogGameCanvas) Phone.current();
        assertEquals(3, Phone.field(ranking, "subState"));
        assertEquals(7, Phone.field(ranking, "localBestScore"));
        Phone.key(-7);
        Phone.waitFor("the mini-game menu", () -> Phone.current() == ModeSelectCanvas.getInstance());
        Phone.key(-7);
    }

    @Test
    public void mapOpensGamesRecordExitDialogAndTheActivationScreen() throws Exception {
        Phone.mapItem(0);
        Phone.waitFor("the mini-game menu", () -> Phone.current() == ModeSelectCanvas.getInstance());

        HighScoreStore.saveScore(13, 250, "str");
        Phone.mapItem(1);
        Phone.waitFor("the dog record", () -> Phone.current() instanceof DogGameCanvas && DogGameCanvas.screenMode == 3);
        // The dog record shows 200 as strength even though record 13 is left at 250.
        int[] shown = (int[]) Phone.field(Phone.current(), "dogStats");
        assertEquals(200, shown[0]);
        assertEquals(250, HighScoreStore.getScore(13));
        Phone.key(-7);

        // Item 3 sets the map's menuState to 1, and FIRE returns it to 0 without leaving the map.
        Phone.mapItem(3);
        MainMenuCanvas map = (MainMenuCanvas) Phone.current();
        assertEquals(1, Phone.field(map, "menuState"));
        Phone.action(Canvas.FIRE);
        assertEquals(0, Phone.field(map, "menuState"));
        assertSame(map, Phone.current());

        for (int item : new int[] {2, 4, 5}) {
            Phone.mapItem(item);
            Phone.waitFor("the activation screen", () -> Phone.current() instanceof DogGameCanvas && DogGameCanvas.screenMode == 1);
            DogGameCanvas activation = (DogGameCanvas) Phone.current();
            // Both activation entries are tried in turn. Each waits for subState 0 and for busy to
            // clear, moves down when needed and fires, then waits for subState 3. No account
            // exists afterwards.
            for (int entry = 0; entry < 2; entry++) {
                Phone.waitFor("the activation menu", () -> ((Integer) Phone.field(activation, "subState")).intValue() == 0);
                Phone.waitFor("keys", () -> !((Boolean) Phone.field(activation, "busy")).booleanValue());
                if (((Integer) Phone.field(activation, "selectedItem")).intValue() != entry) {
                    Phone.action(Canvas.DOWN);
                }
                Phone.action(Canvas.FIRE);
                Phone.waitFor("the trial refusal", () -> ((Integer) Phone.field(activation, "subState")).intValue() == 3);
            }
            assertFalse(DogGameCanvas.hasAccount());
            Phone.key(-7);
        }
    }
}
