/*
 * Runs a shell game on a 128 by 128 canvas: two dogs dive under leaves, the leaves wander and then
 * settle into a 3 by 3 grid, and the player presses keys 1 to 9 to uncover both dogs. run drives a
 * frame loop that calls render, which dispatches on phase. The intro in phase 0 places the leaves,
 * moveSprites shuffles them in phase 1, slideToSlots parks them in phase 2, and keyPressed passes
 * keys to handleChoice while phase is 3. Leaves 0 and 1 are the dogs' leaves, so their target
 * slots decide every pick. A win goes to nextLevel or advanceLevel and a miss to
 * showStatAllocation, with resetRound or setLevel setting the per-level pace first.
 */
package game2;

import QDog.BaseGameCanvas;
import QDog.HighScoreStore;
import QDog.ModeSelectCanvas;
import QDog.QDogMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance is shared through getInstance. All round state lives in instance fields and is
 * rebuilt by resetRound and nextLevel; only speed is static.
 */
public final class DogDiveGame extends BaseGameCanvas {
    /**
     * Pixels a leaf moves per frame on each axis, both while shuffling and while sliding to its
     * slot. resetRound sets it to 4. The slide snaps within plus or minus 2, a window of five
     * values, and five consecutive offsets cover every remainder mod 4, so a step of 4 always
     * lands in the window.
     */
    private static int speed;
    /**
     * Frame counter within the current phase, reset to 0 on every phase change. It selects the
     * intro keyframe in phase 0, ends the shuffle after 101 frames in phase 1, marks whether slots
     * are dealt in phase 2, and times a 9-frame pause in phases 4 and 5.
     */
    private int tick;
    /**
     * State of the generator in nextRandom. It changes on every draw and is mixed with the clock,
     * so sequences differ between runs.
     */
    private int seed;
    /**
     * Leaves beyond the base four, computed as (level - 1) % 3. Level 1 gives 0, level 2 gives 1,
     * level 3 gives 2 and level 4 wraps back to 0. Every leaf loop runs to extraLeaves + 4, so at
     * most six rows of leaves are used.
     */
    private int extraLeaves;
    /**
     * Source x in the leaf sheet, toggled between 0 and 41 on each drawn frame, so leaves
     * alternate between two 41-pixel-wide frames.
     */
    private int frameOffset;
    /**
     * One-based slot of the first dog found, or 0 while none is found. Key '3' on a dog stores 3,
     * and drawing uses firstPick - 1 as the SLOT_POSITIONS index.
     */
    private int firstPick;
    /**
     * Key code handed from keyPressed to handleChoice. It is cleared at the end of handleChoice
     * unless that method returns early on a repeated pick.
     */
    private int pendingKey;
    private Image diveFramesImage;
    private Image fallingDogImage;
    /**
     * Target milliseconds per frame, used only during phases 1 and 2; the other phases use a fixed
     * 80. It starts at 80 and drops by 2 per level to a floor of 30, so level 5 gives 72 and level
     * 26 onward gives 30.
     */
    private int frameDelay;
    /**
     * Grows by 10 per level from 50 and is capped at 400, which is reached at level 36.
     */
    private int difficulty;
    /**
     * Zero-based slot of the leaf picked in error. Phase 5 hides that leaf and draws grass there.
     */
    private int wrongSlot;
    // 0 intro, 1 shuffle, 2 slide into slots, 3 choose, 4 both dogs found, 5 wrong leaf
    private int phase;
    // per leaf: x, y, dx, dy, target slot, x to slot, y to slot, x settled, y settled
    private int[][] leaves;
    /**
     * Per leaf, set to 1 once both axes have settled on the slot. slideToSlots moves to phase 3
     * when the first extraLeaves + 4 entries are all 1.
     */
    private int[] arrived;
    /**
     * Per slot 0 to 8, set to 1 if a leaf was dealt there this round. handleChoice ignores keys
     * for empty slots.
     */
    private int[] occupiedSlots;
    private Image leafImage;
    private Image dogImage;
    private Image grassImage;
    /**
     * Top-left corners of the nine slots in a 3 by 3 grid, listed row by row: key '1' is top-left,
     * '5' the center and '9' bottom-right. Columns sit 42 or 43 pixels apart, enough room for a
     * 41-pixel leaf.
     */
    private static final int[][] SLOT_POSITIONS = new int[][]{{1, 5}, {43, 5}, {86, 5}, {1, 47}, {43, 47}, {86, 47}, {1, 89}, {43 , 89}, {86, 89}};

    /**
     * Creates the game on the first call and returns that same object afterwards, as long as
     * nextScreen still refers to it.
     */
    public static Displayable getInstance() {
        if (nextScreen == null) {
            nextScreen = new DogDiveGame();
        }
        return nextScreen;
    }

    /**
     * Sizes the state for at most six leaves and nine slots. Each leaf row has nine columns,
     * matching the layout comment on the field.
     */
    private DogDiveGame() {
        this.seed = -1247824127;
        this.frameOffset = 0;
        this.leaves = new int[6][9];
        this.arrived = new int[6];
        this.occupiedSlots = new int[9];
        try {
            // Loading stops at the first failure, so any image listed after the failing one is not
            // attempted.
            this.diveFramesImage = Image.createImage("/images/DogDive/gou1.png");
            this.fallingDogImage = Image.createImage("/images/DogDive/gou2.png");
            this.leafImage = Image.createImage("/images/DogDive/ye.png");
            this.dogImage = Image.createImage("/images/DogDive/gou.png");
            this.grassImage = Image.createImage("/images/DogDive/cao.png");
        } catch (Exception e) {
            // images that fail to load stay null
        }
    }

