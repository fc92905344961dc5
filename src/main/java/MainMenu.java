/*
 * Shows a menu as a vertical list of item images with an animated star on each side of the
 * selected item. Up and down keys move the selection with wrap-around, and FIRE wakes a thread
 * waiting on this canvas, which can then read getLabel. While the canvas is shown, a background
 * thread repaints and advances the star frames every 75 ms.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class MainMenu 
extends Canvas
implements Runnable{
	/** the menu titles **/
	String[] items_ ;

	/** the current selection **/
	int selectedIndex_ = 0 ;	

	/** The url as an image **/
	String url = "www.games.example" ;
	Image urlImg ;

	Image[] imgList; 

	Image star ;
	private Thread thread = null; 

	Sprite menuSelect1,menuSelect2  ;
    /**
     * Set by show and hide notifications, and it keeps the animation loop running.
     */
    boolean isShown;
	public MainMenu(String title , String[] items) 
	{
		items_ = items ;
		this.setTitle(title);

		// get the resource
		String res = null; 
		try
		{
			res = "/menu/url.png";
			urlImg = Image.createImage(res);
			res = "/menu/star.png";
		}
		catch (IOException ex)
		{
			throw new RuntimeException("Unable to load Image: " + res);
		}
		try
		{
			star =	Image.createImage(res);
		}
		catch (IOException ex) {
			throw new RuntimeException("Unable to load Image: " + res);
		}
		// Frames are square with the image's height as their side, so the star image holds its
		// frames side by side.
		menuSelect1 = new Sprite(star,star.getHeight(),star.getHeight());
		menuSelect2 = new Sprite(star,star.getHeight(),star.getHeight());

		// load images
		imgList = new Image[items_.length]  ;
		for(int i=0;i<items_.length;i++) {
			// Item images are numbered from 1, so items[0] loads menu_item1.png.
			res = "menu/menu_item" + (1+ i) + ".png";
			try
			{
				imgList[i] = Image.createImage("/"+ res);
			}
			catch (IOException ex) {
				throw new RuntimeException("Unable to load Image: " + res);
			}
		}
		// The left star sits one frame width before the selected image, and the right star sits
		// just past its right edge.
		menuSelect1.setPosition(getX()-star.getHeight() ,getY() );
		menuSelect2.setPosition(getX() + imgList[selectedIndex_].getWidth(),getY() );
	} 
    public void showNotify() {
    	super.showNotify();
    	isShown = true ;
        // Each show starts a new thread, and the older thread stops because it is no longer the
        // current thread.
        thread = new Thread(this);
        thread.start();
    }
    public void hideNotify() {
        super.hideNotify();
        isShown = false ;
        // run() stops after its current sleep once isShown is false or a newer thread runs.
        thread = null;
    }

	public void paint(Graphics g) {


		g.setColor(Const.BG_COLOR);
		g.fillRect(0,0, getWidth(), getHeight());
		g.setColor(0xFFFF00);

		// Uses the first image's height for every item, so the layout assumes all item images are
		// equally tall.
		int h = imgList[0].getHeight()  * imgList.length  ;

		// starting y
		int y = (this.getHeight() - h )/2 ;
		for(int i=0;i<imgList.length;i++) {
			int x = (this.getWidth() - imgList[i].getWidth())/2  ;
			if(selectedIndex_==i) {
				g.drawImage(imgList[i],x ,y, Graphics.TOP|Graphics.LEFT);
			}
			else {
				g.drawImage(imgList[i],x,y, Graphics.TOP|Graphics.LEFT);
			}
			// Items sit 5 px apart, the same step getY uses.
			y += imgList[i].getHeight() + 5;
		}


		y = this.getHeight() - urlImg.getHeight()  - 1 ;
		int x = (getWidth() - urlImg.getWidth())/2 ;
		g.setColor(0xFF0000);
		g.drawImage(urlImg, x , y, Graphics.TOP|Graphics.LEFT);
		menuSelect1.paint(g);
		menuSelect2.paint(g);

	}
	public int getX() {
		// Left edge of the selected item when it is drawn centred horizontally.
		return (getWidth() - imgList[selectedIndex_].getWidth())/2;
	}
	public int getY() {
		
		int h = imgList[0].getHeight()  * imgList.length  ;

		// starting y
		int y = (this.getHeight() - h )/2 ;
		
		// Top of the selected item, matching paint, for example with 20 px items, 4 items and a
		// 200 px canvas, index 2 gives 60+2*25 = 110.
		return y + ( selectedIndex_ * (imgList[selectedIndex_].getHeight() + 5  ));
	}
	public void moveUp() {
		selectedIndex_--;
		if(selectedIndex_<0) selectedIndex_ = items_.length - 1 ;
	}

	public void moveDown() {
		// Wraps from the last item back to 0, and moveUp wraps from 0 to the last item.
		selectedIndex_ = (selectedIndex_ + 1 ) % (items_.length)  ;
	}

	public void fire() 	{
		// notify needs the monitor, so only a thread that waits on this canvas is woken.
		synchronized(this) {
			try {
				this.notify();
			}
			catch(IllegalMonitorStateException ex) {
				System.out.println(ex.toString());
			}
		}
	}

	/**
	 * Whoever was woken by fire reads the selected title here.
	 */
	public String getLabel() {
		return items_[selectedIndex_]; 
	}

	protected void keyPressed(int key) {
		System.out.println("keyPressed : " + key);
		switch(getGameAction(key)) {

		case UP :
			moveUp();
			break;

		case DOWN:
			moveDown();
			break;

		case FIRE:
			fire();
			break;

		}
		// The stars are moved after every key, since the selection may have changed.
		menuSelect1.setPosition(getX()-star.getHeight() ,getY() );
		menuSelect2.setPosition(getX() + imgList[selectedIndex_].getWidth(),getY() );
		this.repaint();
	}

	public void run()
    {
        // Stops when the canvas is hidden or a newer thread has replaced this one.
        while(isShown && thread == Thread.currentThread())
        {
            try
            {
                // An interrupted sleep is ignored, and the loop checks its condition again.
                Thread.sleep(75);
            }
            catch (InterruptedException ex)
            {
            }

            repaint();

            // Moves each star to its next frame, starting over after the last one.
            menuSelect1.nextFrame();
            menuSelect2.nextFrame();
        }
    }
}
