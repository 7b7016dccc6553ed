/*
 * Checks the single rules that the job tests rest on (stat formulas, movement, key reading, text
 * lines, record stores, resource packages, the menu widget, tile drawing, monster and player
 * strikes, wands, scrolls, forge, shop and class change) on the same running MIDlet that
 * GameHarness boots. Most tests start a new game, clear a dungeon level with quietDungeon, place a
 * monster with monsterBeside, fix the dice, and compare a field with a value worked out from the
 * game's tables. strikeOn, forge and buyFirstItem wrap the key and frame sequences that several
 * tests repeat.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.ui.Menu;
import game.ui.MenuItem;
import game.ui.MenuListener;
import game.ui.TileSheet;

import org.junit.Test;

/** The rules the jobs rest on, through the same running MIDlet. */
public class RulesTest extends GameHarness {
    /**
     * At job level 3 and class 1: stat 0 is 42 + 8 × 3 = 66, stat 1 is 45 + 15 = 60, stat 2 is 8 +
     * 1 + 5 = 14, and stat 13 is 2 + 5 + 1 = 8.
     */
    @Test
    public void getStatGrowsWithJobLevelAndGear() throws Exception {
        newGame();
        canvas.stats[8] = 3;
        assertEquals(42 + 8 * 3, canvas.getStat(0));
        assertEquals(45 + 5 * 3, canvas.getStat(1));
        assertEquals(8 + 1 + 5, canvas.getStat(2));
        assertEquals(GameData.EXP_TABLE[3], canvas.getStat(7));
        assertEquals(2 + 5 + 1, canvas.getStat(13));
        // Class 2 gives stat 2 = 9 + 3 + 5 = 17; job level 99 clamps stat 7 to the last EXP_TABLE
        // entry.
        canvas.stats[10] = 2;
        assertEquals(9 + 3 + 5, canvas.getStat(2));
        canvas.stats[8] = 99;
        assertEquals(GameData.EXP_TABLE[GameData.EXP_TABLE.length - 1], canvas.getStat(7));

        // Item 29 in the slot stats[6] points to adds its column 4 to stat 13, while item 31
        // leaves it at the base 8.
        canvas.stats[8] = 3;
        canvas.stats[6] = canvas.addToBag(29);
        assertEquals(8 + GameData.SHOP_TABLE[29][4], canvas.getStat(13));
        canvas.stats[6] = canvas.addToBag(31);
        assertEquals(8, canvas.getStat(13));
    }

    @Test
    public void canMoveToFollowsTilesWaterRingsAndActors() throws Exception {
        newGame();
        Creature player = canvas.player;
        // In town tile 6 is walkable and 7 is not, and x of -1 or 24 lies off the 24-wide map.
        canvas.setTile(1, 1, 6);
        assertTrue(canvas.canMoveTo(player, 1, 1));
        canvas.setTile(1, 1, 7);
        assertFalse(canvas.canMoveTo(player, 1, 1));
        assertFalse(canvas.canMoveTo(player, -1, 1));
        assertFalse(canvas.canMoveTo(player, 24, 1));

        quietDungeon(0, 2);
        player = canvas.player;
        int x = player.tileX + 1, y = player.tileY;
        // In a dungeon tile 9 is walkable, while 10, -1 and 8 are not; with item 31 or 36 in slot
        // stats[6] tile 8 becomes walkable for the player.
        canvas.setTile(x, y, 9);
        assertTrue(canvas.canMoveTo(player, x, y));
        canvas.setTile(x, y, 10);
        assertFalse(canvas.canMoveTo(player, x, y));
        canvas.setTile(x, y, -1);
        assertFalse(canvas.canMoveTo(player, x, y));
        canvas.setTile(x, y, 8);
        assertFalse(canvas.canMoveTo(player, x, y));
        canvas.stats[6] = canvas.addToBag(31);
        assertTrue(canvas.canMoveTo(player, x, y));
        canvas.stats[6] = canvas.addToBag(36);
        assertTrue(canvas.canMoveTo(player, x, y));
        // A monster still can't step onto tile 8 while the player wears item 36, and an occupied
        // floor tile blocks the player.
        Creature wolf = monsterBeside(4);
        wolf.placeAt(x, y + 1);
        canvas.setTile(x, y, 8);
        assertFalse(canvas.canMoveTo(wolf, x, y));
        canvas.setTile(x, y, 1);
        wolf.placeAt(x, y);
        assertFalse(canvas.canMoveTo(player, x, y));
    }

