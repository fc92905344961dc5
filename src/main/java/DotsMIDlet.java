import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Switches between the menu, the game and the highscore canvas. One thread waits on the shown
 * screen object, and a notify on it wakes that thread, which picks the next screen in
 * verifyDisplay.
 */
public class DotsMIDlet extends MIDlet implements CommandListener, Runnable{

	Object obj;
	MainMenu mainMenu;

    public DotsMIDlet(){
    	// This order is the menu order, but selections are matched by label text, not by position.
    	String[] label = {Const.MENU_NEW_GAME, Const.MENU_RESUME, Const.MENU_HIGHSCORE, Const.MENU_EXIT};
    	mainMenu = new MainMenu("Dots", label);
    }

	public void startApp(){
		// Creates both singletons before the first screen is shown.
		TheGame.getInstance();
		HighscoreCanvas.getInstance();
		
		Display.getDisplay(this).setCurrent(mainMenu);
		
		sync(mainMenu);
	}

	public void pauseApp(){}

	public void destroyApp(boolean unconditional){
		GameStore.closeAllStores();
		Display.getDisplay(this).setCurrent(null);	
	}
	
	public void commandAction(Command command, Displayable displayable){
		// Every command leads to the same check of which screen is shown.
		verifyDisplay();
	}
	
	public void verifyDisplay(){
		/*
		 * Auswahl im Hauptmenue
		 */
		if(mainMenu.isShown()){
			if(mainMenu.getLabel().equals(Const.MENU_NEW_GAME)){
				TheGame.getInstance().restartGame();
				Display.getDisplay(this).setCurrent(TheGame.getInstance());
				sync(TheGame.getInstance());
			}else if(mainMenu.getLabel().equals(Const.MENU_HIGHSCORE)){
				// zeige Canvas mit aktuellen Highscore an
				HighscoreCanvas.getInstance().paintHighscore(-1);
				Display.getDisplay(this).setCurrent(HighscoreCanvas.getInstance());
				sync(HighscoreCanvas.getInstance());				
			}else if(mainMenu.getLabel().equals(Const.MENU_EXIT)){
				destroyApp(false);
				notifyDestroyed(); 				
			}else if(mainMenu.getLabel().equals(Const.MENU_RESUME)){
				String s = GameStore.getGameState();
				System.out.println("gameState = " + s);
				// An empty state means no saved game, so the menu stays and is watched again.
				if(s.length() != 0){
					// das Spiel zuletzt in diesem Zustand verlassen
					TheGame.getInstance().resumeGame(s);
					Display.getDisplay(this).setCurrent(TheGame.getInstance());
					sync(TheGame.getInstance());
				}else{
					sync(mainMenu);
				}
			}
		}
		/*
		 * Verschiedene Lösungen, wie man aus dem Spiel wieder zum Menue zurückkommt
		 */
		else if(TheGame.getInstance().isShown()){
			/*
			 * das Spiel wird verlassen, eventuelle Veränderungen sind zu speichern
			 */
			if(TheGame.getInstance().getEvent() == Const.NOTIFY_EXIT_GAME){
				TheGame.getInstance().destroyGame();
				// Spiel war noch nicht vorbei, also die letzte Status-Information des Spiels speichern 
				if(TheGame.getInstance().isGameOver() == false)	GameStore.setGameState(TheGame.getInstance().toString());
				Display.getDisplay(this).setCurrent(mainMenu);
				sync(mainMenu);				
			}
			/*
			 * Game-Over -> Highscore Überprüfung, Game-State löschen 
			 */
			else if(TheGame.getInstance().getEvent() == Const.NOTIFY_GAME_OVER){
				// Game-State Information löschen und den Highscore vergeben sowie zeigen
				GameStore.setGameState("");
				TheGame.getInstance().destroyGame();
				int place = -1;
				/* Überprüfe, ob es ein Highscore gibt, das der User registrieren lassen soll. 
				 */
				if((place = GameStore.isHighscore(TheGame.getInstance().getScore())) != -1){
					HighscoreCanvas.getInstance().paintEnterName(place);
					Display.getDisplay(this).setCurrent(HighscoreCanvas.getInstance());
					sync(HighscoreCanvas.getInstance());
				}else{
					// With no highscore the game screen stays and is watched for its next event.
					sync(TheGame.getInstance());
				}				
			}

		}
		/*
		 * Highscore-Seite wird verlassen und man wird wieder zum Hauptmenu gebracht
		 */
		else if(HighscoreCanvas.getInstance().isShown()){
			Display.getDisplay(this).setCurrent(mainMenu);
			sync(mainMenu);
		}
	}
	
	/*
	 * Erkennen, wann von einem Canvas die Aktualisierung erwünscht wird
	 */
	
	public void sync(Object o){
		// Only the latest target is kept. Each branch that stays in the app calls sync again,
		// since a notify with no waiting thread is lost.
		obj = o;
		new Thread(this).start();
	}
	
	public void run(){
		// wait needs the monitor of obj; verifyDisplay runs once per wake-up and then the thread
		// ends.
		synchronized(obj){
			try{
				obj.wait();
				verifyDisplay();
			}catch(InterruptedException e){}
		}
	} 
 }
