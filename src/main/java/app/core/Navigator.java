/*
 * Keeps the app's global navigation state: the MIDlet reference, the current screen, a stack of
 * deferred screens and the start and stop flags. navigateTo shows a screen at once when depth is 0
 * and otherwise pushes it, and goBack later pops and shows it. It also holds shared helpers:
 * Base64 lookup tables, full-screen setup, platform URL requests, error alerts and binary stream
 * reading. The StopMIDlet constructor sets midlet, which navigateTo, goBack, openUrl, showError
 * and launchApp all need.
 */
package app.core;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import game.GameScreen;
import game.StopMIDlet;

public class Navigator {

	public static MIDlet midlet;
	public static int revision = 3116;
	public static GameScreen mainScreen;

	private static Stack screenStack = new Stack();
	public static Navigator instance = new Navigator();
	public static boolean started = false;
	public static boolean stopped = false;
	private static Displayable current;

	private static int depth;
	private static boolean navigated;
	private static byte[] buffer = new byte[32];

	private static boolean isSonyEricsson;
	static {
		// Read once at class load; openUrl uses the flag to exit after every platform request on
		// these devices.
		String platform = System.getProperty("microedition.platform");
		if (platform != null && platform.startsWith("SonyEricsson")) {
			isSonyEricsson = true;
		}
	}

	// Base64 alphabet and its reverse lookup table (-1 for characters outside the alphabet)
	public static final char[] B64CHS;

	/**
	 * Reverse lookup example: 'A' maps to 0, 'a' to 26, '0' to 52 and '/' to 63.
	 */
	public static final byte[] B64CODES;

	static {
		// The four runs fill exactly 64 slots: 26 upper-case letters, 26 lower-case letters, 10
		// digits, then '+' and '/'.
		B64CHS = new char[64];
		int n = 0;

		for (char i = 'A'; i <= 'Z'; ++i) {
			B64CHS[n++] = i;
		}

		for (char i = 'a'; i <= 'z'; ++i) {
			B64CHS[n++] = i;
		}

		for (int i = '0'; i <= '9'; ++i) {
			B64CHS[n++] = (char) i;
		}

		B64CHS[n++] = '+';
		B64CHS[n++] = '/';
	}

	static {
		B64CODES = new byte[128];
		for (int i = 0; i < B64CODES.length; ++i) {
			B64CODES[i] = -1;
		}
		for (int i = 0; i < 64; ++i) {
			// Indexing by char works because every alphabet character is below 128.
			B64CODES[B64CHS[i]] = (byte) i;
		}
	}

	/**
	 * Synchronized, with the two flags, so only the first call after startGame reaches
	 * Bootstrap.shutdown. Later calls, such as the second one in StopMIDlet.quit, do nothing.
	 */
	public static synchronized void shutdown() {
		if (started && !stopped) {
			stopped = true;
			Bootstrap.shutdown();

		}
	}

	/**
	 * Nothing in this class increases depth, so it stays 0 unless set elsewhere. The screen is
	 * shown through the MIDlet's own Display, not the display argument.
	 */
	public static void navigateTo(Display display, Displayable screen) {

		navigated = true;

		if (depth == 0) {

			current = screen;

			Display.getDisplay(midlet).setCurrent(screen);
		} else {

			screenStack.push(screen);

		}
	}

	/**
	 * Leaves navigated as it is.
	 */
	public static void reset() {
		depth = 0;
		current = null;
		screenStack.removeAllElements();
	}

	/**
	 * Expects an Alert to sit above the screen that follows it, so push the screen before its
	 * alert. setCurrent(alert, next) shows that screen once the alert is dismissed.
	 */
	public static void goBack() {
		Display display = Display.getDisplay(midlet);

		current = null;

		if (!screenStack.empty()) {
			current = (Displayable) screenStack.pop();
			if (current instanceof Alert) {
				Alert alert = (Alert) current;
				current = (Displayable) screenStack.pop();
				display.setCurrent(alert, current);
			} else {
				display.setCurrent(current);
			}
		}
		// Never below 0, so that navigateTo shows screens again after a goBack on an empty stack.
		if (depth > 0) {
			--depth;
		}

	}

	public static void initGraphics() {
		Bootstrap.initGraphics();
	}

	public static void initAudio() {
		Bootstrap.initAudio();

	}

	/**
	 * Returns false without trying on platforms whose name contains "Nokia6600". Any Throwable
	 * from setFullScreenMode also gives false.
	 */
	public static boolean enableFullScreen(Canvas canvas) {
		String platform = System.getProperty("microedition.platform");
		if (platform != null && platform.indexOf("Nokia6600") != -1) {
			return false;
		}
		try {
			canvas.setFullScreenMode(true);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	public static boolean openUrl(String url) {
		try {

			// platformRequest returns true when the MIDlet must exit before the request is served.
			// SonyEricsson devices exit in every case. The method still returns true when the
			// MIDlet keeps running and returns false only if an exception is thrown.
			if (midlet.platformRequest(url) || isSonyEricsson) {
				midlet.notifyDestroyed();
			}
			return true;
		} catch (Exception er) {
			return false;

		}
	}

	public static void showError(String message, Throwable throwable) {
		// FOREVER keeps the alert up until the user dismisses it. It is shown directly, without
		// going through the screen stack.
		Alert error = new Alert("error", message, null, AlertType.ERROR);
		error.setTimeout(Alert.FOREVER);

		Display.getDisplay(midlet).setCurrent(error);
	}

	public static DataInputStream newDataStream(byte[] buffer, int offset, int length) {
		return new DataInputStream(new ByteArrayInputStream(buffer, offset, length));
	}

	public Navigator() {
	}

	public void startGame() {
		if (!started) {
			started = true;

			initGraphics();
			initAudio();

		}
	}

	public void launchApp() {
		((StopMIDlet) midlet).launch();
	}

	/**
	 * Reads in chunks through the shared 32-byte buffer. For example, length 70 reads 32, 32 and
	 * then 6 bytes. readFully throws if the stream ends early. A length of zero or less reads
	 * nothing.
	 */
	public final static void skipFully(DataInput is, int length) throws IOException {
		while (length > 0) {
			int skip = Math.min(length, buffer.length);

			is.readFully(buffer, 0, skip);

			length -= skip;

		}
	}

}
