/*
 * Plays the mini-games from the mode menu. The helpers read each game's private fields to work out
 * the keys a player would press. start() browses to a mode, opens it and waits for play. turn()
 * waits until the game takes input. win() and lose() press keys derived from the game's own state.
 * results() and pause() wait for the screens that follow. playing() and results() test the
 * BaseGameCanvas flags levelDone, stopped, ready and state.
 */
package QDog;

import javax.microedition.lcdui.Canvas;

import game1.Level1Screen;
import game2.DogDiveGame;
import game3.NarutoGame;
import game4.NinewordGame;

/** Test helper: plays the mini-games from the mode menu, reading their state as a player sees it. */
public final class Games {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private Games() {
    }

    /**
     * Reads a private int field by reflection and unboxes it.
     */
    static int get(Object game, String name) throws Exception {
        return ((Integer) Phone.field(game, name)).intValue();
    }

    /** Starts mode n of the mode menu, reached from the title, and waits for its game to take keys. */
    static BaseGameCanvas start(int mode) throws Exception {
        // From the title, item 0 opens the mode menu; otherwise the mode menu is expected to be
        // current already.
        if (Phone.current() instanceof DogGameCanvas) {
            Phone.titleItem((DogGameCanvas) Phone.current(), 0);
        }
        ModeSelectCanvas menu = (ModeSelectCanvas) ModeSelectCanvas.getInstance();
        Phone.waitFor("the mode menu", () -> Phone.current() == menu);
        // With focus on area 1, key -7 is pressed first so that the DOWN actions below step
        // menuIndex.
        if (get(menu, "focusArea") == 1) {
            Phone.key(-7);
        }
        while (get(menu, "menuIndex") != mode) {
            Phone.action(Canvas.DOWN);
        }
        // The first FIRE selects the mode. The second fires the top row of what follows, which
        // starts the game.
        Phone.action(Canvas.FIRE);
        Phone.action(Canvas.FIRE);
        Phone.waitFor("a game", () -> Phone.current() instanceof BaseGameCanvas);
        BaseGameCanvas game = (BaseGameCanvas) Phone.current();
        playing(game);
        return game;
    }

    static void playing(BaseGameCanvas game) {
        // Matches Level1Screen's key gate, where picks count only while levelDone and stopped are
        // set and ready is clear.
        Phone.waitFor("play", () -> Phone.current() == game && game.levelDone && game.stopped && !game.ready);
    }

    static void results(BaseGameCanvas game) {
        // The results screen sets ready and levelDone, with state 2.
        Phone.waitFor("the results", () -> game.ready && game.levelDone && game.state == 2);
    }

    /** Waits until the game takes a move: the sign sequence shown, the leaves settled. */
    static void turn(BaseGameCanvas game) throws Exception {
        // Only these two games need the wait; the others accept keys as soon as play starts.
        if (game instanceof NinewordGame) {
            Phone.waitFor("the signs to be shown", () -> Boolean.TRUE.equals(Phone.field(game, "timeCheckEnabled")));
        } else if (game instanceof DogDiveGame) {
            Phone.waitFor("the leaves to settle", () -> get(game, "phase") == 3);
        }
    }

    /** Makes the right moves of the current level. */
    static void win(BaseGameCanvas game) throws Exception {
        turn(game);
        if (game instanceof Level1Screen) {
            // For example, flaw 2 presses key 6, the right clone.
            Phone.key(Canvas.KEY_NUM4 + get(game, "flawIndex"));
        } else if (game instanceof NinewordGame) {
            // Signs 0 to 8 map to keys 1 to 9, and the keys are pressed in order for
            // sequenceLength entries.
            int[] signs = (int[]) Phone.field(game, "sequence");
            for (int i = 0; i < get(game, "sequenceLength"); i++) {
                Phone.key(Canvas.KEY_NUM1 + signs[i]);
            }
        } else if (game instanceof DogDiveGame) {
            int[][] leaves = (int[][]) Phone.field(game, "leaves");
            Phone.key(Canvas.KEY_NUM1 + leaves[0][4]);
            Phone.key(Canvas.KEY_NUM1 + leaves[1][4]);
        } else if (game instanceof NarutoGame) {
            int[] enemyX = (int[]) Phone.field(game, "enemyX");
            int last = Boolean.TRUE.equals(Phone.field(game, "twoEnemies")) ? 1 : 0;
            // The key is held back until the last dart's x drops below 70, so the dodge comes as
            // it arrives.
            Phone.waitFor("a dart to come near", () -> enemyX[last] < 70);
            Phone.key(Canvas.KEY_NUM5);
        } else {
            throw new AssertionError("no win for " + game);
        }
    }

    /** Makes a losing move, or none where waiting loses. */
    static void lose(BaseGameCanvas game) throws Exception {
        turn(game);
        if (game instanceof Level1Screen) {
            // Adding 1 modulo 3 never gives the flaw. For example, flaw 2 gives index 0, which is
            // key 4.
            Phone.key(Canvas.KEY_NUM4 + (get(game, "flawIndex") + 1) % 3);
        } else if (game instanceof NinewordGame) {
            // A first sign one step off modulo 9 is always wrong.
            Phone.key(Canvas.KEY_NUM1 + (((int[]) Phone.field(game, "sequence"))[0] + 1) % 9);
        } else if (game instanceof DogDiveGame) {
            int[][] leaves = (int[][]) Phone.field(game, "leaves");
            Phone.key(Canvas.KEY_NUM1 + leaves[2][4]);
        }
        results(game);
    }

    static void pause(BaseGameCanvas game) {
        Phone.key(Canvas.KEY_STAR);
        Phone.waitFor("the mode menu", () -> Phone.current() == ModeSelectCanvas.getInstance());
    }
}
