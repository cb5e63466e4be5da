/*
 * Checks the statistics against the record store. Values saved before a restart must show on the
 * Stats layout with their decimal points. Reset's Yes must zero every slot from STATS_FIRST to
 * STATS_LAST, both in memory and in the saved record.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StatisticsTest extends GameSession
{
	@Test
	public void savedValuesAreShownWithDecimalPoints() throws Exception
	{
		phone = Phone.startAtMenu();
		phone.game.gameVars[11] = 523;
		phone.game.gameVars[12] = 312;
		phone.game.saveState(phone.game);
		phone.stop();

		phone = Phone.startAtMenu();
		phone.choose(0, Phone.STATS);
		// The loop is stopped so the test can draw the Stats layout itself on a recorder.
		phone.stop();
		RecordingGraphics recorder = new RecordingGraphics();
		phone.game.view.graphics = recorder;
		GameEngine.engineRedraw = true;
		phone.game.engine.renderFrame();
		// 523 must show as 52.3 and 312 as .312, as the stats layout's string ids place the point.
		assertTrue(recorder.texts.toString(), recorder.texts.contains("Win %: 52.3"));
		assertTrue(recorder.texts.toString(), recorder.texts.contains("Batting Avg: .312"));
	}

	@Test
	public void resetYesZeroesAndSavesStatistics() throws Exception
	{
		phone = Phone.startAtMenu();
		for (int slot = GameMIDlet.STATS_FIRST; slot <= GameMIDlet.STATS_LAST; slot++)
		{
			// Each slot gets a different non-zero value, so any slot the reset misses fails the
			// check.
			phone.game.gameVars[slot] = 1000 + slot;
		}
		phone.choose(0, Phone.STATS);
		assertEquals(263, phone.selectedId());
		phone.choose(0, Phone.RESET);
		assertEquals(101, phone.selectedId());
		phone.choose(0, Phone.RESET + 1);
		byte[] saved = GameMIDlet.readRecord(GameMIDlet.SAVE_STORE);
		for (int slot = GameMIDlet.STATS_FIRST; slot <= GameMIDlet.STATS_LAST; slot++)
		{
			assertEquals(0, phone.game.gameVars[slot]);
			assertEquals(0, GameMIDlet.getVar(saved, slot));
		}
		phone.waitFor(Phone.STATS);
	}
}
