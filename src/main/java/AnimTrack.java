import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * An animation resource: its frames and its actions. The file is text, one entry a line, with
 * numbers separated by spaces; empty lines and lines starting with '#' are skipped.
 * <ul>
 * <li>"f image srcX srcY width height offsetX offsetY boxLeft boxTop boxRight boxBottom" adds a
 * frame: a region of the sprite's image number image, drawn with its top left corner at the
 * offset from the sprite's point, and the collision box edges relative to that point.</li>
 * <li>"a frame frame ..." adds an action, the frames it shows in order.</li>
 * </ul>
 * Frames and actions are numbered from 0 in the order they appear.
 */
public final class AnimTrack {
	public int[][] frames;
	public int[][] actions;

	public void load(String path) throws IOException {
		InputStream in = getClass().getResourceAsStream(path);
		if (in == null) {
			throw new IOException(new StringBuffer("no animation ").append(path).toString());
		}
		Vector frameRows = new Vector();
		Vector actionRows = new Vector();
		StringBuffer line = new StringBuffer();
		try {
			int c;
			do {
				c = in.read();
				if (c == '\n' || c == -1) {
					parseLine(line.toString().trim(), frameRows, actionRows, path);
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char) c);
				}
			} while (c != -1);
		} finally {
			in.close();
		}
		frames = new int[frameRows.size()][];
		frameRows.copyInto(frames);
		actions = new int[actionRows.size()][];
		actionRows.copyInto(actions);
	}

	private static void parseLine(String line, Vector frameRows, Vector actionRows, String path) throws IOException {
		if (line.length() == 0 || line.charAt(0) == '#') {
			return;
		}
		Vector numbers = new Vector();
		int start = 1;
		while (start < line.length()) {
			int end = line.indexOf(' ', start);
			if (end < 0) {
				end = line.length();
			}
			if (end > start) {
				numbers.addElement(line.substring(start, end));
			}
			start = end + 1;
		}
		int[] row = new int[numbers.size()];
		try {
			for (int i = 0; i < row.length; i++) {
				row[i] = Integer.parseInt((String) numbers.elementAt(i));
			}
		} catch (NumberFormatException e) {
			throw new IOException(new StringBuffer(path).append(": ").append(line).toString());
		}
		if (line.charAt(0) == 'f' && row.length == 11) {
			frameRows.addElement(row);
		} else if (line.charAt(0) == 'a' && row.length > 0) {
			actionRows.addElement(row);
		} else {
			throw new IOException(new StringBuffer(path).append(": ").append(line).toString());
		}
	}
}
