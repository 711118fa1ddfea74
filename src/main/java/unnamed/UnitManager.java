/*
 * Moves units across a tile grid, one row of a shared short table per unit. addUnit claims a free
 * row. moveUnit picks a destination and a first waypoint, taken from a level path, a door tile, or
 * the target tile itself. updateUnit runs once per unit per tick. It finishes the player's task on
 * arrival and hands AI units to UnitAi. It then advances the path cursor, and either follows the
 * edge of a blocking obstacle or moves the sub-tile offset. The table, the GameScreen player-task
 * fields and GameBoard.bestPathRoom, which is read right after GameBoard.findPath, are shared, so
 * those calls must stay in that order.
 */
package unnamed;

public final class UnitManager {
    // One row per unit: [0] type, [1]/[2] tile position, [3]/[4] sub-tile offset,
    // [8]/[9] current waypoint, [18]/[19] final destination.
    public static short unitTable[][];
    /**
     * Incremented by addUnit; no method here decrements it.
     */
    public static int unitCount;

    /**
     * Adds a type-1 unit and registers id 1 in SortedIdList. The list is keyed by the type value,
     * because updateUnit passes column 0 to moveItem.
     */
    public static void spawnUnit(int x, int y, int direction) {
        addUnit(x, y, 1, direction);
        SortedIdList.insertSorted(1);
    }

    /**
     * Returns the row index it filled. Precondition: a row with column 0 equal to zero must exist,
     * because the scan has no upper bound, and type must be nonzero or the row still reads as
     * free. Columns 11 to 13, 17 to 19, 21, 23 and 24 are not reset, so a reused row keeps its old
     * values there until moveUnit or updateUnit writes them.
     */
    public static int addUnit(int tx, int ty, int type, int direction) {
        int index = 0;
        // Stops at the first free row, so units fill the lowest free indices first.
        for (index = 0; unitTable[index][0] != 0; index++) {
            ;
        }
        unitTable[index][0] = (short) type;
        unitTable[index][1] = (short) tx;
        unitTable[index][2] = (short) ty;
        // The waypoint starts on the unit's own tile. On its first centered tick, updateUnit
        // therefore sees it already at its waypoint.
        unitTable[index][8] = (short) tx;
        unitTable[index][9] = (short) ty;
        unitTable[index][3] = 0;
        unitTable[index][4] = 0;
        unitTable[index][5] = 0;
        unitTable[index][6] = 0;
        // Starts the counter that updateUnit lowers on ticks with more than 2 pixels of movement
        // and wraps back to 10000 at zero.
        unitTable[index][16] = 10000;
        unitTable[index][7] = 0;
        unitTable[index][15] = 0;
        // Mode 1 is direct walking toward the waypoint; updateUnit switches to mode 2 while
        // following an obstacle edge.
        unitTable[index][10] = 1;
        unitTable[index][14] = 0;
        // Minus one means no path cursor; updateUnit only walks the cursor when this is zero or
        // more.
        unitTable[index][20] = -1;
        unitTable[index][22] = (short) direction;
        // Minus one means no linked slot; findUnitByTarget matches on this column.
        unitTable[index][25] = -1;
        unitCount++;
        return index;
    }

    /**
     * Uses the same layout as packBits and overwrites the direction that addUnit stored in row 0,
     * column 22. The fourth choice lands in bits 7 to 9, which getFacing reads back.
     */
    public static void packHeroFlags() {
        unitTable[0][22] = (short) (GameScreen.avatarChoices[0] + (GameScreen.avatarChoices[1] << 1) + (GameScreen.avatarChoices[2] << 5) + (GameScreen.avatarChoices[3] << 7) + (GameScreen.avatarChoices[4] << 10));
    }

    /**
     * Fields sit at bit offsets 0, 1, 5, 7 and 10. They only stay separate when a fits in 1 bit, b
     * in 4, c in 2 and d in 3. Example: packBits(1, 2, 1, 5, 0) = 1 + 4 + 32 + 640 = 677.
     */
    public static int packBits(int a, int b, int c, int d, int e) {
        return a + (b << 1) + (c << 5) + (d << 7) + (e << 10);
    }

    /**
     * Mask 896 keeps bits 7 to 9, and dividing by 128 shifts them down. Example: 677 & 896 = 640,
     * and 640 / 128 = 5, the d value packed above.
     */
    public static int getFacing(int a) {
        return (a & 896) / 128;
    }

    /**
     * Writes a velocity of plus or minus 400, or 0, into columns 12 and 13 along one axis only:
     * the axis with the larger gap. On a tie the else branch keeps Y. Example: (2,3) to (5,4)
     * gives (400, 0), and (2,2) to (3,3) gives (0, 400). If from equals to, both become 0. That is
     * how a unit stops on reaching its waypoint.
     */
    private static void setDirection(int index, int fromX, int fromY, int toX, int toY, int speed) {
        int stepX = 0;
        int stepY = 0;
        if (toX - fromX > 0) {
            stepX = 400;
        }
        if (toX - fromX < 0) {
            stepX = -400;
        }
        if (toY - fromY > 0) {
            stepY = 400;
        }
        if (toY - fromY < 0) {
            stepY = -400;
        }
        if (Math.abs(toX - fromX) > Math.abs(toY - fromY)) {
            stepY = 0;
        } else {
            stepX = 0;
        }
        unitTable[index][12] = (short) stepX;
        unitTable[index][13] = (short) stepY;
    }

    /**
     * Tiles off the board always return false; updateUnit stops edge motion separately. An
     * on-board tile counts as blocked when it is not unlocked, or when it holds an object whose
     * type is below the last GameData.objects index and isWalkBlocked is false.
     */
    private static boolean isBlockedTile(int gx, int gy) {
        boolean blocked = false;
        if (gx >= 0 && gy >= 0 && gx < GameBoard.width && gy < GameBoard.height) {
            if (GameBoard.getObjectAt(gx, gy, false) > 0 && GameBoard.objectTypes[GameBoard.getObjectAt(gx, gy, false)] < GameData.objects.length - 1 && !GameBoard.isWalkBlocked(gx, gy)) {
                blocked = true;
            }
            if (!GameBoard.isUnlocked(gx, gy)) {
                blocked = true;
            }
        }
        return blocked;
    }

