import org.junit.After;

/** Test helper: a test that runs the game on a Phone, ended after each test. */
abstract class GameSession
{
	protected Phone phone;

	@After
	public void stopGame() throws InterruptedException
	{
		phone.stop();
	}
}
