/*
 * Runs the MIDlet's whole life in one JVM. The methods run in name order, a, b, then c, because c
 * quits the MIDlet and the host is started only once.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.core.Navigator;

/** Jobs 1, 7 and 6: the MIDlet starts on its menu, plays, and quits, in that order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StopMIDletTest {

	@Test
	public void a_startShowsTheLogoIntroThenTheMenu() throws Exception {
		midlet();
		assertTrue(Navigator.started);
		GameScreen first = shown(GameScreen.class, null);
		assertTrue("logo intro", (Boolean) get(first, "showIntro"));
		// The splash runs on its own thread, and a paint during the splash must reuse that thread
		// rather than start another.
		await("the splash", () -> !(Boolean) get(first, "showIntro") && get(first, "thread") != null);
		Object splash = get(first, "thread");
		first.paint(Image.createImage(176, 220).getGraphics());
		assertSame("a repaint starts no second splash thread", splash, get(first, "thread"));
		await("the menu after the intro and the splash", () -> (Boolean) get(first, "showMenu"));
		assertSame(first, current());
		assertFalse((Boolean) get(first, "splashPending"));
	}

	@Test
	public void b_playShowsTheGameWithTheOptionsAndTopScore() throws Exception {
		GameScreen first = menu();
		// The options and a top score of 321 are saved through one screen, so that a fresh menu
		// reads them and passes them to the game it starts.
		first.saveOptions(new boolean[] { false, true });
		first.scoreNames[0] = "top";
		first.scores[0] = 321;
		first.saveScores(first.scoreNames, first.scores);
		GameScreen menu = menu();
		press(menu, FIRE);
		GameCanvas game = shown(GameCanvas.class, menu);
		assertEquals(Boolean.FALSE, get(game, "vibrationEnabled"));
		assertEquals(Boolean.TRUE, get(game, "musicEnabled"));
		assertEquals(321, get(game, "highScore"));
	}

	@Test
	public void c_quitDestroysTheMidletOnce() throws Exception {
		AtomicInteger destroyed = intercept("notifyDestroyed", null);
		GameScreen menu = menu();
		// Five DOWNs reach the last entry, quit. After that, a second quit and a direct shutdown
		// must not notify the host again.
		press(menu, DOWN, DOWN, DOWN, DOWN, DOWN);
		menu.keyPressed(FIRE);
		assertTrue(Navigator.stopped);
		assertEquals(1, destroyed.get());
		midlet().quit();
		Navigator.shutdown();
		assertEquals(1, destroyed.get());
	}
}
