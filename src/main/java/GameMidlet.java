/*
 * Runs a MIDlet that shows a menu, a game and a high-score screen, and keeps one saved game in a
 * record store named after the title. Game state moves through one byte buffer a byte at a time
 * via transferByte, whose action depends on saveState. loadSave fills the buffer and sets reading
 * mode, deleteSave clears the store and sets writing mode, and saveGame writes the buffer out and
 * returns to idle. Callers therefore run loadSave or deleteSave before transferring bytes, and
 * then call saveGame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameMidlet extends MIDlet {

	/**
	 * Set on the first startApp and cleared by exitGame; the static helpers and the save methods
	 * reach the MIDlet through it.
	 */
	public static GameMidlet instance = null;
	public GameCanvas gameScreen = null;
	public MainCanvas menuScreen = null;
	public GameTask gameTask = null;
	public HighScoreCanvas highScoreScreen = null;
	public static MessageCanvas waitScreen = null;
	public Timer timer = null;
	public final String title = "Goldminer Demo";
	public final int maxSaveSize = 5000;

	public int saveState = 0; // 0 - no save, 1 - reading save, 2 - writing save
	public byte[] saveData;
	public int saveOffset = 0;
	public long timestamp;

	public void startApp() {

		// A null instance means a first start, so resources and screens are built; otherwise the
		// MIDlet is resuming from a pause and only the current screen is told it is visible again.
		if (GameMidlet.instance == null) {

			GameMidlet.instance = this;

			waitScreen = new MessageCanvas();

			try {
				TextResources.loadTexts("/lang.dat");

				highScoreScreen = new HighScoreCanvas(this);

				touchTimestamp();

				GameCanvas.checkMusicFiles();

				menuScreen = new MainCanvas(this, true);

				Display.getDisplay(this).setCurrent(menuScreen);

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Displayable disp = Display.getDisplay(this).getCurrent();
			if (gameScreen != null && gameScreen == disp) {
				gameScreen.showNotify();
			} else if (highScoreScreen != null && highScoreScreen == disp) {
				highScoreScreen.showNotify();
			} else if (menuScreen != null && menuScreen == disp) {
				menuScreen.showNotify();
			}
		}
	}

	public void destroyApp(boolean cancelled) {
	}

	public void pauseApp() {
		// Only the screen on display is told it is hidden, which matches the showNotify calls made
		// when startApp resumes.
		Displayable disp = Display.getDisplay(this).getCurrent();
		if (gameScreen != null && gameScreen == disp) {
			gameScreen.hideNotify();
		} else if (highScoreScreen != null && highScoreScreen == disp) {
			highScoreScreen.hideNotify();
		} else if (menuScreen != null && menuScreen == disp) {
			menuScreen.hideNotify();
		}
	}

	public static void exitGame() {
		if (GameMidlet.instance.timer != null) {
			GameMidlet.instance.timer.cancel();
			GameMidlet.instance.timer = null;
		}
		GameMidlet.instance.destroyApp(true);

		GameMidlet.instance.notifyDestroyed();
		GameMidlet.instance = null;
	}

	public void startGame() {
		try {

			gameScreen = new GameCanvas(this);

			gameScreen.stateStartTime = System.currentTimeMillis();
			Display.getDisplay(this).setCurrent(gameScreen);

		} catch (final Exception e) {

			Alert a = new Alert("Exception occured", e.toString(), null,
					AlertType.ERROR);
			a.setTimeout(Alert.FOREVER);
			Display.getDisplay(this).setCurrent(a, new MainCanvas(this, false));
		}
	}

	public void touchTimestamp() {
		timestamp = System.currentTimeMillis();
	}

	public boolean loadSave() {

		// Showing the wait screen
		Display disp = Display.getDisplay(GameMidlet.instance);
		Displayable current = disp.getCurrent();
		// The repaint is forced and followed by a one second pause, so the wait screen shows before
		// the blocking record store work.
		disp.setCurrent(waitScreen);
		waitScreen.repaint();
		waitScreen.serviceRepaints();
		try {
			Thread.sleep(1000);
		} catch (Exception e) {
		}

		// RMS: open the record store and read
		RecordStore store = null;
		try {
			// Passing false means a missing store throws, and the catch turns that into a false
			// result.
			store = RecordStore.openRecordStore(title, false);
			if (store.getNumRecords() != 0) { // a non-empty store holds a save
				// Record 1 holds the 8-byte timestamp and record 2 holds the game bytes, the
				// layout that saveGame writes into a fresh store.
				ByteArrayInputStream bais = new ByteArrayInputStream(store
						.getRecord(1));
				DataInputStream dis = new DataInputStream(bais);
				timestamp = dis.readLong();
				saveData = store.getRecord(2);
				store.closeRecordStore();
				saveState = 1;
				saveOffset = 0;
				return true;
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			closeStore(store);
		}

		disp.setCurrent(current); // hiding the wait screen
		return false;
	}

	public void deleteSave() {
		// Enters writing mode with an empty buffer of maxSaveSize bytes and removes the old store,
		// so the next saveGame creates a new one whose records start again at IDs 1 and 2.
		saveState = 2;
		timestamp = System.currentTimeMillis();
		saveData = new byte[maxSaveSize];
		saveOffset = 0;
		try {
			RecordStore.deleteRecordStore(title);
		} catch (Exception ex) {
		}

	}

	public void saveGame() {
		switch (saveState) {
		case 2:
			// Showing the wait screen
			Display disp = Display.getDisplay(instance);
			Displayable current = disp.getCurrent();
			disp.setCurrent(waitScreen);
			waitScreen.repaint();
			waitScreen.serviceRepaints();
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}

			// RMS: open the record store and write
			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore(title, true);
				// writing the timestamp
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeLong(timestamp);
				byte[] b = baos.toByteArray();
				store.addRecord(b, 0, 8);
				// writing game state: the bytes that fit in the buffer
				store.addRecord(saveData, 0, Math.min(saveOffset, saveData.length));
				store.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
				closeStore(store);
			}

			disp.setCurrent(current); // hiding the wait screen
		}
		timestamp = System.currentTimeMillis();
		// Every mode, reading included, ends here, so a later transferByte just returns its
		// argument.
		saveState = 0;
	}

	// Closes a store that a failed read or write left open, so that deleteRecordStore can remove it.
	private void closeStore(RecordStore store) {
		try {
			if (store != null)
				store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * In reading mode this returns the next saved byte as a signed value, or -999 once the buffer
	 * is used up, a value no byte can take; in writing mode it stores b and returns it. The offset
	 * keeps counting past the buffer: with 5000 bytes, a 5001st write is dropped but saveOffset
	 * becomes 5001, which saveGame caps back to 5000.
	 */
	public int transferByte(byte b) {

		switch (saveState) {
		case 1:
			saveOffset++;
			return (saveOffset <= saveData.length) ? saveData[saveOffset - 1]
					: -999;
		case 2:
			saveOffset++;
			if (saveOffset <= saveData.length)
				saveData[saveOffset - 1] = b;
			break;
		}

		return b;
	}
}
