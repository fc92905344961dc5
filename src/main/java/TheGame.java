/*
 * Plays dots and boxes on a 9-by-9 grid of dots between the player and the computer. A line that
 * closes a square scores it and keeps the turn; otherwise the turn passes. restartGame or
 * resumeGame fills the dots table and starts a background thread. Its run loop reads keys, makes
 * the computer's move, paints owner squares, dots, cursor and scores into the off-screen bgCopy
 * image, then copies that to the screen. Each Dot2 frame records the lines leaving that dot, and
 * updateTiles stamps the mover's tile value into every square whose four sides exist. toString and
 * parseString save and restore a game, and notifyMidlet wakes a thread waiting on this object.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Single canvas built by getInstance. commandAction and key reading feed flags that run() acts on,
 * once per frame.
 */
public class TheGame extends GameCanvas implements Runnable, CommandListener {
	private static TheGame instance = null;
	/**
	 * Set by destroyGame; the run loop tests it before each frame and stops once it is true.
	 */
	boolean gameDestroyed;
	/**
	 * Once true, the next frame of run reports NOTIFY_GAME_OVER and leaves the loop.
	 */
	boolean gameOver;

	boolean backPressed;
	/**
	 * When true, the next updateGameScreen flushes the whole screen instead of only the game area,
	 * then clears it; restart and resume set it.
	 */
	boolean paintBg;
	boolean restartPressed;
	boolean firePressed;
	boolean playPressed;
	boolean okPressed;
	boolean firstShot;
	boolean levelCompleted;

	private int[] keyStates = new int[5];
	/**
	 * STATE_IDLE accepts keys, STATE_INDICATE_MOVE blinks the computer's chosen line and blocks
	 * input, and STATE_GAME_OVER follows Ok.
	 */
	private int state = Const.STATE_IDLE;
	/**
	 * Counts frames; it is only written into and read back from the saved string.
	 */
	private int tick = 0;
	/**
	 * Also the value updateTiles writes into each square it finds complete, so cell value 1 marks
	 * the player's squares and 2 the computer's.
	 */
	private int tile; // TILE_HUMAN or TILE_COMPUTER
	private int humanScore;
	private int computerScore;
	/**
	 * Frames spent showing the computer's move; reset to zero at NO_BLINK.
	 */
	private int blinkCount;
	private Thread thread = null;
	/**
	 * Last event passed to notifyMidlet, read back by getEvent.
	 */
	private int notifyEvent;
	/**
	 * bgOriginal stays a plain white board; bgCopy is redrawn from it each frame, painted on, and
	 * then drawn to the screen.
	 */
	private Image bgOriginal;
	private Image bgCopy;
	private Image dotImg;
	private Image cursorImg;
	private Image squareImg;
	private Image latestMoveImg;
	private Image loseImg;
	private Image winImg;
	private Image drawImg;
	/**
	 * After the constructor this draws into bgCopy; every paint in the loop goes through it.
	 */
	private Graphics imgGraphics;
	/**
	 * Maps "c:r" (column and row, one digit each) to the Dot2 there, 81 entries after a restart.
	 * Move strings append ":f" with the frame to give, e.g. "3:5:2", which is why keys are cut
	 * with substring(0, 3) and substring(4, 5).
	 */
	private Hashtable dots = new Hashtable();
	/**
	 * Scratch board of Dot2 copies, reloaded from dots for each candidate in findNonCompleteSquare
	 * so lookahead never changes the real board.
	 */
	private Hashtable dotsCopy = new Hashtable();
	private TiledLayer tiles;
	private Cursor cursor;
	/**
	 * Copy of the dot the computer chose, shown with latestMoveImg and the new frame while it
	 * blinks; the real dot gets the frame only when the blink ends.
	 */
	private Dot2 latestComputerMove;

	/**
	 * The dot in column c sits at xMargin + X0 + c * DISTANCE pixels; rows work the same way with
	 * Y0.
	 */
	private static final int X0 = 21;
	private static final int Y0 = 1;
	private static final int DISTANCE = 24;
	static final int NO_COLS = 9;
	static final int NO_ROWS = 9;

	static final int TILE_HUMAN = 1;
	static final int TILE_COMPUTER = 2;
	/**
	 * Frames a computer move blinks; with a flash every 10 frames that gives four flashes.
	 */
	static final int NO_BLINK = 40;
	/**
	 * 8 * 8 = 64 squares; when the two scores add up to this, every square is owned and the game
	 * is over.
	 */
	static final int MAX_SCORE = (NO_COLS - 1) * (NO_ROWS - 1);
	Random rm = new Random();

	/**
	 * commandAction tells commands apart by label only, so no two of these may share a label.
	 */
	Command pauseCmd = new Command("Pause", Command.ITEM, 2);
	Command flipCmd = new Command("Flip", Command.ITEM, 2);
	Command playCmd = new Command("Play", Command.ITEM, 2);
	Command okCmd = new Command("Ok", Command.ITEM, 2);
	Command resumeCmd = new Command("Resume", Command.ITEM, 2);
	Command restartCmd = new Command("Restart", Command.ITEM, 2);
	Command backCmd = new Command("Back", Command.BACK, 1);

