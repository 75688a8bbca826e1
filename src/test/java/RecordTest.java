import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * A game recorded from the menu, replayed from the in-game menu, then left with the left soft key;
 * on the next start the recording replays from the main menu.
 */
public class RecordTest extends Phone {

    @Test
    public void aRecordedGameReplaysMoveForMove() throws Exception {
        toMenu();
        choose(text(5));
        GameCanvas g = start(text(16));
        assertEquals("recording", 2, midlet.saveState);
        waitForPlay(g);
        hold(Canvas.KEY_NUM4, "a coin", () -> score(g) == 10);
        hold(Canvas.KEY_NUM6, "a step back", () -> g.playerPos[0] >= 108);
        gameMenu();
        int x = g.playerPos[0];
        int enemyX = g.enemies[0].position[0];
        int enemyY = g.enemies[0].position[1];

        choose(text(5));
        start(text(17));
        assertEquals("replaying", 1, midlet.saveState);
        RecordStore rs = RecordStore.openRecordStore(midlet.title, false);
        assertEquals("timestamp and keys", 2, rs.getNumRecords());
        rs.closeRecordStore();
        waitFor("the end of the replay", () -> g.gameState == 7);
        assertEquals(x, g.playerPos[0]);
        assertEquals(10, score(g));
        assertEquals(enemyX, g.enemies[0].position[0]);
        assertEquals(enemyY, g.enemies[0].position[1]);
        gameMenu();

        startAgain(exit());
        toMenu();
        choose(text(5));
        start(text(17));
        assertEquals("replaying", 1, midlet.saveState);
    }
}
