/*
 * Runs the in-game screen where guests and staff are simulated, rooms and objects are bought and
 * placed, and money and ratings are tracked over days. All state lives in static fields that
 * updateGame, handleKeyPress and paintGame share with other classes such as GameBoard, UnitAi,
 * PlaylistState, ListLayout and BattleState. enterState(0) must run before startLevel(0), because
 * startLevel writes the rating arrays and reads the avatar counts that enterState allocates;
 * startLevel in turn allocates the unit tables and seven-day rings that updateGame fills each day.
 * Modal flags such as dialogOpen, buildMenuOpen, infoMode and choiceOpen decide which branch owns
 * a key and what is drawn, and the simulation only advances while none is set. Keys mostly change
 * flags and selections, updateGame turns them into camera, time and arrival changes, and paintGame
 * draws the result while also setting some layout values that input reads back.
 */
package unnamed;

import game.HG;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so other classes read and write this state directly through the class
 * name; nothing here depends on an instance.
 */
public final class GameScreen {

    /**
     * Camera position in map pixels, passed to MapRenderer.drawMapTiles on every paint. updateGame
     * eases it a quarter of the remaining distance toward viewTargetX/viewTargetY per frame and
     * clamps it to viewMinX..viewMaxX unless that axis is scroll-locked.
     */
    public static int            viewX;
    public static int            viewY;
    /**
     * Scroll bounds for the camera. When scrollLocked or scrollLockedY is set, the camera on that
     * axis is pinned to the midpoint of its bounds after easing, so bounds 0..200 keep viewX at
     * 100.
     */
    public static int            viewMinX;
    public static int            viewMaxX;
    public static int            viewMinY;
    public static int            viewMaxY;
    /**
     * Tile rectangle used for wall drawing, recomputed by updateGame every frame: the whole board
     * when outlineAllWalls is set, otherwise a window around the cursor tile. All four become -1
     * when the cursor is outside every room, and startLevel sets -1 before the first update.
     */
    public static int            drawMinX;
    public static int            drawMinY;
    public static int            drawMaxX;
    public static int            drawMaxY;
    /**
     * Screen point the cursor is drawn back toward while the camera can still scroll. startLevel
     * sets it to the screen centre minus half a tile, so a 240-pixel screen with 32-pixel tiles
     * gives 104.
     */
    public static int            viewOffsetX;
    public static int            viewOffsetY;
    /**
     * Cursor acceleration. Each cursor-moving key press adds one to moveStep until moveStepLimit,
     * and resetInputState puts it back to moveStepBase. Straight moves use moveStep << 1, so with
     * the defaults repeated presses move 2, 4, 6, 8, 8 pixels.
     */
    private static int           moveStep = 1;
    private static int           moveStepBase = 1;
    private static int           moveStepLimit = 4;
    /**
     * Cursor in screen pixels, not map pixels; updateGame converts it to a tile through
     * GameBoard.screenToTile after clamping it to the screen.
     */
    public static int            cursorX = GraphicsTable.screenWidth / 2;
    public static int            savedCursorX;
    /**
     * Tile column and row under the cursor, -1 until the first update. The action key only acts on
     * the map when both lie inside GameBoard.width by GameBoard.height.
     */
    public static int            cursorTileX = -1;
    public static int            cursorTileY = -1;
    public static int            cursorY = GraphicsTable.screenHeight / 2;
    public static int            savedCursorY;
    /**
     * Row of UnitManager.unitTable that the staff list or the action key refers to. Row 0 is the
     * unit the camera centres on at a fresh level start, on key 21 and in the staff list when no
     * staff is under the slot cursor.
     */
    public static int            selectedUnit = -1;
    /**
     * Camera destination in map pixels. Writers fill it from a packed GameBoard.tileToScreen
     * result, and updateGame moves viewX/viewY toward it, also shifting it whenever the cursor
     * absorbs part of the scroll so the two stay consistent.
     */
    public static int            viewTargetX;
    public static int            viewTargetY;
    public static int            savedViewTargetX;
    public static int            savedViewTargetY;
    /**
     * Packed tile index from GameBoard.screenToTile: the column is the value modulo 128 and the
     * row the value divided by 128.
     */
    private static int           currentTile;
    /**
     * Room index under the cursor from GameBoard.getRoomAt; a negative value makes updateGame
     * clear the wall draw rectangle.
     */
    public static int            cursorRoom;
    /**
     * Slot column in EntityTable.slots and the object type stored in slots[0] for it, chosen by
     * the action key before the info panel opens; both are -1 when the clicked object has no
     * matching slot.
     */
    public static int            movedSlot;
    public static int            movedType;
    /**
     * Current order of the player's unit: the action key sets 2 after a walk order, and when it is
     * 11 the same key clears EntityTable.slots[4][playerSlot] before walking.
     */
    public static int            playerTask;
    public static int            playerSlot;
    public static int            playerObjectType;
    public static int            playerObjectKind;
    /**
     * Item picked from a choice or staff list, stored before UnitManager.issueMoveOrder(0) is
     * called; a fresh level start resets it to -1.
     */
    public static int            playerChoice;
    public static int            treatmentResearchStep = 100;
    public static int            upgradeResearchStep = 100;
    /**
     * Axis locks. A locked axis skips the overshoot clamp while easing and is then pinned to the
     * midpoint of its bounds at the end of the camera step.
     */
    public static boolean        scrollLocked;
    public static boolean        scrollLockedY;
    /**
     * Frame count for the game state, wrapped to 0 once it passes 999999 so it stays a small
     * positive int.
     */
    public static int            frameCounter = 0;
    /**
     * Counts down once per simulated frame from 2000000. The decay of ratings[3] fires whenever it
     * is a multiple of 2 * specialDuration, so only the frame spacing matters, not the start
     * value.
     */
    public static int            actionTimer = 2000000;
    public static int            guestPatience;
    public static boolean        missionMode = false;
    public static boolean        freePlayMode = false;
    /**
     * Set when level 0 is loaded from a save; it lets level 0 advance to level 1 at its end and be
     * saved when a part's goals are met.
     */
    public static boolean        isFirstLevel = false;
    /**
     * Part of the current mission level, used as the second index into GameData.guestArrivals and
     * GameData.staffArrivals. It advances each time updateGame finds the part's goals reached.
     */
    public static int            currentLevelPart = 0;
    public static int            currentLevel = 0;
    /**
     * Player funds. A fresh start overwrites the 500 with GameData.levelParams[level][3]; queued
     * income in pendingMoney reaches it a little per frame.
     */
    public static int            money = 500;
    /**
     * Consecutive day ends at which money was negative before that day's rent and wages were
     * charged. At 2 or more the day-end check shows dialog 15, the same dialog a reached deadline
     * shows.
     */
    public static int            daysInDebt = 0;
    public static int            avatarLook = 0;
    /**
     * Money waiting to be added to money. updateGame moves a third of it plus one unit of its sign
     * per frame and never overshoots: 10 arrives as 4, 3, 2, 1 and -10 as -4, -3, -2, -1.
     */
    public static int            pendingMoney = 0;
    /**
     * While positive, updateGame counts it down instead of moving pendingMoney, which delays the
     * transfer by that many frames.
     */
    public static int            moneyPopupTimer = 0;
    /**
     * Day number of the current level. day % 7 picks the slot in the seven-entry income and
     * expense rings, and the day-end check compares day with deadlineDay.
     */
    public static int            day = 0;
    /**
     * Days played across levels: only a fresh start on level 1 resets it, and finishing the last
     * level stores it in fewestDays when it is lower.
     */
    public static int            daysPlayed = 0;
    public static int            fps = 30;
    /**
     * Ticks per in-game day: dayTime counts simulated frames and a day ends once it reaches this
     * value.
     */
    public static int            dayLength = 2400;
    public static int            dayTime = 0;
    /**
     * Frames until the next guest. It only counts down while the guest count is below the
     * rating-based cap and the rating has reached the arrival threshold; at 0 a guest spawns and
     * the timer is refilled from the arrival table.
     */
    public static int            spawnTimer = 0;
    /**
     * Staff may only be spawned on frames where this is 0; updateGame lowers it by one per
     * simulated frame.
     */
    public static int            spawnCooldown = 0;
    /**
     * Rooms owned; a fresh level start seeds it from GameBoard.countOpenRooms after the board is
     * built.
     */
    public static int            roomsBought = 0;
    public static int            juiceBarVisits = 0;
    public static int            juiceBarVisitsInLevel = 0;
    public static int            juiceBarVisitsToday = 0;
    public static int            failedTasks = 0;
    public static int            unhappyGuests = 0;
    public static int            plungePoolVisits = 0;
    public static int            plungePoolVisitsInLevel = 0;
    public static int            doneTasks = 0;
    public static int            staffDispatchCount = 0;
    public static int            treatmentsResearched = 0;
    public static int            upgradesResearched = 0;
    public static int            guestsServed = 0;
    public static int            happyGuests = 0;
    public static int            plungePoolVisitsToday = 0;
    public static int            guestsServedInLevel = 0;
    public static int            staffHarvestCount = 0;
    public static int            guestsServedToday = 0;
    /**
     * Part index free play draws on: its guestArrivals row supplies the upper rating bounds and
     * spawn intervals, and staffArrivals rows 0 through it are scanned for staff arrivals.
     */
    public static int            lastLevelIndex = 0;
    public static int            researchedTreatment;
    public static int            researchedUpgrade;
    public static int            startDay = 0;
    /**
     * Day on which the level fails at day end; free play sets it to 99999, which leaves debt as
     * the only failing condition.
     */
    public static int            deadlineDay = 0;
    public static int            moneyGoal = 0;
    public static int            ratingGoal = 0;
    public static int            guestsServedGoal = 0;
    public static int            guestsServedInLevelGoal = 0;
    public static int            roomsBoughtGoal = 0;
    public static int            juiceBarVisitsGoal = 0;
    public static int            plungePoolVisitsGoal = 0;
    public static int            requirementSet = 0;
    public static int            staffGoal = 0;
    public static int            treatmentsResearchedGoal = 0;
    public static int            upgradesResearchedGoal = 0;
    /**
     * Amount shown by the next dialog: 100 times a room's column 5 before dialog 4, or a staff
     * row's column 8 (the value summed as wages) before dialog 7.
     */
    public static int            dialogPrice = 0;
    /**
     * Room under the cursor when the action key was pressed, kept for the purchase dialog that
     * follows.
     */
    public static int            pendingRoom = 0;
    /**
     * Combined rating that drives guest and staff arrivals; it is copied into ratingHistory at
     * each day end.
     */
    public static int            totalRating = 0;
    /**
     * Four rating components. maxRatings is refilled from GameData.levelParams columns 8, 10, 9
     * and 11 for entries 0 to 3, in that crossed order, and ratings[3] decays over time in
     * updateGame.
     */
    public static int[]          ratings;
    public static int[]          maxRatings;
    public static int            easyPhaseEnd = 0;
    public static int            hardPhaseStart = 500;
    public static int            variationMax = 6;
    public static int            variationChance = 50;
    /**
     * Seven-entry rings with one slot per day, selected by day % 7. At each day end today's slot
     * receives rent and wages, and the next day's slot of every money ring is zeroed before the
     * day advances.
     */
    public static int[]          roomIncome;
    public static int[]          serviceIncome;
    public static int[]          saleIncome;
    public static int[]          rentExpense;
    public static int[]          wageExpense;
    public static int[]          purchaseExpense;
    public static int[]          specialExpense;
    /**
     * Total rating stored at each day end in the day % 7 slot; unlike the money rings it is
     * overwritten, never cleared ahead.
     */
    public static int[]          ratingHistory;
    /**
     * Number of levels: it sizes bestRatings, marks the level whose completion records fewestDays,
     * and command 10 sets the low lastLevel bits of the unlock mask, 63 for 6.
     */
    public static int            lastLevel = 6;
    /**
     * Avatar part indexes; each entry cycles modulo the matching avatarChoiceCounts entry, which
     * enterState sets to 2, 13, 4, 5 and 3.
     */
    public static int[]          avatarChoices;
    public static int[]          avatarChoiceCounts;
    /**
     * Avatar part that the up and down keys change; a fresh start begins at the first part with at
     * least two choices.
     */
    public static int            avatarOption;
    /**
     * Per-service offset added to GameData.servicePrices[i][0]; the slider keys keep it between
     * minus and plus servicePrices[i][1].
     */
    public static int[]          priceSettings;
    public static int            optionCount;
    public static int            optionIndex;
    /**
     * Period for rating decay: ratings[3] loses a point every 2 * specialDuration frames, so 30
     * means once every 60 frames.
     */
    public static int            specialDuration;
    /**
     * Modal flags. updateGame runs the simulation only while none of the panel flags is set, and
     * handleKeyPress and paintGame test them in a fixed order per key or layer, so the first one
     * found owns the key or is drawn.
     */
    public static boolean        buildMode = false;
    public static boolean        moveMode = false;
    public static boolean        buildMenuOpen = false;
    public static boolean        infoMode = false;
    public static boolean        checkInActive = false;
    public static boolean        treatmentActive = false;
    public static boolean        choiceOpen = false;
    public static boolean        staffListOpen = false;
    public static boolean        staffDialog = false;
    public static boolean        avatarEditorOpen = false;
    /**
     * One-frame request for whole-board walls: key 20 sets it, updateGame widens the draw
     * rectangle, and paintGame clears it, so it lasts only while the key keeps arriving.
     */
    private static boolean       outlineAllWalls = false;
    public static boolean        levelEnded = false;
    public static boolean        avatarPending = false;
    public static boolean        dialogOpen = false;
    /**
     * Type of the current or last dialog; the back key and the end of the closing slide branch on
     * it. -1 before any dialog.
     */
    public static int            dialogType = -1;
    public static int            dialogMaxHeight = 0;
    /**
     * Cleared every simulated frame just before the units update; the action key reads them
     * afterwards to choose between the info panel for a unit's slot and the staff dialog.
     */
    public static boolean        highlight = false;
    public static boolean        hasTarget = false;
    /**
     * Which list the choice panel shows. 0 is the check-in result; 1 and 3 send the player's unit
     * with the pick, 2 and 4 give the pick as a task to the selected staff member; 1 and 2 accept
     * only unresearched treatments, 3 and 4 only unresearched upgrades.
     */
    public static int            choiceKind = 0;
    /**
     * Meaning of confirming in the staff list: 0 gives the staff member at the slot cursor a task,
     * 1 sends the player's unit with that slot's id.
     */
    public static int            choiceMode = 0;
    /**
     * Result of the trial placement made each frame in build or move mode at the cursor tile;
     * false whenever the cursor is off the board.
     */
    public static boolean        placementValid = false;
    public static boolean        wallMounted = false;
    public static int            selectedType;
    /**
     * Placement rotation, stepped by key 7 modulo rotationCount, so with 2 it alternates between 0
     * and 1.
     */
    public static int            rotation;
    public static int            rotationCount = 2;
    /**
     * Slide-in widths of the money and rating popups, moved 8 pixels per frame between 0 and the
     * width of their sprite.
     */
    public static int            moneyPopupX;
    public static int            ratingPopupX;
    /**
     * Where and in which rotation an object lay when moving began; the back key uses these to put
     * it back.
     */
    public static int            moveOriginX;
    public static int            moveOriginY;
    public static int            moveOriginRotation;
    /**
     * Fewest days to finish the last level, -1 when none is recorded; replaced when daysPlayed is
     * lower.
     */
    public static int            fewestDays;
    public static int[]          bestRatings;
    public static boolean        forceGoals = false;
    public static int            shownFlags;
    /**
     * Raised whenever the choice list selection or its scroll changes.
     */
    public static boolean        scrollPending = false;
    /**
     * Text panels built when the build menu opens. panelLabel is also scrolled by several panels,
     * and updateGame keeps its height equal to the info panel's expand height.
     */
    public static TextPanel      titleLabel;
    public static int            titleBaseY;
    public static TextPanel      panelLabel;
    public static int            panelHeight;
    public static TextPanel      dialogLabel;
    public static int            dialogY;
    public static int            dialogScroll;
    /**
     * Slider geometry set at level start: the base x is 64 pixels in from the right edge and the
     * dialog text panel is 8 pixels narrower than that.
     */
    public static int            sliderMin;
    public static int            sliderMax;
    public static int            sliderBaseX;
    public static TextPanel      infoLabel;
    /**
     * Dialog slide progress from 0 to 100. dialogSlide -1 means opening and the timer falls to 0,
     * 0 means fully open, and 1 means closing, where the timer rises to 100 and the dialog then
     * closes.
     */
    public static int            dialogTimer;
    public static int            dialogSlide;
    /**
     * Frames before a gated key may act again; updateGame lowers it once per frame in the game
     * state. Keys set 6 for list steps, 8 for confirmations and 2 where fast repeats are wanted.
     */
    public static int            inputCooldown = 0;
    /**
     * One byte per entry, indexed by staffTable column 13; startLevel fills it with 1 and the back
     * key on dialog 6 sets the entry to 2.
     */
    public static byte[]         roomStaffState;
    public static int            selectedStaff;
    /**
     * Whether drawHelpScreen draws infoLabel; cleared at a free-play level start and when
     * returning to the menu after a level.
     */
    public static boolean        infoShown = false;
    private static boolean       drawn = false;
    public static int            randomVariant = 0;
    public static boolean        staffSelect = false;
    public static boolean        missionFailed = false;
    public static boolean        gameLoaded = false;
    public static int            selectedPrice;
    public static int            specialCost;
    public static int            specialRating;

