/*
 * Checks the layout engine's rules with one engine shared by every test. The class starts the game
 * to its main menu and ends its loop, then points string 27 at rules.bin and reloads, so the test
 * script's layouts replace the game's; after the class the game's own script name is put back and
 * reloaded. Before each test the list layout 2 runs afresh from the same game variables and mode.
 * The tests then call engine methods directly and read the static state they change.
 */
import static org.junit.Assert.*;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The layout engine's rules, on the game's own engine and view once its loop has ended; the
 * layouts come from the test script rules.bin (layout 2: a list, layout 3: one Back entry,
 * layout 4: a text box of number text).
 */
public class GameEngineTest
{
	private static Phone phone;
	private static GameEngine engine;
	private GameEngine.State state;

	@BeforeClass
	public static void startGame() throws InterruptedException
	{
		phone = Phone.startAtMenu();
		// The loop is ended first so that only the tests' own calls change the engine state
		// between their asserts.
		phone.stop();
		engine = phone.game.engine;
		engine.strings[27] = "rules.bin";
		engine.loadScriptData();
	}

	@AfterClass
	public static void restoreScript()
	{
		// The game's script is loaded again, so any later use of this engine sees the real
		// layouts.
		engine.strings[27] = "mnu.bin";
		engine.loadScriptData();
	}

	@Before
	public void loadList()
	{
		// gameVars[20] at 0 drops layout 2's conditional entry and gameVars[21] at 1 picks frame 1
		// for sprite 2; a test that changes either is undone here.
		phone.game.gameVars[20] = 0;
		phone.game.gameVars[21] = 1;
		state = Phone.state();
		// Mode goes back to 0 so each test starts from the same point, whatever mode the last test
		// left.
		state.mode = 0;
		engine.runPlay(2);
	}

	@Test
	public void adjustPositionPlacesBandsRelativeToScreen()
	{
		// Values carrying a band in their high bits are placed against the screen size 176, while
		// plain small values come back as they are, as 20 and -5 show.
		assertEquals(170, engine.adjustPosition((short) 0x20FB, 176));
		assertEquals(174, engine.adjustPosition((short) 0x1FFF, 176));
		assertEquals(78, engine.adjustPosition((short) 0x40F6, 176));
		assertEquals(49, engine.adjustPosition((short) 0x5005, 176));
		assertEquals(130, engine.adjustPosition((short) 0x60FE, 176));
		assertEquals(5, engine.adjustPosition((short) 0x3005, 176));
		assertEquals(20, engine.adjustPosition((short) 20, 176));
		assertEquals(-5, engine.adjustPosition((short) -5, 176));
	}

	@Test
	public void loadSceneDropsPicksRepeatsAndInherits()
	{
		// gameVars[20] is not 1: the conditional entry is dropped and the next one selected
		assertEquals(6, state.sprites[1].flags & 6);
		// With entry 1 dropped, the selection starts on 2, the first entry that can take it.
		assertEquals(2, state.selected);
		// gameVars[21] picks the frame
		assertEquals(1, state.sprites[2].frame);
		// one element repeated over its three frames
		assertEquals(294, state.sprites[4].id);
		assertEquals(295, state.sprites[5].id);
		assertEquals(296, state.sprites[6].id);
		// Three frames give three sprites, 4 to 6, so the last index is 6.
		assertEquals(6, state.lastIndex);
		// fonts and colours of 0 come from the layout by type
		assertEquals(288, state.sprites[0].defaultFont);
		assertEquals(0x222222, state.sprites[0].defaultColor);
		assertEquals(0x111111, state.sprites[2].defaultColor);
		assertEquals(0x333333, state.sprites[7].defaultColor);

		// With gameVars[20] at 1 the same layout keeps entry 1, which then takes the first
		// selection.
		phone.game.gameVars[20] = 1;
		engine.runPlay(2);
		assertEquals(0, state.sprites[1].flags & 6);
		assertEquals(1, state.selected);
	}

	@Test
	public void moveSelectionSkipsDisabledEntriesAndWraps()
	{
		// From 2, down passes over 3 to 4, and up comes back to 2; up from 2 wraps to the last
		// entry, 6, and down from 6 wraps to 2.
		engine.moveSelection(1);
		assertEquals(4, state.selected);
		engine.moveSelection(-1);
		assertEquals(2, state.selected);
		engine.moveSelection(-1);
		assertEquals(6, state.selected);
		engine.moveSelection(1);
		assertEquals(2, state.selected);
	}

	@Test
	public void applyActionWrapsFramesAndStoresThem()
	{
		// Starting at frame 1, bit 0x10 gives 0, then 0x20 gives 1, then 0x01 gives 0 again; the
		// frame reached is copied into gameVars[21].
		engine.applyAction((byte) 2, 0x10, 0);
		assertEquals(0, state.sprites[2].frame);
		assertEquals(0, phone.game.gameVars[21]);
		engine.applyAction((byte) 2, 0x20, 0);
		assertEquals(1, state.sprites[2].frame);
		engine.applyAction((byte) 2, 0x01, 0);
		assertEquals(0, state.sprites[2].frame);
		assertEquals(0, phone.game.gameVars[21]);
	}

	@Test
	public void applyActionBackReturnsToOpeningLayout()
	{
		// Entry 4's action moves to mode 8 with layout 3 next; on layout 3, the Back entry at
		// index 0 names layout 2, the layout it came from.
		engine.applyAction((byte) 4, 0x01, 0);
		assertEquals(8, state.mode);
		assertEquals(3, state.nextScene);
		engine.runPlay(3);
		engine.applyAction((byte) 0, 0x01, 0);
		assertEquals(2, state.nextScene);
	}

