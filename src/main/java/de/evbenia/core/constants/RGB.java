package de.evbenia.core.constants;

/**
 * A colour given by its red, green and blue parts (0..255).
 */
public class RGB {

	/** the named colours, found by their upper-case name */
	public static final RGB[] COLORS = {
			new RGB("BLACK", 0, 0, 0),
			new RGB("WHITE", 255, 255, 255),
			new RGB("RED", 255, 0, 0),
			new RGB("GREEN", 0, 255, 0),
			new RGB("BLUE", 0, 0, 255),
			new RGB("YELLOW", 255, 255, 0),
			new RGB("CYAN", 0, 255, 255),
			new RGB("MAGENTA", 255, 0, 255),
			new RGB("ORANGE", 255, 200, 0),
			new RGB("PINK", 255, 175, 175),
			new RGB("GRAY", 128, 128, 128) };

	/** the name of a named colour, otherwise null */
	public final String name;

	/** the red part */
	public final int red;

	/** the green part */
	public final int green;

	/** the blue part */
	public final int blue;

	/**
	 * @param r the red part
	 * @param g the green part
	 * @param b the blue part
	 */
	public RGB(int r, int g, int b) {
		this(null, r, g, b);
	}

	private RGB(String name, int r, int g, int b) {
		this.name = name;
		this.red = r;
		this.green = g;
		this.blue = b;
	}
}
