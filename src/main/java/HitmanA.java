import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas on the first start and shows it again after a pause.
 */
public final class HitmanA extends MIDlet {

	private GameCanvas canvas;

	/**
	 * startApp runs again after a pause; the canvas is made and started once, later calls only
	 * show it again.
	 */
	protected final void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			canvas.start();
		} else {
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	/**
	 * The canvas's hideNotify pauses the game.
	 */
	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
		if (canvas != null) {
			canvas.stop();
		}

		// Called after stop, so the game's resources are let go before the MIDlet ends.
		notifyDestroyed();
	}

}
