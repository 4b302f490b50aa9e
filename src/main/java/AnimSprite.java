import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite that plays the actions of an AnimTrack with its own images, at its point x, y.
 */
public final class AnimSprite {
	public int x;
	public int y;
	/**
	 * Set when an action that does not loop has shown its last frame and nextFrame is called again.
	 */
	public boolean animationEnded;
	private AnimTrack track;
	private Image[] images;
	private int action;
	private int step;
	private boolean loop;

	public AnimSprite() {
	}

	public AnimSprite(AnimTrack track, Image[] images) {
		this.track = track;
		this.images = images;
	}

	/**
	 * Switches to an action from its first frame. Asking again for the action that is playing keeps
	 * its place unless restart is set. An action that loops starts over after its last frame;
	 * otherwise it stays there and sets animationEnded.
	 */
	public void setAction(int newAction, boolean restart, boolean loop) {
		if (restart || newAction != action) {
			action = newAction;
			step = 0;
			animationEnded = false;
		}
		this.loop = loop;
	}

	public int getAction() {
		return action;
	}

	public void nextFrame() {
		if (step < track.actions[action].length - 1) {
			step++;
		} else if (loop) {
			step = 0;
		} else {
			animationEnded = true;
		}
	}

	public void draw(GraphicsWrapper g, int x, int y, boolean flipX, boolean flipY) {
		drawFrame(g, x, y, track.actions[action][step], flipX, flipY);
	}

	/**
	 * Draws frame number frame of the track with the sprite's point at x, y; the flips mirror it
	 * about that point.
	 */
	public void drawFrame(GraphicsWrapper g, int x, int y, int frame, boolean flipX, boolean flipY) {
		int[] f = track.frames[frame];
		g.drawRegion(images[f[0]], f[1], f[2], f[3], f[4], (flipX ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE)
				| (flipY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE),
				flipX ? x - f[5] - f[3] : x + f[5], flipY ? y - f[6] - f[4] : y + f[6], Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Edge 0-3 of the current frame's box, left, top, right and bottom, relative to the sprite's
	 * point; flipX mirrors the box as drawFrame mirrors the frame.
	 */
	public int getBoxValue(int edge, boolean flipX) {
		int[] f = track.frames[track.actions[action][step]];
		if (flipX && (edge & 1) == 0) {
			return -f[9 - edge];
		}
		return f[7 + edge];
	}

	public boolean collides(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2,
			int bottom2) {
		return left1 < right2 && left2 < right1 && top1 < bottom2 && top2 < bottom1;
	}

	public void release() {
		track = null;
		images = null;
	}
}
