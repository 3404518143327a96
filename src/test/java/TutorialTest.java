/*
 * Hands StoryJobs.tutorial, the seventeen-step tutorial, to play.
 */
import org.junit.Test;

public class TutorialTest extends GameCase {
	@Test
	public void seventeenStepsEachWaitingForItsKey() throws Throwable {
		play("StoryJobs", "tutorial");
	}
}
