/*
 * Runs MenuJobs.mainMenu through play, with the test methods sorted by name.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameCase {
	@Test
	public void mainMenuItemsOpenTheirScreensAndBackReturns() throws Throwable {
		play("MenuJobs", "mainMenu");
	}
}
