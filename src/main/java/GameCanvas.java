/*
 * Runs the screen of a MIDP phone game as a state machine (logo, title carousel, loading, play),
 * repainted every FRAME_MS milliseconds by a background thread. Key presses become bit masks that
 * each state's input handler tests. In play, changeLevel releases the old level and enterLevel
 * builds the main town, a small fixed map or a generated dungeon; drawWorld then updates and draws
 * everything each frame. Progress lives in the stats and bag arrays, which shops, forging, item
 * use and equipping edit and which saveGame and loadGame serialise. Menus report choices through
 * onItemAction, which routes them by menu identity.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import game.ui.Menu;
import game.ui.MenuItem;
import game.ui.MenuListener;
import game.ui.TileSheet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

/**
 * Acts at once as canvas, game-loop body, key sink and menu listener: run() drives paint,
 * keyPressed feeds the state handlers, and onItemAction and onPaintItem receive menu callbacks. It
 * passes itself to every Creature and Menu it creates, and all shared game state lives in its
 * fields.
 */
final class GameCanvas extends FullCanvas implements Runnable, CommandListener, MenuListener {
    // Base values per job: hp, stamina, attack, hp per level
    public static final byte[][] LEVEL_STATS = {{42, 45, 8, 8}, {45, 45, 9, 10}, {50, 45, 1, 6}};
    /**
     * Frames a toast stays on screen; drawWorld compares messageTimer against the literal 8, which
     * equals this value.
     */
    public static final int MESSAGE_FRAMES = 8;
    /**
     * Equals the number of rows created for cameraHistory, so scrollTo averages the last four
     * camera targets.
     */
    public static final int CAMERA_SAMPLES = 4;
    /**
     * The STAT_ constants index the stats array, though most code uses the bare numbers: stats[4],
     * stats[5] and stats[6] are the bag slots of the worn weapon, armor and ring, and a ring slot
     * of -1 means no ring.
     */
    public static final byte STAT_WEAPON = 4;
    public static final byte STAT_JOB_STATE = 9;
    public static final byte STAT_EXP = 7;
    public static final byte STAT_ATTACK = 2;
    public static final byte STAT_BOSS_DONE = 14;
    public static final byte STAT_GOLD = 11;
    public static final byte STAT_QUEST = 12;
    public static final byte STAT_HP = 0;
    public static final byte STAT_LEVEL = 8;
    public static final byte STAT_DEFENSE = 13;
    public static final byte STAT_RING = 6;
    public static final byte STAT_ARMOR = 5;
    public static final byte STAT_SKILL = 3;
    public static final byte STAT_STAMINA = 1;
    public static final byte STAT_JOB = 10;
    /**
     * Indices into timers. A timer of 0 counts as idle: isTimerReady treats it as already expired,
     * and only a non-zero exit timer makes isBusy report true.
     */
    private static final byte TIMER_EXIT = 1;
    private static final byte TIMER_SPLASH = 0;
    /**
     * Map cell values with special meaning. Outside the main town canMoveTo admits values up to 9,
     * so TILE_EXIT blocks movement until drawWorld replaces it with TILE_OPEN_EXIT.
     */
    public static final byte TILE_EXIT = 10;
    public static final byte TILE_ENTRANCE = 6;
    public static final byte TILE_SPRUNG_TRAP = 5;
    public static final byte TILE_TRAP = 4;
    public static final byte TILE_OPEN_EXIT = 9;
    public static final byte TILE_OPEN_ENTRANCE = 7;
    public static final byte TILE_WATER = 8;
    /**
     * KEY_ values are bit positions in keysPressed and keysTapped as set by keyPressed: digits use
     * bits 0 to 9, left, up, right, down and fire 10 to 14, star and pound 15 and 16, and the key
     * codes -6, -7 and -5 bits 17, 18 and 19. KEY_NONE is not a bit.
     */
    public static final byte KEY_NONE = -1;
    public static final byte KEY_DOWN = 13;
    public static final byte KEY_FIRE = 14;
    public static final byte KEY_LEFT = 10;
    public static final byte KEY_NUM0 = 0;
    public static final byte KEY_NUM1 = 1;
    public static final byte KEY_NUM2 = 2;
    public static final byte KEY_NUM3 = 3;
    public static final byte KEY_NUM4 = 4;
    public static final byte KEY_NUM5 = 5;
    public static final byte KEY_NUM6 = 6;
    public static final byte KEY_NUM7 = 7;
    public static final byte KEY_NUM8 = 8;
    public static final byte KEY_NUM9 = 9;
    public static final byte KEY_POUND = 16;
    public static final byte KEY_RIGHT = 12;
    public static final byte KEY_SOFT_LEFT = 17;
    public static final byte KEY_SOFT_RIGHT = 18;
    public static final byte KEY_SELECT = 19;
    public static final byte KEY_STAR = 15;
    public static final byte KEY_UP = 11;
    /**
     * drawWorld spawns a monster only while fewer actors than this exist.
     */
    private static final byte MAX_MONSTERS = 5;
    /**
     * Target frame period in milliseconds; run() waits out whatever part of it painting did not
     * use.
     */
    private static final int FRAME_MS = 120;
    /**
     * Negative overlay cells are never drawn as items: -1 means empty, and generateLevel scatters
     * OVERLAY_HIDDEN cells that drawWorld skips because it only draws values of zero or more.
     */
    public static final byte OVERLAY_HIDDEN = -2;
    public static final byte OVERLAY_RESERVED = -3;
    /**
     * Positions of the entries in itemUseMenu, built from USE_MENU_ITEMS; useItem branches on use
     * and equip and treats any other index as a drop.
     */
    public static final int ITEM_EQUIP = 1;
    public static final int ITEM_USE = 0;
    public static final int ITEM_DROP = 2;
    public static final byte MESSAGE_IDLE = 0;
    public static final byte ACTION_NONE = 0;
    /**
     * Size of the buffer readPackageEntry fills from /res.pkg; reading stops at this many bytes or
     * at the end of the stream.
     */
    private static final int PACKAGE_SIZE = 59830;
    /**
     * Values of gameState. paint and keyPressed dispatch on them; STATE_LOADING and any unlisted
     * value paint only a wait message, and STATE_PAUSED paints a black screen.
     */
    public static final byte STATE_START = 1;
    public static final byte STATE_PAUSED = 7;
    public static final byte STATE_GAME = 5;
    public static final byte STATE_LOADING = 2;
    public static final byte STATE_MENU = 4;
    public static final byte STATE_NONE = 0;
    public static final byte STATE_LOGO = 3;
    public GameMidlet midlet = null;
    public boolean soundOn;
    private String playerName;
    Creature boss;
    /**
     * Colour of the pulsing marker in drawWorld; flashUp below says whether it is currently rising
     * or falling between its two bounds.
     */
    private int flashColor;
    /**
     * Both counters rise once per advanceTurn outside town and are set back to zero when the main
     * town is entered.
     */
    public byte moveCounter;
    public byte turnCounter;
    /**
     * Last CAMERA_SAMPLES camera targets as [x, y] pairs, oldest first; scrollTo shifts the rows
     * and averages them.
     */
    private int[][] cameraHistory;
    private TileSheet bugSprite;
    /**
     * Count of non-null entries in actors, kept in step by addActor and removeActor and reset to 0
     * by changeLevel.
     */
    private byte actorCount;
    private Menu buyMenu;
    public Menu classMenu;
    /**
     * Current level number; 0 is the main town, and 4, 9, 15, 22, 29 and 40 load the small fixed
     * map instead of a generated dungeon.
     */
    public byte level;
    /**
     * Area index into LEVEL_TABLE; changeLevel clamps it to the last row and a story event in
     * enterLevel may move it on.
     */
    public byte depth;
    private Menu dialog;
    /**
     * Row of DIALOG_TEXTS that drawMessage shows; messageLine below is the line being scrolled
     * within that text.
     */
    public byte messageId;
    private byte messageLine;
    /**
     * Start times in milliseconds, indexed by TIMER_SPLASH and TIMER_EXIT.
     */
    private long[] timers;
    /**
     * Fifteen ints indexed by the STAT_ constants; newGame fills it and the save record stores it
     * first.
     */
    public int[] stats;
    TileSheet dizzySprite;
    Creature player;
    Font font;
    private int selectedIndex;
    private Form helpForm;
    private Form settingsForm;
    public Menu mainMenu;
    /**
     * Becomes true the first time setState enters STATE_GAME and is never cleared afterwards; it
     * enables the continue entry of the title carousel.
     */
    private boolean resumable;
    /**
     * Fixed-size creature table with null gaps; enterLevel allocates ten slots and adds the player
     * first, so the player sits in slot 0.
     */
    Creature[] actors;
    private TileSheet townTiles;
    private TileSheet classSprites;
    private TileSheet arrowSprites;
    private Image titleImage;
    private TileSheet dungeonTiles;
    /**
     * Chosen once in the constructor from the platform name; it switches handleGameInput to the 5,
     * 6 and 9 key layout and the help pages to their alternate text.
     */
    public boolean alternateKeys;
    private boolean flashUp;
    /**
     * keysPressed holds only the most recent key's bits until release; keysTapped is a copy that
     * isKeyHeld consumes the first time a check matches one of its bits.
     */
    int keysPressed;
    int keysTapped;
    private List helpList;
    /**
     * Selected entry of the title carousel, an index into MAIN_MENU_ITEMS; entry 1 is the continue
     * entry that hideNotify and the in-game soft-left key preselect.
     */
    private byte menuIndex;
    /**
     * Tile grid indexed map[x][y]. Negative cells are never drawn, and getActorAt ignores them
     * because their top bit is set.
     */
    private byte[][] map;
    /**
     * Entrance x and y followed by exit x and y, as placed by generateLevel.
     */
    byte[] gatePos;
    public Menu exitMenu;
    /**
     * Highest level number ever entered; changeLevel only raises it, and changeClass and story
     * events test it.
     */
    public byte stage;
    /**
     * Highest area reached; buildAreaMenu offers areas 0 through this one.
     */
    public byte maxDepth;
    private Menu craftMenu;
    public Menu areaMenu;
    /**
     * Set to -1 or 1 by handleMenuInput for one transitional frame of the title carousel;
     * drawTitle resets it to 0, and title input is ignored while it is non-zero.
     */
    private byte scrollDirection;
    /**
     * Ticker position in onPaintItem, in pixels moved left from the right edge of the screen.
     */
    private int textOffset;
    /**
     * Queue of up to five toast strings; null marks a free slot.
     */
    String[] messages;
    /**
     * Thirty inventory slots of [item id, value, counter], where id -1 means empty. useItem treats
     * the counter as remaining charges and craft treats it as the number of forging attempts.
     */
    public short[][] bag;
    TileSheet auxSprites;
    /**
     * Whole contents of /res.pkg, read on first use and shared by every later lookup.
     */
    public static byte[] packageData = null;
    /**
     * What drawMessage opens when the current dialogue ends: 1 the shop, 2 forging, 3 the class
     * menu, 4 the yes/no prompt, 0 nothing.
     */
    public byte pendingAction;
    TileSheet tileSprites;
    /**
     * Rooms of the generated dungeon as [left, top, width, height], in the order generateLevel
     * placed them.
     */
    private int[][] roomRects;
    TileSheet[] actorSprites;
    public int screenHeight;
    public int screenWidth = 0;
    /**
     * run() keeps looping only while this field still refers to its own thread, so replacing or
     * clearing it ends the loop; volatile makes that write visible to the loop thread.
     */
    private volatile Thread gameThread;
    private Menu sellMenu;
    /**
     * While true the full-screen status panel covers the world and showDialog refuses to open
     * menus.
     */
    private boolean showStatus;
    /**
     * Minimap animation step: 0 hidden, 1 to 9 sliding up, 10 fully shown, 11 to 19 sliding down.
     */
    private byte minimapStep;
    /**
     * Frames the front toast has been shown so far.
     */
    private byte messageTimer;
    /**
     * These three flags change only the figures on the status panel: the boost shows attack ×1.5,
     * doubled ×2, both together ×3, and shieldDoubled shows defense ×2.
     */
    public boolean bladeBoost;
    public boolean bladeDoubled;
    public boolean shieldDoubled;
    TileSheet sleepSprite;
    public Menu craftSourceMenu;
    private Sound sound;
    private Image splashImage;
    /**
     * Next logo image to load, from 0 to 3.
     */
    private byte splashFrame;
    private byte gameState;
    private Image statusBarImage;
    TileSheet stateSprites;
    private Menu itemUseMenu;
    TileSheet itemSprites;
    /**
     * Item id lying on each map cell, -1 for none, with the same dimensions as map.
     */
    public byte[][] overlay;
    private Menu bagMenu;
    /**
     * Frames the current dialogue line has been scrolling; each frame lifts the text two pixels.
     */
    private int scrollCounter;
    /**
     * Dialogue state: 0 idle, 1 starting, 2 showing lines, 3 finished and about to run
     * pendingAction.
     */
    public byte messageState;
    /**
     * Monster table indices allowed to spawn on this dungeon level; drawWorld adds 4 to get the
     * creature kind.
     */
    private byte[] roomTypes;
    public int tileHeight;
    public int tileWidth;
    long frameTime;
    public Menu shopMenu;
    public boolean inTown;
    GameData gameData;
    /**
     * Three by three grid of revealed flags, each cell covering a 17 by 17 block of tiles; the
     * minimap plots only blocks holding 1.
     */
    public byte[][] visibility;
    /**
     * Top-left corner of the view in map pixels.
     */
    public int cameraX;
    public int cameraY;
    public Menu confirmMenu;

