/*
 * Plays the MIDlet end to end through Phone. Each test begins at the main menu, drives keys and
 * soft-key commands as a player would, and returns to the menu. Saved games are built as state
 * strings and resumed. The Highscore and GameState record stores are read back directly to check
 * what the screens wrote. All tests share one running MIDlet, so a test that stayed on another
 * screen would time out the next test's wait for the menu.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** One test for each thing a player does, each from the menu back to the menu. */
public class JobsTest{
	DotsMIDlet midlet;
	MainMenu menu;

	@Before
	public void start(){
		midlet = Phone.start();
		menu = midlet.mainMenu;
		Phone.await(menu);
	}

	/** Ends a game by its last line and presses OK; the player takes the last square. */
	TheGame finish(int human, int computer){
		// lastLine leaves only the left side of square 0:0 undrawn with the player to move, and
		// the resumed cursor sits on that side; with 40 + 23 = 63 already scored, the one fire
		// lifts the player's score to 41.
		TheGame game = Phone.resume(Phone.lastLine(human, computer, TheGame.TILE_HUMAN));
		game.fire();
		assertEquals(human + 1, game.getScore());
		assertEquals("Ok", Phone.commands(game));
		Phone.command(game, "Ok");
		return game;
	}

	@Test
	public void menuMovesWrapsAndPicks(){
		while(!menu.getLabel().equals(Const.MENU_NEW_GAME)) Phone.key(menu, Canvas.DOWN);
		// UP from the first entry wraps to the last, Exit, and the selection sprite must move to
		// the same y.
		Phone.key(menu, Canvas.UP);
		assertEquals(Const.MENU_EXIT, menu.getLabel());
		assertEquals(menu.getY(), menu.menuSelect1.getY());
		Phone.key(menu, Canvas.DOWN);
		assertEquals(Const.MENU_NEW_GAME, menu.getLabel());
		Phone.key(menu, Canvas.DOWN);
		assertEquals(Const.MENU_RESUME, menu.getLabel());
		Phone.choose(Const.MENU_HIGHSCORE);
		Phone.await(HighscoreCanvas.getInstance());
		Phone.command(HighscoreCanvas.getInstance(), "Back");
	}

	@Test
	public void newGameDrawsLinesAndTheComputerAnswers(){
		TheGame game = Phone.newGame();
		assertEquals("Back,Flip", Phone.commands(game));
		// right puts the cursor on dot 1:0 and Flip turns it from down to right, so the fire sets
		// frame 2, the right line, on that dot.
		game.right();
		Phone.command(game, "Flip");
		game.fire();
		assertEquals(2, Phone.frame(game.toString(), 1, 0));
		// Once the player may move again, the computer has drawn one line and, having closed
		// nothing, still scores 0.
		String s = Phone.awaitPlayer();
		assertEquals(2, Phone.lines(s));
		assertEquals("0", Phone.fields(s)[1]);
		// The cursor still points at a line already drawn, so this fire adds nothing and the turn
		// stays with the player.
		game.fire();
		assertEquals(2, Phone.lines(game.toString()));
		assertEquals("" + TheGame.TILE_HUMAN, Phone.fields(game.toString())[5]);
		Phone.leave();
		// A new game starts from an empty board with the cursor back at 0:0 turned down, whatever
		// game was left before.
		s = Phone.newGame().toString();
		assertTrue(s.indexOf("#Cursor@" + TheGame.getX(0) + "&" + TheGame.getY(0) + "&0&0&0#") > 0);
		assertEquals(0, Phone.lines(s));
		Phone.leave();
	}

	@Test
	public void gameOverWithATopScoreOpensTheNameEntry(){
		// With the list emptied the 41 ranks first, so name entry opens on row 0, and the finished
		// game is cleared from the saved state.
		GameStore.deleteHighscore();
		finish(40, 23);
		HighscoreCanvas hc = HighscoreCanvas.getInstance();
		Phone.await(hc);
		assertEquals("Enter Name", hc.getTitle());
		assertEquals(0, hc.highlightIndex);
		assertEquals("", GameStore.getGameState());
		Phone.command(hc, "OK");
		Phone.command(hc, "Back");
	}

