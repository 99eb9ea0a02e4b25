import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The stage: its map, rooms, actors, props and regions, the rules of play and their drawing.
 *
 * Tiles are 16 x 16 pixels; the player's room is drawn with its top-left tile at (0, 18).
 */
public final class World {

	static GameCanvas canvas;
	static Actor[] actors;
	static Room[] rooms;
	static Image[] legendImages;
	/**
	 * Tile ids, row by row, mapWidth tiles a row.
	 */
	static byte[] stageMap;
	/**
	 * Props: x, y (tiles), sprite frame, event; a taken prop is null.
	 */
	static int[][] stageProps;
	/**
	 * Per path, its waypoints as x, y pairs in tiles.
	 */
	static int[][] stagePaths;
	/**
	 * Per region, its event, -1 once spent; stageRegions holds x, y, width, height in tiles.
	 */
	static int[] stageEvents;
	static int[][] stageRegions;
	static int finaleCount;
	static int controlState;
	static int status;

	static int ticks;
	static int aimTicks;
	static Room room;
	/**
	 * Per actor type: role (0 none, 1 guard, 2 civilian, 3 target) and sight range in tiles.
	 */
	static byte[] roles;
	static byte[] sight;
	/**
	 * The map marker of each role: none, guard, civilian, target.
	 */
	private static final int[] roleMarkers = { 0, 4, 6, 5 };
	private static Image[] sprites = new Image[0];
	private static Image[] tiles;
	private static int mapWidth;
	private static int mapHeight;
	private static int startX;
	private static int startY;
	private static int startFacing;
	private static int seenRun;
	private static int unseenRun;
	private static int exitRun;

	// -------------------------------------------------------------------------
	// Loading
	// -------------------------------------------------------------------------

	static final void loadMarkers(DataInputStream stream, int count) throws IOException {
		legendImages = new Image[count];

		for (int i = 0; i < count; ++i) {
			legendImages[i] = GameCanvas.readImage(stream);
		}
	}

	static final void loadObjects(DataInputStream stream) throws IOException {
		// A count byte, then a role and a sight byte a type.
		roles = new byte[stream.read()];
		sight = new byte[roles.length];

		for (int i = 0; i < roles.length; ++i) {
			roles[i] = stream.readByte();
			sight[i] = stream.readByte();
		}
	}

	static final void loadRooms(DataInputStream stream) throws IOException {
		rooms = new Room[stream.read()];

		for (int i = 0; i < rooms.length; ++i) {
			Room next = rooms[i] = new Room();
			next.x = stream.read();
			next.y = stream.read();
			next.width = stream.read();
			next.height = stream.read();
		}
	}

	/**
	 * Reads frames into sprites from index base on, keeping those below it, then the frame table;
	 * returns the index after the last frame.
	 */
	static final int loadSprites(DataInputStream stream, int base) throws IOException {
		int count = stream.read();
		Image[] kept = sprites;
		sprites = new Image[base + count];
		// Keeps the frames below base, such as the shared frames 0 to 8 when a chapter's load from
		// 9.
		System.arraycopy(kept, 0, sprites, 0, Math.min(base, kept.length));
		GameCanvas.readHeader(stream);

		for (int i = 0; i < count; ++i) {
			byte[] png = GameCanvas.readPayload(stream);
			sprites[base + i] = Image.createImage(png, 0, png.length);
		}

		// Each load replaces the frame table, so the last file loaded decides it.
		Actor.frameData = new byte[stream.readInt()];
		stream.readFully(Actor.frameData);
		return base + count;
	}

