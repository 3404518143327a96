/*
 * Runs the MenuJobs language job inside the game GameCase starts.
 */
import org.junit.Test;

public class LanguageTest extends GameCase {
	@Test
	public void chosenLanguageChangesTheMenusAndIsSaved() throws Throwable {
		play("MenuJobs", "language");
	}
}
