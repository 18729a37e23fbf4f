/*
 * Shows the mode-selection screen: a column of six mode icons on the right, the selected mode's
 * name at the top, and a help panel with two buttons at the bottom. Focus has two stages. In the
 * icon list, up and down change the mode. The first FIRE moves focus to the buttons and loads that
 * mode's stored score into the static fields. A second FIRE opens the game or the leaderboard.
 * When a game hands control back through setPreviousScreen, the screen keeps that game for
 * resuming if it is hidden; otherwise it stops it.
 */
package QDog;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import game0.JumesScreen;
import game1.Level1Screen;
import game2.DogDiveGame;
import game3.NarutoGame;
import game4.NinewordGame;

/**
 * Single shared menu canvas; other code reaches it through getInstance and publishes the chosen
 * mode through the static fields below.
 */
public final class ModeSelectCanvas extends Canvas implements Runnable {

    /**
     * Slots 0 to 5 hold the 25x24 mode icons and slot 6 holds a 35x34 frame; the cutting order in
     * the constructor differs from the slot order.
     */
    public static Image[] menuImages = new Image[7];
    public Displayable previousScreen;
    public static Displayable instance;
    /**
     * Selected mode, 0 to 5; wraps around at both ends.
     */
    private int menuIndex = 0;
    /**
     * Selected button: 0 is start or resume, 1 is the leaderboard.
     */
    private int buttonIndex = 0;
    public static int selectedMode;
    public static int gameIndex;
    public static int currentGame;
    public static boolean mixedMode;
    public static int[] skillScores = new int[5];
    public static int[] expScores = new int[5];
    public static int score;
    private static int lineHeight = 20;
    /**
     * Icon i is drawn at y = menuY + menuSpacing * i, so with spacing 30 the six icons sit at y 6,
     * 36, 66, 96, 126 and 156.
     */
    public static int menuX = 143;
    public static int menuY = 6;
    public static int menuSpacing = 0x1e;
    public static int textX = 7;
    public static int panelTop = 1;
    public static int textY = 0x17;
    public static int buttonY = 0x94;
    public static int panelWidth = 127;
    public static int titleBarHeight = 19;
    public static int buttonHeight = 0x22;
    /**
     * Set true only by setPreviousScreen when the returning game is hidden. Cleared on the first
     * FIRE, on back, and on any non-hidden return.
     */
    private static boolean resumeAvailable;
    /**
     * 0 while the icon list has focus, 1 while the buttons have focus.
     */
    private int focusArea = 0;
    /**
     * True while a previous game is being closed; paint then skips the highlight frame and the
     * button texts.
     */
    private boolean busy;
    public Image thumbsImage;
    public Image handImage;
    /**
     * Flipped between 0 and 1 by run every 40 ms.
     */
    int tick = 0;

    /**
     * Synchronized so that two first calls racing each other still create only one canvas.
     */
    public static synchronized Displayable getInstance() {
        if (instance == null) {
            instance = new ModeSelectCanvas();
        }
        return instance;
    }

    /**
     * Cuts the six icons from a two-row grid of 25-pixel cells in the thumbs sheet. The frame is
     * cut from the area starting at y 48. A load failure is swallowed and leaves the images null.
     */
    private ModeSelectCanvas() {
        setFullScreenMode(true);
        try {
            thumbsImage = Image.createImage("/images/ui/thumbs.png");
            handImage = Image.createImage("/images/Nineword/hand.png");
            menuImages[2] = Image.createImage(thumbsImage, 50, 0, 25, 24, 0);
            menuImages[1] = Image.createImage(thumbsImage, 0, 0, 25, 24, 0);
            menuImages[5] = Image.createImage(thumbsImage, 25, 24, 25, 24, 0);
            menuImages[4] = Image.createImage(thumbsImage, 25, 0, 25, 24, 0);
            menuImages[0] = Image.createImage(thumbsImage, 50, 24, 25, 24, 0);
            menuImages[3] = Image.createImage(thumbsImage, 0, 24, 25, 24, 0);
            menuImages[6] = Image.createImage(thumbsImage, 0, 48, 35, 34, 0);
        } catch (Exception ex) {
        }
    }

    protected final void hideNotify() {
    }

    protected final void showNotify() {
        HighScoreStore.getScore(6);
    }

    @Override
    public final void run() {
        // Loops forever, toggling tick every 40 ms; interruptions are ignored.
        while (true) {
            tick ^= 1;
            try {
                Thread.sleep(40);
            } catch (Exception e) {
            }
        }
    }

