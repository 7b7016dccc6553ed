import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
	/** Unused. */
	static final int FLAG_ON = 1;

	private GameCanvas canvas = null;

	public Display display = null;

	public GameMidlet() {
	}

	protected final void destroyApp(boolean unconditional) {
		exit();
	}

	/**
	 * Exits the MIDlet.
	 * Notifies the environment that the MIDlet is to be destroyed
	 * and released for garbage collection.
	 */
	public final void exit() {
		notifyDestroyed();
	}

	protected final void pauseApp() {
		canvas.stopGameThread();
	}

	/**
	 * Creates the game canvas upon first usage, starts it and
	 * brings it to the foreground.
	 */
	protected final void startApp() {
		display = Display.getDisplay(this);

		try {
			// startApp runs again after every resume from pauseApp, so the canvas is built only on
			// the first call and then reused with its state.
			if (canvas == null)
				canvas = new GameCanvas(this);

			canvas.startGameThread();
			display.setCurrent(canvas);
		} catch (Exception e) {
		}
	}
}
