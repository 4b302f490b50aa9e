/*
 * Runs a vertically scrolling shooter on a MIDP canvas. A thread calls updateCyclic and then
 * repaints about every 40 ms, and both steps branch on the shared static state byte: logo, menus,
 * stage loading, play, pause and confirm screens. During play, player bullets, enemies, enemy
 * bullets and items live in fixed-size parallel arrays indexed by slot, and bullet positions are
 * kept in tenths of a pixel. keyPressed and keyReleased either change state or set movement flags
 * that the update step reads. Resources load in gauge-numbered steps that drawStageLoading spreads
 * over frames, and high scores persist as decimal-text records in a record store.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Tracks whether music should play. playMusic and stopMusic set it, and resumeFromPause reads
	 * it to decide whether to start the rebuilt player.
	 */
	public boolean musicOn;
	/**
	 * Created by initMusic, closed and set to null by hideNotify, and rebuilt by resumeFromPause.
	 * Every call on it sits inside a catch-all block, so a missing player causes no failure.
	 */
	public Player musicPlayer;
	/**
	 * Fixed logical screen size in pixels, used by all layout, clamping and wrap arithmetic.
	 * setupScreen sets the height to 320 again.
	 */
	public static short screenWidth = 240;
	public static short screenHeight = 320;
	/**
	 * Rebuilt from the current Graphics at the start of each paint. AnimSprite drawing goes
	 * through it rather than through Graphics directly.
	 */
	public static GraphicsWrapper graphicsWrapper;
	public AnimTrack heroAnim = new AnimTrack();
	public AnimSprite heroSprite;
	/**
	 * Indexed by currentBoss.stage - 1 everywhere it is used; this class only reads the array.
	 */
	public AnimSprite[] bossSprites;
	private Image popBackground = null;
	private Image popMenuFrame = null;
	/**
	 * Holds record ids in the order loadHighScores enumerated them, plus any ids appended by
	 * saveRecord. saveRecord maps a position to a record id through this list.
	 */
	private Vector recordIds = new Vector();
	/**
	 * The five best scores in descending order, maintained by loadHighScores and submitScore and
	 * shown by drawRanking. Slots with no record stay 0.
	 */
	private int[] highScores = new int[5];
	private int score = 0;
	private GameMidlet midlet;
	private Thread gameThread;
	private Random random = new Random();
	private BossController currentBoss;
	private boolean gameInProgress = false;
	public boolean running = true;
	private Image superImage = null;
	private int frameCounter = 0;
	private int stageEndTimer = 0;
	/**
	 * Current screen. updateCyclic, paintState and keyPressed all switch on it. setState also
	 * resets subState, which several screens use as a per-frame step counter.
	 */
	public static byte state = 0;
	public static byte subState = 0;
	/**
	 * Thirty-three values from -10 to 10. Each is read together with the waveTableB entry at the
	 * same index as an x and y velocity pair for ring and spiral shots. Other classes reach both
	 * tables through getWaveTableA and getWaveTableB.
	 */
	private final byte[] waveTableA = { 10, 10, 9, 8, 7, 6, 3, 2, 0, -2, -3, -6, -7, -8, -9, -10, -10, -10, -9, -8, -7,
			-6, -3, -2, 0, 2, 3, 6, 7, 8, 9, 10, 10 };
	private final byte[] waveTableB = { 0, -2, -3, -6, -7, -8, -9, -10, -10, -10, -9, -8, -7, -6, -3, -2, 0, 2, 3, 6, 7,
			8, 9, 10, 10, 10, 9, 8, 7, 6, 3, 2, 0 };
	/**
	 * Half-width and half-height of the hero's target for enemy bullets. Each bullet type's size
	 * from enemyBulletSizes is added to these values.
	 */
	private byte[] hitBoxOffset = { 4, 5 };
	private static Image[] titleImages = new Image[2];
	private static Image gauzeImage;
	/**
	 * Number of background images per stage, indexed by stage minus one. loadStageData sizes
	 * stageBackgrounds from it.
	 */
	private static byte[] stageBackgroundCounts = { 1, 1, 1, 1 };
	private static Image[] stageBackgrounds;
	private Image[] heroImages = new Image[2];
	private static Image hpBarImage = null;
	private Image dialogImage = null;
	private static Image[] shotImages = new Image[1];
	private static Image[] shot2Images = new Image[2];
	private static Image[] shot3Images = new Image[3];
	private static Image[] subShotImages = new Image[4];
	private static Image[] hitImages = new Image[2];
	private static Image[] sa2Images = new Image[1];
	private static Image[] sa3Images = new Image[1];
	private static Image[] boomIcons = new Image[2];
	private static Image lifeImage;
	private static Image rideImage;
	private static Image numberImage;
	private static Image propImage = null;
	public static Image dangerImage = null;
	public static byte flashTimer = 0;
	private static Image menuImage = null;
	public static boolean flashDone = false;
	private static Image overImage = null;
	private Image chBgImage = null;
	private Image okImage = null;
	private Image backImage = null;
	private Image[] popMenuItems = new Image[5];
	private Image choiceBgImage = null;
	private Image choiceLineImage = null;
	private Image controlBgImage = null;
	private Image[] planeChoiceImages = new Image[1];
	private byte selectedHero = 0;
	private Image[] choiceSmallImages = new Image[2];
	private Image[][] choiceHeroImages = new Image[2][1];
	private Image[] choiceHeroExtra = new Image[2];
	/**
	 * Two animated hero portraits shown on the choice screen and in stage dialogs.
	 * releaseChoiceImages frees them when a dialog ends, and gauge 5 of loadStageImages rebuilds
	 * them.
	 */
	public AnimSprite[] carSprites = new AnimSprite[2];
	public AnimTrack[] carAnims = new AnimTrack[2];
	public AnimTrack choiceCursorAnim = new AnimTrack();
	public AnimSprite choiceCursorSprite = new AnimSprite();
	/**
	 * Frames since the last bomb. updatePlayer advances it only while a bomb flag is set, and
	 * drawGameplay flashes the screen on the even values 2 to 8.
	 */
	private int bombTimer = 0;
	/**
	 * One flag per weapon type's bomb. Slot 2 is also recomputed on every paint by
	 * checkBulletHits, from whether any bomb bullets remain.
	 */
	private boolean[] bombActive = new boolean[3];
	private int moveSpeed = 3;
	private boolean playerAlive = true;
	private int deathTimer = 0;
	private int freezeTimer = 0;
	private int invincibleTimer = 0;
	private int lives = 3;
	private int bombCount = 3;
	/**
	 * Health from 0 to 100. Each unprotected enemy-bullet hit removes 10, so ten hits cost a life.
	 * drawHud scales the width of the health bar by this value.
	 */
	private int energy = 100;
	private boolean inDialog = false;
	private int weaponType = 1;
	private int weaponLevel = 1;
	/**
	 * Player bullet pool of 40 parallel slots. Positions are in tenths of a pixel and velocities
	 * in tenths per frame: a bullet at pixel 120 stores 1200, and vy -90 climbs 9 pixels a frame.
	 */
	private boolean[] bulletActive = new boolean[40];
	private int[] bulletType = new int[40];
	private int[] bulletX = new int[40];
	private int[] bulletY = new int[40];
	private int[] bulletVx = new int[40];
	private int[] bulletVy = new int[40];
	/**
	 * Frames until the next main shot. updatePlayer fires when it drops below zero, and
	 * fireMainShot reloads it with the delay for the current weapon.
	 */
	private int shotTimer;
	private int subShotTimer;
	/**
	 * Play-time counter, advanced by timeScale on each gameplay update. It paces the wave script
	 * every 30 ticks and scrolls the background.
	 */
	private int tick;
	public int timeScale = 1;
	private boolean moveUp = false;
	private boolean moveDown = false;
	private boolean moveLeft = false;
	private boolean moveRight = false;
	private static Image explosionImage = null;
	/**
	 * Indexed by enemy type, then by slot, so a slot's sprite is always found through
	 * enemyType[slot]. spawnEnemy replaces the entry for the type it spawns.
	 */
	public AnimSprite[][] enemySprites = new AnimSprite[60][20];
	/**
	 * Frame images per enemy type. loadStageData fills only the rows for the current stage's
	 * enemies and clears every row on release.
	 */
	private static Image[][] enemyImages = new Image[60][6];
	/**
	 * Enemy pool of 20 parallel slots. A slot can be reused only when it is not alive and its
	 * enemyDeathTimer has reached 18, so the death explosion always finishes first.
	 */
	private boolean[] enemyAlive = new boolean[20];
	private int[] enemyType = new int[20];
	private int[] enemyX = new int[20];
	private int[] enemyY = new int[20];
	private int[] enemyState = new int[20];
	private int[] enemyVx = new int[20];
	private int[] enemyVy = new int[20];
	private int[] enemyW = new int[20];
	private int[] enemyH = new int[20];
	private int[] enemyHp = new int[20];
	private int[] enemyMaxHp = new int[20];
	private int[] enemyDropType = new int[20];
	/**
	 * Counts death-explosion frames drawn so far. killEnemy sets it to 0 and the draw passes count
	 * it up to 18. A value of 99 marks a slot that became free without an explosion.
	 */
	private int[] enemyDeathTimer = new int[20];
	private int[] enemyCounter = new int[20];
	private boolean[] enemyHit = new boolean[20];
	private boolean[] enemyShooting = new boolean[20];
	private Image[][] enemyShotImages = new Image[4][4];
	/**
	 * Enemy bullet pool of 80 slots, using the same tenths-of-a-pixel coordinates as player
	 * bullets.
	 */
	private boolean[] enemyBulletActive = new boolean[80];
	private int[] enemyBulletType = new int[80];
	private int[] enemyBulletX = new int[80];
	private int[] enemyBulletY = new int[80];
	private int[] enemyBulletVx = new int[80];
	private int[] enemyBulletVy = new int[80];
	/**
	 * Counts down once per frame in checkEnemyBulletHits. A type 3 bullet bursts when it drops
	 * below 0, and a type 4 bullet follows the boss while it is above -26.
	 */
	private int[] enemyBulletTimer = new int[80];
	/**
	 * Last result of aimAt. BossController code shares it through getAimVector and setAimVector.
	 */
	private int[] aimVector = new int[2];
	private static Image[][] itemImages = new Image[4][2];
	/**
	 * Item pool of 10 slots with positions in whole pixels. itemTimer counts the frames an item
	 * keeps bouncing inside the screen.
	 */
	private boolean[] itemActive = new boolean[10];
	private int[] itemKind = new int[10];
	private int[] itemX = new int[10];
	private int[] itemY = new int[10];
	private int[] itemVx = new int[10];
	private int[] itemVy = new int[10];
	private int[] itemTimer = new int[10];
	/**
	 * Frame counter for the current load phase in drawStageLoading. Each phase starts it at -1,
	 * and it is incremented after the loader call, so the loader first sees 0.
	 */
	private int loadGauge = 0;
	private int menuCounter = 0;
	private static Image logoImage = null;
	/**
	 * Current stage, starting from 1. It indexes bossOrder, stageBackgroundCounts and the wave
	 * scripts, and updateStageEnd advances it up to 3.
	 */
	private byte stage = 1;
	private boolean waveLoaded = false;
	/**
	 * Per-stage list of wave codes. advanceWaveScript feeds one entry to spawnWave every 30 ticks,
	 * and code 0 spawns nothing.
	 */
	private int[] waveScript = null;
	private boolean bossFight = false;
	private int gameOverTimer = 0;
	private boolean stageEnding = false;
	private int hudOffsetX = 0;
	private int hudOffsetY = 0;
	public Image lastScreenImage;
	public static byte lastState;
	private byte bossIndex = 0;
	/**
	 * Boss numbers per stage, indexed by stage minus one. Stage 4 fights three bosses in sequence.
	 */
	private byte[][] bossOrder = { { 1 }, { 2 }, { 3 }, { 1, 2, 3 } };
	/**
	 * Built by loadStageData at gauge 2 from bossOrder. currentBoss and bossIndex walk through it
	 * as each boss is destroyed.
	 */
	private BossController[] bosses;
	/**
	 * Only the length of four is used, to wrap menuSelection on the pause screen.
	 */
	private String[] pauseMenuItems = { "\u56de\u5230\u6e38\u620f", "\u58f0\u97f3", "\u56de\u4e3b\u83dc\u5355",
			"\u9000\u51fa\u6e38\u620f" };
	public int lineScroll = 0;
	public long startTime = 0L;
	private int menuSelection = 0;
	private byte menuOffsetX = 0;
	private int dialogBase = 0;
	/**
	 * Progress shown on the loading screen, capped at 30. Its value modulo 6 selects which edge of
	 * the frame around the cursor sprite is drawn.
	 */
	public int loadProgress = -1;
	private int textScroll;
	public int curtainHeight = 0;
	public int digitWidth = 8;
	public int digitGap = 1;
	private byte extraLifeIndex = 0;
	/**
	 * Scores that each grant one extra life in addScore. extraLifeIndex points at the next
	 * threshold not yet reached.
	 */
	private final int[] extraLifeScores = { 200000, 800000, 1000000 };
	private int waveIndex;
	/**
	 * Starting health per enemy type, indexed by type minus 10. For example, type 40 reads index
	 * 30 (value 1) and type 46 reads index 36 (value 100).
	 */
	public short[] enemyHpTable = { 6, 1500, 5, 6, 4, 5, 6, 7, 8, 9, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 20, 21, 22, 23, 24,
			25, 26, 27, 28, 500, 1, 6, 6, 6, 6, 6, 100, 3, 1, 2, 6, 6, 100, 3, 4, 5, 6, 7, 8, 9 };
	public AnimTrack[] enemyAnims = new AnimTrack[7];
	public int spiralStep = 0;
	/**
	 * Half-extents per enemy bullet type, added to hitBoxOffset. Type 4 is wide: it hits up to 54
	 * pixels to either side of the hero and 9 pixels above or below.
	 */
	private byte[][] enemyBulletSizes = { { 2, 2 }, { 2, 2 }, { 3, 3 }, { 3, 3 }, { 50, 4 } };
	/**
	 * Four starting (vx, vy) pairs for dropped items. dropItem uses each pair as is or negated,
	 * which gives eight directions.
	 */
	public byte[][] itemDirections = { { 2, -1 }, { 1, -2 }, { -1, -2 }, { -2, -1 } };
	/**
	 * While set, paint draws only the return-to-menu confirmation and keyPressed handles only its
	 * two answers.
	 */
	public boolean askMainMenu;
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	/**
	 * Width of one wide character in the font, or of a two-letter string if the font reports no
	 * width. Dialog text wraps at five of these widths.
	 */
	public static final int charWidth = GameCanvas.font.charWidth('\u4e2d') <= 0 ? GameCanvas.font.stringWidth("qn")
			: GameCanvas.font.charWidth('\u4e2d');
	/**
	 * Font height, or charWidth + 2 when the font reports none. It is the spacing drawLines uses
	 * between lines and the step for text scrolling.
	 */
	public static final int lineHeight = GameCanvas.font.getHeight() <= 0 ? GameCanvas.charWidth + 2
			: GameCanvas.font.getHeight();
	private String[] aboutText;
	private String[] helpText;
	private String[] dialogText;
	/**
	 * 1-based line number within the current stage's dialog. drawGameplay adds dialogBase to it to
	 * pick the dialogText entry.
	 */
	private int dialogIndex = 1;
	/**
	 * Stripe layout for the stage-start transition, set by initTransition and advanced by
	 * runTransition.
	 */
	public int stripeCount;
	public int stripeHeight;
	public int stripeReveal;
	public int stripeStep;
	public int canvasWidth = screenWidth;
	public int canvasHeight = screenHeight;
	private Graphics currentGraphics;
	private boolean flashScreen = false;
	/**
	 * Toggled by the number 1 key during play. While set, loseLife and bullet damage are skipped
	 * and drawPlayer uses the powered-up drawing.
	 */
	private boolean invincible = false;

	/**
	 * Builds a looping MIDI player from a bundled resource, then realizes and prefetches it so
	 * that start has little left to do. Any failure is swallowed, which may leave the player unset
	 * or half prepared.
	 */
	private void initMusic() {
		try {
			musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/0.mid"), "audio/midi");
			musicPlayer.realize();
			musicPlayer.prefetch();
			// A loop count of -1 repeats the music until it is stopped.
			musicPlayer.setLoopCount(-1);
		} catch (Exception e) {
		}
	}

	/**
	 * Marks music as on and starts the player unless it is already STARTED. Exceptions are
	 * swallowed, including the one raised when hideNotify has left the player null.
	 */
	public final void playMusic() {
		musicOn = true;
		if (musicOn) {
			try {
				if (musicPlayer.getState() == Player.STARTED) {
					return;
				}
				musicPlayer.start();
			} catch (Exception e) {
			}
		}
	}

	public final void stopMusic() {
		musicOn = false;
		try {
			musicPlayer.stop();
		} catch (Exception e) {
		}
	}

	/**
	 * Flips musicOn, then calls stopMusic or playMusic, which set it again to the same value.
	 */
	private void toggleMusic() {
		musicOn = !musicOn;
		if (!musicOn) {
			stopMusic();
		} else {
			playMusic();
		}
	}

	/**
	 * The order matters. The screen, the music and the logo state are set before the thread
	 * starts, because run begins updating and repainting at once. High scores load last, possibly
	 * while the loop is already running.
	 */
	public GameCanvas(GameMidlet midlet) {
		this.midlet = midlet;
		setupScreen();
		initMusic();
		setState((byte) 0);
		lastScreenImage = loadImage("/logo/last.png");
		gameThread = new Thread(this);
		gameThread.start();
		loadHighScores();
	}

	/**
	 * Switches to full-screen mode and fixes the logical height at 320.
	 */
	private void setupScreen() {
		setFullScreenMode(true);
		screenHeight = 320;
	}

	/**
	 * Every state change also resets subState to 0, so each screen's step sequence starts from its
	 * beginning.
	 */
	private static void setState(byte newState) {
		state = newState;
		subState = 0;
	}

	/**
	 * Main loop: update, then repaint. serviceRepaints blocks until paint finishes, so the frame
	 * time includes drawing. Whatever is left of a 40 ms frame is slept, which caps the game at 25
	 * frames a second. When a frame takes longer, the game slows down rather than skipping frames.
	 */
	public final void run() {
		long sleepTime = 40L;
		while (running) {
			long beforeTime = System.currentTimeMillis();
			Thread.yield();
			updateCyclic();
			repaint();
			serviceRepaints();
			long deltaTime = System.currentTimeMillis() - beforeTime;
			if (deltaTime < sleepTime) {
				try {
					Thread.sleep(sleepTime - deltaTime);
				} catch (Exception unused) {
					printLog("sleep error in run()");
				}
			}
		}
		// Reached only after running is set false elsewhere; the MIDlet is then destroyed.
		midlet.notifyDestroyed();
	}

	/**
	 * Clears all held directions so no movement carries over after a pause or state change. It
	 * also returns the hero to its idle action 0.
	 */
	private void resetInput() {
		moveUp = false;
		moveDown = false;
		moveLeft = false;
		moveRight = false;
		if (heroSprite != null) {
			heroSprite.setAction(0, true, true);
		}
	}

	/**
	 * Called by the platform when the canvas is hidden. The player is closed rather than stopped,
	 * so resumeFromPause must build a new one. The state to return to is saved only when not
	 * already paused, so a second hide cannot overwrite it with 104.
	 */
	public final void hideNotify() {
		if (musicPlayer != null) {
			musicPlayer.close();
			musicPlayer = null;
		}
		if (state != 104) {
			lastState = state;
		}
		state = 104;
		menuSelection = 0;
		resetInput();
	}

	public final void showNotify() {
	}

	/**
	 * Rebuilds the music player, restarts it if music was on, and restores the state saved by
	 * hideNotify.
	 */
	private void resumeFromPause() {
		initMusic();
		if (musicOn) {
			playMusic();
		}
		state = lastState;
	}

	/**
	 * Only gameplay (state 3) has per-frame logic here; other screens advance inside their paint
	 * methods. While a dialog is open the world is frozen, but tick still advances, so the
	 * background keeps scrolling behind the dialog.
	 */
	private void updateCyclic() {
		switch (state) {
		case 3:
			tick += timeScale;
			// Order within a frame: player movement and shots, boss, enemies and their bullets,
			// items, then body collisions. Player-bullet hits are checked later, during paint, by
			// drawPlayerBullets.
			if (!inDialog) {
				updatePlayer();
				updateBoss();
				updateWorld();
				updateItems();
				checkCollisions();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs one load or release step: load = true loads and load = false releases. gauge is the
	 * frame counter of a multi-frame load; the loaders spread their work over gauges 0-30 and
	 * return true only at 30.
	 */
	private boolean loadStep(int step, boolean load, int gauge) {
		// Steps 0 and 3 ignore the gauge and finish in one call. Steps 1 and 2 each need 31 calls,
		// with gauges 0 to 30. Step 3 only frees menu images, and only when load is false.
		switch (step) {
		case 0:
			return loadMenuImages(load);
		case 1:
			return loadStageImages(load, gauge);
		case 2:
			return loadStageData(load, gauge);
		case 3:
			return releaseMenuImages(load);
		case 4:
			return checkLoadStep(load, gauge);
		default:
			printLog("error in loadData(int step,boolean is)");
			printLog(new StringBuffer("step = ").append(step).toString());
			return false;
		}
	}

	/**
	 * Step 4 loads nothing. It only reports completion at gauge 30, or runs the collector when
	 * releasing.
	 */
	private static boolean checkLoadStep(boolean load, int gauge) {
		if (gauge < 0) {
			printLog("error in loadData_2 guage < 0");
			return false;
		}
		if (load) {
			switch (gauge) {
			case 30:
				return true;
			default:
				break;
			}
		} else {
			System.gc();
		}
		return false;
	}

	/**
	 * Frees only the title, menu and choice-screen backgrounds listed below. choiceSmallImages[0]
	 * and the car sprites stay for the hero choice art. Both branches return true.
	 */
	private boolean releaseMenuImages(boolean load) {
		if (!load) {
			for (int i = 0; i < titleImages.length; i++) {
				titleImages[i] = null;
			}
			menuImage = null;
			choiceBgImage = null;
			choiceLineImage = null;
			controlBgImage = null;
			choiceSmallImages[1] = null;
			System.gc();
			return true;
		}
		return true;
	}

	/**
	 * With load true, resets the hero choice to 0 and loads everything the title, main menu and
	 * hero choice screens draw, including both car animations. With load false it drops most of
	 * these images. Both branches return true, so one call finishes the step whatever the gauge.
	 */
	private boolean loadMenuImages(boolean load) {
		if (load) {
			selectedHero = 0;
			logoImage = null;
			System.gc();
			flashScreen = false;
			for (int i = 0; i < titleImages.length; i++) {
				titleImages[i] = loadImage(new StringBuffer("/title_").append(i).append(".png").toString());
			}
			menuImage = loadImage("/mainMenu.png");
			choiceLineImage = loadImage("/imgChoiceLine.png");
			okImage = loadImage("/imgMenuOK.png");
			backImage = loadImage("/imgMenuBack.png");
			numberImage = loadImage("/num.png");
			gauzeImage = loadImage("/gauze.png");
			choiceBgImage = loadImage("/imgChoiceBg.png");
			controlBgImage = loadImage("/imgControlBg.png");
			planeChoiceImages[0] = loadImage("/imgChoicePlaneCarTon.png");
			choiceSmallImages = new Image[2];
			for (int i = 0; i < 2; i++) {
				choiceSmallImages[i] = loadImage(new StringBuffer("/imgChoiceSmall_").append(i).append(".png")
						.toString());
				choiceHeroImages[i][0] = loadImage(
						new StringBuffer("/imgChoiceHero_").append(i).append(".png").toString());
				choiceHeroExtra[i] = loadImage(
						new StringBuffer("/imgChoiceHero_").append(i).append("_").append(i).append(".png")
								.toString());
			}
			// An IOException stops the remaining animation setup. It is only printed, and the
			// method still reports success.
			try {
				choiceCursorAnim.load("/anim/carTon/ChoicePlane.anim");
				choiceCursorSprite = new AnimSprite(choiceCursorAnim, planeChoiceImages);
				for (int i = 0; i < 2; i++) {
					carAnims[i] = new AnimTrack();
					carAnims[i].load(new StringBuffer("/anim/carTon/car").append(i).append(".anim").toString());
					carSprites[i] = new AnimSprite(carAnims[i], choiceHeroImages[i]);
					carSprites[i].setAction(0, true, true);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return true;
		}
		for (int i = 0; i < titleImages.length; i++) {
			titleImages[i] = null;
		}
		for (int i = 0; i < carSprites.length; i++) {
			carAnims[i] = null;
		}
		menuImage = null;
		gauzeImage = null;
		numberImage = null;
		chBgImage = null;
		choiceBgImage = null;
		okImage = null;
		backImage = null;
		choiceLineImage = null;
		System.gc();
		return true;
	}

	/**
	 * Each gauge value loads one group of stage images, and unused values do nothing, so a full
	 * pass takes 31 frames. With load = false every stage image is dropped and false is returned.
	 */
	private boolean loadStageImages(boolean load, int gauge) {
		if (gauge < 0) {
			printLog("error in loadData_1 guage < 0");
			return false;
		}
		if (load) {
			switch (gauge) {
			case 0:
				dangerImage = loadImage("/danger.png");
				hpBarImage = loadImage("/PlayHP.png");
				dialogImage = loadImage("/imgDlg.png");
				heroImages = new Image[2];
				// Hero 0 gets two image sheets and hero 1 gets one. The matching animation file is
				// chosen below from selectedHero.
				for (int i = 0; i < heroImages.length; i++) {
					if (selectedHero == 0) {
						heroImages[0] = loadImage("/player_0.png");
						heroImages[1] = loadImage("/player_00.png");
					} else if (selectedHero == 1) {
						heroImages[0] = loadImage("/player_1.png");
					}
				}
				try {
					if (selectedHero == 0) {
						heroAnim.load("/anim/player/hero.anim");
					} else if (selectedHero == 1) {
						heroAnim.load("/anim/player/hero2.anim");
					}
					heroSprite = new AnimSprite(heroAnim, heroImages);
					heroSprite.setAction(0, true, true);
				} catch (IOException e) {
				}
				break;
			case 1:
				// A one-element choiceSmallImages array is made here. Gauge 5 replaces it with a
				// two-element array again.
				choiceSmallImages = new Image[1];
				choiceSmallImages[0] = loadImage("/imgChoiceSmall_0.png");
				boomIcons = new Image[2];
				for (int i = 0; i < boomIcons.length; i++) {
					boomIcons[i] = loadImage(new StringBuffer("/boomIcon_").append(i).append(".png").toString());
				}
				if (selectedHero == 0) {
					superImage = loadImage("/imgSuper.png");
				} else if (selectedHero == 1) {
					superImage = loadImage("/imgSuper2.png");
				}
				break;
			case 2:
				loadEnemyAnims();
				loadDialogText("/pop.txt");
				shotImages = new Image[1];
				shotImages[0] = loadImage("/shot1.png");
				propImage = loadImage("/imgProp.png");
				break;
			case 3:
				shot2Images = new Image[2];
				shot3Images = new Image[3];
				shot2Images[0] = loadImage("/shot2_0.png");
				shot3Images[0] = loadImage("/shot3_0.png");
				shot3Images[1] = loadImage("/shot3_1.png");
				shot3Images[2] = loadImage("/shot3_2.png");
				break;
			case 4:
				popBackground = loadImage("/imgPopBg.png");
				popMenuFrame = loadImage("/imgPOPmenu.png");
				popMenuItems = new Image[5];
				for (int i = 0; i < popMenuItems.length; i++) {
					popMenuItems[i] = loadImage(new StringBuffer("/imgPopMenu_").append(i).append(".png").toString());
				}
				chBgImage = loadImage("/imgChBg.png");
				shot2Images[1] = loadImage("/shot2_1.png");
				break;
			// Reloads the portrait images and car sprites that the stage dialogs draw.
			// releaseChoiceImages frees them once the dialog has been read.
			case 5:
				choiceSmallImages = new Image[2];
				for (int i = 0; i < 2; i++) {
					choiceSmallImages[i] = loadImage(
							new StringBuffer("/imgChoiceSmall_").append(i).append(".png").toString());
					choiceHeroImages[i][0] = loadImage(
							new StringBuffer("/imgChoiceHero_").append(i).append(".png").toString());
					choiceHeroExtra[i] = loadImage(
							new StringBuffer("/imgChoiceHero_").append(i).append("_").append(i).append(".png")
									.toString());
				}
				try {
					for (int i = 0; i < 2; i++) {
						carAnims[i] = new AnimTrack();
						carAnims[i].load(new StringBuffer("/anim/carTon/car").append(i).append(".anim").toString());
						carSprites[i] = new AnimSprite(carAnims[i], choiceHeroImages[i]);
						carSprites[i].setAction(0, true, true);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			case 6:
				flashDone = false;
				overImage = loadImage("/over.png");
				explosionImage = loadImage("/bomb_enemy.png");
				break;
			case 8:
				sa2Images = new Image[1];
				for (int i = 0; i < sa2Images.length; i++) {
					sa2Images[i] = loadImage(new StringBuffer("/sa2_").append(i).append(".png").toString());
				}
				break;
			case 9:
				sa3Images = new Image[1];
				for (int i = 0; i < sa3Images.length; i++) {
					sa3Images[i] = loadImage(new StringBuffer("/sa3_").append(i).append(".png").toString());
				}
				break;
			case 11:
				hitImages = new Image[2];
				hitImages[0] = loadImage("/hited_0.png");
				hitImages[1] = loadImage("/hited_1.png");
				break;
			case 12:
				// Only column 0 of each of the four shot types gets an image, because length is 1
				// for every i from 0 to 3.
				enemyShotImages = new Image[4][4];
				for (int i = 0; i < enemyShotImages.length; i++) {
					int length = 0;
					if (i <= 3) {
						length = 1;
					}
					for (int j = 0; j < length; j++) {
						enemyShotImages[i][j] = loadImage(new StringBuffer("/enemyshot").append(i).append("_")
								.append(j).append(".png").toString());
					}
				}
				break;
			case 13:
				itemImages = new Image[4][2];
				for (int i = 0; i < itemImages.length; i++) {
					itemImages[i][0] = loadImage(new StringBuffer("/item_").append(i).append("_0.png").toString());
					itemImages[i][1] = loadImage(new StringBuffer("/item_").append(i).append("_1.png").toString());
				}
				break;
			case 14:
				if (selectedHero == 0) {
					lifeImage = loadImage("/imglife1.png");
				} else {
					lifeImage = loadImage("/imglife2.png");
				}
				rideImage = loadImage("/imgRide.png");
				break;
			case 15:
				numberImage = loadImage("/num.png");
				gauzeImage = loadImage("/gauze.png");
				break;
			case 17:
				subShotImages = new Image[4];
				subShotImages[0] = loadImage("/subShotDan_0.png");
				subShotImages[1] = loadImage("/subShotDan_1.png");
				subShotImages[2] = loadImage("/subShotDan_2.png");
				subShotImages[3] = loadImage("/subShotDan_3.png");
				break;
			// Gauge 30 ends this phase. Gauges with no case, such as 7, 10 or 16 to 29, are idle
			// frames that still advance the loading bar.
			case 30:
				return true;
			default:
				break;
			}
		} else {
			if (dangerImage != null)
				dangerImage = null;
			if (hpBarImage != null)
				hpBarImage = null;
			if (dialogImage != null)
				dialogImage = null;
			if (heroImages != null) {
				heroImages = null;
			}
			heroSprite.release();
			if (heroSprite != null)
				heroSprite = null;
			if (choiceSmallImages != null)
				choiceSmallImages = null;
			if (superImage != null)
				superImage = null;
			if (shotImages != null)
				shotImages = null;
			if (shot2Images != null)
				shot2Images = null;
			if (shot3Images != null)
				shot3Images = null;
			if (popBackground != null)
				popBackground = null;
			if (popMenuFrame != null)
				popMenuFrame = null;
			if (popMenuItems != null)
				popMenuItems = null;
			if (chBgImage != null)
				chBgImage = null;
			if (overImage != null)
				overImage = null;
			if (explosionImage != null)
				explosionImage = null;
			if (hitImages != null)
				hitImages = null;
			if (enemyShotImages != null)
				enemyShotImages = null;
			if (lifeImage != null)
				lifeImage = null;
			if (rideImage != null)
				rideImage = null;
			if (gauzeImage != null)
				gauzeImage = null;
			if (subShotImages != null)
				subShotImages = null;
			if (sa2Images != null)
				sa2Images = null;
			if (sa3Images != null)
				sa3Images = null;
			if (boomIcons != null)
				boomIcons = null;
			System.gc();
		}
		return false;
	}

	/**
	 * Stage data loads on fixed gauges: bosses at 2, backgrounds at 7, and enemy images at 10-14
	 * depending on the stage. With load = false the boss, background and enemy images are freed.
	 */
	private boolean loadStageData(boolean load, int gauge) {
		if (gauge < 0) {
			printLog("error in loadData_2 guage < 0");
			return false;
		}
		if (!load) {
			if (bosses != null) {
				for (int index = 0; index < bosses.length; index++) {
					if (bosses[index].images != null) {
						for (int j = 0; j < bosses[index].images.length; j++) {
							bosses[index].images[j] = null;
						}
						bosses[index].images = null;
					}
				}
				bosses = null;
				currentBoss = null;
			}
			if (stageBackgrounds != null) {
				for (int index = 0; index < stageBackgrounds.length; index++) {
					stageBackgrounds[index] = null;
				}
				stageBackgrounds = null;
			}
			for (int i = 0; i < enemyImages.length; i++) {
				for (int j = 0; j < enemyImages[i].length; j++) {
					enemyImages[i][j] = null;
				}
			}
			System.gc();
			return false;
		}
		switch (gauge) {
		case 2:
			// Bosses are built only when none exist. Release sets bosses back to null, and
			// drawStageLoading releases before loading, so each stage gets a fresh boss chain.
			if (bosses == null) {
				bosses = new BossController[bossOrder[stage - 1].length];
				for (int index = 0; index < bosses.length; index++) {
					bosses[index] = new BossController(this, bossOrder[stage - 1][index]);
				}
				currentBoss = bosses[0];
				bossIndex = 0;
			}
			break;
		case 7:
			// The path is built from the stage number and image index; for example, stage 2 image
			// 0 reads /stage2/0.png.
			stageBackgrounds = new Image[stageBackgroundCounts[stage - 1]];
			for (int i = 0; i < stageBackgrounds.length; i++) {
				stageBackgrounds[i] = loadImage(new StringBuffer("/stage").append(stage).append("/").append(i)
						.append(".png").toString());
			}
			break;
		default:
			break;
		}

		// Each stage fills only the enemyImages rows for its own enemy types. Release clears every
		// row before the next stage loads.
		switch (stage) {
		case 1:
			switch (gauge) {
			case 11:
				for (int i = 0; i < 1; i++) {
					enemyImages[40][0] = loadImage(new StringBuffer("/enemy/e40_").append(0).append(".png").toString());
				}
				break;
			case 13:
				for (int i = 0; i < 2; i++) {
					if (i == 0) {
						enemyImages[46][0] = loadImage(
								new StringBuffer("/enemy/e46_").append(0).append(".png").toString());
					} else {
						enemyImages[46][1] = loadImage("/effect.png");
					}
				}
				break;
			case 14:
				for (int i = 0; i < 2; i++) {
					if (i == 0) {
						enemyImages[11][0] = loadImage(
								new StringBuffer("/enemy/e_2_11_").append(0).append(".png").toString());
					} else {
						// Reuses the effect image loaded at gauge 13 instead of loading it again.
						// This depends on gauge 13 running before gauge 14.
						enemyImages[11][1] = enemyImages[46][1];
					}
				}
				for (int i = 0; i < 1; i++) {
					enemyImages[12][0] = loadImage(
							new StringBuffer("/enemy/e_2_12_").append(0).append(".png").toString());
				}
				break;
			default:
				break;
			}
			break;
		case 2:
			switch (gauge) {
			case 10:
				for (int i = 0; i < 2; i++) {
					if (i == 0) {
						enemyImages[11][0] = loadImage(
								new StringBuffer("/enemy/e_2_11_").append(0).append(".png").toString());
					} else {
						enemyImages[11][1] = loadImage("/effect.png");
					}
				}
				break;
			case 11:
				for (int i = 0; i < 1; i++) {
					enemyImages[12][0] = loadImage(
							new StringBuffer("/enemy/e_2_12_").append(0).append(".png").toString());
				}
				break;
			case 12:
				for (int i = 0; i < 2; i++) {
					if (i == 0) {
						enemyImages[46][0] = loadImage(
								new StringBuffer("/enemy/e46_").append(0).append(".png").toString());
					} else {
						// Shares the effect image loaded at gauge 10, which runs earlier in the
						// same phase.
						enemyImages[46][1] = enemyImages[11][1];
					}
				}
				break;
			case 13:
				for (int i = 0; i < 1; i++) {
					enemyImages[40][0] = loadImage(new StringBuffer("/enemy/e40_").append(0).append(".png").toString());
				}
				break;
			default:
				break;
			}
			break;
		case 3:
			switch (gauge) {
			case 10:
				for (int i = 0; i < 1; i++) {
					enemyImages[50][0] = loadImage(
							new StringBuffer("/enemy/e_3_50_").append(0).append(".png").toString());
				}
				break;
			case 11:
				enemyImages[51][0] = loadImage("/enemy/e_3_51_0.png");
				break;
			case 12:
				for (int i = 0; i < 2; i++) {
					if (i == 0) {
						enemyImages[46][0] = loadImage(
								new StringBuffer("/enemy/e46_").append(0).append(".png").toString());
					} else {
						enemyImages[46][1] = loadImage("/effect.png");
					}
				}
				break;
			case 13:
				enemyImages[52][0] = loadImage("/enemy/e_3_52.png");
				break;
			default:
				break;
			}
			break;
		case 4:
			switch (gauge) {
			case 10:
				for (int i = 0; i < 1; i++) {
					enemyImages[59][0] = loadImage(
							new StringBuffer("/enemy/e_4_61_").append(0).append(".png").toString());
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		if (gauge == 30) {
			return true;
		}
		return false;
	}

	/**
	 * Logs the path and returns null when the image cannot be created, so callers receive null
	 * rather than an exception.
	 */
	private static Image loadImage(String filename) {
		Image image = null;
		try {
			image = Image.createImage(filename);
		} catch (Exception ex) {
			System.out.println(new StringBuffer("initImage ### ").append(filename).append(" ### error  &&  ")
					.append(ex.toString()).toString());
		}
		return image;
	}

	/**
	 * Tests body contact only: each live enemy box against the hero box, then the active boss.
	 * Each box is the sprite's box values 0 to 3 offset by the sprite's position. Touching an
	 * enemy removes it with no explosion or score, because its enemyDeathTimer stays at 99 from
	 * spawning.
	 */
	private void checkCollisions() {
		for (int i = 0; i < 20; i++) {
			if (enemyAlive[i]) {
				AnimSprite enemySpr = enemySprites[enemyType[i]][i];
				int eLeft = enemySpr.getBoxValue(0, false) + enemySpr.x;
				int eTop = enemySpr.getBoxValue(1, false) + enemySpr.y;
				int eRight = enemySpr.getBoxValue(2, false) + enemySpr.x;
				int eBottom = enemySpr.getBoxValue(3, false) + enemySpr.y;
				AnimSprite hero = heroSprite;
				int hLeft = hero.getBoxValue(0, false) + hero.x;
				int hTop = hero.getBoxValue(1, false) + hero.y;
				int hRight = hero.getBoxValue(2, false) + hero.x;
				int hBottom = hero.getBoxValue(3, false) + hero.y;
				if (enemyAlive[i] && playerAlive && enemySprites[enemyType[i]][i].collides(eLeft, eTop, eRight,
						eBottom, hLeft, hTop, hRight, hBottom)) {
					loseLife();
					enemyAlive[i] = false;
				}
			}
		}
		// After the first contact playerAlive is false, so this check stops until the hero
		// respawns.
		if (playerAlive && currentBoss.active) {
			AnimSprite bossSpr = bossSprites[currentBoss.stage - 1];
			int bLeft = bossSpr.getBoxValue(0, false) + bossSpr.x;
			int bTop = bossSpr.getBoxValue(1, false) + bossSpr.y;
			int bRight = bossSpr.getBoxValue(2, false) + bossSpr.x;
			int bBottom = bossSpr.getBoxValue(3, false) + bossSpr.y;
			AnimSprite hero = heroSprite;
			int hLeft = hero.getBoxValue(0, false) + hero.x;
			int hTop = hero.getBoxValue(1, false) + hero.y;
			int hRight = hero.getBoxValue(2, false) + hero.x;
			int hBottom = hero.getBoxValue(3, false) + hero.y;
			if (bossSprites[currentBoss.stage - 1].collides(bLeft, bTop, bRight, bBottom, hLeft, hTop, hRight,
					hBottom)) {
				loseLife();
			}
		}
	}

	/**
	 * Respawn after a lost life: full energy, 3 bombs and 60 frames of protection. The hero
	 * returns to the horizontal centre, 40 pixels below the vertical middle, which is (120, 200)
	 * on a 240 by 320 screen.
	 */
	private void resetPlayer() {
		invincible = false;
		playerAlive = true;
		deathTimer = 0;
		energy = 100;
		bombCount = 3;
		invincibleTimer = 60;
		shotTimer = freezeTimer >> 1;
		subShotTimer = 0;
		heroSprite.x = screenWidth / 2;
		heroSprite.y = (screenHeight >> 1) + 40;
	}

	private void updatePlayer() {
		movePlayer();
		if (freezeTimer > 0)
			freezeTimer--;
		if (invincibleTimer > 0)
			invincibleTimer--;
		// shotTimer keeps counting down between shots, and fireMainShot runs on the frame it
		// passes below 0. With a reload of 5, the count runs 4, 3, 2, 1, 0, -1, so that weapon
		// fires every sixth frame.
		shotTimer--;
		if (shotTimer < 0) {
			fireMainShot();
		}
		// The side shot needs weapon level 2 or higher. It fires on the frame subShotTimer reaches
		// exactly 0, and fireSubShot reloads it. A reload of 10 gives a side volley every 10
		// frames.
		if (weaponLevel >= 2) {
			if (getSubShotTimer() > 0) {
				subShotTimer--;
			}
			if (subShotTimer == 0)
				fireSubShot();
		}
		moveBullets();
		for (int i = 0; i < bombActive.length; i++) {
			if (bombActive[i]) {
				// an active bomb wipes all enemy bullets
				for (int j = 0; j < enemyBulletActive.length; j++) {
					enemyBulletActive[j] = false;
				}
				// Bomb 0 ends after 70 frames and bomb 1 after 89. Bomb 2 has no limit here;
				// checkBulletHits clears it once no bomb bullets remain.
				switch (i) {
				case 0:
					if (bombTimer >= 70) {
						bombActive[0] = false;
					}
					break;
				case 1:
					if (bombTimer >= 89) {
						bombActive[1] = false;
					}
					break;
				default:
					break;
				}
				bombTimer++;
				return;
			}
		}
	}

	private int getSubShotTimer() {
		return subShotTimer;
	}

	/**
	 * The wave script advances on ticks 1, 31, 61 and so on. The exact-remainder test relies on
	 * tick passing through each value, which holds with the timeScale of 1 that initStage sets.
	 */
	private void updateWorld() {
		if (tick % 30 == 1) {
			advanceWaveScript();
		}
		moveEnemies();
		updateEnemyFire();
		moveEnemyBullets();
		checkEnemyBulletHits();
	}

	/**
	 * While the boss sprite plays action 1, the boss only waits for that animation to end, then
	 * switches to action 0 and centres vertically. After that, BossController ticks the boss state
	 * every frame, and ticks its attacks once started is set.
	 */
	private void updateBoss() {
		if (bossFight && currentBoss.active) {
			if (bossSprites[currentBoss.stage - 1].getAction() == 1) {
				if (bossSprites[currentBoss.stage - 1].animationEnded) {
					bossSprites[currentBoss.stage - 1].setAction(0, false, true);
					currentBoss.centerY = screenHeight >> 1;
					bossSprites[currentBoss.stage - 1].y = currentBoss.centerY;
				}
			} else {
				BossController.tickStateOf(currentBoss);
				if (currentBoss.started) {
					BossController.tickAttackOf(currentBoss);
				}
			}
		}
	}

	/**
	 * Moves items first, then checks pickup against the moved positions.
	 */
	private void updateItems() {
		moveItems();
		collectItems();
	}

	/**
	 * Each of the four selections shows its own highlight image at a fixed position; selection 1
	 * picks its image by music state. The menu frame image is split into four equal rows, and row
	 * menuSelection is drawn centred above the pop-up background.
	 */
	private void drawPauseMenu(Graphics g) {
		clearScreenBlack(g);
		g.drawImage(chBgImage, screenWidth >> 1, 0, 17);
		g.drawImage(popBackground, screenWidth - popBackground.getWidth() >> 1,
				screenHeight - popBackground.getHeight(), 20);
		drawSoftKeyImages(g, okImage, backImage);
		if (menuSelection == 0) {
			g.drawImage(popMenuItems[0], 132, 4, 20);
		} else if (menuSelection == 1) {
			if (musicOn) {
				g.drawImage(popMenuItems[1], 72, 39, 20);
			} else {
				g.drawImage(popMenuItems[2], 72, 39, 20);
			}
		} else if (menuSelection == 2) {
			g.drawImage(popMenuItems[3], 114, 50, 20);
		} else {
			g.drawImage(popMenuItems[4], 93, 93, 20);
		}
		// For example, with a 200-pixel-high frame image, selection 2 draws source rows 100 to
		// 149.
		g.drawRegion(popMenuFrame, 0, menuSelection * popMenuFrame.getHeight() / 4, popMenuFrame.getWidth(),
				popMenuFrame.getHeight() / 4, Sprite.TRANS_NONE, screenWidth - popMenuFrame.getWidth() >> 1,
				screenHeight - popBackground.getHeight() + 10, 0);
	}

	public final void paint(Graphics g) {
		// Wraps before reaching Integer.MAX_VALUE, so frameCounter stays non-negative for the
		// modulo-based animation picks.
		frameCounter = (frameCounter + 1) % 2147483646;
		graphicsWrapper = wrapGraphics(g);
		currentGraphics = g;
		// The return-to-main-menu confirmation replaces every other screen while askMainMenu is
		// set; text is centred with the two answers in the bottom corners.
		if (askMainMenu) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			g.drawString("\u662f\u5426\u56de\u4e3b\u83dc\u5355",
					screenWidth - font.stringWidth("\u662f\u5426\u56de\u4e3b\u83dc\u5355") >> 1,
					(screenHeight - font.getHeight()) / 2, 0);
			g.drawString("\u786e\u5b9a", 0, screenHeight - font.getHeight(), 0);
			g.drawString("\u8fd4\u56de", screenWidth - font.stringWidth("\u8fd4\u56de"),
					screenHeight - font.getHeight(), 0);
			return;
		}
		paintState(g);
	}

	private static GraphicsWrapper wrapGraphics(Graphics g) {
		return GraphicsAdapter.wrap(g);
	}

	/**
	 * Draws the screen for the current state. The logo, start, loading and gameplay draws also
	 * advance their own state, so these paints are part of the game logic. Anchor 3 centres an
	 * image, 17 is top-centre and 24 is top-right.
	 */
	private void paintState(Graphics g) {
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		switch (state) {
		case 0:
			drawLogoScreen(g);
			return;
		case 1:
			drawStartScreen(g);
			return;
		case 2:
			drawAbout(g);
			return;
		case 3:
			drawGameplay(g);
			return;
		case 4:
			drawHelp(g);
			return;
		case 6:
			drawPassStage(g);
			return;
		case 7:
			drawStageLoading(g);
			return;
		case 8:
			drawPauseMenu(g);
			return;
		case 9:
			drawRanking(g);
			return;
		case 12:
			drawChoiceScreen(g);
			break;
		// Exit confirmation shared by states 100 and 103; keyPressed answers the two states
		// differently.
		case 100:
		case 103:
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(lastScreenImage, screenWidth >> 1, screenHeight >> 1, 3);
			g.setColor(0xffffff);
			g.drawString("\u786e\u8ba4\u9000\u51fa", screenWidth >> 1, screenHeight >> 1, 17);
			g.drawString("\u5426", 0, screenHeight - g.getFont().getHeight(), 0);
			g.drawString("\u662f", screenWidth, screenHeight - g.getFont().getHeight(), 24);
			return;
		case 101:
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(lastScreenImage, screenWidth >> 1, screenHeight >> 1, 3);
			g.setColor(0xffffff);
			g.drawString("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", screenWidth >> 1, screenHeight - 32 >> 1, 17);
			g.drawString("\u5c3d\u5728\u6e38\u620f\u9891\u9053", screenWidth >> 1, (screenHeight - 18 >> 1) + 18,
					17);
			g.drawString("  ", screenWidth >> 1, (screenHeight >> 1) + 32, 17);
			g.drawString("\u786e\u5b9a", 0, screenHeight - g.getFont().getHeight(), 0);
			g.drawString("\u9000\u51fa", screenWidth, screenHeight - g.getFont().getHeight(), 24);
			return;
		case 102:
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(lastScreenImage, screenWidth >> 1, screenHeight >> 1, 3);
			g.setColor(0xffffff);
			g.drawString("\u4f60\u786e\u5b9a\u8981\u8bbf\u95ee\u6e38\u620f\u9891\u9053", screenWidth >> 1,
					screenHeight - 32 >> 1, 17);
			g.drawString("\u5e76\u9000\u51fa\u6e38\u620f\u5417\uff1f", screenWidth >> 1,
					(screenHeight - 18 >> 1) + 18, 17);
			g.drawString("\u786e\u5b9a", 0, screenHeight - g.getFont().getHeight(), 0);
			g.drawString("\u8fd4\u56de", screenWidth, screenHeight - g.getFont().getHeight(), 24);
			return;
		case 104:
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			g.drawString("\u6682\u505c", screenWidth >> 1, screenHeight >> 1, 17);
			g.drawString("\u8fd4\u56de", screenWidth, screenHeight - g.getFont().getHeight(), 24);
			return;
		default:
			break;
		}
	}

	/**
	 * The selected hero's car animates while the other is frozen on one frame, and the cursor
	 * sprite sits over the selection. lineScroll moves the line strips one pixel per frame.
	 * Drawing each strip at lineScroll and again one strip width to the left makes the scroll wrap
	 * without a gap.
	 */
	private void drawChoiceScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(choiceSmallImages[1], 151, 38, 20);
		g.drawRegion(choiceSmallImages[1], 0, 0, choiceSmallImages[1].getWidth(), choiceSmallImages[1].getHeight(),
				Sprite.TRANS_MIRROR, 13, 181, 0);
		if (selectedHero == 0) {
			choiceCursorSprite.x = 183;
			choiceCursorSprite.y = 84;
			choiceCursorSprite.setAction(3, false, true);
			choiceCursorSprite.draw(graphicsWrapper, choiceCursorSprite.x, choiceCursorSprite.y, false, false);
			choiceCursorSprite.nextFrame();
			choiceCursorSprite.drawFrame(graphicsWrapper, 51, 228, 0, false, false);
		} else if (selectedHero == 1) {
			choiceCursorSprite.x = 51;
			choiceCursorSprite.y = 228;
			choiceCursorSprite.setAction(1, false, true);
			choiceCursorSprite.draw(graphicsWrapper, choiceCursorSprite.x, choiceCursorSprite.y, false, false);
			choiceCursorSprite.nextFrame();
			choiceCursorSprite.drawFrame(graphicsWrapper, 183, 84, 8, false, false);
		}
		if (++lineScroll > choiceLineImage.getWidth()) {
			lineScroll = 0;
		}
		g.drawImage(choiceBgImage, screenWidth >> 1, screenHeight >> 1, 3);
		g.drawImage(choiceLineImage, lineScroll, 20, 0);
		g.drawImage(choiceLineImage, lineScroll - choiceLineImage.getWidth(), 20, 0);
		g.drawImage(choiceLineImage, lineScroll, 260, 0);
		g.drawImage(choiceLineImage, lineScroll - choiceLineImage.getWidth(), 260, 0);
		g.drawImage(choiceSmallImages[0], 10, 24, 20);
		g.drawRegion(choiceSmallImages[0], 0, 0, choiceSmallImages[0].getWidth(), choiceSmallImages[0].getHeight(),
				Sprite.TRANS_MIRROR, screenWidth - choiceSmallImages[0].getWidth() - 10, 186, 0);
		g.drawImage(controlBgImage, 0, screenHeight - controlBgImage.getHeight(), 20);
		if (selectedHero == 0) {
			carSprites[0].draw(graphicsWrapper, 60, 80, false, false);
			carSprites[0].nextFrame();
			carSprites[1].drawFrame(graphicsWrapper, 185, 239, 1, false, false);
			g.drawImage(choiceHeroExtra[1], 185, 239, 33);
		} else if (selectedHero == 1) {
			carSprites[0].drawFrame(graphicsWrapper, 60, 80, 2, false, false);
			carSprites[1].draw(graphicsWrapper, 185, 239, false, false);
			carSprites[1].nextFrame();
			g.drawImage(choiceHeroExtra[0], 56, 80, 33);
		}
		drawSoftKeyImages(g, okImage, backImage);
	}

	/**
	 * Steps through subState on successive paints. Step 0 loads and shows the logo. Step 1 shows
	 * it again after at least 1.5 s. Step 2 loads the menu images and, after another 1.5 s,
	 * switches to the start screen. The waits are Thread.sleep calls inside paint, so the game
	 * thread is held for that time; exceptions are swallowed.
	 */
	private void drawLogoScreen(Graphics g) {
		try {
			switch (subState++) {
			case 0:
				logoImage = loadImage("/logo.png");
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0xffffff);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, 3);
				startTime = System.currentTimeMillis();
				return;
			case 1:
				logoImage = null;
				System.gc();
				// Sleeps only for what remains of 1500 ms since startTime, and not at all if more
				// time has already passed.
				if (1500L - (System.currentTimeMillis() - startTime) > 0L) {
					Thread.sleep(1500L - (System.currentTimeMillis() - startTime));
				}
				logoImage = loadImage("/logo.png");
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0xffffff);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, 3);
				startTime = System.currentTimeMillis();
				System.gc();
				return;
			case 2:
				logoImage = null;
				System.gc();
				// loadStep 0 finishes in one call whatever the gauge, so the 30 here has no
				// effect.
				loadStep(0, true, 30);
				setState((byte) 1);
				menuCounter = 0;
				menuSelection = 0;
				if (1500L - (System.currentTimeMillis() - startTime) > 0L) {
					Thread.sleep(1500L - (System.currentTimeMillis() - startTime));
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * subState 0 to 2 only let three frames pass before the menu appears; from 3 on, keyPressed
	 * accepts menu input. menuImage is cut into 8 rows, one per entry, and row menuSelection is
	 * drawn with its bottom centre 23 pixels above the screen bottom. Entries 1 and 4 sit 6 pixels
	 * to the right.
	 */
	private void drawStartScreen(Graphics g) {
		menuCounter++;
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(titleImages[0], 0, 0, 20);
		switch (subState) {
		case 0:
		case 1:
		case 2:
			subState++;
			return;
		case 3:
			// Entry 5 also overlays a quarter-width cell showing the music state: row 0 when on,
			// and row 7 of the second column when off.
			if (menuSelection == 5) {
				if (musicOn) {
					g.drawRegion(menuImage, 0, 0 * menuImage.getHeight() / 8, menuImage.getWidth() / 4,
							menuImage.getHeight() / 8, Sprite.TRANS_NONE, (screenWidth >> 1) + menuImage.getWidth() / 4,
							screenHeight - 23, 33);
				} else {
					g.drawRegion(menuImage, menuImage.getWidth() / 4, 7 * menuImage.getHeight() / 8,
							menuImage.getWidth() / 4, menuImage.getHeight() / 8, Sprite.TRANS_NONE,
							(screenWidth >> 1) + menuImage.getWidth() / 4, screenHeight - 23, 33);
				}
			}
			if (menuSelection != 1 && menuSelection != 4) {
				menuOffsetX = 0;
			} else {
				menuOffsetX = 6;
			}
			g.drawRegion(menuImage, 0, menuSelection * menuImage.getHeight() / 8, menuImage.getWidth(),
					menuImage.getHeight() / 8, Sprite.TRANS_NONE,
					(screenWidth >> 1) + menuOffsetX, screenHeight - 23, 33);
			// Arrows on both sides of the menu label, the right one mirrored, both with their
			// bottom at y 297.
			Image arrowImage = loadImage("/arrow.png");
			g.drawImage(arrowImage, screenWidth - menuImage.getWidth() - arrowImage.getWidth() - 10 >> 1,
					297 - arrowImage.getHeight(), 20);
			g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), Sprite.TRANS_MIRROR,
					screenWidth + menuImage.getWidth() + arrowImage.getWidth() + 10 >> 1,
					297 - arrowImage.getHeight(), 0);
			break;
		default:
			break;
		}
	}

	/**
	 * Draws and animates live enemies of types 10 to 29, or their explosion for 18 frames after
	 * death, going from slot 19 down. It also clears the enemyShooting and enemyHit flags of each
	 * live slot, so those flags last only from the update that set them until this paint.
	 */
	private void drawSmallEnemies(Graphics g) {
		for (int i = 19; i >= 0; i--) {
			if (enemyType[i] >= 10 && enemyType[i] <= 29) {
				if (enemyAlive[i]) {
					switch (enemyType[i]) {
					case 10:
						enemySprites[enemyType[i]][i].draw(graphicsWrapper, enemySprites[enemyType[i]][i].x,
								enemySprites[enemyType[i]][i].y, false, false);
						enemySprites[enemyType[i]][i].nextFrame();
						break;
					case 11:
						enemySprites[enemyType[i]][i].draw(graphicsWrapper, enemySprites[enemyType[i]][i].x,
								enemySprites[enemyType[i]][i].y, false, false);
						enemySprites[enemyType[i]][i].nextFrame();
						break;
					case 12:
					case 13:
						enemySprites[enemyType[i]][i].draw(graphicsWrapper, enemySprites[enemyType[i]][i].x,
								enemySprites[enemyType[i]][i].y, false, false);
						enemySprites[enemyType[i]][i].nextFrame();
						break;
					case 29:
						enemySprites[enemyType[i]][i].draw(graphicsWrapper, enemySprites[enemyType[i]][i].x,
								enemySprites[enemyType[i]][i].y, false, false);
						enemySprites[enemyType[i]][i].nextFrame();
						break;
					default:
						break;
					}
					enemyShooting[i] = false;
					enemyHit[i] = false;
				} else if (enemyDeathTimer[i] < 18) {
					// Types 11 and 46 explode in four places, the others in one. The explosion
					// draws only for counter values 0 to 14, so the last three counts show nothing
					// while the slot stays blocked.
					if (enemyType[i] != 11 && enemyType[i] != 46) {
						drawEnemyExplosion(g, enemyDeathTimer[i], enemyX[i], enemyY[i]);
						enemyDeathTimer[i]++;
					} else {
						drawEnemyExplosion(g, enemyDeathTimer[i], enemyX[i], enemyY[i]);
						drawEnemyExplosion(g, enemyDeathTimer[i], enemyX[i] + 20, enemyY[i] + 20);
						drawEnemyExplosion(g, enemyDeathTimer[i], enemyX[i] - 20, enemyY[i] - 40);
						drawEnemyExplosion(g, enemyDeathTimer[i], enemyX[i], enemyY[i] - 60);
						enemyDeathTimer[i]++;
					}
				}
			}
		}
	}

	/**
	 * Same pass for types 40 and up; here type 46 explodes at three offsets.
	 */
	private void drawLargeEnemies(Graphics g) {
		for (int i = 19; i >= 0; i--) {
			if (enemyType[i] >= 40) {
				if (enemyAlive[i]) {
					switch (enemyType[i]) {
					case 40:
					case 59:
						enemySprites[enemyType[i]][i].draw(graphicsWrapper, enemySprites[enemyType[i]][i].x,
								enemySprites[enemyType[i]][i].y, false, false);
						enemySprites[enemyType[i]][i].nextFrame();
						break;
					case 46:
						enemySprites[enemyType[i]][i].draw(graphicsWrapper, enemySprites[enemyType[i]][i].x,
								enemySprites[enemyType[i]][i].y, false, false);
						enemySprites[enemyType[i]][i].nextFrame();
						break;
					case 49:
						enemySprites[enemyType[i]][i].draw(graphicsWrapper, enemySprites[enemyType[i]][i].x,
								enemySprites[enemyType[i]][i].y, false, false);
						enemySprites[enemyType[i]][i].nextFrame();
						break;
					case 50:
						enemySprites[enemyType[i]][i].draw(graphicsWrapper, enemySprites[enemyType[i]][i].x,
								enemySprites[enemyType[i]][i].y, false, false);
						enemySprites[enemyType[i]][i].nextFrame();
						break;
					case 51:
						enemySprites[enemyType[i]][i].draw(graphicsWrapper, enemySprites[enemyType[i]][i].x,
								enemySprites[enemyType[i]][i].y, false, false);
						enemySprites[enemyType[i]][i].nextFrame();
						break;
					case 52:
						enemySprites[enemyType[i]][i].draw(graphicsWrapper, enemySprites[enemyType[i]][i].x,
								enemySprites[enemyType[i]][i].y, false, false);
						enemySprites[enemyType[i]][i].nextFrame();
						break;
					default:
						break;
					}
					enemyShooting[i] = false;
					enemyHit[i] = false;
				} else if (enemyDeathTimer[i] < 18) {
					if (enemyType[i] == 46) {
						drawEnemyExplosion(g, enemyDeathTimer[i], enemyX[i], enemyY[i]);
						drawEnemyExplosion(g, enemyDeathTimer[i], enemyX[i] + 20, enemyY[i] - 20);
						drawEnemyExplosion(g, enemyDeathTimer[i], enemyX[i] - 20, enemyY[i] + 20);
						enemyDeathTimer[i]++;
					} else {
						drawEnemyExplosion(g, enemyDeathTimer[i], enemyX[i], enemyY[i]);
						enemyDeathTimer[i]++;
					}
				}
			}
		}
	}

	/**
	 * Outside dialogs, draws the layers from the background up, and also runs boss defeat, boss
	 * chaining and the stage end. A boss counts as beaten once its health is below zero (exactly 0
	 * is not enough). It scores its maxHealth and clears all enemy bullets. After its destruction
	 * animation, the next boss in bosses takes over at the same centre, or the stage starts ending
	 * after the last one.
	 */
	private void drawGameplay(Graphics g) {
		drawBackground(g);
		if (!inDialog) {
			if (bombTimer > 0 && bombTimer < 10 && bombTimer % 2 == 0) {
				drawBombFlash(g);
			}
			drawSmallEnemies(g);
			if (bossFight) {
				BossController.renderFlash(currentBoss, g);
				if (currentBoss.health < 0 && currentBoss.active) {
					currentBoss.active = false;
					addScore(currentBoss.maxHealth);
					for (int i = 0; i < 80; i++) {
						enemyBulletActive[i] = false;
					}
				}
				if (currentBoss.active) {
					BossController.renderAnimation(currentBoss, g);
				} else if (BossController.renderDestruction(currentBoss, g)) {
					if (bossIndex < bosses.length - 1) {
						currentBoss = bosses[++bossIndex];
						currentBoss.active = true;
						currentBoss.centerX = bosses[bossIndex - 1].centerX;
						currentBoss.centerY = bosses[bossIndex - 1].centerY;
					} else {
						bossFight = false;
						stageEnding = true;
						stageEndTimer = 100;
						flashTimer = 0;
						flashDone = false;
					}
				}
			}
			drawLargeEnemies(g);
			drawItems(g);
			drawPlayerBullets(g);
			drawPlayer(g);
			drawEnemyBullets(g);
			drawHud(g);
			drawGameOver(g);
			updateStageEnd();
			return;
		}
		drawPlayer(g);
		if (stage == 1) {
			dialogBase = 0;
			// The listed indices use the layout with the dialog box at the top; every other line
			// uses the bottom layout.
			if (dialogIndex != 1 && dialogIndex != 2 && dialogIndex != 4 && dialogIndex != 5 && dialogIndex != 7
					&& dialogIndex != 9 && dialogIndex != 11) {
				drawDialogTextAtBottom(g);
			} else {
				drawDialogTextAtTop(g);
			}
		}
		if (stage == 2) {
			dialogBase = 11;
			if (dialogIndex + dialogBase != 12 && dialogIndex + dialogBase != 13) {
				drawDialogTextAtBottom(g);
			} else {
				drawDialogTextAtTop(g);
			}
		}
		if (stage == 3) {
			dialogBase = 14;
			if (dialogIndex + dialogBase == 17 || dialogIndex + dialogBase == 18 || dialogIndex + dialogBase == 20
					|| dialogIndex + dialogBase == 21) {
				drawDialogTextAtTop(g);
				return;
			}
			drawDialogTextAtBottom(g);
		}
	}

	/**
	 * Top layout: the mirrored dialog box sits top left, the right car animates, and the left car
	 * is frozen on frame 2. The text is wrapped at five character widths, clipped to two lines and
	 * centred in the box.
	 */
	private void drawDialogTextAtTop(Graphics g) {
		g.drawRegion(choiceSmallImages[0], 0, 0, choiceSmallImages[0].getWidth(), choiceSmallImages[0].getHeight(),
				Sprite.TRANS_MIRROR, screenWidth - choiceSmallImages[0].getWidth() - 10, 10, 0);
		g.drawImage(choiceSmallImages[0], 10, screenHeight - 7 - choiceSmallImages[0].getHeight(), 20);
		carSprites[0].drawFrame(graphicsWrapper, 65, screenHeight - 15, 2, false, false);
		g.drawImage(choiceHeroExtra[0], 60, screenHeight - 15, 33);
		g.drawRegion(dialogImage, 0, 0, dialogImage.getWidth(), dialogImage.getHeight(), Sprite.TRANS_MIRROR, 0, 0, 20);
		carSprites[1].draw(graphicsWrapper, 172, 65, false, false);
		carSprites[1].nextFrame();
		// wrapText splits on '^' as well as on width, so the text file can force line breaks.
		TextLines s = wrapText(dialogText[dialogBase + dialogIndex], font, charWidth * 5, '^');
		String textlines[] = new String[s.count];
		s.copyInto(textlines);
		drawLines(g, textlines, dialogImage.getWidth() - 20 - 5 * charWidth >> 1,
				dialogImage.getHeight() - 2 * lineHeight >> 1, charWidth * 5, 2 * lineHeight, 0xffffff, 0, 0);
	}

	/**
	 * Bottom layout: the mirror image of the top layout, with the box at the bottom right and the
	 * left car animating while the right one is frozen on frame 1.
	 */
	private void drawDialogTextAtBottom(Graphics g) {
		g.drawImage(choiceSmallImages[0], 10, screenHeight - choiceSmallImages[0].getHeight() - 7, 20);
		g.drawRegion(choiceSmallImages[0], 0, 0, choiceSmallImages[0].getWidth(), choiceSmallImages[0].getHeight(),
				Sprite.TRANS_MIRROR, screenWidth - choiceSmallImages[0].getWidth() - 10, 10, 0);
		carSprites[1].drawFrame(graphicsWrapper, 172, 65, 1, false, false);
		g.drawImage(choiceHeroExtra[1], 172, 65, 33);
		g.drawImage(dialogImage, screenWidth - dialogImage.getWidth() - 10, screenHeight - dialogImage.getHeight() - 10,
				20);
		carSprites[0].draw(graphicsWrapper, 65, screenHeight - 15, false, false);
		carSprites[0].nextFrame();
		TextLines s = wrapText(dialogText[dialogBase + dialogIndex], font, charWidth * 5, '^');
		String textlines[] = new String[s.count];
		s.copyInto(textlines);
		drawLines(g, textlines, screenWidth - dialogImage.getWidth() - 12 + 30,
				screenHeight - dialogImage.getHeight() - 10 + (dialogImage.getHeight() - 2 * lineHeight >> 1),
				charWidth * 5, 2 * lineHeight, 0xffffff, 0, 0);
	}

	/**
	 * Runs the stage load across frames. subState 0 frees the previous stage data, subState 1
	 * calls step 1 with gauges 0 to 30, and subState 2 calls step 2 with gauges 0 to 30, then sets
	 * up the stage and switches to play. Each loading phase takes 31 paints. Meanwhile the cursor
	 * sprite glides one pixel per axis each frame toward a point 40 pixels below the screen
	 * centre.
	 */
	private void drawStageLoading(Graphics g) {
		switch (subState) {
		case 0:
			loadStep(2, false, 30);
			loadGauge = -1;
			subState++;
			break;
		case 1:
			// Phase 1 shows gauge / 2, reaching 15. Phase 2 adds gauge / 2 on every frame, so it
			// passes 30 around gauge 8 and stays capped after that.
			loadProgress = loadGauge / 2;
			if (loadStep(1, true, loadGauge)) {
				loadGauge = -1;
				subState++;
			}
			break;
		case 2:
			loadProgress += loadGauge / 2;
			if (loadStep(2, true, loadGauge)) {
				initStage();
				loadGauge = -1;
				// Setting loadProgress to -1 stops the frame lines at once, since -1 % 6 is -1.
				loadProgress = loadGauge;
				// Draws a single gameplay frame through four horizontal clip bands before play
				// starts.
				initTransition();
				runTransition();
				setState((byte) 3);
			}
			break;
		default:
			break;
		}
		if (loadProgress > 30) {
			loadProgress = 30;
		}
		loadGauge++;
		// A black overlay with alpha 0x5F, about 37 percent, dims the previous frame rather than
		// clearing it.
		fillTranslucentRect(g, 0, 0, screenWidth, screenHeight, 0x5F000000);
		if (selectedHero == 0) {
			choiceCursorSprite.setAction(2, false, true);
			if (--choiceCursorSprite.x <= screenWidth >> 1) {
				choiceCursorSprite.x = screenWidth >> 1;
			}
			if (++choiceCursorSprite.y >= (screenHeight >> 1) + 40) {
				choiceCursorSprite.y = (screenHeight >> 1) + 40;
			}
			choiceCursorSprite.draw(graphicsWrapper, choiceCursorSprite.x, choiceCursorSprite.y, false, false);
			choiceCursorSprite.nextFrame();
			// With loadProgress modulo 6 equal to 1 to 4, one edge of a 64 by 58 frame is drawn
			// (top, right, bottom, then right again); at 0 or 5 none is drawn.
			if (loadProgress % 6 == 1) {
				g.setColor(0xffffff);
				g.drawLine(choiceCursorSprite.x - 32, choiceCursorSprite.y - 50, choiceCursorSprite.x - 32 + 64,
						choiceCursorSprite.y - 50);
			} else if (loadProgress % 6 == 2) {
				g.setColor(0xffffff);
				g.drawLine(choiceCursorSprite.x - 32 + 64, choiceCursorSprite.y - 50, choiceCursorSprite.x - 32 + 64,
						choiceCursorSprite.y - 50 + 58);
			} else if (loadProgress % 6 == 3) {
				g.setColor(0xffffff);
				g.drawLine(choiceCursorSprite.x - 32, choiceCursorSprite.y - 50 + 58, choiceCursorSprite.x - 32 + 64,
						choiceCursorSprite.y - 50 + 58);
			} else if (loadProgress % 6 == 4) {
				g.setColor(0xffffff);
				g.drawLine(choiceCursorSprite.x - 32 + 64, choiceCursorSprite.y - 50 + 58,
						choiceCursorSprite.x - 32 + 64, choiceCursorSprite.y - 50);
			}
		} else if (selectedHero == 1) {
			if (++choiceCursorSprite.x >= screenWidth >> 1) {
				choiceCursorSprite.x = screenWidth >> 1;
			}
			if (--choiceCursorSprite.y <= (screenHeight >> 1) + 40) {
				choiceCursorSprite.y = (screenHeight >> 1) + 40;
			}
			choiceCursorSprite.setAction(0, false, true);
			choiceCursorSprite.draw(graphicsWrapper, choiceCursorSprite.x, choiceCursorSprite.y, false, false);
			choiceCursorSprite.nextFrame();
			if (loadProgress % 6 == 1) {
				g.setColor(0xffffff);
				g.drawLine(choiceCursorSprite.x - 32, choiceCursorSprite.y - 50, choiceCursorSprite.x - 32 + 64,
						choiceCursorSprite.y - 50);
			} else if (loadProgress % 6 == 2) {
				g.setColor(0xffffff);
				g.drawLine(choiceCursorSprite.x - 32 + 64, choiceCursorSprite.y - 50, choiceCursorSprite.x - 32 + 64,
						choiceCursorSprite.y - 50 + 58);
			} else if (loadProgress % 6 == 3) {
				g.setColor(0xffffff);
				g.drawLine(choiceCursorSprite.x - 32, choiceCursorSprite.y - 50 + 58, choiceCursorSprite.x - 32 + 64,
						choiceCursorSprite.y - 50 + 58);
			} else if (loadProgress % 6 == 4) {
				g.setColor(0xffffff);
				g.drawLine(choiceCursorSprite.x - 32 + 64, choiceCursorSprite.y - 50 + 58,
						choiceCursorSprite.x - 32 + 64, choiceCursorSprite.y - 50);
			}
		}
		// Set when hero 0 is confirmed, giving one all-white frame at the start of loading.
		if (flashScreen) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			flashScreen = false;
		}
	}

	/**
	 * Prepares a stage after its data is loaded. Score, lives, bombs and weapon reset only on
	 * stage 1, so later stages keep the player's progress. Every stage clears all pools, restarts
	 * the wave script and opens the stage dialog, which holds the world still until the player
	 * reads through it.
	 */
	private void initStage() {
		if (stage == 1) {
			gameInProgress = true;
			score = 0;
			lives = 3;
			bombCount = 3;
			// Hero 0 starts with weapon type 1 and hero 1 with type 2.
			weaponType = selectedHero + 1;
			weaponLevel = 1;
		}
		resetInput();
		playerAlive = true;
		deathTimer = 0;
		invincibleTimer = 60;
		invincible = false;
		subShotTimer = 20;
		heroSprite.x = screenWidth >> 1;
		heroSprite.y = (screenHeight >> 1) + 40;
		energy = 100;
		flashTimer = 0;
		dialogIndex = 1;
		waveLoaded = false;
		frameCounter = 0;
		inDialog = true;
		tick = 0;
		timeScale = 1;
		bossFight = false;
		stageEnding = false;
		for (int i = 0; i < bombActive.length; i++) {
			bombActive[i] = false;
		}
		for (int i = 0; i < 40; i++) {
			bulletActive[i] = false;
		}
		for (int i = 0; i < 20; i++) {
			enemyAlive[i] = false;
			// A death timer of 99 marks each slot free with no pending explosion, and a drop type
			// of 99 means no item.
			enemyDeathTimer[i] = 99;
			enemyDropType[i] = 99;
		}
		for (int i = 0; i < 80; i++) {
			enemyBulletActive[i] = false;
		}
		for (int i = 0; i < 10; i++) {
			itemActive[i] = false;
		}
	}

	/**
	 * An empty label is skipped; the other is drawn outlined in a bottom corner.
	 */
	private void drawSoftKeys(Graphics g, String left, String right) {
		g.setColor(0xffffff);
		if (left.length() != 0) {
			drawOutlinedText(g, left, 1, screenHeight - 1, 0xffffff, 0, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (right.length() != 0) {
			drawOutlinedText(g, right, screenWidth - 1, screenHeight - 1, 0xffffff, 0,
					Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * Places the two soft-key images flush with the bottom-left and bottom-right corners.
	 */
	private static void drawSoftKeyImages(Graphics g, Image left, Image right) {
		g.drawImage(left, 0, screenHeight - left.getHeight(), Graphics.TOP | Graphics.LEFT);
		g.drawImage(right, screenWidth - right.getWidth(), screenHeight - right.getHeight(),
				Graphics.TOP | Graphics.LEFT);
	}

	private static void clearScreenBlack(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Numbers the five scores down the screen in rows 20 pixels apart, starting at y 90.
	 */
	private void drawRanking(Graphics g) {
		g.drawImage(titleImages[1], 0, 0, 20);
		g.setColor(0xffffff);
		drawOutlinedText(g, "\u6392\u884c\u699c", screenWidth >> 1, 68, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);
		for (int i = 0; i < highScores.length; i++) {
			drawNumber(g, 1, String.valueOf(i + 1), 49, 90 + i * 20);
			drawNumber(g, 1, String.valueOf(highScores[i]), (screenWidth >> 1) + 10,
					90 + i * 20);
		}
		drawSoftKeys(g, "", "\u8fd4\u56de");
	}

	/**
	 * Wraps the second line of the help text at 144 pixels and lets textScroll move it within a
	 * 180-pixel window. textScroll is clamped between 0 and 180 - (lines + 1) * lineHeight; for
	 * example, 12 lines at 16 pixels give a lower limit of -28. Text shorter than the window ends
	 * up fixed at 0.
	 */
	private void drawHelp(Graphics g) {
		if (titleImages[1] == null) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
		} else {
			g.drawImage(titleImages[1], 0, 0, 20);
		}
		TextLines s = wrapText(helpText[1], font, 144, '^');
		String textlines[] = new String[s.count];
		s.copyInto(textlines);
		if (textScroll <= -((textlines.length + 1) * lineHeight - 180)) {
			textScroll = -((textlines.length + 1) * lineHeight - 180);
		}
		if (textScroll >= 0) {
			textScroll = 0;
		}
		drawLines(g, textlines, 49, 68, screenWidth, 180, 0xffffff, 0, textScroll);
		drawSoftKeys(g, "", "\u8fd4\u56de");
	}

	/**
	 * Same scrolling as drawHelp for the second line of the about text, in a 178-pixel window
	 * starting at y 70.
	 */
	private void drawAbout(Graphics g) {
		g.drawImage(titleImages[1], 0, 0, 20);
		TextLines s = wrapText(aboutText[1], font, 144, '^');
		String textlines[] = new String[s.count];
		s.copyInto(textlines);
		if (textScroll <= -((textlines.length + 1) * lineHeight - 180)) {
			textScroll = -((textlines.length + 1) * lineHeight - 180);
		}
		if (textScroll >= 0) {
			textScroll = 0;
		}
		drawLines(g, textlines, 49, 70, screenWidth, 178, 0xffffff, 0, textScroll);
		drawSoftKeys(g, "", "\u8fd4\u56de");
	}

	/**
	 * Opens a black band outward from the middle, 4 pixels a frame per side, until it covers the
	 * screen, and clips the two text lines to it. At 320 pixels high that takes 40 frames.
	 * keyPressed returns to the menu on any key.
	 */
	private void drawPassStage(Graphics g) {
		if (curtainHeight < screenHeight >> 1) {
			curtainHeight += 4;
		}
		if (curtainHeight >= screenHeight >> 1) {
			curtainHeight = screenHeight >> 1;
		}
		clearScreenBlack(g);
		g.setClip(0, (screenHeight >> 1) - curtainHeight, screenWidth, curtainHeight * 2);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		drawPlainText("\u901a    \u5173", screenWidth >> 1, screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER, g);
		drawPlainText("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", screenWidth >> 1, (screenHeight >> 1) + 20,
				Graphics.BOTTOM | Graphics.HCENTER, g);
	}

	/**
	 * Scrolls the first background down by tick pixels, wrapping every screenHeight + 1. A second
	 * copy one screen higher fills the gap, so at tick 100 the copies sit at y 100 and -220.
	 */
	private void drawBackground(Graphics g) {
		g.drawImage(stageBackgrounds[0], 0, tick % (screenHeight + 1), Graphics.TOP | Graphics.LEFT);
		g.drawImage(stageBackgrounds[0], 0, tick % (screenHeight + 1) - screenHeight, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Runs once lives reach 0. The over image blinks on for 10 of every 20 frames from frame 40.
	 * At frame 100 the stage data is released, the menu images reload, the score is submitted and
	 * the start menu appears ready for input.
	 */
	private void drawGameOver(Graphics g) {
		if (lives <= 0) {
			if (gameOverTimer >= 40 && gameOverTimer % 20 < 10) {
				g.drawImage(overImage, screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
			}
			if (gameOverTimer >= 100) {
				gameOverTimer = 0;
				setState((byte) 1);
				subState = 3;
				menuCounter = 0;
				menuSelection = 0;
				gameInProgress = false;
				loadStep(2, false, 30);
				loadStep(1, false, 30);
				loadStep(0, true, 30);
				submitScore();
				return;
			}
			gameOverTimer++;
		}
	}

	/**
	 * Counts stageEndTimer down from 100. Once it drops below 70, the hero rises (70 - timer) / 10
	 * pixels a frame: 1 at timer 60, 7 at 0. When time runs out or the hero leaves the top, stages
	 * 1 and 2 go on to load the next stage, and stage 3 shows the clear screen and submits the
	 * score.
	 */
	private void updateStageEnd() {
		if (stageEnding) {
			if (stageEndTimer > 0) {
				stageEndTimer--;
			}
			// the player flies off the top of the screen
			if (stageEndTimer < 70 && heroSprite.y + 10 > 0) {
				heroSprite.y -= (70 - stageEndTimer) / 10;
			}
			if (stageEndTimer <= 0 || heroSprite.y + 10 < 0) {
				if (stage < 3) {
					stage++;
					setState((byte) 7);
					return;
				}
				setState((byte) 6);
				submitScore();
			}
		}
	}

	/**
	 * Picks the hero action from the held directions: diagonals first, then single directions,
	 * then idle. Weapon level 2 and up, or invincibility, uses actions 9 to 17; otherwise actions
	 * 0 to 8. A dead hero plays the death sequence and respawns after 40 frames.
	 */
	private void drawPlayer(Graphics g) {
		if (playerAlive) {
			// Invincibility also draws superImage four times around the hero, mirrored or rotated
			// into each quadrant; the anchors 40, 36, 24 and 20 place the image's bottom-right,
			// bottom-left, top-right and top-left corners on the hero.
			if (weaponLevel >= 2 || invincible) {
				if (invincible) {
					graphicsWrapper.drawRegion(superImage, 0, 0, superImage.getWidth(), superImage.getHeight(),
							Sprite.TRANS_NONE, heroSprite.x, heroSprite.y, 40);
					graphicsWrapper.drawRegion(superImage, 0, 0, superImage.getWidth(), superImage.getHeight(),
							Sprite.TRANS_MIRROR, heroSprite.x, heroSprite.y, 36);
					graphicsWrapper.drawRegion(superImage, 0, 0, superImage.getWidth(), superImage.getHeight(),
							Sprite.TRANS_MIRROR_ROT180, heroSprite.x, heroSprite.y, 24);
					graphicsWrapper.drawRegion(superImage, 0, 0, superImage.getWidth(), superImage.getHeight(),
							Sprite.TRANS_ROT180, heroSprite.x, heroSprite.y, 20);
					if (moveLeft && moveDown) {
						heroSprite.setAction(14, false, true);
						heroSprite.draw(graphicsWrapper, heroSprite.x, heroSprite.y, false, false);
						heroSprite.nextFrame();
					} else if (moveRight && moveDown) {
						heroSprite.setAction(15, false, true);
						heroSprite.draw(graphicsWrapper, heroSprite.x, heroSprite.y, false, false);
						heroSprite.nextFrame();
					} else if (moveLeft && moveUp) {
						heroSprite.setAction(17, false, true);
						heroSprite.draw(graphicsWrapper, heroSprite.x, heroSprite.y, false, false);
						heroSprite.nextFrame();
					} else if (moveRight && moveUp) {
						heroSprite.setAction(16, false, true);
						heroSprite.draw(graphicsWrapper, heroSprite.x, heroSprite.y, false, false);
						heroSprite.nextFrame();
					} else if (moveLeft) {
						heroSprite.setAction(10, false, true);
						heroSprite.draw(graphicsWrapper, heroSprite.x, heroSprite.y, false, false);
						heroSprite.nextFrame();
					} else if (moveRight) {
						heroSprite.setAction(11, false, true);
						heroSprite.draw(graphicsWrapper, heroSprite.x, heroSprite.y, false, false);
						heroSprite.nextFrame();
					} else if (moveUp) {
						heroSprite.setAction(12, false, true);
						heroSprite.draw(graphicsWrapper, heroSprite.x, heroSprite.y, false, false);
						heroSprite.nextFrame();
					} else if (moveDown) {
						heroSprite.setAction(13, false, true);
						heroSprite.draw(graphicsWrapper, heroSprite.x, heroSprite.y, false, false);
						heroSprite.nextFrame();
					} else {
						heroSprite.setAction(9, false, true);
						heroSprite.draw(graphicsWrapper, heroSprite.x, heroSprite.y, false, false);
						heroSprite.nextFrame();
					}
				} else {
					if (moveLeft && moveDown) {
						heroSprite.setAction(14, false, true);
						heroSprite.draw(graphicsWrapper, heroSprite.x, heroSprite.y, false, false);
						heroSprite.nextFrame();
					} else if (moveRight && moveDown) {
						heroSprite.setAction(15, false, true);
						heroSprite.draw(graphicsWrapper, heroSprite.x, heroSprite.y, false, false);
						heroSprite.nextFrame();
					} else if (moveLeft && moveUp) {
						heroSprite.setAction(17, false, true);
						heroSprite.draw(graphicsWrapper, heroSprite.x, heroSprite.y, false, false);
						heroSprite.nextFrame();
					} else if (moveRight && moveUp) {
						heroSprite.setAction(16, false, true);
						heroSprite.draw(graphicsWrapper, heroSprite.x, heroSprite.y, false, false);
						heroSprite.nextFrame();
					} else if (moveLeft) {
						heroSprite.setAction(10, false, true);
						heroSprite.draw(graphicsWrapper, heroSprite.x, heroSprite.y, false, false);
						heroSprite.nextFrame();
					} else if (moveRight) {
						heroSprite.setAction(11, false, true);
						heroSprite.draw(graphicsWrapper, heroSprite.x, heroSprite.y, false, false);
						heroSprite.nextFrame();
					} else if (moveUp) {
						heroSprite.setAction(12, false, true);
						heroSprite.draw(graphicsWrapper, heroSprite.x, heroSprite.y, false, false);
						heroSprite.nextFrame();
					} else if (moveDown) {
						heroSprite.setAction(13, false, true);
						heroSprite.draw(graphicsWrapper, heroSprite.x, heroSprite.y, false, false);
						heroSprite.nextFrame();
					} else {
						heroSprite.setAction(9, false, true);
						heroSprite.draw(graphicsWrapper, heroSprite.x, heroSprite.y, false, false);
						heroSprite.nextFrame();
					}
				}
			} else {
				// the sprite blinks while the player is invincible after respawn
				if (invincibleTimer > 0 && invincibleTimer % 3 == 0) {
					// With invincibleTimer at 60, the sprite shows at 60, 57, 54 and so on, one
					// frame in three.
					if (moveLeft && moveDown) {
						heroSprite.setAction(5, false, true);
						heroSprite.draw(graphicsWrapper, heroSprite.x, heroSprite.y, false, false);
						heroSprite.nextFrame();
					} else if (moveRight && moveDown) {
						heroSprite.setAction(6, false, true);
						heroSprite.draw(graphicsWrapper, heroSprite.x, heroSprite.y, false, false);
						heroSprite.nextFrame();
					} else if (moveLeft && moveUp) {
						heroSprite.setAction(8, false, true);
						heroSprite.draw(graphicsWrapper, heroSprite.x, heroSprite.y, false, false);
						heroSprite.nextFrame();
					} else if (moveRight && moveUp) {
						heroSprite.setAction(7, false, true);
						heroSprite.draw(graphicsWrapper, heroSprite.x, heroSprite.y, false, false);
						heroSprite.nextFrame();
					} else if (moveLeft) {
						heroSprite.setAction(1, false, true);
						heroSprite.draw(graphicsWrapper, heroSprite.x, heroSprite.y, false, false);
						heroSprite.nextFrame();
					} else if (moveRight) {
						heroSprite.setAction(2, false, true);
						heroSprite.draw(graphicsWrapper, heroSprite.x, heroSprite.y, false, false);
						heroSprite.nextFrame();
					} else if (moveUp) {
						heroSprite.setAction(3, false, true);
						heroSprite.draw(graphicsWrapper, heroSprite.x, heroSprite.y, false, false);
						heroSprite.nextFrame();
					} else if (moveDown) {
						heroSprite.setAction(4, false, true);
						heroSprite.draw(graphicsWrapper, heroSprite.x, heroSprite.y, false, false);
						heroSprite.nextFrame();
					} else {
						heroSprite.setAction(0, false, true);
						heroSprite.draw(graphicsWrapper, heroSprite.x, heroSprite.y, false, false);
						heroSprite.nextFrame();
					}
				} else if (invincibleTimer <= 0) {
					if (moveLeft && moveDown) {
						heroSprite.setAction(5, false, true);
						heroSprite.draw(graphicsWrapper, heroSprite.x, heroSprite.y, false, false);
						heroSprite.nextFrame();
					} else if (moveRight && moveDown) {
						heroSprite.setAction(6, false, true);
						heroSprite.draw(graphicsWrapper, heroSprite.x, heroSprite.y, false, false);
						heroSprite.nextFrame();
					} else if (moveLeft && moveUp) {
						heroSprite.setAction(8, false, true);
						heroSprite.draw(graphicsWrapper, heroSprite.x, heroSprite.y, false, false);
						heroSprite.nextFrame();
					} else if (moveRight && moveUp) {
						heroSprite.setAction(7, false, true);
						heroSprite.draw(graphicsWrapper, heroSprite.x, heroSprite.y, false, false);
						heroSprite.nextFrame();
					} else if (moveLeft) {
						heroSprite.setAction(1, false, true);
						heroSprite.draw(graphicsWrapper, heroSprite.x, heroSprite.y, false, false);
						heroSprite.nextFrame();
					} else if (moveRight) {
						heroSprite.setAction(2, false, true);
						heroSprite.draw(graphicsWrapper, heroSprite.x, heroSprite.y, false, false);
						heroSprite.nextFrame();
					} else if (moveUp) {
						heroSprite.setAction(3, false, true);
						heroSprite.draw(graphicsWrapper, heroSprite.x, heroSprite.y, false, false);
						heroSprite.nextFrame();
					} else if (moveDown) {
						heroSprite.setAction(4, false, true);
						heroSprite.draw(graphicsWrapper, heroSprite.x, heroSprite.y, false, false);
						heroSprite.nextFrame();
					} else {
						heroSprite.setAction(0, false, true);
						heroSprite.draw(graphicsWrapper, heroSprite.x, heroSprite.y, false, false);
						heroSprite.nextFrame();
					}
				}
			}
		} else {
			// Death sequence: frames 0 to 17 play the explosion while the hero drifts down 1 pixel
			// a frame, then frames 18 to 39 drop it faster, by deathTimer - 1 pixels a frame.
			// Energy stays at 0 throughout. With no lives left the hero stays dead, and
			// drawGameOver takes over.
			if (deathTimer < 40) {
				if (deathTimer < 18) {
					drawBombFx(g, deathTimer, heroSprite.x, heroSprite.y);
					heroSprite.y = heroSprite.y + 1;
				} else {
					heroSprite.y += deathTimer - 1;
				}
				deathTimer = deathTimer + 1;
				energy = 0;
			} else {
				if (lives > 0) {
					resetPlayer();
				}
			}
		}
	}

	/**
	 * Moves moveSpeed pixels for each held direction and is blocked while freezeTimer is above 0.
	 * The margin test happens before moving, so from y 12 moving up reaches 9 for one frame, then
	 * the next frame pins it to 10. The horizontal margin is 7 pixels.
	 */
	private void movePlayer() {
		if (playerAlive && freezeTimer <= 0) {
			if (moveUp) {
				if (heroSprite.y <= 10) {
					heroSprite.y = 10;
				} else {
					heroSprite.y -= moveSpeed;
				}
			}
			if (moveDown) {
				if (heroSprite.y >= (screenHeight - 10)) {
					heroSprite.y = screenHeight - 10;
				} else {
					heroSprite.y += moveSpeed;
				}
			}
			if (moveLeft) {
				if (heroSprite.x <= 7) {
					heroSprite.x = 7;
				} else {
					heroSprite.x -= moveSpeed;
				}
			}
			if (moveRight) {
				if (heroSprite.x >= (screenWidth - 7)) {
					heroSprite.x = (screenWidth - 7);
				} else {
					heroSprite.x += moveSpeed;
				}
			}
		}
	}

	/**
	 * Draws each character from the numberImage strip by clipping a digitWidth-wide window and
	 * shifting the strip left. The shift is (character code - 48) digit widths, so '5' (code 53)
	 * shifts it 5 * 8 = 40 pixels. Characters are spaced digitWidth + digitGap apart, and the clip
	 * is reset to the full screen afterwards.
	 */
	private void drawNumber(Graphics g, int style, String num, int x, int y) {
		for (int i = 0; i < num.length(); i++) {
			String s = num.substring(i, i + 1);
			int code = s.hashCode();
			int dstX = i * (digitWidth + digitGap) + x;
			int idx = code - 32;
			if (style == 1) {
				g.setClip(dstX, y, digitWidth, numberImage.getHeight());
				g.drawImage(numberImage, dstX - (idx - 16) * digitWidth, y, Graphics.LEFT | Graphics.TOP);
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * The lives shown are lives - 1, so the hero in play is not counted and 0 shows when none
	 * remain. The health bar is clipped to energy percent of its width: a 60-pixel bar at 50
	 * energy shows 30 pixels. A bomb count of 0 draws as "00".
	 */
	private void drawHud(Graphics g) {
		g.setColor(0xffffff);
		g.drawImage(propImage, 10 + hudOffsetX, screenHeight - hudOffsetY - propImage.getHeight() - 10,
				Graphics.TOP | Graphics.LEFT);
		g.drawImage(lifeImage, hudOffsetX + 80, screenHeight - hudOffsetY - 18, Graphics.TOP | Graphics.LEFT);
		g.setClip(10 + hudOffsetX, screenHeight - hudOffsetY - 1 - hpBarImage.getHeight() - 10,
				hpBarImage.getWidth() * energy / 100, hpBarImage.getHeight());
		g.drawImage(hpBarImage, 11 + hudOffsetX, screenHeight - hpBarImage.getHeight() - 11 - hudOffsetY,
				Graphics.TOP | Graphics.LEFT);
		if (lives - 1 < 0) {
			drawNumber(g, 1, "0", hudOffsetX + 95, screenHeight - hudOffsetY - 18);
		} else {
			drawNumber(g, 1, String.valueOf(lives - 1), hudOffsetX + 95,
					screenHeight - hudOffsetY - 18);
		}
		drawNumber(g, 1, String.valueOf(score), hudOffsetX + 5, 1);
		g.drawImage(boomIcons[0], hudOffsetX + 130, screenHeight - hudOffsetY - 18, Graphics.TOP | Graphics.LEFT);
		if (bombCount > 0) {
			drawNumber(g, 1, String.valueOf(bombCount), hudOffsetX + 120 + 30,
					screenHeight - hudOffsetY - 18);
		} else {
			drawNumber(g, 1, "00", hudOffsetX + 120 + 30, screenHeight - hudOffsetY - 18);
		}
	}

	/**
	 * Draws frame i / 3 of a five-frame horizontal strip, so counts 0 to 14 show frames 0 to 4 for
	 * three counts each. Any other count draws nothing.
	 */
	private static void drawBombFx(Graphics g, int i, int x, int y) {
		if (i >= 0 && i < 15) {
			g.drawRegion(explosionImage, i / 3 * explosionImage.getWidth() / 5, 0, explosionImage.getWidth() / 5,
					explosionImage.getHeight(), Sprite.TRANS_NONE, x, y, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * Same five-frame strip as drawBombFx, used for enemy deaths.
	 */
	private static void drawEnemyExplosion(Graphics g, int i, int x, int y) {
		if (i >= 0 && i < 15) {
			g.drawRegion(explosionImage, i / 3 * explosionImage.getWidth() / 5, 0, explosionImage.getWidth() / 5,
					explosionImage.getHeight(), Sprite.TRANS_NONE, x, y, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * Same strip again, reached by other classes through drawBossExplosionFor.
	 */
	private static void drawBossExplosion(Graphics g, int i, int x, int y) {
		if (i >= 0 && i < 15) {
			g.drawRegion(explosionImage, i / 3 * explosionImage.getWidth() / 5, 0, explosionImage.getWidth() / 5,
					explosionImage.getHeight(), Sprite.TRANS_NONE, x, y, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * Kinds 0 to 2 are weapons. The held type levels up to 4, and past that each pickup gives 1000
	 * points instead. A different type switches the weapon but keeps the current level. Kind 3
	 * adds one bomb.
	 */
	private void onItemCollected(int kind) {
		if (kind < 3) {
			if (weaponType == kind) {
				if (weaponLevel >= 4) {
					score += 1000;
					return;
				}
				weaponLevel++;
				return;
			}
			weaponType = kind;
			return;
		}
		if (kind == 3) {
			bombCount = bombCount + 1;
		}
	}

	/**
	 * Fills the screen with a tint chosen by weapon type, then sets white again; a type outside 0
	 * to 2 fills with the colour already set.
	 */
	private void drawBombFlash(Graphics g) {
		switch (weaponType) {
		case 0:
			g.setColor(205, 243, 250);
			break;
		case 1:
			g.setColor(207, 255, 172);
			break;
		case 2:
			g.setColor(252, 241, 143);
			break;
		default:
			break;
		}
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xffffff);
	}

	/**
	 * Needs a bomb in stock, a live hero and no bomb in progress. It gives 50 frames of protection
	 * and sets the bomb flag of the current weapon type. Type 0 places five blasts around the
	 * hero; types 1 and 2 launch five rising shots from 66 to 190 pixels below the screen at
	 * fifths of its width.
	 */
	private void useBomb() {
		if (bombCount > 0 && playerAlive && !bombActive[0] && !bombActive[1] && !bombActive[2]) {
			invincibleTimer = 50;
			bombTimer = 0;
			bombCount--;
			bombActive[weaponType] = true;
			switch (weaponType) {
			case 0:
				addPlayerBullet(3, 0, -10, heroSprite.x, heroSprite.y - 90);
				addPlayerBullet(3, 0, -2, heroSprite.x, heroSprite.y);
				addPlayerBullet(3, -10, -2, heroSprite.x - 50, heroSprite.y);
				addPlayerBullet(3, 10, -2, heroSprite.x + 50, heroSprite.y);
				addPlayerBullet(3, 0, 10, heroSprite.x, heroSprite.y + 90);
				return;
			case 1:
				addPlayerBullet(4, 0, -10, screenWidth / 5, screenHeight + 66);
				addPlayerBullet(4, 0, -15, screenWidth / 5 * 4, screenHeight + 132);
				addPlayerBullet(4, 0, 0, screenWidth / 5 * 2, screenHeight + 150);
				addPlayerBullet(4, 0, -5, screenWidth / 5 * 3, screenHeight + 150);
				addPlayerBullet(4, 0, -10, screenWidth / 5 + 15, screenHeight + 190);
				return;
			case 2:
				addPlayerBullet(5, 0, -10, screenWidth / 5, screenHeight + 66);
				addPlayerBullet(5, 0, -15, screenWidth / 5 * 4, screenHeight + 132);
				addPlayerBullet(5, 0, 0, screenWidth / 5 * 2, screenHeight + 150);
				addPlayerBullet(5, 0, -5, screenWidth / 5 * 3, screenHeight + 150);
				addPlayerBullet(5, 0, -10, screenWidth / 5 + 15, screenHeight + 190);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Fires a pair of side shots for the weapon type and sets the reload: 10 frames for types 0
	 * and 1, 5 for type 2, whose shots spread wider.
	 */
	private void fireSubShot() {
		switch (weaponType) {
		case 0:
			addPlayerBullet(10, 0, -30, heroSprite.x - 10, heroSprite.y);
			addPlayerBullet(10, 0, -30, heroSprite.x + 10, heroSprite.y);
			subShotTimer = 10;
			return;
		case 1:
			addPlayerBullet(11, -10, -30, heroSprite.x - 10, heroSprite.y);
			addPlayerBullet(11, 10, -30, heroSprite.x + 10, heroSprite.y);
			subShotTimer = 10;
			return;
		case 2:
			addPlayerBullet(12, -50, -20, heroSprite.x - 20, heroSprite.y - 6);
			addPlayerBullet(12, 50, -20, heroSprite.x + 20, heroSprite.y - 6);
			subShotTimer = 5;
			break;
		default:
			break;
		}
	}

	/**
	 * Does nothing while protected. Otherwise it drops weapon items of the current type (one at
	 * levels 1 and 2, two at levels 3 and 4) and a bomb item if 3 or more bombs are held. It then
	 * costs a life and resets the weapon to level 1. Clearing playerAlive starts the death
	 * sequence in drawPlayer.
	 */
	private void loseLife() {
		if (invincibleTimer <= 0 && !invincible) {
			switch (weaponLevel) {
			case 1:
			case 2:
				dropItem(weaponType, heroSprite.x, heroSprite.y - 30);
				break;
			case 3:
			case 4:
				dropItem(weaponType, heroSprite.x - 20, heroSprite.y - 50);
				dropItem(weaponType, heroSprite.x + 10, heroSprite.y - 30);
				break;
			default:
				break;
			}
			if (bombCount >= 3) {
				dropItem(3, heroSprite.x, heroSprite.y - 50);
			}
			lives--;
			playerAlive = false;
			weaponLevel = 1;
		}
	}

	/**
	 * Takes the first free slot of the 40 and converts pixel positions to tenths, so x 120 is
	 * stored as 1200. When the pool is full or the hero is dead, no bullet is created.
	 */
	private void addPlayerBullet(int type, int vx, int vy, int x, int y) {
		if (playerAlive) {
			for (int i = 0; i < 40; i++) {
				if (!bulletActive[i]) {
					bulletActive[i] = true;
					bulletType[i] = type;
					bulletVx[i] = vx;
					bulletVy[i] = vy;
					bulletX[i] = 10 * x;
					bulletY[i] = 10 * y;
					return;
				}
			}
		}
	}

	/**
	 * Spawns the shot pattern for weaponType and weaponLevel and sets the reload. Type 0 fans out
	 * with sideways velocity. Type 1 fires one straight bullet, with a reload that shortens from 5
	 * to 2 as the level rises. Type 2 fires more parallel bullets at each level. A velocity of
	 * -100 climbs 10 pixels a frame.
	 */
	private void fireMainShot() {
		switch (weaponType) {
		case 0:
			switch (weaponLevel) {
			case 1:
				addPlayerBullet(0, -10, -90, heroSprite.x - 5, heroSprite.y - 10);
				addPlayerBullet(0, 10, -90, heroSprite.x + 5, heroSprite.y - 10);
				shotTimer = 3;
				return;
			case 2:
				addPlayerBullet(0, -15, -100, heroSprite.x - 5, heroSprite.y - 10);
				addPlayerBullet(0, 0, -100, heroSprite.x, heroSprite.y - 10);
				addPlayerBullet(0, 15, -100, heroSprite.x + 5, heroSprite.y - 10);
				shotTimer = 3;
				return;
			case 3:
				addPlayerBullet(0, -20, -100, heroSprite.x - 10, heroSprite.y - 8);
				addPlayerBullet(0, -5, -110, heroSprite.x - 5, heroSprite.y - 10);
				addPlayerBullet(0, 5, -110, heroSprite.x + 5, heroSprite.y - 10);
				addPlayerBullet(0, 20, -100, heroSprite.x + 10, heroSprite.y - 8);
				shotTimer = 3;
				return;
			case 4:
				addPlayerBullet(0, 0, -120, heroSprite.x, heroSprite.y - 10);
				addPlayerBullet(0, -15, -120, heroSprite.x - 7, heroSprite.y - 8);
				addPlayerBullet(0, 15, -120, heroSprite.x + 7, heroSprite.y - 8);
				addPlayerBullet(0, -25, -110, heroSprite.x - 14, heroSprite.y - 6);
				addPlayerBullet(0, 25, -110, heroSprite.x + 14, heroSprite.y - 6);
				shotTimer = 2;
				break;
			default:
				break;
			}
			return;
		case 1:
			switch (weaponLevel) {
			case 1:
				addPlayerBullet(2, 0, -100, heroSprite.x, heroSprite.y - 10);
				shotTimer = 5;
				return;
			case 2:
				addPlayerBullet(2, 0, -100, heroSprite.x, heroSprite.y - 10);
				shotTimer = 4;
				return;
			case 3:
				addPlayerBullet(2, 0, -100, heroSprite.x, heroSprite.y - 10);
				shotTimer = 3;
				return;
			case 4:
				addPlayerBullet(2, 0, -100, heroSprite.x, heroSprite.y - 10);
				shotTimer = 2;
				return;
			default:
				return;
			}
		case 2:
			switch (weaponLevel) {
			case 1:
				addPlayerBullet(1, 0, -110, heroSprite.x - 5, heroSprite.y - 19);
				addPlayerBullet(1, 0, -110, heroSprite.x + 5, heroSprite.y - 19);
				shotTimer = 3;
				return;
			case 2:
				addPlayerBullet(1, 0, -120, heroSprite.x - 5, heroSprite.y - 19);
				addPlayerBullet(1, 0, -120, heroSprite.x + 5, heroSprite.y - 19);
				addPlayerBullet(1, 0, -110, heroSprite.x - 8, heroSprite.y - 19);
				addPlayerBullet(1, 0, -110, heroSprite.x + 8, heroSprite.y - 19);
				shotTimer = 3;
				return;
			case 3:
				addPlayerBullet(1, 0, -120, heroSprite.x, heroSprite.y - 19);
				addPlayerBullet(1, 0, -120, heroSprite.x - 3, heroSprite.y - 17);
				addPlayerBullet(1, 0, -120, heroSprite.x + 3, heroSprite.y - 17);
				addPlayerBullet(1, 0, -110, heroSprite.x - 6, heroSprite.y - 14);
				addPlayerBullet(1, 0, -110, heroSprite.x + 6, heroSprite.y - 14);
				shotTimer = 3;
				return;
			case 4:
				addPlayerBullet(1, 0, -130, heroSprite.x, heroSprite.y - 19);
				addPlayerBullet(1, 0, -130, heroSprite.x - 3, heroSprite.y - 17);
				addPlayerBullet(1, 0, -130, heroSprite.x + 3, heroSprite.y - 17);
				addPlayerBullet(1, 0, -115, heroSprite.x - 6, heroSprite.y - 14);
				addPlayerBullet(1, 0, -115, heroSprite.x + 6, heroSprite.y - 14);
				addPlayerBullet(1, 0, -115, heroSprite.x - 9, heroSprite.y - 11);
				addPlayerBullet(1, 0, -115, heroSprite.x + 9, heroSprite.y - 11);
				shotTimer = 2;
				break;
			default:
				break;
			}
			return;
		default:
			break;
		}
	}

	/**
	 * Applies each velocity once per frame. Side shots (types 10 to 12) speed up upward by 2
	 * tenths per frame. Bomb shots 4 and 5 speed up by i % 5 tenths per frame, or 1 when that is
	 * 0, so slot 7 adds 2 tenths of upward speed each frame.
	 */
	private void moveBullets() {
		for (int i = 39; i >= 0; i--) {
			if (bulletActive[i]) {
				if (bulletType[i] == 10 || bulletType[i] == 11 || bulletType[i] == 12) {
					bulletVy[i] -= 2;
				}
				if (bulletType[i] == 5 || bulletType[i] == 4) {
					bulletVy[i] -= i % 5 == 0 ? 1 : i % 5;
				}
				bulletX[i] += bulletVx[i];
				bulletY[i] += bulletVy[i];
			}
		}
	}

	/**
	 * Runs during paint because it draws hit sparks. Normal shots (types 0 to 2 and 10 to 12) are
	 * removed once more than 10 pixels above the top or outside the sides; the rest are tested
	 * against every live enemy and the started boss. A hit removes the bullet and costs 20 health,
	 * 30 from weapon level 2, or 6 for type 1 shots. An enemy already at 0 or less is killed
	 * instead, so a 1-health enemy needs two hits.
	 */
	private void checkBulletHits(Graphics g) {
		bombActive[2] = false;
		for (int i = 0; i < 40; i++) {
			if (bulletActive[i]) {
				switch (bulletType[i]) {
				case 0:
				case 1:
				case 2:
				case 10:
				case 11:
				case 12:
					if (bulletY[i] / 10 >= -10 && bulletX[i] / 10 >= 0 && bulletX[i] / 10 <= screenWidth) {
						for (int j = 0; j < 20; j++) {
							if (enemyAlive[j]) {
								AnimSprite enemy = enemySprites[enemyType[j]][j];
								int left = enemy.getBoxValue(0, false) + enemy.x;
								int top = enemy.getBoxValue(1, false) + enemy.y;
								int right = enemy.getBoxValue(2, false) + enemy.x;
								int bottom = enemy.getBoxValue(3, false) + enemy.y;
								if (enemyType[j] != 11) {
									// Hit rule: the horizontal distance to the sprite's anchor is
									// within the box width, and the bullet is no more than the box
									// height above the anchor and not below it.
									if (Math.abs(bulletX[i] / 10 - enemy.x) <= Math.abs(right - left)
											&& enemy.y - bulletY[i] / 10 <= Math.abs(bottom - top)
											&& enemy.y - bulletY[i] / 10 >= 0) {
										bulletActive[i] = false;
										if (enemyHp[j] <= 0) {
											killEnemy(j);
										} else {
											enemyHit[j] = true;
											if (bulletType[i] != 1) {
												if (weaponLevel < 2) {
													enemyHp[j] -= 20;
												} else {
													enemyHp[j] -= 30;
												}
											} else {
												enemyHp[j] -= 6;
											}
											if (frameCounter % 4 < 2) {
												g.drawImage(hitImages[0], bulletX[i] / 10, enemy.y, 33);
											} else {
												g.drawImage(hitImages[1], bulletX[i] / 10, enemy.y, 33);
											}
										}
									}
								} else if (Math.abs(bulletX[i] / 10 - enemy.x) <= Math.abs(right - left)
										&& enemy.y - bulletY[i] / 10 <= Math.abs(bottom - top)
										&& enemy.y - bulletY[i] / 10 >= 0) {
									bulletActive[i] = false;
									if (enemyHp[j] <= 0) {
										killEnemy(j);
									} else {
										enemyHit[j] = true;
										if (bulletType[i] != 1) {
											if (weaponLevel < 2) {
												enemyHp[j] -= 20;
											} else {
												enemyHp[j] -= 30;
											}
										} else {
											enemyHp[j] -= 6;
										}
										if (frameCounter % 4 < 2) {
											g.drawImage(hitImages[0], bulletX[i] / 10, enemy.y, 33);
										} else {
											g.drawImage(hitImages[1], bulletX[i] / 10, enemy.y, 33);
										}
									}
								}
							}
						}
						if (currentBoss.active && currentBoss.started) {
							AnimSprite boss = bossSprites[currentBoss.stage - 1];
							int left = boss.getBoxValue(0, false) + boss.x;
							int top = boss.getBoxValue(1, false) + boss.y;
							int right = boss.getBoxValue(2, false) + boss.x;
							int bottom = boss.getBoxValue(3, false) + boss.y;
							if (Math.abs(bulletX[i] / 10 - boss.x) <= Math.abs(right - left)
									&& boss.y - bulletY[i] / 10 <= Math.abs(bottom - top)
									&& boss.y - bulletY[i] / 10 >= 0) {
								bulletActive[i] = false;
								if (bulletType[i] != 1) {
									if (weaponLevel < 2) {
										BossController.hit(currentBoss, 20);
									} else {
										BossController.hit(currentBoss, 30);
									}
								} else {
									BossController.hit(currentBoss, 6);
								}
								if (frameCounter % 4 < 2) {
									g.drawImage(hitImages[0], bulletX[i] / 10, bulletY[i] / 10, 33);
								} else {
									g.drawImage(hitImages[1], bulletX[i] / 10, bulletY[i] / 10, 33);
								}
							}
						}
						break;
					}
					bulletActive[i] = false;
					break;
				case 3:
				// Bomb shots pass through enemies. Every live enemy within half its width plus 8
				// pixels sideways, and half its height plus 66 pixels vertically, loses 6 health
				// per frame. The boss loses 18 per frame while a bomb shot is within 4 pixels of
				// its centre row. bombActive[2] stays set while any bomb shot remains.
				case 4:
					bombActive[2] = true;
					if (bulletY[i] / 10 + 66 < 0) {
						bulletActive[i] = false;
						break;
					}
					for (int j = 0; j < 20; j++) {
						if (enemyAlive[j] && Math.abs(bulletX[i] / 10 - enemyX[j]) <= (enemyW[j] >> 1) + 8
								&& Math.abs(bulletY[i] / 10 - enemyY[j]) <= (enemyH[j] >> 1) + 66) {
							if (enemyHp[j] <= 0) {
								killEnemy(j);
							} else {
								enemyHit[j] = true;
								enemyHp[j] -= 6;
							}
						}
					}
					if (currentBoss.active && currentBoss.started) {
						AnimSprite boss = bossSprites[currentBoss.stage - 1];
						int left = boss.getBoxValue(0, false) + boss.x;
						int right = boss.getBoxValue(2, false) + boss.x;
						if (Math.abs(bulletX[i] / 10 - currentBoss.centerX) <= Math.abs(right - left)
								&& Math.abs(bulletY[i] / 10 - currentBoss.centerY) <= 4) {
							BossController.hit(currentBoss, 18);
						}
					}
					break;
				case 5:
					bombActive[2] = true;
					if (bulletY[i] / 10 + 66 < 0) {
						bulletActive[i] = false;
						break;
					}
					for (int j = 0; j < 20; j++) {
						if (enemyAlive[j] && Math.abs(bulletX[i] / 10 - enemyX[j]) <= (enemyW[j] >> 1) + 8
								&& Math.abs(bulletY[i] / 10 - enemyY[j]) <= (enemyH[j] >> 1) + 66) {
							if (enemyHp[j] <= 0) {
								killEnemy(j);
							} else {
								enemyHit[j] = true;
								enemyHp[j] -= 6;
							}
						}
					}
					if (currentBoss.active && currentBoss.started) {
						AnimSprite boss = bossSprites[currentBoss.stage - 1];
						int left = boss.getBoxValue(0, false) + boss.x;
						int right = boss.getBoxValue(2, false) + boss.x;
						if (Math.abs(bulletX[i] / 10 - currentBoss.centerX) <= Math.abs(right - left)
								&& Math.abs(bulletY[i] / 10 - currentBoss.centerY) <= 4) {
							BossController.hit(currentBoss, 18);
						}
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Hit checks run before drawing, so a bullet that hits this frame is not drawn. Bullets are
	 * hidden while the hero is dead or the stage is ending. Types 1 and 2 use larger images at
	 * higher weapon levels, and type 12 side shots left of the hero are mirrored.
	 */
	private void drawPlayerBullets(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		checkBulletHits(g);
		if (playerAlive && !stageEnding) {
			for (int i = 0; i < 40; i++) {
				if (bulletActive[i]) {
					switch (bulletType[i]) {
					case 0:
						g.drawImage(shotImages[0], bulletX[i] / 10, bulletY[i] / 10, 3);
						break;
					case 1:
						if (weaponLevel < 2) {
							g.drawImage(shot2Images[0], bulletX[i] / 10, bulletY[i] / 10, 3);
							break;
						}
						g.drawImage(shot2Images[1], bulletX[i] / 10, bulletY[i] / 10, 3);
						break;
					case 2:
						if (weaponLevel < 2) {
							g.drawImage(shot3Images[0], bulletX[i] / 10, bulletY[i] / 10, 3);
							break;
						}
						if (weaponLevel == 2) {
							g.drawImage(shot3Images[1], bulletX[i] / 10, bulletY[i] / 10, 3);
							break;
						}
						g.drawImage(shot3Images[2], bulletX[i] / 10, bulletY[i] / 10, 3);
						break;
					case 4:
						g.drawImage(sa2Images[0], bulletX[i] / 10, bulletY[i] / 10, 3);
						break;
					case 5:
						g.drawImage(sa3Images[0], bulletX[i] / 10, bulletY[i] / 10, 3);
						break;
					case 10:
						g.drawImage(subShotImages[0], bulletX[i] / 10, bulletY[i] / 10, 3);
						break;
					case 11:
						g.drawImage(subShotImages[1], bulletX[i] / 10, bulletY[i] / 10, 3);
						break;
					case 12:
						if (bulletX[i] / 10 >= heroSprite.x) {
							g.drawImage(subShotImages[3], bulletX[i] / 10, bulletY[i] / 10, 3);
							break;
						}
						g.drawRegion(subShotImages[3], 0, 0, subShotImages[3].getWidth(), subShotImages[3].getHeight(),
								Sprite.TRANS_MIRROR, bulletX[i] / 10, bulletY[i] / 10, 3);
						break;
					default:
						break;
					}
				}
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Grants at most one extra life per call. A score below the first threshold resets
	 * extraLifeIndex, which rearms the lives after a new game. Example: at 199000, adding 2000
	 * gives 201000, which passes 200000, so the index becomes 1 and one life is added.
	 */
	private void addScore(int amount) {
		score += amount;
		if (score < extraLifeScores[0] && extraLifeIndex != 0) {
			extraLifeIndex = 0;
		}
		// each score threshold grants one extra life
		if (extraLifeIndex < extraLifeScores.length && score >= extraLifeScores[extraLifeIndex]) {
			extraLifeIndex++;
			lives++;
		}
	}

	/**
	 * Draws the string nine times in the outline colour at every offset of up to one pixel, then
	 * once on top in the main colour.
	 */
	private static void drawOutlinedText(Graphics g, String s, int x, int y, int color, int outlineColor, int anchor) {
		g.setColor(outlineColor);
		for (byte dx = -1; dx <= 1; dx++) {
			for (byte dy = -1; dy <= 1; dy++) {
				g.drawString(s, x + dx, y + dy, anchor);
			}
		}
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * The first call of a stage picks the script and resets the index; each later call spawns the
	 * next entry. One call after the last entry the boss fight begins. For the 16-entry stage 4
	 * script at timeScale 1, the script loads at tick 1, entries spawn at ticks 31 to 481, and the
	 * boss starts at tick 511. Later calls do nothing, because waveIndex has passed the length.
	 */
	private void advanceWaveScript() {
		if (!waveLoaded) {
			switch (stage) {
			case 1:
				waveScript = new int[] { 0, 0, 46, 0, 45, 0, 44, 0, 46, 0, 42, 0, 44, 0, 0, 40, 42, 0, 45, 0, 44, 0,
						40, 42, 0, 40, 0, 45, 0, 45, 0, 44, 0, 44, 0, 46, 0, 45, 0, 40, 0, 42, 0, 0, 42, 0, 45, 0, 44,
						0, 40, 42, 0, 40, 0, 45, 0, 45, 0, 44, 0, 44, 0, 0, 16, 0, 0, 12, 0, 12, 0, 0, 18, 0, 0, 0, 13,
						0, 0, 12, 0, 0, 16, 0, 0, 11, 0, 0, 0, 16, 0, 16, 0, 12, 0, 0, 44, 0, 44, 0, 40, 42, 0, 40, 0,
						0, 0 };
				break;
			case 2:
				waveScript = new int[] { 0, 0, 16, 0, 12, 0, 0, 44, 0, 0, 0, 16, 0, 0, 12, 0, 12, 0, 0, 18, 0, 0, 0,
						13, 0, 0, 12, 0, 0, 16, 0, 0, 11, 0, 0, 0, 16, 0, 0, 44, 0, 40, 42, 0, 40, 0, 45, 0, 45, 0, 44,
						0, 44, 0, 46, 0, 45, 0, 40, 0, 42, 0, 0, 42, 0, 45, 0, 44, 0, 40, 42, 0, 40, 0, 45, 0, 45, 0,
						44, 0, 44, 0, 0, 0, 11, 0, 16, 0, 0, 45, 0, 44, 0, 40, 0, 12, 0, 0, 12, 0, 0, 0, 16, 0, 0, 0 };
				break;
			case 3:
				waveScript = new int[] { 0, 52, 0, 52, 0, 50, 51, 0, 51, 0, 0, 50, 0, 58, 50, 0, 0, 0, 50, 0, 0, 51,
						51, 0, 50, 0, 51, 0, 51, 50, 0, 50, 0, 0, 0, 50, 0, 50, 0, 51, 0, 51, 58, 0, 51, 0, 0, 59, 50,
						58, 0, 59, 0, 0, 51, 0, 0, 51, 0, 0, 50, 0, 51, 0, 59, 0, 51, 0, 58, 0, 0, 58, 0, 51, 0, 59, 0,
						58, 0, 0, 0, 51, 0, 52, 0, 51, 0, 50, 0, 0, 0, 59, 0, 0, 50, 52, 50, 0, 51, 0, 0, 53, 0, 52, 0,
						51, 0, 0, 50, 0, 0, 51, 0, 52, 58, 0, 0, 0, 0, 0 };
				break;
			case 4:
				waveScript = new int[] { 0, 0, 70, 70, 0, 70, 70, 0, 0, 70, 0, 70, 0, 70, 0, 0 };
				break;
			default:
				break;
			}
			waveLoaded = true;
			waveIndex = 0;
			return;
		}
		if (waveIndex < waveScript.length) {
			spawnWave(waveScript[waveIndex++]);
			return;
		}
		// the boss appears once the script has run out
		if (waveIndex++ == waveScript.length) {
			bossFight = true;
			currentBoss.active = true;
			// A boss whose stage field is not 3 plays entrance action 1, which updateBoss waits
			// out; boss 3 starts directly in action 0.
			if (currentBoss.stage != 3) {
				bossSprites[currentBoss.stage - 1].setAction(1, false, false);
				return;
			}
			bossSprites[currentBoss.stage - 1].setAction(0, false, false);
		}
	}

	/**
	 * Loads the seven animation tracks that spawnEnemy shares across all sprites of a type. An
	 * IOException silently stops loading the remaining tracks.
	 */
	private void loadEnemyAnims() {
		for (int i = 0; i < enemyAnims.length; i++) {
			enemyAnims[i] = new AnimTrack();
		}
		try {
			enemyAnims[0].load("/anim/enemy/enemyYellow_e40_0.anim");
			enemyAnims[1].load("/anim/enemy/enemySmall_e46_0_effect.anim");
			enemyAnims[2].load("/anim/enemy/enemyPurple_e12.anim");
			enemyAnims[3].load("/anim/enemy/enemy_e2_11_0.anim");
			enemyAnims[4].load("/anim/enemy/enemy_e3_50.anim");
			enemyAnims[5].load("/anim/enemy/enemy_e3_51.anim");
			enemyAnims[6].load("/anim/enemy/enemy_e3_52.anim");
		} catch (IOException e) {
		}
	}

	/**
	 * Takes the highest free slot whose explosion is done, builds a new sprite for types that have
	 * an animation, places it, and sets size and health from the first image and enemyHpTable.
	 * Types 43 and 47 borrow type 40's image and the health at index 30; type 49 borrows type 13's
	 * image. When no slot is free, nothing spawns.
	 */
	private void spawnEnemy(int type, int x, int y, int pattern, int drop) {
		for (int slot = 19; slot >= 0; slot--) {
			if (!enemyAlive[slot] && enemyDeathTimer[slot] >= 18) {
				switch (type) {
				case 11:
					enemySprites[type][slot] = new AnimSprite(enemyAnims[3], enemyImages[type]);
					enemySprites[type][slot].setAction(0, false, true);
					break;
				case 12:
					enemySprites[type][slot] = new AnimSprite(enemyAnims[2], enemyImages[type]);
					enemySprites[type][slot].setAction(0, false, true);
					break;
				case 40:
					enemySprites[type][slot] = new AnimSprite(enemyAnims[0], enemyImages[type]);
					enemySprites[type][slot].setAction(0, false, true);
					break;
				case 46:
					enemySprites[type][slot] = new AnimSprite(enemyAnims[1], enemyImages[type]);
					enemySprites[type][slot].setAction(0, false, true);
					break;
				case 50:
					enemySprites[type][slot] = new AnimSprite(enemyAnims[4], enemyImages[type]);
					enemySprites[type][slot].setAction(0, false, true);
					break;
				case 51:
					enemySprites[type][slot] = new AnimSprite(enemyAnims[5], enemyImages[type]);
					enemySprites[type][slot].setAction(0, false, true);
					break;
				case 52:
					enemySprites[type][slot] = new AnimSprite(enemyAnims[6], enemyImages[type]);
					enemySprites[type][slot].setAction(0, false, true);
					break;
				default:
					break;
				}
				enemyAlive[slot] = true;
				enemyDeathTimer[slot] = 99;
				enemyCounter[slot] = 0;
				enemyHit[slot] = false;
				enemyShooting[slot] = false;
				enemyType[slot] = type;
				enemyX[slot] = x;
				enemyY[slot] = y;
				enemySprites[type][slot].x = enemyX[slot];
				enemySprites[type][slot].y = enemyY[slot];
				enemyState[slot] = pattern;
				enemyDropType[slot] = drop;
				enemyVx[slot] = 0;
				enemyVy[slot] = 0;
				if (type == 49) {
					enemyW[slot] = enemyImages[13][0].getWidth();
					enemyH[slot] = enemyImages[13][0].getHeight();
					enemyHp[slot] = enemyHpTable[3];
					enemyMaxHp[slot] = enemyHp[slot];
					return;
				}
				if (type != 43 && type != 47) {
					enemyW[slot] = enemyImages[type][0].getWidth();
					enemyH[slot] = enemyImages[type][0].getHeight();
					// Health is enemyHpTable[type - 10], so type 12 gets 5 and type 46 gets 100.
					// killEnemy later scores ten times this maximum.
					enemyHp[slot] = enemyHpTable[type - 10];
					enemyMaxHp[slot] = enemyHp[slot];
					return;
				}
				enemyW[slot] = enemyImages[40][0].getWidth();
				enemyH[slot] = enemyImages[40][0].getHeight();
				enemyHp[slot] = enemyHpTable[30];
				enemyMaxHp[slot] = enemyHp[slot];
				return;
			}
		}
	}

	/**
	 * Passes 99 as the drop, which means no item, since killEnemy drops only kinds below 4.
	 */
	private void spawnEnemyDefault(int type, int x, int y, int pattern) {
		spawnEnemy(type, x, y, pattern, 99);
	}

	private void spawnEnemyWithDrop(int type, int x, int y, int pattern, int drop) {
		spawnEnemy(type, x, y, pattern, drop);
	}

	/**
	 * Turns a wave code from the script into one or more spawns; a code with no case, such as 30,
	 * spawns nothing. The pattern argument becomes the enemy's starting state, and 1 and -1 mark
	 * entries from the left and right sides.
	 */
	private void spawnWave(int wave) {
		switch (wave) {
		case 0:
			return;
		case 10:
			spawnEnemyDefault(10, screenWidth / 5, -10, 0);
			spawnEnemyDefault(10, screenWidth / 5 * 2, -60, 0);
			spawnEnemyDefault(10, screenWidth / 5 * 3, -20, 0);
			spawnEnemyDefault(10, screenWidth / 5 * 4, -70, 0);
			spawnEnemyDefault(10, screenWidth / 5, -70, 0);
			return;
		case 11:
			spawnEnemyDefault(11, screenWidth / 3, -22, 1);
			return;
		case 12:
			spawnEnemyDefault(12, screenWidth >> 2, -23, 1);
			spawnEnemyDefault(12, screenWidth >> 1, -50, 2);
			spawnEnemyDefault(12, screenWidth / 3 * 2, -50, 1);
			return;
		case 13:
			spawnEnemyDefault(40, -15, 0, 1);
			spawnEnemyDefault(12, -45, 0, 1);
			spawnEnemyDefault(12, screenWidth + 15, 0, -1);
			spawnEnemyDefault(40, screenWidth + 45, 0, -1);
			return;
		case 14:
			spawnEnemyWithDrop(11, screenWidth / 3, -22, 14, 99);
			return;
		case 15:
			spawnEnemyWithDrop(12, screenWidth >> 1, -22, 15, 99);
			return;
		case 16:
			spawnEnemyWithDrop(12, screenWidth / 3 * 2, -22, 16, 99);
			return;
		case 17:
			spawnEnemyDefault(11, screenWidth / 3, -22, 1);
			spawnEnemyDefault(12, screenWidth >> 1, -80, 3);
			spawnEnemyDefault(12, screenWidth / 3, -22, 2);
			return;
		case 18: {
			// A random count of 3 to 5 enemies, spread evenly across the width; with a count of 4
			// they sit at x 48, 96, 144 and 192.
			byte count = (byte) (Math.abs(random.nextInt() % 3) + 3);
			for (int i = 1; i <= count; i++) {
				spawnEnemyDefault(12, screenWidth / (count + 1) * i, -Math.abs(random.nextInt() % 70 + 22),
						Math.abs(random.nextInt() % 4) + 1);
			}
			return;
		}
		case 19:
			return;
		case 20: {
			// A random count of 0 to 3 enemies at quarter widths, each of type 12 or 11 with even
			// odds.
			byte count = (byte) Math.abs(random.nextInt() % 4);
			for (int i = 1; i <= count; i++) {
				if (random.nextInt() < 0) {
					spawnEnemyDefault(12, screenWidth / 4 * i, -Math.abs(random.nextInt() % 70 + 22),
							Math.abs(random.nextInt() % 4) + 1);
				} else {
					spawnEnemyDefault(11, screenWidth / 4 * i, -Math.abs(random.nextInt() % 70 + 22),
							Math.abs(random.nextInt() % 4) + 1);
				}
			}
			return;
		}
		case 29:
			return;
		case 40:
			spawnEnemyDefault(40, screenWidth >> 2, -20, 0);
			spawnEnemyDefault(40, screenWidth >> 1, 0, 0);
			spawnEnemyDefault(40, (screenWidth >> 2) * 3, -20, 0);
			return;
		case 41:
			spawnEnemyDefault(40, -15, -30, 1);
			spawnEnemyDefault(40, -75, 0, 1);
			spawnEnemyDefault(40, screenWidth + 15, -30, -1);
			spawnEnemyDefault(40, screenWidth + 45, 0, -1);
			return;
		case 42:
			spawnEnemyDefault(40, -20, -20, 0);
			spawnEnemyDefault(40, screenWidth + 20, -20, 1);
			return;
		case 43:
			spawnEnemyDefault(40, -30, -30, 0);
			spawnEnemyDefault(40, screenWidth + 30, -30, 1);
			return;
		case 44:
			spawnEnemyDefault(40, -30, screenHeight + 30, 0);
			spawnEnemyDefault(40, screenWidth + 30, screenHeight + 30, 1);
			return;
		case 45:
			spawnEnemyDefault(40, 5, -30, 0);
			spawnEnemyDefault(40, (screenWidth >> 2) * 3, -20, 0);
			spawnEnemyDefault(40, screenWidth - 5, -30, 0);
			spawnEnemyDefault(40, screenWidth >> 2, -20, 0);
			return;
		case 46:
			spawnEnemyWithDrop(46, screenWidth / 3, 0, 0, weaponType);
			return;
		case 47:
			spawnEnemyWithDrop(40, screenWidth / 3 * 2, 0, 0, 0);
			return;
		case 48:
			spawnEnemyWithDrop(46, screenWidth >> 1, 0, 0, weaponType);
			return;
		case 49:
			spawnEnemyDefault(49, screenWidth >> 2, 0, 0);
			spawnEnemyDefault(49, screenWidth >> 1, -30, 0);
			spawnEnemyDefault(49, (screenWidth >> 2) * 3, -20, 0);
			return;
		case 50:
			spawnEnemyDefault(50, screenWidth >> 2, -36, 2);
			spawnEnemyDefault(50, screenWidth >> 1, -18, 1);
			spawnEnemyDefault(50, screenWidth / 4 * 3, -25, 2);
			return;
		case 51:
			spawnEnemyDefault(51, screenWidth / 5, -10, 0);
			spawnEnemyDefault(51, screenWidth / 5 * 3, -10, 0);
			spawnEnemyDefault(51, screenWidth / 5 * 2, -80, 0);
			spawnEnemyDefault(51, screenWidth / 5 * 4, -80, 0);
			return;
		case 52:
			spawnEnemyDefault(52, 35, -22, 1);
			spawnEnemyDefault(52, 85, -69, 1);
			spawnEnemyDefault(52, 133, -40, 1);
			return;
		case 53: {
			byte count = (byte) (Math.abs(random.nextInt() % 3) + 3);
			for (int i = 1; i <= count; i++) {
				spawnEnemyDefault(50, screenWidth / (count + 1) * i, -Math.abs(random.nextInt() % 70 + 22),
						Math.abs(random.nextInt() % 3) + 1);
			}
			return;
		}
		case 54: {
			byte count = (byte) (Math.abs(random.nextInt() % 3) + 3);
			for (int i = 1; i <= count; i++) {
				spawnEnemyDefault(51, screenWidth / (count + 1) * i, -Math.abs(random.nextInt() % 70 + 22),
						Math.abs(random.nextInt() % 3) + 1);
			}
			return;
		}
		case 55:
			return;
		case 58:
			spawnEnemyWithDrop(52, screenWidth / 3, -18, 58, weaponType);
			return;
		case 59:
			spawnEnemyDefault(51, screenWidth / 5 * 2, -80, 0);
			spawnEnemyDefault(51, screenWidth / 5 * 4, -80, 0);
			spawnEnemyWithDrop(52, screenWidth >> 1, -18, 59, weaponType);
			return;
		case 60:
			spawnEnemyDefault(50, screenWidth / 5 * 2, -80, 0);
			spawnEnemyDefault(50, screenWidth / 5 * 4, -80, 0);
			spawnEnemyWithDrop(52, screenWidth / 3 * 2, -18, 60, weaponType);
			return;
		case 70:
			// Each type 59 enemy appears at a random x from 10 to 165, up to 99 pixels above the
			// screen.
			spawnEnemyDefault(59, 10 + Math.abs(random.nextInt() % 156), -Math.abs(random.nextInt() % 100), 1);
			spawnEnemyDefault(59, 10 + Math.abs(random.nextInt() % 156), -Math.abs(random.nextInt() % 100), 1);
			spawnEnemyDefault(59, 10 + Math.abs(random.nextInt() % 156), -Math.abs(random.nextInt() % 100), 1);
			spawnEnemyDefault(59, 10 + Math.abs(random.nextInt() % 156), -Math.abs(random.nextInt() % 100), 1);
			break;
		default:
			break;
		}
	}

	/**
	 * Per-type state machines set each live enemy's velocity; the position then moves by it and is
	 * copied to the sprite. The states also time firing: updateEnemyFire runs right after and
	 * fires on particular states, so a state that lasts one frame gives exactly one volley. A slot
	 * more than 100 pixels outside the screen is marked not alive, with no explosion.
	 */
	private void moveEnemies() {
		for (int i = 0; i < 20; i++) {
			if (enemyX[i] >= -100 && enemyX[i] <= screenWidth + 100 && enemyY[i] >= -100
					&& enemyY[i] <= screenHeight + 100) {
				if (enemyAlive[i]) {
					switch (enemyType[i]) {
					case 10:
						enemyVy[i] = timeScale + 1;
						switch (enemyState[i]) {
						case 0:
							// Type 10 reaches state 1 a third of the way down and holds it for one
							// frame, which is when it fires.
							if (enemyY[i] >= screenHeight / 3) {
								enemyState[i]++;
							}
							break;
						case 1:
							enemyState[i]++;
							break;
						default:
							break;
						}
						break;
					case 11:
						if (stage == 1) {
							// In stage 1, type 11 falls at 2 pixels a frame. It reaches state 101
							// once at a third of the screen height (y 106 or more), fires then,
							// and moves on to 102.
							if (enemyState[i] < 100 && enemyState[i] >= 0) {
								enemyVy[i] = 2;
								enemyState[i] = 100;
							}
							switch (enemyState[i]) {
							case 100:
								if (enemyType[i] == 11 && enemyY[i] >= screenHeight / 3) {
									enemyState[i]++;
								}
								if (enemyType[i] == 12 && enemyY[i] >= screenHeight >> 1) {
									enemyState[i]++;
								}
								break;
							case 101:
								enemyState[i]++;
								break;
							default:
								break;
							}
							break;
						}
						if (enemyState[i] < 100 && enemyState[i] >= 0) {
							if (enemyType[i] == 11) {
								enemyVy[i] = 2;
							}
							if (enemyType[i] == 12) {
								enemyVy[i] = 5;
							}
							enemyState[i] = 100;
						}
						switch (enemyState[i]) {
						case 100:
							if (enemyType[i] == 11 && enemyY[i] >= screenHeight / 3) {
								enemyState[i]++;
							}
							if (enemyType[i] == 12 && enemyY[i] >= screenHeight >> 1) {
								enemyState[i]++;
							}
							break;
						case 101:
							enemyState[i]++;
							break;
						default:
							break;
						}
						break;
					case 12:
						// Type 12 falls at 3 pixels a frame and fires once at state 101, from an
						// eighth of the height. It drifts right from a quarter of the height and
						// left from halfway, and the sprite action follows the drift direction.
						if (enemyState[i] < 100 && enemyState[i] >= 0) {
							enemyVy[i] = 3;
							enemyState[i] = 100;
						}
						switch (enemyState[i]) {
						case 100:
							if (enemyType[i] == 11 && enemyY[i] >= screenHeight / 6) {
								enemyState[i]++;
							}
							if (enemyType[i] == 12 && enemyY[i] >= screenHeight >> 3) {
								enemyState[i]++;
							}
							break;
						case 101:
							enemyState[i]++;
							break;
						default:
							break;
						}
						if (enemyY[i] >= screenHeight >> 2) {
							enemyVx[i] = 1;
						}
						if (enemyY[i] >= screenHeight >> 1) {
							enemyVx[i] = -1;
						}
						if (enemyVx[i] > 0) {
							enemySprites[enemyType[i]][i].setAction(2, false, true);
							break;
						}
						if (enemyVx[i] == 0) {
							enemySprites[enemyType[i]][i].setAction(0, false, true);
							break;
						}
						if (enemyVx[i] < 0) {
							enemySprites[enemyType[i]][i].setAction(1, false, true);
						}
						break;
					case 13:
						switch (enemyState[i]) {
						case -1:
							enemyVy[i] = 4;
							enemyVx[i] = -4;
							enemyState[i] = 0;
							break;
						case 1:
							enemyVy[i] = 4;
							enemyVx[i] = 4;
							enemyState[i] = 0;
							break;
						case 14:
						case 15:
						case 16:
							enemyVy[i] = 7;
							enemyState[i] = 99;
							break;
						default:
							break;
						}
						break;
					case 29:
						switch (enemyState[i]) {
						case 0:
							enemyVx[i] = 3;
							enemyVy[i] = 5;
							break;
						case 1:
							enemyVx[i] = -3;
							enemyVy[i] = 5;
							break;
						default:
							break;
						}
						break;
					case 39:
						switch (enemyState[i]) {
						case 0:
							enemyVx[i] = 3;
							enemyVy[i] = -5;
							break;
						case 1:
							enemyVx[i] = -3;
							enemyVy[i] = -5;
							break;
						default:
							break;
						}
						break;
					case 40:
						enemyVy[i] = 3;
						switch (enemyState[i]) {
						case 0:
							if (enemyY[i] >= screenHeight >> 2) {
								enemyState[i]++;
							}
							break;
						case 1:
							enemyState[i]++;
							break;
						default:
							break;
						}
						break;
					case 41:
						switch (enemyState[i]) {
						case 0:
							enemyVx[i] = 3;
							enemyVy[i] = 5;
							if (enemyX[i] >= screenWidth / 3) {
								enemyState[i] = 2;
							}
							break;
						case 1:
							enemyVx[i] = -3;
							enemyVy[i] = 5;
							if (enemyX[i] <= screenWidth / 3 * 2) {
								enemyState[i] = 2;
							}
							break;
						case 2:
							enemyState[i]++;
							break;
						case 3:
							if (enemyY[i] % 4 == 0) {
								enemyVy[i]--;
							}
							break;
						default:
							break;
						}
						break;
					case 42:
						switch (enemyState[i]) {
						case 0:
							enemyVx[i] = 3;
							enemyVy[i] = 3;
							if (enemyX[i] >= screenWidth / 3) {
								enemyVx[i] = 0;
								enemyVy[i] = 0;
								enemyState[i] = 2;
							}
							break;
						case 1:
							enemyVx[i] = -3;
							enemyVy[i] = 3;
							if (enemyX[i] <= screenWidth / 3 * 2) {
								enemyVx[i] = 0;
								enemyVy[i] = 0;
								enemyState[i] = 2;
							}
							break;
						case 2:
							enemyState[i]++;
							break;
						case 3:
							enemyVy[i] = 3;
							break;
						default:
							break;
						}
						break;
					case 43:
						switch (enemyState[i]) {
						case 0:
							enemyVx[i] = 3;
							enemyVy[i] = -3;
							if (enemyX[i] >= screenWidth / 4 * 3) {
								enemyVx[i] = 0;
								enemyVy[i] = 3;
								enemyState[i] = 2;
							}
							break;
						case 1:
							enemyVx[i] = -3;
							enemyVy[i] = -3;
							if (enemyX[i] <= screenWidth / 4) {
								enemyVx[i] = 0;
								enemyVy[i] = 3;
								enemyState[i] = 2;
							}
							break;
						case 2:
							enemyState[i] = 3;
							break;
						default:
							break;
						}
						break;
					case 46:
						enemyVy[i] = 1;
						// a 41-step firing cycle
						if (enemyState[i] >= 0 && enemyState[i] <= 39) {
							enemyState[i]++;
						} else if (enemyState[i] == 40) {
							enemyState[i] = 0;
						}
						break;
					case 47:
						switch (enemyState[i]) {
						case 0:
							enemyVx[i] = 2;
							enemyVy[i] = 2;
							if (enemyX[i] > screenWidth >> 1) {
								enemyState[i] = 1;
							}
							break;
						case 1:
							enemyVx[i] = -2;
							enemyVy[i] = 2;
							if (enemyX[i] < 0) {
								enemyState[i] = 0;
							}
							break;
						default:
							break;
						}
						break;
					case 49:
						enemyVy[i] = 6;
						switch (enemyState[i]) {
						case 0:
							if (enemyY[i] >= screenHeight >> 2) {
								enemyState[i]++;
							}
							break;
						case 1:
						case 2:
						case 3:
						case 4:
							enemyState[i]++;
							break;
						case 5:
							enemyState[i] = 0;
							break;
						default:
							break;
						}
						break;
					case 50:
						// A starting pattern below 10 becomes extra falling speed, so pattern 2 at
						// timeScale 1 falls 3 pixels a frame. State 11 lasts one frame at a third
						// of the height, which is when it fires.
						if (enemyState[i] >= 0 && enemyState[i] < 10) {
							enemyVx[i] = 0;
							enemyVy[i] = timeScale + enemyState[i];
							enemyState[i] = 10;
						}
						if (enemyState[i] == 58) {
							enemyVx[i] = 0;
							enemyVy[i] = timeScale + 1;
							enemyState[i]++;
						}
						switch (enemyState[i]) {
						case 10:
							if (enemyY[i] >= screenHeight / 3) {
								enemyState[i] = 11;
							}
							break;
						case 11:
							enemyState[i] = 12;
							break;
						default:
							break;
						}
						break;
					case 51:
						// Falls at 4 until a third of the way down, then at 2 while its state
						// counts up from 1 by one per frame. updateEnemyFire fires at state 5,
						// four frames later. At state 10 it speeds up to 5 and keeps that state.
						switch (enemyState[i]) {
						case 0:
							enemyVy[i] = 4;
							if (enemyY[i] >= screenHeight / 3) {
								enemyVy[i] = 2;
								enemyState[i]++;
							}
							break;
						case 10:
							enemyVy[i] = 5;
							break;
						default:
							enemyState[i]++;
							break;
						}
						break;
					case 52:
						// Any listed starting state moves to state 2 at speed timeScale + 1.
						// Within one step of a quarter of the height (y 80) it moves to 3, which
						// sets speed timeScale * 4 and the shooting flag for one volley; state 4
						// then keeps that speed.
						switch (enemyState[i]) {
						case 1:
						case 58:
						case 59:
						case 60:
							enemyVy[i] = timeScale + 1;
							enemyState[i] = 2;
							break;
						case 2:
							if (Math.abs(enemyY[i] - screenHeight / 4) < enemyVy[i]) {
								enemyState[i]++;
							}
							break;
						case 3:
							enemyVy[i] = timeScale << 2;
							enemyShooting[i] = true;
							enemyState[i]++;
							break;
						default:
							break;
						}
						break;
					case 59:
						enemyVy[i] = 15;
						break;
					default:
						break;
					}
					enemyX[i] += enemyVx[i];
					enemyY[i] += enemyVy[i];
					enemySprites[enemyType[i]][i].x = enemyX[i];
					enemySprites[enemyType[i]][i].y = enemyY[i];
				}
			} else {
				enemyAlive[i] = false;
			}
		}
	}

	/**
	 * Spawns a fixed volley for a pattern number at the given point. Velocities are in tenths of a
	 * pixel per frame, so pattern 1's centre bullet (0, 18) falls 1.8 pixels a frame. Patterns 2
	 * and 7 aim through aimAt, once at the hero and once 10 pixels to its right. owner receives
	 * the enemyShooting flag.
	 */
	private void fireEnemyPattern(int pattern, int x, int y, int owner) {
		switch (pattern) {
		case 0:
			addEnemyBullet(2, x, y, -40, 20, owner);
			addEnemyBullet(2, x, y, -10, 25, owner);
			addEnemyBullet(2, x, y, 10, 25, owner);
			addEnemyBullet(2, x, y, 40, 25, owner);
			return;
		case 1:
			addEnemyBullet(0, x, y, -8, 15, owner);
			addEnemyBullet(0, x, y, 0, 18, owner);
			addEnemyBullet(0, x, y, 8, 15, owner);
			return;
		case 2:
			aimVector = aimAt(x, y, heroSprite.x, heroSprite.y, 4);
			addEnemyBullet(0, x, y, aimVector[0], aimVector[1], owner);
			aimVector = aimAt(x, y, heroSprite.x + 10, heroSprite.y, 4);
			addEnemyBullet(0, x, y, aimVector[0], aimVector[1], owner);
			return;
		case 3:
			addEnemyBullet(0, x - 5, y, 0, 35, owner);
			return;
		case 4:
			addEnemyBullet(0, x, y, -40, 60, owner);
			addEnemyBullet(0, x, y, -10, 65, owner);
			addEnemyBullet(0, x, y, 10, 65, owner);
			addEnemyBullet(0, x, y, 40, 65, owner);
			return;
		case 5:
			addEnemyBullet(0, x - 5, y, 0, 80, owner);
			addEnemyBullet(0, x + 5, y, 0, 80, owner);
			return;
		case 6:
			addEnemyBullet(0, x - 3, y - 25, 0, 80, owner);
			addEnemyBullet(0, x + 3, y - 25, 0, 80, owner);
			return;
		case 7:
			aimVector = aimAt(x, y, heroSprite.x, heroSprite.y, 16);
			addEnemyBullet(0, x - 5, y - 91, aimVector[0], aimVector[1], owner);
			addEnemyBullet(0, x - 11, y - 88, aimVector[0], aimVector[1], owner);
			addEnemyBullet(0, x - 10, y - 84, aimVector[0], aimVector[1], owner);
			addEnemyBullet(0, x - 11, y - 79, aimVector[0], aimVector[1], owner);
			addEnemyBullet(0, x - 5, y - 76, aimVector[0], aimVector[1], owner);
			aimVector = aimAt(x, y, heroSprite.x + 10, heroSprite.y, 16);
			addEnemyBullet(0, x + 5, y - 91, aimVector[0], aimVector[1], owner);
			addEnemyBullet(0, x + 11, y - 88, aimVector[0], aimVector[1], owner);
			addEnemyBullet(0, x + 10, y - 84, aimVector[0], aimVector[1], owner);
			addEnemyBullet(0, x + 11, y - 79, aimVector[0], aimVector[1], owner);
			addEnemyBullet(0, x + 5, y - 76, aimVector[0], aimVector[1], owner);
			return;
		case 8:
			// Spiral: steps 1 to 7 read table entries 18 to 30 with x negated, steps 10 to 17 read
			// entries 16 to 30 as they are, and steps 8 and 9 fire nothing.
			spiralStep++;
			if (spiralStep >= 0 && spiralStep <= 7) {
				addEnemyBullet(2, x, y, -waveTableA[spiralStep * 2 + 16] * 3, waveTableB[spiralStep * 2 + 16] * 3, 999);
				return;
			}
			if (spiralStep >= 10 && spiralStep <= 17) {
				addEnemyBullet(2, x, y, waveTableA[(spiralStep - 10) * 2 + 16] * 3,
						waveTableB[(spiralStep - 10) * 2 + 16] * 3, 999);
				if (spiralStep > 17) {
					spiralStep = 0;
					return;
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Fires when an enemy's movement state reaches its firing value. Most types choose between
	 * pattern 1 and the aimed pattern 2 with even odds, from the sign of nextInt. Type 11 fires
	 * from 68 pixels above its position and type 52 from 30 above.
	 */
	private void updateEnemyFire() {
		for (int i = 0; i < 20; i++) {
			if (enemyAlive[i]) {
				switch (enemyType[i]) {
				case 10:
					if (enemyState[i] == 1) {
						if (random.nextInt() < 0) {
							fireEnemyPattern(1, enemyX[i], enemyY[i], i);
							break;
						}
						fireEnemyPattern(2, enemyX[i], enemyY[i], i);
					}
					break;
				case 11:
					if (enemyState[i] == 101) {
						if (random.nextInt() < 0) {
							fireEnemyPattern(1, enemyX[i], enemyY[i] - 68, i);
							break;
						}
						fireEnemyPattern(2, enemyX[i], enemyY[i] - 68, i);
					}
					break;
				case 12:
					if (enemyState[i] == 101) {
						if (random.nextInt() < 0) {
							fireEnemyPattern(1, enemyX[i], enemyY[i], i);
							break;
						}
						fireEnemyPattern(2, enemyX[i], enemyY[i], i);
					}
					break;
				case 13:
					if (++enemyCounter[i] == 30 && enemyState[i] == 0) {
						fireEnemyPattern(1, enemyX[i], enemyY[i], i);
					}
					break;
				case 20:
					enemyCounter[i]++;
					break;
				case 40:
					if (enemyState[i] == 1) {
						fireEnemyPattern(5, enemyX[i], enemyY[i], i);
					}
					break;
				case 41:
					if (enemyState[i] == 2) {
						fireEnemyPattern(2, enemyX[i], enemyY[i], i);
					}
					break;
				case 42:
					if (enemyState[i] == 2) {
						fireEnemyPattern(4, enemyX[i], enemyY[i], i);
					}
					break;
				case 43:
					if (enemyVy[i] == 3 && enemyState[i] == 2) {
						fireEnemyPattern(4, enemyX[i], enemyY[i], i);
					}
					break;
				case 46:
					switch (enemyState[i]) {
					case 0:
					case 2:
					case 4:
					case 6:
					case 8:
						fireEnemyPattern(6, enemyX[i], enemyY[i], i);
						// continue skips the rest of this slot, the same as break would here,
						// since the switch is the last statement of the loop.
						continue;
					case 12:
					case 14:
					case 16:
					case 18:
					case 20:
						fireEnemyPattern(7, enemyX[i], enemyY[i], i);
						continue;
					case 22:
					case 24:
					case 26:
					case 28:
					case 30:
						fireEnemyPattern(6, enemyX[i], enemyY[i], i);
						continue;
					default:
						continue;
					}
				case 49:
					if (enemyState[i] == 2) {
						fireEnemyPattern(5, enemyX[i], enemyY[i], i);
					}
					break;
				case 50:
					if (enemyState[i] == 11) {
						if (random.nextInt() < 0) {
							fireEnemyPattern(2, enemyX[i], enemyY[i], i);
							break;
						}
						fireEnemyPattern(1, enemyX[i], enemyY[i], i);
					}
					break;
				case 51:
					if (enemyState[i] == 5) {
						if (random.nextInt() < 0) {
							fireEnemyPattern(1, enemyX[i], enemyY[i], i);
							break;
						}
						fireEnemyPattern(2, enemyX[i], enemyY[i], i);
					}
					break;
				case 52:
					if (enemyShooting[i]) {
						fireEnemyPattern(1, enemyX[i], enemyY[i] - 30, i);
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Drops the enemy's item if its drop type is a kind from 0 to 3, scores ten times its maximum
	 * health (1000 for type 46), and starts the death explosion counter. The slot can be reused
	 * once that counter reaches 18.
	 */
	private void killEnemy(int i) {
		if (enemyDropType[i] < 4) {
			dropItem(enemyDropType[i], enemyX[i], enemyY[i]);
		}
		addScore(enemyMaxHp[i] * 10);
		enemyAlive[i] = false;
		enemyDeathTimer[i] = 0;
	}

	/**
	 * Takes the highest free slot of 80 and stores the position in tenths of a pixel; a full pool
	 * drops the bullet. Type 3 gets a 10-frame fuse, other types 0.
	 */
	private void addEnemyBullet(int type, int x, int y, int vx, int vy, int owner) {
		for (int i = 79; i >= 0; i--) {
			if (enemyBulletActive[i]) {
				continue;
			}
			enemyBulletActive[i] = true;
			enemyBulletType[i] = type;
			enemyBulletX[i] = 10 * x;
			enemyBulletY[i] = 10 * y;
			enemyBulletVx[i] = vx;
			enemyBulletVy[i] = vy;
			if (type == 3) {
				enemyBulletTimer[i] = 10;
			} else {
				enemyBulletTimer[i] = 0;
			}
			// 999 marks a bullet without an owning enemy
			if (owner != 999) {
				enemyShooting[owner] = true;
			}
			return;
		}
	}

	/**
	 * Types 0 to 3 draw their single image. Type 4 cycles through four images, changing every two
	 * frames.
	 */
	private void drawEnemyBullets(Graphics g) {
		for (int i = 79; i >= 0; i--) {
			if (enemyBulletActive[i]) {
				switch (enemyBulletType[i]) {
				case 0:
				case 1:
				case 2:
				case 3:
					g.drawImage(enemyShotImages[enemyBulletType[i]][0], enemyBulletX[i] / 10, enemyBulletY[i] / 10, 3);
					break;
				case 4:
					g.drawImage(enemyShotImages[enemyBulletType[i]][frameCounter % 8 / 2], enemyBulletX[i] / 10,
							enemyBulletY[i] / 10, 3);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * A type 4 bullet is pinned below the boss's current centre, offset by its attack slot 7, its
	 * drop offset and 84 pixels, for its first 26 frames. After that it flies with its own
	 * velocity like the others.
	 */
	private void moveEnemyBullets() {
		for (int i = 79; i >= 0; i--) {
			if (enemyBulletActive[i]) {
				if (enemyBulletType[i] == 4 && enemyBulletTimer[i] > -26) {
					enemyBulletX[i] = currentBoss.centerX * 10;
					enemyBulletY[i] = (currentBoss.centerY + currentBoss.attackSlots[7][1] + currentBoss.dropOffset[0] + 84)
							* 10;
				} else {
					enemyBulletX[i] += enemyBulletVx[i];
					enemyBulletY[i] += enemyBulletVy[i];
				}
			}
		}
	}

	/**
	 * Ticks each bullet's timer, bursts expired type 3 bullets and removes bullets that leave the
	 * screen. The rest are tested against the hero: a hit within hitBoxOffset plus the bullet's
	 * size removes the bullet (except type 4) and costs 10 energy unless the hero is protected. At
	 * 0 energy a life is lost. A type 0 bullet hits within 6 pixels sideways and 7 vertically.
	 */
	private void checkEnemyBulletHits() {
		for (int i = 79; i >= 0; i--) {
			if (enemyBulletActive[i]) {
				enemyBulletTimer[i]--;
				// type 3 bullets burst into a ring when their timer runs out
				if (enemyBulletType[i] == 3 && enemyBulletTimer[i] < 0) {
					enemyBulletActive[i] = false;
					int centerX = enemyBulletX[i] / 10;
					int centerY = enemyBulletY[i] / 10;
					// Uses every second table entry, giving 17 bullets moving at twice the table
					// values per frame.
					for (int j = 0; j < waveTableA.length; j += 2) {
						addEnemyBullet(0, centerX, centerY, waveTableA[j] * 2, waveTableB[j] * 2, 999);
					}
				}
				if (enemyBulletX[i] / 10 >= 0 && enemyBulletX[i] / 10 <= screenWidth && enemyBulletY[i] / 10 >= 0
						&& enemyBulletY[i] / 10 <= screenHeight) {
					if (playerAlive
							&& Math.abs(enemyBulletX[i] / 10 - heroSprite.x) <= hitBoxOffset[0]
									+ enemyBulletSizes[enemyBulletType[i]][0]
							&& Math.abs(enemyBulletY[i] / 10 - heroSprite.y) <= hitBoxOffset[1]
									+ enemyBulletSizes[enemyBulletType[i]][1]) {
						if (enemyBulletType[i] != 4) {
							enemyBulletActive[i] = false;
						}
						if (invincibleTimer <= 0 && !invincible) {
							energy -= 10;
						}
						if (energy <= 0) {
							loseLife();
						}
					}
				} else {
					enemyBulletActive[i] = false;
				}
			}
		}
	}

	/**
	 * Each item alternates between its two images every five frames.
	 */
	private void drawItems(Graphics g) {
		for (int i = 9; i >= 0; i--) {
			if (itemActive[i] && itemKind[i] <= 3) {
				g.drawImage(itemImages[itemKind[i]][frameCounter % 10 / 5], itemX[i], itemY[i], 3);
			}
		}
	}

	/**
	 * Takes the highest free slot of 10 with a 500-frame lifetime; a full pool drops nothing. A
	 * random value from 0 to 7 picks one of four directions, negated for 4 to 7; for example, 6
	 * gives the negation of itemDirections[2], which is (1, 2).
	 */
	private void dropItem(int kind, int x, int y) {
		for (int i = 9; i >= 0; i--) {
			if (!itemActive[i]) {
				itemActive[i] = true;
				itemKind[i] = kind;
				itemTimer[i] = 500;
				itemX[i] = x;
				itemY[i] = y;
				byte dir;
				if ((dir = (byte) Math.abs(random.nextInt() % 8)) < 4) {
					itemVx[i] = itemDirections[dir][0];
					itemVy[i] = itemDirections[dir][1];
					return;
				}
				itemVx[i] = -itemDirections[dir - 4][0];
				itemVy[i] = -itemDirections[dir - 4][1];
				return;
			}
		}
	}

	private void moveItems() {
		for (int i = 9; i >= 0; i--) {
			if (itemActive[i]) {
				// items bounce inside the screen until their timer runs out, then drift away
				if (--itemTimer[i] > 0) {
					// At the 10-pixel margin an item is pinned to the margin and its velocity on
					// that axis reverses. Once the timer runs out it keeps its last velocity, and
					// it is removed only after it passes 10 pixels beyond an edge.
					if (itemX[i] < 10 || itemX[i] > screenWidth - 10) {
						if (itemX[i] < 10) {
							itemX[i] = 10;
						}
						if (itemX[i] > screenWidth - 10) {
							itemX[i] = screenWidth - 10;
						}
						itemVx[i] *= -1;
					}
					if (itemY[i] < 10 || itemY[i] > screenHeight - 10) {
						if (itemY[i] < 10) {
							itemY[i] = 10;
						}
						if (itemY[i] > screenHeight - 10) {
							itemY[i] = screenHeight - 10;
						}
						itemVy[i] *= -1;
					}
				} else if (itemX[i] < -10 || itemX[i] > screenWidth + 10 || itemY[i] < -10
						|| itemY[i] > screenHeight + 10) {
					itemActive[i] = false;
				}
				itemX[i] += itemVx[i];
				itemY[i] += itemVy[i];
			}
		}
	}

	/**
	 * Picks up any item within 21 pixels horizontally and 12 vertically of a live hero.
	 */
	private void collectItems() {
		for (int i = 9; i >= 0; i--) {
			if (itemActive[i] && playerAlive && Math.abs(heroSprite.x - itemX[i]) <= 21
					&& Math.abs(heroSprite.y - itemY[i]) <= 12) {
				onItemCollected(itemKind[i]);
				itemActive[i] = false;
			}
		}
	}

	/**
	 * Returns a velocity toward the target: the axis with the larger distance gets magnitude 4,
	 * the other is scaled by the distance ratio with integer division, and both are multiplied by
	 * scale. From (100, 50) to (150, 150) the y distance is larger, so dy = 4 and dx = 50 * 4 /
	 * 100 = 2; scale 4 gives (8, 16). Equal distances, including the same point, give (±4, ±4)
	 * times scale.
	 */
	public static int[] aimAt(int fromX, int fromY, int toX, int toY, int scale) {
		int dx;
		int dy;
		if (Math.abs(fromX - toX) > Math.abs(fromY - toY)) {
			if (toX < fromX) {
				dx = -4;
			} else {
				dx = 4;
			}
			if (toY < fromY) {
				dy = -(Math.abs(fromY - toY) * 4 / Math.abs(fromX - toX));
			} else {
				dy = Math.abs(fromY - toY) * 4 / Math.abs(fromX - toX);
			}
		} else if (Math.abs(fromX - toX) < Math.abs(fromY - toY)) {
			if (toY < fromY) {
				dy = -4;
			} else {
				dy = 4;
			}
			if (toX < fromX) {
				dx = -(Math.abs(fromX - toX) * 4 / Math.abs(fromY - toY));
			} else {
				dx = Math.abs(fromX - toX) * 4 / Math.abs(fromY - toY);
			}
		} else {
			if (toX < fromX) {
				dx = -4;
			} else {
				dx = 4;
			}
			if (toY < fromY) {
				dy = -4;
			} else {
				dy = 4;
			}
		}
		return new int[] { dx * scale, dy * scale };
	}

	private static void drawPlainText(String s, int x, int y, int anchor, Graphics g) {
		g.setColor(0xffffff);
		g.drawString(s, x, y, anchor);
	}

	private static void printLog(String s) {
		System.out.println(s);
	}

	/**
	 * Interprets a key by state. The raw codes -1 to -7 are compared alongside the number keys: -1
	 * and -2 with NUM2 and NUM8 move up and down, -3 and -4 with NUM4 and NUM6 move left and
	 * right, -5, -6 and NUM5 confirm, and -7 backs out. Which of these each state accepts is
	 * decided below.
	 */
	public final void keyPressed(int keyCode) {
		if (askMainMenu) {
			// Confirming returns to the start menu ready for input. It releases stage data,
			// reloads the menu images and submits the score.
			if (keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
				askMainMenu = false;
				resetInput();
				setState((byte) 1);
				menuSelection = 0;
				menuCounter = 0;
				subState = 3;
				gameInProgress = false;
				loadStep(2, false, 30);
				loadStep(0, true, 30);
				submitScore();
				return;
			}
			if (keyCode == -7) {
				askMainMenu = false;
				resetInput();
				setState((byte) 3);
				return;
			}
		} else {
			switch (state) {
			case 1:
				if (subState == 3) {
					switch (keyCode) {
					case -4:
					case Canvas.KEY_NUM6:
						// The seven entries wrap: right from 6 goes to 0, and left from 0 goes to
						// 6.
						if (++menuSelection >= 7) {
							menuSelection = 0;
						}
						menuCounter = 0;
						return;
					case -3:
					case Canvas.KEY_NUM4:
						if (--menuSelection < 0) {
							menuSelection = 6;
						}
						menuCounter = 0;
						return;
					default:
						if (keyCode != -6 && keyCode != -5 && keyCode != Canvas.KEY_NUM5) {
							break;
						}
						// Selections lead to hero choice, ranking, help, about, the channel prompt
						// and the exit prompt; selection 5 toggles music in place. Help and about
						// reload their text files and reset the scroll.
						switch (menuSelection) {
						case 0:
							setState((byte) 12);
							break;
						case 1:
							setState((byte) 9);
							break;
						case 2:
							textScroll = 0;
							loadHelpText("/help.txt");
							setState((byte) 4);
							break;
						case 3:
							textScroll = 0;
							loadAboutText("/about.txt");
							setState((byte) 2);
							break;
						case 4:
							setState((byte) 102);
							break;
						case 5:
							toggleMusic();
							break;
						case 6:
							setState((byte) 100);
							break;
						default:
							break;
						}
						menuCounter = 0;
						return;
					}
				}
				break;
			case 2:
			case 4:
			case 9:
				switch (keyCode) {
				// Down moves the text up by one line and up moves it back; drawHelp and drawAbout
				// clamp the result.
				case -2:
				case Canvas.KEY_NUM8:
					textScroll -= lineHeight;
					return;
				case -1:
				case Canvas.KEY_NUM2:
					textScroll += lineHeight;
					return;
				default:
					// Back returns to the pause menu when a game is in progress, otherwise to the
					// start menu ready for input.
					if (keyCode == -7) {
						if (gameInProgress) {
							setState((byte) 8);
							return;
						}
						setState((byte) 1);
						menuCounter = 0;
						subState = 3;
						return;
					}
					break;
				}
				break;
			case 3:
				if (!inDialog) {
					// NUM0 uses a bomb, NUM3 sets the current boss's health to -1 so drawGameplay
					// treats it as beaten, and NUM1 toggles invincible.
					if (keyCode == Canvas.KEY_NUM0) {
						useBomb();
						return;
					}
					if (keyCode == Canvas.KEY_NUM3) {
						currentBoss.health = -1;
						return;
					}
					if (keyCode == Canvas.KEY_NUM1) {
						invincible = !invincible;
						return;
					}
					// Direction keys set movement flags, which keyReleased clears through game
					// actions.
					switch (keyCode) {
					case -4:
					case Canvas.KEY_NUM6:
						moveRight = true;
						return;
					case -3:
					case Canvas.KEY_NUM4:
						moveLeft = true;
						return;
					case -2:
					case Canvas.KEY_NUM8:
						moveDown = true;
						return;
					case -1:
					case Canvas.KEY_NUM2:
						moveUp = true;
						return;
					default:
						break;
					}
				} else {
					// In a dialog, each confirm advances one line. Passing the stage's last line
					// (11, 3 or 7) closes the dialog and frees the portrait images.
					switch (keyCode) {
					case -5:
					case Canvas.KEY_NUM5:
						if (stage == 1 && ++dialogIndex > 11) {
							inDialog = false;
							dialogIndex = 1;
							releaseChoiceImages();
						}
						if (stage == 2 && ++dialogIndex > 3) {
							inDialog = false;
							dialogIndex = 1;
							releaseChoiceImages();
						}
						if (stage == 3 && ++dialogIndex > 7) {
							inDialog = false;
							dialogIndex = 1;
							releaseChoiceImages();
						}
						break;
					default:
						break;
					}
				}
				// Back opens the pause menu whether or not a dialog is open.
				if (keyCode == -7) {
					setState((byte) 8);
					menuSelection = 0;
					return;
				}
				break;
			// Any key on the clear screen releases stage data, reloads the menu and resets the
			// curtain for the next time.
			case 6:
				loadStep(2, false, 30);
				loadStep(0, true, 30);
				setState((byte) 1);
				menuSelection = 0;
				menuCounter = 0;
				subState = 3;
				gameInProgress = false;
				curtainHeight = 0;
				break;
			case 8:
				switch (keyCode) {
				case -2:
				case Canvas.KEY_NUM8:
					// Up and down wrap over the four pause entries.
					menuSelection = (menuSelection + 1) % pauseMenuItems.length;
					return;
				case -1:
				case Canvas.KEY_NUM2:
					if (--menuSelection < 0) {
						menuSelection = pauseMenuItems.length - 1;
					}
					return;
				default:
					if (keyCode != -6 && keyCode != -5 && keyCode != Canvas.KEY_NUM5) {
						if (keyCode == -7) {
							resetInput();
							setState((byte) 3);
							return;
						}
						break;
					}
					// Selection 3 opens help. Back from help returns here, because gameInProgress
					// is still set.
					switch (menuSelection) {
					case 0:
						resetInput();
						setState((byte) 3);
						return;
					case 1:
						toggleMusic();
						return;
					case 2:
						askMainMenu = true;
						return;
					case 3:
						textScroll = 0;
						loadHelpText("/help.txt");
						setState((byte) 4);
						break;
					default:
						break;
					}
					return;
				}
				break;
			// Up and down toggle between heroes 0 and 1. Confirming frees menu images and starts
			// loading stage 1; for hero 0 the first loading frame is also flashed white.
			case 12:
				switch (keyCode) {
				case -2:
				case Canvas.KEY_NUM8:
					if (++selectedHero > 1) {
						selectedHero = 0;
					}
					return;
				case -1:
				case Canvas.KEY_NUM2:
					if (--selectedHero < 0) {
						selectedHero = 1;
					}
					return;
				default:
					if (keyCode != -6 && keyCode != -5 && keyCode != Canvas.KEY_NUM5) {
						if (keyCode == -7) {
							setState((byte) 1);
							return;
						}
						break;
					}
					switch (selectedHero) {
					case 0:
						loadStep(3, false, 30);
						stage = 1;
						flashScreen = true;
						setState((byte) 7);
						return;
					case 1:
						loadStep(3, false, 30);
						stage = 1;
						setState((byte) 7);
						break;
					default:
						break;
					}
					return;
				}
				break;
			// Confirm goes to the start menu, back goes to state 101.
			case 100:
				if (keyCode != -6 && keyCode != -5 && keyCode != Canvas.KEY_NUM5) {
					if (keyCode == -7) {
						setState((byte) 101);
						return;
					}
					break;
				}
				setState((byte) 1);
				return;
			// Confirm calls openGameChannel and exits; back exits directly.
			case 101:
				if (keyCode != -6 && keyCode != -5 && keyCode != Canvas.KEY_NUM5) {
					if (keyCode == -7) {
						exitGame();
						return;
					}
					break;
				}
				openGameChannel();
				exitGame();
				return;
			// Confirm calls openGameChannel and exits; back returns to the start menu.
			case 102:
				if (keyCode != -6 && keyCode != -5 && keyCode != Canvas.KEY_NUM5) {
					if (keyCode == -7) {
						setState((byte) 1);
						return;
					}
					break;
				}
				openGameChannel();
				exitGame();
				return;
			// Confirm resumes play, back goes to state 101.
			case 103:
				if (keyCode != -6 && keyCode != -5 && keyCode != Canvas.KEY_NUM5) {
					if (keyCode == -7) {
						setState((byte) 101);
						return;
					}
					break;
				}
				setState((byte) 3);
				return;
			// Only back leaves the pause screen. It rebuilds the music and restores the saved
			// state.
			case 104:
				if (keyCode == -7) {
					resumeFromPause();
					return;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Frees the portraits and car sprites once the stage dialog ends. Drawing a dialog again needs
	 * gauge 5 of loadStageImages, which the next stage load runs first.
	 */
	private void releaseChoiceImages() {
		for (int i = 0; i < 2; i++) {
			carAnims[i] = null;
			carSprites[i].release();
			carSprites[i] = null;
			choiceHeroImages[i][0] = null;
			choiceSmallImages[i] = null;
			choiceHeroExtra[i] = null;
		}
		System.gc();
	}

	/**
	 * Acts only during play. It clears the flag of the released direction, mapped through
	 * getGameAction, so any key the device maps to that action stops the movement.
	 */
	public final void keyReleased(int keyCode) {
		switch (state) {
		case 3:
			switch (getGameAction(keyCode)) {
			case Canvas.UP:
				moveUp = false;
				return;
			case Canvas.LEFT:
				moveLeft = false;
				return;
			case Canvas.RIGHT:
				moveRight = false;
				return;
			case Canvas.DOWN:
				moveDown = false;
				return;
			default:
				return;
			}
		default:
			break;
		}
	}

	/**
	 * Reads every record, each a score stored as decimal text, keeps the five best, then sorts them
	 * in descending order. recordIds keeps every record id in enumeration order for saveRecord.
	 */
	private void loadHighScores() {
		int count = 0;
		RecordStore store = null;
		try {
			recordIds.removeAllElements();
			store = RecordStore.openRecordStore("QX84", true);
			RecordEnumeration enumeration = store.enumerateRecords(null, null, true);
			while (enumeration.hasNextElement()) {
				int recordId = enumeration.nextRecordId();
				String value = new String(store.getRecord(recordId));
				if (count <= 4) {
					// Until five scores are held, they fill the array in enumeration order; with
					// fewer than five records the remaining slots stay 0.
					highScores[count++] = Integer.parseInt(value);
				} else {
					// past the fifth record, a score replaces the lowest one it beats
					int lowest = 0;
					for (int i = 1; i < 5; i++) {
						if (highScores[i] < highScores[lowest]) {
							lowest = i;
						}
					}
					if (Integer.parseInt(value) > highScores[lowest]) {
						highScores[lowest] = Integer.parseInt(value);
					}
				}
				recordIds.addElement(new Integer(recordId));
			}
		} catch (RecordStoreException e) {
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException e) {
				}
			}
		}
		// Bubble sort, largest first: after pass i, the smallest value among the first 5 - i
		// entries sits at index 4 - i.
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4 - i; j++) {
				if (highScores[j] < highScores[j + 1]) {
					int swap = highScores[j];
					highScores[j] = highScores[j + 1];
					highScores[j + 1] = swap;
				}
			}
		}
	}

	/**
	 * An index of 0 or more rewrites the record at that position in recordIds, or deletes it when
	 * the value is empty. A negative index appends a new record if the store has room and
	 * remembers its id. It returns false only when there is no room; a store error is reported as
	 * true.
	 */
	private boolean saveRecord(int index, String value) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("QX84", true);
			if (index >= 0) {
				int recordId = ((Integer) recordIds.elementAt(index)).intValue();
				if (value.length() > 0) {
					byte[] bytes = value.getBytes();
					store.setRecord(recordId, bytes, 0, bytes.length);
					return true;
				}
				store.deleteRecord(recordId);
				return true;
			}
			int sizeAvailable = store.getSizeAvailable();
			byte[] bytes = value.getBytes();
			if (sizeAvailable >= bytes.length) {
				int recordId = store.addRecord(bytes, 0, bytes.length);
				recordIds.addElement(new Integer(recordId));
				return true;
			}
		} catch (RecordStoreException e) {
			return true;
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException e) {
				}
			}
		}
		return false;
	}

	/**
	 * Inserts the score before the first lower entry, shifting the rest down and dropping the
	 * fifth, then appends it to the store. For example, [900, 500, 300, 0, 0] with 400 becomes
	 * [900, 500, 400, 300, 0]. A score that beats none is neither shown nor saved.
	 */
	private void submitScore() {
		for (int i = 0; i <= 4; i++) {
			if (score > highScores[i]) {
				for (int j = 4; j > i; j--) {
					highScores[j] = highScores[j - 1];
				}
				highScores[i] = score;
				saveRecord(-1, String.valueOf(score));
				return;
			}
		}
	}

	/**
	 * Treats characters with codes below 255 as narrow; every other character is a possible break
	 * point in wrapText.
	 */
	private static boolean isSingleByte(char ch) {
		if ((short) ch < 255) {
			return true;
		}
		return false;
	}

	/**
	 * Splits s into lines no wider than maxWidth, appending the separator so the last line is
	 * flushed. When a character would make the line too wide, the line ends before it and that
	 * character starts the next line. A separator ends the line at itself and is dropped. On an
	 * exception, the lines found so far are returned.
	 */
	private static TextLines wrapText(String s, Font textFont, int maxWidth, char separator) {
		TextLines lines = new TextLines();
		try {
			String text = new StringBuffer(String.valueOf(s)).append(separator).toString();
			int breakAt = 0;
			int lineStart = 0;
			for (int i = 0; i < text.length(); i++) {
				char ch = text.charAt(i);
				boolean isSeparator = ch == separator;
				if ((ch == ' ' || ch == ',') && isSingleByte(ch) || isSeparator || !isSingleByte(ch)) {
					breakAt = i;
				}
				boolean tooWide = textFont.stringWidth(text.substring(lineStart, i + 1)) > maxWidth;
				if (tooWide || isSeparator) {
					if (tooWide) {
						breakAt = i;
					}
					lines.add(text.substring(lineStart, breakAt));
					if (isSeparator) {
						lineStart = breakAt + 1;
					} else {
						lineStart = breakAt;
					}
				}
			}
			return lines;
		} catch (Exception e) {
		}
		return lines;
	}

	/**
	 * Draws each line lineHeight below the previous one, shifted by scroll and clipped to the
	 * given box, then restores the full-screen clip. It returns scroll unchanged.
	 */
	private static int drawLines(Graphics g, String[] lines, int x, int y, int width, int height, int color,
			int outlineColor, int scroll) {
		g.setClip(x, y, width, height);
		g.setColor(color);
		for (int i = 0; i < lines.length; i++) {
			drawBorderedText(g, lines[i], x, y + scroll + i * lineHeight, outlineColor, color, 0);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		return scroll;
	}

	/**
	 * Reads a text resource as two-byte big-endian characters, one entry per newline. The loop
	 * ends when readChar throws at the end of the stream, which the catch absorbs; a final line
	 * without a newline is still added. The character just before each newline is removed, and a
	 * newline with nothing before it throws and ends reading.
	 */
	private static String[] readTextFile(String path) {
		StringBuffer buffer = new StringBuffer();
		TextLines lines = new TextLines();
		DataInputStream stream = openStream(path);
		try {
			// skip the byte order mark
			stream.skip(2L);
			char ch;
			while ((ch = stream.readChar()) != -1) {
				if (ch == '\n') {
					System.out.println();
					buffer.deleteCharAt(buffer.length() - 1);
					lines.add(buffer.toString());
					buffer.delete(0, buffer.length());
					continue;
				}
				buffer.append(ch);
				System.out.print(ch);
			}
		} catch (Exception e) {
		} finally {
			closeStream(stream);
		}
		if (buffer.length() > 0) {
			lines.add(buffer.toString());
		}
		String[] result = new String[lines.count];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Closes the stream, printing any failure, and then runs the collector.
	 */
	private static void closeStream(DataInputStream stream) {
		try {
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
	}

	/**
	 * Opens a bundled resource as a DataInputStream and logs the path.
	 */
	private static DataInputStream openStream(String path) {
		System.out.println(new StringBuffer("OPENSTREAM  OK......").append(path).toString());
		return new DataInputStream("QQ".getClass().getResourceAsStream(path));
	}

	/**
	 * Draws eight outline copies at the one-pixel neighbours, then the text in its main colour on
	 * top.
	 */
	private static void drawBorderedText(Graphics g, String s, int x, int y, int outlineColor, int color,
			int anchor) {
		g.setColor(outlineColor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x + 1, y + 1, anchor);
		g.drawString(s, x - 1, y - 1, anchor);
		g.drawString(s, x + 1, y - 1, anchor);
		g.drawString(s, x - 1, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	private void loadDialogText(String path) {
		dialogText = readTextFile(path);
	}

	private void loadHelpText(String path) {
		helpText = readTextFile(path);
	}

	private void loadAboutText(String path) {
		aboutText = readTextFile(path);
	}

	/**
	 * Opaque colours use fillRect. Partly transparent colours build a width by height pixel array
	 * and draw it with alpha; fully transparent colours and empty rectangles draw nothing. For 10
	 * pixels the copies are 1, 2, 4 and then the remaining 2. A full 240 by 320 screen needs
	 * 76,800 ints, rebuilt on every call.
	 */
	private static void fillTranslucentRect(Graphics g, int x, int y, int width, int height, int argb) {
		if (width > 0 && height > 0) {
			if ((argb & 0xff000000) == 0xff000000) {
				g.setColor(argb);
				g.fillRect(x, y, width, height);
				return;
			}
			if ((argb & 0xff000000) != 0) {
				int[] pixels = new int[width * height];
				pixels[0] = argb;
				int count;
				// fill the buffer by doubling the copied block each step
				for (int i = 1; i < pixels.length; i += count) {
					count = i;
					if (i + count > pixels.length) {
						count = pixels.length - i;
					}
					System.arraycopy(pixels, 0, pixels, i, count);
				}
				g.drawRGB(pixels, 0, width, x, y, width, height, true);
			}
		}
	}

	/**
	 * Splits the canvas into four stripes, each a quarter of the height (80 pixels on 320). The
	 * reveal step depends on canvas width: 8 at 176, 2 at 128, otherwise 3.
	 */
	private void initTransition() {
		stripeHeight = canvasHeight >> 2;
		stripeCount = 4;
		stripeReveal = 0;
		if (canvasWidth == 176) {
			stripeStep = 8;
			return;
		}
		if (canvasWidth == 128) {
			stripeStep = 2;
			return;
		}
		stripeStep = 3;
	}

	private void drawTransitionFrame() {
		drawGameplay(currentGraphics);
	}

	/**
	 * Grows the reveal by stripeStep, then increases the step, and redraws gameplay clipped to the
	 * top stripeReveal pixels of each stripe. drawStageLoading calls it once per stage, so a
	 * single partial frame is drawn.
	 */
	private void runTransition() {
		currentGraphics.setClip(0, 0, canvasWidth, canvasHeight);
		if (stripeReveal < stripeHeight) {
			stripeReveal += stripeStep++;
			int i = stripeCount;
			while (--i >= 0) {
				currentGraphics.setClip(0, i * stripeHeight, canvasWidth, stripeReveal);
				drawTransitionFrame();
				currentGraphics.setClip(0, 0, canvasWidth, canvasHeight);
			}
		}
	}

	/**
	 * Hands a request to the platform through the MIDlet and prints any failure; keyPressed exits
	 * right after.
	 */
	private void openGameChannel() {
		try {
			midlet.platformRequest("   ");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the MIDlet to quit, then stops the music.
	 */
	private void exitGame() {
		GameMidlet.quitApp();
		stopMusic();
	}

	/**
	 * Static accessors that let other classes reach this canvas's private state and helpers. The
	 * arrays are returned as they are, so changes made through them act on the live pools.
	 */
	public static Image loadImageFor(GameCanvas canvas, String path) {
		return loadImage(path);
	}

	public static boolean isBossFight(GameCanvas canvas) {
		return canvas.bossFight;
	}

	public static void drawBossExplosionFor(GameCanvas canvas, Graphics g, int frame, int x, int y) {
		drawBossExplosion(g, frame, x, y);
	}

	public static BossController getCurrentBoss(GameCanvas canvas) {
		return canvas.currentBoss;
	}

	public static void drawBombFxFor(GameCanvas canvas, Graphics g, int frame, int x, int y) {
		drawBombFx(g, frame, x, y);
	}

	public static void setAimVector(GameCanvas canvas, int[] aimVector) {
		canvas.aimVector = aimVector;
	}

	public static int[] getAimVector(GameCanvas canvas) {
		return canvas.aimVector;
	}

	public static int[] getEnemyTypes(GameCanvas canvas) {
		return canvas.enemyType;
	}

	public static boolean[] getEnemyAlive(GameCanvas canvas) {
		return canvas.enemyAlive;
	}

	/**
	 * Lets other classes spawn bullets into the same 80-slot enemy pool; an owner of 999 flags no
	 * enemy slot.
	 */
	public static void addEnemyBulletFor(GameCanvas canvas, int type, int x, int y, int vx, int vy, int owner) {
		canvas.addEnemyBullet(type, x, y, vx, vy, owner);
	}

	public static byte[] getWaveTableA(GameCanvas canvas) {
		return canvas.waveTableA;
	}

	public static byte[] getWaveTableB(GameCanvas canvas) {
		return canvas.waveTableB;
	}

	public static Random getRandom(GameCanvas canvas) {
		return canvas.random;
	}

	public static void addScoreFor(GameCanvas canvas, int amount) {
		canvas.addScore(amount);
	}
}