	/**
	 * With recolour, each (from, to) pair of GameCanvas.colourPairs replaces a palette colour.
	 */
	static final void loadTiles(DataInputStream stream, boolean recolour) throws IOException {
		tiles = new Image[stream.read()];
		GameCanvas.readHeader(stream);

		for (int i = 0; i < tiles.length; ++i) {
			byte[] png = GameCanvas.readPayload(stream);
			if (recolour) {
				byte[] palette = GameCanvas.extractPalette(png, 8);

				// Pairs are applied in order, so a colour set by one pair can be matched again by
				// a later one.
				for (int pair = 0; pair < GameCanvas.colourPairs.length; pair += 2) {
					for (int c = 0; c + 2 < palette.length; c += 3) {
						if (((palette[c] & 255) << 16 | (palette[c + 1] & 255) << 8
								| palette[c + 2] & 255) == GameCanvas.colourPairs[pair]) {
							int to = GameCanvas.colourPairs[pair + 1];
							palette[c] = (byte) (to >> 16);
							palette[c + 1] = (byte) (to >> 8);
							palette[c + 2] = (byte) to;
						}
					}
				}

				GameCanvas.embedPalette(png, palette);
			}

			tiles[i] = Image.createImage(png, 0, png.length);
		}
	}

	/**
	 * A fresh stage, which the last stage's exit no longer ends; the room count needs no other
	 * use here.
	 */
	static final void reset(int roomCount) {
		for (int i = GameState.vars.length; --i >= 0;) {
			GameState.vars[i] = 0;
		}

		// vars[1] starts at 3, so one guard firing every 40 ticks ends the game after 120.
		GameState.vars[1] = 3;
		GameState.vars[9] = 3;
		status = 1;
		controlState = 0;
		GameCanvas.pendingExit = false;
		room = null;
		seenRun = 0;
		unseenRun = 0;
		exitRun = 0;
	}

	/**
	 * The resource holds two stages, each after its byte length; variant picks one.
	 */
	static final void loadStage(String path, int variant) throws IOException {
		DataInputStream stream = new DataInputStream(canvas.getClass().getResourceAsStream(path));
		if (variant != 0) {
			// Skips the first stage by its length.
			stream.readFully(new byte[stream.readInt()]);
		}

		// The chosen stage's length isn't needed.
		stream.readInt();
		mapWidth = stream.read();
		mapHeight = stream.read();
		stageMap = new byte[mapWidth * mapHeight];
		stream.readFully(stageMap);
		startX = stream.read() << 4;
		startY = stream.read() << 4;
		startFacing = stream.read();
		// One more than stored: index 0 is always the player.
		actors = new Actor[stream.read() + 1];
		actors[0] = new Actor(0, startX, startY, startFacing, -1);

		for (int i = 1; i < actors.length; ++i) {
			int type = stream.read();
			int x = stream.read() << 4;
			int y = stream.read() << 4;
			int facing = stream.read();
			int walks = stream.read();
			// 255 means the actor walks no path.
			actors[i] = new Actor(type, x, y, facing, walks == 255 ? -1 : walks);
		}

		stagePaths = new int[stream.read()][];

		for (int i = 0; i < stagePaths.length; ++i) {
			// The count is of waypoints, two values each.
			stagePaths[i] = readBytes(stream, stream.read() << 1);
		}

		stageProps = new int[stream.read()][];

		for (int i = 0; i < stageProps.length; ++i) {
			stageProps[i] = readBytes(stream, 4);
		}

		stageRegions = new int[stream.read()][];
		stageEvents = new int[stageRegions.length];

		for (int i = 0; i < stageRegions.length; ++i) {
			stageRegions[i] = readBytes(stream, 4);
			stageEvents[i] = stream.read();
		}

		stream.close();
	}

	private static final int[] readBytes(DataInputStream stream, int count) throws IOException {
		int[] values = new int[count];

		for (int i = 0; i < count; ++i) {
			values[i] = stream.read();
		}

		return values;
	}

	/**
	 * The player's room becomes room; from below 0 (stage start) puts him at the start point.
	 */
	static final void enterRoom(int from, Room next) {
		room = next;
		// Marks the room entered, which shows it on the map.
		next.state = 1;
		if (from < 0) {
			Actor player = actors[0];
			player.x = startX;
			player.y = startY;
			player.facing = startFacing;
			player.turn();
		}
	}

