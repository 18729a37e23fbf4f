/*
 * Checks the rules the games rest on by calling game code and private members directly rather than
 * going through menus. A failing record store is simulated by swapping MicroEmulator's
 * RecordStoreManager for a proxy. Skill training is set up through records 8, 13, 14, 26, 39 and
 * 40 and the static score arrays. The walls of JumesScreen are tested by running its drawObstacles
 * and updateGame steps by hand while the game is paused. NarutoGame is built without a display and
 * only has its level set.
 */
package QDog;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStoreFullException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

import game0.JumesScreen;
import game3.NarutoGame;

/** The rules the games rest on: the record store, skill training, 疾行术's walls, 替身术's jump. */
public class RulesTest {
    @BeforeClass
    public static void launch() {
        Phone.start();
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        // getDeclaredField looks only at JumesScreen itself, so the field must be declared there
        // and the owner must be a JumesScreen.
        Field f = JumesScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /** A record store that will not open fails the write, and the game goes on from memory. */
    @Test
    public void aStoreThatWillNotOpenKeepsTheScoreInMemory() throws Exception {
        Common phone = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager real = phone.getRecordStoreManager();
        // The proxy forwards every call to the real manager except openRecordStore, which throws
        // RecordStoreFullException.
        phone.setRecordStoreManager((RecordStoreManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {RecordStoreManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("openRecordStore")) {
                        throw new RecordStoreFullException();
                    }
                    return method.invoke(real, args);
                }));
        try {
            HighScoreStore.saveScore(3, 9, "Naruto");
        } finally {
            phone.setRecordStoreManager(real);
        }
        assertEquals(9, HighScoreStore.getScore(3));
    }

    @Test
    public void trainingLevelsUpKeepsTheLeftoverAndRespectsTheCaps() throws Exception {
        // JumesScreen's instance serves only as the BaseGameCanvas that owns trainSkill.
        BaseGameCanvas game = (BaseGameCanvas) JumesScreen.getInstance();
        HighScoreStore.saveScore(8, 0, "skill0");
        // str starts at its cap of 200, and val starts 3 below its cap of 150.
        HighScoreStore.saveScore(13, 200, "str");
        HighScoreStore.saveScore(39, 200, "maxstr");
        HighScoreStore.saveScore(14, 147, "val");
        HighScoreStore.saveScore(40, 150, "maxval");
        ModeSelectCanvas.skillScores[0] = 200;
        ModeSelectCanvas.expScores[0] = 50;
        game.trainSkill(0);
        // 250 points: level 0 needs 100, level 1 needs 120, 30 are left over.
        assertEquals(2, HighScoreStore.getScore(8));
        assertEquals(30, HighScoreStore.getScore(26));
        assertEquals(30, ModeSelectCanvas.expScores[0]);
        // str stays at its cap of 200, while val goes from 147 to 149 over the two levels gained,
        // still below 150.
        assertEquals(200, HighScoreStore.getScore(13));
        assertEquals(149, HighScoreStore.getScore(14));
    }

    /** Each wall against standing still and against its own move, key 2, 5 or 8. */
    @Test
    public void eachWallHitsAStandingPlayerAndLetsItsMovePass() throws Exception {
        BaseGameCanvas game = Games.start(0);
        // Pausing stops the game's own loop, so only the reflective calls below advance it.
        Games.pause(game);
        Method update = JumesScreen.class.getDeclaredMethod("updateGame");
        Method draw = JumesScreen.class.getDeclaredMethod("drawObstacles");
        update.setAccessible(true);
        draw.setAccessible(true);
        int[] keys = {Canvas.KEY_NUM2, Canvas.KEY_NUM5, Canvas.KEY_NUM8};
        // Each wall type starts from its own x position, in the same order as keys.
        int[] from = {44, 54, 20};
        for (int type = 0; type < 3; type++) {
            for (int move = 0; move < 2; move++) {
                set(game, "obstacleType", (byte) type);
                set(game, "obstacleX", from[type]);
                // Standing, as after a landing.
                set(game, "playerState", (byte) 1);
                set(game, "jumpDirection", (byte) 0);
                set(game, "jumpPhase", (byte) 1);
                set(game, "playerX", 88);
                set(game, "playerY", 90);
                // The tick loop stops when ready is set or the level changes, so both are reset
                // for every case.
                game.ready = false;
                game.level = 1;
                if (move == 1) {
                    ((JumesScreen) game).keyPressed(keys[type]);
                }
                // The game loop's steps: the wall drawn where it stands, then a tick.
                for (int tick = 0; tick < 12 && !game.ready && game.level == 1; tick++) {
                    draw.invoke(game);
                    update.invoke(game);
                }
                String what = "wall " + type + (move == 1 ? " with its key" : " standing");
                // Standing still must set ready and keep level 1; pressing the wall's key must
                // pass it and reach level 2.
                assertEquals(what, move == 0, game.ready);
                assertEquals(what, move == 0 ? 1 : 2, game.level);
            }
        }
        // ready is cleared so the back key is not taken while the game still counts as ready.
        game.ready = false;
        Phone.key(-7);
    }

    /** Mixed mode sets 替身术's level: each odd level passed on the way shortens the jump. */
    @Test
    public void narutoLevelSetShortensTheJumpForEachOddLevelPassed() throws Exception {
        // The game is built directly, and only setLevel runs before animYOffset is read.
        NarutoGame game = new NarutoGame();
        game.setLevel(20);
        assertEquals(-9, Phone.field(game, "animYOffset"));
    }
}
