/*
 * Plays from hero choice into the running stage in the emulator: choosing either hero, the hero
 * sliding in on the loading screen, the stage-1 dialog, moving, shooting, bombs and enemy fire,
 * the pause menu and the interruption screen. Keys reach keyPressed and keyReleased by reflection,
 * and each step is checked on the canvas's fields, waiting wherever the game loop has to run
 * first. contains reports whether any flag in a slot array is set; BossTest uses it too, to see
 * bullets appear.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Hero choice, loading, dialog, play, pause menu and interruption. */
public class PlayTest extends GameTest {
	@Test
	public void heroChoicePicksEitherHeroAndFireStartsStage1() throws Exception {
		game = Emulator.startAtMenu();
		game.openMenuEntry(0);
		assertEquals(12, game.state());
		// Two heroes: DOWN and UP step selectedHero, wrapping between 0 and 1.
		game.key(Emulator.DOWN);
		assertEquals(1, game.getInt("selectedHero"));
		game.key(Emulator.DOWN);
		assertEquals(0, game.getInt("selectedHero"));
		game.key(Emulator.UP);
		assertEquals(1, game.getInt("selectedHero"));
		game.key(Emulator.RIGHT_SOFT);
		game.waitForMenu();
		// Back at the menu the selection is still entry 0. The first FIRE reopens hero choice, and
		// the second starts loading (state 7) with the hero picked before leaving.
		game.key(Emulator.FIRE);
		game.key(Emulator.FIRE);
		assertEquals(7, game.state());
		assertEquals(1, game.getInt("stage"));
		assertEquals(1, game.getInt("selectedHero"));
	}

	@Test
	public void loadingSlidesTheHeroInAndStartsThePlay() throws Exception {
		game = Emulator.startAtMenu();
		game.openMenuEntry(0);
		game.key(Emulator.FIRE);
		Object cursor = game.get("choiceCursorSprite");
		game.waitFor("loading", () -> game.state() == 7 && game.getInt("subState") == 2);
		// An x below 183 while loading in subState 2 is what this check takes as the sprite
		// sliding in.
		assertTrue("the hero's sprite slides in", (Integer) Emulator.field(cursor, "x") < 183);
		game.waitFor("play", () -> game.state() == 3);
		Object hero = game.get("heroSprite");
		// The hero starts play at 120, 200.
		assertEquals(120, Emulator.field(hero, "x"));
		assertEquals(200, Emulator.field(hero, "y"));
		assertNotNull(game.get("stageBackgrounds"));
		assertNotNull(game.get("currentBoss"));
	}

	@Test
	public void stage1DialogShowsElevenLinesThenTheWorldStarts() throws Exception {
		game = Emulator.startAtMenu();
		game.openMenuEntry(0);
		game.key(Emulator.FIRE);
		game.waitFor("dialog", () -> game.state() == 3 && game.getBoolean("inDialog"));
		// After ten FIRE presses the dialog is still open with dialogIndex at 11; the eleventh
		// press closes it.
		assertEquals(22, ((String[]) game.get("dialogText")).length);
		for (int i = 0; i < 10; i++) {
			game.key(Emulator.FIRE);
		}
		assertTrue(game.getBoolean("inDialog"));
		assertEquals(11, game.getInt("dialogIndex"));
		// Waiting 1.5 seconds shows that the wave script does not load while the dialog is open.
		Thread.sleep(1500);
		assertFalse("the wave script waits for the dialog", game.getBoolean("waveLoaded"));
		game.key(Emulator.FIRE);
		assertFalse(game.getBoolean("inDialog"));
		game.waitFor("the world runs", () -> game.getBoolean("waveLoaded"));
	}

