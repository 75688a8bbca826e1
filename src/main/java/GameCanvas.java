/*
 * Runs a tile-map platform game on a MIDP canvas: the player collects every coin, then reaches the
 * exit, digging holes in bricks and avoiding enemies. A thread started by the constructor calls
 * updateGame about every 65 ms. Each tick applies menu commands queued by commandAction, advances
 * the gameState machine and, during play, moves the player through movePlayer and updates dug
 * bricks and enemies. loadLevel parses a level string into tileMap, places the player, exit and
 * enemies, and has buildChunkImages prerender the map into four images; setTile then keeps those
 * images in step with each changed cell. paint picks a painter from gameState, or paintLevel for a
 * full redraw, drawing the chunks at the scroll offset kept by the move helpers, then sprites and
 * the HUD, while static methods share one MIDI Player for music and sound effects.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Serves both as the LCDUI Canvas being painted and as the Runnable of its own game thread; the
 * CommandListener side only queues commands for that thread.
 */
public class GameCanvas extends Canvas implements CommandListener, Runnable {
	//Command

	public static boolean vibrationEnabled;
	/**
	 * Read by playMusic for tracks whose musicLoops entry is 1, while musicEnabled gates those
	 * marked 0; both are static so the static sound methods can reach them.
	 */
	public static boolean sfxEnabled;
	public static boolean musicEnabled;
	/**
	 * Highest level unlocked: the level-select list gets this many entries, and tallyBonus raises
	 * it to levelIndex+1 when a level numbered at or above it is finished, then calls
	 * MainCanvas.saveLevel.
	 */
	public static byte maxLevelReached;
	/**
	 * Level passed to startLevel by the constructor.
	 */
	public static byte initialLevel=1;

	/**
	 * Added to the main menu by every startLevel and removed by resumeLevel when the last life is
	 * gone; choosing it returns to this canvas and unpauses.
	 */
	private Command continueCommand=new Command(TextResources.getText(10), Command.BACK, 1);
	private Command menuCommand=new Command(TextResources.getText(0), Command.SCREEN, 1);
	private Command emptyCommand=new Command("", Command.SCREEN, 1);

	/**
	 * Rebuilt each time the level-select menu item is chosen; handleCommand compares the source
	 * Displayable with it to tell a level pick from other list selections.
	 */
	private List levelList; 

	/**
	 * Checked before going back to the main menu from menuCommand or the -6 key; no shown code
	 * changes it from true.
	 */
	private boolean allowBack=true;
	//Width and height screen size
	public short screenWidth, screenHeight;

	//Game area between the two panels and its center
	public short viewWidth,viewHeight,viewX, viewY,viewCenterX,viewCenterY ;

	//Map size in pixels, map offset on screen and its right/bottom edges
	public short mapPixelWidth,mapPixelHeight, mapOffsetX, mapOffsetY,mapRightEdge,mapBottomEdge;

	//Bottom panel position and size
	public short hudX,hudY,panelWidth,doubleTileHeight;

	//Tile size
	public short tileWidth=12, tileHeight=12;

	//Half tile size
	public short halfTileWidth,halfTileHeight;

	//Map size in tiles
	public byte mapCols,mapRows;

	//Score and time x,y
	public short digitWidth,statusTextX,statusCenterX;

	//Font load
	private Font font;

	/**
	 * Overlay and panel images loaded once in the constructor; the two panel heights also fix
	 * viewHeight, viewY and hudY.
	 */
	private Image readyImage, gameOverImage, topPanelImage, bottomPanelImage;
	/**
	 * playerFrames is indexed by animFrame and enemyFrames by each Enemy's frame; several slots
	 * share one ClippedSprite rather than cutting a second copy.
	 */
	public ClippedSprite[] playerFrames, enemyFrames, tileSprites, deathFrames;
        /**
         * Game action of the held key, set by keyPressed and cleared by keyReleased; updateGame
         * parks it at -1 while the canvas is hidden, and show/hide reset it to 0 so a key held
         * across a screen change stops moving the player.
         */
        public int keyAction; //Current key action
	public boolean running = true;
	
	/**
	 * Reseeded from app.timestamp at each startLevel.
	 */
	public Random random;
	//Level data: columns, rows, then tiles row by row
	private String levelData [] = {
		// 0: the corridor behind the level summary
		"\12\6\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\12\11\11\11\11\11\11\6\11\2\2\2\2\2\2\2\2\2\2",
		// 1 to 7: the levels played
		"\16\12\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\4\4\4\6\5\11\11\3\11\11\11\0\0\0\11\11\11\0\0\0\0\3\0\0\0\11\11\11\11\11\11\11\11\11\11\3\11\11\11\11\11\11\11\11\11\11\11\11\11\3\11\11\11\3\11\11\11\11\11\11\11\5\11\3\11\12\11\3\0\0\0\0\0\0\0\0\0\0\0\0\0\3\11\11\11\11\11\11\11\2\2\2\2\2\2\3\11\11\11\13\11\11\11\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2",
		"\16\12\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\13\11\11\11\4\4\4\11\11\5\3\11\0\0\0\0\0\0\11\11\11\0\0\0\3\0\11\11\11\11\11\11\11\11\11\11\11\11\3\11\11\11\11\11\11\11\11\11\11\11\11\11\3\11\11\6\11\11\5\11\11\11\11\11\12\11\3\11\0\0\0\0\0\0\0\0\0\0\0\0\3\0\11\11\11\11\11\11\11\11\11\11\11\11\3\11\11\11\5\11\11\11\11\11\11\11\11\11\3\11\2\2\2\2\2\2\2\2\2\2\2\2\2\2",
		"\16\12\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\5\11\11\11\11\3\11\11\11\11\5\3\11\0\0\0\0\0\0\3\0\0\7\0\0\3\0\11\11\11\11\11\11\3\11\11\11\11\11\3\11\11\4\4\4\11\11\3\11\4\4\4\11\3\11\11\11\11\11\11\11\3\11\11\11\11\11\3\11\0\0\11\11\0\0\3\0\0\11\11\0\3\0\11\11\11\11\11\11\3\11\11\11\11\11\3\11\11\13\11\11\5\11\3\11\12\11\11\13\3\6\2\2\2\2\2\2\2\2\2\2\2\2\2\2",
		"\16\13\11\11\11\11\11\11\11\11\11\11\11\11\11\11\6\11\3\11\11\13\11\11\11\11\5\11\3\11\0\0\3\4\4\4\4\4\0\0\0\0\3\0\11\11\3\11\11\11\11\11\11\11\11\11\3\11\11\11\3\11\11\11\5\11\11\11\11\11\3\11\11\11\3\11\11\0\0\0\0\11\11\11\3\11\11\11\3\11\11\11\11\11\11\11\11\11\3\11\11\5\3\11\11\12\11\11\11\13\11\11\3\11\0\0\0\0\0\0\2\2\0\0\0\0\3\0\11\11\11\11\11\5\11\11\11\11\11\11\3\11\2\2\2\2\2\2\2\2\2\2\2\2\2\2",
		"\16\12\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\5\11\11\3\11\11\11\3\11\11\5\11\11\0\0\0\0\3\11\13\11\3\0\0\0\0\0\11\11\11\11\3\0\0\0\3\11\11\11\11\11\11\11\11\11\3\11\11\11\3\11\11\11\11\11\4\4\4\4\3\11\11\11\3\4\4\4\4\4\11\11\11\11\3\11\11\11\3\11\11\11\11\11\11\11\5\11\3\11\12\11\3\11\11\6\11\11\0\0\0\0\0\0\0\0\0\0\0\0\0\0\2\2\2\2\2\2\2\2\2\2\2\2\2\2",
		"\16\12\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\3\11\11\5\11\11\11\13\11\11\3\11\6\11\3\0\0\0\0\0\0\0\0\0\3\0\0\11\3\11\11\11\11\11\11\11\11\11\3\11\11\11\3\11\11\11\11\11\11\11\11\11\3\11\11\11\3\11\11\4\4\4\11\11\11\11\3\11\5\11\3\0\0\0\0\7\0\0\0\0\0\0\0\11\3\11\11\11\11\11\11\11\11\11\11\11\11\11\3\11\5\11\11\12\11\11\11\13\11\11\11\2\2\2\2\2\2\2\2\2\2\2\2\2\2",
		"\16\10\11\11\11\11\11\11\11\11\11\11\11\11\11\11\3\13\11\11\11\4\4\4\11\11\11\11\11\11\3\0\0\0\0\11\11\11\0\0\0\0\0\0\3\11\11\11\11\11\11\11\11\11\11\11\11\11\3\11\11\11\11\11\11\11\11\11\11\11\11\11\3\11\12\11\11\5\11\11\5\11\11\6\11\11\0\0\0\0\0\0\0\0\0\0\0\0\0\0\2\2\2\2\2\2\2\2\2\2\2\2\2\2",
		// 8: the ending corridor
		"\12\6\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\12\11\11\11\11\11\11\6\11\2\2\2\2\2\2\2\2\2\2"
	};

	/**
	 * Loaded only when the player reaches the exit of the ending corridor in updateEndScreen.
	 */
	private Image endImage;

	private GameMidlet app;
	/**
	 * After loadLevel, cell changes during play go through setTile so the prerendered chunk images
	 * are redrawn together with the array.
	 */
	public byte[][] tileMap; // [column][row]			

	//Game state
	public byte gameState;
	/**
	 * Index into levelData: played levels start at 1, while entries 0 and 8 are loaded only as
	 * backdrops for the summary and the ending.
	 */
	private short levelIndex;
	private int bestScore,score=0;
	/**
	 * Seconds left, counted down in paintGame and reset to 200 for each level start or retry;
	 * tallyBonus turns what remains into score.
	 */
	public int timeLeft = 200;
	public byte lives;

	/**
	 * Counted from tiles of value 5 by loadLevel; when collectCoin brings it to zero the exit is
	 * drawn and updatePlayer lets the player finish on goalPos.
	 */
	private short coinsLeft; //Coins left remaining
	private short[] goalPos = new short[2]; //Exit position [x,y] pixels

	/**
	 * stateStartTime marks when the current gameState began and is compared with each state's
	 * timeout in updateGame; paintGame also uses it as the base of the one-second countdown, so
	 * anything that resets it discards the partial second.
	 */
	public long stateStartTime=0,animTime=0,blinkTime=0;
	public boolean blinkOn=true;
	public boolean hudDirty=false;

	//Animation
	public short[] playerPos = new short[2]; //Player position [x,y] pixels
	/**
	 * Both come out as zero because the constructor sets the sprite size equal to the tile size.
	 */
	public short spriteOffsetX, spriteOffsetY;
	/**
	 * Handed to Enemy.init and reset to 50 by loadLevel.
	 */
	public int tickDelay=50;
	/**
	 * moveStep must divide tileWidth and tileHeight: with 12-pixel tiles a cell is crossed in four
	 * 3-pixel steps, and the movement code detects alignment with x % tileWidth == 0 and
	 * near-alignment with remainders of exactly moveStep or tileWidth - moveStep.
	 */
	public byte moveStep = 3;	//Pixels per step
	/**
	 * lastDirection holds a Canvas game action (LEFT, RIGHT, UP or DOWN) and picks the standing
	 * frame, 0 facing left or 2 facing right, when the player lands.
	 */
	public byte animFrame, lastDirection; //Current frame / last direction
	public byte moveState; //0=walk,1=climb,2=fall,3=hang,4=dig
	public short spriteWidth, spriteHeight;            // frame dimensions
	/**
	 * Sized to enemyCount and filled by loadLevel.
	 */
	public Enemy[] enemies;
	/**
	 * Holds one MovingObject per brick being dug or refilling; updatePlayer steps each one per
	 * tick and removes it when it turns back into brick.
	 */
	public Vector movingObjects=new Vector(); //Active dug bricks
	/**
	 * Set while the player digs; movePlayer keeps moveState at 4 until its state reaches 1, then
	 * clears it.
	 */
	public MovingObject pendingObject; //Brick being dug
	private boolean inMenu=false;

