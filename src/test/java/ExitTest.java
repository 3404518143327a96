/*
 * Runs the MenuJobs exit job inside the game GameCase starts.
 */
import org.junit.Test;

public class ExitTest extends GameCase {
	@Test
	public void noReturnsYesSavesAndEnds() throws Throwable {
		play("MenuJobs", "exit");
	}
}
