/*
 * Runnable that sets GameView.state to 0, which makes the canvas drop key events. It loads assets
 * from the ASSETS_FILE app property when checkAsset fails or needsReload is set. It then marks the
 * game loaded and sets state back to 1.
 */
import javax.microedition.midlet.MIDlet;

public class AssetLoader implements Runnable
{
	public MIDlet midlet = null;
	public GameMIDlet game = null;
	
	
	public AssetLoader(MIDlet midlet, GameMIDlet game)
	{
		this.midlet = midlet;
		this.game = game;
	}
	
	public void run()
	{
		GameView.state = 0;
		game.loaded = false;
		game.loadStep = 2;
		if (!GameMIDlet.checkAsset(game, game.settings, GameMIDlet.SLOT_LOADED) || game.needsReload)
		{
			game.loadStep = 3;
			String assetsFile = midlet.getAppProperty("ASSETS_FILE");
			
			game.loadAssets(assetsFile);
		}
		
		game.loaded = true;
		game.needsReload = false;
		GameView.state = 1;
	}
}
