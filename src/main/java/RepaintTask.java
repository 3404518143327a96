/*
 * Timer task that stops the Fighter's timer, if one is still set.
 */
import java.util.TimerTask;

class RepaintTask extends TimerTask {
	private final Fighter screen;

	RepaintTask(Fighter screen) {
		this.screen = screen;
	}

	public final void run() {
		if (Fighter.getTimer(this.screen) != null) {
			this.screen.stopTimer();
		}
	}
}
