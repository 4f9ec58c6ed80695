/*
 * Runs the per-tick behaviour of one sprite on a GameCanvas; update is expected once per frame.
 * When grounded it moves left, and otherwise it moves right. A two-tick counter advances a
 * four-step walk cycle, while stateTimer drives timed phases: hopping across a gap between the two
 * sliders, a multi-stage jump, a collision pose, and the fall after knockOut. The sprite reads
 * canvas positions and flags and writes back score, dust, effect and hit-slot fields. reset
 * restores the start values and clears the canvas flag for this object's slot.
 */
package game;

public class Runner {

	public boolean active;
	private boolean grounded;

	private boolean collided;
	/**
	 * Shared countdown for the hop, jump, collision pose and recovery phases. Each phase sets it
	 * back to 0 when it ends.
	 */
	private int stateTimer;
	public boolean done;
	/**
	 * Animation countdown, reloaded with 2, so the frame changes every second tick.
	 */
	private int tickCounter;
	private GameCanvas screen;
	public boolean changed;
	public int effectX;
	public int effectY;
	public int animState;
	private boolean hopping;
	private boolean jumping;
	private int slot;
	public int speed;
	private boolean initialGrounded;
	private int startAnim;
	public int startPos;
	private int startPosY;
	public boolean wantsJump;
	/**
	 * Step 0–3 of the walk cycle. A jump sets it to 100 so no cycle branch matches and the frame
	 * stays under the jump's control.
	 */
	public int sequenceIndex = 0;
	public int posX;
	public int posY;
	private boolean recovering;

	/**
	 * Start values are kept so reset can restore them. slot (1–4) picks which screen flag reset
	 * clears.
	 */
	public Runner(GameCanvas parent, boolean grounded, int startX, int startY, int anim,
			int slot) {
		speed = 3;
		tickCounter = 2;
		this.screen = parent;
		startAnim = anim;
		startPos = startX;
		startPosY = startY;
		initialGrounded = grounded;
		this.grounded = grounded;

		recovering = false;
		this.slot = slot;
	}

	/**
	 * After this, update moves the object right 3 per tick until posY reaches 220, and then
	 * resets it.
	 */
	public void knockOut() {

		done = true;
		screen.dustLeftActive = false;
		screen.dustRightActive = false;
		screen.runnerHits++;
		screen.comboCount++;
		active = false;
		if (grounded) {

			// The effect position is taken before posY drops 8, so it marks where the object
			// stood.
			effectX = posX + 16;

			effectY = posY;
			changed = true;
			posY += 8;

			animState = 3;
		} else {
			posY += 8;
			animState = 7;

		}
	}