    @Test
    public void isKeyHeldReadsATapOnceAndAHeldKeyUntilRelease() {
        // No frames are stepped here, so each isKeyHeld call is the only reader of the key state.
        canvas.setState(GameCanvas.STATE_PAUSED);
        // A held key reads true on every check until it is released.
        canvas.keyPressed(UP);
        assertTrue(canvas.isKeyHeld(GameCanvas.KEY_UP));
        assertTrue(canvas.isKeyHeld(GameCanvas.KEY_UP));
        canvas.keyReleased(UP);
        assertFalse(canvas.isKeyHeld(GameCanvas.KEY_UP));

        // A tap that is already released reads true once; FIRE does not set KEY_SELECT.
        canvas.keyPressed(FIRE);
        canvas.keyReleased(FIRE);
        assertTrue(canvas.isKeyHeld(GameCanvas.KEY_FIRE));
        assertFalse(canvas.isKeyHeld(GameCanvas.KEY_SELECT));
        assertFalse(canvas.isKeyHeld(GameCanvas.KEY_FIRE));

        // Key '8' maps to KEY_NUM8 and is released at the end, so no held key carries into later
        // tests.
        canvas.keyPressed('8');
        assertTrue(canvas.isKeyHeld(GameCanvas.KEY_NUM8));
        canvas.keyReleased('8');
    }

    @Test
    public void getLineReturnsNewlineTerminatedLinesOnly() {
        // Only newline-ended lines count: a last line without '\n' gives null, index -1 gives the
        // first line, and null or "" give null.
        assertEquals("a", GameData.getLine("a\nb\n", 0));
        assertEquals("b", GameData.getLine("a\nb\n", 1));
        assertNull(GameData.getLine("a\nb\n", 2));
        assertNull(GameData.getLine("a\nb", 1));
        assertEquals("a", GameData.getLine("a\nb\n", -1));
        assertNull(GameData.getLine(null, 0));
        assertNull(GameData.getLine("", 0));
    }

    @Test
    public void recordsRoundTripAndFallBackToDefaults() {
        // The second write replaces the first, so two bytes come back.
        GameData.syncRecord(false, new byte[] {1, 2, 3}, "rulesDB");
        GameData.syncRecord(false, new byte[] {4, 5}, "rulesDB");
        byte[] loaded = GameData.syncRecord(true, null, "rulesDB");
        assertEquals(2, loaded.length);
        assertEquals(5, loaded[1]);
        assertNull(GameData.syncRecord(true, null, "emptyDB"));
        // A missing store yields the default 7; 200 stored as a byte reads back as 200 - 256 =
        // -56.
        assertEquals(7, GameData.loadByteRecord(true, 7, "noneDB"));
        GameData.loadByteRecord(false, 200, "noneDB");
        assertEquals(-56, GameData.loadByteRecord(true, 7, "noneDB"));
    }

    @Test
    public void packageReadersFindEntriesAndReturnNullForMissingOnes() {
        // m1.dat holds 12 × 13 = 156 bytes and m0.dat holds 24 × 18 = 432; loadPackage returns one
        // slot per name, null for a missing entry, and null slots for a missing package.
        assertNull(GameCanvas.readPackageEntry("/res.pkg", "missing.png"));
        assertEquals(12 * 13, GameCanvas.readPackageEntry("/res.pkg", "m1.dat").length);
        byte[][] entries = GameData.loadPackage("/res.pkg", new String[] {"m0.dat", "missing", "m1.dat"});
        assertEquals(24 * 18, entries[0].length);
        assertNull(entries[1]);
        assertArrayEquals(GameCanvas.readPackageEntry("/res.pkg", "m1.dat"), entries[2]);
        assertNull(GameData.loadPackage("/missing.pkg", new String[] {"m0.dat"})[0]);
    }