	/**
	 * Loads every image, makes white pixels transparent, builds the white background and its
	 * drawing copy, and lays out the cursor and the 8-by-8 owner layer. A missing image resource
	 * ends in a RuntimeException naming that file.
	 */
	private TheGame() {
		super(true);
		LayoutUtil.getInstance().setDisplay(getWidth(), getHeight());

		setCommandListener(this);

		// The file name depends on the screen set on LayoutUtil just above, so setDisplay must
		// come first.
		String string = "dot_" + LayoutUtil.getInstance().getFileExtension();
		try {
			dotImg = Image.createImage("/" + string);
		} catch (final IOException ex) {
			throw new RuntimeException("Unable to load Image: /" + string + " " + ex);
		}

		string = "cursor_" + LayoutUtil.getInstance().getFileExtension();
		try {
			cursorImg = Image.createImage("/" + string);
			// The next file name is set only after this load succeeds, so a failure message names
			// the file that failed.
			string = "square.png";
		} catch (final IOException ex) {
			throw new RuntimeException("Unable to load Image: /" + string + " " + ex);
		}

		try {
			squareImg = Image.createImage("/" + string);
		} catch (final IOException ex) {
			throw new RuntimeException("Unable to load Image: /" + string + " " + ex);
		}

		string = "latest_move_" + LayoutUtil.getInstance().getFileExtension();
		try {
			latestMoveImg = Image.createImage("/" + string);
			string = "lose.png";
		} catch (final IOException ex) {
			throw new RuntimeException("Unable to load Image: /" + string + " " + ex);
		}

		try {
			loseImg = Image.createImage("/" + string);
			string = "win.png";
		} catch (final IOException ex) {
			throw new RuntimeException("Unable to load Image: /" + string + " " + ex);
		}

		try {
			winImg = Image.createImage("/" + string);
			string = "draw.png";
		} catch (final IOException ex) {
			throw new RuntimeException("Unable to load Image: /" + string + " " + ex);
		}

		try {
			drawImg = Image.createImage("/" + string);
		} catch (final IOException ex) {
			throw new RuntimeException("Unable to load Image: /" + string + " " + ex);
		}

		// White becomes fully transparent so these images can be drawn over the board; squareImg
		// is left as loaded.
		loseImg = getImage(loseImg, 0x00FFFFFF);
		latestMoveImg = getImage(latestMoveImg, 0x00FFFFFF);
		winImg = getImage(winImg, 0x00FFFFFF);
		drawImg = getImage(drawImg, 0x00FFFFFF);
		cursorImg = getImage(cursorImg, 0x00FFFFFF);
		dotImg = getImage(dotImg, 0x00FFFFFF);

		bgOriginal = Image.createImage(getWidth(), getHeight());
		bgCopy = Image.createImage(bgOriginal.getWidth(), bgOriginal.getHeight());

		imgGraphics = bgOriginal.getGraphics();
		imgGraphics.setColor(0x00FFFFFF);
		imgGraphics.fillRect(0, 0, bgOriginal.getWidth(), bgOriginal.getHeight());
		imgGraphics.fillRect(LayoutUtil.getInstance().xMargin(),
				LayoutUtil.getInstance().yMargin(),
				LayoutUtil.getInstance().getGameWidth(),
				LayoutUtil.getInstance().getGameHeight());

		imgGraphics = bgCopy.getGraphics();
		imgGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

		cursor = new Cursor(cursorImg, 0, 0);
		// One cell per square. Each cell is as wide and high as squareImg, so that image holds its
		// tile frames in a single row. Cell 0 is unowned; 1 and 2 come from tile.
		tiles = new TiledLayer(NO_COLS - 1, NO_ROWS - 1, squareImg, squareImg.getHeight(), squareImg.getHeight());
		// The layer starts 3 pixels right of and below the first dot.
		tiles.setPosition(getX(0) + 3, getY(0) + 3);
	}

	/**
	 * Builds the canvas on the first call and returns that same one on every later call.
	 */
	public static TheGame getInstance() {
		if (instance == null) {
			instance = new TheGame();
		}
		return instance;
	}

