package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

import app.core.Navigator;

/**
 * Test helper: starts StopMIDlet in MicroEmulator's headless host, in this JVM, as the host starts
 * it, and drives its screens with key presses and paints.
 */
public class Phone {

	/**
	 * Negative codes stand for arrows, fire and soft keys. Digit keys pass as their characters,
	 * e.g. '5' is 53.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** The started MIDlet; the host is started once a JVM. */
	public static StopMIDlet midlet() throws Exception {
		// Navigator.midlet is only set once the MIDlet has started, so the host is started only
		// the first time.
		if (Navigator.midlet == null) {
			// With the system class loader, the MIDlet's classes, and Navigator's statics, are the
			// ones the tests read.
			Headless.main(new String[] { "--usesystemclassloader", "game.StopMIDlet" });
			await("the MIDlet shows its first screen", () -> current() != null && current().isShown());
		}
		return (StopMIDlet) Navigator.midlet;
	}

	public static Displayable current() {
		return Navigator.midlet == null ? null : Display.getDisplay(Navigator.midlet).getCurrent();
	}

	/** A new menu GameScreen, without the logo intro and the splash. */
	public static GameScreen menu() throws Exception {
		StopMIDlet midlet = midlet();
		Object before = current();
		midlet.showGameScreen(false, false, false, 0, 0, 0, 0, false);
		return shown(GameScreen.class, before);
	}

	/** Waits until a screen of this class, other than the one before, is the current one. */
	public static <T> T shown(final Class<T> type, final Object before) throws Exception {
		await("a new " + type.getSimpleName() + " is shown",
				() -> type.isInstance(current()) && current() != before && current().isShown());
		return type.cast(current());
	}

	public static void await(String what, Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms and gives up after 15 seconds.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting until " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Presses and releases each key on the screen, which must be the current one, as the host does. */
	public static void press(Displayable screen, int... keys) throws Exception {
		for (int key : keys) {
			hold(screen, key);
			release(screen, key);
		}
	}

	public static void hold(Displayable screen, int key) throws Exception {
		// Going through the host's display access queues the key as a real press would be.
		host(screen).keyPressed(key);
		handled();
	}

	/** Releases the key on whatever screen is shown by now. */
	public static void release(Displayable screen, int key) throws Exception {
		// A press may already have switched screens, so the release goes to the display rather
		// than to the screen.
		MIDletBridge.getMIDletAccess(Navigator.midlet).getDisplayAccess().keyReleased(key);
		handled();
	}

	private static DisplayAccess host(Displayable screen) {
		if (screen != current()) {
			throw new AssertionError(screen + " is not shown");
		}
		return MIDletBridge.getMIDletAccess(Navigator.midlet).getDisplayAccess();
	}

	/** Waits until the display has handled the events sent to it. */
	private static void handled() throws Exception {
		final CountDownLatch handled = new CountDownLatch(1);
		// callSerially runs after the events already queued. After 5 seconds the wait ends without
		// reporting it.
		Display.getDisplay(Navigator.midlet).callSerially(handled::countDown);
		handled.await(5, TimeUnit.SECONDS);
	}

	public static void deleteStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
			// not there yet
		}
	}

	/** A new game as the menu starts it, its repaint thread stopped so that the test paints it. */
	public static GameCanvas game(boolean vibra, int topScore) throws Exception {
		StopMIDlet midlet = midlet();
		Object before = current();
		midlet.showGameCanvas(vibra, false, topScore);
		GameCanvas game = shown(GameCanvas.class, before);
		// Stopping running ends the loop, and join waits for it. The sleep lets an already queued
		// repaint go by.
		game.running = false;
		((Thread) get(game, "gameThread")).join();
		Thread.sleep(100);
		return game;
	}

	/** Paints the canvas as the display does, the given number of times. */
	public static void paint(GameCanvas game, int times) {
		// 176 × 220 is the screen size the game paints for.
		Image frame = Image.createImage(176, 220);
		for (int i = 0; i < times; i++) {
			game.paint(frame.getGraphics());
		}
	}

	/** Paints until the condition holds, at most the given number of times. */
	public static void paintUntil(GameCanvas game, int most, Callable<Boolean> condition) throws Exception {
		for (int i = 0; !condition.call(); i++) {
			// Checked before painting, so at most `most` paints are done.
			if (i == most) {
				throw new AssertionError("not reached in " + most + " paints");
			}
			paint(game, 1);
		}
	}

	/** Every later random draw of the game gives this number. */
	public static void fixRandom(GameCanvas game, final int value) throws Exception {
		set(game, "random", new Random() {
			// Only nextInt() is overridden; draws through other Random methods are not fixed.
			public int nextInt() {
				return value;
			}
		});
	}

	/**
	 * Puts a host in front of MicroEmulator's that counts the calls of the named method and, unless
	 * the answer is null, answers them itself: a Throwable is thrown, anything else returned.
	 */
	public static AtomicInteger intercept(final String method, final Object answer) {
		// Each interceptor wraps the host in place at the time, so interceptors stack and other
		// calls pass through the chain.
		final MicroEmulator host = MIDletBridge.getMicroEmulator();
		final AtomicInteger calls = new AtomicInteger();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(),
				new Class<?>[] { MicroEmulator.class }, (proxy, called, args) -> {
					if (!called.getName().equals(method)) {
						return called.invoke(host, args);
					}
					calls.incrementAndGet();
					if (answer instanceof Throwable) {
						throw (Throwable) answer;
					}
					// With a null answer, the call is counted and still passed on to the wrapped
					// host.
					return answer == null ? called.invoke(host, args) : answer;
				}));
		return calls;
	}

	public static Object get(Object target, String name) throws Exception {
		return field(target, name).get(target);
	}

	public static void set(Object target, String name, Object value) throws Exception {
		field(target, name).set(target, value);
	}

	public static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
		Method method = target.getClass().getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(target, args);
	}

	/** A field of the object, or a static one where the target is a class. */
	private static Field field(Object target, String name) throws Exception {
		// With a Class as target, the field is a static one of that class.
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
