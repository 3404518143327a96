/*
 * Runs the four BonusJobs bonus-game jobs against one started game.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order keeps a_ to d_ in sequence; only coinsAndBar goes to the main menu itself, so it must
 * run first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BonusTest extends GameCase {
	@Test
	public void a_coinsAndTheBar() throws Throwable {
		play("BonusJobs", "coinsAndBar");
	}

	@Test
	public void b_gaugesAndThePlank() throws Throwable {
		play("BonusJobs", "gaugesAndPlank");
	}

	@Test
	public void c_codeAndTheCoinStop() throws Throwable {
		play("BonusJobs", "codeAndCoinStop");
	}

	@Test
	public void d_digitPad() throws Throwable {
		play("BonusJobs", "digitPad");
	}
}