	public void update() {
		// Animation and the hop and jump phases run only while active and not done. The movement
		// code further down runs whenever done is false, even while inactive.
		if (active & done == false) {
			if (!collided & !jumping) {
				speed = 3;

			}

			tickCounter--;

			if (tickCounter == 0) {
				if (grounded) {
					// Grounded cycle: frames 2, 0, 2, 1, then back to 2 with index 0. That is one
					// change every 2 ticks, so a full cycle takes 8 ticks.
					if (animState == 2 & sequenceIndex == 0) {
						animState = 0;
						sequenceIndex++;

					} else if (animState == 0 & sequenceIndex == 1) {
						animState = 2;
						sequenceIndex++;
					} else if (animState == 2 & sequenceIndex == 2) {
						animState = 1;
						sequenceIndex++;

					} else if (animState == 1 & sequenceIndex == 3) {
						animState = 2;
						sequenceIndex = 0;
					}

				}
				if (!grounded) {
					if (animState == 6 & sequenceIndex == 0) {
						animState = 4;
						sequenceIndex++;

					} else if (animState == 4 & sequenceIndex == 1) {
						animState = 6;
						sequenceIndex++;
					} else if (animState == 6 & sequenceIndex == 2) {
						animState = 5;
						sequenceIndex++;

					} else if (animState == 5 & sequenceIndex == 3) {
						animState = 6;
						sequenceIndex = 0;
					}

				}
				tickCounter = 2;
			}
			// Hopping lasts 5 ticks at speed 4, then returns to the walk start at posY 80.
			if (hopping) {
				stateTimer++;
				if (stateTimer == 5) {

					if (grounded) {
						animState = 2;
						posY = 80;
						sequenceIndex = 0;
					} else {
						animState = 6;
						posY = 80;
						sequenceIndex = 0;
					}

					speed = 3;
					hopping = false;
					stateTimer = 0;
				} else {
					// During ticks 1–4 of a hop the sprite is drawn 8 px above the 80 baseline at
					// speed 4.
					if (grounded) {
						animState = 0;
						posY = 72;
					} else {
						animState = 4;
						posY = 72;

					}
					speed = 4;

				}
			}
			// These blocks run one after another in the same tick, so each switch also counts the
			// first tick of the next stage. Grounded trace: frame 2 for 4 ticks, frame 10 for 5,
			// frame 12 for 5 (left dust at posX-10), then 9 recovering ticks. That is 23 ticks in
			// all. Speed stays 2 throughout because the reset to 3 above skips jumping objects.
			if (jumping) {
				if (grounded) {
					if (animState == 2 & recovering == false) {
						stateTimer++;
						if (stateTimer == 4) {
							animState = 10;
							posY = 80;
							stateTimer = 0;

						}
					}
					if (animState == 10) {
						stateTimer++;
						if (stateTimer == 6) {
							animState = 12;
							posY = 80;
							screen.dustLeftActive = true;

							screen.dustX = posX - 10;
							screen.dustFrame = 2;

							stateTimer = 0;

						}
					}
					if (animState == 12) {
						stateTimer++;
						if (stateTimer == 6) {
							animState = 2;
							posY = 80;
							stateTimer = 0;
							recovering = true;

						}
					}
					if (animState == 2 & recovering) {
						stateTimer++;
						if (stateTimer == 10) {
							sequenceIndex = 0;

							recovering = false;
							stateTimer = 0;
							jumping = false;
						}
					}
				} else {
					// Same stage order with frames 6, 11 and 13, each counting to 4. Frame 13
					// moves posX 5 right and frame 6 moves it back, so the net shift is zero. The
					// right dust sits 12 past the shifted position.
					if (animState == 6 & recovering == false) {
						stateTimer++;
						if (stateTimer == 4) {
							animState = 11;
							posY = 80;
							stateTimer = 0;

						}
					}
					if (animState == 11) {
						stateTimer++;
						if (stateTimer == 4) {
							animState = 13;

							posY = 80;
							posX += 5;

							screen.dustX = posX + 12;
							screen.dustFrame = 1;

							stateTimer = 0;
							screen.dustRightActive = true;

						}
					}
					if (animState == 13) {
						stateTimer++;
						if (stateTimer == 4) {
							animState = 6;
							posY = 80;
							posX -= 5;
							stateTimer = 0;
							recovering = true;

						}
					}
					if (animState == 6 & recovering) {
						stateTimer++;
						if (stateTimer == 10) {
							sequenceIndex = 0;

							recovering = false;
							stateTimer = 0;
							jumping = false;
						}
					}
				}
			}

		}

		if (done) {
			if (grounded) {
				animState = 3;
			} else {
				animState = 7;
			}
		}
		// When energy is 20 and the player is dead, a non-grounded object switches to the
		// grounded, leftward branch at speed 3.
		if (screen.energy == 20 && screen.playerDead
				&& !grounded) {
			animState = 6;
			grounded = true;
			speed = 3;
		}
		if (!done) {

			// Each slider spans offsets 2–192 from its x. A position counts as in a gap when it
			// lies past one slider's right edge but before the other's left edge. Example:
			// sliderBX 0 and sliderAX 200 give a gap 192–202, so posX 195 starts a hop.
			final int groundALeft = screen.sliderAX + 2;
			final int groundARight = screen.sliderAX + 192;
			final int groundBLeft = screen.sliderBX + 2;
			final int groundBRight = screen.sliderBX + 192;
			int playerLeft = screen.playerX + 2;
			int playerRight;
			// The player's contact span is 18 px normally and 33 px while either lane is pressed.
			if (screen.pressedRightLane | screen.pressedLeftLane) {
				playerRight = screen.playerX + 35;
			} else {
				playerRight = screen.playerX + 20;
			}
			if (grounded) {
				// Collision pose: frame 9 at posY 98, then after 4 ticks frame 8 at posY 107.
				if (collided & animState == 9) {

					stateTimer++;
					if (stateTimer == 4) {
						animState = 8;
						posY = 107;
						stateTimer = 0;
					}
				}

				int signEnd = screen.slideX + 60;
				int signStart = screen.slideX + 25;

				// A sign collision needs spawnPaused and posX between 25 and 60 past slideX, below
				// 176. The else branch also runs while hopping or jumping. There, being left of
				// signStart restores walking values and clears collided, but leaves hopping and
				// jumping as they are.
				if (!hopping & !collided & !jumping) {
					if (posX > signStart
							&& posX < signEnd
							&& posX < 176
							&& screen.spawnPaused) {
						collided = true;
						active = false;
						animState = 9;
						posY = 98;

					}
				} else {

					if (posX < signStart) {
						speed = 3;
						animState = 2;
						sequenceIndex = 0;
						posY = 80;
						collided = false;
						active = true;

					}

				}

				if (posX > playerLeft & posX < playerRight
						&& !screen.playerDead) {
					// With no chooseLeft and an action queued, the contact counts as the player's
					// hit: 5 points while comboCount is below 4, and the slot is reported. Any
					// other contact hurts the player.
					if (!screen.chooseLeft & screen.actionQueued) {
						if (screen.comboCount < 4) {
							screen.score += 5;
						}
						screen.hitRunnerSlot = slot;
						screen.effectX = posX;
						screen.effectY = 100;

						hopping = false;
					} else {
						screen.onPlayerHit();
					}

				}

				if (!collided) {
					final int signHitX = screen.slideX + 45;
					// Reports a hit when slideX+45 falls strictly inside posX..posX+10 on screen,
					// or when an active sweep falls inside posX..posX+18.
					if ((signHitX > posX & signHitX < posX + 10
							& posX < 176 & posX > 0)
							| (screen.sweepActive & screen.sweepX > posX
									& screen.sweepX < posX + 18)) {
						screen.hitRunnerSlot = slot;
						screen.effectX = posX;
						screen.effectY = posY - 5;

					}
				}

				if (!hopping & !collided & !jumping
						& (posX < groundALeft & posX > groundBRight | posX < groundBLeft & posX > groundARight)) {
					hopping = true;
				}

				// A jump starts only left of x 150 and never while either dust effect is showing.
				if (!jumping & posX < 150 & wantsJump & !hopping & !collided
						& !screen.playerDead
						& (!screen.dustLeftActive & !screen.dustRightActive)) {

					jumping = true;
					wantsJump = false;
					animState = 2;
					speed = 2;
					sequenceIndex = 100;
					stateTimer = 0;

				}

				// While hopping after the player dies, it drifts an extra 3 px left each tick.
				if (hopping & screen.playerDead) {

					posX -= 3;
				}

				// On a step request, a collided or jumping object shifts by speed: right when the
				// canvas faces left, left otherwise.
				if ((collided | jumping) & screen.stepRequested) {

					if (screen.facingLeft) {
						posX += speed;
					} else {
						posX -= speed;
					}
				}
				if (!collided & !jumping) {
					// At a steady speed 3, an object starting at posX 180 passes -20 and resets
					// after 67 ticks.
					posX -= speed;
				}

				if (posX < -20) {
					reset();
				}
			} else {
				if (!hopping & !jumping & !collided) {
					// posX+17 is the leading edge for rightward movement. Entering a gap also
					// jumps the sprite 6 px forward.
					final int frontX = posX + 17;
					if (frontX < groundALeft & frontX > groundBRight
							| frontX < groundBLeft & frontX > groundARight) {
						hopping = true;
						speed = 4;
						posX += 6;

					}
				}

				boolean signShown = false;

				// Landing zone slideX..slideX+40, used only when slideX is above 0. Inside it the
				// object becomes grounded and turns back left.
				int landEnd = screen.slideX + 40;
				int landStart = screen.slideX;
				if (landStart > 0) {
					signShown = true;
				}
				if (!collided & (signShown & (posX > landStart & posX < landEnd))) {
					grounded = true;
					animState = 2;
					sequenceIndex = 0;
				}
				// The contact point is posX+22. If the player is hurt here, the object turns
				// grounded at speed 4.
				if (posX + 22 > playerLeft & posX + 22 < playerRight
						&& !screen.playerDead) {
					if (!screen.chooseRight & screen.actionQueued) {
						if (screen.comboCount < 4) {
							screen.score += 5;
						}
						screen.hitRunnerSlot = slot;
						screen.effectX = posX;
						screen.effectY = 100;

						hopping = false;
					} else {
						screen.onPlayerHit();
						grounded = true;
						animState = 2;
						sequenceIndex = 0;
						speed = 4;
					}
				}
				if (!jumping & posX > 8 & wantsJump & !hopping & !collided
						& !screen.playerDead
						& (!screen.dustLeftActive & !screen.dustRightActive)) {

					jumping = true;
					wantsJump = false;
					animState = 6;
					speed = 2;
					sequenceIndex = 100;
					stateTimer = 0;

				}

				if ((collided | jumping) & screen.stepRequested) {

					if (screen.facingLeft) {
						posX += speed;
					} else {
						posX -= speed;
					}
				}
				if (!collided) {
					final int signHitX = screen.slideX + 45;
					if (signHitX > posX
							& signHitX < posX + 10
							& posX < 176 & posX > 0
							| (screen.sweepActive & (screen.sweepX > posX & screen.sweepX < posX + 18))) {
						screen.hitRunnerSlot = slot;
						screen.effectX = posX;
						screen.effectY = posY - 5;

					}
				}
				if (!collided & !jumping) {
					posX += speed;
				}

				if (posX > 180) {
					reset();
				}
			}
		} else {
			// posY rises 3 per tick. From 80 it reaches 220 in about 47 ticks.
			posX += 3;
			if (posY < 220) {
				posY += 3;
				// The effect drifts 4 right and 1 down per tick, with changed marking it for
				// redraw.
				effectX += 4;
				effectY++;
				changed = true;
			} else {
				reset();
			}
		}
	}

	/**
	 * Restores the constructor's start values. hopping and speed are left as they are. Slots 1–4
	 * clear farRight, farLeft, nearRight and nearLeft respectively, and any other slot clears
	 * nothing.
	 */
	public void reset() {
		posY = startPosY;
		posX = startPos;
		animState = startAnim;
		active = false;
		done = false;
		collided = false;
		sequenceIndex = 0;
		changed = false;

		effectX = startPos;
		effectY = startPosY;
		grounded = initialGrounded;
		tickCounter = 2;
		jumping = false;
		recovering = false;
		stateTimer = 0;

		recovering = false;
		wantsJump = false;

		switch (slot) {
		case 1:
			screen.farRightActive = false;
			break;
		case 2:
			screen.farLeftActive = false;
			break;
		case 3:
			screen.nearRightActive = false;
			break;
		case 4:
			screen.nearLeftActive = false;
			break;
		default:
			break;
		}

	}
}
