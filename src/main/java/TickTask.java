/*
 * Timer task that forwards each run to the main canvas's tick method.
 */
import java.util.TimerTask;

public class TickTask extends TimerTask {

    public MainCanvas canvas;

    public TickTask(MainCanvas canvas) {
        this.canvas= canvas;
    }

    public void run() {
        canvas.tick();
    }
}
