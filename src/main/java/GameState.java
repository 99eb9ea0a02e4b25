/**
 * The game's shared variables, indexed alike by GameCanvas, World and Actor.
 */
public final class GameState {

	/**
	 * Bytes, so every shared value is limited to -128 to 127.
	 */
	static final byte[] vars = new byte[48];

}