	@Test
	public void enterNameStoresTheScoreInItsPlace() throws Exception{
		GameStore.deleteHighscore();
		GameStore.isHighscore(0);
		GameStore.setHighScore(0, 50, "AAA");
		// The 21 ranks below the 50, so it goes to row 1, which the Highscore store keeps as
		// record 2.
		finish(20, 43);
		HighscoreCanvas hc = HighscoreCanvas.getInstance();
		Phone.await(hc);
		assertEquals(1, hc.highlightIndex);
		Phone.command(hc, "Delete");
		// After Delete the name is empty, and r and c are the letter grid's row and column. The
		// grid has nine letters a row and three rows, so LEFT wraps to (c + 8) % 9 and UP to (r +
		// 2) % 3. The expected name shows KEY_NUM6 moves one column right, back to c.
		int r = hc.row, c = hc.col;
		Phone.key(hc, Canvas.FIRE);
		Phone.key(hc, Canvas.LEFT);
		Phone.key(hc, Canvas.FIRE);
		Phone.key(hc, Canvas.UP);
		hc.keyPressed(Canvas.KEY_NUM6);
		Phone.key(hc, Canvas.FIRE);
		String name = "" + hc.capArr[r * 9 + c] + hc.capArr[r * 9 + (c + 8) % 9];
		assertEquals(name + hc.capArr[(r + 2) % 3 * 9 + c], hc.getName());
		// Delete drops only the last letter.
		Phone.command(hc, "Delete");
		assertEquals(name, hc.getName());
		Phone.command(hc, "OK");
		assertEquals("TOP 5 SCORERS", hc.getTitle());
		assertEquals("Back,Reset", Phone.commands(hc));
		assertEquals(1, hc.highlightIndex);
		RecordStore rs = RecordStore.openRecordStore("Highscore", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(2)));
		rs.closeRecordStore();
		assertEquals(21, in.readShort());
		assertEquals(name, in.readUTF());
		assertEquals("AAA", GameStore.getHighscore(0).name);
		Phone.command(hc, "Back");
	}

	@Test
	public void highscoreListShowsAndResets(){
		GameStore.deleteHighscore();
		GameStore.isHighscore(0);
		GameStore.setHighScore(0, 9, "BOB");
		Phone.choose(Const.MENU_HIGHSCORE);
		HighscoreCanvas hc = HighscoreCanvas.getInstance();
		Phone.await(hc);
		assertEquals("TOP 5 SCORERS", hc.getTitle());
		assertEquals("BOB", GameStore.getHighscore(0).name);
		Phone.command(hc, "Reset");
		for(int i=0; i<5; i++){
			assertEquals(0, GameStore.getHighscore(i).score);
			assertEquals("", GameStore.getHighscore(i).name);
		}
		Phone.command(hc, "Back");
		Phone.await(menu);
	}

	@Test
	public void backSavesTheGame() throws Exception{
		TheGame game = Phone.newGame();
		// down moves the cursor to dot 0:1, so the fire draws its down line, frame 1.
		game.down();
		game.fire();
		String s = Phone.awaitPlayer();
		// Back writes the game to record 1 of GameState exactly as toString shows it, with the
		// computer's answer included.
		Phone.leave();
		RecordStore rs = RecordStore.openRecordStore("GameState", false);
		String saved = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readUTF();
		rs.closeRecordStore();
		assertEquals(game.toString(), saved);
		assertEquals(2, Phone.lines(saved));
		assertEquals(1, Phone.frame(saved, 0, 1));
	}

	@Test
	public void resumeRestoresTheGameLeft(){
		TheGame game = Phone.newGame();
		game.right();
		game.down();
		game.fire();
		// The game loop must be running again after the resume, not only the board restored.
		Phone.leaveAndResume(game);
		assertTrue(Phone.running("TheGame", null));
		Phone.leave();
		// With the saved state cleared, Resume has nothing to load and the menu stays shown.
		GameStore.setGameState("");
		Phone.choose(Const.MENU_RESUME);
		Phone.await(menu);
	}

	@Test
	public void restartAndBackAfterAGameOverWithNoTopScore(){
		// The computer is to move and the only line left closes 0:0, so it ends with every square
		// and the player with none. After Ok the loop stops, but the game screen stays and offers
		// Restart.
		TheGame game = Phone.resume(Phone.lastLine(0, 63, TheGame.TILE_COMPUTER));
		Phone.awaitCommands(game, "Ok");
		Phone.command(game, "Ok");
		Phone.awaitLoopEnd();
		Phone.await(game);
		assertEquals("Back,Restart", Phone.commands(game));
		Phone.command(game, "Restart");
		String s = game.toString();
		// Restart gives an empty board, zero scores and the usual in-game commands.
		assertEquals(0, Phone.lines(s));
		assertEquals("0", Phone.fields(s)[1]);
		assertEquals("Back,Flip", Phone.commands(game));
		Phone.leave();
		game = Phone.resume(Phone.lastLine(0, 63, TheGame.TILE_COMPUTER));
		Phone.awaitCommands(game, "Ok");
		Phone.command(game, "Ok");
		Phone.awaitLoopEnd();
		Phone.await(game);
		// Back from the ended game returns to the menu and leaves no saved game behind.
		Phone.command(game, "Back");
		Phone.await(menu);
		assertEquals("", GameStore.getGameState());
	}
}