	@Test
	public void wrapTextCutsLongWordsAndBreaksAtNewlines()
	{
		// smlfont: 5 pixels a glyph and 1 between, so 5 glyphs fit in 30
		phone.game.view.setFontFlags(0x1000 | 13);
		// Five glyphs take 5 × 5 + 4 = 29 pixels and six would take 35, so a 30-pixel line keeps
		// five; the result is where the next line starts, and the line itself goes into string 43.
		assertEquals(5, engine.wrapText("abcdefghijk", 0, 43, 30));
		assertEquals("abcde", engine.strings[43]);
		// the next line's word overflows by its last glyph only
		assertEquals(10, engine.wrapText("abcdefghijk", 5, 43, 30));
		assertEquals("fghij", engine.strings[43]);
		// A newline ends the line and the next starts after it, at 3; a line that reaches the end
		// of the text gives 0.
		assertEquals(3, engine.wrapText("ab\ncd", 0, 43, 100));
		assertEquals("ab", engine.strings[43]);
		assertEquals(0, engine.wrapText("ab\ncd", 3, 43, 100));
		assertEquals("cd", engine.strings[43]);
		// The line breaks at the space rather than inside the word that would not fit, and the
		// next line starts at 4, past the space.
		assertEquals(4, engine.wrapText("abc de fgh", 0, 43, 30));
		assertEquals("abc", engine.strings[43]);
	}

	@Test
	public void sceneLeftWithoutNextSceneLetsTheNextStartLoadAtOnce()
	{
		// layout 2 has no next scene
		engine.setPlayState(state.nextScene);
		// Steps of 256 are ticked until tick returns false, at most 100 times, so the left scene
		// has finished before layout 3 starts and must reach mode 1 straight away.
		for (int i = 0; i < 100 && engine.tick(256); i++) {}
		engine.startPlay(3);
		assertEquals(3, state.sceneId);
		assertEquals(1, state.mode);
	}

	@Test
	public void numberTextBoxKeepsItsWidthWhenDrawn()
	{
		// Layout 4's text box shows the number held in gameVars[10].
		phone.game.gameVars[10] = 5;
		engine.runPlay(4);
		// The view draws on a recorder, so the strings renderFrame draws can be compared.
		RecordingGraphics graphics = new RecordingGraphics();
		phone.game.view.graphics = graphics;
		engine.tick(0);
		engine.renderFrame();
		// The number text comes out as one whole string, with no part of it cut.
		assertEquals(Arrays.asList("Games: 5"), graphics.texts);
	}

	/** Loaded by TricklingLoader, so that its resources come through that loader. */
	public static class TricklingMIDlet extends GameMIDlet {}

	/** A class loader whose resource streams give one byte a read, as a phone's may give less than asked. */
	private static final class TricklingLoader extends ClassLoader
	{
		TricklingLoader() throws Exception
		{
			// The class bytes come from the parent but are defined here, so loadClass finds
			// TricklingMIDlet already loaded instead of asking the parent; its getClass() then
			// belongs to this loader and readResource's stream comes through the override below.
			super(GameEngineTest.class.getClassLoader());
			String name = TricklingMIDlet.class.getName();
			byte[] code = Files.readAllBytes(Paths.get(getParent().getResource(name + ".class").toURI()));
			defineClass(name, code, 0, code.length);
		}

		public InputStream getResourceAsStream(String name)
		{
			return new FilterInputStream(super.getResourceAsStream(name))
			{
				public int read(byte[] buffer, int offset, int length) throws IOException
				{
					// Every bulk read gives at most one byte, so the script is read whole only if
					// loadScriptData keeps reading until the stream ends.
					return super.read(buffer, offset, Math.min(length, 1));
				}
			};
		}
	}

	@Test
	public void scriptIsReadWholeFromAStreamThatGivesLess() throws Exception
	{
		// The engine's private midlet is swapped through reflection, so loadScriptData reads
		// rules.bin through the trickling loader.
		GameMIDlet midlet = (GameMIDlet) new TricklingLoader().loadClass(TricklingMIDlet.class.getName()).newInstance();
		Field field = GameEngine.class.getDeclaredField("midlet");
		field.setAccessible(true);
		field.set(engine, midlet);
		engine.loadScriptData();
		// The game goes back in before the check, so later tests use the game again.
		field.set(engine, phone.game);
		Field script = GameEngine.class.getDeclaredField("_script");
		script.setAccessible(true);
		// The script the engine keeps must equal the file byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("target/test-classes/rules.bin")), (byte[]) script.get(null));
	}

	private String trimmed(String text, int id, int value)
	{
		// trimNumberText changes the buffer in place, so the helper returns the buffer's contents
		// afterwards.
		StringBuffer buffer = new StringBuffer(text);
		engine.trimNumberText(buffer, id, value);
		return buffer.toString();
	}

	@Test
	public void trimNumberTextPlacesDecimalsByStringId()
	{
		// The string id sets the decimals: 515 turns 1234 into 1.23, 517 gives .312, 516 keeps
		// 3.50, 518 drops two digits of 12345, 514 and 519 put one digit after the point, 513
		// leaves 523 as it is, and 0 stays 0.
		assertEquals("X 1.23", trimmed("X 1234", 515, 1234));
		assertEquals("X .312", trimmed("X 312", 517, 312));
		assertEquals("X 3.50", trimmed("X 350", 516, 350));
		assertEquals("X 123", trimmed("X 12345", 518, 12345));
		assertEquals("X 52.3", trimmed("X 523", 514, 523));
		assertEquals("X 4.5", trimmed("X 45", 519, 45));
		assertEquals("X 523", trimmed("X 523", 513, 523));
		assertEquals("X 0", trimmed("X 0", 514, 0));
	}
}
