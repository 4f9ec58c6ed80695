/*
 * Runs a side-scrolling game on a 176x220 off-screen buffer, where paint() both advances all game
 * state and draws the frame, while a background thread only calls repaint() and sleeps frameDelay
 * ms. Key handlers only set flags, poses and positions that the next paint() reads, so input and
 * game logic meet through shared fields rather than through calls. The constructor must load the
 * sprite slices and MIDI players and create the four Runner objects before resetGame() and
 * startGameThread(), because resetGame() resets each runner and paint() draws from the image
 * arrays. Energy falls as the player walks left and selects a spawn pattern in a switch over
 * energy values 0 to 20; at energy 0 the ending can start, and once transitioning is set paint()
 * joins the thread and either passes the results to the midlet through releaseResources() or shows
 * a restart prompt. Pausing clears running so the loop exits, and resuming or restarting sets it
 * again and starts a fresh thread.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable  {
   /**
    * All drawing goes through backGraphics into backBuffer; paint() copies backBuffer to the
    * screen with a single drawImage at its end, so the screen receives the finished frame in one
    * call.
    */
   private Graphics backGraphics; 
   private Image backBuffer;
   /**
    * run() compares the current thread with this field on every pass, so only the thread stored
    * here most recently keeps looping.
    */
   private Thread gameThread;
   
   /**
    * The image arrays are filled once in the constructor at fixed indices and emptied in
    * releaseResources; paint() indexes them directly, so an index change must match the loading
    * code.
    */
   private Image[] backdropImages = new Image[5];
   private Image[] signImages = new Image[3];
   private Image[] flowerImages = new Image[3];
   /**
    * Indexed by playerPose, so its eleven slots match the pose numbers 0 to 10 used in paint() and
    * the key handlers.
    */
   private Image[] playerImages = new Image[11];
   /**
    * Indexed by each Runner's animState when the runners are drawn.
    */
   private Image[] runnerImages = new Image[14];
   private Image[] bushImages = new Image[2];
   /**
    * Slots 0 and 1 draw the flyer and its flapping part, slot 2 doubles as the HUD icon for a
    * ready sweep, and slots 2 to 5 are the sweep frames cycled by sweepFrame.
    */
   private Image[] flyerImages = new Image[6];
   /**
    * Slot 0 is drawn at the right-side runners' effect positions, dustFrame picks the dust slot,
    * slot 3 is the ending hint and slot 4 the hit flash.
    */
   private Image[] effectImages = new Image[5];
   private Image[] groundImages = new Image[3];
   /**
    * Slot 11 is a strip of ten 6-pixel digit cells cut out by clipping, slot 5 is the life icon,
    * and the rest are labels and hints placed at fixed positions in paint().
    */
   private Image[] hudImages = new Image[15];

   /**
    * Receives launch() for the menu key and showGameScreen() with the final counters when the game
    * ends.
    */
   private StopMIDlet midlet;
   /**
    * Every use takes abs(nextInt() % n), which lies in 0..n-1.
    */
   private Random random;
    
   /**
    * Both players are started only from paint() and stopped or closed elsewhere; every call on
    * them sits in a try/catch, so a player that failed to load just leaves the game silent.
    */
   private Player bonusMusicPlayer;
   private Player finalMusicPlayer;
    
   /**
    * Standing y taken from the player when the intro ends; resetPose and the standing poses return
    * to it.
    */
   public int baseY;
   public int playerX;
   public int playerY;
   public int effectX;
   public int effectY;
   /**
    * X of the group of sign images that slides across while spawnPaused is set; -100 is its parked
    * position.
    */
   public int slideX = -100;
   /**
    * Index into playerImages: 2 and 5 stand facing left and right, 0 and 1 or 3 and 4 are the walk
    * and jump frames, 9 and 10 are set on a down press at y 93 and turn into 6 and 7 at y 103, and
    * 8 is shown after a hit at y 112.
    */
   public int playerPose;
   public int runnerHits = 0;
   public int score = 0;
   public int hitState = 0;
    
   /**
    * While true, paint() only slides the player and title down and skips all other updates;
    * resetGame sets it for every new life.
    */
   public boolean introActive;
   public boolean gameOver;
   public boolean running = true;
   private boolean paused;
   private boolean musicEnabled;
   private boolean vibrationEnabled;
    
   /**
    * True on frames where the ground, flowers and death scroll should move. Walking, jumping and a
    * hit set it, and keyReleased and resetPose clear it, so it stays true on every frame a walk
    * key is held even though poses change only every second frame.
    */
   public boolean stepRequested;
   private int stepCounter = 0;
    
   public boolean playerDead;
   public boolean sweepActive;
   private boolean sweepLeft;
   public int sweepX;
   private int sweepFrame;
    
   /**
    * Each cloud offset moves scrollSpeed pixels per frame and wraps from 176 to -172; B starts 176
    * pixels behind A. With speed 4, A goes from 0 to 176 in 44 frames before wrapping.
    */
   private int cloudOffsetA = 0;
   private int cloudOffsetB = -176; 
   /**
    * Every drawImage call in this class places an image by its top-left corner.
    */
   private int anchorFlags = Graphics.TOP | Graphics.LEFT;
   /**
    * Shared by two uses: a countdown from 2 that times the down and lane poses, and the tick
    * counter that ends the ending sequence at 25.
    */
   private int transitionTicks = 0;
   /**
    * Sleep between repaint requests in run(), so at most one frame is asked for every 50 ms.
    */
   private int frameDelay = 50;
   private int hintTimer = 0;
   private int titleY = -124;
   private int startY = -41;
   private int startX = 76;
   private int startFrame = 2;
   /**
    * Set to 2 and decremented once per paint, so the block guarded by frameTick == 0 runs on every
    * second frame; those frames are called slow ticks below.
    */
   private int frameTick = 0;
   
   public boolean walkLeftRequested = false;
   public boolean walkRightRequested = false;
   
   public boolean spawnPaused;
   private int spawnTimer = 200;
   private int bonusTimer = 0;
   private boolean timerActive;
   private boolean timeOutReached;
   /**
    * Shared by the intro timer, which counts it down by 2 per slow tick, and the game-over
    * countdown, which counts it down by 1.
    */
   private int timeLeft = 20;
   /**
    * Every ground start position and test value is even, so this step of 2 lands exactly on the
    * values compared with == in paint().
    */
   private int slideStep = 2;
   public boolean scrollFrozen;
   private int scrollSpeed = 4;
   private boolean transitioning;
   private int highScore;
   /**
    * Counted on slow ticks while aiWaiting is set and wrapped to 0 once it passes 10, so a test
    * for exactly 10 holds on two consecutive frames.
    */
   private int waitTicks = 0;
   private boolean gameOverShown;
   private boolean restartRequested;
   private boolean attacking;
   /**
    * Counts the slow ticks of a jump; resetPose sets it back to 0.
    */
   private int attackFrame = 0;
   
   public boolean blinkPhase;
   public boolean canAct;
   /**
    * True when a sweep can be thrown. Throwing clears it, and only flyer contact in paint() or a
    * restart sets it again; the flyer spawn cases need it false, so a flyer only appears after the
    * sweep has been thrown.
    */
   private boolean sweepReady = true;
   private int flowerFrame = 0;
   private boolean flowerBonus;
   /**
    * A ground segment moves only while its flag is true; one parked off an edge waits with its
    * flag false until the other segment relaunches it.
    */
   private boolean sliderAForward = true;
   private boolean sliderBForward;
   public int sliderAX = 0;
   public int sliderBX;
   /**
    * Starts at 20; each crossing of x 94 while facing left lowers it by 1, and each crossing while
    * facing right raises it by 1 if below 21. Its value selects the spawn case in paint() and is
    * shown as two digits; at 0 the ending can begin.
    */
   public int energy = 20;
   private boolean wasCaught;
   /**
    * Counts ground segments arriving at x -200 while dead and wasCaught is false; at 1 or more the
    * death ends and resetGame runs unless the game is over.
    */
   public int deadFrames = 0;
   private boolean bonusCollected;
   private boolean endingSequence;
   private boolean showTapHint = true;
   private boolean flyerHintPending = true;
   private boolean bonusHintPending = true;
   private boolean pauseOnShow;
   public boolean facingLeft = true;
   public boolean chooseLeft;
   public boolean chooseRight;
   public boolean actionQueued;
   public boolean pressedLeftLane;
   public boolean pressedRightLane;
   /**
    * Cleared while a down or lane pose is shown; while false, paint() ignores walk and jump
    * requests and FIRE does nothing. paint() sets it again once the pose returns to standing, and
    * a LEFT or RIGHT press sets it directly.
    */
   private boolean inputEnabled = true;
   public boolean dustLeftActive;
   public boolean dustRightActive;
   public int dustFrame;
   public int dustX;
   private boolean aiWaiting;
   private int gameAction;
   private boolean keyHeld;
   private boolean newHighScore;
   private boolean pendingHit;
   private int hitDrawX;
   private int hitDrawY;  
   private boolean stageSpawnDone;
   /**
    * Tracks the lowest energy reached: a left crossing at or below it moves it down and clears
    * comboCount.
    */
   private int energyCap = 20;
   public int lives = 3;
   public int comboCount = 0;
    
   /**
    * The four runners are created once and reused. Each pairs with a public ...Active flag that
    * gates its update and drawing in paint(), and the spawn switch sets that flag together with
    * the runner's own active field.
    */
   private Runner farRightRunner;
   public boolean farRightActive;
   /**
    * Lets the energy 0 case launch the far-right runner with a jump only once; resetGame does not
    * set it back.
    */
   private boolean firstRunnerPending = true;
    
   private Runner farLeftRunner;
   public boolean farLeftActive;
    
   private Runner nearRightRunner;
   public boolean nearRightActive;
   private int flyerX;
   private int flyerY;
   private boolean flyerActive;
   private boolean flyerFlapping = true;
   private int flyerHits = 0;
   private Runner nearLeftRunner;
   public boolean nearLeftActive;
    
   /**
    * Counts spawnFlowers calls. The energy cases 16, 10 and 2 need it to be exactly 0, 1 and 2, so
    * walking down from full energy starts at most three flower bonuses per game; only a restart
    * resets it.
    */
   private int flowerRounds = 0;
   /**
    * Set to 3 at energy 10 and to 2 at energy 14; it chooses the spawn timer reload in paint().
    */
   private int difficulty = 1;
    
   /**
    * Each flower keeps x and y, an Up flag meaning y is increasing (which moves it down the
    * screen), and whether it can still be collected.
    */
   private int flower1X;
   private int flower1Y;
   private boolean flower1Up = true;
   private boolean flower1Alive = true;
    
   private int flower2X;
   private int flower2Y;
   private boolean flower2Up = false;
   private boolean flower2Alive = true;

   private int flower3X;
   private int flower3Y;
   private boolean flower3Up = true;
   private boolean flower3Alive = true;

   private int flower4X;
   private int flower4Y;
   private boolean flower4Up = false;
   private boolean flower4Alive = true;
       
   private int flower5X;
   private int flower5Y;
   private boolean flower5Up = true;
   private boolean flower5Alive = true;
       
   private int flower6X;
   private int flower6Y;
   private boolean flower6Up = false;
   private boolean flower6Alive = true;  
    
   /**
    * While true, the bush at rustleX, rustleY drifts right with random vertical jitter and toggles
    * its frame; it turns itself off after passing x 176.
    */
   public boolean rustling;
   private int rustleFrame;
   private int rustleX;
   private int rustleY;
    
   public int hitRunnerSlot = 0;
   private int flowersCollected = 0;
   
   /**
    * Maps a character to its cell in the digit strip hudImages[11]: '1' is cell 0 and '0' is cell
    * 9, matching the j * 6 offset used when drawing.
    */
   private char[] digitChars = new char[]{'1', '2', '3', '4', '5', '6', '7', '8', '9', '0'};
   private String energyText;
   private String scoreText;
   
   /**
    * Collision x for dust, flowers and the ground gap. resetGame fixes it at 76 + 12 = 88 for the
    * whole life, while the death fall moves playerX.
    */
   private int hitLineX;

   /**
    * Stores the settings, loads sprites and sounds, creates the runners and starts play. The order
    * matters: resetGame() calls reset() on every runner, and the thread's first paint() draws from
    * the image arrays.
    */
   public GameCanvas(StopMIDlet midlet, boolean vibrationEnabled, boolean musicEnabled, int highScore) {
      super();
      
      this.midlet = midlet;
      this.vibrationEnabled = vibrationEnabled;
      this.musicEnabled = musicEnabled;
      this.highScore = highScore;
      
      this.setFullScreenMode(true);
      // The back buffer is 176x220 whatever the real screen size, and every position in paint()
      // assumes those bounds.
      this.backBuffer = Image.createImage(176, 220);
      this.backGraphics = backBuffer.getGraphics();      
    
      try {
         // Each packed resource is read a byte at a time into memory and cut into images by offset
         // and length. Each slice starts where the one before ends, e.g. 0 + 2157 = 2157 and 2157
         // + 472 = 2629, so changing one length means shifting every later offset in that file.
         InputStream is = this.getClass().getResourceAsStream("/st/g_1.aga");
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         int n;
         while ((n = is.read()) != -1) {
            baos.write(n);
         }
         is.close();
         byte[] buffer = baos.toByteArray();
         backdropImages[0] = Image.createImage(buffer, 0, 2157);
         backdropImages[1] = Image.createImage(buffer, 2157, 472);
         backdropImages[2] = Image.createImage(buffer, 2629, 141);
         backdropImages[3] = Image.createImage(buffer, 2770, 324);
         backdropImages[4] = Image.createImage(buffer, 3094, 106);
         signImages[0] = Image.createImage(buffer, 3200, 224);
         signImages[1] = Image.createImage(buffer, 3424, 256);
         signImages[2] = Image.createImage(buffer, 3680, 260);
         flowerImages[0] = Image.createImage(buffer, 3940, 153);
         flowerImages[1] = Image.createImage(buffer, 4093, 149);
         flowerImages[2] = Image.createImage(buffer, 4242, 134);
         groundImages[0] = Image.createImage(buffer, 4376, 528);
         groundImages[1] = Image.createImage(buffer, 4904, 528);
         groundImages[2] = Image.createImage(buffer, 5432, 1626);
         // Dropping the references and calling System.gc() before opening the next file keeps only
         // one file's bytes reachable at a time.
         baos = null;
         is = null;
         buffer = null;
         System.gc();  
         is = this.getClass().getResourceAsStream("/st/g_2.aga");
         baos = new ByteArrayOutputStream();  
         while ((n = is.read()) != -1) {
            baos.write(n);
         }
         is.close();
         buffer = baos.toByteArray();
         playerImages[0] = Image.createImage(buffer, 0, 374);
         playerImages[1] = Image.createImage(buffer, 374, 378);
         playerImages[2] = Image.createImage(buffer, 752, 344);
         playerImages[3] = Image.createImage(buffer, 1096, 377);
         playerImages[4] = Image.createImage(buffer, 1473, 375);
         playerImages[5] = Image.createImage(buffer, 1848, 345);
         playerImages[6] = Image.createImage(buffer, 2193, 332);
         playerImages[7] = Image.createImage(buffer, 2525, 330);
         playerImages[8] = Image.createImage(buffer, 2855, 371);
         playerImages[9] = Image.createImage(buffer, 3226, 348);
         playerImages[10] = Image.createImage(buffer, 3574, 353);
         // runnerImages is split across files: slots 0 to 2 come from this one and slots 3 to 13
         // from the next.
         runnerImages[0] = Image.createImage(buffer, 3927, 350);
         runnerImages[1] = Image.createImage(buffer, 4277, 352);
         runnerImages[2] = Image.createImage(buffer, 4629, 328);
         baos = null;
         is = null;
         buffer = null;
         System.gc();  
         is = this.getClass().getResourceAsStream("/st/g_3.aga");
         baos = new ByteArrayOutputStream();  
         while ((n = is.read()) != -1) {
            baos.write(n);
         }
         is.close();
         buffer = baos.toByteArray();
         runnerImages[3] = Image.createImage(buffer, 0, 314);
         runnerImages[4] = Image.createImage(buffer, 314, 352);
         runnerImages[5] = Image.createImage(buffer, 666, 350);
         runnerImages[6] = Image.createImage(buffer, 1016, 325);
         runnerImages[7] = Image.createImage(buffer, 1341, 319);
         runnerImages[8] = Image.createImage(buffer, 1660, 313);
         runnerImages[9] = Image.createImage(buffer, 1973, 346);
         runnerImages[10] = Image.createImage(buffer, 2319, 329);
         runnerImages[11] = Image.createImage(buffer, 2648, 330);
         runnerImages[12] = Image.createImage(buffer, 2978, 338);
         runnerImages[13] = Image.createImage(buffer, 3316, 335);
         flyerImages[0] = Image.createImage(buffer, 3651, 183);
         flyerImages[1] = Image.createImage(buffer, 3834, 152);
         flyerImages[2] = Image.createImage(buffer, 3986, 158);
         flyerImages[3] = Image.createImage(buffer, 4144, 153);
         flyerImages[4] = Image.createImage(buffer, 4297, 156);
         flyerImages[5] = Image.createImage(buffer, 4453, 156);
         effectImages[0] = Image.createImage(buffer, 4609, 147);
         effectImages[1] = Image.createImage(buffer, 4756, 150);
         effectImages[2] = Image.createImage(buffer, 4906, 148);
         effectImages[3] = Image.createImage(buffer, 5054, 164);
         effectImages[4] = Image.createImage(buffer, 5218, 195);
         bushImages[0] = Image.createImage(buffer, 5413, 180);
         bushImages[1] = Image.createImage(buffer, 5593, 179);          
         hudImages[0] = Image.createImage(buffer, 5772, 152);
         hudImages[1] = Image.createImage(buffer, 5924, 190);
         hudImages[2] = Image.createImage(buffer, 6114, 150);
         hudImages[3] = Image.createImage(buffer, 6264, 140);
         hudImages[4] = Image.createImage(buffer, 6404, 158);
         hudImages[5] = Image.createImage(buffer, 6562, 225);
         hudImages[6] = Image.createImage(buffer, 6787, 176);
         hudImages[7] = Image.createImage(buffer, 6963, 181);
         hudImages[8] = Image.createImage(buffer, 7144, 152);
         hudImages[9] = Image.createImage(buffer, 7296, 154);
         hudImages[10] = Image.createImage(buffer, 7450, 159);
         hudImages[11] = Image.createImage(buffer, 7609, 181);
         hudImages[12] = Image.createImage(buffer, 7790, 145);
         hudImages[13] = Image.createImage(buffer, 7935, 197);
         hudImages[14] = Image.createImage(buffer, 8132, 177);
         baos = null;
         is = null;
         buffer = null;
      } catch (Exception e) {
      }
      
      // The catch above swallows any loading exception, and slots not reached by then stay null.
      // The clip is set to the whole buffer here and again after each HUD number.
      backGraphics.setClip(0, 0, 176, 220);
 
      try {
         // Prefetching up front leaves paint() to call only start(); if creation fails the field
         // stays null.
         finalMusicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/st/final.mid"), "audio/midi");
         finalMusicPlayer.prefetch();
      } catch (Exception ex) {
      }
      
      try {
         bonusMusicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/st/bonus.mid"), "audio/midi");
         bonusMusicPlayer.prefetch();
      } catch (Exception ex) {
      }
      
      System.gc();
      random = new Random();
      
      introActive = false;
      // The last argument of each runner matches the case values 1 to 4 that paint() uses for
      // hitRunnerSlot to choose which runner to knock out.
      farRightRunner = new Runner(this, true, 190, 80, 2, 1);
      farLeftRunner = new Runner(this, false, -36, 80, 6, 2);
      nearRightRunner = new Runner(this, true, 230, 80, 2, 3);
      nearLeftRunner = new Runner(this, false, -76, 80, 6, 4);
      System.gc();

      // Must follow runner creation because resetGame() resets each runner; it also sets
      // introActive and running to true before the thread starts.
      resetGame();
      startGameThread();
      System.gc();
   }
   
   /**
    * Ends the game: closes both players, drops every image, runner and text reference, decides
    * whether the score is a new high score and passes the final counters to the midlet. paint()
    * calls it only from its end-of-game branch after the game thread has been joined, and nothing
    * in this class loads the resources again.
    */
   private void releaseResources() {
      try {
         finalMusicPlayer.close();
      } catch (Exception ex) {
      }
      try {
         bonusMusicPlayer.close();
      } catch (Exception ex) {
      }
      scoreText = null;
      energyText = null;
      digitChars = null;
 
      hudImages[14] = null;
      hudImages[13] = null;
      hudImages[12] = null;
      hudImages[11] = null;
      hudImages[10] = null;
      hudImages[9] = null;
      hudImages[8] = null;
      hudImages[7] = null;
      hudImages[6] = null;
      hudImages[5] = null;
      hudImages[4] = null;
      hudImages[3] = null;
      hudImages[2] = null;
      hudImages[1] = null;
      hudImages[0] = null;
      bushImages[1] = null;
      bushImages[0] = null;
      effectImages[4] = null;
      effectImages[3] = null;
      effectImages[2] = null;
      effectImages[1] = null;
      effectImages[0] = null;
      flyerImages[5] = null;
      flyerImages[4] = null;
      flyerImages[3] = null;
      flyerImages[2] = null;
      flyerImages[1] = null;
      flyerImages[0] = null;
      runnerImages[13] = null;
      runnerImages[12] = null;
      runnerImages[11] = null;
      runnerImages[10] = null;
      runnerImages[9] = null;
      runnerImages[8] = null;
      runnerImages[7] = null;
      runnerImages[6] = null;
      runnerImages[5] = null;
      runnerImages[4] = null;
      runnerImages[3] = null;
      runnerImages[2] = null;
      runnerImages[1] = null;
      runnerImages[0] = null;
      playerImages[10] = null;
      playerImages[9] = null;
      playerImages[8] = null;
      playerImages[7] = null;
      playerImages[6] = null;
      playerImages[5] = null;
      playerImages[4] = null;
      playerImages[3] = null;
      playerImages[2] = null;
      playerImages[1] = null;
      playerImages[0] = null;
      groundImages[2] = null;
      groundImages[1] = null;
      groundImages[0] = null;
      flowerImages[2] = null;
      flowerImages[1] = null;
      flowerImages[0] = null;
      signImages[2] = null;
      signImages[1] = null;
      signImages[0] = null;
      backdropImages[4] = null;
      backdropImages[3] = null;
      backdropImages[2] = null;
      backdropImages[1] = null;
      backdropImages[0] = null;
      backdropImages = null;
      signImages = null;
      flowerImages = null;
      playerImages = null;
      runnerImages = null;
      bushImages = null;
      flyerImages = null;
      effectImages = null;
      groundImages = null;      
      hudImages = null;
      random = null;
      farRightRunner = null;
      farLeftRunner = null;
      nearRightRunner = null; 
      nearLeftRunner = null; 
      System.gc();
      // newHighScore may already be true here, because reaching the ending sets it whatever the
      // score.
      if (score > highScore) {
         newHighScore = true;
      }
      midlet.showGameScreen(false, false, newHighScore, score, runnerHits,
              flowersCollected, flyerHits, bonusCollected);
   }

   /**
    * Called when the canvas leaves the screen. In normal play it pauses at once and stops the loop
    * by clearing running. During the intro, or while dead before the restart prompt, it only sets
    * pauseOnShow, which paint() turns into a pause when the intro ends. During the ending it stops
    * the final music, and showNotify does not restart it.
    */
   public void hideNotify() {
      if ((!gameOver) & (!introActive) & (!playerDead) & (!endingSequence) & (!gameOverShown)) {
         paused = true;
         running = false;
      } else if (introActive | (playerDead & (!gameOverShown))) {
         pauseOnShow = true;
      }
      
      if (endingSequence) {
         if (musicEnabled) {
            try {
               finalMusicPlayer.stop();
            } catch (Exception ex) {
            }
         }
      }
   }

    /**
     * Turns a key press into flags for paint() and changes no timers itself. keyHeld makes it
     * handle one key at a time: another press is ignored until keyReleased clears keyHeld, which
     * happens only while canAct is true and the game is not over, or until resetGame clears it.
     * The menu and pause keys at the end are checked outside that guard, so they work while
     * another key is held.
     */
    public void keyPressed(int keyCode) {
        if (!keyHeld) {
            keyHeld = true;
            gameAction = getGameAction(keyCode);

            // Action keys need canAct, which paint() sets when the intro ends and which a hit or
            // the ending clears, and they are also blocked during the intro and while dead.
            if (canAct & (!gameOver)) {
                if ((!introActive)
                        & (!this.playerDead)) {
                    // Only queues a jump; paint() starts it on the next slow tick and runs the arc
                    // through attackFrame.
                    if ((gameAction == UP)
                            | (keyCode == '2')) {
                        actionQueued = true;
                    }

                    // DOWN or 8 sets pose 9 or 10 at y 93 by facing; after transitionTicks runs
                    // down from 2 in paint(), the pose becomes 6 or 7 at y 103 with x 76. The
                    // pressed flag stays set until release, and while set the dust and sign
                    // collisions are skipped.
                    if ((gameAction == DOWN)
                            | (keyCode == '8')) {
                        if (facingLeft) {
                            playerPose = 9;
                            playerY = 93;
                            pressedLeftLane = true;
                            transitionTicks = 2;
                        } else {
                            playerPose = 10;
                            playerY = 93;
                            pressedRightLane = true;
                            transitionTicks = 2;
                        }
                        // Walking and jumping stay off until paint() stands the player again after
                        // release.
                        inputEnabled = false;
                        stepRequested = false;
                    }

                    // 7 and 9 act like DOWN but first turn the player left or right.
                    if (keyCode == '7') {
                        facingLeft = true;
                        playerPose = 9;
                        playerY = 93;
                        pressedLeftLane = true;
                        transitionTicks = 2;
                        inputEnabled = false;
                        stepRequested = false;
                    }

                    if (keyCode == '9') {
                        facingLeft = false;
                        playerPose = 10;
                        playerY = 93;
                        pressedRightLane = true;
                        transitionTicks = 2;
                        inputEnabled = false;
                        stepRequested = false;
                    }

                    if ((gameAction == FIRE)
                            | (keyCode == '5')) {
                        // FIRE needs input enabled and no jump running. With a sweep ready it
                        // throws one from the player's side; otherwise it queues a jump, as UP
                        // does.
                        if (inputEnabled & (!attacking)) {

                            // throw the sweep if one is available, otherwise jump
                            if (sweepReady) {

                                sweepLeft = facingLeft;

                                if (facingLeft) {
                                    // The sweep starts at x 72 facing left or 104 facing right and
                                    // moves 3 pixels per frame away from the player until it
                                    // passes x -20 or 180; sweepLeft is fixed here, so turning
                                    // later does not change its direction.
                                    sweepX = 72;
                                    playerPose = 0;
                                    playerY = baseY;
                                } else {
                                    sweepX = 104;
                                    playerPose = 3;
                                    playerY = baseY;
                                }

                                // Clearing sweepReady means only one sweep can be thrown. The
                                // flyer collision in paint() sets it back to true.
                                this.sweepReady = false;
                                this.sweepActive = true;
                            } else {
                                if (!actionQueued) {
                                    actionQueued = true;
                                }
                            }
                        }
                    }

                }
            }

            // Direction keys do not need canAct, but are ignored once dead, over or in the ending.
            // The LEFT branch sets facing and walk flags even during the intro, where paint()
            // ignores them, and only its pose change waits for the intro; the RIGHT branch is
            // skipped entirely during the intro.
            if ((!gameOver) && (!playerDead)
                    && (!endingSequence)) {

                // 1 and 3 turn left or right and queue a jump in that direction, but only when no
                // jump is running.
                if ((keyCode == '1')
                        && (!introActive)) {
                    if (!attacking) {
                        facingLeft = true;
                        chooseLeft = true;
                        chooseRight = false;
                        actionQueued = true;
                    }
                }

                if ((gameAction == LEFT)
                        | (keyCode == '4')) {
                    if (!introActive) {
                        playerPose = 2;
                        playerY = baseY;
                        inputEnabled = true;
                    }
                    stepCounter = 0;
                    this.keyHeld = true;
                    this.facingLeft = true;
                    this.walkLeftRequested = true;
                    // Pressing toward a side sets speed 3 on both runners of that side.
                    this.farLeftRunner.speed = 3;
                    this.nearLeftRunner.speed = 3;
                    this.chooseLeft = true;
                    this.chooseRight = false;
                }

                if (keyCode == '3') {
                    if (!introActive) {
                        if (!attacking) {
                            facingLeft = false;
                            chooseLeft = false;
                            chooseRight = true;
                            actionQueued = true;
                        }
                    }
                }

                if ((gameAction == RIGHT)
                        | (keyCode == '6')) {
                    if (!introActive) {
                        playerPose = 5;
                        stepCounter = 0;
                        playerY = baseY;
                        inputEnabled = true;
                        this.keyHeld = true;
                        this.facingLeft = false;
                        this.walkRightRequested = true;
                        this.farRightRunner.speed = 3;
                        this.nearRightRunner.speed = 3;
                        this.chooseLeft = false;
                        this.chooseRight = true;
                    }
                }
            }
        }

        // -7 and -6 are the soft-key codes on many handsets. 21/22 and '*'/'#' cover
        // other keypads. The menu is not opened while paused or during the end transition.
        if (((keyCode == -7)
                || (keyCode == 22)
                || (keyCode == KEY_POUND))
                && ((!paused)
                & (!transitioning))) {
            midlet.launch();
        }

        if (((keyCode == -6)
                || (keyCode == 21)
                || (keyCode == KEY_STAR))) {
            if (!transitioning) {
                if (!gameOver) {
                    // Pausing clears running so run() exits after its sleep, then asks for one
                    // repaint to draw the paused labels. Resuming must set running before
                    // startGameThread, or the new loop would end at once.
                    if (paused) {
                        paused = false;
                        pauseOnShow = false;
                        this.running = true;
                        startGameThread();
                    } else {
                        this.running = false;
                        paused = true;
                        repaint();
                    }
                }
            }

            // Once the restart prompt is up, this key restarts: restartRequested makes resetGame
            // also restore score, lives, energy and the per-game counters, and a new thread
            // starts.
            if (gameOverShown) {
                this.restartRequested = true;
                resetGame();
                this.running = true;
                startGameThread();
            }
        }
    }

    /**
     * Undoes what a press started, but only while canAct is true and the game is not over;
     * releases during the intro, after a hit or in the ending are ignored, and keyHeld then stays
     * set until resetGame.
     */
    public void keyReleased(int keyCode) {
        if (canAct & (!gameOver)) {

            gameAction = getGameAction(keyCode);
            walkLeftRequested = false;
            walkRightRequested = false;
            stepRequested = false;
 
            if (!playerDead) {
                // Releasing any key while a jump is queued ends it at once through resetPose,
                // dropping the player to baseY whatever attackFrame had reached.
                if (actionQueued) {
                    resetPose();
                }
            }
        
            // Releasing after a down or lane press sets pose 9 or 10 at y 93 with transitionTicks
            // 2 and clears the pressed flags; paint() then sees that pose with no pressed flag,
            // and after two frames stands the player at y 83 and enables input.
            if ((pressedLeftLane) | (pressedRightLane)) {
                inputEnabled = false;
                if (facingLeft) {
                    playerPose = 9;
                    playerY = 93;
                    pressedLeftLane = false;
                    transitionTicks = 2;
                } else {
                    playerPose = 10;
                    playerY = 93;
                    pressedRightLane = false;
                    transitionTicks = 2;
                }
            }
          
            // Releasing a direction or FIRE key returns to the standing pose for the current
            // facing and restarts the walk cycle at its first step.
            if ((gameAction == RIGHT)
                    | (keyCode == '6')
                    | (gameAction == LEFT)
                    | (keyCode == '4')
                    | (gameAction == FIRE)
                    | (keyCode == '5')) {
                if (facingLeft) {
                    playerPose = 2;
                    stepCounter = 0;
                    playerY = baseY;
                } else {
                    playerPose = 5;
                    stepCounter = 0;
                    playerY = baseY;
                }
            } 
        
            // Cleared last so the next press is handled.
            this.keyHeld = false; 
        }
    }

    /**
     * Records a hit: shows pose 8 at y 112, stops input and walking, faces right so the death
     * scroll uses the facing-right branch and the ground slides left, vibrates 250 ms if enabled,
     * and takes a life. stepRequested is set so the ground keeps moving until a segment reaches x
     * -200 and paint() ends the death. Several checks in paint() call it, and only the ground-gap
     * check skips the call when already dead.
     */
    public void onPlayerHit()
   {
      resetPose();
      playerPose = 8;
      playerY = 112;
      pressedLeftLane = false;
      pressedRightLane = false;
       
      playerDead = true;
      canAct = false;
      facingLeft = false;
      walkLeftRequested = false;
      walkRightRequested = false;
      stepRequested = true;
      
      if ((vibrationEnabled) & (playerDead)) {
         try {
            midlet.getDisplay().vibrate(250);
         } catch (Exception ex) {
         }
      }
      hitState = 1;
      
      // A life is taken first, and gameOver is set only by a hit at 0 lives: from 3, hits take
      // lives to 2, 1 and 0, and the fourth hit ends the game.
      if (lives > 0) {
         lives--;
      } else {
         gameOver = true;
      }
   }

    /**
     * Ends any jump and returns to the standing pose for the current facing at baseY, clearing the
     * queued action and the scroll request.
     */
    private void resetPose() {
        this.attackFrame = 0;

        if (this.facingLeft) {
            playerPose = 2;
        } else {
            playerPose = 5;
        }

        this.stepCounter = 0;
        this.playerY = this.baseY;
        this.actionQueued = false;
        this.stepRequested = false;

    }

    /**
     * Parks the flyer ready for the next spawn, with flyerX in -29..0 and flyerY in 50..64.
     */
    private void resetFlyer() {

        flyerFlapping = true;
        flyerActive = false;
        flyerX = Math.abs(random.nextInt() % 30) * -1;
        flyerY = Math.abs(random.nextInt() % 15) + 50;
    }

    /**
     * rustleX falls in -59..-30 and rustleY in 3..29, so the bush starts left of x 0 and drifts
     * right from there.
     */
    private void resetRustle() {

        rustleFrame = 0;
        rustleX = (Math.abs(random.nextInt() % 30) + 30) * -1;
        rustleY = Math.abs(random.nextInt() % 27) + 3;
    }
   
    /**
     * The loop only requests repaints; the game logic runs in paint() on the display thread. It
     * stops when running is cleared or a newer thread replaces gameThread, and any exception,
     * including an interrupt during sleep, ends it silently.
     */
    public void run() {
      try {
         while (this.running && Thread.currentThread() == gameThread) {
                repaint(); 
                Thread.sleep(frameDelay);
            }
      } catch (Exception ex) {
      }
   
   }
    
    /**
     * Does nothing, so after hideNotify the game stays paused until the pause key is pressed.
     */
    public void showNotify() {
    }

    /**
     * Prepares a new life, or a new game when restartRequested is set: puts the player at startX,
     * startY for the intro, clears the per-life flags, lays the ground segments at 0 and -200, and
     * resets the runners, bush and flyer. It runs from the constructor, after a death while lives
     * remain, and from the restart key.
     */
    private void resetGame() {
        playerPose = 2;
        stepCounter = 0;
        walkLeftRequested = false;
        walkRightRequested = false;
        attacking = false;
        inputEnabled = true;
        // The intro starts the player at y -41 with titleY at -124; both move down 4 per frame
        // until titleY reaches 0 after 31 frames, leaving the player at -41 + 124 = 83, which
        // becomes baseY.
        playerY = startY;
        playerX = startX;
        playerPose = startFrame;
        hitLineX = playerX + 12;
        walkLeftRequested = false;
        walkRightRequested = false;

        this.playerDead = false;
        this.pressedLeftLane = false;
        this.pressedRightLane = false;
        this.chooseLeft = false;
        this.chooseRight = false;
        this.flowerBonus = false;
        this.bonusCollected = false;
        this.dustLeftActive = false;
        this.dustRightActive = false;
        transitioning = false;
        this.gameOverShown = false;
        this.stageSpawnDone = false;
        this.facingLeft = true;
        this.scrollFrozen = false;
        this.introActive = true;
        this.stepRequested = false;

        this.sliderAForward = true;
        this.sliderBForward = false;

        this.wasCaught = false;
        this.spawnPaused = false;
        this.pendingHit = false;
        this.running = true;
        this.rustling = false;
        this.endingSequence = false;
        this.keyHeld = false;
        this.gameOver = false;
        this.sweepActive = false;
        this.sweepX = -20;
        this.sweepFrame = 2;
        frameTick = 0;
        timeLeft = 20;
        this.sliderAX = 0;
        this.sliderBX = -200;
        comboCount = 0;
        waitTicks = 0;
        hintTimer = 0;
        
        // Energy 10 is kept as a floor: a life lost at energy 7 resumes at 10, while one lost at
        // 15 goes back to 20 with energyCap, the spawn timer and difficulty reset too.
        if (energy <= 10) {
            energy = 10;
        } else {
            energy = 20;
            energyCap = 20;
            spawnTimer = 200;
            difficulty = 1;
        }

        deadFrames = 0;

        // A restart after game over also restores the per-game values, overriding the energy
        // choice above.
        if (restartRequested) {
            restartRequested = false;
            score = 0;
            lives = 3;
            energy = 20;
            energyCap = 20;
            spawnTimer = 200;
            difficulty = 1;
            this.flowerRounds = 0;
            this.flowersCollected = 0;
            this.flyerHits = 0;
            this.sweepReady = true;
        }
        this.slideX = -100;
        this.attackFrame = 0;

        this.farRightRunner.reset();
        this.farLeftRunner.reset();
        this.nearRightRunner.reset();
        this.nearLeftRunner.reset();
        resetRustle();
        resetFlyer();
    }

    /**
     * Starts a flower bonus: six flowers 36 pixels apart from sliderAX, each at a random y in
     * 30..59, all collectable, with flowerRounds raised and bonusTimer restarted. With sliderAX 0
     * they sit at x 0, 36, 72, 108, 144 and 180. The runners are reset at the same time.
     */
    private void spawnFlowers() {

        flower1Alive = true;
        flower2Alive = true;
        flower3Alive = true;
        flower4Alive = true;
        flower5Alive = true;
        flower6Alive = true;
        this.flowerRounds++;

        flower1Y = Math.abs(random.nextInt() % 30) + 30;
        flower1X = this.sliderAX;

        flower2Y = Math.abs(random.nextInt() % 30) + 30;
        flower2X = flower1X + 36;

        flower3Y = Math.abs(random.nextInt() % 30) + 30;
        flower3X = flower1X + 72;

        flower4Y = Math.abs(random.nextInt() % 30) + 30;
        flower4X = flower1X + 108;

        flower5Y = Math.abs(random.nextInt() % 30) + 30;
        flower5X = flower1X + 144;

        flower6Y = Math.abs(random.nextInt() % 30) + 30;
        flower6X = flower1X + 180;

        bonusTimer = 0;
        this.flowerBonus = true;
        this.farRightRunner.reset();
        this.farLeftRunner.reset();
        this.nearRightRunner.reset();
        this.nearLeftRunner.reset();
    }

    /**
     * One game frame. Unless transitioning, it advances the intro or else the slow-tick block,
     * ground scroll, death, moving objects, spawn switch and collisions, then redraws the whole
     * back buffer back to front and copies it to the screen. Many checks compare positions and
     * counters with ==, so step sizes and start values must keep landing on those exact values.
     */
    public void paint(Graphics g) {
        
        // Set only when this call saw transitioning on entry and stopped the thread, so the
        // end-of-game branch runs from a frame that updated and drew nothing new.
        boolean threadStopped = false;

        // Clearing running and joining makes sure run() has exited before the end of game is
        // handled; an exception from join is ignored.
        if (transitioning) {
            threadStopped = true;
            this.running = false;
            try {
                gameThread.join();
            } catch (Exception ex) {
            }
        } else {

            // The player and title move down together, see resetGame for the 31-frame count. When
            // the intro ends, the current y becomes baseY, input and the intro timer start, and a
            // pause requested while hidden takes effect.
            if (introActive) {
                this.playerY += 4;
                this.titleY += 4;
                if (this.titleY == 0) {
                    this.titleY = -124;
                    this.introActive = false;
                    playerPose = 2;
                    this.stepCounter = 0;
                    this.baseY = this.playerY;
                    this.canAct = true;
                    timerActive = true;

                    if (pauseOnShow) {
                        paused = true;
                        this.running = false;
                    }
                }
            } else {

                // animation and timers advance every second frame
                if (frameTick == 0) {

                    // Walking and jumping advance only while input is enabled, so a down or lane
                    // pose blocks them.
                    if (inputEnabled & (!introActive)) {
                        if (this.walkLeftRequested) {
                            // Walking left cycles the poses 2, 0, 2, 1. stepCounter tells apart
                            // the two visits to pose 2.
                            if ((playerPose == 2) & (stepCounter == 0)) {
                                playerPose = 0;
                                stepCounter++;
                            } else if ((playerPose == 0) & (stepCounter == 1)) {
                                playerPose = 2;
                                stepCounter++;
                            } else if ((playerPose == 2) & (stepCounter == 2)) {
                                playerPose = 1;
                                stepCounter++;
                            } else if ((playerPose == 1) & (stepCounter == 3)) {
                                playerPose = 2;
                                stepCounter = 0;
                            }

                            this.stepRequested = true;
                        }

                        if (this.walkRightRequested) {
                            // Walking right cycles the poses 5, 3, 5, 4 in the same way.
                            if ((playerPose == 5) & (stepCounter == 0)) {
                                playerPose = 3;
                                stepCounter++;
                            } else if ((playerPose == 3) & (stepCounter == 1)) {
                                playerPose = 5;
                                stepCounter++;
                            } else if ((playerPose == 5) & (stepCounter == 2)) {
                                playerPose = 4;
                                stepCounter++;
                            } else if ((playerPose == 4) & (stepCounter == 3)) {
                                playerPose = 5;
                                stepCounter = 0;
                            }

                            this.stepRequested = true;
                        }

                        // A queued jump runs on slow ticks: the first tick lifts the player to
                        // baseY - 8, then attackFrame adds -3, -2, +1, +2, +3 and +4. Traced, y
                        // goes to baseY - 11, -13, -12, -10, -7 and -3, and the seventh tick calls
                        // resetPose, so the jump lasts 14 frames with its peak 13 pixels up.
                        if (this.actionQueued) {

                            if (facingLeft) {
                                if (!attacking) {
                                    playerPose = 0;
                                    playerY = this.baseY - 8;
                                    attacking = true;
                                    stepRequested = true;
                                }
                            } else {
                                if (!attacking) {
                                    playerPose = 3;
                                    playerY = this.baseY - 8;
                                    attacking = true;
                                    stepRequested = true;
                                }
                            }

                            this.stepRequested = true;

                            attackFrame++;
                            switch (attackFrame) {
                                case 1:
                                    playerY -= 3;
                                    break;
                                case 2:
                                    playerY -= 2;
                                    break;
                                case 3:
                                    playerY += 1;
                                    break;
                                case 4:
                                    playerY += 2;
                                    break;
                                case 5:
                                    playerY += 3;
                                    break;
                                case 6:
                                    playerY += 4;
                                    break;
                                case 7:
                                    resetPose();
                                    break;
                            }
                        }

                        // During the ending the pose steps 2, 0, 5, 3, 2 on each slow tick, rising
                        // 8 pixels on poses 0 and 3. transitionTicks counts the ticks; at 25 the
                        // player stands and transitioning is set, so the next paint() stops the
                        // thread.
                        if (endingSequence) {

                            switch (playerPose) {
                                case 0:
                                    playerPose = 5;
                                    playerY = this.baseY;
                                    break;
                                case 2:
                                    playerPose = 0;
                                    playerY -= 8;
                                    break;
                                case 3:
                                    playerPose = 2;
                                    playerY = this.baseY;
                                    break;
                                case 5:
                                    playerPose = 3;
                                    playerY -= 8;
                                    break;
                            }

                            transitionTicks++;
                            if (transitionTicks == 25) {
                                playerPose = 2;
                                playerY = this.baseY;
                                transitioning = true;
                            }
                        }
                    }

                    // The frame toggles between 0 and 1, the two slots of bushImages.
                    if (this.rustling) {
                        if (rustleFrame == 0) {
                            rustleFrame = 1;
                        } else {
                            rustleFrame = 0;
                        }
                    }

                    // The sweep frame cycles through flyerImages slots 2 to 5, one per slow tick.
                    if (this.sweepActive) {
                        switch (sweepFrame) {
                            case 2:
                                sweepFrame = 3;
                                break;
                            case 3:
                                sweepFrame = 4;
                                break;
                            case 4:
                                sweepFrame = 5;
                                break;
                            case 5:
                                sweepFrame = 2;
                                break;
                        }
                    }

                    // A flower bonus lasts at most 70 slow ticks, 140 frames; on timeout it ends
                    // and the bonus music starts, as when all six flowers are taken.
                    if (flowerBonus) {

                        switch (flowerFrame) {
                            case 0:
                                flowerFrame = 1;
                                break;
                            case 1:
                                flowerFrame = 2;
                                break;
                            case 2:
                                flowerFrame = 0;
                                break;
                        }

                        bonusTimer++;
                        if (bonusTimer == 70) {
                            flowerBonus = false;
                            bonusTimer = 0;
                            if (musicEnabled) {
                                try {
                                    bonusMusicPlayer.start();
                                } catch (Exception ex) {
                                }
                            }
                        }
                    }

                    // spawnTimer counts slow ticks: from 200 it reaches 0 after 400 frames. Then,
                    // unless a flower bonus is on, spawnPaused starts the sign slide, and the
                    // timer reloads to 80 ticks at difficulty 1 or 2 or 50 at difficulty 3.
                    spawnTimer--;

                    if (spawnTimer == 0) {
                        if (!flowerBonus) {
                            spawnPaused = true;
                        }

                        switch (difficulty) {
                            case 1:
                                spawnTimer = 80;
                                break;
                            case 2:
                                spawnTimer = 80;
                                break;
                            case 3:
                                spawnTimer = 50;
                                break;

                        }
                    }

                    // After game over, timeLeft drops by 1 per slow tick; from 20 it goes below 0
                    // after 21 ticks, 42 frames, and transitioning is set unless a restart is
                    // pending.
                    if (gameOver) {
                        timeLeft--;
                        if ((timeLeft < 0) & (!transitioning) & (!restartRequested)) {
                            transitioning = true;
                        }
                    } else {

                        // The intro timer drops by 2 per slow tick and from 20 passes 0 after 11
                        // ticks, 22 frames, setting timeOutReached, which resetGame does not
                        // clear; the hint drawn with hudImages[7] needs the timer running and
                        // timeOutReached false.
                        if (timerActive) {
                            timeLeft -= 2;
                            if (timeLeft < 0) {
                                timerActive = false;
                                timeOutReached = true;
                                timeLeft = 20;
                            }
                        }

                    }

                    // blinkPhase flips every slow tick, so each blinking hint is shown for two
                    // frames and hidden for two.
                    if (!blinkPhase) {
                        blinkPhase = true;
                    } else {
                        blinkPhase = false;
                    }

                    if (aiWaiting) {
                        waitTicks++;
                    }

                    frameTick = 2;
                }

                frameTick--;

                // the two ground segments scroll with the player
                if (stepRequested) {
                    // Facing left, segments move right. When one reaches x 0 the other is
                    // relaunched at -200, 200 pixels behind, and a segment reaching 176 is parked
                    // at -200 with its flag cleared. At energy 0, A reaching 0 no longer launches
                    // B behind it.
                    if (facingLeft) {

                        if ((this.sliderAX == 0) && (this.energy > 0)) {
                            this.sliderBX = -200;
                            this.sliderBForward = true;
                        }

                        if (this.sliderBX == 0) {
                            this.sliderAX = -200;
                            this.sliderAForward = true;
                        }

                        if (this.sliderAX == 176) {
                            this.sliderAX = -200;
                            this.sliderAForward = false;
                        }

                        if (this.sliderBX == 176) {
                            this.sliderBX = -200;
                            this.sliderBForward = false;
                        }

                        if (this.sliderAForward) {
                            this.sliderAX += this.slideStep;
                        }

                        if (this.sliderBForward) {
                            this.sliderBX += this.slideStep;
                        }

                        // Each segment passing x = 94 while facing left counts one unit of
                        // progress. Energy drops by 1 and the score rises by the number of lives
                        // left. At 3 lives, 20 crossings add 60.
                        if (((this.sliderAX == 94) | (this.sliderBX == 94)) & (this.energy > 0)) {
                            if (energyCap >= this.energy) {
                                energyCap = this.energy;
                                comboCount = 0;
                            }

                            this.energy--;
                            this.score += this.lives;
                        }
                    } else {

                        // Facing right mirrors this: segments move left, A reaching -24 relaunches
                        // B at 176 only while energy is below 20, and a segment reaching -200 is
                        // parked at 176. Each crossing of 94 gives back one energy and one point
                        // while alive.
                        if ((sliderAX == -24) & (this.energy < 20)) {
                            sliderBX = 176;
                            sliderBForward = true;
                        }

                        if (sliderBX == -24) {
                            sliderAX = 176;
                            sliderAForward = true;
                        }

                        if (sliderAX == -200) {
                            sliderAX = 176;
                            sliderAForward = false;
                        }

                        if (sliderBX == -200) {
                            sliderBX = 176;
                            sliderBForward = false;
                        }

                        if (sliderAForward) {
                            sliderAX -= slideStep;
                        }

                        if (sliderBForward) {
                            sliderBX -= slideStep;
                        }

                        if (((this.sliderAX == 94) | (this.sliderBX == 94)) & (this.energy < 21) & (!playerDead)) {
                            this.score++;
                            this.energy++;
                        }
                    }

                    // A segment that arrives at -200 after its move is counted once; the reset to
                    // 176 happens at the start of the next stepped frame.
                    if (playerDead) {
                        if (wasCaught & (sliderAX < 0)) {
                            this.wasCaught = false;
                        }

                        if (((sliderAX == -200) || (sliderBX == -200)) && (!wasCaught)) {
                            deadFrames++;
                        }
                    }
                }

                if (this.sweepActive) {
                    if (this.sweepLeft) {
                        this.sweepX -= 3;
                        if (this.sweepX < -20) {
                            this.sweepActive = false;
                        }
                    } else {
                        this.sweepX += 3;

                        if (this.sweepX > 180) {
                            this.sweepActive = false;
                        }
                    }
                }

                // Dust hits the player when its x is strictly between playerX and hitLineX, unless
                // a down or lane press is held. With playerX 76 and hitLineX 88 the window is
                // 77..87, eleven values wide, so a 4-pixel step cannot jump over it.
                if (this.dustLeftActive) {
                    this.dustX -= 4;
                    if (this.dustX < -20) {
                        this.dustLeftActive = false;
                    }

                    if ((this.dustX > this.playerX) & (this.dustX < hitLineX) & ((!pressedRightLane) & (!pressedLeftLane))) {
                        this.dustLeftActive = false;
                        onPlayerHit();
                    }
                }

                if (this.dustRightActive) {
                    this.dustX += 4;
                    if (this.dustX > 176) {
                        this.dustRightActive = false;
                    }

                    if ((this.dustX > this.playerX) & (this.dustX < hitLineX) & ((!pressedRightLane) & (!pressedLeftLane))) {
                        this.dustRightActive = false;
                        onPlayerHit();
                    }
                }

                // The spawn switch runs on every frame while alive, not only on slow ticks, so
                // each random test is retried every frame until it succeeds or a runner becomes
                // active. Case 0 ignores spawnPaused and case 17 clears flowerBonus even when it
                // is set; every other case does nothing while the sign slide is on. Energy values
                // with no case, such as 21, spawn nothing.
                if (!playerDead) {

                    switch (energy) {
                        case 0:
                            aiWaiting = true;

                            // The far-right runner comes, set to jump, once waitTicks reaches 10;
                            // from 0 that takes ten slow ticks of waiting.
                            if ((firstRunnerPending) & (waitTicks == 10)) {
                                firstRunnerPending = false;
                                farRightActive = true;
                                this.farRightRunner.active = true;
                                this.farRightRunner.wantsJump = true;
                                aiWaiting = false;
                            }

                            break;
                        // Rustles the bush and, with no runner active, picks on a coin flip the
                        // near-right runner, which then jumps on a second coin flip, or the
                        // far-left runner if the near-right one is not set to jump.
                        case 1:
                            if (!spawnPaused) {
                                rustling = true;
                                int r = Math.abs(random.nextInt() % 2);
                                if (!farRightActive & !farLeftActive
                                        & !nearRightActive & !nearLeftActive) {

                                    if (r == 1) {
                                        if (!nearRightActive) {
                                            nearRightActive = true;
                                            nearRightRunner.active = true;
                                            if (!nearRightRunner.wantsJump) {
                                                if (Math.abs(random.nextInt() % 2) == 1) {
                                                    nearRightRunner.wantsJump = true;
                                                }
                                            }
                                        }
                                    } else {
                                        if (!nearRightActive
                                                & !nearRightRunner.wantsJump) {
                                            farLeftActive = true;
                                            farLeftRunner.active = true;
                                        }
                                    }
                                }
                            }
                            break;
                        case 2:
                            // Cases 2, 10 and 16 clear stageSpawnDone so a later flyer case can
                            // spawn again, start a flower bonus at their flowerRounds value, and
                            // spawn far runners only once that bonus is over.
                            if (!spawnPaused) {
                                this.stageSpawnDone = false;
                                if (flowerRounds == 2) {
                                    spawnFlowers();
                                }

                                if ((flowerRounds > 2) & (!flowerBonus)) {
                                    if (!farRightActive & !farLeftActive
                                            & !nearRightActive & !nearLeftActive
                                            & !flowerBonus) {
                                        int r = Math.abs(random.nextInt() % 2);
                                        if (r == 1) {
                                            farRightActive = true;
                                            farRightRunner.active = true;
                                            if ((!this.dustRightActive) | (!this.dustLeftActive)) {
                                                farRightRunner.wantsJump = true;
                                            }
                                        } else if (!farRightRunner.wantsJump) {
                                            farLeftActive = true;
                                            farLeftRunner.active = true;
                                        }
                                    }
                                }
                            }
                            break;
                        case 3:
                            if (!spawnPaused) {
                                aiWaiting = true;
                                // Cases 3, 6, 9, 12, 15 and 18 share this flyer step: the flyer
                                // appears when waitTicks hits 10, but only once the sweep has been
                                // thrown and only once until a case clearing stageSpawnDone runs.
                                // The runner choice that follows differs a little by case.
                                if ((!stageSpawnDone) & (!sweepReady) & (waitTicks == 10)) {
                                    this.flyerActive = true;
                                    aiWaiting = false;
                                    this.stageSpawnDone = true;
                                    waitTicks = 0;
                                }

                                if (!farRightActive & !farLeftActive
                                        & !nearRightActive & !nearLeftActive
                                        & !flyerActive) {
                                    int r = Math.abs(random.nextInt() % 2);

                                    if (r == 1) {
                                        nearRightActive = true;
                                        nearRightRunner.active = true;
                                        if (Math.abs(random.nextInt() % 2) == 1) {
                                            nearRightRunner.wantsJump = true;
                                        }
                                    } else {
                                        if (!nearRightRunner.wantsJump) {
                                            nearLeftActive = true;
                                            nearLeftRunner.active = true;
                                        }
                                    }
                                }
                            }

                            break;
                        // On every frame outside the sign slide this makes the near-right runner
                        // active and ends any flower bonus.
                        case 4:
                            if (!spawnPaused) {
                                this.rustling = true;
                                this.flowerBonus = false;
                                nearRightActive = true;
                                nearRightRunner.active = true;
                                if (Math.abs(random.nextInt() % 2) == 1) {
                                    nearRightRunner.wantsJump = true;
                                }
                            }
                            break;
                            
                        case 5: 
                            if (!spawnPaused) {
                                if (!farRightActive & !farLeftActive & !nearRightActive & !nearLeftActive) {
                                 
                                    if ((Math.abs(random.nextInt() % 2) == 1) & (!nearLeftActive)) {
                                        this.farRightActive = true;
                                        this.farRightRunner.active = true;
                                        if (Math.abs(random.nextInt() % 2) == 1) {
                                            this.farRightRunner.wantsJump = true;
                                        }
                                    } else {
                                        if (!farRightRunner.wantsJump) {
                                            farLeftActive = true;
                                            farLeftRunner.active = true;
                                        }
                                    }
                                }
                            }
                            break;      
                            
                        case 6:
                            if (!spawnPaused) {
                                aiWaiting = true;
                                if ((!stageSpawnDone) & (!sweepReady) & (waitTicks == 10)) {
                                    this.flyerActive = true;
                                    aiWaiting = false;
                                    this.stageSpawnDone = true;
                                    waitTicks = 0;
                                }

                                if (!farRightActive & !farLeftActive
                                        & !nearRightActive & !nearLeftActive
                                        & !flyerActive) {
                                    int r = Math.abs(random.nextInt() % 2);

                                    if (r == 1) {
                                        nearRightActive = true;
                                        nearRightRunner.active = true;
                                        if (Math.abs(random.nextInt() % 2) == 1) {
                                            nearRightRunner.wantsJump = true;
                                        }
                                    } else {
                                        if (!nearRightRunner.wantsJump) {
                                            nearLeftActive = true;
                                            nearLeftRunner.active = true;
                                        }
                                    }
                                }
                            }

                            break;
                        case 7:
                            if (!spawnPaused) {
                                int r = Math.abs(random.nextInt() % 2);
                                if (r == 1) {
                                    if (!farRightActive & !farLeftActive
                                            & !nearRightActive & !nearLeftActive) {
                                        farRightActive = true;
                                        farRightRunner.active = true;
                                        if (Math.abs(random.nextInt() % 2) == 1) {
                                            farRightRunner.wantsJump = true;
                                        }
                                    } else {

                                        if (!farRightActive) {
                                            if (!nearRightRunner.wantsJump) {
                                                nearRightActive = true;
                                                nearRightRunner.active = true;
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        case 8:
                            if (!spawnPaused) {
                                this.rustling = true;
                                int r = Math.abs(random.nextInt() % 2);
                                if (r == 1) {
                                    if (!farRightActive & !farLeftActive
                                            & !nearRightActive & !nearLeftActive) {
                                        farRightActive = true;
                                        farRightRunner.active = true;
                                        if (Math.abs(random.nextInt() % 2) == 1) {
                                            farRightRunner.wantsJump = true;
                                        }
                                    } else {
                                        if (!farRightRunner.wantsJump) {
                                            nearLeftActive = true;
                                            nearLeftRunner.active = true;
                                        }
                                    }
                                }
                            }

                            break;
                        case 9:

                            if (!spawnPaused) {
                                aiWaiting = true;
                                if ((!stageSpawnDone) & (!sweepReady) & (waitTicks == 10)) {
                                    this.flyerActive = true;
                                    aiWaiting = false;
                                    this.stageSpawnDone = true;
                                    waitTicks = 0;
                                }

                                if (!farRightActive & !farLeftActive
                                        & !nearRightActive & !nearLeftActive
                                        & !flyerActive) {

                                    int r = Math.abs(random.nextInt() % 2);

                                    if (r == 1) {
                                        nearRightActive = true;
                                        nearRightRunner.active = true;
                                        if (Math.abs(random.nextInt() % 2) == 1) {
                                            nearRightRunner.wantsJump = true;
                                        }
                                    } else {
                                        if (!nearRightRunner.wantsJump) {
                                            nearLeftActive = true;
                                            nearLeftRunner.active = true;
                                        }
                                    }
                                }
                            }
                            break;
                        case 10:

                            if (!spawnPaused) {
                                // Energy 10 raises difficulty to 3, cutting the spawn timer reload
                                // to 50 ticks; case 14 sets 2, so walking back up from 10 to 14
                                // lowers it again.
                                difficulty = 3;
                                this.stageSpawnDone = false;
                                if (flowerRounds == 1) {
                                    spawnFlowers();
                                }

                                if ((flowerRounds > 1) & (!flowerBonus)) {
                                    if (!farRightActive & !farLeftActive & !flowerBonus) {
                                        int r = Math.abs(random.nextInt() % 2);

                                        if (r == 1) {
                                            farRightActive = true;
                                            farRightRunner.active = true;
                                            farRightRunner.wantsJump = true;
                                        } else {
                                            if (!farRightRunner.wantsJump) {
                                                farLeftActive = true;
                                                farLeftRunner.active = true;
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        case 11:

                            if (!spawnPaused) {
                                this.rustling = true;
                                this.stageSpawnDone = false;
                                this.farLeftActive = true;
                                this.farLeftRunner.active = true;
                                this.flowerBonus = false;
                            }
                            break;
                        case 12:
                            if (!spawnPaused) {
                                aiWaiting = true;
                                if ((!stageSpawnDone) & (!sweepReady) & (waitTicks == 10)) {
                                    this.flyerActive = true;
                                    aiWaiting = false;
                                    this.stageSpawnDone = true;
                                    waitTicks = 0;
                                }

                                if (!nearRightActive & !nearLeftActive
                                        & !flyerActive) {

                                    int r = Math.abs(random.nextInt() % 2);
                                    if (r == 1) {
                                        nearRightActive = true;
                                        nearRightRunner.active = true;
                                    } else {
                                        nearLeftActive = true;
                                        nearLeftRunner.active = true;
                                    }
                                }
                            }
                            break;
                        case 13:
                            if (!spawnPaused) {
                                if (!nearRightActive & !nearLeftActive) {

                                    int r = Math.abs(random.nextInt() % 2);
                                    if (r == 1) {
                                        nearRightActive = true;
                                        nearRightRunner.active = true;
                                    } else {
                                        nearLeftActive = true;
                                        nearLeftRunner.active = true;
                                    }
                                }
                            }
                            break;
                        case 14:

                            if (!spawnPaused) {
                                this.rustling = true;
                                this.flowerBonus = false;
                                difficulty = 2;

                                if (!nearRightActive & !nearLeftActive) {

                                    // abs(nextInt() % 3) gives 0, 1 or 2, and 0 spawns nothing
                                    // this frame, so each side has about one chance in three per
                                    // frame.
                                    int r = Math.abs(random.nextInt() % 3);
                                    if (r == 1) {
                                        nearRightActive = true;
                                        nearRightRunner.active = true;
                                    } else if (r == 2) {
                                        nearLeftActive = true;
                                        nearLeftRunner.active = true;
                                    }
                                }
                            }
                            break;

                        case 15:
                            if (!spawnPaused) {
                                aiWaiting = true;
                                if ((!stageSpawnDone) & (!sweepReady) & (waitTicks == 10)) {
                                    this.flyerActive = true;
                                    aiWaiting = false;
                                    this.stageSpawnDone = true;
                                    waitTicks = 0;

                                } else {
                                    if (!nearRightActive & !nearLeftActive & !flyerActive) {

                                        int r = Math.abs(random.nextInt() % 3);

                                        if (r == 1) {
                                            nearRightActive = true;
                                            nearRightRunner.active = true;
                                        } else if (r == 2) {
                                            nearLeftActive = true;
                                            nearLeftRunner.active = true;
                                        }
                                    }
                                }
                            }
                            break;
                        case 16:
                            if (!spawnPaused) {
                                this.stageSpawnDone = false;
                                if (flowerRounds == 0) {
                                    spawnFlowers();
                                }

                                if ((flowerRounds > 0) & (!flowerBonus)) {
                                    if (!farRightActive & !farLeftActive & !flowerBonus) {
                                        int r = Math.abs(random.nextInt() % 2);

                                        if (r == 1) {
                                            farRightActive = true;
                                            farRightRunner.active = true;
                                        } else {
                                            farLeftActive = true;
                                            farLeftRunner.active = true;
                                        }
                                    }
                                }
                            }
                            break;
                        case 17:
                            if (!spawnPaused) {

                                if (!nearRightActive & !nearLeftActive) {

                                    int r = Math.abs(random.nextInt() % 3);
                                    if (r == 1) {
                                        nearRightActive = true;
                                        nearRightRunner.active = true;
                                    } else if (r == 2) {
                                        nearLeftActive = true;
                                        nearLeftRunner.active = true;
                                    }
                                }
                            }
                            this.flowerBonus = false;
                            break;
                        case 18:
                            if (!spawnPaused) {
                                aiWaiting = true;
                                if ((!stageSpawnDone) & (!sweepReady) & (waitTicks == 10)) {
                                    this.flyerActive = true;
                                    aiWaiting = false;
                                    this.stageSpawnDone = true;
                                    waitTicks = 0;
                                }

                                if (!nearRightActive & !nearLeftActive & !flyerActive) {

                                    int r = Math.abs(random.nextInt() % 3);
                                    if (r == 1) {
                                        nearRightActive = true;
                                        nearRightRunner.active = true;
                                    } else if (r == 2) {
                                        nearLeftActive = true;
                                        nearLeftRunner.active = true;
                                    }
                                }
                            }

                            break;
                        case 19:
                            if (!spawnPaused) {
                                if (!nearRightActive) {
                                    if (Math.abs(random.nextInt() % 2) == 1) {
                                        nearRightActive = true;
                                        nearRightRunner.active = true;
                                    }
                                }
                            }
                            break;
                        case 20:
                            if (!spawnPaused) {
                                rustling = true;
                                if (!nearLeftActive) {
                                    // Only about one frame in ten passes this test, so the
                                    // near-left runner comes after a random delay.
                                    if (Math.abs(random.nextInt() % 10) == 1) {
                                        nearLeftActive = true;
                                        nearLeftRunner.active = true;
                                    }
                                }
                            }
                            break;
                    }

                    if (waitTicks > 10) {
                        waitTicks = 0;
                    }

                }
            }

            // Clouds and the sign slide move only while scrolling is not frozen; a death and the
            // ending freeze it, and resetGame unfreezes it.
            if (!scrollFrozen) {

                if (this.cloudOffsetA < 176) {
                    this.cloudOffsetA += scrollSpeed;
                } else {
                    this.cloudOffsetA = -172;
                }

                if (this.cloudOffsetB < 176) {
                    this.cloudOffsetB += scrollSpeed;
                } else {
                    this.cloudOffsetB = -172;
                }

                // While spawns are paused, the sign group slides from -100 to 180 at 4 per frame,
                // 70 frames, then spawnPaused clears and it parks at -100. Its right edge slideX +
                // 35 hits the player when strictly between playerX and playerX + 10; with playerX
                // 76 that first happens at slideX 44, and the hit is shown and applied later in
                // this frame through pendingHit.
                if (this.spawnPaused & (!this.playerDead)) {
                    if (this.slideX >= 180) {
                        this.spawnPaused = false;
                    }

                    if ((!this.pressedLeftLane) & (!this.pressedRightLane)) {
                        int rightEdge = this.slideX + 35;

                        if ((rightEdge > this.playerX) & (rightEdge < this.playerX + 10)) {
                            pendingHit = true;

                            hitDrawX = this.playerX;
                            hitDrawY = this.playerY - 5;

                        }
                    }

                    if (this.slideX < 180) {
                        this.slideX += scrollSpeed;
                    } else {
                        this.slideX = -100;
                    }
                }
            }

            // The bush moves by -1, 0 or +1 vertically per frame within 0..55 and 2 pixels right;
            // starting in -59..-30 it passes 176 after 104 to 118 frames, then rustling ends and
            // it is parked again.
            if (this.rustling) {
                int r1 = Math.abs(random.nextInt() % 2);
                if (Math.abs(random.nextInt() % 2) == 1) {
                    r1 *= -1;
                }
                if ((this.rustleY > 0) & (r1 < 0) | (this.rustleY < 55) & (r1 > 0)) {
                    this.rustleY += r1;
                } else {
                    r1 *= -1;
                }
                this.rustleX += 2;

                if (this.rustleX > 176) {
                    this.rustling = false;
                    resetRustle();
                }
            }

            if (this.flyerActive) {
                int r1;
                // While flapping, the flyer moves by -1, 0 or +1 vertically; after touching the
                // player it stops flapping and moves up 0 to 3 pixels per frame. Down steps need y
                // below 60 and up steps y above -30, and it moves 2 pixels right either way.
                if (flyerFlapping) {
                    r1 = Math.abs(random.nextInt() % 2);
                    if (Math.abs(random.nextInt() % 2) == 1) {
                        r1 *= -1;
                    }
                } else {
                    r1 = Math.abs(random.nextInt() % 4) * -1;
                }

                if ((this.flyerY > -30) & (r1 < 0) | (this.flyerY < 60) & (r1 > 0)) {
                    this.flyerY += r1;
                } else {
                    r1 *= -1;
                }

                this.flyerX += 2;

                // Touching the flyer gives the sweep back (sweepReady) and counts a hit only
                // if the sweep was in use. Repeated contact in later frames adds no further hits.
                if ((this.playerX < this.flyerX + 2) & (this.playerX + 22 > this.flyerX + 10) & (this.flyerY + 32 > this.playerY)) {
                    this.flyerFlapping = false;
                    
                    if (!sweepReady) {
                       this.flyerHits++;
                    }
                    sweepReady = true;
                }
                // resetFlyer parks the flyer once flyerX passes 176 or flyerY drops below -40.
                if ((this.flyerX > 176) | (this.flyerY < -40)) {
                    this.flyerActive = false;
                    resetFlyer();
                }
            }

            // The gap check is off while jumping, so a jump lets the gap pass under the player.
            // Each segment spans x + 2 to x + 192; with B 200 behind A at x, the gap lies strictly
            // between x - 8 and x + 2, so hitLineX 88 is in it while A is at 88, 90, 92 or 94.
            if (!attacking) {

                int groundALeft = this.sliderAX + 2;
                int groundARight = this.sliderAX + 192;
                int groundBLeft = this.sliderBX + 2;
                int groundBRight = this.sliderBX + 192;

                if (((hitLineX < groundALeft) & (hitLineX > groundBRight))
                        | ((hitLineX < groundBLeft) & (hitLineX > groundARight))) {

                    if (!playerDead) {
                        onPlayerHit();
                    }
                    // Forced to face right so the death scroll moves the ground left.
                    this.facingLeft = false;
                }

                // After a hit the player falls 2 down and 3 right per frame until y 208, while
                // stepRequested keeps the ground moving until deadFrames reaches 1; then resetGame
                // starts the next life, or, if the game is over, the game-over countdown ends it.
                if (playerDead) {
                    this.scrollFrozen = true;

                    if (this.playerY < 208) {
                        this.playerY += 2;
                        this.playerX += 3;
                    }
                    if (this.deadFrames < 1) {
                        stepRequested = true;
                    } else {
                        hitState = 0;

                        if (!gameOver) {
                            resetGame();
                        }

                    }
                }
            }

            // Each flower bobs 1 pixel per frame between y 52 and 107, reversing at either end,
            // and on stepped frames scrolls 2 pixels with the ground.
            if (flowerBonus) {
                if (flower1Y < 107 & flower1Up) {
                    flower1Y += 1;
                } else {
                    flower1Up = false;
                }

                if (flower1Y > 52 & !flower1Up) {
                    flower1Y -= 1;
                } else {
                    flower1Up = true;
                }

                if (flower2Y < 107 & flower2Up) {
                    flower2Y += 1;
                } else {
                    flower2Up = false;
                }

                if (flower2Y > 52 & !flower2Up) {
                    flower2Y -= 1;
                } else {
                    flower2Up = true;
                }

                if (flower3Y < 107 & flower3Up) {
                    flower3Y += 1;
                } else {
                    flower3Up = false;
                }

                if (flower3Y > 52 & !flower3Up) {
                    flower3Y -= 1;
                } else {
                    flower3Up = true;
                }

                if (flower4Y < 107 & flower4Up) {
                    flower4Y += 1;
                } else {
                    flower4Up = false;
                }

                if (flower4Y > 52 & !flower4Up) {
                    flower4Y -= 1;
                } else {
                    flower4Up = true;
                }

                if (flower5Y < 107 & flower5Up) {
                    flower5Y += 1;
                } else {
                    flower5Up = false;
                }

                if (flower5Y > 52 & !flower5Up) {
                    flower5Y -= 1;
                } else {
                    flower5Up = true;
                }

                if (flower6Y < 107 & flower6Up) {
                    flower6Y += 1;
                } else {
                    flower6Up = false;
                }

                if (flower6Y > 52 & !flower6Up) {
                    flower6Y -= 1;
                } else {
                    flower6Up = true;
                }

                if (this.stepRequested) {

                    if (this.facingLeft) {
                        flower1X += 2;
                        flower2X += 2;
                        flower3X += 2;
                        flower4X += 2;
                        flower5X += 2;
                        flower6X += 2;
                    } else {
                        flower1X -= 2;
                        flower2X -= 2;
                        flower3X -= 2;
                        flower4X -= 2;
                        flower5X -= 2;
                        flower6X -= 2;
                    }
                }

                // A flower is collected for 10 points when hitLineX is strictly inside its 8-pixel
                // span and its y is above 80, low in its bob; with hitLineX 88 that means flowerX
                // in 81..87.
                if ((hitLineX > flower1X) & (hitLineX < flower1X + 8) & (flower1Y > 80) & flower1Alive) {
                    flower1Alive = false;
                    score += 10;
                    this.flowersCollected++;
                }

                if ((hitLineX > flower2X) & (hitLineX < flower2X + 8) & (flower2Y > 80) & flower2Alive) {
                    flower2Alive = false;
                    score += 10;
                    this.flowersCollected++;
                }

                if ((hitLineX > flower3X) & (hitLineX < flower3X + 8) & (flower3Y > 80) & flower3Alive) {
                    flower3Alive = false;
                    score += 10;
                    this.flowersCollected++;
                }

                if ((hitLineX > flower4X) & (hitLineX < flower4X + 8) & (flower4Y > 80) & flower4Alive) {
                    flower4Alive = false;
                    score += 10;
                    this.flowersCollected++;
                }

                if ((hitLineX > flower5X) & (hitLineX < flower5X + 8) & (flower5Y > 80) & flower5Alive) {
                    flower5Alive = false;
                    score += 10;
                    this.flowersCollected++;
                }

                if ((hitLineX > flower6X) & (hitLineX < flower6X + 8) & (flower6Y > 80) & flower6Alive) {
                    flower6Alive = false;
                    score += 10;
                    this.flowersCollected++;
                }

                // Taking all six ends the bonus early and starts the bonus music.
                if ((!flower1Alive) & (!flower2Alive) & (!flower3Alive) & (!flower4Alive) & (!flower5Alive) & (!flower6Alive)) {
                    if (this.musicEnabled) {
                        try {
                            bonusMusicPlayer.start();
                        } catch (Exception ex) {
                        }
                    }
                    flowerBonus = false;
                }
            }

            // Drawing runs back to front: colour fills, background, clouds, signs, ground, title,
            // flowers, sweep, dust, flyer, player, runners, effects, sign images, hit flash, HUD
            // and hints; anything drawn later covers what came before.
            backGraphics.setColor(108, 144, 201);
            backGraphics.fillRect(0, 128, 176, 187);
            backGraphics.setColor(0, 0, 0);
            backGraphics.fillRect(0, 204, 176, 220);
            backGraphics.drawImage(backdropImages[0], 0, 0, anchorFlags);
            backGraphics.drawImage(backdropImages[1], this.cloudOffsetA, 66, anchorFlags);
            backGraphics.drawImage(backdropImages[2], this.cloudOffsetA + 85, 111, anchorFlags);
            backGraphics.drawImage(backdropImages[1], this.cloudOffsetB, 66, anchorFlags);
            backGraphics.drawImage(backdropImages[2], this.cloudOffsetB + 85, 111, anchorFlags);
            backGraphics.drawImage(signImages[2], this.slideX + 53, 80, anchorFlags);

            backGraphics.drawImage(backdropImages[3], this.cloudOffsetA, 187, anchorFlags);
            backGraphics.drawImage(backdropImages[3], this.cloudOffsetB, 187, anchorFlags);
            backGraphics.drawImage(groundImages[2], this.sliderAX, 124, anchorFlags);
            backGraphics.drawImage(groundImages[2], this.sliderBX, 124, anchorFlags);

            // Extra ground pieces appear only at the ends of the energy range: groundImages[1]
            // right of A at energy 20 and groundImages[0] left of A at energy 0.
            if (this.energy == 20) {
                backGraphics.drawImage(groundImages[1], this.sliderAX + 180, 123, anchorFlags);
            }
            if (this.energy == 0) {
                backGraphics.drawImage(groundImages[0], this.sliderAX - 20, 123, anchorFlags);
            }

            // Outside the intro titleY is -124.
            backGraphics.drawImage(backdropImages[4], 80, this.titleY, anchorFlags);

            if (flowerBonus & !playerDead) {
                if (flower1Alive) {
                    backGraphics.drawImage(flowerImages[flowerFrame], flower1X, flower1Y, anchorFlags);
                }

                if (flower2Alive) {
                    backGraphics.drawImage(flowerImages[flowerFrame], flower2X, flower2Y, anchorFlags);
                }

                if (flower3Alive) {
                    backGraphics.drawImage(flowerImages[flowerFrame], flower3X, flower3Y, anchorFlags);
                }

                if (flower4Alive) {
                    backGraphics.drawImage(flowerImages[flowerFrame], flower4X, flower4Y, anchorFlags);
                }

                if (flower5Alive) {
                    backGraphics.drawImage(flowerImages[flowerFrame], flower5X, flower5Y, anchorFlags);
                }

                if (flower6Alive) {
                    backGraphics.drawImage(flowerImages[flowerFrame], flower6X, flower6Y, anchorFlags);
                }

            }

            if (this.sweepActive) {
                backGraphics.drawImage(flyerImages[sweepFrame], this.sweepX, 100, anchorFlags);
            }

            if ((this.dustLeftActive | this.dustRightActive)) {
                backGraphics.drawImage(effectImages[dustFrame], this.dustX, 97, anchorFlags);
            }

            if (this.flyerActive) {
                backGraphics.drawImage(flyerImages[0], this.flyerX, this.flyerY, anchorFlags);

                if (flyerFlapping) {
                    backGraphics.drawImage(flyerImages[1], this.flyerX + 3, this.flyerY + 25, anchorFlags);
                }
            }

            backGraphics.drawImage(playerImages[playerPose], playerX, playerY, anchorFlags);

            // The lane pose settles after transitionTicks frames: pose 9 or 10 becomes 6 or 7 at y
            // 103 and playerX is set to 76.
            if (pressedLeftLane | pressedRightLane) {
                if (transitionTicks > 0) {
                    transitionTicks--;
                }
                if ((playerPose == 9) & (transitionTicks == 0)) {
                    playerPose = 6;
                    playerY = 103;
                    playerX = 76;
                }

                if ((playerPose == 10) & (transitionTicks == 0)) {

                    playerPose = 7;
                    playerY = 103;
                    playerX = 76;
                }
            }

            // After release, pose 9 or 10 with no pressed flag counts the same ticks down, then
            // stands at y 83, the baseY an intro produces, and input is enabled.
            if ((!pressedLeftLane) & (!pressedRightLane) & ((playerPose == 10) | (playerPose == 9))) {
                if (transitionTicks > 0) {
                    transitionTicks--;
                }
                if ((playerPose == 9) & (transitionTicks == 0)) {

                    playerPose = 2;
                    this.stepCounter = 0;
                    playerY = 83;
                }

                if ((playerPose == 10) & (transitionTicks == 0)) {
                    playerPose = 5;
                    this.stepCounter = 0;
                    playerY = 83;
                }

                inputEnabled = true;

            }

            // The far runners update before they are drawn and the near runners after, so a near
            // runner is drawn from its state before this frame's update. Each runner's animState
            // selects its runnerImages slot.
            if (farRightActive) {
                farRightRunner.update();
                backGraphics.drawImage(runnerImages[farRightRunner.animState], farRightRunner.posX, farRightRunner.posY, anchorFlags);
            }

            if (farLeftActive) {
                farLeftRunner.update();
                backGraphics.drawImage(runnerImages[farLeftRunner.animState], farLeftRunner.posX, farLeftRunner.posY, anchorFlags);
            }

            if (nearRightActive) {
                backGraphics.drawImage(runnerImages[nearRightRunner.animState], nearRightRunner.posX, nearRightRunner.posY, anchorFlags);
                nearRightRunner.update();
            }

            if (nearLeftActive) {
                backGraphics.drawImage(runnerImages[nearLeftRunner.animState], nearLeftRunner.posX, nearLeftRunner.posY, anchorFlags);
                nearLeftRunner.update();
            }

            // effectImages[0] is drawn at the effect positions of both right-side runners on every
            // frame, active or not.
            backGraphics.drawImage(effectImages[0], farRightRunner.effectX, farRightRunner.effectY, anchorFlags);
            backGraphics.drawImage(effectImages[0], nearRightRunner.effectX, nearRightRunner.effectY, anchorFlags);

            // hitRunnerSlot from 1 to 4 selects which runner to knock out, using the same numbers
            // passed to the runner constructors. It is cleared after a single use.
            if (hitRunnerSlot > 0) {
                backGraphics.drawImage(effectImages[4], effectX, effectY, anchorFlags);

                // A sign hit pending in the same frame as a runner knock-out is applied here and
                // cleared, so its flash at hitDrawX below is not drawn.
                if (pendingHit) {
                    pendingHit = false;
                    onPlayerHit();
                }

                switch (hitRunnerSlot) {
                    case 1:
                        farRightRunner.knockOut();
                        break;
                    case 2:
                        farLeftRunner.knockOut();
                        break;
                    case 3:
                        nearRightRunner.knockOut();
                        break;
                    case 4:
                        nearLeftRunner.knockOut();
                        break;
                }

                hitRunnerSlot = 0;
            }

            backGraphics.drawImage(signImages[1], this.slideX, 74, anchorFlags);
            backGraphics.drawImage(signImages[0], this.slideX, 95, anchorFlags);

            // The sign hit found in the scroll step is drawn at the saved position and applied
            // once.
            if (pendingHit) {
                backGraphics.drawImage(effectImages[4], hitDrawX, hitDrawY, anchorFlags);
                pendingHit = false;
                onPlayerHit();
            }

            // Life icons sit 19 pixels apart from x 4; none is drawn at 0 lives.
            if (lives == 3) {
                backGraphics.drawImage(hudImages[5], 4, 2, anchorFlags);
                backGraphics.drawImage(hudImages[5], 23, 2, anchorFlags);
                backGraphics.drawImage(hudImages[5], 42, 2, anchorFlags);
            }

            if (lives == 2) {
                backGraphics.drawImage(hudImages[5], 4, 2, anchorFlags);
                backGraphics.drawImage(hudImages[5], 23, 2, anchorFlags);
            }

            if (lives == 1) {
                backGraphics.drawImage(hudImages[5], 4, 2, anchorFlags);
            }

            if ((!playerDead) & (!introActive)) {

                // Energy is shown as two digits, so 7 prints as 07; values of 10 or more print as
                // they are.
                if (energy >= 10) {
                    energyText = "" + String.valueOf(energy);
                } else {
                    energyText = "0" + String.valueOf(energy);
                }

                int digitOffset = 32;
                int xPos = 140;
                int yPos = 6;

                // digits are clipped out of a single strip image
                for (int i = 0; i < energyText.length(); i++) {
                    char ch = energyText.charAt(i);
                    for (int j = 0; j < digitChars.length; j++) {
                        if (ch == digitChars[j]) {
                            // Each digit clips a 6x7 cell at xPos and draws the strip shifted left
                            // by j * 6, so only cell j shows; xPos then moves 5, overlapping
                            // neighbours by a pixel. For '3', j is 2 and the strip goes at xPos -
                            // 12; for '0', j is 9 and it goes at xPos - 54.
                            backGraphics.setClip(xPos, yPos, 6, 7);
                            backGraphics.drawImage(hudImages[11], xPos - (j * 6), yPos, anchorFlags);
                            xPos = xPos + 5;
                        }
                    }
                }

                // The clip must go back to the whole buffer, or every later drawImage would be cut
                // to the last digit cell.
                backGraphics.setClip(0, 0, 176, 220);
                backGraphics.drawImage(hudImages[3], 120, 6, anchorFlags);

                // The score is padded to four digits: 7 prints as 0007, 42 as 0042 and 512 as
                // 0512; from 1000 it prints as is.
                if (score < 10) {
                    scoreText = "000" + String.valueOf(score);

                } else if ((score < 100) & (score > 9)) {
                    scoreText = "00" + String.valueOf(score);

                } else if ((score >= 100) & (score < 1000)) {
                    scoreText = "0" + String.valueOf(score);

                } else if (score >= 1000) {
                    scoreText = "" + String.valueOf(score);
                }

                xPos = 77;
                yPos = 6;

                for (int i = 0; i < scoreText.length(); i++) {
                    char ch = scoreText.charAt(i);
                    for (int j = 0; j < digitChars.length; j++) {
                        if (ch == digitChars[j]) {
                            backGraphics.setClip(xPos, yPos, 6, 7);
                            backGraphics.drawImage(hudImages[11], xPos - (j * 6), yPos, anchorFlags);
                            xPos = xPos + 5;
                        }
                    }
                }

                backGraphics.setClip(0, 0, 176, 220);

                if (sweepReady) {
                    backGraphics.drawImage(flyerImages[2], 106, 4, anchorFlags);
                }

                // Checked only on blinkPhase frames at energy 0 before the ending has been
                // reached. Outside the death fall playerX stays 76, so playerX < sliderAX + 25
                // passes once sliderAX exceeds 51, at 52 with steps of 2. It then freezes
                // scrolling and input, starts the ending poses and the final music.
                if (blinkPhase && (this.energy == 0) && (!bonusCollected)) {
                    if (showTapHint) {
                        backGraphics.drawImage(effectImages[3], sliderAX + 15, 100, anchorFlags);
                    }
                    if (playerX < sliderAX + 25) {

                        if (!bonusCollected) {
                            scrollFrozen = true;
                            stepRequested = false;
                            canAct = false;
                            walkLeftRequested = false;
                            walkRightRequested = false;
                            showTapHint = false;
                            endingSequence = true;
                            playerPose = 2;
                            if (musicEnabled) {
                                try {
                                    finalMusicPlayer.start();
                                } catch (Exception ex) {
                                }
                            }
                        }
                        // Both are set together, so reaching the ending reports a new high score
                        // and paint() later takes the releaseResources path.
                        bonusCollected = true;
                        newHighScore = true;
                    }
                }
            }

            // The bush is drawn on every frame at its current position, rustling or not.
            backGraphics.drawImage(bushImages[rustleFrame], this.rustleX, rustleY, anchorFlags);

            // The hint with hudImages[7] blinks only while the intro timer runs, all three lives
            // remain and timeOutReached is still false.
            if ((!timeOutReached) && (timerActive) && blinkPhase && (lives == 3) && (!gameOver)) {
                backGraphics.drawImage(hudImages[7], 63, 42, anchorFlags);
            }

            if (gameOver & blinkPhase) {
                backGraphics.drawImage(hudImages[6], 80, 68, anchorFlags);
            }

            if (!playerDead) {
                // The warning with hudImages[8] blinks while the sign group comes in from the
                // left, slideX below 0.
                if ((spawnPaused) && (this.slideX < 0) && (blinkPhase) && (!endingSequence)) {
                    backGraphics.drawImage(hudImages[8], 77, 42, anchorFlags);
                }

                // The flyer and bonus hints share hintTimer; each retires for good after being
                // drawn 11 times, and resetGame does not set either pending flag back.
                if (this.flyerActive && flyerHintPending && blinkPhase && !gameOver) {
                    backGraphics.drawImage(hudImages[10], 77, 42, anchorFlags);
                    hintTimer++;
                    if (hintTimer > 10) {
                        flyerHintPending = false;
                        hintTimer = 0;
                    }
                }

                if (flowerBonus & blinkPhase & bonusHintPending & !gameOver) {
                    backGraphics.drawImage(hudImages[9], 77, 42, anchorFlags);
                    hintTimer++;
                    if (hintTimer > 10) {
                        bonusHintPending = false;
                        hintTimer = 0;
                    }
                }
            }

            // The bottom-right labels show during play, and the bottom-left label switches between
            // the playing and paused sets below.
            if (!paused && !transitioning && !gameOver) {
                backGraphics.drawImage(hudImages[12], 145, 212, anchorFlags);
                backGraphics.drawImage(hudImages[13], 167, 212, anchorFlags);
            }

            if (paused & !gameOver) {
                backGraphics.drawImage(hudImages[0], 4, 212, anchorFlags);
                backGraphics.drawImage(hudImages[14], 36, 212, anchorFlags);
                backGraphics.drawImage(hudImages[1], 80, 68, anchorFlags);
            } else if (!transitioning && !gameOver) {
                backGraphics.drawImage(hudImages[2], 4, 212, anchorFlags);
                backGraphics.drawImage(hudImages[14], 31, 212, anchorFlags);
            }
        }

        // End of game, reached from a paint() that stopped the thread: a better score or a
        // finished ending passes everything to the midlet; otherwise the restart prompt is drawn
        // and gameOverShown lets the soft key restart.
        if (transitioning & threadStopped) {
            if ((score > highScore) | (bonusCollected)) {
                releaseResources();
            } else {
                backGraphics.drawImage(hudImages[4], 4, 212, anchorFlags);
                backGraphics.drawImage(hudImages[14], 41, 212, anchorFlags);
                gameOverShown = true;
            }
        }

        g.drawImage(backBuffer, 0, 0, anchorFlags);

        // attacking keeps the ground-gap check off and is cleared at the end of any frame with no
        // queued jump, so it is set only from a jump's first tick until resetPose.
        if (!actionQueued) {
            attacking = false;
        }
    }
    
   /**
    * Each call starts a new thread on the same Runnable, and the loop of the thread before it ends.
    * Callers set running to true first, or the loop exits at once.
    */
   public void startGameThread() {
      this.gameThread = new Thread(this);
      gameThread.start();
   }
}