    /**
     * Thin wrapper so callers can pass short coordinates.
     */
    private static boolean isBlockedCoord(short x, short y) {
        return isBlockedTile(x, y);
    }

    /**
     * Stores in column 21 which side of the slot's footprint the unit stands on: 0 is the
     * smaller-y side, 1 the larger-x side, 2 the larger-y side and 3 the smaller-x side. A unit
     * inside the footprint gets 0.
     */
    public static void updateRegion(int unit, int slot) {
        byte type = EntityTable.slots[0][slot];
        int side = 0;
        int width = 0;
        int height = 0;
        short x = unitTable[unit][1];
        short y = unitTable[unit][2];
        int slotX = EntityTable.slots[1][slot];
        int slotY = EntityTable.slots[2][slot];
        // Bit 0 of slots[5] marks a rotated slot, so width and height swap.
        if ((EntityTable.slots[5][slot] & 1) > 0) {
            width = GameData.objects[type][1];
            height = GameData.objects[type][0];
        } else {
            width = GameData.objects[type][0];
            height = GameData.objects[type][1];
        }
        // Later tests override earlier ones, so the y sides win over the x sides. Example: slot at
        // (4,4), width 2, height 1, unit at (6,3): x >= 6 gives 1, then y < 4 gives 0.
        if (x >= slotX + width) {
            side = 1;
        }
        if (x < slotX) {
            side = 3;
        }
        if (y >= slotY + height) {
            side = 2;
        }
        if (y < slotY) {
            side = 0;
        }
        unitTable[unit][21] = (short) side;
    }

    /**
     * Returns false, leaving the row untouched, when the target is off the board or when the
     * branches below reject it. On success it writes destination columns 18 and 19, resets mode 10
     * to 1 and sets the first waypoint in 8 and 9.
     */
    public static boolean moveUnit(int entity, int tx, int ty, boolean force, boolean allowFlying) {
        int fromRoom = 0;
        int toRoom = 0;
        int cursor = 0;
        boolean allow = true;
        if (!(tx < 0 || ty < 0 || tx >= GameBoard.width || ty >= GameBoard.height)) {
            // The start room is taken from the tile the unit is entering, not the one it is on.
            // When an axis offset and that axis velocity share a sign, the unit is past its tile
            // center. The velocity divided by 400 then adds that axis step. Example: tile x 3,
            // offset 4, velocity 400 gives room lookup at x 4.
            fromRoom = GameBoard.getRoomAt(unitTable[entity][1] + (unitTable[entity][3] * unitTable[entity][12] > 0 ? unitTable[entity][12] / 400 : 0), unitTable[entity][2] + (unitTable[entity][4] * unitTable[entity][13] > 0 ? unitTable[entity][13] / 400 : 0));
            toRoom = GameBoard.getRoomAt(tx, ty);
            // States 101 and 112 follow a predefined level path. The existing cursor in column 20
            // picks the waypoint. This branch skips every room check, so it always succeeds for an
            // on-board target.
            if (unitTable[entity][14] == 101 || unitTable[entity][14] == 112) {
                cursor = unitTable[entity][20];
                // Uses the cursor layout decoded in updateUnit: the path link is cursor & 127, and
                // the coordinate pair sits at step * 2.
                unitTable[entity][8] = (short) GameData.LEVEL_PATHS[GameScreen.currentLevel][cursor & 127][cursor / 256 << 1];
                unitTable[entity][9] = (short) GameData.LEVEL_PATHS[GameScreen.currentLevel][cursor & 127][(cursor / 256 << 1) + 1];
                unitTable[entity][10] = 1;
                unitTable[entity][18] = (short) tx;
                unitTable[entity][19] = (short) ty;
            } else if (!GameBoard.hasRoomFlag(toRoom, 2)) {
                allow = false;
            } else if (GameBoard.getObjectAt(tx, ty, false) > 0) {
                allow = false;
            } else if (!GameBoard.hasRoomFlag(toRoom, 1) && !allowFlying) {
                allow = false;
            } else if (fromRoom != toRoom) {
                // findPath must run right before bestPathRoom is read. Minus one there means no
                // route, and the order is refused.
                GameBoard.findPath(fromRoom, toRoom, false, allowFlying);
                if (GameBoard.bestPathRoom != -1) {
                    // findDoor's result becomes the path cursor, so the first waypoint is the
                    // first door tile of that link.
                    unitTable[entity][20] = (short) GameBoard.findDoor(fromRoom, GameBoard.bestPathRoom);
                    unitTable[entity][8] = (short) GameBoard.doorTiles[unitTable[entity][20] & 127][(unitTable[entity][20] / 256) << 1];
                    unitTable[entity][9] = (short) GameBoard.doorTiles[unitTable[entity][20] & 127][((unitTable[entity][20] / 256) << 1) + 1];
                    unitTable[entity][10] = 1;
                    unitTable[entity][18] = (short) tx;
                    unitTable[entity][19] = (short) ty;
                } else {
                    allow = false;
                }
            } else {
                // Same room: no cursor, and the unit walks straight to the target.
                unitTable[entity][20] = -1;
                unitTable[entity][8] = (short) tx;
                unitTable[entity][9] = (short) ty;
                unitTable[entity][10] = 1;
                unitTable[entity][18] = (short) tx;
                unitTable[entity][19] = (short) ty;
            }
        } else {
            allow = false;
        }
        return allow;
    }