	@Test
	public void heroMovesShootsBombsAndMeetsEnemiesThatFireBack() throws Exception {
		game = Emulator.startAtMenu();
		game.playStage1(0);
		Object hero = game.get("heroSprite");
		int x = (Integer) Emulator.field(hero, "x");
		game.key(Emulator.RIGHT);
		game.waitFor("hero moves right", () -> (Integer) Emulator.field(hero, "x") > x + 10);
		// Once RIGHT is released the hero must stop, so its x is compared again 200 ms later.
		game.call("keyReleased", Emulator.RIGHT);
		int stopped = (Integer) Emulator.field(hero, "x");
		Thread.sleep(200);
		assertEquals(stopped, Emulator.field(hero, "x"));
		game.waitFor("main shots", () -> contains((boolean[]) game.get("bulletActive")));
		// 48 is KEY_NUM0, which drops a bomb: 2 bombs remain and bombActive slot 1 is set.
		// KEY_NUM1 (49) makes the hero invincible.
		game.key(48);
		assertEquals(2, game.getInt("bombCount"));
		assertTrue(((boolean[]) game.get("bombActive"))[1]);
		game.key(49);
		assertTrue(game.getBoolean("invincible"));
		game.waitFor("the first wave", () -> contains((boolean[]) game.get("enemyAlive")));
		game.waitFor("enemy fire", () -> contains((boolean[]) game.get("enemyBulletActive")));
	}

	@Test
	public void pauseMenuResumesTogglesSoundOpensHelpAndLeavesWithTheScore() throws Exception {
		game = Emulator.startAtMenu();
		game.playStage1(0);
		// RIGHT_SOFT opens the pause menu in state 8, and FIRE on its first entry resumes play.
		game.key(Emulator.RIGHT_SOFT);
		assertEquals(8, game.state());
		game.key(Emulator.FIRE);
		assertEquals(3, game.state());
		game.key(Emulator.RIGHT_SOFT);
		// FIRE on the second pause entry must leave musicOn true.
		game.key(Emulator.DOWN);
		game.key(Emulator.FIRE);
		assertTrue(game.getBoolean("musicOn"));
		game.key(Emulator.UP);
		game.key(Emulator.UP);
		// Two UP presses from entry 1 go to 0 and then wrap to 3, so the pause menu has four
		// entries; entry 3 opens help, and RIGHT_SOFT returns from help to the pause menu.
		assertEquals("the entries wrap", 3, game.getInt("menuSelection"));
		game.key(Emulator.FIRE);
		assertEquals(4, game.state());
		game.key(Emulator.RIGHT_SOFT);
		assertEquals(8, game.state());
		// UP reaches entry 2, which asks before leaving for the main menu; RIGHT_SOFT declines and
		// resumes play.
		game.key(Emulator.UP);
		game.key(Emulator.FIRE);
		assertTrue(game.getBoolean("askMainMenu"));
		game.key(Emulator.RIGHT_SOFT);
		assertFalse(game.getBoolean("askMainMenu"));
		assertEquals(3, game.state());
		game.key(Emulator.RIGHT_SOFT);
		// Two DOWN presses in the reopened pause menu reach the same entry. This time FIRE
		// confirms, and the score set just before must reach the top of highScores on the way to
		// the menu.
		game.key(Emulator.DOWN);
		game.key(Emulator.DOWN);
		game.key(Emulator.FIRE);
		game.set("score", 7777);
		game.key(Emulator.FIRE);
		assertEquals(1, game.state());
		assertEquals(7777, ((int[]) game.get("highScores"))[0]);
	}

	@Test
	public void interruptionPausesAndResumesWithANewMusicPlayer() throws Exception {
		game = Emulator.startAtMenu();
		game.playStage1(0);
		// hideNotify moves to state 104 and drops the music player, and tick stops advancing.
		// RIGHT_SOFT resumes play with a new player.
		game.call("hideNotify");
		assertEquals(104, game.state());
		assertNull(game.get("musicPlayer"));
		int tick = game.getInt("tick");
		Thread.sleep(200);
		assertEquals(tick, game.getInt("tick"));
		game.key(Emulator.RIGHT_SOFT);
		assertEquals(3, game.state());
		assertNotNull(game.get("musicPlayer"));
	}

	static boolean contains(boolean[] flags) {
		for (boolean flag : flags) {
			if (flag) {
				return true;
			}
		}
		return false;
	}
}
