/*
 * Checks the view's clipping, anchors, text widths, the font paint sets and the key masks, on the
 * game's own view once its loop has ended, and that an image slot stays empty when its file is not
 * there. The last test runs a live game to follow one key through keysHeld, keysPressed and
 * keysJustReleased as frames pass.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The canvas's rules on the game's own view once its loop has ended, and GameLoop's key state. */
public class GameViewTest
{
	private static GameView view;

	@BeforeClass
	public static void startGame() throws InterruptedException
	{
		Phone phone = Phone.startAtMenu();
		// The loop is ended so that only the tests draw on the view and change its state.
		phone.stop();
		view = phone.game.view;
	}

	@Test
	public void clipToRectKeepsTheScreen()
	{
		RecordingGraphics graphics = new RecordingGraphics();
		view.graphics = graphics;
		int width = GameView.screenWidth;
		int height = GameView.screenHeight;
		// A rect partly off the screen is cut down to the part that shows: x -5 with width 20
		// becomes x 0 with width 15. A size of zero means the whole screen, and a rect wholly off
		// the screen returns false and keeps the last clip.
		assertTrue(view.clipToRect(-5, 10, 20, 10));
		assertArrayEquals(new int[] { 0, 10, 15, 10 }, graphics.clip);
		assertTrue(view.clipToRect(width - 6, height - 4, 20, 20));
		assertArrayEquals(new int[] { width - 6, height - 4, 6, 4 }, graphics.clip);
		assertTrue(view.clipToRect(0, 0, 0, 0));
		assertArrayEquals(new int[] { 0, 0, width, height }, graphics.clip);
		assertFalse(view.clipToRect(-30, 0, 20, 10));
		assertFalse(view.clipToRect(0, -30, 10, 20));
		assertFalse(view.clipToRect(width + 1, 0, 10, 10));
		assertArrayEquals(new int[] { 0, 0, width, height }, graphics.clip);
	}

	@Test
	public void toAnchorRanksAlignmentBits()
	{
		// The results are Graphics anchors: 20 is TOP|LEFT, 17 is TOP|HCENTER, 40 is BOTTOM|RIGHT,
		// and 10 is RIGHT|VCENTER.
		assertEquals(20, view.toAnchor(0x09));
		assertEquals(40, view.toAnchor(0));
		assertEquals(17, view.toAnchor(0x11));
		assertEquals(20, view.toAnchor(0x1B));
		assertEquals(10, view.toAnchor(0x02));
	}

	@Test
	public void measureTextAddsGapsBetweenGlyphs()
	{
		// smlfont: every glyph 5 wide
		assertEquals(11, view.measureText("AB", 0x1000 | 13));
		// Two 5-wide glyphs and one gap make the 11 above; with the space between them,
		// measureText gives 16 and measureTextAdvance one less.
		assertEquals(16, view.measureText("A B", 0x1000 | 13));
		assertEquals(15, view.measureTextAdvance("A B", 0x1000 | 13));
		// ultra_reduced_larg: 8 wide, drawn with no gap
		assertEquals(16, view.measureText("AB", 0x1000 | 19));
	}

	@Test
	public void paintGivesEachNewGraphicsTheChosenFont()
	{
		view.setFontFlags(0x120);
		// With engineRedraw off, paint must still put the chosen font on the new Graphics.
		GameEngine.engineRedraw = false;
		RecordingGraphics graphics = new RecordingGraphics();
		view.paint(graphics);
		assertSame(view.font, graphics.font);
	}

	@Test
	public void keyCodeToMaskAlwaysSetsBit30()
	{
		// Key code -5 maps to bit 4 and -21 to 262144, each with bit 30 added, and -3 gives bit 30
		// alone.
		assertEquals(4 | 1 << 30, view.keyCodeToMask(-5));
		assertEquals(262144 | 1 << 30, view.keyCodeToMask(-21));
		assertEquals(1 << 30, view.keyCodeToMask(-3));
	}

	@Test
	public void loadImageOfMissingFileLeavesSlotEmpty()
	{
		// victory.png is not shipped
		view.loadImage(21, 21);
		assertNull(view.getImage(21));
		// Slot 2's file is there, so the same call fills that slot.
		view.loadImage(2, 2);
		assertNotNull(view.getImage(2));
	}

	@Test
	public void keyStateIsHeldOneFramePressedUntilReleased() throws Exception
	{
		Phone phone = Phone.start();
		try
		{
			phone.waitFor(Phone.MAIN);
			// keypad 3: no layout uses it
			int bit = 256;
			phone.game.view.keyPressed(51);
			// keysHeld holds the bit for one frame, while keysPressed keeps it until the release;
			// after the release keysJustReleased holds it for one frame and keysPressed drops it.
			Phone.await(() -> (GameView.keysHeld & bit) != 0);
			Phone.await(() -> (GameView.keysHeld & bit) == 0);
			assertTrue((GameView.keysPressed & bit) != 0);
			Thread.sleep(100);
			assertTrue((GameView.keysPressed & bit) != 0);
			phone.game.view.keyReleased(51);
			Phone.await(() -> (GameView.keysJustReleased & bit) != 0);
			Phone.await(() -> (GameView.keysPressed & bit) == 0);
			Phone.await(() -> (GameView.keysJustReleased & bit) == 0);
		}
		finally
		{
			// The phone is stopped even when an assert fails, since this class has no per-test
			// stop.
			phone.stop();
		}
	}
}
