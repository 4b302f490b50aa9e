import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's Headless launcher on the 240 x 320 device and reaches its
 * canvas, which lives in the MIDlet class loader, by reflection.
 */
final class Emulator {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	final MIDlet midlet;
	final Object canvas;
	private final Class<?> canvasClass;

	private Emulator(MIDlet midlet) throws Exception {
		this.midlet = midlet;
		Field field = midlet.getClass().getDeclaredField("canvas");
		field.setAccessible(true);
		canvas = field.get(midlet);
		canvasClass = canvas.getClass();
	}

	/** Starts the game; "--rms", "file" keeps the record stores on disk between starts. */
	static Emulator start(String... options) throws Exception {
		String[] args = new String[options.length + 5];
		System.arraycopy(options, 0, args, 0, options.length);
		System.arraycopy(new String[] { "--device", "org/microemu/device/large/device.xml", "--appclasspath",
				"target/classes", "GameMidlet" }, 0, args, options.length, 5);
		MIDlet previous = MIDletBridge.getCurrentMIDlet();
		Headless.main(args);
		long end = System.currentTimeMillis() + 10000;
		MIDlet midlet;
		while ((midlet = MIDletBridge.getCurrentMIDlet()) == previous || !"GameMidlet".equals(midlet.getClass().getName())) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("GameMidlet did not start");
			}
			Thread.sleep(20);
		}
		return new Emulator(midlet);
	}

	/** Starts the game and waits until the main menu takes keys. */
	static Emulator startAtMenu(String... options) throws Exception {
		Emulator game = start(options);
		game.waitForMenu();
		return game;
	}

	/** The menu takes keys from its fourth frame on. */
	void waitForMenu() throws Exception {
		waitFor("main menu", () -> state() == 1 && getInt("subState") == 3);
	}

	private Field field(String name) throws Exception {
		Field field = canvasClass.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	Object get(String name) throws Exception {
		Field field = field(name);
		return field.get(Modifier.isStatic(field.getModifiers()) ? null : canvas);
	}

	int getInt(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	boolean getBoolean(String name) throws Exception {
		return ((Boolean) get(name)).booleanValue();
	}

	int state() throws Exception {
		return getInt("state");
	}

	void set(String name, Object value) throws Exception {
		Field field = field(name);
		field.set(Modifier.isStatic(field.getModifiers()) ? null : canvas, value);
	}

	Object call(String name, Object... args) throws Exception {
		for (Method method : canvasClass.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(canvas, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	static Object field(Object target, String name) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	void key(int keyCode) throws Exception {
		call("keyPressed", keyCode);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	void waitFor(String what, Condition condition) throws Exception {
		waitFor(what, condition, 15000);
	}

	void waitFor(String what, Condition condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Picks a menu entry from wherever the cursor is and opens it. */
	void openMenuEntry(int entry) throws Exception {
		while (getInt("menuSelection") != entry) {
			key(RIGHT);
		}
		key(FIRE);
	}

	/** From the main menu: picks the hero, waits for the stage to load and reads its dialog. */
	void playStage1(int hero) throws Exception {
		openMenuEntry(0);
		if (hero == 1) {
			key(DOWN);
		}
		key(FIRE);
		waitFor("stage 1 dialog", () -> state() == 3 && getBoolean("inDialog"));
		for (int i = 0; i < 11; i++) {
			key(FIRE);
		}
		waitFor("wave script", () -> getBoolean("waveLoaded"));
	}

	/** Ends the game loop the way the exit prompt does and waits until the MIDlet is destroyed. */
	void stop() throws Exception {
		set("running", Boolean.FALSE);
		((Thread) get("gameThread")).join(5000);
	}
}