    /**
     * Advances one frame. In the game state the cursor first drags the camera and the camera eases
     * toward its target, then the cursor tile and placement preview are resolved and the dialog
     * slide advances; only when nothing is open do the day clock, minigames, units, arrivals and
     * goal checks run, followed by the money transfer.
     */
    public static void updateGame()
    {
        int i, j, k;

        switch (HG.getState())
        {
        // Game state; state 1 instead runs MoreGamesBridge.update.
        case 0:
            if (inputCooldown > 0)
                inputCooldown--;
            if (PlaylistState.blinkTimer > 0)
                PlaylistState.blinkTimer--;
            if (++frameCounter > 999999)
                frameCounter = 0;
            // While the cursor is right of its anchor and the camera can still scroll right, a
            // quarter of the gap, at least 1, moves from the cursor to the camera: cursor 140 with
            // anchor 100 moves 10, so the map under the cursor stays put. viewTargetX moves too so
            // the easing below does not pull the camera back.
            if ((cursorX > viewOffsetX) && (viewX < viewMaxX))
            {
                if ((j = (cursorX - viewOffsetX) / 4) == 0)
                    j = 1;
                cursorX -= j;
                viewX += j;
                viewTargetX += j;
            }
            // Same transfer on the vertical axis for a cursor below its anchor while viewMaxY
            // allows.
            if ((cursorY > viewOffsetY) && (viewY < viewMaxY))
            {
                if ((j = (cursorY - viewOffsetY) / 4) == 0)
                    j = 1;
                cursorY -= j;
                viewY += j;
                viewTargetY += j;
            }
            // Mirror case for a cursor left of its anchor, scrolling the camera left while
            // viewMinX allows.
            if ((cursorX < viewOffsetX) && (viewX > viewMinX))
            {
                if ((j = (viewOffsetX - cursorX) / 4) == 0)
                    j = 1;
                cursorX += j;
                viewX -= j;
                viewTargetX -= j;
            }
            // Mirror case for a cursor above its anchor, scrolling the camera up while viewMinY
            // allows.
            if ((cursorY < viewOffsetY) && (viewY > viewMinY))
            {
                if ((j = (viewOffsetY - cursorY) / 4) == 0)
                    j = 1;
                cursorY += j;
                viewY -= j;
                viewTargetY -= j;
            }
            // Easing toward the target: a quarter of the gap, at least 1, so view 0 and target 20
            // moves 5. If the cursor sits on the far side of its anchor, the step goes to the
            // cursor instead and the target is shortened by it, so the cursor returns to the
            // anchor before the camera moves.
            if (viewX < viewTargetX)
            {
                if ((j = (viewTargetX - viewX) / 4) == 0)
                    j = 1;
                if (cursorX < viewOffsetX)
                {
                    cursorX += j;
                    viewTargetX -= j;
                }
                else
                    viewX += j;
                // Overshoot past the bound is handed back to the cursor and removed from the
                // target: viewMaxX 100 and viewX 104 move the cursor 4 right and the target 4 left
                // and set viewX to 100. A locked axis skips this and is pinned further down.
                if ((viewX > viewMaxX) && (!scrollLocked))
                {
                    cursorX += (viewX - viewMaxX);
                    viewTargetX -= (viewX - viewMaxX);
                    viewX = viewMaxX;
                }
            }
            // Same easing and overshoot handling on the vertical axis.
            if (viewY < viewTargetY)
            {
                if ((j = (viewTargetY - viewY) / 4) == 0)
                    j = 1;
                if (cursorY < viewOffsetY)
                {
                    cursorY += j;
                    viewTargetY -= j;
                }
                else
                    viewY += j;
                if ((viewY > viewMaxY) && (!scrollLockedY))
                {
                    cursorY += (viewY - viewMaxY);
                    viewTargetY -= (viewY - viewMaxY);
                    viewY = viewMaxY;
                }
            }
            // Leftward easing: the step is negative, and a quotient of 0 becomes -1 so small gaps
            // still close; view 10 and target 7 give -3 / 4 = 0, hence -1.
            if (viewX > viewTargetX)
            {
                if ((j = (viewTargetX - viewX) / 4) == 0)
                    j = -1;
                if (cursorX > viewOffsetX)
                {
                    cursorX += j;
                    viewTargetX -= j;
                }
                else
                    viewX += j;
                // Here viewX - viewMinX is negative, so the cursor moves left and the target right
                // by the same amount while viewX is set to the bound.
                if ((viewX < viewMinX) && (!scrollLocked))
                {
                    cursorX += (viewX - viewMinX);
                    viewTargetX -= (viewX - viewMinX);
                    viewX = viewMinX;
                }
            }
            // Same upward easing and lower-bound handling on the vertical axis.
            if (viewY > viewTargetY)
            {
                if ((j = (viewTargetY - viewY) / 4) == 0)
                    j = -1;
                if (cursorY > viewOffsetY)
                {
                    cursorY += j;
                    viewTargetY -= j;
                }
                else
                    viewY += j;
                if ((viewY < viewMinY) && (!scrollLockedY))
                {
                    cursorY += (viewY - viewMinY);
                    viewTargetY -= (viewY - viewMinY);
                    viewY = viewMinY;
                }
            }
            // Keeps the cursor on screen after all the transfers above.
            if (cursorX < 0)
                cursorX = 0;
            if (cursorY < 0)
                cursorY = 0;
            if (cursorY >= GraphicsTable.screenHeight)
                cursorY = GraphicsTable.screenHeight;
            if (cursorX >= GraphicsTable.screenWidth)
                cursorX = GraphicsTable.screenWidth;
            // Locked axes are pinned after the easing, so any movement computed above on that axis
            // is discarded.
            if (scrollLocked)
                viewX = (viewMinX + viewMaxX) / 2;
            if (scrollLockedY)
                viewY = (viewMinY + viewMaxY) / 2;
            // Info panel expansion grows or shrinks by half a font line per frame; expandDir 1
            // stops at expandMax, -1 stops at 0, and 0 means idle.
            if (infoMode)
            {
                if ((ListLayout.expandDir == 1) && ((ListLayout.expandHeight += GraphicsTable
                        .getFontHeight(1) / 2) >= ListLayout.expandMax))
                {
                    ListLayout.expandHeight = ListLayout.expandMax;
                    ListLayout.expandDir = 0;
                }
                if ((ListLayout.expandDir == -1) && ((ListLayout.expandHeight -= GraphicsTable
                        .getFontHeight(1) / 2) <= 0))
                {
                    ListLayout.expandHeight = 0;
                    ListLayout.expandDir = 0;
                }
                // The panel text is kept as tall as the expanded area so it clips while the panel
                // animates.
                if (panelLabel != null)
                {
                    panelLabel.height = ListLayout.expandHeight;
                }
            }
            // the tile index packs the column in the low 7 bits
            cursorTileX = (currentTile = GameBoard.screenToTile(cursorX, cursorY)) % 128;
            // The row is the packed index divided by 128; 389 gives column 5 and row 3.
            cursorTileY = currentTile / 128;
            cursorRoom = GameBoard.getRoomAt(cursorTileX, cursorTileY);
            // Placement preview. The board backup is restored first so the previous frame's trial
            // placement is undone before trying the new cursor tile; without it trial objects
            // would accumulate. A cursor off the board always gives placementValid false.
            if ((buildMode) || (moveMode))
            {
                GameBoard.restoreBackup();
                if ((cursorTileX >= 0) && (cursorTileX < GameBoard.width) && (cursorTileY >= 0)
                        && (cursorTileY < GameBoard.height))
                    placementValid = GameBoard.placeObject(cursorTileX, cursorTileY,
                            selectedType, false);
                else
                    placementValid = false;
            }
            // Hover selection only updates when nothing is being placed or moved and the staff
            // list does not own the cursor.
            if ((!buildMode) && (!moveMode) && (!staffListOpen))
                GameBoard.updateSelection();
            if (outlineAllWalls)
            {
                drawMinX = 0;
                drawMaxX = GameBoard.width;
                drawMinY = 0;
                drawMaxY = GameBoard.height;
            }
            else
            {
                // Window from 4 tiles before to 6 after the cursor tile, never below 1, then
                // pulled in to the room's left and top edges plus one: cursor (10, 3) in a room
                // starting at (5, 0) gives x 6..16 and y 1..9.
                drawMinX = Math.max(cursorTileX - 4, 1);
                drawMaxX = cursorTileX + 6;
                drawMinY = Math.max(cursorTileY - 4, 1);
                drawMaxY = cursorTileY + 6;
                if (cursorRoom >= 0)
                {
                    drawMinX = Math.max(GameBoard.rooms[cursorRoom][1] + 1,
                            drawMinX);
                    drawMinY = Math.max(GameBoard.rooms[cursorRoom][2] + 1,
                            drawMinY);
                }
                else
                {
                    // Outside every room no wall window is drawn.
                    drawMinX = -1;
                    drawMaxX = -1;
                    drawMinY = -1;
                    drawMaxY = -1;
                }
            }

            if (dialogOpen)
            {
                // Opening slide: the timer loses half its value each frame, at least 1, so from
                // 100 it goes 50, 25, 13, 7, 4, 2, 1, 0, and reaching exactly 0 marks the dialog
                // fully open.
                if (dialogSlide == -1)
                {
                    if ((j = dialogTimer / 2) <= 0)
                        j = 1;
                    if ((dialogTimer -= j) == 0)
                        dialogSlide = 0;
                }
                // Closing slide: the timer grows by half itself, at least 1, so from 0 it goes 1,
                // 2, 3, 4, 6, 9, 13 and onward; at 100 the dialog closes and its type decides what
                // follows.
                if (dialogSlide == 1)
                {
                    if ((j = dialogTimer / 2) <= 0)
                        j = 1;
                    if ((dialogTimer += j) >= 100)
                    {
                        dialogTimer = 100;
                        dialogOpen = false;
                        // Dialog 17 hands over to the avatar editor once it has slid away.
                        if (dialogType == 17)
                            avatarEditorOpen = true;
                        // Dialog 31 ends a level: the level's unlock bit is saved, then either the
                        // next level starts, or after the last level or a level 0 not loaded as
                        // the first level, play returns to the menu.
                        if (dialogType == 31)
                        {
                            if (currentLevel > 0)
                            {
                                // Level n sets bit n - 1, so finishing level 3 sets 4; level 0
                                // sets no bit and saves nothing.
                                SaveManager.unlockedLevels |= (1 << (currentLevel - 1));
                                SaveManager.writeProgress();
                            }
                            if ((currentLevel != lastLevel)
                                    && ((currentLevel != 0) || (isFirstLevel)))
                            {
                                currentLevel++;
                                HG.handleCommand(2, currentLevel);
                            }
                            else
                            {
                                // Finishing the last level records daysPlayed when no record
                                // exists (-1) or it beats the stored one, and writes the
                                // highscore.
                                if ((currentLevel == lastLevel)
                                        && ((fewestDays == -1) || (fewestDays > daysPlayed)))
                                {
                                    fewestDays = daysPlayed;
                                    SaveManager.writeHighscore();
                                }
                                infoShown = false;
                                HG.popMenu();
                                HG.setMenuState(0);
                            }
                        }
                    }
                }
                // For dialogs 6 and 7 the list layout follows the slide, from 0 when fully open to
                // a whole screen height when closed; timer 50 puts it half a screen down.
                if ((dialogType == 6) || (dialogType == 7))
                    ListLayout.offsetY = dialogTimer
                            * GraphicsTable.screenHeight / 100;
            }
            else if ((!infoMode) && (!buildMenuOpen) && (!choiceOpen)
                    && (!dialogOpen) && (!avatarEditorOpen) && (!moveMode)
                    && (!buildMode) && (!staffListOpen))
            {
                // The simulation step below runs only when no panel, dialog or placement mode is
                // open, so time, units and arrivals freeze behind them. The check-in minigame
                // advances first, and only once its phase 1 has started.
                if ((checkInActive) && (BattleState.phase == 1))
                {
                    if (GameState.messageTimer > 0)
                        GameState.messageTimer--;
                    // The step marker advances each time stepTimer, growing 8 per frame, passes
                    // the width of sprite 46; stepActive clears when stepIndex reaches stepTotal.
                    if ((BattleState.stepActive == 1)
                            && ((BattleState.stepTimer += 8) > GraphicsTable
                                    .getSpriteWidth(46)))
                    {
                        BattleState.stepTimer = 0;
                        BattleState.stepIndex++;
                        if (BattleState.stepTotal == BattleState.stepIndex)
                            BattleState.stepActive = 0;
                    }
                    // phaseState 1 is an evaluation window opened by the action key. After 24 / 8
                    // = 3 frames the note under the head is queued for a pick if the current step
                    // can still score, then a rest of restDuration frames starts; phaseState -1
                    // counts the window back down and returns to idle 0.
                    if (BattleState.phaseState == 1)
                    {
                        if ((BattleState.phaseTimer += 8) >= 24)
                        {
                            i = BattleState.headPos;
                            if ((BattleState.slotHits[BattleState.stepIndex] != -1)
                                    && (BattleState.slotHits[BattleState.stepIndex] < BattleState.targetHits))
                            {
                                // Adding ringSize before the modulo keeps the index within
                                // 0..ringSize-1; for a head already in that range it is the head
                                // itself.
                                BattleState.pickIndex = (i + BattleState.ringSize)
                                        % BattleState.ringSize;
                                BattleState.pickPending = true;
                                BattleState.pickStep = 1;
                            }
                            BattleState.restTimer = BattleState.restDuration;
                            BattleState.phaseState = -1;
                        }
                    }
                    else if ((BattleState.phaseState == -1)
                            && ((BattleState.phaseTimer -= 8) <= 0))
                    {
                        BattleState.phaseTimer = 0;
                        BattleState.phaseState = 0;
                    }
                    // The cursor shows only while the note under the head matches the sequence
                    // entry at stepTotal.
                    StatusPanel.cursorVisible = false;
                    if (BattleState.sequence[BattleState.stepTotal] == BattleState.notes[(BattleState.headPos + BattleState.ringSize)
                            % BattleState.ringSize])
                        StatusPanel.cursorVisible = true;
                    // A boost key adds 25 to the speed factor, capped at 400; without one the
                    // factor halves its distance to 100 each frame, so 400 falls to 250, 175, 137.
                    if (BattleState.boostPending)
                    {
                        if ((BattleState.speedBoost += 25) > 400)
                            BattleState.speedBoost = 400;
                        BattleState.boostPending = false;
                    }
                    else
                        BattleState.speedBoost = (100 + BattleState.speedBoost) / 2;
                    // Head movement is fixed point in thousandths: speed 300 at factor 100 adds
                    // 300 per frame, so on the fourth frame the head moves one cell and 200
                    // carries over. The head is reset to 0 when it reaches ringSize.
                    BattleState.fraction += BattleState.speed
                            * BattleState.speedBoost / 100;
                    BattleState.headPos += (BattleState.fraction / 1000);
                    BattleState.fraction %= 1000;
                    if (BattleState.headPos >= BattleState.ringSize)
                        BattleState.headPos = 0;
                    // A queued pick resolves when pickStep reaches 4, three frames after being
                    // queued at 1. A matching note adds a hit and shows a message whose text id
                    // steps by three per hit still missing, with Rand.next(3) choosing within the
                    // step; the last needed hit queues channel 21. A wrong note marks the step -1
                    // and queues channel 7.
                    if (BattleState.pickPending)
                    {
                        if (++BattleState.pickStep == 4)
                        {
                            BattleState.pickPending = false;
                            BattleState.pickStep = 0;
                            if (BattleState.sequence[BattleState.stepTotal] == BattleState.notes[BattleState.pickIndex])
                            {
                                BattleState.slotHits[BattleState.stepTotal]++;
                                StatusPanel.showMessage(new StringBuffer().append("")
                                        .append(Text
                                                .get(65553 + (BattleState.targetHits - BattleState.slotHits[BattleState.stepTotal])
                                                        * 3
                                                        + Rand.next(3))).toString());
                                GameState.messageTimer = 80;
                                if ((BattleState.targetHits - BattleState.slotHits[BattleState.stepTotal]) == 0)
                                    Sound.queueChannel(21);
                            }
                            else
                            {
                                BattleState.slotHits[BattleState.stepTotal] = -1;
                                StatusPanel.showMessage(new StringBuffer().append("")
                                        .append(Text.get(65565 + Rand.next(3))).toString());
                                GameState.messageTimer = 80;
                                Sound.queueChannel(7);
                            }
                            // The picked note is set to -1 once it has been judged.
                            BattleState.notes[BattleState.pickIndex] = -1;
                        }
                        // A failed or completed step ends the pick through BattleState.finishPick.
                        if ((BattleState.slotHits[BattleState.stepTotal] == -1)
                                || (BattleState.slotHits[BattleState.stepTotal] == BattleState.targetHits))
                            BattleState.finishPick();
                    }
                    // k stays 1 only when no step is still in progress, meaning none has hits of
                    // at least 0 but below targetHits. Then each step displays its sequence value
                    // if completed or 4 otherwise, and the check-in gives way to the result list,
                    // choiceKind 0.
                    k = 1;
                    for (i = 0; i < BattleState.noteCount; i++)
                    {
                        if ((BattleState.slotHits[i] >= 0)
                                && (BattleState.slotHits[i] < BattleState.targetHits))
                            k = 0;
                    }
                    if (k != 0)
                    {
                        for (i = 0; i < BattleState.noteCount; i++)
                        {
                            if (BattleState.slotHits[i] == BattleState.targetHits)
                                BattleState.slotDisplay[i] = BattleState.sequence[i];
                            else
                                BattleState.slotDisplay[i] = 4;
                        }
                        checkInActive = false;
                        choiceOpen = true;
                        choiceKind = 0;
                        inputCooldown = 8;
                        PlaylistState.openBoard(choiceKind);
                        ListLayout.initRowLayout(GraphicsTable.screenHeight
                                - TimingConfig.panelMargin - 4 - GraphicsTable
                                        .getSpriteHeight(354));
                        // The list is placed relative to the status panel, below sprites 32 and 34
                        // less the part of sprite 34 beyond 13 pixels, then raised by the list's
                        // top and bottom row margins.
                        ListLayout.offsetY = StatusPanel.panelY
                                + GraphicsTable.getSpriteHeight(32)
                                + GraphicsTable.getSpriteHeight(34)
                                - (GraphicsTable.getSpriteHeight(34) - 13);
                        ListLayout.offsetY -= (ListLayout.rowsTop + ListLayout.rowsBottom);
                    }
                    // The rest after an evaluation lasts restDuration frames; reaching exactly 0
                    // lets the action key open the next window.
                    if (--BattleState.restTimer == 0)
                        BattleState.phaseState = 1;
                }
                // The treatment minigame advances one tick per simulated frame while it is open.
                if (treatmentActive)
                    GameState.updateTick();
                actionTimer--;
                dayTime++;
                // Every 600 ticks on level 0, until board flag 8 is set, dialog 104 is shown.
                // Because of the else, a tick that shows it also skips the day-end check; at
                // dayTime 2400 the day then ends on the next simulated tick.
                if ((dayTime % 600 == 0)
                        && (currentLevel == 0)
                        && (!GameBoard.hasFlag(8)))
                    GameBoard.showDialog(104);
                else if (dayTime >= dayLength)
                {
                    // Day end: rent is levelParams column 4 and wages are the sum of column 8 over
                    // staff rows whose column 1 is 4; both are logged in today's slot and charged
                    // together through GameBoard.addMoney, so rent 50 with two such staff at 20
                    // charges 90.
                    levelEnded = true;
                    k = 0;
                    i = GameData.levelParams[currentLevel][4];
                    rentExpense[day % 7] = i;
                    ratingHistory[day % 7] = totalRating;
                    for (j = 0; j < 10; j++)
                    {
                        if (UnitAi.staffTable[j][1] == 4)
                            k += UnitAi.staffTable[j][8];
                    }
                    wageExpense[day % 7] = k;
                    // Debt is judged on the balance before today's charge, and any non-negative
                    // balance resets the count.
                    if (money < 0)
                        daysInDebt++;
                    else
                        daysInDebt = 0;
                    GameBoard.addMoney(-(i + k));
                    // The slot the next day will use is zeroed in every money ring before day
                    // advances, so day 9 writes slot 2 and clears slot 3.
                    rentExpense[(day + 1) % 7] = 0;
                    wageExpense[(day + 1) % 7] = 0;
                    purchaseExpense[(day + 1) % 7] = 0;
                    specialExpense[(day + 1) % 7] = 0;
                    serviceIncome[(day + 1) % 7] = 0;
                    roomIncome[(day + 1) % 7] = 0;
                    saleIncome[(day + 1) % 7] = 0;
                    dayTime = 0;
                    day++;
                    daysPlayed++;
                }
                // While ratings[3] is positive it loses a point through GameBoard.addRating every
                // 2 * specialDuration frames, and its popup slides in 8 pixels per frame up to
                // sprite 358's width; at 0 the popup slides back out.
                if (ratings[3] > 0)
                {
                    if (actionTimer % (2 * specialDuration) == 0)
                        GameBoard.addRating(-1, 3);
                    if ((ratingPopupX += 8) > GraphicsTable
                            .getSpriteWidth(358))
                        ratingPopupX = GraphicsTable.getSpriteWidth(358);
                }
                else if ((ratingPopupX > 0) && ((ratingPopupX -= 8) < 0))
                    ratingPopupX = 0;

                // GameBoard.active and the hover flags are cleared before the units update, so
                // only this frame's updates can set them. Row 0 always updates; rows 1 to 34 only
                // when their column 0 is positive.
                GameBoard.active = false;
                UnitManager.updateUnit(0);
                highlight = false;
                hasTarget = false;
                for (i = 1; i < 35; i++)
                {
                    if (UnitManager.unitTable[i][0] > 0)
                        UnitManager.updateUnit(i);
                }
                // counter climbs to at most 2 while something set GameBoard.active and falls back
                // to 0 otherwise; channel 13 plays only on the first active frame after a quiet
                // stretch.
                if (GameBoard.active)
                {
                    if (GameBoard.counter == 0)
                        Sound.queueChannel(13);
                    if (++GameBoard.counter > 2)
                        GameBoard.counter = 2;
                }
                else if (--GameBoard.counter < 0)
                    GameBoard.counter = 0;
                UnitAi.updateGuests();
                UnitAi.updateStaff();
                EntityTable.tick();
                // Mission arrivals use the current part's guestArrivals row: the guest cap comes
                // from GameBoard.interpolate over the rating with columns 2 to 5, and the timer
                // only runs while below the cap and the rating has reached column 6.
                if (missionMode)
                {
                    i = GameBoard
                            .interpolate(
                                    totalRating,
                                    GameData.guestArrivals[currentLevel][currentLevelPart][2],
                                    GameData.guestArrivals[currentLevel][currentLevelPart][4],
                                    GameData.guestArrivals[currentLevel][currentLevelPart][3],
                                    GameData.guestArrivals[currentLevel][currentLevelPart][5]);
                    if ((spawnTimer > 0)
                            && (UnitAi.guestCount < i)
                            && (totalRating >= GameData.guestArrivals[currentLevel][currentLevelPart][6]))
                        spawnTimer--;
                    // After a spawn the next interval is column 0 below the low rating bound,
                    // column 1 above the high bound and linear in between, then doubled: columns
                    // 300, 100, 10, 50 with rating 30 give 100 + 20 * 200 / 40 = 200, doubled to
                    // 400.
                    if (spawnTimer == 0)
                    {
                        UnitAi.spawnGuest();
                        if (totalRating < GameData.guestArrivals[currentLevel][currentLevelPart][2])
                            spawnTimer = GameData.guestArrivals[currentLevel][currentLevelPart][0];
                        else if (totalRating > GameData.guestArrivals[currentLevel][currentLevelPart][3])
                            spawnTimer = GameData.guestArrivals[currentLevel][currentLevelPart][1];
                        else
                        {
                            j = GameData.guestArrivals[currentLevel][currentLevelPart][0]
                                    - GameData.guestArrivals[currentLevel][currentLevelPart][1];
                            k = GameData.guestArrivals[currentLevel][currentLevelPart][3]
                                    - GameData.guestArrivals[currentLevel][currentLevelPart][2];
                            spawnTimer = GameData.guestArrivals[currentLevel][currentLevelPart][1]
                                    + ((GameData.guestArrivals[currentLevel][currentLevelPart][3] - totalRating) * j / k);
                        }
                        spawnTimer <<= 1;
                    }
                }
                // Free play mixes rows: lower bounds and the rating threshold come from part 0,
                // upper bounds and intervals from part lastLevelIndex, and the cap is raised to at
                // least 1 so a guest can always be due.
                if (freePlayMode)
                {
                    if ((i = GameBoard
                            .interpolate(
                                    totalRating,
                                    GameData.guestArrivals[currentLevel][0][2],
                                    GameData.guestArrivals[currentLevel][0][4],
                                    GameData.guestArrivals[currentLevel][lastLevelIndex][3],
                                    GameData.guestArrivals[currentLevel][lastLevelIndex][5])) <= 0)
                        i = 1;
                    if ((spawnTimer > 0)
                            && (UnitAi.guestCount < i)
                            && (totalRating >= GameData.guestArrivals[currentLevel][0][6]))
                        spawnTimer--;
                    // Same interval rule as for missions, using the lastLevelIndex row for all
                    // four columns.
                    if (spawnTimer == 0)
                    {
                        UnitAi.spawnGuest();
                        if (totalRating < GameData.guestArrivals[currentLevel][lastLevelIndex][2])
                            spawnTimer = GameData.guestArrivals[currentLevel][lastLevelIndex][0];
                        else if (totalRating > GameData.guestArrivals[currentLevel][lastLevelIndex][3])
                            spawnTimer = GameData.guestArrivals[currentLevel][lastLevelIndex][1];
                        else
                        {
                            j = GameData.guestArrivals[currentLevel][lastLevelIndex][0]
                                    - GameData.guestArrivals[currentLevel][lastLevelIndex][1];
                            k = GameData.guestArrivals[currentLevel][lastLevelIndex][3]
                                    - GameData.guestArrivals[currentLevel][lastLevelIndex][2];
                            spawnTimer = GameData.guestArrivals[currentLevel][lastLevelIndex][1]
                                    + ((GameData.guestArrivals[currentLevel][lastLevelIndex][3] - totalRating) * j / k);
                        }
                        spawnTimer <<= 1;
                    }
                }
                if (spawnCooldown > 0)
                    spawnCooldown--;
                i = 0;
                // Free play staff: the scan keeps the last part whose rating threshold, column 5,
                // is met and whose staff cap, column 4, is not yet reached; one staff member
                // spawns and that part's rate is applied.
                if ((freePlayMode) && (spawnCooldown == 0))
                {
                    j = 0;
                    for (k = 0; k <= lastLevelIndex; k++)
                    {
                        if ((totalRating >= GameData.staffArrivals[currentLevel][k][5])
                                && (UnitAi.staffCount < GameData.staffArrivals[currentLevel][k][4]))
                        {
                            i = 1;
                            j = k;
                        }
                    }
                    if (i != 0)
                    {
                        UnitAi.spawnStaff();
                        UnitAi.setCurrentRate(currentLevel, j);
                    }
                }
                // Missions only consider the current part's threshold and cap.
                if ((missionMode)
                        && (spawnCooldown == 0)
                        && (totalRating >= GameData.staffArrivals[currentLevel][currentLevelPart][5])
                        && (UnitAi.staffCount < GameData.staffArrivals[currentLevel][currentLevelPart][4]))
                {
                    UnitAi.spawnStaff();
                    UnitAi.setCurrentRate(currentLevel, currentLevelPart);
                }
                // Goal and day-end checks wait until no minigame, list or dialog is open. The else
                // below belongs to the inner if, so a day end is handled only on frames where
                // mission goals are not met, and levelEnded stays true until then.
                if ((!treatmentActive) && (!checkInActive) && (!choiceOpen)
                        && (!dialogOpen))
                    if ((GameBoard.goalsReached()) && (missionMode))
                    {
                        // More parts remain while currentLevelPart is below levelParams column 2
                        // minus one: progress goes to save slot 2 (level 0 only when loaded as the
                        // first level), the next part's goals and settings load and dialog 1
                        // opens. After the last part dialog 3 opens, whose back key leads to
                        // dialog 31.
                        if (currentLevelPart < GameData.levelParams[currentLevel][2] - 1)
                        {
                            if ((currentLevel > 0) || (isFirstLevel))
                                SaveManager.writeSavegame(2);
                            currentLevelPart++;
                            GameBoard.loadGoals();
                            GameBoard.loadLevelSettings();
                            GameBoard.showDialog(1);
                        }
                        else
                        {
                            currentLevelPart++;
                            GameBoard.showDialog(3);
                        }
                    }
                    else if (levelEnded)
                    {
                        // A day end fails the level once the deadline day is reached or debt was
                        // found at two day ends; otherwise dialog 11 opens and free play writes
                        // its highscore. The daily visit and service counters then restart.
                        if ((day >= deadlineDay) || (daysInDebt >= 2))
                            GameBoard.showDialog(15);
                        else
                        {
                            GameBoard.showDialog(11);
                            if (freePlayMode)
                                SaveManager.writeHighscore();
                        }
                        levelEnded = false;
                        plungePoolVisitsToday = 0;
                        guestsServedToday = 0;
                        juiceBarVisitsToday = 0;
                    }
            }
            if (staffListOpen)
            {
                // In the staff list the camera follows the unit of the staff member under the slot
                // cursor, or the player's unit without a highlight when that slot holds no staff.
                if ((i = PlaylistState.trackAt(PlaylistState.slotCursor)) >= 0)
                {
                    k = UnitAi.staffTable[i][0];
                    j = GameBoard.tileToScreen(
                            UnitManager.unitTable[k][1],
                            UnitManager.unitTable[k][2]);
                    selectedUnit = k;
                    highlight = true;
                }
                else
                {
                    j = GameBoard.tileToScreen(UnitManager.unitTable[0][1],
                            UnitManager.unitTable[0][2]);
                    selectedUnit = 0;
                    highlight = false;
                }
                // packed coordinates carry a 4096 offset per axis
                viewTargetX = j % 8192 - 4096;
                // Unpacking assumes j = (y + 4096) * 8192 + (x + 4096): a point at x 100, y -50
                // packs as 4046 * 8192 + 4196 and comes back as 100 and -50.
                viewTargetY = j / 8192 - 4096;
            }
            if (pendingMoney != 0)
            {
                // While the popup is hidden and a dialog is open, the transfer waits and the
                // frame's game branch ends here.
                if ((moneyPopupX <= 0) && (dialogOpen))
                    break;
                // One transfer step per frame once the popup timer has run out; pendingMoney's
                // step sizes guarantee it ends at exactly 0.
                if (moneyPopupTimer <= 0)
                {
                    j = (pendingMoney / 3);
                    if (pendingMoney < 0)
                        j--;
                    else
                        j++;
                    pendingMoney -= j;
                    money += j;
                }
                else
                    moneyPopupTimer--;
                // The popup stays slid in while money is pending; the break skips the slide-out
                // below.
                if ((moneyPopupX += 8) > GraphicsTable
                        .getSpriteWidth(357))
                    moneyPopupX = GraphicsTable.getSpriteWidth(357);
                break;
            }
            // With nothing pending the popup slides back out 8 pixels per frame.
            if ((moneyPopupX > 0) && ((moneyPopupX -= 8) < 0))
                moneyPopupX = 0;
            break;
        case 1:
            MoreGamesBridge.update();
            break;
        }

        // This switch matches only the low eight bits of the state, so any state whose low byte is
        // 1 reaches MoreGamesBridge.update through it.
        switch (HG.getState() & 0xff)
        {
        case 1:
            MoreGamesBridge.update();
            break;
        }
    }

