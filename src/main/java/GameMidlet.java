import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: the first startApp creates the canvas and its game loop, and every startApp
 * shows it. quitApp ends the loop, after which GameCanvas.run destroys the MIDlet.
 */
public final class GameMidlet extends MIDlet {
	private static GameMidlet instance;
	private GameCanvas canvas;

	protected void startApp() {
		instance = this;
		if (canvas == null) {
			canvas = new GameCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public static void quitApp() {
		instance.canvas.running = false;
	}
}
