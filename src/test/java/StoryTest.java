/*
 * Runs the story, then the lost tournament, in that order, because NAME_ASCENDING sorts the a_ and
 * b_ names.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest extends GameCase {
	@Test
	public void a_stagesThenTheTournament() throws Throwable {
		play("StoryJobs", "story");
	}

	@Test
	public void b_aLostTournamentEndsTheStory() throws Throwable {
		play("StoryJobs", "tournamentLost");
	}
}