    /**
     * Sends command 16 when HG.playSound is set and command 17 otherwise, then pushes menu
     * Command(0).
     */
    public static void openMainMenu()
    {
        if (HG.playSound)
            HG.handleCommand(16, 0);
        else
            HG.handleCommand(17, 0);
        HG.pushMenu(new Command(0));
    }

    /**
     * Prepares a state. State 0 marks image groups 1, 2 and 16 and six sounds for loading, loads
     * game data, allocates rating and avatar arrays, fills a random background grid and reads
     * saved highscores and progress; states 0, 1 and unknown ones return -1, while state 2 marks
     * image groups 4, 8 and 16 and returns 12288.
     */
    public static int enterState(int i)
    {
        switch (i)
        {
        case 0:
            GraphicsTable.markUsedImages(1, true);
            GraphicsTable.markUsedImages(2, true);
            GraphicsTable.markUsedImages(16, true);
            Sound.markForLoading(0);
            Sound.markForLoading(3);
            Sound.markForLoading(2);
            Sound.markForLoading(1);
            Sound.markForLoading(4);
            Sound.markForLoading(5);

            GameData.load();
            PlaylistState.reset();
            // These arrays must exist before startLevel, which writes ratings and maxRatings and
            // reads avatarChoiceCounts.
            ratings = new int[4];
            maxRatings = new int[4];
            bestRatings = new int[lastLevel];
            avatarChoiceCounts = new int[5];
            // 20 by 20 background grid, each cell set from Rand.next(4).
            MenuRenderer.tiles = new byte[20][20];
            for (i = 0; i < 20; i++)
            {
                for (int j = 0; j < 20; j++)
                {
                    MenuRenderer.tiles[i][j] = (byte) Rand.next(4);
                }
            }
            // Choices per avatar part; part 1 with 13 choices wraps from 0 to 12 on the previous
            // key.
            avatarChoiceCounts[0] = 2;
            avatarChoiceCounts[1] = 13;
            avatarChoiceCounts[2] = 4;
            avatarChoiceCounts[3] = 5;
            avatarChoiceCounts[4] = 3;
            // Unreadable saves fall back to defaults: highscores are reset, and progress starts
            // with no unlocked levels and no saved slots.
            if (!SaveManager.readHighscore())
                SaveManager.resetHighscore();
            if (!SaveManager.readProgress())
            {
                SaveManager.unlockedLevels = 0;
                SaveManager.savedSlots = 0;
            }
            // Help-screen panel, 16 pixels narrower than the screen and 20 pixels plus two font
            // lines shorter.
            infoLabel = new TextPanel(GraphicsTable.screenWidth - 16,
                    ((GraphicsTable.screenHeight - 20) - 2 * GraphicsTable
                            .getFontHeight(1)), 0);
            return -1;

        case 1:
            MoreGamesBridge.layout();
            return -1;

        case 2:
            GraphicsTable.markUsedImages(4, true);
            GraphicsTable.markUsedImages(8, true);
            GraphicsTable.markUsedImages(16, true);
            return 12288;

        }
        return -1;
    }

    /**
     * Only stage 0 is handled; it sets HG.loadEnd.
     */
    public static void finishLoading(int stage)
    {
        switch (stage)
        {
        case 0:
            HG.loadEnd = true;
            break;
        }
    }