	/**
	 * One frame per pass: sleep, read keys, clear bgCopy, handle leaving, let the computer move,
	 * apply the player's fire, then paint and flush. Returning ends this thread.
	 */
	public void run() {
		while (!gameDestroyed) {
			try {
				Thread.sleep(Const.SLEEP);
			} catch (final InterruptedException exc) {
			}
			System.gc();
			checkUserInput();
			// Wipes the last frame so the board is redrawn from scratch.
			imgGraphics.drawImage(bgOriginal, 0, 0, Graphics.LEFT | Graphics.TOP);
			// Back and game over each notify the MIDlet and end this thread.
			if (backPressed) {
				notifyMidlet(Const.NOTIFY_EXIT_GAME);
				return;
			}

			if (gameOver) {
				notifyMidlet(Const.NOTIFY_GAME_OVER);
				return;
			}
			// Play returns to the idle state so keys act again.
			if (playPressed) {
				state = Const.STATE_IDLE;
				playPressed = false;
			}

			// Setting gameOver makes the next frame leave the loop and report NOTIFY_GAME_OVER; Back
			// reports NOTIFY_EXIT_GAME.
			if (okPressed) {
				state = Const.STATE_GAME_OVER;
				gameOver = true;
				notifyMidlet(Const.NOTIFY_GAME_OVER);
			}
			if (tile == TILE_COMPUTER) // computer's turn
			{
				// Returns "c:r:f" for a line that would give some square its fourth side.
				final String move = findSquareToComplete(dots);
				if (move == "") // can't complete any square, pick a move that gives away the fewest squares
				{
					// Maps each undrawn line to how many squares it lets the player close in a
					// chain, e.g. a line that leaves one square three-sided scores 1.
					final Hashtable nonCompleteSquare = findNonCompleteSquare(dots);
					// Starts at 81, above the most any move can give away (64), so the first
					// candidate always sets it.
					int min = NO_COLS * NO_ROWS;
					int duplicateMinCount = 0;

					Enumeration en;
					// The first pass finds the lowest harm and how many moves share it.
					en = nonCompleteSquare.elements();
					while (en.hasMoreElements()) {
						final int incScore = ((Integer) en.nextElement()).intValue();
						if (incScore < min) {
							min = incScore;
							duplicateMinCount = 1;
						} else if (incScore == min) {
							duplicateMinCount++;
						}
					}

					// Ties among the cheapest moves are broken at random. The second loop counts
					// only cheapest entries, so randomIndex, which is below duplicateMinCount,
					// is always reached. With no candidate lines left, the turn is not passed.
					if (duplicateMinCount > 0) {
						final Random rand = new Random();
						final int randomIndex = rand.nextInt(duplicateMinCount);
						int count = 0;
						String candidate;

						for (en = nonCompleteSquare.keys(); en.hasMoreElements();) {
							candidate = (String) en.nextElement();
							final int harm = ((Integer) nonCompleteSquare.get(candidate)).intValue();
							if ((harm == min) && (count == randomIndex)) {
								// Candidate "c:r:f": characters 0 to 2 name the dot, character 4
								// the frame to give it.
								final String dotKey = candidate.substring(0, 3);
								final String frame = candidate.substring(4, 5);
								Dot2 dot = (Dot2) dots.get(dotKey);
								// The line is only previewed here; the real dot changes when the
								// blink ends, and until then the state blocks all keys.
								latestComputerMove = new Dot2(dot);
								latestComputerMove.setImage(latestMoveImg, latestMoveImg.getHeight(), latestMoveImg.getHeight());
								latestComputerMove.setFrame(Integer.parseInt(frame));
								state = Const.STATE_INDICATE_MOVE;
								System.out.println("Selected key with least harm = " + candidate);
								break;
							} else if (harm == min) {
								count++;
							}
						}
						// A move that closes no square passes the turn to the player.
						tile = TILE_HUMAN;
					}
				} else {
					// Closing a square is taken at once. tile stays TILE_COMPUTER, so the computer
					// moves again on the next frame.
					final String key = move.substring(0, 3);
					final String frame = move.substring(4, 5);
					Dot2 dot = (Dot2) dots.get(key);
					dot.setFrame(Integer.parseInt(frame));

					// updateTiles stamps TILE_COMPUTER into each newly closed square and returns
					// how many it closed.
					computerScore += updateTiles(tiles, dots);

					// Game end only swaps the commands to Ok; the result picture below is drawn
					// every frame until Ok or Back.
					if ((humanScore + computerScore) == MAX_SCORE) {
						handleGameOver();
					}
				}
			}

			// A fire read this frame is applied after the computer's step; if it passes the turn,
			// the computer answers on the next frame.
			if (firePressed) {
				fire();
			}
			tick++;

			// Paint order is owner squares, dots with their lines, cursor, then the blinking
			// preview on top.
			tiles.paint(imgGraphics);
			Enumeration e = dots.elements();
			while (e.hasMoreElements()) {
				((Dot2) e.nextElement()).paint(imgGraphics);
			}
			cursor.paint(imgGraphics);
			if (state == Const.STATE_INDICATE_MOVE) { //latest computer move
				blinkCount++;
				// Flashes on frames 10, 20, 30 and 40 of the blink.
				if ((blinkCount % 10) == 0) {
					latestComputerMove.flash();
				}
				// On frame 40 the previewed frame is written to the real dot and the player may
				// act again.
				if (blinkCount == NO_BLINK) {
					blinkCount = 0;
					state = Const.STATE_IDLE;
					Dot2 dot = (Dot2) dots.get(latestComputerMove.getKey());
					dot.setFrame(latestComputerMove.getFrame());
					cursor.setVisible(true);
				}
				latestComputerMove.paint(imgGraphics);
			}
			drawScore();
			// The result picture follows the scores; e.g. 33 to 31 shows winImg.
			if ((humanScore + computerScore) == MAX_SCORE) {
				if (humanScore > computerScore) {
					imgGraphics.drawImage(winImg, LayoutUtil.getInstance().xMargin(),
							LayoutUtil.getInstance().yMargin(), Graphics.LEFT | Graphics.TOP);
				} else if (humanScore < computerScore) {
					imgGraphics.drawImage(loseImg, LayoutUtil.getInstance().xMargin(),
							LayoutUtil.getInstance().yMargin(), Graphics.LEFT | Graphics.TOP);
				} else {
					imgGraphics.drawImage(drawImg, LayoutUtil.getInstance().xMargin(),
							LayoutUtil.getInstance().yMargin(), Graphics.LEFT | Graphics.TOP);
				}
			}

			updateGameScreen(getGraphics());
		}
	}

