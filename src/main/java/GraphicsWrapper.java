import javax.microedition.lcdui.Image;

/**
 * What sprites draw through; paint hands one on each frame as GameCanvas.graphicsWrapper.
 */
public interface GraphicsWrapper {
	void drawRegion(Image src, int xSrc, int ySrc, int width, int height, int transform, int xDest, int yDest,
			int anchor);
}
