/*
 * Drives the menu GameScreen with host key presses and checks its fields by reflection and its
 * record stores: rec_bool holds the two options and rec_score the ten-entry table. Tests that
 * depend on a store's contents delete that store first.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 2 to 5 and the name entry of job 15: the menu screens of GameScreen. */
public class GameScreenTest {

	/**
	 * A blank table entry, 16 characters wide, which is the name width that goes with a 3-digit
	 * score.
	 */
	private static final String SOMEONE = "someone.........";

	@Test
	public void menuCursorMovesOverSixEntriesStopsAtBothEndsAndOpensTheEntry() throws Exception {
		GameScreen menu = menu();
		// Seven '8's stop at the last of six entries, index 5, with the cursor at 80 + 5 × 10 =
		// 130; seven '2's stop at index 0, y 80.
		press(menu, '8', '8', '8', '8', '8', '8', '8');
		assertEquals(5, get(menu, "menuIndex"));
		assertEquals(130, get(menu, "menuCursorY"));
		press(menu, '2', '2', '2', '2', '2', '2', '2');
		assertEquals(0, get(menu, "menuIndex"));
		assertEquals(80, get(menu, "menuCursorY"));
		press(menu, DOWN, DOWN, DOWN, '5');
		assertEquals(Boolean.TRUE, get(menu, "showScores"));
		assertEquals(Boolean.FALSE, get(menu, "showMenu"));
	}

	@Test
	public void helpAndAboutGoBackOrStartAGame() throws Exception {
		GameScreen menu = menu();
		// In help, the right soft key goes back. About is opened with the left soft key, and there
		// the same key starts a game.
		press(menu, DOWN, FIRE);
		assertEquals(Boolean.TRUE, get(menu, "showHelp"));
		press(menu, SOFT_RIGHT);
		assertEquals(Boolean.FALSE, get(menu, "showHelp"));
		assertEquals(Boolean.TRUE, get(menu, "showMenu"));
		press(menu, DOWN, DOWN, DOWN, SOFT_LEFT);
		assertEquals(Boolean.TRUE, get(menu, "showAbout"));
		press(menu, SOFT_LEFT);
		shown(GameCanvas.class, menu);
	}

	@Test
	public void optionsAreSavedAndReadBackByTheNextScreen() throws Exception {
		deleteStore("rec_bool");
		final GameScreen menu = menu();
		press(menu, DOWN, DOWN, FIRE);
		await("the options are painted", () -> (Boolean) get(menu, "optionsVisible"));
		// Each FIRE toggles one option and saves both records. Turning sound off stops the music,
		// and showing the menu again restarts it.
		press(menu, FIRE);
		assertArrayEquals(new boolean[] { false, true }, storedOptions());
		assertEquals(Boolean.TRUE, get(menu, "musicStarted"));
		press(menu, DOWN, FIRE);
		assertEquals(Boolean.FALSE, get(menu, "soundOn"));
		assertArrayEquals(new boolean[] { false, false }, storedOptions());
		assertEquals("the music stopped", Boolean.FALSE, get(menu, "musicStarted"));
		press(menu, FIRE);
		assertArrayEquals(new boolean[] { false, true }, storedOptions());
		press(menu, SOFT_RIGHT);
		assertEquals(Boolean.TRUE, get(menu, "showMenu"));
		await("the menu starts the music again", () -> (Boolean) get(menu, "musicStarted"));

		GameScreen next = menu();
		assertEquals(Boolean.FALSE, get(next, "vibraOn"));
		assertEquals(Boolean.TRUE, get(next, "soundOn"));
	}

