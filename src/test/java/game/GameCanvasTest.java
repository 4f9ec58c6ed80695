/*
 * Plays GameCanvas frame by frame: Phone.game stops the canvas's own thread, so each test paints
 * the game itself and reads or sets its fields between frames. fixRandom decides whether runners
 * come out. The end-of-game tests follow the game until it hands its figures to a GameScreen name
 * entry.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Jobs 8 to 14 and the hand-over of job 15: the game of GameCanvas and Runner. */
public class GameCanvasTest {

	/** Paints through the intro drop, until the player can act. */
	private static void play(final GameCanvas game) throws Exception {
		paintUntil(game, 40, () -> game.canAct);
	}

	/** A new game past its intro drop, where no runner is sent out at random. */
	private static GameCanvas playing(int topScore) throws Exception {
		GameCanvas game = game(false, topScore);
		// A random draw of 0 sends out no runner.
		fixRandom(game, 0);
		play(game);
		return game;
	}

	/** A new game past its intro in which one runner, the near left one, is sent out at energy 20. */
	private static GameCanvas withARunner(boolean vibra) throws Exception {
		GameCanvas game = game(vibra, 150);
		// One paint at draw 1 sends out the near left runner; the draw then goes back to 0 so that
		// no other runner follows.
		fixRandom(game, 1);
		play(game);
		paint(game, 1);
		fixRandom(game, 0);
		assertTrue(game.nearLeftActive);
		return game;
	}

	/** Paints until the game hands its figures over, and returns the name entry that shows them. */
	private static GameScreen nameEntryAfter(final GameCanvas game, int most) throws Exception {
		// hudImages becomes null when the game hands over to the name entry.
		paintUntil(game, most, () -> get(game, "hudImages") == null);
		GameScreen entry = shown(GameScreen.class, game);
		assertEquals(Boolean.TRUE, get(entry, "nameEntryMode"));
		return entry;
	}

	private static void hitFourTimes(GameCanvas game) {
		// Starting from 3 lives, the fourth hit is the one that ends the game.
		for (int i = 0; i < 4; i++) {
			game.onPlayerHit();
		}
	}

	@Test
	public void walkingOnScrollsAndEachCrossingJumpedSpendsEnergyForTheLivesLeftWalkingBackWinsItBack()
			throws Exception {
		final GameCanvas game = playing(150);
		game.lives = 2;
		// With lives set to 2, walking left scrolls sliderAX to 80, and jumping the crossing takes
		// it to 94, energy 20 to 19, score 2. Walking back with '6' and '3' restores energy 20 and
		// brings the score to 3.
		hold(game, '4');
		paintUntil(game, 50, () -> game.sliderAX == 80);
		release(game, '4');
		hold(game, UP);
		paintUntil(game, 14, () -> game.energy == 19);
		assertEquals(94, game.sliderAX);
		assertEquals(2, game.score);
		paint(game, 3);
		release(game, UP);
		hold(game, '6');
		paintUntil(game, 3, () -> game.sliderAX == 96);
		release(game, '6');
		hold(game, '3');
		paintUntil(game, 4, () -> game.energy == 20);
		assertEquals(3, game.score);
		assertFalse(game.playerDead);
	}

	@Test
	public void sevenLaysDownInALaneFireThrowsTheHammerOnceThenJumpKicksAsThreeDoes() throws Exception {
		final GameCanvas game = playing(150);
		hold(game, '7');
		assertTrue(game.pressedLeftLane);
		paint(game, 2);
		// Lying down in the lane shows pose 6; releasing '7' returns the player to pose 2.
		assertEquals(6, game.playerPose);
		release(game, '7');
		paintUntil(game, 3, () -> game.playerPose == 2);

		press(game, '5');
		// Once the hammer is thrown, '5' and '3' only queue an action; '3' also turns the player
		// to face right and starts a jump above baseY.
		assertTrue(game.sweepActive);
		assertEquals(Boolean.FALSE, get(game, "sweepReady"));
		hold(game, '5');
		assertTrue(game.actionQueued);
		release(game, '5');
		hold(game, '3');
		assertTrue(game.actionQueued);
		assertFalse(game.facingLeft);
		paint(game, 2);
		assertTrue(game.playerY < game.baseY);
	}

