/*
 * Checks that submitScore keeps the five best scores in descending order and that they survive a
 * restart with file-backed record stores. Deleting QX84 and restarting starts the eight scores
 * from an empty ranking: 100 falls out to 150, 150 falls out to 160, and 90 never enters, which
 * leaves 500, 400, 300, 200, 160.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

/** The ranking keeps the five best scores in the record store QX84, across restarts. */
public class RankingTest extends GameTest {
	@Test
	public void rankingShowsTheFiveBestSubmittedScoresAfterARestart() throws Exception {
		game = Emulator.start("--rms", "file");
		try {
			// The record store may not exist yet, so a missing store is ignored.
			RecordStore.deleteRecordStore("QX84");
		} catch (RecordStoreNotFoundException e) {
		}
		game.stop();
		game = Emulator.start("--rms", "file");
		int[] best = { 500, 400, 300, 200, 160 };
		for (int score : new int[] { 500, 400, 300, 200, 100, 150, 160, 90 }) {
			game.set("score", score);
			game.call("submitScore");
		}
		assertArrayEquals(best, (int[]) game.get("highScores"));
		game.stop();

		game = Emulator.startAtMenu("--rms", "file");
		game.openMenuEntry(1);
		assertEquals(9, game.state());
		assertArrayEquals(best, (int[]) game.get("highScores"));
		game.key(Emulator.RIGHT_SOFT);
		assertEquals(1, game.state());
	}
}
