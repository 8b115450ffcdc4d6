/*
 * Counts down through one static counter shared by all instances: runs show 10 down to 0, then the
 * next run resets the counter to 10 and calls timeUp.
 */
package unnamed;

import java.util.TimerTask;

public class CountdownTask extends TimerTask {
    private static byte secondsLeft = 10;
    private GameCanvas canvas;

    public CountdownTask(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public static void resetCountdown() {
        secondsLeft = 10;
    }

    @Override
    public void run() {
        if (secondsLeft >= 0) {
            this.canvas.showCountdown(secondsLeft--);
        } else {
            resetCountdown();
            this.canvas.timeUp();
        }
    }
}