    @Test
    public void menuKeysWrapScrollCloseAndNotify() {
        final Vector picks = new Vector();
        Menu menu = Menu.create(canvas, 0, 0, 80, 55);
        menu.setListener(new MenuListener() {
            public void onItemAction(Menu source, int index) {
                picks.addElement(source.getItem(index).getLabel());
            }

            public void onPaintItem(Menu source, Graphics g) {
            }
        });
        // Five items with the right soft key as Back.
        for (int i = 0; i < 5; i++)
            menu.addItem(new MenuItem("item" + i, MenuItem.TYPE_ITEM));
        menu.setBackKey(SOFT_RIGHT);

        // UP from the first item wraps to item4, and DOWN wraps back to item0; three more DOWN
        // presses reach item3, which FIRE reports to the listener by label.
        menu.handleKey(UP);
        assertEquals("item4", menu.getSelectedItem().getLabel());
        menu.handleKey(DOWN);
        assertEquals("item0", menu.getSelectedItem().getLabel());
        for (int i = 0; i < 3; i++)
            menu.handleKey(DOWN);
        menu.paint(screen);
        menu.handleKey(FIRE);
        assertEquals("item3", picks.lastElement());

        // FIRE on an item with a submenu opens it with the menu as its parent; the first Back
        // closes only the submenu, and the second closes the menu.
        Menu sub = Menu.create(canvas, 0, 0, 80, 55);
        sub.addItem(new MenuItem("inner", MenuItem.TYPE_ITEM));
        menu.getSelectedItem().setSubmenu(sub);
        menu.handleKey(FIRE);
        assertSame(menu, sub.getParent());
        menu.handleKey(SOFT_RIGHT);
        assertNull(sub.getParent());
        assertTrue(menu.active);
        menu.handleKey(SOFT_RIGHT);
        assertFalse(menu.active);

        // A key on a menu with no items leaves it inactive.
        Menu empty = Menu.create(canvas, 0, 0, 80, 55);
        empty.handleKey(DOWN);
        assertFalse(empty.active);
    }

    @Test
    public void tileSheetDrawsTheCellAtItsOffset() {
        Image source = GameCanvas.loadImage("map0.png");
        // cellCount is whole 20-pixel columns times whole rows, and cells are numbered row by row.
        TileSheet sheet = new TileSheet(source, 20, 20);
        assertEquals(source.getWidth() / 20 * (source.getHeight() / 20), sheet.cellCount);
        Image target = Image.createImage(40, 40);
        int last = sheet.cellCount - 1;
        // Draws the last cell at (10, 10), so target pixel (15, 15) must match source pixel (5, 5)
        // inside that cell.
        sheet.drawTile(target.getGraphics(), 10, 10, last, 0);
        int[] drawn = new int[1], expected = new int[1];
        target.getRGB(drawn, 0, 1, 15, 15, 1, 1);
        source.getRGB(expected, 0, 1, last % sheet.columns * 20 + 5, last / sheet.columns * 20 + 5, 1, 1);
        assertEquals(expected[0], drawn[0]);
        // Pixel (35, 35) lies outside the 20 × 20 cell and keeps the white a new mutable image
        // starts with.
        target.getRGB(drawn, 0, 1, 35, 35, 1, 1);
        assertEquals(0xffffffff, drawn[0]);

        // A missing image leaves image null, and drawTile on it must not throw.
        TileSheet missing = new TileSheet("/missing.png", 12, 12);
        assertNull(missing.image);
        missing.drawTile(target.getGraphics(), 0, 0, 0, 0);
    }

