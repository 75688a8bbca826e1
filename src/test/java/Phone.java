import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator Headless, once a JVM (surefire forks one a test class), and
 * uses it as a person does: keys through the emulator's event queue, commands on the screen that
 * shows, Display.getCurrent to see what shows.
 */
public abstract class Phone {
    static GameMidlet midlet;

    interface Check {
        boolean ok() throws Exception;
    }

    @BeforeClass
    public static void startPhone() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad",
                System.getProperty("midlet.jad"), "GameMidlet"});
        waitFor("the MIDlet", () -> GameMidlet.instance != null);
        midlet = GameMidlet.instance;
    }

    static void waitFor(String what, Check check) throws Exception {
        waitFor(what, check, "", () -> true);
    }

    /** Waits for check, failing if rule does not hold at any look before then. */
    static void waitFor(String what, Check check, String rule, Check meanwhile) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (!meanwhile.ok()) {
                fail(rule);
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; showing " + current());
            }
            Thread.sleep(2);
        }
    }

    static Displayable current() {
        return GameMidlet.instance == null ? null : Display.getDisplay(midlet).getCurrent();
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static void press(int key) {
        access().keyPressed(key);
    }

    static void release(int key) {
        access().keyReleased(key);
    }

    static void tap(int key) {
        press(key);
        release(key);
    }

    /** Holds a key down until the check passes. */
    static void hold(int key, String what, Check check) throws Exception {
        press(key);
        try {
            waitFor(what, check);
        } finally {
            release(key);
        }
    }

    static void command(Command c) {
        access().commandAction(c, current());
    }

    /**
     * Picks an entry of the List that shows, by its text. Its SELECT_COMMAND runs on the emulator's
     * event thread, as it does when a person presses the select key on a List. It waits for a game
     * to finish its last command, which shows the list before it is cleared, as a person does.
     */
    static void choose(String item) throws Exception {
        waitFor("a list holding " + item, () -> current() instanceof List && indexOf(item) >= 0
                && (midlet.gameScreen == null || midlet.gameScreen.pendingCommand == null));
        List list = (List) current();
        list.setSelectedIndex(indexOf(item), true);
        Display.getDisplay(midlet).callSerially(() -> access().commandAction(List.SELECT_COMMAND, list));
    }

    private static int indexOf(String item) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(item)) {
                return i;
            }
        }
        return -1;
    }

    static String text(int id) {
        return TextResources.getText(id);
    }

    /** Picks Exit on the main menu and waits for the MIDlet's end; returns the ended MIDlet. */
    static GameMidlet exit() throws Exception {
        GameMidlet old = midlet;
        choose(text(8));
        waitFor("the exit", () -> GameMidlet.instance == null);
        assertNull("destroyed", MIDletBridge.getMIDletContext(old));
        return old;
    }

    /** Starts the MIDlet again in the same phone, as its next start after the old one exited. */
    static void startAgain(GameMidlet old) throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("the next start", () -> GameMidlet.instance != null && GameMidlet.instance != old);
        midlet = GameMidlet.instance;
    }

    /** From the splash, any key leads to the main menu. */
    static void toMenu() throws Exception {
        waitFor("the splash", () -> midlet.menuScreen.menuReady && current() == midlet.menuScreen);
        tap(Canvas.KEY_NUM0);
        waitFor("the main menu", () -> current() == MainCanvas.mainMenu);
    }

    /**
     * Starts a new game from the main menu, the one before a game or the one the left soft key
     * opens in a game, and waits for its ready state.
     */
    static GameCanvas newGame() throws Exception {
        if (midlet.gameScreen == null) {
            toMenu();
        } else {
            gameMenu();
        }
        return start(text(1));
    }

    /** In a game, the left soft key opens the main menu. */
    static void gameMenu() throws Exception {
        hold(-6, "the menu", () -> current() == MainCanvas.mainMenu);
    }

    /** Picks Select level on the main menu and waits for the list of levels. */
    static List levelList() throws Exception {
        choose(text(2));
        waitFor("the level list", () -> current() instanceof List && current() != MainCanvas.mainMenu);
        return (List) current();
    }

    /** Picks a menu entry that starts a game and waits for its ready state. */
    static GameCanvas start(String entry) throws Exception {
        choose(entry);
        waitFor("the game", () -> midlet.gameScreen != null && current() == midlet.gameScreen
                && midlet.gameScreen.gameState == 4);
        return midlet.gameScreen;
    }

    static void waitForPlay(GameCanvas g) throws Exception {
        waitFor("play", () -> g.gameState == 1);
    }

    static int score(GameCanvas g) throws Exception {
        return (Integer) get(g, "score");
    }

    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