    /**
     * Builds a level for state 0. Per-level tables are allocated to the sizes the loops in
     * updateGame and handleKeyPress expect, dialog geometry is set, then either a pending save is
     * restored or every counter is reset and the board built fresh; a shared tail applies level
     * settings and arrival rates and requests sound 2.
     */
    public static void startLevel(int state)
    {
        int j;

        switch (state)
        {
        case 0:
            randomVariant = Rand.next(3);

            GameBoard.resetRoomFlags();
            // Capacity 100 is shared by the sorted id list and each EntityTable slot column; the
            // slot search in handleKeyPress scans exactly 100 entries.
            j = 100;
            SortedIdList.count = 0;
            SortedIdList.ids = new int[j];
            // 35 unit rows match the update loop over rows 0 to 34, 10 staff rows match the wage
            // loop, and 25 guest rows match the 25-entry pending arrays below.
            UnitManager.unitTable = new short[35][26];
            UnitManager.unitCount = 0;
            UnitAi.staffTable = new short[10][14];
            UnitAi.guestTable = new short[25][24];
            GameState.initTables();
            EntityTable.ownerCount = new byte[GameData.objects.length];
            EntityTable.kindCount = new byte[23];
            EntityTable.activeKindCount = new byte[23];
            EntityTable.slots = new byte[8][j];
            EntityTable.slotCursor = 0;
            GameBoard.resetCounters();
            // Every entry starts at 1; the back key on dialog 6 sets an entry to 2.
            roomStaffState = new byte[GameData.staffTypes.length];
            for (j = 0; j < roomStaffState.length; j++)
            {
                roomStaffState[j] = 1;
            }
            sliderBaseX = GraphicsTable.screenWidth - 64;
            sliderMin = 32;
            sliderMax = GraphicsTable.getSpriteHeight(357) + 4;
            // Dialogs may use three quarters of the screen height, 240 pixels on a 320-pixel
            // screen.
            dialogMaxHeight = GraphicsTable.screenHeight * 3 / 4;
            dialogY = GraphicsTable.getFontHeight(1);
            dialogScroll = 0;
            dialogLabel = new TextPanel(sliderBaseX - 8, dialogY, 0);
            dialogLabel.setDragOrigin(0, 0);
            // The dialog scroll bar sits 16 pixels left of the slider base plus one and a half
            // widths of sprite 340, less 3 pixels.
            dialogLabel.scrollBarX = (sliderBaseX - 16 + GraphicsTable
                    .getSpriteWidth(340) * 3 / 2) - 3;
            dialogTimer = 0;
            // A new level starts with dialogSlide -1 and dialogTimer 0.
            dialogSlide = -1;
            MapRenderer.pendingCount = 0;
            MapRenderer.pendingUnit = new int[25];
            MapRenderer.pendingX = new int[25];
            MapRenderer.pendingY = new int[25];
            MapRenderer.pendingTileX = new int[25];
            MapRenderer.pendingTileY = new int[25];
            // Fresh seven-day rings are allocated for every level start, loaded or new.
            roomIncome = new int[7];
            serviceIncome = new int[7];
            saleIncome = new int[7];
            rentExpense = new int[7];
            wageExpense = new int[7];
            purchaseExpense = new int[7];
            specialExpense = new int[7];
            ratingHistory = new int[7];
            PlaylistState.itemIndex = 0;
            PlaylistState.itemOffset = 0;
            PlaylistState.groupIndex = 0;
            PlaylistState.groupOffset = 0;
            GameBoard.counter = 0;
            GameBoard.active = false;
            // Loading restores the saved state, but the maximum ratings are refilled from the
            // level parameters afterwards, so they always follow the current level data. The
            // sorted id list is then rebuilt from the nonzero unit ids of all 35 rows.
            if (SaveManager.loadPending)
            {
                SaveManager.readSavegame(SaveManager.loadSlot);
                maxRatings[3] = GameData.levelParams[currentLevel][11];
                maxRatings[2] = GameData.levelParams[currentLevel][9];
                maxRatings[1] = GameData.levelParams[currentLevel][10];
                maxRatings[0] = GameData.levelParams[currentLevel][8];
                GameBoard.init(GameData.levelParams[currentLevel][0],
                        GameData.levelParams[currentLevel][1], currentLevel, true);
                SaveManager.applyLoadedState();
                for (j = 0; j < 35; j++)
                {
                    if (UnitManager.unitTable[j][0] != 0)
                        SortedIdList.insertSorted(UnitManager.unitTable[j][0]);
                }
                avatarPending = false;
                // A loaded level 0 counts as the first level so that it can advance afterwards.
                if (currentLevel == 0)
                    isFirstLevel = true;
            }
            else
            {
                // Fresh start: every mode flag, timer and counter is reset.
                currentLevelPart = 0;
                daysInDebt = 0;
                day = 1;
                dayTime = 0;
                infoShown = false;
                actionTimer = 2000000;
                buildMode = false;
                moveMode = false;
                buildMenuOpen = false;
                infoMode = false;
                checkInActive = false;
                treatmentActive = false;
                choiceOpen = false;
                staffListOpen = false;
                staffDialog = false;
                avatarEditorOpen = false;
                outlineAllWalls = false;
                levelEnded = false;
                // daysPlayed restarts only on level 1, so it totals the days of level 1 onward and
                // is the value fewestDays compares.
                if (currentLevel == 1)
                    daysPlayed = 0;
                viewX = 0;
                viewY = 0;
                viewOffsetX = GraphicsTable.screenWidth / 2
                        - MapRenderer.tileWidth / 2;
                viewOffsetY = GraphicsTable.screenHeight / 2
                        - MapRenderer.tileHeight / 2;
                avatarChoices = new int[5];
                avatarOption = 0;
                // Skips avatar parts with fewer than two choices; with the counts from enterState
                // part 0 already qualifies.
                while (avatarChoiceCounts[avatarOption] < 2)
                    avatarOption++;
                // Part 1 defaults to its second choice.
                avatarChoices[1] = 1;
                // With the avatar editor pending, the default parts are packed into avatarLook at
                // once, before dialog 17 opens.
                if (avatarPending)
                    avatarLook = UnitManager.packBits(avatarChoices[0],
                            avatarChoices[1], avatarChoices[2],
                            avatarChoices[3], avatarChoices[4]);
                juiceBarVisits = 0;
                juiceBarVisitsToday = 0;
                juiceBarVisitsInLevel = 0;
                guestsServed = 0;
                plungePoolVisitsToday = 0;
                happyGuests = 0;
                guestsServedInLevel = 0;
                guestsServedToday = 0;
                staffHarvestCount = 0;
                doneTasks = 0;
                staffDispatchCount = 0;
                plungePoolVisits = 0;
                plungePoolVisitsInLevel = 0;
                unhappyGuests = 0;
                failedTasks = 0;
                treatmentsResearched = 0;
                // The first levelParams column 7 entries are marked dead through
                // GameState.markDead.
                for (j = 0; j < GameData.levelParams[currentLevel][7]; j++)
                    GameState.markDead(j);
                // Timers of 1 let the first guest and staff arrive as soon as their conditions
                // hold.
                spawnTimer = 1;
                UnitAi.guestCount = 0;
                spawnCooldown = 1;
                UnitAi.staffCount = 0;
                // Starting funds come from levelParams column 3, and pendingMoney is emptied so no
                // queued amount carries over.
                money = GameData.levelParams[currentLevel][3];
                pendingMoney = 0;
                playerTask = 0;
                playerSlot = -1;
                playerObjectKind = -1;
                playerObjectType = -1;
                playerChoice = -1;
                for (j = 0; j < 4; j++)
                    ratings[j] = 0;
                totalRating = 0;
                maxRatings[3] = GameData.levelParams[currentLevel][11];
                maxRatings[2] = GameData.levelParams[currentLevel][9];
                maxRatings[1] = GameData.levelParams[currentLevel][10];
                maxRatings[0] = GameData.levelParams[currentLevel][8];
                GameBoard.init(GameData.levelParams[currentLevel][0],
                        GameData.levelParams[currentLevel][1], currentLevel, false);
                roomsBought = GameBoard.countOpenRooms();
                // The camera starts on unit 0 with viewX/viewY equal to the target, so there is no
                // easing at level start.
                j = GameBoard.tileToScreen(UnitManager.unitTable[0][1],
                        UnitManager.unitTable[0][2]);
                viewTargetX = j % 8192 - 4096;
                viewTargetY = j / 8192 - 4096;
                viewX = viewTargetX;
                viewY = viewTargetY;
                cursorX = GraphicsTable.screenWidth / 2;
                cursorY = GraphicsTable.screenHeight / 2;
                // Dialog 17 takes precedence over mission dialog 1; goals still load for missions
                // either way.
                if (avatarPending)
                    GameBoard.showDialog(17);
                else if (missionMode)
                    GameBoard.showDialog(1);
                if (missionMode)
                    GameBoard.loadGoals();
                if (freePlayMode)
                    deadlineDay = 99999;
            }

            // No wall window until the first update computes one.
            drawMinX = -1;
            drawMaxX = -1;
            drawMinY = -1;
            drawMaxY = -1;

            if (freePlayMode)
                infoShown = false;
            // Shared tail for loaded and fresh levels: missions use the current part's rate, free
            // play the lastLevelIndex part's.
            GameBoard.loadLevelSettings();
            if (missionMode)
                UnitAi.setCurrentRate(currentLevel, currentLevelPart);
            if (freePlayMode)
                UnitAi.setCurrentRate(currentLevel, lastLevelIndex);
            Sound.stopAllPlayers();
            Sound.requestSound(2, true);
            break;
        case 1:
            return;
        }
    }

    /**
     * Executes numbered commands: level start and load, saving, money and unlock shortcuts,
     * highscore reset and sound options.
     */
    public static void handleCommand(int command, int param)
    {
        switch (command)
        {

        case 2:
            // The level is param modulo 100, and a param above 100 also selects mission mode: 103
            // starts level 3 as a mission, while 3 keeps the current mode flags. loadPending is
            // cleared so startLevel builds a fresh level.
            currentLevel = param % 100;
            if (param > 100)
            {
                missionMode = true;
                freePlayMode = false;
            }
            SaveManager.loadPending = false;
            HG.fadeScreen(0, 8194);
            return;

        // The save slot follows the mode, 1 in mission mode and 0 in free play, otherwise param;
        // the case then falls through to close the menu.
        case 5:
            if (missionMode)
                param = 1;
            if (freePlayMode)
                param = 0;
            SaveManager.writeSavegame(param);
            // saving also closes the menu

        case 4:
            HG.popMenu();
            HG.setMenuState(0);
            return;

        // param 99 stands for the current mode's slot; after saving, command 4101 is passed on.
        case 7:
            if (param == 99)
            {
                if (missionMode)
                    param = 1;
                if (freePlayMode)
                    param = 0;
            }
            SaveManager.writeSavegame(param);
            HG.handleCommand(4101, 0);
            return;

        // Loading records the slot and sets loadPending, which startLevel checks to restore
        // instead of resetting.
        case 8:
            if (param == 99)
            {
                if (missionMode)
                    param = 1;
                if (freePlayMode)
                    param = 0;
            }
            SaveManager.loadSlot = param;
            SaveManager.loadPending = true;
            HG.fadeScreen(0, 8194);
            return;

        // Adds 5000 through GameBoard.addMoney.
        case 9:
            GameBoard.addMoney(5000);
            return;

        // Unlocks every level: lastLevel 6 gives the mask 63, bits 0 to 5.
        case 10:
            SaveManager.unlockedLevels = (1 << lastLevel) - 1;
            SaveManager.writeProgress();
            return;

        case 11:
            forceGoals = true;
            return;

        // Restarts the fade with loading off, so startLevel builds a fresh level.
        case 12:
            SaveManager.loadPending = false;
            HG.fadeScreen(0, 8194);
            return;

        // Highscores are reset and written before the menu stack is rebuilt and menu state 13 is
        // set.
        case 13:
            SaveManager.resetHighscore();
            SaveManager.writeHighscore();
            HG.clearMenuStack();
            HG.pushMenu(new Command(0));
            HG.setMenuState(13);
            return;

        // Option 0 is set to 0, and option 4 to 100 when options 4 and 5 are both 0; the active
        // menu's first item is refreshed and sound slot 0 plays.
        case 16:
            HG.setOption(0, 0);
            if ((HG.getOption(4) == 0)
                    && (HG.getOption(5) == 0))
                HG.setOption(4, 100);
            if (HG.getActiveMenu() != null)
                HG.getActiveMenu().setItem(0, -1, false);
            Sound.stopAllPlayers();
            Sound.playSlot(0);
            return;

        // Options 4 and 5 are zeroed and the active menu's first item refreshed.
        case 17:
            HG.setOption(4, 0);
            HG.setOption(5, 0);
            if (HG.getActiveMenu() != null)
                HG.getActiveMenu().setItem(0, -1, false);
            break;
        }
    }

