/*
 * Runs a jump-timing minigame. The player figure stands at the left while one or two enemies slide
 * in from the right at a speed picked each round, and a round is decided when the tracked enemy
 * reaches x 33. run drives the loop on its own thread: each tick it advances the jump animation,
 * redraws the backdrop and the player, then calls updateObstacles, which moves the enemies,
 * settles the outcome and sleeps 80 ms. Being in jump frame 2 when the outcome tick comes advances
 * the level; frames 0 and 1 lead to showStatAllocation(3). keyPressed runs on the UI thread and
 * shares the jumping, levelDone, ready and stopped flags with the loop.
 */
package game3;

import QDog.BaseGameCanvas;
import QDog.HighScoreStore;
import QDog.ModeSelectCanvas;
import QDog.QDogMIDlet;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NarutoGame  extends BaseGameCanvas
{
	/**
	 * Lazily builds the single instance kept in the shared nextScreen field; later calls return
	 * that same object until nextScreen is cleared.
	 */
	public static synchronized Displayable getInstance()
	{
		if(nextScreen == null)
		{
			nextScreen = new NarutoGame();
		}
		return nextScreen;
	}

	private Image stub, mist, gulp, groud, drat;
	private Image playerFrames[] = new Image[3];
    int frame;
    /**
     * enemyX/enemyY hold the two enemies' positions, with index 1 the second enemy, drawn only
     * when twoEnemies is set; speed is pixels moved per tick.
     */
    private int enemyX[] = {130,145},enemyY[] = {79,84},speed[]={6,8,10,12};
    /**
     * Drawn from 0..2 in randomizeLayout, so only the speeds 6, 8 and 10 are reached.
     */
    private int posIndex;
    private int arrwalkframeH[][] = {{40,43},{56,64},{30,43}};
    /**
     * Top edge per player frame: frame 1 sits 25 px higher than frames 0 and 2, which is the
     * visible lift of a jump.
     */
    private int yPos[] = {64,39,64};
    private static int xPos = 4;
    /**
     * running stays true while enemies move; vulnerable is recomputed every tick from frame;
     * twoEnemies is decided by randomizeLayout.
     */
    private boolean gameInProgress,running,
    				jumping = false,vulnerable=false,twoEnemies = false;

    /**
     * Ticks since the jump key was pressed; run turns it into the current frame.
     */
    int frameTimer = 0;
    /**
     * Zero or negative, added to the 21-tick jump length, so -12 leaves a 9-tick jump.
     */
    int animYOffset = 0;
    private int enemyCount;
    int playerOffsetX = 0;
    int enemyFrame = 0;
    /**
     * Set on the first tick after running turns false; the outcome code waits for it, so a round
     * is decided one tick after the enemy reaches x 33.
     */
    boolean gotHit = false;
    boolean firstEnemyStopped = false;
    public long endTime, startTime;

    public NarutoGame()
    {
        try
        {
        	// An IOException is swallowed, leaving the images not yet loaded as null.
        	groud = Image.createImage("/images/Naruto/groud.png");
        	stub = Image.createImage("/images/Naruto/stub.png");
        	mist = Image.createImage("/images/Naruto/mist.png");
        	gulp = Image.createImage("/images/Naruto/gulp.png");
        	drat = Image.createImage("/images/Naruto/drat.png");

        } catch (IOException e)
        {
        }

        // playerFrames is indexed by frame, as is yPos; drawPlayer relies on this order.
        playerFrames[0] = gulp;
        playerFrames[1] = mist;
        playerFrames[2] = stub;
        jumping = false;
        this.level = 1;
        frame = 0;

        this.running = true;
        this.ready = false;
        this.animYOffset = 0;
        // levelDone gates keyPressed; starting true lets the first jump key through.
        this.levelDone = true;
        this.enemyFrame = 0;
        this.firstEnemyStopped = false;
    }

    /**
     * Called at the start of run; puts every round flag back to its idle value before the loop
     * begins.
     */
    private void resetRound()
    {
    	ModeSelectCanvas.currentGame = 3;
         jumping = false;
         frame = 0;
         ready = false;
         animYOffset = 0;
         enemyFrame = 0;
         running = true;
         gotHit = false;
         firstEnemyStopped = false;
         gameInProgress = false;
         hidden = false;
         busy = false;
         levelDone = true;
         // In mixed mode a nonzero level is kept and re-applied; level 0 means a fresh mixed run,
         // so experience slots 26..30 are reloaded and all five skill gains zeroed. Outside mixed
         // mode only slots 0 and 2 are touched.
         if(ModeSelectCanvas.mixedMode)
   		{
     	   if(level!=0)
     	   {
     		   setLevel(this.level);
     	   }
     	   else
     	   {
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
   		}
   		else
   		{
     		level = 1;
         	ModeSelectCanvas.expScores[0] = HighScoreStore.getScore(26);
        	ModeSelectCanvas.expScores[2] = HighScoreStore.getScore(28);
        	ModeSelectCanvas.skillScores[0] = 0;
          	ModeSelectCanvas.skillScores[2] = 0;
   		}
         // Also runs after setLevel has already randomized, so that path lays out twice and the
         // second draw counts.
         randomizeLayout();
    }

    private void randomizeLayout()
    {
         // posIndex picks the speed; rand shifts both start points equally, so the second enemy
         // trails the first by 20 px. Example: rand 10 and posIndex 1 put enemy 0 at x 140 moving
         // 8 px a tick, reaching the clamp at x 33 on the 14th tick (140 - 14*8 = 28).
         posIndex = Math.abs(new Random().nextInt())%3;
         int rand = Math.abs(new Random().nextInt())%30;
         enemyX[0] = 130 + rand;
         enemyX[1] = 150 + rand;
         enemyY[0] = 79;
         enemyY[1] = 87;
         // enemyCount is 1 or 2.
         enemyCount = Math.abs(new Random().nextInt())%2;
         enemyCount++;
         // enemyCount 2 brings in the second enemy; below level 15 it never appears.
         if(enemyCount==2)
        	 twoEnemies = true;
         else
           	 twoEnemies = false;
         if(this.level<15)
      	   twoEnemies = false;
    }

    private void nextLevel()
    {
         gameInProgress = false;
         levelDone = false;

         // show next level screen
         showLevelIntro(500);
         
         // update scores
         int exp;
         // Gain is 10 + level*level/10 in integer math, capped at 300; at level 5 that is 10 +
         // 25/10 = 12.
         exp = ModeSelectCanvas.skillScores[0]+(10+(level*level/10));
         if(exp < 300)
      	   	ModeSelectCanvas.skillScores[0] = exp;
         else
      		ModeSelectCanvas.skillScores[0] = 300;
         
         exp = ModeSelectCanvas.skillScores[2]+(10+(level*level/10));
         if(exp < 300)
      	   	ModeSelectCanvas.skillScores[2] = exp;
         else
      		ModeSelectCanvas.skillScores[2] = 300;
         
         level++;

         levelDone = true;
         ready = false;
         quitting =false;
         frameTimer = 0;
         frame = 0;
         // Each move onto an odd level shortens the jump by one tick, down to the -12 floor.
         if(this.level%2==1)
        	 animYOffset--;
         if(animYOffset <= -12)
      	   animYOffset = -12;
         gotHit = false;
         running = true;
         jumping = false;
         randomizeLayout();
         enemyFrame = 0;
         firstEnemyStopped = false;
    }
    
    public final void setLevel(int newLevel)
  	{
  	  // animYOffset is recomputed from scratch: one step per odd i from 3 to level-1, so level 6
  	  // counts 3 and 5 and gets -2; the -12 floor is reached at level 26.
  	  this.level = newLevel;
	  animYOffset = 0;
	  for(int i=2;i<this.level;i++)
	  {
		if(i%2==1)
		 	animYOffset--;
	  }
	  if(animYOffset <= -12)
		   animYOffset = -12;
	  randomizeLayout();
  	}

    private void drawPlayer()
    {
         // Frames 0 and 2 are drawn 10 px right of xPos; frame 1 sits at xPos itself.
         if(frame==0||frame==2)
           playerOffsetX=10;
         else
         playerOffsetX = 0;
		 bufferGraphics.drawImage(playerFrames[frame],xPos+playerOffsetX,yPos[frame],Graphics.LEFT|Graphics.TOP);
    }

    private void updateObstacles()
    {
         if(running)
         {
          // Alternates the two walking cells (source x 0 and 12) on every moving tick.
          enemyFrame = enemyFrame^1;
          enemyX[0] = enemyX[0] - speed[posIndex];
          // 33 is the player's line: an enemy never moves past it, and reaching it stops the
          // round.
          if(enemyX[0]<=33)
        	  enemyX[0] = 33;

          enemyX[1] = enemyX[1] - speed[posIndex];
          if(enemyX[1]<=33)
        	  enemyX[1] = 33;

          if(!firstEnemyStopped)
          {
            if(enemyFrame==0)
            	drawImageClipped(drat,enemyX[0],enemyY[0],0,0,12,13);
            else
            	drawImageClipped(drat,enemyX[0],enemyY[0],12,0,12,13);
          }
          else
          {
        	  // The cell at source x 24, 9 px wide, is the standing pose, drawn 2 px further
        	  // right.
        	  drawImageClipped(drat,enemyX[0]+2,enemyY[0],24,0,9,13);
          }
          if(twoEnemies)
          {
              if(enemyFrame==0)
              	drawImageClipped(drat,enemyX[1],enemyY[1],0,0,12,13);
              else
              	drawImageClipped(drat,enemyX[1],enemyY[1],12,0,12,13);
          }
         }
         // Only true on ticks after running went false; setting gotHit here is what lets the
         // outcome branches below act.
         if(!running)
         {
        	 drawImageClipped(drat,enemyX[0]+2,enemyY[0],24,0,9,13);
        	 if(twoEnemies)
        		 drawImageClipped(drat,enemyX[1]+2,enemyY[1],24,0,9,13);
        	gotHit = true;
         }

         // Only the enemy that arrives last decides when movement stops.
         if(twoEnemies)
         {
           if(enemyX[1]<=33)
        	   running = false;
         }
         else
         {
           if(enemyX[0]<=33)
        	   running = false;
         }

         // The outcome code and the 80 ms pacing run only while thread is set; the game-over path
         // clears it.
         if(thread!=null)
         {
          if(twoEnemies)
          {
           // vulnerable is true in frames 0 and 1, so an enemy arriving then is a hit; only frame 2 of
           // a jump lets it pass.
           if(vulnerable)
           {
        	 if(enemyX[1]<=33)
        	 {
               this.running = false;

               // Landing in frame 1 cancels the jump, so the next tick sees frame 0 and concludes
               // the game over.
               if(frame==1)
               {
                frameTimer = 0;
                jumping = false;
                animYOffset = 0;
               }
               if(frame==0&&gotHit)
               {
                try
                {
              	  Thread.sleep(500);
                }catch (InterruptedException e1)
                {
                }
                // Clearing stopped makes run's loop exit after this tick.
                stopped = false;
                if(thread!=null)
              	  thread = null;
                showStatAllocation(3);
               }
             }
           }
           else
           {
        	if(enemyX[1]<=33)
            {
              if(running)
               running = false;
              if(gotHit)
              {
                try
                {
                	Thread.sleep(500);
                } catch (InterruptedException e1)
                {
                }
                // Advances only while the loop is live and play is on (ready false); in mixed mode
                // advanceLevel takes over and this method returns at once.
                if(stopped && !ready)
                {
                  if(ModeSelectCanvas.mixedMode)
                  {
                	  advanceLevel();
                	  return;
                  }
                  else
                   nextLevel();
                }
              }
            }
         	if(enemyX[0]<=33)
         	{
         		// Switches the first enemy to its standing sprite while the second keeps moving.
         		firstEnemyStopped = true;
         	}
           }
           repaint();
          }
          else
          {
           if(vulnerable)
           {
        	 if(enemyX[0]<=33)
        	 {
               this.running = false;

               if(frame==1)
               {
                frameTimer = 0;
                jumping = false;
                animYOffset = 0;
               }
               if(frame==0&&gotHit)
               {
                try
                {
              	  Thread.sleep(500);
                }catch (InterruptedException e1)
                {
                }
                stopped = false;
                if(thread!=null)
              	  thread = null;
                // The single-enemy game over also resets the player and input flags, with ready
                // true so keyPressed treats the next FIRE as a restart.
                jumping=false;frame=0;ready=true;animYOffset=0;enemyFrame=0;levelDone=true;
                showStatAllocation(3);
               }
             }
           }
           else
           {
            if(enemyX[0]<=33)
            {
              this.running = false;

              if(gotHit)
              {
                try
                {
                	Thread.sleep(500);
                } catch (InterruptedException e1)
                {
                }
                if(stopped && !ready)
                {
                  if(ModeSelectCanvas.mixedMode)
                  {
                	  advanceLevel();
                	  return;
                  }
                  else
                   nextLevel();
                }
              }
            }
           }
           repaint();
          }

          try
          {
               // Fixed 80 ms per tick; together with speed this sets how fast enemies cross.
               Thread.sleep(80);
          } catch (InterruptedException e)
          {
          }
         }
    }

    private void drawBackground()
    {
         paintBackdrop();
    }

    private synchronized void paintBackdrop()
    {
    		bufferGraphics.setColor(85,139,251);
    		bufferGraphics.fillRect(0, 0, 128,120);
    		bufferGraphics.drawImage(groud,0,26,Graphics.TOP|Graphics.LEFT);
    }

    protected final synchronized void suspend()
    {
      hidden = true;
    }
    protected final synchronized void resume()
    {
      // notify runs inside this synchronized method, as notify requires, and wakes a waiter only
      // when no game is in progress; levelDone is set so keys work again after the menu.
      hidden = false;
      if (!gameInProgress)
      {
       notify();
      }
      levelDone = true;
    }
    
    public final void run()
  	{
         // initiate gaming loop
    	resetRound();
         stopped = true;
         // stopped is the loop's run flag; the outcome code clears it to end the loop.
         while(stopped)
         {
               endTime = System.currentTimeMillis();
               // Nothing advances while a result screen is up (ready) or the canvas is hidden; the
               // loop still spins.
               if(!ready && !hidden)
               {
                // If stopped was cleared after the loop test, the result screen is shown once and
                // the thread leaves.
                if(!stopped)
                {
                  if(!ready)
                  {
                    ready = true;
                    showStatAllocation(3);
                  }
                  return;
                }
                if(quitting)
                {
                  quitting = false;
                  busy = false;
                  return;
                }

                // Jump timeline: frame 1 on ticks 1 and 2, frame 2 from tick 3, back to frame 0 at
                // tick 21 + animYOffset.
                if(jumping)
                {
                 frameTimer++;
                 if(frameTimer>=1)
              	   frame = 1;
                 if(frameTimer>=3)
              	   frame = 2;
                 if(frameTimer>=this.animYOffset+18+3)
                 {
              	   frame = 0;
              	   jumping = false;
               	   frameTimer = 0;
                 }
                }
                else
              	   frame = 0;

                if(frame==1||frame==0)
              	  vulnerable = true;
                else
                    vulnerable = false;

                // Enemies are drawn last, over the player; updateObstacles also sleeps, so this
                // call sets the tick length.
                drawBackground();
                drawPlayer();
                updateObstacles();
                repaint();
             } // end ready
         } // gaming loop stopped
         startTime = System.currentTimeMillis();
         if(startTime - endTime < 40) {
            try {
                  Thread.sleep(startTime - endTime);
            } catch (Exception e) {
            }
         }
  }
    
    public final void keyPressed(int keyCode)
  	{
    	// A jump clears levelDone, so all later keys are ignored until nextLevel, resume or a
    	// game-over reset sets it again.
    	if( !levelDone )
    	{
    		return;
    	}
    	// During play -7 and STAR pause and open the mode menu; POUND is ignored.
    	if(keyCode == -7 || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND)
        {
        	if(!ready)//playing
          {
        		if(keyCode == Canvas.KEY_POUND)
        		{
        			return;
        		}
        		//pause
       			suspend();
       			((ModeSelectCanvas)(ModeSelectCanvas.getInstance())).setPreviousScreen(this);
       			return;
        	}
        }
        if(ready)
        {
        	if(keyCode == -7 || keyCode == Canvas.KEY_POUND)
        	{
        		((ModeSelectCanvas)(ModeSelectCanvas.getInstance())).setPreviousScreen( this );
        	}
             // start playing the game again
            else if(keyCode == -6 || getGameAction(keyCode) == Canvas.FIRE)
            {
            	state = 0;
          	  	ready = false;
          	  	// A restart happens only after the loop has ended: mixed mode builds a fresh game
          	  	// screen, otherwise a new loop thread runs on this same instance.
          	  	if(!stopped)
          	  	{
          	  		if( ModeSelectCanvas.mixedMode )
          	  		{
          	  			clearNextScreen();
          	  			Displayable gameScreen = createGameScreen(0);
          	  			Display.getDisplay(QDogMIDlet.instance).setCurrent(gameScreen);
          	  		}
          	  		else
          	  		{
          	  			thread = new Thread(this);
          	  			thread.start();
          	  		}
          	  	}
            }
        }
        
        // if game play is paused
        if( !stopped    )
        {
        	// Jumps are accepted only while the loop runs.
        	return;
        }
        // handle user keypresses during normal play mode
        if( getGameAction(keyCode) == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM8 )
        {
        	jumping = true;
        	levelDone = false;
        }
  	}

    protected final void onPause()
    {
		// Drops the image and off-screen buffer references.
		groud = null;
		stub = null;
        mist = null;
        gulp = null;
        drat = null;
        playerFrames = null;
    	buffer = null;
		bufferGraphics = null;   
    }

    protected final void prepareLevel()
    {
    	// Records the reached level as best score (slot 5 in mixed mode, slot 3 otherwise) when it
    	// beats ModeSelectCanvas.score, then trains all five skills in mixed mode or skills 0 and
    	// 2 here.
    	if( ModeSelectCanvas.mixedMode )
  		{
  			if( level > ModeSelectCanvas.score )
  			{
  				ModeSelectCanvas.score = level;
  				HighScoreStore.saveScore(5,level,"Mixed");
  			}
  			for( int i = 0 ; i < 5 ; i++ )
  			{
  				trainSkill(i);
  			}
  		}
  		else
  		{
  			if( level>ModeSelectCanvas.score ) 
  			{
  				ModeSelectCanvas.score = level;

  				HighScoreStore.saveScore(3,level,"Naruto");
  			}
  			this.trainSkill(0);
  			
  			this.trainSkill(2);
  		}  
    }
    
}
