/*
 * Checks the screens outside play by starting the game in the emulator and feeding keys to
 * keyPressed: the logo's delay, menu wrapping, and the help, about, music, exit and game channel
 * entries, plus text wrapping. After each key the tests read the canvas's state and fields, so the
 * state numbers asserted here (1 for the menu, 4 for help, 2 for about, 100 and 101 for exit, 102
 * for the game channel) bind these tests to the canvas. wrap calls the canvas's wrapText with '^'
 * as the separator and copies the TextLines it returns into an array.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start, main menu, help, about, music, exit and game channel. */
public class FrontScreensTest extends GameTest {
	@Test
	public void startShowsTheLogoThenTheMenu() throws Exception {
		game = Emulator.start();
		assertNotNull(game.call("loadImage", "/logo.png"));
		// A second after start the logo must still be showing in state 0; only after that does the
		// menu appear.
		Thread.sleep(1000);
		assertEquals("the logo stays up", 0, game.state());
		game.waitFor("main menu", () -> game.state() == 1 && game.getInt("subState") == 3);
		assertNotNull(((Object[]) game.get("titleImages"))[0]);
		assertNotNull(game.get("menuImage"));
	}

	@Test
	public void menuWrapsAtBothEndsAndFireOpensTheEntry() throws Exception {
		game = Emulator.startAtMenu();
		game.key(Emulator.LEFT);
		// LEFT from entry 0 wraps to entry 6, so the menu has seven entries; RIGHT from 6 wraps
		// back to 0.
		assertEquals(6, game.getInt("menuSelection"));
		game.key(Emulator.RIGHT);
		assertEquals(0, game.getInt("menuSelection"));
		game.key(Emulator.RIGHT);
		// Entry 1 opens state 9, the ranking screen that RankingTest also reaches.
		game.key(Emulator.FIRE);
		assertEquals(9, game.state());
	}

	@Test
	public void helpShowsLineOneScrollsWithinItsBoxAndGoesBack() throws Exception {
		game = Emulator.startAtMenu();
		game.openMenuEntry(2);
		assertEquals(4, game.state());
		String[] help = (String[]) game.get("helpText");
		assertEquals("Help", help[0]);
		// bottom is the lowest scroll offset. With 20 wrapped lines and a line height of 12 it is
		// -((20 + 1) * 12 - 180) = -72; a text that fits its 180-pixel box gives 0.
		int lines = wrap(help[1], (Font) game.get("font"), 144).length;
		int bottom = Math.min(0, -((lines + 1) * game.getInt("lineHeight") - 180));
		for (int i = 0; i < 40; i++) {
			game.key(Emulator.DOWN);
		}
		// After forty DOWN presses the scroll must sit exactly at bottom, clamped there rather
		// than going past it.
		game.waitFor("scroll stops at the last line", () -> game.getInt("textScroll") == bottom);
		assertTrue("the help text is longer than its box", bottom < 0);
		game.key(Emulator.UP);
		game.key(Emulator.UP);
		// Two UP presses raise the offset by two line heights, and the result may not exceed 0.
		game.waitFor("scroll back", () -> game.getInt("textScroll") == Math.min(0, bottom + 2 * game.getInt("lineHeight")));
		game.key(Emulator.RIGHT_SOFT);
		assertEquals(1, game.state());
	}

	@Test
	public void aboutShowsItsTextAndGoesBack() throws Exception {
		game = Emulator.startAtMenu();
		game.openMenuEntry(3);
		assertEquals(2, game.state());
		String[] about = (String[]) game.get("aboutText");
		assertTrue(about[1].startsWith("A vertical shooter"));
		game.key(Emulator.RIGHT_SOFT);
		assertEquals(1, game.state());
	}

	@Test
	public void musicEntrySwitchesTheLoopingTuneOnAndOff() throws Exception {
		game = Emulator.startAtMenu();
		game.openMenuEntry(5);
		assertTrue(game.getBoolean("musicOn"));
		assertEquals(Player.STARTED, ((Player) game.get("musicPlayer")).getState());
		game.key(Emulator.FIRE);
		assertFalse(game.getBoolean("musicOn"));
		assertTrue(((Player) game.get("musicPlayer")).getState() != Player.STARTED);
	}

	@Test
	public void exitAsksTwiceThenDestroysTheMidlet() throws Exception {
		game = Emulator.startAtMenu();
		game.openMenuEntry(6);
		// LEFT_SOFT on the first prompt returns to the menu. FIRE reopens the prompt from the same
		// entry, the first RIGHT_SOFT moves to the second prompt (state 101), and the second
		// RIGHT_SOFT ends the game.
		assertEquals(100, game.state());
		game.key(Emulator.LEFT_SOFT);
		game.waitForMenu();
		game.key(Emulator.FIRE);
		game.key(Emulator.RIGHT_SOFT);
		assertEquals(101, game.state());
		game.key(Emulator.RIGHT_SOFT);
		// A destroyed MIDlet has no context left, and the game thread must have finished as well.
		game.waitFor("MIDlet destroyed", () -> MIDletBridge.getMIDletContext(game.midlet) == null);
		assertFalse(((Thread) game.get("gameThread")).isAlive());
	}

	@Test
	public void gameChannelAsksThenRequestsThePlatformAndExits() throws Exception {
		game = Emulator.startAtMenu();
		game.openMenuEntry(4);
		// RIGHT_SOFT backs out of the game channel prompt, while FIRE on it ends the MIDlet.
		assertEquals(102, game.state());
		game.key(Emulator.RIGHT_SOFT);
		game.waitForMenu();
		game.key(Emulator.FIRE);
		game.key(Emulator.FIRE);
		game.waitFor("MIDlet destroyed", () -> MIDletBridge.getMIDletContext(game.midlet) == null);
	}

	@Test
	public void wrappedTextBreaksAtTheSeparatorAndBeforeTheOverflowingCharacter() throws Exception {
		game = Emulator.startAtMenu();
		Font font = (Font) game.get("font");
		// The width holds exactly "two thre". The second line therefore breaks before "e", the
		// character that overflows, not at the space, while '^' forces the first break.
		int width = font.stringWidth("two thre");
		assertArrayEquals(new String[] { "one", "two thre", "e" }, wrap("one^two three", font, width));
	}

	private String[] wrap(String text, Font font, int width) throws Exception {
		// The '^' is boxed to Character, and Method.invoke unboxes it for a char parameter.
		Object lines = game.call("wrapText", text, font, width, '^');
		String[] result = new String[(Integer) Emulator.field(lines, "count")];
		lines.getClass().getMethod("copyInto", String[].class).invoke(lines, (Object) result);
		return result;
	}
}
