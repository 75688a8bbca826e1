/*
 * Checks the level data and the two ends of a game, both of which finish at the name form and the
 * high score table. The tests run in name order and share one session, so b_ leaves Bob with 10
 * points stored and c_ expects that name in the form and below the new entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The maps, and the two ways a game ends: the last life lost, and level 7 completed. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndTest extends Phone {

    @Test
    public void a_everyMapLoadsWithOneStartAndOneExit() throws Exception {
        GameCanvas g = newGame();
        waitForPlay(g);
        tap(Canvas.KEY_STAR);
        waitFor("the pause", () -> g.gameState == 2);
        String[] maps = (String[]) get(g, "levelData");
        assertEquals(9, maps.length);
        for (int i = 0; i < maps.length; i++) {
            String m = maps[i];
            // A map is a column count, a row count and one char per cell, so a 20 by 10 map is 202
            // chars long; a start is a char 10, an exit a char 6 and a coin a char 5.
            int cols = m.charAt(0);
            assertEquals("map " + i, 2 + cols * m.charAt(1), m.length());
            // The header's two chars are taken off to get a cell index; a first and a last match
            // at the same place means exactly one.
            int start = m.indexOf(10, 2) - 2;
            int exit = m.indexOf(6, 2) - 2;
            assertEquals("one start in map " + i, start, m.lastIndexOf(10) - 2);
            assertEquals("one exit in map " + i, exit, m.lastIndexOf(6) - 2);
            assertEquals("coins in map " + i, i >= 1 && i <= 7, m.indexOf(5, 2) > 0);
            g.loadLevel((short) i);
            // loadLevel puts the player and the goal at the cell's pixel corner, 12 a cell: with
            // 20 columns, cell 105 is column 5, row 5, at (60,60).
            assertEquals(start % cols * 12, g.playerPos[0]);
            assertEquals(start / cols * 12, g.playerPos[1]);
            short[] goal = (short[]) get(g, "goalPos");
            assertEquals(exit % cols * 12, goal[0]);
            assertEquals(exit / cols * 12, goal[1]);
        }
    }

    @Test
    public void b_losingTheLastLifeLeadsToTheNameFormAndTheMenu() throws Exception {
        GameCanvas g = newGame();
        waitForPlay(g);
        hold(Canvas.KEY_NUM4, "a coin", () -> score(g) == 10);
        // The player is left standing after one coin and each catch costs a life, so the count is
        // seen at 2, 1 and then 0.
        for (int lives = 2; lives >= 0; lives--) {
            final int left = lives;
            waitFor(lives + " lives", () -> g.lives == left);
        }
        nameForm();
        midlet.highScoreScreen.nameField.setString("Bob");
        save();
        HighScoreCanvas table = midlet.highScoreScreen;
        assertEquals("Bob", table.names[0]);
        assertEquals(10, table.scores[0]);
        assertStored("Bob", 10);
        tap(Canvas.KEY_NUM1);
        waitFor("the main menu", () -> current() == MainCanvas.mainMenu);
    }

    @Test
    public void c_completingLevelSevenLeadsToTheEndingAndItsNameForm() throws Exception {
        // Setting the static field makes Level 7 appear in the level list without playing the
        // levels before it.
        GameCanvas.maxLevelReached = 7;
        levelList();
        GameCanvas g = start("Level 7");
        waitForPlay(g);
        hold(Canvas.KEY_NUM6, "the exit", () -> g.gameState == 6);
        waitFor("the end image", () -> g.gameState == 9 && (Boolean) get(g, "endShown"));
        hold(Canvas.KEY_NUM5, "a key on the end image", () -> current() instanceof Form);
        nameForm();
        assertEquals("the last name", "Bob", midlet.highScoreScreen.nameField.getString());
        midlet.highScoreScreen.nameField.setString("Ann");
        save();
        HighScoreCanvas table = midlet.highScoreScreen;
        int score = score(g);
        assertTrue(score > 10);
        assertEquals("Ann", table.names[0]);
        assertEquals("Bob", table.names[1]);
        assertStored("Ann", score);
    }

    private static Form nameForm() throws Exception {
        waitFor("the name form", () -> current() instanceof Form);
        Form form = (Form) current();
        assertEquals(text(21), form.getTitle());
        assertEquals(6, midlet.highScoreScreen.nameField.getMaxSize());
        return form;
    }

    private static void save() throws Exception {
        command((Command) get(midlet.highScoreScreen, "saveCommand"));
        waitFor("the table", () -> current() == midlet.highScoreScreen);
    }

    private static void assertStored(String name, int score) throws Exception {
        // Record 1 is read as the stored top entry: an int score followed by a UTF name.
        RecordStore rs = RecordStore.openRecordStore(midlet.highScoreScreen.storeName, false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        assertEquals(score, in.readInt());
        assertEquals(name, in.readUTF());
    }
}
