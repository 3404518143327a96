/*
 * Hands MatchJobs.match, a full extra-mode fight, to the inherited play.
 */
import org.junit.Test;

public class MatchTest extends GameCase {
	@Test
	public void aBestOfThreeFightAgainstTheCpu() throws Throwable {
		play("MatchJobs", "match");
	}
}
