/*
 * Runs the high-score screen in two states: a five-row table read from GameStore, and name entry,
 * where the cursor moves over a 9-by-3 grid of letters and underscore and each FIRE appends the
 * selected character. paintHighscore and paintEnterName switch the state and the command set, and
 * the caller repaints. Both paint paths build text from glyphs cut out of character strip images
 * by getCharImage and joined into one image by getStringImage. Rows equal to highlightIndex use
 * the white strips and the others use red. The Back command wakes a thread waiting on this
 * canvas's monitor, and OK saves the entered name through GameStore.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HighscoreCanvas extends Canvas implements CommandListener{
	/**
	 * Created on first getInstance call, so the name, cursor and state survive between visits to
	 * this screen.
	 */
	private static HighscoreCanvas instance = null ;
	static int SHOW_HIGHSCORE = 0 ;
	static int ENTER_NAME = 1 ;
	/**
	 * Selects which of the two paint paths and command sets is active.
	 */
	int state = SHOW_HIGHSCORE ;
	int w1 = 0 ;
	Command backCmd = new Command("Back", Command.BACK, 1) ;
	Command resetCmd = new Command("Reset", Command.CANCEL,  1) ;
	Command deleteCmd = new Command("Delete",Command.CANCEL ,1);

	Command okCmd = new Command("OK", Command.OK, 1);

	// the selectable characters
	char[] capArr = {
			'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z','_'
	};
	char[] numArr = {
			'0','1','2','3','4','5','6','7','8','9'
	};

	// the character images
	Image space ;

	Image cap_red ;
	Image cap_white ;

	Image num_red ;
	Image num_white ;


	Image underscore_red ;
	Image underscore_white ;

	/**
	 * Every grid cell is this wide whatever the glyph, and narrower glyphs are centred inside it.
	 */
	static final int CHAR_WIDTH = 15;
	static final int CHAR_HEIGHT = 14;
	/**
	 * 9 columns by 3 rows gives 27 cells, which matches capArr, so every row*NO_OF_COLS+col from
	 * fire is a valid index.
	 */
	static final int NO_OF_COLS = 9;
	static final int NO_OF_ROWS = 3;

	// the margins
	int x_margin ;
	int y_margin ;

	// the current position of the character
	int col = 0 ;
	int row = 0;

	int[] rgbdata_num_red ;
	int[] rgbdata_num_white ;

	int[] rgbdata_cap_red ;
	int[] rgbdata_cap_white ;

	/**
	 * Pixel width of each digit glyph in the strip, in numArr order, and summing the widths before
	 * a digit gives its x offset.
	 */
	static int[] numberWidth = {
		12,10,11,10,12,12,9,9,8,9
	};
	/**
	 * Pixel width of each capArr glyph in the cap strips, in the same order as capArr.
	 */
	static int[] capWidth = {
		12,10,10,12,10,9,11,11,3,9,11,9,13,11,12,10,11,11,10,12,11,13,15,12,12,12,8
	};
	String name = "" ;
	/**
	 * Row index drawn in white, and getStringImage compares its index argument against this value.
	 */
	int highlightIndex = -1 ;


	public static HighscoreCanvas getInstance() {
		if(instance==null) {
			instance = new HighscoreCanvas() ;
		}
		return instance ;
	}
	/**
	 * Reads LayoutUtil sizes, so LayoutUtil.setDisplay must already have run, or width() is 0 and
	 * the margins come out negative.
	 */
	private HighscoreCanvas() {

		setCommandListener(this);

		// load the images
		String res  = null;

		res = "/characters/space.png" ;
		// Each try loads the path set at the end of the one before, so a failure message names the
		// image that failed.
		try {
			space = Image.createImage(res);
			res = "characters/cap_red.png";
		}
		catch (IOException ex) {
			throw new RuntimeException("Unable to load Image: " + res + " " +	ex);
		}

		try {
			cap_red = Image.createImage("/"+res);
			res = "characters/cap_white.png";
		}
		catch (IOException ex) {
			throw new RuntimeException("Unable to load Image: /" + res + " " +		ex);
		}

		try {
			cap_white = Image.createImage("/"+res);
			res = "characters/num_red.png";
		}
		catch (IOException ex) {
			throw new RuntimeException("Unable to load Image: /" + res + " " +	ex);
		}

		try {
			num_red = Image.createImage("/"+res);
			res = "characters/num_white.png";
		}
		catch (IOException ex) {
			throw new RuntimeException("Unable to load Image: /" + res + " " +	ex);
		}

		try {
			num_white = Image.createImage("/"+res);
			res = "characters/underscore_white.png";
		}
		catch (IOException ex) {
			throw new RuntimeException("Unable to load Image: /" + res + " " +	ex);
		}

		try {
			underscore_white = Image.createImage("/"+res);

			res = "characters/underscore_red.png";
		}
		catch (IOException ex) {
			throw new RuntimeException("Unable to load Image: /" + res + " " +	ex);
		}

		try {
			underscore_red = Image.createImage("/"+res);
		}
		catch (IOException ex) {
			throw new RuntimeException("Unable to load Image: /" + res + " " + ex);

		}
		// calculate margins
		x_margin = (LayoutUtil.getInstance().width() - (CHAR_WIDTH * 12))/2  ;
		// The grid's top edge, but paint adds one glyph height before the first row, so that row
		// starts one row lower.
		y_margin = LayoutUtil.getInstance().yMargin() + 10 ;
	}

	public void hideNotify() {
	}


	// the highscore
	public void paintHighscore(int highlightIndex) {
		// Only changes fields and commands, so nothing appears until the caller repaints.
		this.state = SHOW_HIGHSCORE ;
		this.setTitle("TOP 5 SCORERS");
		removeCommand(okCmd);
		removeCommand(resetCmd);
		removeCommand(deleteCmd);
		removeCommand(backCmd);
		addCommand(resetCmd);
		addCommand(backCmd);
		this.name = "";
		this.highlightIndex= highlightIndex ;
	}

	// enter name
	public void paintEnterName(int highlightIndex) {
		this.highlightIndex= highlightIndex ;
		setTitle("Enter Name");
		this.state = ENTER_NAME ;
		// A new entry starts empty, whatever FIRE added while the table was shown.
		this.name = "";
		// Removing all four before adding the state's pair leaves no command from the other state
		// and never adds a command twice.
		removeCommand(okCmd);
		removeCommand(resetCmd);
		removeCommand(backCmd);
		removeCommand(deleteCmd);
		addCommand(okCmd);
		addCommand(deleteCmd);
	}
	public void paint(Graphics g) {
		g.setColor(Const.BG_COLOR);
		g.fillRect(0,0 , LayoutUtil.getInstance().width(), LayoutUtil.getInstance().height());
		if(this.state == SHOW_HIGHSCORE) {
			g.setColor(237,28,36);
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			// display the highscore
			int imgHeight = 10 * num_red.getHeight() + 40;
			// Centres a block of 10 digit-heights plus 40 px vertically, and the rows then grow
			// downward from that point.
			int y =(LayoutUtil.getInstance().height() - imgHeight)/2  ;
			for(int i=0;i<5;i++) {
				int x = LayoutUtil.getInstance().xMargin() + 5 ;
				// The five rows are read by index 0 to 4, so GameStore must return an item for
				// each.
				HighscoreItem item = GameStore.getHighscore(i) ;

				// number
				Image img = getStringImage("" + (i+1) , i ) ;
				// The rank is drawn at the left margin on the same line as the name.
				g.drawImage(img,x, y, Graphics.TOP|Graphics.LEFT);

				// name
				img = getStringImage( item.name,  i) ;
				// An empty name gives a null image, so nothing is drawn and y does not advance for
				// that row.
				if(img!=null) {
					int ax = (LayoutUtil.getInstance().width() - img.getWidth()) /2 ;
					g.drawImage(img,ax, y, Graphics.TOP|Graphics.LEFT);
					y+=img.getHeight() ;
				}

				// score
				img = getStringImage(""+item.score , i) ;
				int x2 = (LayoutUtil.getInstance().width() - img.getWidth()) /2 ;
				// A zero score still takes up its line, so the rows below keep their spacing.
				if(item.score>0) g.drawImage(img,x2, y, Graphics.TOP|Graphics.LEFT);
				y+=img.getHeight() + 10;
			}
		}
		else if(this.state==ENTER_NAME) {
			// Starts x so that 9 cells of 15 px, 135 px in all, are centred on the screen.
			int x = (LayoutUtil.getInstance().width() - (CHAR_WIDTH*NO_OF_COLS))/2  ;
			int y = y_margin  ;
			for(int i=0;i<capArr.length;i++) {

				// Each time a row of 9 starts, move down one glyph height and return x to the left
				// edge.
				if(i%NO_OF_COLS==0) {
					y+=cap_red.getHeight();
					x = (LayoutUtil.getInstance().width() - (CHAR_WIDTH*NO_OF_COLS))/2  ;
				}
				// Cell i is the cursor cell when it equals row*9+col, for example row 1, col 3
				// gives cell 12, 'M', which is drawn white.
				if(i==(row * NO_OF_COLS + col)) {
					Image im = getCharImage(capArr[i], true) ;
					g.drawImage(im,x + (CHAR_WIDTH - im.getWidth())/2  , y, Graphics.TOP|Graphics.LEFT);
				}
				else {

					Image im =  getCharImage(capArr[i],false);
					g.drawImage(im,x + (CHAR_WIDTH - im.getWidth())/2  , y, Graphics.TOP|Graphics.LEFT);
				}
				x+=CHAR_WIDTH ;

			}
			// getStringImage returns null for an empty string, so the name is drawn only after at
			// least one character is entered.
			if(name.length()>0) {
				// Passing highlightIndex as the index makes the comparison in getStringImage true,
				// so the entered name is always white.
				Image img = getStringImage(name , highlightIndex ) ;
				int x1 = (LayoutUtil.getInstance().width() - img.getWidth()) /2 ;
				g.setColor(0xFFFFFF) ;
				g.drawImage(img,x1, LayoutUtil.getInstance().yMargin()+
						(LayoutUtil.getInstance().height() - img.getHeight())/2 , Graphics.TOP|Graphics.LEFT);
			}

		}
	}

	/**
	 * Handle the commands here.
	 * @param c the generated command.
	 * @param s reference to the object that created the command.
	 */
	public void commandAction(Command c, Displayable s) {

		// Commands are told apart by label, so each command needs its own label text.
		if(c.getLabel().equals(backCmd.getLabel())) {
			// notify needs the canvas monitor, and a thread waiting on this canvas resumes once
			// Back is chosen.
			synchronized(this) {
				try {
					this.notify();
				}
				catch(IllegalMonitorStateException ex) {
					System.out.println(ex.toString());
				}

			}
		}
		else if(c.getLabel().equals(resetCmd.getLabel())) {
			// Clears the stored table, and the repaint shows the result at once.
			GameStore.deleteHighscore();
			this.repaint();
		}
		else if(c.getLabel().equals(deleteCmd.getLabel())) {
			// delete character
			if(name.length()>0) {
				// Removes only the last character, and an empty name is left as it is.
				name = name.substring(0,name.length()-1);
			}
			this.repaint();
		}
		else if(c.getLabel().equals(okCmd.getLabel())) {
			// show highscore
			GameStore.setHighScore(TheGame.getInstance().getLevel(),TheGame.getInstance().getScore(),getName());
			// Goes back to the table and keeps the same highlighted row.
			this.paintHighscore(highlightIndex);
			this.repaint();
		}
	}

	/**
	 * Moving up from row 0 wraps to row 2, and left wraps the same way from column 0 to column 8.
	 */
	public void up() {
		row -- ;
		if(row<0) row = NO_OF_ROWS - 1 ;
	}
	public void left() {
		col -- ;
		if(col<0) col = NO_OF_COLS - 1 ;
	}
	public void down() {
		// Moving down or right wraps with modulo, for example row 2 goes back to row 0.
		row = (row + 1 ) % NO_OF_ROWS ;
	}
	public void right() {
		col = (col + 1 ) % NO_OF_COLS ;
	}

	public void fire() {
		// Always in 0..26 because row and col are kept within the grid by the four move methods.
		int ix = row * NO_OF_COLS + col;
		name += capArr[ix] ;
	}
	// get the character image,
	// cut out of the character strip by its pixel offset
	public Image getCharImage(char ch , boolean highlight)
	{

		int width = 0 ;
		int firstPos = 0 ;
		int[] rgbdata = null  ;

		// determine the correct image

		if(Character.isDigit(ch)) {
			// Adds up the widths of the glyphs before ch to find its x offset, for example '3'
			// starts at 12+10+11 = 33 and is 10 px wide.
			for(int i=0;i<numArr.length;i++) {
				if(numArr[i]==ch) {
					width = numberWidth[i];
					break;
				}
				firstPos+=numberWidth[i] ;
			}
			// A width of 0 means no glyph matched, and the code falls through to the letter check.
			if(width!=0) {
				if(highlight)
				{
					rgbdata = new int[width*num_white.getHeight()] ;
					// Copies a width-by-full-height block starting at firstPos, with width as scan
					// length, into a new image that keeps alpha.
					num_white.getRGB(rgbdata,0,width  ,firstPos,0, width,num_white.getHeight()) ;
					return  Image.createRGBImage( rgbdata,width,num_white.getHeight(),true);
				}
				else
				{
					rgbdata = new int[width*num_red.getHeight()] ;
					num_red.getRGB(rgbdata,0,width  ,firstPos,0, width,num_red.getHeight()) ;
					return  Image.createRGBImage( rgbdata,width,num_red.getHeight(),true);
				}
			}
		}
		if(Character.isUpperCase(ch)) {
			for(int i=0;i<capArr.length;i++) {
				if(capArr[i]==ch) {
					width = capWidth[i];
					break;
				}
				firstPos+=capWidth[i] ;
			}
			if(width!=0) {
				if(highlight)
				{
					rgbdata = new int[width*cap_white.getHeight()] ;
					cap_white.getRGB(rgbdata,0,width  ,firstPos,0, width,cap_white.getHeight()) ;
					return  Image.createRGBImage( rgbdata,width,cap_white.getHeight(),true);
				}
				else
				{
					rgbdata = new int[width*cap_red.getHeight()] ;
					cap_red.getRGB(rgbdata,0,width  ,firstPos,0, width,cap_red.getHeight()) ;
					return  Image.createRGBImage( rgbdata,width,cap_red.getHeight(),true);
				}
			}
		}
		else if(ch=='_') {
			// '_' is not upper case, so it gets its own underscore image instead of being cut from
			// the strip.
			if(highlight) return this.underscore_white ;
			else return this.underscore_red;
		}
		// Any other character returns null.
		return null  ;
	}

	// create an image from the string
	public Image getStringImage(String name , int index)
	{
		int totalWidth = 0 , height = 0 ;
		boolean highlight = false ;
		// The whole string uses one colour, white only when index equals highlightIndex.
		if(index==this.highlightIndex) highlight = true ;

		// calculate the width and height
		Image[] img = new Image[name.length()];
		for(int i=0;i<name.length();i++) {

			char ch = name.charAt(i) ;
			// In strings '_' becomes the space image, while the grid shows the underscore glyph.
			if(ch=='_') {
				img[i] = space ;
			}
			else {
				img[i] =    getCharImage(ch,highlight) ;
			}

			totalWidth += img[i].getWidth() ;
			// The result takes the height of the last glyph, so the strips are expected to share
			// one height.
			height = img[i].getHeight() ;

		}
		// An empty string gives width 0 here, and callers check for this null.
		if(totalWidth ==0 || height ==0 ) return null ;

		Image strImage = Image.createImage(totalWidth,height);
		Graphics g = strImage.getGraphics() ;
		int x = 0 ;
		for(int i=0;i<name.length();i++) {
			g.drawImage(img[i], x, 0, Graphics.TOP|Graphics.LEFT);
			x+=img[i].getWidth() ;
		}



		return strImage ;


	}
	public void keyPressed(int key) {

		// getGameAction returns 0 when the key has no game action, and the case 0 branch then
		// handles it.
		switch(getGameAction(key)) {
		case Canvas.UP :
			up()  ;
			break;
		case Canvas.DOWN :
			down();
			break;
		case Canvas.FIRE:
			fire();
			break;
		case Canvas.RIGHT :
			right();
			break;
		case Canvas.LEFT :
			left();
			break;
		// Keys 2, 8, 6 and 4 move the cursor like the arrows, and other unmapped keys do nothing.
		case 0:
			// no game action: use the number keys
			switch(key) {
			case Canvas.KEY_NUM2:
				up();
				break;
			case Canvas.KEY_NUM8:
				down();
				break;
			case Canvas.KEY_NUM6:
				right();
				break;
			case Canvas.KEY_NUM4:
				left();
				break;
			}
			break;
		default:
			break;

		}
		// Repaints after every key, including keys that changed nothing.
		this.repaint();


	}
	public String getName() {
		return name;
	}

}