	// -------------------------------------------------------------------------
	// Rules
	// -------------------------------------------------------------------------

	static final void update() {
		if (status == 0) {
			return;
		}

		// A pending exit stops the rules and reports 254 once; status 0 then ends every later
		// update.
		if (GameCanvas.pendingExit) {
			status = 0;
			GameCanvas.onEvent(254);
			return;
		}

		byte[] vars = GameState.vars;
		Actor player = actors[0];
		++ticks;
		// Aiming climbs from 1 to 5, one level every 10 ticks: level 5 after 40.
		if (vars[8] > 0 && vars[8] < 5 && ++aimTicks % 10 == 0) {
			++vars[8];
		}

		boolean seen = false;

		for (int i = 1; i < actors.length; ++i) {
			Actor guard = actors[i];
			if (guard.dead || roles[guard.type] != 1) {
				continue;
			}

			// With controlState below 0 (caught, or walking out) no guard sees the player.
			boolean sees = controlState >= 0 && guard.sees(player);
			seen |= sees;
			if (sees && vars[0] == 2) {
				guard.face(player.x, player.y);
				// Each shot takes one from vars[1]; at 0 play ends at once and the rest of this
				// update is skipped.
				if (++guard.shotTimer % 40 == 0 && --vars[1] <= 0) {
					controlState = -1;
					GameCanvas.onEvent(255);
					return;
				}
			} else if (guard.path >= 0) {
				// A guard that doesn't see the player walks its path, x first, then y, and moves
				// on to the next waypoint, cyclically, once on it.
				int[] path = stagePaths[guard.path];
				int tx = path[guard.waypoint << 1] << 4;
				int ty = path[(guard.waypoint << 1) + 1] << 4;
				if (guard.x != tx) {
					guard.walk(guard.x < tx ? 1 : 3);
				} else if (guard.y != ty) {
					guard.walk(guard.y < ty ? 0 : 2);
				} else {
					guard.waypoint = (guard.waypoint + 1) % (path.length >> 1);
				}

				guard.moving = 1;
			}
		}

		if (seen) {
			unseenRun = 0;
			++seenRun;
			// Level 0 rises on the first sight; level 1 rises after 30 ticks seen in a row or
			// while aiming.
			if (vars[0] == 0) {
				setAlert(1);
			} else if (vars[0] == 1 && (seenRun >= 30 || vars[8] > 0)) {
				setAlert(2);
			}
		} else {
			seenRun = 0;
			// 200 unseen ticks in a row drop one level.
			if (vars[0] > 0 && ++unseenRun >= 200) {
				unseenRun = 0;
				setAlert(vars[0] - 1);
			}
		}

		if (controlState >= 0) {
			// The tile under the player's centre.
			int x = player.x + 8 >> 4;
			int y = player.y + 8 >> 4;

			for (int i = 0; i < stageRegions.length; ++i) {
				int[] region = stageRegions[i];
				int event = stageEvents[i];
				if (event < 0 || x < region[0] || y < region[1] || x >= region[0] + region[2]
						|| y >= region[1] + region[3]) {
					continue;
				}

				// Every region but the exit fires once and is spent.
				if (event != 252) {
					stageEvents[i] = -1;
					GameCanvas.onEvent(event);
				} else if (targetsLeft() == 0) {
					controlState = -1;
					// The exit reports 252 now, then once more when the player has walked out for
					// 60 ticks.
					exitRun = 60;
					GameCanvas.onEvent(252);
				}
				// Only the first region the player stands in counts each tick.
				break;
			}
		} else if (exitRun > 0) {
			player.walk(player.facing);
			if (--exitRun == 0) {
				GameCanvas.onEvent(252);
			}
		}

		for (int i = 0; i < actors.length; ++i) {
			Actor actor = actors[i];
			if (actor.action != 0 && --actor.actionTimer <= 0) {
				actor.action = 0;
			}

			actor.moving = 0;
		}
	}

