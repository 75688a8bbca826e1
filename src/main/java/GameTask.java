/*
 * Timer task whose each run calls updateGame on the held canvas.
 */
import java.util.TimerTask;

public class GameTask extends TimerTask {
    public GameCanvas game;
    public void run(){
        game.updateGame();
    }
}