	/**
	 * Recounted by loadLevel from the enemy markers (value 11) in the level string.
	 */
	public byte enemyCount=2;
	public byte turnDelay=2;

	public Display display;
	/**
	 * When set, the next paint clears the whole screen and runs paintLevel instead of the
	 * per-state painter, then clears the flag.
	 */
	private boolean needsRedraw=false; //Full repaint on next paint

	//Background tiles, 40x40
	public ClippedSprite backgroundTiles[];
	/**
	 * Clearing gameLoopRunning ends run after its current tick; switchingScreen is raised by
	 * showScreen so the hideNotify it triggers pauses neither the game nor the music.
	 */
	public boolean gameLoopRunning=true, switchingScreen=false;

	//Command waiting for the game thread
	public Command pendingCommand;
	/**
	 * pendingCommand and pendingDisplayable carry a command from the UI thread to updateGame; a
	 * second command arriving before the next tick replaces the first.
	 */
	public Displayable pendingDisplayable;

	//Size of the first map chunk in pixels
	public int mapChunkWidth;
	/**
	 * With mapChunkWidth, the size of the top-left chunk image; set in buildChunkImages and used
	 * by setTile and drawBoard to map pixel positions to chunks.
	 */
	public int mapChunkHeight;

	/**
	 * A 2x2 grid indexed [column][row] that together holds the whole prerendered map, background
	 * and tiles.
	 */
	public Image[][] chunkImages;
    
	//End game summary 

	private boolean levelCleared=false, endShown=false, transitionDone=false;
	/**
	 * Set by requestPause and acted on in paintGame, which draws the pause text and moves
	 * gameState to 2.
	 */
	public boolean pauseRequested=false;

	//Sound

	//0 = music, 1 = sound effect
	private static final byte [] musicLoops = {1,1,1,1,0,0};

	/**
	 * One flag per resource /i.mid, filled by checkMusicFiles; playMusic and stopMusic return
	 * early for a missing file.
	 */
	public static boolean musicAvailable[] = new boolean[6];

	//MIDP 2.0 Player object
	public static Player musicPlayers[] = new Player[6], currentPlayer;

	//Player status
	public static int loopCount=-1, currentTrack=-1, suspendedTrack=-1;

