/*
 * Drives Navigator's static calls inside the MIDlet that Phone starts: navigation with its depth
 * and screen stack, the full-screen and URL calls with the error alert, and the byte and base64
 * helpers. The methods run in name order, a, b, then c. That puts the URL checks that exit after
 * every other use of the shared MIDlet.
 */
package app.core;

import static game.Phone.*;
import static org.junit.Assert.*;

import java.io.DataInput;
import java.io.DataInputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 16 to 18: Navigator's calls for the rest of the program, in the started MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NavigatorTest {

	@Test
	public void a_navigateToShowsAtDepth0ElsePushesGoBackPopsAnAlertWithTheScreenUnderIt() throws Exception {
		midlet();
		// reset clears whatever earlier tests left behind, so the first navigateTo runs at depth 0
		// and shows its screen at once.
		Navigator.reset();
		final Form first = new Form("first");
		Navigator.navigateTo(null, first);
		await("the first screen is shown", () -> current() == first);

		Navigator.goBack();
		assertEquals(0, get(Navigator.class, "depth"));
		final Form second = new Form("second");
		Navigator.navigateTo(null, second);
		await("a screen after a goBack on an empty stack is shown at once", () -> current() == second);

		set(Navigator.class, "depth", 1);
		// With depth forced to 1, both navigateTo calls push instead of showing, so second stays
		// current; goBack then pops the alert together with the screen under it and shows the
		// alert.
		Form under = new Form("under");
		final Alert alert = new Alert("alert");
		Navigator.navigateTo(null, under);
		Navigator.navigateTo(null, alert);
		assertEquals(2, ((Stack<?>) get(Navigator.class, "screenStack")).size());
		assertSame(second, current());
		Navigator.goBack();
		await("the alert is shown", () -> current() == alert);
		assertTrue(((Stack<?>) get(Navigator.class, "screenStack")).isEmpty());

		set(Navigator.class, "depth", 1);
		Navigator.navigateTo(null, new Form("pushed"));
		Navigator.reset();
		assertEquals(0, get(Navigator.class, "depth"));
		assertTrue(((Stack<?>) get(Navigator.class, "screenStack")).isEmpty());
		final Form last = new Form("last");
		Navigator.navigateTo(null, last);
		await("a screen after reset is shown at once", () -> current() == last);
	}

	@Test
	public void c_platformCallsAnswerFalseOnNokia6600OrAnErrorAndOpenUrlExitsWhenAsked() throws Exception {
		midlet();
		Canvas canvas = new Canvas() {
			protected void paint(Graphics g) {
			}
		};
		// enableFullScreen answers true for a plain canvas, and false when the platform property
		// names that one handset or when setFullScreenMode throws. The property is put back so
		// later code reads the host's value.
		assertTrue(Navigator.enableFullScreen(canvas));
		String platform = System.getProperty("microedition.platform", "");
		System.setProperty("microedition.platform", "Nokia6600/4.09.1");
		assertFalse(Navigator.enableFullScreen(canvas));
		System.setProperty("microedition.platform", platform);
		assertFalse(Navigator.enableFullScreen(new Canvas() {
			protected void paint(Graphics g) {
			}

			public void setFullScreenMode(boolean mode) {
				throw new IllegalStateException();
			}
		}));

		Navigator.showError("it broke", new RuntimeException());
		await("the error is shown", () -> current() instanceof Alert);
		Alert error = (Alert) current();
		assertEquals("it broke", error.getString());
		assertEquals(AlertType.ERROR, error.getType());
		assertEquals(Alert.FOREVER, error.getTimeout());

		// the last step: in MicroEmulator an exit ends the MIDlet's context
		AtomicInteger exits = intercept("notifyDestroyed", Boolean.TRUE);
		// With platformRequest answering false, openUrl returns true but exits only when the
		// vendor flag is set. A true answer exits even with the flag off, and a thrown error makes
		// openUrl return false without exiting.
		intercept("platformRequest", Boolean.FALSE);
		assertTrue(Navigator.openUrl("http://localhost/"));
		assertEquals(0, exits.get());
		set(Navigator.class, "isSonyEricsson", true);
		assertTrue(Navigator.openUrl("http://localhost/"));
		assertEquals(1, exits.get());
		set(Navigator.class, "isSonyEricsson", false);
		intercept("platformRequest", Boolean.TRUE);
		assertTrue(Navigator.openUrl("http://localhost/"));
		assertEquals(2, exits.get());
		intercept("platformRequest", new IllegalStateException("no browser"));
		assertFalse(Navigator.openUrl("http://localhost/"));
		assertEquals(2, exits.get());

	}

	@Test
	public void b_dataHelpersReadPartOfAnArraySkipIn32ByteChunksAndMapBase64BothWays() throws Exception {
		// Offset 2 and length 3 over six bytes yield 3, 4, 5, then -1 for the end of the stream.
		DataInputStream part = Navigator.newDataStream(new byte[] { 1, 2, 3, 4, 5, 6 }, 2, 3);
		assertEquals(3, part.readByte());
		assertEquals(4, part.readByte());
		assertEquals(5, part.readByte());
		assertEquals(-1, part.read());

		final List<Integer> chunks = new ArrayList<Integer>();
		// The proxy records the third argument, the length, of each call on the DataInput. So 70
		// bytes show as 32 + 32 + 6, and 0 bytes as no call at all.
		DataInput input = (DataInput) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { DataInput.class }, (proxy, method, args) -> {
					chunks.add((Integer) args[2]);
					return null;
				});
		Navigator.skipFully(input, 70);
		assertEquals("[32, 32, 6]", chunks.toString());
		chunks.clear();
		Navigator.skipFully(input, 0);
		assertTrue(chunks.isEmpty());

		String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		assertEquals(alphabet, new String(Navigator.B64CHS));
		int outside = 0;
		// Codes 0 to 127 that are outside the 64-character alphabet map to -1, so 128 - 64 = 64 of
		// them are counted.
		for (int c = 0; c < 128; c++) {
			if (alphabet.indexOf(c) >= 0) {
				assertEquals(alphabet.indexOf(c), Navigator.B64CODES[c]);
			} else {
				assertEquals(-1, Navigator.B64CODES[c]);
				outside++;
			}
		}
		assertEquals(64, outside);
	}
}
