/*
 * Runs the first-run job, restarts from KOF2Dbi.jad, then runs keyDuringTitle.
 */
import org.junit.Test;

public class StartTest extends GameCase {
	@Test
	public void introThenLanguageMenuOnFirstRun() throws Throwable {
		play("StartJob", "firstRun");
		startGame("target/KOF2Dbi.jad");
		play("StartJob", "keyDuringTitle");
	}
}
