import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit ends the MIDlet, so it has a JVM of its own. */
public class ExitTest{

	@Test
	public void exitEndsTheMidlet() throws Exception{
		DotsMIDlet midlet = Phone.start();
		GameStore.openHighscore();
		GameStore.openGame();
		Phone.choose(Const.MENU_EXIT);
		long end = System.currentTimeMillis() + 20000;
		while(MIDletBridge.getCurrentMIDlet() == midlet) Phone.pause(end);
		// a store still open could not be deleted
		RecordStore.deleteRecordStore("Highscore");
		RecordStore.deleteRecordStore("GameState");
	}
}
