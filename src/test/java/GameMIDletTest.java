import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameMIDletTest
{
	private Phone phone;

	@After
	public void stop() throws InterruptedException
	{
		phone.stop();
	}

	@Test
	public void firstStartLoadsRosterAndReachesMainMenu() throws Exception
	{
		phone = Phone.startFresh();
		phone.waitFor(Phone.MAIN);
		assertEquals(1, phone.game.gameVars[71]);
		assertTrue(GameMIDlet.checkAsset(phone.game, GameMIDlet.readRecord(GameMIDlet.SAVE_STORE), 71));
		assertNotNull(GameMIDlet.readRecord(GameMIDlet.ROSTER_STORE));
		assertEquals(110, phone.selectedId());
	}

	@Test
	public void exitYesEndsLoopAndDestroysMidlet() throws Exception
	{
		phone = Phone.start();
		phone.waitFor(Phone.MAIN);
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		assertEquals(94, phone.selectedId());
		phone.press(Phone.FIRE);
		phone.waitFor(Phone.EXIT);
		assertEquals(101, phone.selectedId());
		phone.press(Phone.FIRE);
		phone.game.loop.join(5000);
		assertFalse(phone.game.loop.isAlive());
		assertNull(MIDletBridge.getMIDletContext(phone.game));
	}
}
