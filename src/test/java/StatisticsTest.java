import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class StatisticsTest
{
	private Phone phone;

	@After
	public void stop() throws InterruptedException
	{
		phone.stop();
	}

	/** Keeps the texts that the engine draws. */
	static final class TextRecorder extends Graphics
	{
		final List<String> texts = new ArrayList<>();

		public void drawString(String text, int x, int y, int anchor) { texts.add(text); }
		public void setClip(int x, int y, int width, int height) {}
		public void setColor(int color) {}
		public void setFont(Font font) {}
		public void fillRect(int x, int y, int width, int height) {}
		public void drawLine(int x1, int y1, int x2, int y2) {}
		public void drawImage(Image image, int x, int y, int anchor) {}
	}

	private void openStatistics() throws InterruptedException
	{
		phone.waitFor(Phone.MAIN);
		phone.press(Phone.FIRE);
		phone.waitFor(Phone.STATS);
	}

	@Test
	public void savedValuesAreShownWithDecimalPoints() throws Exception
	{
		phone = Phone.start();
		phone.waitFor(Phone.MAIN);
		phone.game.gameVars[11] = 523;
		phone.game.gameVars[12] = 312;
		phone.game.saveState(phone.game);
		phone.stop();

		phone = Phone.start();
		openStatistics();
		phone.stop();
		TextRecorder recorder = new TextRecorder();
		phone.game.view.graphics = recorder;
		GameEngine.engineRedraw = true;
		phone.game.engine.renderFrame();
		assertTrue(recorder.texts.toString(), recorder.texts.contains("Win %: 52.3"));
		assertTrue(recorder.texts.toString(), recorder.texts.contains("Batting Avg: .312"));
	}

	@Test
	public void resetYesZeroesAndSavesStatistics() throws Exception
	{
		phone = Phone.start();
		phone.waitFor(Phone.MAIN);
		for (int slot = GameMIDlet.STATS_FIRST; slot <= GameMIDlet.STATS_LAST; slot++)
		{
			phone.game.gameVars[slot] = 1000 + slot;
		}
		openStatistics();
		assertEquals(263, phone.selectedId());
		phone.press(Phone.FIRE);
		phone.waitFor(Phone.RESET);
		assertEquals(101, phone.selectedId());
		phone.press(Phone.FIRE);
		phone.waitFor(Phone.RESET + 1);
		byte[] saved = GameMIDlet.readRecord(GameMIDlet.SAVE_STORE);
		for (int slot = GameMIDlet.STATS_FIRST; slot <= GameMIDlet.STATS_LAST; slot++)
		{
			assertEquals(0, phone.game.gameVars[slot]);
			assertEquals(0, GameMIDlet.getVar(saved, slot));
		}
		phone.waitFor(Phone.STATS);
	}
}
