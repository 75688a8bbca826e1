/*
 * Drives the controls of one running game: a_ starts it and the later tests, run in name order,
 * reach it through midlet.gameScreen, so each expects the state the one before left. Play is state
 * 1 and pause state 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The controls of a running game, in one session that ends with Exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameTest extends Phone {

    @Test
    public void a_theLeftSoftKeyOpensTheMenuAndBackReturns() throws Exception {
        GameCanvas g = newGame();
        waitForPlay(g);
        gameMenu();
        // The game's continue command is read by reflection and sent to the main menu that shows.
        command((Command) get(g, "continueCommand"));
        waitFor("the game", () -> current() == g && g.gameState == 1);
    }

    @Test
    public void b_starPausesAndResumes() throws Exception {
        GameCanvas g = midlet.gameScreen;
        tap(Canvas.KEY_STAR);
        waitFor("the pause", () -> g.gameState == 2);
        tap(Canvas.KEY_STAR);
        waitFor("play", () -> g.gameState == 1);
    }

    @Test
    public void c_hidingTheGamePausesIt() throws Exception {
        GameCanvas g = midlet.gameScreen;
        MIDletAccess phone = MIDletBridge.getMIDletAccess(midlet);
        phone.pauseApp();
        waitFor("the pause", () -> g.gameState == 2);
        // Showing the MIDlet again does not resume play; only the star key does.
        phone.startApp();
        assertEquals("still paused", 2, g.gameState);
        tap(Canvas.KEY_STAR);
        waitFor("play", () -> g.gameState == 1);
    }

    @Test
    public void d_exitFromTheMenuDuringAGame() throws Exception {
        GameCanvas g = midlet.gameScreen;
        gameMenu();
        exit();
        // Exit from the in-game menu stops the game loop.
        assertFalse(g.gameLoopRunning);
    }
}
