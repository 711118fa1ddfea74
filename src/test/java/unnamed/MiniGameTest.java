package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The mini-game flows in the tutorial level, as a user plays them: a massage bed and a reception desk are
 * bought once, then each test serves a new guest at the desk (the check-in mini-game) and maybe at the bed (the
 * treatment mini-game); then the rules they rest on. The methods run in name order on one phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGameTest {
    /**
     * desk stays -1 until openSpa has run; every later test reuses the bed and desk slots bought
     * then, because all tests share one phone.
     */
    static int desk = -1, bed, guest;

    /** The strings the game draws now, one a line (also over the map). */
    static String shown() {
        return Phone.shownText();
    }

    /**
     * The shown lines joined with spaces, so every line, the last too, ends in a space; the
     * regexes and endsWith checks below count on that trailing space.
     */
    static String said() {
        return shown().replace('\n', ' ');
    }

    /**
     * Counts pendingMoney too, so a payout the game has not yet moved into money still shows.
     */
    static int money() {
        return GameScreen.money + GameScreen.pendingMoney;
    }

    /** Holds (or releases) a key on the game canvas. */
    static void hold(int code, boolean down) {
        // Goes straight to the canvas with no hold and no wait; a caller that needs the loop to
        // have seen the key calls Phone.taken itself.
        if (down) {
            ((MainCanvas) Phone.current()).keyPressed(code);
        } else {
            ((MainCanvas) Phone.current()).keyReleased(code);
        }
    }

    /** Confirms dialogs (tutorial hints, mission intro, day report) until none is open. */
    static void closeDialogs() {
        // Each Phone.key returns only once its release is taken, so dialogOpen is read after the
        // dialog has reacted.
        while (GameScreen.dialogOpen) {
            Phone.key(Phone.FIRE);
        }
    }

    /** Runs the game's ticks at full speed, paused in between, until c holds (people walk in no time). */
    static void tickUntil(Phone.Cond c) {
        // The 20000-tick budget covers the whole wait: i is never reset when a dialog breaks the
        // run. Dialogs take fire only while the loop runs, so the inner loop stops on one, finally
        // resumes the phone, and closeDialogs runs as the update step. The finally keeps later
        // tests from waiting on a paused phone if a tick throws.
        for (int i = 0; i < 20000 && !c.holds(); closeDialogs()) {
            try {
                Phone.pause();
                for (; i < 20000 && !c.holds() && !GameScreen.dialogOpen; i++) {
                    GameScreen.updateGame();
                }
            } finally {
                Phone.resume();
            }
        }
    }

    /** Moves the map cursor with short taps of the arrow keys until it is on tile (x, y). */
    static void cursorTo(int x, int y) {
        // Left and right change x - y and up and down change x + y, so across is settled first,
        // then along. From (3, 3) to (5, 4): across = 1 - 0 = 1, so RIGHT is pressed. The loop
        // gives up after 200 taps and leaves the assert below to report it.
        for (int i = 0; i < 200 && (GameScreen.cursorTileX != x || GameScreen.cursorTileY != y); i++) {
            closeDialogs();
            int across = (x - y) - (GameScreen.cursorTileX - GameScreen.cursorTileY), along = (x + y) - (GameScreen.cursorTileX + GameScreen.cursorTileY);
            int code = across > 0 ? Phone.RIGHT : across < 0 ? Phone.LEFT : along > 0 ? Phone.DOWN : Phone.UP;
            hold(code, true);
            hold(code, false);
            // The next pass reads the cursor only after the loop has taken both press and release.
            Phone.taken();
        }
        // Both coordinates packed into one number, so a failure shows both; this holds while y
        // stays below 128.
        assertEquals(x * 128 + y, GameScreen.cursorTileX * 128 + GameScreen.cursorTileY);
    }

    /** Buys an object of the given type (build menu, down to its tab) and places it at the first free spot `dir` of the cursor. */
    static int buy(int type, int dir) {
        // The first left soft key opens the build menu; down moves through its groups until the
        // selected one holds the type. The second left soft key picks it. Then dir moves the ghost
        // for up to 30 taps until the spot is valid.
        Phone.key(Phone.LSK);
        for (int i = 0; i < 25 && PlaylistState.groupItems[PlaylistState.groupIndex + PlaylistState.groupOffset][0] != type; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.LSK);
        for (int i = 0; i < 30 && !GameScreen.placementValid; i++) {
            Phone.key(dir);
        }
        Phone.key(Phone.FIRE);
        // The highest slot from 99 down that holds the type is taken as the one just placed.
        int s = 99;
        while (EntityTable.slots[0][s] != type) {
            s--;
        }
        return s;
    }

    /** Starts the tutorial level once (Play > Campaign > New game > Start) and buys a massage bed and a reception desk. */
    static void openSpa() {
        if (desk < 0) {
            Phone.start(false);
            Phone.keys(new int[] { Phone.FIRE, Phone.FIRE, Phone.FIRE });
            Phone.await("the tutorial level", () -> GameScreen.dialogType == 17);
            while (GameScreen.dialogOpen || GameScreen.avatarEditorOpen) { // avatar intro and editor, mission intro, goals
                Phone.key(Phone.FIRE);
            }
            // The bed goes right of the cursor and the desk left, so they do not take the same
            // spot.
            bed = buy(2, Phone.RIGHT);
            desk = buy(1, Phone.LEFT);
        }
    }

    /** The player walks to object slot s (fire on it, "use") and waits there for a guest: the mini-game opens. */
    static void serve(int s) {
        // Keys sent while a dialog is open would go to the dialog, not the map.
        closeDialogs();
        cursorTo(EntityTable.slots[1][s], EntityTable.slots[2][s]);
        Phone.key(Phone.FIRE); // the action panel, "use" first
        assertEquals(3, PlaylistState.trackOrder[PlaylistState.trackIndex]);
        Phone.key(Phone.FIRE);
        // The guest is spawned but has not arrived yet, so the ticks run until one of the
        // mini-games opens.
        tickUntil(() -> GameScreen.checkInActive || GameScreen.treatmentActive);
        // The two mini-games keep their guest in different fields: BattleState.targetX at the
        // desk, GameState.currentUnit at the bed.
        guest = s == desk ? BattleState.targetX : GameState.currentUnit;
        assertEquals(s, UnitManager.unitTable[guest][25]);
    }

    /** A new guest checks in at the desk: the check-in mini-game shows its intro, fire starts it. */
    static void checkIn() {
        openSpa();
        // The loop is paused so spawnGuest does not change the unit tables while a tick runs.
        Phone.pause();
        UnitAi.spawnGuest(); // as when the spawn timer runs out
        Phone.resume();
        serve(desk);
        assertTrue(said(), said().startsWith("Check-in! Catch what the guest wishes for"));
        Phone.key(Phone.FIRE);
        assertEquals(1, BattleState.phase);
    }

    /** Fire as an item that matches (or not) the current wish comes under the marker. */
    static void grab(boolean match) {
        // Fire is pressed only when no pick is pending and the item under the marker,
        // notes[headPos], is a real item (not negative) and does or does not equal the current
        // wish, as match asks.
        Phone.await("an item", () -> BattleState.phaseState == 0 && !BattleState.pickPending && BattleState.fraction < 300
                && BattleState.notes[BattleState.headPos] >= 0 && (BattleState.notes[BattleState.headPos] == BattleState.sequence[BattleState.stepTotal]) == match);
        Phone.key(Phone.FIRE);
        // Waits until the pick is done or the check-in has ended, so the next grab sees a fresh
        // item.
        Phone.await("the grab", () -> !GameScreen.checkInActive || !BattleState.pickPending && BattleState.phaseState == 0);
    }

    /** Fire on the first treatment of the list, once the list takes keys. */
    static void choose() {
        // The list ignores keys while inputCooldown runs, so an early fire would be lost.
        Phone.await("the list", () -> GameScreen.inputCooldown == 0);
        Phone.key(Phone.FIRE);
    }

    /** Wins the check-in and picks the first treatment: the guest walks to the bed. */
    static void checkInWon() {
        checkIn();
        while (GameScreen.checkInActive) {
            grab(true);
            // These are the replies the game may show after a right grab while the check-in goes
            // on.
            assertTrue(said(), !GameScreen.checkInActive || said().matches(".*(more|to go|going|there|start|catch|Perfect|done|Great).*"));
        }
        assertEquals("Choose a treatment\nFoot massage\n", shown()); // the treatments known
        choose();
        assertEquals(false, GameScreen.choiceOpen);
        assertEquals(10, UnitManager.unitTable[guest][14]); // on the way
        assertEquals(bed, UnitManager.unitTable[guest][25]);
    }

    /** The treatment of the guest at the bed: its intro, then fire starts the cursor. */
    static void treatment() {
        serve(bed);
        assertTrue(said(), said().startsWith("Treatment! The cursor runs along the bar"));
        Phone.key(Phone.FIRE);
        assertEquals(1, GameState.gameState);
    }

    @Test
    public void a1CheckInWonSendsTheGuestToTheBed() {
        checkInWon();
    }

    @Test
    public void a2TreatmentWonPaysTheStay() {
        // Read before the treatment starts, so only this stay's payout is measured.
        int before = money();
        treatment();
        String said = "";
        // Every 10 ms, x is the cursor's column and dir is the way it last moved (kept when x is
        // unchanged). Fire is held if a marked cell (above 1) lies between one cell behind and
        // eight ahead: at x = 40 moving right, that is columns 39 to 48.
        for (int last = 0, dir = 1; GameScreen.treatmentActive; Phone.sleep(10)) { // fire held from a little before a marked cell to it
            int x = GameState.cursorX / 100;
            dir = x > last ? 1 : x < last ? -1 : dir;
            last = x;
            boolean near = false;
            for (int i = -1, c = x - dir; i <= 8; i++, c += dir) {
                near |= c >= 0 && c < GameState.columns && GameState.cellGrid[GameState.rowIndex][c] > 1;
            }
            hold(Phone.FIRE, near);
            // Collected on every poll, because a reply such as the rhythm message shows only for a
            // moment.
            said += shown();
        }
        // The loop can end with fire still held; the next test must not start with it down.
        hold(Phone.FIRE, false);
        assertTrue(said, said.indexOf("rhythm!") > 0); // all marked cells of a row
        assertEquals(GameState.totalCells, GameState.perfectCount + GameState.lateCount);
        // The stay pays the score divided by 100.
        assertEquals(before + GameState.score / 100, money());
        assertEquals(11, UnitManager.unitTable[guest][14]); // done, about to leave
    }

    @Test
    public void b1CheckInFailedSendsTheGuestAway() throws Exception {
        checkIn();
        grab(false);
        assertTrue(said(), said().matches("(Wrong item!|Oops!|That's not it!) "));
        while (GameScreen.checkInActive) {
            grab(false);
        }
        assertEquals(4, BattleState.slotDisplay[0]); // failed
        // Rand's field is private, so it is reached by reflection. It is reseeded before choose()
        // so that the draw made there comes out the same on every run.
        Field f = Rand.class.getDeclaredField("random");
        f.setAccessible(true);
        ((Random) f.get(null)).setSeed(1); // 1 in 64 failed check-ins still works out: not this one
        choose();
        assertEquals(0, UnitManager.unitTable[guest][14]); // not checked in
    }

    @Test
    public void b2TreatmentFailedWhenNothingIsPressed() {
        checkInWon();
        int before = money();
        treatment();
        // Held until the treatment ends, so the row runs out with nothing pressed.
        hold(Phone.RIGHT, true); // fast forward
        Phone.await("a missed row", () -> shown().equals("Missed!\n"));
        Phone.await("the end", () -> !GameScreen.treatmentActive);
        hold(Phone.RIGHT, false);
        assertEquals(before, money());
        assertEquals(11, UnitManager.unitTable[guest][14]); // leaves unhappy
    }

    /** Right soft key, then "yes" once the dialog has slid in. */
    static void abort(String question) {
        // Fire is sent only once the confirm dialog has slid in and the cooldown has run out;
        // before that the yes would be lost.
        Phone.key(Phone.RSK);
        assertTrue(said(), said().endsWith(question + " The guest will be disappointed. "));
        Phone.await("the dialog", () -> GameScreen.dialogSlide == 0 && GameScreen.inputCooldown <= 0);
        Phone.key(Phone.FIRE);
    }

    @Test
    public void c1CheckInAbortedWithTheRightSoftKey() {
        checkIn();
        // The ring is sped up and the test waits for the grab countdown, so the abort comes while
        // the check-in is under way.
        hold(Phone.RIGHT, true); // speeds the ring up
        Phone.await("the boost", () -> BattleState.speedBoost >= 200);
        hold(Phone.RIGHT, false);
        Phone.await("the countdown to grab", () -> BattleState.slotHits[0] != 0);
        abort("Abort the check-in?");
        assertEquals(false, GameScreen.checkInActive);
        assertEquals(0, UnitManager.unitTable[guest][14]);
    }

    @Test
    public void c2TreatmentAbortedWithTheRightSoftKey() {
        checkInWon();
        treatment();
        abort("Abort the treatment?");
        assertEquals(false, GameScreen.treatmentActive);
        assertEquals(11, UnitManager.unitTable[guest][14]); // leaves unhappy
    }

    /** Wish slot results against treatment rows: all kinds a row needs are a sure success, otherwise the share of them. */
    @Test
    public void d1CheckInScoreRules() {
        // scoreSlot's result divided by 1000 is at least 0 for a sure success and -1 otherwise.
        // Its last three digits give the share out of 63, read after adding 100000 because Java's
        // % keeps the sign of a negative dividend. Two of three kinds right gives 63 * 2 / 3 = 42.
        BattleState.noteCount = 3;
        BattleState.slotDisplay = new int[] { 2, 0, 1, 0, 0 }; // Facial needs one each of kinds 0, 1 and 2
        assertTrue(BattleState.scoreSlot(2, false) / 1000 >= 0);
        BattleState.slotDisplay = new int[] { 0, 4, 1, 0, 0 }; // one slot failed
        assertEquals(-1, BattleState.scoreSlot(2, false) / 1000);
        assertEquals(63 * 2 / 3, (BattleState.scoreSlot(2, false) + 100000) % 1000);
        BattleState.slotDisplay = new int[] { 0, 0, 0, 0, 0 }; // twice too many of kind 0
        assertEquals(63 / 3, (BattleState.scoreSlot(2, false) + 100000) % 1000);
        BattleState.slotDisplay = new int[] { 4, 4, 4, 0, 0 };
        assertEquals(0, (BattleState.scoreSlot(2, false) + 100000) % 1000);
    }

    /** Two rows with marked cells at both ends, five hits to pass. */
    static void grid() {
        for (int r = 0; r < 2; r++) {
            for (int c = 0; c < GameState.columns; c++) {
                // Cells at both ends get 10, above the 1 that counts as marked; the middle is left
                // unmarked.
                GameState.cellGrid[r][c] = (byte) (c < 10 || c >= 80 ? 10 : 0);
            }
            GameState.rowTargets[r] = 20;
            GameState.rowThresholds[r] = 5;
        }
        // The state treatment() reaches once fire starts the cursor.
        GameState.gameState = 1;
    }

    /** One pass of the cursor over the current row, fire held nowhere (0), over the marked cells (1) or everywhere (2). */
    static void pass(int fire) {
        int r = GameState.rowIndex;
        // Ends at the row change or the level's end; 2000 ticks bound a pass that never gets
        // there.
        for (int t = 0; t < 2000 && GameState.rowIndex == r && !GameState.levelOver; t++) {
            if (fire == 2 || fire == 1 && GameState.cellGrid[r][GameState.cursorX / 100] > 1) {
                // Cleared before every held tick, so each hit is made at normal speed.
                GameState.boost = 0; // used up while fire is held
                GameState.advanceCursor();
            }
            GameState.updateTick();
        }
    }

    /** The treatment rules, with the game paused: hits, discomfort, missed rows, score. */
    @Test
    public void d2TreatmentScoreRules() {
        openSpa();
        // The whole test runs paused; only the calls below move the game.
        Phone.pause();
        int g = 0;
        // The first free guest entry is found before spawnGuest, on the basis that the new guest
        // takes it.
        while (UnitAi.guestTable[g][1] != 0) {
            g++;
        }
        UnitAi.spawnGuest();
        UnitAi.guestTable[g][22] = 1; // a guest checked in for a Foot massage
        guest = UnitAi.guestTable[g][0];
        GameState.startLevel(guest);
        // The score at the start is the price; the checks below are worked from it.
        int base = GameState.score;
        grid();
        pass(1);
        assertEquals(20, GameState.rowHits[0]);
        assertEquals(1, GameState.perfectCount);
        // With base 1000: 1000 + 100 + 20 * 4 = 1180.
        assertEquals(base + base / 10 + 20 * (base / 250), GameState.score); // a perfect row, every hit on a relaxed guest
        int score = GameState.score;
        pass(0);
        assertTrue(GameState.levelOver); // the last row
        // A missed row takes back a tenth of the price.
        assertEquals(score - base / 10, GameState.score); // a missed row
        GameState.startLevel(guest);
        grid();
        pass(2); // fire on unmarked cells too: too much for the guest, the row's hits are lost
        assertEquals(0, GameState.rowHits[0]);
        assertEquals(base, GameState.score); // never below the price
        pass(0);
        assertTrue(GameState.levelOver);
        assertEquals(0, GameState.score); // two missed rows: the treatment failed
        Phone.resume();
    }
}
