/*
 * Hands MenuJobs.options, the whole options menu, to play.
 */
import org.junit.Test;

public class OptionsTest extends GameCase {
	@Test
	public void everyOptionWorks() throws Throwable {
		play("MenuJobs", "options");
	}
}
