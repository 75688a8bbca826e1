/*
 * Digs the brick at (11,6) on level 1 and checks what follows: the tile turns 100 while the hole
 * is open and 0 when the brick is back, the dug brick sits in movingObjects until then, and a
 * player under the returning brick dies. Every test starts its own game through newGame.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Digging on level 1: the player starts at column 12 of row 5, facing left, on a brick floor;
 * the brick it digs is (11,6). The enemy comes up the ladder at column 0 and along row 5.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DigTest extends Phone {

    @Test
    public void a_aDugHoleOpensLetsThePlayerOnAndClosesAgain() throws Exception {
        GameCanvas g = newGame();
        waitForPlay(g);
        hold(Canvas.KEY_NUM5, "a hole", () -> g.tileMap[11][6] == 100);
        // 156 is column 13 at 12 pixels a cell, one cell right of the start at 144.
        hold(Canvas.KEY_NUM6, "a step on", () -> g.playerPos[0] >= 156);
        waitFor("the brick back", () -> g.tileMap[11][6] == 0);
        assertEquals(0, g.movingObjects.size());
        assertEquals(3, g.lives);
    }

    @Test
    public void b_aDigBesideAnEnemyOnTheBrickLeavesNoHole() throws Exception {
        GameCanvas g = newGame();
        Enemy e = g.enemies[0];
        waitFor("the enemy close", () -> e.position[1] == 60 && e.position[0] >= 120);
        hold(Canvas.KEY_NUM5, "a dig", () -> g.movingObjects.size() > 0);
        waitFor("the brick done", () -> g.movingObjects.size() == 0, "no hole", () -> g.tileMap[11][6] != 100);
        assertEquals(0, g.tileMap[11][6]);
    }

    @Test
    public void c_aPlayerCaughtInAFillingHoleLosesALife() throws Exception {
        GameCanvas g = newGame();
        hold(Canvas.KEY_NUM5, "a hole", () -> g.tileMap[11][6] == 100);
        // 72 is row 6, so the player stands in the hole at (11,6) when the key is let go.
        hold(Canvas.KEY_NUM4, "the player in the hole", () -> g.playerPos[1] == 72);
        waitFor("the death", () -> g.gameState == 5);
        assertEquals("the brick back", 0, g.tileMap[11][6]);
        waitFor("a life lost", () -> g.gameState == 4);
        assertEquals(2, g.lives);
    }
}
