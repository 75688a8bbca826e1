/*
 * Keeps a ten-entry high-score table of names and scores, loaded from and saved to a single record
 * in a record store, and shows it on a full-screen canvas. The constructor reads that record, or
 * rebuilds it with zero scores and a default name. insertScore shifts lower entries down, places
 * the new score and opens a name form. That form's save command writes the whole table back and
 * then shows this canvas. Any key or the back command switches to returnScreen, so callers set it
 * first through insertScore or showFrom.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class HighScoreCanvas
    extends Canvas implements CommandListener {

    public final String storeName= "Goldminer HighScore";
    /**
     * Both arrays and the stored record layout depend on this count, so changing it makes an
     * existing record unreadable.
     */
    public final int maxEntries= 10;

    public Image titleImage;

    public String[] names;
    public int[] scores;
    private Command saveCommand= new Command(TextResources.getText(9),
            Command.BACK,1);
    private Command backCommand= new Command(TextResources.getText(10),
            Command.BACK,1);

    public GameMidlet midlet;
    public Displayable returnScreen= null;
    /**
     * Slot filled by the last insertScore, where the save command puts the entered name.
     */
    public int newIndex;
    public TextField nameField;
    /**
     * Last entered name, kept at the end of the record and offered as the starting text in the
     * next name form.
     */
    public String lastName= "";

    public HighScoreCanvas(GameMidlet midlet) {
        setFullScreenMode(true);
        this.midlet= midlet;
        names= new String[maxEntries];
        scores= new int[maxEntries];
        setCommandListener(this);
        RecordStore rs= null;
        try {
            titleImage= Image.createImage("/images/highscores.png");
            rs= RecordStore.openRecordStore(storeName,true);
            // Any record count other than one, including a new empty store, deletes the store and
            // rebuilds it, so scores held in more than one record are lost.
            if (rs.getNumRecords() != 1) {
                rs.closeRecordStore();
                RecordStore.deleteRecordStore(storeName);
                //create the record
                rs= RecordStore.openRecordStore(storeName,true);
                ByteArrayOutputStream baos= new ByteArrayOutputStream();
                DataOutputStream dos= new DataOutputStream(baos);
                final String defaultName= TextResources.getText(20);
                for (int i= 0; i < maxEntries; i++) {
                    scores[i]= 0;
                    names[i]= defaultName;
                    // Record layout: for each entry an int score followed by a UTF name, then the
                    // last entered name.
                    dos.writeInt(0);
                    dos.writeUTF(defaultName);
                }
                dos.writeUTF(lastName);
                byte[] rec= baos.toByteArray();
                rs.addRecord(rec,0,rec.length);
            } else {
                ByteArrayInputStream bais=
                        new ByteArrayInputStream(rs.getRecord(1));
                DataInputStream dis= new DataInputStream(bais);
                for (int i= 0; i < maxEntries; i++) {
                    scores[i]= dis.readInt();
                    names[i]= dis.readUTF();
                }
                lastName= dis.readUTF();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Closing happens outside the first try so the store is also closed when reading failed
        // partway.
        try {
            if (rs != null)
                rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    public void hideNotify() {
        GameCanvas.pauseMusic();
    }

    public void showNotify() {
        GameCanvas.resumeMusic();
    }

    public void commandAction(Command cmd,Displayable dis) {
        if (cmd == backCommand) {
            Display.getDisplay(midlet).setCurrent(returnScreen);
        }
        if (cmd == saveCommand) {
            try {
                // saveCommand is attached only to the form that insertScore builds, so nameField
                // and newIndex are set whenever this runs.
                lastName= nameField.getString();
                names[newIndex]= lastName;
                // open a read/write connection to the record store

                RecordStore rs= RecordStore.openRecordStore(storeName,true);
                // put the data in the temporary storage stream
                ByteArrayOutputStream baos= new ByteArrayOutputStream();
                DataOutputStream dos= new DataOutputStream(baos);
                // Rewrites record 1 with the full table in the same layout the constructor reads.
                for (byte i= 0; i < maxEntries; i++) {
                    dos.writeInt(scores[i]);
                    dos.writeUTF(names[i]);
                }
                dos.writeUTF(lastName);
                //convert to byte array
                byte[] rec= baos.toByteArray();
                //store in record store
                rs.setRecord(1,rec,0,rec.length);
                rs.closeRecordStore();
            } catch (Exception ex) {
                System.out.println(ex.toString());
                ex.printStackTrace();
            }
            Display.getDisplay(midlet).setCurrent(this);
        }
    }

    public void paint(Graphics g) {
        int xmargin= 5;
        int pos= 5;
        g.setColor(0xffffff);
        g.fillRect(0,0,getWidth(),getHeight());
        g.drawImage(titleImage,0,0,Graphics.TOP | Graphics.LEFT);
        // Rows start 5 pixels below the title image and advance 17 pixels each, so ten rows take
        // 170 pixels.
        pos+= titleImage.getHeight();
        g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL));
        g.setColor(0x000000);
        for (byte i= 0; i < maxEntries; i++) {
            g.drawString((i + 1) + ". " + names[i],xmargin,pos,
                    Graphics.TOP | Graphics.LEFT);
            g.drawString("" + scores[i],getWidth() - xmargin,pos,
                    Graphics.TOP | Graphics.RIGHT);
            pos+= 17;
        }
        g.setColor(0x000000);
        g.drawString(TextResources.getText(26),getWidth() >> 1,getHeight() - 5,
                Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * call this function to check if the score is higher than any of the high
     * scores and if so to add it to the high score table.
     * This function will return with a prompt to insert the player's name, the return will be to the
     * screen as indicated by variable returnScreen
     */
    public boolean insertScore(int score,Displayable returnScreen) {
        byte i;
        // The first entry the score strictly beats is where it goes, so a tie lands below equal
        // scores; for example, with 50, 40, 30 a score of 40 goes to index 2.
        for (i= 0; i < maxEntries; i++) {
            if (score > scores[i]) {
                // Shifts entries below i down one place, starting from the bottom so nothing is
                // overwritten; the last entry drops off.
                for (byte j= (byte) (maxEntries - 1); j > i; j--) {
                    scores[j]= scores[j - 1];
                    names[j]= names[j - 1];
                }
                newIndex= i;
                scores[i]= score;
                Form insertForm= new Form(TextResources.getText(21));
                // The prompt is formatted with the 1-based rank and the score; the name is limited
                // to 6 characters.
                nameField= new TextField(TextResources.getFormattedText(22,
                        new String[]{i + 1 + "",score + ""}),lastName,6,
                        TextField.ANY);
                insertForm.append(nameField);
                insertForm.addCommand(saveCommand);
                insertForm.setCommandListener(this);
                Display.getDisplay(midlet).setCurrent(insertForm);
                // returnScreen is only set when the score qualifies; otherwise false is returned
                // and the display is left unchanged.
                this.returnScreen= returnScreen;
                return true;
            }
        }
        return false;
    }

    public void showFrom(Displayable returnScreen) {
        this.returnScreen= returnScreen;
        Display.getDisplay(midlet).setCurrent(this);
    }

    public int getTopScore() {
        return scores[0];
    }

    public void keyPressed(int keyCode) {
        // Any key leaves the table for whichever screen was recorded last.
        Display.getDisplay(midlet).setCurrent(returnScreen);      
    }
}
