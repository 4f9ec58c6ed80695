package app.core;

/**
 * Start-up and shutdown of the running MIDlet, called through Navigator.
 */
public class Bootstrap {

	/**
	 * Shows the first screen of the MIDlet.
	 */
	public static void initGraphics() {
		Navigator.instance.launchApp();
	}

	/**
	 * Nothing to prepare: each screen makes its own players from its MIDI resources.
	 */
	public static void initAudio() {
	}

	/**
	 * Tells the host that the MIDlet has ended. Navigator.shutdown calls this at most once.
	 */
	public static void shutdown() {
		// After notifyDestroyed the host may end the MIDlet at once, so nothing follows it.
		Navigator.midlet.notifyDestroyed();
	}
}
