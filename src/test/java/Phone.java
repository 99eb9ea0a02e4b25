import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Test helper: the real MIDlet started in this JVM by MicroEmulator's headless host, and a
 * player's hands on its keys.
 */
final class Phone {

	/**
	 * Key codes as the canvas receives them: arrows and soft keys are negative, other keys are
	 * their character code.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6,
			RIGHT_SOFT = -7, STAR = 42, HASH = 35;

	/**
	 * Starts the game and waits for the main menu.
	 */
	static void start() {
		// The system class loader makes GameCanvas here the class the MIDlet runs, so reflection
		// reaches its live statics. Memory RMS keeps saves from outliving the JVM.
		Thread host = new Thread(() -> Headless.main(new String[] { "--appclassloader", "system",
				"--rms", "memory", "--propertiesjad", "target/HitmanA.jad", "HitmanA" }));
		// A daemon thread so the host does not keep the JVM alive after the tests.
		host.setDaemon(true);
		host.start();
		waitScreen(4, 60000);
	}

	static Object get(String name) {
		try {
			Field field = GameCanvas.class.getDeclaredField(name);
			field.setAccessible(true);
			// Every field read this way is static, so the object is null.
			return field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void set(String name, Object value) {
		try {
			Field field = GameCanvas.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static Object call(String name, Class<?>[] types, Object... args) {
		try {
			Method method = GameCanvas.class.getDeclaredMethod(name, types);
			method.setAccessible(true);
			return method.invoke(null, args);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static int screen() {
		return (Integer) get("screen");
	}

	static void waitScreen(int screen, long millis) {
		until(() -> screen() == screen, millis, "screen " + screen);
	}

	/**
	 * Waits for the condition, failing after the given time.
	 */
	static void until(BooleanSupplier condition, long millis, String what) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// The message carries the screen and World.status to show where play stood.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no " + what + " on screen " + screen() + ", status "
						+ World.status);
			}
			sleep(2);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Presses a key until a frame has taken it, then lets it go.
	 */
	static void press(int... codes) {
		for (int code : codes) {
			World.canvas.keyPressed(code);
			// keyState returns to 0 once a frame has taken the key. The wait gives up after 400 ×
			// 5 ms = 2 s and releases the key anyway.
			for (int i = 0; i < 400 && (Integer) get("keyState") != 0; ++i) {
				sleep(5);
			}
			World.canvas.keyReleased(code);
			// The frame that took the key finishes its work.
			sleep(60);
		}
	}

	/**
	 * Holds a key for the given number of frames of play.
	 */
	static void hold(int code, int frames) {
		World.canvas.keyPressed(code);
		frames(frames);
		World.canvas.keyReleased(code);
		frames(2);
	}

	/**
	 * From the main menu: the mission list, then the briefing of the given stage (0 to 7).
	 */
	static void briefing(int stage) {
		press(FIRE);
		// A new game first shows help, screen 24, before the mission list, menu 7.
		until(() -> screen() == 24 || (Integer) get("menuId") == 7, 2000, "mission list");
		if (screen() == 24) {
			press(LEFT_SOFT);
		}
		set("cursor", stage);
		press(FIRE);
		waitScreen(15, 5000);
	}

	/**
	 * From the main menu into play at the given stage, past the briefing and objectives.
	 */
	static void play(int stage) {
		briefing(stage);
		while ((Integer) get("timer") != 0) {
			press(DOWN);
		}
		// The two presses pass the objectives. The hints, screen 12, take a third press and appear
		// only on some starts.
		press(LEFT_SOFT, LEFT_SOFT);
		if (screen() == 12) {
			press(LEFT_SOFT);
		}
		waitScreen(5, 1000);
	}

	/**
	 * Puts an actor at a pixel position of the stage map.
	 */
	static void place(Actor actor, int x, int y, int facing) {
		actor.x = x;
		actor.y = y;
		actor.facing = facing;
	}

	static void frames(int count) {
		// The target tick is fixed once, so the wait counts frames from now.
		int end = World.ticks + count;
		until(() -> World.ticks >= end, 10000, "play frames");
	}

}