    @Test
    public void monsterStrikesForAttackLessDefenceAtLeastOne() throws Exception {
        newGame();
        quietDungeon(0, 6);
        dice(4);
        Creature wolf = monsterBeside(4);
        // On level 6 the monster's attack is column 2 plus 3 × column 3 of MONSTER_STATS row 0,
        // and a hit deals attack minus stat 13.
        assertEquals(GameData.MONSTER_STATS[0][2] + 3 * GameData.MONSTER_STATS[0][3], wolf.attackPower);
        assertEquals(wolf.attackPower - canvas.getStat(13), strikeOn(wolf));
        // Double defence subtracts stat 13 twice but deals at least 1.
        canvas.player.doubleDefenseTurns = 5;
        assertEquals(Math.max(1, wolf.attackPower - 2 * canvas.getStat(13)), strikeOn(wolf));
        canvas.player.doubleDefenseTurns = 0;
        // Item 21 in slot stats[5] halves the damage, so with attack 45 the hit is (45 - stat 13)
        // >> 1; attack 1 still deals 1.
        canvas.stats[5] = canvas.addToBag(21);
        wolf.attackPower = 45;
        assertEquals((wolf.attackPower - canvas.getStat(13)) >> 1, strikeOn(wolf));
        wolf.attackPower = 1;
        assertEquals(1, strikeOn(wolf));

        canvas.removeActor(wolf);
        // With dice 4 the kind-7 monster deals 1 against bag slot 1 as shield, and dice 5 makes it
        // deal attack × 3 / 2.
        canvas.stats[5] = 1;
        Creature samurai = monsterBeside(7);
        assertEquals(1, strikeOn(samurai));
        dice(5);
        assertEquals(samurai.attackPower * 3 / 2, strikeOn(samurai));
    }

    /** Lets the monster take its turn and returns the player's hp loss. */
    private static int strikeOn(Creature monster) {
        // Fills hp so the loss is measured from full; after the first 6 frames, aggroTimer is set
        // to 1 so the monster acts within the next 6.
        canvas.stats[0] = canvas.getStat(0);
        canvas.turnCounter = -100;
        frames(6);
        monster.aggroTimer = 1;
        frames(6);
        return canvas.getStat(0) - canvas.stats[0];
    }

    @Test
    public void monsterStrikesHoldConfuseAndSteal() throws Exception {
        newGame();
        quietDungeon(0, 6);
        dice(4);
        // With dice 4, kind 5 holds the player for 2 turns with message 21, and kind 10 confuses
        // for 5.
        Creature mud = monsterBeside(5);
        strikeOn(mud);
        assertEquals(2, canvas.player.holdTurns);
        assertEquals(21, canvas.messageId);
        pageDialog();
        canvas.removeActor(mud);
        canvas.player.holdTurns = 0;

        Creature wizard = monsterBeside(10);
        strikeOn(wizard);
        assertEquals(5, canvas.player.confusionTurns);
        pageDialog();
        canvas.removeActor(wizard);
        canvas.player.confusionTurns = 0;

        // The thief flees to the cell that placeRandomly picks with the dice at 4, on a level
        // where that cell is clear of the player and the thief.
        dice(-1);
        // The hiding cell is room 4 mod room count, offset 4 mod width and 4 mod height; levels
        // are retried while that cell is on the player's row within one tile of the thief's start.
        int hideX, hideY;
        do {
            quietDungeon(0, 6);
            int[][] rooms = (int[][]) get(canvas, "roomRects");
            int[] room = rooms[4 % rooms.length];
            hideX = room[0] + 4 % room[2];
            hideY = room[1] + 4 % room[3];
        } while (hideY == canvas.player.tileY && Math.abs(hideX - canvas.player.tileX - 1) <= 1);
        canvas.setTile(hideX, hideY, 1);
        dice(4);
        Creature thief = monsterBeside(8);
        // Example: from 150 gold the thief takes 100, leaving 50, and hides at the computed cell.
        canvas.stats[11] = 150;
        strikeOn(thief);
        assertEquals(50, canvas.stats[11]);
        assertEquals(100, thief.stolenGold);
        assertEquals(hideX, thief.tileX);
        assertEquals(hideY, thief.tileY);
        pageDialog();

        // Killing the thief beside the player must return the 100, named in a GOLD_LABEL message.
        thief.placeAt(canvas.player.tileX + 1, canvas.player.tileY);
        thief.hp = 1;
        press(FIRE, 8);
        assertTrue(canvas.stats[11] >= 150);
        assertTrue(hasMessage(GameData.GOLD_LABEL + 100));
    }