    /**
     * Sets every field to its start value, reads the screen size and the stored sound choice,
     * loads the title art and starts at the logo splash.
     */
    public GameCanvas(GameMidlet midlet) {
        this.screenHeight = 0;
        this.cameraX = 0;
        this.cameraY = 0;
        this.tileWidth = 16;
        this.tileHeight = 16;
        this.gameState = 0;
        this.alternateKeys = false;
        this.soundOn = true;
        this.keysPressed = 0;
        this.keysTapped = 0;
        this.timers = new long[2];
        this.splashImage = null;
        this.splashFrame = 0;
        this.titleImage = null;
        this.helpList = null;
        this.helpForm = null;
        this.settingsForm = null;
        this.menuIndex = 0;
        this.scrollDirection = 0;
        this.resumable = false;
        this.level = 0;
        this.depth = 0;
        this.maxDepth = 0;
        this.stage = 0;
        this.inTown = false;
        this.map = new byte[1][1];
        this.overlay = new byte[1][1];
        this.roomRects = null;
        this.player = null;
        this.boss = null;
        this.cameraHistory = new int[4][2];
        this.minimapStep = 0;
        this.gatePos = new byte[4];
        this.actorCount = 0;
        this.gameData = null;
        this.statusBarImage = null;
        this.moveCounter = 0;
        this.turnCounter = 0;
        this.messageId = 0;
        this.messageLine = 0;
        this.scrollCounter = 0;
        this.showStatus = false;
        this.bladeBoost = false;
        this.bladeDoubled = false;
        this.shieldDoubled = false;
        this.flashUp = true;
        this.midlet = midlet;
        this.actorSprites = new TileSheet[13];
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        // Sound starts on only when the byte read back from the "arms" record is 1; commandAction
        // writes the new choice to the same record through the same helper.
        this.soundOn = GameData.loadByteRecord(true, 1, "arms") == 1;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        if (this.titleImage == null) {
            this.titleImage = loadImage("main.png");
            // Carousel tiles are 27 by 28 pixels and the large centre icons 38 by 38.
            this.arrowSprites = new TileSheet(loadImage("mis.png"), 27, 28);
            this.classSprites = new TileSheet(loadImage("mib.png"), 38, 38);
        }
        this.setState(STATE_LOGO);
        // A platform string containing 3650 anywhere after its first character selects the
        // alternate key layout; a match at index 0 does not count.
        if (System.getProperty("microedition.platform").indexOf("3650") > 0) {
            this.alternateKeys = true;
        }
    }

    /**
     * Ages every actor's aggroTimer by one, the total that totalEnergy reports; the move and turn
     * counters run only outside town.
     */
    public final void advanceTurn() {
        for (int i = 0; i < this.actors.length; ++i) {
            if (this.actors[i] != null) {
                ++this.actors[i].aggroTimer;
            }
        }
        if (!this.inTown) {
            ++this.moveCounter;
            ++this.turnCounter;
        }
    }