    public final void paint(Graphics g) {
        int lineIndex = 0;
        int i;
        g.setColor(0x6d, 0xa, 0x78);
        // Layout assumes a fixed 176x220 screen.
        g.fillRect(0, 0, 176, 220);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        for (int i1 = 0; i1 < 6; i1++) {
            g.drawImage(menuImages[i1], menuX, menuY + menuSpacing * i1, 20);
        }

        // The clip makes a 35x34 window 5 pixels up and left of the selected icon. The whole sheet
        // is drawn 48 pixels higher so that its frame area fills the window. For menuIndex 2 the
        // window is at (138, 61) and the sheet is drawn at (138, 13).
        if (focusArea == 0 && !busy) {
            g.setClip(menuX - 5, menuY + menuSpacing * menuIndex - 5, 35, 34);
            g.drawImage(thumbsImage, menuX - 5, menuY + menuSpacing * menuIndex - 5 - 48, 20);
            g.setClip(0, 0, getWidth(), getHeight());
        }
        g.setColor(0xff, 0xff, 0xff);
        String s = new String[]{"疾行术", "分身术", "潜水术", "替身术", "结印术", "混合模式"}[menuIndex];
        g.drawString(s, 72, 4, 17);
        g.drawRect(textX, panelTop + 1, panelWidth + 1, titleBarHeight);
        g.drawRect(textX, buttonY + 2, panelWidth, buttonHeight + 3);
        StringBuffer text = new StringBuffer();
        // Mode 4 shows a 3x3 grid of hand crops from handImage, each with a character under it;
        // every other mode word-wraps its help text.
        if (menuIndex == 4) {
            int rowY;
            // x and y place each crop inside the panel, clipOffset says where that crop sits in
            // handImage, and clipSizes gives its width and height.
            int[] x = new int[]{1, 44, 97, 1, 45, 90, 0, 40, 76};
            int[] y = new int[]{10, 5, 5, 42, 42, 42, 85, 83, 87};
            int[][] clipOffset = new int[][]{
                {5, 0},
                {0, 22},
                {7, 52},
                {3, 87},
                {1, 123},
                {52, 0},
                {55, 42},
                {53, 74},
                {42, 111}
            };
            int[][] clipSizes = new int[][]{
                {41, 22},
                {51, 30},
                {25, 35},
                {33, 35},
                {41, 34},
                {32, 42},
                {36, 32},
                {37, 37},
                {54, 31}
            };
            // These starting values are all replaced by the loop below.
            int[] textXs = new int[]{
                7,
                52,
                98,
                7,
                52,
                98,
                7,
                52,
                98
            };
            for (int i1 = 0; i1 < 9; i1++) {
                // Centres each label under its crop; for sign 1 that is 7 + 44 + 51/2 = 76.
                textXs[i1] = textX + x[i1] + clipSizes[i1][0] / 2;
            }
            String[] signs = new String[]{"临", "兵", "斗", "者", "皆", "阵", "裂", "在", "前"};
            for (int i1 = 0; i1 < 9; i1++) {
                // The clip shows only the crop's rectangle; for sign 0 the clip is (8, 33, 41, 22)
                // and the image is drawn at (3, 33), so sheet point (5, 0) lands on the clip's
                // corner.
                g.setClip(x[i1] + textX, y[i1] + textY, clipSizes[i1][0], clipSizes[i1][1]);
                g.drawImage(handImage, x[i1] + textX - clipOffset[i1][0], y[i1] + textY - clipOffset[i1][1], 20);
                // The label row comes from i1/3 at 42 pixels per row, not from y[], so the third
                // row of labels sits at 23 + 84 + 15 = 122.
                rowY = textY + (i1 / 3) * 42;
                g.drawString(signs[i1], textXs[i1], rowY + 15, 17);
            }
            // Restores the full-screen clip before later drawing.
            g.setClip(0, 0, 176, 220);
            g.setColor(0xff, 0xff, 0xff);
        } else {
            String helpText = PetForm.helpTexts[menuIndex];
            // Characters are added one by one. When the buffer grows wider than 100 pixels it is
            // drawn as a line, including the character that crossed the limit, and the buffer
            // restarts.
            for (i = 0; i < helpText.length(); i++) {
                text.append(helpText.charAt(i));
                if (font.stringWidth(text.toString()) > 100) {
                    g.drawString(text.toString(), textX + 6, textY + lineIndex * lineHeight + 3, 20);
                    lineIndex++;
                    text.delete(0, text.length());
                }
            }
        }
        // Draws whatever is left after wrapping; for mode 4 the buffer is empty. The literal 20
        // equals lineHeight.
        g.drawString(text.toString(), textX + 6, textY + (lineIndex * 20) + 3, 20);
        // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, pinning the two soft-key labels to the
        // bottom corners.
        g.drawString("确定", 6, 206, 36);
        g.drawString("返回", 170, 206, 40);
        // Grey marks the button texts as inactive while the icon list has focus.
        if (focusArea == 0) {
            g.setColor(150, 150, 150);
        }
        if (busy) {
            return;
        }
        if (focusArea == 1) {
            // Button rows are 17 pixels apart, so the arrow moves by 17 per buttonIndex.
            g.drawImage(QDogMIDlet.menuArrowImage, textX + 3, buttonY + 5 + buttonIndex * 17 + 3, 20);
        }
        if (resumeAvailable) {
            g.drawString("返回游戏", textX + 20, buttonY + 1 + 3, 20);
        } else {
            g.drawString("开始游戏", textX + 20, buttonY + 1 + 3, 20);
        }
        g.drawString("排行榜", textX + 20, buttonY + 1 + 18 + 3, 20);
    }

