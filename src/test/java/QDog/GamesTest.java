/*
 * Plays each existing mini-game from its start in the mode menu, on a phone launched once for the
 * class. The tests seed and read HighScoreStore records and drive the games through Games. They
 * check the level reached, the best level saved in each game's record, the points in
 * ModeSelectCanvas.skillScores and the experience records after training. The first test also
 * covers the results keys and pausing, resuming and closing a game.
 */
package QDog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import game0.JumesScreen;
import game2.DogDiveGame;
import game3.NarutoGame;
import game4.NinewordGame;

/** The four existing mini-games, each played from its start in the mode menu. */
public class GamesTest {
    @BeforeClass
    public static void launch() {
        Phone.start();
    }

    /**
     * A lost round of 疾行术: its results show the point it earned on rows 跑 and 跳 and train
     * them on top of the stored experience; the results' keys, and pausing, resuming and closing.
     */
    @Test
    public void jumesLosesIntoTheResultsAndPausesResumesAndCloses() throws Exception {
        // Seeds exp0 one point short of 100 and exp1 at 40 so the training after a loss can be
        // traced.
        HighScoreStore.saveScore(8, 0, "skill0");
        HighScoreStore.saveScore(26, 99, "exp0");
        HighScoreStore.saveScore(9, 0, "skill1");
        HighScoreStore.saveScore(27, 40, "exp1");
        BaseGameCanvas game = Games.start(0);
        assertTrue(game instanceof JumesScreen);
        Games.results(game);
        // Best level 1 goes to record 0 under "jumes", with one point on skills 0 and 1.
        assertEquals(1, HighScoreStore.getScore(0));
        assertEquals("jumes", HighScoreStore.getName(0));
        assertEquals(1, ModeSelectCanvas.skillScores[0]);
        assertEquals(1, ModeSelectCanvas.skillScores[1]);
        // The point on skill 0 takes exp0 from 99 to 100. Record 8 becomes 1 and record 26 drops
        // to 0, while exp1 only grows from 40 to 41 and record 9 stays 0.
        assertEquals(1, HighScoreStore.getScore(8));
        assertEquals(0, HighScoreStore.getScore(26));
        assertEquals(0, HighScoreStore.getScore(9));
        assertEquals(41, HighScoreStore.getScore(27));

        // FIRE on the results restarts play. The star then pauses to the menu, which offers
        // resuming, and FIRE resumes the same instance.
        Phone.action(Canvas.FIRE);
        Games.playing(game);
        Games.pause(game);
        ModeSelectCanvas menu = (ModeSelectCanvas) ModeSelectCanvas.getInstance();
        assertEquals(Boolean.TRUE, Phone.field(menu, "resumeAvailable"));
        Phone.action(Canvas.FIRE);
        Games.playing(game);
        assertSame(game, JumesScreen.getInstance());
        // Key -7 in the game returns to the menu, and -7 there clears the resume offer. The next
        // start builds a new instance.
        Phone.key(-7);
        Phone.waitFor("the mode menu", () -> Phone.current() == menu);
        Phone.key(-7);
        assertEquals(Boolean.FALSE, Phone.field(menu, "resumeAvailable"));
        BaseGameCanvas fresh = Games.start(0);
        assertNotSame(game, fresh);
        Games.results(fresh);
        Phone.key(-7);
        Phone.waitFor("the mode menu", () -> Phone.current() == menu);
    }

    /** 结印术: a full sequence wins the level, a wrong key or the time limit ends the round. */
    @Test
    public void ninewordWinsOnTheSequenceAndEndsOnAWrongKeyOrTheTimeLimit() throws Exception {
        int exp2 = HighScoreStore.getScore(28);
        BaseGameCanvas game = Games.start(4);
        assertTrue(game instanceof NinewordGame);
        Games.win(game);
        Phone.waitFor("level 2", () -> game.level == 2 && game.levelDone);
        // Level 1 gains 10 + 1*1/10 = 10 points on skills 2 and 4.
        assertEquals(10, ModeSelectCanvas.skillScores[2]);
        assertEquals(10, ModeSelectCanvas.skillScores[4]);
        Games.lose(game);
        // Losing at level 2 saves 2 as best in record 4 and adds the 10 points to exp record 28.
        assertEquals(2, HighScoreStore.getScore(4));
        assertEquals(exp2 + 10, HighScoreStore.getScore(28));

        Phone.action(Canvas.FIRE);
        Games.playing(game);
        Games.turn(game);
        // Moving the used time to 5 ticks short of the limit makes the round end on time within
        // about half a second.
        java.lang.reflect.Field used = NinewordGame.class.getDeclaredField("accCounter");
        used.setAccessible(true);
        used.setInt(game, Games.get(game, "maxPoint") - 5);
        Games.results(game);
        // The restarted round is still at level 1 when time runs out.
        assertEquals(1, game.level);
        Phone.key(-7);
    }

    /** 替身术: turning into a log as the dart arrives wins, standing still loses. */
    @Test
    public void narutoDodgesWithKey5AndIsHitStandingStill() throws Exception {
        BaseGameCanvas game = Games.start(3);
        assertTrue(game instanceof NarutoGame);
        Games.win(game);
        Phone.waitFor("level 2", () -> game.level == 2 && game.levelDone);
        // The dodge trains skills 0 and 2, and the loss at level 2 saves 2 in record 3.
        assertEquals(10, ModeSelectCanvas.skillScores[0]);
        assertEquals(10, ModeSelectCanvas.skillScores[2]);
        Games.lose(game);
        assertEquals(2, HighScoreStore.getScore(3));
        Phone.key(-7);
    }

    /** 潜水术: an empty slot and the found dog again are ignored, both dogs win, a wrong leaf loses. */
    @Test
    public void dogDiveFindsBothDogsAndLosesOnAWrongLeaf() throws Exception {
        BaseGameCanvas game = Games.start(2);
        assertTrue(game instanceof DogDiveGame);
        Games.turn(game);
        // Finds the first empty slot, one whose entry in occupiedSlots is 0.
        int[] occupied = (int[]) Phone.field(game, "occupiedSlots");
        int empty = 0;
        while (occupied[empty] != 0) {
            empty++;
        }
        // Pressing an empty slot keeps phase 3 and records no first pick.
        Phone.key(Canvas.KEY_NUM1 + empty);
        assertEquals(3, Games.get(game, "phase"));
        assertEquals(0, Games.get(game, "firstPick"));
        int[][] leaves = (int[][]) Phone.field(game, "leaves");
        Phone.key(Canvas.KEY_NUM1 + leaves[0][4]);
        // Pressing the found dog a second time changes nothing: firstPick keeps its slot plus 1.
        Phone.key(Canvas.KEY_NUM1 + leaves[0][4]);
        assertEquals(3, Games.get(game, "phase"));
        assertEquals(leaves[0][4] + 1, Games.get(game, "firstPick"));
        // The second dog wins the level and gives 10 points on skill 1.
        Phone.key(Canvas.KEY_NUM1 + leaves[1][4]);
        Phone.waitFor("level 2", () -> game.level == 2 && game.levelDone);
        assertEquals(10, ModeSelectCanvas.skillScores[1]);
        Games.lose(game);
        assertEquals(2, HighScoreStore.getScore(2));
        Phone.key(-7);
    }
}