	private static final void setAlert(int level) {
		GameState.vars[0] = (byte) level;
		GameCanvas.onEvent(253);
	}

	static final int targetsLeft() {
		int count = 0;

		// Index 0, the player, is never counted.
		for (int i = actors.length; --i > 0;) {
			if (!actors[i].dead && roles[actors[i].type] == 3) {
				++count;
			}
		}

		return count;
	}

	/**
	 * Any living guard within vars[14] tiles of the player raises the alarm.
	 */
	static final void noise() {
		for (int i = 1; i < actors.length; ++i) {
			// near leaves out dead guards; once the alarm is raised the level test stops further
			// calls.
			if (roles[actors[i].type] == 1 && near(actors[i], GameState.vars[14] << 4)
					&& GameState.vars[0] != 2) {
				setAlert(2);
			}
		}
	}

	/**
	 * Whether the actor lives within range pixels of the player.
	 */
	static final boolean near(Actor actor, int range) {
		int dx = actor.x - actors[0].x;
		int dy = actor.y - actors[0].y;
		return !actor.dead && dx * dx + dy * dy <= range * range;
	}

	/**
	 * A death counts vars[36] unless the type is a target; null is a miss.
	 */
	static final void kill(Actor victim) {
		if (victim == null) {
			return;
		}

		victim.dead = true;
		if (roles[victim.type] != 3) {
			++GameState.vars[36];
		}
	}

	/**
	 * The nearest living actor right in front of the given one, or null.
	 */
	static final Actor inFront(Actor from) {
		Actor found = null;
		// One above ahead's 20-pixel reach; a tie keeps the actor earlier in actors.
		int best = 21;

		for (int i = 1; i < actors.length; ++i) {
			Actor actor = actors[i];
			int distance = from.ahead(actor.x + 8, actor.y + 8);
			if (!actor.dead && distance >= 0 && distance < best) {
				best = distance;
				found = actor;
			}
		}

		return found;
	}

	/**
	 * The prop right in front raises its event and is gone.
	 */
	static final void take(Actor from) {
		for (int i = 0; i < stageProps.length; ++i) {
			int[] prop = stageProps[i];
			if (prop != null && from.ahead((prop[0] << 4) + 8, (prop[1] << 4) + 8) >= 0) {
				stageProps[i] = null;
				GameCanvas.onEvent(prop[3]);
				return;
			}
		}
	}

	/**
	 * The index-th living actor other than the player in the player's room and within vars[10]
	 * tiles, or null.
	 */
	static final Actor candidate(int index) {
		for (int i = 1; i < actors.length; ++i) {
			Actor actor = actors[i];
			// Counts living actors of every role, in the order of actors.
			if (roomOf(actor) == room && near(actor, GameState.vars[10] << 4) && --index < 0) {
				return actor;
			}
		}

		return null;
	}

	static final boolean solid(int px, int py) {
		int x = px >> 4;
		int y = py >> 4;
		// Outside the map is solid; the px and py test is needed because a shifted negative pixel
		// is never caught by the width and height tests.
		return px < 0 || py < 0 || x >= mapWidth || y >= mapHeight
				|| GameCanvas.tileFlags[stageMap[y * mapWidth + x] & 255] != 0;
	}

	static final Room roomOf(Actor actor) {
		return roomAt(actor.x + 8, actor.y + 8);
	}

	/**
	 * The room holding the pixel (px, py) of the stage map, or null.
	 */
	private static final Room roomAt(int px, int py) {
		// Searched from the last, so where rooms overlap the later one wins.
		for (int i = rooms.length; --i >= 0;) {
			if (rooms[i].contains(px, py)) {
				return rooms[i];
			}
		}

		return null;
	}

	static final int indexOf(Room which) {
		int i = rooms.length;

		while (--i >= 0 && rooms[i] != which) {
		}

		return i;
	}

	// -------------------------------------------------------------------------
	// Drawing
	// -------------------------------------------------------------------------