    /**
     * Routes a key code to whichever mode owns input. In the game state each key tests the modal
     * flags in its own order, usually dialog first, then the build menu and panels, and only with
     * nothing open moves the cursor or acts on the map. Returns true only when MoreGamesBridge
     * handles the key in state 1.
     */
    public static boolean handleKeyPress(int key, boolean repeated)
    {
        boolean handled = false;
        int j, k, quality;

        switch (HG.getState())
        {
        case 0:
            switch (key)
            {
            // Key 2 scrolls, steps up through a list, or moves the cursor up.
            case 2:
                if (dialogOpen)
                {
                    // Dialog text scrolls by half a font line per press.
                    dialogLabel.scrollBy(-GraphicsTable.getFontHeight(1) / 2);
                    break;
                }
                if (buildMenuOpen)
                {
                    // Previous tab: step within the visible tabs, else scroll, else wrap to the
                    // last page; 7 groups with 5 visible wrap to index 4, offset 2, which is group
                    // 6. The item selection returns to the new group's first item.
                    if ((inputCooldown == 0) && (PlaylistState.editMode == 1))
                    {
                        inputCooldown = 6;
                        if (PlaylistState.groupIndex > 0)
                        {
                            PlaylistState.groupIndex--;
                            PlaylistState.itemIndex = 0;
                            PlaylistState.itemOffset = 0;
                            PlaylistState
                                    .selectItem(PlaylistState.groupItems[PlaylistState.groupIndex
                                            + PlaylistState.groupOffset][PlaylistState.itemIndex
                                            + PlaylistState.itemOffset]);
                        }
                        else if (PlaylistState.groupOffset > 0)
                        {
                            PlaylistState.groupOffset--;
                            PlaylistState.itemIndex = 0;
                            PlaylistState.itemOffset = 0;
                            PlaylistState
                                    .selectItem(PlaylistState.groupItems[PlaylistState.groupIndex
                                            + PlaylistState.groupOffset][PlaylistState.itemIndex
                                            + PlaylistState.itemOffset]);
                        }
                        else
                        {
                            PlaylistState.groupIndex = ListLayout.visibleGroups - 1;
                            PlaylistState.groupOffset = PlaylistState.groupCount
                                    - ListLayout.visibleGroups;
                            PlaylistState.itemIndex = 0;
                            PlaylistState.itemOffset = 0;
                            PlaylistState
                                    .selectItem(PlaylistState.groupItems[PlaylistState.groupIndex
                                            + PlaylistState.groupOffset][PlaylistState.itemIndex
                                            + PlaylistState.itemOffset]);
                        }
                    }
                    // In description mode, editMode 0, the key scrolls the text instead, by half
                    // the title line height.
                    if (PlaylistState.editMode == 0)
                        panelLabel.scrollBy(-titleBaseY / 2);
                    break;
                }
                if (infoMode)
                {
                    panelLabel.scrollBy(-GraphicsTable.getFontHeight(1) / 2);
                    break;
                }
                if (avatarEditorOpen)
                {
                    if (inputCooldown == 0)
                    {
                        inputCooldown = 6;
                        // Previous avatar choice with wraparound: adding count - 1 before the
                        // modulo avoids a negative result, so 0 with 13 choices gives 12.
                        avatarChoices[avatarOption] = (avatarChoices[avatarOption]
                                + avatarChoiceCounts[avatarOption] - 1)
                                % avatarChoiceCounts[avatarOption];
                        UnitManager.packHeroFlags();
                    }
                    break;
                }
                if (treatmentActive)
                {
                    panelLabel.scrollBy(-GraphicsTable.getFontHeight(1) / 2);
                    break;
                }
                if (!staffListOpen)
                {
                    if (choiceOpen)
                    {
                        if (inputCooldown == 0)
                        {
                            inputCooldown = 6;
                            // The selection moves up; at the top row the list scrolls instead,
                            // stopping at the first entry.
                            if (PlaylistState.choiceIndex > 0)
                            {
                                PlaylistState.choiceIndex--;
                                scrollPending = true;
                            }
                            else if (PlaylistState.choiceScroll > 0)
                            {
                                PlaylistState.choiceScroll--;
                                scrollPending = true;
                            }
                        }
                    }
                    else if (checkInActive)
                    {
                        // Before the check-in starts, in phase 0, the key scrolls its description.
                        if ((inputCooldown == 0) && (BattleState.phase == 0))
                            panelLabel.scrollBy(-GraphicsTable.getFontHeight(1) / 2);
                    }
                    else
                    {
                        // The free cursor moves two pixels per step unit, and the step grows for
                        // the next press.
                        cursorY -= moveStep << 1;
                        // The increment is undone once it passes moveStepLimit, capping the step.
                        if (++moveStep > moveStepLimit)
                            moveStep--;
                    }
                }
                break;
            // Key 3 steps to the previous item, slot, page or price, or moves the cursor left.
            case 3:
                if (!dialogOpen)
                {
                    if (buildMenuOpen)
                    {
                        if (inputCooldown == 0)
                        {
                            inputCooldown = 6;
                            if (PlaylistState.editMode == 1)
                            {
                                // Previous item in the group: step within the visible row, else
                                // scroll, stopping at the first item.
                                if (PlaylistState.itemIndex > 0)
                                {
                                    PlaylistState.itemIndex--;
                                    PlaylistState
                                            .selectItem(PlaylistState.groupItems[PlaylistState.groupIndex
                                                    + PlaylistState.groupOffset][PlaylistState.itemIndex
                                                    + PlaylistState.itemOffset]);
                                }
                                else if (PlaylistState.itemOffset > 0)
                                {
                                    PlaylistState.itemOffset--;
                                    PlaylistState
                                            .selectItem(PlaylistState.groupItems[PlaylistState.groupIndex
                                                    + PlaylistState.groupOffset][PlaylistState.itemIndex
                                                    + PlaylistState.itemOffset]);
                                }
                            }
                        }
                    }
                    else if (checkInActive)
                    {
                        // A left or right press starts the check-in minigame, or queues a speed
                        // boost once it runs.
                        if (BattleState.phase == 0)
                        {
                            BattleState.phase = 1;
                        }
                        else
                        {
                            BattleState.boostPending = true;
                        }
                    }
                    else if (!choiceOpen)
                    {
                        if (staffListOpen)
                        {
                            if (inputCooldown == 0)
                            {
                                inputCooldown = 6;
                                // Previous staff slot, wrapping to the last one.
                                if (--PlaylistState.slotCursor < 0)
                                    PlaylistState.slotCursor = PlaylistState.slotCount - 1;
                            }
                        }
                        else if (avatarEditorOpen)
                        {
                            if (inputCooldown == 0)
                            {
                                inputCooldown = 6;
                                PlaylistState.prevPage();
                            }
                        }
                        else if (treatmentActive)
                        {
                            // Starts the treatment minigame, or sets speedMul to 4 once it runs.
                            if (GameState.gameState == 0)
                            {
                                GameState.gameState = 1;
                            }
                            else
                            {
                                GameState.speedMul = 4;
                            }
                        }
                        else if (infoMode)
                        {
                            if (inputCooldown == 0)
                            {
                                // Once the info panel is fully expanded in slider mode, the key
                                // lowers the price offset by one down to minus the service's
                                // range, with a cooldown of 2 for quick adjusting; while the panel
                                // is still expanding the key does nothing.
                                if ((PlaylistState.sliderMode)
                                        && (ListLayout.expandHeight > 0))
                                {
                                    if (ListLayout.expandHeight >= ListLayout.expandMax)
                                    {
                                        inputCooldown = 2;
                                        if (priceSettings[PlaylistState.optionIndex] > -GameData.servicePrices[PlaylistState.optionIndex][1])
                                            priceSettings[PlaylistState.optionIndex]--;
                                    }
                                }
                                else
                                {
                                    inputCooldown = 6;
                                    // Otherwise the previous track is chosen with wraparound, the
                                    // panel collapses and the track is selected; outside slider
                                    // mode it is also started.
                                    PlaylistState.trackIndex = (PlaylistState.trackIndex
                                            + PlaylistState.trackCount - 1)
                                            % PlaylistState.trackCount;
                                    ListLayout.expandHeight = 0;
                                    ListLayout.expandDir = 0;
                                    PlaylistState.selectTrack(movedType,
                                            PlaylistState.trackIndex);
                                    if (!PlaylistState.sliderMode)
                                        PlaylistState
                                                .startTrack(
                                                        PlaylistState.trackOrder[PlaylistState.trackIndex],
                                                        false, false);
                                }
                            }
                        }
                        else
                        {
                            // Moves the free cursor left, growing the step as for key 2.
                            cursorX -= moveStep << 1;
                            if (++moveStep > moveStepLimit)
                                moveStep--;
                        }
                    }
                }
                break;
            // Key 4 mirrors key 3 to the right.
            case 4:
                if (!dialogOpen)
                {
                    if (buildMenuOpen)
                    {
                        if (inputCooldown == 0)
                        {
                            inputCooldown = 6;
                            if (PlaylistState.editMode == 1)
                            {
                                // Next item: step while inside the visible items, then scroll
                                // while items remain beyond them; 5 items with 3 visible allow
                                // offsets up to 2.
                                if (PlaylistState.itemIndex < ListLayout.visibleItems - 1)
                                {
                                    PlaylistState.itemIndex++;
                                    PlaylistState
                                            .selectItem(PlaylistState.groupItems[PlaylistState.groupIndex
                                                    + PlaylistState.groupOffset][PlaylistState.itemIndex
                                                    + PlaylistState.itemOffset]);
                                }
                                else if (PlaylistState.itemOffset < PlaylistState.groupSizes[PlaylistState.groupIndex
                                        + PlaylistState.groupOffset]
                                        - ListLayout.visibleItems)
                                {
                                    PlaylistState.itemOffset++;
                                    PlaylistState
                                            .selectItem(PlaylistState.groupItems[PlaylistState.groupIndex
                                                    + PlaylistState.groupOffset][PlaylistState.itemIndex
                                                    + PlaylistState.itemOffset]);
                                }
                            }
                        }
                    }
                    else if (checkInActive)
                    {
                        // Same check-in start or boost as key 3.
                        if (BattleState.phase == 0)
                        {
                            BattleState.phase = 1;
                        }
                        else
                        {
                            BattleState.boostPending = true;
                        }
                    }
                    else if (!choiceOpen)
                    {
                        if (staffListOpen)
                        {
                            if (inputCooldown == 0)
                            {
                                inputCooldown = 6;
                                // Next staff slot, wrapping to 0.
                                if (++PlaylistState.slotCursor >= PlaylistState.slotCount)
                                    PlaylistState.slotCursor = 0;
                            }
                        }
                        else if (avatarEditorOpen)
                        {
                            if (inputCooldown == 0)
                            {
                                inputCooldown = 6;
                                PlaylistState.nextPage();
                            }
                        }
                        else if (treatmentActive)
                        {
                            // Same treatment start or speed-up as key 3.
                            if (GameState.gameState == 0)
                            {
                                GameState.gameState = 1;
                            }
                            else
                            {
                                GameState.speedMul = 4;
                            }
                        }
                        else if (infoMode)
                        {
                            if (inputCooldown == 0)
                            {
                                if ((PlaylistState.sliderMode)
                                        && (ListLayout.expandHeight > 0))
                                {
                                    if (ListLayout.expandHeight >= ListLayout.expandMax)
                                    {
                                        inputCooldown = 2;
                                        // Raises the price offset by one, up to the service's
                                        // range.
                                        if (priceSettings[PlaylistState.optionIndex] < GameData.servicePrices[PlaylistState.optionIndex][1])
                                            priceSettings[PlaylistState.optionIndex]++;
                                    }
                                }
                                else
                                {
                                    inputCooldown = 6;
                                    // Next track with wraparound, then the same collapse, select
                                    // and start as key 3.
                                    PlaylistState.trackIndex = (PlaylistState.trackIndex + 1)
                                            % PlaylistState.trackCount;
                                    ListLayout.expandHeight = 0;
                                    ListLayout.expandDir = 0;
                                    PlaylistState.selectTrack(movedType,
                                            PlaylistState.trackIndex);
                                    if (!PlaylistState.sliderMode)
                                        PlaylistState
                                                .startTrack(
                                                        PlaylistState.trackOrder[PlaylistState.trackIndex],
                                                        false, false);
                                }
                            }
                        }
                        else
                        {
                            // Moves the free cursor right, growing the step as for key 2.
                            cursorX += moveStep << 1;
                            if (++moveStep > moveStepLimit)
                                moveStep--;
                        }
                    }
                }
                break;
            // Key 5 scrolls, steps down, picks the next avatar choice, or moves the cursor down.
            case 5:
                if (dialogOpen)
                {
                    dialogLabel.scrollBy(GraphicsTable.getFontHeight(1) / 2);
                    break;
                }
                if (buildMenuOpen)
                {
                    if ((inputCooldown == 0) && (PlaylistState.editMode == 1))
                    {
                        inputCooldown = 6;
                        // Next tab: step within the visible tabs, else scroll, else wrap to the
                        // first tab.
                        if (PlaylistState.groupIndex < ListLayout.visibleGroups - 1)
                        {
                            PlaylistState.groupIndex++;
                            PlaylistState.itemIndex = 0;
                            PlaylistState.itemOffset = 0;
                            PlaylistState
                                    .selectItem(PlaylistState.groupItems[PlaylistState.groupIndex
                                            + PlaylistState.groupOffset][PlaylistState.itemIndex
                                            + PlaylistState.itemOffset]);
                        }
                        else if (PlaylistState.groupOffset < PlaylistState.groupCount
                                - ListLayout.visibleGroups)
                        {
                            PlaylistState.groupOffset++;
                            PlaylistState.itemIndex = 0;
                            PlaylistState.itemOffset = 0;
                            PlaylistState
                                    .selectItem(PlaylistState.groupItems[PlaylistState.groupIndex
                                            + PlaylistState.groupOffset][PlaylistState.itemIndex
                                            + PlaylistState.itemOffset]);
                        }
                        else
                        {
                            PlaylistState.groupIndex = 0;
                            PlaylistState.groupOffset = 0;
                            PlaylistState.itemIndex = 0;
                            PlaylistState.itemOffset = 0;
                            PlaylistState
                                    .selectItem(PlaylistState.groupItems[PlaylistState.groupIndex
                                            + PlaylistState.groupOffset][PlaylistState.itemIndex
                                            + PlaylistState.itemOffset]);
                        }
                    }
                    if (PlaylistState.editMode == 0)
                        panelLabel.scrollBy(titleBaseY / 2);
                    break;
                }
                if (infoMode)
                {
                    panelLabel.scrollBy(GraphicsTable.getFontHeight(1) / 2);
                    break;
                }
                if (treatmentActive)
                {
                    panelLabel.scrollBy(GraphicsTable.getFontHeight(1) / 2);
                    break;
                }
                if (!staffListOpen)
                {
                    if (avatarEditorOpen)
                    {
                        if (inputCooldown == 0)
                        {
                            inputCooldown = 6;
                            // Next avatar choice, wrapping to 0 at the part's count.
                            avatarChoices[avatarOption] = (avatarChoices[avatarOption] + 1)
                                    % avatarChoiceCounts[avatarOption];
                            UnitManager.packHeroFlags();
                        }
                    }
                    else if (choiceOpen)
                    {
                        if (inputCooldown == 0)
                        {
                            inputCooldown = 6;
                            // The selection moves down within the visible rows, then scrolls while
                            // entries remain below.
                            if (PlaylistState.choiceIndex < ListLayout.rowCount - 1)
                            {
                                PlaylistState.choiceIndex++;
                                scrollPending = true;
                            }
                            else if (PlaylistState.choiceIndex + PlaylistState.choiceScroll < PlaylistState.entryCount - 1)
                            {
                                PlaylistState.choiceScroll++;
                                scrollPending = true;
                            }
                        }
                    }
                    else if (checkInActive)
                    {
                        if ((inputCooldown == 0) && (BattleState.phase == 0))
                            panelLabel.scrollBy(GraphicsTable.getFontHeight(1) / 2);
                    }
                    else
                    {
                        // Moves the free cursor down, growing the step as for key 2.
                        cursorY += moveStep << 1;
                        if (++moveStep > moveStepLimit)
                            moveStep--;
                    }
                }
                break;
            // Key 6 is the main action key.
            case 6:
                if (dialogOpen)
                {
                    if (inputCooldown <= 0)
                    {
                        inputCooldown = 8;
                        // Pressed during a slide it skips the animation: an opening dialog snaps
                        // open, and a closing one gets timer 100 so the next update closes it;
                        // only a fully open dialog is confirmed.
                        if (dialogSlide == -1)
                        {
                            dialogSlide = 0;
                            dialogTimer = 0;
                        }
                        else if (dialogSlide == 1)
                        {
                            dialogTimer = 100;
                        }
                        else if (dialogSlide == 0)
                        {
                            GameBoard.confirmDialog();
                        }
                    }
                    break;
                }
                if (treatmentActive)
                {
                    // Treatment: the first press starts it; later presses within the short
                    // cooldown drain boost by 1 plus the hit count at initialBeat, and once it is
                    // used up the cursor advances, queueing channel 16 only if boost was positive
                    // before this press.
                    if (GameState.gameState == 0)
                    {
                        if (inputCooldown == 0)
                        {
                            GameState.gameState = 1;
                            inputCooldown = 8;
                        }
                        break;
                    }
                    if ((inputCooldown <= 2) && (!GameState.levelDone))
                    {
                        k = GameState.boost;
                        if ((GameState.boost -= 1 + GameState.hitCounts[GameState.initialBeat]) <= 0)
                        {
                            GameState.boost = 0;
                            GameState.advanceCursor();
                            if (k > 0)
                                Sound.queueChannel(16);
                        }
                        inputCooldown = 2;
                    }
                    break;
                }
                if (inputCooldown <= 0)
                {
                    if ((!buildMode) && (!moveMode))
                    {
                        if (infoMode)
                        {
                            inputCooldown = 8;
                            // Action on a collapsed info panel starts the selected track; on an
                            // expanded one it starts collapsing, and the info panel stays open
                            // either way.
                            if (ListLayout.expandHeight == 0)
                                PlaylistState.startTrack(PlaylistState.trackOrder[PlaylistState.trackIndex],
                                        true, true);
                            else
                                ListLayout.expandDir = -1;
                            Sound.queueChannel(12);
                        }
                        else if (staffListOpen)
                        {
                            inputCooldown = 8;
                            // Either staff-list order closes the staff dialogs afterwards.
                            switch (choiceMode)
                            {
                            case 0:
                                UnitAi.setTaskFromAction(PlaylistState
                                        .trackAt(PlaylistState.slotCursor), -1);
                                break;
                            case 1:
                                playerChoice = PlaylistState.slotIds[PlaylistState.slotCursor];
                                UnitManager.issueMoveOrder(0);
                                break;
                            }
                            GameBoard.closeStaffDialogs();
                            Sound.queueChannel(12);
                        }
                        else if (avatarEditorOpen)
                        {
                            if (inputCooldown == 0)
                            {
                                inputCooldown = 8;
                                // Next avatar page; when there is none the tutorial ends.
                                if (!PlaylistState.nextPage())
                                    GameBoard.endTutorial();
                                Sound.queueChannel(12);
                            }
                        }
                        else if (choiceOpen)
                        {
                            inputCooldown = 8;
                            // Check-in result: only researched treatments are accepted; an
                            // unresearched pick does nothing and leaves the list open.
                            if ((choiceKind == 0)
                                    && (GameState.isTreatmentResearched(PlaylistState.choiceItems[PlaylistState.choiceIndex
                                            + PlaylistState.choiceScroll])))
                            {
                                j = BattleState
                                        .scoreSlot(
                                                PlaylistState.choiceItems[PlaylistState.choiceIndex
                                                        + PlaylistState.choiceScroll],
                                                false);
                                // scoreSlot packs the outcome: j / 1000 truncates toward zero and
                                // (j + 100000) % 1000 is a non-negative remainder. Any j above
                                // -1000 succeeds outright; otherwise success needs quality squared
                                // of at least Rand.next(64) times 64. j -2350 gives quality 650,
                                // and quality 50 gives 2500, which passes whenever Rand.next(64)
                                // returns 39 or less.
                                quality = (j + 100000) % 1000;
                                if (j / 1000 >= 0)
                                    UnitAi.sendToNearestSlot(BattleState.targetX,
                                            BattleState.targetY, true);
                                else if (quality * quality >= (Rand
                                        .next(64) << 6))
                                    UnitAi.sendToNearestSlot(BattleState.targetX,
                                            BattleState.targetY, true);
                                else
                                    UnitAi.cancelTask(BattleState.targetX,
                                            BattleState.targetY);
                                choiceOpen = false;
                            }
                            // Kinds 1 and 2 take unresearched treatments: 1 sends the player's
                            // unit with the pick, 2 gives it as a task to the staff member at the
                            // slot cursor.
                            if (((choiceKind == 2) || (choiceKind == 1))
                                    && (!GameState.isTreatmentResearched(PlaylistState.choiceItems[PlaylistState.choiceIndex
                                            + PlaylistState.choiceScroll])))
                            {
                                if (choiceKind == 1)
                                {
                                    playerChoice = PlaylistState.choiceItems[PlaylistState.choiceIndex
                                            + PlaylistState.choiceScroll];
                                    UnitManager.issueMoveOrder(0);
                                }
                                if (choiceKind == 2)
                                {
                                    UnitAi.setTaskFromAction(PlaylistState
                                            .trackAt(PlaylistState.slotCursor),
                                            PlaylistState.choiceItems[PlaylistState.choiceIndex
                                                    + PlaylistState.choiceScroll]);
                                }
                                choiceOpen = false;
                                Sound.queueChannel(12);
                            }
                            // Kinds 3 and 4 do the same with unresearched upgrades.
                            if (((choiceKind == 4) || (choiceKind == 3))
                                    && (!GameState
                                            .isUpgradeResearched(PlaylistState.choiceItems[PlaylistState.choiceIndex
                                                    + PlaylistState.choiceScroll])))
                            {
                                if (choiceKind == 3)
                                {
                                    playerChoice = PlaylistState.choiceItems[PlaylistState.choiceIndex
                                            + PlaylistState.choiceScroll];
                                    UnitManager.issueMoveOrder(0);
                                }
                                if (choiceKind == 4)
                                {
                                    UnitAi.setTaskFromAction(PlaylistState
                                            .trackAt(PlaylistState.slotCursor),
                                            PlaylistState.choiceItems[PlaylistState.choiceIndex
                                                    + PlaylistState.choiceScroll]);
                                }
                                choiceOpen = false;
                                Sound.queueChannel(12);
                            }
                        }
                        else if (checkInActive)
                        {
                            // Check-in: the first press starts the minigame; later presses open an
                            // evaluation window only when none is running.
                            if (BattleState.phase == 0)
                            {
                                BattleState.phase = 1;
                                inputCooldown = 8;
                            }
                            else if ((BattleState.phase == 1)
                                    && (BattleState.phaseState == 0))
                            {
                                BattleState.phaseState = 1;
                                inputCooldown = 2;
                                Sound.queueChannel(12);
                            }
                        }
                        else if (buildMenuOpen)
                        {
                            inputCooldown = 8;
                            // The first press leaves tab navigation for the description, editMode
                            // 0; the next press builds, unless PlaylistState.heat exceeds money
                            // and is nonzero, which queues channel 7 and blinks the tag for 12
                            // frames.
                            if (PlaylistState.editMode == 1)
                            {
                                PlaylistState.editMode = 0;
                            }
                            else if (PlaylistState.heat > money
                                    && PlaylistState.heat != 0)
                            {
                                Sound.queueChannel(7);
                                PlaylistState.blinkTimer = 12;
                            }
                            else
                            {
                                // The chosen type is kept in selectedType, which the per-frame
                                // placement preview uses.
                                GameBoard.beginBuild(selectedType = PlaylistState.groupItems[PlaylistState.groupIndex
                                        + PlaylistState.groupOffset][PlaylistState.itemIndex
                                        + PlaylistState.itemOffset]);
                                GameBoard.closeMenu();
                                Sound.queueChannel(12);
                            }
                        }
                        else
                        {
                            inputCooldown = 8;
                            // Map action, only with the cursor on the board. A room without flag 1
                            // shows dialog 21, one with flag 1 but not 2 offers a purchase through
                            // dialog 4 at 100 times room column 5, and one with both acts on what
                            // is under the cursor.
                            if ((cursorTileX >= 0) && (cursorTileY >= 0)
                                    && (cursorTileX < GameBoard.width)
                                    && (cursorTileY < GameBoard.height))
                            {
                                if (GameBoard.hasRoomFlag(pendingRoom = cursorRoom, 1))
                                {
                                    if (GameBoard.hasRoomFlag(pendingRoom, 2))
                                    {
                                        // A highlighted unit opens the info panel for its slot
                                        // when it has a target, otherwise the staff dialog with
                                        // its column 8 value.
                                        if (highlight)
                                        {
                                            if (hasTarget)
                                            {
                                                movedSlot = UnitManager.unitTable[selectedUnit][25];
                                                PlaylistState
                                                        .assignTrack(
                                                                movedType = EntityTable.slots[0][movedSlot],
                                                                false);
                                                ListLayout.initLayout();
                                                PlaylistState.selectTrack(
                                                        movedType,
                                                        PlaylistState.trackIndex);
                                                if (!PlaylistState.sliderMode)
                                                    PlaylistState
                                                            .startTrack(
                                                                    PlaylistState.trackOrder[PlaylistState.trackIndex],
                                                                    false, false);
                                                infoMode = true;
                                            }
                                            else
                                            {
                                                staffDialog = true;
                                                PlaylistState
                                                        .setSlot(1, selectedUnit);
                                                dialogPrice = UnitAi.staffTable[PlaylistState
                                                        .trackAt(0)][8];
                                                GameBoard.showDialog(7);
                                            }
                                        }
                                        else if (GameBoard.getObjectAt(cursorTileX,
                                                cursorTileY, false) <= 0)
                                        {
                                            // An empty tile sends the player's unit there; if its
                                            // task was 11 its slot entry in column 4 is cleared
                                            // first.
                                            if (playerTask == 11)
                                                EntityTable.slots[4][playerSlot] = 0;
                                            UnitManager.moveUnit(0, cursorTileX,
                                                    cursorTileY, false, false);
                                            playerTask = 2;
                                        }
                                        else
                                        {
                                            // An object tile is selected and the slot whose
                                            // position equals the selection start is looked up;
                                            // the last match among the 100 slots wins, and nothing
                                            // opens when none matches.
                                            GameBoard.expandSelection(cursorTileX,
                                                    cursorTileY);
                                            movedSlot = -1;
                                            movedType = -1;
                                            for (k = 0; k < 100; k++)
                                            {
                                                if ((EntityTable.slots[0][k] > 0)
                                                        && (EntityTable.slots[1][k] == GameBoard.selectStartX)
                                                        && (EntityTable.slots[2][k] == GameBoard.selectStartY))
                                                {
                                                    movedType = EntityTable.slots[0][k];
                                                    movedSlot = k;
                                                }
                                            }
                                            if (movedSlot >= 0)
                                            {
                                                PlaylistState
                                                        .assignTrack(
                                                                movedType,
                                                                true);
                                                ListLayout.initLayout();
                                                PlaylistState.selectTrack(
                                                        movedType,
                                                        PlaylistState.trackIndex);
                                                if (!PlaylistState.sliderMode)
                                                    PlaylistState
                                                            .startTrack(
                                                                    PlaylistState.trackOrder[PlaylistState.trackIndex],
                                                                    false, false);
                                                infoMode = true;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        dialogPrice = GameBoard.rooms[pendingRoom][5] * 100;
                                        GameBoard.showDialog(4);
                                    }
                                }
                                else
                                {
                                    GameBoard.showDialog(21);
                                }
                            }
                        }
                    }
                    else
                    {
                        // In build or move mode the action key confirms the placement and resets
                        // unit move states.
                        GameBoard.confirmPlacement();
                        UnitManager.resetMoveStates();
                    }
                }
                break;
            // Key 7 is a second action key with its own order of checks.
            case 7:
                if (dialogOpen)
                {
                    // Dialog handling matches key 6 but ignores the cooldown.
                    if (dialogSlide == -1)
                    {
                        dialogSlide = 0;
                        dialogTimer = 0;
                        break;
                    }
                    if (dialogSlide == 1)
                    {
                        dialogTimer = 100;
                        break;
                    }
                    if (dialogSlide == 0)
                        GameBoard.confirmDialog();
                    break;
                }
                if (buildMenuOpen)
                {
                    // Builds straight from the menu without the description step, closing the menu
                    // before beginBuild; when PlaylistState.heat exceeds money the tag blinks
                    // instead.
                    if (PlaylistState.heat > money && PlaylistState.heat != 0)
                    {
                        Sound.queueChannel(7);
                        PlaylistState.blinkTimer = 12;
                        break;
                    }
                    selectedType = PlaylistState.groupItems[PlaylistState.groupIndex
                            + PlaylistState.groupOffset][PlaylistState.itemIndex
                            + PlaylistState.itemOffset];
                    GameBoard.closeMenu();
                    GameBoard.beginBuild(selectedType);
                    Sound.queueChannel(12);
                    break;
                }
                if (infoMode)
                {
                    inputCooldown = 8;
                    if (ListLayout.expandHeight == 0)
                        PlaylistState.startTrack(PlaylistState.trackOrder[PlaylistState.trackIndex],
                                true, true);
                    else
                        ListLayout.expandDir = -1;
                    Sound.queueChannel(12);
                    break;
                }
                if (checkInActive)
                {
                    if (BattleState.phase == 0)
                    {
                        BattleState.phase = 1;
                        inputCooldown = 8;
                    }
                    break;
                }
                if (treatmentActive)
                {
                    if (GameState.gameState == 0)
                    {
                        GameState.gameState = 1;
                        inputCooldown = 8;
                    }
                    break;
                }
                if (avatarEditorOpen)
                {
                    GameBoard.endTutorial();
                    Sound.queueChannel(12);
                    break;
                }
                if (!choiceOpen)
                {
                    if (staffListOpen)
                    {
                        inputCooldown = 8;
                        switch (choiceMode)
                        {
                        case 0:
                            UnitAi.setTaskFromAction(PlaylistState
                                    .trackAt(PlaylistState.slotCursor), -1);
                            break;
                        case 1:
                            playerChoice = PlaylistState.slotIds[PlaylistState.slotCursor];
                            UnitManager.issueMoveOrder(0);
                            break;
                        }
                        Sound.queueChannel(12);
                        GameBoard.closeStaffDialogs();
                    }
                    else if ((!buildMode) && (!moveMode))
                    {
                        // Opening the build menu derives the layout from the screen size. With a
                        // 240-pixel screen the box starts at x 44 and is 172 wide, leaving 168 for
                        // items, which fit 3 per row at 56 pixels each with 52-pixel icons.
                        PlaylistState.rebuild();
                        ListLayout.scrollOffset = 0;
                        ListLayout.offsetY = 4 + GraphicsTable.getSpriteHeight(354);
                        ListLayout.spacing = 4;
                        ListLayout.sliderBarHeight = GraphicsTable.getSpriteHeight(2);
                        ListLayout.rowHeight = 32;
                        ListLayout.labelTop = 32;
                        ListLayout.tabX = 12;
                        ListLayout.rightMargin = 8;
                        ListLayout.boxX = ListLayout.tabX + ListLayout.rowHeight;
                        ListLayout.minItemWidth = 44;
                        ListLayout.outerWidth = GraphicsTable.screenWidth - 16;
                        ListLayout.outerHeight = GraphicsTable.screenHeight - 24 - GraphicsTable
                                .getSpriteHeight(354);
                        ListLayout.boxY = 4;
                        ListLayout.boxWidth = ListLayout.outerWidth
                                - ListLayout.tabX - ListLayout.rowHeight - ListLayout.rightMargin;
                        // Tabs that fit: an outerHeight of 260 gives boxHeight 248 and (248 - 8) /
                        // 32 = 7 tabs, and tabsY centres them at 4 + (248 - 224) / 2 = 16.
                        ListLayout.maxGroups = ((ListLayout.boxHeight = ListLayout.outerHeight - ListLayout.boxY - 8) - 8)
                                / ListLayout.labelTop;
                        ListLayout.innerPadding = ListLayout.boxX;
                        ListLayout.contentX = ListLayout.boxY + 4;
                        ListLayout.contentWidth = ListLayout.boxWidth;
                        ListLayout.headerHeight = GraphicsTable.getFontHeight(1);
                        ListLayout.itemsX = ListLayout.boxX + ListLayout.spacing;
                        ListLayout.itemsPerRow = (ListLayout.itemsWidth = ListLayout.boxWidth - ListLayout.spacing)
                                / ListLayout.minItemWidth;
                        ListLayout.itemsWidth = ((ListLayout.itemWidth = ListLayout.itemsWidth / ListLayout.itemsPerRow)
                                * ListLayout.itemsPerRow);
                        ListLayout.itemSize = ListLayout.itemWidth - 4;
                        ListLayout.tabsY = (ListLayout.boxY + (ListLayout.boxHeight - ListLayout.maxGroups
                                * ListLayout.labelTop) / 2);
                        ListLayout.itemsY = (ListLayout.contentX + ListLayout.headerHeight + 4);
                        ListLayout.infoX = (ListLayout.boxX + ListLayout.spacing);
                        ListLayout.infoY = (ListLayout.itemsY + ListLayout.itemSize + 2
                                * ListLayout.spacing);
                        ListLayout.infoWidth = ListLayout.boxWidth
                                - 2 * ListLayout.spacing;
                        ListLayout.infoHeight = ((ListLayout.boxHeight - ListLayout.itemSize - ListLayout.headerHeight) - 3
                                * ListLayout.spacing);
                        // Visible tabs never exceed the groups available.
                        if ((ListLayout.visibleGroups = PlaylistState.groupCount) > ListLayout.maxGroups)
                            ListLayout.visibleGroups = ListLayout.maxGroups;
                        // The menu opens in tab navigation with fresh text panels; buildMenuOpen
                        // is raised last, after every panel exists.
                        PlaylistState.editMode = 1;
                        titleBaseY = GraphicsTable.getFontHeight(1);
                        titleLabel = new TextPanel(ListLayout.contentWidth - 8,
                                titleBaseY, 5);
                        titleLabel.setDragOrigin(20, 0);
                        panelHeight = ListLayout.infoHeight - 16;
                        panelLabel = new TextPanel(ListLayout.infoWidth - 16, panelHeight, 0);
                        panelLabel.setDragOrigin(0, 0);
                        // The panel's scroll bar sits 16 pixels left of the info width plus half a
                        // width of sprite 340, less 3 pixels.
                        panelLabel.scrollBarX = (ListLayout.infoWidth - 16 + GraphicsTable
                                .getSpriteWidth(340) / 2) - 3;
                        PlaylistState.selectItem(PlaylistState.groupItems[PlaylistState.groupIndex
                                + PlaylistState.groupOffset][PlaylistState.itemIndex
                                + PlaylistState.itemOffset]);
                        buildMenuOpen = true;
                    }
                    else if ((buildMode) || (moveMode))
                    {
                        // In placement modes the key rotates the object and refreshes the preview.
                        rotation = (rotation + 1) % rotationCount;
                        GameBoard.refreshPlacement();
                        Sound.queueChannel(9);
                    }
                }
                break;
            // Key 8 boosts the running check-in or speeds up a running treatment.
            case 8:
                if (checkInActive)
                {
                    if (BattleState.phase > 0)
                        BattleState.boostPending = true;
                    break;
                }
                if ((treatmentActive) && (GameState.gameState > 0))
                {
                    GameState.speedMul = 4;
                }
                break;
            // Key 9 is the back key.
            case 9:
                if (dialogOpen)
                {
                    // These checks are separate ifs, so a back press on an opening dialog snaps it
                    // open and is then handled as on an open dialog within the same press.
                    if (dialogSlide == -1)
                    {
                        dialogSlide = 0;
                        dialogTimer = 0;
                    }
                    if (dialogSlide == 1)
                    {
                        dialogTimer = 100;
                    }
                    if (dialogSlide == 0)
                    {
                        // Dialog 1 moves on to dialog 2; dialog 2 plays a random sound of group 2
                        // and closes.
                        if (dialogType == 1)
                        {
                            GameBoard.showDialog(2);
                        }
                        else if (dialogType == 2)
                        {
                            Sound.playRandomOfGroup(2);
                            dialogSlide = 1;
                        }
                        else if (dialogType == 6)
                        {
                            k = selectedStaff;
                            // Dialog 6: unit ids of 200 and above map to staff row id - 200, which
                            // gets status 2 in column 1 and in its roomStaffState entry; its
                            // occupancy is released and the unit walks to GameBoard.liftX, liftY
                            // with unit columns 7 and 14 set.
                            if ((j = UnitManager.unitTable[k][0] - 200) >= 0)
                            {
                                UnitAi.staffTable[j][1] = 2;
                                roomStaffState[UnitAi.staffTable[j][13]] = 2;
                                UnitAi.releaseOccupancy(k);
                                UnitManager.moveUnit(k, GameBoard.liftX,
                                        GameBoard.liftY, false, false);
                                UnitManager.unitTable[k][7] = 10000;
                                UnitManager.unitTable[k][14] = 111;
                            }
                            staffDialog = false;
                            dialogSlide = 1;
                        }
                        else if (dialogType == 7)
                        {
                            staffDialog = false;
                            dialogSlide = 1;
                        }
                        else if (dialogType == 15)
                        {
                            // Dialog 15 closes at once without sliding and returns to the menu.
                            dialogSlide = 0;
                            dialogTimer = 0;
                            dialogOpen = false;
                            HG.popMenu();
                            HG.setMenuState(0);
                        }
                        else if (dialogType == 4)
                            dialogSlide = 1;
                        else if (dialogType == 3)
                            GameBoard.showDialog(31);
                        else
                            dialogSlide = 1;
                    }
                    break;
                }
                // With no dialog, back closes the innermost open panel; in the build menu
                // description mode returns to tab navigation first.
                if (buildMenuOpen)
                {
                    if (PlaylistState.editMode == 0)
                    {
                        PlaylistState.editMode = 1;
                        break;
                    }
                    GameBoard.closeMenu();
                    break;
                }
                if (infoMode)
                {
                    GameBoard.closeInfo();
                    break;
                }
                if (choiceOpen)
                {
                    // Leaving the check-in result list or a running check-in asks through dialog
                    // 13, a running treatment through dialog 14; other choice kinds close
                    // directly.
                    if (choiceKind == 0)
                    {
                        GameBoard.showDialog(13);
                        break;
                    }
                    GameBoard.closeTask();
                    break;
                }
                if (staffListOpen)
                {
                    GameBoard.closeStaffDialogs();
                    break;
                }
                if (avatarEditorOpen)
                {
                    GameBoard.endTutorial();
                    break;
                }
                if (treatmentActive)
                {
                    GameBoard.showDialog(14);
                    break;
                }
                if (checkInActive)
                {
                    GameBoard.showDialog(13);
                    break;
                }
                // With nothing open and no placement, back sets menu state 7.
                if ((!buildMode) && (!moveMode))
                {
                    HG.setMenuState(7);
                    break;
                }
                if (buildMode)
                {
                    GameBoard.cancelBuild();
                    break;
                }
                // Cancelling a move puts the object back: the original rotation is restored,
                // placements are recomputed, the object is placed and registered at its origin,
                // then the candidates are cleared and effects updated.
                if (moveMode)
                {
                    GameBoard.cancelMove();
                    rotation = moveOriginRotation;
                    GameBoard.findPlacements(selectedType, wallMounted);
                    GameBoard.placeObject(moveOriginX, moveOriginY,
                            selectedType, false);
                    EntityTable.place(selectedType, moveOriginX,
                            moveOriginY, moveOriginRotation, -1);
                    GameBoard.clearCandidates();
                    GameBoard.updateEffects();
                }
                break;
            // Diagonal keys 11, 13, 17 and 19 move only when nothing is open, and x moves twice as
            // far as y: step 3 moves 6 across and 3 up or down.
            case 11:
                if ((!dialogOpen) && (!infoMode) && (!buildMenuOpen) && (!choiceOpen)
                        && (!avatarEditorOpen) && (!staffListOpen) && (!treatmentActive) && (!checkInActive))
                {
                    cursorX -= moveStep << 1;
                    cursorY -= moveStep;
                    if (++moveStep > moveStepLimit)
                        moveStep--;
                }
                break;
            case 13:
                if ((!dialogOpen) && (!infoMode) && (!buildMenuOpen) && (!choiceOpen)
                        && (!avatarEditorOpen) && (!staffListOpen) && (!treatmentActive) && (!checkInActive))
                {
                    cursorX += moveStep << 1;
                    cursorY -= moveStep;
                    if (++moveStep > moveStepLimit)
                        moveStep--;
                }
                break;
            case 17:
                if ((!dialogOpen) && (!infoMode) && (!buildMenuOpen) && (!choiceOpen)
                        && (!avatarEditorOpen) && (!staffListOpen) && (!treatmentActive) && (!checkInActive))
                {
                    cursorX -= moveStep << 1;
                    cursorY += moveStep;
                    if (++moveStep > moveStepLimit)
                        moveStep--;
                }
                break;
            case 19:
                if ((!dialogOpen) && (!infoMode) && (!buildMenuOpen) && (!choiceOpen)
                        && (!avatarEditorOpen) && (!staffListOpen) && (!treatmentActive) && (!checkInActive))
                {
                    cursorX += moveStep << 1;
                    cursorY += moveStep;
                    if (++moveStep > moveStepLimit)
                        moveStep--;
                }
                break;
            // Key 20 requests whole-board walls for the next update.
            case 20:
                outlineAllWalls = true;
                break;
            // Key 21 recentres: the cursor returns to its anchor at the middle of a tile and the
            // camera target to unit 0.
            case 21:
                if ((!dialogOpen) && (!infoMode) && (!buildMenuOpen) && (!choiceOpen)
                        && (!avatarEditorOpen) && (!moveMode) && (!buildMode) && (!staffListOpen)
                        && (!treatmentActive) && (!checkInActive))
                {
                    cursorX = viewOffsetX + MapRenderer.tileWidth / 2;
                    cursorY = viewOffsetY + MapRenderer.tileHeight / 2;
                    j = GameBoard.tileToScreen(UnitManager.unitTable[0][1],
                            UnitManager.unitTable[0][2]);
                    viewTargetX = j % 8192 - 4096;
                    viewTargetY = j / 8192 - 4096;
                }
                break;
            }
            break;
        case 1:
            handled = MoreGamesBridge.handleKeyEvent(key, repeated);
            break;
        }
        return handled;
    }

    /**
     * Clears the input cooldown and drops the cursor acceleration to its base in the game state;
     * always returns false.
     */
    public static boolean resetInputState()
    {
        switch (HG.getState())
        {
        case 0:
            inputCooldown = 0;
            moveStep = moveStepBase;
            break;
        }
        return false;
    }

    /**
     * Only one fixed code is recognised; it sets menu state 8 and unpauses.
     */
    public static void onCheatCode(long code)
    {
        if (code == 1149405286L)
        {
            HG.setMenuState(8);
            HG.setPause(false);
        }
    }

    /**
     * Draws the game state back to front: background and map, then whichever panels are open, the
     * cursor, the staff dialog and the top HUD, and finally the soft-key cursors. It also writes
     * layout values that input reads, such as ListLayout.visibleItems.
     */
    public static void paintGame(Graphics graphics)
    {
        int i1, i2, i3, i4;

        switch (HG.getState())
        {
        case 0:

            drawn = true;
            GraphicsTable.fillBackground(graphics, 0x200000);
            MapRenderer.drawMapTiles(graphics, viewX, viewY);
            if (buildMenuOpen)
            {
                // i1 holds the height taken by the optional slider, so the info box below it
                // shrinks by that much.
                i1 = 0;
                // The menu frame is a filled box inside four nested outlines, each one pixel
                // further out.
                graphics.setColor(0x4043AE);
                graphics.fillRect(ListLayout.boxX, ListLayout.offsetY + ListLayout.boxY,
                        ListLayout.boxWidth, ListLayout.boxHeight + (ListLayout.spacing << 1));
                graphics.setColor(0xA0A0A0);
                graphics.drawRect(ListLayout.boxX + 1, ListLayout.offsetY + ListLayout.boxY + 1,
                        ListLayout.boxWidth - 3, ListLayout.boxHeight + (ListLayout.spacing << 1) - 3);
                graphics.setColor(0xFFFFFF);
                graphics.drawRect(ListLayout.boxX, ListLayout.offsetY + ListLayout.boxY,
                        ListLayout.boxWidth - 1, ListLayout.boxHeight + (ListLayout.spacing << 1) - 1);
                graphics.setColor(0);
                graphics.drawRect(ListLayout.boxX - 1, ListLayout.offsetY + ListLayout.boxY - 1,
                        ListLayout.boxWidth + 1, ListLayout.boxHeight + (ListLayout.spacing << 1) + 1);
                graphics.drawRect(ListLayout.boxX - 2, ListLayout.offsetY + ListLayout.boxY - 2,
                        ListLayout.boxWidth + 3, ListLayout.boxHeight + (ListLayout.spacing << 1) + 3);

                if (titleLabel != null)
                    titleLabel.paint(graphics, ListLayout.innerPadding + 4,
                            ListLayout.offsetY + ListLayout.contentX, 20);
                // Items shown for the current group, at most one row; key 4 relies on this value
                // being set here during painting.
                if ((ListLayout.visibleItems = PlaylistState.groupSizes[PlaylistState.groupIndex
                        + PlaylistState.groupOffset]) > ListLayout.itemsPerRow)
                    ListLayout.visibleItems = ListLayout.itemsPerRow;
                for (i2 = 0; i2 < ListLayout.visibleItems; i2++)
                {
                    byte item = PlaylistState.groupItems[PlaylistState.groupIndex
                            + PlaylistState.groupOffset][i2 + PlaylistState.itemOffset];
                    i3 = 349;
                    i4 = 0x32349F;
                    // Only the selected item in tab navigation gets the highlighted frame.
                    if (i2 == PlaylistState.itemIndex)
                    {
                        i3 = 348;
                        i4 = 0x2A29CD;
                        if (PlaylistState.editMode == 0)
                        {
                            i3 = 349;
                            i4 = 0x32349F;
                        }
                    }
                    GraphicsTable.drawNineSlice(graphics, ListLayout.itemsX
                            + ListLayout.itemWidth * i2, ListLayout.offsetY
                            + ListLayout.itemsY, ListLayout.itemWidth - 4,
                            ListLayout.itemSize, i3, -1, i4, true);
                    // Icon sprite and frame come from the object's columns 13 and 14.
                    GraphicsTable.drawSpriteFrame(graphics, ListLayout.itemsX
                            + ListLayout.itemWidth * i2 + ListLayout.itemSize / 2,
                            ListLayout.offsetY + ListLayout.itemsY + ListLayout.itemWidth
                                    / 2, GameData.objects[item][13],
                            GameData.objects[item][14], 3);
                }

                if (PlaylistState.showSlider)
                {
                    GraphicsTable.drawSpriteFrame(graphics, ListLayout.infoX
                            + 2, ListLayout.offsetY + ListLayout.infoY
                            + ListLayout.sliderBarHeight / 2, 2, 7, 6);
                    GraphicsTable.drawSpriteFrame(graphics, ListLayout.infoX
                            + ListLayout.infoWidth - 2, ListLayout.offsetY + ListLayout.infoY
                            + ListLayout.sliderBarHeight / 2, 2, 8, 10);
                    // Knob position is the item index over the last index times the track length:
                    // item 2 of 5 on a 100-pixel track sits at 50.
                    i2 = PlaylistState.groupSizes[PlaylistState.groupIndex
                            + PlaylistState.groupOffset] - 1;
                    i3 = ListLayout.infoWidth - 8 - 2
                            * GraphicsTable.getSpriteWidth(2) - 32;
                    i4 = (PlaylistState.itemIndex + PlaylistState.itemOffset)
                            * i3
                            / i2;
                    graphics.setColor(0);
                    graphics.fillRect(ListLayout.infoX
                            + 4 + GraphicsTable.getSpriteWidth(2) + i4,
                            ListLayout.offsetY + ListLayout.infoY + 4, 32,
                            ListLayout.sliderBarHeight - 8);
                    graphics.setColor(0xEAE9ED);
                    graphics.fillRect(ListLayout.infoX
                            + 4 + GraphicsTable.getSpriteWidth(2) + i4 + 1,
                            ListLayout.offsetY + ListLayout.infoY + 4 + 1,
                            30, ListLayout.sliderBarHeight - 8 - 2);
                    graphics.setColor(0x686481);
                    graphics.fillRect(ListLayout.infoX
                            + 4 + GraphicsTable.getSpriteWidth(2) + i4 + 2,
                            ListLayout.offsetY + ListLayout.infoY + 4 + 1 + 3,
                            29, ListLayout.sliderBarHeight - 11 - 2);
                    i1 = ListLayout.sliderBarHeight;
                }
                if (PlaylistState.editMode == 1)
                    GraphicsTable.drawNineSlice(graphics, ListLayout.infoX, ListLayout.offsetY
                            + ListLayout.infoY + i1, ListLayout.infoWidth,
                            ListLayout.infoHeight - i1, 342, -1, 0x161342, true);
                else
                    GraphicsTable.drawNineSlice(graphics, ListLayout.infoX, ListLayout.offsetY
                            + ListLayout.infoY + i1, ListLayout.infoWidth,
                            ListLayout.infoHeight - i1, 340, -1, 0x4043AE, true);
                if (panelLabel != null)
                    panelLabel.paint(graphics, ListLayout.infoX + 8,
                            ListLayout.offsetY + ListLayout.infoY + 8
                                    + i1, 20);
                // The tag switches from sprite 72 to 73 when PlaylistState.heat exceeds money;
                // while blinkTimer counts down the tag shows only when blinkTimer % 4 is 0 or 1,
                // flashing every two frames.
                i2 = 72;
                if (PlaylistState.heat > money && PlaylistState.heat > 0)
                    i2 = 73;
                if ((PlaylistState.blinkTimer % 4) < 2)
                {
                    GraphicsTable.drawSpriteFrame(graphics, ListLayout.itemsX
                            + ListLayout.itemWidth * PlaylistState.itemIndex
                            + ListLayout.itemSize / 2 + 3, ListLayout.offsetY
                            + ListLayout.itemsY + ListLayout.itemWidth
                            - 7, i2, 0, 3);
                    // The sprite left of the number is shifted by half the number's width, digit
                    // count times the width of sprite 27, so the pair stays centred.
                    GraphicsTable.drawSpriteFrame(graphics, ListLayout.itemsX
                            + ListLayout.itemWidth * PlaylistState.itemIndex
                            + ListLayout.itemSize / 2 + 14
                            - GraphicsTable.getSpriteWidth(27)
                            * MapRenderer.digitCount(PlaylistState.heat)
                            / 2, ListLayout.offsetY
                            + ListLayout.itemsY + ListLayout.itemWidth
                            - 6, 24, 0, 10);
                    GraphicsTable.drawNumber(graphics, ListLayout.itemsX
                            + ListLayout.itemWidth * PlaylistState.itemIndex
                            + ListLayout.itemSize / 2 + 14, ListLayout.offsetY
                            + ListLayout.itemsY + ListLayout.itemWidth
                            - 6, PlaylistState.heat, 3, 27);
                }
                // Tabs: the selected one uses sprite 352, shifted 4 left and 2 up, only while tab
                // navigation is active.
                for (i3 = 0; i3 < ListLayout.visibleGroups; i3++)
                {
                    i4 = 353;
                    int dx = 0;
                    int dy = 0;
                    if ((i3 == PlaylistState.groupIndex)
                            && (PlaylistState.editMode != 0))
                    {
                        i4 = 352;
                        dx = -4;
                        dy = -2;
                    }
                    GraphicsTable.drawImage(graphics, ListLayout.tabX
                            + dx, ListLayout.offsetY + ListLayout.tabsY + i3
                            * ListLayout.labelTop + dy, i4);
                    GraphicsTable.drawSpriteFrame(graphics,
                            ListLayout.tabX + ListLayout.rowHeight / 2 + dx / 2,
                            ListLayout.offsetY + ListLayout.tabsY + i3
                                    * ListLayout.labelTop + ListLayout.labelTop / 2,
                            23,
                            PlaylistState.groupLabels[i3 + PlaylistState.groupOffset], 3);
                }

                MapRenderer.drawRightCursor(graphics, 1);
                MapRenderer.drawLeftCursor(graphics, 0);
            }
            // Info header height adds the expanded text area and padding: four spacings plus the
            // slider row when expanded, 4 pixels when collapsed.
            if (infoMode)
            {
                if (ListLayout.expandHeight > 0)
                {
                    i1 = 4 * ListLayout.spacing;
                    if (PlaylistState.sliderMode)
                        i1 += ListLayout.detailTop;
                }
                else
                    i1 = 4;
                GraphicsTable.drawNineSlice(graphics, ListLayout.innerPadding, ListLayout.contentX
                        + ListLayout.offsetY, ListLayout.contentWidth, ListLayout.headerHeight
                        + ListLayout.expandHeight + i1, 343, -1, 0x4043AE, true);
                if (ListLayout.expandHeight > 0)
                {
                    GraphicsTable.drawNineSlice(graphics, ListLayout.innerPadding, ListLayout.contentX
                            + ListLayout.offsetY + ListLayout.headerHeight,
                            ListLayout.contentWidth, ListLayout.expandHeight
                                    + 3 * ListLayout.spacing, 340, -1, 0x4043AE, true);
                    if (panelLabel != null)
                        panelLabel.paint(graphics, ListLayout.innerPadding
                                + 2 * ListLayout.spacing, ListLayout.contentX
                                + ListLayout.offsetY + ListLayout.headerHeight + 2
                                + ListLayout.spacing, 20);
                    if (PlaylistState.sliderMode)
                    {
                        GraphicsTable.drawSpriteFrame(graphics, ListLayout.innerPadding
                                + 6, ListLayout.contentX + ListLayout.offsetY
                                + ListLayout.headerHeight + ListLayout.expandHeight
                                + 3 * ListLayout.spacing + ListLayout.detailTop / 2,
                                2, 7, 6);
                        GraphicsTable.drawSpriteFrame(graphics, ListLayout.innerPadding
                                + ListLayout.contentWidth - 6, ListLayout.contentX
                                + ListLayout.offsetY + ListLayout.headerHeight
                                + ListLayout.expandHeight + 3 * ListLayout.spacing
                                + ListLayout.detailTop / 2, 2, 8, 10);
                        // Price slider: offsets from minus to plus the range map onto the track,
                        // so with range 5 an offset of -5 sits at 0, 0 in the middle and 5 at the
                        // end.
                        i2 = GameData.servicePrices[PlaylistState.optionIndex][1] << 1;
                        i3 = ListLayout.contentWidth - 16
                                - 2 * GraphicsTable.getSpriteWidth(2) - 32;
                        i4 = (priceSettings[PlaylistState.optionIndex] + i2 / 2) * i3 / i2;
                        graphics.setColor(0);
                        graphics.fillRect(ListLayout.innerPadding
                                + 8 + GraphicsTable.getSpriteWidth(2) + i4, ListLayout.contentX
                                + ListLayout.offsetY + ListLayout.headerHeight
                                + ListLayout.expandHeight + 7 + 2 * ListLayout.spacing,
                                32, ListLayout.detailTop - 6);
                        graphics.setColor(0xEAE9ED);
                        graphics.fillRect(ListLayout.innerPadding
                                + 8 + GraphicsTable.getSpriteWidth(2) + i4 + 1,
                                ListLayout.contentX + ListLayout.offsetY
                                        + ListLayout.headerHeight + ListLayout.expandHeight + 7
                                        + 2 * ListLayout.spacing + 1, 30,
                                ListLayout.detailTop - 6 - 2);
                        graphics.setColor(0x686481);
                        graphics.fillRect(ListLayout.innerPadding
                                + 8 + GraphicsTable.getSpriteWidth(2) + i4 + 2,
                                ListLayout.contentX + ListLayout.offsetY
                                        + ListLayout.headerHeight + ListLayout.expandHeight + 7
                                        + 2 * ListLayout.spacing + 4 + 1, 29,
                                ListLayout.detailTop - 10 - 2);
                        // The shown price is the base price plus the offset.
                        GraphicsTable.drawNumber(graphics, ListLayout.innerPadding
                                + ListLayout.contentWidth / 2, ListLayout.contentX
                                + ListLayout.offsetY + ListLayout.headerHeight
                                + ListLayout.expandHeight + 6 + 2 * ListLayout.spacing,
                                GameData.servicePrices[PlaylistState.optionIndex][0]
                                        + priceSettings[PlaylistState.optionIndex], 17, 27);

                        GraphicsTable.drawSpriteFrame(
                                graphics,
                                ListLayout.innerPadding
                                        + ListLayout.contentWidth
                                        / 2
                                        - GraphicsTable.getSpriteWidth(27)
                                        * MapRenderer
                                                .digitCount(GameData.servicePrices[PlaylistState.optionIndex][0]
                                                        + priceSettings[PlaylistState.optionIndex])
                                        / 2, ListLayout.contentX + ListLayout.offsetY
                                        + ListLayout.headerHeight + ListLayout.expandHeight
                                        + 6 + 2 * ListLayout.spacing, 24, 0, 24);
                    }
                }
                // Track tabs: the selected one is drawn 2 pixels up and left with sprite 350, and
                // each icon frame is trackOrder modulo 6.
                for (i2 = 0; i2 < PlaylistState.trackCount; i2++)
                {
                    if (i2 == PlaylistState.trackIndex)
                    {
                        GraphicsTable.drawImage(graphics, ListLayout.gutter + i2
                                * ListLayout.rowHeight - 2, ListLayout.leftOffset
                                + ListLayout.offsetY + 2, 350);
                        GraphicsTable.drawSpriteFrame(graphics, ListLayout.gutter + i2
                                * ListLayout.rowHeight + ListLayout.rowHeight
                                / 2 + 1, ListLayout.leftOffset + ListLayout.offsetY
                                + ListLayout.labelTop / 2 + 2, 17,
                                PlaylistState.trackOrder[i2] % 6, 3);
                    }
                    else
                    {
                        GraphicsTable.drawImage(graphics, ListLayout.gutter + i2
                                * ListLayout.rowHeight, ListLayout.leftOffset
                                + ListLayout.offsetY + 4, 351);
                        GraphicsTable.drawSpriteFrame(graphics, ListLayout.gutter + i2
                                * ListLayout.rowHeight + ListLayout.rowHeight
                                / 2, ListLayout.leftOffset + ListLayout.offsetY
                                + ListLayout.labelTop / 2 + 4, 17,
                                PlaylistState.trackOrder[i2] % 6, 3);
                    }
                }
                if (titleLabel != null)
                    titleLabel.paint(graphics, ListLayout.innerPadding
                            + 2 * ListLayout.spacing, ListLayout.contentX
                            + ListLayout.offsetY + 4, 20);

                MapRenderer.drawRightCursor(graphics, 1);
                MapRenderer.drawLeftCursor(graphics, 0);
            }
            // Check-in and treatment panels hide their soft-key cursors while a dialog covers
            // them.
            if (checkInActive)
            {
                StatusPanel.paintPanel(graphics, 1, true);
                if (!dialogOpen)
                {
                    MapRenderer.drawRightCursor(graphics, 10);
                    MapRenderer.drawLeftCursor(graphics, 0);
                }
            }
            if (choiceOpen)
            {
                // While the check-in result list is shown, each paint lowers BattleState.stepIndex
                // by one until it reaches 0.
                if (choiceKind == 0)
                {
                    if (BattleState.stepIndex > 0)
                        BattleState.stepIndex--;
                    StatusPanel.paintPanel(graphics, 1, false);
                }
                ListLayout.paintRows(graphics);
            }
            if (treatmentActive)
            {
                StatusPanel.paintPanel(graphics, 2, true);
                if (!dialogOpen)
                {
                    MapRenderer.drawRightCursor(graphics, 10);
                    MapRenderer.drawLeftCursor(graphics, 0);
                }
            }
            if (avatarEditorOpen)
            {
                MapRenderer.drawPartyIcons(graphics);
                MapRenderer.drawRightCursor(graphics, 1);
                MapRenderer.drawLeftCursor(graphics, 0);
            }
            // Soft keys for a dialog show only once it is fully open.
            if (dialogOpen)
            {
                MapRenderer.drawSidePanel(graphics);
                if (dialogSlide == 0)
                {
                    MapRenderer.drawRightCursor(graphics, 1);
                    MapRenderer.drawLeftCursor(graphics, 0);
                }
            }
            // The free-map cursor is drawn only when nothing covers the map.
            if ((!buildMenuOpen) && (!infoMode) && (!checkInActive)
                    && (!choiceOpen) && (!treatmentActive)
                    && (!dialogOpen) && (!staffDialog) && (!avatarEditorOpen))
                MapRenderer.drawRightCursor(graphics, 2);

            if (staffListOpen)
                MapRenderer.drawRightCursor(graphics, 1);
            // Staff dialog, drawn unless a dialog is sliding: four stat bars, the name below them,
            // and arrows when several slots exist.
            if ((staffDialog) && ((!dialogOpen) || (dialogSlide == 0)))
            {
                int slot = PlaylistState.slotCursor;
                ListLayout.spacing = 4;
                ListLayout.statScale = 40;
                int track = PlaylistState.trackAt(slot);
                // Bars stand on a line a sprite 2 height, 32 pixels and a font line above the
                // bottom; four 32-pixel columns with three gaps are centred, so (240 - 128 - 12) /
                // 2 = 50.
                i1 = GraphicsTable.screenHeight - 4
                        - GraphicsTable.getSpriteHeight(2) - 32 - GraphicsTable.getFontHeight(1);
                i2 = (GraphicsTable.screenWidth - 128 - 3
                        * ListLayout.spacing) / 2;
                for (i3 = 0; i3 < 4; i3++)
                {
                    GraphicsTable.drawSpriteFrame(graphics, i2 + 16, i1, 346, 0, 33);
                    int stat;
                    // Hired staff use staffTable columns 4 to 7; slots without staff use their
                    // staff type's columns 0 to 3.
                    if (track >= 0)
                        stat = UnitAi.staffTable[track][i3 + 4];
                    else
                        stat = GameData.staffTypes[PlaylistState.slotIds[slot]][i3];
                    // Bar height is the stat scaled to 40 pixels per 100 and built from sprite 347
                    // segments: stat 75 gives 30 pixels, which with 8-pixel segments is 3 whole
                    // ones plus 6, drawn as four sprites raised by the remainder.
                    int barHeight = stat * ListLayout.statScale / 100;
                    int rest = barHeight % GraphicsTable.getSpriteHeight(347);
                    int segments = barHeight / GraphicsTable.getSpriteHeight(347);
                    for (int segment = 0; segment <= segments; segment++)
                        GraphicsTable.drawSpriteFrame(graphics, i2 + 16, i1
                                - segment
                                * GraphicsTable.getSpriteHeight(347)
                                - rest, 347, 0, 17);
                    GraphicsTable.drawImage(graphics, i2, i1, 344);
                    GraphicsTable.drawSpriteFrame(graphics, i2 + 16, i1 + 16, 18,
                            i3, 3);
                    i2 += 32 + ListLayout.spacing;
                }

                i3 = i1 + 32 + 4;
                String name = Text
                        .get(GameData.staffTypes[PlaylistState.slotIds[slot]][6]);
                i4 = GraphicsTable.measureString(name, GraphicsTable.getFont(1));
                GraphicsTable.drawText(graphics, GraphicsTable.screenWidth / 2, i3, name, 1,
                        17, 1, 0xFFFFFF, 0);
                if (PlaylistState.slotCount > 1)
                {
                    GraphicsTable.drawSpriteFrame(graphics, GraphicsTable.screenWidth / 2
                            - i4 / 2 - 2, i3 + GraphicsTable.getFontHeight(1)
                            / 2, 2, 7, 10);
                    GraphicsTable.drawSpriteFrame(graphics, GraphicsTable.screenWidth / 2
                            + i4 / 2 + 2, i3 + GraphicsTable.getFontHeight(1)
                            / 2, 2, 8, 6);
                }
            }

            MapRenderer.drawTopHud(graphics);
            // Cleared after drawing, so whole-board walls last one frame per key 20.
            outlineAllWalls = false;

            // Soft keys for the free map: frame 4 normally, 9 while placing.
            if ((!buildMenuOpen) && (!infoMode) && (!checkInActive) && (!choiceOpen)
                    && (!treatmentActive) && (!dialogOpen) && (!staffDialog)
                    && (!avatarEditorOpen))
            {
                if ((!buildMode) && (!moveMode))
                {
                    MapRenderer.drawLeftCursor(graphics, 4);
                    return;
                }
                MapRenderer.drawLeftCursor(graphics, 9);
                return;
            }
            break;

        case 1:
            MoreGamesBridge.paint(graphics);
            break;
        }
    }

    /**
     * Fade length for a fade type: 20 for type 0, 0 for any other.
     */
    public static int getFadeLength(int fadeType)
    {
        int length = 0;
        switch (fadeType)
        {
        case 0:
            length = 20;
            break;
        }
        return length;
    }

    /**
     * Draws a loading bar clipped to percent of its width with the label from text 65680 below it,
     * centred in the screen area under sprite 0 and moved down by offsetY.
     */
    private static void drawStatusBar(Graphics graphics, int percent, int offsetY)
    {
        int span = (GraphicsTable.screenWidth << 1) / 3;
        int barHeight = GraphicsTable.getSpriteHeight(12);
        // bar width rounded up to whole 32 pixel tiles
        int width = (span / 32 + 1) << 5;
        int x = (GraphicsTable.screenWidth - width) / 2;
        // The fill is a share of the tiled width: 50 percent of 192 is 96.
        int filled = width * percent / 100;
        int top = GraphicsTable.getSpriteHeight(0);
        int area = GraphicsTable.screenHeight - top;
        int fontHeight = GraphicsTable.getFontHeight(2);
        int y = top + (area - fontHeight / 2) / 2 - barHeight + offsetY;
        int textY = top + (area + fontHeight / 2) / 2 + offsetY;
        // Only the filled part shows through the clip, which is reset to the whole screen before
        // the label is drawn.
        graphics.clipRect(x, y, filled, barHeight);
        GraphicsTable.drawTiledRow(graphics, x, y, width, 12);
        graphics.setClip(0, 0, GraphicsTable.screenWidth, GraphicsTable.screenHeight);
        String label = Text.get(65680);
        GraphicsTable.drawText(graphics, GraphicsTable.screenWidth / 2, textY, label, 2, 17, 2,
                0xFFFFFF, 0x330000);
    }

    /**
     * Checkerboard wipe for type 0. Progress runs 0..750 over the fade; cells of one parity appear
     * first and the other 250 progress later, chosen by mode. The covered rows and columns grow by
     * one per 50 progress up to 10, each cell grows from 1 pixel to a tenth of the screen, and a
     * loading bar slides up from the bottom.
     */
    public static void drawTransition(Graphics graphics, int type, int elapsed, int length, int mode)
    {
        switch (type)
        {
        case 0:
        {
            // Halfway, progress 375 gives 7 even and 2 odd rows and columns; in mode 1 even cells
            // are at size 375 of 500 and odd ones at 125.
            int progress = (elapsed * 750) / length;
            int evenCount = progress / 50;
            int oddCount = (progress - 250) / 50;
            int evenSize;
            int oddSize;
            if (mode == 1)
            {
                evenSize = progress;
                oddSize = progress - 250;
            }
            else
            {
                evenSize = progress - 250;
                oddSize = progress;
            }
            if (evenSize > 500)
                evenSize = 500;
            if (oddSize > 500)
                oddSize = 500;
            if (evenSize < 0)
                evenSize = 0;
            if (oddSize < 0)
                oddSize = 0;
            if (evenCount > 10)
                evenCount = 10;
            if (oddCount > 10)
                oddCount = 10;
            if (evenCount > 0)
            {
                // Cells fill a square from the top-left corner, since column and row both run
                // below the same count.
                for (int col = 0; col < evenCount; col++)
                {
                    for (int row = 0; row < evenCount; row++)
                    {
                        if (((col + row) % 2) == 0)
                        {
                            graphics.setColor(0x870D11);
                            // The cell centre is the middle of its tenth of the screen, (2 * col +
                            // 1) / 20 of the width, and its size is width / 10 * size / 500 + 1,
                            // so 24 * 375 / 500 + 1 = 19 pixels on a 240-pixel screen.
                            graphics.fillRect(GraphicsTable.screenWidth * ((col << 1) + 1) / 20 - ((GraphicsTable.screenWidth / 10 * evenSize) / 500 + 1) / 2, GraphicsTable.screenHeight
                                    * ((row << 1) + 1) / 20 - ((GraphicsTable.screenHeight / 10 * evenSize) / 500 + 1) / 2, (GraphicsTable.screenWidth / 10 * evenSize) / 500 + 1, (GraphicsTable.screenHeight / 10 * evenSize) / 500 + 1);
                        }
                    }
                }
            }
            if (oddCount > 0)
            {
                for (int col = 0; col < oddCount; col++)
                {
                    for (int row = 0; row < oddCount; row++)
                    {
                        if (((col + row) % 2) == 1)
                        {
                            graphics.setColor(0x870D11);
                            graphics.fillRect(GraphicsTable.screenWidth * ((col << 1) + 1) / 20 - ((GraphicsTable.screenWidth / 10 * oddSize) / 500 + 1) / 2, GraphicsTable.screenHeight
                                    * ((row << 1) + 1) / 20 - ((GraphicsTable.screenHeight / 10 * oddSize) / 500 + 1) / 2, (GraphicsTable.screenWidth / 10 * oddSize) / 500 + 1, (GraphicsTable.screenHeight / 10 * oddSize) / 500 + 1);
                        }
                    }
                }
            }
            // The bar offset falls from a full screen height to 0 as elapsed reaches length.
            drawStatusBar(graphics, 0, GraphicsTable.screenHeight - elapsed * GraphicsTable.screenHeight
                    / length);
            break;
        }
        }
    }

    /**
     * Help screen: a scrolling menu background when sprite 11 is available, otherwise a solid
     * fill, then three help texts wrapped to the screen width less 10, and infoLabel when
     * infoShown is set.
     */
    public static void drawHelpScreen(Graphics graphics)
    {
        if (GraphicsTable.hasSprite(11))
        {
            MenuRenderer.scrollX++;
            MenuRenderer.scrollY++;
            MenuRenderer.drawBackground(graphics);
        }
        else
        {
            graphics.setColor(0x870D11);
            graphics.fillRect(0, 0, GraphicsTable.screenWidth,
                    GraphicsTable.screenHeight);
        }
        String[] helpTextParts = Text.wrapText(
                new StringBuffer().append(Text.get(65756)).append("\n")
                        .append(Text.get(65757)).append(' ')
                        .append(Text.get(65634)).toString(),
                GraphicsTable.getFont(2), GraphicsTable.screenWidth - 10);

        int textHeight = GraphicsTable.getFontHeight(1);
        int textBaseY = GraphicsTable.getFontHeight(1);
        // Lines stack upward from the last line's y of screen height - 2 - (n - 1) * line height:
        // 3 lines of 16 pixels on a 320-pixel screen land at 254, 270 and 286.
        int textY = GraphicsTable.screenHeight - (2 + (helpTextParts.length - 1) * textHeight);
        int dropShadowColor = 0x330000;

        // lines are drawn bottom-up
        for (int i = helpTextParts.length - 1; i >= 0; i--)
        {
            GraphicsTable.drawText(graphics,
                    GraphicsTable.screenWidth / 2, textY, helpTextParts[i], 1, 17, 2,
                    0xFFFFFF, dropShadowColor);
            textY -= textBaseY;
        }

        if ((infoLabel != null) && (infoShown))
            infoLabel.paint(graphics, 8, 8, 20);
    }

    /**
     * Loading screen for a stage: stage 0 shows the splash with a thin bar beneath whose colour
     * blends with progress; stage 2 shows a finished checkerboard frame with the status bar.
     */
    public static void paintLoading(Graphics graphics, int stage, int progress)
    {
        int barY = 0;
        int barWidth = (GraphicsTable.screenWidth << 1) / 3;
        int barX = (GraphicsTable.screenWidth - barWidth) / 2;
        int filledWidth = (barWidth * progress) / 100;
        switch (stage)
        {
        case 0:
            Image image = HG.getSplash();
            GraphicsTable.fillBackground(graphics, 0xFFFFFF);
            graphics.drawImage(image, GraphicsTable.screenWidth / 2, GraphicsTable.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            // The bar sits 10 pixels below the splash image and spans two thirds of the screen
            // width, centred.
            barY = (GraphicsTable.screenHeight + image.getHeight()) / 2 + 10;
            graphics.setColor(GraphicsTable.blendColor(0xFFFFFF, 0x6989AF,
                    progress));
            graphics.drawRect(barX - 2, barY - 2, barWidth + 3, 8);
            graphics.fillRect(barX, barY, filledWidth, 5);

            // Any exception while fetching or drawing the label is swallowed so the splash and bar
            // still show.
            try
            {
                String loadingText = Text.get(65680);
                GraphicsTable.drawText(graphics, GraphicsTable.screenWidth / 2, barY + 5
                        + 5, loadingText, 2, 17, 0, 0x6989AF, 0x6989AF);
                return;
            }
            catch (Exception exception)
            {
                return;
            }

        case 2:
            GraphicsTable.fillBackground(graphics, 0);
            // Elapsed equal to length draws the wipe at its end state with every cell full size,
            // plus its own bar at offset 0 and 0 percent, over which the real progress bar is
            // drawn.
            drawTransition(graphics, 0, 750, 750, 1);
            drawStatusBar(graphics, progress, 0);
            break;
        }
    }
}