    /**
     * Stores the creature in the first free slot; once every slot is taken it returns false and
     * changes nothing, so a level holds at most ten creatures including the player.
     */
    public final boolean addActor(Creature currentCreature) {
        for (int i = 0; i < this.actors.length; ++i) {
            if (this.actors[i] == null) {
                this.actors[i] = currentCreature;
                ++this.actorCount;
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the camera toward a point so it sits in the middle of the 160-pixel-high play area
     * above the status bar. The target is clamped to the map, pushed into the sample history and
     * averaged, and the camera then goes halfway to that average, easing motion over several
     * frames.
     */
    private final void scrollTo(int x, int y) {
        int last = this.cameraHistory.length - 1;
        int mapWidth = this.map.length * this.tileWidth;
        int mapHeight = this.map[0].length * this.tileHeight;
        int targetX;
        // Example with a 176-pixel screen on the 24-column town map (384 pixels): x = 300 gives
        // 300 - 88 = 212, and 212 + 176 exceeds 384, so the target becomes 384 - 176 - 1 = 207.
        if ((targetX = x - (this.screenWidth >> 1)) + this.screenWidth > mapWidth) {
            targetX = mapWidth - this.screenWidth - 1;
        }

        // Runs after the right-edge clamp, so a map narrower than the screen ends at 0 rather than
        // a negative value.
        if (targetX < 0) {
            targetX = 0;
        }

        int targetY;
        // The vertical view is fixed at 160 pixels with 80 as its half, whatever the real screen
        // height is.
        if ((targetY = y - 80) + 160 > mapHeight) {
            targetY = mapHeight - 160 - 1;
        }

        if (targetY < 0) {
            targetY = 0;
        }

        // Drops the oldest sample so the newest target can go into the last row.
        for (int i = 0; i < last; ++i) {
            this.cameraHistory[i][0] = this.cameraHistory[i + 1][0];
            this.cameraHistory[i][1] = this.cameraHistory[i + 1][1];
        }

        this.cameraHistory[last][0] = targetX;
        this.cameraHistory[last][1] = targetY;
        int sumX = 0;
        int sumY = 0;
        for (int i = 0; i <= last; ++i) {
            sumX += this.cameraHistory[i][0];
            sumY += this.cameraHistory[i][1];
        }

        // Smooth the camera over the recent target positions
        int averageX = sumX / (last + 1);
        int averageY = sumY / (last + 1);
        // Trace from rest at 0 with target 100 every frame: history 0,0,0,100 averages 25 and the
        // camera moves to 12; then 0,0,100,100 averages 50 and the camera moves to 31; next 75
        // gives 53, closing in on 100.
        this.cameraX = (averageX + this.cameraX) / 2;
        this.cameraY = (averageY + this.cameraY) / 2;
    }

    /**
     * Storing the new thread before starting it is what lets run() recognise itself as the current
     * loop; any older loop sees a different thread and ends.
     */
    public final synchronized void startGameThread() {
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    /**
     * Stamps the timer with the current time; isTimerReady measures delays from this stamp.
     */
    private final void setTimer(byte index) {
        this.timers[index] = System.currentTimeMillis();
    }

    /**
     * Rebuilds the travel menu with one entry per reached area, capped at the number of
     * LEVEL_TABLE rows. It starts inactive until showDialog activates it.
     */
    public final void buildAreaMenu() {
        this.areaMenu = Menu.create(this, 100, 20, 75, 100);
        this.areaMenu.setListener(this);
        this.areaMenu.active = false;
        for (int i = 0; i <= this.maxDepth; ++i) {
            if (i < GameData.LEVEL_TABLE.length) {
                MenuItem item = new MenuItem(GameData.MAP_AREA_NAMES[i], 0);
                this.areaMenu.addItem(item);
            }
        }
    }

    /**
     * Builds the two forging lists from the current bag: craftMenu lists gems (shop kind 3) and
     * craftSourceMenu lists unworn items of kinds 0, 8 and 6, each leading to craftMenu. Every
     * entry's state holds its bag slot, which craft reads back.
     */
    private final void buildCraftMenus() {
        this.craftMenu = Menu.create(this, 50, 40, 60, 70);
        this.craftMenu.setListener(this);
        for (int i = 0; i < this.bag.length; ++i) {
            if (this.bag[i][0] != -1) {
                short itemId = this.bag[i][0];
                if (GameData.SHOP_TABLE[itemId][0] == 3) {
                    MenuItem item;
                    (item = new MenuItem(GameData.ITEM_NAMES[itemId], 0)).state = i;
                    this.craftMenu.addItem(item);
                }
            }
        }
        this.craftSourceMenu = Menu.create(this, 20, 30, 80, 70);
        this.craftSourceMenu.setListener(this);
        for (int i = 0; i < this.bag.length; ++i) {
            // Equipped slots are left out, so only unworn items can be picked as the forging base.
            if (this.bag[i][0] != -1 && !this.isEquippedSlot(i)) {
                short itemId = this.bag[i][0];
                if (GameData.SHOP_TABLE[itemId][0] == 0 || GameData.SHOP_TABLE[itemId][0] == 8 || GameData.SHOP_TABLE[itemId][0] == 6) {
                    MenuItem item;
                    (item = new MenuItem(GameData.ITEM_NAMES[itemId], 1)).state = i;
                    this.craftSourceMenu.addItem(item);
                    item.setSubmenu(this.craftMenu);
                }
            }
        }
        this.craftSourceMenu.active = false;
    }

    /**
     * Charges twice the SHOP_TABLE base price, or the base price alone when the worn ring is item
     * 33; a base of 30 costs 60, or 30 with that ring. Gold is taken only after addToBag finds a
     * slot, so a full bag costs nothing.
     */
    private final void buyItem(Menu menu, int index) {
        int itemId;
        // The item is found by its menu label, so the id is the first ITEM_NAMES entry with that
        // text.
        if ((itemId = this.findItemIndex(menu.getItem(index).getLabel())) == -1) {
            return;
        }
        int factor = 2;
        // stats[6] is -1 when no ring is worn, which is checked before it indexes the bag.
        if (this.stats[6] != -1 && this.bag[this.stats[6]][0] == 33) {
            factor = 1;
        }
        int price = GameData.SHOP_TABLE[itemId][1] * factor;
        if (this.stats[11] >= price) {
            if (this.addToBag(itemId) != -1) {
                this.stats[11] -= price;
                this.addMessage("购买成功，金币减" + price);
            } else {
                this.addMessage("背包已满");
            }
            return;
        }
        this.addMessage("金币不足");
    }

    /**
     * Starts a hint dialogue only the first time: column 0 of the HINT_DIALOGS row is a seen flag,
     * set here and saved with the game, and column 1 is the DIALOG_TEXTS row. The pending action
     * is cleared so the hint opens no menu when it ends.
     */
    public final void showMessage(int index) {
        if (this.gameData.HINT_DIALOGS[index][0] == 0) {
            this.messageState = 1;
            this.messageId = this.gameData.HINT_DIALOGS[index][1];
            this.pendingAction = 0;
            this.gameData.HINT_DIALOGS[index][0] = 1;
        }
    }

    /**
     * Handles commands from the help list, help page and settings form, which are only shown from
     * the title screen; in any other state commands are ignored.
     */
    public final void commandAction(Command command, Displayable displayable) {
        switch (this.getState()) {
            case STATE_MENU:
                if (displayable == this.helpForm) {
                    this.midlet.display.setCurrent(this.helpList);
                    this.helpForm.set(0, new StringItem(null, ""));
                    return;
                }

                if (displayable == this.settingsForm) {
                    // Back reads the checkbox, stores it in the "arms" record as 1 or 0 and
                    // returns to the canvas; only this path persists the choice.
                    if (command.getCommandType() == Command.BACK) {
                        Form form;
                        ChoiceGroup group;
                        if ((form = (Form) displayable) != null && (group = (ChoiceGroup) form.get(0)) != null) {
                            this.soundOn = group.isSelected(0);
                        }

                        GameData.loadByteRecord(false, this.soundOn ? 1 : 0, "arms");
                        this.midlet.display.setCurrent(this);
                    }

                    Form form;
                    ChoiceGroup group;
                    // OK only copies the checkbox into soundOn and re-applies it to the box; the
                    // form stays on screen.
                    if (command.getCommandType() == Command.OK && (form = (Form) displayable) != null
                            && (group = (ChoiceGroup) form.get(0)) != null) {
                        this.soundOn = group.isSelected(0);
                        group.setSelectedIndex(0, this.soundOn);
                    }

                    System.out.println(this.soundOn);
                    return;
                }

                if (displayable == this.helpList) {
                    if (command.getCommandType() == Command.BACK) {
                        this.midlet.display.setCurrent(this);
                        return;
                    }

                    // Any command other than Back, including the list's implicit select, opens the
                    // page for the selected title; alternateKeys picks the text written for that
                    // key layout.
                    this.helpForm = new Form(GameData.MENU_TITLES[this.helpList.getSelectedIndex()]);
                    if (this.alternateKeys) {
                        this.helpForm.append(GameData.HELP_PAGES_ALT_KEYS[this.helpList.getSelectedIndex()]);
                    } else {
                        this.helpForm.append(GameData.HELP_PAGES[this.helpList.getSelectedIndex()]);
                    }
                    this.helpForm.addCommand(new Command("返回", Command.BACK, 1));
                    this.helpForm.setCommandListener(this);
                    this.midlet.display.setCurrent(this.helpForm);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies a class change from classMenu. Reaching stage 29 unlocks it (stats[9] from 0 to 1);
     * from state 1, entry 0 gives job 3 and swaps the worn weapon for item 16, any other entry
     * gives job 2. Rank drops to 1, experience to 0, the ring comes off, the state becomes 2, and
     * the player goes to level 0 with depth one past maxDepth, which changeLevel clamps.
     */
    private final void changeClass(Menu menu, int index) {
        menu.active = false;
        if (this.stage >= 29 && this.stats[9] == 0) {
            this.stats[9] = 1;
        }
        if (this.stats[9] == 1) {
            if (index == 0) {
                int slot = this.stats[4];
                // The new weapon overwrites the worn slot in place, so the weapon slot index stays
                // valid without re-equipping.
                this.bag[slot] = new short[]{16, 10, 0};
                this.stats[4] = slot;
                this.stats[10] = 3;
            } else {
                this.stats[10] = 2;
            }

            this.stats[8] = 1;
            this.stats[7] = 0;
            this.stats[9] = 2;
            this.stats[6] = -1;
            this.changeLevel(this.maxDepth + 1, 0);
            this.addMessage("转职成功");
            return;
        }
        // State 2, a class already changed, falls through with no message.
        if (this.stats[9] == 0) {
            this.addMessage("通关后才能转职");
        }
    }

    /**
     * Decodes a PNG stored in /res.pkg under the given name, using readPackageEntry's cached
     * buffer.
     */
    public static final Image loadImage(String name) {
        byte[] data = readPackageEntry("/res.pkg", name);
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Matches by reference and clears only the first slot holding that creature.
     */
    public final boolean removeActor(Creature actor) {
        for (int i = 0; i < this.actors.length; ++i) {
            if (this.actors[i] == actor) {
                this.actors[i] = null;
                --this.actorCount;
                return true;
            }
        }

        return false;
    }

    /**
     * Advances and renders one frame of play: actor updates unless busy, visible tiles and items
     * row by row with actors after their row, the minimap, monster spawning, the gate sequence,
     * the camera, the status bar, dialogue, toasts and finally the status panel. Game logic
     * therefore runs once per paint.
     */
    private final void drawWorld(Graphics g) {
        // On the small fixed map of the furthest level reached, except level 40, a marker pulses:
        // flashColor climbs by 1049861 per frame until it passes the upper bound, then falls by
        // the same step below the lower one, and repeats.
        if (this.inTown && this.level != 0 && this.stage == this.level && this.level != 40) {
            g.setColor(this.flashColor);
            if (this.flashColor > 14680064) {
                this.flashUp = false;
            }
            if (this.flashColor < 1048576) {
                this.flashUp = true;
            }
            if (this.flashUp) {
                this.flashColor += 1049861;
            } else {
                this.flashColor -= 1049861;
            }
            g.fillRect(87 - this.cameraX, 46 - this.cameraY, 20, 10);
            this.bugSprite.drawTile(g, 53 - this.cameraX, 31 - this.cameraY, 0, 0);
        }
        // While a dialogue, menu or gate sequence runs, creatures freeze but the world is still
        // drawn.
        if (!this.isBusy()) {
            for (int i = 0; i < this.actors.length; ++i) {
                Creature actor;
                if ((actor = this.actors[i]) != null) {
                    actor.update();
                }
            }
        }
        int lastColumn;
        // Only tiles touching the view are drawn; the +1 covers the partly visible tile at the far
        // edge, clamped to the map size.
        if ((lastColumn = (this.cameraX + this.screenWidth) / this.tileWidth + 1) > this.map.length) {
            lastColumn = this.map.length;
        }
        int lastRow;
        if ((lastRow = (this.cameraY + 160) / this.tileHeight + 1) > this.map[0].length) {
            lastRow = this.map[0].length;
        }
        int firstColumn = this.cameraX / this.tileWidth;
        int firstRow = this.cameraY / this.tileHeight;
        // The negative remainder shifts the first row up by the camera's offset into its tile;
        // cameraY 37 with 16-pixel tiles draws row 2 starting at y -5.
        int drawY = -this.cameraY % this.tileHeight;
        for (int row = firstRow; row < lastRow; ++row) {
            int drawX = -this.cameraX % this.tileWidth;
            for (int column = firstColumn; column < lastColumn; ++column) {
                byte tile;
                if ((tile = this.map[column][row]) >= 0) {
                    // Dungeon sheets have 20-pixel tiles on a 16-pixel grid, so they are drawn 4
                    // pixels up and left and overlap their neighbours.
                    if (!this.inTown) {
                        this.tileSprites.drawTile(g, drawX - 4, drawY - 4, tile, 0);
                    } else {
                        this.tileSprites.drawTile(g, drawX, drawY, tile, 0);
                        // Town tiles 13 and 7 stand taller than one cell, so extra tiles are
                        // stacked above them.
                        if (tile == 13) {
                            this.tileSprites.drawTile(g, drawX, drawY - 16, 14, 0);
                            this.tileSprites.drawTile(g, drawX, drawY - 32, 15, 0);
                        } else if (tile == 7) {
                            this.tileSprites.drawTile(g, drawX, drawY - 16, 33, 0);
                        }
                    }
                }
                byte object;
                if (this.overlay != null && (object = this.overlay[column][row]) >= 0) {
                    // The icon is chosen by the item's kind (SHOP_TABLE column 0), not by its id.
                    this.itemSprites.drawTile(g, drawX, drawY, GameData.SHOP_TABLE[object][0], 0);
                }
                drawX += this.tileWidth;
            }
            // Actors are drawn with the row they are heading to, after that row's tiles, so
            // creatures lower on screen cover those above.
            for (int i = 0; i < this.actors.length; ++i) {
                Creature actor;
                if ((actor = this.actors[i]) != null && actor.targetTileY == row) {
                    actor.draw(g);
                }
            }
            drawY += this.tileHeight;
        }
        // Minimap sliding in and out
        if (this.minimapStep > 0) {
            int mapY = 164;
            if (this.minimapStep > 0 && this.minimapStep < 10) {
                mapY = 164 - this.minimapStep * 6;
                ++this.minimapStep;
            } else if (this.minimapStep == 10) {
                mapY = 164 - this.minimapStep * 6;
            } else if (this.minimapStep > 10 && this.minimapStep < 20) {
                mapY = 106 + (this.minimapStep - 9) * 6;
                ++this.minimapStep;
            } else {
                this.minimapStep = 0;
            }
            Menu.paintFrame(g, 0, mapY - 4, 58, 58);
            g.setColor(5046528);
            for (int x = 0; x < this.map.length; ++x) {
                for (int y = 0; y < this.map[0].length; ++y) {
                    // Each map cell becomes one pixel, so a 50 by 50 dungeon fits inside the
                    // 58-pixel frame; only cells above 10 in revealed blocks are plotted.
                    if (this.map[x][y] > 10 && this.visibility[x / 17][y / 17] == 1) {
                        g.drawLine(4 + x, mapY + y, 4 + x, mapY + y);
                    }
                }
            }
            g.setColor(16711680);
            for (int i = 0; i < this.actors.length; ++i) {
                if (this.actors[i] != null && this.visibility[this.actors[i].tileX / 17][this.actors[i].tileY / 17] == 1) {
                    // The player is marked in its own colour, other creatures in red.
                    if (this.actors[i] == this.player) {
                        g.setColor(255);
                    } else {
                        g.setColor(16711680);
                    }
                    g.drawRect(4 + this.actors[i].tileX, mapY + this.actors[i].tileY, 1, 1);
                }
            }
            // Entrance and exit markers appear once their block is revealed.
            if (this.visibility[this.gatePos[0] / 17][this.gatePos[1] / 17] == 1) {
                g.setColor(0);
                g.drawRect(4 + this.gatePos[0], mapY + this.gatePos[1], 1, 1);
            }
            if (this.visibility[this.gatePos[2] / 17][this.gatePos[3] / 17] == 1) {
                g.setColor(65280);
                g.drawRect(4 + this.gatePos[2], mapY + this.gatePos[3], 1, 1);
            }
        }
        int monsterType;
        // At most one monster joins per frame while the level holds fewer than MAX_MONSTERS
        // creatures, player and effects included; a resulting kind of 12 or more is not spawned.
        if (this.actorCount < MAX_MONSTERS && !this.inTown && (monsterType = 4 + this.roomTypes[GameData.nextPositiveInt() % this.roomTypes.length]) < 12) {
            Creature monster = new Creature(this, this.actorSprites[monsterType], 0, -4, (byte) monsterType);
            this.addActor(monster);
            this.placeRandomly(monster);
        }
        // Gate sequence started by openEntrance: 2 seconds later the exit opens and the timer
        // restarts, 2 more seconds later it clears. The camera follows the exit and keys are
        // discarded meanwhile. setTimer must follow isTimerReady, which zeroes the timer when it
        // fires.
        if (this.timers[TIMER_EXIT] != 0L) {
            if (this.map[this.gatePos[2]][this.gatePos[3]] != TILE_OPEN_EXIT) {
                if (this.isTimerReady(2000, TIMER_EXIT)) {
                    this.setTile(this.gatePos[2], this.gatePos[3], TILE_OPEN_EXIT);
                    this.setTimer(TIMER_EXIT);
                }
            } else if (this.isTimerReady(2000, TIMER_EXIT)) {
                this.timers[TIMER_EXIT] = 0L;
            }
            this.scrollTo(this.gatePos[2] * this.tileWidth, this.gatePos[3] * this.tileHeight);
            this.keysPressed = 0;
            this.keysTapped = 0;
        } else {
            this.scrollTo(this.player.pixelX, this.player.pixelY);
        }
        g.setColor(5046528);
        // The frame and four icons of the status bar are rendered once into a cached 176 by 48
        // image that is then blitted every frame.
        if (this.statusBarImage == null) {
            this.statusBarImage = Image.createImage(176, 48);
            Graphics barGraphics;
            Menu.paintFrame(barGraphics = this.statusBarImage.getGraphics(), 0, 0, 176, 48);
            this.stateSprites.drawTile(barGraphics, 8, 24, 0, 0);
            this.stateSprites.drawTile(barGraphics, 70, 24, 5, 0);
            this.stateSprites.drawTile(barGraphics, 8, 8, 2, 0);
            this.stateSprites.drawTile(barGraphics, 70, 8, 3, 0);
        }
        g.drawImage(this.statusBarImage, 0, 160, 20);
        // Current against maximum HP and stamina, the maxima coming from getStat.
        g.drawString(new StringBuffer().append(this.stats[0]).append('/').append(this.getStat(0)).toString(), 28, 188, 20);
        g.drawString(new StringBuffer().append(this.stats[1]).append('/').append(this.getStat(1)).toString(), 90, 188, 20);
        g.drawString(new StringBuffer().append(this.level).toString(), 28, 172, 20);
        int job = this.stats[10];
        int skill = this.stats[3];
        // Skill names exist only after a class change (stats[9] of 2), for jobs 2 and 3, hence the
        // job - 2 row; a negative skill index is reset to 0 first.
        if (this.stats[9] == 2) {
            if (this.stats[3] < 0) {
                this.stats[3] = 0;
            }
            String skillText = GameData.SKILL_MENU_NAMES[job - 2][skill];
            // Skill 1 shows the player's attack power and skill 4 of job 2 the gold stolen so far.
            if (skill == 1) {
                skillText = new StringBuffer().append(skillText).append(this.player.attackPower).toString();
            } else if (skill == 4 && job == 2) {
                skillText = new StringBuffer().append(skillText).append(this.player.stolenGold).toString();
            } else if (skill == 4 && job == 2) {
                skillText = new StringBuffer().append(skillText).append(this.player.stolenGold).toString();
            }
            g.drawString(skillText, 90, 172, 20);
        } else {
            g.drawString("无技能", 90, 172, 20);
        }

        if (this.dialog != null) {
            this.dialog.paint(g);
        }
        this.drawMessage(g);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        // Shows the oldest pending toast for eight frames, then frees its slot; the loop goes on,
        // so the next toast starts in that same frame.
        for (int i = 0; i < this.messages.length; ++i) {
            if (this.messages[i] != null) {
                if (this.messageTimer < 8) {
                    ++this.messageTimer;
                    Menu.paintFrame(g, 0, 0, this.screenWidth, 24);
                    g.setColor(5046528);
                    g.drawString(this.messages[i], this.screenWidth / 2, 4, 17);
                    break;
                }
                this.messages[i] = null;
                this.messageTimer = 0;
            }
        }
        // Drawn last so the status panel covers everything else.
        this.drawStats(g);
    }

    /**
     * Draws the title carousel over the background image. At rest it shows the selected entry's
     * icon and label with a neighbour on each side; for the single frame after a left or right
     * press it draws four small tiles shifted one step to suggest motion, then clears
     * scrollDirection.
     */
    private final void drawTitle(Graphics g) {
        g.setColor(1249806);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        if (this.titleImage != null) {
            g.drawImage(this.titleImage, this.screenWidth >> 1, this.screenHeight >> 1, 3);
        }

        int top = this.screenHeight - 60;
        int previous;
        // Neighbour indices wrap at both ends; with six entries and index 0, previous is 5, before
        // that 4, next 1 and after that 2.
        if ((previous = this.menuIndex - 1) < 0) {
            previous = GameData.MAIN_MENU_ITEMS.length - 1;
        }

        int next;
        if ((next = this.menuIndex + 1) > GameData.MAIN_MENU_ITEMS.length - 1) {
            next = 0;
        }

        int beforePrevious;
        if ((beforePrevious = previous - 1) < 0) {
            beforePrevious = GameData.MAIN_MENU_ITEMS.length - 1;
        }

        int afterNext;
        if ((afterNext = next + 1) > GameData.MAIN_MENU_ITEMS.length - 1) {
            afterNext = 0;
        }

        if (this.scrollDirection == 0) {
            int color = 16776960;
            // The continue entry is greyed until a game has been entered once.
            if (!this.resumable && this.menuIndex == 1) {
                color = 12632256;
            }

            this.classSprites.drawTile(g, (this.screenWidth >> 1) - 20, top, this.menuIndex, 0);
            drawOutlinedText(g, GameData.MAIN_MENU_ITEMS[this.menuIndex], this.screenWidth >> 1, top + 20, 17, color);
            this.arrowSprites.drawTile(g, (this.screenWidth >> 1) - 60, top + 20, previous, 0);
            this.arrowSprites.drawTile(g, (this.screenWidth >> 1) + 30, top + 20, next, 0);
        } else if (this.scrollDirection > 0) {
            this.arrowSprites.drawTile(g, (this.screenWidth >> 1) - 70, top + 40, beforePrevious, 0);
            this.arrowSprites.drawTile(g, (this.screenWidth >> 1) - 40, top + 10, previous, 0);
            this.arrowSprites.drawTile(g, this.screenWidth >> 1, top + 10, this.menuIndex, 0);
            this.arrowSprites.drawTile(g, (this.screenWidth >> 1) + 40, top + 40, next, 0);
        } else {
            this.arrowSprites.drawTile(g, (this.screenWidth >> 1) - 70, top + 40, previous, 0);
            this.arrowSprites.drawTile(g, (this.screenWidth >> 1) - 40, top + 10, this.menuIndex, 0);
            this.arrowSprites.drawTile(g, this.screenWidth >> 1, top + 10, next, 0);
            this.arrowSprites.drawTile(g, (this.screenWidth >> 1) + 40, top + 40, afterNext, 0);
        }

        this.scrollDirection = 0;
        g.setColor(16777215);
        g.drawString("www.studio.example", 88, 203, 33);
    }

    /**
     * Steps through logo_0, logo_1 and logo_2, then switches to the title. A zero timer counts as
     * expired, so logo_0 loads on the first frame; it stays 1 second because splashFrame is then
     * 1, and the other two stay 2 seconds each. Any key jumps straight to the title.
     */
    private final void drawSplash(Graphics g) {
        if (this.isTimerReady(this.splashFrame == 1 ? 1000 : 2000, TIMER_SPLASH) || this.keysPressed != 0) {
            if (this.splashFrame < 3 && this.keysPressed == 0) {
                this.splashImage = TileSheet.loadImage(new StringBuffer().append("/logo_").append(this.splashFrame).append(".png").toString());
                this.setTimer(TIMER_SPLASH);
                ++this.splashFrame;
            } else {
                this.splashImage = null;
                this.splashFrame = 0;
                this.setState(STATE_MENU);
            }
        }
        if (this.splashImage != null) {
            g.drawImage(this.splashImage, this.screenWidth >> 1, this.screenHeight >> 1, 3);
        }
    }

    /**
     * Draws the text in black offset one pixel in each of four directions, then in the given
     * colour on top, giving an outline that reads on any background.
     */
    public static final void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color) {
        g.setColor(0);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Advances the dialogue state machine once per frame. State 1 resets the line and moves to 2;
     * state 2 scrolls line messageLine of the text until getLine returns null; state 3 goes idle
     * and opens whatever pendingAction names.
     */
    private void drawMessage(Graphics g) {
        if (this.messageState == 0) {
            return;
        }
        if (this.messageState == 1) {
            this.messageLine = 0;
            this.messageState = 2;
            return;
        }
        if (this.messageState == 2) {
            String text = GameData.DIALOG_TEXTS[this.messageId];
            // Text 10 gets one of two endings: DIALOG_TEXTS 11 once the quest counter stats[12]
            // exceeds 2, otherwise text 12.
            if (this.messageId == 10) {
                if (this.stats[12] > 2) {
                    text = new StringBuffer().append(text).append(GameData.DIALOG_TEXTS[11]).toString();
                } else {
                    text = new StringBuffer().append(text).append(GameData.DIALOG_TEXTS[12]).toString();
                }
            }
            String line;
            if ((line = GameData.getLine(text, this.messageLine)) != null) {
                int top = this.screenHeight - 80;
                int width = this.screenWidth - 10;
                Menu.paintFrame(g, 5, top, width, 70);
                g.setColor(16777215);
                g.setClip(5, top + 4, width, 62);
                // The scroll restarts after maxScroll frames; a 30-character line has rows
                // starting at 0, 11 and 22, so maxScroll is 30 / 11 * 7 + 35 = 49.
                int maxScroll = line.length() / 11 * 7 + 35;
                // Eleven characters per row, scrolled upwards
                for (int start = 0; start < line.length() && start <= line.length(); start += 11) {
                    int end;
                    if ((end = start + 11) > line.length()) {
                        end = line.length();
                    }
                    g.setColor(0);
                    // Row n starts at top + 53 + 17n and rises two pixels per frame; the clip set
                    // above keeps it inside the box.
                    g.drawString(line.substring(start, end), 17, top + 70 + start / 11 * 17 - this.scrollCounter * 2 - 17, 20);
                }
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                ++this.scrollCounter;
                if (this.scrollCounter > maxScroll) {
                    this.scrollCounter = 0;
                }
                // Fire advances only after more than three frames of scrolling, so one press
                // cannot skip several lines back to back.
                if (this.isKeyHeld(KEY_FIRE) && this.scrollCounter > 3) {
                    ++this.messageLine;
                    this.scrollCounter = 0;
                }
                return;
            }
            // No lines left: the next frame runs the finishing step.
            this.messageState = 3;
            return;
        }
        if (this.messageState == 3) {
            this.messageState = 0;
            if (this.pendingAction == 1) {
                this.showDialog(this.shopMenu);
            } else if (this.pendingAction == 2) {
                // Forging opens only when there is at least one base item and one gem; otherwise a
                // toast says which is missing.
                this.buildCraftMenus();
                if (this.craftSourceMenu.size() <= 0) {
                    this.addMessage("无可打造物品");
                } else if (this.craftMenu.size() <= 0) {
                    this.addMessage("无可用宝石");
                } else {
                    this.showDialog(this.craftSourceMenu);
                }
            } else if (this.pendingAction == 3) {
                this.showDialog(this.classMenu);
            } else if (this.pendingAction == 4) {
                this.showDialog(this.confirmMenu);
            }
            // Cleared so a later dialogue without its own action opens nothing.
            this.pendingAction = 0;
        }
    }

    /**
     * Handles the in-game main menu. Entry 0 builds the bag list of unworn items, each leading to
     * the use menu, and hangs it under the chosen entry; entry 1 saves and closes the menu; entry
     * 2 opens the status panel.
     */
    private final void handleMenuSelection(MenuItem item, int index) {
        switch (index) {
            case 0:
                try {
                    this.bagMenu = Menu.create(this, 40, 40, 80, 85);
                    this.bagMenu.setListener(this);
                    for (int i = 0; i < this.bag.length; ++i) {
                        if (this.bag[i][0] != -1 && !this.isEquippedSlot(i)) {
                            MenuItem menuItem;
                            (menuItem = new MenuItem(GameData.ITEM_NAMES[this.bag[i][0]], 0)).state = i;
                            menuItem.setSubmenu(this.itemUseMenu);
                            this.bagMenu.addItem(menuItem);
                        }
                    }

                    if (this.bagMenu.size() <= 0) {
                        this.addMessage("无物品");
                    }

                    item.setSubmenu(this.bagMenu);
                    return;
                } catch (Exception e) {
                    break;
                }
            case 1:
                break;
            case 2:
                this.showStatus = true;
                // showStatus is set first and showDialog with null only closes the menu, so the
                // status panel remains; the case then falls into default and returns without
                // saving.
                this.showDialog(null);
            default:
                return;
        }
        this.saveGame();
        this.showDialog(null);
    }

    /**
     * Builds a 50 by 50 dungeon: up to ten rooms placed by rejection sampling, joined by L-shaped
     * corridors, themed with the area's floor and wall codes, sprinkled with traps, water, hidden
     * cells and items, and given an entrance and exit in two consecutive rooms. While building, 1
     * means floor, -1 wall and 0 untouched.
     */
    private final void generateLevel() {
        this.map = new byte[50][50];
        this.resetOverlay();
        int[][] rooms = new int[10][4];
        int roomCount = 0;
        int attempts = 0;
        int placed = 0;
        // Up to 2000 tries; fewer than ten rooms remain when the space runs out.
        while (placed < rooms.length && attempts++ < 2000) {
            // Corners from 2 to 37 and sizes from 5 to 9 keep a room and its wall ring inside the
            // map: the far wall lands at most at 37 + 9 = 46.
            int x = 2 + GameData.nextPositiveInt() % 36;
            int y = 2 + GameData.nextPositiveInt() % 36;
            int width = 5 + GameData.nextPositiveInt() % 5;
            int height = 5 + GameData.nextPositiveInt() % 5;
            // Keep the centre of the map free
            if (x > 13 && x < 32 && y > 13 && y < 32) {
                continue;
            }
            boolean overlaps = false;
            for (int i = 0; i < roomCount; ++i) {
                // A candidate is rejected only when it lies within 12 cells of an earlier corner
                // on both axes, so rooms may share a row or column band when far apart on the
                // other axis.
                if (Math.abs(x - rooms[i][0]) < 12 && Math.abs(y - rooms[i][1]) < 12) {
                    overlaps = true;
                }
            }
            if (!overlaps) {
                rooms[placed][0] = x;
                rooms[placed][1] = y;
                rooms[placed][2] = width;
                rooms[placed][3] = height;
                ++roomCount;
                ++placed;
            }
        }

        for (int r = 0; r < roomCount; ++r) {
            int left = rooms[r][0];
            int top = rooms[r][1];
            int width = rooms[r][2];
            int height = rooms[r][3];
            for (int x = left; x < left + width; ++x) {
                for (int y = top; y < top + height; ++y) {
                    this.map[x][y] = 1;
                }
            }

            // Walls go one cell outside the floor on all four sides; the column loop runs from top
            // - 1 to top + height so the corners are walled too.
            for (int x = left; x < left + width; ++x) {
                this.map[x][top + height] = -1;
                this.map[x][top - 1] = -1;
            }

            for (int y = top - 1; y < top + height + 1; ++y) {
                this.map[left + width][y] = -1;
                this.map[left - 1][y] = -1;
            }
        }
        // Chains rooms greedily: starting from room 0, it always carves to the nearest unvisited
        // room by Manhattan distance between corners and continues from there.
        int[][] remaining = new int[10][];
        System.arraycopy(rooms, 0, remaining, 0, rooms.length);
        int[] first;
        int[] current = first = remaining[0];
        remaining[0] = null;
        while (true) {
            int best = 5000;
            int nearest = -1;
            for (int i = 0; i < roomCount; ++i) {
                if (remaining[i] != null) {
                    int distance = Math.abs(remaining[i][0] - current[0]) + Math.abs(remaining[i][1] - current[1]);
                    if (best > distance) {
                        nearest = i;
                        best = distance;
                    }
                }
            }

            // Every room visited: a corridor between the first and last rooms closes a loop and
            // one from the middle room to the first adds another link before the map is themed.
            if (nearest == -1) {
                this.carveCorridor(first, current);
                this.carveCorridor(rooms[roomCount / 2], first);
                this.roomRects = new int[roomCount][];
                System.arraycopy(rooms, 0, this.roomRects, 0, roomCount);

                for (int x = 0; x < this.map.length; ++x) {
                    for (int y = 0; y < this.map[0].length; ++y) {
                        if (this.map[x][y] == 1) {
                            // Floor and wall codes come from columns 5 and 4 of the area's
                            // LEVEL_TABLE row; untouched cells stay 0.
                            this.map[x][y] = GameData.LEVEL_TABLE[this.depth][5];
                        } else if (this.map[x][y] == -1) {
                            this.map[x][y] = GameData.LEVEL_TABLE[this.depth][4];
                        }
                    }
                }

                // Seven rounds of separate 50% rolls: traps from depth 2, water from depth 1,
                // hidden cells from depth 2, and a random item whose SHOP_TABLE column 3 does not
                // exceed the current level.
                for (int i = 0; i < 7; ++i) {
                    if (this.depth > 1 && GameData.nextPositiveInt() % 2 == 0) {
                        this.placeTile(TILE_TRAP);
                    }
                    if (this.depth > 0 && GameData.nextPositiveInt() % 2 == 0) {
                        this.placeTile(TILE_WATER);
                    }
                    if (this.depth > 1 && GameData.nextPositiveInt() % 2 == 0) {
                        this.placeOverlay(OVERLAY_HIDDEN);
                    }
                    int itemId = GameData.nextPositiveInt() % GameData.SHOP_TABLE.length;
                    if (GameData.SHOP_TABLE[itemId][3] <= this.level && GameData.nextPositiveInt() % 2 == 0) {
                        this.placeOverlay(itemId);
                    }
                }
                // The entrance room is any but the last, so roomIndex + 1 always names an exit
                // room. Gates sit at least one cell in from the edges: for width 5 the x offset is
                // 1 + rand % 3, that is 1 to 3.
                int roomIndex = GameData.nextPositiveInt() % (this.roomRects.length - 1);
                int[] room = this.roomRects[roomIndex];
                this.gatePos[0] = (byte) (room[0] + GameData.nextPositiveInt() % (room[2] - 2) + 1);
                this.gatePos[1] = (byte) (room[1] + GameData.nextPositiveInt() % (room[3] - 2) + 1);
                this.map[this.gatePos[0]][this.gatePos[1]] = TILE_ENTRANCE;
                // Gate cells are cleared of items, and placing the gates after the random features
                // overwrites any trap or water that landed there.
                this.overlay[this.gatePos[0]][this.gatePos[1]] = -1;
                int[] nextRoom = this.roomRects[roomIndex + 1];
                this.gatePos[2] = (byte) (nextRoom[0] + GameData.nextPositiveInt() % (nextRoom[2] - 2) + 1);
                this.gatePos[3] = (byte) (nextRoom[1] + GameData.nextPositiveInt() % (nextRoom[3] - 2) + 1);
                this.map[this.gatePos[2]][this.gatePos[3]] = TILE_EXIT;
                this.overlay[this.gatePos[2]][this.gatePos[3]] = -1;
                return;
            }

            int[] nearestRoom = remaining[nearest];
            this.carveCorridor(current, nearestRoom);
            current = nearestRoom;
            remaining[nearest] = null;
        }
    }

    /**
     * Derives totals from job (stats[10]) and rank (stats[8]): index 0 max HP, 1 max stamina, 2
     * attack, 7 experience for the next rank, 13 defense, and 0 for any other index. For job 1 at
     * rank 3, HP is 42 + 8 × 3 = 66 and stamina 45 + 5 × 3 = 60.
     */
    public final int getStat(int index) {
        int job = this.stats[10];
        int rank = this.stats[8];
        byte[] base = LEVEL_STATS[job - 1];
        switch (index) {
            case 0:
                return base[0] + base[3] * rank;
            case 1:
                return base[1] + 5 * rank;
            case 2: {
                int attack;
                // Job 2 gains one attack per rank, other jobs one per two ranks, plus the worn
                // weapon's bag value; job 1 at rank 3 with a weapon of 5 gives 8 + 1 + 5 = 14.
                if (job == 2) {
                    attack = base[2] + rank;
                } else {
                    attack = base[2] + (rank >> 1);
                }
                return attack + this.bag[this.stats[4]][1];
            }
            case 7:
                // Past the end of EXP_TABLE its last entry is reused.
                if (rank < GameData.EXP_TABLE.length) {
                    return GameData.EXP_TABLE[rank];
                }
                return GameData.EXP_TABLE[GameData.EXP_TABLE.length - 1];
            case 13: {
                // Defense is armor value + 5 + rank / 2, plus the ring's value for ring ids 29,
                // 32, 35 and 37 only.
                int defense = this.bag[this.stats[5]][1] + 5 + (rank >> 1);
                short ringId;
                if (this.stats[6] >= 0 && ((ringId = this.bag[this.stats[6]][0]) == 29 || ringId == 32 || ringId == 35 || ringId == 37)) {
                    defense += this.bag[this.stats[6]][1];
                }
                return defense;
            }
            default:
                return 0;
        }
    }

    /**
     * Returns the creature on a cell, or null for out-of-range cells and for cells with the top
     * bit set, which as signed bytes are the negative values; the first match in the table wins.
     */
    public final Creature getActorAt(int x, int y) {
        if (x >= 0 && y >= 0 && x < this.map.length && y < this.map[0].length && (this.map[x][y] & 128) == 0) {
            for (int i = 0; i < this.actors.length; ++i) {
                if (this.actors[i] != null && this.actors[i].tileX == x && this.actors[i].tileY == y) {
                    return this.actors[i];
                }
            }

            return null;
        } else {
            return null;
        }
    }

    public final byte getTile(int x, int y) {
        return map[x][y];
    }

    public final byte getState() {
        return gameState;
    }

    /**
     * Exact-name linear search, -1 when absent. Menu entries carry only names, so this is how a
     * chosen entry gets its item id back.
     */
    public final int findItemIndex(String name) {
        for (int i = 0; i < GameData.ITEM_NAMES.length; ++i) {
            if (GameData.ITEM_NAMES[i].compareTo(name) == 0) {
                return i;
            }
        }

        return -1;
    }

    /**
     * When the canvas is hidden during play, the game drops to the title with continue
     * preselected; resumable is already true, so choosing it returns to the level as it was.
     */
    protected final void hideNotify() {
        if (this.getState() == STATE_GAME) {
            menuIndex = 1;
        }

        this.setState(STATE_MENU);
    }

    /**
     * Resets progress to a fresh character, loads any sprite sheets not yet cached and builds the
     * in-game main and item-use menus. It enters no level; callers follow it with resetLevel or
     * loadGame.
     */
    public final void newGame() {
        setState(STATE_LOADING);
        maxDepth = 0;
        stage = 0;
        depth = 0;
        level = 0;
        timers[TIMER_EXIT] = 0L;
        showStatus = false;
        // Every slot starts empty before four starting entries are set: slots 0 and 1, which stats
        // then equips as weapon and armor, and two items with one use each.
        bag = new short[30][3];
        for (int i = 0; i < bag.length; i++) {
            bag[i][0] = -1;
        }
        bag[0] = new short[]{5, 5, 0};
        bag[1] = new short[]{19, 2, 0};
        bag[2] = new short[]{1, 80, 1};
        bag[3] = new short[]{2, 50, 1};
        // In STAT_ order: 50 HP, 50 stamina, attack 8, skill 0, weapon slot 0, armor slot 1, no
        // ring, 0 experience, rank 1, no class change, job 1, 0 gold, quest 0, defense 0, boss not
        // beaten.
        stats = new int[]{50, 50, 8, 0, 0, 1, -1, 0, 1, 0, 1, 0, 0, 0, 0};
        messageState = 0;
        messages = new String[5];
        messageTimer = 0;
        // A new GameData gives this game its own STORY_EVENTS and HINT_DIALOGS tables, whose seen
        // flags go into the save record.
        gameData = new GameData();
        showDialog(null);
        // Sheets are cached across games, so only slots still null are loaded; slots 1 to 11 use
        // the image's own width and height as the tile size.
        if (actorSprites[0] == null) {
            actorSprites[0] = new TileSheet(loadImage("0.png"), 23, 35);
        }

        if (actorSprites[12] == null) {
            actorSprites[12] = new TileSheet(loadImage("12.png"), 16, 16);
        }
        for (int i = 1; i < 12; ++i) {
            if (actorSprites[i] == null) {
                Image image = loadImage(new StringBuffer().append(i).append(".png").toString());
                actorSprites[i] = new TileSheet(image, image.getWidth(), image.getHeight());
            }
        }
        if (this.itemSprites == null) {
            this.itemSprites = new TileSheet(loadImage("stuff.png"), 16, 16);
        }
        if (this.stateSprites == null) {
            this.stateSprites = new TileSheet(loadImage("state.png"), 16, 16);
        }
        if (this.sleepSprite == null) {
            this.sleepSprite = new TileSheet(loadImage("sleep.png"), 16, 16);
        }
        if (this.dizzySprite == null) {
            this.dizzySprite = new TileSheet(loadImage("dizzy.png"), 16, 11);
        }
        if (this.bugSprite == null) {
            Image image = loadImage("bug.png");
            this.bugSprite = new TileSheet(image, image.getWidth(), image.getHeight());
        }
        if (this.townTiles == null) {
            this.townTiles = new TileSheet(loadImage("map1.png"), 16, 16);
        }
        if (this.dungeonTiles == null) {
            this.dungeonTiles = new TileSheet(loadImage("map0.png"), 20, 20);
        }
        this.mainMenu = Menu.create(this, 10, 30, 70, 55);
        this.mainMenu.setListener(this);
        this.mainMenu.addItem(new MenuItem("物品", 1));
        this.mainMenu.addItem(new MenuItem("存储", 0));
        this.mainMenu.addItem(new MenuItem("状态", 0));
        this.mainMenu.active = false;
        this.itemUseMenu = Menu.create(this, 70, 50, 60, 55);
        this.itemUseMenu.setListener(this);
        for (int i = 0; i < GameData.USE_MENU_ITEMS.length; ++i) {
            this.itemUseMenu.addItem(new MenuItem(GameData.USE_MENU_ITEMS[i], 0));
        }
    }

    /**
     * Allocates an overlay the size of the current map with every cell -1, meaning no item; with
     * no map it does nothing.
     */
    private final void resetOverlay() {
        if (this.map != null) {
            this.overlay = new byte[this.map.length][this.map[0].length];
            for (int x = 0; x < this.overlay.length; ++x) {
                for (int y = 0; y < this.overlay[0].length; ++y) {
                    this.overlay[x][y] = -1;
                }
            }
        }
    }

    /**
     * True once delay milliseconds have passed since the stamp, and the timer is zeroed at that
     * moment so it reads as idle; a timer already at 0 is always ready.
     */
    private final boolean isTimerReady(int delay, byte index) {
        if (this.timers[index] + delay > System.currentTimeMillis()) {
            return false;
        } else {
            this.timers[index] = 0L;
            return true;
        }
    }

    /**
     * A ring slot of -1 never matches a real slot index.
     */
    public final boolean isEquippedSlot(int slot) {
        return slot == this.stats[4] || slot == this.stats[5] || slot == this.stats[6];
    }

    /**
     * Allows a step onto a cell that is in bounds, free of creatures and walkable: values 0 to 6
     * on level 0 and 0 to 9 elsewhere. Water follows the ring rule below, which a null target, as
     * placeOverlay passes, never meets.
     */
    public final boolean canMoveTo(Creature target, int x, int y) {
        if (x >= 0 && y >= 0 && x < this.map.length && y < this.map[0].length) {
            byte tile = this.map[x][y];
            if (this.level == 0) {
                if (tile >= 0 && tile < 7 && this.getActorAt(x, y) == null) {
                    return true;
                }
            } else if (tile >= 0 && tile < 10 && this.getActorAt(x, y) == null) {
                if (tile == TILE_WATER) {
                    // Water needs one of the two special rings
                    return target == this.player && this.stats[6] >= 0 && (this.bag[this.stats[6]][0] == 31 || this.bag[this.stats[6]][0] == 36);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Busy while a dialogue runs, a menu is active or the gate sequence plays; drawWorld freezes
     * creatures during any of these.
     */
    public final boolean isBusy() {
        if (this.messageState > 0) {
            return true;
        } else if (this.dialog != null && this.dialog.active) {
            return true;
        } else {
            return this.timers[TIMER_EXIT] != 0L;
        }
    }

    /**
     * Checks the tapped copy first and on a hit clears every tapped bit, so one press satisfies
     * only the first check that sees it; after that the check falls back to keysPressed, which
     * stays set until the key is released.
     */
    public final boolean isKeyHeld(byte bit) {
        if ((this.keysTapped >>> bit & 1) == 1) {
            this.keysTapped = 0;
            return true;
        } else {
            return (this.keysPressed >>> bit & 1) == 1;
        }
    }

    /**
     * Maps keys in play: soft left returns to the title, a status key opens the panel, a map key
     * toggles the minimap, soft right opens the main menu and a skill key cycles skills.
     * alternateKeys swaps star, pound and 1 for 5, 6 and 9. While a menu is active the raw key
     * code goes to it.
     */
    private void handleGameInput(int key) {
        // A press while the status panel shows only closes it; clearing the bits keeps that same
        // press from triggering a shortcut.
        if (this.showStatus) {
            this.showStatus = false;
            this.keysPressed = 0;
            this.keysTapped = 0;
        }
        if (this.alternateKeys) {
            if (this.isKeyHeld(KEY_SOFT_LEFT)) {
                this.menuIndex = 1;
                this.setState(STATE_MENU);
            } else if (this.isKeyHeld(KEY_NUM5)) {
                this.showStatus = true;
            } else if (this.isKeyHeld(KEY_NUM6) && !this.inTown) {
                // The slide starts only when the minimap is fully hidden or fully shown, so
                // presses during the animation are ignored.
                if (this.minimapStep == 0) {
                    this.minimapStep = 1;
                }

                if (this.minimapStep == 10) {
                    this.minimapStep = 11;
                }
            }
            if (this.dialog != null && this.dialog.active) {
                this.keysTapped = 0;
                this.keysPressed = 0;
                this.dialog.handleKey(key);
            } else if (this.isKeyHeld(KEY_SOFT_RIGHT)) {
                this.showDialog(this.mainMenu);
            }

            // Only after a class change; the choice wraps past the last skill, and a skill whose
            // required rank (SKILL_TABLE column 2) exceeds the current rank sends it back to 0.
            if (this.isKeyHeld(KEY_NUM9) && this.stats[9] == 2) {
                ++this.stats[3];
                if (this.stats[3] >= GameData.SKILL_MENU_NAMES[this.stats[10] - 2].length) {
                    this.stats[3] = 0;
                }

                if (this.stats[8] < GameData.SKILL_TABLE[this.stats[10] - 2][this.stats[3]][2]) {
                    this.stats[3] = 0;
                }
            }
            return;
        }

        if (this.isKeyHeld(KEY_SOFT_LEFT)) {
            this.menuIndex = 1;
            this.setState(STATE_MENU);
        } else if (this.isKeyHeld(KEY_STAR)) {
            this.showStatus = true;
        } else if (this.isKeyHeld(KEY_POUND) && !this.inTown) {
            if (this.minimapStep == 0) {
                this.minimapStep = 1;
            }

            if (this.minimapStep == 10) {
                this.minimapStep = 11;
            }
        }

        if (this.dialog != null && this.dialog.active) {
            this.keysTapped = 0;
            this.keysPressed = 0;
            this.dialog.handleKey(key);
        } else if (this.isKeyHeld(KEY_SOFT_RIGHT)) {
            this.showDialog(this.mainMenu);
        }

        if (this.isKeyHeld(KEY_NUM1) && this.stats[9] == 2) {
            ++this.stats[3];
            if (this.stats[3] >= GameData.SKILL_MENU_NAMES[this.stats[10] - 2].length) {
                this.stats[3] = 0;
            }

            if (this.stats[8] < GameData.SKILL_TABLE[this.stats[10] - 2][this.stats[3]][2]) {
                this.stats[3] = 0;
            }
        }
    }

    /**
     * Title input: fire or soft left selects, left and right move the carousel with wrap, set
     * scrollDirection for the transition frame and play the menu tune. Input is ignored until
     * drawTitle has shown that frame.
     */
    private final void handleMenuInput() {
        if (this.scrollDirection != 0) {
            return;
        }
        if (!this.isKeyHeld(KEY_FIRE) && !this.isKeyHeld(KEY_SOFT_LEFT)) {
            if (this.isKeyHeld(KEY_LEFT)) {
                --this.menuIndex;
                if (this.menuIndex < 0) {
                    this.menuIndex = (byte) (GameData.MAIN_MENU_ITEMS.length - 1);
                }

                this.scrollDirection = -1;
                this.playSound(GameData.TUNE_MENU, false);
                return;
            }
            if (this.isKeyHeld(KEY_RIGHT)) {
                ++this.menuIndex;
                if (this.menuIndex == GameData.MAIN_MENU_ITEMS.length) {
                    this.menuIndex = 0;
                }

                this.scrollDirection = 1;
                this.playSound(GameData.TUNE_MENU, false);
            }
            return;
        }
        this.selectTitleItem();
    }

    /**
     * Turns the key code into bits of keysPressed, first from the raw digit, star, pound and
     * soft-key codes and then from getGameAction, discarding earlier bits; it copies them into
     * keysTapped and calls the title or game handler. Other states only store the bits, which is
     * how a press skips the splash.
     */
    public final void keyPressed(int keyCode) {
        this.keysPressed = 0;
        switch (keyCode) {
            case -7:
                this.keysPressed |= 0x40000;
                break;
            case -6:
                this.keysPressed |= 0x20000;
                break;
            case -5:
                this.keysPressed |= 0x80000;
                break;
            case 35:
                this.keysPressed |= 0x10000;
                break;
            case 42:
                this.keysPressed |= 0x8000;
                break;
            case 48:
                this.keysPressed |= 1;
                break;
            case 49:
                this.keysPressed |= 2;
                break;
            case 50:
                this.keysPressed |= 4;
                break;
            case 51:
                this.keysPressed |= 8;
                break;
            case 52:
                this.keysPressed |= 0x10;
                break;
            case 53:
                this.keysPressed |= 0x20;
                break;
            case 54:
                this.keysPressed |= 0x40;
                break;
            case 55:
                this.keysPressed |= 0x80;
                break;
            case 56:
                this.keysPressed |= 0x100;
                break;
            case 57:
                this.keysPressed |= 0x200;
                break;
            default:
                break;
        }

        // A digit key that the device also reports as a game action sets both bits.
        switch (this.getGameAction(keyCode)) {
            case UP:
                this.keysPressed |= 0x800;
                break;
            case LEFT:
                this.keysPressed |= 0x400;
                break;
            case RIGHT:
                this.keysPressed |= 0x1000;
                break;
            case DOWN:
                this.keysPressed |= 0x2000;
                break;
            case FIRE:
                this.keysPressed |= 0x4000;
                break;
            default:
                break;
        }

        this.keysTapped = this.keysPressed;
        switch (this.getState()) {
            case STATE_MENU:
                this.handleMenuInput();
                return;
            case STATE_GAME:
                this.handleGameInput(keyCode);
                break;
            default:
                break;
        }
    }

    /**
     * Clears the held bits but not keysTapped, so a short tap is still seen once by the next
     * matching isKeyHeld.
     */
    public final void keyReleased(int keyCode) {
        keysPressed = 0;
    }

    /**
     * Reads the "stepDB" record into stats, bag and the story and hint flags, then enters the
     * saved level. With no record it enters the current depth and level, which after newGame is
     * the main town; a read error returns false without entering any level.
     */
    private final boolean loadGame() {
        byte[] data;
        if ((data = GameData.syncRecord(true, null, "stepDB")) != null) {
            try {
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                DataInputStream input = new DataInputStream(stream);

                // The read order must match saveGame field for field: 15 stat ints (60 bytes), 30
                // × 3 bag shorts (180 bytes), one seen flag per STORY_EVENTS row, one flag per
                // HINT_DIALOGS row, then level, depth, stage and maxDepth. Changing the length
                // of stats or bag shifts every later field in older records.
                for (int i = 0; i < this.stats.length; ++i) {
                    this.stats[i] = input.readInt();
                }

                for (int i = 0; i < this.bag.length; ++i) {
                    for (int j = 0; j < this.bag[0].length; ++j) {
                        this.bag[i][j] = input.readShort();
                    }
                }

                for (int i = 0; i < this.gameData.STORY_EVENTS.length; ++i) {
                    this.gameData.STORY_EVENTS[i][5] = input.readByte();
                }

                for (int i = 0; i < this.gameData.HINT_DIALOGS.length; ++i) {
                    this.gameData.HINT_DIALOGS[i][0] = input.readByte();
                }

                this.level = input.readByte();
                this.depth = input.readByte();
                this.stage = input.readByte();
                this.maxDepth = input.readByte();
                input.close();
                stream.close();
            } catch (Exception e) {
                return false;
            }
        }
        this.changeLevel(this.depth, this.level);
        return true;
    }

    /**
     * Acts on the carousel entry: 0 a new game in the main town, 1 continue when resumable, 2 a
     * new game overwritten by the saved record, 3 the sound settings form built once, 4 a freshly
     * built help list, 5 stop the loop thread and exit.
     */
    private void selectTitleItem() {
        switch (this.menuIndex) {
            case 0:
                this.clearPanels();
                this.newGame();
                this.resetLevel();
                this.setState(STATE_GAME);
                return;
            case 1:
                if (this.resumable) {
                    this.clearPanels();
                    this.setState(STATE_GAME);
                    return;
                }
                break;
            case 2:
                this.clearPanels();
                // newGame runs first so stats, bag and gameData exist with the sizes loadGame
                // fills.
                this.newGame();
                this.loadGame();
                this.setState(STATE_GAME);
                return;
            case 3:
                if (this.settingsForm == null) {
                    this.settingsForm = new Form("游戏设置");
                    ChoiceGroup group;
                    (group = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[]{"声音"}, null)).setSelectedIndex(0, this.soundOn);
                    this.settingsForm.addCommand(new Command("返回", Command.BACK, 1));
                    this.settingsForm.addCommand(new Command("确定", Command.OK, 1));
                    this.settingsForm.append(group);
                    this.settingsForm.setCommandListener(this);
                }

                this.midlet.display.setCurrent(this.settingsForm);
                return;
            case 4:
                this.helpList = new List("帮助说明", List.IMPLICIT, GameData.MENU_TITLES, null);
                this.helpList.addCommand(new Command("返回", Command.BACK, 1));
                this.helpList.addCommand(new Command("确定", Command.OK, 1));
                this.helpList.setCommandListener(this);
                if (this.helpForm == null) {
                    this.helpForm = new Form("");
                }

                this.helpForm.append("");
                this.helpForm.addCommand(new Command("返回", Command.BACK, 1));
                this.helpForm.setCommandListener(this);
                this.helpList.setSelectedIndex(0, true);
                this.midlet.display.setCurrent(this.helpList);
                return;
            case 5:
                this.stopGameThread();
                this.midlet.exit();
                break;
            default:
                break;
        }
    }

    /**
     * Forges the gem chosen in craftMenu into the base chosen in its parent craftSourceMenu,
     * taking bag slots from each entry's state and item ids from the labels. Weapons of kind 0 or
     * 8 take gem 56 and armor of kind 6 takes gem 57; any other pair costs nothing, while a
     * matching pair costs 1000 gold whether it succeeds or fails.
     */
    private final void craft(Menu menu, int index) {
        Menu parent;
        if ((parent = menu.getParent()) == null) {
            return;
        }

        if (this.stats[11] < 1000) {
            this.addMessage("金币不足1000");
            return;
        }

        int baseBagIndex = parent.getSelectedItem().state;
        int baseItemId = this.findItemIndex(parent.getSelectedItem().getLabel());
        int gemBagIndex = menu.getSelectedItem().state;
        int gemItemId = this.findItemIndex(menu.getSelectedItem().getLabel());

        if ((GameData.SHOP_TABLE[baseItemId][0] == 0 || GameData.SHOP_TABLE[baseItemId][0] == 8) && gemItemId == 56 ||
                GameData.SHOP_TABLE[baseItemId][0] == 6 && gemItemId == 57) {
            // Post-increment: the roll uses the tries made before this one, while the slot already
            // counts this attempt.
            short tries = this.bag[baseBagIndex][2]++;
            // Each earlier attempt lowers the chance of success
            if (GameData.nextPositiveInt() % (tries + 3) > tries) {
                this.bag[baseBagIndex][1] += this.bag[gemBagIndex][1];
                this.removeFromBag(gemBagIndex);
                this.addMessage("锻造成功");
            } else {
                this.removeFromBag(baseBagIndex);
                this.removeFromBag(gemBagIndex);
                this.addMessage("锻造失败");
            }

            this.stats[11] -= 1000;
        } else {
            this.addMessage("宝石类型不同");
        }
        this.showDialog(null);
    }

    /**
     * Routes a menu choice by comparing the menu against each field holding a menu; rebuilt menus
     * replace those fields, so only the current instances match.
     */
    public final void onItemAction(Menu menu, int index) {
        if (menu == this.mainMenu) {
            this.handleMenuSelection(menu.getSelectedItem(), index);
        } else if (menu == this.itemUseMenu) {
            this.useItem(menu, index);
        } else if (menu == this.confirmMenu) {
            this.handleYesNo(menu, index);
        } else if (menu == this.craftMenu) {
            this.craft(menu, index);
        } else if (menu == this.buyMenu) {
            this.buyItem(menu, index);
        } else if (menu == this.sellMenu) {
            this.sellItem(menu, index);
        } else if (menu == this.shopMenu) {
            this.openTradeMenu(menu, index);
        } else if (menu == this.classMenu) {
            this.changeClass(menu, index);
        } else if (menu == this.areaMenu) {
            // Item index equals depth, because buildAreaMenu adds areas in depth order with no
            // gaps. Travel starts at that area's first level, LEVEL_TABLE[index][2].
            this.changeLevel(index, GameData.LEVEL_TABLE[index][2]);
            this.areaMenu.active = false;
        } else if (menu == this.exitMenu) {
            // Exit menu: 0 goes to the next level of the same area, 2 to the main town, and any
            // other entry just closes it.
            if (index == 0) {
                this.changeLevel(this.depth, this.level + 1);
                this.showDialog(null);
            } else if (index == 2) {
                this.changeLevel(this.depth, 0);
                this.showDialog(null);
            } else {
                this.showDialog(null);
            }
        }
    }

    /**
     * Enters the main town of area 0.
     */
    private final void resetLevel() {
        this.changeLevel(0, 0);
    }

    /**
     * Paints a cancel hint and, for the bag, forging, buy and sell lists, a ticker describing the
     * selected entry. The text starts at screenWidth - textOffset and moves left one pixel per
     * paint; once its estimated width of 12 pixels per character has left the screen, textOffset
     * returns to 0 and it re-enters from the right. A newly dirty menu restarts at 100.
     */
    public final void onPaintItem(Menu menu, Graphics graphics) {
        if (menu.dirty) {
            this.textOffset = 100;
            menu.dirty = false;
        }
        Menu.paintFrame(graphics, this.screenWidth - 40, 184, 36, 20);
        graphics.setColor(5046528);
        graphics.drawString("取消", this.screenWidth - 22, 188, 17);
        if (menu == this.bagMenu || menu == this.craftMenu || menu == this.craftSourceMenu) {
            int index;
            if ((index = findItemIndex(menu.getSelectedItem().getLabel())) >= 0) {
                Menu.paintFrame(graphics, 0, 140, this.screenWidth, 20);
                short value = this.bag[menu.getSelectedItem().state][1];
                short uses = this.bag[menu.getSelectedItem().state][2];

                graphics.setColor(5046528);
                // Items 39 to 45 also show their remaining uses from the bag.
                if (index > 38 && index < 46) {
                    graphics.drawString(new StringBuffer().append(GameData.ITEM_EFFECTS[index]).append(value == 0 ? " " : Integer.toString(value)).append(',').append("次:").append(uses).toString(), this.screenWidth - this.textOffset, 144, 20);
                    if (this.screenWidth + new StringBuffer().append(GameData.ITEM_EFFECTS[index]).append(value == 0 ? " " : Integer.toString(value)).append(',').append("次:").append(uses).toString().length() * 12 - this.textOffset < 0) {
                        this.textOffset = 0;
                    }
                } else {
                    graphics.drawString(new StringBuffer().append(GameData.ITEM_EFFECTS[index]).append(value == 0 ? " " : Integer.toString(value)).toString(), this.screenWidth - this.textOffset, 144, 20);
                    if (this.screenWidth + new StringBuffer().append(GameData.ITEM_EFFECTS[index]).append(value == 0 ? " " : Integer.toString(value)).toString().length() * 12 - this.textOffset < 0) {
                        this.textOffset = 0;
                    }
                }
            }
        } else if (menu == this.buyMenu) {
            int index;
            index = findItemIndex(menu.getSelectedItem().getLabel());
            Menu.paintFrame(graphics, 0, 140, this.screenWidth, 20);
            graphics.setColor(5046528);
            // Buy lines show twice the base price and the SHOP_TABLE column 4 value.
            graphics.drawString(new StringBuffer().append("买:").append(GameData.SHOP_TABLE[index][1] * 2).append(",").append(GameData.ITEM_EFFECTS[index]).append(GameData.SHOP_TABLE[index][4] == 0 ? " " : Integer.toString(GameData.SHOP_TABLE[index][4])).toString(), this.screenWidth - this.textOffset, 144, 20);
            if (this.screenWidth + new StringBuffer().append("买:").append(GameData.SHOP_TABLE[index][1] * 2).append(",").append(GameData.ITEM_EFFECTS[index]).append(GameData.SHOP_TABLE[index][4] == 0 ? " " : Integer.toString(GameData.SHOP_TABLE[index][4])).toString().length() * 12 - this.textOffset < 0) {
                this.textOffset = 0;
            }
        } else if (menu == this.sellMenu) {
            int index;
            index = findItemIndex(menu.getSelectedItem().getLabel());
            Menu.paintFrame(graphics, 0, 140, this.screenWidth, 20);
            graphics.setColor(5046528);
            graphics.drawString(new StringBuffer().append("卖:").append(GameData.SHOP_TABLE[index][1]).append(",").append(GameData.ITEM_EFFECTS[index]).toString(), this.screenWidth - this.textOffset, 144, 20);
            if (this.screenWidth + new StringBuffer().append("卖:").append(GameData.SHOP_TABLE[index][1]).append(",").append(GameData.ITEM_EFFECTS[index]).toString().length() * 12 - this.textOffset < 0) {
                this.textOffset = 0;
            }
        }
        ++this.textOffset;
    }

    /**
     * Marks the entrance open and starts the gate timer that drawWorld turns into the exit-opening
     * sequence.
     */
    public final void openEntrance() {
        this.setTile(this.gatePos[0], this.gatePos[1], TILE_OPEN_ENTRANCE);
        this.setTimer(TIMER_EXIT);
    }

    /**
     * Clears to black and draws the current state; an exception is printed and dropped, so a
     * failing frame does not stop later paints.
     */
    public final void paint(Graphics g) {
        try {
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            g.setFont(this.font);
            switch (this.getState()) {
                case STATE_LOGO:
                    g.setColor(16777215);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    this.drawSplash(g);
                    break;
                case STATE_MENU:
                    this.drawTitle(g);
                    break;
                case STATE_GAME:
                    this.drawWorld(g);
                    break;
                case STATE_PAUSED:
                    break;
                default:
                    g.setColor(16777215);
                    g.drawString("请稍候...", this.screenWidth >> 1, this.screenHeight >> 1, 17);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null stops the current tune. Otherwise, with sound on, one Sound object made on first use is
     * reused: stopped, re-initialised with the new tune and played with loop count 0 when looping
     * or 1 for a single play. Errors are swallowed so sound never interrupts play.
     */
    public final void playSound(byte[] data, boolean loop) {
        try {
            if (data == null) {
                if (this.sound != null) {
                    this.sound.stop();
                }
            } else if (this.soundOn) {
                if (this.sound == null) {
                    this.sound = new Sound(data, 1);
                    this.sound.setGain(255);
                }
                this.sound.stop();
                this.sound.init(data, 1);
                this.sound.play(loop ? 0 : 1);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Puts a new entry in the first empty slot, with value from SHOP_TABLE column 4 and counter
     * from column 2, announces it and returns the slot; when all 30 slots hold items it shows a
     * bag-full toast and returns -1.
     */
    public final int addToBag(int index) {
        for (int slot = 0; slot < this.bag.length; ++slot) {
            if (this.bag[slot][0] == -1) {
                short[] entry;
                (entry = new short[3])[0] = (short) index;
                entry[1] = GameData.SHOP_TABLE[index][4];
                entry[2] = GameData.SHOP_TABLE[index][2];
                // A new array replaces the slot, so fields left behind by removeFromBag do not
                // carry over.
                this.bag[slot] = entry;
                this.addMessage(new StringBuffer().append("得到:").append(GameData.ITEM_NAMES[index]).toString());
                return slot;
            }
        }
        this.addMessage("背包已满");
        return -1;
    }

    /**
     * The search retries with no limit until it finds a tile in a random room that is not water,
     * sprung trap, trap or exit, and that holds no actor. The chosen room must have such a tile.
     */
    public final void placeRandomly(Creature actor) {
        int[] room = roomRects[GameData.nextPositiveInt() % roomRects.length];
        int x;
        int y;
        do {
            // Unlike placeOverlay and placeTile, the offsets cover the whole room including its
            // edge cells.
            x = room[0] + GameData.nextPositiveInt() % room[2];
            y = room[1] + GameData.nextPositiveInt() % room[3];
        } while (map[x][y] == TILE_WATER || map[x][y] == TILE_SPRUNG_TRAP || map[x][y] == TILE_TRAP || map[x][y] == TILE_EXIT || getActorAt(x, y) != null);
        actor.placeAt(x, y);
    }

    /**
     * Makes a single attempt to put an item id or OVERLAY_HIDDEN on a cell: anywhere on a town
     * map, one cell inside a random room in a dungeon. The cell must be empty, walkable without a
     * ring, free of creatures and share neither an x with either gate nor a y with either gate;
     * otherwise nothing is placed.
     */
    private void placeOverlay(int item) {
        int x;
        int y;
        if (this.inTown) {
            x = GameData.nextPositiveInt() % this.overlay.length;
            y = GameData.nextPositiveInt() % this.overlay[0].length;
        } else {
            int[] room;
            x = (room = this.roomRects[GameData.nextPositiveInt() % this.roomRects.length])[0] + GameData.nextPositiveInt() % (room[2] - 2) + 1;
            y = room[1] + GameData.nextPositiveInt() % (room[3] - 2) + 1;
        }
        if (this.overlay[x][y] == -1 && x != this.gatePos[0] && y != this.gatePos[1] && x != this.gatePos[2] && y != this.gatePos[3] && this.canMoveTo(null, x, y)) {
            this.overlay[x][y] = (byte) item;
        }
    }

    /**
     * Writes a tile one cell inside a random room other than the last, without checking what was
     * there.
     */
    private final void placeTile(byte tile) {
        int[] rect = this.roomRects[GameData.nextPositiveInt() % (this.roomRects.length - 1)];
        byte x = (byte) (rect[0] + GameData.nextPositiveInt() % (rect[2] - 2) + 1);
        byte y = (byte) (rect[1] + GameData.nextPositiveInt() % (rect[3] - 2) + 1);
        this.map[x][y] = tile;
    }

    /**
     * Reads a width by height map from the package, sending byte i to x = i % width and y = i /
     * width; with width 24, byte 26 lands at (2, 1). A stored 0 becomes -1, a cell never drawn. On
     * error it returns what it has, which may be null or partly filled.
     */
    private final byte[][] loadMapData(int width, int height, String filename) {
        byte[][] result = null;
        try {
            result = new byte[width][height];
            byte[][] entries = GameData.loadPackage("/res.pkg", new String[]{filename});
            // Stored column-major with an offset of one
            for (int i = 0; i < entries[0].length; ++i) {
                result[i % width][i / width] = (byte) (entries[0][i] - 1);
            }

            return result;
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Looks up a named entry: after a UTF magic string and an int count comes the directory, then
     * the data. The data offset is the sum of sizes listed before the match; after the whole
     * directory is read the stream skips that far and reads the entry. Null when the magic
     * differs, the name is absent or reading fails before the copy.
     */
    public static final byte[] readPackageEntry(String packagePath, String requestedName) {
        DataInputStream dataStream;
        byte[] entryData = null;
        int sizeToRead = -1;
        ByteArrayInputStream byteStream = null;
        try {
            if (packageData == null) {
                // The buffer is static, so after the first call every lookup parses the same bytes
                // without opening the resource again.
                InputStream inputStream = new Object().getClass().getResourceAsStream(packagePath);
                packageData = new byte[PACKAGE_SIZE];
                // A read may return fewer bytes than asked, so it is repeated until the stream ends.
                int filled = 0, count;
                while (filled < PACKAGE_SIZE
                        && (count = inputStream.read(packageData, filled, PACKAGE_SIZE - filled)) > 0) {
                    filled += count;
                }
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
            byteStream = new ByteArrayInputStream(packageData);
            dataStream = new DataInputStream(byteStream);
            String magic = dataStream.readUTF();
            if (0 != magic.compareTo("PKG0")) {
                return null;
            }

            int entryCount = dataStream.readInt();
            int totalOffset = 0;

            // Directory of names and sizes; data follows in the same order
            for (int idx = 0; idx < entryCount; ++idx) {
                String currentName = dataStream.readUTF();
                int currentSize = dataStream.readInt();
                if (requestedName.compareTo(currentName) == 0) {
                    sizeToRead = currentSize;
                }
                // Sizes stop adding up once the match is found, leaving the offset at the start of
                // its data.
                if (sizeToRead == -1) {
                    totalOffset += currentSize;
                }
            }
            if (sizeToRead == -1) {
                return null;
            }

            entryData = new byte[sizeToRead];
            dataStream.skip(totalOffset);
            dataStream.readFully(entryData);
            dataStream.close();
            byteStream.close();
        } catch (Exception e) {
        }
        return entryData;
    }

    private void clearPanels() {
        helpList = null;
        helpForm = null;
    }

    /**
     * Empties a slot by setting its id to -1 and refuses worn slots by returning false; the other
     * fields stay until addToBag replaces the whole entry.
     */
    public final boolean removeFromBag(int bagSlot) {
        if (!isEquippedSlot(bagSlot)) {
            bag[bagSlot][0] = -1;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Carves an L-shaped corridor between two room centres, first along the start centre's row,
     * then along the target centre's column. Floor becomes 1 and the cells on either side -1
     * unless already floor. From (10, 10) to (20, 15): floor runs x 10 to 19 on row 10, walls
     * flank x 10 to 21, then x 20 is floored from y 10 to 14.
     */
    private void carveCorridor(int[] from, int[] to) {
        if (from != null && to != null) {
            int startX = from[0] + from[2] / 2;
            int startY = from[1] + from[3] / 2;
            int deltaX = to[0] + to[2] / 2 - startX;
            int deltaY = to[1] + to[3] / 2 - startY;

            // Two extra steps past the floor wall in the corner where the vertical leg begins.
            for (int i = 0; i < Math.abs(deltaX) + 2; ++i) {
                if (i < Math.abs(deltaX)) {
                    map[startX + (deltaX > 0 ? i : -i)][startY] = 1;
                }

                if (map[startX + (deltaX > 0 ? i : -i)][startY - 1] != 1) {
                    map[startX + (deltaX > 0 ? i : -i)][startY - 1] = -1;
                }

                if (map[startX + (deltaX > 0 ? i : -i)][startY + 1] != 1) {
                    map[startX + (deltaX > 0 ? i : -i)][startY + 1] = -1;
                }
            }

            for (int i = 0; i < Math.abs(deltaY); ++i) {
                map[startX + deltaX][startY + (deltaY > 0 ? i : -i)] = 1;
                if (map[startX + deltaX - 1][startY + (deltaY > 0 ? i : -i)] != 1) {
                    map[startX + deltaX - 1][startY + (deltaY > 0 ? i : -i)] = -1;
                }

                if (map[startX + deltaX + 1][startY + (deltaY > 0 ? i : -i)] != 1) {
                    map[startX + deltaX + 1][startY + (deltaY > 0 ? i : -i)] = -1;
                }
            }
        }
    }

    /**
     * Loop of the game thread: repaint synchronously when shown, then wait out the rest of
     * FRAME_MS on this object's monitor. A 30 ms frame waits 90 ms; a frame of 120 ms or more only
     * yields. The loop ends once gameThread no longer refers to this thread.
     */
    public final void run() {
        Thread current = Thread.currentThread();
        while (current == this.gameThread) {
            long start = System.currentTimeMillis();
            if (this.isShown()) {
                this.repaint();
                this.serviceRepaints();
            }

            try {
                this.frameTime = System.currentTimeMillis() - start;
                // The strict comparison keeps the wait at least 1 ms, since wait(0) would block
                // until notified.
                if (this.frameTime < FRAME_MS) {
                    synchronized (this) {
                        this.wait(FRAME_MS - this.frameTime);
                    }
                } else {
                    Thread.yield();
                }
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Builds the record in memory and stores it under "stepDB"; it returns false without a toast
     * when syncRecord returns null.
     */
    private final boolean saveGame() {
        byte[] data = null;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(stream);
            for (int i = 0; i < this.stats.length; ++i) {
                output.writeInt(this.stats[i]);
            }

            for (int i = 0; i < this.bag.length; ++i) {
                for (int j = 0; j < this.bag[0].length; ++j) {
                    output.writeShort(this.bag[i][j]);
                }
            }

            for (int i = 0; i < this.gameData.STORY_EVENTS.length; ++i) {
                output.writeByte(this.gameData.STORY_EVENTS[i][5]);
            }

            for (int i = 0; i < this.gameData.HINT_DIALOGS.length; ++i) {
                output.writeByte(this.gameData.HINT_DIALOGS[i][0]);
            }

            output.writeByte(this.level);
            output.writeByte(this.depth);
            output.writeByte(this.stage);
            output.writeByte(this.maxDepth);
            data = stream.toByteArray();
            output.close();
            stream.close();
        } catch (Exception e) {
        }

        if (GameData.syncRecord(false, data, "stepDB") == null) {
            return false;
        }
        this.addMessage("保存记录成功");
        return true;
    }

    /**
     * Sells a bag entry for its SHOP_TABLE base price, half of what buyItem charges without the
     * ring; the entry leaves the list, and an emptied list is closed under its parent.
     */
    private final void sellItem(Menu menu, int index) {
        MenuItem item = menu.getItem(index);
        int itemId;
        if ((itemId = findItemIndex(item.getLabel())) == -1) {
            return;
        }

        short price = GameData.SHOP_TABLE[itemId][1];
        if (removeFromBag(item.state)) {
            this.addMessage(new StringBuffer().append("卖").append(item.getLabel()).append("得到:").append(price).toString());
            this.stats[11] += price;
        }

        menu.removeItem(item);
        if (menu.size() <= 0) {
            menu.getParent().clearChild();
        }
    }

    /**
     * Deactivates whatever menu is open and, unless a dialogue or the status panel is showing,
     * activates the given one with key code -7, the right soft key, as its back key. Passing null
     * only closes the current menu.
     */
    public final void showDialog(Menu dialogMenu) {
        if (this.dialog != null) {
            this.dialog.active = false;
        }

        if (this.messageState <= 0 && !this.showStatus) {
            if (dialogMenu != null) {
                this.dialog = dialogMenu;
                this.dialog.setBackKey(-7);
                this.dialog.active = true;
            }
        }
    }

    /**
     * The value is cast to a byte, so only values in byte range are stored unchanged.
     */
    public final void setTile(int x, int y, int type) {
        map[x][y] = (byte) type;
    }

    /**
     * Entering play marks the game resumable for the title's continue entry.
     */
    public final void setState(byte state) {
        this.gameState = state;
        if (this.gameState == STATE_GAME) {
            resumable = true;
        }
    }

    /**
     * Draws the full-screen character panel: a portrait cut from the title image, the class title
     * after a change, experience, HP, rank, map name, weapon, defense, stamina, ring and gold.
     */
    private final void drawStats(Graphics g) {
        if (!this.showStatus) {
            return;
        }
        Menu.paintFrame(g, 0, 0, screenWidth, screenHeight);
        if (titleImage != null) {
            g.setClip(10, 20, 65, 55);
            g.drawImage(titleImage, 0, -65, 20);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.drawRect(10, 20, 65, 55);
        }

        drawOutlinedText(g, "阿卡拉", 42, 45, 17, 16777215);
        if (stats[9] == 2) {
            drawOutlinedText(g, stats[10] == 2 ? "转职战士" : "转职魔法师", 42, 60, 17, 16777215);
        }

        drawOutlinedText(g, new StringBuffer().append("经验:").append(stats[7]).append("/").append(getStat(7)).toString(),
                80, 28, 20, 16777215);
        stateSprites.drawTile(g, 80, 46, 0, 0);
        drawOutlinedText(g, new StringBuffer().append("生命:").append(stats[0]).toString(), 100, 46, 20, 16777215);

        stateSprites.drawTile(g, 80, 64, 1, 0);
        drawOutlinedText(g, new StringBuffer().append("级别:").append(stats[8]).toString(), 100, 64, 20, 16777215);

        stateSprites.drawTile(g, 50, 82, 2, 0);
        String mapName;
        if (level == 0) {
            mapName = "阿卡拉城堡";
        } else {
            // The level number shown within an area counts from that area's first level,
            // LEVEL_TABLE column 2; first level 5 and current level 7 read as 3.
            mapName = new StringBuffer().append(GameData.MAP_AREA_NAMES[depth]).append(level - GameData.LEVEL_TABLE[depth][2] + 1).toString();
        }
        drawOutlinedText(g, new StringBuffer().append("地图:").append(mapName).toString(), 70, 82, 20, 16777215);

        stateSprites.drawTile(g, 50, 100, 3, 0);
        String weaponExtra = new StringBuffer().append(GameData.ITEM_NAMES[bag[stats[4]][0]]).append(getStat(2)).toString();
        // Integer arithmetic: an attack of 15 shows 21 with the boost, 30 doubled and 45 with
        // both.
        if (bladeBoost) {
            weaponExtra = new StringBuffer().append(GameData.ITEM_NAMES[bag[stats[4]][0]]).append(getStat(2) / 2 * 3).toString();
        }

        if (bladeDoubled) {
            weaponExtra = new StringBuffer().append(GameData.ITEM_NAMES[bag[stats[4]][0]]).append(getStat(2) * 2).toString();
        }

        if (bladeBoost && bladeDoubled) {
            weaponExtra = new StringBuffer().append(GameData.ITEM_NAMES[bag[stats[4]][0]]).append(getStat(2) * 3).toString();
        }
        drawOutlinedText(g, new StringBuffer().append("武器:").append(weaponExtra).toString(), 70, 100, 20, 16777215);

        stateSprites.drawTile(g, 50, 118, 4, 0);
        String armorInfo;
        if (shieldDoubled) {
            armorInfo = new StringBuffer().append(GameData.ITEM_NAMES[bag[stats[5]][0]]).append(getStat(13) * 2).toString();
        } else {
            armorInfo = new StringBuffer().append(GameData.ITEM_NAMES[bag[stats[5]][0]]).append(getStat(13)).toString();
        }
        drawOutlinedText(g, new StringBuffer().append("防御:").append(armorInfo).toString(), 70, 118, 20, 16777215);

        stateSprites.drawTile(g, 50, 136, 5, 0);
        drawOutlinedText(g, new StringBuffer().append("体力:").append(stats[1]).toString(), 70, 136, 20, 16777215);

        stateSprites.drawTile(g, 50, 154, 6, 0);
        String accessoryText;
        if (stats[6] >= 0) {
            accessoryText = GameData.ITEM_NAMES[bag[stats[6]][0]];
        } else {
            accessoryText = "无";
        }
        drawOutlinedText(g, new StringBuffer().append("指环:").append(accessoryText).toString(), 70, 154, 20, 16777215);

        stateSprites.drawTile(g, 50, 172, 7, 0);
        drawOutlinedText(g, new StringBuffer().append("金币:").append(stats[11]).toString(), 70, 172, 20, 16777215);
    }

    /**
     * Queues a toast in the first free slot; with all five slots taken the message is dropped.
     */
    public final void addMessage(String message) {
        for (int i = 0; i < this.messages.length; ++i) {
            if (this.messages[i] == null) {
                this.messages[i] = message;
                return;
            }
        }
    }

    /**
     * Clearing the field makes run() leave its loop after the current frame.
     */
    public final synchronized void stopGameThread() {
        this.gameThread = null;
    }

    /**
     * Acts on the bag entry selected in the parent list: index 0 uses it, 1 equips it, anything
     * else drops it onto the map. Effects vary randomly by up to spread - 1 either way; spread 5
     * and value 20 give 16 to 24. Every path closes the menus afterwards.
     */
    private final void useItem(Menu menu, int index) {
        Menu parent;
        int slot = (parent = menu.getParent()).getSelectedItem().state;
        short itemId = this.bag[slot][0];
        short spread = GameData.SHOP_TABLE[itemId][5];
        int variance = 0;
        if (spread != 0) {
            variance = (GameData.nextPositiveInt() % 2 == 0 ? 1 : -1) * GameData.nextPositiveInt() % spread;
        }
        short kind = GameData.SHOP_TABLE[itemId][0];
        int amount = this.bag[slot][1] + variance;
        if (index == ITEM_USE) {
            // Kind 4 restores stamina and kind 5 HP, each capped at its getStat maximum, consuming
            // the item and a turn.
            if (kind == 4) {
                this.stats[1] += amount;
                if (this.stats[1] > this.getStat(1)) {
                    this.stats[1] = this.getStat(1);
                }
                this.removeFromBag(slot);
                this.advanceTurn();
                parent.removeItem(parent.getSelectedItem());
                this.addMessage(new StringBuffer().append("体力+").append(amount).toString());
            } else if (kind == 5) {
                this.stats[0] += amount;
                if (this.stats[0] > this.getStat(0)) {
                    this.stats[0] = this.getStat(0);
                }

                this.removeFromBag(slot);
                this.advanceTurn();
                parent.removeItem(parent.getSelectedItem());
                this.addMessage(new StringBuffer().append("生命+").append(amount).toString());
            } else if (kind != 1 && kind != 7) {
                this.addMessage("不能使用");
            } else if (this.level != 40 && this.level != 4 && this.level != 9 && this.level != 15 && this.level != 22 && this.level != 29 && this.level != 0
                    || itemId != 41 && itemId != 45 && itemId != 55) {
                // Each use takes one charge, and the entry goes once its charges reach 0.
                if (this.bag[slot][2] > 0) {
                    --this.bag[slot][2];
                    if (this.bag[slot][2] <= 0) {
                        this.removeFromBag(slot);
                        parent.removeItem(parent.getSelectedItem());
                    }
                    // Kind 1 spawns a visible effect creature at the player, facing the same way;
                    // kind 7 spawns an invisible, inactive one that only carries the ability and
                    // power.
                    if (GameData.SHOP_TABLE[itemId][0] == 1) {
                        Creature effect;
                        (effect = new Creature(this, this.actorSprites[Creature.KIND_EFFECT], 8, 20, Creature.KIND_EFFECT)).placeAt(this.player.tileX, this.player.tileY);
                        effect.facing = this.player.facing;
                        effect.attackPower = GameData.SHOP_TABLE[itemId][4] + variance;
                        effect.animSequence = Creature.SEQUENCE_STAND;
                        effect.ability = itemId;
                        this.addActor(effect);
                    } else {
                        Creature effect;
                        (effect = new Creature(this, null, 0, 0, Creature.KIND_EFFECT)).placeAt(this.player.tileX, this.player.tileY);
                        effect.facing = this.player.facing;
                        effect.attackPower = GameData.SHOP_TABLE[itemId][4] + variance;
                        effect.ability = itemId;
                        effect.active = false;
                        this.addActor(effect);
                    }
                    this.addMessage(GameData.ITEM_EFFECTS[itemId]);
                    this.playSound(GameData.TUNE_ATTACK, false);
                }
            } else {
                this.addMessage(new StringBuffer().append(GameData.ITEM_NAMES[itemId]).append("不能使用").toString());
            }
            parent.clearChild();
            this.showDialog(null);
        } else if (index == ITEM_EQUIP) {
            // The status panel opens so the change is visible; a refused equip closes it again.
            this.showStatus = true;
            // Rings (kind 2) are refused for job 2, armor (kind 6) fits any job, weapons of kind 0
            // fit jobs 1 and 2 and kind 8 fits job 3.
            if (kind == 2) {
                if (this.stats[10] == 2) {
                    this.addMessage(new StringBuffer().append(GameData.ITEM_NAMES[itemId]).append("不能装备").toString());
                    this.showStatus = false;
                } else {
                    this.stats[6] = slot;
                }
            } else if (kind == 6) {
                this.stats[5] = slot;
            } else if (kind == 0 && (this.stats[10] == 1 || this.stats[10] == 2) || kind == 8 && this.stats[10] == 3) {
                this.stats[4] = slot;
            } else {
                this.addMessage(new StringBuffer().append(GameData.ITEM_NAMES[itemId]).append("不能装备").toString());
                this.showStatus = false;
            }
            parent.getParent().clearChild();
            this.showDialog(null);
        } else {
            this.removeFromBag(slot);
            this.advanceTurn();
            this.addMessage(new StringBuffer().append(GameData.USE_MENU_ITEMS[2]).append(GameData.ITEM_NAMES[itemId]).toString());
            // The dropped item goes to a random cell; when placeOverlay rejects that cell the item
            // is gone.
            this.placeOverlay(itemId);
            parent.clearChild();
            parent.removeItem(parent.getSelectedItem());
        }
        parent.getParent().clearChild();
        this.showDialog(null);
    }

    /**
     * Sum of every actor's aggroTimer, each of which advanceTurn raises by one per turn.
     */
    public final int totalEnergy() {
        int totalEnergy = 0;
        for (int idx = 0; idx < actors.length; idx++) {
            if (actors[idx] != null) {
                totalEnergy += actors[idx].aggroTimer;
            }
        }
        return totalEnergy;
    }

    /**
     * Builds the level one of three ways: level 0 loads the 24 by 18 main town with villagers,
     * shop and class menus and refills HP and stamina; levels 4, 9, 15, 22, 29 and 40 load the 12
     * by 13 fixed map, with a boss on 40 until beaten; any other level is generated. Each creates
     * a new player of the current job, then the first unseen story event for this level and stage
     * starts.
     */
    private void enterLevel(int newLevel) {
        this.level = (byte) newLevel;
        this.visibility = new byte[3][3];
        this.actors = new Creature[10];
        int job = this.stats[10];
        this.player = new Creature(this, this.actorSprites[job], 0, -4, (byte) job);
        this.addActor(this.player);
        if (newLevel == 0) {
            this.inTown = true;
            this.tileSprites = this.townTiles;
            this.map = this.loadMapData(24, 18, "m0.dat");
            this.resetOverlay();
            this.player.facing = 1;
            this.player.placeAt(12, 5);
            this.player.setAnimation(this.player.frameTable[this.player.action][this.player.facing]);
            for (int i = 0; i < GameData.TOWNSFOLK.length; i++) {
                Creature villager;
                (villager = new Creature(this, this.actorSprites[Creature.KIND_VILLAGER], 11, 32, Creature.KIND_VILLAGER)).placeAt(GameData.TOWNSFOLK[i][0], GameData.TOWNSFOLK[i][1]);
                villager.idleFrame = GameData.TOWNSFOLK[i][2];
                villager.onEnterAction = GameData.TOWNSFOLK[i][3];
                villager.entryPoint = GameData.TOWNSFOLK[i][4];
                this.addActor(villager);
            }
            this.moveCounter = 0;
            this.turnCounter = 0;

            this.stats[0] = this.getStat(0);
            this.stats[1] = this.getStat(1);
            this.shopMenu = Menu.create(this, 30, 30, 50, 40);
            this.shopMenu.setListener(this);
            this.shopMenu.addItem(new MenuItem("买", 1));
            this.shopMenu.addItem(new MenuItem("卖", 1));
            this.shopMenu.active = false;
            this.classMenu = Menu.create(this, 10, 30, 80, 40);
            this.classMenu.setListener(this);
            this.classMenu.addItem(new MenuItem("转职魔法师", 0));
            this.classMenu.addItem(new MenuItem("转职战士", 0));
            this.classMenu.active = false;
        } else if (newLevel != 4 && newLevel != 9 && newLevel != 15 && newLevel != 22 && newLevel != 29 && newLevel != 40) {
            this.inTown = false;
            this.tileSprites = this.dungeonTiles;
            // At most four types are kept, and after filling the array is trimmed to the number
            // actually chosen, the length drawWorld's random pick uses.
            byte[] lowerTypes = new byte[10];
            this.roomTypes = new byte[4];
            int count = 0;
            int lowerCount = 0;
            // Monsters of this depth first, then fill with ones from earlier depths
            for (int i = 0; i < GameData.MONSTER_STATS.length; ++i) {
                if (GameData.MONSTER_STATS[i][6] == this.depth) {
                    this.roomTypes[count++] = (byte) i;
                }
                if (GameData.MONSTER_STATS[i][6] < this.depth) {
                    lowerTypes[lowerCount++] = (byte) i;
                }
            }
            for (; count < this.roomTypes.length && lowerCount > 0; count++) {
                this.roomTypes[count] = lowerTypes[GameData.nextPositiveInt() % lowerCount];
            }

            byte[] types = this.roomTypes;
            this.roomTypes = new byte[count];
            System.arraycopy(types, 0, this.roomTypes, 0, count);
            this.generateLevel();
            // On level 1 the player starts beside the entrance; elsewhere on any suitable cell.
            if (this.level == 1) {
                this.player.placeAt(this.gatePos[0] + 1, this.gatePos[1]);
            } else {
                this.placeRandomly(this.player);
            }

            this.exitMenu = Menu.create(this, 10, 40, 80, 55);
            this.exitMenu.setListener(this);
            this.exitMenu.addItem(new MenuItem("到下一关", 0));
            this.exitMenu.addItem(new MenuItem("等一下", 0));
            this.exitMenu.addItem(new MenuItem("阿卡拉城堡", 0));
        } else {
            this.inTown = true;
            this.tileSprites = this.townTiles;
            this.map = this.loadMapData(12, 13, "m1.dat");
            this.resetOverlay();
            this.player.facing = 0;
            this.player.setAnimation(this.player.frameTable[this.player.action][this.player.facing]);
            this.player.placeAt(6, 5);
            // stats[14] records the boss as beaten; until then level 40 places a boss built from
            // the player's own job sprite five cells below the player, the two facing each other.
            if (newLevel == 40 && this.stats[14] == 0) {
                int bossJob = this.stats[10];
                this.boss = new Creature(this, this.actorSprites[bossJob], 0, -4, (byte) bossJob);
                this.boss.kind = 9;
                this.boss.placeAt(this.player.tileX, this.player.tileY + 5);
                this.boss.isBoss = true;
                this.boss.facing = 0;
                this.boss.setAnimation(this.boss.frameTable[this.boss.action][this.boss.facing]);
                this.addActor(this.boss);
                this.player.facing = 1;
                this.player.setAnimation(this.player.frameTable[this.player.action][this.player.facing]);
            }

            this.confirmMenu = Menu.create(this, 30, 70, 40, 40);
            this.confirmMenu.setListener(this);
            this.confirmMenu.addItem(new MenuItem("是", 0));
            this.confirmMenu.addItem(new MenuItem("否", 0));
            this.confirmMenu.active = false;
        }

        // Only the first matching event runs per entry; its column 3 may move depth, raising
        // maxDepth, and its column 4 becomes the pendingAction opened when the dialogue ends.
        for (int i = 0; i < this.gameData.STORY_EVENTS.length; ++i) {
            if (this.gameData.STORY_EVENTS[i][0] == this.level && this.gameData.STORY_EVENTS[i][1] == this.stage && this.gameData.STORY_EVENTS[i][5] == 0) {
                this.messageId = this.gameData.STORY_EVENTS[i][2];
                this.depth += this.gameData.STORY_EVENTS[i][3];
                if (this.maxDepth < this.depth) {
                    this.maxDepth = this.depth;
                }

                this.pendingAction = this.gameData.STORY_EVENTS[i][4];
                this.messageState = 1;
                this.gameData.STORY_EVENTS[i][5] = 1;
                return;
            }
        }
    }

    /**
     * Shows the loading screen at once through a synchronous repaint, plays the gate tune and
     * releases the old level's objects before enterLevel builds the next. Depth is clamped to the
     * last LEVEL_TABLE row, and maxDepth and stage only ever rise.
     */
    public final void changeLevel(int newDepth, int newLevel) {
        this.setState(STATE_LOADING);
        this.repaint();
        this.serviceRepaints();
        this.playSound(GameData.TUNE_GATE, false);
        this.map = null;
        this.overlay = null;
        this.actors = null;
        this.player = null;
        this.actorCount = 0;
        this.messageState = 0;
        this.minimapStep = 0;
        System.gc();
        this.depth = (byte) newDepth;
        if (this.depth >= GameData.LEVEL_TABLE.length) {
            this.depth = (byte) (GameData.LEVEL_TABLE.length - 1);
        }

        if (this.maxDepth < this.depth) {
            this.maxDepth = this.depth;
        }
        if (this.stage < newLevel) {
            this.stage = (byte) newLevel;
        }
        this.enterLevel(newLevel);
        this.setState(STATE_GAME);
    }

    /**
     * Index 1 builds the sell list of unequipped bag items, and any other index builds the buy
     * list from SHOP_ITEMS. Each list is hung under the chosen shop entry.
     */
    private final void openTradeMenu(Menu menu, int index) {
        if (index == 1) {
            this.sellMenu = Menu.create(this, 50, 40, 80, 85);
            this.sellMenu.setListener(this);

            for (int i = 0; i < this.bag.length; ++i) {
                if (this.bag[i][0] != -1 && !this.isEquippedSlot(i)) {
                    short itemId = this.bag[i][0];
                    MenuItem entry = new MenuItem(GameData.ITEM_NAMES[itemId], 0);
                    this.sellMenu.addItem(entry);
                    // The entry's state keeps its bag slot, so sellItem removes the right copy
                    // when two items share a name.
                    entry.state = i;
                }
            }

            if (this.sellMenu.size() <= 0) {
                this.addMessage("无物品");
            }

            menu.getItem(index).setSubmenu(this.sellMenu);
            return;
        }
        this.buyMenu = Menu.create(this, 50, 40, 80, 85);
        this.buyMenu.setListener(this);

        for (int i = 0; i < GameData.SHOP_ITEMS.length; ++i) {
            MenuItem entry = new MenuItem(GameData.ITEM_NAMES[GameData.SHOP_ITEMS[i]], 0);
            this.buyMenu.addItem(entry);
        }

        menu.getItem(index).setSubmenu(this.buyMenu);
    }

    /**
     * Answers the yes/no prompt. Yes adds one to stats[12] and, by depth, gives item 3 or 7 and
     * returns to the main town (depths 0 and 1), or item 35 and the first level of area 4 (depth
     * 3); other depths only count. No gives item 11 at depth 1 or item 24 at depth 3.
     */
    private final void handleYesNo(Menu menu, int index) {
        this.showDialog(null);
        if (index == 0) {
            ++this.stats[12];
            if (this.depth == 0) {
                this.addToBag(3);
                this.changeLevel(this.depth, 0);
            } else if (this.depth == 1) {
                this.addToBag(7);
                this.changeLevel(this.depth, 0);
            } else if (this.depth == 3) {
                this.addToBag(35);
                this.changeLevel(4, GameData.LEVEL_TABLE[4][2]);
            }
            return;
        }
        if (index == 1) {
            if (this.depth == 1) {
                this.addToBag(11);
                return;
            }
            if (this.depth == 3) {
                this.addToBag(24);
            }
        }
    }
}
