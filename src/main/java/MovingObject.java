/**
 * A dug brick. GameCanvas.updatePlayer draws it from state after each step: 0 digging (frames 1,
 * 8, 9), 1 open hole, 2 filling (frames 9, 8, 1), 3 brick back, when it drops the object. Time is
 * counted in game ticks, not by the clock, so a recorded game replays the same.
 */
public class MovingObject {
    private static GameCanvas game;
    public byte state;
    public boolean done;
    public int[] cell= new int[2];
    private int ticks;

    public static void init(GameCanvas game) {
        MovingObject.game= game;
    }

    public MovingObject(int column,int row) {
        cell[0]= column;
        cell[1]= row;
    }

    /**
     * Called once each playing tick. The three frames of digging or filling show one a tick, and
     * the hole stays open three seconds' worth of ticks.
     */
    public void step() {
        ticks++;
        if (state == 1) {
            if (ticks >= 3000 / game.tickDelay) {
                state= 2;
                done= false;
                ticks= 1;
            }
        } else if (ticks > 3) {
            state++;
            ticks= 0;
        }
    }
}
