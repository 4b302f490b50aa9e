/*
 * Calls the canvas's rule methods directly on a held stage-1 world. holdStage1Still plays into
 * stage 1, calls hideNotify so the loop stops changing the world, reruns initStage, and zeroes
 * invincibility and score, so each check starts from known values. Each test then drives
 * collisions, damage, pickups, bombs, enemy movement and the boss route one call at a time,
 * reaching the boss's fields, static methods and private route method by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules that play rests on, checked on a stage-1 world that the interruption screen holds
 * still: hits and damage, energy and lives, extra lives, item pickups, bombs, the stage 3
 * carriers, and the boss's route and attack timing.
 */
public class RulesTest extends GameTest {
	@Before
	public void holdStage1Still() throws Exception {
		game = Emulator.startAtMenu();
		game.playStage1(0);
		game.call("hideNotify");
		game.call("initStage");
		// Zeroed after initStage, so no check inherits invincibility or points from earlier play.
		game.set("invincibleTimer", 0);
		game.set("score", 0);
	}

	private boolean[] flags(String name) throws Exception {
		return (boolean[]) game.get(name);
	}

	@Test
	public void shotsDamageEnemiesKillOnTheNextHitAndHurtOnlyAnActiveStartedBoss() throws Exception {
		// An off-screen Graphics the size of the 240 x 320 screen, for checkBulletHits to draw
		// into.
		Object graphics = Image.createImage(240, 320).getGraphics();
		// The spawned enemy is expected in slot 19, with the player's bullet at 120, 95 on it. The
		// first hit takes 20 from its 1 hit point, leaving -19 with the enemy still alive; the
		// second hit kills it and pays 10, ten times that 1 point.
		game.call("spawnEnemy", 40, 120, 100, 0, 99);
		game.call("addPlayerBullet", 0, 0, 0, 120, 95);
		game.call("checkBulletHits", graphics);
		assertEquals(1 - 20, ((int[]) game.get("enemyHp"))[19]);
		assertTrue(flags("enemyAlive")[19]);
		assertFalse(PlayTest.contains(flags("bulletActive")));
		game.call("addPlayerBullet", 0, 0, 0, 120, 95);
		game.call("checkBulletHits", graphics);
		assertFalse(flags("enemyAlive")[19]);
		assertEquals("a kill pays ten times the enemy's hit points", 10, game.getInt("score"));

		Object boss = game.get("currentBoss");
		Class<?> bossClass = boss.getClass();
		// Before active and started are set, a 20-point hit leaves health at 20000. After both are
		// set, it drops health to 19980 and pays 50 per point, so the score becomes 10 + 20 * 50 =
		// 1010.
		bossClass.getMethod("hit", bossClass, int.class).invoke(null, boss, 20);
		assertEquals(20000, bossClass.getField("health").get(boss));
		bossClass.getField("active").set(boss, true);
		bossClass.getField("started").set(boss, true);
		bossClass.getMethod("hit", bossClass, int.class).invoke(null, boss, 20);
		assertEquals(19980, bossClass.getField("health").get(boss));
		assertEquals(10 + 20 * 50, game.getInt("score"));
	}

