/*
 * Watches the level 1 enemy by its pixel position, 12 a cell: row 5 is y 60, row 6 is y 72, and
 * the enemy's start (4,8) is (48,96). Each test starts a new game and waits on the enemy's
 * position array.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The enemy of level 1 starts at (4,8) on the bottom floor, climbs the ladder at column 0 to the
 * player's row 5 and walks along it; the player starts at (12,5) and digs the brick (11,6).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemyTest extends Phone {

    @Test
    public void a_anEnemyOnThePlayersRowClosesInAndCostsALife() throws Exception {
        GameCanvas g = newGame();
        Enemy e = g.enemies[0];
        waitFor("the enemy on the player's row", () -> e.position[1] == 60 && e.position[0] > 0);
        int from = e.position[0];
        waitFor("the catch", () -> g.gameState == 5);
        // More than 100 pixels is over eight cells walked along row 5 before the catch.
        assertTrue(e.position[0] > from + 100);
        waitFor("the level again", () -> g.gameState == 4);
        assertEquals(2, g.lives);
        // After a life is lost the enemy is back at its start and the player at column 12.
        assertEquals(48, g.enemies[0].position[0]);
        assertEquals(96, g.enemies[0].position[1]);
        assertEquals(144, g.playerPos[0]);
    }

    @Test
    public void b_itClimbsALadderTowardAPlayerAbove() throws Exception {
        GameCanvas g = newGame();
        Enemy e = g.enemies[0];
        waitForPlay(g);
        hold(Canvas.KEY_NUM4, "the ladder at column 10", () -> g.playerPos[0] <= 120);
        hold(Canvas.KEY_NUM2, "the top floor", () -> g.playerPos[1] == 12);
        waitFor("the enemy at the ladder", () -> e.position[0] == 120 && e.position[1] == 60);
        waitFor("the enemy up the ladder", () -> e.position[1] == 24);
        // Row 2 is reached without leaving column 10, the ladder's column at x 120.
        assertEquals(120, e.position[0]);
    }

    @Test
    public void c_itIsTrappedInADugHoleAndClimbsOut() throws Exception {
        GameCanvas g = newGame();
        Enemy e = g.enemies[0];
        waitFor("the enemy halfway", () -> e.position[1] == 60 && e.position[0] >= 60);
        hold(Canvas.KEY_NUM5, "a hole", () -> g.tileMap[11][6] == 100);
        waitFor("the enemy in the hole", () -> e.position[0] == 132 && e.position[1] == 72);
        // The second check fails the wait if the enemy leaves row 6 while the hole is still open.
        waitFor("the hole to fill", () -> g.tileMap[11][6] != 100, "trapped", () -> e.position[1] == 72);
        waitFor("the enemy out", () -> e.position[1] == 60);
        assertEquals(132, e.position[0]);
    }

    @Test
    public void d_itStartsAgainWhenTheHoleFillsOnIt() throws Exception {
        GameCanvas g = newGame();
        Enemy e = g.enemies[0];
        // The hole is dug as the enemy sets out along row 5, so it falls in as the hole fills.
        waitFor("the enemy on row 5", () -> e.position[1] == 60 && e.position[0] >= 10);
        hold(Canvas.KEY_NUM5, "a dig", () -> g.movingObjects.size() > 0);
        // The enemy drops into the cell at column 11 while the brick returns; the brick back on it
        // sends it to y 96, its start row, with no life lost.
        waitFor("the enemy falling in", () -> e.position[0] == 132 && e.position[1] > 60);
        waitFor("the enemy at its start", () -> e.position[1] == 96);
        assertEquals(0, g.tileMap[11][6]);
        assertEquals(3, g.lives);
    }
}
