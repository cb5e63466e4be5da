import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest extends GameSession
{
	private void openOptions() throws InterruptedException
	{
		phone.waitFor(Phone.MAIN);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.waitFor(Phone.OPTIONS);
	}

	@Test
	public void changedOptionIsShownAfterRestart() throws Exception
	{
		phone = Phone.start();
		openOptions();
		assertEquals(278, phone.selectedId());
		phone.press(Phone.FIRE);
		assertEquals(1, phone.game.gameVars[1]);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor(Phone.MAIN);
		phone.stop();

		phone = Phone.start();
		openOptions();
		GameEngine.State state = Phone.state();
		assertEquals(1, state.sprites[state.selected].frame);
	}

	@Test
	public void getRosterLoadsRosterAgainAndReportsSuccess() throws Exception
	{
		phone = Phone.start();
		openOptions();
		for (int i = 0; i < 4; i++)
		{
			phone.press(Phone.DOWN);
		}
		assertEquals(287, phone.selectedId());
		phone.press(Phone.FIRE);
		phone.waitFor(Phone.ROSTER);
		RecordStore.deleteRecordStore(GameMIDlet.ROSTER_STORE);
		phone.press(Phone.FIRE);
		phone.waitFor(Phone.ROSTER + 1);
		assertNotNull(GameMIDlet.readRecord(GameMIDlet.ROSTER_STORE));
		assertFalse(phone.game.needsReload);
		assertEquals(1, phone.game.introStep);
		phone.waitFor(Phone.OPTIONS);
	}
}