	@Test
	public void aNewScoreStoreShowsTenSomeonesOf150() throws Exception {
		// A deleted score store is refilled with ten blank entries of 150.
		deleteStore("rec_score");
		GameScreen menu = menu();
		press(menu, DOWN, DOWN, DOWN, FIRE);
		assertEquals(Boolean.TRUE, get(menu, "showScores"));
		for (int i = 0; i < 10; i++) {
			assertEquals(SOMEONE, menu.scoreNames[i]);
			assertEquals(150, menu.scores[i]);
		}
		RecordStore store = RecordStore.openRecordStore("rec_score", false);
		assertEquals(10, store.getNumRecords());
		store.closeRecordStore();
		press(menu, SOFT_RIGHT);
		assertEquals(Boolean.TRUE, get(menu, "showMenu"));
	}

	@Test
	public void nameEntryTypesByMultiTapClearsAndSavesAtTheTop() throws Exception {
		deleteStore("rec_score");
		menu();
		Object before = current();
		midlet().showGameScreen(false, false, true, 420, 7, 2, 1, false);
		GameScreen entry = shown(GameScreen.class, before);
		assertEquals(Boolean.TRUE, get(entry, "nameEntryMode"));

		// Repeated presses of a key cycle through its letters, as the buffer "bsz d  " shows; the
		// left soft key blanks all seven places and sets namePos to -1.
		press(entry, '2', '2', '7', '7', '7', '7', '9', '9', '9', '9', '0', '3');
		assertEquals("bsz d  ", get(entry, "nameBuffer"));
		press(entry, SOFT_LEFT);
		assertEquals("       ", get(entry, "nameBuffer"));
		assertEquals(-1, get(entry, "namePos"));

		// RIGHT moves on one place, so the next two '2's give b there. The right soft key then
		// saves 420 at the top, with the name dotted out to 16 characters and still ten records.
		press(entry, '2', RIGHT, '2', '2', '4', LEFT, '6');
		assertEquals("abm    ", get(entry, "nameBuffer"));
		press(entry, SOFT_RIGHT);
		assertEquals(Boolean.TRUE, get(entry, "showScores"));
		assertEquals("abm.............", entry.scoreNames[0]);
		assertEquals(420, entry.scores[0]);
		RecordStore store = RecordStore.openRecordStore("rec_score", false);
		assertEquals(10, store.getNumRecords());
		store.closeRecordStore();
		GameScreen next = menu();
		assertEquals("abm.............", next.scoreNames[0]);
		assertEquals(SOMEONE, next.scoreNames[9]);
	}

	@Test
	public void addScorePadsEveryLengthToOneWidthDropsTheTenthAndNamesABlankSomeone() throws Exception {
		GameScreen menu = menu();
		for (int i = 0; i < 10; i++) {
			menu.scoreNames[i] = "n" + i;
		}
		String[] names = { "a", "ab", "abc", "abcd", "abcde", "abcdef", "abcdefg" };
		int[] scores = { 1, 10, 100, 1000 };
		for (int n = 0; n < names.length; n++) {
			for (int s = 0; s < scores.length; s++) {
				if (n + s >= 1) {
					// Names are padded to seven places, as the entry buffer holds them. Name plus
					// score must fill 19 characters for every name length, so a 4-digit score
					// leaves a 15-character name.
					addScore(menu, names[n] + "       ".substring(n + 1), scores[s]);
					assertEquals(names[n] + " " + scores[s], 19, (menu.scoreNames[0] + menu.scores[0]).length());
				}
			}
		}
		menu.scoreNames[8] = "ninth";
		// A blank name becomes SOMEONE, and the new top entry pushes the one at index 8 down to 9,
		// dropping the old tenth.
		addScore(menu, "       ", 150);
		assertEquals(SOMEONE, menu.scoreNames[0]);
		assertEquals("ninth", menu.scoreNames[9]);
	}

	private static void addScore(GameScreen screen, String name, int score) throws Exception {
		call(screen, "addScore", new Class<?>[] { String.class, int.class }, name, score);
	}

	private static boolean[] storedOptions() throws Exception {
		RecordStore store = RecordStore.openRecordStore("rec_bool", false);
		boolean[] values = { store.getRecord(1)[0] != 0, store.getRecord(2)[0] != 0 };
		store.closeRecordStore();
		return values;
	}
}
