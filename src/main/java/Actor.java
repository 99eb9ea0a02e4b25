/**
 * A figure on the stage: the player (World.actors[0]), guards, civilians and targets.
 */
public final class Actor {

	/**
	 * For each type, the index of its first sprite frame; a type's frames are frameData[type] +
	 * facing * 2 + step.
	 */
	static byte[] frameData;

	// Pixel steps by facing: 0 down, 1 right, 2 up, 3 left.
	private static final int[] stepX = { 0, 1, 0, -1 };
	private static final int[] stepY = { 1, 0, -1, 0 };

	int type;
	int x;
	int y;
	int facing;
	/**
	 * The timed action under way, 0 when idle; actionTimer counts its frames down.
	 */
	int action;
	int actionTimer;
	int moving;
	int frame;
	boolean dead;
	/**
	 * Index into World.stagePaths, or -1, and the waypoint walked to.
	 */
	int path;
	int waypoint;
	int shotTimer;

	Actor(int type, int x, int y, int facing, int path) {
		this.type = type;
		this.x = x;
		this.y = y;
		this.facing = facing;
		this.path = path;
		turn();
	}

	final void turn() {
		// The standing frame of the facing; walk adds 1 for the step frame.
		frame = frameData[type] + facing * 2;
	}

	/**
	 * Moves one step unless a corner of the 16 x 16 box would stand on a solid tile; the player
	 * steps vars[9] pixels and changes room when its centre crosses into another.
	 */
	final void walk(int dir) {
		// Only the player uses vars[9]; every other actor steps one pixel.
		int step = this == World.actors[0] ? GameState.vars[9] : 1;
		int nx = x + stepX[dir] * step;
		int ny = y + stepY[dir] * step;
		// The four corners of the 16 x 16 box at its new place; a blocked step leaves position,
		// facing and frame unchanged.
		if (World.solid(nx, ny) || World.solid(nx + 15, ny) || World.solid(nx, ny + 15)
				|| World.solid(nx + 15, ny + 15)) {
			return;
		}

		x = nx;
		y = ny;
		facing = dir;
		// The step frame flips every 4 ticks.
		frame = frameData[type] + dir * 2 + (World.ticks >> 2 & 1);
		Room next;
		// Outside every room (null) the player keeps his current room.
		if (this == World.actors[0] && (next = World.roomOf(this)) != World.room && next != null) {
			// If the old room isn't in rooms, as after World.reset, indexOf gives -1 and enterRoom
			// puts the player at the start point.
			World.enterRoom(World.indexOf(World.room), next);
		}
	}

	/**
	 * Carries out a code sent by GameCanvas: a key's action, or 15 when the alert level changed.
	 */
	final void perform(int code) {
		byte[] vars = GameState.vars;
		switch (code) {
		case 1:
			World.kill(World.inFront(this));
			break;
		case 3:
			// With vars[27] set, vars[12] drops only when someone stands in front; otherwise
			// aiming starts from level 1.
			if (vars[27] != 0) {
				Actor victim = World.inFront(this);
				if (victim != null) {
					World.kill(victim);
					--vars[12];
				}
			} else {
				vars[8] = 1;
				World.aimTicks = 0;
			}
			break;
		case 4:
		case 9:
			// Codes 4 and 9 both spend vars[12], count vars[35] and make noise; only 4 kills the
			// aimed actor.
			--vars[12];
			++vars[35];
			if (code == 4) {
				Actor aimed = World.candidate(vars[6]);
				if (aimed != null) {
					++vars[43];
					World.kill(aimed);
				}
			}

			World.noise();
			vars[8] = 0;
			break;
		case 10:
			vars[8] = 0;
			return;
		case 11:
			// Moves to the next candidate, back to 0 when there is none.
			vars[6] = (byte) (World.candidate(vars[6] + 1) != null ? vars[6] + 1 : 0);
			return;
		case 12:
			World.take(this);
			break;
		case 23:
			// No break: the toggle falls into the stop below.
			vars[20] ^= 1;
			if (vars[0] != 2) {
				vars[9] = (byte) (vars[20] != 0 ? 2 : 3);
			}
		// Code 23 ends here too.
		case 2:
		case 15:
			moving = 0;
			action = 0;
			return;
		default:
			return;
		}

		// Only the cases that break start a 6-tick action; the ones that return don't.
		action = code;
		actionTimer = 6;
	}

	/**
	 * Centre distance from this actor along its facing, or -1 unless (px, py) lies within 20
	 * pixels ahead of it and less than a tile to either side.
	 */
	final int ahead(int px, int py) {
		int dx = px - x - 8;
		int dy = py - y - 8;
		// along runs with the facing, across to its side: facing right, from (0, 0) the point (28,
		// 8) gives along 20 and is in reach, (29, 8) is not.
		int along = dx * stepX[facing] + dy * stepY[facing];
		int across = dx * stepY[facing] - dy * stepX[facing];
		return along > 0 && along <= 20 && across > -16 && across < 16 ? along : -1;
	}

	/**
	 * Whether this guard sees the player: same room, within its sight range (halved while
	 * sneaking) and not behind it.
	 */
	final boolean sees(Actor player) {
		// Tiles to pixels: sight 5 gives 80, 40 while vars[20] is set.
		int range = World.sight[type] << 4;
		if (GameState.vars[20] != 0) {
			range >>= 1;
		}

		// The facing test takes top-left corners; a player exactly beside the guard counts as
		// seen.
		return World.roomOf(this) == World.room && World.near(this, range)
				&& (player.x - x) * stepX[facing] + (player.y - y) * stepY[facing] >= 0;
	}

	/**
	 * Turns toward the point along the longer axis.
	 */
	final void face(int px, int py) {
		int dx = px - x;
		int dy = py - y;
		// Equal distances turn vertically, and a point at the same place turns the actor up.
		if (Math.abs(dx) > Math.abs(dy)) {
			facing = dx > 0 ? 1 : 3;
		} else {
			facing = dy > 0 ? 0 : 2;
		}

		turn();
	}

}
