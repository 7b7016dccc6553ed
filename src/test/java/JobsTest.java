/*
 * Checks, one job per test, that the real game behaves as its jobs describe, by driving the single
 * GameMidlet that GameHarness boots through key codes, stepped frames and reflective field access.
 * JUnit runs the tests in name order, and that order matters: job07 ends the MIDlet and clears the
 * shared static midlet and canvas, so the harness's boot starts a fresh MIDlet before job08. The
 * in-memory record stores the host was started with are written by job04 and job05. Each test
 * leaves the dice to the harness's @After, which puts the real generator back.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** One short test per job of JOBS.md, each through the real MIDlet under the host. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest extends GameHarness {
    @Test
    public void job01StartShowsThreeLogosThenTheRotatingTitle() throws Exception {
        // The harness has already stopped the loop, so starting it here is what lets the splash
        // play in real time.
        assertSame(canvas, shown(GameCanvas.class));
        // The frame loop that startApp starts plays the splash by itself, in real time.
        midlet.startApp();
        // Gives the new loop thread time to run before the splash counters are rewound under it.
        Thread.sleep(300);
        set(canvas, "splashFrame", Byte.valueOf((byte) 0));
        ((long[]) get(canvas, "timers"))[0] = 0;
        // The splash counter is at 0 and the first timer entry cleared, so the logo state replays
        // from its first frame.
        canvas.setState(GameCanvas.STATE_LOGO);
        boolean lastLogoShown = false;
        // Polls every 20 ms for at most 10 s while the logo state lasts, and records whether
        // splash frame 3 was ever reached with an image loaded.
        for (int i = 0; i < 500 && canvas.getState() == GameCanvas.STATE_LOGO; i++) {
            Thread.sleep(20);
            lastLogoShown |= ((Byte) get(canvas, "splashFrame")).byteValue() == 3 && get(canvas, "splashImage") != null;
        }
        // Stops the real-time loop again so the rest of the test steps frames itself, with the
        // same 250 ms settle as the harness's boot.
        canvas.stopGameThread();
        Thread.sleep(250);
        assertTrue(lastLogoShown);
        assertEquals(GameCanvas.STATE_MENU, canvas.getState());

        // Checks that the title wraps as a ring of six entries: LEFT from entry 0 lands on 5, and
        // six RIGHT presses from 5 come back to 5.
        title(0);
        press(LEFT, 1);
        assertEquals(5, ((Byte) get(canvas, "menuIndex")).byteValue());
        for (int i = 0; i < 6; i++)
            press(RIGHT, 1);
        assertEquals(5, ((Byte) get(canvas, "menuIndex")).byteValue());
    }

    /**
     * Fire on title entry 0 should start at town level 0 with intro message 0 open.
     */
    @Test
    public void job02NewGame() throws Exception {
        title(0);
        press(FIRE, 1);
        assertEquals(GameCanvas.STATE_GAME, canvas.getState());
        assertEquals(0, canvas.level);
        assertTrue(canvas.messageState > 0);
        assertEquals(0, canvas.messageId);
        // Paging the intro must clear messageState, and the town must then hold eight actors of
        // kind 0.
        pageDialog();
        assertEquals(0, canvas.messageState);
        int townsfolk = 0;
        for (int i = 0; i < canvas.actors.length; i++)
            if (canvas.actors[i] != null && canvas.actors[i].kind == 0)
                townsfolk++;
        assertEquals(8, townsfolk);
        // Fixed start: tile (12, 5), 50 in stats[0], item 5 in bag slot 0 and an empty slot 4
        // (item id -1).
        assertEquals(12, canvas.player.tileX);
        assertEquals(5, canvas.player.tileY);
        assertEquals(50, canvas.stats[0]);
        assertEquals(5, canvas.bag[0][0]);
        assertEquals(-1, canvas.bag[4][0]);
    }

    /**
     * With resumable cleared, Continue (entry 1) must leave the game on the title.
     */
    @Test
    public void job03ContinueReturnsToTheSameGame() throws Exception {
        set(canvas, "resumable", Boolean.FALSE);
        title(1);
        press(FIRE, 1);
        assertEquals(GameCanvas.STATE_MENU, canvas.getState());

        // A fresh game is marked with 77 gold so that resuming can be told apart from starting
        // anew.
        newGame();
        Creature player = canvas.player;
        canvas.stats[11] = 77;
        // The left soft key goes back to the title with the cursor already on Continue, so one
        // fire resumes.
        press(SOFT_LEFT, 1);
        assertEquals(GameCanvas.STATE_MENU, canvas.getState());
        assertEquals(1, ((Byte) get(canvas, "menuIndex")).byteValue());
        press(FIRE, 1);
        assertEquals(GameCanvas.STATE_GAME, canvas.getState());
        // Resume must keep the very same player object, not a rebuilt one.
        assertSame(player, canvas.player);
        assertEquals(77, canvas.stats[11]);
    }

    /**
     * Moves the game to depth 1, level 6, and marks gold, bag slot 5 and a hint flag so each can
     * be checked after loading.
     */
    @Test
    public void job04SaveAndLoadRestoreTheGame() throws Exception {
        newGame();
        canvas.changeLevel(1, 6);
        pageDialog();
        canvas.stats[11] = 1234;
        canvas.bag[5] = new short[] {44, 20, 3};
        canvas.gameData.HINT_DIALOGS[3][0] = 1;
        // Game menu, second entry, fire: saves, and the stepDB record must then exist.
        press(SOFT_RIGHT, 1);
        press(DOWN, 0);
        press(FIRE, 1);
        assertNotNull(GameData.syncRecord(true, null, "stepDB"));

        // A new game resets gold to 0, so 1234 after Load (title entry 2) can only come from the
        // saved record.
        newGame();
        assertEquals(0, canvas.stats[11]);
        title(2);
        press(FIRE, 1);
        assertEquals(GameCanvas.STATE_GAME, canvas.getState());
        assertEquals(1234, canvas.stats[11]);
        assertEquals(44, canvas.bag[5][0]);
        assertEquals(3, canvas.bag[5][2]);
        assertEquals(1, canvas.gameData.HINT_DIALOGS[3][0]);
        // Level, depth, stage and deepest depth must all come back, and the game must not be
        // placed in town.
        assertEquals(6, canvas.level);
        assertEquals(1, canvas.depth);
        assertEquals(6, canvas.stage);
        assertEquals(1, canvas.maxDepth);
        assertFalse(canvas.inTown);
    }

    /**
     * Item 0 of the settings form is the sound choice, and Back applies it.
     */
    @Test
    public void job05SettingsKeepTheSoundChoice() throws Exception {
        title(3);
        press(FIRE, 1);
        Form form = (Form) shown(Form.class);
        ChoiceGroup sound = (ChoiceGroup) form.get(0);
        sound.setSelectedIndex(0, false);
        canvas.commandAction(new Command(GameData.BACK_LABEL, Command.BACK, 1), form);
        assertSame(canvas, shown(GameCanvas.class));
        // Sound off must show in soundOn and be stored as 0 in the arms record.
        assertFalse(canvas.soundOn);
        assertEquals(0, GameData.loadByteRecord(true, 1, "arms"));

        // A null tune and a real tune are both tried while sound is off, and the player must still
        // report not playing.
        canvas.playSound(null, false);
        canvas.playSound(GameData.TUNE_MENU, false);
        assertEquals(Boolean.FALSE, get(get(canvas, "sound"), "playing"));

        // Turning sound back on stores 1, and the same tune must then play.
        sound.setSelectedIndex(0, true);
        canvas.commandAction(new Command(GameData.BACK_LABEL, Command.BACK, 1), form);
        assertEquals(1, GameData.loadByteRecord(true, 1, "arms"));
        canvas.playSound(GameData.TUNE_MENU, false);
        assertEquals(Boolean.TRUE, get(get(canvas, "sound"), "playing"));
    }

    /**
     * Help must list four topics; topic 2 is opened once with each key layout.
     */
    @Test
    public void job06HelpOpensEachTopicAndReturns() throws Exception {
        title(4);
        press(FIRE, 1);
        List topics = (List) shown(List.class);
        assertEquals(4, topics.size());
        for (int alternate = 0; alternate < 2; alternate++) {
            // alternateKeys picks between HELP_PAGES and HELP_PAGES_ALT_KEYS for the page text.
            canvas.alternateKeys = alternate == 1;
            topics.setSelectedIndex(2, true);
            canvas.commandAction(List.SELECT_COMMAND, topics);
            Form page = (Form) shown(Form.class);
            assertEquals(GameData.MENU_TITLES[2], page.getTitle());
            String[] texts = alternate == 1 ? GameData.HELP_PAGES_ALT_KEYS : GameData.HELP_PAGES;
            assertEquals(texts[2], ((StringItem) page.get(0)).getText());
            canvas.commandAction(new Command(GameData.BACK_LABEL, Command.BACK, 1), page);
            // Back from a page must return the same List instance, not a rebuilt one.
            assertSame(topics, shown(List.class));
        }
        // Reset so later tests see the default key layout.
        canvas.alternateKeys = false;
        canvas.commandAction(new Command(GameData.BACK_LABEL, Command.BACK, 1), topics);
        assertSame(canvas, shown(GameCanvas.class));
    }

    /**
     * Exit is title entry 5; the loop is started so that there is a running thread for the exit to
     * stop.
     */
    @Test
    public void job07ExitStopsTheLoopAndEndsTheMidlet() throws Exception {
        GameMidlet app = midlet;
        GameCanvas game = canvas;
        title(5);
        game.startGameThread();
        Thread loop = (Thread) get(game, "gameThread");
        // The next test starts the MIDlet again, as the application manager would.
        ended = app;
        midlet = null;
        canvas = null;
        // The game thread field must be null as soon as keyPressed returns, and the thread itself
        // must end within 2 s.
        game.keyPressed(FIRE);
        assertNull(get(game, "gameThread"));
        loop.join(2000);
        assertFalse(loop.isAlive());
        // Waits up to 2 s (100 × 20 ms) for the host to drop the MIDlet's context.
        for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(app) != null; i++)
            Thread.sleep(20);
        assertNull(MIDletBridge.getMIDletContext(app));
    }

    /**
     * Townsfolk 2 answers with the message id in column 3 of its TOWNSFOLK row and queues pending
     * action 3.
     */
    @Test
    public void job08TownsfolkTalkThenAct() throws Exception {
        newGame();
        talkTo(2);
        assertEquals(GameData.TOWNSFOLK[2][3], canvas.messageId);
        assertEquals(3, canvas.pendingAction);
        // Once the dialog is paged away, the queued action has to open the class menu.
        pageDialog();
        assertSame(canvas.classMenu, dialog());
    }

    /**
     * With 1000 gold, townsfolk 4 opens the shop, and two fires buy its first entry.
     */
    @Test
    public void job09ShopBuysAtTwiceThePriceAndSellsAtThePrice() throws Exception {
        newGame();
        canvas.stats[11] = 1000;
        talkTo(4);
        pageDialog();
        assertSame(canvas.shopMenu, dialog());
        press(FIRE, 1);
        press(FIRE, 1);
        // Buying costs twice column 1 of SHOP_TABLE row 0, and the item goes into the free bag
        // slot 4; the 900 below is this balance, taking that price as 50.
        assertEquals(1000 - 2 * GameData.SHOP_TABLE[0][1], canvas.stats[11]);
        assertEquals(0, canvas.bag[4][0]);

        // The right soft key, DOWN and two fires sell the second entry, which empties bag slot 2
        // and pays column 1 of row 1 once.
        press(SOFT_RIGHT, 1);
        press(DOWN, 1);
        press(FIRE, 1);
        press(FIRE, 1);
        assertEquals(-1, canvas.bag[2][0]);
        assertEquals(900 + GameData.SHOP_TABLE[1][1], canvas.stats[11]);
    }

    /**
     * The dice are fixed at 4 for the forge roll; item 6 and gem 56 are put in the bag, and 1500
     * gold covers the 1000 cost.
     */
    @Test
    public void job10ForgeAddsTheGemForAThousandGold() throws Exception {
        newGame();
        dice(4);
        canvas.stats[11] = 1500;
        int sword = canvas.addToBag(6);
        int gem = canvas.addToBag(56);
        talkTo(3);
        pageDialog();
        // Townsfolk 3 opens the craft source menu, and two fires pick the first item and the gem.
        assertSame(get(canvas, "craftSourceMenu"), dialog());
        press(FIRE, 1);
        press(FIRE, 1);
        // Example: 1500 - 1000 = 500. The item's field 1 must become the sum of column 4 of both
        // SHOP_TABLE rows, and the gem slot must be emptied.
        assertEquals(500, canvas.stats[11]);
        assertEquals(GameData.SHOP_TABLE[6][4] + GameData.SHOP_TABLE[56][4], canvas.bag[sword][1]);
        assertEquals(-1, canvas.bag[gem][0]);
        assertTrue(hasMessage(GameData.FORGE_SUCCESS_MSG));
    }

    /**
     * Stage 29 is the first stage the class change accepts; the job level is raised to 7 to show
     * that it is reset.
     */
    @Test
    public void job11ClassChangeToMageFromStage29() throws Exception {
        newGame();
        canvas.stage = 29;
        canvas.stats[8] = 7;
        talkTo(2);
        pageDialog();
        // The first fire picks the first class entry; the test expects class 3, stats[9] at 2, job
        // level back to 1, item 16 in the weapon slot stats[4] points to, and player kind 3.
        press(FIRE, 1);
        assertEquals(3, canvas.stats[10]);
        assertEquals(2, canvas.stats[9]);
        assertEquals(1, canvas.stats[8]);
        assertEquals(16, canvas.bag[canvas.stats[4]][0]);
        assertEquals(3, canvas.player.kind);
    }

    /**
     * Stamina is lowered to 10 so that using the item in bag slot 2 shows a refill to getStat(1)
     * and the slot emptied.
     */
    @Test
    public void job12GameMenuUsesEquipsAndShowsStatus() throws Exception {
        newGame();
        canvas.stats[1] = 10;
        itemAction(2, GameCanvas.ITEM_USE);
        assertEquals(canvas.getStat(1), canvas.stats[1]);
        assertEquals(-1, canvas.bag[2][0]);

        // Equipping the new item must store its slot index in stats[4] and open the status panel.
        int sword = canvas.addToBag(6);
        itemAction(sword, GameCanvas.ITEM_EQUIP);
        assertEquals(sword, canvas.stats[4]);
        assertTrue(((Boolean) get(canvas, "showStatus")).booleanValue());
        // Fire closes the panel, and key code 42 ('*') opens it again.
        press(FIRE, 1);
        assertFalse(((Boolean) get(canvas, "showStatus")).booleanValue());
        press(42, 1);
        assertTrue(((Boolean) get(canvas, "showStatus")).booleanValue());
    }

    /**
     * Tile (12, 16) sits just above the bottom door; DOWN walks onto it within 6 frames.
     */
    @Test
    public void job13TravelThroughTheBottomDoorToTheFirstLevel() throws Exception {
        newGame();
        canvas.player.placeAt(12, 16);
        press(DOWN, 6);
        assertSame(canvas.areaMenu, dialog());
        // The area menu offers one entry per depth reached plus one, and the first entry leads to
        // level 1.
        assertEquals(canvas.maxDepth + 1, canvas.areaMenu.size());
        press(FIRE, 1);
        assertEquals(1, canvas.level);
        assertFalse(canvas.inTown);
        // Gate cells: gatePos[0..1] holds the switch as tile 6 and gatePos[2..3] the exit as tile
        // 10; the player stands just right of the switch.
        assertEquals(6, canvas.getTile(canvas.gatePos[0], canvas.gatePos[1]));
        assertEquals(10, canvas.getTile(canvas.gatePos[2], canvas.gatePos[3]));
        assertEquals(canvas.gatePos[0] + 1, canvas.player.tileX);
        // Counts floor and wall tiles, LEVEL_TABLE[0] columns 5 and 4, over a 50 × 50 area; more
        // than 50 of each shows a generated map rather than a blank one.
        int floor = 0, wall = 0;
        for (int x = 0; x < 50; x++)
            for (int y = 0; y < 50; y++)
                if (canvas.getTile(x, y) == GameData.LEVEL_TABLE[0][5])
                    floor++;
                else if (canvas.getTile(x, y) == GameData.LEVEL_TABLE[0][4])
                    wall++;
        assertTrue(floor > 50 && wall > 50);
    }

    /**
     * Level 1 spawns monsters on its own; 30 frames must bring at least one actor of kind 4 or
     * above.
     */
    @Test
    public void job14CombatStrikeKillPayAndLevelUp() throws Exception {
        newGame();
        canvas.changeLevel(0, 1);
        pageDialog();
        frames(30);
        int spawned = 0;
        for (int i = 1; i < canvas.actors.length; i++)
            if (canvas.actors[i] != null && canvas.actors[i].kind >= 4)
                spawned++;
        assertTrue(spawned > 0);

        // On a quiet level a kind-4 monster beside the player must lose exactly getStat(2) to one
        // fire; the 10 frames let the strike finish.
        quietDungeon(0, 2);
        Creature wolf = monsterBeside(4);
        int hp = wolf.hp;
        press(FIRE, 6);
        assertEquals(hp - canvas.getStat(2), wolf.hp);
        frames(10);

        // hp 1 makes the next hit a kill, and exp one below the getStat(7) threshold makes any
        // reward of 1 or more reach level 2.
        wolf.hp = 1;
        canvas.stats[7] = canvas.getStat(7) - 1;
        int exp = canvas.stats[7];
        canvas.turnCounter = 0;
        press(FIRE, 12);
        // The kill must remove the actor from its tile and add its expReward.
        assertNull(canvas.getActorAt(wolf.tileX, wolf.tileY));
        assertEquals(exp + wolf.expReward, canvas.stats[7]);
        assertEquals(2, canvas.stats[8]);
    }

    /**
     * Lays out two cells to the right of the player: item 47 on floor tile 1, then spikes as tile
     * 4 with the overlay cleared.
     */
    @Test
    public void job15DungeonFloorItemsSpikesSwitchAndExit() throws Exception {
        newGame();
        quietDungeon(0, 2);
        Creature player = canvas.player;
        int x = player.tileX, y = player.tileY;
        canvas.player.placeAt(x, y);
        canvas.setTile(x + 1, y, 1);
        canvas.overlay[x + 1][y] = 47;
        canvas.setTile(x + 2, y, 4);
        canvas.overlay[x + 2][y] = -1;
        // turnCounter is set far below zero, as strikeOn does, before the two steps.
        canvas.turnCounter = -100;
        // The first step right picks the item up: its name appears in a message and the overlay
        // cell is cleared.
        press(RIGHT, 6);
        assertTrue(hasMessage(GameData.ITEM_NAMES[47]));
        assertEquals(-1, canvas.overlay[x + 1][y]);
        int hp = canvas.stats[0];
        // The second step lands on the spikes, costs 5 hp and opens message 20.
        press(RIGHT, 6);
        assertEquals(hp - 5, canvas.stats[0]);
        assertEquals(20, canvas.messageId);
        pageDialog();

        // The item and spike cells may have covered the switch.
        canvas.setTile(canvas.gatePos[0], canvas.gatePos[1], 6);
        // Standing on the switch turns tile 6 into 7.
        player.placeAt(canvas.gatePos[0], canvas.gatePos[1]);
        frames(2);
        assertEquals(7, canvas.getTile(canvas.gatePos[0], canvas.gatePos[1]));
        ((long[]) get(canvas, "timers"))[1] = 1;
        // With timers[1] set to 1, one frame must turn the exit into tile 9; the timer is cleared
        // right after.
        frames(1);
        assertEquals(9, canvas.getTile(canvas.gatePos[2], canvas.gatePos[3]));
        ((long[]) get(canvas, "timers"))[1] = 0;

        // Standing on the open exit opens the exit menu, and fire moves from level 2 to level 3.
        player.placeAt(canvas.gatePos[2], canvas.gatePos[3]);
        frames(2);
        assertSame(canvas.exitMenu, dialog());
        press(FIRE, 1);
        assertEquals(3, canvas.level);
    }

    /**
     * Key code 35 ('#') does nothing in town, so minimapStep stays 0.
     */
    @Test
    public void job16MinimapSlidesInAndOut() throws Exception {
        newGame();
        press(35, 1);
        assertEquals(0, ((Byte) get(canvas, "minimapStep")).byteValue());
        quietDungeon(0, 2);
        // In a dungeon 12 frames carry the slide to step 10, and a second press slides it back to
        // 0.
        press(35, 12);
        assertEquals(10, ((Byte) get(canvas, "minimapStep")).byteValue());
        press(35, 12);
        assertEquals(0, ((Byte) get(canvas, "minimapStep")).byteValue());
    }

    /**
     * The monster is moved two tiles away, with floor under it, so the wand has to fly before it
     * hits.
     */
    @Test
    public void job17WandsFlyAndStrikeScrollsActAtOnce() throws Exception {
        newGame();
        quietDungeon(0, 2);
        Creature wolf = monsterBeside(4);
        wolf.placeAt(canvas.player.tileX + 2, canvas.player.tileY);
        canvas.setTile(wolf.tileX, wolf.tileY, 1);
        int hp = wolf.hp;
        int wand = canvas.addToBag(43);
        itemAction(wand, GameCanvas.ITEM_USE);
        // Waits up to 40 frames for the bolt; item 43 must paralyse for 10 turns and cost column 4
        // of its SHOP_TABLE row in hp.
        for (int i = 0; i < 40 && wolf.hp == hp; i++)
            frames(1);
        assertEquals(10, wolf.paralysisTurns);
        assertEquals(hp - GameData.SHOP_TABLE[43][4], wolf.hp);

        // With hp at 1, scroll 51 must refill stats[0] to getStat(0) within two frames and leave
        // its slot empty.
        canvas.stats[0] = 1;
        int scroll = canvas.addToBag(51);
        itemAction(scroll, GameCanvas.ITEM_USE);
        frames(2);
        assertEquals(canvas.getStat(0), canvas.stats[0]);
        assertEquals(-1, canvas.bag[scroll][0]);
    }

    /**
     * Class 2 with stats[9] at 2 and job level 20 gives skills to pick from.
     */
    @Test
    public void job18SkillsCycleAndCastForStamina() throws Exception {
        newGame();
        canvas.stats[9] = 2;
        canvas.stats[10] = 2;
        canvas.stats[8] = 20;
        quietDungeon(0, 2);
        // Key '1' must set the chosen skill in stats[3] to 1.
        press('1', 1);
        assertEquals(1, canvas.stats[3]);
        // Stamina is filled first so the cost is exact: key '3' casts, costing
        // SKILL_TABLE[0][1][0], and leaves doubleDefenseTurns one below SKILL_TABLE[0][1][1] with
        // shieldDoubled set.
        int stamina = canvas.stats[1] = canvas.getStat(1);
        press('3', 6);
        assertEquals(stamina - GameData.SKILL_TABLE[0][1][0], canvas.stats[1]);
        assertEquals(GameData.SKILL_TABLE[0][1][1] - 1, canvas.player.doubleDefenseTurns);
        assertTrue(canvas.shieldDoubled);
    }

    /**
     * Depth 0 level 4 is a story room: the player starts at (6, 5), (0, 5) is closed, (6, 12) is
     * open, and message 1 plays.
     */
    @Test
    public void job19StoryRoomProphetRewardsAndUnlocks() throws Exception {
        newGame();
        canvas.changeLevel(0, 4);
        assertEquals(6, canvas.player.tileX);
        assertEquals(5, canvas.player.tileY);
        assertFalse(canvas.canMoveTo(canvas.player, 0, 5));
        assertTrue(canvas.canMoveTo(canvas.player, 6, 12));
        assertEquals(1, canvas.messageId);
        pageDialog();
        // Paging leads to the confirm menu; fire must set stats[12] to 1, put item 3 in bag slot
        // 4, return to town with message 2 and raise the deepest depth to 1.
        assertSame(canvas.confirmMenu, dialog());
        press(FIRE, 1);
        assertEquals(1, canvas.stats[12]);
        assertEquals(3, canvas.bag[4][0]);
        assertEquals(0, canvas.level);
        assertEquals(2, canvas.messageId);
        assertEquals(1, canvas.maxDepth);
    }

    /**
     * Depth 5 level 40 holds the boss at (6, 10), drawn with the actor sprite at the player's
     * class index stats[10].
     */
    @Test
    public void job20FinalBossInThePlayersShapeThenTheEnding() throws Exception {
        newGame();
        canvas.changeLevel(5, 40);
        pageDialog();
        Creature boss = canvas.boss;
        assertTrue(boss.isBoss);
        assertSame(canvas.actorSprites[canvas.stats[10]], get(boss, "sprite"));
        assertEquals(6, boss.tileX);
        assertEquals(10, boss.tileY);

        // hp 0 and 6 frames must post the HEART_DEMON_LABEL message; clearing the queue first
        // means only a new message counts.
        boss.hp = 0;
        clearMessages();
        frames(6);
        assertTrue(hasMessage(GameData.HEART_DEMON_LABEL));
        // Stepping to (6, 12) then starts ending message 14 and sets stats[14] to 1; paging it
        // returns to town.
        canvas.player.placeAt(6, 12);
        frames(1);
        assertEquals(14, canvas.messageId);
        assertEquals(1, canvas.stats[14]);
        pageDialog();
        frames(1);
        assertEquals(0, canvas.level);
    }

    /**
     * hp 0 on a quiet level is handled within a frame: with job level 2 and 500 gold, message 25
     * opens and gold drops to 300, and the loss of 200 is named in a message.
     */
    @Test
    public void job21DeathCostsGoldAndReturnsToTown() throws Exception {
        newGame();
        quietDungeon(0, 2);
        canvas.stats[8] = 2;
        canvas.stats[11] = 500;
        canvas.stats[0] = 0;
        frames(1);
        assertEquals(25, canvas.messageId);
        assertEquals(300, canvas.stats[11]);
        assertTrue(hasMessage("200"));
        // After paging, the player is back in town at full hp, getStat(0).
        pageDialog();
        frames(1);
        assertEquals(0, canvas.level);
        assertEquals(canvas.getStat(0), canvas.stats[0]);
    }

    /**
     * pauseApp must end the running loop within 2 s, and startApp must start a new live thread
     * over the same player.
     */
    @Test
    public void job22PauseStopsTheLoopAndResumeKeepsTheGame() throws Exception {
        newGame();
        canvas.startGameThread();
        Thread loop = (Thread) get(canvas, "gameThread");
        Creature player = canvas.player;
        midlet.pauseApp();
        loop.join(2000);
        assertFalse(loop.isAlive());
        midlet.startApp();
        assertTrue(((Thread) get(canvas, "gameThread")).isAlive());
        assertSame(player, canvas.player);
        // Once the loop is stopped again, hideNotify must drop to the title with Continue (index
        // 1) selected.
        canvas.stopGameThread();
        canvas.hideNotify();
        assertEquals(GameCanvas.STATE_MENU, canvas.getState());
        assertEquals(1, ((Byte) get(canvas, "menuIndex")).byteValue());
    }
}
