package QDog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import game1.Level1Screen;

/** The clone game, 分身术, played from the mode menu. */
public class Level1Test {
    @BeforeClass
    public static void launch() throws Exception {
        Phone.start();
        Phone.titleItem((DogGameCanvas) Phone.current(), 0);
    }

    /** Starts mode n of the mode menu and waits for its game to take keys. */
    static BaseGameCanvas start(int mode) throws Exception {
        ModeSelectCanvas menu = (ModeSelectCanvas) ModeSelectCanvas.getInstance();
        Phone.waitFor("the mode menu", () -> Phone.current() == menu);
        if (((Integer) Phone.field(menu, "focusArea")).intValue() == 1) {
            Phone.key(-7);
        }
        while (((Integer) Phone.field(menu, "menuIndex")).intValue() != mode) {
            Phone.action(Canvas.DOWN);
        }
        Phone.action(Canvas.FIRE);
        Phone.action(Canvas.FIRE);
        Phone.waitFor("a game", () -> Phone.current() instanceof BaseGameCanvas);
        BaseGameCanvas game = (BaseGameCanvas) Phone.current();
        playing(game);
        return game;
    }

    static void playing(BaseGameCanvas game) {
        Phone.waitFor("play", () -> Phone.current() == game && game.levelDone && game.stopped && !game.ready);
    }

    static void results(BaseGameCanvas game) {
        Phone.waitFor("the results", () -> game.ready && game.levelDone && game.state == 2);
    }

    private static int flaw(BaseGameCanvas game) throws Exception {
        return ((Integer) Phone.field(game, "flawIndex")).intValue();
    }

    @Test
    public void rightPickRaisesTheLevelAndAWrongOneEndsTheRound() throws Exception {
        BaseGameCanvas game = start(1);
        assertTrue(game instanceof Level1Screen);
        assertEquals(1, game.level);
        Phone.key(Canvas.KEY_NUM4 + flaw(game));
        Phone.waitFor("level 2", () -> game.level == 2 && game.levelDone);
        assertEquals(10, ModeSelectCanvas.skillScores[2]);
        Phone.key(Canvas.KEY_NUM4 + (flaw(game) + 1) % 3);
        results(game);
        assertEquals(2, HighScoreStore.getScore(1));
        assertEquals("Element", HighScoreStore.getName(1));
        assertEquals(10, HighScoreStore.getScore(28));
        assertEquals(10, HighScoreStore.getScore(29));
        assertEquals(0, HighScoreStore.getScore(26));

        Phone.action(Canvas.FIRE);
        playing(game);
        assertEquals(1, game.level);
        long start = System.currentTimeMillis();
        results(game);
        assertTrue(System.currentTimeMillis() - start >= 5000);
        assertEquals(2, HighScoreStore.getScore(1));
        Phone.key(-7);
    }

    @Test
    public void aWonLevelInMixedModeHandsOnToTheNextGame() throws Exception {
        BaseGameCanvas game = start(5);
        while (!(game instanceof Level1Screen)) {
            Phone.key(Canvas.KEY_STAR);
            game = start(5);
        }
        assertTrue(ModeSelectCanvas.resultsPending);
        Phone.key(Canvas.KEY_NUM4 + flaw(game));
        BaseGameCanvas first = game;
        Phone.waitFor("the next game", () -> Phone.current() != first && Phone.current() instanceof BaseGameCanvas);
        assertEquals(2, ((BaseGameCanvas) Phone.current()).level);
        for (int i = 0; i < 5; i++) {
            assertEquals(10, ModeSelectCanvas.skillScores[i]);
        }
        BaseGameCanvas next = (BaseGameCanvas) Phone.current();
        playing(next);
        Phone.key(Canvas.KEY_STAR);
        Phone.waitFor("the mode menu", () -> Phone.current() == ModeSelectCanvas.getInstance());
        Phone.key(-7);
    }
}
