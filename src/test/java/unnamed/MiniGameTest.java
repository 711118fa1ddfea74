package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.HG;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Flows 9 and 10 of issue 13 in the tutorial level, as a user plays them: a reception desk and a massage bed are
 * bought once, then every test serves a new guest at the desk (the check-in mini-game) and maybe at the bed
 * (the treatment mini-game). The methods run in name order on one phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGameTest {
    static int desk = -1, bed = -1, guest;

    /** The strings the game draws now, one a line. */
    static String shown() {
        final StringBuffer sb = new StringBuffer();
        HG.paint(new Graphics() {
            public void drawString(String s, int x, int y, int a) { sb.append(s).append('\n'); }
            public void drawSubstring(String s, int o, int n, int x, int y, int a) { drawString(s.substring(o, o + n), x, y, a); }
            public Font getFont() { return Font.getDefaultFont(); }
            public void setFont(Font f) { }
            public void setColor(int rgb) { }
            public int getColor() { return 0; }
            public void fillRect(int x, int y, int w, int h) { }
            public void drawRect(int x, int y, int w, int h) { }
            public void drawLine(int x, int y, int x2, int y2) { }
            public void fillTriangle(int a, int b, int c, int d, int e, int f) { }
            public void drawImage(Image i, int x, int y, int a) { }
            public void drawRegion(Image i, int a, int b, int c, int d, int e, int f, int g, int h) { }
            public void drawRGB(int[] r, int a, int b, int c, int d, int e, int f, boolean g) { }
            public void setClip(int x, int y, int w, int h) { }
            public void clipRect(int x, int y, int w, int h) { }
            public int getClipX() { return 0; }
            public int getClipY() { return 0; }
            public int getClipWidth() { return 176; }
            public int getClipHeight() { return 220; }
        });
        return sb.toString();
    }

    static void await(String what, Phone.Cond c) {
        Phone.await(what, c);
    }

    /** Holds (or releases) a key on the game canvas. */
    static void hold(int code, boolean down) {
        if (down) {
            ((MainCanvas) Phone.current()).keyPressed(code);
        } else {
            ((MainCanvas) Phone.current()).keyReleased(code);
        }
    }

    /** Confirms dialogs (tutorial hints, mission intro, day report) until none is open. */
    static void closeDialogs() {
        while (GameScreen.transitionActive) {
            Phone.key(Phone.FIRE);
        }
    }

    /** Presses a key on the open dialog once it has slid in. */
    static void answer(int code) {
        await("the dialog", new Phone.Cond() { public boolean holds() { return GameScreen.transitionActive && GameScreen.gaugeDirection == 0 && GameScreen.inputCooldown <= 0; } });
        Phone.key(code);
    }

    /** Moves the map cursor with short taps of the arrow keys until it is on tile (x, y). */
    static void cursorTo(int x, int y) {
        for (int i = 0; i < 200 && (GameScreen.tileX != x || GameScreen.tileY != y); i++) {
            closeDialogs();
            int across = (x - y) - (GameScreen.tileX - GameScreen.tileY), along = (x + y) - (GameScreen.tileX + GameScreen.tileY);
            int code = across > 0 ? Phone.RIGHT : across < 0 ? Phone.LEFT : along > 0 ? Phone.DOWN : Phone.UP;
            hold(code, true);
            hold(code, false);
            Phone.sleep(60);
        }
        Phone.sleep(100);
        assertEquals("" + GameScreen.transitionActive + GameScreen.menuState + GameScreen.dragging + GameScreen.choiceOpen + GameScreen.cursorX + "," + GameScreen.cursorY + " view " + GameScreen.viewX + "," + GameScreen.viewY, x * 128 + y, GameScreen.tileX * 128 + GameScreen.tileY);
    }

    /** Buys an object of the given type in the build menu (down to its tab) and places it at the first free spot `dir` of the cursor. */
    static int buy(int type, int dir) {
        Phone.key(Phone.LSK);
        for (int i = 0; i < 25 && PlaylistState.groupItems[PlaylistState.groupIndex + PlaylistState.groupOffset][0] != type; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.LSK);
        for (int i = 0; i < 30 && !GameScreen.actionResult; i++) {
            Phone.key(dir);
        }
        Phone.key(Phone.FIRE);
        int s = 99;
        while (EntityTable.slots[0][s] != type) {
            s--;
        }
        return s;
    }

    /** Starts the tutorial level once and buys a massage bed and a reception desk (the cursor stays on the desk). */
    static void openSpa() {
        if (desk >= 0) {
            return;
        }
        Phone.start(false);
        Phone.keys(new int[] { Phone.FIRE, Phone.FIRE, Phone.FIRE }); // Play > Campaign > New game > Start
        await("the tutorial level", new Phone.Cond() { public boolean holds() { return GameScreen.transitionActive && GameScreen.menuState == 17; } });
        while (GameScreen.transitionActive || GameScreen.helpOpen) { // avatar intro and editor, mission intro, goals
            Phone.key(Phone.FIRE);
        }
        bed = buy(2, Phone.RIGHT);
        desk = buy(1, Phone.LEFT);
        closeDialogs();
    }

    /** The guest waiting at object slot s, or -1. */
    static int waiting(int s) {
        for (int u = 1; u < 35; u++) {
            if (UnitManager.unitTable[u][0] >= 100 && UnitManager.unitTable[u][0] < 200 && UnitManager.unitTable[u][14] == 20 && UnitManager.unitTable[u][25] == s) {
                return u;
            }
        }
        return -1;
    }

    /** The player walks to object slot s (fire on it, "use") and waits there for the guest: the mini-game opens. */
    static void serve(final int s) {
        closeDialogs();
        cursorTo(EntityTable.slots[1][s], EntityTable.slots[2][s]);
        log("cursor there");
        Phone.key(Phone.FIRE); // the action panel, "use" first
        assertEquals(3, PlaylistState.trackOrder[PlaylistState.trackIndex]);
        Phone.key(Phone.FIRE);
        for (int i = 0; i < 600 && !GameScreen.tutorialActive && !GameScreen.bonusActive; i++) {
            if (GameScreen.transitionActive && GameScreen.gaugeDirection == 0) { // a tutorial hint
                Phone.key(Phone.FIRE);
            }
            Phone.sleep(50);
        }
        log("game");
        guest = s == desk ? BattleState.targetX : GameState.currentRow;
        assertEquals(s, UnitManager.unitTable[guest][25]);
    }

    /** A new guest comes in and waits at the desk: the check-in mini-game shows its intro. */
    static long T0 = System.currentTimeMillis();
    static void log(String s) { System.out.println((System.currentTimeMillis() - T0) + " " + s); }

    static void checkIn() {
        openSpa();
        log("checkin");
        boolean coming = false;
        for (int u = 1; u < 35; u++) {
            coming |= UnitManager.unitTable[u][0] >= 100 && UnitManager.unitTable[u][0] < 200 && UnitManager.unitTable[u][25] == desk && UnitManager.unitTable[u][14] >= 10;
        }
        if (!coming) { // a new guest comes in (as the game does when its spawn timer runs out), with the game paused
            Phone.key(48);
            UnitAi.spawnBuilding();
            Phone.key(48);
        }
        serve(desk);
        assertTrue(shown(), shown().replace('\n', ' ').startsWith("Check-in! Catch what the guest"));
        log("chain intro");
        Phone.key(Phone.FIRE);
        assertEquals(1, BattleState.phase);
    }

    /** Fire while the item that has just come under the marker matches (or does not match) the current wish. */
    static void grab(final boolean match) {
        await("an item under the marker", new Phone.Cond() {
            public boolean holds() {
                int n = BattleState.notes[BattleState.headPos];
                return BattleState.phaseState == 0 && !BattleState.pickPending && !GameScreen.transitionActive && BattleState.fraction < 300
                        && n >= 0 && (n == BattleState.sequence[BattleState.stepTotal]) == match;
            }
        });
        Phone.key(Phone.FIRE);
        await("the grab", new Phone.Cond() { public boolean holds() { return !GameScreen.tutorialActive || !BattleState.pickPending && BattleState.phaseState == 0; } });
    }

    /** Fire on the first treatment of the list (once the list takes keys). */
    static void choose() {
        await("the list", new Phone.Cond() { public boolean holds() { return GameScreen.inputCooldown == 0; } });
        Phone.key(Phone.FIRE);
    }

    /** Wins the check-in and picks the first treatment: the guest walks to the bed. */
    static void checkInWon() {
        checkIn();
        while (GameScreen.tutorialActive) {
            grab(true);
        }
        log("chain won");
        assertTrue(GameScreen.choiceOpen);
        assertEquals("Choose a treatment\nFoot massage\n", shown()); // the treatments known
        choose();
        assertEquals(false, GameScreen.choiceOpen);
        assertEquals(10, UnitManager.unitTable[guest][14]); // on the way
        assertEquals(bed, UnitManager.unitTable[guest][25]);
    }

    /** Starts the treatment of the guest at the bed: its intro, then fire starts the cursor. */
    static void treatment() {
        serve(bed);
        assertTrue(shown(), shown().replace('\n', ' ').startsWith("Treatment! The cursor runs"));
        log("treat intro");
        Phone.key(Phone.FIRE);
        assertEquals(1, GameState.gameState);
    }

    static int money() {
        return GameScreen.maxMoves + GameScreen.pendingBonus;
    }

    @Test
    public void a1CheckInWonSendsTheGuestToTheBed() {
        checkInWon();
    }

    @Test
    public void a2TreatmentWonPaysTheStay() {
        int before = money();
        treatment();
        while (GameScreen.bonusActive) { // fire held while the cursor runs over the marked zones
            hold(Phone.FIRE, !GameScreen.transitionActive && (StatusPanel.cursorVisible || GameState.cellGrid[GameState.rowIndex][GameState.cursorX / 100] > 1));
            Phone.sleep(10);
        }
        hold(Phone.FIRE, false);
        assertTrue(GameState.perfectCount + GameState.lateCount == GameState.totalCells);
        assertEquals(before + GameState.score / 100, money());
        assertEquals(11, UnitManager.unitTable[guest][14]); // done, about to leave
    }

    @Test
    public void b1CheckInFailedSendsTheGuestAway() throws Exception {
        checkIn();
        while (GameScreen.tutorialActive) {
            grab(false);
        }
        assertEquals(4, BattleState.slotDisplay[0]);
        Field f = Rand.class.getDeclaredField("random");
        f.setAccessible(true);
        ((Random) f.get(null)).setSeed(1); // 1 of 64 failed check-ins still succeeds: not this one
        choose();
        assertEquals(0, UnitManager.unitTable[guest][14]);
    }

    @Test
    public void b2TreatmentFailedWhenNothingIsPressed() {
        checkInWon();
        int before = money();
        treatment();
        hold(Phone.RIGHT, true); // fast forward
        await("a missed row", new Phone.Cond() { public boolean holds() { return shown().startsWith("Missed!"); } });
        await("the end", new Phone.Cond() { public boolean holds() { return !GameScreen.bonusActive; } });
        hold(Phone.RIGHT, false);
        assertEquals(before, money());
        assertEquals(11, UnitManager.unitTable[guest][14]); // leaves unhappy
    }

    @Test
    public void c1CheckInAbortedWithTheRightSoftKey() {
        checkIn();
        Phone.key(Phone.RSK);
        assertEquals("Abort the check-in? The guest will be disappointed. ", shown().replace('\n', ' '));
        answer(Phone.FIRE);
        assertEquals(false, GameScreen.tutorialActive);
        assertEquals(0, UnitManager.unitTable[guest][14]);
    }

    @Test
    public void c2TreatmentAbortedWithTheRightSoftKey() {
        checkInWon();
        treatment();
        Phone.key(Phone.RSK);
        System.out.println(shown());
        answer(Phone.FIRE);
        assertEquals(false, GameScreen.bonusActive);
        assertEquals(11, UnitManager.unitTable[guest][14]);
    }
}
