/*
 * Runs the whole game in the emulator and checks what GameMIDlet does across starts, exits and
 * pauses, going by the record stores, game variables and the selected layout entry. A fresh start
 * must load and save the roster, and a start with the roster flag saved must skip the load. Exit
 * must end the loop and the MIDlet, the checksum must match PNG's CRC-32, and a pause must hold
 * time until startApp. GameSession stops the phone after each test.
 */
import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameMIDletTest extends GameSession
{
	@Test
	public void firstStartLoadsRosterAndReachesMainMenu() throws Exception
	{
		// startFresh deletes every store, so the loader finds no saved flag in slot 71 and reads
		// the roster.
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
		phone = Phone.startAtMenu();
		// The fourth entry opens the exit prompt, and FIRE on its entry 101 must end the loop
		// within five seconds and unregister the MIDlet.
		phone.choose(3, Phone.EXIT);
		assertEquals(101, phone.selectedId());
		phone.press(Phone.FIRE);
		phone.game.loop.join(5000);
		assertFalse(phone.game.loop.isAlive());
		assertNull(MIDletBridge.getMIDletContext(phone.game));
	}

	@Test
	public void checksumIsPngCrcAndTintedSheetsDecode() throws Exception
	{
		phone = Phone.start();
		GameMIDlet game = phone.game;
		// loadFonts left the last sheet, JT_FONT tinted yellow, in imageData
		assertArrayEquals(new byte[] { -1, -1, 0 }, java.util.Arrays.copyOfRange(game.imageData, 44, 47));
		// java.util.zip.CRC32 over the 52 bytes from 37 must equal the four bytes at 89 (37 + 52),
		// read high byte first, as storeChecksum writes them.
		CRC32 crc = new CRC32();
		crc.update(game.imageData, 37, 52);
		assertEquals((int) crc.getValue(), ByteBuffer.wrap(game.imageData, 89, 4).getInt());
		assertNotNull(game.view.getImage(20));
		// the file's own IHDR CRC
		assertTrue(game.hasAsset(0, "smlfont.png"));
		// computeChecksum over 17 bytes from 12 must give the CRC the file itself holds at 29 (12
		// + 17).
		assertEquals(ByteBuffer.wrap(game.imageData, 29, 4).getInt(), game.computeChecksum(game.imageData, 12, 17));
	}

	@Test
	public void hasAssetAndCheckAssetAnswerForWhatIsThere() throws Exception
	{
		phone = Phone.start();
		byte[] before = phone.game.imageData;
		assertFalse(phone.game.hasAsset(0, "missing.png"));
		// A missing resource returns false before imageData is replaced, so the old buffer stays.
		assertSame(before, phone.game.imageData);
		assertFalse(GameMIDlet.checkAsset(phone.game, null, 71));
		byte[] record = new byte[512];
		// getVar reads slot 71 from bytes 284 to 287 (71 × 4), high byte first, so a 1 at byte 284
		// makes the value 1 << 24 and the check true.
		assertFalse(GameMIDlet.checkAsset(phone.game, record, 71));
		record[71 * 4] = 1;
		assertTrue(GameMIDlet.checkAsset(phone.game, record, 71));
	}

	@Test
	public void loaderSkipsLoadWhenRosterIsSaved() throws Exception
	{
		phone = Phone.startAtMenu();
		// Only the roster store is deleted, and the saved settings still hold slot 71 as 1, so on
		// the next start the loader stops at step 2 and never writes the roster again.
		phone.stop();
		RecordStore.deleteRecordStore(GameMIDlet.ROSTER_STORE);
		phone = Phone.startAtMenu();
		assertEquals(2, phone.game.loadStep);
		assertNull(GameMIDlet.readRecord(GameMIDlet.ROSTER_STORE));
	}

	@Test
	public void pauseHoldsTimeAndResumeRestartsIt() throws Exception
	{
		phone = Phone.start();
		Phone.await(() -> phone.game.phase == 2 && Phone.state().sceneId == 59);
		GameEngine.Sprite title = Phone.state().sprites[0];
		phone.game.pauseApp();
		Phone.await(() -> phone.game.timerState == -1);
		// the one fixed step after the pause
		Thread.sleep(100);
		// The title sprite's timer must not move during the pause, and must grow again once
		// startApp sets timerState back to 1.
		int timer = title.timer;
		Thread.sleep(300);
		assertEquals(timer, title.timer);
		phone.game.startApp();
		assertEquals(1, phone.game.timerState);
		Thread.sleep(300);
		assertTrue(title.timer > timer);
		phone.waitFor(Phone.MAIN);
	}
}
