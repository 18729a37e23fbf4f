/*
 * Plays Level1Screen from mode 1 alone and from mode 5, mixed mode. Alone, a right pick at level 1
 * scores 10 on skills 2 and 3, and a wrong pick at level 2 saves 2 as best in record 1. That loss
 * also trains exp records 28 and 29 and leaves 26 at 0. Left alone after a restart, level 1 lasts
 * at least its limit of 50 ticks of 100 ms.
 */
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
    public static void launch() {
        Phone.start();
    }

    /**
     * Reads which clone, 0 to 2, has the flaw.
     */
    private static int flaw(BaseGameCanvas game) throws Exception {
        return Games.get(game, "flawIndex");
    }

    @Test
    public void rightPickRaisesTheLevelAndAWrongOneEndsTheRound() throws Exception {
        BaseGameCanvas game = Games.start(1);
        assertTrue(game instanceof Level1Screen);
        assertEquals(1, game.level);
        Phone.key(Canvas.KEY_NUM4 + flaw(game));
        Phone.waitFor("level 2", () -> game.level == 2 && game.levelDone);
        assertEquals(10, ModeSelectCanvas.skillScores[2]);
        Phone.key(Canvas.KEY_NUM4 + (flaw(game) + 1) % 3);
        Games.results(game);
        assertEquals(2, HighScoreStore.getScore(1));
        assertEquals("Element", HighScoreStore.getName(1));
        assertEquals(10, HighScoreStore.getScore(28));
        assertEquals(10, HighScoreStore.getScore(29));
        assertEquals(0, HighScoreStore.getScore(26));

        Phone.action(Canvas.FIRE);
        Games.playing(game);
        assertEquals(1, game.level);
        long start = System.currentTimeMillis();
        Games.results(game);
        // Level 1's limit is 50 ticks of 100 ms, so the round cannot end before 5000 ms.
        assertTrue(System.currentTimeMillis() - start >= 5000);
        // The record keeps the best of 2, since level 1 is lower.
        assertEquals(2, HighScoreStore.getScore(1));
        Phone.key(-7);
    }

    @Test
    public void aWonLevelInMixedModeHandsOnToTheNextGame() throws Exception {
        BaseGameCanvas game = Games.start(5);
        // A mixed run may open with another game, so each miss is paused with the star and mode 5
        // is started again.
        while (!(game instanceof Level1Screen)) {
            Phone.key(Canvas.KEY_STAR);
            game = Games.start(5);
        }
        assertTrue(ModeSelectCanvas.mixedMode);
        // A right pick in mixed mode hands on through advanceLevel. The next game opens at level
        // 2, and all five skills hold 10.
        Phone.key(Canvas.KEY_NUM4 + flaw(game));
        BaseGameCanvas first = game;
        Phone.waitFor("the next game", () -> Phone.current() != first && Phone.current() instanceof BaseGameCanvas);
        assertEquals(2, ((BaseGameCanvas) Phone.current()).level);
        for (int i = 0; i < 5; i++) {
            assertEquals(10, ModeSelectCanvas.skillScores[i]);
        }
        BaseGameCanvas next = (BaseGameCanvas) Phone.current();
        Games.playing(next);
        Phone.key(Canvas.KEY_STAR);
        Phone.waitFor("the mode menu", () -> Phone.current() == ModeSelectCanvas.getInstance());
        Phone.key(-7);
    }
}
