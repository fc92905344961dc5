import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts DotsMIDlet once per JVM in MicroEmulator's headless mode and drives it as a player would:
 * keys on the canvases, commands through each screen's listener.
 */
class Phone{
	static DotsMIDlet midlet;

	static synchronized DotsMIDlet start(){
		if(midlet == null){
			Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
					"--device", "org/microemu/device/large/device.xml", "DotsMIDlet"});
			long end = System.currentTimeMillis() + 20000;
			while(!(MIDletBridge.getCurrentMIDlet() instanceof DotsMIDlet)) pause(end);
			midlet = (DotsMIDlet)MIDletBridge.getCurrentMIDlet();
			await(midlet.mainMenu);
		}
		return midlet;
	}

	static TheGame game(){
		return TheGame.getInstance();
	}

	static Displayable current(){
		return Display.getDisplay(midlet).getCurrent();
	}

	static void pause(long end){
		if(System.currentTimeMillis() > end) throw new AssertionError("timed out");
		try{
			Thread.sleep(10);
		}catch(InterruptedException e){}
	}

	static boolean running(String cls, Thread.State state){
		for(Thread t : Thread.getAllStackTraces().keySet()){
			if(state != null && t.getState() != state) continue;
			for(StackTraceElement e : t.getStackTrace())
				if(e.getClassName().equals(cls) && e.getMethodName().equals("run")) return true;
		}
		return false;
	}

	/** Waits until d is shown and the MIDlet's thread waits for its next event. */
	static void await(Displayable d){
		long end = System.currentTimeMillis() + 20000;
		while(current() != d || !running("DotsMIDlet", Thread.State.WAITING)) pause(end);
	}

	/** Waits until the game loop has ended, as it does on Back and at a game over. */
	static void awaitLoopEnd(){
		long end = System.currentTimeMillis() + 20000;
		while(running("TheGame", null)) pause(end);
	}

	/** Waits until the computer is done and the player may move. */
	static String awaitPlayer(){
		long end = System.currentTimeMillis() + 30000;
		String[] f;
		while(!(f = fields(game().toString()))[5].equals("" + TheGame.TILE_HUMAN) || !f[3].equals("0")) pause(end);
		return game().toString();
	}

	static void key(Canvas c, int gameAction){
		int code = c.getKeyCode(gameAction);
		if(c instanceof MainMenu) ((MainMenu)c).keyPressed(code);
		else ((HighscoreCanvas)c).keyPressed(code);
	}

	/** The commands d offers now, as the soft keys show them. */
	static Vector commandList(Displayable d){
		try{
			Method m = Displayable.class.getDeclaredMethod("getCommands");
			m.setAccessible(true);
			return (Vector)m.invoke(d);
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}

	/** The labels of d's commands, sorted. */
	static String commands(Displayable d){
		Vector v = commandList(d);
		String[] a = new String[v.size()];
		for(int i=0; i<a.length; i++) a[i] = ((Command)v.elementAt(i)).getLabel();
		java.util.Arrays.sort(a);
		return String.join(",", a);
	}

	static void awaitCommands(Displayable d, String labels){
		long end = System.currentTimeMillis() + 30000;
		while(!commands(d).equals(labels)) pause(end);
	}

	/** Presses the soft key of d's command with this label. */
	static void command(Displayable d, String label){
		Vector v = commandList(d);
		for(int i=0; i<v.size(); i++){
			Command c = (Command)v.elementAt(i);
			if(c.getLabel().equals(label)){
				((CommandListener)d).commandAction(c, d);
				return;
			}
		}
		throw new AssertionError(label + " not offered: " + commands(d));
	}

	/** Moves the menu to label and presses FIRE. */
	static void choose(String label){
		MainMenu menu = midlet.mainMenu;
		await(menu);
		while(!menu.getLabel().equals(label)) key(menu, Canvas.DOWN);
		key(menu, Canvas.FIRE);
	}

	/** From the menu: a new game, shown and running. */
	static TheGame newGame(){
		choose(Const.MENU_NEW_GAME);
		await(game());
		return game();
	}

	/**
	 * From the menu: the given state saved and resumed. As for a player, a game is begun and left
	 * first, which is how a saved game comes to be.
	 */
	static TheGame resume(String state){
		newGame();
		leave();
		GameStore.setGameState(state);
		choose(Const.MENU_RESUME);
		await(game());
		return game();
	}

	/** The store as an earlier start of the MIDlet left it, with state saved; before GameStore reads it. */
	static void savedBefore(String state) throws Exception{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		new DataOutputStream(b).writeUTF(state);
		RecordStore rs = RecordStore.openRecordStore("GameState", true);
		rs.addRecord(b.toByteArray(), 0, b.size());
		rs.closeRecordStore();
	}

	/** Back out of a running game to the menu. */
	static void leave(){
		command(game(), "Back");
		await(midlet.mainMenu);
	}

	/** Leaves the game once the player may move, resumes it from the menu and finds it unchanged. */
	static void leaveAndResume(TheGame game){
		String left = awaitPlayer();
		leave();
		choose(Const.MENU_RESUME);
		await(game);
		org.junit.Assert.assertEquals(board(left), board(game.toString()));
	}

	/** The fields of the TheGame part of a state, split on '&'. */
	static String[] fields(String state){
		String head = state.substring(state.indexOf('@') + 1, state.indexOf('#'));
		Vector v = new Vector();
		int p = 0, q;
		while((q = head.indexOf('&', p)) != -1){
			v.addElement(head.substring(p, q));
			p = q + 1;
		}
		v.addElement(head.substring(p));
		String[] a = new String[v.size()];
		v.copyInto(a);
		return a;
	}

	/** The dots of a state, each parsed by Dot2 itself, keyed "c:r". */
	static Hashtable dots(String state){
		Hashtable h = new Hashtable();
		String rest = state.substring(state.lastIndexOf('#') + 1) + "+";
		int p = 0, q;
		while((q = rest.indexOf('+', p)) != -1){
			Dot2 d = new Dot2(Image.createImage(4, 1), 0, 0, 0, 0);
			d.parseString(rest.substring(p, q));
			h.put(d.getKey(), d);
			p = q + 1;
		}
		return h;
	}

	/** What a state holds for play: the fields but the tick, the cursor, the dots' frames. */
	static String board(String state){
		String[] f = fields(state);
		f[2] = "";
		String s = "";
		for(int i=0; i<f.length; i++) s += f[i] + "&";
		s += state.substring(state.indexOf('#'), state.lastIndexOf('#'));
		Hashtable d = dots(state);
		for(int c=0; c<TheGame.NO_COLS; c++)
			for(int r=0; r<TheGame.NO_ROWS; r++) s += ((Dot2)d.get(c + ":" + r)).getFrame();
		return s;
	}

	static int frame(String state, int c, int r){
		return ((Dot2)dots(state).get(c + ":" + r)).getFrame();
	}

	static int lines(String state){
		int n = 0;
		Hashtable d = dots(state);
		for(int c=0; c<TheGame.NO_COLS; c++)
			for(int r=0; r<TheGame.NO_ROWS; r++) n += Integer.bitCount(((Dot2)d.get(c + ":" + r)).getFrame());
		return n;
	}

	/**
	 * A saved game in TheGame's format: frames[c][r] per dot (1 down, 2 right, 3 both), owners[c][r]
	 * per square, the cursor at 0:0 turned down.
	 */
	static String state(int human, int computer, int tile, int[][] frames, int[][] owners){
		String s = "TheGame@" + human + "&" + computer + "&0&0&0&" + tile;
		for(int p=0; p<8; p++)
			for(int q=0; q<8; q++) s += "&" + p + ":" + q + ":" + owners[p][q];
		s += "#Cursor@" + TheGame.getX(0) + "&" + TheGame.getY(0) + "&0&0&0#";
		for(int c=0; c<9; c++)
			for(int r=0; r<9; r++)
				s += (c + r == 0 ? "" : "+") + "Dot2@" + TheGame.getX(c) + "&" + TheGame.getY(r) + "&"
						+ frames[c][r] + "&" + c + "&" + r + "&0&" + frames[c][r];
		return s;
	}

	/** All lines drawn and all squares owned by owner. */
	static int[][][] fullBoard(int owner){
		int[][] frames = new int[9][9];
		int[][] owners = new int[8][8];
		for(int c=0; c<9; c++)
			for(int r=0; r<9; r++){
				frames[c][r] = (r < 8 ? 1 : 0) + (c < 8 ? 2 : 0);
				if(c < 8 && r < 8) owners[c][r] = owner;
			}
		return new int[][][]{frames, owners};
	}

	/**
	 * A board one line short of the end: the left side of square 0:0 is missing and the square is
	 * free; tile says who moves.
	 */
	static String lastLine(int human, int computer, int tile){
		int[][][] b = fullBoard(TheGame.TILE_COMPUTER);
		b[0][0][0] = 2;
		b[1][0][0] = 0;
		return state(human, computer, tile, b[0], b[1]);
	}
}
