/*
 * Runs a memory game on a 3x3 grid of word tiles: a Timer plays back a random sequence of cells as
 * hand poses, then the player repeats it with keys 1 to 9 against a countdown. setLevel sizes the
 * sequence, playback speed and time limit from the level and calls startSequence, whose TimerTask
 * steps loopCount and frame and at the end opens input through levelDone and timeCheckEnabled.
 * run's 50 ms loop redraws through drawFrame, ticks the clock while the check is on, and after a
 * completed sequence plays a staged fire animation before advancing. keyPressed feeds pressCell; a
 * wrong key or an expired clock clears stopped, ends the loop and calls showStatAllocation(4). The
 * timer, loop and UI threads all read and write loopCount, frame, litCell and the flags.
 */
package game4;

import QDog.BaseGameCanvas;
import QDog.HighScoreStore;
import QDog.ModeSelectCanvas;
import QDog.QDogMIDlet;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NinewordGame extends BaseGameCanvas
{
	/**
	 * Lazily builds the single instance kept in the shared nextScreen field; later calls return
	 * that same object until nextScreen is cleared.
	 */
	public static synchronized Displayable getInstance()
	{
		if(nextScreen==null)
		{
			nextScreen = new NinewordGame();
		}
		return nextScreen;
	}
	
	/**
	 * accCounter counts elapsed tenths of a second against the limit maxPoint; counter and delay
	 * are in ms; loopCount indexes sequence, first for playback and then for input.
	 */
	private int  accCounter,maxPoint,counter,delay = 500,
	 sequenceLength,loopCount;
	/**
	 * Sized 15, while setLevel caps sequenceLength at 10.
	 */
	private int sequence[] = new int[15];

	/**
	 * Playback period in ms between steps.
	 */
	private int speed;
	/**
	 * True from the first timer tick until playback ends; keyPressed ignores keys while it is set.
	 */
	private boolean playingBack;

	static Random rand = new Random();

	private Image hand, fire,word, hand2;
	/**
	 * Cells are row-major and cell i is key i+1. wordX/wordY place each tile; arrPicSpriteX gives
	 * its source x,y in word and arrPicSpriteW its width and height; the hand arrays do the same
	 * for each cell's pose in hand. litCell 0-8 lights a cell, 9 the centre slot, -1 nothing.
	 */
	private int wordX[] = {7,52,98,7,52,98,7,52,98},
		    wordY[] = {5,5,5,46,46,46,91,91,91},
		    arrPicSpriteX[][] = {{0,0},{24,0},{47,0},{69,0},{93,0},{0,25},{22,25},{45,27},{69,28}},
		    arrPicSpriteW[][] = {{24,25},{23,23},{22,27},{24,28},{21,27},{22,27},{23,29},{22,26},{25,29}},
		    arrPicHandSpriteX[][] = {{0,0},{0,22},{0,52},{0,87},{0,123},{50,0},{51,42},{51,74},{44,111}},
		    arrPicHandSpriteW[][] = {{50,22},{51,30},{38,35},{41,35},{44,34},{37,42},{43,32},{41,37},{54,31}},
		    frame = 0, fireFrame, litCell = 9;
    /**
     * One fire anchor per cell; the tenth entry is the slot used when litCell is 9.
     */
    private int fireAnchors[][] = {{20,26},{64,26},{110,26},{20,68},{64,68},{110,68},{20,115},{64,115},{110,115},{64,108}};
    /**
     * 0 and 1 show the two lead-in poses from hand2 and 2 shows the cell's pose; run raises it by
     * one per pass up to 2, so resetting it to 0 replays a roughly 100 ms lead-in.
     */
    private int handFrame = 0;
    private boolean finished = false;
    /**
     * ms since the last cell of a correct answer; run adds 50 every pass.
     */
    private int finishCounter = 0;
    protected int shuffleStage = 0;
    private boolean failed = false;
    /**
     * The clock runs only while true: set at the end of playback, cleared by setLevel and during
     * the finish animation.
     */
    private boolean timeCheckEnabled;
    private Timer timer;

    private NinewordGame()
    {
        try
        {
        	// A load failure is swallowed, leaving the image not yet loaded as null.
        	hand = Image.createImage("/images/Nineword/hand.png");
        	fire = Image.createImage("/images/Nineword/fire.png");
        	word = Image.createImage("/images/Nineword/word.png");
        	hand2 = Image.createImage("/images/Nineword/hand2.png");
        } catch (Exception e)
        {
        }
    }
  
    protected final void suspend()
    {
      hidden = true;
    }
    
    protected final synchronized void resume()
    {
      // Only clears hidden; the loop's wait and the timer task both poll that flag.
      hidden = false;
    }
    
    private void drawFrame()
    {
    	// Does nothing while hidden; run calls it every pass, including the first part of the
    	// finish animation.
    	if( hidden )
    		return;
    	bufferGraphics.setClip(0,0,128,128);
        bufferGraphics.setColor(66,17,118);
        bufferGraphics.fillRect(0,0,128,128);

        // fire over the highlighted cell
        if(litCell >=0&&litCell<=8)
        {
            // fireFrame picks one of two fire cells (source x 0 or 36); the second is 37 px wide
            // and drawn 1 px further left.
            if(fireFrame==0)
            	drawImageClipped(fire,fireAnchors[litCell][0]-16,fireAnchors[litCell][1]-35,0,0,36,38);
            else
            	drawImageClipped(fire,fireAnchors[litCell][0]-17,fireAnchors[litCell][1]-35,36,0,37,38);
         }
        
//------------------------------ Up to level 10 all words are shown
        if (level<=10)
        {
        	for (int itr = 0; itr < 9; itr++)
        		drawImageClipped(word,wordX[itr],wordY[itr],arrPicSpriteX[itr][0],arrPicSpriteX[itr][1],arrPicSpriteW[itr][0],arrPicSpriteW[itr][1]);
        }
//---------------------------- Above level 10 only the highlighted word is shown
        else 
        {
          if(litCell  >=0&&litCell<=8)
          {
        	  int i = litCell; 
        	  drawImageClipped(word,wordX[i],wordY[i],arrPicSpriteX[i][0],arrPicSpriteX[i][1],arrPicSpriteW[i][0],arrPicSpriteW[i][1]);
          }
        }

//---------------------------- Fire on the centre slot up to level 20
        if (level<=20)
        {
        	if(litCell ==9 )
        	{
        		if(fireFrame==0)
        			drawImageClipped(fire,fireAnchors[litCell][0]-16,fireAnchors[litCell][1]-35,0,0,36,38);
        		else
        			drawImageClipped(fire,fireAnchors[litCell][0]-17,fireAnchors[litCell][1]-35,36,0,37,38);
        	}
        }
 
//------------------------------- Hands
        if (frame>=0&&frame<9)
        {
          // handFrame 0 draws two separate hand pieces, 1 one joined piece, 2 the pose for the
          // current cell.
          if(handFrame==0)
          {
        	 drawImageClipped(hand2,18,34,0,0,29,20);
        	 drawImageClipped(hand2,82,34,34,0,29,20);
          }
          else if(handFrame==1)
          	drawImageClipped(hand2,33,34,0,0,63,20);
          else
          	drawImageClipped(hand,64-arrPicHandSpriteW[frame][0]/2,44-arrPicHandSpriteW[frame][1]/2,arrPicHandSpriteX[frame][0],arrPicHandSpriteX[frame][1],arrPicHandSpriteW[frame][0],arrPicHandSpriteW[frame][1]);
        }

//------------------------------------Sequence
        if (level<=20 && playingBack && loopCount >= 0)
        {
        	// During playback the current step's word is drawn again above cell 7's spot up to
        	// level 20; above that only the hand pose gives the cell away.
        	int i = sequence[loopCount];
        	drawImageClipped(word,wordX[7],wordY[7]-10,arrPicSpriteX[i][0],arrPicSpriteX[i][1],arrPicSpriteW[i][0],arrPicSpriteW[i][1]);
        }
        
        repaint();
        // serviceRepaints returns only after pending paints finish, so each frame is shown before
        // the loop draws the next.
        serviceRepaints();
       }
    
    private void drawShuffle()
    {
    	//Clear Screen
    	bufferGraphics.setClip(0,0,128,128);
        bufferGraphics.setColor(66,17,118);
        bufferGraphics.fillRect(0,0,128,128);
    	
    	// Starts with centre cell 4, then the edge cells 1, 3, 5, 7, then the corners, so stage 1
    	// lights a plus shape.
    	int[] lightOrder = { 4, 1, 3, 5, 7, 0, 2, 6, 8 };
    	// shuffleStage 0 lights one cell, 1 lights five, 2 lights all nine; neighbouring cells
    	// alternate fire frames.
    	if (shuffleStage < 3) {
    		for(int i=0;i<9;i++)
   			{
    			// (fireFrame+i)%2 alternates the fire cell along lightOrder, and fireFrame's
    			// toggle every 100 ms swaps them.
    			int v = (fireFrame+i)%2;
    			if(v==0)
   					drawImageClipped(fire,fireAnchors[lightOrder[i]][0]-16,fireAnchors[lightOrder[i]][1]-35,0,0,36,38);
   		        else 
   		        	drawImageClipped(fire,fireAnchors[lightOrder[i]][0]-17,fireAnchors[lightOrder[i]][1]-35,36,0,37,38);
   		        
    			if (shuffleStage==0)
   		         break;
    			if (shuffleStage==1&&i==4)
    		         break;
   			}
    	}
   		
   		for(int i=0;i<9;i++)
   		{
   		      drawImageClipped(word,wordX[i],wordY[i],arrPicSpriteX[i][0],arrPicSpriteX[i][1],arrPicSpriteW[i][0],arrPicSpriteW[i][1]);
   		}
   		
  		repaint();
        serviceRepaints();
    }

//First init 
    private void startGame()
    {	
    	// Resets the clock and counters; counter at 0 keeps the every-100 ms checks in step with
    	// the loop's 50 ms passes.
    	ModeSelectCanvas.currentGame = 4;
    	quitting = false;
    	hidden = false;
        busy = true;
        ready = false;
        accCounter = 0;
        counter = 0;
       
    	// In mixed mode a nonzero level is kept; level 0 reloads experience slots 26..30 and
    	// zeroes all five skill gains. Outside mixed mode only slots 2 and 4 are touched.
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
			ModeSelectCanvas.expScores[2] = HighScoreStore.getScore(28);
			ModeSelectCanvas.expScores[4] = HighScoreStore.getScore(30);
			ModeSelectCanvas.skillScores[2] = 0;
			ModeSelectCanvas.skillScores[4] = 0;
		}
		// Starts the first playback; in mixed mode with a kept level it runs a second time, and
		// startSequence cancels the first timer.
		setLevel(this.level);
       levelDone = true;
    }

