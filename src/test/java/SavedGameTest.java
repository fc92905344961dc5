import org.junit.Test;

/** A game saved by an earlier start of the MIDlet lies in the store; needs a fresh GameStore. */
public class SavedGameTest{

	@Test
	public void theGameLeftNowIsResumedNotTheOneSavedBefore() throws Exception{
		Phone.start();
		Phone.savedBefore(Phone.lastLine(1, 2, TheGame.TILE_HUMAN));
		TheGame game = Phone.newGame();
		game.fire();
		Phone.leaveAndResume(game);
	}
}
