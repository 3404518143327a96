/*
 * Runs the CheatJobs cheats job inside the game GameCase starts.
 */
import org.junit.Test;

public class CheatTest extends GameCase {
	@Test
	public void everyCommandKey() throws Throwable {
		play("CheatJobs", "cheats");
	}
}