    /**
     * Draws a width by height window of image at (x, y), taken from source point (srcX, srcY), by
     * clipping to the target rectangle and shifting the whole image up and left by the source
     * offset. Anchor 20 is TOP | LEFT. The clip is then reset to the full 128 by 128 screen so
     * later draws are not cut. Example: srcX 41 with x 43 draws the sheet at x 2, and only its
     * second leaf frame shows through the clip.
     */
    private static void drawClipped(int x, int y, int width, int height, int srcX, int srcY, Graphics g, Image image) {
        g.setClip(x, y, width, height);
        g.drawImage(image, x - srcX, y - srcY, 20);
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Reports the hidden flag that suspend and resume toggle and that run checks before each
     * frame.
     */
    public final boolean getHidden() {
        return hidden;
    }

    /**
     * Resets all state for a fresh run. With mixedMode and a non-zero level, that level is
     * resumed through setLevel; otherwise play starts at level 1. Store keys 26 to 30 feed
     * expScores 0 to 4. The branch without mixedMode touches only indices 1, 3 and 4.
     */
    private void resetRound() {
        // Marks this game as the current one in ModeSelectCanvas.
        ModeSelectCanvas.currentGame = 2;
        this.extraLeaves = 0;
        this.firstPick = 0;
        stopped = true;
        this.tick = 0;
        // Clears every leaf row and the arrival flags; the nine slot flags are cleared only on the
        // pass for row 0.
        for (int i = 0; i < 6; i++) {
            this.arrived[i] = 0;
            for (int j = 0; j < 9; j++) {
                this.leaves[i][j] = 0;
                if (i == 0) {
                    this.occupiedSlots[j] = 0;
                }
            }
        }
        // Base pacing for level 1. setLevel builds later levels by adding to these values.
        this.frameDelay = 80;
        this.difficulty = 50;
        speed = 4;
        this.wrongSlot = 0;
        // levelDone true lets keyPressed accept input. ready false keeps the key handler out of
        // its restart branch.
        levelDone = true;
        this.tick = 0;
        this.phase = 0;
        ready = false;
        if (ModeSelectCanvas.mixedMode) {
            if (level != 0) {
                setLevel(level);
            } else {
                ModeSelectCanvas.expScores[0] = HighScoreStore.getScore(26);
                ModeSelectCanvas.expScores[1] = HighScoreStore.getScore(27);
                ModeSelectCanvas.expScores[2] = HighScoreStore.getScore(28);
                ModeSelectCanvas.expScores[3] = HighScoreStore.getScore(29);
                ModeSelectCanvas.expScores[4] = HighScoreStore.getScore(30);
                ModeSelectCanvas.skillScores[0] = 0;
                ModeSelectCanvas.skillScores[1] = 0;
                ModeSelectCanvas.skillScores[2] = 0;
                ModeSelectCanvas.skillScores[3] = 0;
                ModeSelectCanvas.skillScores[4] = 0;
                level = 1;
            }
        } else {
            level = 1;
            ModeSelectCanvas.expScores[1] = HighScoreStore.getScore(27);
            ModeSelectCanvas.expScores[3] = HighScoreStore.getScore(29);
            ModeSelectCanvas.expScores[4] = HighScoreStore.getScore(30);
            ModeSelectCanvas.skillScores[1] = 0;
            ModeSelectCanvas.skillScores[3] = 0;
            ModeSelectCanvas.skillScores[4] = 0;
        }
    }

    /**
     * Advances outside mixed mode. It shows the level intro with input blocked and raises skills
     * 1, 3 and 4. It then clears leaf and slot state, tightens pacing by the same steps setLevel
     * replays, and restarts at phase 0.
     */
    private void nextLevel() {
        // levelDone stays false for the length of showLevelIntro, so keyPressed drops any key
        // pressed meanwhile.
        levelDone = false;
        showLevelIntro(500);
        levelDone = true;
        int current = ModeSelectCanvas.skillScores[1];
        // Each level adds 10 + level²/10 with integer division, capped at 300. Level 5 adds 12 and
        // level 10 adds 20. Skills 1, 3 and 4 are the ones prepareLevel trains outside
        // mixedMode.
        int updated = current + (10 + (level*level)/10);
        // Example: a skill of 295 at level 5 becomes 295 + 12 = 307, which is clamped to 300.
        if (updated < 300) {
            ModeSelectCanvas.skillScores[1] = updated;
        } else {
            ModeSelectCanvas.skillScores[1] = 300;
        }
        current = ModeSelectCanvas.skillScores[3];
        updated = current + (10 + (level*level)/10);
        if (updated < 300) {
            ModeSelectCanvas.skillScores[3] = updated;
        } else {
            ModeSelectCanvas.skillScores[3] = 300;
        }
        current = ModeSelectCanvas.skillScores[4];
        updated = current + (10 + (level*level)/10);
        if (updated < 300) {
            ModeSelectCanvas.skillScores[4] = updated;
        } else {
            ModeSelectCanvas.skillScores[4] = 300;
        }
        level++;
        // Computed after level++, so the new level decides the leaf count. Going from level 3 to 4
        // gives (4 - 1) % 3 = 0, back to four leaves.
        this.extraLeaves = (level-1)%3;
        this.firstPick = 0;
        for (int i = 0; i < 6; i++) {
            this.arrived[i] = 0;
            for (int j = 0; j < 9; j++) {
                this.leaves[i][j] = 0;
                if (i == 0) {
                    this.occupiedSlots[j] = 0;
                }
            }
        }
        this.difficulty += 10;
        if (this.difficulty > 400) {
            this.difficulty = 400;
        }
        this.frameDelay -= 2;
        if (this.frameDelay < 30) {
            this.frameDelay = 30;
        }
        System.out.println(new StringBuffer().append("time = :").append(this.frameDelay).toString());
        this.wrongSlot = 0;
        this.tick = 0;
        // Phase 0 with tick 0 replays the intro on the next frame of run's loop.
        this.phase = 0;
    }

    /**
     * Sets the pacing for a resumed level without playing the levels before it. Example: level 4
     * gives extraLeaves 0, and three loop passes take frameDelay from 80 to 74 and add 30 to
     * difficulty.
     */
    public final void setLevel(int level) {
        this.level = level;
        this.extraLeaves = (this.level-1)%3;
        this.frameDelay = 80;
        // Replays the per-level steps of nextLevel level - 1 times. difficulty is added to, not
        // reset, so the caller must set its base first, as resetRound does.
        for (int i = 1; i < this.level; i++) {
            this.difficulty += 10;
            if (this.difficulty > 400) {
                this.difficulty = 400;
            }
            this.frameDelay -= 2;
            if (this.frameDelay < 30) {
                this.frameDelay = 30;
            }
        }
    }

    /**
     * Frame loop for this canvas's thread. It resets the round, then, while stopped stays true and
     * the canvas is not hidden, renders into the buffer, repaints synchronously and sleeps off the
     * rest of the frame budget.
     */
    public final void run() {
        this.resetRound();
        stopped = true;
        long frameTime = 0L;
        while (stopped) {
            if (!this.hidden) {
                frameTime = System.currentTimeMillis();
                this.render();
                // If stopped was cleared during render, the loop exits without painting this
                // frame.
                if (!stopped) {
                    break;
                }
                this.repaint();
                // serviceRepaints blocks until the paint is done, so the measured frame time
                // includes drawing to the screen.
                this.serviceRepaints();
                frameTime = System.currentTimeMillis() - frameTime;
                try {
                    // Only shuffle and slide frames follow the per-level frameDelay; the intro,
                    // choice and result phases run at 80 ms. Example: with frameDelay 72 and a 10
                    // ms frame, the thread sleeps 62 ms.
                    if (this.phase == 1 || this.phase == 2) {
                        if (frameTime < this.frameDelay) {
                            Thread.sleep(this.frameDelay - frameTime);
                        }
                    } else if (frameTime < 80L) {
                        Thread.sleep(80L - frameTime);
                    }
                } catch (InterruptedException e) {
                    // keep looping
                }
            }
        }
    }

    /**
     * Clearing hidden lets run's loop render again.
     */
    protected final synchronized void resume() {
        this.hidden = false;
    }

    /**
     * Sets hidden so that run's loop skips frames until resume is called. keyPressed calls this
     * before leaving for the mode screen.
     */
    protected final void suspend() {
        this.hidden = true;
    }

    /**
     * Advances one frame of the current phase, drawing into bufferGraphics. It does nothing once
     * stopped is false.
     */
    private void render() {
        if (!stopped) {
            return;
        }
        switch (this.phase) {
            case 0: {
                // Post-increment: the switch sees the old tick, so frames 0, 2, 4 and so on up to
                // 14 draw intro keyframes. Odd frames draw nothing and leave the previous keyframe
                // in the buffer, and frame 15 sets up the shuffle.
                switch (this.tick++) {
                    case 0: {
                        this.frameOffset = this.frameOffset == 0 ? 41 : 0;
                        // Only tick 0 sets the sky color. The later intro fills and the shuffle
                        // and slide fills all reuse it.
                        this.bufferGraphics.setColor(37, 196, 252);
                        this.bufferGraphics.fillRect(0, 0, 128, 128);
                        // Two dogs start at the left edge at heights 93 and 52. Across the
                        // keyframes they climb and move right while their two leaves move toward
                        // (43, 5) and (43, 47), where frame 14 leaves them covering the dogs.
                        DogDiveGame.drawClipped(0, 93, 31, 36, 0, 0, this.bufferGraphics, this.diveFramesImage);
                        DogDiveGame.drawClipped(0, 52, 31, 36, 0, 0, this.bufferGraphics, this.diveFramesImage);
                        DogDiveGame.drawClipped(-20, 5, 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                        DogDiveGame.drawClipped(43, 118, 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                        break;
                    }
                    case 2: {
                        this.frameOffset = this.frameOffset == 0 ? 41 : 0;
                        this.bufferGraphics.fillRect(0, 0, 128, 128);
                        DogDiveGame.drawClipped(0, 93, 24, 21, 0, 36, this.bufferGraphics, this.diveFramesImage);
                        DogDiveGame.drawClipped(0, 52, 24, 21, 0, 36, this.bufferGraphics, this.diveFramesImage);
                        DogDiveGame.drawClipped(-10, 5, 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                        DogDiveGame.drawClipped(43, 108, 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                        break;
                    }
                    case 4: {
                        this.frameOffset = this.frameOffset == 0 ? 41 : 0;
                        this.bufferGraphics.fillRect(0, 0, 128, 128);
                        DogDiveGame.drawClipped(0, 93, 28, 21, 38, 0, this.bufferGraphics, this.diveFramesImage);
                        DogDiveGame.drawClipped(0, 52, 28, 21, 38, 0, this.bufferGraphics, this.diveFramesImage);
                        DogDiveGame.drawClipped(0, 5, 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                        DogDiveGame.drawClipped(43, 98, 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                        break;
                    }
                    case 6: {
                        this.frameOffset = this.frameOffset == 0 ? 41 : 0;
                        this.bufferGraphics.fillRect(0, 0, 128, 128);
                        DogDiveGame.drawClipped(0, 93, 31, 29,  35, 28, this.bufferGraphics, this.diveFramesImage);
                        DogDiveGame.drawClipped(0, 52, 31, 29,  35, 28, this.bufferGraphics, this.diveFramesImage);
                        // From this frame on, leaves 2 and 3 slide in from the right by 10 pixels
                        // per keyframe and the extra leaves from beyond the left edge by 8. Both
                        // groups end at x 86 and x 1 on frame 14.
                        DogDiveGame.drawClipped(10, 5, 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                        DogDiveGame.drawClipped(43, 88, 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                        DogDiveGame.drawClipped(118, 5, 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                        DogDiveGame.drawClipped(118, 89, 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                        // extraLeaves 0 draws no left-side leaves, 1 draws one in the top row, and
                        // 2 adds one in the bottom row. This matches leaf rows 4 and 5, which are
                        // filled on frame 15.
                        if (this.extraLeaves == 0) {
                            break;
                        }
                        if (this.extraLeaves == 1) {
                            DogDiveGame.drawClipped(-31, 5, 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                        } else {
                            DogDiveGame.drawClipped(-31, 5, 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                            DogDiveGame.drawClipped(-31, 89, 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                        }
                        break;
                    }
                    case 8: {
                        this.frameOffset = this.frameOffset == 0 ? 41 : 0;
                        this.bufferGraphics.fillRect(0, 0, 128, 128);
                        this.bufferGraphics.drawImage(this.fallingDogImage, 20, 37, 20);
                        this.bufferGraphics.drawImage(this.fallingDogImage, 20, 78, 20);
                        DogDiveGame.drawClipped(20, 5, 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                        DogDiveGame.drawClipped(43, 78, 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                        DogDiveGame.drawClipped(108, 5, 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                        DogDiveGame.drawClipped(108, 89, 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                        if (this.extraLeaves == 0) {
                            break;
                        }
                        if (this.extraLeaves == 1) {
                            DogDiveGame.drawClipped(-23, 5, 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                        } else {
                            DogDiveGame.drawClipped(-23, 5, 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                            DogDiveGame.drawClipped(-23, 89, 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                        }
                        break;
                    }
                    case 10: {
                        this.frameOffset = this.frameOffset == 0 ? 41 : 0;
                        this.bufferGraphics.fillRect(0, 0, 128, 128);
                        this.bufferGraphics.drawImage(this.fallingDogImage, 30, 27, 20);
                        this.bufferGraphics.drawImage(this.fallingDogImage, 30, 68, 20);
                        DogDiveGame.drawClipped(30, 5, 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                        DogDiveGame.drawClipped(43, 68, 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                        DogDiveGame.drawClipped(98, 5, 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                        DogDiveGame.drawClipped(98, 89, 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                        if (this.extraLeaves == 0) {
                            break;
                        }
                        if (this.extraLeaves == 1) {
                            DogDiveGame.drawClipped(-15, 5, 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                        } else {
                            DogDiveGame.drawClipped(-15, 5, 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                            DogDiveGame.drawClipped(-15, 89, 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                        }
                        break;
                    }
                    case 12: {
                        this.frameOffset = this.frameOffset == 0 ? 41 : 0;
                        this.bufferGraphics.fillRect(0, 0, 128, 128);
                        this.bufferGraphics.drawImage(this.fallingDogImage, 40, 17, 20);
                        this.bufferGraphics.drawImage(this.fallingDogImage, 40, 58, 20);
                        DogDiveGame.drawClipped(43, 5, 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                        DogDiveGame.drawClipped(43, 58, 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                        DogDiveGame.drawClipped(88, 5, 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                        DogDiveGame.drawClipped(88, 89, 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                        if (this.extraLeaves == 0) {
                            break;
                        }
                        if (this.extraLeaves == 1) {
                            DogDiveGame.drawClipped(-7, 5, 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                        } else {
                            DogDiveGame.drawClipped(-7, 5, 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                            DogDiveGame.drawClipped(-7, 89, 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                        }
                        break;
                    }
                    case 14: {
                        this.frameOffset = this.frameOffset == 0 ? 41 : 0;
                        this.bufferGraphics.fillRect(0, 0, 128, 128);
                        this.bufferGraphics.drawImage(this.fallingDogImage, 50, 12, 20);
                        this.bufferGraphics.drawImage(this.fallingDogImage, 50, 53, 20);
                        DogDiveGame.drawClipped(43, 5, 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                        DogDiveGame.drawClipped(43, 47, 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                        DogDiveGame.drawClipped(86, 5, 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                        DogDiveGame.drawClipped(86, 89, 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                        if (this.extraLeaves == 0) {
                            break;
                        }
                        if (this.extraLeaves == 1) {
                            DogDiveGame.drawClipped(1, 5, 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                        } else {
                            DogDiveGame.drawClipped(1, 5, 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                            DogDiveGame.drawClipped(1, 89, 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                        }
                        break;
                    }
                    case 15: {
                        // Places each leaf where frame 14 drew it. Leaf 0 at (43, 47) and leaf 1
                        // at (43, 5) cover the dogs, which is why handleChoice treats leaves 0 and
                        // 1 as the dog leaves.
                        this.leaves[0][0] = 43;
                        this.leaves[0][1] = 47;
                        // Each direction is -1, 0 or 1, and moveSprites multiplies it by speed.
                        this.leaves[0][2] = this.randomDirection();
                        this.leaves[0][3] = this.randomDirection();
                        this.leaves[1][0] = 43;
                        this.leaves[1][1] = 5;
                        this.leaves[1][2] = this.randomDirection();
                        this.leaves[1][3] = this.randomDirection();
                        this.leaves[2][0] = 86;
                        this.leaves[2][1] = 5;
                        this.leaves[2][2] = this.randomDirection();
                        this.leaves[2][3] = this.randomDirection();
                        this.leaves[3][0] = 86;
                        this.leaves[3][1] = 89;
                        this.leaves[3][2] = this.randomDirection();
                        this.leaves[3][3] = this.randomDirection();
                        if (this.extraLeaves != 0) {
                            if (this.extraLeaves == 1) {
                                this.leaves[4][0] = 1;
                                this.leaves[4][1] = 5;
                                this.leaves[4][2] = this.randomDirection();
                                this.leaves[4][3] = this.randomDirection();
                            } else {
                                this.leaves[4][0] = 1;
                                this.leaves[4][1] = 5;
                                this.leaves[4][2] = this.randomDirection();
                                this.leaves[4][3] = this.randomDirection();
                                this.leaves[5][0] = 1;
                                this.leaves[5][1] = 89;
                                this.leaves[5][2] = this.randomDirection();
                                this.leaves[5][3] = this.randomDirection();
                            }
                        }
                        // a leaf must not stand still
                        for (int i = 0; i < this.extraLeaves + 4; i++) {
                            if (this.leaves[i][2] == 0 && this.leaves[i][3] == 0) {
                                if (this.nextRandom() % 2 == 0) {
                                    this.leaves[i][2] = this.nextRandom() % 2 == 0 ? 1 : -1;
                                } else {
                                    this.leaves[i][3] = this.nextRandom() % 2 == 0 ? 1 : -1;
                                }
                            }
                        }
                        // The shuffle starts on the next frame with a fresh tick count.
                        this.tick = 0;
                        this.phase = 1;
                        break;
                    }
                }
                break;
            }
            case 1: {
                // tick must reach 101 before the check passes, so the shuffle lasts 101 moves, or
                // about 101 times frameDelay milliseconds.
                this.tick++;
                this.moveSprites();
                if (this.tick > 100) {
                    this.tick = 0;
                    this.phase = 2;
                }
                break;
            }
            case 2: {
                this.slideToSlots();
                break;
            }
            case 3: {
                // Choice screen: every leaf is drawn except the one on firstPick's slot, where the
                // found dog is drawn instead. leaves[i][4] is zero-based, hence the + 1 when
                // comparing it with firstPick.
                this.frameOffset = this.frameOffset == 0 ? 41 : 0;
                this.bufferGraphics.setColor(37, 196, 252);
                this.bufferGraphics.fillRect(0, 0, 128, 128);
                for (int i = 0; i < this.extraLeaves + 4; i++) {
                    if (this.leaves[i][4] + 1 != this.firstPick) {
                        DogDiveGame.drawClipped(this.leaves[i][0], this.leaves[i][1], 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                    }
                }
                if (this.firstPick > 0) {
                    this.bufferGraphics.drawImage(this.dogImage, SLOT_POSITIONS[this.firstPick - 1][0] + 9, SLOT_POSITIONS[this.firstPick - 1][1] + 2, 20);
                }
                this.bufferGraphics.setColor(16777215);
                // The prompt is drawn with anchor 33, which is BOTTOM | HCENTER, so it is centered
                // on x 64 with its bottom at y 126.
                this.bufferGraphics.drawString("\u8bf7\u63091-9\u952e\u9009\u62e9", 64, 126, 33);
                break;
            }
            case 4: {
                // Win screen: leaves 2 and up stay drawn while both dogs appear at the positions
                // of leaves 0 and 1, which by now equal their slot corners.
                this.tick++;
                this.frameOffset = this.frameOffset == 0 ? 41 : 0;
                this.bufferGraphics.setColor(37, 196, 252);
                this.bufferGraphics.fillRect(0, 0, 128, 128);
                for (int i = 2; i < this.extraLeaves + 4; i++) {
                    DogDiveGame.drawClipped(this.leaves[i][0], this.leaves[i][1], 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                }
                this.bufferGraphics.drawImage(this.dogImage, this.leaves[0][0] + 9, this.leaves[0][1] + 2, 20);
                this.bufferGraphics.drawImage(this.dogImage, this.leaves[1][0] + 9, this.leaves[1][1] + 2, 20);
                // Checked after the increment, so the win screen shows for 9 frames, about 720 ms
                // at 80 ms each, before the level changes.
                if (this.tick > 8) {
                    this.tick = 0;
                    // Mixed mode hands level progress to advanceLevel. Otherwise nextLevel runs
                    // here and resets phase to 0.
                    if (ModeSelectCanvas.mixedMode) {
                        this.advanceLevel();
                    } else {
                        this.nextLevel();
                    }
                }
                break;
            }
            case 5: {
                this.tick++;
                this.frameOffset = this.frameOffset == 0 ? 41 : 0;
                this.bufferGraphics.setColor(37, 196, 252);
                this.bufferGraphics.fillRect(0, 0, 128, 128);
                for (int i = 0; i < this.extraLeaves + 4; i++) {
                    // Both the wrong leaf and the leaf of the first found dog are hidden. Grass is
                    // drawn on the wrong slot and the dog on the found one.
                    if (this.wrongSlot != this.leaves[i][4] && this.leaves[i][4] + 1 != this.firstPick) {
                        DogDiveGame.drawClipped(this.leaves[i][0], this.leaves[i][1], 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                    }
                }
                if (this.firstPick > 0) {
                    this.bufferGraphics.drawImage(this.dogImage, SLOT_POSITIONS[this.firstPick - 1][0] + 9, SLOT_POSITIONS[this.firstPick - 1][1] + 2, 20);
                }
                this.bufferGraphics.drawImage(this.grassImage, SLOT_POSITIONS[this.wrongSlot][0] + 12, SLOT_POSITIONS[this.wrongSlot][1] + 7, 20);
                if (this.tick > 8) {
                    this.tick = 0;
                    // As on the win screen, the pause lasts 9 frames, and tick is zeroed before
                    // showStatAllocation takes over.
                    this.showStatAllocation(2);
                }
            }
        }
    }

    /**
     * Each call multiplies the seed by the current time in milliseconds, truncated to int, then
     * applies a linear congruential step with int overflow wrapping. The remainder of % 32767 lies
     * between -32766 and 32766, so Math.abs returns 0 to 32766, and callers can use % 2, % 3 or %
     * 9 as indices.
     */
    private int nextRandom() {
        this.seed = (int) ((long) this.seed * System.currentTimeMillis());
        this.seed = 79920567 * this.seed + 93195199;
        return Math.abs(this.seed % 32767);
    }

    /**
     * Maps a draw to 1, -1 or 0 with about equal odds. nextRandom is never negative, so only cases
     * 0 to 2 occur.
     */
    private int randomDirection() {
        switch (this.nextRandom() % 3) {
            case 0:
                return 1;
            case 1:
                return -1;
            case 2:
                return 0;
            default:
                return 1;
        }
    }

    /**
     * One shuffle frame: each active leaf moves by its direction times speed and bounces off the
     * play area. A leaf that overlaps another while heading the same way is pushed apart, and each
     * leaf is then drawn. The fill uses the sky color still set from intro frame 0.
     */
    private void moveSprites() {
        this.bufferGraphics.fillRect(0, 0, 128, 128);
        this.frameOffset = this.frameOffset == 0 ? 41 : 0;

        for (int i = 0; i < this.extraLeaves + 4; i++) {
            int insideX = 0;
            // Columns 2 and 3 hold the direction, and columns 0 and 1 hold the top-left corner in
            // pixels.
            this.leaves[i][0] = this.leaves[i][0] + this.leaves[i][2]*speed;
            this.leaves[i][1] = this.leaves[i][1] + this.leaves[i][3]*speed;
            // The x bounds of 0 and 87 keep the 41-pixel-wide leaf on the 128-pixel screen, since
            // 87 + 41 = 128. A bounce forces the axis that hit the edge inward and re-rolls the
            // other axis, which may become 0. Example: x 2 with dx -1 moves to -2, so dx becomes
            // 1.
            if (this.leaves[i][0] <= 0) {
                this.leaves[i][2] = 1;
                this.leaves[i][3] = this.randomDirection();
            } else if (this.leaves[i][0] >= 87) {
                this.leaves[i][2] = -1;
                this.leaves[i][3] = this.randomDirection();
            } else {
                insideX = 1;
            }
            // The vertical check uses <= 0 and > 87, so a leaf at y 87 still counts as inside.
            if (this.leaves[i][1] <= 0) {
                this.leaves[i][3] = 1;
                this.leaves[i][2] = this.randomDirection();
            } else if (this.leaves[i][1] > 87) {
                this.leaves[i][3] = -1;
                this.leaves[i][2] = this.randomDirection();
            } else if (insideX != 0) {
                // leaves moving together on the same spot get pushed apart
                for (int j = 0; j < this.extraLeaves + 4; j++) {
                    // A pair counts only when the leaves are within 5 pixels on both axes and have
                    // identical direction pairs, so leaves that merely cross paths are left alone.
                    // The check runs only when leaf i is inside on both axes.
                    if (i != j
                            && Math.abs(this.leaves[i][0] - this.leaves[j][0]) <= 5
                            && Math.abs(this.leaves[i][1] - this.leaves[j][1]) <= 5
                            && this.leaves[i][2] == this.leaves[j][2]
                            && this.leaves[i][3] == this.leaves[j][3]) {
                        // Flips leaf i's direction on one random axis, where axis 0 means column 2
                        // and axis 1 means column 3. If a second coin toss gives 0, the other axis
                        // is flipped too. Example: axis 1 with flipBoth 0 negates dy, then
                        // switches to column 2 and negates dx.
                        int axis = this.nextRandom() % 2;
                        int flipBoth = this.nextRandom() % 2;
                        this.leaves[i][axis + 2] = -this.leaves[i][axis+ 2];
                        if (flipBoth == 0) {
                            axis = axis == 0 ? 3 : 2;
                            this.leaves[i][axis] = -this.leaves[i][axis];
                        }
                    }
                }
            }
            DogDiveGame.drawClipped(this.leaves[i][0], this.leaves[i][1], 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
        }
    }

    /**
     * Returns whether any earlier leaf, index 0 to index - 1, already holds the slot in column 4
     * of this leaf, which keeps slots unique among the leaves dealt so far. With at most six
     * leaves and nine slots, a free slot always remains for the retry loop.
     */
    private boolean isSlotTaken(int index) {
        for (int i = 0; i < index; i++) {
            if (this.leaves[index][4] == this.leaves[i][4]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Phase 2. The first call, at tick 0, deals each leaf a distinct slot and records the signed
     * distance to it in columns 5 and 6. Later calls step each unsettled axis by speed toward that
     * slot and snap it once it is within 2 pixels.
     */
    private void slideToSlots() {
        switch (this.tick) {
            case 0: {
                for (int i = 0; i < this.extraLeaves + 4; i++) {
                    this.leaves[i][4] = this.nextRandom() % 9;
                    while (this.isSlotTaken(i)) {
                        this.leaves[i][4] = this.nextRandom() % 9;
                    }
                    this.occupiedSlots[this.leaves[i][4]] = 1;
                    // Only the sign of these deltas is used afterwards, so each axis moves in one
                    // fixed direction. Example: a leaf at x 60 bound for column 86 gets +26 and
                    // steps 64, 68 and so on to 84, where a gap of 2 snaps it to 86.
                    this.leaves[i][5] = DogDiveGame.SLOT_POSITIONS[this.leaves[i][4]][0] - this.leaves[i][0];
                    this.leaves[i][6] = DogDiveGame.SLOT_POSITIONS[this.leaves[i][4]][1] - this.leaves[i][1];
                }
                this.tick++;
                break;
            }
            default: {
                this.bufferGraphics.fillRect(0, 0, 128, 128);
                this.frameOffset = this.frameOffset == 0 ? 41 : 0;
                int i;
                // Counts the leading leaves already marked arrived; the count equals extraLeaves +
                // 4 only when all of them are. This runs before this frame's updates, so phase 3
                // starts a frame after the last arrived flag is set.
                for (i = 0; (i < this.extraLeaves + 4 && this.arrived[i] == 1); i++) {
                    // count leaves already in place
                }
                if (extraLeaves + 4 == i) {
                    this.tick = 0;
                    this.phase = 3;
                }
                for (i = 0; i < this.extraLeaves + 4; i++) {
                    // Columns 7 and 8 flag the x and y axes as settled. A fully settled leaf is
                    // only redrawn.
                    if (this.leaves[i][7] == 1 && this.leaves[i][8] == 1) {
                        this.arrived[i] = 1;
                        DogDiveGame.drawClipped(this.leaves[i][0], this.leaves[i][1], 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                        continue;
                    }
                    // Snapping is checked before stepping, and with speed 4 the five positions in
                    // the window of plus or minus 2 catch every approach, so a leaf never steps
                    // past its slot.
                    if (Math.abs(this.leaves[i][0] - SLOT_POSITIONS[this.leaves[i][4]][0]) <= 2) {
                        this.leaves[i][0] = SLOT_POSITIONS[this.leaves[i][4]][0];
                        this.leaves[i][7] = 1;
                    }
                    if (Math.abs(this.leaves[i][1] - SLOT_POSITIONS[this.leaves[i][4]][1]) <= 2) {
                        this.leaves[i][1] = SLOT_POSITIONS[this.leaves[i][4]][1];
                        this.leaves[i][8] = 1;
                    }
                    if (this.leaves[i][5] > 0 && this.leaves[i][7] == 0) {
                        this.leaves[i][0] = this.leaves[i][0] + speed;
                    } else if (this.leaves[i][5] < 0 && this.leaves[i][7] == 0) {
                        this.leaves[i][0] = this.leaves[i][0] - speed;
                    }
                    if (this.leaves[i][6] > 0 && this.leaves[i][8] == 0) {
                        this.leaves[i][1] = this.leaves[i][1] + speed;
                    } else if (this.leaves[i][6] < 0 && this.leaves[i][8] == 0) {
                        this.leaves[i][1] = this.leaves[i][1] - speed;
                    }
                    DogDiveGame.drawClipped(this.leaves[i][0], this.leaves[i][1], 41, 32, this.frameOffset, 0, this.bufferGraphics, this.leafImage);
                }
            }
        }
    }

    /**
     * Keys are ignored while levelDone is false. While ready is set, fire or -6 restarts play, and
     * -7 or '#' returns to the mode screen. After that, if stopped is still true, the key goes to
     * handleChoice.
     */
    public final void keyPressed(int keyCode) {
        if (!levelDone) {
            return;
        }
        // While not ready, -7 or '*' goes to the mode screen, and '#' is ignored below.
        if ((keyCode == -7 || keyCode == KEY_STAR) && !ready) {
            suspend();
            ((ModeSelectCanvas) ModeSelectCanvas.getInstance()).setPreviousScreen(this);
            return;
        }
        if (keyCode == KEY_POUND && !ready) {
            return;
        }
        if (ready) {
            if (keyCode != -7 && keyCode != KEY_POUND) {
                if (keyCode == -6 || this.getGameAction(keyCode) == FIRE) {
                    state = 0;
                    ready = false;
                    levelDone = false;
                    // A new screen or thread is made only once the loop has ended with stopped
                    // false. Mixed mode rebuilds the game screen through createGameScreen(0);
                    // otherwise a fresh thread reruns run, which starts with resetRound.
                    if (!stopped) {
                        if (ModeSelectCanvas.mixedMode) {
                            clearNextScreen();
                            Displayable screen = createGameScreen(0);
                            Display.getDisplay(QDogMIDlet.instance).setCurrent(screen);
                        } else {
                            thread = new Thread(this);
                            thread.start();
                        }
                    }
                }
            } else {
                ((ModeSelectCanvas) ModeSelectCanvas.getInstance()).setPreviousScreen(this);
            }
        }
        // handleChoice acts only in phase 3, so keys pressed in other phases have no effect.
        if (!stopped) {
            return;
        }
        this.pendingKey = keyCode;
        handleChoice();
    }

    // keys 1-9 pick a slot: a dog's slot is found, any other leaf is a miss
    private void handleChoice() {
        // Keys '1' to '9' pick slots 0 to 8, laid out as in SLOT_POSITIONS.
        if (this.phase == 3) {
            switch (this.pendingKey) {
                case KEY_NUM1: {
                    // Pressing the key of the dog already found returns at once and leaves
                    // pendingKey set until the next key replaces it.
                    if (this.firstPick == 1) {
                        return;
                    }
                    // Slot 0 holds neither dog. A leaf there is a wrong pick. An empty slot
                    // (occupiedSlots 0) is ignored and the phase stays 3. The same pattern repeats
                    // for keys '2' to '9' with slots 1 to 8.
                    if (this.leaves[0][4] != 0 && this.leaves[1][4] != 0) {
                        if (this.occupiedSlots[0] == 1) {
                            this.wrongSlot = 0;
                            this.phase = 5;
                        }
                        break;
                    }
                    // Example: the dogs are in slots 2 and 6. Key '3' stores firstPick 3. Key '7'
                    // then finds slot 6 with firstPick above 0 and sets phase 4. Key '1' on an
                    // occupied slot 0 would instead set wrongSlot 0 and phase 5.
                    if (this.firstPick > 0) {
                        this.phase = 4;
                        break;
                    }
                    this.firstPick = 1;
                    break;
                }
                case KEY_NUM2: {
                    if (this.firstPick == 2) {
                        return;
                    }
                    if (this.leaves[0][4] != 1 && this.leaves[1][4] != 1) {
                        if (this.occupiedSlots[1] == 1) {
                            this.wrongSlot = 1;
                            this.phase = 5;
                        }
                        break;
                    }
                    if (this.firstPick > 0) {
                        this.phase = 4;
                        break;
                    }
                    this.firstPick = 2;
                    break;
                }
                case KEY_NUM3: {
                    if (this.firstPick == 3) {
                        return;
                    }
                    if (this.leaves[0][4] != 2 && this.leaves[1][4] != 2) {
                        if (this.occupiedSlots[2] == 1) {
                            this.wrongSlot = 2;
                            this.phase = 5;
                        }
                        break;
                    }
                    if (this.firstPick > 0) {
                        this.phase = 4;
                        break;
                    }
                    this.firstPick = 3;
                    break;
                }
                case KEY_NUM4: {
                    if (this.firstPick == 4) {
                        return;
                    }
                    if (this.leaves[0][4] != 3 && this.leaves[1][4] != 3) {
                        if (this.occupiedSlots[3] == 1) {
                            this.wrongSlot = 3;
                            this.phase = 5;
                        }
                        break;
                    }
                    if (this.firstPick > 0) {
                        this.phase = 4;
                        break;
                    }
                    this.firstPick = 4;
                    break;
                }
                case KEY_NUM5: {
                    if (this.firstPick == 5) {
                        return;
                    }
                    if (this.leaves[0][4] != 4 && this.leaves[1][4] != 4) {
                        if (this.occupiedSlots[4] == 1) {
                            this.wrongSlot = 4;
                            this.phase = 5;
                        }
                        break;
                    }
                    if (this.firstPick > 0) {
                        this.phase = 4;
                        break;
                    }
                    this.firstPick = 5;
                    break;
                }
                case KEY_NUM6: {
                    if (this.firstPick == 6) {
                        return;
                    }
                    if (this.leaves[0][4] != 5 && this.leaves[1][4] != 5) {
                        if (this.occupiedSlots[5] == 1) {
                            this.wrongSlot = 5;
                            this.phase = 5;
                        }
                        break;
                    }
                    if (this.firstPick > 0) {
                        this.phase = 4;
                        break;
                    }
                    this.firstPick = 6;
                    break;
                }
                case KEY_NUM7: {
                    if (this.firstPick == 7) {
                        return;
                    }
                    if (this.leaves[0][4] != 6 && this.leaves[1][4] != 6) {
                        if (this.occupiedSlots[6] == 1) {
                            this.wrongSlot = 6;
                            this.phase = 5;
                        }
                        break;
                    }
                    if (this.firstPick > 0) {
                        this.phase = 4;
                        break;
                    }
                    this.firstPick = 7;
                    break;
                }
                case KEY_NUM8: {
                    if (this.firstPick == 8) {
                        return;
                    }
                    if (this.leaves[0][4] != 7 && this.leaves[1][4] != 7) {
                        if (this.occupiedSlots[7] == 1) {
                            this.wrongSlot = 7;
                            this.phase = 5;
                        }
                        break;
                    }
                    if (this.firstPick > 0) {
                        this.phase = 4;
                        break;
                    }
                    this.firstPick = 8;
                    break;
                }
                case KEY_NUM9: {
                    if (this.firstPick == 9) {
                        return;
                    }
                    if (this.leaves[0][4] != 8 && this.leaves[1][4] != 8) {
                        if (this.occupiedSlots[8] == 1) {
                            this.wrongSlot = 8;
                            this.phase = 5;
                        }
                        break;
                    }
                    if (this.firstPick > 0) {
                        this.phase = 4;
                        break;
                    }
                    this.firstPick = 9;
                }
            }
        }
        // Reached for every path except the early return on a repeated pick, including keys that
        // match no case and keys that arrive outside phase 3.
        this.pendingKey = 0;
    }

    /**
     * Drops the images and the back buffer so they can be reclaimed while paused. bufferGraphics
     * must be set again before render draws.
     */
    protected final void onPause() {
        this.diveFramesImage = null;
        this.fallingDogImage = null;
        this.leafImage = null;
        this.dogImage = null;
        this.grassImage = null;
        this.buffer = null;
        this.bufferGraphics = null;
    }

    /**
     * Records a new best level under store key 5 when mixedMode is set, and under key 2
     * otherwise. It then trains all five skills, or only 1, 3 and 4, the ones nextLevel raises.
     */
    protected final void prepareLevel() {
        // The best level is kept in ModeSelectCanvas.score and written to the store only when it
        // is beaten, so replaying a lower level writes nothing.
        if (ModeSelectCanvas.mixedMode) {
            if (level > ModeSelectCanvas.score) {
                ModeSelectCanvas.score = level;
                HighScoreStore.saveScore(5, level, "Mixed");
            }

            for (int idx = 0; idx < 5; idx++) {
                trainSkill(idx);
            }
        } else {
            if (level > ModeSelectCanvas.score) {
                ModeSelectCanvas.score = level;
                HighScoreStore.saveScore(2, level, "DogDive");
            }

            trainSkill(1);
            trainSkill(3);
            trainSkill(4);
        }
    }
}
