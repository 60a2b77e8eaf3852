/*
 * Ties the canvas to the MIDlet lifecycle: it shows and starts the canvas on each start, and stops
 * it on pause or destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet
{
	private GameCanvas canvas;

	protected void startApp()
	{
		// startApp runs again after every resume, so the canvas is created only once and reused.
		if (canvas == null)
			canvas = new GameCanvas(Display.getDisplay(this));
		Display.getDisplay(this).setCurrent(canvas);
		canvas.start();
	}

	protected void pauseApp()
	{
		canvas.stop();
	}

	protected void destroyApp(boolean unconditional)
	{
		canvas.stop();
	}
}
