package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.HG;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new campaign and playing it, then the rules they rest on: money, rating and
 * paths. One phone for the class; the methods run in name order and each goes on from where the last one left.
 * Fast-forwarding stops the phone's loop (HG.setPause) and runs its tick, GameScreen.updateGame, directly.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {

    /** The strings the game draws now, on one line. */
    private static String shown() {
        // Joining the lines lets indexOf find a phrase that the panel wrapped across two lines.
        return Phone.shownText().replace('\n', ' ');
    }

    /** Waits until dialog `type` stands open and returns what it shows. */
    private static String dialog(final int type) {
        // The wait also asks for dialogSlide 0, so the text is read only once the dialog stands
        // still.
        Phone.await("dialog " + type, () -> GameScreen.dialogOpen && GameScreen.dialogType == type && GameScreen.dialogSlide == 0);
        return shown();
    }

    /** Answers the open dialog with fire and waits until it is gone. */
    private static void close() {
        // Waits for the open dialog to stand before pressing fire, the same way the dialog helper
        // reads it.
        dialog(GameScreen.dialogType);
        Phone.key(Phone.FIRE);
        Phone.await("the dialog closed", () -> !GameScreen.dialogOpen);
    }

    /** Runs ticks until `c` holds, the phone's loop stopped; other dialogs are answered with fire. */
    private static void tickUntil(String what, Phone.Cond c, int max) {
        // The counter i is shared across every dialog answered on the way, so max caps all the
        // ticks together.
        for (int i = 0; !c.holds(); ) {
            try {
                Phone.pause();
                // Stops at an open dialog as well, because fire must go through the phone's loop
                // to answer it.
                for (; !c.holds() && !GameScreen.dialogOpen; i++) {
                    assertTrue("no " + what, i < max);
                    GameScreen.updateGame();
                }
            } finally {
                // Resumed even when an assertion fails, so the phone's loop is never left stopped.
                Phone.resume();
            }
            // Only a dialog can end the inner loop early here; it is answered with fire and the
            // ticking goes on.
            if (!c.holds()) close();
        }
    }

    /** Lets the phone's loop run the game again, whatever a test left. */
    @After
    public void goOn() {
        // The rule tests leave the loop stopped (startLevel pauses it), and an assertion may stop
        // it anywhere.
        Phone.resume();
    }

    /** Puts the map cursor on tile (x, y), a screen at a time, as the cursor keys would bring it there; the game's ticks take it. */
    private static void pointAt(int x, int y) {
        // Each pass moves the cursor at most to a screen edge, so a far tile may take several
        // passes.
        for (int i = 0; GameScreen.cursorTileX != x || GameScreen.cursorTileY != y; i++) {
            assertTrue(i < 20);
            // tileToScreen packs a screen point as (y + 4096) * 8192 + (x + 4096). For example,
            // (100, 50) gives 4146 * 8192 + 4196 = 33968228.
            int p = GameBoard.tileToScreen(x, y), w = GraphicsTable.screenWidth, h = GraphicsTable.screenHeight;
            // The target is taken relative to the screen centre and the view, then held 8 pixels
            // inside the screen.
            GameScreen.cursorX = Math.max(8, Math.min(w - 8, w / 2 + p % 8192 - 4096 - GameScreen.viewX));
            GameScreen.cursorY = Math.max(8, Math.min(h - 8, h / 2 + p / 8192 - 4096 - GameScreen.viewY));
            final int tick = GameScreen.frameCounter;
            // The game reads the cursor on its own ticks, so cursorTileX/Y change only after a
            // tick has run.
            Phone.await("two ticks", () -> GameScreen.frameCounter - tick >= 2);
        }
    }

    /** Buys the first item of build menu tab `tab` (of type `type`), rotates it or not, and places it. */
    private static int build(int tab, int type, boolean rotate) {
        Phone.key(Phone.LSK);
        for (int i = 0; i < tab; i++) Phone.key(Phone.DOWN);
        // Column 15 of an object's row is a text id; the tab must show that item's name.
        assertTrue(shown().indexOf(Text.get(GameData.objects[type][15])) >= 0);
        Phone.keys(rotate ? new int[] { Phone.FIRE, Phone.LSK, Phone.LSK } : new int[] { Phone.FIRE, Phone.LSK }); // details, buy
        return place(0);
    }

    /** Places the object in placement on the first free tile of the hall from row y0 on; returns its EntityTable slot. */
    private static int place(int y0) {
        for (int y = y0; y < GameBoard.height; y++) {
            for (int x = 0; x < GameBoard.width; x++) {
                // The tile two rows below must be hall too, not only the tile itself.
                if (GameBoard.isCandidate(x, y) && GameBoard.getRoomAt(x, y) == 0 && GameBoard.getRoomAt(x, y + 2) == 0) {
                    pointAt(x, y);
                    Phone.await("a valid place", () -> GameScreen.placementValid);
                    Phone.key(Phone.FIRE);
                    // Fire on a valid place ends both build and move mode.
                    assertFalse(GameScreen.buildMode || GameScreen.moveMode);
                    for (int k = 0; k < 100; k++) {
                        // Only the first 100 slots are searched. If none matches, the search goes
                        // on to the next free tile.
                        if (EntityTable.slots[1][k] == GameScreen.cursorTileX && EntityTable.slots[2][k] == GameScreen.cursorTileY && EntityTable.slots[7][k] < 0) return k;
                    }
                }
            }
        }
        throw new AssertionError("no place");
    }

    /** Fires on the object in `slot` and runs `action` (1 move, 2 sell, 3 use, 4 staff) of its action panel. */
    private static void act(int slot, int action) {
        pointAt(EntityTable.slots[1][slot], EntityTable.slots[2][slot]);
        assertFalse("a dialog is open", GameScreen.dialogOpen);
        Phone.key(Phone.FIRE);
        assertTrue(GameScreen.infoMode);
        while (PlaylistState.trackOrder[PlaylistState.trackIndex] != action) Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
    }

    @Test
    public void flow1NewCampaignOpensTheAvatarEditorThenTheIntroAndTheGoals() {
        Phone.start(false);
        Phone.keys(new int[] { Phone.FIRE, Phone.FIRE, Phone.FIRE }); // Play > Campaign > New game: Start
        assertTrue(dialog(17).indexOf("choose your look") >= 0);
        assertEquals(0, GameScreen.currentLevel);
        Phone.key(Phone.FIRE);
        Phone.await("the avatar editor", () -> GameScreen.avatarEditorOpen);
        // Unit 0's column 22 holds the look that the editor changes part by part.
        int look = UnitManager.unitTable[0][22];
        Phone.key(Phone.UP); // the value of the first part
        assertEquals(1, GameScreen.avatarChoices[0]);
        assertTrue(look != UnitManager.unitTable[0][22]);
        Phone.keys(new int[] { Phone.RIGHT, Phone.DOWN }); // the next part, its next value
        assertEquals(2, GameScreen.avatarChoices[1]);
        // Left returns to the first part; the fires then step the parts on to option 4.
        Phone.keys(new int[] { Phone.LEFT, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE });
        assertEquals(4, GameScreen.avatarOption);
        look = UnitManager.unitTable[0][22];
        Phone.key(Phone.FIRE); // past the last part
        assertEquals(look, GameScreen.avatarLook);
        assertTrue(dialog(1).indexOf("Welcome to your new spa!") >= 0); // the mission intro
        Phone.key(Phone.FIRE);
        assertTrue(dialog(2).indexOf("Reception desk: 1") >= 0); // the goals
        close();
        int t = GameScreen.dayTime;
        // Flow 2 goes on from this running day.
        Phone.await("the day to run", () -> GameScreen.dayTime > t);
    }

    @Test
    public void flow2PlayingBuildsMovesSellsBuysARoomHiresServesGuestsAndEndsTheDay() {
        int view = GameScreen.viewX, money = GameScreen.money, rating = GameScreen.totalRating;
        // Set before building so that no guest arrives while the desk is bought, moved and sold.
        GameScreen.spawnTimer = 99999; // no guest yet
        Phone.keys(new int[] { Phone.RIGHT, Phone.RIGHT });
        Phone.await("the cursor to move the view", () -> GameScreen.viewX > view);
        Phone.keys(new int[] { Phone.LSK, Phone.UP, Phone.RIGHT }); // the build menu: tabs up/down, items left/right
        assertTrue(shown().indexOf("Coffee table") >= 0);
        Phone.keys(new int[] { Phone.DOWN, Phone.RSK });
        int desk = build(0, 1, true);
        assertEquals(1, EntityTable.slots[5][desk] & 1); // rotated
        // The reception desk costs 400 and adds 10 to the rating.
        assertEquals(money - 400, GameScreen.money);
        assertEquals(rating + 10, GameScreen.totalRating);
        act(desk, 1); // move
        int y = EntityTable.slots[2][desk];
        // Searching from three rows lower puts the desk on a different tile.
        desk = place(y + 3);
        assertTrue(EntityTable.slots[2][desk] >= y + 3);
        act(desk, 2); // sell
        assertTrue(dialog(5).indexOf("Price: 200") >= 0);
        close();
        // The sale returns half the price: 400 paid, 200 back, so the net is -200.
        assertEquals(money - 200, GameScreen.money);
        // Selling also takes back the rating the desk added.
        assertEquals(rating, GameScreen.totalRating);

        // Command 2 with 100 + level starts that campaign level, as startLevel does.
        HG.handleCommand(2, 102); // the campaign's level 2: rooms to buy and staff to hire
        dialog(1);
        // Set only once the intro shows, after the level start has run.
        GameScreen.spawnTimer = 99999; // guests held back until the staff is in place
        Phone.key(Phone.FIRE);
        close();
        money = GameScreen.money;
        pointAt(20, 14); // a room not bought yet
        Phone.key(Phone.FIRE);
        assertTrue(dialog(4).indexOf("Price: 500") >= 0);
        close();
        assertEquals(money - 500, GameScreen.money);
        desk = build(0, 1, false);
        int bed = build(1, 2, false);
        int[] staff = new int[2], rows = new int[2];
        for (int i = 0; i < 2; i++) { // an applicant queues at the desk: first the manager serves it, then the receptionist posted there
            if (i == 0) {
                tickUntil("applicant", () -> {
                    // Units 1 to 34 are searched; column 0 at 200 or more is 200 plus a staff row
                    // (see rows[i]). State 20 is the wait at the desk.
                    for (int u = 1; u < 35; u++) if (UnitManager.unitTable[u][0] >= 200 && UnitManager.unitTable[u][14] == 20) return true;
                    return false;
                }, 5000);
                // Only the first applicant needs the manager. The second is served by the
                // receptionist posted in the first pass.
                act(desk, 3); // use: the manager walks to the desk
            }
            tickUntil("dialog 6", () -> GameScreen.dialogOpen && GameScreen.dialogType == 6, 6000);
            // Read before the answer, so the difference is exactly the hiring charge, staffTable
            // column 8.
            money = GameScreen.money;
            assertTrue(dialog(6).indexOf("Hire this applicant?") >= 0);
            close();
            staff[i] = GameScreen.selectedStaff;
            rows[i] = UnitManager.unitTable[staff[i]][0] - 200;
            assertEquals(4, UnitAi.staffTable[rows[i]][1]);
            assertEquals(money - UnitAi.staffTable[rows[i]][8], GameScreen.money);
            act(i == 0 ? desk : bed, 4); // staff: the picker lists the staff
            while (PlaylistState.trackAt(PlaylistState.slotCursor) != rows[i]) Phone.key(Phone.RIGHT);
            Phone.key(Phone.FIRE);
            // Column 25 of a staff unit is the slot of the object it is posted to.
            assertEquals(i == 0 ? desk : bed, UnitManager.unitTable[staff[i]][25]);
        }
        money = GameScreen.money;
        GameScreen.spawnTimer = 1;
        // roomIncome is kept per weekday, indexed by day % 7.
        tickUntil("treated guest paying", () -> GameScreen.roomIncome[GameScreen.day % 7] > 0 && GameScreen.happyGuests > 0, 20000);
        // Income first goes to pendingMoney, which the HUD counts into money later, so both are
        // added.
        assertTrue(GameScreen.money + GameScreen.pendingMoney > money); // paid at check-out

        GameScreen.dayTime = GameScreen.dayLength - 100; // late in the day
        // From 100 before the day's end, 200 ticks are enough to reach the report.
        tickUntil("day report", () -> GameScreen.dialogOpen && GameScreen.dialogType == 11, 200);
        money = GameScreen.money + GameScreen.pendingMoney;
        String report = dialog(11);
        assertTrue(report, report.indexOf("End of the day") >= 0 && report.indexOf("Rent: $-80") >= 0);
        // Column 8 of each hired row is both the hiring charge and the daily wage.
        assertTrue(report, report.indexOf("Wages: $-" + (UnitAi.staffTable[rows[0]][8] + UnitAi.staffTable[rows[1]][8])) >= 0);
        close();
        Phone.await("the HUD to count the money down", () -> GameScreen.pendingMoney == 0);
        assertTrue(GameScreen.money <= money); // guests may pay meanwhile

        // State 30 is the idle state the dismiss check waits for; the member must be there before
        // fire is pressed on it.
        tickUntil("idle staff", () -> UnitManager.unitTable[staff[1]][14] == 30, 2000);
        pointAt(UnitManager.unitTable[staff[1]][1], UnitManager.unitTable[staff[1]][2]);
        Phone.key(Phone.FIRE); // on the staff member
        assertTrue(dialog(7).indexOf("Dismiss them?") >= 0);
        GameScreen.spawnCooldown = 99999; // no applicant takes the freed army row before the wait reads it
        close();
        // Column 1 of the row drops to 0 once the dismissed member has left.
        tickUntil("dismissed leaving", () -> UnitAi.staffTable[rows[1]][1] == 0, 2000);
        assertEquals(1, UnitAi.countUnitsOfType(4));
    }

    /** Starts campaign level `level` afresh with guests and applicants held back, then stops the phone's loop. */
    private static void startLevel(int level) {
        // Starts the level through the same command that the level 2 start above uses.
        HG.handleCommand(2, 100 + level);
        dialog(1);
        GameScreen.spawnTimer = GameScreen.spawnCooldown = 99999;
        Phone.key(Phone.FIRE);
        close();
        Phone.keys(new int[] { Phone.LSK, Phone.RSK }); // a look at the build menu
        // From here the rule tests drive GameScreen.updateGame themselves; goOn resumes the loop
        // afterwards.
        Phone.pause();
    }

    /** Builds `type` on the first free tile of the hall from (x0, y0) on, as the build menu and fire do; returns the rating gained. */
    private static int buy(int type, int x0, int y0) {
        // The item must be chosen before beginBuild, as the build menu does.
        PlaylistState.selectItem(type);
        GameBoard.beginBuild(type);
        for (int y = y0; y < GameBoard.height; y++) {
            // Every row starts again at x0, not only the first row.
            for (int x = x0; x < GameBoard.width; x++) {
                if (GameBoard.isCandidate(x, y) && GameBoard.getRoomAt(x, y) == 0) {
                    int p = GameBoard.tileToScreen(x, y), rating = GameScreen.totalRating;
                    // The view is centred on the tile so that the screen centre, where the cursor
                    // goes, lies over it.
                    GameScreen.viewX = GameScreen.viewTargetX = p % 8192 - 4096;
                    GameScreen.viewY = GameScreen.viewTargetY = p / 8192 - 4096;
                    GameScreen.cursorX = GraphicsTable.screenWidth / 2;
                    GameScreen.cursorY = GraphicsTable.screenHeight / 2;
                    // One tick for the game to take the cursor before the placement is confirmed.
                    GameScreen.updateGame();
                    GameBoard.confirmPlacement();
                    return GameScreen.totalRating - rating;
                }
            }
        }
        throw new AssertionError();
    }

    /** Sells the plant at (x, y) as its action panel's sell, answered with yes, does. */
    private static void sellPlant(int x, int y) {
        GameBoard.expandSelection(x, y);
        // These are the fields that dialog 5 carries when a potted plant (type 15) is sold for 30.
        GameScreen.movedType = 15;
        GameScreen.dialogPrice = 30;
        GameScreen.dialogType = 5;
        GameBoard.confirmDialog();
    }

    @Test
    public void rule1MoneyForBuyingAndSellingAndTheDaysRentAndWages() {
        startLevel(3);
        int money = GameScreen.money, x[] = new int[3], y[] = new int[3];
        for (int i = 0; i < 3; i++) { // three potted plants at 60
            buy(15, 0, 0);
            x[i] = GameScreen.cursorTileX;
            y[i] = GameScreen.cursorTileY;
        }
        sellPlant(x[0], y[0]); // 30 back for each
        sellPlant(x[1], y[1]);
        // Three plants at 60 and two sold at 30 each: -180 + 60 = -120.
        assertEquals(money - 120, GameScreen.money);
        buy(15, x[1], y[1]); // one more where the second stood, sold again
        sellPlant(x[1], y[1]);
        // One more bought at 60 and sold at 30: -120 - 30 = -150.
        assertEquals(money - 150, GameScreen.money);
        assertEquals(1, EntityTable.kindCount[18]); // the third is still there for the guests

        int row = UnitAi.spawnStaffUnit(-1, -1, 2); // an applicant, hired as dialog 6 does
        GameScreen.selectedStaff = UnitAi.staffTable[row][0];
        GameScreen.dialogType = 6;
        // Hiring charges the wage in column 8 as it hires, so money is read only afterwards.
        GameBoard.confirmDialog();
        UnitAi.spawnStaffUnit(-1, -1, 4); // an applicant, not hired
        money = GameScreen.money + GameScreen.pendingMoney;
        int wage = UnitAi.staffTable[row][8];
        // One tick before the day's end, so the next tick charges the day.
        GameScreen.dayTime = GameScreen.dayLength - 1;
        GameScreen.updateGame();
        // Level 3's rent is 100, and only the hired applicant is paid a wage.
        assertEquals(money - 100 - wage, GameScreen.money + GameScreen.pendingMoney);
        assertEquals(100, GameScreen.rentExpense[1]); // rent and wages of day 1, for the report
        assertEquals(wage, GameScreen.wageExpense[1]);
        assertEquals(2, GameScreen.day);
    }

    @Test
    public void rule2RatingGrowsLessWithEachCopyAndFollowsTheGuestsMood() {
        startLevel(3);
        // The rating is truncated: 6 * 0.9 = 5.4 gives 5, and 6 * 0.8 = 4.8 gives 4.
        assertEquals(6, buy(15, 0, 0)); // a potted plant: 6, less 10% for each one already there
        assertEquals(5, buy(15, 0, 0));
        assertEquals(4, buy(15, 0, 0));
        GameBoard.addRating(1000, 0);
        assertEquals(GameData.levelParams[3][8], GameScreen.ratings[0]); // up to the level's maximum
        for (int mood = 10000; mood >= 0; mood -= 10000) { // a guest leaving happy, then one leaving unhappy
            int guests = GameScreen.ratings[2];
            UnitAi.spawnGuest();
            int u = UnitAi.guestTable[UnitAi.guestCount - 1][0];
            // Column 3 of a guest's row is its mood, from 0 to 10000 here.
            UnitAi.guestTable[UnitAi.guestCount - 1][3] = (short) mood;
            // State 111 makes the next update settle the guest's effect on the rating and send it
            // out.
            UnitManager.unitTable[u][14] = 111;
            UnitAi.updateUnit(u);
            assertTrue(mood > 0 ? GameScreen.ratings[2] > guests : GameScreen.ratings[2] < guests);
            assertEquals(112, UnitManager.unitTable[u][14]); // on its way out
        }
    }

    /** Orders unit `u` to tile (x, y) and runs ticks until it stands there; returns the tiles it passed. */
    private static String walk(int u, int x, int y) {
        // The leading space makes every entry read " x,y ", so indexOf matches whole tiles and
        // never part of a number.
        String way = " ";
        assertTrue(UnitManager.moveUnit(u, x, y, false, false));
        // The walk ends only when column 3 is 0 as well as the tile being reached.
        for (int i = 0; UnitManager.unitTable[u][1] != x || UnitManager.unitTable[u][2] != y || UnitManager.unitTable[u][3] != 0; i++) {
            assertTrue("stuck at" + way, i < 2000);
            GameScreen.updateGame();
            String at = UnitManager.unitTable[u][1] + "," + UnitManager.unitTable[u][2] + " ";
            // A tile is noted once while the unit stays on it.
            way += way.endsWith(" " + at) ? "" : at;
        }
        return way;
    }

    @Test
    public void rule3UnitsWalkThroughDoorsAndAroundObjects() {
        startLevel(2);
        GameBoard.unlockRoom(1); // bought
        String way = walk(0, 20, 12); // from the hall into room 1, through the door between them
        // Tiles 19,18 and 19,17 are the door cells between the hall and room 1.
        assertTrue(way, way.indexOf(" 19,18 19,17 ") >= 0);
        buy(1, 14, 21); // a reception desk in the hall, then across the hall with the desk in the way
        int x = GameScreen.cursorTileX, y = GameScreen.cursorTileY;
        walk(0, x - 2, y);
        way = walk(0, x + 2, y);
        assertTrue(way, way.indexOf(" " + x + "," + y + " ") < 0);
        UnitAi.spawnGuest(); // a guest: along the level's way in to the lift, then into the hall
        int u = UnitAi.guestTable[0][0];
        for (int i = 0; GameBoard.getRoomAt(UnitManager.unitTable[u][1], UnitManager.unitTable[u][2]) != 0; i++) {
            assertTrue(i < 3000);
            GameScreen.updateGame();
        }
    }

    @Test
    public void rule4AGuestTurnedInADoorwayWalksBackThroughTheDoor() {
        startLevel(6);
        UnitAi.spawnGuest(); // a guest in room 2 at the door (9,17) to the hall, room 0, not yet wanting anything
        int u = UnitAi.guestTable[0][0];
        short[] g = UnitManager.unitTable[u];
        g[1] = 9;
        g[2] = 17;
        g[3] = g[4] = g[5] = g[6] = 0;
        g[7] = 10000;
        g[14] = 1;
        assertTrue(UnitManager.moveUnit(u, 5, 17, false, false)); // into the hall, then back into room 2 before half-way
        // Ticks run until column 3 leaves 0, so that walk turns the guest while it is still in the
        // doorway.
        for (int i = 0; g[3] == 0; i++) {
            assertTrue(i < 100);
            GameScreen.updateGame();
        }
        String way = walk(u, 9, 22);
        // i is the start of an entry, j the space after it and c its comma.
        for (int i = 1, j; (j = way.indexOf(' ', i)) > 0; i = j + 1) { // only through the doors, never over the grass of room 11
            int c = way.indexOf(',', i);
            int room = GameBoard.getRoomAt(Integer.parseInt(way.substring(i, c)), Integer.parseInt(way.substring(c + 1, j)));
            assertTrue(way, room == 0 || room == 2);
        }
    }

    @Test
    public void rule5AGuestGoesOnlyForWhatItNeeds() {
        startLevel(2);
        UnitAi.spawnGuest(); // a guest, in the hall, hungry (column 11) and tired (9), with no wish for the desk, juice or pool (7)
        short[] v = UnitAi.guestTable[0], g = UnitManager.unitTable[v[0]];
        for (int i = 0; GameBoard.getRoomAt(g[1], g[2]) != 0; i++) {
            assertTrue(i < 3000);
            GameScreen.updateGame();
        }
        int chosen = 0;
        for (int i = 0; i < 30; i++) {
            // Reset on every pass, so each pick starts from the same needs and state.
            v[11] = v[9] = v[7] = 0;
            v[3] = g[16] = 10000; // content: it stays
            v[13] = -1;
            g[14] = 0;
            UnitAi.updateUnit(v[0]);
            // Task ids taken mod 200 fall in 18 to 20 for those three kinds.
            assertTrue("task " + v[13], v[13] % 200 < 18 || v[13] % 200 > 20); // not reception desks, juice bars, plunge pools
            chosen += v[13] >= 0 ? 1 : 0;
        }
        // Picks can vary, so the test asks for at least one in 30 passes.
        assertTrue(chosen > 0);
    }

    @Test
    public void rule6ADialogSlidingInDrawsItsTextAcrossThePanel() {
        startLevel(1);
        GameBoard.showDialog(2); // the goals
        // A timer that far into the slide puts the top of the dialog a quarter of a screen above
        // the screen.
        GameScreen.dialogTimer = GameScreen.sliderMax * 100 / GraphicsTable.screenHeight + 25; // its top a quarter screen above the screen
        final int[] clip = { 0, 0, GraphicsTable.screenWidth, GraphicsTable.screenHeight };
        final StringBuffer widths = new StringBuffer();
        MapRenderer.drawSidePanel(new Graphics() { // keeps the clip, and notes its width at each string
            public void drawString(String s, int x, int y, int anchor) { widths.append(' ').append(clip[2]); }
            public Font getFont() { return Font.getDefaultFont(); }
            public int getClipX() { return clip[0]; }
            public int getClipY() { return clip[1]; }
            public int getClipWidth() { return clip[2]; }
            public int getClipHeight() { return clip[3]; }
            public void setFont(Font f) { }
            public void setColor(int rgb) { }
            public void setClip(int x, int y, int w, int h) { clip[0] = x; clip[1] = y; clip[2] = w; clip[3] = h; }
            public void clipRect(int x, int y, int w, int h) {
                // The new clip is the intersection of the old clip and the rectangle, as
                // Graphics.clipRect defines it.
                int x2 = Math.min(clip[0] + clip[2], x + w), y2 = Math.min(clip[1] + clip[3], y + h);
                setClip(Math.max(clip[0], x), Math.max(clip[1], y), x2 - Math.max(clip[0], x), y2 - Math.max(clip[1], y));
            }
            public void fillRect(int x, int y, int w, int h) { }
            public void drawRect(int x, int y, int w, int h) { }
            public void drawLine(int x, int y, int x2, int y2) { }
            public void drawImage(Image img, int x, int y, int anchor) { }
            public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) { }
        });
        assertTrue(widths.length() > 0);
        // Every string must be drawn with a clip as wide as the dialog label, even while the
        // dialog is partly off the screen.
        assertEquals(widths.toString().replaceAll(" [0-9]+", " " + GameScreen.dialogLabel.width), widths.toString());
    }
}
