/*
 * Starts stages through the running game to check the first New Game path, the briefing, hints,
 * the first frame of play, the pause menu, the map and the start of every stage. It then loads a
 * stage file directly to check its variants and room bounds. The letter prefixes fix the run
 * order: a needs the first-ever start, and b to f each begin from the main menu the previous test
 * left. Drawing is checked one GameCanvas.backBuffer pixel at a time, after a short sleep for a
 * frame to render.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Starting a stage through the real MIDlet: the mission list, briefing, play screen, pause menu
 * and map, and the loading and drawing rules beneath them. The tests run in name order, since
 * the first stage started is the first one ever.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest {

	@BeforeClass
	public static void start() {
		Phone.start();
	}

	/**
	 * Returns the game's own array, so writing an element changes the live menus.
	 */
	static byte[][] menus() {
		return (byte[][]) Phone.get("menuItems");
	}

	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		GameCanvas.backBuffer.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops alpha so the pixel compares with plain 0xRRGGBB values.
		return rgb[0] & 0xffffff;
	}

	@Test
	public void a_newGameShowsHelpThenTheMissionList() {
		// On this first run FIRE shows screen 24; LEFT_SOFT then reaches menu 7, whose list holds
		// one entry, 65.
		Phone.press(Phone.FIRE);
		assertEquals(24, Phone.screen());
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(7, Phone.get("menuId"));
		assertArrayEquals(new byte[] { 65 }, menus()[7]);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, Phone.get("menuId"));
	}

	@Test
	public void b_briefingRevealsThenPagesThenObjectives() {
		Phone.briefing(0);
		// hiddenBytes above zero means the briefing text is still revealing; after LEFT_SOFT the
		// first DOWN leaves page 0, and after 300 ms the next DOWN turns it.
		assertTrue((Integer) Phone.get("hiddenBytes") > 0);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(15, Phone.screen());
		Phone.press(Phone.DOWN);
		assertEquals(0, Phone.get("currentPage"));
		Phone.sleep(300);
		Phone.press(Phone.DOWN);
		assertEquals(1, Phone.get("currentPage"));
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(17, Phone.screen());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(15, Phone.screen());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(4, Phone.screen());
	}

	@Test
	public void c_firstStageShowsHintsThenDrawsTheRoomAndHud() {
		Phone.briefing(0);
		// Two DOWNs page on and two LEFT_SOFTs reach screen 12, which Phone.play treats as
		// optional; one more LEFT_SOFT starts play.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT, Phone.LEFT_SOFT);
		assertEquals(12, Phone.screen());
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(5, Phone.screen());
		Phone.sleep(100);
		assertEquals(World.rooms[0], World.room);
		// Checks the floor colour, the player's pixel and a 27-pixel bar on row 8.
		assertEquals(0x505860, pixel(120, 100));
		assertEquals(0xf0f0f0, pixel(World.actors[0].x + 8, World.actors[0].y + 26));
		assertEquals(27, countRed());
	}

	/**
	 * Counts pixels of one colour along row 8 from x = 51, stopping at the first other colour.
	 */
	static int countRed() {
		int width = 0;
		while (pixel(51 + width, 8) == (-80639 & 0xffffff)) {
			++width;
		}
		return width;
	}

	@Test
	public void d_pauseMenuInventoryResumeBriefingQuit() {
		byte[] held = menus()[5];
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(4, Phone.screen());
		assertEquals(4, Phone.get("menuId"));
		Phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
		assertEquals(5, Phone.screen());
		assertEquals(0, GameState.vars[11]);
		Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals(17, Phone.screen());
		Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.FIRE);
		assertEquals(5, Phone.screen());
		// A planted extra item must be dropped on quitting, leaving the list the stage began with.
		menus()[5] = new byte[] { 0, 1, 5 };
		Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.FIRE);
		assertEquals(8, Phone.get("menuId"));
		Phone.press(Phone.UP, Phone.FIRE);
		assertEquals(0, Phone.get("menuId"));
		assertArrayEquals(held, menus()[5]);
		assertEquals(0, Phone.get("stage"));
	}

	@Test
	public void e_mapShowsEnteredRoomsAndTheLegend() {
		Phone.play(0);
		Phone.press(Phone.HASH);
		assertEquals(13, Phone.screen());
		Phone.sleep(100);
		// Map 30 x 18 tiles at 4 pixels, centred: room 0 is drawn, room 1 not yet.
		assertNotEquals(0, pixel(60 + 4 * 5, 124 + 4 * 5));
		assertEquals(0, pixel(60 + 4 * 20, 124 + 4 * 5));
		// Entering room 1 marks it, so the map now draws it.
		World.enterRoom(0, World.rooms[1]);
		Phone.sleep(100);
		assertNotEquals(0, pixel(60 + 4 * 20, 124 + 4 * 5));
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(18, Phone.screen());
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(13, Phone.screen());
		// '5' closes the map, and HASH twice opens and closes it again.
		Phone.press('5');
		assertEquals(5, Phone.screen());
		Phone.press(Phone.HASH, Phone.HASH);
		assertEquals(5, Phone.screen());
	}

	@Test
	public void f_everyStageStartsAfreshWithItsTiles() {
		// Expected floor pixel per stage, read at the same point as in test c.
		int[] floors = { 0x505860, 0x505860, 0x405848, 0x405848, 0x605040, 0x605040, 0x684838,
				0x684838 };
		// Progress 8 and a rebuilt list make all eight stages selectable.
		Phone.set("progress", 8);
		Phone.call("buildStageList", new Class<?>[0]);
		for (int stage = 0; stage < 8; ++stage) {
			Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.FIRE, Phone.UP, Phone.FIRE);
			assertEquals(0, Phone.get("menuId"));
			// Marking actor 1 dead before each start shows the stage reloads its actors and room
			// states.
			World.actors[1].dead = true;
			Phone.play(stage);
			assertEquals(stage / 2 + 1, Phone.get("chapter"));
			assertFalse(World.actors[1].dead);
			assertEquals(1, World.rooms[0].state);
			assertEquals(0, World.rooms[1].state);
			Phone.sleep(100);
			assertEquals(floors[stage], pixel(120, 100));
		}
		Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.FIRE, Phone.UP, Phone.FIRE);
	}

	// -------------------------------------------------------------------------
	// Rules
	// -------------------------------------------------------------------------

	@Test
	public void g_stageFileVariantsAndRoomBounds() throws Exception {
		// The second argument picks a variant of the same file; both keep four actors.
		World.loadStage("/s1.dat", 0);
		int[] first = World.stagePaths[0];
		World.loadStage("/s1.dat", 1);
		assertEquals(4, World.actors.length);
		// The second variant walks the path the other way round, from the same first waypoint.
		assertEquals(first[0], World.stagePaths[0][0]);
		assertEquals(first[2], World.stagePaths[0][first.length - 2]);
		assertEquals(252, World.stageEvents[World.stageEvents.length - 1]);
		Room left = World.rooms[0];
		// Room 0 covers x up to 239 at y = 287, and x = 240 belongs to room 1.
		assertTrue(left.contains(239, 287));
		assertFalse(left.contains(240, 0));
		assertTrue(World.rooms[1].contains(240, 0));
	}

}