    /**
     * Sends row 0 to the use point of the object in GameScreen.movedSlot. The use point is the
     * slot origin plus object columns 20 and 21, swapped when the slot's rotation bit is set. The
     * task is then set to 10 (walking to the object). moveUnit's result is not checked.
     */
    public static void issueMoveOrder(int type) {
        int slot = GameScreen.movedSlot;
        int objectType = GameScreen.movedType;
        int slotX = EntityTable.slots[1][slot];
        int slotY = EntityTable.slots[2][slot];
        int targetX = 0;
        int targetY = 0;
        if ((EntityTable.slots[5][slot] & 1) == 0) {
            targetX = slotX + GameData.objects[objectType][20];
            targetY = slotY + GameData.objects[objectType][21];
        } else {
            targetX = slotX + GameData.objects[objectType][21];
            targetY = slotY + GameData.objects[objectType][20];
        }
        moveUnit(0, targetX, targetY, false, false);
        // The old slot's state must be cleared before playerSlot is overwritten below. Otherwise
        // the previous object keeps the state 2 that updateUnit set for tasks 3 and 4.
        if (GameScreen.playerTask == 11 || GameScreen.playerTask == 10) {
            EntityTable.slots[4][GameScreen.playerSlot] = 0;
        }
        GameScreen.playerTask = 10;
        GameScreen.playerSlot = slot;
        GameScreen.playerObjectType = objectType;
        // Column 17 of the object data is the kind that updateUnit switches on when the player
        // arrives.
        GameScreen.playerObjectKind = GameData.objects[GameScreen.playerObjectType][17];
    }

    /**
     * Returns the staffTable index (type minus 200) of a staff unit linked to the slot through
     * column 25 and in state 11 or 30. Returns -1 if none. If several match, the highest row wins,
     * because the loop does not stop early.
     */
    public static int findUnitByTarget(int slot) {
        int staffRow = -1;
        for (int i = 0; i < 35; i++) {
            if (unitTable[i][25] == slot && unitTable[i][0] >= 200) {
                if (unitTable[i][14] == 11 || unitTable[i][14] == 30) {
                    staffRow = unitTable[i][0] - 200;
                }
            }
        }
        return staffRow;
    }