	//Game Canvas Initialization
	public GameCanvas(GameMidlet parent) throws Exception {
		super();                                        
		// Full-screen mode is set before getWidth and getHeight are read below, so screenWidth and
		// screenHeight cover the whole display.
		setFullScreenMode(true);                
		System.gc();                                    

		app = parent;                                   

		display=Display.getDisplay(app);

		//select menues
		MainCanvas.mainMenu.setCommandListener(this);   
		// Every menu screen reports to this canvas, whose commandAction only queues the command
		// for the game thread.
		MainCanvas.modeList.setCommandListener(this);   
		MainCanvas.settingsForm.setCommandListener(this);
		MainCanvas.helpForm.setCommandListener(this);   
		MainCanvas.aboutForm.setCommandListener(this);  

		// Same font as drawHud uses; its digit width and line height set HUD and overlay text
		// positions.
		font=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

		screenWidth=(short)getWidth();  
		screenHeight=(short)getHeight();        
		digitWidth=(short)font.stringWidth("0"); 

		topPanelImage=Image.createImage("/images/panel1.png");                                 

		bottomPanelImage=Image.createImage("/images/panel2.png");                            

		readyImage = Image.createImage("/images/ready.png");                        
		gameOverImage = Image.createImage("/images/gameover.png");                                   
		//Load sprite sheets
		Image playerSheet;


		playerSheet = Image.createImage("/images/player.png");
		// Indexed directly by tile value 0 to 9. Slot 7 shares the sprite of slot 0, so value 7
		// looks like value 0; slots 8 and 9 are the in-between images updatePlayer cycles through
		// while a brick is dug or refilled.
		tileSprites = new ClippedSprite[10];

		tileSprites[0] = new ClippedSprite(Image.createImage("/images/tile0.png"));                 
		tileSprites[1] = new ClippedSprite(Image.createImage("/images/tile1.png"));                
		tileSprites[2] = new ClippedSprite(Image.createImage("/images/tile2.png"));  
		tileSprites[3] = new ClippedSprite(Image.createImage("/images/tile3.png"));  
		tileSprites[4] = new ClippedSprite(Image.createImage("/images/tile4.png"));      
		tileSprites[5] = new ClippedSprite(Image.createImage("/images/tile5.png"));                   
		tileSprites[6] = new ClippedSprite(Image.createImage("/images/tile6.png"));               
		tileSprites[7] = tileSprites[0];
		tileSprites[8] = new ClippedSprite(Image.createImage("/images/tile7.png"));    
		tileSprites[9] = new ClippedSprite(Image.createImage("/images/tile8.png"));      


		// animFrame values: 0-1 facing left, 2-3 facing right, 4-5 climbing, 6-7 moving along a
		// bar, 8 falling, 9-11 dying. The sheet columns are not in that order, so frames 4-5 and
		// 6-7 come from swapped columns and slot 8 reuses slot 6.
		playerFrames = new ClippedSprite[12];
		playerFrames[0] = new ClippedSprite(playerSheet, 0, 0, tileWidth, tileHeight);
		playerFrames[1] = new ClippedSprite(playerSheet, 1, 0, tileWidth, tileHeight);
		playerFrames[2] = new ClippedSprite(playerSheet, 2, 0, tileWidth, tileHeight);
		playerFrames[3] = new ClippedSprite(playerSheet, 3, 0, tileWidth, tileHeight);
		playerFrames[4] = new ClippedSprite(playerSheet, 6, 0, tileWidth, tileHeight);
		playerFrames[5] = new ClippedSprite(playerSheet, 7, 0, tileWidth, tileHeight);
		playerFrames[6] = new ClippedSprite(playerSheet, 4, 0, tileWidth, tileHeight);
		playerFrames[7] = new ClippedSprite(playerSheet, 5, 0, tileWidth, tileHeight);
		playerFrames[8] = playerFrames[6];
		playerFrames[9] = new ClippedSprite(playerSheet,  8, 0, tileWidth, tileHeight);
		playerFrames[10] = new ClippedSprite(playerSheet, 9, 0, tileWidth, tileHeight);
		playerFrames[11] = new ClippedSprite(playerSheet, 8, 1, tileWidth, tileHeight);

		// Same layout from the sheet's second row for enemies; updateGame flips enemies between
		// frames 6 and 7 while the player's death plays.
		enemyFrames = new ClippedSprite[9];
		enemyFrames[0] = new ClippedSprite(playerSheet,  0, 1, tileWidth, tileHeight);
		enemyFrames[1] = new ClippedSprite(playerSheet,  1, 1, tileWidth, tileHeight); 
		enemyFrames[2] = new ClippedSprite(playerSheet,  2, 1, tileWidth, tileHeight); 
		enemyFrames[3] = new ClippedSprite(playerSheet,  3, 1, tileWidth, tileHeight);
		enemyFrames[4] = new ClippedSprite(playerSheet,  6, 1, tileWidth, tileHeight);
		enemyFrames[5] = new ClippedSprite(playerSheet,  7, 1, tileWidth, tileHeight); 
		enemyFrames[6] = new ClippedSprite(playerSheet,  4, 1, tileWidth, tileHeight); 
		enemyFrames[7] = new ClippedSprite(playerSheet,  5, 1, tileWidth, tileHeight); 
		enemyFrames[8] = enemyFrames[6];

		deathFrames = new ClippedSprite[2];
		deathFrames[0] = playerFrames[0];
		deathFrames[1] = tileSprites[5];

		System.gc();

		//Game area is the screen minus both panels
		viewWidth=screenWidth;  //Full width                                   
		// The game area is whatever height the two panel images leave; loadLevel places the view
		// just below the top panel and hudY just below the view.
		viewHeight=(short)(screenHeight-topPanelImage.getHeight()-bottomPanelImage.getHeight());


		viewCenterX=(short)(viewWidth/2);
		viewCenterY=(short)(viewHeight/2);

		// The background strip is cut into three 40x40 pieces: slot 0 is tiled along the top of
		// the map and slots 1 and 2 along its bottom two 40-pixel bands.
		Image bgImage=Image.createImage("/images/bg.png");
		backgroundTiles=new ClippedSprite[3];
		for (byte i = 0; i < backgroundTiles.length; i++)
			backgroundTiles[i] = new ClippedSprite(bgImage, i, 0, 40, 40);   
		bgImage = null; 


		halfTileWidth =(short)(tileWidth / 2);
		halfTileHeight =(short)(tileHeight / 2);                
		spriteWidth=tileWidth; 
		spriteHeight=tileHeight;
		spriteOffsetX=(short)((spriteWidth-tileWidth)/2);
		spriteOffsetY=(short)((spriteHeight-tileHeight)/2);

		// Enemy and MovingObject receive this canvas before startLevel runs, since its loadLevel
		// creates the Enemy objects.
		Enemy.init(this, tickDelay); 


		MovingObject.init(this);                

		startLevel(initialLevel);

		// The game thread starts only after the first level is loaded, so updateGame and paint
		// never meet an empty tileMap or missing chunk images.
		Thread gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Called when the canvas leaves the screen. A hide started by showScreen is expected and only
	 * clears the flag; any other hide pauses looping music and requests a pause.
	 */
	public void hideNotify() {
		keyAction=0;

		if (!switchingScreen) {
			pauseMusic();
			requestPause();

		}

		switchingScreen = false;
	}

	/**
	 * Restores music paused in hideNotify and forces a full repaint, except on the ending (state
	 * 9), where paintLevel would cover the final image.
	 */
	public void showNotify() {
		keyAction=0;
		switchingScreen = false;
		resumeMusic();
		if (gameState!=9) needsRedraw=true;

	}

	//games thread
	public void run() {

		// Fixed-rate loop: each tick runs updateGame, then sleeps the rest of a 65 ms period, but
		// at least 15 ms. An update taking 20 ms sleeps 45 ms; one taking 60 ms sleeps 15 ms. Any
		// exception escaping updateGame ends the loop and the thread.
		try {
			while (gameLoopRunning) {
				long startTimeStamp = System.currentTimeMillis();
				updateGame();

				long thisTime = System.currentTimeMillis();
                                
                                long wait = (65L-(thisTime-startTimeStamp));

                                if (wait < 15) {
                                        wait = 15;
                                }

				try {Thread.sleep(wait);} catch(Exception e) {}
			}
		} catch(Exception e) { e.printStackTrace();}//If error write exception
	} 

	// ################## INIT METHOD REGION START ############################

	//Start a new game at the given level

	public void startLevel(int level) {
		// Starting a game lets the main menu offer continue back to it; resumeLevel removes the
		// command again once the last life is lost.
		MainCanvas.mainMenu.addCommand(continueCommand);
		random=new Random(app.timestamp);
		// Best score is refreshed from the high-score table so the HUD shows the record to beat.
		bestScore=app.highScoreScreen.getTopScore();
		lives = 3;
		score = 0;
		levelIndex=(short)level;
                
		loadLevel(levelIndex);
                
		timeLeft=200;
		// State 4 shows readyImage; updateGame switches to play 1000 ms after the stateStartTime
		// set below, which is taken after the level has loaded.
		gameState = 4;
		needsRedraw=true;
		repaint();
		stateStartTime=System.currentTimeMillis();

	}

	public void showScreen(Displayable displayable) {
		// Raised before setCurrent so hideNotify treats the resulting hide as a deliberate switch.
		switchingScreen=true;
		Display.getDisplay(app).setCurrent(displayable);
	}

	//Store the command; it is handled in the game thread
	public void commandAction(Command c, Displayable d) {
		// Runs on the UI thread; handling is deferred to updateGame so menu actions such as
		// startLevel never change the game while a tick is running.
		pendingCommand=c;
		pendingDisplayable=d; 
	}

	//Command handler
	public void handleCommand(Command c, Displayable d) {
		// Dispatches on the command object; list selections are further told apart by the
		// Displayable that sent them.
		if (c==menuCommand) {
			if(allowBack) showScreen(MainCanvas.mainMenu);
		} 

		else if (c==MainCanvas.backCommand) showScreen(MainCanvas.mainMenu);
                
		else if (c==MainCanvas.applyCommand) {
			MainCanvas.saveSettings();                      
			showScreen(MainCanvas.mainMenu);
		} 

		else if (c==continueCommand) {
			// Only a paused game (state 2) is resumed; resetting stateStartTime keeps paintGame
			// from charging the time spent in the menu to timeLeft.
			if(gameState==2) gameState=1;
			stateStartTime=System.currentTimeMillis();
			Display.getDisplay(app).setCurrent(this);               
		} 
		else if (c==List.SELECT_COMMAND) {
			if (d==levelList) {
				//Level select
				app.saveGame();         
				// List entry 0 is level 1, hence the +1; getSelectedIndex returns -1 on an empty
				// list, and then no level is started.
				if(levelList.getSelectedIndex()>=0)startLevel(levelList.getSelectedIndex()+1);
				Display.getDisplay(app).setCurrent(this);  
			} else if (d==MainCanvas.modeList) {                    
				// First mode entry: after saving, the save is deleted and a fresh game starts at
				// level 1.
				if (MainCanvas.modeList.getSelectedIndex()==0) {  
					app.saveGame();

					app.deleteSave();       
					startLevel(1);                                          
					Display.getDisplay(app).setCurrent(this);     

				} else if (MainCanvas.modeList.getSelectedIndex()==1) {

					app.saveGame();

					// Second mode entry starts level 1 only if app.loadSave succeeds; otherwise an
					// error alert with a 1000 ms timeout is shown, with the main menu made current
					// first so the alert returns to it.
					if (app.loadSave()) {                                   
						startLevel(1);                          
						Display.getDisplay(app).setCurrent(this);

					} else {
						Alert alert=new Alert(TextResources.getText(17), TextResources.getText(18), null, AlertType.ERROR);
						alert.setTimeout(1000);
						Display.getDisplay(app).setCurrent(MainCanvas.mainMenu);
						Display.getDisplay(app).setCurrent(alert);
					}
				}
			} 

			else {                  
				// Main-menu items are recognised by comparing the selected text with
				// MainCanvas.menuItems, so each branch depends on those strings rather than on the
				// item's position.
				String itemName=MainCanvas.mainMenu.getString(MainCanvas.mainMenu.getSelectedIndex());  
				if (itemName.equals(MainCanvas.menuItems[0])) {         
					app.saveGame();
					startLevel(1);  
					Display.getDisplay(app).setCurrent(this);     
				} 
				else if (itemName.equals(MainCanvas.menuItems[1])) {    
                                
					// One entry per unlocked level, each labelled with text 28 formatted with its
					// 1-based number; with maxLevelReached at 0 the list is empty.
					String labels[]=new String[maxLevelReached];     
					Image icons[]=new Image[maxLevelReached];
					for(int i=0;i<maxLevelReached;i++) { 
						icons[i]=MainCanvas.levelIcon; //Icon
						labels[i]=TextResources.getFormattedText(28, new String[] {""+(i+1)});
					}           
					levelList=new List(TextResources.getText(2), List.IMPLICIT, labels, icons); 
					levelList.addCommand(MainCanvas.backCommand);   
					levelList.setCommandListener(this);                     
					Display.getDisplay(app).setCurrent(levelList);

				} 

				else if (itemName.equals(MainCanvas.menuItems[2]))      
					app.highScoreScreen.showFrom(MainCanvas.mainMenu);
				else if (itemName.equals(MainCanvas.menuItems[3]))      
					Display.getDisplay(app).setCurrent(MainCanvas.settingsForm);            
				else if (itemName.equals(MainCanvas.menuItems[4]))      
					Display.getDisplay(app).setCurrent(MainCanvas.modeList);                        
				else if (itemName.equals(MainCanvas.menuItems[5]))      
					Display.getDisplay(app).setCurrent(MainCanvas.helpForm);                        
				else if (itemName.equals(MainCanvas.menuItems[6]))      
					Display.getDisplay(app).setCurrent(MainCanvas.aboutForm);                       
				else if (itemName.equals(MainCanvas.menuItems[7])) { 
					// The game loop is told to stop before the game is saved and the application
					// exits.
					gameLoopRunning=false;
					app.saveGame();
					GameMidlet.exitGame();  
				}               
			}
		}
	}

	//Load level 8 for the ending and mark player and exit cells
	public void prepareLevelEnd() {
		// loadLevel records playerPos and goalPos from the corridor's markers and clears the exit
		// cell to empty; both cells are then redrawn as tile 6 through setTile so the chunk images
		// show them.
		loadLevel((short)8); 
		setTile((byte)6, playerPos[0]/tileWidth, playerPos[1]/tileHeight);
		setTile((byte)6,  goalPos[0] / tileWidth,  goalPos[1] / tileHeight);
	}

	//Load level 0 for the level summary and mark player and exit cells
	public void prepareLevelSummary() {
		// Same as prepareLevelEnd on the corridor at index 0, which tallyBonus walks the player
		// across.
		loadLevel((short) 0);                              
		setTile((byte)6, playerPos[0]/tileWidth, playerPos[1]/tileHeight);                                                      
		setTile((byte)6, goalPos[0] / tileWidth, goalPos[1] / tileHeight);      
	}

	//Level loadings
	public void loadLevel(short level) {
		System.gc();                    
		// Characters 0 and 1 give the column and row counts, then one character per cell follows
		// row by row, stored column-major in tileMap. For a map 5 columns wide, the cell at column
		// 3, row 2 is character 2+3+2*5 = 15.
		mapCols = (byte)levelData[level] .charAt(0);            
		mapRows= (byte)levelData[level].charAt(1);                
                
		// Storage array for tile map [columns][rows]
		tileMap = new byte[mapCols][mapRows];                
                
		for (byte i=0; i<mapCols; i++) {      
			for(byte j=0;j<mapRows;j++)                             
				tileMap[i][j] = (byte)levelData[level].charAt(2 + i + (j*mapCols)); 
		}

		// Both counts are rebuilt by the scan below, so reloading a level after a lost life starts
		// again from a full coin count.
		enemyCount=0; coinsLeft=0;

		mapPixelWidth =(short)(mapCols*tileWidth);      
		mapPixelHeight=(short)(mapRows*tileHeight);     
		doubleTileHeight=(short)(tileHeight * 2);       
		panelWidth=screenWidth; 

		viewX=0;
		hudX= viewX;
		// The bottom panel starts right under the game area, and viewY right under the top panel.
		hudY=(short)(topPanelImage.getHeight()+ viewHeight);            
                
		statusTextX=(short)(hudX + tileWidth+font.stringWidth(""));
		statusCenterX=(short)(panelWidth/2 - digitWidth - digitWidth/2);       
		viewY=(short)topPanelImage.getHeight(); 

		// Scans row by row. Value 10 sets the start position, so with several such cells the last
		// one wins; 6 is the exit, recorded and then cleared to 10 until the last coin reopens it;
		// 5 adds a coin; 11 adds an enemy; 9 becomes 10. Cells rewritten here are already behind
		// the scan and are not read again.
		for(byte i=0;i<mapRows;i++) {
			for(byte j=0;j<mapCols;j++) {   
				if(tileMap[j][i]==10) {        
                                
					//Start point
					playerPos[0]=(short)(j*tileWidth);
					playerPos[1]=(short)(i*tileHeight);
                                
					tileMap[j][i]=10;   
                                
				} else if (tileMap[j][i] == 6) {    
                                        
					//Ending point
					goalPos[0] = (short)(j*tileWidth); 
					goalPos[1] = (short)(i*tileHeight);
					tileMap[j][i] = 10; 

				} 

				else if (tileMap[j][i]==5)      
					coinsLeft++;    
                
				else if (tileMap[j][i] == 11)    
					enemyCount++; 

				else if (tileMap[j][i]==9)    
					tileMap[j][i]=10;                   
			}
		}

		//Initialize enemies at their start position
		enemies = new Enemy[enemyCount];
		// Second pass creates one Enemy per marker at its pixel position and clears the cell, so
		// markers never reach the chunk images.
		int count = 0;
		
		for (byte i = 0;  i<mapCols; i++) {             
			for (byte j = 0; j < mapRows; j++) {    
				if (tileMap[i][j]==11) {          
					enemies[count] = new Enemy((short)(i *tileWidth), (short) (j*tileHeight), 2);
					tileMap[i][j] = 10; 
					count++;                      
				}
			}
		}
                
		// Player movement state is reset on every load, including a retry after a lost life.
		moveState=0;
		tickDelay=50;
		animFrame=0;
		lastDirection=LEFT;         
		// A fresh vector drops any bricks dug in the previous attempt; their cells come back from
		// the level string anyway.
		movingObjects=new Vector();

		pendingObject=null;
		keyAction=0;    
		moveStep=3;             
		turnDelay=2;    

		// Center map or player
		if (viewWidth>= mapPixelWidth)  
			mapOffsetX= (short)((viewWidth-mapPixelWidth) >> 1); 
		else {
                        
			// A map wider than the view is scrolled to centre the player, then clamped between
			// viewWidth-mapPixelWidth and 0 so no empty margin shows: view 128, map 168, player x
			// 24 give 64-24-6 = 34, clamped to 0. A narrower map is centred instead; view 176 and
			// map 168 give an offset of 4.
			mapOffsetX= (short)(viewCenterX -playerPos[0]- spriteWidth/2);  
			if(mapOffsetX>0) mapOffsetX=0;
			else if(mapOffsetX<viewWidth-mapPixelWidth) mapOffsetX= (short)(viewWidth-mapPixelWidth);
		}               

		// A map that fits vertically is centred in the game area.
		if (mapPixelHeight <=viewHeight)                
			mapOffsetY= (short)((viewHeight - mapPixelHeight)/2);
                
		else {
			// A taller map is pinned to its top while the player's centre is in the upper
			// half-view, to its bottom near the map bottom, and otherwise placed so the player's
			// top sits at the view centre.
			if (playerPos[1] + spriteHeight/2<=viewCenterY) 
				mapOffsetY=0;   
			else if (playerPos[1] + spriteHeight/2>=mapPixelHeight-viewCenterY)
				mapOffsetY=(short)(viewHeight-mapPixelHeight);  
			else mapOffsetY= (short)(viewCenterY-playerPos[1]);                     
		}

		// Screen-relative right and bottom map edges; moveRight and moveDown scroll only while
		// these lie past the view.
		mapRightEdge=(short)(mapOffsetX+mapPixelWidth);
		mapBottomEdge=(short)(mapOffsetY+mapPixelHeight);                       

		// Chunks are built last because they read the cleaned tileMap, with start, exit and enemy
		// markers already removed.
		buildChunkImages();
                
	}


	// ################### INIT METHOD REGION END #########################
	// ################### METHOD UPDATE REGION START #########################

	// input management & game update

	public void updateGame() {
		// Key -6 during play, pause or game over (states 1, 2, 7) returns to the main menu and
		// skips the rest of the tick.
		if (keyAction==-6 && (gameState==1 || gameState==2 || gameState==7)) {
			keyAction = 0; 
			if(allowBack) 
				showScreen(MainCanvas.mainMenu);                        
			return;
		}

		// Queued menu commands run here on the game thread, before the state update, so a command
		// that loads a level does so between ticks rather than during one.
		if (pendingCommand!=null) {             
			handleCommand(pendingCommand, pendingDisplayable);
			pendingCommand=null;
			pendingDisplayable=null;
		}

		// Nothing advances while another screen is showing; keyAction stays at -1 until showNotify
		// resets it.
		if (!isShown()) {
                       
			keyAction = -1;
			return;
		}

		switch (gameState) {
                
			case 4: //ready
                                
				// The ready screen lasts 1000 ms; the timestamp is reset so the countdown in
				// paintGame starts fresh.
				if (System.currentTimeMillis() - stateStartTime>=1000)
				{                       
					gameState = 1;                 
					stateStartTime=System.currentTimeMillis();      
				}
				break;

			case 3: //life lost
                                
				// After the life-lost pause of 1500 ms, resumeLevel either restarts the level or
				// ends the game.
				if (System.currentTimeMillis()-stateStartTime>=1500) resumeLevel();
				break;

			case 1: //playing
                                
				// animTime advances a nominal 50 ms per tick regardless of the real frame time.
				animTime+=50;
				updatePlayer();
				break;

			case 5: //dying

				// Death animation: animFrame starts at 9 and advances every 250 ms, so frame 10 is
				// shown for one step and reaching 11 calls loseLife; meanwhile enemies alternate
				// between frames 6 and 7.
				if (System.currentTimeMillis()-stateStartTime>=250) {    
					stateStartTime=System.currentTimeMillis(); 
					animFrame++;
					for (byte i=0;i<enemyCount;i++) enemies[i].frame=(byte)((enemies[i].frame+1)%2+6);      
					if (animFrame<11) {
						needsRedraw=true; 
						repaint();
					}

					else loseLife();
				}

				break;

			case 6: //level complete

				//Score tally
				tallyBonus();
				break;

			case 8: //level summary
                                
				// The level summary stays for 3000 ms before advanceLevel loads the next level.
				if (System.currentTimeMillis() - stateStartTime>=3000)   advanceLevel();
				break;

			case 9: //game finished
				updateEndScreen();
				break;
		}
	}
 
	//************************
	//DIO PUNI NIVO MAPA
	//************************
        	
	public void buildChunkImages() {
                
		// 1. Full map size
		mapPixelWidth = (short)(tileWidth * tileMap.length);
		// Map size is recomputed from the array, giving the same values loadLevel set.
		mapPixelHeight = (short)(tileHeight * tileMap[0].length);
                
		// 2.Create array empty
		chunkImages = null;

		// 3.Definicija vecih delova mape
		mapChunkWidth = mapPixelWidth - (tileMap.length / 2)*tileWidth;
		// The first chunk takes the larger half in whole tiles and the second the rest: 15 columns
		// of 12 px give 180-7*12 = 96 px (8 tiles) and 84 px (7 tiles). Both sizes are multiples
		// of the tile size, so no tile straddles two chunks, which setTile relies on. A map needs
		// at least two columns and two rows, or the second chunk would have zero size and
		// Image.createImage would throw.
		mapChunkHeight =mapPixelHeight- (tileMap[0].length / 2)*tileHeight;

		// 4.Empty image
		chunkImages = new Image[ 2][2];

		// 5.Pojedinacne parcele
		for (int col = 0; col < 2; col++) {
			for (int row = 0; row < 2; row++) {
				int w;
				int h;
				if (col == 1) w = mapPixelWidth - mapChunkWidth; else w = mapChunkWidth;
				if (row ==1) h = mapPixelHeight - mapChunkHeight; else h = mapChunkHeight;
				chunkImages[col][row] = Image.createImage(w,h);
				Graphics g = chunkImages[col][row].getGraphics();
				g.setColor(0x000000); // Black
				// Each chunk is filled black, the oversized fill simply clipped to the image, and
				// then gets its part of the 40-pixel background strip.
				g.fillRect(0, 0, mapPixelWidth,  mapPixelHeight);
                               
				// Background bands 1 and 2 go at mapPixelHeight-80 and mapPixelHeight-40, the
				// map's bottom 80 px; for maps under 120 px the offset is floored at 0, putting
				// them at 40 and 80. With mapPixelHeight 120 the three bands sit at 0, 40 and 80.
				int vertikalna=  mapPixelHeight-120;  
				if(vertikalna<0) vertikalna=0;                          
				// dx and dy turn map coordinates into this chunk's local coordinates; anything
				// drawn outside the image is clipped away.
				int dx=-col*mapChunkWidth;
				int dy=-row*mapChunkHeight;
				for (int i=0;i<mapPixelWidth; i+=40)                          
				{
					backgroundTiles[0].draw(g, i+dx, dy); 
					backgroundTiles[1].draw(g,i+dx, 40+vertikalna+dy);
					backgroundTiles[2].draw(g,i+dx, 80+vertikalna+dy);                                                                   
				}                               
			}
		}
                
		// Draw the tiles into the chunks
		int cx=0;
		// Second pass draws tiles: cx and y are map pixel positions, the chunk index is position
		// divided by chunk size and the local position is the remainder. Coins use slot 5, value 7
		// is drawn with slot 0, value 10 keeps the background, and every other value indexes
		// tileSprites directly, so it must be below 10.
		for (int col=0; col<tileMap.length; col++) {
			int y=0;
			for (int row=0; row<tileMap[0].length; row++) {
				int sx=cx%mapChunkWidth;
				int sy=y%mapChunkHeight;
				Graphics ig=chunkImages[cx/ mapChunkWidth][y/ mapChunkHeight].getGraphics();
				if (tileMap [col][row]==5) tileSprites[5].draw(ig,sx,sy);
				else if (tileMap [col] [row]==7) { tileSprites[0].draw(ig,sx,sy); }  
				else if (tileMap [col] [row]!=10) tileSprites[tileMap[col][row]].draw(ig,sx,sy);              
				y+=tileHeight;
			}
			cx+=tileWidth;
		}
	}
        
	//Draw both panels and their values
	private void drawHud(Graphics targetgraphics) {
		// Draws both panels and their numbers at fixed pixel offsets: coins left, lives and time
		// just above hudY, then score and best score lower in the bottom panel. Callers set the
		// clip; paintSummary's clip leaves out the top panel.
		targetgraphics.drawImage(topPanelImage, 0,0, Graphics.LEFT|Graphics.TOP);                      
		targetgraphics.drawImage(bottomPanelImage,0, hudY,Graphics.LEFT|Graphics.TOP);
		targetgraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));              
		targetgraphics.setColor(0);                     
		targetgraphics.drawString(coinsLeft+"", 30, hudY-1, Graphics.LEFT|Graphics.TOP);
		targetgraphics.drawString(""+lives, 85, hudY-1, Graphics.LEFT|Graphics.TOP);
		targetgraphics.drawString(timeLeft+"", 139, hudY-1, Graphics.LEFT|Graphics.TOP);
		targetgraphics.drawString(""+score, 78, hudY+18, Graphics.LEFT|Graphics.TOP);
		targetgraphics.drawString(""+bestScore,78,hudY+31, Graphics.LEFT|Graphics.TOP);
	}

	//Osnovna igra i player motion
	public void updatePlayer() {
                
		// The key action goes through app.transferByte and its result is used as the move command;
		// the value -999 ends the game through gameOver instead of moving.
		int new_cmd = app.transferByte((byte)keyAction);

		if (new_cmd == -999){
			gameOver();
			return;
		}
		movePlayer(new_cmd);
               
		//Player dies inside a solid brick
		if (tileMap[playerPos[0]/tileWidth][playerPos[1]/tileHeight]==0) {     
			stateStartTime=System.currentTimeMillis(); 
			gameState=5;    
			animFrame=9;
			for (byte i=0;i<enemyCount;i++) enemies[i].frame=6; 
			needsRedraw=true;               
			repaint();              
			playMusic(2,1); 
			vibrate(200);
			return; //break
		}
               
		//Brick update
		for(byte i=0;i<movingObjects.size();i++) {
                
			MovingObject mo=(MovingObject)movingObjects.elementAt(i);
			mo.step();      

			// Objects flagged done get no tile change this tick.
			if(mo.done) continue;   

			switch(mo.state) { 
                                
				case 0:

					if (tileMap[mo.cell[0]][mo.cell[1]]==1) setTile((byte) 8, mo.cell[0], mo.cell[1]);
					else if (tileMap [mo.cell[0 ]] [mo.cell[1]]==8) setTile ((byte) 9, mo.cell[0],mo.cell[1]);
					else if (tileMap[mo.cell[0]][mo.cell[1]]!=9)
						setTile((byte) 1, mo.cell[0], mo.cell[1]);
					break;

				case 1  : 

					setTile((byte) 100, mo.cell[0], mo.cell[1]);
					mo.done=true;
					break;

				case 2: 

					if (tileMap[mo.cell[0]][mo.cell[1]]==9) setTile((byte) 8, mo.cell[0], mo.cell[1]); 
					else if (tileMap[mo.cell[0]][mo.cell[1]]==8) setTile((byte) 1, mo.cell[0], mo.cell[1]);
					else if (tileMap[mo.cell[0]][mo.cell[1]]!=1)
						setTile((byte) 9, mo.cell[0], mo.cell[1]);
					break;

				case 3: 

					setTile((byte) 0, mo.cell[0], mo.cell[1]);
					movingObjects.removeElement(mo);
					i--;
					break;

			}
		}

		for (byte i=0;i<enemyCount;i++) {
			// Each enemy moves toward the player's position; the first one that hits starts the
			// same dying sequence as being trapped in a brick.
			enemies[i].track(playerPos[0],playerPos[1]);
			if (enemies[i].hitsPlayer()) {
				stateStartTime=System.currentTimeMillis();
				gameState = 5;                              
				animFrame=9;
				for (byte j=0;j<enemyCount;j++) enemies[j].frame=6;                                                                    
				needsRedraw=true;               
				repaint();              
				playMusic(2,1);
				vibrate(200);
				return; //break
			}
		}
                //print
		repaint();      
		serviceRepaints();
                
		// The level is won only with no coins left and the player exactly on the exit's pixel
		// position, which requires being fully aligned with that cell.
		if(coinsLeft<=0&&playerPos[0]==goalPos[0] && playerPos[1]==goalPos[1]) beginLevelSummary();
	}
        
        
	// ################### METHOD PAINT REGION START #########################
	public void paintGame(Graphics g) {
		// Painter for state 1: clears the screen, ticks the countdown, draws board, enemies and
		// player inside the game area, then the pause overlay if requested and finally the HUD.
		g.setColor(0);                                  
		g.fillRect(0,0,screenWidth,screenHeight);
		// Whole seconds since stateStartTime are taken off timeLeft and the timestamp is moved
		// forward, keeping the leftover milliseconds: with dt 2350 ms, timeLeft drops by 2 and
		// stateStartTime becomes now-350. Counting stops once timeLeft is zero or less.
		int dt=(int)(System.currentTimeMillis()-stateStartTime);
		int seconds=dt/1000;
		if (seconds>0 && timeLeft>0) {
			stateStartTime=System.currentTimeMillis()-(dt%1000);    
			timeLeft-=seconds; 
			hudDirty=true;
		}

		// Clipping to the game area keeps the scrolled map from drawing over the panels.
		g.setClip(viewX,viewY,viewWidth,viewHeight);                
		drawBoard(g);                   
                
		if (app.saveState==2 && blinkOn) {
			g.setColor(0xff0000);
			g.drawString("", 1, viewY+1, Graphics.LEFT|Graphics.TOP);                       
		}

		// blink every 300ms
		if (System.currentTimeMillis() - blinkTime>300)
		{
			blinkOn=!blinkOn;
			blinkTime=System.currentTimeMillis();
		}
                
		for (int i=0;i<enemyCount;i++) enemies[i].draw(g);
		drawPlayer(g);                          
		g.setClip(0,0,screenWidth,screenHeight);        

		// A requested pause takes effect here: the pause text is drawn with a one-pixel black
		// shadow and gameState becomes 2, which updateGame does not advance.
		if (pauseRequested) {
			int lh=font.getHeight();
			int x=screenWidth>>1;
			int y=((screenHeight-lh))/2;                 
			g.setColor(0);
			g.drawString(TextResources.getText(24), x+1,y+1,Graphics.HCENTER|Graphics.TOP);
			g.setColor(0xffffff);                   
			g.drawString(TextResources.getText(24), x,y,Graphics.HCENTER|Graphics.TOP);             
			pauseRequested=false;
			gameState=2;
		}

		drawHud(g);
                
		hudDirty=false;
	}

	//Walk to the exit, then turn remaining time into score
	public void tallyBonus() {
		// Level-complete tick on the summary corridor. Until the player reaches goalPos it walks
		// right; on each tick before the end, time converts at 8 points per 4 seconds, with a
		// remainder under 4 worth 2 points a second. From timeLeft 10: 6 (+8), 2 (+8), 0 (+4).
		// Once on the exit with no time left the state changes and the method returns.
		if(playerPos[0]==goalPos[0] && playerPos[1]==goalPos[1]) {
			if (timeLeft<=0) {
                                
				// Last level -> ending
				if (levelIndex >= levelData.length - 2)
				{
					levelCleared = false; endShown = false; transitionDone = false;
					gameState = 9;
					prepareLevelEnd();
					stateStartTime = System.currentTimeMillis();
				}
				else                                       
				{                                               
					// Otherwise the next level is unlocked if this one was the furthest reached,
					// and the summary (state 8) waits 3000 ms in updateGame.
					if (levelIndex>=maxLevelReached) { 
                                        
						maxLevelReached=(byte)(levelIndex+1);   
						MainCanvas.saveLevel();
					} 
					gameState=8;     
					stateStartTime=System.currentTimeMillis(); 
				}

				return;

			}     
		} else movePlayer(RIGHT);     

		if (timeLeft<4) { score+=timeLeft*2; timeLeft=0; }
		else {timeLeft-=4; score+=8;}   
		// Best score is raised live so the HUD shows the new record while tallying.
		if (score>bestScore) bestScore=score; 

		repaint();
		serviceRepaints();
	}

	public void paintSummary(Graphics g) {              
		// Painter for state 6: the board, then centred lines for the finished level number (text
		// 25), text 29 with bestScore and text 30 with score, stepping y by 18, 12, 14 and 12
		// pixels.
		g.setClip(viewX, viewY,viewWidth, viewHeight);          
		g.setColor(0);                  
		g.fillRect(viewX,viewY,viewWidth,viewHeight);                   
		drawBoard(g);                           
		g.setFont(font);                        
		g.setColor(0xffffff);
		int y=viewY+5;
		int x=screenWidth/2;                    
		String[] fs={""+levelIndex};
		g.drawString(TextResources.getFormattedText(25,fs),x-4,y,Graphics.HCENTER|Graphics.TOP); 
		y+=18;          
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,Font.SIZE_SMALL));
		g.drawString(TextResources.getText(29),x,y,Graphics.HCENTER|Graphics.TOP); 
		y+=12;
		g.drawString(""+bestScore,x,y,Graphics.HCENTER|Graphics.TOP);
		y+=14;
		g.drawString(TextResources.getText(30),x,y,Graphics.HCENTER|Graphics.TOP); 
		y+=12;
		g.drawString(""+score,x,y,Graphics.HCENTER|Graphics.TOP);
		// The player disappears once on the exit.
		if (playerPos[0]!=goalPos[0]|| playerPos[1]!=goalPos[1]) drawPlayer(g);
		// The clip starts at viewY, which equals the top panel's height, so drawHud repaints only
		// the bottom panel here.
		g.setClip(viewX,viewY,viewWidth,screenHeight);
		drawHud(g);     
	}

	// ################### METHOD PAINT REGION END #########################
	// ################### MODE END SECTION START#########################

	//Draw the four map chunks
	public void drawBoard(Graphics g) {
		// Each chunk's top-left goes to mapOffsetX plus the widths of chunks to its left, and to
		// mapOffsetY+30 plus the heights of chunks above; the BOTTOM anchor at dy plus the chunk's
		// own height places its top edge at dy.
		int dx=mapOffsetX;
		for(int col=0;col<2;col++) {            
			int dy=mapOffsetY+30;           
			for(int row=0;row<2;row++) {
				g.drawImage(chunkImages[col][row], dx, dy+chunkImages[col][row].getHeight(), Graphics.BOTTOM|Graphics.LEFT);
				dy+=mapChunkHeight;     
			}
			dx+=mapChunkWidth;      
		}
	}

	public void updateEndScreen() {
		// Three phases for state 9: walk right until goalPos, wait 2000 ms, then show the end
		// image until a key is pressed, which saves, submits the score and sets transitionDone so
		// later ticks do nothing.
		if(transitionDone) return;
		if(endShown) {
			if (keyAction!=0) {        
				app.saveGame();         
				app.highScoreScreen.insertScore(score,this);      
				transitionDone=true;    
				stateStartTime=System.currentTimeMillis();      
			}       

		} else if(levelCleared) {                       
			if (System.currentTimeMillis()-stateStartTime>=2000) { 

				endShown=true;
				// The held key is cleared when the image appears, so only a new press ends it.
				keyAction=0;    
				repaint(); 
				serviceRepaints();

			}
		} else {

			if (playerPos[0]==goalPos[0]&&playerPos[1]==goalPos[1]) {       

				levelCleared= true;
				try{ endImage=Image.createImage("/images/end.png"); } catch(Exception e) {}
				stateStartTime=System.currentTimeMillis();
			} else movePlayer(RIGHT);                        

			repaint();      
			serviceRepaints();      
		}
	}

	/**
	 * Once endShown, draws the final image over the whole screen; before that, the corridor with
	 * the walking player until the exit is reached.
	 */
	public void paintEnd(Graphics g) {
		if(endShown) {                  
			g.setClip(0,0,screenWidth,screenHeight);        
			g.drawImage(endImage,0,0,Graphics.LEFT|Graphics.TOP);
		} else {                        
			g.setClip(viewX,viewY,viewWidth,viewHeight);    
			drawBoard(g);                   
			if(!levelCleared) drawPlayer(g);
		}
	}

	/**
	 * Linear search for the dug brick at cell (x, y); returns the first match or null.
	 */
	public MovingObject findObject(int x,int y) {
		for(byte i=0;i<movingObjects.size();i++) {      
			MovingObject mo=(MovingObject)movingObjects.elementAt(i);       
			if (mo.cell[0]==x&&mo.cell[1]==y) return mo;    
		}
		return null;
	}

	//############### PAINT GAME SECTION ######################
	public void paintLevel(Graphics g) {			
		// Full repaint used when needsRedraw is set: board and enemies, the player except in
		// states 6 and 8, the HUD, then one overlay. With no lives left the game-over image is
		// drawn; otherwise state 4 shows readyImage, state 7 text 19 and state 2 text 24, each
		// line shadowed and the block centred vertically. Other states draw no text, since nLines
		// stays 0.
		g.setClip(viewX,viewY,viewWidth,viewHeight);    
		drawBoard(g);                   

		if(gameState!=8&&gameState!=6) drawPlayer(g);             
		for(byte i=0;i<enemyCount;i++) enemies[i].draw(g);

		g.setClip(0,0,screenWidth,screenHeight);        
		drawHud(g);
                
		if (app.saveState==2) {
			g.setColor(0xff0000);
			g.drawString("", 1, 1,Graphics.LEFT|Graphics.TOP);
		}
                
		if (lives<=0) g.drawImage(gameOverImage, screenWidth/2, viewY+viewCenterY, Graphics.HCENTER|Graphics.VCENTER);
		else {
                       
			String line[]=null;                     
			byte nLines=0;                  
			switch (gameState) {

				case 4: 
					g.drawImage(readyImage,screenWidth/2, viewY+viewCenterY, Graphics.HCENTER|Graphics.VCENTER);
					break;                                  

				case 7:

					nLines=1;               
					line=new String[nLines];
					line[0]=TextResources.getText(19);              
                                        
                                        break;

				case 2:

					nLines = 1;
					line = new String[nLines];
					line[0] = TextResources.getText(24);
                                        
					break;
			}
			int lineHeight=font.getHeight()+2,              
			cx=screenWidth>>1,                              
			y=(screenHeight-lineHeight*nLines)/2;      

			for(byte i=0;i<nLines;i++) { 
				g.setColor(0);                  
				g.drawString(line[i], cx+1,y+1,Graphics.HCENTER|Graphics.TOP);
				g.setColor(0xffffff);                   
				g.drawString(line[i], cx,y,Graphics.HCENTER|Graphics.TOP);
                               
				y+=lineHeight;          
			}                               
		}
	}

	//Tiles: 0 brick, 3 ladder, 4 bar, 5 coin, 6 exit, 10 empty
	public void movePlayer(int command) {
                
		// Applies one command according to moveState. Falling (2) ignores the command: when
		// row-aligned it keeps going if the cell below is above 3 and otherwise lands; on the
		// bottom row nothing changes.
		if(moveState==2) {                   //falling
			if(playerPos[1]%tileHeight==0) {                        
				int sv=playerPos[1]/tileHeight+1;       
				if(sv<mapRows) { 
					int sx=playerPos[0]/tileWidth;
					if(tileMap[sx][sv]>3)  
						moveDown(); 
					else {
                               
						switch(lastDirection) { 
							case LEFT: animFrame=0; break;
							case RIGHT:  animFrame=2; break;
						} 
						moveState=0; 
					}
				}
			} else {                        
				// Mid-fall the player steps down; on reaching a row it collects a coin, grabs a
				// bar (4), or lands with a 50 ms vibration if its cell is not a dug hole (100) and
				// a cell of value 3 or less lies below it, or below its right-hand neighbour when
				// straddling two columns.
				moveDown();
				if(playerPos[1]%tileHeight==0) {        
					int ax=playerPos[0]/tileWidth;
					int ay=playerPos[1]/tileHeight;
					collectCoin(ax,ay);                     
					if (tileMap[ax][ay]==4) {    
                                        
						animFrame=6; moveState=3; 
					} else if(tileMap[ax][ay]!=100&&(tileMap[ax][ay+1]<=3||(playerPos[0]%tileWidth!=0&&tileMap[ax+1][ay+1]<=3))) {                                                                    
                                        
						switch(lastDirection) { 
							case LEFT: animFrame=0; break;
							case RIGHT: animFrame=2; break;
						} 
						moveState=0; 
						vibrate(50);

					}
				}
			}
                        
		} else if(moveState==3) {   //hanging

			switch(command) {
				case UP: {
					// Hanging (3): UP climbs onto a ladder above. Alignment, or being exactly one
					// moveStep off either side, is accepted, and the step snaps toward the ladder
					// column: with x 39, dx is 3, the ladder is looked up in column (39-3)/12 = 3
					// and moveLeft brings x to 36.
					int dx=playerPos[0]%tileWidth;
					if (dx==0) {    
						int y=playerPos[1]-moveStep;
						if (y>=0) { 
							int ay=y/tileHeight;
							int ax=playerPos[0]/tileWidth;
							if(tileMap[ax][ay]==3) {                     
								lastDirection=UP;
								moveState=1;
								animFrame=(byte)((animFrame+1)%2+4);
								moveUp(); 
							}
						}
					} else if (dx==moveStep) {                      
						int y=playerPos[1]-moveStep;    
						if (y>=0) {
							int ax=(playerPos[0]-moveStep)/tileWidth;
							int ay=y/tileHeight;
							if(tileMap[ax][ay]==3) {
								lastDirection=UP;
								moveState=1; 
								animFrame=(byte)((animFrame+1)%2+4);                                                            
								moveLeft();  
							}
						}                       
					} else if (dx==tileWidth-moveStep) {    
						int y=playerPos[1]-moveStep;
						if(y>=0) {
							int ax=(playerPos[0]+moveStep)/tileWidth;
							int ay=y/tileHeight;
							if (tileMap[ax][ay]==3) {
								lastDirection=UP;                                               
								moveState=1; 
								animFrame=(byte)((animFrame+1)%2+4);
								moveRight();    
							}                                                       
						}                       
					}                               
					break;
				}
                                        
				case LEFT: 
					lastDirection=LEFT;                             
					// Along a bar the next cell must have value 3 or more; the frame alternates 6
					// and 7. On reaching a new cell that is not a bar, the player stands on solid
					// ground, stands on a ladder top with frame 4, or starts falling.
					if (playerPos[0]%tileWidth==0) {        
						int x=playerPos[0]/tileWidth-1;
						if(x>=0) {
							int ay=playerPos[1]/tileHeight;
							if(tileMap[x][ay]>=3) {  
								animFrame=(byte)((animFrame+1)%2+6);    
								moveLeft(); 
							}                                       
						}
                                        
					} else {                                                   
						animFrame=(byte)((animFrame+1)%2+6);    
						moveLeft();     
						if (playerPos[0]%tileWidth==0) {
							int ax=playerPos[0]/tileWidth;
							int ay=playerPos[1]/tileHeight;
							collectCoin(ax,ay);             
                                                        
							if(tileMap[ax][ay]!=4) {     
								if (tileMap[ax][ay+1]<3) {
									switch(lastDirection) {
										case LEFT: animFrame=0; break;
										case RIGHT:  animFrame=2; break;
									}
									moveState=0; 
								} else if(tileMap[ax][ay+1]==3) {
									animFrame=4; moveState=0; 
								} else {                                  
									animFrame=8; moveState=2;    
								}
							}
						}
					}                                
					break;
                                        
				case RIGHT:
					// Mirror of LEFT, checking the cell to the right within mapCols.
					lastDirection=RIGHT;                    
					if(playerPos[0]%tileWidth==0) { 
						int x=playerPos[0]/tileWidth+1;
						if(x<mapCols) {
							int ay=playerPos[1]/tileHeight;                                                         
							if(tileMap[x][ay]>=3) { 
								animFrame=(byte)((animFrame+1)%2+6);    
								moveRight(); 
							}                                       
						}       
					} else {                                
						animFrame=(byte)((animFrame+1)%2+6);    
						moveRight();    
						if(playerPos[0]%tileWidth==0) {                 
							int ax=playerPos[0]/tileWidth;
							int ay=playerPos[1]/tileHeight;
							collectCoin(ax,ay);             
                                                        
							if(tileMap[ax][ay]!=4) {
								if (tileMap[ax][ay+1]<3) {

									switch(lastDirection) { 
										case LEFT: animFrame=0; break;
										case RIGHT:  animFrame=2; break;
									} 
									moveState=0; 
								} else if (tileMap[ax][ay+1]==3) {

									animFrame=4; moveState=0;
								} else {                                 
									animFrame=8; moveState=2; 
								}
							}                               
						}
					}
					break;
			
				// DOWN lets go: if the cell below is above 3 the player drops one step at once and
				// falls; otherwise it stands.
				case DOWN: {
                               
					int x=playerPos[0]/tileWidth;                           
					int y=playerPos[1]/tileHeight+1;                                                        
					if(tileMap[x][y]>3) {
						playerPos[1]+=moveStep; 
						animFrame=8; moveState=2; 
					} else {                                        
						switch(lastDirection) {                                                 
							case LEFT: animFrame=0; break;
							case RIGHT: animFrame=2; break;
						} 
						moveState=0;         
					}                               
					break;
				}
			}
		}

		else if(moveState==4) {	//digging
			// Digging (4): with no dig in progress, tries the brick diagonally below in the facing
			// direction; a successful start keeps moveState at 4 and returns, and every other path
			// reaches moveState 0 below.
			if (pendingObject==null) {
				switch(lastDirection) {
					case LEFT:
						// LEFT needs the player row-aligned and at least half a tile from the left
						// edge. With dx under half a tile the player mostly occupies column x/12,
						// so the brick is one column left and the player snaps left by dx;
						// otherwise the brick is in column x/12 and the player snaps right: x 20
						// gives brick column 1 and player x 24.
						if (playerPos[0]>=halfTileWidth && playerPos[1]%tileHeight==0) {
							int dx=playerPos[0]%tileWidth;
							if (dx<halfTileWidth) {
								int cx=playerPos[0]/tileWidth-1;
								int cy=playerPos[1]/tileHeight+1;
								// The brick must be solid (0) with empty (10) above it.
								if (tileMap[cx][cy]==0 && tileMap[cx][cy-1]==10) {
									//An enemy stands on the brick
									if (hasEnemyOn(cx,cy)) {
										pendingObject=new MovingObject(cx,cy);
										pendingObject.state=2;
										movingObjects.addElement(pendingObject);
										pendingObject=null;
										break;
									}
									playerPos[0]-=dx;
									// Snapping may place the player on a coin cell, collected
									// here.
									collectCoin(cx+1,cy-1);
									pendingObject=new MovingObject(cx,cy);
									movingObjects.addElement(pendingObject);
									playMusic(1,1);
									return;
								}
								break;
							}
							int cx=playerPos[0]/tileWidth;
							int cy=playerPos[1]/tileHeight+1;
							if (tileMap[cx][cy]==0 && tileMap[cx][cy-1]==10) {
								if (hasEnemyOn(cx,cy)) {
									pendingObject=new MovingObject(cx,cy);
									pendingObject.state=2;
									movingObjects.addElement(pendingObject);
									pendingObject=null;
									break;
								}
								playerPos[0]=(short)(playerPos[0]-dx+tileWidth);
								collectCoin(cx+1,cy-1);
								pendingObject=new MovingObject(cx,cy);
								movingObjects.addElement(pendingObject);
								playMusic(1,1);
								return;
							}
						}
						break;

					case RIGHT:
						// RIGHT mirrors LEFT with an upper x bound: dx under half a tile targets
						// column x/12+1 and snaps left, otherwise column x/12+2 with a snap right;
						// x 20 gives brick column 3 and player x 24.
						if (playerPos[0]<mapPixelWidth-tileWidth-halfTileWidth && playerPos[1]%tileHeight==0) {
							int dx=playerPos[0]%tileWidth;
							if (dx<halfTileWidth) {
								int cx=playerPos[0]/tileWidth+1;
								int cy=playerPos[1]/tileHeight+1;
								if (tileMap[cx][cy]==0 && tileMap[cx][cy-1]==10) {
									if (hasEnemyOn(cx,cy)) {
										pendingObject=new MovingObject(cx,cy);
										pendingObject.state=2;
										movingObjects.addElement(pendingObject);
										pendingObject=null;
										break;
									}
									playerPos[0]-=dx;
									collectCoin(cx-1,cy-1);
									pendingObject=new MovingObject(cx,cy);
									movingObjects.addElement(pendingObject);
									playMusic(1,1);
									return;
								}
								break;
							}
							int cx=playerPos[0]/tileWidth+2;
							int cy=playerPos[1]/tileHeight+1;
							if (tileMap[cx][cy]==0 && tileMap[cx][cy-1]==10) {
								if (hasEnemyOn(cx,cy)) {
									pendingObject=new MovingObject(cx,cy);
									pendingObject.state=2;
									movingObjects.addElement(pendingObject);
									pendingObject=null;
									break;
								}
								playerPos[0]=(short)(playerPos[0]-dx+tileWidth);
								collectCoin(cx-1,cy-1);
								pendingObject=new MovingObject(cx,cy);
								movingObjects.addElement(pendingObject);
								playMusic(1,1);
								return;
							}
						}
						break;
				}
				moveState=0;
			} else if (pendingObject.state==1) {
				moveState=0;
				pendingObject=null;
			}
		}

		else if(moveState==1) {      //climbing
			switch(command) {
                        
				case UP: 
					lastDirection=UP;
					// Climbing (1): UP from a row boundary needs a ladder in the cell above;
					// between rows the climb always continues.
					if(playerPos[1]%tileHeight==0) {        
						int y=playerPos[1]/tileHeight-1;
						if(y>=0) {
							int x=playerPos[0]/tileWidth;
							if(tileMap[x][y]==3) {                                               
								animFrame=(byte)((animFrame+1)%2+4);
								moveUp();       
							} 
						}
					} else moveUp();        
                                        
					break;
                                        
				case LEFT: {                               
					// Stepping off sideways: the cell at the new left edge must have value 3 or
					// more, and if the player is between rows so must the cell below it; walking
					// then resumes.
					int x=(playerPos[0]-moveStep);  
					if(x>=0) {
						int sx=x/tileWidth;
						int sy=playerPos[1]/tileHeight;
						if (tileMap[sx][sy]>=3&&(playerPos[1]%tileHeight==0||tileMap[sx][sy+1]>=3)) { 
							lastDirection=LEFT;
							moveState=0; 
							animFrame=(byte)((animFrame+1)%2);
							moveLeft();     
						}
					}
					break;
				}
                                        
				case RIGHT: {                            
					// RIGHT tests the cell under the player's right edge after the step, x +
					// tileWidth - 1 + moveStep.
					int sxx=(playerPos[0]+tileWidth-1+moveStep);    
					if (sxx<mapPixelWidth) {        
						int sx=sxx/tileWidth;
						int sy=playerPos[1]/tileHeight;
						if(tileMap[sx][sy]>= 3&&(playerPos[1]%tileHeight==0||(tileMap[sx][sy+1]>=3))) {   
							lastDirection=RIGHT;
							moveState=0; 
							animFrame=(byte)((animFrame+1)%2+2);
							moveRight();    
						}
					}                               
					break;
				}
                                        
				case DOWN:   
					lastDirection=DOWN;     
					// DOWN from a row boundary needs a cell of value 3 or more below; between rows
					// it continues and, on reaching a row, grabs a bar, starts falling into a cell
					// above 3, or otherwise stays climbing.
					if(playerPos[1]%tileHeight==0) {
						int y=playerPos[1]/tileHeight+1;
						if (y<mapRows&&tileMap[playerPos[0]/tileWidth][y]>=3) {
							animFrame=(byte)((animFrame+1)%2+4);
							moveDown();     
						}
					} else {
						moveDown();
						if (playerPos[1]%tileHeight==0) {
							int ax=playerPos[0]/tileWidth;
							int ay=playerPos[1]/tileHeight;
							if(tileMap[ax][ay]==4) {
								animFrame=6; moveState=3;
							} else if (tileMap[ax][ay]>3) {
  	  							animFrame=8; moveState=2; 
							}                               
						}
					} 
					break;
			}
		}

		else if (moveState==0) {     //walking

                
			switch (command) {
                        
				case UP: {
					// Walking (0): UP starts a climb only when both the cell above and the
					// player's own cell are ladders, with the same one-step snap as on a bar.
					int dx=playerPos[0]%tileWidth;
					if (dx==0) {    
						int y=playerPos[1]-moveStep;
						if (y>=0) { 
							int ay=y/tileHeight;
							int ax=playerPos[0]/tileWidth;                  
							if(tileMap[ax][ay]==3 && tileMap[ax][ay+1]==3) {
								lastDirection=UP;
								moveState=1; 
								animFrame=(byte)((animFrame+1)%2+4);
								moveUp();       
							}
						}
					} else if (dx==moveStep) {                      
						int y=playerPos[1]-moveStep;    
						if (y>=0) {
							int ax=(playerPos[0]-moveStep)/tileWidth;
							int ay=y/tileHeight;                    
							if(tileMap[ax][ay]==3 && tileMap[ax][ay+1]==3) {
								lastDirection=UP;
								moveState=1; 
								animFrame=(byte)((animFrame+1)%2+4);
								moveLeft();     
							}
						}
					} else if (dx==tileWidth-moveStep) {    
						int y=playerPos[1]-moveStep;
						if (y>=0) {
							int ax=(playerPos[0]+moveStep)/tileWidth;
							int ay=y/tileHeight;
							if(tileMap[ax][ay]==3 && tileMap[ax][ay+1]==3) {
								lastDirection=UP;
								moveState=1; 
								animFrame=(byte)((animFrame+1)%2+4);
								moveRight();    
							}                       
						}                       
					}
					break;
				}

				case LEFT:  
					// A change of direction flips to the other facing's frame pair before moving.
					if (command != lastDirection) {
						lastDirection=LEFT;
						animFrame=(byte)((animFrame+1)%2);                                      
					}

					// At a column boundary a cell below 3 ahead blocks the move; between columns
					// the step always happens and, on reaching a column, a coin is collected, a
					// bar grabbed when row-aligned, or a fall started when off a ladder above a
					// cell above 3.
					if(playerPos[0]%tileWidth==0) {
						int x=playerPos[0]/tileWidth-1;
						if (x>=0) {
							int y=playerPos[1]/tileHeight;
							if(tileMap[x][y]>=3) { 
								animFrame=(byte)((animFrame+1)%2);
								moveLeft(); 
							}                                       
						}
					} else {                                 
						moveLeft(); 
						if (playerPos[0]%tileWidth==0) {
							int ax=playerPos[0]/tileWidth;
							int ay=playerPos[1]/tileHeight;
							collectCoin(ax,ay);     
                               
							if (playerPos[1]%tileHeight==0&&tileMap[ax][ay]==4) { 
								animFrame=6; moveState=3;                                                                   
							} else if (tileMap[ax][ay]!=3&&tileMap[ax][ay+1]>3) { 
                                        
								animFrame=8; moveState=2;                                                                    
							} 
						}
					}
					break;

				case RIGHT:

					// Mirror of LEFT with frames 2 and 3 and the mapCols bound.
					if (command != lastDirection) {                 
						lastDirection=RIGHT;
						animFrame=(byte)((animFrame+1)%2+2);                    
					}

					if (playerPos[0]%tileWidth==0) {        
						int x=playerPos[0]/tileWidth+1;
						if (x<mapCols) {
							int y=playerPos[1]/tileHeight;                                                  
							if(tileMap[x][y]>=3) { 
								animFrame=(byte)((animFrame+1)%2+2);
								moveRight();    
							}                               
						}
					} else {                                
						moveRight(); 
						if (playerPos[0]%tileWidth==0) {
							int ax=playerPos[0]/tileWidth;
							int ay=playerPos[1]/tileHeight;                                                 
							collectCoin(ax,ay);                     
				
                                                        
							if (playerPos[1]%tileHeight==0&&tileMap[ax][ay]==4) { 
								animFrame=6; moveState=3;                                                                   
							} else if (tileMap[ax][ay]!=3&&tileMap[ax][ay+1]>3) {  
								animFrame=8; moveState=2;                                                                    
							}                               
						}
					}
					break;

				case DOWN: {
					// DOWN starts climbing down when a ladder is below, or when standing on a
					// ladder above a cell above 3; the bottom row is excluded, and the one-step
					// snaps match UP.
					int sx=playerPos[0]%tileWidth;
					if(sx==0) {
						int sy=playerPos[1]/tileHeight;
						if(sy<mapRows-1) { 
							int sx2=playerPos[0]/tileWidth;
							if(tileMap[sx2][sy+1]==3 || (tileMap[sx2][sy]==3&&tileMap[sx2][sy+1]>3)) {   
								lastDirection=DOWN;
								moveState=1; 
								animFrame=(byte)((animFrame+1)%2+4);    
								moveDown();     
							}
						} 
					} else if(sx==moveStep) {                                          
						int sy=playerPos[1]/tileHeight;
						if(sy<mapRows-1) {        
							int sx2=(playerPos[0]-moveStep)/tileWidth;
							if(tileMap[sx2][sy+1]==3 || (tileMap[sx2][sy]==3&&tileMap[sx2][sy+1]>3)) {   
								lastDirection=DOWN;
								moveState=1; 
								animFrame=(byte)((animFrame+1)%2+4);    
                                        
								moveLeft();     
							}
						} 
					} else if(sx==tileWidth-moveStep) {    
						int sy=playerPos[1]/tileHeight;
						if(sy<mapRows-1) {        
							int sx2=(playerPos[0]+moveStep)/tileWidth;
							if(tileMap[sx2][sy+1]==3 || (tileMap[sx2][sy]==3&&tileMap[sx2][sy+1]>3)) {   
								lastDirection=DOWN;
								moveState=1; 
								animFrame=(byte)((animFrame+1)%2+4);    

								moveRight();    
							}
						} 
					}                       
					break;
				}

				// FIRE switches to digging; the dig itself is tried on the next call.
				case FIRE:                     
					moveState=4;                    
					command=-1;                      
					break;
                        }
                }
	}

	/**
	 * Does nothing unless the cell holds a coin (5). A coin is worth 10 points and its cell is
	 * cleared through setTile; the last coin draws the exit tile back at goalPos, which loadLevel
	 * had cleared, and plays track 3, while others play track 0.
	 */
	private void collectCoin(int cellX,int cellY) {
                
		if (tileMap[cellX][cellY] == 5) {
			coinsLeft--;                    
			score+=10;                      
			setTile((byte)10, cellX, cellY);
			hudDirty=true;          
			if (coinsLeft==0) {                                             
				//Last coin opens the exit
				setTile((byte)6, goalPos[0] / tileWidth, goalPos[1] / tileHeight);
				playMusic(3,1); 
			} else playMusic(0, 1);       
		}
	}

	/**
	 * Moves up one step and scrolls the map down by the same amount while it is scrolled (offset
	 * below 0) and the player's centre is more than half a view above the map bottom; the offset
	 * is clamped at 0.
	 */
	private void moveUp() {         
		playerPos[1]-=moveStep;         
		if (mapOffsetY<0&& mapPixelHeight-playerPos[1]-halfTileHeight>viewCenterY) {   
			mapOffsetY+=moveStep;           
			if (mapOffsetY > 0) mapOffsetY=0;       
			mapBottomEdge= (short)(mapOffsetY+mapPixelHeight);
		}
	}

	/**
	 * Scrolls the map up while its bottom edge is below the view's and the player's centre is past
	 * the view centre; the viewY terms cancel, leaving mapBottomEdge > viewHeight.
	 */
	private void moveDown() {       
		playerPos[1]+=moveStep; 
		if(mapBottomEdge + viewY > viewY + viewHeight && playerPos[1]+halfTileHeight >viewCenterY) {   
			mapOffsetY-=moveStep;
			mapBottomEdge=(short)(mapOffsetY+mapPixelHeight);
		}
	}

	/**
	 * Horizontal counterpart of moveUp, clamped at offset 0.
	 */
	private void moveLeft() {
		playerPos[0]-=moveStep; 
		if (mapOffsetX<0 && mapPixelWidth-playerPos[0]-halfTileWidth>viewCenterX) {    
			mapOffsetX+=moveStep;                   
			if (mapOffsetX>0) mapOffsetX=0;                 
			mapRightEdge=(short)(mapOffsetX+mapPixelWidth);
		}
	}

	private void moveRight()
	{
		// Counterpart of moveDown, clamped at viewWidth-mapPixelWidth so the map's right edge
		// never moves inside the view's.
		playerPos[0]+=moveStep; 
		if(mapRightEdge+viewX>viewX+viewWidth && playerPos[0]+halfTileWidth > viewCenterX) {
			mapOffsetX-=moveStep;    
			if (mapOffsetX<viewWidth-mapPixelWidth)                
				mapOffsetX= (short)(viewWidth-mapPixelWidth);   
			mapRightEdge= (short)(mapOffsetX + mapPixelWidth);
		}
	}

	//Is an enemy standing on top of the cell
	public boolean hasEnemyOn(int destx,int desty) { 
                
		// True when an enemy's cell is directly above the target, or when an enemy between two
		// columns has its right-hand column above it.
		for(byte i=0;i<enemyCount;i++) {
			int ex=enemies[i].position[0]/tileWidth;
			int ey=enemies[i].position[1]/tileHeight;
			if(ex==destx&&ey+1==desty) return true;
			if((enemies[i].position[0]%tileWidth!=0)&&ex+1==destx&&ey+1==desty) return true;
		}
                
		return false;
	}

	public void drawPlayer(Graphics g) {            
       
		// Frames at or past the end of playerFrames are skipped; screen position is map position
		// plus scroll offset plus view origin.
		if (animFrame < playerFrames.length)                            
			playerFrames[animFrame].draw(g,
					playerPos[0]+mapOffsetX+viewX,
					playerPos[1]+mapOffsetY+viewY);
	}

	//Redraw one cell in the chunk images and store the tile
	public void setTile(byte tile, int ax,int ay) {                 

		// Cells outside the map are ignored. Otherwise the cell's chunk and local position are
		// found as in buildChunkImages, the clip is narrowed to the cell, and the cell is rebuilt:
		// black fill, the background pieces overlapping it, the tile sprite for values below 10
		// (10 and 100 leave only background), and finally the value in tileMap.
		if(ax < 0 || ay < 0 || ax >= mapCols || ay >= mapRows) return; 
		int sx=ax*tileWidth;    
		int sy=ay*tileHeight;  
                
		int bx=sx/mapChunkWidth;
		int by=sy/mapChunkHeight;
		Graphics g=chunkImages[bx][by].getGraphics();
                
		int dx=sx%mapChunkWidth;    
		int dy=sy%mapChunkHeight;     
		g.setClip(dx,dy,tileWidth,tileHeight);
		g.setColor(0);
		g.fillRect(dx,dy,tileWidth,tileHeight);
               
		// fx is the left edge of the 40-pixel background column holding the cell, in chunk
		// coordinates; a cell crossing a 40-pixel boundary needs two pieces, so with sx 36 pieces
		// start at 0 and 40.
		int fx=sx/40*40-bx*mapChunkWidth;
		int tx=1;
		if((sx+tileWidth)/40!=sx/40) tx++;
		// Cells in the top 40 pixels get background slot 0.
		if(sy/40==0) {
			for(int i=0;i<tx;i++)   {       
				backgroundTiles[0].draw(g,fx,0); 
				fx+=40;
			} 
		} else {                
			for(int i=0;i<tx;i++) {
				// vy counts whole 40-pixel bands from the cell's top to the map bottom, and only
				// the bottom two bands have background: vy 1 draws slot 1 at mapPixelHeight-80, vy
				// 0 slot 2 at mapPixelHeight-40. A vy-1 cell reaching into the last band also gets
				// slot 2: with mapPixelHeight 120 and sy 72, vy is 1 and (120-72-12)/40 is 0.
				int vy=(mapPixelHeight-sy)/40; if(vy<2) {                                                                                               
					int vys=mapPixelHeight-(vy+1)*40-by*mapChunkHeight;     
					backgroundTiles[2-vy].draw(g,fx,vys);
				
					if(vy==1 && ((mapPixelHeight-sy-tileHeight)/40)==0) {
						backgroundTiles[2].draw(g,fx,vys+40);
					}
				}
				fx+=40;
			}
		}
		
		if(tile<10)  {          
			tileSprites[tile].draw(g,dx,dy);                
		}
		tileMap[ax][ay]=tile; 

	}
        
	/**
	 * A pending full redraw replaces the state painter for one frame. Otherwise state 1 uses
	 * paintGame plus the arrow image, 6 paintSummary and 9 paintEnd; any other state draws nothing
	 * here.
	 */
	public void paint(Graphics g)  {
                
		if(needsRedraw) {                               
			g.setColor(0);                  
			g.fillRect(0,0,screenWidth,screenHeight); 
			paintLevel(g);                 
			needsRedraw=false;              
			return;
                       
		}

		switch (gameState) {                    

			case 1: 
                                
				paintGame(g);
				g.drawImage(MainCanvas.arrowImage, 0, screenHeight, Graphics.BOTTOM|Graphics.LEFT);               
				break;

			case 6:
				paintSummary(g);
				break;

			case 9:
				paintEnd(g);
				break;
                        }

	}
        
	// ################### MODE END SECTION END#########################
	// ################### INPUT AND TILE MANAGMENT REGION START#########################

	//Input keys java action
	public int getGameAction(int keyCode) {

		// Number keys 2, 8, 4, 6 and 5 map to UP, DOWN, LEFT, RIGHT and FIRE; codes -6 and -7 pass
		// through unchanged so updateGame can test keyAction against -6; anything else uses the
		// Canvas mapping. keyReleased uses the same mapping, so press and release match.
		switch (keyCode) {

			case KEY_NUM2:
				return UP;

			case KEY_NUM8:
				return DOWN;

			case KEY_NUM4:
				return LEFT;

			case KEY_NUM6:
				return RIGHT;

			case KEY_NUM5:
				return FIRE;

			case -7:                              
				return -7;
                                
			case -6: return -6;
                       
			default:                
				return super.getGameAction(keyCode);
		}
	}

	public void keyPressed(int keyCode) {
                
		// Star toggles pause: from state 2 play resumes with the timer base reset, otherwise
		// requestPause is called. Any other key replaces keyAction, so only the latest key drives
		// movement.
		switch(keyCode) {
                
			case KEY_STAR: 
                                
				if (gameState==2) {
					gameState=1;
					stateStartTime=System.currentTimeMillis(); 
				} else requestPause();
				break;

			default:
				keyAction=getGameAction(keyCode);
				break;
		}
	}

	//Pause on the next frame
	public void requestPause() {
		// Only the ready (4) and playing (1) states can pause. The flag is applied by paintGame,
		// which runs only in state 1, so a request made on the ready screen takes effect once play
		// starts.
		if (gameState==4 || gameState ==1) { pauseRequested=true;
			stateStartTime=System.currentTimeMillis();      }
	}

	public boolean isOpenTile(byte tileId) {
		// True for values above 3 except 8 and 9, the two in-between dig images.
		return tileId>3&&tileId != 8&&tileId != 9;              
	}

	//Key release
	public  void keyReleased(int keyCode) {
               
		// Only releasing the key behind the current action stops it; releasing an earlier key
		// while a newer one is held changes nothing.
		if(getGameAction(keyCode) ==keyAction) keyAction = 0;           
	}

	// ################### INPUT AND TILE MANAGMENT REGION END#########################
	// ################### STATE UPDATE MATNAGER REGION START#########################

	public void loseLife() {
                
		// Called when the death animation ends: paints one last frame, enters state 3 and takes a
		// life. With none left and app.saveState equal to 1 the game ends at once in state 7;
		// otherwise a full redraw shows the level, with the game-over image when lives reached
		// zero, and after 1500 ms resumeLevel handles the rest.
		repaint();      
		serviceRepaints();
                
		gameState=3;             
		lives--;  
		if(lives<=0 && app.saveState==1) gameOver();
		else {
			needsRedraw=true;          
			repaint();                       
			serviceRepaints(); 
		}
                
		stateStartTime=System.currentTimeMillis(); 
	}

	//Restart the level, or end the game when no lives are left
	public void resumeLevel() {
		// With no lives left: save, offer the score to the high-score table (showing the main menu
		// if insertScore returns false), remove continue, and enter state -1, which neither
		// updateGame nor paint handles, so the game stops. Otherwise the same level reloads with
		// full time and the ready screen.
		if (lives<=0) {                 
			app.saveGame();
			if(!app.highScoreScreen.insertScore(score,MainCanvas.mainMenu)) showScreen(MainCanvas.mainMenu);  
			MainCanvas.mainMenu.removeCommand(continueCommand);      
			needsRedraw=true;                  
			repaint();                                               
			gameState=-1;                   
			stateStartTime=System.currentTimeMillis();      
                        
		} else {
			loadLevel(levelIndex);  
			timeLeft = 200;
			stateStartTime=System.currentTimeMillis();      
			gameState = 4;         
			needsRedraw=true;           
			repaint();        
		}
	}

	//Level complete
	public void beginLevelSummary() {

		// Loads the summary corridor and enters state 6 for tallyBonus, with track 4. If loading
		// throws, an alert with the exception text stays until dismissed, after which a new
		// MainCanvas takes over.
		try{
			prepareLevelSummary(); 
			gameState = 6;
			needsRedraw=true;
			repaint();      
			playMusic(4,1); 
		} 
		catch(Exception e) {                    
			Alert a=new Alert("An exception has occured", e.toString(), null,AlertType.ERROR);
			a.setTimeout(Alert.FOREVER);                    
			Display.getDisplay(app).setCurrent(a, new MainCanvas(app,false));
		}
	}


	public void advanceLevel() {
		// Called after the 3000 ms summary: next level index, full time, ready state.
		levelIndex++;   
		loadLevel(levelIndex);                          
		timeLeft = 200;
		stateStartTime=System.currentTimeMillis();      
		gameState=4; 
		needsRedraw=true;                       
		repaint();        
	}

	public void gameOver() {
		// Saves and enters state 7, where updateGame advances nothing and the -6 key returns to
		// the main menu.
		app.saveGame();
		gameState=7; 
		needsRedraw=true;                       
		repaint();        
		stateStartTime=System.currentTimeMillis();      
	}

	public static void checkMusicFiles() {  
		// For each index of musicAvailable, records whether the resource /index.mid can be opened,
		// closing each stream right away.
		for(int i=0;i<musicAvailable.length;i++) {
			try {
				musicAvailable[i]=false;
				InputStream is=GameMidlet.instance.getClass().getResourceAsStream("/"+i+".mid"); 
				if (is!=null) {
					musicAvailable[i]=true;
					is.close();
				}
			} catch(Exception e) { e.printStackTrace(); }   
		}      
	}
       
	/**
	 * Plays a track on the one shared Player: any current player is released first, even when the
	 * new track's category is switched off. A musicLoops entry of 0 needs musicEnabled and 1 needs
	 * sfxEnabled. repeatFlag 0 sets a loop count of -1, which Player treats as endless; other
	 * values play that many times. Every exception, including an index outside the arrays, is
	 * swallowed.
	 */
	public static void playMusic(int songIndex,int repeatFlag) { 
              
		try {
			if (!musicAvailable[songIndex]) return; 
              
			if (currentPlayer!=null) {

				currentPlayer.deallocate(); 
				currentPlayer.stop();
				currentPlayer.close();
				currentPlayer=null;
			}
              
			if (musicLoops[songIndex]== 0&& musicEnabled|| musicLoops[songIndex]==1&&sfxEnabled) {
				currentPlayer=Manager.createPlayer(GameMidlet.instance.getClass().getResourceAsStream("/"+songIndex+".mid"),"audio/midi");

				loopCount=repeatFlag; 
				if (repeatFlag==0) loopCount=-1;
				currentPlayer.setLoopCount(loopCount);
				currentPlayer.start();
				currentTrack=songIndex;
			}
		} catch (Exception e) { }
	}

	/**
	 * Stops the shared player only if it is playing track index.
	 */
	public static void stopMusic(int index) {
		
		try { 
			if(!musicAvailable[index]) return;
			if (currentPlayer!=null&&currentTrack==index) {
				currentPlayer.stop(); 
				currentPlayer.close();
				currentPlayer=null;
				currentTrack=-1;
			}
		} catch (Exception e) { }
	}

	/**
	 * Stops the shared player only when its track has musicLoops entry 0; sound effects keep
	 * playing.
	 */
	public static void stopLoopedMusic() {
		try {
			if (currentPlayer!=null && musicLoops[currentTrack] == 0) {
				currentPlayer.stop();
				currentPlayer.close();
				currentPlayer=null;
				currentTrack=-1;
			}
		} catch(Exception e) { }
	}

	//Stop running music and remember it for resumeMusic
	public static void pauseMusic() {
		// Only a started track with musicLoops entry 0 is remembered in suspendedTrack; effects
		// are left alone.
		if (currentPlayer!=null && currentPlayer.getState()==Player.STARTED && currentTrack!=-1 && musicLoops[currentTrack]==0) {                   
			suspendedTrack=currentTrack;
			stopLoopedMusic();
		}
	}

	public static void resumeMusic() {
		// Restarts the remembered track from the beginning with endless looping, since a new
		// Player is created. With nothing remembered, suspendedTrack is -1, the lookup inside
		// playMusic throws and is swallowed, and the current sound keeps playing. suspendedTrack
		// is cleared once a player is running.
		playMusic(suspendedTrack, 0); 
		if (currentPlayer!=null && currentPlayer.getState()==Player.STARTED) {
			suspendedTrack=-1;
		}
	}

	public static void vibrate(int duration) {
		// Vibrates for duration ms only when vibrationEnabled.
		if (vibrationEnabled) Display.getDisplay(GameMidlet.instance).vibrate(duration);
	}
        
}
