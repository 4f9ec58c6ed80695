/*
 * Acts as the MIDlet entry point and switches between the two game screens. The constructor
 * registers the MIDlet with Navigator, and startApp runs Navigator's one-time startup. launch
 * fetches the Display and opens a GameScreen. showGameCanvas and showGameScreen drop the other
 * screen and call the garbage collector before building the next one. Each quits if it runs out of
 * memory. destroyApp and quit both end in Navigator.shutdown.
 */
package game;

import app.core.Navigator;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class StopMIDlet extends MIDlet {

	private Display display;
	private static GameCanvas gameCanvas;
	private static GameScreen gameScreen;

	public void init() {
	}

	private boolean initialized;

	public void destroyApp(boolean unconditional) {

		Navigator.shutdown();
	}

	public void quit() {
		destroyApp(false);
		Navigator.shutdown();

	}

	public Display getDisplay() {
		return display;
	}

	public void pauseApp() {

	}

	public void showGameCanvas(boolean vibrationEnabled, boolean musicEnabled, int highScore) {

		// Drops the other screen first so its memory can be reclaimed before the new canvas is
		// built.
		gameScreen = null;

		System.gc();
		try {
			gameCanvas = new GameCanvas(this, vibrationEnabled, musicEnabled, highScore);
			Navigator.navigateTo(display, gameCanvas);
			System.gc();
		} catch (OutOfMemoryError e) {

			quit();
		}
	}

	public void showGameScreen(boolean splashPending, boolean introPending, boolean openNameEntry,
			int awardedScore, int runnerHits, int flowersCollected, int flyerHits, boolean gameWon) {

		gameCanvas = null;
		System.gc();

		try {
			gameScreen = new GameScreen(this, introPending, splashPending, openNameEntry,
					awardedScore, runnerHits, flowersCollected, flyerHits, gameWon);

			Navigator.navigateTo(display, gameScreen);

		} catch (OutOfMemoryError e) {

			quit();
		}
		System.gc();

	}

	public void launch() {
		// init runs only on the first launch. Later launches skip straight to refreshing the
		// display.
		if (!initialized) {
			initialized = true;

			init();
		}
		display = Display.getDisplay(this);

		// Opens with splash and intro pending, name entry closed, all counts zero and the game not
		// won.
		showGameScreen(true, true, false, 0, 0, 0, 0, false);

	}

	public void startApp() {
		Navigator.instance.startGame();
	}

	/**
	 * Must run before any Navigator method that reads midlet.
	 */
	public StopMIDlet() {
		Navigator.midlet = this;
	}

}
