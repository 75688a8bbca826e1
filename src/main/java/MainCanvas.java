/*
 * Runs the start-up sequence and the main menu: a brand logo, the msLogo image, a splash with a
 * blinking prompt, then a shrinking-splash transition before the game starts. The constructor
 * loads images and reads the settings and levels record stores into GameCanvas fields. It then
 * builds the menu, mode, settings, help and about screens and starts a 50 ms timer whose TickTask
 * calls tick. The byte state selects what paint draws and what tick advances: 0 brand logo, 1
 * msLogo, 2 splash, 3 transition. Menu choices that start play set state 3, after which tick
 * cancels the timer and calls midlet.startGame.
 */
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class MainCanvas
    extends Canvas implements CommandListener {
    public GameMidlet midlet;
    public TickTask updateTask;
    public Timer timer;
    public byte state;
    public Image splashImage;
    // used for splashscreen
    public Image msLogo;
    public Image brandLogo= null;
    /**
     * Inset of the clip rectangle in state 3, grown each tick until it reaches half the screen.
     */
    public short revealX= 0;
    public short revealY= 0;
    public short screenWidth,screenHeight;
    public Font font= Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
    //prompt
    private boolean promptVisible= true;
    public static Image arrowImage;
    private Command startCommand= new Command(TextResources.getText(0),
            Command.SCREEN,1);
    public static Command backCommand= new Command(TextResources.getText(10),
            Command.BACK,1);
    /**
     * A separate object from backCommand with the same label, so commandAction can tell the
     * settings form's apply from a plain back.
     */
    public static Command applyCommand= new Command(TextResources.getText(10),
            Command.BACK,1);

    public boolean menuReady= false;
    /**
     * Milliseconds counted by tick in 50 ms steps, reset on each state change or prompt toggle.
     */
    private int elapsed= 0;
    private List levelList;
    public static String[] menuItems= new String[]{
        TextResources.getText(1),TextResources.getText(2),
        TextResources.getText(3),TextResources.getText(4),
        TextResources.getText(5),TextResources.getText(6),
        TextResources.getText(7),TextResources.getText(8)
    };
    public static List mainMenu;
    public static Image levelIcon;
    public static Form helpForm;
    public static Form settingsForm;
    public static Form aboutForm;
    public static List modeList;
    public static ChoiceGroup settingsChoices;

    public MainCanvas(GameMidlet midlet,boolean showLogo) {
        setFullScreenMode(true);
        this.midlet= midlet;
        screenHeight= (short) getHeight();
        screenWidth= (short) getWidth();
        Image icons;
        try {
            splashImage= Image.createImage("/images/splash.png");
            arrowImage= Image.createImage("/images/arrow.png");
            // Without showLogo both logos are skipped and the splash shows at once; with it, a
            // missing brand_logo image leaves brandLogo null and starts at state 1.
            if (showLogo) {
                msLogo= Image.createImage("/images/ms_logo.png");
                try {
                    brandLogo= Image.createImage("/images/brand_logo.png");
                } catch (Exception e) {
                }
                if (brandLogo == null) {
                    state= 1;
                } else {
                    state= 0;
                }
            } else {
                state= 2;
            }
            icons= Image.createImage("/images/icons.png");

            Image[] mainMenuIcons;
            // Eight 12x12 icons cut from the first row of icons.png, in the same order as
            // menuItems; element 1 is reused for every row of the level list.
            mainMenuIcons= new Image[]{
                cropImage(icons,5,0,12,12,0,0),
                cropImage(icons,6,0,12,12,0,0),
                cropImage(icons,4,0,12,12,0,0),
                cropImage(icons,0,0,12,12,0,0),
                cropImage(icons,7,0,12,12,0,0),
                cropImage(icons,1,0,12,12,0,0),
                cropImage(icons,3,0,12,12,0,0),
                cropImage(icons,2,0,12,12,0,0)
            };
            levelIcon= mainMenuIcons[1];
            Image[] modeIcons;
            modeIcons= new Image[]{
                cropImage(icons,9,0,12,12,0,0),cropImage(icons,8,0,12,12,0,0)};
            Image[] settingsIcons;
            settingsIcons= new Image[]{
                cropImage(icons,10,0,12,12,0,0),
                cropImage(icons,11,0,12,12,0,0)};
            byte[] rec;
            // check settings
            RecordStore rs;
            rs= RecordStore.openRecordStore("settings",true);
            if (rs.getNumRecords() == 0) {
                rec= new byte[1];
                rec[0]= 0x7; // enable all settings
                rs.addRecord(rec,0,1);
            } else {
                rec= rs.getRecord(1);
            }
            rs.closeRecordStore();                                  
            // Each flag reads one bit of the settings byte: 1 music, 2 sound effects, 4 vibration;
            // for example, 0x5 enables music and vibration only.
            GameCanvas.musicEnabled= ((rec[0] & 1) == 1);
            GameCanvas.sfxEnabled= ((rec[0] & 2) == 2);
            GameCanvas.vibrationEnabled= ((rec[0] & 4) == 4);
            // check number of levels
            rs= RecordStore.openRecordStore("levels",true);
            // A new levels store records level 1 as the highest reached; this byte sets how many
            // rows the level list shows.
            if (rs.getNumRecords() == 0) {
                rec= new byte[1];
                rec[0]= 1;  // enable first level
                rs.addRecord(rec,0,1);
            } else {
                rec= rs.getRecord(1);
            }
            rs.closeRecordStore();
            GameCanvas.maxLevelReached= rec[0];

            String[] modestr= new String[]{TextResources.getText(16),
            TextResources.getText(17)};

            modeList= new List(TextResources.getText(5),List.IMPLICIT,
                    modestr,modeIcons);
            modeList.addCommand(backCommand);
            modeList.setCommandListener(this);
            settingsForm= new Form(TextResources.getText(4));
            String[] items= new String[]{
                TextResources.getText(13),TextResources.getText(14)
            };
            settingsChoices= new ChoiceGroup("",Choice.MULTIPLE,items,
                    settingsIcons);
            // Only music and effects are offered as choices; vibration keeps its stored value.
            settingsChoices.setSelectedIndex(0,GameCanvas.musicEnabled);
            settingsChoices.setSelectedIndex(1,GameCanvas.sfxEnabled);
            settingsForm.append(settingsChoices);
            settingsForm.addCommand(applyCommand);
            settingsForm.setCommandListener(this);
            helpForm= new Form(TextResources.getText(6));
            helpForm.append(TextResources.getText(11));
            helpForm.addCommand(backCommand);
            helpForm.setCommandListener(this);
            aboutForm= new Form(TextResources.getText(7));
            aboutForm.append("GoldMiner\n"+midlet.getAppProperty("MIDlet-Version")
                    +"\n"+TextResources.getText(12));
            aboutForm.addCommand(backCommand);
            aboutForm.setCommandListener(this);
            mainMenu= new List(TextResources.getText(0),Choice.IMPLICIT,menuItems,
                    mainMenuIcons);
            mainMenu.setCommandListener(this);
            addCommand(startCommand);
            setCommandListener(this);
            timer= new Timer();
            updateTask= new TickTask(this);
            // Runs tick every 50 ms after a 50 ms delay; tick adds 50 to elapsed per call, so 1500
            // corresponds to about 30 ticks.
            timer.schedule(updateTask,50,50);
            // When the logos are skipped, the start command works and music starts immediately;
            // otherwise tick does this when it leaves state 1.
            if (state == 2) {
                menuReady= true;
                GameCanvas.playMusic(5,0);
            }            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void hideNotify() {
        GameCanvas.pauseMusic();
    }

    public void showNotify() {
        GameCanvas.resumeMusic();
    }

    /**
     * Copies cell (ox, oy) of a grid of w-by-h cells, shifted further by (px, py), into a new
     * w-by-h image; for example, ox 5 with w 12 draws the source at x -60, so source pixels 60 to
     * 71 fill the copy. The final createImage(Image) returns an immutable copy of the mutable
     * buffer.
     */
    public Image cropImage(Image img,int ox,int oy,int w,int h,int px,int py) {
        Image tmpimge= Image.createImage(w,h);
        Graphics tmpGraph= tmpimge.getGraphics();
        tmpGraph.drawImage(img,-px - ox * w,-py - oy * h,Graphics.TOP | Graphics.LEFT);
        return Image.createImage(tmpimge);
    }

    /**
     * Overwrites record 1 of the levels store, which the constructor creates when the store is
     * new; errors are only printed.
     */
    static public void saveLevel() {
        try {
            byte[] rec;

            RecordStore rs= RecordStore.openRecordStore("levels",true);
            rec= new byte[1];
            rec[0]= GameCanvas.maxLevelReached;
            rs.setRecord(1,rec,0,1);
            rs.closeRecordStore();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static public void saveSettings() {
        // Returns early when neither shown choice changed, so nothing is written.
        if ((settingsChoices.isSelected(0) == GameCanvas.musicEnabled) &&
                (settingsChoices.isSelected(1) == GameCanvas.sfxEnabled)) {
            return;
        }
        GameCanvas.musicEnabled= settingsChoices.isSelected(0);
        GameCanvas.sfxEnabled= settingsChoices.isSelected(1);



        try {
            byte[] rec;
            RecordStore rs;
            rs= RecordStore.openRecordStore("settings",true);
            rec= new byte[1];
            // Rebuilds the whole byte from all three flags, so vibration is written back as it was
            // read.
            rec[0]= 0;
            if (GameCanvas.musicEnabled) {
                rec[0] |= 1;
            }
            if (GameCanvas.sfxEnabled) {
                rec[0] |= 2;
            }
            if (GameCanvas.vibrationEnabled) {
                rec[0] |= 4;
            }
            rs.setRecord(1,rec,0,1);
            rs.closeRecordStore();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void commandAction(Command cmd,Displayable dis) {
        if (cmd == startCommand) {
            // Ignored until the splash is reached, because menuReady is set only on entering state
            // 2.
            if (menuReady) {
                GameCanvas.stopMusic(5);
                Display.getDisplay(midlet).setCurrent(mainMenu);
            }
        } else if (cmd == backCommand) {
            Display.getDisplay(midlet).setCurrent(mainMenu);
        } else if (cmd == applyCommand) {
            saveSettings();
            Display.getDisplay(midlet).setCurrent(mainMenu);
        } else if (cmd == List.SELECT_COMMAND) {
            // The displayable tells which list the selection came from: the level list, the mode
            // list, or otherwise the main menu.
            if (dis == levelList) {
                if (levelList.getSelectedIndex() >= 0) {
                    // Levels are 1-based: the first row of the list starts level 1.
                    GameCanvas.initialLevel=
                            (byte) (levelList.getSelectedIndex() + 1);
                    state= 3;
                    removeCommand(startCommand);
                }
                Display.getDisplay(midlet).setCurrent(this);
            } else if (dis == modeList) {
                // Row 0 of the mode list starts fresh from level 1 after midlet.deleteSave; row 1
                // continues only if midlet.loadSave returns true.
                if (modeList.getSelectedIndex() == 0) {
                    GameCanvas.initialLevel= 1;
                    Display.getDisplay(midlet).setCurrent(this);
                    midlet.deleteSave();
                    state= 3;
                } else if (modeList.getSelectedIndex() == 1) {
                    GameCanvas.initialLevel= 1;
                    // loadSave leaves its wait screen up when it finds a save, so this canvas is
                    // shown after it.
                    if (midlet.loadSave()) {
                        Display.getDisplay(midlet).setCurrent(this);
                        state= 3;
                    } else {
                        Alert mess=
                                new Alert("",TextResources.getText(18),null,
                                AlertType.ERROR);
                        mess.setTimeout(1000);
                        // The alert stays 1 s, then the main menu returns. Both go after the
                        // screens that loadSave has asked for, so none of those hides the alert.
                        Display.getDisplay(midlet).setCurrent(mainMenu);
                        Display.getDisplay(midlet).setCurrent(mess);
                    }
                }
            } else {
                // Entries are matched by their text against menuItems rather than by index.
                String mstr= mainMenu.getString(mainMenu.getSelectedIndex());
                if (mstr.equals(menuItems[0])) {
                    removeCommand(startCommand);
                    GameCanvas.initialLevel= 1;
                    state= 3;
                    Display.getDisplay(midlet).setCurrent(this);
                } else if (mstr.equals(menuItems[1])) {
                    // One row per level up to maxLevelReached, for example 3 rows when it is 3,
                    // each with the same icon.
                    String[] levels= new String[GameCanvas.maxLevelReached];
                    Image[] ico= new Image[GameCanvas.maxLevelReached];
                    int i;
                    for (i= 0; i < GameCanvas.maxLevelReached; i++) {
                        ico[i]= levelIcon;
                        levels[i]= TextResources.getFormattedText(28,
                                new String[]{i + 1 + ""});
                    }
                    levelList= new List(TextResources.getText(2),List.IMPLICIT,
                            levels,ico);
                    levelList.addCommand(backCommand);
                    levelList.setCommandListener(this);
                    Display.getDisplay(midlet).setCurrent(levelList);
                } else if (mstr.equals(menuItems[2])) {
                    midlet.highScoreScreen.showFrom(mainMenu);
                } else if (mstr.equals(menuItems[3])) {
                    Display.getDisplay(midlet).setCurrent(settingsForm);
                } else if (mstr.equals(menuItems[4])) {
                    Display.getDisplay(midlet).setCurrent(modeList);
                } else if (mstr.equals(menuItems[5])) {
                    Display.getDisplay(midlet).setCurrent(helpForm);
                } else if (mstr.equals(menuItems[6])) {
                    Display.getDisplay(midlet).setCurrent(aboutForm);
                } else if (mstr.equals(menuItems[7])) {
                    // The timer is cancelled before exit so tick stops running.
                    timer.cancel();
                    GameMidlet.exitGame();
                }
            }
        }
    }

    public void paint(Graphics g) {
        switch (state) {
            case 0:
                g.setColor(0xffffff);
                g.fillRect(0,0,screenWidth,screenHeight);
                g.drawImage(brandLogo,screenWidth / 2,screenHeight / 2,
                        Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 1:
                g.setColor(0xffffff);
                g.fillRect(0,0,screenWidth,screenHeight);
                g.drawImage(msLogo,screenWidth / 2,screenHeight / 2,
                        Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 2:
                g.setColor(0,0,0);
                g.fillRect(0,0,screenWidth,screenHeight);
                g.drawImage(splashImage,screenWidth / 2,screenHeight / 2,
                        Graphics.HCENTER | Graphics.VCENTER);
                if (promptVisible) {
                    g.setFont(font);
                    g.setColor(0x000000);
                    // The prompt is drawn twice, black offset by one pixel and then white, giving
                    // a drop shadow.
                    g.drawString(TextResources.getText(26),(screenWidth >> 1) + 1,
                            (screenHeight >> 1) + 1,
                            Graphics.HCENTER | Graphics.TOP);
                    g.setColor(0xffffff);
                    g.drawString(TextResources.getText(26),screenWidth >> 1,
                            screenHeight >> 1,
                            Graphics.HCENTER | Graphics.TOP);
                }
                break;
            case 3:
                g.setColor(0xffffff);
                g.fillRect(0,0,screenWidth,screenHeight);
                // While the inset is under half the screen, the splash is drawn only inside a
                // centred rectangle shrunk by twice the inset on each axis; after that a loading
                // text is shown instead.
                if (revealX < (screenWidth >> 1) && revealY < (screenHeight >> 1)) {
                    // Example: on a 240x320 screen after 5 ticks the inset is 40 by 50, so the
                    // clip is 160x220 at (40, 50).
                    g.setClip(revealX,revealY,screenWidth - (revealX << 1),
                            screenHeight - (revealY << 1));
                    g.drawImage(splashImage,screenWidth / 2,screenHeight / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    Font loadFont= Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,
                            Font.SIZE_MEDIUM);
                    g.setFont(loadFont);
                    // Widens the clip again to the full screen, undoing the narrowing done by the
                    // reveal frames.
                    g.setClip(0,0,screenWidth,screenHeight);
                    g.setColor(0,0,0);
                    g.drawString(TextResources.getText(27),screenWidth / 2,
                            (screenHeight - loadFont.getHeight()) / 2,
                            Graphics.HCENTER | Graphics.TOP);
                }
                break;
        }
    }

    public void keyPressed(int keyCode) {
        // A key skips from the splash to the main menu; keys during the logos and the transition
        // are ignored.
        if (state == 2) {
            GameCanvas.stopMusic(5);
            Display.getDisplay(midlet).setCurrent(mainMenu);
        }
    }

    public void tick() {
        // While the canvas is hidden, elapsed is not advanced either, so logo and prompt timing
        // pause.
        if (!isShown()) {
            return;
        }
        switch (state) {
            case 0:
                // Each logo stays about 1500 ms; clearing the image reference lets it be
                // reclaimed.
                if (elapsed >= 1500) {
                    brandLogo= null;
                    state= 1;
                    repaint();
                    elapsed= 0;
                }
                break;
            case 1:
                if (elapsed >= 1500) {
                    msLogo= null;
                    elapsed= 0;
                    state= 2;
                    menuReady= true;
                    repaint();
                    GameCanvas.playMusic(5,0);
                }
                break;
            case 2:
                // elapsed must exceed 500, which it first does at 550 after a reset, so the prompt
                // toggles every 550 ms.
                if (elapsed > 500) {
                    promptVisible= !promptVisible;
                    elapsed= 0;
                    repaint();
                }
                break;
            case 3:
                // Clears menuReady so the start command is ignored during the transition.
                menuReady= false;
                if (revealX < (screenWidth >> 1)) {
                    // The inset grows by 1/30 of each dimension per tick, so reaching half the
                    // screen takes about 15 ticks, roughly 750 ms.
                    revealX= (short) (revealX + (screenWidth / 30));
                    revealY= (short) (revealY + (screenHeight / 30));
                    repaint();
                } else {
                    // The timer is cancelled and references are dropped before startGame, so no
                    // further tick runs against this canvas.
                    GameCanvas.stopMusic(5);
                    timer.cancel();
                    release();
                    midlet.startGame();
                }
                break;
        }
        elapsed+= 50;
    }

    /**
     * Drops references to the logos, the splash and the level list so they can be reclaimed;
     * arrowImage and the static screens are kept.
     */
    public void release() {
        updateTask= null;
        msLogo= null;
        splashImage= null;
        brandLogo= null;
        levelList= null;
    }
}
