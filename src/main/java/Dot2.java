/*
 * Grid dot sprite that records which of two colors have marked it, keyed as "c:r" by its column
 * and row. The overridden setFrame keeps the last two frames, and flash uses them to blink between
 * the current and the previous look. toString and parseString round-trip the position, the frame,
 * the cell and that two-frame history.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Dot2 extends Sprite{
	int c, r;				// colum and row on the controller
	int prevFrame, currentFrame;

	public Dot2(Dot2 copyFrom){
		// Sprite's copy constructor copies the sprite state, and the dot's own fields are copied
		// after it.
		super(copyFrom);
		c = copyFrom.c;
		r = copyFrom.r;
		prevFrame = copyFrom.prevFrame;
		currentFrame = copyFrom.currentFrame;
	}
	
	public Dot2(Image i, int x, int y, int c, int r){
		super(i, i.getHeight(), i.getHeight());
		this.setPosition(x,y);
		this.c = c;
		this.r = r;	
	}
	
	public String getKey(){
		return c + ":" + r;
	}
	
	/*
	 * marks the dot for color 0 or 1; frame 3 means both are set
	 */
	public void set(int color){
		// Frame 0 means unmarked. Marking goes 0 to 1 for color 0 and 0 to 2 for color 1, and any
		// marked frame goes to 3, for example set(0) then set(1) gives 0, 1, 3.
		if(getFrame() == 0) setFrame(color+1);
		else setFrame(3);
	}
	
	public boolean isSet(int color){
		if((color==0) && ((getFrame()==1)||(getFrame()==3))) return true;
		else if((color==1) && ((getFrame()==2)||(getFrame()==3))) return true;
		return false;
	}

	public int getC(){
		return c;
	}
	
	public int getR(){
		return r;
	}
		
	/**
	 * Every frame change, including those from flash, shifts currentFrame into prevFrame.
	 */
	public void setFrame(int seqIndex){
		prevFrame = currentFrame;
		super.setFrame(seqIndex);
		currentFrame = seqIndex;
	}
	
	public void flash(){
		// Each call goes through the override and swaps the history. With prev 0 and current 1, a
		// call shows 0 and leaves prev 1 and current 0, and the next call restores 1. The else
		// branch runs only when the shown frame differs from currentFrame, for example after
		// parseString.
		if(getFrame() == currentFrame){
			setFrame(prevFrame);
		}else setFrame(currentFrame);
	
	}
	
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append(this.getClass().getName()); sb.append('@');
		sb.append(this.getX()); sb.append("&");
		sb.append(this.getY()); sb.append("&");
		sb.append(this.getFrame()); sb.append("&");
		sb.append(this.getC()); sb.append("&");
		sb.append(this.getR()); sb.append("&");
		sb.append(prevFrame); sb.append("&");
		sb.append(currentFrame);
		return sb.toString();		
	}	

	/**
	 * Expects seven '&'-separated fields after '@', in the order that toString writes them.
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
		prevFrame = Integer.valueOf((String)fields.elementAt(5)).intValue();
		currentFrame = Integer.valueOf((String)fields.elementAt(6)).intValue();
		
		setPosition(px, py);
		// Past the override, so the parsed prevFrame and currentFrame stay as they were saved.
		super.setFrame(frame);
	}
}
