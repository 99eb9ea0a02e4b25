import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Exit, Yes: the MIDlet is destroyed and the game loop stops.
 */
public class ExitTest {

	@Test
	public void exitYesClosesTheGame() {
		Phone.start();
		// UP wraps the cursor from the first item to the last, Exit, which opens menu 2.
		Phone.press(Phone.UP, Phone.FIRE);
		assertEquals(2, Phone.get("menuId"));
		// In menu 2, UP then FIRE answers Yes.
		Phone.press(Phone.UP, Phone.FIRE);
		Phone.sleep(200);
		assertEquals(Boolean.TRUE, Phone.get("stopFlag"));
		assertFalse(GameCanvas.visible);
	}

}