    public final void keyPressed(int keyCode) {
        switch (keyCode) {
            // Raw code -7 and KEY_NUM0 act as back. Raw code -6 acts as confirm, matching the
            // labels drawn at the bottom right and left.
            case -7:
            case KEY_NUM0:
                // Back from the buttons restarts the background music if it is not playing, stops
                // the previous game, and returns focus to the list.
                if (focusArea == 1) {
                    busy = true;
                    repaint();
                    if(QDogMIDlet.player.getState()!=Player.STARTED)
                    QDogMIDlet.instance.playMidi("/music/back.mid", true);
                    closePrevious();
                    focusArea = 0;
                    busy = false;
                    resumeAvailable = false;
                    repaint();
                } else {
                    // Back from the icon list leaves for the main menu.
                    Display.getDisplay(QDogMIDlet.instance).setCurrent(MainMenuCanvas.getInstance());
                }
                return;
            case -6:
                handleFire();
                return;
            default:
                switch (getGameAction(keyCode)) {
                    case Canvas.UP:
                        if (focusArea == 0) {
                            if (menuIndex <= 0) {
                                menuIndex = 5;
                            } else {
                                menuIndex--;
                            }
                            repaint();
                        } else {
                            if (buttonIndex <= 0) {
                                buttonIndex = 1;
                            } else {
                                buttonIndex--;
                            }
                            // Only the button panel changes, so only that area is repainted.
                            repaint(textX, buttonY, panelWidth, buttonHeight);
                        }
                        return;
                    case Canvas.DOWN:
                        if (focusArea == 0) {
                            if (menuIndex >= 5) {
                                menuIndex = 0;
                            } else {
                                menuIndex++;
                            }
                            repaint();
                        } else {
                            if (buttonIndex >= 1) {
                                buttonIndex = 0;
                            } else {
                                buttonIndex++;
                            }
                            repaint(textX, buttonY, panelWidth, buttonHeight);
                        }
                        return;
                    case Canvas.FIRE:
                        handleFire();
                        break;
                }
                return;
        }
    }