    @Test
    public void playerStrikeDoublesWithDoubleAttackAndGrowsHalfWithBoost() throws Exception {
        newGame();
        quietDungeon(0, 2);
        Creature wolf = monsterBeside(4);
        wolf.hp = 1000;
        canvas.player.doubleAttackTurns = 5;
        canvas.player.boostTurns = 5;
        // Double attack doubles stat 2 and boost adds half of that. Example: stat 2 of 14 gives 28
        // + 14 = 42, so hp goes from 1000 to 958.
        press(FIRE, 6);
        int doubled = canvas.getStat(2) * 2;
        assertEquals(1000 - (doubled + doubled / 2), wolf.hp);
    }

    @Test
    public void wandsSwapHalveAndConfuseWhatTheyHit() throws Exception {
        newGame();
        quietDungeon(0, 6);
        int wand = canvas.addToBag(44);
        Creature wolf = monsterBeside(4);
        int playerX = canvas.player.tileX, wolfX = wolf.tileX;
        // Item 44 swaps the player and the monster and uses one charge from column 2 of its row.
        itemAction(wand, GameCanvas.ITEM_USE);
        frames(8);
        assertEquals(wolfX, canvas.player.tileX);
        assertEquals(playerX, wolf.tileX);
        assertEquals(GameData.SHOP_TABLE[44][2] - 1, canvas.bag[wand][2]);

        canvas.removeActor(wolf);
        wolf = monsterBeside(4);
        // Item 41 drops the monster to hp 1 and the player from 40 to 20; frames are stepped until
        // the hit lands, up to 8.
        canvas.stats[0] = 40;
        itemAction(canvas.addToBag(41), GameCanvas.ITEM_USE);
        for (int i = 0; i < 8 && wolf.hp != 1; i++)
            frames(1);
        assertEquals(1, wolf.hp);
        assertEquals(20, canvas.stats[0]);

        // Item 42 must confuse the monster for 10 turns.
        wolf.hp = 100;
        itemAction(canvas.addToBag(42), GameCanvas.ITEM_USE);
        for (int i = 0; i < 8 && wolf.hp == 100; i++)
            frames(1);
        assertEquals(10, wolf.confusionTurns);
    }

    @Test
    public void scrollsActOnEveryMonsterAtOnce() throws Exception {
        newGame();
        quietDungeon(0, 6);
        Creature wolf = monsterBeside(4);
        int attack = wolf.attackPower;
        // Scrolls act on the monster at once: 46 halves attack, 48 holds, 49 marks
        // visibility[2][2], 54 sets trapProof, and 52 deals column 4 of its row.
        itemAction(canvas.addToBag(46), GameCanvas.ITEM_USE);
        frames(1);
        assertEquals(attack / 2, wolf.attackPower);
        itemAction(canvas.addToBag(48), GameCanvas.ITEM_USE);
        frames(1);
        assertTrue(wolf.holdTurns > 0);
        itemAction(canvas.addToBag(49), GameCanvas.ITEM_USE);
        frames(1);
        assertEquals(1, canvas.visibility[2][2]);
        itemAction(canvas.addToBag(54), GameCanvas.ITEM_USE);
        frames(1);
        assertTrue(canvas.player.trapProof);
        int hp = wolf.hp;
        itemAction(canvas.addToBag(52), GameCanvas.ITEM_USE);
        frames(1);
        assertEquals(hp - GameData.SHOP_TABLE[52][4], wolf.hp);
    }

