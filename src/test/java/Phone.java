import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: hosts the real GameMIDlet in MicroEmulator without a window, as
 * org.microemu.app.Headless does, on a memory record store that lasts as long as the test JVM.
 */
final class Phone
{
	static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static final int MAIN = 60, EXIT = 61, OPTIONS = 62, ROSTER = 63, HELP = 65, HELP_FIRST = 66,
		STATS = 72, RESET = 73;

	private static Common emulator;
	final GameMIDlet game;

	private Phone(GameMIDlet game)
	{
		this.game = game;
	}

	/** Starts the game on the record store as the last game left it. */
	static Phone start()
	{
		if (emulator == null)
		{
			EmulatorContext context = new EmulatorContext()
			{
				private final DisplayComponent displayComponent = new NoUiDisplayComponent();
				private final InputMethod inputMethod = new J2SEInputMethod();
				private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
				private final FontManager fontManager = new J2SEFontManager();

				public DisplayComponent getDisplayComponent() { return displayComponent; }
				public InputMethod getDeviceInputMethod() { return inputMethod; }
				public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
				public FontManager getDeviceFontManager() { return fontManager; }
				public InputStream getResourceAsStream(String name) { return GameMIDlet.class.getResourceAsStream(name); }
				public boolean platformRequest(String url) { return false; }
			};
			emulator = new Common(context);
			emulator.initParams(new ArrayList<>(Arrays.asList("--quiet", "--rms", "memory", "--appclassloader", "system",
				"--propertiesjad", "target/test-classes/game.jad", "GameMIDlet")),
				new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		}
		emulator.initMIDlet(true);
		return new Phone((GameMIDlet) MIDletBridge.getCurrentMIDlet());
	}

	/** Starts the game and waits for the main menu. */
	static Phone startAtMenu() throws InterruptedException
	{
		Phone phone = start();
		phone.waitFor(MAIN);
		return phone;
	}

	/** Starts the game as on a phone where it never ran. */
	static Phone startFresh()
	{
		if (emulator != null)
		{
			((MemoryRecordStoreManager) emulator.getRecordStoreManager()).deleteStores();
		}
		return start();
	}

	/** Ends the game as the phone would, and waits for its loop to finish. */
	void stop() throws InterruptedException
	{
		game.destroyApp(true);
		game.loop.join(5000);
	}

	static GameEngine.State state()
	{
		try
		{
			Field field = GameEngine.class.getDeclaredField("_state");
			field.setAccessible(true);
			return (GameEngine.State) field.get(null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Waits until the layout is active and takes keys. */
	void waitFor(int sceneId) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while (!(game.phase == 2 && state().sceneId == sceneId && state().mode == 4))
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("layout " + sceneId + " not reached; at " + state().sceneId + " mode " + state().mode);
			}
			Thread.sleep(20);
		}
	}

	/** Waits at most two seconds for the condition. */
	static void await(java.util.function.BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 2000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out");
			}
			Thread.sleep(1);
		}
	}

	/** The string id of the selected entry. */
	int selectedId()
	{
		GameEngine.State state = state();
		return state.selected == -1 ? -1 : state.sprites[state.selected].id;
	}

	/** Moves the selection down, selects, and waits for the layout that opens. */
	void choose(int downs, int sceneId) throws InterruptedException
	{
		for (int i = 0; i < downs; i++)
		{
			press(DOWN);
		}
		press(FIRE);
		waitFor(sceneId);
	}

	/** Holds a key for a few frames, as a finger does. */
	void press(int keyCode) throws InterruptedException
	{
		game.view.keyPressed(keyCode);
		Thread.sleep(130);
		game.view.keyReleased(keyCode);
		Thread.sleep(90);
	}
}
