package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.LSK;
import static unnamed.Phone.RSK;
import static unnamed.Phone.UP;

import game.HG;

import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * In-game flows on one phone: game menu, save and load, continue, free play, pause and cheats,
 * missions, levels and game over. Every test starts and ends on the main menu and builds on the records the
 * tests before it left, so the methods run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {
    /** What the active menu shows: its title, then the text of every item. */
    private static String screen() {
        Command m = HG.getActiveMenu();
        StringBuffer sb = new StringBuffer().append(m.getTitle()).append(':');
        for (int i = 0; i < m.getItemCount(); i++) {
            int[] item = m.getItem(i);
            // Items 201 to 203 show the text Text.get gives for item[3], not their item text.
            String[] lines = item[0] >= 201 && item[0] <= 203 ? new String[] { Text.get(item[3]) } : m.getItemText(i);
            for (int k = 0; lines != null && k < lines.length; k++) {
                // After the title's colon, the first line gets a space, each further item " | "
                // and its further lines a space, as in "Game menu: Resume | Save".
                sb.append(k == 0 && sb.charAt(sb.length() - 1) == ':' ? " " : k == 0 ? " | " : " ").append(lines[k].trim());
            }
        }
        return sb.toString();
    }


    private static void keys(int... codes) {
        Phone.keys(codes);
    }

    /** Waits for dialog type to finish sliding in. */
    private static void dialog(final int type) {
        Phone.await("dialog " + type, () -> HG.systemState == 0 && GameScreen.dialogOpen && GameScreen.dialogType == type && GameScreen.dialogSlide == 0);
    }

    /** Waits for dialog type and answers it with key. */
    private static void answer(int type, int key) {
        dialog(type);
        Phone.key(key);
    }

    private static void playing() {
        Phone.await("the game", () -> HG.systemState == 0 && !GameScreen.dialogOpen && !GameScreen.avatarEditorOpen);
    }

    private static void mainMenu() {
        // The main menu has no title, so it is appended as "null".
        Phone.await("the main menu", () -> HG.systemState == 1 && screen().startsWith("null: Play"));
    }

    /** Presses the keys that start a new game, then gets through the avatar editor (and the mission intro and goals). */
    private static void newGame(boolean campaign, int... codes) {
        keys(codes);
        answer(17, FIRE);
        Phone.await("the avatar editor", () -> GameScreen.avatarEditorOpen);
        // The left soft key leaves the avatar editor; a campaign also opens the mission intro and
        // goals, hence the two fires.
        Phone.key(LSK);
        if (campaign) {
            dialog(1);
            keys(FIRE, FIRE);
        }
        playing();
    }

    /** Has the cheat menu's "Complete the goals" command meet the goals, then gets through the next mission's intro. */
    private static void completeMission() {
        HG.handleCommand(11, 0);
        dialog(1);
        keys(FIRE, FIRE);
        playing();
    }

    /** Ends the day now, as if the days had passed: the day, money and days in debt so far as given. */
    private static void endDay(int day, int money, int daysInDebt) {
        GameScreen.day = day;
        GameScreen.money = money;
        GameScreen.daysInDebt = daysInDebt;
        // With dayTime at dayLength, the day ends on the next tick.
        GameScreen.dayTime = GameScreen.dayLength;
    }

    private static String mission() {
        return GameScreen.currentLevel + "/" + GameScreen.currentLevelPart + " day " + GameScreen.day;
    }

    /** The hotel as a save holds it: mission, day, money, rating, rooms, the objects on the board, units and counters. */
    private static String hotel() {
        StringBuffer sb = new StringBuffer(mission()).append(" $").append(GameScreen.money + GameScreen.pendingMoney)
                .append(" rating ").append(GameScreen.totalRating).append(Arrays.toString(GameBoard.roomFlags));
        for (int x = 0; x < GameBoard.width; x++) {
            for (int y = 0; y < GameBoard.height; y++) {
                sb.append(GameBoard.objectTypes[GameBoard.getObjectAt(x, y, false)]).append(GameBoard.isUnlocked(x, y) ? ' ' : 'x');
            }
        }
        return sb.append(Arrays.deepToString(new Object[] { GameScreen.ratings, GameScreen.roomIncome, GameScreen.ratingHistory,
                GameScreen.priceSettings, GameScreen.roomStaffState, EntityTable.ownerCount, EntityTable.kindCount, EntityTable.activeKindCount,
                GameState.treatmentResearchLeft, GameState.upgradeResearchLeft, UnitManager.unitTable, UnitAi.guestTable, UnitAi.staffTable, EntityTable.slots,
                new int[] { GameScreen.dayTime, GameScreen.daysInDebt, GameScreen.deadlineDay, GameScreen.daysPlayed, UnitManager.unitCount,
                        UnitAi.guestCount, UnitAi.staffCount, EntityTable.slotCursor, SortedIdList.count } })).toString();
    }

    /** Presses the keys that load a game and compares the hotel as it comes back (before the fade-in lets time run) with saved. */
    private static void load(String saved, int... codes) {
        // Cleared first, so the wait below sees this load and not an earlier one. The hotel is
        // compared during the fade (state 3), before time moves it on.
        GameScreen.gameLoaded = false;
        keys(codes);
        Phone.await("the fade after loading", () -> HG.systemState == 3 && GameScreen.gameLoaded);
        if (saved != null) {
            assertEquals(saved, hotel());
        }
        playing();
    }

    /** Buys the first item of the build menu and places it on the first free spot the cursor finds. */
    private static void buildCoffeeTable() {
        keys(LSK, LSK);
        for (int i = 0; i < 40 && !GameScreen.placementValid; i++) {
            // Four taps left, then four down, in turn, for up to 40 taps, to find a free spot.
            Phone.key(i % 8 < 4 ? Phone.LEFT : DOWN);
        }
        Phone.key(FIRE);
        playing();
    }

    private static int record(int rec, int index) throws Exception {
        DataInputStream in = Rand.openInput(rec);
        // The record holds big-endian ints: int index starts at byte 4 * index.
        in.skipBytes(4 * index);
        return in.readInt();
    }

    @Test
    public void emptySlotsAreNotOfferedAndContinueFallsBackToTheAutosave() {
        // Sorts first by name ('e' before 'f'), so it sees a phone with no saves yet.
        Phone.start(true);
        Phone.key(FIRE);
        assertEquals("Play: Campaign", screen()); // no free play before a level is completed
        Phone.key(FIRE);
        assertEquals("New game: Start", screen()); // nothing to continue
        for (int s = 0; s < 3; s++) {
            assertFalse(SaveManager.readSavegame(s));
        }
        assertFalse(GameScreen.gameLoaded);
        newGame(true, FIRE);
        Phone.key(RSK);
        assertEquals("Game menu: Resume | Save | Options | Help | Save and quit", screen()); // nothing to load
        Phone.key(FIRE);
        completeMission(); // autosaved as the first mission ends
        endDay(2, -1, 1); // two days in debt
        answer(15, RSK); // No: the main menu, nothing saved
        mainMenu();
        keys(FIRE, FIRE);
        assertEquals("Campaign: Continue | New game", screen());
        // The autosave's contents are not known here, so only the mission is checked.
        load(null, FIRE);
        assertEquals("0/0 day 1", mission());
        keys(RSK, UP, FIRE); // Save and quit
        mainMenu();
    }

    @Test
    public void flow4InGameMenuSavesAndLoadsTheHotel() {
        Phone.start(true);
        newGame(true, FIRE, FIRE, DOWN, FIRE, FIRE); // Campaign > New game > Start
        buildCoffeeTable();
        Phone.key(RSK);
        assertEquals("Game menu: Resume | Load game | Save | Options | Help | Save and quit", screen());
        String saved = hotel();
        keys(DOWN, DOWN, FIRE); // Save
        playing();
        buildCoffeeTable();
        keys(RSK, DOWN, DOWN, DOWN, FIRE);
        assertTrue(screen(), screen().startsWith("Options:"));
        keys(RSK, DOWN, FIRE);
        assertTrue(screen(), screen().startsWith("Help:"));
        load(saved, RSK, UP, UP, UP, FIRE); // Load game: one coffee table, not two
        keys(RSK, UP, FIRE); // Save and quit
        mainMenu();
    }

    @Test
    public void flow5ContinueAndFreePlay() throws Exception {
        Phone.start(true);
        keys(FIRE, FIRE);
        assertEquals("Campaign: Continue | New game", screen());
        // hotel() is read before the keys, so the hotel the last test left in memory must equal
        // what Continue loads.
        load(hotel(), FIRE); // as the last test saved and quit
        keys(RSK, UP, FIRE);
        mainMenu();

        SaveManager.unlockedLevels = 2; // as if level 2 of the campaign had been completed
        keys(FIRE, DOWN, FIRE);
        assertEquals("Select level: Level 1 | Level 2 | Level 3 | Level 4 | Level 5 | Level 6", screen());
        for (int i = 0; i < 6; i++) {
            // Bit 0 of item[2] is clear only for a level that can be chosen.
            assertEquals(i == 1, (HG.getActiveMenu().getItem(i)[2] & 1) == 0); // only level 2 can be chosen
        }
        newGame(false, FIRE);
        assertTrue(GameScreen.freePlayMode && GameScreen.currentLevel == 2);
        int rating = GameScreen.totalRating;
        endDay(100, 1000, 0); // day 100: free play has no deadline
        dialog(11);
        // Record 1 keeps level 2's rating at int 2; the lower rating below must not replace it.
        assertEquals(rating, record(1, 2)); // the highscores keep the best rating of level 2
        Phone.key(FIRE);
        playing();
        GameScreen.totalRating = rating - 1; // as if the rating had dropped
        endDay(101, 1000, 0);
        dialog(11);
        assertEquals(rating, record(1, 2));
        Phone.key(FIRE);
        playing();
        // Waits for a guest, so the save also holds a unit.
        Phone.await("a guest", () -> UnitAi.guestCount > 0);
        Phone.key(RSK);
        String saved = hotel();
        keys(UP, FIRE); // Save and quit: free play's slot
        mainMenu();
        keys(FIRE, DOWN, FIRE);
        assertEquals("Free play: Continue | Select level", screen());
        load(saved, FIRE);
        keys(RSK, UP, FIRE);
        mainMenu();
    }

    @Test
    public void flow6PauseShowsTheGoalsAndTheCheatCodeOpensItsMenu() throws Exception {
        Phone.start(true);
        newGame(true, FIRE, FIRE, DOWN, FIRE, FIRE); // Campaign > New game > Start
        ((MainCanvas) Phone.current()).hideNotify(); // another application takes the screen
        Phone.await("the pause", () -> HG.systemState == 2);
        String shown = Phone.shownText();
        String[] parts = { "Game paused", "To resume, press 0", "Goals:", "Reception desk: 0/1" };
        for (int i = 0; i < parts.length; i++) {
            assertTrue(shown, shown.indexOf(parts[i] + "\n") >= 0);
        }
        final int time = GameScreen.dayTime;
        Phone.sleep(300);
        assertEquals(time, GameScreen.dayTime); // the day stands still
        Phone.key('0');
        Phone.await("the day to go on", () -> GameScreen.dayTime > time);

        // The cheat code typed during play; the first '0' pauses the game, as it resumed it above.
        keys('0', '4', '4', '8', '2', '8', '8', '6', '6');
        assertEquals("Cheats: +5000 money | Unlock all levels | Complete the goals | Back", screen());
        int money = GameScreen.money + GameScreen.pendingMoney;
        Phone.key(FIRE);
        assertEquals(money + 5000, GameScreen.money + GameScreen.pendingMoney);
        keys(DOWN, FIRE); // Unlock all levels
        assertEquals(63, record(2, 1));
        keys(DOWN, FIRE, RSK); // Complete the goals, back to the game
        dialog(1); // the next mission
        assertEquals("0/1 day 1", mission());
        keys(FIRE, FIRE);
        playing();
        keys(RSK, UP, FIRE); // Save and quit
        mainMenu();
    }

    @Test
    public void flow7GoalsLeadToTheNextLevelsAndGameOverRetriesOrQuits() throws Exception {
        Phone.start(true);
        keys(FIRE, FIRE, FIRE); // Campaign > Continue: the tutorial's last mission
        playing();
        HG.handleCommand(11, 0);
        answer(3, FIRE); // level end
        answer(31, FIRE); // summary
        dialog(1);
        assertEquals("1/0 day 1", mission());
        keys(FIRE, FIRE);
        playing();
        // The day before the deadline ends, so the deadline passes.
        endDay(GameScreen.deadlineDay - 1, 1000, 0); // the deadline passes
        answer(15, FIRE); // Yes: the first mission starts again
        dialog(1);
        assertEquals("1/0 day 1", mission());
        keys(FIRE, FIRE);
        completeMission(); // autosaved as the first mission ends
        endDay(3, -1, 1); // a second day in debt
        dialog(15);
        load(null, FIRE); // Yes: back to the autosave
        assertEquals("1/0 day 1", mission());
        endDay(3, -1, 1);
        answer(15, RSK); // No: the main menu
        mainMenu();

        // 45 days earlier against 40 now, so the summary must keep the fewer.
        GameScreen.fewestDays = 45; // as if an earlier campaign had taken 45 days
        HG.handleCommand(2, 106); // level 6 of the campaign, as the summary of level 5 starts it
        dialog(1);
        keys(FIRE, FIRE);
        GameScreen.daysPlayed = 40; // as if 40 days had been played since level 1
        completeMission();
        completeMission();
        HG.handleCommand(11, 0);
        answer(3, FIRE);
        answer(31, FIRE);
        mainMenu();
        assertEquals(40, record(1, 0));
        keys(DOWN, DOWN, DOWN, FIRE);
        assertTrue(screen(), screen().indexOf("| Fewest days: 40 |") > 0);
        // Undoes the three downs, so the main menu's cursor is back on its first item for the next
        // test.
        keys(RSK, UP, UP, UP);
    }
}
