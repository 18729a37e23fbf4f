/*
 * Shared base for the mini-game canvases. Subclasses draw into a 128x128 off-screen buffer, and
 * paint copies it onto a full-screen HUD. The class handles show and hide by starting the canvas's
 * own Runnable thread or waking it. Between levels, trainSkill turns earned points into persisted
 * skill levels and capped attributes through HighScoreStore and records the gains in statGains and
 * skillGains; showStatAllocation later animates those gains row by row and resets them to zero.
 * advanceLevel shows an intro, raises every skill score, bumps the level and switches the display
 * to a randomly chosen game screen, with much of the layout and score state read from static
 * fields of ModeSelectCanvas.
 */
package QDog;

import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game1.Level1Screen;
import game2.DogDiveGame;
import game3.NarutoGame;
import game4.NinewordGame;

// Basic implementation of a canvas, meant to be extended.
public abstract class BaseGameCanvas
extends Canvas
implements Runnable {
    public static boolean selectionEnabled = true;
    public static int selectionTicks = 0;
    /**
     * Set whenever new content has been drawn into the buffer: on show, in the level intro and on
     * the stat screen.
     */
    protected boolean dirty;
    /**
     * While false, showNotify may start the worker thread; while true, a hidden canvas is resumed
     * instead.
     */
    protected boolean stopped;
    /**
     * Set true at the end of showStatAllocation; while it is true, showNotify does not start a new
     * thread.
     */
    protected boolean ready = false;
    /**
     * Raised by suspend when the canvas is hidden and cleared by resume.
     */
    protected boolean hidden = false;
    protected boolean busy = false;
    protected boolean quitting = false;
    /**
     * True for the whole of showStatAllocation, which stops showNotify from spawning a thread
     * mid-animation.
     */
    protected boolean loadingLevel = false;
    /**
     * Cancelled and set to null by suspend.
     */
    protected Timer timer = new Timer();
    protected Thread thread = null;
    /**
     * Off-screen image that game drawing goes into; paint copies it to screen position (7, 22).
     */
    protected Image buffer = null;
    protected Graphics bufferGraphics = null;
    /**
     * Static, so it is shared by every canvas; clearNextScreen nulls it.
     */
    public static Displayable nextScreen;

    /**
     * Takes the full screen and creates the buffer once; bufferGraphics draws into that same image
     * for the canvas's lifetime.
     */
    protected BaseGameCanvas() {
        this.setFullScreenMode(true);
        try {
            buffer = Image.createImage(128, 128);
        }
        catch (Exception e) {
        }
        bufferGraphics = buffer.getGraphics();
    }
    
    /**
     * Sleeps on the calling thread and discards any interruption or other exception, so callers
     * need no try block.
     */
    public static void sleepMillis(int ms) {
        try {
            Thread.sleep(ms);
        }
        catch (Exception e) {
        }
    }

    /**
     * Synchronized on this canvas, so it cannot interleave with resume. It always ends by calling
     * the subclass's onPause, even when nextScreen was already null.
     */
    public final synchronized void clearNextScreen() {
        if (nextScreen != null) {
            nextScreen = null;
        }
        this.onPause();
    }
    
    protected abstract void onPause();

    protected abstract void prepareLevel();

    /**
     * Shown in the HUD as "L:level/score" and raised by advanceLevel.
     */
    protected int level;

    /**
     * Redraws the whole frame on every call: the HUD background first, then the level/score line,
     * then the game buffer on top.
     */
    public void paint(Graphics g) {
        drawHud(g);
        g.drawString(new StringBuffer().append("L:").append(level).append("/").append(ModeSelectCanvas.score).toString(), ModeSelectCanvas.textX + 3, 2, 20);        
        g.drawImage(buffer, 7, 22, 20);

        // State 2 returns here, so the state 1 block below never draws over the retry/exit footer.
        if( state == 2 ){
        	BaseGameCanvas.drawRetryExit(g);
        	return;
        }
        
        // State 1 paints the background colour over part of the right-hand soft-key label that
        // drawHud placed at (170, 205).
        if (state == 1) {
        	g.setColor(0x6d0a78);
        	g.fillRect(135, 188, 30, 20);            	
        }

    }
    
    /**
     * Starts a thread running this canvas's run() only if none exists and no stat screen is
     * running or finished. A canvas that is stopped and hidden is woken through resume instead.
     */
    protected final void showNotify() {
        dirty = true;
        if (!stopped) {
            if (thread == null && !ready && !loadingLevel) {
                thread = new Thread(this);
                thread.start();
            }
        } else if (hidden) {
            this.resume();
        }
    }

    /**
     * Hiding always suspends, which cancels the timer; a later showNotify resumes only when
     * stopped is true.
     */
    protected final void hideNotify() {
        this.suspend();
    }

    // Picks one of the four mini-games at random and sets its level.
    static protected Displayable createGameScreen(int level) {
        Displayable scr;
        Random r = new Random();
        // Math.abs of Integer.MIN_VALUE stays negative, but that value is a multiple of 4, so the
        // remainder is 0 and the switch only ever sees 0 to 3.
        int num = r.nextInt();

        switch (Math.abs(num) % 4) {
            case 0: {
                // Each case takes the screen from that game's getInstance, hands it the level, and
                // returns it as a plain Displayable.
                scr = Level1Screen.getInstance();
                ((Level1Screen) scr).setLevel(level);
                break;
            }
            case 1: {
                scr = DogDiveGame.getInstance();
                ((DogDiveGame) scr).setLevel(level);
                break;
            }

            case 2: {
                scr = NarutoGame.getInstance();
                ((NarutoGame) scr).setLevel(level);
                break;
            }

            default:
                scr = NinewordGame.getInstance();
                ((NinewordGame) scr).setLevel(level);
                break;
        }
        return scr;
    }

    /**
     * Draws two soft-key labels on the bottom row. The filled box first blanks the area where
     * drawHud put its right-hand label, so the new right label does not overlap it.
     */
    protected static void drawRetryExit(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xff, 0xff, 0xff);
        g.drawString("\u91cd\u73a9", 6, 205, Graphics.BOTTOM | Graphics.LEFT);
        g.setColor(0x6d0a78);
        g.fillRect(130, 188, 40, 26);
        g.setColor(0xff, 0xff, 0xff);
        g.drawString("\u9000\u51fa", 170, 205, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Paints the full 176x220 background, six menu images stacked menuSpacing apart, two outlined
     * panels and the right soft-key label. It then draws a key hint at y 153 chosen by
     * ModeSelectCanvas.selectedMode; a mode outside 0 to 5 gets no hint line but still gets the
     * footer.
     */
    protected static void drawHud(Graphics g) {
        g.setColor(0x6d0a78);
        g.fillRect(0, 0, 176, 220);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        for (int i = 0; i < 6; ++i) {
            g.drawImage(ModeSelectCanvas.menuImages[i], ModeSelectCanvas.menuX, ModeSelectCanvas.menuY + ModeSelectCanvas.menuSpacing * i, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0xffffff);
        g.drawRect(ModeSelectCanvas.textX, ModeSelectCanvas.panelTop, ModeSelectCanvas.panelWidth, ModeSelectCanvas.titleBarHeight);
        g.drawRect(ModeSelectCanvas.textX, ModeSelectCanvas.buttonY + 2, ModeSelectCanvas.panelWidth, ModeSelectCanvas.buttonHeight + 3);
        g.drawString("\u6682\u505c",170, 205, Graphics.RIGHT | Graphics.BOTTOM);
        int code = ModeSelectCanvas.selectedMode;
        // key hint for the selected mode
        switch (code) {
            case 0: {
                g.drawString("\u6309\u952e\uff1a4,5,6", ModeSelectCanvas.textX + 3, 153, Graphics.LEFT | Graphics.TOP);
                break;
            }
            case 1: {
                g.drawString("\u6309\u952e\uff1a4,5,6", ModeSelectCanvas.textX + 3, 153, Graphics.LEFT | Graphics.TOP);
                break;
            }
            case 2: {
                g.drawString("\u6309\u952e\uff1a1~9", ModeSelectCanvas.textX + 3, 153, Graphics.LEFT | Graphics.TOP);
                break;
            }
            case 3: {
                g.drawString("\u6309\u952e\uff1a5", ModeSelectCanvas.textX + 3, 153, Graphics.LEFT | Graphics.TOP);
                break;
            }
            case 4: {
                g.drawString("\u6309\u952e\uff1a1~9", ModeSelectCanvas.textX + 3, 153, Graphics.LEFT | Graphics.TOP);
                break;
            }
            // Mode 5 picks its hint from currentGame and draws its own footer, hence the early
            // return.
            case 5: {
                switch (ModeSelectCanvas.currentGame) {
                    case 1: {
                        g.drawString("\u6309\u952e\uff1a4,5,6", ModeSelectCanvas.textX + 3, 153, Graphics.LEFT | Graphics.TOP);
                        g.drawString("www.petgames.example", ModeSelectCanvas.textX + 3, 167, Graphics.LEFT | Graphics.TOP);
                        break;
					}
                    case 2: {
                        g.drawString("\u6309\u952e\uff1a1~9", ModeSelectCanvas.textX + 3, 153, Graphics.LEFT | Graphics.TOP);
                        g.drawString("www.petgames.example", ModeSelectCanvas.textX + 3, 167, Graphics.LEFT | Graphics.TOP);
                        break;
                    }
                    case 3: {
                        g.drawString("\u6309\u952e\uff1a5", ModeSelectCanvas.textX + 3, 153, Graphics.LEFT | Graphics.TOP);
                        g.drawString("www.petgames.example", ModeSelectCanvas.textX + 3, 167, Graphics.LEFT | Graphics.TOP);
                        break;
                    }
                    // Any currentGame other than 1 to 3 falls back to the same hint as case 2.
                    default: {
                        g.drawString("\u6309\u952e\uff1a1~9", ModeSelectCanvas.textX + 3, 153, Graphics.LEFT | Graphics.TOP);
                        g.drawString("www.petgames.example", ModeSelectCanvas.textX + 3, 167, Graphics.LEFT | Graphics.TOP);
                        break;
                    }
                }
                return;
            }
        }
        // Footer line shared by modes 0 to 4 and by any unmatched mode.
        g.drawString("www.petgames.example", ModeSelectCanvas.textX + 3, 167, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Played by showLevelIntro each time a level intro is shown.
     */
    private static void playSuccessMusic() {
        QDogMIDlet.instance.playMidi("/music/success.mid", false);
    }

    /**
     * Played as soon as the stat allocation screen opens.
     */
    private static void playFailMusic() {
        QDogMIDlet.instance.playMidi("/music/fail.mid", false);
    }

    /**
     * Cleared when showStatAllocation starts and by advanceLevel; set only once the stat animation
     * has finished.
     */
    protected boolean levelDone;
    /**
     * Attribute raises counted by trainSkill, indexed as 0 for slot 13, 1 for slot 14, 2 for slot
     * 15 and 3 for slot 16. They are counted even when a cap stops the stored value from changing,
     * and are shown and reset as rows 5 to 8 of the stat screen.
     */
    protected int skillGains[] = new int[4];
    /**
     * Skill levels gained per skill index by trainSkill; shown on stat rows 0 to 4 and reset to
     * zero there.
     */
    protected int statGains[] = new int[5];
    /**
     * Read by paint: 0 draws normally, 1 covers part of the right soft-key label, and 2 shows the
     * retry/exit footer.
     */
    protected int state = 0;

    /**
     * Blocks the calling thread for ms after forcing the intro onto the screen. It shows level + 1
     * because advanceLevel calls it before incrementing level.
     */
    protected final void showLevelIntro(int ms) {
        bufferGraphics.setColor(0x000000);
        bufferGraphics.fillRect(0, 0, 128, 128);
        String a = new StringBuffer().append("Entering Level ").append(level + 1).toString();
        String b = "Waiting...";
        Font fx = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int h = fx.getHeight();
        // Centres two lines with a 4-pixel gap in the 128-pixel buffer: with a 12-pixel font, y =
        // (128 - 24 - 4) / 2 = 50, and the second line starts at 66.
        int y = (128 - 2 * h - 4) / 2;
        int y2 = y + h + 4;
        bufferGraphics.setFont(fx);
        bufferGraphics.setColor(0xffffff);
        int w = fx.stringWidth(a);
        bufferGraphics.drawString(a, (128 - w) / 2, y, Graphics.TOP | Graphics.LEFT);
        w = fx.stringWidth(b);
        bufferGraphics.drawString(b, (128 - w) / 2, y2, Graphics.TOP | Graphics.LEFT);
        dirty = true;
        // serviceRepaints makes the paint happen now, before the sleep below holds this thread.
        this.repaint();
        this.serviceRepaints();
        playSuccessMusic();
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Blocking animation of the post-level results; expType picks which skill rows show earned
     * points unless mixedMode is on. loadingLevel is raised first and cleared only at the end, so
     * showNotify cannot start a thread while this runs. ready is set at the end, so none is
     * started afterwards either.
     */
    protected final void showStatAllocation(int expType) {
        Font fx;
        this.levelDone = false;
        this.ready = false;
        this.dirty = true;
        this.busy = false;
        this.stopped = false;
        this.loadingLevel = true;
        BaseGameCanvas.playFailMusic();
        this.bufferGraphics.setColor(0);
        this.bufferGraphics.fillRect(0, 0, 128, 128);
        // Row tops are 18 pixels apart (10, 28 … 118), and the last two entries step by 5 and 14.
        // Rows 5 to 8 are all drawn at the row 5 position, each replacing the last.
        int rowPositions[][] = {{2, 10}, {2, 10 + 18}, {2, 10 + 18 * 2}, {2, 10 + 18 * 3}, {2, 10 + 18 * 4}, {2, 10 + 18 * 5}, {2, 10 + 18 * 6}, {2, 10 + 18 * 6 + 5}, {2, 10 + 18 * 6 + 5 + 14}};
        String text[] = {"\u8dd1", "\u8df3", "\u6597", "\u6293", "\u5bfb", "\u529b\u91cf", "\u4f53\u8d28", "\u654f\u6377", "\u667a\u529b"};
        this.bufferGraphics.setColor(0xffffff);
        // Outer box of six 18-pixel rows. The horizontal lines split it into rows, and the
        // vertical line at x 70 separates the label and points columns from the gain column.
        this.bufferGraphics.drawRect(rowPositions[0][0], rowPositions[0][1], 123, 18 * 6);

        for (int i = 1; i < 6; ++i) {
            this.bufferGraphics.drawLine(rowPositions[i][0], rowPositions[i][1], rowPositions[i][0] + 123, rowPositions[i][1]);
        }
        this.bufferGraphics.drawLine(rowPositions[0][0] + 62 + 6, rowPositions[0][1], rowPositions[0][0] + 6 + 62, rowPositions[5][1] + 18);
        // Switching to state 2 before the first paint puts the retry/exit footer up while the rows
        // animate.
        this.state = 2;
        this.repaint();
        this.serviceRepaints();
        // prepareLevel runs after the empty grid is on screen and before any number is counted.
        this.prepareLevel();
        fx = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.bufferGraphics.setFont(fx);
        for (int i = 0; i < 9; ++i) {
            int y = rowPositions[i][1] + 2;
            if (i < 5) {
                this.bufferGraphics.drawString(text[i], 6, y, Graphics.TOP | Graphics.LEFT);
                // Repaint rectangles add 22 to the buffer y because paint copies the buffer to
                // screen y 22.
                this.repaint(6, y + 22, 62, 18);
            } else {
                this.bufferGraphics.setColor(0);
                this.bufferGraphics.fillRect(rowPositions[5][0] + 2, rowPositions[5][1] + 2, 35, 16);//clear for new value
                this.bufferGraphics.setColor(0xffffff);
                this.bufferGraphics.drawString(text[i], rowPositions[5][0] + 2, rowPositions[5][1] + 2, Graphics.TOP | Graphics.LEFT);
                this.repaint(rowPositions[5][0], rowPositions[5][1] + 22, 62, 18);
            }
            this.serviceRepaints();

            int points = 0;
            if (i < 5) {                
                if (!ModeSelectCanvas.mixedMode) {
                    // only the rows trained by this game type get points
                    switch (expType) {
                        case 0: {
                            if ((i == 0) || (i == 1)) {
                                points = ModeSelectCanvas.skillScores[i];
                            }
                            break;
                        }
                        case 1: {
                            if ((i == 2) || (i == 3)) {
                                points = ModeSelectCanvas.skillScores[i];
                            }
                            break;
                        }
                        case 2: {
                            if ((i == 1) || (i == 3) || (i == 4)) {
                                points = ModeSelectCanvas.skillScores[i];
                            }
                            break;
                        }
                        case 3: {
                            if ((i == 0) || (i == 2)) {
                                points = ModeSelectCanvas.skillScores[i];
                            }
                            break;
                        }
                        case 4: {
                            if ((i == 2) || (i == 4)) {
                                points = ModeSelectCanvas.skillScores[i];
                            }
                            break;
                        }
                    }
                } else {
                    points = ModeSelectCanvas.skillScores[i];
                }

                // Counts up in steps of 5 and clamps the last step to points. With points 12 the
                // row shows +0, +5, +10, +12, then j becomes 17 and the loop ends; with 0 it shows
                // only +0.
                for (int j = 0; j < (points + 5); j += 5) {
                    if (j > points) {
                        j = points;
                    }
                    this.bufferGraphics.setColor(0);//background = black
                    this.bufferGraphics.fillRect(rowPositions[i][0] + 20, rowPositions[i][1] + 1, 47, 16);//clear for new value
                    this.bufferGraphics.setColor(0xffffff);//color = white
                    this.bufferGraphics.drawString(new StringBuffer().append("+").append(j).toString(), rowPositions[i][0] + 62 - 2, rowPositions[i][1] + 2, Graphics.TOP | Graphics.RIGHT);
                    this.repaint(rowPositions[i][0] + 20, rowPositions[i][1] + 2 + 22, 47, 16);
                    this.serviceRepaints();
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                }

                // The gain is read and reset, so the next stat screen starts from zero unless
                // trainSkill adds more. The count runs from 0 to x inclusive at 30 ms per step.
                int x = statGains[i];
                statGains[i] = 0;
                for (int j = 0; j <= x; ++j) {
                    this.bufferGraphics.setColor(0);
                    this.bufferGraphics.fillRect(rowPositions[i][0] + 62 + 10, rowPositions[i][1] + 1, 51, 16);
                    this.bufferGraphics.setColor(0xffffff);
                    this.bufferGraphics.drawString(new StringBuffer().append("+").append(j).toString(), 62 + 57, rowPositions[i][1] + 2, Graphics.TOP | Graphics.RIGHT);
                    this.repaint(rowPositions[i][0] + 62 + 10, rowPositions[i][1] + 2 + 22, 51, 18);
                    this.serviceRepaints();
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                    }
                }
            } else {
                // Rows 5 to 8 read skillGains[0] to [3], all in the row 5 cell. Each value is held
                // an extra 300 ms so it can be read before the next one replaces it.
                int val = skillGains[i - 5];
                skillGains[i - 5] = 0;
                for (int j = 0; j <= val; ++j) {
                    this.bufferGraphics.setColor(0);
                    this.bufferGraphics.fillRect(rowPositions[5][0] + 62 + 10, rowPositions[5][1] + 1, 51, 16);
                    this.bufferGraphics.setColor(0xffffff);
                    this.bufferGraphics.drawString(new StringBuffer().append("+").append(j).toString(), 62 + 57, rowPositions[5][1] + 2, Graphics.TOP | Graphics.RIGHT);
                    this.repaint(rowPositions[5][0] + 62 + 10, rowPositions[5][1] + 2 + 22, 51, 16);
                    this.serviceRepaints();
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                }
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
            }
        }
        // Only now is the canvas marked ready and done, and loadingLevel is released.
        this.ready = true;
        this.state = 2;
        this.repaint();
        this.serviceRepaints();
        this.loadingLevel = false;
        this.stopped = false;
        this.levelDone = true;
    }

    /**
     * Sets quitting and forgets the thread reference without joining the thread, then blocks the
     * caller for 100 ms.
     */
    public final void stopThread() {
        stopped = false;
        quitting = true;
        thread = null;
        try {
            Thread.sleep(100);
        } catch (Exception e) {
        }
    }

    public boolean getHidden() {
        return hidden;
    }

    /**
     * A cancelled java.util.Timer cannot take new tasks, so the reference is dropped and later
     * calls skip the cancel.
     */
    protected void suspend() {
        hidden = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * notify needs this canvas's monitor, hence synchronized; it wakes one thread waiting on this
     * object, if there is one.
     */
    protected synchronized void resume() {
        hidden = false;
        this.notify();
    }

    // Draws the (ox, oy) part of img at (x, y) into the buffer, clipped to w x h.
    public final void drawImageClipped(Image img, int x, int y, int ox, int oy, int w, int h) {
        // Saves the current clip so callers keep their own clipping after this call.
        int cx = bufferGraphics.getClipX();
        int cy = bufferGraphics.getClipY();
        int cw = bufferGraphics.getClipWidth();
        int ch = bufferGraphics.getClipHeight();
        bufferGraphics.setClip(x, y, w, h);
        // Shifting by (ox, oy) puts the wanted region under the clip. For ox 16, oy 0, w 16, h 16
        // at (40, 40), the image is drawn at (24, 40) and only its pixels 16 to 31 across appear;
        // anchor 0 means top-left.
        bufferGraphics.drawImage(img, x - ox, y - oy, 0);
        bufferGraphics.setClip(cx, cy, cw, ch);
    }

    // Converts earned points into skill levels and raises the capped attributes.
    public final void trainSkill(int index) {
        // Current level of this skill, kept in store slot 8 + index.
        int quantity = HighScoreStore.getScore(8 + index);
        int gained = 0;
        int newLimit = 0;
        int[] talentLimit = new int[4];
        // Store slots 39..42 hold the caps for the attributes in slots 13..16.
        talentLimit[0] = HighScoreStore.getScore(39);
        talentLimit[1] = HighScoreStore.getScore(40);
        talentLimit[2] = HighScoreStore.getScore(41);
        talentLimit[3] = HighScoreStore.getScore(42);
        // Earned points plus experience left over from earlier calls form the pool spent below.
        int scores = ModeSelectCanvas.skillScores[index] + ModeSelectCanvas.expScores[index];
        while (scores >= 0) {
            // Cost grows with the square of the level reached. From level 2 with 500 points, 180
            // is paid (320 left), then 280 (40 left); the next 420 is too much, so two levels are
            // gained and 40 is kept.
            int required = 100 + 20 * (quantity + gained) * (quantity + gained);
            if (scores - required < 0) {
                break;
            }
            scores -= required;
            ++gained;
            // statGains has five entries, matching skill indexes 0 to 4 handled by the switch.
            this.statGains[index] = gained;
            int val1, val2;
            // Each gained level raises two or three attributes in slots 13 to 16. A +1 needs the
            // value below its cap and a +2 needs it at least 2 below, so these raises never push a
            // stored value past talentLimit.
            switch (index) {
                case 0: {
                    val1 = HighScoreStore.getScore(13);
                    val2 = HighScoreStore.getScore(14);
                    ++this.skillGains[0];
                    this.skillGains[1] += 2;

                    if (val1 < talentLimit[0]) {
                        HighScoreStore.saveScore(13, val1 + 1, "str");
                    }

                    if (val2 < talentLimit[1] - 1) {
                        HighScoreStore.saveScore(14, val2 + 2, "val");
                    }
                    break;
                }
                case 1: {
                    val1 = HighScoreStore.getScore(13);
                    val2 = HighScoreStore.getScore(14);
                    this.skillGains[0] += 2;
                    ++this.skillGains[1];
                    if (val1 < talentLimit[0] - 1) {
                        HighScoreStore.saveScore(13, val1 + 2, "str");
                    }

                    if (val2 < talentLimit[1]) {
                        HighScoreStore.saveScore(14, val2 + 1, "val");
                    }
                    break;
                }
                case 2: {
                    val1 = HighScoreStore.getScore(13);
                    val2 = HighScoreStore.getScore(15);
                    ++this.skillGains[0];
                    ++this.skillGains[2];

                    if (val1 < talentLimit[0]) {
                        HighScoreStore.saveScore(13, val1 + 1, "str");
                    }

                    if (val2 < talentLimit[2]) {
                        HighScoreStore.saveScore(15, val2 + 1, "dex");
                    }
                    int val3 = HighScoreStore.getScore(14);
                    ++this.skillGains[1];
                    if (val3 < talentLimit[1]) {
                        HighScoreStore.saveScore(14, val3 + 1, "val");
                    }
                    break;
                }
                case 3: {
                    val1 = HighScoreStore.getScore(15);
                    val2 = HighScoreStore.getScore(16);
                    this.skillGains[2] += 2;
                    ++this.skillGains[3];

                    if (val1 < talentLimit[2] - 1) {
                        HighScoreStore.saveScore(15, val1 + 2, "dex");

                    }

                    if (val2 < talentLimit[3]) {
                        HighScoreStore.saveScore(16, val2 + 1, "itl");
                    }
                    break;
                }
                case 4: {
                    val1 = HighScoreStore.getScore(15);
                    val2 = HighScoreStore.getScore(16);
                    ++this.skillGains[2];
                    ++this.skillGains[3];

                    if (val1 < talentLimit[2]) {
                        HighScoreStore.saveScore(15, val1 + 1, "dex");
                    }

                    if (val2 < talentLimit[3]) {
                        HighScoreStore.saveScore(16, val2 + 1, "itl");
                    }
                    int val3 = HighScoreStore.getScore(13);
                    ++this.skillGains[0];

                    if (val3 < talentLimit[0]) {
                        HighScoreStore.saveScore(13, val3 + 1, "str");
                    }
                    break;
                }
            }
        }
        // Leftover points become this skill's experience in slot 26 + index, and the new skill
        // level goes to slot 8 + index.
        ModeSelectCanvas.expScores[index] = scores;
        HighScoreStore.saveScore(8 + index, quantity + gained, new StringBuffer().append("skill").append(index).toString());
        HighScoreStore.saveScore(26 + index, scores, new StringBuffer().append("exp").append(index).toString());
    }

    /**
     * Because showLevelIntro blocks, the display switches to the new game only after the intro's
     * pause.
     */
    public final void advanceLevel() {
        levelDone = false;
        this.stopped = false;
        this.thread = null;
        this.showLevelIntro(500);

        for (int i = 0; i < 5; ++i) {
            int s = ModeSelectCanvas.skillScores[i];
            // The bonus uses the level before the increment and integer division: at level 7 it is
            // 10 + 49 / 10 = 14. Each score is capped at 300.
            int y = 10 + level * level / 10;
            s = s + y;
            if (s < 300) {
                ModeSelectCanvas.skillScores[i] = s;
            } else {
                ModeSelectCanvas.skillScores[i] = 300;
            }
        }

        this.level++;
        this.quitting = false;
        // clearNextScreen also calls onPause on this canvas before the display moves to the new
        // screen.
        this.clearNextScreen();
        // The new screen receives the already-incremented level.
        Displayable next = createGameScreen(this.level);
        Display.getDisplay(QDogMIDlet.instance).setCurrent(next);
    }
}