	@Test
	public void flowersScore10EachAndJumpingIntoTheFlyerGivesTheHammerBack() throws Exception {
		final GameCanvas game = playing(150);
		game.energy = 16;
		// At energy 16, one paint brings out the flower; placed at 84,100 it is collected on the
		// next paint for 10 points.
		paint(game, 1);
		assertEquals(Boolean.TRUE, get(game, "flowerBonus"));
		set(game, "flower1X", 84);
		set(game, "flower1Y", 100);
		paint(game, 1);
		assertEquals(10, game.score);
		assertEquals(1, get(game, "flowersCollected"));

		game.energy = 18;
		press(game, '5');
		// Jumping when the flyer reaches x 70 makes sweepReady true again and counts one flyer
		// hit.
		paintUntil(game, 30, () -> (Boolean) get(game, "flyerActive"));
		paintUntil(game, 50, () -> (Integer) get(game, "flyerX") >= 70);
		hold(game, UP);
		paintUntil(game, 10, () -> (Boolean) get(game, "sweepReady"));
		release(game, UP);
		assertEquals(1, get(game, "flyerHits"));
	}

	@Test
	public void aRunnerSentOutMovesEachPaintAndKickedScoresFiveLeavesAndFreesItsSlot() throws Exception {
		final GameCanvas game = withARunner(false);
		final Runner runner = (Runner) get(game, "nearLeftRunner");
		int x = runner.posX;
		// The runner moves 3 each paint. Kicked after it passes x 50, it scores 5, costs no life,
		// and leaves to x -76.
		paint(game, 1);
		assertEquals(x + 3, runner.posX);
		paintUntil(game, 60, () -> runner.posX > 50);
		hold(game, UP);
		paintUntil(game, 14, () -> game.runnerHits == 1);
		release(game, UP);
		assertEquals(5, game.score);
		assertEquals(3, game.lives);
		paintUntil(game, 60, () -> !game.nearLeftActive);
		assertEquals(-76, runner.posX);
		assertFalse(runner.done);
	}

	@Test
	public void aRunnerTouchingThePlayerCostsALifeAndTheFourthHitEndsTheGame() throws Exception {
		final GameCanvas game = withARunner(true);
		// Left alone, the runner costs one life, 3 down to 2, clears runnerHits and stops input
		// until the intro drop plays again.
		paintUntil(game, 80, () -> game.playerDead);
		assertEquals(2, game.lives);
		assertEquals(0, game.runnerHits);
		assertFalse(game.canAct);
		paintUntil(game, 250, () -> !game.playerDead);
		assertTrue(game.introActive);
		game.onPlayerHit();
		game.onPlayerHit();
		assertEquals(0, game.lives);
		assertFalse(game.gameOver);
		game.onPlayerHit();
		assertTrue(game.gameOver);
	}

	@Test
	public void aFallGivesEnergy20BackOrKeeps10OnceAtOrBelow10() throws Exception {
		final GameCanvas game = playing(150);
		// Energy 15 comes back as 20 after the fall; energy 7, which is at or below 10, comes back
		// as 10.
		game.energy = 15;
		game.onPlayerHit();
		paintUntil(game, 250, () -> !game.playerDead);
		assertEquals(20, game.energy);
		play(game);
		game.energy = 7;
		game.onPlayerHit();
		paintUntil(game, 250, () -> !game.playerDead);
		assertEquals(10, game.energy);
	}

