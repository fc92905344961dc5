/*
 * Keeps the screen size as a single shared instance and places a fixed square game area in its
 * centre, with margins that other classes use for layout. setDisplay must be called first, since
 * until then every size and margin is 0.
 */
import javax.microedition.lcdui.Font;

public class LayoutUtil {
	private static LayoutUtil instance = null ;
	/**
	 * Full screen size, as passed to setDisplay.
	 */
	int width,height;
	
	/**
	 * Game area size, always GAME_SIZE_240 on both axes.
	 */
	int gameSizeX,gameSizeY;
	int x_margin,y_margin;
	int display ;
	Font fsmall_plain = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	Font fsmall_ul = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
	
	Font fmedium_plain = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	Font fmedium_ul = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);
	Font fmedium_bold = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	
	static public LayoutUtil getInstance() {
		if(instance==null) {
			instance = new LayoutUtil() ;
		}
		return instance ;
	}
	private LayoutUtil() {
		
	}
	public void setDisplay(int w , int h) {
		System.out.println("setDisplay() : width = " + w + " height = " + h);
		this.width = w ;
		this.height = h ;
		
		// always use the 240 layout
		display = Const.DISPLAY_240 ;
		gameSizeX = Const.GAME_SIZE_240 ;
		gameSizeY = Const.GAME_SIZE_240 ;
		// Half of the leftover space on each axis, and it is negative when the screen is smaller
		// than the game area.
		x_margin = (width - gameSizeX)/2  ;
		y_margin = (height - gameSizeY)/2 ;
	}
	public int width() { return width ; }
	public int height() { return height; }
	public int xMargin() { return x_margin ; }
	public int yMargin() { return y_margin ; }
	public int getGameWidth() {
		return gameSizeX;
	}

	public int getGameHeight() {
		return gameSizeY;
	}
	/**
	 * Any display value other than DISPLAY_240, including the 0 held before setDisplay, gives
	 * "176.png".
	 */
	public String getFileExtension() {
		String retStr = "other.png" ;
		switch(display) {
		case Const.DISPLAY_176:
			retStr = "176.png";
			break;
		case Const.DISPLAY_240:
			retStr = "240.png" ;
			break;
		default:
			retStr = "176.png";
			break;
		}
		return retStr ;
	}
}