//next level
    private void nextLevel()
    {
    	 levelDone = false;
         showLevelIntro(this.delay);
         
         levelDone = true;
         int exp;
         
         // Gain per slot is 10 + level*level/10 capped at 300; at level 8 that is 10 + 64/10 = 16.
         exp = ModeSelectCanvas.skillScores[2]+(10+(level*level/10));
         if(exp < 300)
      	   	ModeSelectCanvas.skillScores[2] = exp;
         else
      		ModeSelectCanvas.skillScores[2] = 300;
         
         exp = ModeSelectCanvas.skillScores[4]+(10+(level*level/10));
         if(exp < 300)
      	   	ModeSelectCanvas.skillScores[4] = exp;
         else
      		ModeSelectCanvas.skillScores[4] = 300;
         
         this.level++;
        // Starts the next sequence's playback.
        setLevel(this.level);

    }

    private void enableTimeCheck()
    {
         timeCheckEnabled = true;
    }

// builds a random sequence and plays it back on a timer, then starts the time check
    private void startSequence()
    {
         // Cancelling first keeps an older playback task from running alongside the new one.
         if(timer!=null)
          timer.cancel();
         timer = new Timer();
         sequence[0] = fromZeroToN(9);
         for(int i=1;i<sequenceLength;i++)
         {
              // no cell twice in a row
              while((sequence[i] = fromZeroToN(9)) == sequence[i-1])
              {
              }
         }
         // Prints the sequence to standard output, 1-based to match the keys.
         for(int i=0;i<sequenceLength;i++)
              System.out.println(sequence[i]+1);
         System.out.println("-------------------------------");
         // loopCount starts at -2. The first tick fires at once and shows nothing; the second,
         // speed ms later, shows sequence[0]. One tick after the last step, input opens with loopCount
         // back at 0.
         loopCount = -2;
         // Centre-slot fire and no hand pose until the first step is shown.
         litCell = 9;
         frame = -1;
         playingBack = false;
         TimerTask task = new TimerTask()
         {
              public final void run()
              {
                    // While hidden a tick does nothing, so playback pauses without skipping a
                    // step.
                    if(timer!=null && !hidden)
                    {
                         loopCount++;
                         // playingBack blocks key input for the whole playback.
                         playingBack = true;

                         if(loopCount>=sequenceLength)
                         {
                              // Switches to input: keys pass the levelDone and playingBack gates,
                              // loopCount becomes the index of the next expected cell, and the
                              // clock starts.
                              levelDone = true;
                              playingBack = false;
                              litCell = -1;
                              frame = -1;
                              loopCount = 0;
                              enableTimeCheck();
                              timer.cancel();
                         }
                         else if(loopCount>=0)
                         {
                              litCell = 9;
                              handFrame = 0;
                              frame = sequence[loopCount];
                         }
                         else
                          frame = -1;
                   }
              }
         };
         // First tick at once, then one every speed ms.
         timer.scheduleAtFixedRate(task, 0,speed);
    }
    
    public final void paint(Graphics g)
    {
    	super.paint(g);
    	// Shows maxPoint-accCounter as seconds with one decimal: 300 - 57 = 243 reads "T: 24.3".
    	// The string is drawn, painted over by the filled box, then drawn again in white.
    	int t = maxPoint-accCounter;
    	String w = "T: " + (t/10) + "." + (t%10);
    	
    	g.drawString(w,ModeSelectCanvas.textX + 128 -2,2,Graphics.RIGHT|Graphics.TOP);
    	g.setColor(109,10,120);
    	g.fillRect(ModeSelectCanvas.textX + 128 -40,2,39,17);
    	g.setColor(255,255,255);
    	g.drawString(w,ModeSelectCanvas.textX + 128 - 2,2,Graphics.RIGHT|Graphics.TOP);
    }
     
    public final void run()
  	{
         // initiate gaming loop
         startGame();
         if(ready)
          return;

         stopped = true;
         while(stopped)
         {
              // Blocks here while hidden, polling in 100 ms steps.
              while(hidden)
                   sleepMillis(100);
              // counter rises 50 per pass, so these checks fire every other pass, about every 100
              // ms.
              if(counter%100==0)
                   fireFrame = (fireFrame+1)%2;
              if (handFrame < 2)
                   handFrame++;
              // Finish animation timed by finishCounter at 50 per pass: plain frame until 800,
              // shuffle stage 0 until 1100, stage 1 until 1400, stage 2 until 2200, then the next
              // level.
              if (finished)
              {
                   // Input and the clock are held off for the whole animation.
                   levelDone = false;
                   timeCheckEnabled = false;

                   if (finishCounter < 800)
                    drawFrame();
                   else 
                   {
                      if (finishCounter < 1100 && finishCounter >= 800)
                      {
                           shuffleStage = 0;
                           drawShuffle();
                      }
                    else
                      if (finishCounter < 1400 && finishCounter >= 1100)
                      {
                           shuffleStage = 1;
                           drawShuffle();
                      }
                    else
                      if (finishCounter < 2200 && finishCounter >= 1400)
                      {
                           shuffleStage = 2;
                           drawShuffle();
                      }
                      else
                      {
                           // Reset before advancing so the next completed sequence starts its
                           // animation from 0.
                           finishCounter = 0;
                           shuffleStage = 0;
                           finished = false;

                           if(ModeSelectCanvas.mixedMode)
                           {
                          	 advanceLevel();
                          	 return;
                           }
                           nextLevel();
                      }
                  }
              }
              else
               drawFrame();
              if(timeCheckEnabled)
              {
                   // Time out: the loop ends and any thread waiting on the singleton's monitor is
                   // woken.
                   if(accCounter>=maxPoint)
                   {
                         stopped = false;
                         synchronized(NinewordGame.getInstance())
		               {
		                    NinewordGame.getInstance().notify();
		               }

                   }
                   else
                   {
                         if(counter%100==0)
                         {
                              // One tenth of a second per increment.
                              accCounter++;
                         }
                   }
              }

              sleepMillis(50);
              counter+=50;
              finishCounter+=50;
       }

       // Reached on a time out or a wrong key.
       if(accCounter >= maxPoint || failed)
       {
             showStatAllocation(4);
       }
       // Cleared so the next round does not inherit the failure.
       failed = false;
  }
    
    public final void keyPressed(int keyCode)
  	{
    	// levelDone is open only once playback has finished; the opening block also handles pause
    	// and restart keys.
    	if( !levelDone )
    	{
    		return;
    	}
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
          	  	// Closed for the restart; startGame opens it again.
          	  	levelDone = false;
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
        if( !stopped  )
        {
        	return;
        }
        // no input while the sequence is being shown
        if( playingBack    )
        {
        	return;
        }
        // Keys 1-9 map to cells 0-8 through pressCell; other keys do nothing here.
        switch( keyCode )
        {
        	case Canvas.KEY_NUM1:
        	{
        		pressCell(1);
        		break;
        	}
        	case Canvas.KEY_NUM2:
        	{
        		pressCell(2);
        		break;
        	}
         	case Canvas.KEY_NUM3:
        	{
        		pressCell(3);
        		break;
        	}
         	case Canvas.KEY_NUM4:
        	{
        		pressCell(4);
        		break;
        	}
        	case Canvas.KEY_NUM5:
        	{
        		pressCell(5);
        		break;
        	}
        	case Canvas.KEY_NUM6:
        	{
        		pressCell(6);
        		break;
        	}
        	case Canvas.KEY_NUM7:
        	{
        		pressCell(7);
        		break;
        	}
        	case Canvas.KEY_NUM8:
        	{
        		pressCell(8);
        		break;
        	}
        	case Canvas.KEY_NUM9:
        	{
        		pressCell(9);
        		break;
        	}
        }
  	}
    
    private void pressCell( int in )
    {
    	// After the last correct key further presses are ignored until setLevel resets loopCount.
    	if( loopCount >= sequenceLength )
    		return;
    	// in is 1-based. A match lights that cell, restarts the hand lead-in and advances;
    	// completing the sequence starts the finish animation in run.
    	if (sequence[loopCount] == in - 1) {
	        	handFrame = 0;
	            litCell = sequence[loopCount];
	            frame = sequence[loopCount];
	            loopCount++;
	            if(loopCount>=sequenceLength)
	            {
	            	finished = true;
	                finishCounter = 0;
	            }
    	}
    	else
    	{
    		// A wrong key ends the loop, and run then shows the result.
    		stopped = false;
    		failed = true;
    	}    
    }

    protected final void onPause()
    {
        // Drops the image and off-screen buffer references.
        hand = null;
   	 	fire = null;
   	 	word = null;
    	buffer = null;
		bufferGraphics = null;   
    }

    public final void setLevel(int level)
  	{
		this.level = level;
	    accCounter = 0;
	    litCell = 9;
	    loopCount = 0;
	    timeCheckEnabled = false;
	    // Speed drops 20 ms and the limit 10 tenths per level above 1: level 6 gives 900 ms and
	    // 25.0 s; the floors are 400 ms from level 31 and 5.0 s from level 26.
	    speed = 1000;
	    maxPoint = 300;
	    // Length grows by one every four levels: 4 for levels 1-4, 5 for 5-8, capped at 10 from
	    // level 25.
	    sequenceLength = (this.level-1)/4 +4;
	    if(sequenceLength>10)
	    	sequenceLength = 10;
	    for(int i=1;i<this.level;i++)
		  	{
		  		speed-=20;
		  		maxPoint-=10;
		  	}
	    if(maxPoint<50)
	    	maxPoint = 50;
	    if(speed<=400)
	    	speed = 400;
	    
	    // Starts playback at once; the clock stays off until it finishes.
	    startSequence();
	    
  	}

    /**Returns a number from 0 to n-1
     */
    private static int fromZeroToN(int n)
    {
         int x = rand.nextInt();
         if(x < 0)
              x = -x;
         return x % n;
    }

	protected final void prepareLevel()
	{
		// Records the reached level as best score (slot 5 in mixed mode, slot 4 otherwise) when it
		// beats ModeSelectCanvas.score, then trains all five skills in mixed mode or skills 2 and
		// 4 here.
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
		  if(level>ModeSelectCanvas.score)
		  {
		  	  ModeSelectCanvas.score = level;
		  	  HighScoreStore.saveScore(4,level,"Nineword");
		   }
			this.trainSkill(2);
			
			this.trainSkill(4);
  		}
		
	}
}
