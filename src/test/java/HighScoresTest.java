/*
 * Stores scores, restarts the MIDlet on the same record store, then checks the scores again.
 */
import org.junit.Test;

public class HighScoresTest extends GameCase {
	@Test
	public void scoresSurviveARestart() throws Throwable {
		play("MenuJobs", "storeScores");
		startGame("target/KOF2Dbi.jad");
		play("MenuJobs", "scoresAfterRestart");
	}
}
