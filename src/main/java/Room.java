/**
 * A rectangle of the stage map, in tiles, drawn as one screen.
 */
public final class Room {

	int x;
	int y;
	int width;
	int height;
	/**
	 * 0 not yet entered this stage, 1 entered; the map shows entered rooms only.
	 */
	int state;

	/**
	 * True if the pixel (px, py) of the stage map lies in this room.
	 */
	final boolean contains(int px, int py) {
		// Pixels to tiles; a negative pixel becomes a negative tile and falls outside.
		px >>= 4;
		py >>= 4;
		return px >= x && py >= y && px < x + width && py < y + height;
	}

}
