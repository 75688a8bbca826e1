/*
 * Walks the main menu's screens in one session: the tests run in name order, each starting where
 * the last left the menu, and e_ exits and starts the MIDlet again in the same phone to see the
 * stored settings read back. Menu entries are found by their text ids, 1 to 8 in menu order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's screens before a game, in one phone session that ends with Exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Phone {

    @Test
    public void a_aKeyOnTheSplashShowsTheMainMenu() throws Exception {
        waitFor("the splash", () -> midlet.menuScreen.menuReady && current() == midlet.menuScreen);
        // Track 5 is the title music, which plays on the splash while music is on.
        waitFor("the title music", () -> GameCanvas.currentTrack == 5);
        tap(Canvas.KEY_NUM0);
        waitFor("the main menu", () -> current() == MainCanvas.mainMenu);
        List menu = MainCanvas.mainMenu;
        assertEquals(8, menu.size());
        for (int i = 0; i < 8; i++) {
            assertEquals(text(i + 1), menu.getString(i));
        }
    }

    @Test
    public void b_helpAndAboutOpenAndBackReturns() throws Exception {
        choose(text(6));
        waitFor("help", () -> current() == MainCanvas.helpForm);
        command(MainCanvas.backCommand);
        waitFor("the main menu", () -> current() == MainCanvas.mainMenu);
        choose(text(7));
        waitFor("about", () -> current() == MainCanvas.aboutForm);
        String about = ((StringItem) ((Form) current()).get(0)).getText();
        // The about text must hold a version on a line of its own.
        assertTrue(about, about.indexOf("\n1.0.0\n") > 0);
        command(MainCanvas.backCommand);
        waitFor("the main menu", () -> current() == MainCanvas.mainMenu);
    }

    @Test
    public void c_highScoresShowTenRowsAndAnyKeyReturns() throws Exception {
        choose(text(3));
        HighScoreCanvas table = midlet.highScoreScreen;
        waitFor("the table", () -> current() == table);
        // A table never saved holds ten rows of the text 20 placeholder and zero scores.
        assertEquals(10, table.names.length);
        for (int i = 0; i < 10; i++) {
            assertEquals(text(20), table.names[i]);
            assertEquals(0, table.scores[i]);
        }
        tap(Canvas.KEY_NUM1);
        waitFor("the main menu", () -> current() == MainCanvas.mainMenu);
    }

    @Test
    public void d_replayWithNothingRecordedShowsAnAlertThenTheMenu() throws Exception {
        choose(text(5));
        // With no recording stored, the replay entry shows an alert with text 18 and then returns
        // to the main menu on its own.
        choose(text(17));
        waitFor("the alert", () -> current() instanceof Alert);
        assertEquals(text(18), ((Alert) current()).getString());
        waitFor("the main menu", () -> current() == MainCanvas.mainMenu);
    }

    @Test
    public void e_settingsAreStoredAndReadOnTheNextStart() throws Exception {
        choose(text(4));
        waitFor("settings", () -> current() == MainCanvas.settingsForm);
        MainCanvas.settingsChoices.setSelectedIndex(0, false);
        command(MainCanvas.applyCommand);
        waitFor("the main menu", () -> current() == MainCanvas.mainMenu);
        RecordStore rs = RecordStore.openRecordStore("settings", false);
        // Clearing choice 0, the music, leaves 6 in the first byte of record 1, which the message
        // names sound effects and vibration.
        assertEquals("sound effects and vibration", 6, rs.getRecord(1)[0]);
        rs.closeRecordStore();

        // Exit, from the menu before a game.
        GameMidlet old = exit();

        // A new start has none of the last one's flags but what it reads.
        GameCanvas.musicEnabled = true;
        // Each flag is set against what the store holds, so the checks below pass only if the new
        // start reads it.
        GameCanvas.sfxEnabled = false;
        GameCanvas.vibrationEnabled = false;
        startAgain(old);
        waitFor("the splash's next tick", () -> midlet.menuScreen.menuReady
                && (Integer) get(midlet.menuScreen, "elapsed") >= 100);
        assertFalse(GameCanvas.musicEnabled);
        assertTrue(GameCanvas.sfxEnabled && GameCanvas.vibrationEnabled);
        // The settings list is set from the stored byte too: music cleared, choice 1 selected.
        assertFalse(MainCanvas.settingsChoices.isSelected(0));
        assertTrue(MainCanvas.settingsChoices.isSelected(1));
        // With music off the title track 5 is not played on the new splash.
        assertNotEquals("no title music", 5, GameCanvas.currentTrack);
    }
}
