/*
 * Plays stage 0 through Phone and checks movement, sneaking, sight, pickups, region events,
 * aiming, kills, guard alarms and the stage exit. Tests move actors directly, read GameState.vars
 * and GameCanvas statics, and drive frames with Phone.frames. Each test enters a fresh stage in
 * play() and quits in quit(), so whatever it moves or kills is thrown away; tests that end the
 * stage themselves are already on the main menu. Actor slots 0 to 3 are taken as player, guard,
 * civilian and target.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Playing the first stage through the real MIDlet: moving, sneaking, taking, regions, items,
 * guards and the end of a stage, with the rules beneath them. Each test plays a fresh stage.
 */
public class PlayTest {

	/**
	 * The game's live variable array; tests read and write its elements in place.
	 */
	static final byte[] vars = GameState.vars;
	Actor player;
	Actor guard;
	Actor civilian;
	Actor target;

	@BeforeClass
	public static void start() {
		Phone.start();
	}

	@Before
	public void play() {
		// The actor references are taken after play so they point at this stage's actors.
		Phone.play(0);
		player = World.actors[0];
		guard = World.actors[1];
		civilian = World.actors[2];
		target = World.actors[3];
	}

	/** Quits to the main menu unless the test has left the stage already. */
	@After
	public void quit() {
		if (Phone.screen() != 4) {
			// LEFT_SOFT opens the pause menu; UP, FIRE picks its last item and UP, FIRE confirms,
			// which ends on menu 0.
			Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.FIRE, Phone.UP, Phone.FIRE);
		}
		assertEquals(0, Phone.get("menuId"));
	}

	/** Stops the guard where he is, facing the given way. */
	void post(Actor actor, int x, int y, int facing) {
		// Without a path the actor has no patrol, so the next frames leave it where place puts it.
		actor.path = -1;
		Phone.place(actor, x, y, facing);
	}

	void enterRoomOne(int x, int y, int facing) {
		Phone.place(player, x, y, facing);
		// The first argument is the actor index: actor 0 is moved into room 1, which sight checks
		// compare against.
		World.enterRoom(0, World.rooms[1]);
	}

	@Test
	public void movingTurnsFirstThenWalksStopsAtWallsAndChangesRoom() {
		int x = player.x;
		World.canvas.keyPressed(Phone.RIGHT);
		// The first frames of a held key only turn the player, allowing at most 3 px; ten more
		// frames carry him past 20 px.
		Phone.frames(2);
		assertEquals(1, player.facing);
		assertTrue(player.x <= x + 3);
		Phone.frames(10);
		World.canvas.keyReleased(Phone.RIGHT);
		assertTrue(player.x > x + 20);
		// Starting 3 px short of x = 208 and walking right stops exactly at 208.
		Phone.place(player, 13 * 16 - 3, 8 * 16, 1);
		Phone.hold(Phone.RIGHT, 10);
		assertEquals(13 * 16, player.x);
		Phone.place(player, 13 * 16, 32, 1);
		// Walking right along y = 32 crosses into room 1, whose state becomes 1 on entry.
		Phone.hold(Phone.RIGHT, 20);
		assertEquals(World.rooms[1], World.room);
		assertEquals(1, World.rooms[1].state);
	}

	@Test
	public void sneakingSlowsAndHalvesTheGuardsSight() {
		Phone.press(Phone.STAR);
		// STAR sets vars[20] and drops vars[9] to 2; one walk step facing 0 then moves 2 px down.
		assertEquals(1, vars[20]);
		assertEquals(2, vars[9]);
		int y = player.y;
		player.walk(0);
		assertEquals(y + 2, player.y);
		enterRoomOne(300, 150, 0);
		// The guard is 50 px above facing down: unseen while sneaking, seen after STAR turns it
		// off, unseen when facing away, 81 px off, or in another room.
		post(guard, 300, 100, 0);
		assertFalse(guard.sees(player));
		Phone.press(Phone.STAR);
		assertEquals(3, vars[9]);
		assertTrue(guard.sees(player));
		guard.facing = 2;
		assertFalse(guard.sees(player));
		Phone.place(guard, 300, 150 - 81, 0);
		assertFalse(guard.sees(player));
		Phone.place(guard, 300, 100, 0);
		World.enterRoom(1, World.rooms[0]);
		assertFalse(guard.sees(player));
	}

	@Test
	public void takingAPropAndTheRegionsEvents() {
		Phone.hold(Phone.DOWN, 20);
		// Walking down stops at y = 62; '0' there takes the prop, adding 5 to the held list and
		// clearing stageProps[0].
		assertEquals(62, player.y);
		Phone.press('0');
		assertArrayEquals(new byte[] { 0, 1, 5 }, (byte[]) ((byte[][]) Phone.get("menuItems"))[5]);
		assertNull(World.stageProps[0]);
		// Each position below hits a region: scrolling, screen 9, screen 26 on a single page DOWN
		// cannot turn, then one that removes item 5 again.
		Phone.place(player, 6 * 16, 32, 0);
		Phone.frames(2);
		assertTrue((Integer) Phone.get("scrollPixels") > 0);
		Phone.place(player, 16, 8 * 16, 0);
		Phone.waitScreen(9, 1000);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(5, Phone.screen());
		Phone.place(player, 10 * 16, 32, 0);
		Phone.waitScreen(26, 1000);
		assertEquals(1, Phone.get("currentPage"));
		Phone.press(Phone.DOWN);
		assertEquals(1, Phone.get("currentPage"));
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(5, Phone.screen());
		Phone.place(player, 16, 11 * 16, 0);
		Phone.frames(2);
		assertArrayEquals(new byte[] { 0, 1 }, (byte[]) ((byte[][]) Phone.get("menuItems"))[5]);
	}

	@Test
	public void aimingSteadiesPicksTargetsAndTheShotIsHeard() {
		enterRoomOne(420, 120, 2);
		post(guard, 380, 100, 2);
		// FIRE out of reach starts aiming (vars[8] 1); DOWN and UP step vars[6] between targets,
		// and 45 frames bring vars[8] to 5.
		Phone.press(Phone.FIRE);
		assertEquals(1, vars[8]);
		Phone.press(Phone.DOWN);
		assertEquals(1, vars[6]);
		Phone.press(Phone.UP);
		assertEquals(0, vars[6]);
		Phone.press(Phone.DOWN);
		Phone.frames(45);
		assertEquals(5, vars[8]);
		Phone.press(Phone.FIRE);
		assertTrue(target.dead);
		assertFalse(guard.dead);
		assertEquals(8, vars[12]);
		assertEquals(1, vars[35]);
		assertEquals(1, vars[43]);
		assertEquals(0, vars[36]);
		// After the shot vars[8] is back to 0; FIRE aims again and RIGHT_SOFT cancels.
		assertEquals(0, vars[8]);
		assertEquals(2, vars[0]);
		assertEquals(1, vars[37]);
		Phone.press(Phone.FIRE);
		assertEquals(1, vars[8]);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, vars[8]);
		// A missed shot counts and is heard, and kills no one.
		player.perform(9);
		assertEquals(2, vars[35]);
		assertEquals(1, vars[43]);
		assertFalse(guard.dead);
	}

	@Test
	public void takedownWithNoCountAndSilentCloseKill() {
		vars[12] = 0;
		// FIRE next to the civilian at (16, 208) kills him even with vars[12] at 0.
		Phone.place(player, 16, 208, 0);
		Phone.press(Phone.FIRE);
		assertTrue(civilian.dead);
		assertEquals(1, vars[36]);
		Phone.press(Phone.LEFT_SOFT, Phone.FIRE, Phone.UP, Phone.FIRE);
		assertEquals(0, vars[11]);
		assertEquals(3, vars[12]);
		post(guard, 17 * 16, 16, 2);
		// 40 px short the FIRE misses; at x = 432 it kills, vars[12] falls from 3 to 2 and vars[0]
		// stays 0.
		enterRoomOne(432 - 40, 48, 1);
		Phone.press(Phone.FIRE);
		assertFalse(target.dead);
		enterRoomOne(432, 48, 1);
		Phone.press(Phone.FIRE);
		assertTrue(target.dead);
		assertEquals(2, vars[12]);
		assertEquals(1, vars[36]);
		assertEquals(0, vars[0]);
	}

	@Test
	public void guardsWalkSeeRaiseTheAlarmShootAndKill() {
		int x = guard.x;
		// Guards patrol by themselves: twenty frames move this one right.
		Phone.frames(20);
		assertTrue(guard.x > x);
		byte[] held = ((byte[][]) Phone.get("menuItems"))[5];
		enterRoomOne(300, 150, 2);
		post(guard, 300, 100, 0);
		// Three frames in sight raise vars[0] to 1 and set hudColor to hudColors[1]; thirty more
		// give vars[0] 2 and vars[9] 4.
		Phone.frames(3);
		assertEquals(1, vars[0]);
		assertEquals(((int[]) Phone.get("hudColors"))[1], Phone.get("hudColor"));
		Phone.frames(30);
		assertEquals(2, vars[0]);
		assertEquals(1, vars[37]);
		assertEquals(4, vars[9]);
		// 45 frames later vars[1] is 2; screen 11 then follows with controlState -1, and leaving
		// restores the held list from before the stage.
		Phone.frames(45);
		assertEquals(2, vars[1]);
		Phone.waitScreen(11, 5000);
		assertEquals(0, vars[1]);
		assertEquals(-1, World.controlState);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(4, Phone.screen());
		assertArrayEquals(held, ((byte[][]) Phone.get("menuItems"))[5]);
	}

	@Test
	public void alertFallsAfterLongUnseen() {
		enterRoomOne(300, 150, 2);
		post(guard, 300, 100, 0);
		Phone.frames(3);
		assertEquals(1, vars[0]);
		guard.facing = 2;
		// Out of sight, vars[0] stays 1 after 150 frames and is 0 within 60 more.
		Phone.frames(150);
		assertEquals(1, vars[0]);
		Phone.frames(60);
		assertEquals(0, vars[0]);
	}

	@Test
	public void exitWaitsForTheTargetThenDebriefsRatesAndSaves() throws Exception {
		byte[] stats = (byte[]) Phone.get("stats");
		// Every stat is 39 except stats[0], with minStat 0 and progress 8, so the finish can be
		// traced into stats[0], the record and minStat.
		java.util.Arrays.fill(stats, (byte) 39);
		stats[0] = 0;
		GameCanvas.minStat = 0;
		GameCanvas.progress = 8;
		post(guard, 32, 200, 2);
		enterRoomOne(27 * 16, 16, 1);
		// The exit at (432, 16) in room 1 does nothing while the target lives.
		Phone.frames(5);
		assertEquals(5, Phone.screen());
		assertEquals(0, World.controlState);
		target.dead = true;
		// Once the target dies, screen 28 shows with controlState -1, then screen 10.
		Phone.waitScreen(28, 1000);
		assertEquals(-1, World.controlState);
		Phone.waitScreen(10, 3000);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(16, Phone.screen());
		// Stage 0's stat becomes 40 and record byte 2, right after progress and sound, holds it;
		// minStat becomes 39, the smallest stat left.
		assertEquals(40, stats[0]);
		assertEquals(40, FrontEndTest.record()[2]);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(19, Phone.screen());
		assertEquals(39, GameCanvas.minStat);
		Phone.press(Phone.LEFT_SOFT);
	}

	@Test
	public void finishingUnlocksTheNextStage() throws Exception {
		target.dead = true;
		post(guard, 32, 200, 2);
		enterRoomOne(27 * 16, 16, 1);
		Phone.waitScreen(10, 3000);
		Phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
		// Progress goes to 2, the stage list grows to two entries and record byte 0 follows.
		assertEquals(2, GameCanvas.progress);
		assertEquals(2, ((byte[][]) Phone.get("menuItems"))[7].length);
		assertEquals(2, FrontEndTest.record()[0]);
	}

}
