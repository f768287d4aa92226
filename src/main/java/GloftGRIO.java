/*
 * MIDlet entry point that creates the Game and forwards the platform's start, pause and destroy
 * calls to it.
 */
import javax.microedition.midlet.MIDlet;

public final class GloftGRIO extends MIDlet
{
	static GloftGRIO instance;
	private static Game game;

	public GloftGRIO()
	{
		instance = this;
		game = new Game();
	}

	public final void startApp()
	{
		game.resumeIfPaused();
	}

	public final void pauseApp()
	{
		Game.pauseGame();
	}

	public final void destroyApp(boolean unconditional)
	{
		Game.exitGame();
		notifyDestroyed();
	}
}