	@Test
	public void theLeftSoftKeyPausesAndResumesAndHidingTheScreenPauses() throws Exception {
		StopMIDlet midlet = midlet();
		Object before = current();
		midlet.showGameCanvas(false, false, 150);
		// This test keeps the game's own thread running, so the pause is checked in real time:
		// cloudOffsetA stays still for 200 ms after the loop has ended.
		final GameCanvas game = shown(GameCanvas.class, before);
		await("the intro ends", () -> game.canAct);
		press(game, SOFT_LEFT);
		assertEquals(Boolean.TRUE, get(game, "paused"));
		((Thread) get(game, "gameThread")).join(1000);
		Thread.sleep(100);
		final Object clouds = get(game, "cloudOffsetA");
		Thread.sleep(200);
		assertEquals(clouds, get(game, "cloudOffsetA"));
		press(game, SOFT_LEFT);
		assertEquals(Boolean.FALSE, get(game, "paused"));
		await("the game moves again", () -> !clouds.equals(get(game, "cloudOffsetA")));
		Thread loop = (Thread) get(game, "gameThread");
		// A pause and a resume sent back to back must end the old loop rather than leave two loops
		// running.
		press(game, SOFT_LEFT, SOFT_LEFT);
		loop.join(1000);
		assertFalse("a pause and a resume within a frame leave one loop", loop.isAlive());

		Display.getDisplay(midlet).setCurrent(new Form("other"));
		await("hiding pauses", () -> (Boolean) get(game, "paused"));
		assertFalse(game.running);
	}

	@Test
	public void theRightSoftKeyReturnsToTheMenu() throws Exception {
		GameCanvas game = game(false, 150);
		play(game);
		press(game, SOFT_RIGHT);
		GameScreen menu = shown(GameScreen.class, game);
		assertEquals(Boolean.TRUE, get(menu, "showIntro"));
	}

	@Test
	public void afterGameOverTheLeftSoftKeyRestartsWithScore0And3Lives() throws Exception {
		final GameCanvas game = playing(150);
		game.score = 100;
		set(game, "flowersCollected", 4);
		set(game, "flyerHits", 2);
		// The counters are set first so the restart can be seen to reset them to 0.
		hitFourTimes(game);
		paintUntil(game, 300, () -> (Boolean) get(game, "gameOverShown"));
		assertSame(game, current());
		press(game, SOFT_LEFT);
		assertEquals(0, game.score);
		assertEquals(3, game.lives);
		assertEquals(20, game.energy);
		assertEquals(0, get(game, "flowersCollected"));
		assertEquals(0, get(game, "flyerHits"));
		assertFalse(game.gameOver);
		assertTrue(game.running);
		// Stops the loop that the restart began.
		game.running = false;
	}

	@Test
	public void aRunBeatingTheTopScoreEndsInTheNameEntryWithItsFigures() throws Exception {
		final GameCanvas game = playing(150);
		// A score of 200 beats the top score of 150, so the name entry gets 200, the 7 runner hits
		// and gameWon false.
		game.score = 200;
		game.runnerHits = 7;
		hitFourTimes(game);
		GameScreen entry = nameEntryAfter(game, 300);
		assertEquals(200, get(entry, "awardedScore"));
		assertEquals(7, get(entry, "runnerHits"));
		assertEquals(Boolean.FALSE, get(entry, "gameWon"));
	}

	@Test
	public void reachingTheStopAtEnergy0EndsInTheNameEntryAsWon() throws Exception {
		final GameCanvas game = playing(1000);
		// Energy 0 at sliderAX 60 starts the ending within 4 paints and stops input. Even with a
		// top score of 1000, the run ends in the name entry, marked as won.
		game.energy = 0;
		game.sliderAX = 60;
		paintUntil(game, 4, () -> (Boolean) get(game, "endingSequence"));
		assertFalse(game.canAct);
		GameScreen entry = nameEntryAfter(game, 120);
		assertEquals(Boolean.TRUE, get(entry, "gameWon"));
	}
}
