/*
 * Cursor sprite that walks a 9-by-9 grid of cells indexed 0 to 8, placed on screen through
 * TheGame.getX and TheGame.getY. Its frame picks one of two orientations: an odd frame is never
 * left at column 8 and an even frame is never left at row 8, and flip and the four moves keep to
 * that rule. toString and parseString write and read its position, frame and cell so that a saved
 * game can restore it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Cursor extends Sprite{
	int c, r;	// coordinate where cursor belongs

	public Cursor(Image i, int c, int r){
		// Frames are square, with sides equal to the image height, so the image is a horizontal
		// strip of frames.
		super(i, i.getHeight(), i.getHeight());
		this.c = c;
		this.r = r;
		this.setPosition(TheGame.getX(c), TheGame.getY(r));
	}
	
	public void flip(){
		// The orientation changes only where the new one fits: an even frame at column 8 stays
		// even, and an odd frame at row 8 stays odd.
		if((getFrame()%2==0) && (c!=8)) this.setFrame(1);
		else if((getFrame()%2==1) && (r!=8)) this.setFrame(0);			
	}

	public void left(){
		c--;
		if(c < 0 && getFrame()%2 == 1) c = 7;
		else if(c < 0)	c = 8;
		this.setPosition(TheGame.getX(c), getY());
	}
	
	public void right(){
		// The column wraps modulo 9. An odd frame skips column 8: from column 7, 8 becomes 0. An
		// even frame at column 7 goes to 8.
		c = (c+1)%9;
		if((c==8)&&(getFrame()==1))	c = 0;
		this.setPosition(TheGame.getX(c), getY());
	}
	
	public void up(){
		r--;
		if(r < 0 && getFrame()%2 == 0) r = 7;
		else if(r < 0)	r = 8;		
		this.setPosition(getX(), TheGame.getY(r));
	}
	
	public void down(){
		r = (r+1)%9;
		if((r == 8)&&(getFrame()==0))	r = 0;		
		this.setPosition(getX(), TheGame.getY(r));
	}
	
	public int getCol(){
		return c;
	}
	
	public int getRow(){
		return r;
	}
	
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append(this.getClass().getName()); sb.append('@');
		sb.append(this.getX());	sb.append("&");
		sb.append(this.getY());	sb.append("&");
		sb.append(this.getFrame()); sb.append("&");
		sb.append(c); sb.append("&");
		sb.append(r);
		return sb.toString();		
	}	

	/**
	 * Reads the form "name@x&y&frame&c&r" and ignores the text before '@'. Fewer than five fields
	 * makes elementAt throw, and a non-numeric field makes Integer.valueOf throw.
	 */
	public void parseString(String s){
		Vector fields = new Vector(0, 1);

		int p = s.indexOf("@", 0);
		int pm = 0;
		
		p = p+1;			

		while((pm = s.indexOf("&", p)) != -1){
			fields.addElement(s.substring(p, pm));
			p = pm+1;
		}
		fields.addElement(s.substring(p, s.length()));
		
		int px = Integer.valueOf((String)fields.elementAt(0)).intValue();
		int py = Integer.valueOf((String)fields.elementAt(1)).intValue();
		int frame = Integer.valueOf((String)fields.elementAt(2)).intValue();
		c = Integer.valueOf((String)fields.elementAt(3)).intValue();
		r = Integer.valueOf((String)fields.elementAt(4)).intValue();

		setPosition(px, py);
		setFrame(frame);
	}
	
}
