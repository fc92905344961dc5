/*
 * Static persistence for the game over two MIDP record stores: "Highscore" holds five records,
 * each a short score and a UTF name, and "GameState" holds one UTF string record. Each store is
 * loaded once into a static cache, the highscore Vector or gameState, and an init flag marks the
 * load. Readers open and then close a store only while the flag is unset. Writers reuse an open
 * handle, or else open, write and close again. isHighscore finds a rank for setHighScore to fill,
 * getGameState and setGameState keep the saved game, and closeAllStores releases the handles.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameStore{

	/**
	 * Cached saved-game string; an empty string stands for no game to resume.
	 */
	private static String gameState = "";
	
	private static RecordStore gameStateStore, highscoreStore;
		
	/**
	 * Set only once a store has been read without a RecordStoreException, so a failed load is
	 * tried again on the next access.
	 */
	private static boolean gameStateHaveBeenInit = false;
	private static boolean highscoreHaveBeenInit = false;
	
	/**
	 * setHighScore keeps the entries ordered highest first by inserting each new score ahead of
	 * the first lower one.
	 */
	private static Vector highscore = new Vector(5);
	
	/*
	 * Überprüfe, ob der neue Score ein Highscore ist
	 * return -1, wenn kein Highscore ist oder index an welcher Stelle
	 */
	static int isHighscore(int score){

		// Wenn die Highscore noch nicht geladen wurde, jetzt laden
		if(highscoreHaveBeenInit == false){
			openHighscore();
			closeHighscore();
		}

		// Returns the first rank whose score is strictly lower. With [50,30,0,0,0], a score of 40
		// gives 1, 30 gives 2 and 0 gives -1.
		for(int i=0; i<highscore.size(); i++)
			if(((HighscoreItem)highscore.elementAt(i)).score < score) return i;
		return -1;
	}
	
	/*
	 * Lade die Highscore ein
	 * Wenn es noch kein mal initiiert wurde, wird der Speicher auf 0 gesetzt
	 */
	static void openHighscore(){
		try{
			highscoreStore = RecordStore.openRecordStore("Highscore", true);
			// Once loaded, the handle is only reopened for writing, so the cache is never filled
			// twice.
			if(highscoreHaveBeenInit == true){
				return;
			}
			
			// Wenn keine Einträge vorhanden sind, Speicher neu erstellen
			if(highscoreStore.getNumRecords() == 0){
				initializeHighscore();
			}
			byte [] data; 
			// Lade die Einträge (5) ein. Wenn der Eintrag leer ist dann starte keine Speicherleseaktion
			for(int i=0; i<5; i++){
				// RMS record IDs start at 1, so entry i is record i+1.
				if((data = highscoreStore.getRecord(i+1)) != null){
					try{
						ByteArrayInputStream bai = new ByteArrayInputStream(data);
						DataInputStream dis = new DataInputStream(bai);
						HighscoreItem item = new HighscoreItem();
						item.score = dis.readShort();
						item.name = dis.readUTF();
						highscore.addElement(item);				
						dis.close();
					}catch(IOException ioe){
					}
				}

			}
		// An entry that fails to decode is skipped but still counts as loaded, so the cache can
		// hold fewer than five entries.
		highscoreHaveBeenInit = true;
		}catch(RecordStoreException rse){
		}
	}
	
	static void initializeHighscore(){
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try{
				byte[] data;
				try{
					// One template record of score 0 and an empty name, added five times as
					// records 1 to 5.
					dos.writeShort(0);
					dos.writeUTF("");
	
					data = baos.toByteArray();
					dos.close();
				}catch(IOException ioe){
					throw new RecordStoreException();
				}
				
				for(int i=0; i<5; i++)
					highscoreStore.addRecord(data, 0, data.length);
			}catch(RecordStoreException rse){
				closeHighscore();
			}
	}

	static void closeHighscore(){
		if(highscoreStore != null){
			try{
				highscoreStore.closeRecordStore();
			}catch(RecordStoreException rse){
			}
			highscoreStore = null;			
		}
	}
	
	static void deleteHighscore(){
		try{
			RecordStore.deleteRecordStore("Highscore");
		}catch(RecordStoreException rse){
		}
		// Clears the flag and the cache so that the next access recreates the store with zeroed
		// entries.
		highscoreHaveBeenInit = false;
		highscoreStore = null;
		highscore.removeAllElements();
	}
	
	static void setHighScore(int num, int score, String name){
		int index = -1;
		for(int i=0; i<highscore.size(); i++){
			// The comparison is strict, so a tie ranks below the existing equal score.
			if(score > ((HighscoreItem)highscore.elementAt(i)).score){
				index = i;
				break;
			}		
		}
		if(index != -1 && index < 5){
			HighscoreItem item = new HighscoreItem();
			item.name = name;
			item.score = score;
			
			// Inserting and then dropping the last element keeps the length. [50,30,0,0,0] with 40
			// becomes [50,40,30,0,0,0] and then [50,40,30,0,0].
			highscore.insertElementAt(item, index);
			highscore.removeElementAt(highscore.size()-1);
			highscore.trimToSize();
			
			// Every rank is rewritten, because an insertion shifts all the entries below it.
			for(int i=0; i<highscore.size(); i++){
				item = (HighscoreItem)highscore.elementAt(i); 
				try{
					byte[] data;
					try{
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(baos);
						dos.writeShort(item.score);
						dos.writeUTF(item.name);
						data = baos.toByteArray();
						dos.close();
					}catch(IOException ioe){
						throw new RecordStoreException();
					}
					
					// With the flag already set, openHighscore only opens the handle, so this
					// writes without reloading the cache.
					if(highscoreStore == null){
						openHighscore();
						highscoreStore.setRecord(i+1, data, 0, data.length);								
						closeHighscore();
					}else
						highscoreStore.setRecord(i+1, data, 0, data.length);								

				}catch(RecordStoreException rse){
				}				
			}			
		}

	}
	
	static HighscoreItem getHighscore(int num){
		if(highscoreHaveBeenInit == false){
			openHighscore();
			closeHighscore();			
		}
		return (HighscoreItem)highscore.elementAt(num);
	}
	

	/*
	 * Wenn das Spiel unterbrochen wurde und dann wieder gestartet wird, muss der Spielzustand aus dem Speicher geladen werden
	 */
	static String getGameState(){
		if(gameStateHaveBeenInit == false){
			openGame();
			closeGameStateStore();
		}
		return gameState;
	}

	/*
	 * Wenn das Spiel mit einem Menuebefehl ueberdeckt wurde, muss der Spielzustand gespeichert werden,
	 * damit das Spiel wieder aufgenommen werden kann
	 */
	static void setGameState(String str){	
		try{
			byte[] data;
			try{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeUTF(str);
				data = baos.toByteArray();
				dos.close();
			}catch(IOException ioe){
				throw new RecordStoreException();
			}
			
			// Same pattern: write through an open handle, or open the store, write and close it
			// again.
			if(gameStateStore == null){
				openGame();
				gameStateStore.setRecord(1, data, 0, data.length);
				closeGameStateStore();
			}else gameStateStore.setRecord(1, data, 0, data.length);

		}catch(RecordStoreException rse){
			System.out.println("Failed to save game state: " + rse.toString());
		}
		// Set after openGame, whose first load would overwrite it; after a failed write the value
		// still holds for this session.
		gameState = str;
	}
	
	static void openGame(){
		try{
	    	gameStateStore = RecordStore.openRecordStore("GameState", true);
			if(gameStateHaveBeenInit == true) return;
	    	
	    	// A new store gets an empty-string record 1, so setRecord(1, ...) has a record to
	    	// replace and gameState stays empty.
	    	if(gameStateStore.getNumRecords()==0) initializeGameStateStore();
	    	else{
	    		byte [] data;
	    		if((data = gameStateStore.getRecord(1)) != null){
					try{
						ByteArrayInputStream bai = new ByteArrayInputStream(data);
						DataInputStream dis = new DataInputStream(bai);
						gameState = dis.readUTF();
						dis.close();
					}catch(IOException ioe){
					}	    		
	    		}
	    	}
	    	gameStateHaveBeenInit = true;
		}catch(RecordStoreException rse){
		}
	}
	
	static void initializeGameStateStore(){
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try{
				byte[] data;
				try{
					dos.writeUTF("");
					data = baos.toByteArray();
					dos.close();
				}catch(IOException ioe){
					throw new RecordStoreException();
				}
				gameStateStore.addRecord(data, 0, data.length);
			}catch(RecordStoreException rse){
				closeGameStateStore();
			}

	}

	static void closeGameStateStore(){
		if(gameStateStore!= null){
			try{
				gameStateStore.closeRecordStore();
			}catch(RecordStoreException rse){
			}
			gameStateStore= null;
		}
	}
	
	/**
	 * Closes both handles; each close method ignores a null handle, so calling this twice is
	 * harmless.
	 */
	static void closeAllStores(){
		closeGameStateStore();
		closeHighscore();
	}

}
