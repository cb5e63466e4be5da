import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet: starts the view, the engine, the frame loop and the loader, keeps the game variables
 * in the record store and does what the layouts ask of the game through their hooks.
 */
public class GameMIDlet
extends MIDlet
implements CommandListener
{
	// Layouts whose hooks reach onSceneEvent.
	static final int LAYOUT_OPTIONS = 62;
	static final int LAYOUT_ROSTER = 63;
	static final int LAYOUT_RESET = 73;
	
	// Game variable slots: 0 leaves the game, 71 says the rosters were loaded; the statistics
	// run from STATS_FIRST to STATS_LAST.
	static final int SLOT_EXIT = 0;
	static final int SLOT_LOADED = 71;
	static final int STATS_FIRST = 10;
	static final int STATS_LAST = 16;
	
	// A phone's frame, in milliseconds.
	static final int FRAME_MILLIS = 40;
	// The loading bar is full at this step; the loader sets steps 2 and 3, loadAssets the rest.
	static final int LOAD_STEPS = 10;
	// The roster comes in blocks of this size, one every BLOCK_MILLIS, as it would over a link.
	static final int BLOCK_SIZE = 64;
	static final int BLOCK_MILLIS = 100;
	
	static final String SAVE_STORE = "settings";
	static final String ROSTER_STORE = "rosters";
	
	public int[] exitFlags = new int[1];
	public int timerState = 1;
	public long randomSeed = System.currentTimeMillis();
	public int[] gameVars = new int[128];
	
	public int phase = 1;
	public int introStep = 0;
	public boolean pendingSave = false;
	public boolean pendingExit = false;
	
	public boolean loaded = false;
	public int loadStep = 0;
	public boolean needsReload = false;
	public byte[] settings = null;
	
	public byte[] imageData = null;
	public int imageLength = 0;
	
	GameView view = null;
	GameEngine engine = null;
	GameLoop loop = null;
	// The commands showing soft key labels: [0] right (type 7), [1] left (type 8).
	Command[] softKeys = new Command[2];
	
	
	protected void startApp()
	{
		if (view != null)
		{
			// Resumed: the loop takes time steps again.
			timerState = 1;
			return;
		}
		view = new GameView(this);
		engine = new GameEngine(this, view);
		engine.setMidlet(this);
		loop = new GameLoop(this, view, engine, this);
		
		settings = readRecord(SAVE_STORE);
		if (settings != null)
		{
			for (int i = 0; i < gameVars.length; i++)
			{
				gameVars[i] = getVar(settings, i);
			}
		}
		view.loadFonts();
		view.setCommandListener(this);
		Display.getDisplay(this).setCurrent(view);
		
		new Thread(new AssetLoader(this, this)).start();
		loop.start();
	}
	
	protected void pauseApp()
	{
		// GameLoop takes one fixed step, clears the keys and holds until startApp.
		timerState = 0;
	}
	
	protected void destroyApp(boolean unconditional)
	{
		exitFlags[0] = 1;
	}
	
	void shutdown()
	{
		notifyDestroyed();
	}
	
	
	void advanceFrame(GameMIDlet game, int timeDelta)
	{
		// A frame here takes a few milliseconds, which GameLoop would turn into a time step of 0,
		// so each frame is held to a phone's frame length.
		long wait = GameView.frameStart + FRAME_MILLIS - System.currentTimeMillis();
		if (wait > 0)
		{
			try
			{
				Thread.sleep(wait);
			}
			catch (InterruptedException e) {}
		}
		GameView.frameStart = System.currentTimeMillis();
		
		if (game.phase == 1)
		{
			// The game draws its loading screen until the loader is done.
			if (game.loaded) { game.phase = 2; }
		}
		else
		{
			game.engine.tick(timeDelta);
		}
		if (game.gameVars[SLOT_EXIT] == 1)
		{
			game.pendingExit = true;
		}
	}
	
	void stepIntro(GameMIDlet game)
	{
		drawLoadScreen(game, 407, -1);
	}
	
	void stepMenu(GameMIDlet game)
	{
		// "Acme Wireless." with one, two and three dots in turn as the roster comes in.
		drawLoadScreen(game, 408, 409 + game.loadStep % 3);
	}
	
	static void drawLoadScreen(GameMIDlet game, int textId, int secondId)
	{
		GameView view = game.view;
		int y = GameView.screenHeight >> 2;
		view.fillScreen(0);
		view.setFontFlags(0);
		// Flags 0x11 draw from the top, centred.
		view.drawText(game.engine.getString(textId), GameView.screenWidth >> 1, y, 0x11, 0xFFFFFF);
		if (secondId != -1)
		{
			view.drawText(game.engine.getString(secondId), GameView.screenWidth >> 1, y + view.getFontHeight() + 2, 0x11, 0xFFFFFF);
		}
		view.drawLoadingBar(game.loadStep, LOAD_STEPS);
	}
	
	
	void saveState(GameMIDlet game)
	{
		game.pendingSave = false;
		byte[] data = new byte[game.gameVars.length * 4];
		for (int i = 0; i < game.gameVars.length; i++)
		{
			// Slot 0 asks to leave the game, so it is never kept as 1. Each value takes four bytes,
			// high byte first, as a checksum does.
			storeChecksum(data, i * 4, i == SLOT_EXIT ? 0 : game.gameVars[i]);
		}
		writeRecord(SAVE_STORE, data);
		game.settings = data;
	}
	
	void handleExit(GameMIDlet game)
	{
		game.exitFlags[0] = 1;
	}
	
	void freeMemory()
	{
		// The asset buffer is read again on the next hasAsset.
		imageData = null;
		imageLength = 0;
		System.gc();
		Runtime runtime = Runtime.getRuntime();
		GameView.memoryTotal = runtime.totalMemory();
		GameView.memoryUsed = GameView.memoryTotal - runtime.freeMemory();
		GameView.memoryPercent = GameView.memoryUsed * 100 / GameView.memoryTotal;
	}
	
	
	boolean hasAsset(int offset, String name)
	{
		byte[] data = readResource(name, false);
		if (data == null) { return false; }
		imageData = new byte[offset + data.length];
		System.arraycopy(data, 0, imageData, offset, data.length);
		imageLength = imageData.length;
		return true;
	}
	
	// PNG's CRC-32 over length bytes from offset.
	int computeChecksum(byte[] data, int offset, int length)
	{
		int crc = 0xFFFFFFFF;
		for (int i = offset; i < offset + length; i++)
		{
			crc ^= data[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++)
			{
				crc = (crc >>> 1) ^ ((crc & 1) != 0 ? 0xEDB88320 : 0);
			}
		}
		return ~crc;
	}
	
	void storeChecksum(byte[] data, int offset, int value)
	{
		data[offset] = (byte)(value >> 24);
		data[offset + 1] = (byte)(value >> 16);
		data[offset + 2] = (byte)(value >> 8);
		data[offset + 3] = (byte)value;
	}
	
	
	void onSceneEvent(GameMIDlet game, GameEngine.State state, int spriteIndex, int event)
	{
		switch (state.sceneId)
		{
			case LAYOUT_OPTIONS:
				// Leaving Options keeps the changed values.
				game.pendingSave = true;
				break;
			case LAYOUT_ROSTER:
				// Get Roster: the loader reads the roster again behind the connecting screen.
				game.needsReload = true;
				game.loaded = false;
				game.introStep = 1;
				game.phase = 1;
				new Thread(new AssetLoader(game, game)).start();
				break;
			case LAYOUT_RESET:
				for (int i = STATS_FIRST; i <= STATS_LAST; i++)
				{
					game.gameVars[i] = 0;
				}
				game.pendingSave = true;
				break;
		}
	}
	
	void setSoftKeyLabel(int type, int id)
	{
		// The label of soft key 7 (right) or 8 (left) shows as a command of the view.
		int index = type - 7;
		if (softKeys[index] != null)
		{
			view.removeCommand(softKeys[index]);
			softKeys[index] = null;
		}
		if (id != -1)
		{
			softKeys[index] = new Command(engine.getString(id), type == 7 ? Command.SCREEN : Command.BACK, 1);
			view.addCommand(softKeys[index]);
		}
	}
	
	public void commandAction(Command command, Displayable displayable)
	{
		// The press reaches the engine as the soft key's own bits.
		view.addKeys(view.keyCodeToMask(command == softKeys[0] ? -7 : -6));
	}
	
	
	static boolean checkAsset(GameMIDlet game, byte[] settings, int slot)
	{
		return settings != null && getVar(settings, slot) != 0;
	}
	
	void loadAssets(String name)
	{
		byte[] roster = readResource(name, true);
		if (roster == null) { return; }
		writeRecord(ROSTER_STORE, roster);
		gameVars[SLOT_LOADED] = 1;
		pendingSave = true;
	}
	
	
	// Reads a resource whole, or gives null when there is none. With counting set, each block
	// raises loadStep and the next comes a block time later.
	byte[] readResource(String name, boolean counting)
	{
		InputStream in = getClass().getResourceAsStream("/" + name);
		if (in == null) { return null; }
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] block = new byte[BLOCK_SIZE];
		try
		{
			int count;
			while ((count = in.read(block)) > 0)
			{
				out.write(block, 0, count);
				if (counting)
				{
					loadStep = Math.min(loadStep + 1, LOAD_STEPS);
					Thread.sleep(BLOCK_MILLIS);
				}
			}
			in.close();
		}
		catch (IOException e)
		{
			return null;
		}
		catch (InterruptedException e) {}
		return out.toByteArray();
	}
	
	static int getVar(byte[] data, int slot)
	{
		int i = slot * 4;
		return ((data[i] & 0xFF) << 24) | ((data[i + 1] & 0xFF) << 16) | ((data[i + 2] & 0xFF) << 8) | (data[i + 3] & 0xFF);
	}
	
	static byte[] readRecord(String name)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return data;
		}
		catch (RecordStoreException e)
		{
			// No such store yet.
			return null;
		}
	}
	
	static void writeRecord(String name, byte[] data)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() > 0)
			{
				store.setRecord(1, data, 0, data.length);
			}
			else
			{
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}
	}
}
