import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A game left while the computer's line blinked, saved by an earlier start; needs a fresh TheGame. */
public class BlinkLeftTest{

	@Test
	public void theComputerAnswersAgainAfterARestart() throws Exception{
		Phone.start();
		int[][] frames = new int[9][9];
		frames[4][4] = 1;
		Phone.savedBefore(Phone.state(0, 0, TheGame.TILE_HUMAN, frames, new int[8][8])
				.replaceFirst("@0&0&0&0&0&", "@0&0&0&4&11&"));
		Phone.choose(Const.MENU_RESUME);
		Phone.await(Phone.game());
		String now = Phone.awaitPlayer();
		assertEquals(1, Phone.frame(now, 4, 4) & 1);
		assertEquals(2, Phone.lines(now));
	}
}
