/*
 * Hands LifecycleJobs.suspendAndResume, the suspend job, to play.
 */
import org.junit.Test;

public class SuspendTest extends GameCase {
	@Test
	public void pauseAppAndStartAppAndHiding() throws Throwable {
		play("LifecycleJobs", "suspendAndResume");
	}
}
