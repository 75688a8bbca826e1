import javax.microedition.lcdui.Graphics;

/**
 * An enemy that chases the player by the tile rules movePlayer applies to the player. It moves
 * from cell to cell, step pixels a tick, and picks its next move each time it stands on a whole
 * cell. Ties are broken by game.random, which is seeded from the game's timestamp, so a recorded
 * game replays the same.
 */
public class Enemy {
    private static GameCanvas game;
    public short[] position= new short[2];
    private short[] start= new short[2];
    public byte frame;
    private int step;
    private int dx,dy;
    // The move under way is on a ladder or out of a hole, not a fall.
    private boolean climbing;

    /**
     * tickDelay is a tick's length in ms. Enemies count whole ticks, so only the game is kept.
     */
    public static void init(GameCanvas game,int tickDelay) {
        Enemy.game= game;
    }

    public Enemy(short x,short y,int step) {
        position[0]= start[0]= x;
        position[1]= start[1]= y;
        this.step= step;
    }

    /**
     * Called once each playing tick, after the dug bricks have stepped.
     */
    public void track(int playerX,int playerY) {
        int tw= game.tileWidth;
        int th= game.tileHeight;
        if (position[0] % tw == 0 && position[1] % th == 0) {
            choose(position[0] / tw,position[1] / th,playerX,playerY);
        }
        boolean bar= tile(position[0] / tw,position[1] / th) == 4;
        position[0]+= dx * step;
        position[1]+= dy * step;
        if (dx != 0) {
            frame= (byte) ((bar ? 6 : (dx < 0 ? 0 : 2)) + ((frame & 1) ^ 1));
        } else if (dy != 0) {
            frame= (byte) (climbing ? 4 + ((frame & 1) ^ 1) : 8);
        }
        // A brick that came back on the enemy sends it to its start cell.
        if (tile((position[0] + tw / 2) / tw,(position[1] + th / 2) / th) == 0) {
            position[0]= start[0];
            position[1]= start[1];
            dx= dy= 0;
        }
    }

    private void choose(int c,int r,int playerX,int playerY) {
        dx= dy= 0;
        climbing= true;
        MovingObject hole= game.findObject(c,r);
        if (hole != null) {
            // Trapped in a dug hole until it begins to fill, then out the way it came.
            if (hole.state != 1) {
                dy= -1;
            }
            return;
        }
        if (!holds(c,r)) {
            climbing= false;
            dy= 1;
            return;
        }
        int pr= (playerY + game.tileHeight / 2) / game.tileHeight;
        int want= (pr < r) ? -1 : ((pr > r) ? 1 : 0);
        if (want != 0) {
            if (canClimb(c,r,want)) {
                dy= want;
                climbing= tile(c,r) == 3 || tile(c,r + want) == 3;
                return;
            }
            int left= distance(c,r,-1,want);
            int right= distance(c,r,1,want);
            if (left < right || (left == right && left < 999 && game.random.nextInt(2) == 0)) {
                dx= -1;
                return;
            } else if (right < 999) {
                dx= 1;
                return;
            }
        }
        if (playerX < position[0] && canEnter(tile(c - 1,r))) {
            dx= -1;
        } else if (playerX > position[0] && canEnter(tile(c + 1,r))) {
            dx= 1;
        }
    }

    /**
     * Cells along the row to the nearest one where the enemy can go the wanted way, or 999.
     */
    private int distance(int c,int r,int dir,int want) {
        for (int i= 1; ; i++) {
            int cc= c + dir * i;
            if (!canEnter(tile(cc,r))) {
                return 999;
            }
            if (!holds(cc,r)) {
                return (want > 0) ? i : 999;
            }
            if (canClimb(cc,r,want)) {
                return i;
            }
        }
    }

    private boolean canClimb(int c,int r,int want) {
        byte here= tile(c,r);
        byte next= tile(c,r + want);
        if (want < 0) {
            return here == 3 && next == 3;
        }
        return next == 3 || ((here == 3 || here == 4) && game.isOpenTile(next));
    }

    /**
     * Ladders and bars hold an enemy, and so does anything below it that is not open.
     */
    private boolean holds(int c,int r) {
        byte here= tile(c,r);
        return here == 3 || here == 4 || !game.isOpenTile(tile(c,r + 1));
    }

    private boolean canEnter(byte t) {
        return t == 3 || game.isOpenTile(t);
    }

    private byte tile(int c,int r) {
        if (c < 0 || r < 0 || c >= game.mapCols || r >= game.mapRows) {
            return 2;
        }
        return game.tileMap[c][r];
    }

    /**
     * True when the enemy and the player overlap by more than a third of a tile both ways.
     */
    public boolean hitsPlayer() {
        int w= game.tileWidth - game.tileWidth / 3;
        int h= game.tileHeight - game.tileHeight / 3;
        return Math.abs(position[0] - game.playerPos[0]) < w
                && Math.abs(position[1] - game.playerPos[1]) < h;
    }

    public void draw(Graphics g) {
        game.enemyFrames[frame].draw(g,position[0] + game.mapOffsetX + game.viewX,
                position[1] + game.mapOffsetY + game.viewY);
    }
}