    @Test
    public void forgeNeedsGoldAndAMatchingGemAndMayLoseBoth() throws Exception {
        newGame();
        dice(4);
        // Item 22 with gem 56; 999 gold is short of the 1000 cost, so the forge refuses and keeps
        // the item.
        int shield = canvas.addToBag(22);
        int gem = canvas.addToBag(56);
        canvas.stats[11] = 999;
        forge();
        assertTrue(hasMessage("1000"));
        assertEquals(22, canvas.bag[shield][0]);

        // With enough gold, gem 56 does not fit item 22, and no gold is taken.
        canvas.stats[11] = 2000;
        clearMessages();
        forge();
        assertTrue(hasMessage(GameData.GEM_TYPE_MISMATCH_MSG));
        assertEquals(2000, canvas.stats[11]);

        // Gem 57 is listed last and does fit once field 2 is set to 1; with dice 4 the forge takes
        // 1000 and loses both item and gem, while gem 56 stays.
        int gem2 = canvas.addToBag(57);
        canvas.bag[shield][2] = 1;
        forge();
        assertEquals(1000, canvas.stats[11]);
        assertEquals(-1, canvas.bag[shield][0]);
        assertEquals(-1, canvas.bag[gem2][0]);
        assertEquals(56, canvas.bag[gem][0]);
    }

    /** Talks to the blacksmith and forges the first listed item with the last listed gem. */
    private static void forge() throws Exception {
        // UP wraps to the last gem; showDialog(null) closes whatever dialog is left, so the next
        // forge starts fresh.
        talkTo(3);
        pageDialog();
        press(FIRE, 1);
        press(UP, 1);
        press(FIRE, 1);
        canvas.showDialog(null);
    }

    @Test
    public void shopDiscountsWithRing33AndChecksGoldAndBagSpace() throws Exception {
        newGame();
        // Item 33 in ring slot stats[6] makes the price single, so 60 gold buys row 0.
        canvas.stats[6] = canvas.addToBag(33);
        canvas.stats[11] = 60;
        buyFirstItem();
        assertEquals(60 - GameData.SHOP_TABLE[0][1], canvas.stats[11]);

        // Without the ring the doubled price is above 60, and the purchase is refused with gold
        // unchanged.
        canvas.stats[6] = -1;
        canvas.stats[11] = 60;
        clearMessages();
        buyFirstItem();
        assertEquals(60, canvas.stats[11]);
        assertTrue(hasMessage(GameData.NOT_ENOUGH_GOLD));

        // Every empty slot is filled with item 0, so the purchase is refused for lack of room.
        canvas.stats[11] = 1000;
        for (int i = 0; i < canvas.bag.length; i++)
            if (canvas.bag[i][0] == -1)
                canvas.bag[i] = new short[] {0, 50, 1};
        clearMessages();
        buyFirstItem();
        assertEquals(1000, canvas.stats[11]);
        assertTrue(hasMessage(GameData.BAG_FULL_MSG));
    }

    /**
     * Talks to the shop at townsfolk 4, buys its first entry with two fires, then presses the
     * right soft key twice.
     */
    private static void buyFirstItem() throws Exception {
        talkTo(4);
        pageDialog();
        press(FIRE, 1);
        press(FIRE, 1);
        press(SOFT_RIGHT, 1);
        press(SOFT_RIGHT, 1);
    }

    @Test
    public void classChangeIsRefusedBeforeStage29() throws Exception {
        newGame();
        // Stage 28 is one short of 29, so class stays 1, stats[9] stays 0, and the refusal message
        // is posted.
        canvas.stage = 28;
        talkTo(2);
        pageDialog();
        clearMessages();
        press(FIRE, 1);
        assertEquals(1, canvas.stats[10]);
        assertEquals(0, canvas.stats[9]);
        assertTrue(hasMessage(GameData.PROMOTE_AFTER_CLEAR_MSG));
    }
}