	/**
	 * The player's room: tiles, props, living actors and a frame around the aimed target.
	 */
	static final void paint(Graphics g) {
		int left = room.x << 4;
		// Moved up by 18 so the room's top row lands below the HUD strip.
		int top = (room.y << 4) - 18;
		// Rows 18 to 305, below the HUD.
		g.setClip(0, 18, 240, 288);
		g.setColor(0);
		g.fillRect(0, 18, 240, 288);

		for (int y = room.y; y < room.y + room.height; ++y) {
			for (int x = room.x; x < room.x + room.width; ++x) {
				// Anchor 20 is TOP | LEFT.
				g.drawImage(tiles[stageMap[y * mapWidth + x] & 255], (x << 4) - left,
						(y << 4) - top, 20);
			}
		}

		for (int i = 0; i < stageProps.length; ++i) {
			int[] prop = stageProps[i];
			if (prop != null) {
				g.drawImage(sprites[prop[2]], (prop[0] << 4) - left, (prop[1] << 4) - top, 20);
			}
		}

		for (int i = 0; i < actors.length; ++i) {
			Actor actor = actors[i];
			if (!actor.dead) {
				g.drawImage(sprites[actor.frame], actor.x - left, actor.y - top, 20);
			}
		}

		Actor aimed;
		if (GameState.vars[8] > 0 && (aimed = candidate(GameState.vars[6])) != null) {
			g.setColor(-1);
			// A 20 x 20 outline, 2 pixels round the 16 x 16 sprite.
			g.drawRect(aimed.x - left - 2, aimed.y - top - 2, 19, 19);
		}

		g.setClip(0, 0, 240, 320);
	}

	/**
	 * The whole map at 4 pixels a tile, centred, entered rooms only, with the legend's markers.
	 */
	static final void paintMap(Graphics g) {
		// Centred: a map 30 tiles wide is 120 pixels, so left is 60.
		int left = 240 - (mapWidth << 2) >> 1;
		int top = 320 - (mapHeight << 2) >> 1;
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);

		for (int y = 0; y < mapHeight; ++y) {
			for (int x = 0; x < mapWidth; ++x) {
				if (entered(x, y)) {
					// The colours are 0x808080 for solid tiles and 0x404040 for the rest, in their
					// low 24 bits.
					g.setColor(GameCanvas.tileFlags[stageMap[y * mapWidth + x] & 255] != 0
							? -8355712 : -12566464);
					g.fillRect(left + (x << 2), top + (y << 2), 4, 4);
				}
			}
		}

		for (int i = 0; i < stageRegions.length; ++i) {
			int[] region = stageRegions[i];
			if (stageEvents[i] == 252) {
				marker(g, 8, left, top, region[0], region[1]);
			}
		}

		for (int i = 0; i < stageProps.length; ++i) {
			if (stageProps[i] != null) {
				marker(g, 7, left, top, stageProps[i][0], stageProps[i][1]);
			}
		}

		// From the last, so the player's marker is drawn on top.
		for (int i = actors.length; --i >= 0;) {
			Actor actor = actors[i];
			// Role 0 maps to marker 0, which only the player shows.
			int image = i == 0 ? actor.facing : roleMarkers[roles[actor.type]];
			if (!actor.dead && (i == 0 || image != 0)) {
				marker(g, image, left, top, actor.x + 8 >> 4, actor.y + 8 >> 4);
			}
		}
	}

	/**
	 * Marker images: 0 to 3 the player by facing, 4 guard, 5 target, 6 civilian, 7 prop, 8 exit.
	 */
	private static final void marker(Graphics g, int image, int left, int top, int x, int y) {
		if (entered(x, y)) {
			// Anchor 3 is HCENTER | VCENTER: the marker is centred in its 4-pixel cell.
			g.drawImage(legendImages[image], left + (x << 2) + 2, top + (y << 2) + 2, 3);
		}
	}

	private static final boolean entered(int x, int y) {
		Room at = roomAt(x << 4, y << 4);
		return at != null && at.state != 0;
	}

}
