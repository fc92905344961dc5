/*
 * Checks TheGame's move search, Cursor, Dot2, the state strings and GameStore against hand-built
 * boards. Boards are written as "c:r:f" triples, where f is the dot's frame: 1 for its down line,
 * 2 for its right line, 3 for both. Square c:r is framed by the right and down lines of dot c:r,
 * the right line of c:r+1 and the down line of c+1:r. Tests that play resume such a board through
 * the menu and then leave, ending at the menu that @Before waits for.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.GameCanvasKeyAccess;
import org.microemu.MIDletBridge;

/** The rules play rests on: the computer's search, the cursor, the dots, the saved forms. */
public class RulesTest{

	@Before
	public void start(){
		Phone.start();
		Phone.await(Phone.midlet.mainMenu);
	}

	/**
	 * Each triple takes six characters, the sixth a space, and only single digits are read, so
	 * columns and rows run 0 to 8. A dot listed twice keeps its last frame.
	 */
	static int[][] frames(String lines){
		int[][] f = new int[9][9];
		for(int i=0; i<lines.length(); i+=6)
			f[lines.charAt(i) - '0'][lines.charAt(i + 2) - '0'] = lines.charAt(i + 4) - '0';
		return f;
	}

	/** Dots at "c:r:f " in a row of six characters each, the rest frame 0. */
	static Hashtable board(String lines){
		return Phone.dots(Phone.state(0, 0, TheGame.TILE_HUMAN, frames(lines), new int[8][8]));
	}

	@Test
	public void findSquareToCompleteNamesTheMissingSide(){
		TheGame game = Phone.game();
		// square 3:4 with three sides; its dots 3:4, 3:5 below and 4:4 to the right
		assertEquals("3:4:3", game.findSquareToComplete(board("3:4:1 3:5:2 4:4:1 ")));
		assertEquals("3:4:3", game.findSquareToComplete(board("3:4:2 3:5:3 4:4:3 ")));
		assertEquals("3:5:2", game.findSquareToComplete(board("3:4:3 3:5:0 4:4:1 ")));
		assertEquals("3:5:3", game.findSquareToComplete(board("3:4:3 3:5:1 4:4:3 ")));
		assertEquals("4:4:1", game.findSquareToComplete(board("3:4:3 3:5:2 4:4:0 ")));
		assertEquals("4:4:3", game.findSquareToComplete(board("3:4:3 3:5:3 4:4:2 ")));
		// With two sides missing nothing can be completed, and the result is the very "" literal,
		// checked by identity.
		assertSame("", game.findSquareToComplete(board("3:4:3 3:5:0 4:4:0 ")));
	}

	@Test
	public void findNonCompleteSquareCountsTheSquaresGivenAway(){
		// a corridor of squares 0:0 and 1:0 open at both ends and between; square 4:4 with two sides
		TheGame game = Phone.resume(Phone.state(0, 0, TheGame.TILE_HUMAN,
				frames("0:0:2 1:0:2 0:1:2 1:1:2 4:4:3 "), new int[8][8]));
		// Each free line, keyed as its dot and the frame after drawing it, maps to the squares it
		// hands the other side. Each of the corridor's three open sides gives both squares. Each
		// free side of 4:4 gives that one square. A line by no framed square gives none.
		Hashtable h = game.findNonCompleteSquare(Phone.dots(game.toString()));
		Phone.leave();
		assertEquals(new Integer(2), h.get("0:0:3"));
		assertEquals(new Integer(2), h.get("1:0:3"));
		assertEquals(new Integer(2), h.get("2:0:1"));
		assertEquals(new Integer(1), h.get("4:5:2"));
		assertEquals(new Integer(1), h.get("5:4:1"));
		assertEquals(new Integer(0), h.get("6:6:2"));
		// Lines already drawn, and lines that would leave the board from column or row 8, get no
		// key.
		assertFalse(h.containsKey("0:1:2") || h.containsKey("8:3:2") || h.containsKey("3:8:1") || h.containsKey("8:8:1"));
		// The 9 by 9 dots hold 2 * 8 * 9 = 144 lines, and the six drawn here leave 138.
		assertEquals(2 * 8 * 9 - 6, h.size());
	}

	@Test
	public void aClosedSquareGoesOnceToWhoClosedIt(){
		// squares 0:0 and 5:5 lack one side each; the cursor sits on the left side of 0:0
		TheGame game = Phone.resume(Phone.state(0, 0, TheGame.TILE_HUMAN,
				frames("0:0:2 0:1:2 1:0:1 5:5:3 5:6:2 6:5:0 "), new int[8][8]));
		// The fire draws the missing left side of 0:0, so the player scores 1 and the square's
		// owner becomes 1 in the state.
		game.fire();
		String s = Phone.awaitPlayer();
		assertEquals("1", Phone.fields(s)[0]);
		assertTrue(s.indexOf("&0:0:1&") > 0);
		// Three downs put the cursor on dot 0:3, whose down line closes nothing.
		game.down();
		game.down();
		game.down();
		game.fire();
		// The computer then takes 5:5 through its missing right side, the down line of 6:5, and is
		// credited once, as owner 2. Six given lines plus the player's two make eight, so the
		// computer drew two of the ten.
		s = Phone.awaitPlayer();
		Phone.leave();
		assertEquals("1", Phone.fields(s)[0]);
		assertEquals("1", Phone.fields(s)[1]);
		assertTrue(s.indexOf("&5:5:2&") > 0);
		assertEquals(10, Phone.lines(s));
	}

