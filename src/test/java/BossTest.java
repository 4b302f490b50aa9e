/*
 * Plays whole games in the emulator to check the boss fights: the stage-1 boss's entrance, attack
 * and kill on key 3, the chain through three stages to the pass screen, and game over after the
 * last life. endWaveScript skips a stage's waves by moving waveIndex to the end of the loaded
 * script, and the boss fight follows. bossField reads the boss object's public fields by
 * reflection, because the tests hold the boss only as an Object.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The bosses, the stages they chain, the pass screen and game over. */
public class BossTest extends GameTest {
	private void endWaveScript() throws Exception {
		// Waiting here ensures waveScript holds the loaded array whose length is read next.
		game.waitFor("wave script", () -> game.getBoolean("waveLoaded"));
		game.set("waveIndex", ((int[]) game.get("waveScript")).length);
	}

	static Object bossField(Object boss, String name) throws Exception {
		return boss.getClass().getField(name).get(boss);
	}

	@Test
	public void stage1BossEntersAttacksAndOnKey3ExplodesPaysAndStage2Loads() throws Exception {
		game = Emulator.startAtMenu();
		game.playStage1(0);
		endWaveScript();
		game.waitFor("boss fight", () -> game.getBoolean("bossFight"));
		Object boss = game.get("currentBoss");
		assertTrue((Boolean) bossField(boss, "active"));
		Object sprite = ((Object[]) game.get("bossSprites"))[0];
		assertEquals("entrance", 1, sprite.getClass().getMethod("getAction").invoke(sprite));
		game.waitFor("boss starts", () -> (Boolean) bossField(boss, "started"));
		assertEquals(0, sprite.getClass().getMethod("getAction").invoke(sprite));
		// Clears all 80 enemy bullet flags, so the next wait sees only bullets fired after this
		// point.
		game.set("enemyBulletActive", new boolean[80]);
		game.waitFor("boss fires", () -> PlayTest.contains((boolean[]) game.get("enemyBulletActive")));
		game.waitFor("warning blinks out", () -> game.getBoolean("flashDone"));
		int score = game.getInt("score");
		// 51 is MIDP's KEY_NUM3; it blows the boss up, and the kill must raise the score by at
		// least 20000.
		game.key(51);
		game.waitFor("boss explodes", () -> !(Boolean) bossField(boss, "active"));
		assertTrue(game.getInt("score") >= score + 20000);
		// Loading the next stage may take longer than the default 15 seconds, so this wait allows
		// 20.
		game.waitFor("stage 2 loads", () -> game.state() == 7 && game.getInt("stage") == 2, 20000);
	}

	@Test
	public void threeBossesLeadToThePassScreenWhichSubmitsTheScoreAndReturnsToTheMenu() throws Exception {
		game = Emulator.startAtMenu();
		game.playStage1(1);
		// Dialog lines for each stage; playStage1 already reads stage 1's eleven lines, so only
		// the entries for stages 2 and 3 are used here.
		int[] dialogLines = { 11, 3, 7 };
		for (int stage = 1; stage <= 3; stage++) {
			if (stage > 1) {
				// A copy is needed because a lambda can capture only an effectively final
				// variable.
				int current = stage;
				game.waitFor("stage " + stage, () -> game.getInt("stage") == current && game.state() == 3
						&& game.getBoolean("inDialog") && game.getInt("loadProgress") == -1, 30000);
				assertEquals(stage, (int) (Byte) bossField(game.get("currentBoss"), "stage"));
				for (int i = 0; i < dialogLines[stage - 1]; i++) {
					game.key(Emulator.FIRE);
				}
				assertFalse(game.getBoolean("inDialog"));
			}
			endWaveScript();
			game.waitFor("boss fight", () -> game.getBoolean("bossFight"));
			game.key(51);
		}
		game.waitFor("pass screen", () -> game.state() == 6, 30000);
		game.waitFor("score submitted", () -> ((int[]) game.get("highScores"))[0] == game.getInt("score"));
		game.waitFor("curtain open", () -> game.getInt("curtainHeight") == 160);
		// KEY_NUM5 leaves the pass screen once the curtain reaches 160; the menu should follow,
		// with the curtain reset to 0.
		game.key(53);
		assertEquals(1, game.state());
		assertEquals(0, game.getInt("curtainHeight"));
	}

	@Test
	public void losingTheLastLifeEndsInGameOverAndTheRanking() throws Exception {
		game = Emulator.startAtMenu();
		game.playStage1(0);
		// One life, no invincibility and a known score mean that a single loseLife call ends the
		// game, and 4321 tops the ranking.
		game.set("lives", 1);
		game.set("invincibleTimer", 0);
		game.set("score", 4321);
		game.call("loseLife");
		assertEquals(0, game.getInt("lives"));
		game.waitFor("game over image", () -> game.getInt("gameOverTimer") >= 40);
		game.waitFor("back to the menu", () -> game.state() == 1);
		game.waitFor("score submitted", () -> ((int[]) game.get("highScores"))[0] == 4321);
		assertFalse(game.getBoolean("gameInProgress"));
	}

	/**
	 * Counts the set flags in a slot array; RulesTest also uses it for items and bullets.
	 */
	static int count(boolean[] flags) {
		int count = 0;
		for (boolean flag : flags) {
			if (flag) {
				count++;
			}
		}
		return count;
	}
}
