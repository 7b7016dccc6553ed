import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real GameMidlet once in MicroEmulator's headless host, as the application manager
 * does, and steps its GameCanvas frame by frame with the key codes the host sends.
 */
public abstract class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameMidlet midlet;
    static GameCanvas canvas;
    /** A MIDlet that has ended; the host may still name it current for a while. */
    static GameMidlet ended;
    static Graphics screen;

    @Before
    public void boot() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
            // The host starts the MIDlet on a thread of its own.
            for (int i = 0; i < 100 && canvas == null; i++) {
                Thread.sleep(100);
                midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
                if (midlet != null && midlet != ended)
                    canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
            }
            screen = Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics();
        }
        // The tests step the frames themselves.
        canvas.stopGameThread();
        Thread.sleep(250);
    }

    @After
    public void realDice() throws Exception {
        dice(-1);
    }

    /**
     * Fixes what GameData.nextPositiveInt returns (a negative value restores the real generator),
     * so a rule that turns on chance takes the branch a test sets up.
     */
    static void dice(final int value) throws Exception {
        Field random = GameData.class.getDeclaredField("RANDOM");
        random.setAccessible(true);
        random.set(null, value < 0 ? new Random() : new Random() {
            public int nextInt() {
                return value;
            }
        });
    }

    /** What the host shows once it has carried out the last setCurrent. */
    static Object shown(Class type) throws Exception {
        Object current = null;
        for (int i = 0; i < 100 && !type.isInstance(current); i++) {
            Thread.sleep(20);
            current = Display.getDisplay(midlet).getCurrent();
        }
        return current;
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++)
            canvas.paint(screen);
    }

    /** A key tapped and released, then the frames an action takes to play. */
    static void press(int keyCode, int framesAfter) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        frames(framesAfter);
    }

    static Object get(Object owner, String name) throws Exception {
        Field field = field(owner, name);
        return field.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner, value);
    }

    private static Field field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Goes to the title and rotates to the given entry, as the left soft key and right key do. */
    static void title(int entry) throws Exception {
        canvas.setState(GameCanvas.STATE_MENU);
        frames(1);
        while (((Byte) get(canvas, "menuIndex")).byteValue() != entry)
            press(RIGHT, 1);
    }

    /** Title entry 0, then the intro dialog paged away with fire. */
    static void newGame() throws Exception {
        title(0);
        press(FIRE, 1);
        pageDialog();
    }

    /** Pages the open story dialog with fire until it has run its action. */
    static void pageDialog() {
        for (int i = 0; i < 200 && canvas.messageState != 0; i++)
            press(FIRE, 5);
        frames(1);
    }

    /** Puts the player on the right of townsfolk n and talks to them with fire. */
    static void talkTo(int n) {
        canvas.player.placeAt(GameData.TOWNSFOLK[n][0] + 1, GameData.TOWNSFOLK[n][1]);
        canvas.player.facing = Creature.DIR_LEFT;
        press(FIRE, 0);
        for (int i = 0; i < 20 && canvas.messageState == 0; i++)
            frames(1);
    }

    /** A dungeon level with no monsters spawning, so a test places its own. */
    static void quietDungeon(int depth, int level) throws Exception {
        // The player starts on a row apart from the switch and the exit, so steps and monsters
        // beside it stay clear of both.
        for (int i = 0; i < 50; i++) {
            canvas.changeLevel(depth, level);
            if (canvas.player.tileY != canvas.gatePos[1] && canvas.player.tileY != canvas.gatePos[3])
                break;
        }
        canvas.overlay[canvas.player.tileX][canvas.player.tileY] = -1;
        pageDialog();
        set(canvas, "roomTypes", new byte[] {8});
        for (int i = 1; i < canvas.actors.length; i++)
            if (canvas.actors[i] != null)
                canvas.removeActor(canvas.actors[i]);
        // A fire that paged the dialog may have started a strike; let it end.
        frames(6);
    }

    /** A monster of the given kind on the tile the player faces to the right. */
    static Creature monsterBeside(int kind) {
        canvas.player.facing = Creature.DIR_RIGHT;
        Creature monster = new Creature(canvas, canvas.actorSprites[kind], 0, -4, (byte) kind);
        canvas.addActor(monster);
        monster.placeAt(canvas.player.tileX + 1, canvas.player.tileY);
        canvas.setTile(monster.tileX, monster.tileY, 1);
        return monster;
    }

    /** Game menu, Items, the entry of the bag slot, then use (0), equip (1) or drop (2). */
    static void itemAction(int slot, int action) throws Exception {
        press(SOFT_RIGHT, 1);
        press(FIRE, 1);
        game.ui.Menu items = (game.ui.Menu) get(canvas, "bagMenu");
        while (items.getSelectedItem().state != slot)
            press(DOWN, 0);
        press(FIRE, 0);
        game.ui.Menu actions = (game.ui.Menu) get(canvas, "itemUseMenu");
        while (!actions.getSelectedItem().getLabel().equals(GameData.USE_MENU_ITEMS[action]))
            press(DOWN, 0);
        press(FIRE, 1);
    }

    static Object dialog() throws Exception {
        game.ui.Menu menu = (game.ui.Menu) get(canvas, "dialog");
        return menu != null && menu.active ? menu : null;
    }

    /** Clears the message queue so the next message is the first. */
    static void clearMessages() {
        for (int i = 0; i < canvas.messages.length; i++)
            canvas.messages[i] = null;
    }

    static boolean hasMessage(String text) {
        for (int i = 0; i < canvas.messages.length; i++)
            if (canvas.messages[i] != null && canvas.messages[i].indexOf(text) >= 0)
                return true;
        return false;
    }
}