	/**
	 * Centres the player's score in the left half of the game area in blue, and the computer's in
	 * the right half in red. With a game width of 240 and text 12 wide, the player's x is (120 -
	 * 12) / 2 = 54 and the computer's is (360 - 12) / 2 = 174, which is 120 + 54.
	 */
	public void drawScore() {
		//Draw Score
		final String humanText = humanScore + "";
		final String computerText = computerScore + "";

		int scoreX = (LayoutUtil.getInstance().getGameWidth() / 2 - imgGraphics.getFont().
				stringWidth(humanText)) / 2;
		int scoreY = LayoutUtil.getInstance().getGameHeight() - imgGraphics.getFont().getHeight();
		imgGraphics.setColor(0, 0, 255);
		imgGraphics.drawString(humanText, scoreX + LayoutUtil.getInstance().xMargin(), scoreY + LayoutUtil.getInstance().yMargin(), Graphics.LEFT | Graphics.TOP);
		scoreX = (3 * LayoutUtil.getInstance().getGameWidth() / 2 - imgGraphics.getFont().
				stringWidth(computerText)) / 2;
		// The computer's score sits one pixel higher than the player's.
		scoreY = LayoutUtil.getInstance().getGameHeight() - imgGraphics.getFont().getHeight() - 1;
		imgGraphics.setColor(255, 0, 0);
		imgGraphics.drawString(computerText, scoreX + LayoutUtil.getInstance().xMargin(), scoreY + LayoutUtil.getInstance().yMargin(), Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Only swaps the commands to Ok; gameOver is set when Ok is chosen.
	 */
	public void handleGameOver() {
		removeAllCommands();
		addCommand(okCmd);
	}

	/**
	 * Mostly sets flags that the run loop reads on its next frame; Restart rebuilds the board and
	 * Flip turns the cursor right away.
	 */
	public void commandAction(final Command c, final Displayable d) {
		if (c.getLabel().equals(backCmd.getLabel())) {
			backPressed = true;
			// The game loop has ended on a finished board, so the waiting MIDlet is told here.
			if (gameOver) notifyMidlet(Const.NOTIFY_EXIT_GAME);
		} else if (c.getLabel().equals(restartCmd.getLabel())) {
			restartPressed = true;
			restartGame();
		} else if (c.getLabel().equals(playCmd.getLabel())) {
			playPressed = true;
			removeAllCommands();
			addCommand(backCmd);
			addCommand(pauseCmd);
		} else if (c.getLabel().equals(okCmd.getLabel())) {
			okPressed = true;
		} else if (c.getLabel().equals(flipCmd.getLabel())) {
			cursor.flip();
		}
	}

	/**
	 * After paintBg, one full-screen flush, e.g. after restart or resume; later frames flush only
	 * the game rectangle.
	 */
	public void updateGameScreen(final Graphics g) {
		if (paintBg) {
			g.drawImage(bgCopy, 0, 0, Graphics.LEFT | Graphics.TOP);
			flushGraphics(0, 0, LayoutUtil.getInstance().width(), LayoutUtil.getInstance().height());
			paintBg = false;
		} else {
			g.drawImage(bgCopy, 0, 0, Graphics.LEFT | Graphics.TOP);
			flushGraphics(LayoutUtil.getInstance().xMargin(), LayoutUtil.getInstance().yMargin(),
					LayoutUtil.getInstance().getGameWidth(), LayoutUtil.getInstance().getGameHeight());
		}
	}

	/**
	 * Keys are read before the state check, so presses made while a computer move blinks are
	 * consumed and dropped, as is FIRE in the computer's turn. keyStates holds the key seen last
	 * frame (0 up, 1 down, 2 left, 3 right, 4 fire), so a held key acts only once. Two keys at once
	 * fall to default and reset it.
	 */
	public void checkUserInput() {
		final int keyCode = getKeyStates();
		if (state != Const.STATE_IDLE) {
			return;
		}

		switch (keyCode) {
			case UP_PRESSED:
				if (keyStates[0] == 0) {
					up();
				}
				setKeyStates(1, 0, 0, 0, 0);
				break;
			case LEFT_PRESSED:
				if (keyStates[2] == 0) {
					left();
				}
				setKeyStates(0, 0, 1, 0, 0);
				break;
			case RIGHT_PRESSED:
				if (keyStates[3] == 0) {
					right();
				}
				setKeyStates(0, 0, 0, 1, 0);
				break;
			case DOWN_PRESSED:
				if (keyStates[1] == 0) {
					down();
				}
				setKeyStates(0, 1, 0, 0, 0);
				break;
			case FIRE_PRESSED: {
				// Fire is only recorded here; run applies it with fire() after the computer's
				// step.
				if ((keyStates[4] == 0) && (tile == TILE_HUMAN)) {
					firePressed = true;
				}
				setKeyStates(0, 0, 0, 0, 1);
				break;
			}
			default:
				setKeyStates(0, 0, 0, 0, 0);
		}
	}

	public void left() {
		cursor.left();
	}

	public void right() {
		cursor.right();
	}

	public void up() {
		cursor.up();
	}

	public void down() {
		cursor.down();
	}

	/**
	 * Draws the cursor's line if its dot lacks it; a line already drawn changes nothing and the
	 * turn stays. A cursor position outside 0 to 8 finds no Dot2 and fails with a
	 * NullPointerException.
	 */
	public void fire() {
		firePressed = false;
		final Dot2 dot = (Dot2) dots.get(cursor.getCol() + ":" + cursor.getRow());
		if (!dot.isSet(cursor.getFrame())) {
			dot.set(cursor.getFrame());
			final int score;
			humanScore += score = updateTiles(tiles, dots);

			// No square closed: the computer moves next, and the cursor hides until the computer's
			// move has blinked.
			if (score == 0) {
				tile = TILE_COMPUTER;
				cursor.setVisible(false);
			}
			if ((humanScore + computerScore) == MAX_SCORE) {
				handleGameOver();
			}
		}
	}

	public void setKeyStates(final int u, final int d, final int l, final int r, final int f) {
		keyStates[0] = u;
		keyStates[1] = d;
		keyStates[2] = l;
		keyStates[3] = r;
		keyStates[4] = f;
	}

	/**
	 * Resets scores, owners and flags, and rebuilds all 81 dots with no lines plus a matching copy
	 * for lookahead. Starts the loop thread if none is recorded. After a restart the player moves
	 * first.
	 */
	public void restartGame() {
		removeAllCommands();
		addCommand(flipCmd);
		addCommand(backCmd);

		tile = TILE_HUMAN;
		cursor = new Cursor(cursorImg, 0, 0);

		resetBoolean();
		state = Const.STATE_IDLE;
		humanScore = 0;
		computerScore = 0;
		// Cell 0 marks every square as unowned.
		tiles.fillCells(0, 0, tiles.getColumns(), tiles.getRows(), 0);
		dots.clear();
		dotsCopy.clear();

		for (int p = 0; p < NO_COLS; p++) {
			final int x = getX(p);
			for (int q = 0; q < NO_ROWS; q++) {
				final int y = getY(q);
				final Dot2 dot = new Dot2(dotImg, x, y, p, q);
				dots.put(p + ":" + q, dot);
			}
		}

		for (int p = 0; p < NO_COLS; p++) {
			final int x = getX(p);
			for (int q = 0; q < NO_ROWS; q++) {
				final int y = getY(q);
				final Dot2 dot = new Dot2(dotImg, x, y, p, q);
				dots.put(p + ":" + q, dot);
			}
		}
		// dotsCopy must hold a Dot2 for every key, since findNonCompleteSquare only resets the
		// frames of existing entries.
		final Enumeration e = dots.elements();
		Dot2 dot;
		while (e.hasMoreElements()) {
			dot = (Dot2) e.nextElement();
			dotsCopy.put(dot.getKey(), new Dot2(dot));
		}

		// A new thread starts only while the field is null, which destroyGame arranges.
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	public void resetBoolean() {
		gameDestroyed = false;
		gameOver = false;
		backPressed = false;
		restartPressed = false;
		playPressed = false;
		okPressed = false;
		paintBg = true;
		levelCompleted = false;
	}

	/**
	 * Restores a game from a string made by toString: parseString refills dots, cursor, scores and
	 * cells, then the copy board is rebuilt to match. Tiles are not cleared first; the 64 saved
	 * entries overwrite every cell.
	 */
	public void resumeGame(final String str) {
		removeAllCommands();
		addCommand(flipCmd);
		addCommand(backCmd);

		gameDestroyed = false;
		gameOver = false;
		backPressed = false;
		restartPressed = false;
		paintBg = true;

		dots.clear();
		dotsCopy.clear();

		this.parseString(str);
		final Enumeration e = dots.elements();
		Dot2 dot;
		while (e.hasMoreElements()) {
			dot = (Dot2) e.nextElement();
			dotsCopy.put(dot.getKey(), new Dot2(dot));
		}
		imgGraphics.drawImage(bgOriginal, 0, 0, Graphics.LEFT | Graphics.TOP);
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	/**
	 * Stops the loop at its next check, clears the thread field so the next restart or resume
	 * starts a new thread, and offers Back and Restart.
	 */
	public void destroyGame() {
		gameDestroyed = true;
		thread = null;

		removeAllCommands();
		addCommand(backCmd);
		addCommand(restartCmd);
	}

	/**
	 * Records the event for getEvent before waking one thread waiting on this object, so the woken
	 * thread reads the new value.
	 */
	private void notifyMidlet(final int notify) {
		notifyEvent = notify;
		synchronized (this) {
			try {
				this.notify();
			} catch (final IllegalMonitorStateException ex) {
			}
		}
	}

	public int getEvent() {
		return notifyEvent;
	}

	public int getLevel() {
		return 0;
	}

	public int getScore() {
		return humanScore;
	}

	public boolean isGameOver() {
		return gameOver;
	}

	/**
	 * Removing a command that is not on the canvas has no effect, so all seven can be removed in
	 * any state.
	 */
	private void removeAllCommands() {
		this.removeCommand(pauseCmd);
		this.removeCommand(resumeCmd);
		this.removeCommand(restartCmd);
		this.removeCommand(backCmd);
		this.removeCommand(playCmd);
		this.removeCommand(okCmd);
		this.removeCommand(flipCmd);
	}

	/**
	 * Returns a copy where every pixel whose RGB equals bgColor is fully transparent and every
	 * other pixel is fully opaque, whatever its old alpha. Pixel (i, j) is at index i + j * width
	 * in the row-major array.
	 */
	public Image getImage(final Image img, final int bgColor) {
		final int rgb[] = new int[img.getWidth() * img.getHeight()];
		img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		for (int i = 0; i < img.getWidth(); i++) {
			for (int j = 0; j < img.getHeight(); j++) {
				if ((rgb[i + (j * img.getWidth())] & 0xFFFFFF) == bgColor) {
					rgb[i + (j * img.getWidth())] = 0;
				} else {
					rgb[i + (j * img.getWidth())] = rgb[i + (j * img.getWidth())] | 0xFF000000;
				}
			}
		}
		return Image.createRGBImage(rgb, img.getWidth(), img.getHeight(), true);
	}

	/**
	 * E.g. column 3 gives xMargin + 21 + 72 = xMargin + 93.
	 */
	public static int getX(final int col) {
		return LayoutUtil.getInstance().xMargin() + X0 + (col * DISTANCE);
	}

	public static int getY(final int row) {
		return LayoutUtil.getInstance().yMargin() + Y0 + (row * DISTANCE);
	}

	/**
	 * Writes "TheGame@human&computer&tick&state&blinkCount&tile&", then 64 "c:r:v" cell entries
	 * joined by '&', then '#', the cursor, '#' and the dots joined by '+'. parseString splits on
	 * '#' and '+', and parseGameFields splits on '&', so no part may contain those characters.
	 */
	public String toString() {
		String str = this.getClass().getName() + "@";
		str += humanScore + "&";
		str += computerScore + "&";
		str += tick + "&";
		str += state + "&";
		str += blinkCount + "&";
		str += tile + "&";

		// Cells are written column by column, but each entry carries its own c and r, so reading
		// order does not matter.
		for (int p = 0; p < tiles.getColumns(); p++) {
			for (int q = 0; q < tiles.getRows(); q++) {
				if ((p == (tiles.getColumns() - 1)) && (q == (tiles.getRows() - 1))) {
					str += p + ":" + q + ":" + tiles.getCell(p, q);
				} else {
					str += p + ":" + q + ":" + tiles.getCell(p, q) + "&";
				}
			}
		}
		str += "#" + cursor.toString();
		str += '#';

		int count = 0;
		final Enumeration e = dots.elements();
		Dot2 dot;
		while (e.hasMoreElements()) {
			dot = (Dot2) e.nextElement();
			if (count != 0) {
				str += "+" + dot.toString();
			} else {
				str += dot.toString();
			}
			count++;
		}
		return str;
	}

	/**
	 * Splits the text at each '#' and then at each '+', giving one piece per object. Each piece is
	 * rebuilt by the name before its '@': TheGame fields, a new Cursor, or a Dot2 stored under its
	 * own key. A piece with no '@' makes substring throw, and a name matching none of the three is
	 * skipped.
	 */
	public void parseString(final String str) {
		System.out.println("parseString - " + str);
		final Vector v = new Vector(0, 1);
		int prevHashIndex = 0;
		int hashIndex = 0;

		while ((hashIndex = str.indexOf("#", prevHashIndex)) != -1) {
			final String prevString = str.substring(prevHashIndex, hashIndex);
			int plusOldIndex = 0;
			int plusindex = 0;
			while ((plusindex = prevString.indexOf("+", plusOldIndex)) != -1) {
				v.addElement(prevString.substring(plusOldIndex, plusindex));
				plusOldIndex = plusindex + 1;
			}
			v.addElement(prevString.substring(plusOldIndex, prevString.length()));

			prevHashIndex = hashIndex + 1;
		}

		// Text after the last '#' holds the dots, split the same way.
		final String prevString = str.substring(prevHashIndex, str.length());
		int plusOldIndex = 0;
		int plusindex = 0;
		while ((plusindex = prevString.indexOf("+", plusOldIndex)) != -1) {
			v.addElement(prevString.substring(plusOldIndex, plusindex));
			plusOldIndex = plusindex + 1;
		}
		v.addElement(prevString.substring(plusOldIndex, prevString.length()));

		for (int p = 0; p < v.size(); p++) {
			final String piece = (String) v.elementAt(p);
			final int at = piece.indexOf('@');
			if (piece.substring(0, at).endsWith("TheGame")) {
				this.parseGameFields(piece);
			} else if (piece.substring(0, at).endsWith("Cursor")) {
				cursor = new Cursor(cursorImg, 0, 0);
				cursor.parseString(piece);
			} else if (piece.substring(0, at).endsWith("Dot2")) {
				final Dot2 dot = new Dot2(dotImg, 0, 0, 0, 0);
				dot.parseString(piece);
				dots.put(dot.getKey(), dot);
			}
		}
	}

	/**
	 * Reads the six numbers after '@', then 64 cell entries starting at index 6. Each entry is
	 * read one digit per field at positions 0, 2 and 4, so "7:3:2" sets cell (7, 3) to 2. This
	 * works only because columns, rows and values are all single digits.
	 */
	public void parseGameFields(final String str) {
		final Vector v = new Vector(0, 1);
		int oldElementIndex = str.indexOf('@', 0) + 1;
		int elementIndex = 0;
		while ((elementIndex = str.indexOf('&', oldElementIndex)) != -1) {
			v.addElement(str.substring(oldElementIndex, elementIndex));
			oldElementIndex = elementIndex + 1;
		}
		v.addElement(str.substring(oldElementIndex, str.length()));

		humanScore = Integer.valueOf((String) v.elementAt(0)).intValue();
		computerScore = Integer.valueOf((String) v.elementAt(1)).intValue();
		tick = Integer.valueOf((String) v.elementAt(2)).intValue();
		state = Integer.valueOf((String) v.elementAt(3)).intValue();
		blinkCount = Integer.valueOf((String) v.elementAt(4)).intValue();
		tile = Integer.valueOf((String) v.elementAt(5)).intValue();
		// A game left while the computer's line blinked does not hold that line; after a restart
		// the computer moves again.
		if ((state == Const.STATE_INDICATE_MOVE) && (latestComputerMove == null)) {
			state = Const.STATE_IDLE;
			blinkCount = 0;
			tile = TILE_COMPUTER;
		}
		for (int p = 0; p < ((NO_COLS - 1) * (NO_ROWS - 1)); p++) {
			final String s = (String) v.elementAt(p + 6);
			final int c = Character.digit(s.charAt(0), 10);
			final int r = Character.digit(s.charAt(2), 10);
			final int value = Character.digit(s.charAt(4), 10);
			tiles.setCell(c, r, value);
		}
	}

	/**
	 * Checks each square through its top-left dot (top and left sides), the dot below (bottom
	 * side, frame 2 or 3) and the dot to the right (right side, frame 1 or 3). Frame 1 is a dot's
	 * downward line, 2 its rightward line, and 3 both. For a square with exactly three sides,
	 * returns the dot and frame that add the fourth as "c:r:f". If several qualify, the last
	 * scanned wins; with none it returns an empty string.
	 */
	public String findSquareToComplete(final Hashtable dot) {
		String key;
		int currentFrame;
		int currentFrameBelow;
		int currentFrameToRight;

		String result = "";
		for (int p = 0; p < (NO_COLS - 1); p++) {
			for (int q = 0; q < (NO_ROWS - 1); q++) {
				key = p + ":" + q;
				final Dot2 currentDot = (Dot2) dot.get(key);
				currentFrame = currentDot.getFrame();
				final Dot2 dotBelow = (Dot2) dot.get(p + ":" + (q + 1));
				currentFrameBelow = dotBelow.getFrame();
				final Dot2 dotToRight = (Dot2) dot.get((p + 1) + ":" + q);
				currentFrameToRight = dotToRight.getFrame();
				// The top-left dot has one of its two lines, and bottom and right are present, so
				// the move gives that dot both lines (frame 3).
				if ((currentFrame == 1) || (currentFrame == 2)) {
					if ((currentFrameBelow >= 2) && ((currentFrameToRight == 1) || (currentFrameToRight == 3))) {
						result = currentDot.getKey() + ":" + 3;
					}
				} else if (currentFrame == 3) {
					if ((currentFrameBelow == 0) && ((currentFrameToRight == 1) || (currentFrameToRight == 3))) {
						result = dotBelow.getKey() + ":" + 2;
					} else if ((currentFrameBelow == 1) && ((currentFrameToRight == 1) || (currentFrameToRight == 3))) {
						result = dotBelow.getKey() + ":" + 3;
					} else if ((currentFrameBelow >= 2) && (currentFrameToRight == 0)) {
						result = dotToRight.getKey() + ":" + 1;
					} else if ((currentFrameBelow >= 2) && (currentFrameToRight == 2)) {
						result = dotToRight.getKey() + ":" + 3;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Lists every undrawn line as a "c:r:f" move and scores each by simulation. The real board is
	 * copied into dotsCopy, the move is applied, and findSquareToComplete runs until no square has
	 * three sides, closing squares as the player would. The score is the number of squares that
	 * chain closes, counted by updateTiles on a scratch copy of the owner layer, so the real tiles
	 * stay untouched.
	 */
	public Hashtable findNonCompleteSquare(final Hashtable dot) {
		final Hashtable result = new Hashtable();
		Dot2 currentDot;
		String key;
		String moveFrame;
		int currentFrame;
		Enumeration en;
		en = dot.elements();
		while (en.hasMoreElements()) {
			currentDot = (Dot2) en.nextElement();
			currentFrame = currentDot.currentFrame;
			final int column = currentDot.getC();
			final int row = currentDot.getR();
			key = currentDot.getKey();
			// Bottom-row dots can only take the rightward line (2), and last-column dots only the
			// downward one (1); the far corner gets no move. A dot with one line is offered frame
			// 3 only if its other line fits on the board.
			if ((currentFrame == 0) && (column != (NO_COLS - 1)) && (row != (NO_ROWS - 1))) {
				result.put(key + ":" + 1, new Integer(0));
				result.put(key + ":" + 2, new Integer(0));
			} else if ((currentFrame == 0) && (column != (NO_COLS - 1)) && (row == (NO_ROWS - 1))) {
				result.put(key + ":" + 2, new Integer(0));
			} else if ((currentFrame == 0) && (column == (NO_COLS - 1)) && (row != (NO_ROWS - 1))) {
				result.put(key + ":" + 1, new Integer(0));
			} else if ((currentFrame == 1) && (column != (NO_COLS - 1))) {
				result.put(key + ":" + 3, new Integer(0));
			} else if ((currentFrame == 2) && (row != (NO_ROWS - 1))) {
				result.put(key + ":" + 3, new Integer(0));
			}
		}

		en = result.keys();
		while (en.hasMoreElements()) {
			key = (String) en.nextElement();
			final String dotKey = key.substring(0, 3);
			final String frame = key.substring(4, 5);
			String newkey = "";
			// Resets every copy to the real frame before each candidate, so earlier simulations do
			// not carry over.
			final Enumeration en2 = dotsCopy.keys();
			while (en2.hasMoreElements()) {
				newkey = (String) en2.nextElement();
				currentDot = (Dot2) dotsCopy.get(newkey);
				currentDot.setFrame(((Dot2) dots.get(newkey)).currentFrame);
			}
			currentDot = (Dot2) dotsCopy.get(dotKey);
			currentDot.setFrame(Integer.parseInt(frame));

			int count = 0;
			String move = findSquareToComplete(dotsCopy);
			// count only shows whether any square gets closed; the number given away comes from
			// updateTiles below, since one line can close two squares.
			while (move != "") {
				count++;

				//first do the square closing
				final String moveKey = move.substring(0, 3);
				moveFrame = move.substring(4, 5);
				currentDot = (Dot2) dotsCopy.get(moveKey);
				currentDot.setFrame(Integer.parseInt(moveFrame));
				move = findSquareToComplete(dotsCopy);
			}
			int value = 0;
			if (count > 0) {
				// The scratch layer is 9 by 9, but only its 8-by-8 part is copied and read.
				// updateTiles counts squares that are unowned on the real layer yet complete in
				// the copy.
				final TiledLayer scratch = new TiledLayer(NO_COLS, NO_ROWS, squareImg, squareImg.getHeight(),
						squareImg.getHeight());
				for (int p = 0; p < (NO_COLS - 1); p++) {
					for (int q = 0; q < (NO_ROWS - 1); q++) {
						scratch.setCell(p, q, tiles.getCell(p, q));
					}
				}
				value += updateTiles(scratch, dotsCopy);
			}
			// Replaces the placeholder 0 with the harm; a move with count 0 gives nothing away.
			result.put(key, new Integer(value));
		}
		return result;
	}

	/**
	 * Marks each unowned square whose four sides are present in lines with the current tile value,
	 * and returns how many it marked. Owned squares are skipped, so each square counts once. With
	 * the real dots this is the mover's gain; e.g. a line shared by two three-sided squares
	 * returns 2.
	 */
	public int updateTiles(final TiledLayer theTiles, final Hashtable lines) {
		int result = 0;
		for (int p = 0; p < (NO_COLS - 1); p++) {
			for (int q = 0; q < (NO_ROWS - 1); q++) {
				if (theTiles.getCell(p, q) == 0) {
					Dot2 currentDot = (Dot2) lines.get(p + ":" + q);
					final int currentFrame = currentDot.getFrame();
					currentDot = (Dot2) lines.get(p + ":" + (q + 1));
					final int frameBelow = currentDot.getFrame();
					currentDot = (Dot2) lines.get((p + 1) + ":" + q);
					final int frameToRight = currentDot.getFrame();
					if ((currentFrame == 3) && ((frameBelow == 2) || (frameBelow == 3)) &&
							((frameToRight == 1) || (frameToRight == 3))) {
						theTiles.setCell(p, q, tile);
						result++;
					}
				}
			}
		}

		return result;
	}
}
