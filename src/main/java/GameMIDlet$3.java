import javax.microedition.midlet.MIDlet;

public class GameMIDlet$3 implements Runnable
{
	public MIDlet midlet = null;
	public GameMIDlet game = null;
	private final GameMIDlet outer;
	
	
	public GameMIDlet$3(GameMIDlet outer, MIDlet bridge, GameMIDlet midlet)
	{
		this.outer = outer;
		this.midlet = bridge;
		this.game = midlet;
	}
	
	public void run()
	{
		// While state is 0, GameView drops key events, so no input piles up during loading.
		GameView.state = 0;
		game.loaded = false;
		game.loadStep = 0;
		game.loadStep = 2;
		// Assets load only when the check fails or a reload was requested.
		if (!GameMIDlet.checkAsset(game, game.settings, 71) || game.needsReload)
		{
			game.loadStep = 3;
			String dataPath = "";
			String assetsFile = midlet.getAppProperty("ASSETS_FILE");
			
			game.loadAssets(dataPath + assetsFile);
		}
		
		game.loaded = true;
		game.needsReload = false;
		GameView.state = 1;
	}
}
