/*
 * Checks that an option changed in Options is still there after a restart, through the saved
 * settings, and that Get Roster writes the roster store again after it was deleted and then
 * returns to Options.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest extends GameSession
{
	@Test
	public void changedOptionIsShownAfterRestart() throws Exception
	{
		phone = Phone.startAtMenu();
		phone.choose(1, Phone.OPTIONS);
		assertEquals(278, phone.selectedId());
		phone.press(Phone.FIRE);
		assertEquals(1, phone.game.gameVars[1]);
		// Leaving Options sets pendingSave, so the new value is in the record store before the
		// phone stops.
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor(Phone.MAIN);
		phone.stop();

		phone = Phone.startAtMenu();
		phone.choose(1, Phone.OPTIONS);
		GameEngine.State state = Phone.state();
		assertEquals(1, state.sprites[state.selected].frame);
	}

	@Test
	public void getRosterLoadsRosterAgainAndReportsSuccess() throws Exception
	{
		phone = Phone.startAtMenu();
		phone.choose(1, Phone.OPTIONS);
		phone.choose(4, Phone.ROSTER);
		// The store is deleted first, so only the reload can put it back; the reload must also
		// clear needsReload.
		RecordStore.deleteRecordStore(GameMIDlet.ROSTER_STORE);
		phone.choose(0, Phone.ROSTER + 1);
		assertNotNull(GameMIDlet.readRecord(GameMIDlet.ROSTER_STORE));
		assertFalse(phone.game.needsReload);
		assertEquals(1, phone.game.introStep);
		phone.waitFor(Phone.OPTIONS);
	}
}