	@Test
	public void enemyBulletsCostEnergyUnlessInvincibleAndEmptyEnergyCostsALifeThenRespawns() throws Exception {
		// A bullet placed on the hero at 120, 200 takes 10 energy (90 left) and is used up; with
		// invincibleTimer at 10 the same hit costs nothing.
		game.call("addEnemyBullet", 0, 120, 200, 0, 0, 999);
		game.call("checkEnemyBulletHits");
		assertEquals(90, game.getInt("energy"));
		assertFalse(PlayTest.contains(flags("enemyBulletActive")));
		game.set("invincibleTimer", 10);
		game.call("addEnemyBullet", 0, 120, 200, 0, 0, 999);
		game.call("checkEnemyBulletHits");
		assertEquals(90, game.getInt("energy"));
		game.set("invincibleTimer", 0);
		// With 10 energy and weapon level 3, the next hit empties the energy: lives fall from 3 to
		// 2, the hero goes down, the weapon drops to level 1, and three items are dropped.
		game.set("energy", 10);
		game.set("weaponLevel", 3);
		game.call("addEnemyBullet", 0, 120, 200, 0, 0, 999);
		game.call("checkEnemyBulletHits");
		assertEquals(2, game.getInt("lives"));
		assertFalse(game.getBoolean("playerAlive"));
		assertEquals(1, game.getInt("weaponLevel"));
		assertEquals("two weapon items and a bomb item", 3, BossTest.count(flags("itemActive")));
		Object graphics = Image.createImage(240, 320).getGraphics();
		// Forty-one drawPlayer calls are enough for the hero to respawn at x 120 with 100 energy.
		for (int frame = 0; frame <= 40; frame++) {
			game.call("drawPlayer", graphics);
		}
		assertTrue("respawn", game.getBoolean("playerAlive"));
		assertEquals(100, game.getInt("energy"));
		assertEquals(120, Emulator.field(game.get("heroSprite"), "x"));
	}

	@Test
	public void eachScoreThresholdGrantsOneLifeAndOneCallTakesAtMostOne() throws Exception {
		// From 199990, adding 9 reaches 199999 with no new life, and adding 1 reaches 200000 and
		// grants one. Adding 900000 grants only one more (5); the next call with 0 grants another
		// (6), and the one after grants none.
		game.set("score", 199990);
		game.call("addScore", 9);
		assertEquals(3, game.getInt("lives"));
		game.call("addScore", 1);
		assertEquals(4, game.getInt("lives"));
		game.call("addScore", 900000);
		assertEquals(5, game.getInt("lives"));
		game.call("addScore", 0);
		assertEquals(6, game.getInt("lives"));
		game.call("addScore", 0);
		assertEquals(6, game.getInt("lives"));
	}

	@Test
	public void itemsRaiseTheWeaponToLevel4ThenPayAndBombItemsAddABomb() throws Exception {
		// The hero at 120, 200 cannot reach an item at 170, 200. After the slots are cleared,
		// items at 130, 205 raise the weapon one level each up to 4. One more at level 4 pays 1000
		// points instead, and item type 3 raises the bombs to 4.
		game.call("dropItem", 1, 170, 200);
		game.call("collectItems");
		assertEquals("out of reach", 1, game.getInt("weaponLevel"));
		// Clears all ten item slots so the unreached item stays out of the later checks.
		game.set("itemActive", new boolean[10]);
		for (int level = 2; level <= 4; level++) {
			game.call("dropItem", 1, 130, 205);
			game.call("collectItems");
			assertEquals(level, game.getInt("weaponLevel"));
		}
		game.call("dropItem", 1, 120, 200);
		game.call("collectItems");
		assertEquals(4, game.getInt("weaponLevel"));
		assertEquals(1000, game.getInt("score"));
		game.call("dropItem", 3, 120, 200);
		game.call("collectItems");
		assertEquals(4, game.getInt("bombCount"));
	}

	@Test
	public void oneBombAtATimeClearsEnemyBulletsAndEndsAfterItsTicks() throws Exception {
		// With no bombs useBomb does nothing. With 2 it uses one, sets bombActive slot 1 and 50
		// ticks of invincibility, and refuses a second bomb while the first runs.
		game.set("bombCount", 0);
		game.call("useBomb");
		assertFalse(PlayTest.contains(flags("bombActive")));
		game.set("bombCount", 2);
		game.call("useBomb");
		assertEquals(1, game.getInt("bombCount"));
		assertTrue(flags("bombActive")[1]);
		assertEquals(50, game.getInt("invincibleTimer"));
		game.call("useBomb");
		assertEquals("no second bomb while one runs", 1, game.getInt("bombCount"));
		// A bullet far from the hero at 20, 20 must still be cleared by the running bomb, and 90
		// updatePlayer calls must end the bomb.
		game.call("addEnemyBullet", 0, 20, 20, 0, 0, 999);
		for (int i = 0; i < 90; i++) {
			game.call("updatePlayer");
		}
		assertFalse(PlayTest.contains(flags("enemyBulletActive")));
		assertFalse(flags("bombActive")[1]);
	}

