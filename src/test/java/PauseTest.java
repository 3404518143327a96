/*
 * Hands MatchJobs.pause, the pause menu job, to play.
 */
import org.junit.Test;

public class PauseTest extends GameCase {
	@Test
	public void pauseResumesSwitchesSoundAndLeaves() throws Throwable {
		play("MatchJobs", "pause");
	}
}
