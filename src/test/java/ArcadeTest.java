/*
 * Runs the MatchJobs arcade job inside the game GameCase starts.
 */
import org.junit.Test;

public class ArcadeTest extends GameCase {
	@Test
	public void winsLeadToTheNextFightAndALossToTheHighScores() throws Throwable {
		play("MatchJobs", "arcade");
	}
}
