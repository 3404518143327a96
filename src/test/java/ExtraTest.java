/*
 * Runs the MatchJobs extra job inside the game GameCase starts.
 */
import org.junit.Test;

public class ExtraTest extends GameCase {
	@Test
	public void unlockedExtraModeRefillsEnergy() throws Throwable {
		play("MatchJobs", "extra");
	}
}
