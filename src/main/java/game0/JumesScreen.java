/*
 * Runs a one-screen runner game. Walls scroll right across a 128 by 128 off-screen buffer, and the
 * player must high-jump, jump or slide past each one. The thread in run ticks every frameDelay
 * milliseconds. Each tick calls updateGame to test the current wall against the player, move the
 * scenery and the wall, and advance any jump or slide; it then redraws sky, wall and player into
 * the buffer that paint copies to the screen. keyPressed starts moves only while the player is
 * running. A collision sets ready and ends the round; each wall passed raises level and shortens
 * frameDelay, and prepareLevel saves the best level and derives skill scores from it.
 */
package game0;

import QDog.BaseGameCanvas;
import QDog.HighScoreStore;
import QDog.ModeSelectCanvas;
import QDog.QDogMIDlet;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class JumesScreen extends BaseGameCanvas {


	private boolean paused;

	/**
	 * Read by updateActions and drawPlayer: state 2 is a normal jump with target 64 and state 3 a
	 * high jump with target 30.
	 */
	private byte playerState = 0;
	private Image cloudImage;
	
	private Image playerImage;
	
	private static int playerX = 0;
	private static int playerY = 0;
	private int 		playerWidth = 32;
	private int 		playerHeight = 29;			
	private int 		runWidth = 32;
	private int 		runHeight = 30;
	private int 		slideWidth = 80;
	private int 		slideHeight = 20;
	/**
	 * Running frame, toggled between 0 and 1 each time drawPlayer draws a running frame.
	 */
	private byte animFrame = 0;
	/**
	 * High-jump frame index, cycled 0 to 3 by drawPlayer and cleared by startHighJump.
	 */
	private byte jumpFrame = 0;
	/**
	 * Height where the climb stops; a smaller y is higher on screen.
	 */
	private static int jumpTarget;
	/**
	 * 1 while moving up or down as jumpDirection says, 0 while hanging at the top. It is left at 1
	 * after landing, which is the value the next jump needs to start climbing.
	 */
	private byte jumpPhase;
	private byte jumpDirection;
	/**
	 * Hang countdown: set to 6 at the top and reduced by 2 per tick, so the player holds for three
	 * ticks before falling.
	 */
	private byte jumpCounter;
	boolean	passed;
	Random		random;

	/**
	 * 0 is a low wall, 1 has tiles at top and bottom, 2 is tall; picked at random and read by both
	 * collision and drawing.
	 */
	private byte obstacleType;
	private int obstacleX;
	/**
	 * Set as a side effect of drawObstacles to the y of the last tile drawn; only the low-wall
	 * collision test reads it.
	 */
	private int obstacleY;
	// Texture
	private Image wallImage;
	private static int screenWidth;
	private static int screenHeight;
	
	/**
	 * Milliseconds between ticks. It starts at 100 and drops by 2 per wall passed while above 50,
	 * so it reaches 50 after 25 walls.
	 */
	public static int  frameDelay;

	


	
	private static int layerOneX, layerOneY;
	/**
	 * The two cloud copies start 128 apart, so one fills the gap the other leaves as they drift
	 * right.
	 */
	private static int layerTwoX2, layerTwoX;
	/**
	 * With slideRate 6, startSlide sets slideTimer to 100/6 = 16.
	 */
	private static byte slideRate;
	private static byte jumpStep;
	private static byte slideTimer;
	/**
	 * Set by a move key so run processes a tick on its next pass instead of waiting out
	 * frameDelay.
	 */
	private boolean tickNow = false;
	
	/**
	 * Lazily creates the single screen in nextScreen; synchronized so two callers cannot each
	 * create one.
	 */
	public static synchronized Displayable getInstance() {
		if(nextScreen == null)
		{
			nextScreen = new JumesScreen();
		}
		return nextScreen;
	}
	
	/**
	 * If any image load fails, all three references are set to null, including those already
	 * loaded.
	 */
	public JumesScreen() {

		resetRound();
		
		
        try {
            cloudImage =  Image.createImage("/images/jumes/cound.png");
            wallImage = Image.createImage("/images/jumes/wall.png");
            playerImage = Image.createImage("/images/jumes/renzhe.png");
        } catch (IOException x) {
        	cloudImage = null;  wallImage = null; playerImage = null;
        }
        
	}
	/**
	 * Returns every field to its start value: the player runs at x 88, the wall waits at x -128
	 * with a new random type, level is 1 and frameDelay is 100. It also reloads the two experience
	 * scores from store slots 26 and 27 and clears the skill scores that prepareLevel fills.
	 */
	private void resetRound()
	{
		frameDelay = 100;
		
		this.hidden = false;
		this.ready = false;
        layerOneX = -128; layerOneY = 0;
		layerTwoX2 = -128;  layerTwoX = 0;
		// y 91 here, while landing and the end of a slide put the player at 90.
		playerX = 88; playerY = 91; jumpPhase =1;
		playerState = 1; animFrame = 0; jumpDirection = 0;
        slideRate = 6; jumpStep = 15;
		this.level = 1;
        resetScene(128, 128);
        levelDone = true;
        ModeSelectCanvas.expScores[0] = HighScoreStore.getScore(26);
		ModeSelectCanvas.expScores[1] = HighScoreStore.getScore(27);
		ModeSelectCanvas.skillScores[0] = 0;
		ModeSelectCanvas.skillScores[1] = 0;
	}
	/**
	 * One tick of game logic. A collision only sets ready; the next call, seeing ready, waits half
	 * a second, drops the thread reference and opens stat allocation instead of updating.
	 * Collisions are tested before the wall moves, so they use the position drawn on the previous
	 * tick.
	 */
	private void updateGame()
	{
		if(ready)
		{
			levelDone = false;
			sleepMillis(500);
			thread = null;
			this.showStatAllocation(0);
			return;
		}
		//low wall collision detection
		if(obstacleType==0)
		{		
			// The wall's band is x0 to x0+6 and the player's is x1 to x1+12; the three tests catch
			// either player edge inside the band, or the player spanning it. With playerX 88, x1
			// is 100, so obstacleX from 74 to 92 overlaps; a wall starting at -128 and moving by
			// 10 reaches 82 and 92.
			int x0=obstacleX + 20;
			int y0=obstacleY + 10;

			int x1 = getPlayerX()+12;
			int y1 = getPlayerY();
            
			int width0=6;
			int width1=12;
			int height1=32;

			int x00=x0+width0;
			int x11=x1+width1;
			
			if(((x0<=x1)&&(x1<=x00))||((x0<=x11)&&(x11<=x00)) || (x1<x0&&x11>x00) )
			{
				// y0 comes from obstacleY as last set by drawObstacles. For the low wall that is
				// 78, so y0 is 88. Standing at y 90 (bottom 122) hits; a high jump held at y 30
				// (bottom 62) clears.
				if(y1+height1>=y0){ready = true;};
			}
		}
	
				
		//top and bottom wall collision detection
		if(obstacleType==1)
		{
			
			
			// The lower part hits if the player's bottom (y plus 30) reaches 110, that is y 80 or
			// more; the upper part hits if y is 40 or less. Running at 90 and sliding at 101 hit
			// the bottom, and a high jump held at 30 hits the top, while a normal jump held at 64
			// passes both tests.
			int x0=obstacleX + 20;

			int x1 = getPlayerX()+12;
			int y1 = getPlayerY();
            
			int width0=6;
			int width1=12;
			int height1=30;

			int x00=x0+width0;
			int x11=x1+width1;
			int y11=y1+height1;			

			if((((x0<=x1)&&(x1<=x00))||((x0<=x11)&&(x11<=x00))||(x1<x0&&x11>x00))&&(y11>=110))
			{ready = true;}
			
			x0=obstacleX + 20;
			x1 = getPlayerX()+12;
			y1 = getPlayerY();
            
			width0=6;
			width1=12;

			x00=x0+width0;
			x11=x1+width1;
			
			if((y1<=40)&&(((x0<=x1)&&(x1<=x00))||((x0<=x11)&&(x11<=x00))||(x1<x0&&x11>x00)))
			{ready = true;}
			
	
		}
				//tall wall, passed only while sliding
				
		if(obstacleType==2)
		{
			
			// Uses a player offset of 8 rather than 12; while sliding playerX is 75, so x1 is 83.
			// Any y of 100 or less hits, and only startSlide puts y at 101.
			int x0=obstacleX + 20;

			int x1 = getPlayerX()+8;
			int y1 = getPlayerY();
            
			int width0=6;
			int width1=12;

			int x00=x0+width0;
			int x11=x1+width1;

			if((((x0<=x1)&&(x1<=x00))||((x0<=x11)&&(x11<=x00)) || (x1<x0&&x11>x00) )&&(y1<=100))
			{ready = true;}	
			
		}
		
		
		//background position
		if(layerOneY > 122){
            // Once y passes 122, both coordinates move back by 128 together, so x stays exactly
            // 128 below y.
            layerOneY -= 128;
            layerOneX -= 128;
			}else{
		    layerOneX += 6;
            layerOneY+=6;
			}
			
		// When the lead copy passes x 128, both move back by 122; for example, 129 and 1 become 7
		// and -121.
		if(layerTwoX > 128){
            layerTwoX -= 122;
            layerTwoX2 -= 122;
			}else{
		    
			layerTwoX2+=1;
            layerTwoX+=1;
			}
		// The wall moves, or is replaced after passing, before the player's move advances.
		updateObstacle();

		
		
		updateActions();

		// Tells paint to redraw the HUD text on its next call.
		dirty = true;
	}
	
	private void drawScene()
	{
        drawBackground();

	}
	/**
	 * Paints eight horizontal colour bands over the whole 128 by 128 buffer, the last 8 rows from
	 * y 120 being the ground, then both cloud copies at y 16. Anchor 20 is TOP|LEFT.
	 */
	private synchronized void drawBackground()
	{		
		bufferGraphics.setColor(255, 255, 255);
		bufferGraphics.setColor(254,98,6);
		bufferGraphics.fillRect(0,0,128,16);
		bufferGraphics.setColor(254, 110, 6);
		bufferGraphics.fillRect(0,16,128,13);
		bufferGraphics.setColor(254, 123, 6);
		bufferGraphics.fillRect(0,29,128,13);
		bufferGraphics.setColor(254, 135, 6);
		bufferGraphics.fillRect(0,42,128,12);
		bufferGraphics.setColor(254, 158, 6);
		bufferGraphics.fillRect(0,54,128,11);
		bufferGraphics.setColor(254, 186, 6);
		bufferGraphics.fillRect(0,65,128,20);
		bufferGraphics.setColor(254, 218, 6);
		bufferGraphics.fillRect(0,85,128,35);
		bufferGraphics.setColor(116, 119, 24);
		bufferGraphics.fillRect(0,120,128,8);
				
		bufferGraphics.drawImage( cloudImage, layerTwoX, 16, 20);
        bufferGraphics.drawImage( cloudImage, layerTwoX2, 16, 20);
        
	}

	//Action parameters	

	private void updateActions()
	{		
	     // playerState: 1 running, 2 and 3 airborne (both use updateJump), 4 sliding.
	     if(playerState == 2) {            updateJump(); }
        if(playerState == 3) {    updateJump();}
        if(playerState == 4) {    updateSlide(); }
	}	


 /**
  * Climbs to y 30. jumpPhase and jumpDirection are not set here; they rely on the 1 and 0 left by
  * the last landing or by resetRound.
  */
 private void startHighJump() {
        playerState = 3;  jumpFrame = 0;
        jumpTarget = 30;
        repaint();
    }
      /**
       * Climbs to y 64; jumpFrame is left alone because state 2 draws a single frame.
       */
      private void startJump() {
        playerState = 2; jumpTarget = 64; repaint();
    }
 
 	private void startSlide() {
        playerState = 4;
        // The timer must be even, because updateSlide subtracts 2 and ends only on exactly zero;
        // 16 ends the slide after 8 ticks.
        slideTimer = (byte) (100 / slideRate);
        playerX = 75;
        playerY = 101;
    }
 
  /**
   * Climbing from 90 by 15 gives 75, 60, 45, 30 for a high jump, and 75, 60, then a clamp to 64
   * for a normal one. At the top the player hangs three ticks, then descends by 15 until clamped
   * at 90, where the state returns to running.
   */
  private void updateJump() {
        if (jumpPhase == 1) {
            if (jumpDirection == 0) {
                playerY -= jumpStep;
                if (playerY <= jumpTarget) {
                    playerY = jumpTarget;
                    jumpPhase = 0;
                    jumpCounter = 6;
                }
            }
            if (jumpDirection == 1) {
                playerY += jumpStep;
                if (playerY >= 90) {
                    playerY = 90;
                   playerState = 1;
                    jumpDirection = 0;
                }
            }
            repaint();
        } else {
            jumpCounter -= 2;
            if (jumpCounter <= 0) {
                jumpDirection = 1;
                jumpPhase = 1;
            }
        }
    }
    
  private void updateSlide()
    {
        slideTimer--;
        slideTimer--;
        if(slideTimer == 0)
        {
         playerState = 1;
            animFrame = 0;
            playerX = 88;
            playerY = 90;
        }
        repaint();
    }
    	

//Player	
private static int getPlayerX(){return playerX;}
	private static int getPlayerY(){return playerY;}

/**
 * Draws one frame from the player sheet. The clip is set to the player's rectangle and the sheet
 * is drawn shifted by that frame's offset, so only the wanted frame shows; then the clip is reset
 * to the whole canvas. Each call also advances the running or high-jump animation, so frames
 * change once per drawn tick.
 */
private void drawPlayer() {
       
            if(playerState == 2)
            {
            
                bufferGraphics.setClip(playerX, playerY, playerWidth, playerHeight);
    bufferGraphics.drawImage(playerImage, playerX - 92, playerY, Graphics.TOP|Graphics.LEFT);
  bufferGraphics.setClip(0, 0, getWidth(), getHeight());
repaint(playerX, playerY, playerWidth, playerHeight);
           
            }
            if(playerState == 3)

            {

             // Four frames in turn from different sheet offsets; after the last, jumpFrame returns
             // to 0.
             switch(jumpFrame)
            {

                case 0: {
                    bufferGraphics.setClip(playerX, playerY, playerWidth, playerHeight);
                    bufferGraphics.drawImage(playerImage, playerX - 124, playerY, Graphics.TOP|Graphics.LEFT);
          bufferGraphics.setClip(0, 0, getWidth(), getHeight());
          repaint(playerX, playerY, playerWidth, playerHeight);
                    jumpFrame++;
                    } break;

                case 1:  {
                     bufferGraphics.setClip(playerX, playerY, playerWidth, playerHeight);
                     bufferGraphics.drawImage(playerImage, playerX - 32, playerY -32, Graphics.TOP|Graphics.LEFT);
          bufferGraphics.setClip(0, 0, getWidth(), getHeight());
          repaint(playerX, playerY, playerWidth, playerHeight);
                jumpFrame++;
                }break;

                case 2:  {
                   bufferGraphics.setClip(playerX, playerY, playerWidth, playerHeight);
                   bufferGraphics.drawImage(playerImage, playerX - 64, playerY -32, Graphics.TOP|Graphics.LEFT);
          bufferGraphics.setClip(0, 0, getWidth(), getHeight());
            repaint(playerX, playerY, playerWidth, playerHeight);
                    jumpFrame++;
                }break;

                case 3:  {
                   bufferGraphics.setClip(playerX, playerY, playerWidth, playerHeight);
                   bufferGraphics.drawImage(playerImage, playerX , playerY -32, Graphics.TOP|Graphics.LEFT);
          bufferGraphics.setClip(0, 0, getWidth(), getHeight());
repaint(playerX, playerY, playerWidth, playerHeight);
            jumpFrame = 0;
                    }  break;

             }
            repaint();
            }
        if(playerState == 4)
            {
               // Sliding uses the wider 80 by 20 clip.
               bufferGraphics.setClip(playerX, playerY, slideWidth, slideHeight);
                    bufferGraphics.drawImage(playerImage, playerX - 90, playerY -32, Graphics.TOP|Graphics.LEFT);
          bufferGraphics.setClip(0, 0, getWidth(), getHeight());
repaint(playerX, playerY, slideWidth, slideHeight);
            }
            if(playerState == 1)
            {
                switch(animFrame)
                {
                    case 0: {

                        bufferGraphics.setClip(playerX, playerY, runWidth, runHeight);
                        bufferGraphics.drawImage(playerImage, playerX - 28 , playerY, Graphics.TOP|Graphics.LEFT);
          bufferGraphics.setClip(0, 0, getWidth(), getHeight());
          repaint(playerX, playerY, runWidth, runHeight);
                        animFrame++;

                    }break;

                    case 1: {

                        bufferGraphics.setClip(playerX, playerY, runWidth, runHeight);
                        bufferGraphics.drawImage(playerImage, playerX - 60, playerY, Graphics.TOP|Graphics.LEFT);
          bufferGraphics.setClip(0, 0, getWidth(), getHeight());
          repaint(playerX, playerY, runWidth, runHeight);
                        animFrame = 0;

                    }break;

                }
            repaint();
            }
        }
       

	

//Obstacle  
private void resetScene(int width, int height) {
        // Called from resetRound with 128 by 128; also creates the Random that randomizeObstacle
        // reuses.
        this.passed = false;

        this.random = new Random();
        
        // Shifting left by one and then unsigned right by one clears the sign bit, so the
        // remainder by 3 is 0, 1 or 2.
        obstacleType = (byte)((random.nextInt()<<1 >>> 1)%3);
        
        obstacleX = -128;
        screenWidth = width;
        screenHeight = height;
    }        
/**
 * After passing, the wall restarts at -64 rather than -128. From -64, steps of 10 reach 76 and 86
 * inside the hit zone, and 126 then 136, which counts as passed.
 */
private void updateObstacle() {
        checkPassed();
                if (!this.passed) {
                    obstacleX += 10;
                   
                } else {
                    obstacleX = -64;
                               
                    if(frameDelay>50) frameDelay -= 2;
                    
                   level++;
                    passed = false;
                    
                    randomizeObstacle();
                }
       	       
    }
    private void checkPassed() {
		    // Uses screenWidth set by resetScene, so the wall counts as passed once its left edge
		    // is at x 128 or beyond.
		    if (obstacleX >= screenWidth) {
	            passed = true;
	       		 }
    }
    private void randomizeObstacle() {
    	obstacleType = (byte)((random.nextInt()<<1 >>> 1)%3);
    }
    /**
     * Draws the wall as tiles 14 pixels apart and leaves obstacleY at the last tile's y: 78 for
     * type 0, 42 for type 1 and 84 for type 2.
     */
    private void drawObstacles() {
     
    	
    	
    	if(obstacleType == 0)
		{  
			// Three tiles at y 106, 92 and 78, stacked up from the ground at 120.
			obstacleY = screenHeight - 8;
					
			for (int i = 0; i < 3; i++) {
				obstacleY -= 14;
			
				bufferGraphics.drawImage(wallImage, obstacleX, obstacleY, 20);
				
			}		
		}
		

    	
    	if(obstacleType == 1)
		{              
			// One tile at y 106, then four at y 0, 14, 28 and 42.
			obstacleY = screenHeight - 8 -14;
				
				bufferGraphics.drawImage(wallImage, obstacleX, obstacleY, 20);
			
			 obstacleY = 0;
				
				bufferGraphics.drawImage(wallImage, obstacleX, obstacleY, 20);
				obstacleY += 14; 
			    bufferGraphics.drawImage(wallImage, obstacleX, obstacleY, 20); 
				obstacleY += 14; 
				 bufferGraphics.drawImage(wallImage, obstacleX, obstacleY, 20); 
				obstacleY += 14; 
				 bufferGraphics.drawImage(wallImage, obstacleX, obstacleY, 20);
		}
		if(obstacleType == 2)
		{
			// Seven tiles at y 0 to 84, from the top down.
			obstacleY= -14;
			//texture
			for (int i = 0; i < 7; i++) {
				obstacleY += 14;			
			
				bufferGraphics.drawImage(wallImage, obstacleX, obstacleY, 20);	
			}
	
		}
    	   
    }

   
    
    protected final synchronized void suspend()
    {
        // run skips updating and drawing while hidden is set, though its loop keeps going.
        hidden = true;
    }
    protected final synchronized void resume()
    {
        hidden = false;
        if (!paused) {
			notify();
		}
    }
    /**
     * Copies the buffer to the screen at 7, 22 on every call, but redraws the HUD and the level
     * and best-score text only when a tick has set dirty.
     */
    public final void paint(Graphics g)
    {
        if(dirty)
        {
            dirty = false;
            this.drawHud(g);
            String s2 = "S: "+ level + "/" + ModeSelectCanvas.score;
			g.setColor(255, 255, 255);
			g.drawString(s2, ModeSelectCanvas.textX+3, 2, 20);
        }
        g.drawImage(buffer, 7, 22, 20);
        if(state == 2)
        {
            drawRetryExit(g);
        }else{
        if(state == 1)
        {
           
          g.setColor(68, 6, 181);
            g.fillRect(135, 188, 30, 20);
        }
        }
    }

    /**
     * Calls resetRound, then ticks while stopped is true. l holds the time of the last tick and l1
     * the current time; starting l1 at l plus frameDelay makes the first pass tick at once.
     * Between checks the loop sleeps 1 ms.
     */
    public final void run()
    {
         resetRound();
         this.stopped = true;
        while(stopped)
        {
            long l = System.currentTimeMillis();
            long l1 = l + frameDelay;
            while(stopped)
            {
            	if (l1 - l >= frameDelay || tickNow) {
                tickNow = false;
                if(!hidden)
                {
                    updateGame();
                    if(ready)
                    {
                        // After a collision the draw is skipped and l is not advanced, so the next
                        // pass ticks again and updateGame ends the round.
                        continue;
                    }
                    drawScene();
                    try{
                    drawObstacles();
                    drawPlayer();
					repaint();
					}catch(Exception ex){}
                 	}
                // The next tick is timed from when this tick began, not from when it finished.
                l = l1;
            	}
                try{
                Thread.sleep(1L);
                }catch(Exception exception1)
                {
                }
                l1 = System.currentTimeMillis();
            }
        }
    }

    public final void keyPressed(int i)
    {
        // levelDone stays false until resetRound sets it, so keys are ignored before a round
        // starts and after restart is pressed.
        if(!levelDone) {
			return;
		}
        // right soft key or '*' while playing: pause and leave the game
        if((i==-7||i==KEY_STAR)&&!this.ready){
		suspend();
		((ModeSelectCanvas)ModeSelectCanvas.getInstance()).setPreviousScreen(this);
		return;
		 }
        // '#' is ignored while playing
        if(i == KEY_POUND && !this.ready) {
			return;
		}
        if(ready)
        {
            // After a crash, the right soft key or '#' hands this screen to
            // ModeSelectCanvas.setPreviousScreen.
            if(i==-7||
i==KEY_POUND){
				((ModeSelectCanvas)ModeSelectCanvas.getInstance()).setPreviousScreen(this);
            }else
                // left soft key or fire: restart
                if(i == -6 || getGameAction(i) == FIRE)
                {

                    // Restart clears ready and levelDone. A new round starts only when stopped is
                    // false: in mixed mode a fresh screen from createGameScreen(0) is shown,
                    // otherwise this screen runs again on a new thread whose run calls resetRound.
                    state = 0;
                   this.ready = false;
                    this.levelDone = false;
                    if(!stopped)
                    {
                        if(ModeSelectCanvas.mixedMode)
                        {
                            clearNextScreen();
                            Displayable displayable = createGameScreen(0);
                            Display.getDisplay(QDogMIDlet.instance).setCurrent(displayable);
                        } else
                        {
                            thread = new Thread(this);
                            thread.start();
                        }
                    }
                }
        }
        if(!stopped) {
			return;
		}
        // Moves are accepted only while running, so a jump or slide cannot be restarted midway.
        if(playerState == 1)
        {
            // Keys 2, 5 and 8 are checked first; other keys fall through to game actions, where
            // LEFT, DOWN and RIGHT give the same three moves.
            switch(i)
            {
            case KEY_NUM2:
                tickNow = true;
                startHighJump();
                break;

                case KEY_NUM5:
                     tickNow = true;
                     startJump();
                     break;

                case KEY_NUM8:
                    tickNow = true;
                    startSlide();
                    break;

                default:
        switch(getGameAction(i))
        {
            case LEFT:
                tickNow = true;
                startHighJump();
                break;
            case RIGHT:
                tickNow = true;
                startSlide();
                break;

            case DOWN:
                tickNow = true;
                startJump();
                break;
        }
                    break;
                   }
            repaint();
        }
       
    }

    /**
     * Saves a new best level under "jumes" when level beats ModeSelectCanvas.score, then sets both
     * skill scores to the sum of squares from 1 to level, capped at 300. For level 9 that is
     * 9·10·19/6 = 285; level 10 gives 385, so 300 is used.
     */
    protected final void prepareLevel() {
		if(this.level > ModeSelectCanvas.score)
        {
            ModeSelectCanvas.score = this.level;
            HighScoreStore.saveScore(0, this.level, "jumes");
        }
    	int max_para=level*(level+1)*(level*2+1)/6;
		if(max_para<300){
			ModeSelectCanvas.skillScores[0] = max_para;
			ModeSelectCanvas.skillScores[1] = max_para;
		}else{
			ModeSelectCanvas.skillScores[0] = 300;
			ModeSelectCanvas.skillScores[1] = 300;
		}
	        this.trainSkill(0);
	        this.trainSkill(1);
	     }


    protected final void onPause() {

        // The images are loaded only in the constructor.
        cloudImage = null; playerImage = null; wallImage = null;
        
        buffer = null; bufferGraphics = null;
    }
}
