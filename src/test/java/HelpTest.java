/*
 * Opens the first help page, scrolls its text frame by frame with DOWN and UP, then sends the
 * right soft key's Back command, which must return to the help list and remove that command.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest extends GameSession
{
	@Test
	public void helpPageScrollsAndSoftKeyCommandGoesBack() throws Exception
	{
		phone = Phone.startAtMenu();
		phone.choose(2, Phone.HELP);
		phone.choose(0, Phone.HELP_FIRST);

		GameEngine.Sprite text = Phone.state().sprites[1];
		assertEquals(9, text.type);
		assertEquals(0, text.frame);
		phone.press(Phone.DOWN);
		assertEquals(1, text.frame);
		phone.press(Phone.UP);
		assertEquals(0, text.frame);

		assertEquals("Back", phone.game.softKeys[0].getLabel());
		phone.game.commandAction(phone.game.softKeys[0], phone.game.view);
		phone.waitFor(Phone.HELP);
		assertNull(phone.game.softKeys[0]);
	}
}
