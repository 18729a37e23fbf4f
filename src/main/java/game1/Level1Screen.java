package game1;

import QDog.BaseGameCanvas;
import QDog.HighScoreStore;
import QDog.ModeSelectCanvas;
import QDog.QDogMIDlet;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Three clones stand side by side and one of them has a flaw. Keys 4, 5 and 6 pick the left,
 * middle and right clone before the time runs out.
 */
public final class Level1Screen extends BaseGameCanvas
{
	/**
	 * Creates the one shared instance on first use; synchronized so concurrent callers get the
	 * same object.
	 */
	public static synchronized Displayable getInstance()
	{
		if(nextScreen == null)
		{
			nextScreen = new Level1Screen();
		}
		return nextScreen;
	}

	static Random rand = new Random();

	/**
	 * The clone sheet holds two 40x60 frames: the whole clone at x 0 and the flawed one at x 40.
	 */
	private Image clone;
	private int cloneX[] = {2,44,86};
	private int flawIndex;
	/**
	 * The clone picked with 4, 5 or 6, or -1 while none is picked.
	 */
	private int picked = -1;
	/**
	 * Time used and time limit, both in tenths of a second.
	 */
	private int accCounter, maxPoint;

	private Level1Screen()
	{
		try
		{
			clone = Image.createImage("/images/Level1/clone.png");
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
		hidden = false;
	}

	/**
	 * Resets the round. In mixed mode level 0 starts a fresh run and another level resumes; alone,
	 * play starts at level 1 and only skills 2 and 3, the ones this game trains, are reset.
	 */
	private void startGame()
	{
		ModeSelectCanvas.currentGame = 1;
		quitting = false;
		hidden = false;
		ready = false;
		if(ModeSelectCanvas.mixedMode)
		{
			if(level == 0)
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
			ModeSelectCanvas.expScores[3] = HighScoreStore.getScore(29);
			ModeSelectCanvas.skillScores[2] = 0;
			ModeSelectCanvas.skillScores[3] = 0;
		}
		setLevel(this.level);
		levelDone = true;
	}

	/**
	 * Sets up a level: a new flawed clone and the time limit, 5.0 s at level 1 and 0.2 s less for
	 * each level above it, down to 1.0 s from level 21.
	 */
	public final void setLevel(int level)
	{
		this.level = level;
		accCounter = 0;
		picked = -1;
		maxPoint = 50 - 2 * (this.level - 1);
		if(maxPoint < 10)
			maxPoint = 10;
		flawIndex = Math.abs(rand.nextInt() % 3);
	}

	private void nextLevel()
	{
		levelDone = false;
		showLevelIntro(500);

		// Gain is 10 + level²/10 with integer division, e.g. 12 at level 5, capped at 300.
		int exp = ModeSelectCanvas.skillScores[2] + (10 + level * level / 10);
		ModeSelectCanvas.skillScores[2] = exp < 300 ? exp : 300;
		exp = ModeSelectCanvas.skillScores[3] + (10 + level * level / 10);
		ModeSelectCanvas.skillScores[3] = exp < 300 ? exp : 300;

		setLevel(this.level + 1);
		levelDone = true;
	}

	private void drawClones()
	{
		bufferGraphics.setColor(37,196,252);
		bufferGraphics.fillRect(0,0,128,128);
		for(int i = 0; i < 3; i++)
			drawImageClipped(clone,cloneX[i],34,i == flawIndex ? 40 : 0,0,40,60);
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics g)
	{
		super.paint(g);
		// The time left is in tenths of a second: maxPoint 50 shows as T: 5.0.
		int t = maxPoint - accCounter;
		String w = "T: " + (t / 10) + "." + (t % 10);
		g.setColor(109,10,120);
		g.fillRect(ModeSelectCanvas.textX + 128 - 40,2,39,17);
		g.setColor(255,255,255);
		g.drawString(w,ModeSelectCanvas.textX + 128 - 2,2,Graphics.RIGHT | Graphics.TOP);
	}

	/**
	 * The game loop: one tick every 100 ms until a pick is made or the time runs out. The right
	 * pick wins the level; a wrong pick or the time limit ends the round with the results.
	 */
	public final void run()
	{
		startGame();
		stopped = true;
		while(stopped)
		{
			while(hidden && stopped)
				sleepMillis(100);
			if(!stopped)
				break;
			if(picked >= 0)
			{
				if(picked != flawIndex)
				{
					stopped = false;
					break;
				}
				if(ModeSelectCanvas.mixedMode)
				{
					advanceLevel();
					return;
				}
				nextLevel();
			}
			else if(accCounter >= maxPoint)
			{
				stopped = false;
				break;
			}
			drawClones();
			sleepMillis(100);
			accCounter++;
		}
		// A game closed from the mode menu ends quietly; a lost round shows the results.
		if(quitting)
		{
			quitting = false;
			return;
		}
		showStatAllocation(1);
	}

	public final void keyPressed(int keyCode)
	{
		if(!levelDone)
		{
			return;
		}
		if((keyCode == -7 || keyCode == Canvas.KEY_STAR) && !ready)
		{
			// pause
			suspend();
			((ModeSelectCanvas)(ModeSelectCanvas.getInstance())).setPreviousScreen(this);
			return;
		}
		if(ready)
		{
			if(keyCode == -7 || keyCode == Canvas.KEY_POUND)
			{
				((ModeSelectCanvas)(ModeSelectCanvas.getInstance())).setPreviousScreen(this);
			}
			// start playing the game again
			else if(keyCode == -6 || getGameAction(keyCode) == Canvas.FIRE)
			{
				state = 0;
				ready = false;
				levelDone = false;
				if(!stopped)
				{
					if(ModeSelectCanvas.mixedMode)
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
			return;
		}
		// '#' and every other key but 4, 5 and 6 are ignored while playing
		if(stopped && picked < 0 && keyCode >= Canvas.KEY_NUM4 && keyCode <= Canvas.KEY_NUM6)
		{
			picked = keyCode - Canvas.KEY_NUM4;
		}
	}

	protected final void onPause()
	{
		clone = null;
		buffer = null;
		bufferGraphics = null;
	}

	/**
	 * Records the level as best when higher: mixed mode stores under slot 5 and trains all five
	 * skills, this game alone uses slot 1 and skills 2 and 3.
	 */
	protected final void prepareLevel()
	{
		if(ModeSelectCanvas.mixedMode)
		{
			if(level > ModeSelectCanvas.score)
			{
				ModeSelectCanvas.score = level;
				HighScoreStore.saveScore(5,level,"Mixed");
			}
			for(int i = 0; i < 5; i++)
			{
				trainSkill(i);
			}
		}
		else
		{
			if(level > ModeSelectCanvas.score)
			{
				ModeSelectCanvas.score = level;
				HighScoreStore.saveScore(1,level,"Element");
			}
			this.trainSkill(2);
			this.trainSkill(3);
		}
	}
}
