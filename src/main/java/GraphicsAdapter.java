/*
 * Lets sprites draw through the GraphicsWrapper interface. Each call to wrap builds a new adapter
 * around the given Graphics, and drawRegion passes every argument unchanged to that Graphics.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Carries sprite drawing to the Graphics of the frame being painted.
 */
public final class GraphicsAdapter implements GraphicsWrapper {
	private final Graphics graphics;

	private GraphicsAdapter(Graphics graphics) {
		this.graphics = graphics;
	}

	public static GraphicsWrapper wrap(Graphics g) {
		return new GraphicsAdapter(g);
	}

	public void drawRegion(Image src, int xSrc, int ySrc, int width, int height, int transform, int xDest, int yDest,
			int anchor) {
		graphics.drawRegion(src, xSrc, ySrc, width, height, transform, xDest, yDest, anchor);
	}
}
