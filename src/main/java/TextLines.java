import java.util.Vector;

/**
 * The lines of a text, in order, as wrapText and readTextFile collect them.
 */
public final class TextLines {
	public int count;
	private Vector lines = new Vector();

	public void add(String line) {
		lines.addElement(line);
		count++;
	}

	public void copyInto(String[] target) {
		lines.copyInto(target);
	}
}
