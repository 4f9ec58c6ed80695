/*
 * Runs the front end around a game on a full-screen Canvas: the intro animation, a timed splash, a
 * menu with help, options, scores and about pages, a loading screen that hands control back to the
 * midlet, and multi-tap name entry after a game. Each screen draws into a 176x220 off-screen
 * image, and paint copies that image to the display in one call. Which screen shows is decided by
 * boolean flags, which keyPressed and paint test in a fixed order. A worker thread running run()
 * is started for one purpose at a time, chosen by the flags at start: repainting the intro or name
 * entry at frameDelay, ending the splash, or leaving after loading. Options and ten high scores
 * live in two RMS record stores, and each save deletes and rewrites the whole store.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameScreen extends Canvas implements Runnable {

	/**
	 * Milliseconds the worker thread sleeps between repaints or before a one-shot switch: 200 for
	 * the intro, 1000 for the splash, 100 for name entry and loading.
	 */
	private int frameDelay;

	private boolean showAbout = false;

	/**
	 * Record store with two boolean records, record 1 vibra and record 2 sound, as written by
	 * saveOptions and read back by loadOptions.
	 */
	private String optionsStoreName;

	private String scoreStoreName;

	private boolean showHelp = false;

	private int imageAnchor;

	/**
	 * Counter from the finished game, passed into the constructor and printed as digits on the
	 * name-entry screen.
	 */
	private int flyerHits;

	/**
	 * Set by startGame; paint then draws the loading text and stops music, and run waits
	 * frameDelay before calling exitToMidlet.
	 */
	private boolean showLoading = false;

	/**
	 * Player made by the most recent setMusicPlaying(true); stopping acts only on this one.
	 */
	private Player musicPlayer;

	/**
	 * Every screen is composed here through backGraphics, and paint draws it to the real Graphics
	 * at 0,0.
	 */
	private Image backBuffer;

	/**
	 * Y of the options cursor, kept equal to 100 + 10 * optionsIndex so it lines up with the text
	 * rows at 100 and 110.
	 */
	private int optionsCursorY;

	private int flowersCollected;

	private int runnerHits;

	/**
	 * True while the current name slot holds a letter that is still being cycled; a different key
	 * then moves the cursor 5 px before starting the next slot.
	 */
	private boolean nameCharPending;

	/**
	 * Y of the menu cursor, kept equal to 80 + 10 * menuIndex, so it ranges over the six text rows
	 * from 80 to 130.
	 */
	private int menuCursorY;

	/**
	 * Intro frame counter: each intro paint draws the frame for this value and then adds one.
	 * Values 14 to 17 draw nothing, and 18 ends the intro.
	 */
	private int introStep;

	// glyph order of the bitmap font strip in uiImages[6]
	private char[] fontChars;

	/**
	 * Loop condition for the intro and name-entry repaint loops in run; the intro's last frame and
	 * the menu paint both clear it.
	 */
	private boolean running;

	private Graphics backGraphics;

	/**
	 * Makes startGame act only once per instance, so repeated select presses start only one
	 * loading thread.
	 */
	private boolean gameStarted;

	private int gameAction;

	/**
	 * Position inside the letter group of the current key; advanceCharIndex moves it on after
	 * every letter key.
	 */
	private int charIndex;

	/**
	 * Ten images sliced from the logo resource; finishIntro releases them once the intro ends.
	 */
	private Image[] introImages;

	private boolean showIntro;

	/**
	 * Eighteen images sliced from the menu resource; by use, 0 is the full-screen background, 1
	 * the 6 px panel tile, 2 the cursor, 3 and 4 the on and off marks, and 6 the font strip.
	 */
	private Image[] uiImages;

	private boolean showMenu;

	/**
	 * Copied from scores[0] by startGame and handed to the midlet by exitToMidlet.
	 */
	private int lastScore;

	/**
	 * Created in initMenu; each menu paint uses it to choose one of two header lines.
	 */
	private Random random;

	/**
	 * Seven characters made by joining nameChars; this text is drawn on screen and saved as the
	 * name when entry is confirmed.
	 */
	private String nameBuffer;

	/**
	 * lastKey is compared with previousKey to tell a repeated press of one key, which cycles
	 * letters, from a new key, which opens the next slot.
	 */
	private int lastKey;

	/**
	 * 0 selects the vibra row and 1 the sound row; keyPressed keeps it between 0 and 1.
	 */
	private int optionsIndex;

	private int previousKey;

	private boolean showOptions;

	/**
	 * Row of the selected menu item, 0 to 5, in the order play, help, options, scores, about,
	 * quit.
	 */
	private int menuIndex;

	/**
	 * Index into nameChars of the slot being edited; -1 means no letter is entered yet, so the
	 * first letter key moves it to 0.
	 */
	private int namePos;

	private RecordStore optionsStore;

	private RecordStore scoreStore;

	/**
	 * Score from the finished game; it is drawn on name entry and passed to addScore when the name
	 * is confirmed.
	 */
	private int awardedScore;

	private boolean showScores;

	/**
	 * While true, paint shows only the background and makes sure a thread exists; that thread
	 * sleeps frameDelay, clears this flag and opens the menu.
	 */
	private boolean splashPending;

	/**
	 * Chooses between the two seven-line texts on the name-entry screen.
	 */
	private boolean gameWon;

	/**
	 * When set, initMenu opens name entry with its own repaint thread instead of the menu.
	 */
	private boolean openNameEntry;

	private Thread thread;
	
	/**
	 * Keeps each menu paint from creating another player while music is already going; startGame
	 * and turning sound off clear it.
	 */
	private boolean musicStarted;

	/**
	 * X of the blinking name cursor; it starts at 40 and moves in 5 px steps, the same advance the
	 * font uses.
	 */
	private int nameCursorX;

	

	public GameScreen(StopMIDlet midlet, boolean introPending,
			boolean splashPending, boolean openNameEntry, int awardedScore,
			int runnerHits, int flowersCollected, int flyerHits, boolean gameWon) {
		// Defaults only: initMenu later calls loadOptions, which overwrites vibraOn and soundOn
		// with any stored values.
		this.soundOn = true;
		this.vibraOn = true;
		this.blinkOn = true;
		this.nameCharPending = true;
		this.running = true;
		this.musicStarted = false;
		this.optionValues = new boolean[2];
		this.gameWon = false;
		this.gameStarted = false;
		this.introImages = new Image[10];
		// Every drawImage call places the image by its top-left corner.
		this.imageAnchor = Graphics.TOP | Graphics.LEFT;
		this.introStep = 0;
		this.frameDelay = 200;
		this.menuCursorY = 80;
		this.optionsCursorY = 100;
		this.menuIndex = 0;
		this.optionsIndex = 0;
		this.namePos = -1;
		this.nameCursorX = 40;
		this.charIndex = 0;
		this.previousKey = 0;
		this.lastKey = 0;
		this.scoreStoreName = "rec_score";
		this.scoreStore = null;
		this.optionsStoreName = "rec_bool";
		this.optionsStore = null;
		this.scoreNames = new String[10];
		this.scores = new int[10];
		this.nameChars = new String[] { " ", " ", " ", " ", " ", " ", " " };
		this.nameBuffer = "       ";
		this.uiImages = new Image[18];
		this.fontChars = new char[] { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h',
				'i', 'j', 'k', 'l', 'n', 'm', 'o', 'p', 'q', 'r', 's', 't',
				'u', 'v', 'w', 'x', 'y', 'z', '1', '2', '3', '4', '5', '6',
				'7', '8', '9', '0', '!', ':', '"', '.', ' ' };

		this.midlet = midlet;
		this.showIntro = introPending;
		this.splashPending = splashPending;
		this.openNameEntry = openNameEntry;
		this.awardedScore = awardedScore;
		this.gameWon = gameWon;
		this.runnerHits = runnerHits;
		this.flowersCollected = flowersCollected;
		this.flyerHits = flyerHits;
		// The back buffer is a fixed 176x220 whatever the real canvas size, and all coordinates
		// below assume that size.
		this.setFullScreenMode(true);
		this.backBuffer = Image.createImage(176, 220);
		this.backGraphics = this.backBuffer.getGraphics();
		if (introPending) {
			try
			{
				InputStream inputStream = getClass().getResourceAsStream(
						"/st/logo.aga");
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				int current = -1;
				// The resource is read one byte at a time into memory because Image.createImage
				// needs a byte array with an offset and length for each packed image.
				while ((current = inputStream.read()) != (-1))
				{
					buffer.write(current);
				}
				inputStream.close();
				byte[] bytes = buffer.toByteArray();

				// the resource holds several images packed back to back
				this.introImages[0] = Image.createImage(bytes, 0, 360);
				this.introImages[1] = Image.createImage(bytes, 360, 119);
				this.introImages[2] = Image.createImage(bytes, 479, 120);
				this.introImages[3] = Image.createImage(bytes, 599, 119);
				this.introImages[4] = Image.createImage(bytes, 718, 112);
				this.introImages[5] = Image.createImage(bytes, 830, 116);
				this.introImages[6] = Image.createImage(bytes, 946, 119);
				this.introImages[7] = Image.createImage(bytes, 1065, 119);
				this.introImages[8] = Image.createImage(bytes, 1184, 117);
				this.introImages[9] = Image.createImage(bytes, 1301, 132);
				
				// Drops the raw bytes once the images are decoded so the collector can reclaim
				// them before the menu resource is loaded.
				inputStream = null;
				buffer = null;
				bytes = null;
				System.gc();
			}
			catch (Exception e)
			{
			}
			
			// The thread is started even if loading failed; with showIntro true, run repaints
			// every frameDelay ms until paint reaches frame 18.
			this.thread = new Thread(this);
			this.thread.start();
		} else {
			// Without an intro, the menu resources load right away on the calling thread.
			initMenu();
		}
	}

	/**
	 * Releases the menu data and images, then passes the current vibra and sound settings and
	 * lastScore to the midlet, which takes over the display.
	 */
	private void exitToMidlet()
	{		
		this.musicPlayer = null;

		this.scoreStoreName = null;
		this.scoreStore = null;

		this.optionsStoreName = null;
		this.optionsStore = null;

		this.scoreNames = null;
		this.scores = null;

		this.nameBuffer = null;
		this.nameChars = null;

		this.fontChars = null;

		this.uiImages[15] = null;
		this.uiImages[14] = null;
		this.uiImages[13] = null;
		this.uiImages[12] = null;
		this.uiImages[11] = null;
		this.uiImages[10] = null;
		this.uiImages[9] = null;
		this.uiImages[8] = null;
		this.uiImages[7] = null;
		this.uiImages[6] = null;
		this.uiImages[5] = null;
		this.uiImages[4] = null;
		this.uiImages[3] = null;
		this.uiImages[2] = null;
		this.uiImages[1] = null;
		this.uiImages[0] = null;

		this.random = null;
		System.gc();
		this.thread=null;
		// Called from the loading thread in run, after the loading screen has had frameDelay ms to
		// show.
		this.midlet.showGameCanvas(this.vibraOn, this.soundOn, this.lastScore);
		
	}

	/**
	 * Runs inside paint at intro frame 18, after running was cleared and thread set to null, so
	 * the intro loop in run ends by itself.
	 */
	private void finishIntro() {

		this.introImages[9] = null;
		this.introImages[8] = null;
		this.introImages[7] = null;
		this.introImages[6] = null;
		this.introImages[5] = null;
		this.introImages[4] = null;
		this.introImages[3] = null;
		this.introImages[2] = null;
		this.introImages[1] = null;
		this.introImages[0] = null;
		this.introImages = null;

		// The ten intro images are released before initMenu decodes eighteen more, which keeps
		// peak memory down.
		Runtime.getRuntime().gc();

		initMenu();
	}

	/**
	 * Chooses the first screen after the intro and loads everything the later screens need. When
	 * splashPending is set, no thread is started here; the splash branch of paint starts one
	 * because thread is null at that point.
	 */
	private void initMenu() {
		if (!this.splashPending) {
			this.showMenu = true;
		} else {
			// This is how long the splash stays: run sleeps this long before switching to the
			// menu.
			this.frameDelay = 1000;
		}
		// Name entry takes over from menu and splash, and gets its own thread that repaints every
		// 100 ms so the cursor can blink.
		if (this.openNameEntry) {
			this.showMenu = false;
			this.nameEntryMode = true;
			this.running = true;
			this.frameDelay = 100;
			this.thread = new Thread(this);
			this.thread.start();
		}
		try {
			InputStream inputStream = getClass().getResourceAsStream(
					"/st/menu.aga");
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int current = -1;
			while ((current = inputStream.read()) != (-1))
				buffer.write(current);
			inputStream.close();
			byte[] bytes = buffer.toByteArray();

			// the resource holds several images packed back to back
			this.uiImages[0] = Image.createImage(bytes, 0, 6456);
			this.uiImages[1] = Image.createImage(bytes, 6456, 91);
			this.uiImages[2] = Image.createImage(bytes, 6547, 126);
			this.uiImages[3] = Image.createImage(bytes, 6673, 117);
			this.uiImages[4] = Image.createImage(bytes, 6790, 139);
			this.uiImages[5] = Image.createImage(bytes, 6929, 144);
			this.uiImages[6] = Image.createImage(bytes, 7073, 435);
			this.uiImages[7] = Image.createImage(bytes, 7508, 134);
			this.uiImages[8] = Image.createImage(bytes, 7642, 150);
			this.uiImages[9] = Image.createImage(bytes, 7792, 150);
			this.uiImages[10] = Image.createImage(bytes, 7942, 201);
			this.uiImages[11] = Image.createImage(bytes, 8143, 153);
			this.uiImages[12] = Image.createImage(bytes, 8296, 168);
			this.uiImages[13] = Image.createImage(bytes, 8464, 139);
			this.uiImages[14] = Image.createImage(bytes, 8603, 154);
			this.uiImages[15] = Image.createImage(bytes, 8757, 143);
			this.uiImages[16] = Image.createImage(bytes, 8900, 197);
			this.uiImages[17] = Image.createImage(bytes, 9097, 177);

			inputStream = null;
			buffer = null;
			bytes = null;

		} catch (Exception e) {
		}
		System.gc();
		// Scores and options must be loaded before the first paint of the scores, options or menu
		// screens reads them.
		loadScores();

		loadOptions();

		// The menu paint calls random.nextInt, so this must exist before any menu paint.
		this.random = new Random();

		repaint();
	}

	/**
	 * Draws the full-screen background, then a 12 by 12 grid of 6 px tiles from 52,72, which
	 * covers 72x72 px. It then adds a black frame one pixel outside that area, from 51,71 with
	 * size 73x73.
	 */
	private void drawBackdrop(Graphics g) {
		this.backGraphics.setColor(0, 0, 0);
		int tileCols = 12;
		int tileRows = 12;
		int originX = 52;
		int originY = 72;

		this.backGraphics.drawImage(this.uiImages[0], 0, 0, this.imageAnchor);

		for (int col = 0; col < tileCols; col++) {
			int rowX = originX + 6 * col;
			for (int row = 0; row < tileRows; row++) {
				this.backGraphics.drawImage(this.uiImages[1], rowX, originY + 6
						* row, this.imageAnchor);
			}
		}
		this.backGraphics.drawRect(originX - 1, originY - 1, tileCols * 6 + 1,
				tileRows * 6 + 1);
	}

	public void keyPressed(int keyCode) {
		// Translating once lets arrow keys and the digit keys 2, 5 and 8 work the same way in the
		// blocks below.
		this.gameAction = getGameAction(keyCode);

		// The screen blocks run in order within one press, so a menu choice can set a flag that a
		// later block sees during the same press; keyHeld and optionsVisible keep that second
		// block from acting at once.
		if (this.showMenu) {
			if ((this.gameAction == UP) | (keyCode == KEY_NUM2)) {
				// menuIndex stays in 0 to 5, and the cursor moves 10 px per row to match.
				if (this.menuIndex > 0) {
					this.menuCursorY -= 10;
					this.menuIndex -= 1;
					repaint();

					System.gc();
				}
			} else if (((this.gameAction == DOWN) | (keyCode == KEY_NUM8))
					&& (this.menuIndex < 5)) {
				this.menuCursorY += 10;
				this.menuIndex += 1;
				repaint();

				System.gc();
			}

			// Select is FIRE, 5, star, or key code -6 or 21.
			if ((this.gameAction == FIRE) || (keyCode == KEY_NUM5)
					|| (keyCode == -6) || (keyCode == 21) || (keyCode == KEY_STAR)) {
				// Cleared so the options block below cannot toggle anything on the same press that
				// opened it; only the options paint sets it true again.
				this.optionsVisible = false;
				switch (this.menuIndex) {
				case 0:
					startGame();

					break;
				case 1:
					this.showHelp = true;
					this.showMenu = false;

					break;
				case 2:
					this.showMenu = false;
					this.showOptions = true;

					break;
				case 3:
					this.showMenu = false;
					this.showScores = true;
					// Reloads from the store so the list shows any entry saved since the last
					// load.
					loadScores();

					break;
				case 4:
					this.showAbout = true;
					this.showMenu = false;

					break;
				case 5:
					this.midlet.quit();
				}

				// Skips the confirm and back handling later in this method for this press;
				// keyReleased clears it.
				this.keyHeld = true;
				repaint();
			}
		}
		if (this.showOptions) {
			if ((this.gameAction == UP) | (keyCode == KEY_NUM2)) {
				if (this.optionsIndex > 0) {
					this.optionsCursorY -= 10;
					this.optionsIndex -= 1;
					repaint();
				}
			} else if (((this.gameAction == DOWN) | (keyCode == KEY_NUM8))
					&& (this.optionsIndex < 1)) {
				this.optionsCursorY += 10;
				this.optionsIndex += 1;
				repaint();
			}

			// optionsVisible is true only once the options screen has been painted, so a press
			// arriving before that does nothing.
			if (((this.gameAction == FIRE) || (keyCode == KEY_NUM5)
					|| (keyCode == -6) || (keyCode == 21) || (keyCode == KEY_STAR))
					&& (this.optionsVisible)) {
				switch (this.optionsIndex) {
				case 0:
					if (this.vibraOn)
						this.vibraOn = false;
					else {
						this.vibraOn = true;
					}
					// Both values are always written together because saveOptions replaces the
					// whole store, and their order fixes which record loadOptions reads as vibra
					// and which as sound.
					this.optionValues[0] = this.vibraOn;
					this.optionValues[1] = this.soundOn;
					saveOptions(this.optionValues);
					repaint();

					System.gc();

					break;
				case 1:
					if (this.soundOn) {
						this.soundOn = false;
						// Turning sound off stops the current player and clears musicStarted, so
						// turning it back on lets the next menu paint start music again.
						setMusicPlaying(false);
						this.musicStarted = false;
					} else {
						this.soundOn = true;
					}
					this.optionValues[0] = this.vibraOn;
					this.optionValues[1] = this.soundOn;
					saveOptions(this.optionValues);
					repaint();

					this.keyHeld = true;
				}
			}
		}
		// multi-tap name entry: repeated presses of one key cycle its letters
		if (this.nameEntryMode) {
			// If the previous key was different and a slot below 6 is in use, this moves the
			// cursor ahead and clears nameCharPending, so the next letter key does not move it
			// again.
			if (keyCode == -4) {
				this.lastKey = -4;
				if ((this.lastKey != this.previousKey) & (this.namePos > -1)
						& (this.namePos < 6)) {
					this.nameCursorX += 5;
					this.nameCharPending = false;
					this.charIndex = 0;
				}
				advanceCharIndex(true);
				this.previousKey = -4;
			}
			// Blanks the current slot and steps namePos and the cursor back by one; at namePos -1
			// there is nothing to erase, so only the pending flag is set.
			if (keyCode == -3) {
				this.lastKey = -3;
				if ((this.namePos > -1) & (this.namePos <= 6)) {
					this.nameChars[this.namePos] = " ";
					this.namePos -= 1;
					this.nameCursorX -= 5;
					this.charIndex = 0;
				}
				this.nameCharPending = true;
				advanceCharIndex(true);
				this.previousKey = -3;
			}
			if (keyCode == KEY_NUM2) {
				this.lastKey = KEY_NUM2;
				// A different key from the last press opens the next slot, capped at 6, so later
				// new keys overwrite slot 6. The same key as before stays on the slot and cycles
				// its letter.
				if (this.lastKey != this.previousKey) {
					if ((this.namePos < 6)
							& (this.nameCharPending == true)) {
						this.nameCursorX += 5;
					}
					if (this.namePos < 6) {
						this.namePos += 1;
					}
					this.charIndex = 0;
					this.nameCharPending = true;
				}
				// The letter written comes from charIndex before advancing. Pressing 2 three times
				// gives a, then b, then c, and a fourth press wraps back to a.
				switch (this.charIndex) {
				case 0:
					this.nameChars[this.namePos] = "a";
					break;
				case 1:
					this.nameChars[this.namePos] = "b";
					break;
				case 2:
					this.nameChars[this.namePos] = "c";
					break;
				}

				advanceCharIndex(true);
				this.previousKey = KEY_NUM2;
			}
			if (keyCode == KEY_NUM3) {
				this.lastKey = KEY_NUM3;
				if (this.lastKey != this.previousKey) {
					if ((this.namePos < 6)
							& (this.nameCharPending == true)) {
						this.nameCursorX += 5;
					}
					if (this.namePos < 6) {
						this.namePos += 1;
					}
					this.charIndex = 0;
					this.nameCharPending = true;
				}
				switch (this.charIndex) {
				case 0:
					this.nameChars[this.namePos] = "d";
					break;
				case 1:
					this.nameChars[this.namePos] = "e";
					break;
				case 2:
					this.nameChars[this.namePos] = "f";
					break;
				}
				advanceCharIndex(true);
				this.previousKey = KEY_NUM3;
			}
			if (keyCode == KEY_NUM4) {
				this.lastKey = KEY_NUM4;
				if (this.lastKey != this.previousKey) {
					if ((this.namePos < 6)
							& (this.nameCharPending == true)) {
						this.nameCursorX += 5;
					}
					if (this.namePos < 6) {
						this.namePos += 1;
					}
					this.charIndex = 0;
					this.nameCharPending = true;
				}
				switch (this.charIndex) {
				case 0:
					this.nameChars[this.namePos] = "g";
					break;
				case 1:
					this.nameChars[this.namePos] = "h";
					break;
				case 2:
					this.nameChars[this.namePos] = "i";
					break;
				}
				advanceCharIndex(true);
				this.previousKey = KEY_NUM4;
			}
			if (keyCode == KEY_NUM5) {
				this.lastKey = KEY_NUM5;
				if (this.lastKey != this.previousKey) {
					if ((this.namePos < 6)
							& (this.nameCharPending == true)) {
						this.nameCursorX += 5;
					}
					if (this.namePos < 6) {
						this.namePos += 1;
					}
					this.charIndex = 0;
					this.nameCharPending = true;
				}
				switch (this.charIndex) {
				case 0:
					this.nameChars[this.namePos] = "j";
					break;
				case 1:
					this.nameChars[this.namePos] = "k";
					break;
				case 2:
					this.nameChars[this.namePos] = "l";
					break;
				}
				advanceCharIndex(true);
				this.previousKey = KEY_NUM5;
			}
			if (keyCode == KEY_NUM6) {
				this.lastKey = KEY_NUM6;
				if (this.lastKey != this.previousKey) {
					if ((this.namePos < 6)
							& (this.nameCharPending == true)) {
						this.nameCursorX += 5;
					}
					if (this.namePos < 6) {
						this.namePos += 1;
					}
					this.charIndex = 0;
					this.nameCharPending = true;
				}
				switch (this.charIndex) {
				case 0:
					this.nameChars[this.namePos] = "m";
					break;
				case 1:
					this.nameChars[this.namePos] = "n";
					break;
				case 2:
					this.nameChars[this.namePos] = "o";
					break;
				}
				advanceCharIndex(true);
				this.previousKey = KEY_NUM6;
			}
			if (keyCode == KEY_NUM7) {
				this.lastKey = KEY_NUM7;
				if (this.lastKey != this.previousKey) {
					if ((this.namePos < 6)
							& (this.nameCharPending == true)) {
						this.nameCursorX += 5;
					}
					if (this.namePos < 6) {
						this.namePos += 1;
					}
					this.charIndex = 0;
					this.nameCharPending = true;
				}
				switch (this.charIndex) {
				case 0:
					this.nameChars[this.namePos] = "p";
					break;
				case 1:
					this.nameChars[this.namePos] = "q";
					break;
				case 2:
					this.nameChars[this.namePos] = "r";
					break;
				case 3:
					this.nameChars[this.namePos] = "s";
					break;
				}

				// The 7 and 9 groups have four letters, so false makes the cycle wrap after index
				// 3 instead of 2.
				advanceCharIndex(false);
				this.previousKey = KEY_NUM7;
			}
			if (keyCode == KEY_NUM8) {
				this.lastKey = KEY_NUM8;
				if (this.lastKey != this.previousKey) {
					if ((this.namePos < 6)
							& (this.nameCharPending == true)) {
						this.nameCursorX += 5;
					}
					if (this.namePos < 6) {
						this.namePos += 1;
					}
					this.charIndex = 0;
					this.nameCharPending = true;
				}
				switch (this.charIndex) {
				case 0:
					this.nameChars[this.namePos] = "t";
					break;
				case 1:
					this.nameChars[this.namePos] = "u";
					break;
				case 2:
					this.nameChars[this.namePos] = "v";
					break;
				}

				advanceCharIndex(true);
				this.previousKey = KEY_NUM8;
			}
			if (keyCode == KEY_NUM9) {
				this.lastKey = KEY_NUM9;
				if (this.lastKey != this.previousKey) {
					if ((this.namePos < 6)
							& (this.nameCharPending == true)) {
						this.nameCursorX += 5;
					}
					if (this.namePos < 6) {
						this.namePos += 1;
					}
					this.charIndex = 0;
					this.nameCharPending = true;
				}
				switch (this.charIndex) {
				case 0:
					this.nameChars[this.namePos] = "w";
					break;
				case 1:
					this.nameChars[this.namePos] = "x";
					break;
				case 2:
					this.nameChars[this.namePos] = "y";
					break;
				case 3:
					this.nameChars[this.namePos] = "z";
					break;
				}

				advanceCharIndex(false);
				this.previousKey = KEY_NUM9;
			}
			if (keyCode == KEY_NUM0) {
				this.lastKey = KEY_NUM0;
				if (this.lastKey != this.previousKey) {
					if ((this.namePos < 6)
							& (this.nameCharPending == true)) {
						this.nameCursorX += 5;
					}
					if (this.namePos < 6) {
						this.namePos += 1;
					}
					this.charIndex = 0;
					this.nameCharPending = true;
				}
				// Key 0 always writes a space into a new or current slot; the space glyph is in
				// fontChars, so it still takes 5 px on screen.
				this.nameChars[this.namePos] = " ";

				advanceCharIndex(false);
				this.previousKey = KEY_NUM0;
			}
		}

		// Confirm and back handling; skipped while keyHeld is true, so a selection made earlier in
		// the same press cannot also trigger these.
		if (!this.keyHeld) {
			if (((this.showAbout) || (this.showHelp) || (this.showScores))
					&& ((keyCode == -6) || (keyCode == 21) || (keyCode == KEY_STAR))) {
				// On about, help or scores, key -6, 21 or star starts the game instead of
				// returning to the menu.
				startGame();
			}

			if (this.nameEntryMode
					&& ((keyCode == -6) || (keyCode == 21) || (keyCode == KEY_STAR))) {
				// Confirm keys during name entry clear all seven slots and return the cursor to
				// its first position, so the name is typed again from the start.
				this.nameChars[0] = " ";
				this.nameChars[1] = " ";
				this.nameChars[2] = " ";
				this.nameChars[3] = " ";
				this.nameChars[4] = " ";
				this.nameChars[5] = " ";
				this.nameChars[6] = " ";

				this.charIndex = 0;
				this.lastKey = 0;
				this.previousKey = 0;
				this.namePos = -1;
				this.nameCursorX = 40;

				// Called only to rebuild nameBuffer as seven spaces. The charIndex it leaves does
				// not matter, because previousKey is 0 and the next letter key resets it.
				advanceCharIndex(true);
				repaint();
			}

			if ((this.showAbout)
					&& ((keyCode == -7) || (keyCode == 22) || (keyCode == KEY_POUND))) {
				this.showAbout = false;
				this.showMenu = true;
				repaint();
			}

			if ((this.showHelp)
					&& ((keyCode == -7) || (keyCode == 22) || (keyCode == KEY_POUND))) {
				this.showHelp = false;
				this.showMenu = true;
				repaint();
			}

			if ((this.showScores)
					&& ((keyCode == -7) || (keyCode == 22) || (keyCode == KEY_POUND))) {
				this.showScores = false;
				this.showMenu = true;
				repaint();
			}

			// This block comes after the scores block, so the showScores it sets is not sent
			// straight back to the menu by the same press.
			if (this.nameEntryMode
					&& ((keyCode == -7) || (keyCode == 22) || (keyCode == KEY_POUND))) {
				this.nameEntryMode = false;
				this.showScores = true;
				// Saves the name as shown, including any unused blank slots, which addScore trims.
				addScore(this.nameBuffer, this.awardedScore);
				repaint();
			}

			if ((this.showOptions)
					&& ((keyCode == -7) || (keyCode == 22) || (keyCode == KEY_POUND))) {
				this.showOptions = false;
				this.showMenu = true;
				repaint();
			}
		}
	}

	public void keyReleased(int keyCode) {
		this.keyHeld = false;
	}

	public void paint(Graphics g) {
		// One intro frame per repaint. The buffer is not cleared between frames, so each image
		// adds to the picture; with frameDelay 200, frames 14 to 17 give about an 800 ms pause
		// before frame 18.
		if (this.showIntro) {
			switch (this.introStep) {
			case 0:
				this.backGraphics.setColor(108, 166, 209);
				this.backGraphics.fillRect(0, 0, 176, 220);
				break;
			case 1:
				this.backGraphics.drawImage(this.introImages[0], 35, 87,
						this.imageAnchor);
				break;
			case 2:
				this.backGraphics.drawImage(this.introImages[4], 35, 135,
						this.imageAnchor);
				break;
			case 3:
				this.backGraphics.drawImage(this.introImages[5], 43, 136,
						this.imageAnchor);
				break;
			case 4:
				this.backGraphics.drawImage(this.introImages[7], 54, 135,
						this.imageAnchor);
				break;
			case 5:
				this.backGraphics.drawImage(this.introImages[3], 64, 136,
						this.imageAnchor);
				break;
			case 6:
				this.backGraphics.drawImage(this.introImages[6], 75, 136,
						this.imageAnchor);
				break;
			case 7:
				this.backGraphics.drawImage(this.introImages[1], 86, 136,
						this.imageAnchor);
				break;
			case 8:
				this.backGraphics.drawImage(this.introImages[2], 97, 136,
						this.imageAnchor);
				break;
			case 9:
				this.backGraphics.drawImage(this.introImages[7], 108, 135,
						this.imageAnchor);
				break;
			case 10:
				this.backGraphics.drawImage(this.introImages[4], 119, 135,
						this.imageAnchor);
				break;
			case 11:
				this.backGraphics.drawImage(this.introImages[8], 127, 136,
						this.imageAnchor);
				break;
			case 12:
				this.backGraphics.drawImage(this.introImages[3], 138, 136,
						this.imageAnchor);
				break;
			case 13:
				this.backGraphics.drawImage(this.introImages[9], 65, 117,
						this.imageAnchor);
				break;
			case 18:
				// Clearing running ends the intro loop in run. Setting thread to null lets the
				// splash branch below start a new thread.
				this.running = false;
				this.thread = null;
				this.showIntro = false;
				
				finishIntro();
			}

			this.introStep += 1;
		}

		if (!this.showIntro) {
			// Shows the background while the splash lasts, and starts a thread only if none is
			// set; that thread sleeps frameDelay and then opens the menu.
			if (this.splashPending) {
				this.backGraphics.setColor(0, 0, 0);
				this.backGraphics.fillRect(0, 0, 176, 220);
				this.backGraphics.drawImage(this.uiImages[0], 0, 0,
						this.imageAnchor);
				if (this.thread == null) {
					this.thread=new Thread(this);
					this.thread.start();
				}
			}

			if (this.showAbout) {
				// About, help, scores and name entry share one layout: a 17 by 17 tile panel from
				// 36,58, 102 px square, framed one pixel outside, with text from 40,66 on 10 px
				// rows.
				int currentX = 40;
				int currentY = 66;

				int tileCols = 17;
				int tileRows = 17;
				int originX = 36;
				int originY = 58;

				String[] lines = { "about the game", "version 1.0",
						"graphics by :", "pat m.sample",
						"programmed by :", "chris doe", "muzic by :",
						"sam roe", "all rights reserved" };

				this.backGraphics.drawImage(this.uiImages[0], 0, 0,
						this.imageAnchor);

				for (int col = 0; col < tileCols; col++) {
					int tileX = originX + 6 * col;
					for (int row = 0; row < tileRows; row++) {
						this.backGraphics.drawImage(this.uiImages[1], tileX,
								originY + 6 * row, this.imageAnchor);
					}
				}
				this.backGraphics.drawRect(originX - 1, originY - 1, tileCols
						* 6 + 1, tileRows * 6 + 1);

				// draw each glyph by clipping its cell out of the font strip
				for (int i = 0; i < lines.length; i++) {
					for (int j = 0; j < lines[i].length(); j++) {
						char c = lines[i].charAt(j);
						// Finds the character by a linear search of fontChars. Index k picks the 6
						// px cell at k * 6 in the strip, so the strip is drawn at currentX - k * 6
						// under a 6x7 clip; for 'c', k is 2 and the strip starts 12 px left. A
						// character not in fontChars, such as an uppercase letter, draws nothing
						// and does not advance.
						for (int k = 0; k < this.fontChars.length; k++) {
							if (c == this.fontChars[k]) {
								this.backGraphics.setClip(currentX, currentY,
										6, 7);
								this.backGraphics.drawImage(this.uiImages[6],
										currentX - k * 6, currentY,
										this.imageAnchor);
								// Glyphs advance 5 px while the clip is 6 px wide, so neighbouring
								// cells overlap by one column.
								currentX += 5;
							}
						}
						// The clip is reset to the whole buffer after each character so the panel,
						// footer and later screens are not clipped.
						this.backGraphics.setClip(0, 0, 176, 220);
					}

					currentY += 10;
					currentX = 40;
				}

				// Footer images along the bottom edge at y 212.
				this.backGraphics.drawImage(this.uiImages[5], 145, 212,
						this.imageAnchor);
				this.backGraphics.drawImage(this.uiImages[15], 4, 212,
						this.imageAnchor);
				this.backGraphics.drawImage(this.uiImages[16], 167, 212,
						this.imageAnchor);
				this.backGraphics.drawImage(this.uiImages[17], 26, 212,
						this.imageAnchor);
			}

			if (this.showHelp) {
				int currentX = 40;
				int currentY = 66;

				int tileCols = 17;
				int tileRows = 17;
				int originX = 36;
				int originY = 58;

				String[] lines = { "what to do:", "stop the train!",
						"use hammers!", "find the stop key!", "controls:",
						"123.jump kick turn!", "46....turn and go",
						"789...lay down", "5..fire and jump!" };

				this.backGraphics.drawImage(this.uiImages[0], 0, 0,
						this.imageAnchor);

				for (int col = 0; col < tileCols; col++) {
					int tileX = originX + 6 * col;
					for (int row = 0; row < tileRows; row++) {
						this.backGraphics.drawImage(this.uiImages[1], tileX,
								originY + 6 * row, this.imageAnchor);
					}
				}
				this.backGraphics.drawRect(originX - 1, originY - 1, tileCols
						* 6 + 1, tileRows * 6 + 1);

				for (int i = 0; i < lines.length; i++) {
					for (int j = 0; j < lines[i].length(); j++) {
						char c = lines[i].charAt(j);
						for (int k = 0; k < this.fontChars.length; k++) {
							if (c == this.fontChars[k]) {
								this.backGraphics.setClip(currentX, currentY,
										6, 7);
								this.backGraphics.drawImage(this.uiImages[6],
										currentX - k * 6, currentY,
										this.imageAnchor);
								currentX += 5;
							}
						}
						this.backGraphics.setClip(0, 0, 176, 220);
					}

					currentY += 10;
					currentX = 40;
				}

				this.backGraphics.drawImage(this.uiImages[5], 145, 212,
						this.imageAnchor);
				this.backGraphics.drawImage(this.uiImages[15], 4, 212,
						this.imageAnchor);
				this.backGraphics.drawImage(this.uiImages[16], 167, 212,
						this.imageAnchor);
				this.backGraphics.drawImage(this.uiImages[17], 26, 212,
						this.imageAnchor);
			}

			if (this.showOptions) {
				int currentX = 77;
				int currentY = 100;

				String[] lines = { "vibra", "sound" };

				// The options panel uses the smaller menu backdrop, with rows at 100 and 110 that
				// match optionsCursorY.
				drawBackdrop(g);

				for (int i = 0; i < lines.length; i++) {
					for (int j = 0; j < lines[i].length(); j++) {
						char c = lines[i].charAt(j);
						for (int k = 0; k < this.fontChars.length; k++) {
							if (c == this.fontChars[k]) {
								this.backGraphics.setClip(currentX, currentY,
										6, 7);
								this.backGraphics.drawImage(this.uiImages[6],
										currentX - k * 6, currentY,
										this.imageAnchor);
								currentX += 5;
							}
						}
						this.backGraphics.setClip(0, 0, 176, 220);
					}

					currentY += 10;
					currentX = 77;
				}

				this.backGraphics.drawImage(this.uiImages[2], 65,
						this.optionsCursorY, this.imageAnchor);

				// Image 3 marks an option that is on and image 4 one that is off, in the column at
				// x 107.
				if (this.vibraOn)
					this.backGraphics.drawImage(this.uiImages[3], 107, 100,
							this.imageAnchor);
				else {
					this.backGraphics.drawImage(this.uiImages[4], 107, 100,
							this.imageAnchor);
				}

				if (this.soundOn)
					this.backGraphics.drawImage(this.uiImages[3], 107, 110,
							this.imageAnchor);
				else {
					this.backGraphics.drawImage(this.uiImages[4], 107, 110,
							this.imageAnchor);
				}

				this.backGraphics.drawImage(this.uiImages[5], 145, 212,
						this.imageAnchor);
				this.backGraphics.drawImage(this.uiImages[14], 4, 212,
						this.imageAnchor);
				this.backGraphics.drawImage(this.uiImages[16], 167, 212,
						this.imageAnchor);
				this.backGraphics.drawImage(this.uiImages[17], 35, 212,
						this.imageAnchor);

				// Only now can a select press toggle an option; see the check in keyPressed.
				this.optionsVisible = true;
			}

			if (this.showScores) {
				int currentX = 40;
				int currentY = 66;

				int tileCols = 17;
				int tileRows = 17;
				int originX = 36;
				int originY = 58;

				this.backGraphics.drawImage(this.uiImages[0], 0, 0,
						this.imageAnchor);

				for (int col = 0; col < tileCols; col++) {
					int tileX = originX + 6 * col;
					for (int row = 0; row < tileRows; row++) {
						this.backGraphics.drawImage(this.uiImages[1], tileX,
								originY + 6 * row, this.imageAnchor);
					}
				}

				this.backGraphics.drawRect(originX - 1, originY - 1, tileCols
						* 6 + 1, tileRows * 6 + 1);

				// The loop stops one before the end of the array, so entries 0 through 8 are
				// drawn, at y 66 to 146.
				for (int i = 0; i < this.scoreNames.length - 1; i++) {
					// Each stored name already carries dot padding from addScore, so name plus
					// score digits fill about the same width on every row.
					String entry = new StringBuffer().append(
							this.scoreNames[i]).append(this.scores[i])
							.toString();

					for (int j = 0; j < entry.length(); j++) {
						char c = entry.charAt(j);
						for (int k = 0; k < this.fontChars.length; k++) {
							if (c == this.fontChars[k]) {
								this.backGraphics.setClip(currentX, currentY,
										6, 7);
								this.backGraphics.drawImage(this.uiImages[6],
										currentX - k * 6, currentY,
										this.imageAnchor);
								currentX += 5;
							}
						}
						this.backGraphics.setClip(0, 0, 176, 220);
					}

					currentY += 10;
					currentX = 40;
				}

				this.backGraphics.drawImage(this.uiImages[5], 145, 212,
						this.imageAnchor);
				this.backGraphics.drawImage(this.uiImages[15], 4, 212,
						this.imageAnchor);
				this.backGraphics.drawImage(this.uiImages[16], 167, 212,
						this.imageAnchor);
				this.backGraphics.drawImage(this.uiImages[17], 26, 212,
						this.imageAnchor);
			}

			if (this.showMenu) {
				// Menu text starts at x 77 on rows 80 to 130, the same rows menuCursorY steps
				// through.
				int currentX = 77;
				int currentY = 80;

				String[] lines = { "play", "help", "options", "scores",
						"about", "quit" };

				drawBackdrop(g);

				for (int i = 0; i < lines.length; i++) {
					for (int j = 0; j < lines[i].length(); j++) {
						char c = lines[i].charAt(j);
						for (int k = 0; k < this.fontChars.length; k++) {
							if (c == this.fontChars[k]) {
								this.backGraphics.setClip(currentX, currentY,
										6, 7);

								this.backGraphics.drawImage(this.uiImages[6],
										currentX - k * 6, currentY,
										this.imageAnchor);
								currentX += 5;
							}
						}
						this.backGraphics.setClip(0, 0, 176, 220);
					}

					currentY += 10;
					currentX = 77;
				}

				this.backGraphics.setClip(0, 0, 176, 220);

				// nextInt() % 2 is -1, 0 or 1, and Math.abs folds that to 0 or 1, so each menu
				// repaint picks one of the two header lines.
				if (Math.abs(this.random.nextInt() % 2) == 1) {
					String s = " 2004 demos studio";

					this.backGraphics.drawImage(this.uiImages[13], 24, 36,
							this.imageAnchor);

					currentX = 36;
					currentY = 36;

					for (int i = 0; i < s.length(); i++) {
						char c = s.charAt(i);
						for (int k = 0; k < this.fontChars.length; k++) {
							if (c == this.fontChars[k]) {
								this.backGraphics.setClip(currentX, currentY,
										6, 7);

								this.backGraphics.drawImage(this.uiImages[6],
										currentX - k * 6, currentY,
										this.imageAnchor);

								currentX += 5;
							}
						}
					}
					this.backGraphics.setClip(0, 0, 176, 220);
				} else {
					currentX = 40;
					currentY = 36;

					String str = "wap.demos site.example";

					this.backGraphics.setColor(255, 255, 255);

					// hyphen drawn over the space in the address
					this.backGraphics.drawLine(87, 38, 88, 38);

					this.backGraphics.setColor(0, 0, 0);

					this.backGraphics.drawLine(87, 39, 88, 39);

					for (int i = 0; i < str.length(); i++) {
						char c = str.charAt(i);
						for (int k = 0; k < this.fontChars.length; k++) {
							if (c == this.fontChars[k]) {
								this.backGraphics.setClip(currentX, currentY,
										6, 7);

								this.backGraphics.drawImage(this.uiImages[6],
										currentX - k * 6, currentY,
										this.imageAnchor);

								currentX += 5;
							}
						}
					}

					this.backGraphics.setClip(0, 0, 176, 220);
				}

				this.backGraphics.drawImage(this.uiImages[2], 65,
						this.menuCursorY, this.imageAnchor);

				this.backGraphics.drawImage(this.uiImages[14], 4, 212,
						this.imageAnchor);
				this.backGraphics.drawImage(this.uiImages[17], 35, 212,
						this.imageAnchor);

				// Music starts at most once per menu visit. startGame and switching sound off clear
				// musicStarted.
				if ((this.soundOn) & (!this.musicStarted))
				{
					setMusicPlaying(true);
					this.musicStarted = true;
				}
				
				// Clearing running ends any repaint loop in run once the menu is up; the menu
				// repaints only after key presses.
				this.running = false;
			}

			if (showLoading)
			{
				int currentX = 68;
				int currentY = 106;

				this.backGraphics.setColor(108, 166, 209);
				this.backGraphics.fillRect(0, 0, 176, 220);

				String loading = "loading...";

				for (int i = 0; i < loading.length(); i++) {
					char c = loading.charAt(i);
					for (int k = 0; k < this.fontChars.length; k++) {
						if (c == this.fontChars[k]) {
							this.backGraphics.setClip(currentX, currentY,
									6, 7);
							this.backGraphics.drawImage(this.uiImages[6],
									currentX - k * 6, currentY,
									this.imageAnchor);
							currentX += 5;
						}
					}
				}

				this.backGraphics.setClip(0, 0, 176, 220);
				// Music stops as soon as the loading screen is drawn, before the midlet takes over
				// the display.
				if (this.soundOn)
				{
					setMusicPlaying(false);
				}				
			}

			// Name entry draws the panel, one of two seven-line texts chosen by gameWon, the name
			// being typed, three counters with their icons, the awarded score and a blinking
			// cursor.
			if (this.nameEntryMode) {
				int currentX = 40;
				int currentY = 66;

				int tileCols = 17;
				int tileRows = 17;
				int originX = 36;
				int originY = 58;

				int textX = 40;

				String[] label = { "great score !", "please submit your",
						"name to the hall", "of eternal fame", " ", " ",
						"awarded :" };

				String[] text = { "congratulations!", "you have won",
						"this game", " ", " ", " ", "awarded :" };

				this.backGraphics.drawImage(this.uiImages[0], 0, 0,
						this.imageAnchor);

				for (int col = 0; col < tileCols; col++) {
					int tileX = originX + 6 * col;
					for (int row = 0; row < tileRows; row++) {
						this.backGraphics.drawImage(this.uiImages[1], tileX,
								originY + 6 * row, this.imageAnchor);
					}
				}

				this.backGraphics.drawRect(originX - 1, originY - 1, tileCols
						* 6 + 1, tileRows * 6 + 1);

				if (!this.gameWon) {
					for (int i = 0; i < label.length; i++) {
						for (int j = 0; j < label[i].length(); j++) {
							char c = label[i].charAt(j);
							for (int k = 0; k < this.fontChars.length; k++) {
								if (c == this.fontChars[k]) {
									this.backGraphics.setClip(currentX,
											currentY, 6, 7);
									this.backGraphics.drawImage(this.uiImages[6],
											currentX - k * 6, currentY,
											this.imageAnchor);
									currentX += 5;
								}
							}
							this.backGraphics.setClip(0, 0, 176, 220);
						}

						currentY += 10;
						currentX = 40;
					}
				} else {
					for (int i = 0; i < text.length; i++) {
						for (int j = 0; j < text[i].length(); j++) {
							char c = text[i].charAt(j);
							for (int k = 0; k < this.fontChars.length; k++) {
								if (c == this.fontChars[k]) {
									this.backGraphics.setClip(currentX,
											currentY, 6, 7);
									this.backGraphics.drawImage(this.uiImages[6],
											currentX - k * 6, currentY,
											this.imageAnchor);
									currentX += 5;
								}
							}
							this.backGraphics.setClip(0, 0, 176, 220);
						}

						currentY += 10;
						currentX = 40;
					}
				}

				this.backGraphics.setClip(0, 0, 176, 220);

				// Every slot character, including space, is in fontChars, so slot i is drawn at 40
				// + 5 * i on y 145, in step with the 5 px moves of nameCursorX.
				for (int i = 0; i < this.nameBuffer.length(); i++) {
					char c = this.nameBuffer.charAt(i);
					for (int k = 0; k < this.fontChars.length; k++) {
						if (c == this.fontChars[k]) {
							this.backGraphics.setClip(textX, 145, 6, 7);
							this.backGraphics.drawImage(this.uiImages[6],
									textX - k * 6, 145, this.imageAnchor);
							textX += 5;
						}
					}
				}

				this.backGraphics.setClip(0, 0, 176, 220);

				this.backGraphics.drawImage(this.uiImages[10], 40, 106,
						this.imageAnchor);

				textX = 62;
				int textY = 110;

				// Counts are turned into digit strings and drawn with the font; digits are in
				// fontChars, so each advances 5 px.
				String runnerHitsText = new StringBuffer().append("").append(
						this.runnerHits).toString();

				for (int i = 0; i < runnerHitsText.length(); i++) {
					char c = runnerHitsText.charAt(i);
					for (int k = 0; k < this.fontChars.length; k++) {
						if (c == this.fontChars[k]) {
							this.backGraphics.setClip(textX, textY, 6, 7);
							this.backGraphics.drawImage(this.uiImages[6],
									textX - k * 6, textY, this.imageAnchor);
							textX += 5;
						}
					}
				}

				this.backGraphics.setClip(0, 0, 176, 220);

				this.backGraphics.drawImage(this.uiImages[11], 81, 108,
						this.imageAnchor);

				textX = 95;
				textY = 110;

				String flowersText = new StringBuffer().append("").append(
						this.flowersCollected).toString();

				for (int i = 0; i < flowersText.length(); i++) {
					char c = flowersText.charAt(i);
					for (int k = 0; k < this.fontChars.length; k++) {
						if (c == this.fontChars[k]) {
							this.backGraphics.setClip(textX, textY, 6, 7);
							this.backGraphics.drawImage(this.uiImages[6],
									textX - k * 6, textY, this.imageAnchor);
							textX += 5;
						}
					}
				}

				this.backGraphics.setClip(0, 0, 176, 220);

				this.backGraphics.drawImage(this.uiImages[12], 116, 106,
						this.imageAnchor);

				textX = 129;
				textY = 110;

				String flyerHitsText = new StringBuffer().append("").append(
						this.flyerHits).toString();

				for (int i = 0; i < flyerHitsText.length(); i++) {
					char c = flyerHitsText.charAt(i);
					for (int k = 0; k < this.fontChars.length; k++) {
						if (c == this.fontChars[k]) {
							this.backGraphics.setClip(textX, textY, 6, 7);
							this.backGraphics.drawImage(this.uiImages[6],
									textX - k * 6, textY, this.imageAnchor);
							textX += 5;
						}
					}
				}

				this.backGraphics.setClip(0, 0, 176, 220);

				textX = 89;
				textY = 126;

				String awardedScoreText = new StringBuffer().append("").append(
						this.awardedScore).toString();

				for (int i = 0; i < awardedScoreText.length(); i++) {
					char c = awardedScoreText.charAt(i);
					for (int k = 0; k < this.fontChars.length; k++) {
						if (c == this.fontChars[k]) {
							this.backGraphics.setClip(textX, textY, 6, 7);
							this.backGraphics.drawImage(this.uiImages[6],
									textX - k * 6, textY, this.imageAnchor);
							textX += 5;
						}
					}
				}

				this.backGraphics.setClip(0, 0, 176, 220);

				// blinkOn flips on every name-entry paint, so at 100 ms per frame the cursor shows
				// on every other frame.
				if (this.blinkOn) {
					this.backGraphics.drawImage(this.uiImages[7],
							this.nameCursorX, 143, this.imageAnchor);
					this.blinkOn = false;
				} else {
					this.blinkOn = true;
				}

				this.backGraphics.drawImage(this.uiImages[8], 140, 212,
						this.imageAnchor);
				this.backGraphics.drawImage(this.uiImages[9], 4, 212,
						this.imageAnchor);
				this.backGraphics.drawImage(this.uiImages[16], 167, 212,
						this.imageAnchor);
				this.backGraphics.drawImage(this.uiImages[17], 31, 212,
						this.imageAnchor);
			}
		}

		// The finished buffer reaches the display in a single draw, so partly drawn screens are
		// never shown.
		g.drawImage(this.backBuffer, 0, 0, this.imageAnchor);
	}

	/**
	 * Starting creates a new player from the MIDI resource each time. Stopping stops and closes
	 * whichever player was created last. Any failure is ignored, so sound can be missing silently.
	 */
	private void setMusicPlaying(boolean play) {
		if (play) {
			try {
				// A new player is made from the resource on each start, and musicPlayer holds only
				// the newest one.
				this.musicPlayer = Manager.createPlayer(getClass()
						.getResourceAsStream("/st/braza.mid"), "audio/midi");
				this.musicPlayer.prefetch();
				this.musicPlayer.start();
			} catch (Exception e) {
			}
		} else {
			try {
				// If no player was ever created, musicPlayer is null and the resulting exception
				// is swallowed here.
				this.musicPlayer.stop();
				this.musicPlayer.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Puts the new entry at index 0 and shifts the first nine old entries down one, so the tenth
	 * is dropped; the list is ordered by age, newest first, not by score. It then rewrites the
	 * whole store.
	 */
	private void addScore(String name, int score) {
		String[] oldNames = new String[10];
		int[] oldScores = new int[10];
		String padding = "";
		for (int i = 0; i < 9; i++) {
			oldNames[i] = this.scoreNames[i];
			oldScores[i] = this.scores[i];
		}

		// A name made only of the seven blank slots is saved as "someone".
		if (name.equals("       "))
			name = "someone";

		// trim drops the blank slots at the ends, so only the typed letters count toward the
		// width.
		int lettersCount = name.trim().length();

		// The dot count is 19 minus letters plus digits for totals 3 to 11. For example, "bob"
		// with 250 gives 6, so 13 dots, and the row reads "bob" plus 13 dots plus "250", 19
		// characters in all; other totals get no dots.
		int totalLength = lettersCount
				+ new StringBuffer().append("").append(score).toString()
						.length();

		// pad with dots so name and score fill the same width
		switch (totalLength) {
		case 3:
			padding = "................";
			break;
		case 4:
			padding = "...............";
			break;
		case 5:
			padding = "..............";
			break;
		case 6:
			padding = ".............";
			break;
		case 7:
			padding = "............";
			break;
		case 8:
			padding = "...........";
			break;
		case 9:
			padding = "..........";
			break;
		case 10:
			padding = ".........";
			break;
		case 11:
			padding = "........";
		}

		String paddedName = new StringBuffer().append("").append(name.trim())
				.append(padding).toString();

		// Index 0 now holds the newest entry, which startGame later reads as lastScore.
		this.scoreNames[0] = paddedName;
		this.scores[0] = score;

		for (int i = 1; i < 10; i++) {
			this.scoreNames[i] = oldNames[(i - 1)];
			this.scores[i] = oldScores[(i - 1)];
		}

		saveScores(this.scoreNames, this.scores);
	}

	/**
	 * Cycles charIndex through 0..2 when threeLetters is true, or through 0..3 when it is false. It
	 * also rebuilds the seven-character nameBuffer from the slots, so the screen shows the latest
	 * letter.
	 */
	private void advanceCharIndex(boolean threeLetters) {
		int lastIndex = 3;
		if (threeLetters) {
			lastIndex = 2;
		} else {
			lastIndex = 3;
		}

		if (this.charIndex == lastIndex) {
			this.charIndex = 0;
		} else {
			this.charIndex += 1;
		}

		// Each nameChars entry is a one-character string, so the rebuilt buffer is always seven
		// characters.
		this.nameBuffer = new StringBuffer().append("").append(
				this.nameChars[0]).append(this.nameChars[1]).append(
				this.nameChars[2]).append(this.nameChars[3]).append(
				this.nameChars[4]).append(this.nameChars[5]).append(
				this.nameChars[6]).toString();
	}


	/**
	 * Opens the options store, creating it if absent, and applies record 1 to vibraOn and record 2
	 * to soundOn. An empty or unreadable store leaves the current values as they are.
	 */
	public void loadOptions() {
		try {
			this.optionsStore = RecordStore.openRecordStore(
					this.optionsStoreName, true);
		} catch (Exception e) {
		}

		try {
			// One 50-byte array is reused: getRecord copies each record to its start, and reset()
			// rewinds the stream over that array to read it again.
			byte[] buffer = new byte[50];

			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
					buffer);
			DataInputStream dataInputStream = new DataInputStream(
					byteArrayInputStream);

			for (int i = 1; i <= this.optionsStore.getNumRecords(); i++) {
				this.optionsStore.getRecord(i, buffer, 0);
				boolean value = dataInputStream.readBoolean();

				switch (i) {
				case 1:
					if (value)
						this.vibraOn = true;
					else {
						this.vibraOn = false;
					}
					break;
				case 2:
					if (value)
						this.soundOn = true;
					else {
						this.soundOn = false;
					}
				}

				byteArrayInputStream.reset();
			}
			byteArrayInputStream.close();

			dataInputStream.close();
		} catch (Exception e) {
		}

		try {
			// The store is closed whether or not reading succeeded.
			this.optionsStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Opens the score store, creating it if absent. When it has no records, or counting fails and
	 * the count stays 0, it writes ten default entries of 150. It then reads each record as a UTF
	 * name followed by an int into the arrays at index record - 1.
	 */
	public void loadScores() {
		int recordsCount = 0;
		try {
			this.scoreStore = RecordStore.openRecordStore(this.scoreStoreName,
					true);
		} catch (Exception e) {
		}
		try {
			recordsCount = this.scoreStore.getNumRecords();
		} catch (Exception e) {
		}
		if (recordsCount == 0) {
			int[] defaultScores = { 150, 150, 150, 150, 150, 150, 150, 150, 150, 150 };

			// The default name is 7 letters plus 9 dots, so with "150" it fills the same
			// 19-character width as addScore padding.
			String defaultName = "someone.........";

			String[] defaultNames = { defaultName, defaultName, defaultName,
					defaultName, defaultName, defaultName, defaultName,
					defaultName, defaultName, defaultName };

			saveScores(defaultNames, defaultScores);
		}

		try {
			byte[] buffer = new byte[50];

			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
					buffer);
			DataInputStream dataInputStream = new DataInputStream(
					byteArrayInputStream);

			for (int i = 1; i <= this.scoreStore.getNumRecords(); i++) {
				this.scoreStore.getRecord(i, buffer, 0);

				// Fields are read in the same order saveScores writes them: name first, then
				// score.
				this.scoreNames[(i - 1)] = dataInputStream.readUTF();
				this.scores[(i - 1)] = dataInputStream.readInt();

				byteArrayInputStream.reset();
			}
			byteArrayInputStream.close();

			dataInputStream.close();
		} catch (Exception e) {
		}

		try {
			this.scoreStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * The flags at thread start choose the job: an intro repaint loop, a one-shot splash delay, a
	 * one-shot loading delay followed by leaving, or a name-entry repaint loop that lasts while
	 * running is true.
	 */
	public void run() {
		if (this.showIntro)
			try {
				while (this.running) {
					repaint();
					Thread.sleep(this.frameDelay);
				}
			} catch (Exception e) {
			}
		else {
			if (this.splashPending) {
				try {
					// frameDelay is 1000 here when set by initMenu, which gives the splash one
					// second before the menu appears.
					Thread.sleep(this.frameDelay);
				} catch (Exception e) {
				}
				this.splashPending = false;
				this.showMenu = true;
				repaint();
			}
			
			if (this.showLoading) {
				try {
					// The 100 ms wait set by startGame lets the loading screen paint once before
					// exitToMidlet releases the images.
					Thread.sleep(this.frameDelay);
				} catch (Exception e) {
				}

				this.showLoading = false;		
				
				exitToMidlet();
			}

			if (this.nameEntryMode)
				try {
					while (this.running) {
						repaint();
						Thread.sleep(this.frameDelay);
					}
				} catch (Exception e) {
				}
		}
	}

	/**
	 * Switches to the loading screen and starts a thread, which sees showLoading, waits and then
	 * calls exitToMidlet; the gameStarted guard makes any later call do nothing.
	 */
	private void startGame() {
		if (!this.gameStarted) {
			this.gameStarted = true;
			this.showLoading = true;
			
			this.showMenu = false;
			this.showAbout = false;
			this.showHelp = false;
			this.showScores = false;
			this.nameEntryMode = false;

			// addScore puts the newest entry at index 0, so this passes the most recently added
			// score to the midlet.
			this.lastScore = this.scores[0];

			this.musicStarted = false;
			
			this.frameDelay = 100;
			repaint();

			this.thread = new Thread(this);
			this.thread.start();
		}
	}

	/**
	 * Deletes the store and creates it again so the values become records 1, 2 and so on in array
	 * order. Failures at each step, including deleting a store that does not exist, are swallowed.
	 */
	public void saveOptions(boolean[] values) {
		try {
			RecordStore.deleteRecordStore(this.optionsStoreName);
		} catch (Exception e) {
		}

		try {
			this.optionsStore = RecordStore.openRecordStore(
					this.optionsStoreName, true);
		} catch (Exception e) {
		}

		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

			DataOutputStream dataOutputStream = new DataOutputStream(
					byteArrayOutputStream);

			for (int i = 0; i < values.length; i++) {
				dataOutputStream.writeBoolean(values[i]);
				dataOutputStream.flush();

				byte[] buffer = byteArrayOutputStream.toByteArray();
				this.optionsStore.addRecord(buffer, 0, buffer.length);
				// Resetting the byte stream after each record keeps each record to its own bytes
				// instead of everything written so far.
				byteArrayOutputStream.reset();
			}
			byteArrayOutputStream.close();

			dataOutputStream.close();
		} catch (Exception e) {
		}

		try {
			this.optionsStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Rebuilds the score store from scratch, one record per index, each holding a UTF name
	 * followed by an int, the layout loadScores reads back.
	 */
	public void saveScores(String[] names, int[] scores) {
		try {
			RecordStore.deleteRecordStore(this.scoreStoreName);
		} catch (Exception e) {
		}

		try {
			this.scoreStore = RecordStore.openRecordStore(this.scoreStoreName,
					true);
		} catch (Exception e) {
		}

		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

			DataOutputStream dataOutputStream = new DataOutputStream(
					byteArrayOutputStream);

			for (int i = 0; i < names.length; i++) {
				dataOutputStream.writeUTF(names[i]);
				dataOutputStream.writeInt(scores[i]);
				dataOutputStream.flush();

				byte[] buffer = byteArrayOutputStream.toByteArray();

				this.scoreStore.addRecord(buffer, 0, buffer.length);
				byteArrayOutputStream.reset();
			}
			byteArrayOutputStream.close();

			dataOutputStream.close();
		} catch (Exception e) {
		}

		try {
			this.scoreStore.closeRecordStore();
		} catch (Exception e) {
		}
	}
	
	/**
	 * scores and scoreNames are parallel arrays of ten, with index 0 the newest entry.
	 */
	public int[] scores;
	public String[] scoreNames;
	/**
	 * Seven one-character slots for the name being typed, joined into nameBuffer by
	 * advanceCharIndex.
	 */
	private String[] nameChars;
	/**
	 * Set when a press has already acted on a selection, and cleared by keyReleased, so the
	 * confirm and back handling waits for the next press.
	 */
	private boolean keyHeld;
	/**
	 * Receives quit from the menu and showGameCanvas from exitToMidlet.
	 */
	private StopMIDlet midlet;
	private boolean blinkOn;
	private boolean soundOn;
	private boolean vibraOn;
	/**
	 * Scratch array for saveOptions: [0] vibra, [1] sound.
	 */
	private boolean[] optionValues;
	/**
	 * Set only by the options paint and cleared by a menu selection, so options cannot toggle
	 * until their screen has been drawn.
	 */
	private boolean optionsVisible;
	/**
	 * Turns on the multi-tap key handling, and the name-entry drawing and repaint loop.
	 */
	private boolean nameEntryMode;
}
