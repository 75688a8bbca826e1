/*
 * Plays level 1 into level 2: each coin adds 10, the hidden exit at (6,1) is tile 10 until the
 * last coin turns it to tile 6, and walking onto it shows the summary, state 6, then level 2
 * ready, state 4. Reaching level 2 stores 2 in the levels record and adds it to the level list.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Level 1 played through: the coin at (8,5) left of the start, the ladder at column 10 up to row
 * 1, the last coin at (7,1) and the exit beside it at (6,1).
 */
public class PlayTest extends Phone {

    @Test
    public void levelOneIsPlayedIntoLevelTwo() throws Exception {
        GameCanvas g = newGame();
        waitForPlay(g);
        short[] p = g.playerPos;
        // Positions are in pixels at 12 a cell: x 96 is column 8, 120 the ladder's column 10, 84
        // column 7, and y 12 row 1.
        hold(Canvas.KEY_NUM4, "the first coin", () -> p[0] <= 96);
        waitFor("10 points", () -> score(g) == 10);
        hold(Canvas.KEY_NUM6, "the ladder", () -> p[0] >= 120);
        hold(Canvas.KEY_NUM2, "the top floor", () -> p[1] == 12);
        assertEquals("the exit hidden", 10, g.tileMap[6][1]);
        hold(Canvas.KEY_NUM4, "the last coin", () -> p[0] <= 84);
        waitFor("20 points and the exit shown", () -> score(g) == 20 && g.tileMap[6][1] == 6);
        hold(Canvas.KEY_NUM4, "the summary", () -> g.gameState == 6);
        waitFor("level 2", () -> g.gameState == 4 && (Short) get(g, "levelIndex") == 2);

        RecordStore rs = RecordStore.openRecordStore("levels", false);
        assertEquals(2, rs.getRecord(1)[0]);
        rs.closeRecordStore();
        waitForPlay(g);
        gameMenu();
        List levels = levelList();
        assertEquals(2, levels.size());
        assertEquals("Level 1", levels.getString(0));
        start("Level 2");
        assertEquals((short) 2, get(g, "levelIndex"));
    }
}
