/*
 * Starts the game once for this class from settings.jad, then runs the LifecycleJobs settings job.
 */
import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest extends GameCase {
	@BeforeClass
	public static void startGame() throws Exception {
		startGame("target/test-classes/settings.jad");
	}

	@Test
	public void theJadSettingsTakeEffect() throws Throwable {
		play("LifecycleJobs", "settings");
	}
}
