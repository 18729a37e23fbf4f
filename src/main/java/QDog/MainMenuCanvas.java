/*
 * Draws the full-screen main menu of six items with drifting clouds and moves a pointer between
 * the items. It switches the display to the screen an item leads to, or to an exit dialog drawn on
 * this canvas. showNotify loads images and starts a thread that moves the clouds every 200 ms and
 * repaints. hideNotify stops that thread and drops the shared instance, so getInstance builds a
 * fresh canvas next time, while the static selection and cloud positions carry over.
 * BaseGameCanvas.selectionEnabled is cleared after each selection and restored by the thread or by
 * dialog keys, so a repeated key press cannot choose twice.
 */
package QDog;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuCanvas extends Canvas implements Runnable {
    private Image menuImage = null;
    public static Displayable instance = null;
    private static int selectedIndex = 0;
    private boolean running = false;
    /**
     * Top-left point of the arrow for each menu item, indexed by selectedIndex 0 to 5.
     */
    private static int[][] itemPositions = new int[][] {
    	{77, 37}, {103, 27}, {155, 66}, {150, 114}, {135, 81}, {103, 78}
    };
    private Image cloudImage;
    private Thread thread;
    /**
     * 0 shows the menu and 1 the exit dialog; paint and keyPressed branch on it.
     */
    private int menuState;
    /**
     * True when the upper dialog line, the exit choice, is highlighted; false when the return
     * choice is.
     */
    private boolean exitSelected;
    /**
     * Top-left of each of the three clouds; run moves their x values and wraps them.
     */
    private static int[][] cloudPositions = new int[][] {
    	{26, 15}, {74, 152}, {5, 182}
    };

    public static synchronized Displayable getInstance() {
        if(MainMenuCanvas.instance == null) {
            MainMenuCanvas.instance = new MainMenuCanvas();
        }
        return MainMenuCanvas.instance;
    }

    private MainMenuCanvas() {
        this.setFullScreenMode(true);
    }

    private void releaseResources() {
        // The next getInstance then builds a new canvas, which gets its own showNotify.
        MainMenuCanvas.instance = null;
        this.thread = null;
    }

    private void loadImages() {
        try {
            // A missing image leaves its field null and paint skips it; the background and arrow
            // still draw.
            this.menuImage = Image.createImage("/images/ui/mainmenu.png");
            this.cloudImage = Image.createImage("/images/ui/cloud.png");
        }
        catch(Exception ex) {
        }
    }

    protected final void hideNotify() {
        this.running = false;
        this.cloudImage = null;
        this.releaseResources();
    }

    protected final void showNotify() {
        this.loadImages();
        this.thread = new Thread(this);
        this.running = true;
        this.thread.start();
        // keyPressed also calls this to leave the exit dialog, so it resets the menu state and the
        // dialog choice as well as restarting the clouds.
        this.menuState = 0;
        this.exitSelected = false;
    }

    public final void paint(Graphics graphics) {
        if(this.menuState == 0) {
        	graphics.setColor(162, 226, 252);
            graphics.fillRect(0, 0, 176, 220);
            if(this.menuImage != null) {
                // Anchor 24 is RIGHT | TOP, so the image's right edge sits at x 175, one pixel
                // inside the 176-wide background.
                graphics.drawImage(this.menuImage, 175, 38, 24);
            }
            
            // Each cloud is clipped to a 62 by 14 area at its position, so only the top rows of
            // the cloud image show; anchor 0x14 is TOP | LEFT.
            graphics.setClip(MainMenuCanvas.cloudPositions[0][0], MainMenuCanvas.cloudPositions[0][1], 62, 14);
            if(this.cloudImage != null) {
                graphics.drawImage(this.cloudImage, MainMenuCanvas.cloudPositions[0][0], MainMenuCanvas.cloudPositions[0][1], 0x14);
            }
            graphics.setClip(MainMenuCanvas.cloudPositions[1][0], MainMenuCanvas.cloudPositions[1][1], 62, 14);
            if(this.cloudImage != null) {
                graphics.drawImage(this.cloudImage, MainMenuCanvas.cloudPositions[1][0], MainMenuCanvas.cloudPositions[1][1], 0x14);
            }
            graphics.setClip(MainMenuCanvas.cloudPositions[2][0], MainMenuCanvas.cloudPositions[2][1], 62, 20);
            if(this.cloudImage != null) {
                // Drawn 14 pixels higher inside a 20-pixel-tall clip, the third cloud shows rows
                // 14 to 33 of the image instead of its top strip.
                graphics.drawImage(this.cloudImage, MainMenuCanvas.cloudPositions[2][0], MainMenuCanvas.cloudPositions[2][1] - 14, 20);
            }
            
            // The full clip is restored so the text and the arrow are not cut to the last cloud's
            // area.
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
            // While selections are blocked, run sets selectionEnabled back after two ticks.
            if(!BaseGameCanvas.selectionEnabled) {
            	graphics.setColor(0, 0, 0);
            	graphics.drawString("Loading...", 70, 5, 20);
            }
            
            // The arrow is drawn on every menu frame from the static index; index 2, for example,
            // puts it at (155, 66).
            graphics.drawImage(QDogMIDlet.downArrowImage, MainMenuCanvas.itemPositions[MainMenuCanvas.selectedIndex][0], MainMenuCanvas.itemPositions[MainMenuCanvas.selectedIndex][1], 20);
        } else {
            this.drawExitDialog(graphics);
        }
    }

    public final void run() {
        while(true) {
        	// A thread that is no longer this canvas's thread stops, so a canvas shown again while
        	// an old thread sleeps moves its clouds with one thread only.
        	if(!this.running || this.thread != Thread.currentThread()) break;
        	
            // Every tick moves each cloud 2 pixels left.
            MainMenuCanvas.cloudPositions[0][0] -= 2;
            MainMenuCanvas.cloudPositions[1][0] -= 2;
            MainMenuCanvas.cloudPositions[2][0] -= 2;
            // A cloud past x -70 restarts at the right edge, 176; from 176 it takes 124 ticks,
            // about 25 s, to reach -72 and wrap.
            if(MainMenuCanvas.cloudPositions[0][0] < -70) {
                MainMenuCanvas.cloudPositions[0][0] = 176;
            }
            if(MainMenuCanvas.cloudPositions[1][0] < -70) {
            	MainMenuCanvas.cloudPositions[1][0] = 176;
            }
            if(MainMenuCanvas.cloudPositions[2][0] < -70) {
            	MainMenuCanvas.cloudPositions[2][0] = 176;
            }
            
            // A thread stopped during the cloud step skips the repaint and the sleep.
            if(this.running) {
                this.repaint();
                
                try {
                	Thread.sleep(200);
                }
                catch(Exception e) {
                }
            }
            
            // Checked again after the sleep, so a thread stopped while sleeping does not touch the
            // selection state.
            if(!this.running || this.thread != Thread.currentThread()) break;
            
            // After two ticks with selections blocked, roughly 400 ms of shown menu, selections are
            // accepted again and selectionTicks restarts at 0.
            if(!BaseGameCanvas.selectionEnabled) {
            	BaseGameCanvas.selectionTicks = BaseGameCanvas.selectionTicks + 1;
                if(BaseGameCanvas.selectionTicks >= 2) {
                    BaseGameCanvas.selectionEnabled = true;
                    BaseGameCanvas.selectionTicks = 0;
                }
            }
        }
    }
    
    public final void keyPressed(int keyCode) {
    	switch(keyCode){
    	// Key code -7 and the 0 key are handled before game actions: on the menu they go straight
    	// to DogGameCanvas screen 0 without waiting for selectionEnabled, and in the dialog they
    	// close it whatever is highlighted.
    	case -7:
    	case Canvas.KEY_NUM0:
    		if(this.menuState == 0) { 
    			Display.getDisplay(QDogMIDlet.instance).setCurrent(DogGameCanvas.getInstance(0));
    			
    			return;
    		}
    		else{
    			BaseGameCanvas.selectionEnabled = true;
    			this.menuState = 0;
    			// The clouds stopped when the dialog opened start again.
    			this.showNotify();
                this.repaint();
                this.serviceRepaints();     			
    		}
    		return;
    	// Key code -6 behaves like FIRE below.
    	case -6:
    		if(this.menuState == 0){
    			// A selection runs only while selectionEnabled is true and then clears it, so a second
    			// press before run restores it is ignored.
    			if(BaseGameCanvas.selectionEnabled) {
    				this.handleSelection();
                    BaseGameCanvas.selectionEnabled = false;
                }
    		}else{
    			// In the dialog every key sets selectionEnabled back, because handleSelection stopped the
    			// thread that would otherwise do it; leaving the dialog starts that thread again.
    			BaseGameCanvas.selectionEnabled = true;
    			if(this.exitSelected) {
                    this.running = false;
                    QDogMIDlet.exitApp();
                    return;
                }
                this.menuState = 0;
                this.showNotify();
                this.repaint();
                this.serviceRepaints();
    		}
    		return;
    	}
    	
    	// Other keys are read as game actions; any action not listed is ignored.
    	switch(this.getGameAction(keyCode)) {
    	default:
    			return;
        case Canvas.UP:
        case Canvas.LEFT:
        	if(this.menuState == 0) {
            	// UP and LEFT raise the index and DOWN and RIGHT lower it, each wrapping: up from
            	// 5 goes to 0, down from 0 goes to 5.
            	if(MainMenuCanvas.selectedIndex >= 5) {
                    MainMenuCanvas.selectedIndex = 0;
                } else {
                	++MainMenuCanvas.selectedIndex;
                }
        	}
            else {
            	BaseGameCanvas.selectionEnabled = true;
                // In the dialog either direction toggles between its two choices.
                this.exitSelected = !this.exitSelected;
            }
            this.repaint();
            // serviceRepaints makes the new arrow or highlight show before the key handler
            // returns.
            this.serviceRepaints();
            
        	    return;
        case Canvas.FIRE:
        	if(this.menuState == 0) {
        		if(BaseGameCanvas.selectionEnabled) {
                    this.handleSelection();
                    BaseGameCanvas.selectionEnabled = false;
                }
        	}
            else {
            	BaseGameCanvas.selectionEnabled = true;
                // Choosing exit ends the application; the other choice returns to the menu and
                // restarts the clouds through showNotify.
                if(this.exitSelected) {
                    this.running = false;
                    QDogMIDlet.exitApp();
                    return;
                }
                this.menuState = 0;
                this.showNotify();
                this.repaint();
                this.serviceRepaints();
            }
        	
        	    return;
        case Canvas.DOWN:
        case Canvas.RIGHT:
        	if(this.menuState == 0) {
                if(MainMenuCanvas.selectedIndex <= 0) {
                    MainMenuCanvas.selectedIndex = 5;
                } else {
                	--MainMenuCanvas.selectedIndex;
                }
            }
            else {
            	BaseGameCanvas.selectionEnabled = true;
                this.exitSelected = !this.exitSelected;
            }
            this.repaint();
            this.serviceRepaints();
        }       	
    }

    private void handleSelection() {
        // The cloud thread is stopped before switching screens; clearing the thread field makes
        // run's identity check end it even between its running checks.
        this.running = false;
        this.thread = null;
        
        switch(MainMenuCanvas.selectedIndex) {
        case 0:
        {
        	Displayable currentState = ModeSelectCanvas.getInstance();
            Display.getDisplay(QDogMIDlet.instance).setCurrent(currentState);
            break;
        }
        case 1:
            Display.getDisplay(QDogMIDlet.instance).setCurrent(DogGameCanvas.getInstance(3));
            break;
        case 2:
        	// Items 2, 4 and 5 depend on whether an account is saved; without one they lead to
        	// DogGameCanvas screen 1.
        	if(MainMenuCanvas.hasSavedData()) {
        		Display.getDisplay(QDogMIDlet.instance).setCurrent(DogGameCanvas.getInstance(10));
        		break;
        	}
        	Display.getDisplay(QDogMIDlet.instance).setCurrent(DogGameCanvas.getInstance(1));
            break;
        case 3:
            // The dialog is drawn by this canvas while its thread is stopped; closing the dialog
            // restarts the thread.
            this.menuState = 1;
            this.exitSelected = false;
            this.repaint();
            this.serviceRepaints();
            break;
        case 4:
        {
        	if(!MainMenuCanvas.hasSavedData()) {
        		Display.getDisplay(QDogMIDlet.instance).setCurrent(DogGameCanvas.getInstance(1));
        	}
            else {
            	// Record 36 holds score 1 once PetForm mode 3 or 5 has saved a dog name; until
            	// then the name and sex form opens first.
            	if(HighScoreStore.getScore(36) != 1) {
            		PetForm petForm = new PetForm(3, 0);
                    Display.getDisplay(QDogMIDlet.instance).setCurrent(petForm);
                    break;	
            	}
            	Display.getDisplay(QDogMIDlet.instance).setCurrent(DogGameCanvas.getInstance(2));
            }
            break;
        }
        case 5:
        {
            if(!MainMenuCanvas.hasSavedData()) {
            	Display.getDisplay(QDogMIDlet.instance).setCurrent(DogGameCanvas.getInstance(1));
                break;
            }
            
            if(HighScoreStore.getScore(36) != 1) {
            	PetForm petForm = new PetForm(3, 0);
                Display.getDisplay(QDogMIDlet.instance).setCurrent(petForm);
                break;	
            }
            
            DogCareCanvas careCanvas = new DogCareCanvas();
        	Display.getDisplay(QDogMIDlet.instance).setCurrent(careCanvas);
            }  
        }
    }

    /**
     * True only when records 17 and 18, which PetForm fills with the account ID and password after
     * a login, both hold non-empty text; a null name, left by a failed load, counts as no account.
     */
    private static boolean hasSavedData() {
        String user=HighScoreStore.getName(17);
        String password=HighScoreStore.getName(18);
        
        if(user == null || password == null) return false;	
        if(user.length() > 0&&password.length() > 0) return true;
        
        return false;
    }

    /**
     * The black box drawn 5 pixels down and right of the white box gives it a shadow; the grey
     * outline sits 1 pixel outside the white box.
     */
    private void drawExitDialog(Graphics graphics) {    	
    	graphics.setColor(0, 0, 0);
    	graphics.fillRect(29, 88, 127, 59);
    	graphics.setColor(0xFF, 0xFF, 0xFF);
    	graphics.fillRect(24, 83, 127, 59);
    	graphics.setColor(0x82, 0x82, 0x82);
    	graphics.drawRect(23, 82, 128, 60);
    	graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    	graphics.setColor(0xFF, 0x62, 4);
    		
    	if(this.exitSelected) {
    		graphics.setColor(0, 0, 0);
    		// Anchor 17 is HCENTER | TOP, centring each label on x 88; the highlighted line is
    		// black and the other grey.
    		graphics.drawString("退出游戏", 88, 92, 17);
    		graphics.setColor(180, 180, 180);
    		graphics.drawString("返回游戏", 88, 116, 17);
    }
        else {
        	graphics.setColor(180, 180, 180);
    		graphics.drawString("退出游戏", 88, 92, 17);
    		graphics.setColor(0, 0, 0);
    		graphics.drawString("返回游戏", 88, 116, 17);
        }
    }
}
