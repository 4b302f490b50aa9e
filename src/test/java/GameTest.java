import org.junit.After;

/** A test that runs the game in the emulator and ends it afterwards. */
public abstract class GameTest {
	protected Emulator game;

	@After
	public void stopGame() throws Exception {
		if (game != null) {
			game.stop();
		}
	}
}