    /**
     * On the first FIRE the button stage opens. The mode is recorded, the stored score for that
     * mode is capped at 999, and serviceRepaints paints the panel before returning.
     */
    private void handleFire() {
        if (focusArea == 0) {
            focusArea = 1;
            buttonIndex = 0;
            try {
                // Stops the menu music while a mode is chosen; player errors are ignored.
                if (QDogMIDlet.player.getState() == Player.STARTED) {
                    QDogMIDlet.player.close();
                }
            } catch (Exception e) {
            }
            selectedMode = menuIndex;
            gameIndex = selectedMode;
            score = HighScoreStore.getScore(gameIndex);
            if (score > 999) {
                score = 999;
            }
            resumeAvailable = false;
            repaint(textX, buttonY, panelWidth, buttonHeight);
            serviceRepaints();
        } else if (buttonIndex == 0) {
            Displayable screen;
            switch (selectedMode) {              //开始游戏选项的判断选择
                case 0:
                    if (resumeAvailable) {
                        screen = JumesScreen.getInstance();
                        Display.getDisplay(QDogMIDlet.instance).setCurrent(screen);
                    } else {
                        screen = JumesScreen.getInstance();
                        Display.getDisplay(QDogMIDlet.instance).setCurrent(screen);
                    }
                    break;
                case 1:
                    if (resumeAvailable) {
                        screen = Level1Screen.getInstance();
                        Display.getDisplay(QDogMIDlet.instance).setCurrent(screen);
                    } else {
                        screen = Level1Screen.getInstance();
                        Display.getDisplay(QDogMIDlet.instance).setCurrent(screen);
                    }
                    break;
                case 2:
                    if (resumeAvailable) {
                        screen = DogDiveGame.getInstance();
                        Display.getDisplay(QDogMIDlet.instance).setCurrent(screen);
                    } else {
                        screen = DogDiveGame.getInstance();
                        Display.getDisplay(QDogMIDlet.instance).setCurrent(screen);
                    }
                    break;
                // Mixed mode: a resume returns to the game held in BaseGameCanvas.nextScreen;
                // otherwise a random game starts.
                case 5: //混合模式
                    mixedMode = true;
                    if (resumeAvailable) {
                        Display.getDisplay(QDogMIDlet.instance).setCurrent(BaseGameCanvas.nextScreen);
                    } else {
                        openRandomGame();
                        return;
                    }
                    break;
                case 3:
                    if (resumeAvailable) {
                        screen = NarutoGame.getInstance();
                        Display.getDisplay(QDogMIDlet.instance).setCurrent(screen);
                    } else {
                        screen = NarutoGame.getInstance();
                        Display.getDisplay(QDogMIDlet.instance).setCurrent(screen);
                    }
                    break;
                case 4:
                    if (resumeAvailable) {
                        screen = NinewordGame.getInstance();
                        Display.getDisplay(QDogMIDlet.instance).setCurrent(screen);
                    } else {
                        screen = NinewordGame.getInstance();
                        Display.getDisplay(QDogMIDlet.instance).setCurrent(screen);
                    }
                    break;
            }
        } else if (buttonIndex == 1) {
            // Button 1 opens the leaderboard canvas built with argument 4.
            Display.getDisplay(QDogMIDlet.instance).setCurrent(new DogGameCanvas(4));
        }
    }

    private static void openRandomGame() {
        Displayable displayable;
        BaseGameCanvas.nextScreen = null;
        // The result is 0 to 3. If nextInt returns Integer.MIN_VALUE, abs leaves it negative, but
        // MIN_VALUE % 4 is 0, so that case falls to case 0. Mode 0's screen is not among the
        // choices.
        int num = Math.abs(new Random().nextInt()) % 4;
        switch (num) {
            case 0:
                displayable = Level1Screen.getInstance();
                Display.getDisplay(QDogMIDlet.instance).setCurrent(displayable);
                break;
            case 1:
                displayable = DogDiveGame.getInstance();
                Display.getDisplay(QDogMIDlet.instance).setCurrent(displayable);
                break;
            case 2:
                displayable = NarutoGame.getInstance();
                Display.getDisplay(QDogMIDlet.instance).setCurrent(displayable);
                break;
            default:
                displayable = NinewordGame.getInstance();
                Display.getDisplay(QDogMIDlet.instance).setCurrent(displayable);
                break;
        }
        ((BaseGameCanvas) displayable).level = 0;
    }

    /**
     * previous must be null or a BaseGameCanvas, or the cast throws. A hidden game is kept for
     * resuming. Any other case, null included, clears mixed mode, stops the previous game, and
     * then shows this menu.
     */
    public final void setPreviousScreen(Displayable previous) {
        previousScreen = previous;
        BaseGameCanvas game = (BaseGameCanvas) previous;
        boolean gameHidden = game != null && game.getHidden();
        if (previous != null && gameHidden) {
            resumeAvailable = true;
        } else {
            if (game != null && !gameHidden) {
                resumeAvailable = false;
                closePrevious();
            } else {
                resumeAvailable = false;
                closePrevious();
            }
        }
        Display.getDisplay(QDogMIDlet.instance).setCurrent(this);
    }

    /**
     * previousScreen is not cleared, so later calls act on the same game again.
     */
    private void closePrevious() {
        mixedMode = false;
        if (previousScreen != null) {
            ((BaseGameCanvas) previousScreen).stopThread();
            ((BaseGameCanvas) previousScreen).clearNextScreen();
        }
    }
}
