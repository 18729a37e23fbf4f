package QDog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** 混合模式: the four games at random, level after level. */
public class MixedTest {
    @BeforeClass
    public static void launch() {
        Phone.start();
    }

    @Test
    public void aWonLevelHandsOnAndALostOneTrainsAllSkillsAndStoresTheBest() throws Exception {
        BaseGameCanvas first = Games.start(5);
        assertTrue(ModeSelectCanvas.mixedMode);
        assertEquals(1, first.level);
        ModeSelectCanvas.skillScores[0] = 295;
        Games.win(first);
        Phone.waitFor("the next game", () -> Phone.current() != first && Phone.current() instanceof BaseGameCanvas);
        BaseGameCanvas next = (BaseGameCanvas) Phone.current();
        assertEquals(2, next.level);
        // The level's bonus, 10 at level 1, is capped at 300.
        assertEquals(300, ModeSelectCanvas.skillScores[0]);
        for (int i = 1; i < 5; i++) {
            assertEquals(10, ModeSelectCanvas.skillScores[i]);
        }

        Games.playing(next);
        Games.lose(next);
        assertEquals(2, HighScoreStore.getScore(5));
        assertEquals("Mixed", HighScoreStore.getName(5));
        // 300 points raise skill 0 from level 0 twice (100, then 120); the others keep 10 as experience.
        assertEquals(2, HighScoreStore.getScore(8));
        assertEquals(80, HighScoreStore.getScore(26));
        for (int i = 1; i < 5; i++) {
            assertEquals(10, HighScoreStore.getScore(26 + i));
        }
        Phone.key(-7);
    }
}