    /**
     * Per-tick step for one row. Free rows return at once. The order is fixed: the timer, player
     * arrival handling, the AI hand-off, waypoint advance, and then either obstacle handling or
     * motion. Obstacle handling returns early, so a unit never moves on the tick it picks a new
     * follow direction.
     */
    public static void updateUnit(int entity) {
        // Indexed by direction: 0 toward smaller y, 1 larger x, 2 larger y, 3 smaller x, matching
        // the switch on column 11.
        boolean[] open = new boolean[4];
        byte turn = 0;
        short gx = 0;
        short gy = 0;
        short type = 0;
        type = unitTable[entity][0];
        if (type <= 0) {
            return;
        }
        gx = unitTable[entity][1];
        gy = unitTable[entity][2];
        // Once any unit stands on one of GameBoard's listed blocked tiles, active becomes true and
        // this scan is skipped on later calls.
        if (!GameBoard.active) {
            for (int i = 0; i < GameBoard.blockedCount; i++) {
                if (gx == GameBoard.blockedX[i] && gy == GameBoard.blockedY[i]) {
                    GameBoard.active = true;
                }
            }
        }
        // Column 7 is a countdown. Several AI states below wait for it to reach zero before UnitAi
        // runs again.
        if (unitTable[entity][7] > 0) {
            unitTable[entity][7]--;
        }
        // Player arrival counts only when the unit is on the destination tile with both offsets
        // zero, at the tile center.
        if (type == 1 && unitTable[entity][1] == unitTable[entity][18] && unitTable[entity][2] == unitTable[entity][19]) {
            if (unitTable[entity][3] == 0 && unitTable[entity][4] == 0) {
                if (GameScreen.playerTask == 10) {
                    switch (GameScreen.playerObjectKind) {
                        case 2:
                            // The task clears only if assignTarget succeeds. Otherwise the arrival
                            // condition still holds next tick and the call is retried.
                            if (UnitAi.assignTarget(EntityTable.slots[1][GameScreen.playerSlot], EntityTable.slots[2][GameScreen.playerSlot], -1)) {
                                if (GameScreen.currentLevel == 0) {
                                    GameBoard.setFlag(4);
                                }
                                GameScreen.playerTask = 0;
                            }
                            break;
                        // Kinds 3 and 4 start research task 11 and set the slot's state to 2.
                        // issueMoveOrder or task completion clears it back to 0.
                        case 3:
                            GameScreen.playerTask = 11;
                            EntityTable.slots[4][GameScreen.playerSlot] = 2;
                            break;
                        case 4:
                            GameScreen.playerTask = 11;
                            EntityTable.slots[4][GameScreen.playerSlot] = 2;
                            break;
                        case 8:
                            GameScreen.playerTask = 0;
                            GameBoard.paySpecial();
                            break;
                        case 9:
                            // Hire limit for the current level part is column 4 of staffArrivals.
                            // In free play it is the largest column 4 among parts 0 to
                            // lastLevelIndex whose column 5 threshold is met. Example: parts
                            // (limit 2, threshold 0), (4, 50), (6, 90) with rating 60 gives 4.
                            int maxUnitCount = GameData.staffArrivals[GameScreen.currentLevel][GameScreen.currentLevelPart][4];
                            if (GameScreen.freePlayMode) {
                                maxUnitCount = 0;
                                for (int p = 0; p <= GameScreen.lastLevelIndex; p++) {
                                    if (GameScreen.totalRating >= GameData.staffArrivals[GameScreen.currentLevel][p][5] && maxUnitCount < GameData.staffArrivals[GameScreen.currentLevel][p][4]) {
                                        maxUnitCount = GameData.staffArrivals[GameScreen.currentLevel][p][4];
                                    }
                                }
                            }
                            if (UnitAi.countUnitsOfType(4) >= maxUnitCount) {
                                GameBoard.showDialog(9);
                            } else {
                                short existing = -1;
                                // Looks through all 10 staffTable rows for one with column 1 equal
                                // to 2 and column 13 equal to the player's choice. Only when none
                                // is found is a new staff unit spawned.
                                for (int i = 0; i < 10; i++) {
                                    if (UnitAi.staffTable[i][1] == 2 && UnitAi.staffTable[i][13] == GameScreen.playerChoice) {
                                        existing = UnitAi.staffTable[i][0];
                                    }
                                }
                                if (existing < 0) {
                                    UnitAi.spawnStaffUnit(-1, -1, GameScreen.playerChoice);
                                    GameBoard.showDialog(10);
                                } else {
                                    GameBoard.showDialog(20);
                                }
                            }
                            GameScreen.playerTask = 0;
                            break;
                        case 10:
                            if (UnitAi.assignTarget(EntityTable.slots[1][GameScreen.playerSlot], EntityTable.slots[2][GameScreen.playerSlot], -1)) {
                                if (GameScreen.currentLevel == 0) {
                                    GameBoard.setFlag(1);
                                }
                                GameScreen.playerTask = 0;
                            }
                            break;
                        case 17:
                            GameScreen.playerTask = 0;
                            // Cycles through 0, 1, 2.
                            GameScreen.randomVariant++;
                            if (GameScreen.randomVariant == 3) {
                                GameScreen.randomVariant = 0;
                            }
                            Sound.stopAllPlayers();
                            Sound.requestSound(2, true);
                            break;
                        case 18:
                            // Keeps only bit 0, the rotation flag used by updateRegion and
                            // issueMoveOrder, before the area is re-marked.
                            EntityTable.slots[5][GameScreen.movedSlot] &= 1;
                            EntityTable.markArea(GameScreen.movedSlot, 0);
                            GameScreen.playerTask = 0;
                            break;
                    }
                    // Runs after every kind, including kinds with no case, and records in row 0
                    // which side of the object the unit stands on.
                    updateRegion(0, GameScreen.playerSlot);
                } else if (GameScreen.playerTask == 11) {
                    switch (GameScreen.playerObjectKind) {
                        case 3:
                            // Runs on every tick the player stays centered on the destination, so
                            // research drains one step per tick. (step << 1) / 2 equals step
                            // unless the shift overflows.
                            GameState.treatmentResearchLeft[GameScreen.playerChoice] -= (GameScreen.treatmentResearchStep << 1) / 2;
                            if (GameState.treatmentResearchLeft[GameScreen.playerChoice] <= 0) {
                                GameState.setResearchedTreatment(GameScreen.playerChoice);
                                if (!GameState.isTreatmentResearched(GameScreen.playerChoice)) {
                                    GameBoard.showDialog(18);
                                    GameState.finishTreatmentResearch(GameScreen.playerChoice);
                                    Sound.queueChannel(22);
                                }
                                GameScreen.playerTask = 0;
                                // On completion the task ends and the slot's state returns to 0.
                                EntityTable.slots[4][GameScreen.playerSlot] = 0;
                            }
                            break;
                        case 4:
                            GameState.upgradeResearchLeft[GameScreen.playerChoice] -= (GameScreen.upgradeResearchStep << 1) / 2;
                            if (GameState.upgradeResearchLeft[GameScreen.playerChoice] <= 0) {
                                GameState.setResearchedUpgrade(GameScreen.playerChoice);
                                if (!GameState.isUpgradeResearched(GameScreen.playerChoice)) {
                                    GameBoard.showDialog(19);
                                    GameState.finishUpgradeResearch(GameScreen.playerChoice);
                                    Sound.queueChannel(22);
                                }
                                GameScreen.playerTask = 0;
                                EntityTable.slots[4][GameScreen.playerSlot] = 0;
                            }
                            break;
                    }
                }
            }
        }
        // AI units get a UnitAi turn when their countdown has run out, or when they stand centered
        // on their destination.
        if (type >= 100 && (unitTable[entity][7] <= 0 || unitTable[entity][1] == unitTable[entity][18] && unitTable[entity][2] == unitTable[entity][19] && unitTable[entity][3] == 0 && unitTable[entity][4] == 0)) {
            if (unitTable[entity][14] == 20) {
                if (unitTable[entity][1] == GameScreen.cursorTileX && unitTable[entity][2] == GameScreen.cursorTileY) {
                    if (GameBoard.getObjectAt(GameScreen.cursorTileX, GameScreen.cursorTileY, false) <= 0) {
                        // Column 25 is used as a slot index here, so state 20 relies on it holding
                        // a slot rather than the -1 that addUnit sets.
                        byte kind = EntityTable.slots[6][unitTable[entity][25]];
                        if (kind == 10) {
                            GameScreen.highlight = true;
                            GameScreen.hasTarget = true;
                            GameScreen.selectedUnit = entity;
                        }
                    }
                }
            }
            if (type >= 100 && type < 200) {
                // In states 1, 20 and 11 these units wait for the countdown and release their
                // occupancy first. In other states UnitAi runs on every eligible tick.
                if (unitTable[entity][14] == 1 || unitTable[entity][14] == 20 || unitTable[entity][14] == 11) {
                    if (unitTable[entity][7] <= 0) {
                        UnitAi.releaseOccupancy(entity);
                        UnitAi.updateUnit(entity);
                    }
                } else {
                    UnitAi.updateUnit(entity);
                }
            }
            if (type >= 200) {
                // Staff wait for the countdown in states 0, 1, 11, 20 and 30. Occupancy is
                // released only in state 20 and the building only in state 11.
                if (unitTable[entity][14] == 1 || unitTable[entity][14] == 0 || unitTable[entity][14] == 20 || unitTable[entity][14] == 30 || unitTable[entity][14] == 11) {
                    if (unitTable[entity][7] <= 0) {
                        if (unitTable[entity][14] == 20) {
                            UnitAi.releaseOccupancy(entity);
                        }
                        if (unitTable[entity][14] == 11) {
                            UnitAi.releaseBuilding(entity);
                        }
                        UnitAi.updateUnit(entity);
                    }
                } else {
                    UnitAi.updateUnit(entity);
                }
            }
        }
        // The waypoint is read before it may advance below. On the tick a unit reaches it,
        // setDirection sees from equal to to and zeroes velocity, and the next waypoint is aimed
        // at on the following tick.
        int tgx = unitTable[entity][8];
        int tgy = unitTable[entity][9];
        // Direction is only recomputed at a tile center, so units always move a whole tile at a
        // time along one axis.
        if (unitTable[entity][3] == 0 && unitTable[entity][4] == 0) {
            if (unitTable[entity][10] == 1) {
                setDirection(entity, gx, gy, tgx, tgy, 400);
            } else {
                // In follow mode column 11 is the heading. Any other value, such as the -1 left
                // when no direction was open, stops the unit.
                switch (unitTable[entity][11]) {
                    case 0:
                        setDirection(entity, gx, gy, gx, gy - 1, 400);
                        break;
                    case 1:
                        setDirection(entity, gx, gy, gx + 1, gy, 400);
                        break;
                    case 2:
                        setDirection(entity, gx, gy, gx, gy + 1, 400);
                        break;
                    case 3:
                        setDirection(entity, gx, gy, gx - 1, gy, 400);
                        break;
                    default:
                        setDirection(entity, gx, gy, gx, gy, 400);
                        break;
                }
            }
            if (unitTable[entity][1] == unitTable[entity][8] && unitTable[entity][2] == unitTable[entity][9]) {
                unitTable[entity][10] = 1;
                // Reaching the final destination drops the cursor and stops the unit.
                if (unitTable[entity][18] == unitTable[entity][8] && unitTable[entity][19] == unitTable[entity][9]) {
                    unitTable[entity][20] = -1;
                    unitTable[entity][12] = 0;
                    unitTable[entity][13] = 0;
                } else if (unitTable[entity][20] >= 0) {
                    // Path cursor: link in the low 7 bits, walking direction in bit 7, step in the upper byte.
                    int currentPath = unitTable[entity][20] / 256;
                    // Example: cursor 901 is 3 * 256 + 128 + 5, so step 3, link 5, direction 1.
                    int currentLink = unitTable[entity][20] & 127;
                    int direction = (unitTable[entity][20] & 128) / 128;
                    int pathEnd = 0;
                    if (unitTable[entity][14] == 101 || unitTable[entity][14] == 112) {
                        // Each path or door row stores x,y pairs, so the last step is pairs minus
                        // one. Example: 8 entries give steps 0 to 3.
                        pathEnd = GameData.LEVEL_PATHS[GameScreen.currentLevel][currentLink].length / 2 - 1;
                    } else {
                        pathEnd = GameBoard.doorTiles[(unitTable[entity][20] & 127)].length / 2 - 1;
                    }
                    // At the end of the link in its walking direction, the unit re-plans from its
                    // current room. Player units path without flying; all other types pass true.
                    if ((direction == 0 && currentPath >= pathEnd) || (direction == 1 && currentPath <= 0)) {
                        int startZone = GameBoard.getRoomAt(unitTable[entity][1], unitTable[entity][2]);
                        int endZone = GameBoard.getRoomAt(unitTable[entity][18], unitTable[entity][19]);
                        if (startZone != endZone) {
                            if (type == 1) {
                                GameBoard.findPath(startZone, endZone, false, false);
                            } else {
                                GameBoard.findPath(startZone, endZone, false, true);
                            }
                            unitTable[entity][20] = (short) GameBoard.findDoor(startZone, GameBoard.bestPathRoom);
                            unitTable[entity][8] = (short) GameBoard.doorTiles[(unitTable[entity][20] & 127)][(unitTable[entity][20] / 256) << 1];
                            unitTable[entity][9] = (short) GameBoard.doorTiles[(unitTable[entity][20] & 127)][((unitTable[entity][20] / 256) << 1) + 1];
                        } else {
                            unitTable[entity][8] = unitTable[entity][18];
                            unitTable[entity][9] = unitTable[entity][19];
                            unitTable[entity][20] = -1;
                        }
                    } else {
                        if (direction == 0) {
                            currentPath++;
                        } else {
                            currentPath--;
                        }
                        // Rebuilds the cursor with the new step. Example: link 5, direction 0,
                        // step 3 gives 5 + 0 + 768 = 773.
                        unitTable[entity][20] = (short) (currentLink + (direction << 7) + (currentPath << 8));
                        if (unitTable[entity][14] == 101 || unitTable[entity][14] == 112) {
                            unitTable[entity][8] = (short) GameData.LEVEL_PATHS[GameScreen.currentLevel][currentLink][currentPath << 1];
                            unitTable[entity][9] = (short) GameData.LEVEL_PATHS[GameScreen.currentLevel][currentLink][(currentPath << 1) + 1];
                        } else {
                            unitTable[entity][8] = (short) GameBoard.doorTiles[(unitTable[entity][20] & 127)][(unitTable[entity][20] / 256) << 1];
                            unitTable[entity][9] = (short) GameBoard.doorTiles[(unitTable[entity][20] & 127)][((unitTable[entity][20] / 256) << 1) + 1];
                        }
                    }
                }
            }
        }
        // dx and dy become the sign of each velocity. Velocities of -1, 0 and 1 count as no
        // motion.
        int dx = 0;
        int dy = 0;
        if (unitTable[entity][12] > 1 || unitTable[entity][12] < -1) {
            dx = unitTable[entity][12] / Math.abs(unitTable[entity][12]);
        }
        if (unitTable[entity][13] > 1 || unitTable[entity][13] < -1) {
            dy = unitTable[entity][13] / Math.abs(unitTable[entity][13]);
        }
        // At a tile center, a step off the board edge cancels that axis velocity, because
        // isBlockedTile treats off-board tiles as open.
        if ((gx + dx > GameBoard.width - 1 && unitTable[entity][12] > 1 && unitTable[entity][3] == 0 && unitTable[entity][4] == 0) || (gx + dx < 0 && unitTable[entity][12] < -1 && unitTable[entity][3] == 0 && unitTable[entity][4] == 0)) {
            dx = 0;
            unitTable[entity][12] = 0;
        }
        if ((gy + dy > GameBoard.height - 1 && unitTable[entity][13] > 1 && unitTable[entity][3] == 0 && unitTable[entity][4] == 0) || (gy + dy < 0 && unitTable[entity][13] < -1 && unitTable[entity][3] == 0 && unitTable[entity][4] == 0)) {
            dy = 0;
            unitTable[entity][13] = 0;
        }
        // Obstacle handling only starts at a tile center, so a unit never stops partway between
        // tiles.
        if (isBlockedCoord((short) (gx + dx), (short) (gy + dy)) && unitTable[entity][3] == 0 && unitTable[entity][4] == 0) {
            // First contact switches to follow mode 2 and chooses a heading among the four
            // directions.
            if (unitTable[entity][10] == 1) {
                unitTable[entity][10] = 2;
                for (int i = 0; i < 4; i++) {
                    open[i] = true;
                }
                if (!isBlockedCoord((short) (gx + dx), gy) && !isBlockedCoord(gx, (short) (gy + dy))) {
                    if (unitTable[entity][12] > 0 && unitTable[entity][13] > 0) {
                        open[3] = false;
                        open[0] = false;
                    }
                    if (unitTable[entity][12] < 0 && unitTable[entity][13] > 0) {
                        open[1] = false;
                        open[0] = false;
                    }
                    if (unitTable[entity][12] < 0 && unitTable[entity][13] < 0) {
                        open[1] = false;
                        open[2] = false;
                    }
                    if (unitTable[entity][12] > 0 && unitTable[entity][13] < 0) {
                        open[3] = false;
                        open[2] = false;
                    }
                }
                // For a straight x move, (gx+dx, gy) is the blocked tile itself and (gx, gy+0) is
                // the unit's own tile. This drops both x directions and leaves the two
                // perpendicular ones.
                if (isBlockedCoord((short) (gx + dx), gy) && !isBlockedCoord(gx, (short) (gy + dy))) {
                    open[1] = false;
                    open[3] = false;
                }
                // Same idea for a straight y move: both y directions are dropped, leaving 1 and 3.
                if (!isBlockedCoord((short) (gx + dx), gy) && isBlockedCoord(gx, (short) (gy + dy))) {
                    open[2] = false;
                    open[0] = false;
                }
                if (isBlockedCoord((short) (gx + dx), gy) && isBlockedCoord(gx, (short) (gy + dy))) {
                    if (unitTable[entity][12] > 0 && unitTable[entity][13] > 0) {
                        open[1] = false;
                        open[2] = false;
                    }
                    if (unitTable[entity][12] < 0 && unitTable[entity][13] > 0) {
                        open[3] = false;
                        open[2] = false;
                    }
                    if (unitTable[entity][12] < 0 && unitTable[entity][13] < 0) {
                        open[3] = false;
                        open[0] = false;
                    }
                    if (unitTable[entity][12] > 0 && unitTable[entity][13] < 0) {
                        open[1] = false;
                        open[0] = false;
                    }
                }
                if (isBlockedTile((short) (gx + dx), (short) (gy + dy))) {
                    // Find the bounds of the blocking obstacle and aim for its nearest corner in the same zone.
                    boolean stop = false;
                    // Grows a box over neighbouring object tiles not separated by walls. Left and
                    // up are walked from the blocking tile, and right and down from the other end.
                    // Stepping one tile outside on every side then gives four corner tiles.
                    // Example: a lone object at (5,5) gives corners (4,4), (4,6), (6,6) and (6,4).
                    int blockX = gx + dx;
                    int blockY = gy + dy;
                    int maxY = GameBoard.height;
                    int maxX = GameBoard.width;
                    short room = (short) GameBoard.getRoomAt(blockX, blockY);
                    int left = blockX;
                    int top = blockY;
                    while (left > 0 && top >= 0 && top < maxY && !stop) {
                        // Only object tiles extend the box; a tile that is merely not unlocked
                        // stops growth.
                        if (GameBoard.getObjectAt(left - 1, top, false) > 0 && GameBoard.getColumnWall(left, top) == 0) {
                            left--;
                        } else {
                            stop = true;
                        }
                    }
                    stop = false;
                    while (top > 0 && left >= 0 && left < maxX && !stop) {
                        if (GameBoard.getObjectAt(left, top - 1, false) > 0 && GameBoard.getRowWall(left, top) == 0) {
                            top--;
                        } else {
                            stop = true;
                        }
                    }
                    stop = false;
                    int right = blockX;
                    int bottom = blockY;
                    while (right < maxX - 1 && bottom >= 0 && bottom < maxY && !stop) {
                        if (GameBoard.getObjectAt(right + 1, bottom, false) > 0 && GameBoard.getColumnWall(right + 1, bottom) == 0) {
                            right++;
                        } else {
                            stop = true;
                        }
                    }
                    stop = false;
                    while (bottom < maxY - 1 && bottom >= 0 && right < maxX && !stop) {
                        if (GameBoard.getObjectAt(right, bottom + 1, false) > 0 && GameBoard.getRowWall(right, bottom + 1) == 0) {
                            bottom++;
                        } else {
                            stop = true;
                        }
                    }
                    left--;
                    right++;
                    top--;
                    bottom++;
                    // Picks the corner nearest the current waypoint among corners in the same room
                    // as the blocking tile, checked in order top-left, bottom-left, bottom-right,
                    // top-right. Strict comparisons keep the earlier corner on ties. If none
                    // qualifies, columns 23 and 24 keep their old values.
                    int dist = 99999;
                    if (GameBoard.distance(unitTable[entity][8], unitTable[entity][9], left, top) < 99999 && GameBoard.getRoomAt(left, top) == room) {
                        dist = GameBoard.distance(unitTable[entity][8], unitTable[entity][9], left, top);
                        unitTable[entity][23] = (short) left;
                        unitTable[entity][24] = (short) top;
                    }
                    if (GameBoard.distance(unitTable[entity][8], unitTable[entity][9], left, bottom) < dist && GameBoard.getRoomAt(left, bottom) == room) {
                        dist = GameBoard.distance(unitTable[entity][8], unitTable[entity][9], left, bottom);
                        unitTable[entity][23] = (short) left;
                        unitTable[entity][24] = (short) bottom;
                    }
                    if (GameBoard.distance(unitTable[entity][8], unitTable[entity][9], right, bottom) < dist && GameBoard.getRoomAt(right, bottom) == room) {
                        dist = GameBoard.distance(unitTable[entity][8], unitTable[entity][9], right, bottom);
                        unitTable[entity][23] = (short) right;
                        unitTable[entity][24] = (short) bottom;
                    }
                    if (GameBoard.distance(unitTable[entity][8], unitTable[entity][9], right, top) < dist && GameBoard.getRoomAt(right, top) == room) {
                        dist = GameBoard.distance(unitTable[entity][8], unitTable[entity][9], right, top);
                        unitTable[entity][23] = (short) right;
                        unitTable[entity][24] = (short) top;
                    }
                } else {
                    unitTable[entity][23] = -1;
                    unitTable[entity][24] = -1;
                }
                // Chooses the open direction whose neighbouring tile is closest to the corner, or
                // to the waypoint when no corner is set. Ties keep the lower direction index. With
                // nothing open, bestDir stays -1.
                int bestDir = -1;
                int bestLength = 999999;
                int length = 0;
                for (int i = 0; i < 4; i++) {
                    if (open[i]) {
                        if (unitTable[entity][23] == -1 && unitTable[entity][24] == -1) {
                            switch (i) {
                                case 0:
                                    length = GameBoard.distance(unitTable[entity][1], unitTable[entity][2] - 1, unitTable[entity][8], unitTable[entity][9]);
                                    break;
                                case 1:
                                    length = GameBoard.distance(unitTable[entity][1] + 1, unitTable[entity][2], unitTable[entity][8], unitTable[entity][9]);
                                    break;
                                case 2:
                                    length = GameBoard.distance(unitTable[entity][1], unitTable[entity][2] + 1, unitTable[entity][8], unitTable[entity][9]);
                                    break;
                                case 3:
                                    length = GameBoard.distance(unitTable[entity][1] - 1, unitTable[entity][2], unitTable[entity][8], unitTable[entity][9]);
                                    break;
                            }
                        } else {
                            switch (i) {
                                case 0:
                                    length = GameBoard.distance(unitTable[entity][1], unitTable[entity][2] - 1, unitTable[entity][23], unitTable[entity][24]);
                                    break;
                                case 1:
                                    length = GameBoard.distance(unitTable[entity][1] + 1, unitTable[entity][2], unitTable[entity][23], unitTable[entity][24]);
                                    break;
                                case 2:
                                    length = GameBoard.distance(unitTable[entity][1], unitTable[entity][2] + 1, unitTable[entity][23], unitTable[entity][24]);
                                    break;
                                case 3:
                                    length = GameBoard.distance(unitTable[entity][1] - 1, unitTable[entity][2], unitTable[entity][23], unitTable[entity][24]);
                                    break;
                            }
                        }
                        if (length < bestLength) {
                            bestLength = length;
                            bestDir = i;
                        }
                    }
                }
                unitTable[entity][11] = (short) bestDir;
                // Column 15 records the side the wall is on, which is the axis the unit was moving
                // along. Example: moving +x and turning to 0 gives 15 = 1.
                if (unitTable[entity][11] == 0 || unitTable[entity][11] == 2) {
                    if (unitTable[entity][12] > 0) {
                        unitTable[entity][15] = 1;
                    } else {
                        unitTable[entity][15] = 3;
                    }
                }
                if (unitTable[entity][11] == 1 || unitTable[entity][11] == 3) {
                    if (unitTable[entity][13] > 0) {
                        unitTable[entity][15] = 2;
                    } else {
                        unitTable[entity][15] = 0;
                    }
                }
                return;
            } else if (unitTable[entity][10] == 2) {
                int previous = unitTable[entity][11];
                unitTable[entity][11] = (short) ((unitTable[entity][15] + 2) % 4);
                unitTable[entity][15] = (short) previous;
                return;
            }
        } else {
            int tracking = 0;
            boolean halted = false;
            // Tracking is set only when the unit is one tile short of its destination and moving
            // straight toward it.
            if (unitTable[entity][12] > 1) {
                if (unitTable[entity][1] == unitTable[entity][18] - 1 && unitTable[entity][2] == unitTable[entity][19]) {
                    tracking = 1;
                }
            }
            if (unitTable[entity][12] < -1) {
                if (unitTable[entity][1] == unitTable[entity][18] + 1 && unitTable[entity][2] == unitTable[entity][19]) {
                    tracking = 1;
                }
            }
            if (unitTable[entity][13] > 1) {
                if (unitTable[entity][2] == unitTable[entity][19] - 1 && unitTable[entity][1] == unitTable[entity][18]) {
                    tracking = 1;
                }
            }
            if (unitTable[entity][13] < -1) {
                if (unitTable[entity][2] == unitTable[entity][19] + 1 && unitTable[entity][1] == unitTable[entity][18]) {
                    tracking = 1;
                }
            }
            if (tracking != 0) {
                for (int i = 0; i < 35; i++) {
                    // Row 0 is checked even when its type is zero. A match halts this unit and
                    // snaps its offsets to the tile center, and i = 35 ends the scan.
                    if ((unitTable[i][0] != 0 || i == 0) && i != entity) {
                        if (unitTable[i][1] == unitTable[entity][18] && unitTable[i][2] == unitTable[entity][19]) {
                            unitTable[entity][12] = 0;
                            unitTable[entity][13] = 0;
                            unitTable[entity][5] = 0;
                            unitTable[entity][6] = 0;
                            unitTable[entity][3] = 0;
                            unitTable[entity][4] = 0;
                            halted = true;
                            i = 35;
                        }
                    }
                }
            }
            if (unitTable[entity][0] >= 200) {
                // The paired >= and <= tests reduce to equality with the cursor tile. A matching
                // staff unit halts and becomes the selection, with no target.
                if (UnitAi.staffTable[(unitTable[entity][0] - 200)][1] == 4 && unitTable[entity][1] >= GameScreen.cursorTileX && unitTable[entity][1] <= GameScreen.cursorTileX && unitTable[entity][2] >= GameScreen.cursorTileY && unitTable[entity][2] <= GameScreen.cursorTileY && (unitTable[entity][14] == 2 || unitTable[entity][14] == 0 || unitTable[entity][14] == 20 || unitTable[entity][14] == 30 || unitTable[entity][14] == 1)) {
                    halted = true;
                    if (unitTable[entity][1] == GameScreen.cursorTileX && unitTable[entity][2] == GameScreen.cursorTileY) {
                        GameScreen.highlight = true;
                        GameScreen.hasTarget = false;
                        GameScreen.selectedUnit = entity;
                    }
                }
            }
            if (!halted) {
                // Velocity piles up in accumulators 5 and 6, and each 100 of them moves the offset
                // by 1 pixel. At 400 that is 4 pixels per tick with no remainder.
                if (unitTable[entity][12] > 1 || unitTable[entity][12] < -1) {
                    unitTable[entity][5] = (short) (unitTable[entity][5] + unitTable[entity][12]);
                }
                if (unitTable[entity][13] > 1 || unitTable[entity][13] < -1) {
                    unitTable[entity][6] = (short) (unitTable[entity][6] + unitTable[entity][13]);
                }
                boolean up = false;
                boolean down = false;
                int heading = 0;
                // Folds both axes into one sign, with y weighted so it decides when present.
                // Example: (0, 400) gives 4000000, marking down, and (-400, 0) marks up.
                heading = unitTable[entity][12] + unitTable[entity][13] * 10000;
                if (heading > 0) {
                    down = true;
                }
                if (heading < 0) {
                    up = true;
                }
                int stepped = 0;
                // The offset wraps past half a tile into the next tile. Example with a tile width
                // of 16: offset 8 + 4 = 12 > 8 becomes -4 on tile x + 1.
                if (unitTable[entity][5] >= 100) {
                    unitTable[entity][3] = (short) (unitTable[entity][3] + unitTable[entity][5] / 100);
                    stepped += unitTable[entity][5] / 100;
                    unitTable[entity][5] = (short) (unitTable[entity][5] % 100);
                    if (unitTable[entity][3] > MapRenderer.tileWidth / 2) {
                        unitTable[entity][3] = (short) (unitTable[entity][3] - MapRenderer.tileWidth);
                        unitTable[entity][1]++;
                    }
                }
                if (unitTable[entity][5] <= -100) {
                    unitTable[entity][3] = (short) (unitTable[entity][3] + unitTable[entity][5] / 100);
                    stepped -= unitTable[entity][5] / 100;
                    unitTable[entity][5] = (short) (unitTable[entity][5] % 100);
                    if (unitTable[entity][3] < -MapRenderer.tileWidth / 2) {
                        unitTable[entity][3] = (short) (unitTable[entity][3] + MapRenderer.tileWidth);
                        unitTable[entity][1]--;
                    }
                }
                if (unitTable[entity][6] >= 100) {
                    unitTable[entity][4] = (short) (unitTable[entity][4] + unitTable[entity][6] / 100);
                    stepped += unitTable[entity][6] / 100;
                    unitTable[entity][6] = (short) (unitTable[entity][6] % 100);
                    if (unitTable[entity][4] > MapRenderer.tileWidth / 2) {
                        unitTable[entity][4] = (short) (unitTable[entity][4] - MapRenderer.tileWidth);
                        unitTable[entity][2]++;
                    }
                }
                if (unitTable[entity][6] <= -100) {
                    unitTable[entity][4] = (short) (unitTable[entity][4] + unitTable[entity][6] / 100);
                    stepped -= unitTable[entity][6] / 100;
                    unitTable[entity][6] = (short) (unitTable[entity][6] % 100);
                    if (unitTable[entity][4] < -MapRenderer.tileWidth / 2) {
                        unitTable[entity][4] = (short) (unitTable[entity][4] + MapRenderer.tileWidth);
                        unitTable[entity][2]--;
                    }
                }
                // Read after the tile may have changed above, so these are the current tile.
                int oldX = unitTable[entity][1];
                int oldY = unitTable[entity][2];
                // Reorders the unit in SortedIdList on every moving tick, keyed by its type value.
                if (up) {
                    SortedIdList.moveItem(unitTable[entity][0], true);
                }
                if (down) {
                    SortedIdList.moveItem(unitTable[entity][0], false);
                }
                // At 400 per tick stepped is 4, so the counter drops on every moving tick and
                // wraps to 10000 at zero.
                if (stepped > 2) {
                    unitTable[entity][16]--;
                }
                if (unitTable[entity][16] <= 0) {
                    unitTable[entity][16] = 10000;
                }
                if (unitTable[entity][10] == 2 && unitTable[entity][3] == 0 && unitTable[entity][4] == 0) {
                    // At a tile center while following, the unit turns into the wall side when
                    // that side opens, wrapping around the obstacle corner. Example: heading 0 (dx
                    // 0, dy -1) with wall 1 tests (oldX + 1, oldY). If that tile is open, the
                    // heading becomes 1 and the wall side becomes 2.
                    if ((unitTable[entity][11] + 4) % 4 == (unitTable[entity][15] + 3) % 4 && !isBlockedCoord((short) (oldX - dy), (short) (oldY + dx))) {
                        turn = 1;
                    }
                    if ((unitTable[entity][11] + 4) % 4 == (unitTable[entity][15] + 5) % 4 && !isBlockedCoord((short) (oldX + dy), (short) (oldY - dx))) {
                        turn = 1;
                    }
                    if (turn > 0) {
                        int previous = unitTable[entity][11];
                        unitTable[entity][11] = unitTable[entity][15];
                        unitTable[entity][15] = (short) ((previous + 2) % 4);
                    }
                    // Reaching the chosen corner ends follow mode, so the next centered tick aims
                    // at the waypoint again.
                    if (unitTable[entity][23] == unitTable[entity][1] && unitTable[entity][24] == unitTable[entity][2]) {
                        unitTable[entity][10] = 1;
                    }
                }
            }
        }
    }

    /**
     * Puts every occupied row that is in follow mode back into direct mode, so each one re-aims at
     * its waypoint on its next centered tick.
     */
    public static void resetMoveStates() {
        for (int i = 0; i < 35; i++) {
            if (unitTable[i][10] == 2 && unitTable[i][0] > 0) {
                unitTable[i][10] = 1;
            }
        }
    }
}