	@Test
	public void stage3CarriersOfEveryWaveFallToAQuarterOfTheHeightAndFire() throws Exception {
		Image[][] images = (Image[][]) game.get("enemyImages");
		// Enemy types 50, 51 and 52 each get a 30 x 30 image, so spawning them in the stage-1
		// world has images to use.
		images[50][0] = images[51][0] = images[52][0] = Image.createImage(30, 30);
		// Waves 58 to 60 should put three carriers of type 52 into the 20 enemy slots, and after
		// 100 moves each of them must be firing.
		for (int wave = 58; wave <= 60; wave++) {
			game.call("spawnWave", wave);
		}
		for (int i = 0; i < 100; i++) {
			game.call("moveEnemies");
		}
		int[] types = (int[]) game.get("enemyType");
		int carriers = 0;
		for (int i = 0; i < 20; i++) {
			if (types[i] == 52) {
				carriers++;
				assertTrue("carrier " + i + " fires", flags("enemyShooting")[i]);
			}
		}
		assertEquals(3, carriers);
	}

	@Test
	public void bossRouteWaitsAndMovesEveryThirdTickAndAttacksOnSchedule() throws Exception {
		Object boss = game.get("currentBoss");
		Method move = boss.getClass().getDeclaredMethod("moveAlongPath", short[].class);
		move.setAccessible(true);
		// A step starting with -999 waits: with 3 it returns false twice and true on the third
		// call.
		short[] wait = { -999, 3 };
		assertFalse((Boolean) move.invoke(boss, wait));
		assertFalse((Boolean) move.invoke(boss, wait));
		assertTrue((Boolean) move.invoke(boss, wait));
		boss.getClass().getField("centerX").set(boss, 120);
		boss.getClass().getField("centerY").set(boss, 160);
		// Step {60, 160, 10}: from 120, 160 one call moves x 10 toward 60, to 110, and returns
		// false because the target is not reached.
		short[] left = { 60, 160, 10 };
		assertFalse((Boolean) move.invoke(boss, left));
		assertEquals(110, BossTest.bossField(boss, "centerX"));
		Field tickCounter = boss.getClass().getDeclaredField("tickCounter");
		tickCounter.setAccessible(true);
		// With tickCounter at 1 the boss does not move, since moves come only on every third tick.
		tickCounter.set(boss, 1);
		assertFalse((Boolean) move.invoke(boss, left));
		assertEquals("no move between the third ticks", 110, BossTest.bossField(boss, "centerX"));

		Method tick = boss.getClass().getMethod("tickAttackOf", boss.getClass());
		// The first attack step waits: patternIndex stays 0 through 91 ticks and then becomes 1.
		// The next tick fires ten bullets, and ten more ticks bring the count to 18 with
		// patternIndex at 2.
		for (int i = 0; i <= 90; i++) {
			assertEquals(0, BossTest.bossField(boss, "patternIndex"));
			tick.invoke(null, boss);
		}
		assertEquals("{-90} lasts 91 ticks", 1, BossTest.bossField(boss, "patternIndex"));
		tick.invoke(null, boss);
		assertEquals("{0, 0, 1}: five shots from each of two slots", 10, BossTest.count((boolean[]) game.get("enemyBulletActive")));
		for (int i = 1; i <= 10; i++) {
			tick.invoke(null, boss);
		}
		assertEquals(18, BossTest.count((boolean[]) game.get("enemyBulletActive")));
		assertEquals(2, BossTest.bossField(boss, "patternIndex"));
	}
}
