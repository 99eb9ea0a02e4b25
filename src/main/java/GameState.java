/**
 * The game's shared variables; see the index table in the design notes.
 */
public final class GameState {

	static final byte[] vars = new byte[48];

}