	@Test
	public void fireHeldInTheComputersTurnDrawsNothing(){
		// the computer closes 4:3 and 4:4, then 0:0 under the cursor; 7:7 lacks two sides
		int[][][] b = Phone.fullBoard(TheGame.TILE_COMPUTER);
		// Clearing the down line of 0:0, the right line of 4:4 and both lines by 7:7 frees squares
		// 0:0, 4:3, 4:4 and 7:7. One line closes 4:3 and 4:4 together, so the computer can reach
		// 63, while 7:7 needs two more lines.
		b[0][0][0] = 2;
		b[0][4][4] = 1;
		b[0][7][8] = 0;
		b[0][8][7] = 0;
		b[1][0][0] = b[1][4][3] = b[1][4][4] = b[1][7][7] = 0;
		TheGame game = Phone.newGame();
		Phone.leave();
		GameStore.setGameState(Phone.state(0, 60, TheGame.TILE_COMPUTER, b[0], b[1]));
		// FIRE is held before the resume and released only on the player's turn, while the cursor
		// sits on the missing side of 0:0 all along.
		GameCanvasKeyAccess keys = MIDletBridge.getGameCanvasKeyAccess(game);
		keys.recordKeyPressed(game, Canvas.FIRE);
		Phone.choose(Const.MENU_RESUME);
		Phone.await(game);
		String s = Phone.awaitPlayer();
		keys.recordKeyReleased(game, Canvas.FIRE);
		Phone.leave();
		// The player still has 0 and the computer has taken all three squares it could close.
		assertEquals("0", Phone.fields(s)[0]);
		assertEquals("63", Phone.fields(s)[1]);
	}

	@Test
	public void cursorWrapsAndRefusesToTurnOntoIndex8(){
		// Frame 0 is a down line, which starts only on rows 0 to 7, so up from row 0 wraps to 7
		// and flip is refused in column 8. Frame 1 is a right line, on columns 0 to 7.
		Cursor c = new Cursor(Image.createImage(54, 27), 0, 0);
		c.up();
		assertEquals(7, c.getRow());
		c.down();
		assertEquals(0, c.getRow());
		c.left();
		assertEquals(8, c.getCol());
		c.flip();
		assertEquals(0, c.getFrame());
		c.right();
		c.flip();
		assertEquals(1, c.getFrame());
		c.left();
		assertEquals(7, c.getCol());
		c.right();
		assertEquals(0, c.getCol());
		// In frame 1 rows run 0 to 8, so up from 0 gives 8, and flipping there is refused because
		// no down line starts on row 8.
		c.up();
		assertEquals(8, c.getRow());
		c.flip();
		assertEquals(1, c.getFrame());
		c.down();
		assertEquals(0, c.getRow());
	}

	@Test
	public void dotsKeepBothLinesAndFlashBetweenTwoFrames(){
		Dot2 d = new Dot2(Image.createImage(108, 27), 0, 0, 2, 3);
		// set keeps lines already set, so after set(1) then set(0) both report set, and flash
		// alternates between frames 2 and 3.
		d.set(1);
		assertTrue(d.isSet(1));
		assertFalse(d.isSet(0));
		d.set(0);
		assertTrue(d.isSet(0) && d.isSet(1));
		d.flash();
		assertEquals(2, d.getFrame());
		d.flash();
		assertEquals(3, d.getFrame());
	}

	@Test
	public void aStateReadBackHoldsScoresOwnersCursorAndLines(){
		int[][] owners = new int[8][8];
		owners[2][3] = TheGame.TILE_HUMAN;
		owners[7][7] = TheGame.TILE_COMPUTER;
		String s = Phone.state(7, 5, TheGame.TILE_COMPUTER, frames("2:3:3 2:4:2 3:3:1 8:0:1 0:8:2 "), owners);
		TheGame game = Phone.game();
		// Parsing into the shared game and writing it back must reproduce scores, turn, owners,
		// cursor and every frame, including lines on the last column and row.
		game.parseString(s);
		assertEquals(Phone.board(s), Phone.board(game.toString()));
	}

	@Test
	public void topFiveKeepsOrderDropsTheSixthAndResets() throws Exception{
		GameStore.deleteHighscore();
		// On an empty list a score of 1 ranks first, at index 0.
		assertEquals(0, GameStore.isHighscore(1));
		int[] scores = {50, 30, 40, 40, 10, 20};
		// The order shows a tie goes below the scores already equal, and the sixth entry, F with
		// 20, pushes E's 10 off the end.
		for(int i=0; i<scores.length; i++) GameStore.setHighScore(0, scores[i], "" + (char)('A' + i));
		String names = "";
		for(int i=0; i<5; i++) names += GameStore.getHighscore(i).name + GameStore.getHighscore(i).score;
		assertEquals("A50C40D40B30F20", names);
		// A score equal to the fifth does not enter, giving -1, while 25 would take index 4.
		assertEquals(-1, GameStore.isHighscore(20));
		assertEquals(4, GameStore.isHighscore(25));
		// List index i is kept in record i + 1, so index 4 is record 5.
		RecordStore rs = RecordStore.openRecordStore("Highscore", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(5)));
		rs.closeRecordStore();
		assertEquals(20, in.readShort());
		assertEquals("F", in.readUTF());
		// After deletion the rows read back with empty names and zero scores.
		GameStore.deleteHighscore();
		assertEquals("", GameStore.getHighscore(0).name);
		assertEquals(0, GameStore.getHighscore(4).score);
	}

	@Test
	public void aClearedSavedGameIsEmptyInTheStore() throws Exception{
		// Clearing writes an empty string into record 1 rather than removing the record, and
		// getGameState then returns "".
		GameStore.setGameState("TheGame@1");
		GameStore.setGameState("");
		RecordStore rs = RecordStore.openRecordStore("GameState", false);
		assertEquals("", new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readUTF());
		rs.closeRecordStore();
		assertEquals("", GameStore.getGameState());
	}
}
