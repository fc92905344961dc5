import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** A game saved by an earlier start of the MIDlet lies in the store; needs a fresh GameStore. */
public class SavedGameTest{

	@Test
	public void theGameLeftNowIsResumedNotTheOneSavedBefore() throws Exception{
		Phone.start();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		new DataOutputStream(b).writeUTF(Phone.lastLine(1, 2, TheGame.TILE_HUMAN));
		RecordStore rs = RecordStore.openRecordStore("GameState", true);
		rs.addRecord(b.toByteArray(), 0, b.size());
		rs.closeRecordStore();
		TheGame game = Phone.newGame();
		game.fire();
		Phone.leaveAndResume(game);
	}
}
