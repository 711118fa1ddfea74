/*
 * Runs the per-unit behaviour of guests and staff that share UnitManager.unitTable. updateUnit
 * moves one unit through the state code in column 14: it finds a free slot in EntityTable, walks
 * to it, uses it, and finally walks to the lift and is removed. Guest and staff data live in
 * guestTable and staffTable, at the row given by the unit reference minus 100 or 200, and the same
 * references are kept in SortedIdList. updateGuests and updateStaff drift guest needs and advance
 * staff research, each row on one frame in ten, while assignTarget, sendToNearestSlot, harvest,
 * abandonTask and cancelTask settle what happens at a slot. Spawning takes the first free row,
 * adds a unit and registers its reference; state 112 undoes those steps.
 */
package unnamed;

public final class UnitAi {

    /* Number of occupied rows in guestTable and staffTable. */
    public static int guestCount, staffCount;

    /*
     * Guest rows; the row of a unit is its reference minus 100.
     *
     * Index : Col 0  - unit index in UnitManager.unitTable
     * Index : Col 1  - occupied flag (0 = free)
     * Index : Col 3  - health (0-10000)
     * Index : Col 13 - last task code
     * Index : Col 14 - task time low word
     * Index : Col 15 - task time high word
     * Index : Col 22 - assigned perk row + 1 (0x400 set = failed)
     */
    public static short[][] guestTable;

    /*
     * Staff rows; the row of a unit is its reference minus 200.
     *
     * Index : Col 0  - unit index in UnitManager.unitTable
     * Index : Col 1  - state (0 = free)
     * Index : Col 4  - attack points
     * Index : Col 5  - defend points
     * Index : Col 9  - current target row (-1 = none)
     * Index : Col 10 - last task code
     * Index : Col 11 - task time low word
     * Index : Col 12 - task time high word
     * Index : Col 13 - spawn table row
     */
    public static short[][] staffTable;


    /**
     * Advances one unit by one step, dispatching on column 14: 112 removes it, 111 settles its
     * departure and sets it walking out, 10 starts using the slot in column 25, 11 finishes that
     * use, 20 decides whether a waiting unit is still being served, and any other code picks a new
     * destination. Most transitions also write a fresh value into column 7, for example 10000 for
     * leaving and 30000 for staff work.
     */
    public static void updateUnit(int unitIdx) {
        // True once moveUnit accepts a destination, so the wander loops further down only retry
        // while no move has been accepted.
        boolean moved = false;
        // Set to 1 by the guest part of the fallback state when the guest should head for the lift
        // instead of choosing an activity.
        int retreat = 0;
        short unitRef = UnitManager.unitTable[unitIdx][0];
        // State 112: the unit has finished walking out and is taken out of every table.
        if (UnitManager.unitTable[unitIdx][14] == 112) {
            short leavingRef = UnitManager.unitTable[unitIdx][0];
            // Removes the reference from SortedIdList by shifting every later entry down one
            // place, which keeps the list order.
            for (int scanIdx = 0; scanIdx < SortedIdList.count; ++scanIdx) {
                if (SortedIdList.ids[scanIdx] != leavingRef) continue;
                --SortedIdList.count;
                for (int j = scanIdx; j < SortedIdList.count; ++j) {
                    SortedIdList.ids[j] = SortedIdList.ids[j + 1];
                }
                // Pushing scanIdx past the shrunken count ends the scan after the first match.
                // With count 5 and a match at 2, count becomes 4, entries 3 and 4 move to 2 and 3,
                // and scanIdx becomes 5, then 6, which stops the loop.
                scanIdx = SortedIdList.count + 1;
            }
            // Clearing column 1 frees the row, so that spawnGuest or spawnStaffUnit, which take
            // the first row whose column 1 is zero, can reuse it.
            if (leavingRef >= 100 && leavingRef < 200) {
                UnitAi.guestTable[leavingRef - 100][1] = 0;
                --UnitAi.guestCount;
            }
            if (leavingRef >= 200) {
                UnitAi.staffTable[leavingRef - 200][1] = 0;
                --UnitAi.staffCount;
            }
            // A zero reference in column 0 marks this unitTable entry as empty, and unitCount
            // drops to match.
            UnitManager.unitTable[unitIdx][0] = 0;
            --UnitManager.unitCount;
            return;
        }
        // State 111: the unit has reached the lift. A guest's health first changes rating 2, and
        // then any unit sets off along a random level path.
        if (UnitManager.unitTable[unitIdx][14] == 111) {
            if (unitRef >= 100 && unitRef < 200) {
                int buildRow = unitRef - 100;
                int change = 0;
                short health = UnitAi.guestTable[buildRow][3];
                int resource = GameScreen.ratings[2];
                int maxResource = GameScreen.maxRatings[2];
                // A healthy guest raises rating 2 in proportion to the headroom left below the
                // maximum. With health 8333 and rating 50 of 100, the sum is 1667 * 50 * 10 /
                // 333400 = 2. With health 10000 and rating 0 of 100 it reaches 10.
                if (health > 6666) {
                    change = (health - 6666) * ((maxResource - resource) * 100 / maxResource) * 10 / 333400;
                    // While the rating is below its maximum the gain is at least 2. It drops to 1
                    // when 2 would pass the maximum, so a rating of 99 of 100 gains 1.
                    if (change < 2 && resource < maxResource) {
                        change = 2;
                        if (resource + 2 > maxResource) {
                            change = 1;
                        }
                    }
                    GameBoard.addRating(change, 2);
                }
                // An unhealthy guest lowers rating 2 in proportion to the current rating. With
                // health 0 and rating 100 of 100, the sum is 3333 * 100 * 10 / 333300 = 10, giving
                // -10. With health 1666 and rating 50 of 100 it gives -2. The loss is at least 1
                // while the rating is above zero.
                if (health < 3333) {
                    change = -((3333 - health) * (resource * 100 / maxResource) * 10 / 333300);
                    if (change == 0 && resource > 0) {
                        change = -1;
                    }
                    GameBoard.addRating(change, 2);
                }
                // The rating change is logged as task code 1500 plus the change, so +5 is stored
                // as 1505 and -2 as 1498. Nothing is logged when health lies from 3333 to 6666 or
                // the change rounds to 0.
                if (change != 0) {
                    UnitAi.setTask(buildRow, change + 1500);
                }
            }
            // Column 20 holds the path index plus 128 plus the index of the path's last coordinate
            // pair shifted left by 8. Path 3 with 6 bytes gives 3 + 128 + (2 << 8) = 643. The unit
            // is then put in state 112, so its next update removes it.
            int pathIdx = Rand.next(GameData.LEVEL_PATHS[GameScreen.currentLevel].length);
            byte startX = GameData.LEVEL_PATHS[GameScreen.currentLevel][pathIdx][0];
            byte startY = GameData.LEVEL_PATHS[GameScreen.currentLevel][pathIdx][1];
            UnitManager.unitTable[unitIdx][14] = 112;
            UnitManager.unitTable[unitIdx][7] = 10000;
            UnitManager.unitTable[unitIdx][20] = (short)(pathIdx + 128 + ((GameData.LEVEL_PATHS[GameScreen.currentLevel][pathIdx].length / 2 - 1) << 8));
            UnitManager.moveUnit(unitIdx, startX, startY, false, true);
            return;
        }
        // State 10: the unit has arrived at the slot in column 25. Occupancy column 3 holds 1 when
        // the slot is reserved and 2 while it is in use, so a guest starts only when no one else
        // is using the slot.
        if (UnitManager.unitTable[unitIdx][14] == 10) {
            if (unitRef >= 100 && unitRef < 200) {
                if (EntityTable.slots[3][UnitManager.unitTable[unitIdx][25]] < 2) {
                    int buildRow = unitRef - 100;
                    // The slot kind is column 17 of the object type stored in column 0 of the
                    // slot.
                    int taskKind = GameData.objects[EntityTable.slots[0][UnitManager.unitTable[unitIdx][25]]][17];
                    // Kind 10 puts the guest in waiting state 20 for guestPatience. On level 0,
                    // dialog 101 is shown while flag 1 is unset.
                    if (taskKind == 10) {
                        UnitManager.unitTable[unitIdx][14] = 20;
                        UnitManager.unitTable[unitIdx][7] = (short)GameScreen.guestPatience;
                        UnitManager.updateRegion(unitIdx, UnitManager.unitTable[unitIdx][25]);
                        if (GameScreen.currentLevel == 0 && !GameBoard.hasFlag(1)) {
                            GameBoard.showDialog(101);
                        }
                    }
                    // Kind 1 goes straight to state 11 with a value of 100.
                    if (taskKind == 1) {
                        UnitManager.unitTable[unitIdx][14] = 11;
                        UnitManager.unitTable[unitIdx][7] = 100;
                    }
                    // Kind 2 also waits in state 20, but for three times guestPatience, and on
                    // level 0 it shows dialog 103 while flag 4 is unset.
                    if (taskKind == 2) {
                        UnitManager.unitTable[unitIdx][14] = 20;
                        UnitManager.unitTable[unitIdx][7] = (short)(GameScreen.guestPatience * 3);
                        if (GameScreen.currentLevel == 0 && !GameBoard.hasFlag(4)) {
                            GameBoard.showDialog(103);
                        }
                    }
                    // Kinds 7, 11, 12, 13 and 14 are used at once in state 11, with 50 for most
                    // kinds and 100 for kind 13. Kinds 13, 7 and 14 also queue a sound channel.
                    if (taskKind == 7 || taskKind == 11 || taskKind == 12 || taskKind == 13 || taskKind == 14) {
                        UnitManager.unitTable[unitIdx][14] = 11;
                        UnitManager.unitTable[unitIdx][7] = 50;
                        if (taskKind == 13) {
                            UnitManager.unitTable[unitIdx][7] = 100;
                            Sound.queueChannel(15);
                        }
                        if (taskKind == 7 || taskKind == 14) {
                            Sound.queueChannel(14);
                        }
                        UnitManager.updateRegion(unitIdx, UnitManager.unitTable[unitIdx][25]);
                    }
                    // The slot is marked in use (2) whatever its kind, and the task is logged as
                    // having a slot.
                    EntityTable.slots[3][UnitManager.unitTable[unitIdx][25]] = 2;
                    UnitAi.setKindTask(buildRow, taskKind, true);
                    // For kinds 1 and 2 the guest is placed on the slot's own tile. The sub-tile
                    // offsets are cleared and both target pairs are overwritten so that nothing
                    // moves the guest off again.
                    if (taskKind == 1 || taskKind == 2) {
                        short slotX = EntityTable.slots[1][UnitManager.unitTable[unitIdx][25]];
                        short slotY = EntityTable.slots[2][UnitManager.unitTable[unitIdx][25]];
                        // Positions are packed as y * 1000000 + x * 10000 plus the sub-tile offsets.
                        int packedSource = UnitManager.unitTable[unitIdx][2] * 1000000 + UnitManager.unitTable[unitIdx][4] * 100
                                + (UnitManager.unitTable[unitIdx][1] * 10000 + UnitManager.unitTable[unitIdx][3]);
                        UnitManager.unitTable[unitIdx][1] = slotX;
                        UnitManager.unitTable[unitIdx][2] = slotY;
                        UnitManager.unitTable[unitIdx][3] = 0;
                        UnitManager.unitTable[unitIdx][4] = 0;
                        UnitManager.unitTable[unitIdx][8] = slotX;
                        UnitManager.unitTable[unitIdx][9] = slotY;
                        UnitManager.unitTable[unitIdx][18] = slotX;
                        UnitManager.unitTable[unitIdx][19] = slotY;
                        short regionSlot = UnitManager.unitTable[unitIdx][25];
                        // Bit 0 of slot column 5 decides the value in column 21: 3 when the bit is
                        // clear and 0 when it is set.
                        int rotated = EntityTable.slots[5][regionSlot] & 1;
                        UnitManager.unitTable[unitIdx][21] = (short)(rotated == 0 ? 3 : 0);
                        int packedTarget = UnitManager.unitTable[unitIdx][2] * 1000000 + UnitManager.unitTable[unitIdx][4] * 100
                                + (UnitManager.unitTable[unitIdx][1] * 10000 + UnitManager.unitTable[unitIdx][3]);
                        // The packed values put y first, so a move down a row always compares
                        // greater. Moving from (4, 5) to (4, 6) gives 6040000 > 5040000 and calls
                        // moveItem with false; otherwise moveItem gets true.
                        if (packedTarget > packedSource) {
                            SortedIdList.moveItem(unitRef, false);
                        } else {
                            SortedIdList.moveItem(unitRef, true);
                        }
                    }
                } else {
                    // If the slot is already in use, the guest's column 8 and 9 target is reset to
                    // its own tile, and the state stays 10 for a later retry.
                    UnitManager.unitTable[unitIdx][8] = UnitManager.unitTable[unitIdx][1];
                    UnitManager.unitTable[unitIdx][9] = UnitManager.unitTable[unitIdx][2];
                }
            }
            // Staff whose staffTable state is 4 test the work occupancy in column 4. Other staff
            // test the visitor occupancy in column 3, as guests do.
            if (unitRef >= 200) {
                int staffRow = unitRef - 200;
                if (EntityTable.slots[4][UnitManager.unitTable[unitIdx][25]] < 2 && UnitAi.staffTable[staffRow][1] == 4 || EntityTable.slots[3][UnitManager.unitTable[unitIdx][25]] < 2 && UnitAi.staffTable[staffRow][1] != 4) {
                    int taskKind = GameData.objects[EntityTable.slots[0][UnitManager.unitTable[unitIdx][25]]][17];
                    // At a kind 10 slot, non-working staff wait in state 20 as a visitor and fill
                    // column 3. Working staff take state 30 with 30000 and fill column 4.
                    if (taskKind == 10) {
                        if (UnitAi.staffTable[staffRow][1] != 4) {
                            UnitManager.unitTable[unitIdx][14] = 20;
                            UnitManager.unitTable[unitIdx][7] = (short)GameScreen.guestPatience;
                            EntityTable.slots[3][UnitManager.unitTable[unitIdx][25]] = 2;
                        } else {
                            UnitManager.unitTable[unitIdx][14] = 30;
                            UnitManager.unitTable[unitIdx][7] = 30000;
                            EntityTable.slots[4][UnitManager.unitTable[unitIdx][25]] = 2;
                        }
                        UnitManager.updateRegion(unitIdx, UnitManager.unitTable[unitIdx][25]);
                    }
                    // At kind 2 slots, working staff enter state 30, which updateStaff turns into
                    // an assignTarget call. Kinds 3 and 4 enter state 11, where updateStaff
                    // advances research. Each of these marks work occupancy with 2.
                    if (taskKind == 2) {
                        UnitManager.unitTable[unitIdx][14] = 30;
                        UnitManager.unitTable[unitIdx][7] = 30000;
                        UnitManager.updateRegion(unitIdx, UnitManager.unitTable[unitIdx][25]);
                        EntityTable.slots[4][UnitManager.unitTable[unitIdx][25]] = 2;
                    }
                    if (taskKind == 3) {
                        UnitManager.unitTable[unitIdx][14] = 11;
                        UnitManager.unitTable[unitIdx][7] = 30000;
                        UnitManager.updateRegion(unitIdx, UnitManager.unitTable[unitIdx][25]);
                        EntityTable.slots[4][UnitManager.unitTable[unitIdx][25]] = 2;
                    }
                    if (taskKind == 4) {
                        UnitManager.unitTable[unitIdx][14] = 11;
                        UnitManager.unitTable[unitIdx][7] = 30000;
                        UnitManager.updateRegion(unitIdx, UnitManager.unitTable[unitIdx][25]);
                        EntityTable.slots[4][UnitManager.unitTable[unitIdx][25]] = 2;
                    }
                }
            }
        } else if (UnitManager.unitTable[unitIdx][14] == 11) {
            // State 11 for a guest: the use of the slot ends. Service kinds charge the price from
            // rollStat, and kinds 1, 2 and 10 lead on to a further step.
            if (unitRef >= 100 && unitRef < 200) {
                int buildRow = unitRef - 100;
                int taskKind = GameData.objects[EntityTable.slots[0][UnitManager.unitTable[unitIdx][25]]][17];
                // Kinds 7, 14 and 13 add the price to money and to today's service income, raise
                // column 11 or column 9 by 5000, and return the guest to state 0.
                if (taskKind == 7) {
                    int earned = UnitAi.rollStat(buildRow, 2);
                    GameBoard.addMoney(earned);
                    // day % 7 makes serviceIncome a seven-entry ring, so day 9 adds to entry 2.
                    GameScreen.serviceIncome[GameScreen.day % 7] += earned;
                    UnitAi.guestTable[buildRow][11] += 5000;
                    UnitManager.unitTable[unitIdx][14] = 0;
                }
                if (taskKind == 14) {
                    int earned = UnitAi.rollStat(buildRow, 3);
                    GameBoard.addMoney(earned);
                    GameScreen.serviceIncome[GameScreen.day % 7] += earned;
                    UnitAi.guestTable[buildRow][9] += 5000;
                    UnitManager.unitTable[unitIdx][14] = 0;
                }
                if (taskKind == 13) {
                    int earned = UnitAi.rollStat(buildRow, 4);
                    GameBoard.addMoney(earned);
                    GameScreen.serviceIncome[GameScreen.day % 7] += earned;
                    UnitAi.guestTable[buildRow][9] += 5000;
                    UnitManager.unitTable[unitIdx][14] = 0;
                }
                // Kind 1 costs nothing. It only raises column 9 by 5000 before the move off the
                // object below.
                if (taskKind == 1) {
                    UnitAi.guestTable[buildRow][9] += 5000;
                    UnitManager.unitTable[unitIdx][14] = 0;
                }
                // Kind 11 also counts visits, lowers column 6 by the price and column 7 by 5000,
                // and raises column 17 by price * column 16 / 50. A price of 20 with column 16 at
                // 25 adds 10.
                if (taskKind == 11) {
                    int earned = UnitAi.rollStat(buildRow, 0);
                    GameBoard.addMoney(earned);
                    ++GameScreen.juiceBarVisitsToday;
                    ++GameScreen.juiceBarVisits;
                    ++GameScreen.juiceBarVisitsInLevel;
                    GameScreen.serviceIncome[GameScreen.day % 7] += earned;
                    UnitAi.guestTable[buildRow][6] -= earned;
                    UnitAi.guestTable[buildRow][7] -= 5000;
                    UnitAi.guestTable[buildRow][17] += earned * UnitAi.guestTable[buildRow][16] / 50;
                    UnitManager.unitTable[unitIdx][14] = 0;
                    // When getFacing returns 0 or 1, this adds or removes 128 in column 22. A
                    // facing of 1 gives look - 128 + 0, and a facing of 0 gives look - 0 + 128.
                    short look = UnitManager.unitTable[unitIdx][22];
                    int facingBits = UnitManager.getFacing(look) << 7;
                    UnitManager.unitTable[unitIdx][22] = (short)(look - facingBits + Math.abs(facingBits - 128));
                }
                if (taskKind == 12) {
                    int earned = UnitAi.rollStat(buildRow, 1);
                    GameBoard.addMoney(earned);
                    ++GameScreen.plungePoolVisitsToday;
                    ++GameScreen.plungePoolVisits;
                    ++GameScreen.plungePoolVisitsInLevel;
                    GameScreen.serviceIncome[GameScreen.day % 7] += earned;
                    UnitAi.guestTable[buildRow][6] -= earned;
                    UnitAi.guestTable[buildRow][7] -= 5000;
                    UnitAi.guestTable[buildRow][17] += earned * UnitAi.guestTable[buildRow][16] / 50;
                    UnitManager.unitTable[unitIdx][14] = 0;
                }
                // Kinds 1 and 2 move the guest off the object onto its visit tile, found from
                // object columns 18 and 19. The two offsets are swapped when bit 0 of slot column
                // 5 is set.
                if (taskKind == 1 || taskKind == 2) {
                    short slotX = EntityTable.slots[1][UnitManager.unitTable[unitIdx][25]];
                    short slotY = EntityTable.slots[2][UnitManager.unitTable[unitIdx][25]];
                    byte slotType = EntityTable.slots[0][UnitManager.unitTable[unitIdx][25]];
                    short targetX;
                    short targetY;
                    if ((EntityTable.slots[5][UnitManager.unitTable[unitIdx][25]] & 1) == 0) {
                        targetX = (short)(slotX + GameData.objects[slotType][18]);
                        targetY = (short)(slotY + GameData.objects[slotType][19]);
                    } else {
                        targetY = (short)(slotY + GameData.objects[slotType][18]);
                        targetX = (short)(slotX + GameData.objects[slotType][19]);
                    }
                    int packedSource = UnitManager.unitTable[unitIdx][2] * 1000000 + UnitManager.unitTable[unitIdx][4] * 100
                            + (UnitManager.unitTable[unitIdx][1] * 10000 + UnitManager.unitTable[unitIdx][3]);
                    UnitManager.unitTable[unitIdx][1] = targetX;
                    UnitManager.unitTable[unitIdx][2] = targetY;
                    UnitManager.unitTable[unitIdx][3] = 0;
                    UnitManager.unitTable[unitIdx][4] = 0;
                    UnitManager.unitTable[unitIdx][8] = targetX;
                    UnitManager.unitTable[unitIdx][9] = targetY;
                    UnitManager.unitTable[unitIdx][18] = targetX;
                    UnitManager.unitTable[unitIdx][19] = targetY;
                    // The sub-tile offsets were just cleared, so the target packs from the tile
                    // coordinates alone, and the result is compared with the earlier position to
                    // choose the moveItem direction.
                    int packedTarget = UnitManager.unitTable[unitIdx][2] * 1000000 + UnitManager.unitTable[unitIdx][1] * 10000;
                    if (packedTarget > packedSource) {
                        SortedIdList.moveItem(unitRef, false);
                    } else {
                        SortedIdList.moveItem(unitRef, true);
                    }
                }
                // The outcome of kind 2 comes from column 22. A treatment row + 1 below 1024 pays
                // that treatment's column 4 reward through harvest, with rating delta +100. Bit
                // 0x400 (1024) set fails through abandonTask with -100. Zero returns the guest to
                // state 0 with no slot.
                if (taskKind == 2) {
                    if (UnitAi.guestTable[buildRow][22] < 1024 && UnitAi.guestTable[buildRow][22] != 0) {
                        int reward = GameData.treatments[UnitAi.guestTable[buildRow][22] - 1][4];
                        UnitAi.harvest(unitIdx, UnitManager.unitTable[unitIdx][25], 100, reward);
                    } else if ((UnitAi.guestTable[buildRow][22] & 1024) == 1024) {
                        UnitAi.abandonTask(unitIdx, UnitManager.unitTable[unitIdx][25], -100);
                    } else if (UnitAi.guestTable[buildRow][22] == 0) {
                        UnitManager.unitTable[unitIdx][14] = 0;
                        UnitManager.unitTable[unitIdx][25] = -1;
                    }
                }
                // Kind 10 works the same way: an assigned treatment sends the guest on to the
                // nearest kind 2 slot, a failed one cancels, and none frees the guest.
                if (taskKind == 10) {
                    if (UnitAi.guestTable[buildRow][22] < 1024 && UnitAi.guestTable[buildRow][22] != 0) {
                        UnitAi.sendToNearestSlot(unitIdx, UnitManager.unitTable[unitIdx][25], false);
                    } else if ((UnitAi.guestTable[buildRow][22] & 1024) == 1024) {
                        UnitAi.cancelTask(unitIdx, UnitManager.unitTable[unitIdx][25]);
                    } else if (UnitAi.guestTable[buildRow][22] == 0) {
                        UnitManager.unitTable[unitIdx][14] = 0;
                        UnitManager.unitTable[unitIdx][25] = -1;
                    }
                }
            }
            // Staff finishing at a kind 2 or 10 slot move on to state 30 for 30000. Kinds 3 and 4
            // return to state 0.
            if (unitRef >= 200) {
                byte slotType = EntityTable.slots[0][UnitManager.unitTable[unitIdx][25]];
                int taskKind = GameData.objects[slotType][17];
                if (taskKind == 2) {
                    UnitManager.unitTable[unitIdx][14] = 30;
                    UnitManager.unitTable[unitIdx][7] = 30000;
                }
                if (taskKind == 10) {
                    UnitManager.unitTable[unitIdx][14] = 30;
                    UnitManager.unitTable[unitIdx][7] = 30000;
                }
                if (taskKind == 3) {
                    UnitManager.unitTable[unitIdx][14] = 0;
                }
                if (taskKind == 4) {
                    UnitManager.unitTable[unitIdx][14] = 0;
                }
            }
        } else if (UnitManager.unitTable[unitIdx][14] == 20) {
            // State 20 for a guest: it keeps waiting, rechecked after 10, while the slot's work
            // occupancy is above 1 or the player is working this slot with task 10. Otherwise it
            // gives up, losing 2500 health and 2500 from column 7, and logs task 217.
            if (unitRef >= 100 && unitRef < 200) {
                if (EntityTable.slots[4][UnitManager.unitTable[unitIdx][25]] > 1 || GameScreen.playerSlot == UnitManager.unitTable[unitIdx][25] && GameScreen.playerTask == 10) {
                    UnitManager.unitTable[unitIdx][7] = 10;
                    EntityTable.slots[3][UnitManager.unitTable[unitIdx][25]] = 2;
                } else {
                    int buildRow = unitRef - 100;
                    UnitAi.guestTable[buildRow][3] -= 2500;
                    UnitAi.guestTable[buildRow][7] -= 2500;
                    UnitManager.unitTable[unitIdx][14] = 0;
                    UnitAi.setTask(buildRow, 217);
                }
            }
            // Waiting staff in staffTable state 1 or 2 who are not served release their
            // reservation, head for the lift in state 111 and log task 217. Staff in other states
            // just keep waiting.
            if (unitRef >= 200) {
                if (EntityTable.slots[4][UnitManager.unitTable[unitIdx][25]] > 1 || GameScreen.playerSlot == UnitManager.unitTable[unitIdx][25] && GameScreen.playerTask == 10) {
                    UnitManager.unitTable[unitIdx][7] = 10;
                } else {
                    int staffRow = unitRef - 200;
                    if (UnitAi.staffTable[staffRow][1] == 1 || UnitAi.staffTable[staffRow][1] == 2) {
                        if (UnitManager.unitTable[unitIdx][0] - 200 >= 0) {
                            UnitAi.releaseOccupancy(unitIdx);
                            UnitManager.moveUnit(unitIdx, GameBoard.liftX, GameBoard.liftY, false, false);
                            UnitManager.unitTable[unitIdx][7] = 10000;
                            UnitManager.unitTable[unitIdx][14] = 111;
                        }
                        UnitAi.setStaffTask(staffRow, 217);
                    }
                }
            }
        } else {
            // Fallback state: the unit is reset to 0 and chooses what to do next.
            UnitManager.unitTable[unitIdx][14] = 0;
            if (unitRef >= 100 && unitRef < 200) {
                int buildRow = unitRef - 100;
                // If column 16 is below 9400, the guest may retreat on a Rand.next(20) result
                // above 18, which is 1 in 20 if results run from 0 to 19. Below 7000 it retreats
                // for certain.
                if (UnitManager.unitTable[unitIdx][16] < 9400) {
                    if (Rand.next(20) > 18) {
                        retreat = 1;
                    }
                    if (UnitManager.unitTable[unitIdx][16] < 7000) {
                        retreat = 1;
                    }
                }
                // Health below 555, or no column 6 value left, also sends the guest toward the
                // lift.
                if (UnitAi.guestTable[buildRow][3] < 555) {
                    retreat = 1;
                }
                if (UnitAi.guestTable[buildRow][6] <= 0) {
                    retreat = 1;
                }
                if (retreat == 0) {
                    int needRepaired = 0;
                    // Cumulative roll ranges: below firstLimit picks kind 7, then 14/13/1, then 10/11/12.
                    int firstLimit = 0;
                    int secondLimit = 0;
                    int thirdLimit = 0;
                    int rollRange = 0;
                    // Needs widen the bands: column 11 below 4500, column 9 below 3000 and column
                    // 7 above 7500. With columns 11, 9 and 7 at 3000, 2000 and 8000, the limits
                    // are 1500, 2500 and 3000 and the range is 3333. Rolls from 0 to 1499 pick
                    // kind 7, 1500 to 2499 the second group, 2500 to 2999 the third, and 3000 or
                    // more pick nothing.
                    if (UnitAi.guestTable[buildRow][11] < 4500) {
                        firstLimit = 4500 - UnitAi.guestTable[buildRow][11];
                        secondLimit = firstLimit;
                        thirdLimit = firstLimit;
                        rollRange = firstLimit;
                    }
                    if (UnitAi.guestTable[buildRow][9] < 3000) {
                        secondLimit += 3000 - UnitAi.guestTable[buildRow][9];
                        thirdLimit = secondLimit;
                        rollRange = secondLimit;
                    }
                    if (UnitAi.guestTable[buildRow][7] > 7500) {
                        thirdLimit += UnitAi.guestTable[buildRow][7] - 7500;
                        rollRange = thirdLimit;
                    }
                    rollRange += 333;
                    int deferredKind = -1;
                    int kind = -1;
                    // Up to three rolls are made. Reserving a slot, or landing in the top 333
                    // band, sets attempt to 3 and ends the loop.
                    for (int attempt = 0; attempt < 3; ++attempt) {
                        int roll = Rand.next(rollRange);
                        if (roll < firstLimit) {
                            kind = 7;
                        }
                        if (roll >= firstLimit && roll < secondLimit) {
                            // Columns 19 and 20 act as percent cut-offs. With 20 and 35, sub-rolls
                            // 0 to 19 give kind 14, 20 to 34 give kind 13, and 35 to 99 give kind
                            // 1.
                            int subRoll = Rand.next(100);
                            if (subRoll < UnitAi.guestTable[buildRow][19]) {
                                kind = 14;
                            } else if (subRoll >= UnitAi.guestTable[buildRow][19] && subRoll < UnitAi.guestTable[buildRow][20]) {
                                kind = 13;
                            } else {
                                kind = 1;
                            }
                        }
                        if (roll >= secondLimit && roll < thirdLimit) {
                            int subRoll = Rand.next(100);
                            // Column 17 is the percent chance of kind 10. Otherwise kind 11 or 12
                            // is chosen by how the two price settings compare with their base
                            // prices.
                            if (subRoll < UnitAi.guestTable[buildRow][17]) {
                                kind = 10;
                            } else {
                                int choiceRoll = Rand.next(100);
                                // firstShare rises as setting 0 falls below servicePrices[0][1],
                                // and secondShare rises as setting 1 goes above its own. With base
                                // 100 and both settings 0, each share is 50. With column 18 at
                                // 100, the cut-off is 100 * 100 / 200 = 50, so kind 11 has a 50%
                                // chance.
                                int firstShare = (GameData.servicePrices[0][1] - GameScreen.priceSettings[0]) * 100 / (GameData.servicePrices[0][1] << 1);
                                int secondShare = 100 - (GameData.servicePrices[1][1] - GameScreen.priceSettings[1]) * 100 / (GameData.servicePrices[1][1] << 1);
                                if (choiceRoll < UnitAi.guestTable[buildRow][18] * (firstShare + secondShare) / 200) {
                                    kind = 11;
                                } else {
                                    kind = 12;
                                }
                            }
                        }
                        if (roll >= thirdLimit) {
                            attempt = 3;
                        }
                        if (kind >= 0) {
                            // A kind with no objects on the board is kept in deferredKind and
                            // cleared, so a later roll can try another kind. A kind that does have
                            // objects is searched for a free slot.
                            if (EntityTable.kindCount[kind] > 0) {
                                int bestDist = 9999;
                                byte bestX = -1;
                                byte bestY = -1;
                                int bestSlot = -1;
                                // Finds the nearest free slot of this kind by Manhattan distance
                                // over all 100 slots. Only a strictly smaller distance replaces
                                // the best, so on a tie the lower index wins, and distance is
                                // computed only when the kind matches.
                                for (int slot = 0; slot < 100; ++slot) {
                                    int dist;
                                    if (EntityTable.slots[6][slot] != kind || (dist = Math.abs(UnitManager.unitTable[unitIdx][1] - EntityTable.slots[1][slot]) + Math.abs(UnitManager.unitTable[unitIdx][2] - EntityTable.slots[2][slot])) >= bestDist || EntityTable.slots[3][slot] != 0) continue;
                                    bestDist = dist;
                                    bestSlot = slot;
                                    bestX = EntityTable.slots[1][slot];
                                    bestY = EntityTable.slots[2][slot];
                                }
                                if (bestSlot >= 0) {
                                    needRepaired = 1;
                                    deferredKind = -1;
                                    int offsetX = GameData.objects[EntityTable.slots[0][bestSlot]][18];
                                    int offsetY = GameData.objects[EntityTable.slots[0][bestSlot]][19];
                                    if ((EntityTable.slots[5][bestSlot] & 1) == 1) {
                                        int swap = offsetY;
                                        offsetY = offsetX;
                                        offsetX = swap;
                                    }
                                    moved = UnitManager.moveUnit(unitIdx, bestX + offsetX, bestY + offsetY, false, false);
                                    // The shift binds after the addition, so a roll of 10 gives
                                    // (10 + 150) << 1 = 320. The values run from 300 upward in
                                    // steps of 2.
                                    UnitManager.unitTable[unitIdx][7] = (short)(Rand.next(25) + 150 << 1);
                                    UnitManager.unitTable[unitIdx][14] = 10;
                                    UnitManager.unitTable[unitIdx][25] = (short)bestSlot;
                                    // Reserving the slot with 1 hides it from other searches,
                                    // which need column 3 to be 0, until state 10 raises it to 2.
                                    EntityTable.slots[3][bestSlot] = 1;
                                    attempt = 3;
                                }
                            } else {
                                deferredKind = kind;
                                kind = -1;
                            }
                        }
                    }
                    // A kind still set after the loop is logged as having a slot. A kind that was
                    // only deferred is logged through setKindTask with 200 added.
                    if (kind >= 0 || deferredKind >= 0) {
                        if (kind >= 0) {
                            UnitAi.setKindTask(buildRow, kind, true);
                        } else {
                            UnitAi.setKindTask(buildRow, deferredKind, false);
                        }
                    }
                    // If no slot was reserved, random board tiles are tried until moveUnit accepts
                    // one. A shorter wander value, (roll + 50) << 1, then replaces column 7.
                    if (needRepaired == 0 && Rand.next(1) == 0) {
                        while (!moved) {
                            moved = UnitManager.moveUnit(unitIdx, (short)Rand.next(GameBoard.width), (short)Rand.next(GameBoard.height), false, false);
                        }
                        UnitManager.unitTable[unitIdx][7] = (short)(Rand.next(25) + 50 << 1);
                    }
                } else {
                    // A retreating guest heads for the lift in state 111, and its departure is
                    // settled when state 111 is handled.
                    UnitManager.moveUnit(unitIdx, GameBoard.liftX, GameBoard.liftY, false, false);
                    UnitManager.unitTable[unitIdx][7] = 10000;
                    UnitManager.unitTable[unitIdx][14] = 111;
                }
            }
            // Staff in staffTable state 1 or 2 look for a kind 10 slot as visitors, using visit
            // offsets and column 3 reservation. For other states kind stays -1, so the search is
            // skipped.
            if (unitRef >= 200) {
                int kind = -1;
                // 1 = use the work offsets of the slot, 0 = use the visit offsets.
                int workOffsets = 1;
                int found = 0;
                int staffRow = unitRef - 200;
                if (UnitAi.staffTable[staffRow][1] == 1 || UnitAi.staffTable[staffRow][1] == 2) {
                    kind = 10;
                    workOffsets = 0;
                }
                if (kind >= 0 && EntityTable.kindCount[kind] > 0) {
                    int bestDist = 9999;
                    byte bestX = -1;
                    byte bestY = -1;
                    int bestSlot = -1;
                    for (int slot = 0; slot < 100; ++slot) {
                        int dist;
                        if (EntityTable.slots[6][slot] != kind || (dist = Math.abs(UnitManager.unitTable[unitIdx][1] - EntityTable.slots[1][slot]) + Math.abs(UnitManager.unitTable[unitIdx][2] - EntityTable.slots[2][slot])) >= bestDist || EntityTable.slots[3][slot] != 0) continue;
                        bestDist = dist;
                        bestSlot = slot;
                        bestX = EntityTable.slots[1][slot];
                        bestY = EntityTable.slots[2][slot];
                    }
                    if (bestSlot >= 0) {
                        found = 1;
                        int offsetX;
                        int offsetY;
                        if (workOffsets != 0) {
                            offsetX = GameData.objects[EntityTable.slots[0][bestSlot]][20];
                            offsetY = GameData.objects[EntityTable.slots[0][bestSlot]][21];
                            EntityTable.slots[4][bestSlot] = 1;
                        } else {
                            offsetX = GameData.objects[EntityTable.slots[0][bestSlot]][18];
                            offsetY = GameData.objects[EntityTable.slots[0][bestSlot]][19];
                            EntityTable.slots[3][bestSlot] = 1;
                        }
                        if ((EntityTable.slots[5][bestSlot] & 1) == 1) {
                            int swap = offsetY;
                            offsetY = offsetX;
                            offsetX = swap;
                        }
                        // The move and reservation follow the guest version: state 10, column 25
                        // set to the slot, and a value of (roll + 150) << 1.
                        moved = UnitManager.moveUnit(unitIdx, bestX + offsetX, bestY + offsetY, false, false);
                        UnitManager.unitTable[unitIdx][7] = (short)(Rand.next(25) + 150 << 1);
                        UnitManager.unitTable[unitIdx][14] = 10;
                        UnitManager.unitTable[unitIdx][25] = (short)bestSlot;
                    }
                }
                if (found == 0) {
                    if (UnitAi.staffTable[staffRow][1] != 1 && UnitAi.staffTable[staffRow][1] != 2) {
                        // With no slot found, staff outside states 1 and 2 wander to random tiles
                        // within 5 of unitTable entry 0's tile until one is accepted, and log task
                        // 36.
                        while (!moved) {
                            moved = UnitManager.moveUnit(unitIdx, (short)(UnitManager.unitTable[0][1] + Rand.next(10) - 5), (short)(UnitManager.unitTable[0][2] + Rand.next(10) - 5), false, false);
                        }
                        UnitManager.unitTable[unitIdx][7] = (short)(Rand.next(25) + 25 << 1);
                        UnitAi.setStaffTask(staffRow, 36);
                    } else {
                        // Staff in state 1 or 2 without a free slot wander anywhere on the board
                        // with a shorter value, (roll + 25) << 1, from 50 to 74.
                        while (!moved) {
                            moved = UnitManager.moveUnit(unitIdx, (short)Rand.next(GameBoard.width), (short)Rand.next(GameBoard.height), false, false);
                        }
                        UnitManager.unitTable[unitIdx][7] = (short)(Rand.next(13) + 25 << 1);
                    }
                }
                if (retreat != 0) {
                    UnitManager.moveUnit(unitIdx, GameBoard.liftX, GameBoard.liftY, false, false);
                    UnitManager.unitTable[unitIdx][7] = 10000;
                    UnitManager.unitTable[unitIdx][14] = 111;
                }
            }
        }
    }

    /**
     * Sends every staff member in staffTable state 1 or 2, over all ten rows, to the lift. Each
     * first has its visitor reservation released and is then put in state 111 with 10000, the same
     * steps as giving up in state 20.
     */
    public static void retreatAll() {
        int i = 0;
        while (i < 10) {
            if (UnitAi.staffTable[i][1] == 2 || UnitAi.staffTable[i][1] == 1) {
                short staffUnit = UnitAi.staffTable[i][0];
                UnitAi.releaseOccupancy(staffUnit);
                UnitManager.moveUnit(staffUnit, GameBoard.liftX, GameBoard.liftY, false, false);
                UnitManager.unitTable[staffUnit][7] = 10000;
                UnitManager.unitTable[staffUnit][14] = 111;
            }
            ++i;
        }
    }

    /**
     * Settles an action at tile (x, y). It finds the first slot there with a positive type, then
     * the first of the 35 units waiting at that slot in state 20. An attackerUnit of -1 means the
     * player acts; otherwise it is the index of the acting staff unit. Returns true only when a
     * waiting unit was found.
     */
    public static boolean assignTarget(int x, int y, int attackerUnit) {
        int slot = -1;
        int targetUnit = -1;
        int slotKind = -1;
        boolean moved = false;
        for (int i = 0; i < 100; ++i) {
            if (EntityTable.slots[0][i] <= 0 || EntityTable.slots[1][i] != x || EntityTable.slots[2][i] != y) continue;
            slot = i;
            slotKind = GameData.objects[EntityTable.slots[0][i]][17];
            // Setting the index to the loop bound stops at the first match. The unit scan below
            // does the same with 35.
            i = 100;
        }
        for (int i = 0; i < 35; ++i) {
            if (UnitManager.unitTable[i][25] != slot || UnitManager.unitTable[i][14] != 20) continue;
            targetUnit = i;
            i = 35;
        }
        if (targetUnit >= 0) {
            moved = true;
            // At a kind 2 slot, the player opens the treatment view on the waiting unit, while a
            // staff member settles the treatment at once.
            if (slotKind == 2) {
                short targetRef = UnitManager.unitTable[targetUnit][0];
                if (attackerUnit == -1) {
                    EntityTable.slots[4][GameScreen.playerSlot] = 2;
                    GameScreen.treatmentActive = true;
                    int packed = GameBoard.tileToScreen(UnitManager.unitTable[targetUnit][1], UnitManager.unitTable[targetUnit][2]);
                    // The packed screen point is split in base 8192 with an offset of 4096 on each
                    // part. For example (4196 * 8192) + 4146 decodes to 50 and 100.
                    GameScreen.viewTargetX = packed % 8192 - 4096;
                    GameScreen.viewTargetY = packed / 8192 - 4096;
                    UnitManager.unitTable[targetUnit][14] = 11;
                    UnitManager.unitTable[targetUnit][7] = 30000;
                    GameState.moveSelectionForward(UnitManager.unitTable[targetUnit][25]);
                    GameState.startLevel(targetUnit);
                    StatusPanel.initLayout(2);
                    Sound.queueChannel(23);
                } else {
                    // A staff-run treatment marks the attacker's slot in use and measures the
                    // staff member's defence (column 5) against a cost built from the guest and
                    // the treatment.
                    EntityTable.slots[4][UnitManager.unitTable[attackerUnit][25]] = 2;
                    int staffRow = UnitManager.unitTable[attackerUnit][0] - 200;
                    int buildRow = targetRef - 100;
                    short defence = UnitAi.staffTable[staffRow][5];
                    int openness = 100 - UnitAi.guestTable[buildRow][5];
                    // Subtraction binds before &, so the mask drops the failure bit. 0x405 - 1 =
                    // 0x404, and & 0x3FF gives row 4.
                    int perkRow = UnitAi.guestTable[buildRow][22] - 1 & 0x3FF;
                    // The cost weights openness (100 minus guest column 5) against treatment
                    // column 9 one to two. Openness 40 and treatment 70 give (40 + 140) / 3 = 60.
                    int cost = (openness + 2 * GameData.treatments[perkRow][9]) / 3;
                    int extra = 100;
                    // Each offered upgrade that is researched removes its column 4 percent. Two at
                    // 10 leave extra at 80, so the threshold is 60 * 80 / 100 = 48.
                    for (int j = 0; j < GameState.upgradesOffered; ++j) {
                        if (GameState.isUpgradeResearched(j)) {
                            extra -= GameData.upgradeTable[j][4];
                        }
                    }
                    int threshold = cost * extra / 100;
                    int held = 0;
                    // The treatment holds outright when defence beats the threshold. Otherwise a
                    // roll below defence must reach twice a roll below the shortfall. A failure
                    // sets bit 0x400 on column 22.
                    if (defence > threshold) {
                        held = 1;
                    } else if (Rand.next(defence) >= Rand.next(threshold - defence) << 1) {
                        held = 1;
                    }
                    if (held == 0) {
                        UnitAi.guestTable[buildRow][22] = (short)(UnitAi.guestTable[buildRow][22] | 0x400);
                    }
                    int traitSum = 0;
                    for (int j = 0; j < 4; ++j) {
                        traitSum += GameData.treatments[perkRow][j + 5];
                    }
                    // << binds after * and /, so the factor doubles last. With defence 40: 50 + 60
                    // / 2 = 80, 8000 / 100 / 2 = 40, doubled to 80, and a trait sum of 6 gives
                    // 480. The attacker gets one more than the target.
                    int duration = traitSum * (100 * (50 + (100 - defence) / 2) / 100 / 2 << 1);
                    UnitManager.unitTable[attackerUnit][14] = 11;
                    UnitManager.unitTable[attackerUnit][7] = (short)(duration + 1);
                    UnitManager.unitTable[targetUnit][14] = 11;
                    UnitManager.unitTable[targetUnit][7] = (short)duration;
                    GameState.moveSelectionForward(UnitManager.unitTable[targetUnit][25]);
                    UnitAi.setStaffTask(staffRow, 0);
                }
            }
            // At a kind 10 slot the player starts the check-in sequence game if no other mode is
            // open, while a staff member settles the check-in at once.
            if (slotKind == 10) {
                short targetRef = UnitManager.unitTable[targetUnit][0];
                if (targetRef >= 100 && targetRef < 200) {
                    if (attackerUnit == -1) {
                        if (!(GameScreen.infoMode || GameScreen.checkInActive || GameScreen.buildMode || GameScreen.moveMode || GameScreen.buildMenuOpen || GameScreen.treatmentActive)) {
                            EntityTable.slots[4][GameScreen.playerSlot] = 2;
                            int packed = GameBoard.tileToScreen(UnitManager.unitTable[targetUnit][1], UnitManager.unitTable[targetUnit][2]);
                            GameScreen.viewTargetX = packed % 8192 - 4096;
                            GameScreen.viewTargetY = packed / 8192 - 4096;
                            int twists = 0;
                            // Every BattleState field is reset before a new game. targetX holds
                            // the waiting unit's index and targetY the slot.
                            BattleState.speedBoost = 100;
                            BattleState.stepTotal = 0;
                            BattleState.stepIndex = 0;
                            BattleState.stepActive = 0;
                            BattleState.stepTimer = 0;
                            BattleState.phase = 0;
                            BattleState.phaseState = 0;
                            BattleState.phaseTimer = 0;
                            BattleState.pickIndex = 0;
                            BattleState.pickStep = 0;
                            BattleState.boostPending = false;
                            BattleState.fraction = 0;
                            BattleState.noteCount = 0;
                            BattleState.targetX = targetUnit;
                            BattleState.targetY = slot;
                            BattleState.sequence = new int[5];
                            BattleState.slotDisplay = new int[5];
                            BattleState.changed = new int[5];
                            BattleState.traits = new int[4];
                            // At or below easyPhaseEnd, rows are re-rolled until a researched one
                            // comes up. Between the phases, a random cut-off decides whether to
                            // step forward to the next researched row. Above them, any offered row
                            // stands. Each loop ends only once it reaches a researched row.
                            int perkRow = Rand.next(GameState.treatmentsOffered);
                            if (GameScreen.totalRating <= GameScreen.easyPhaseEnd) {
                                while (!GameState.isTreatmentResearched(perkRow)) {
                                    perkRow = Rand.next(GameState.treatmentsOffered);
                                }
                            } else if (GameScreen.totalRating < GameScreen.hardPhaseStart) {
                                int phaseLimit = Rand.nextBetween(GameScreen.easyPhaseEnd, GameScreen.hardPhaseStart);
                                if (GameScreen.totalRating < phaseLimit) {
                                    while (!GameState.isTreatmentResearched(perkRow)) {
                                        perkRow = (perkRow + 1) % GameState.treatmentsOffered;
                                    }
                                }
                            }
                            // With variationChance percent, the number of twists is a roll below
                            // variationMax. Otherwise it stays 0.
                            if (Rand.next(100) < GameScreen.variationChance && (twists = Rand.next(GameScreen.variationMax)) < 0) {
                                twists = 0;
                            }
                            BattleState.noteCount = 0;
                            int traitKinds = 0;
                            // The base sequence length is the sum of the treatment's four trait
                            // counts (columns 5 to 8). traitKinds counts how many of them are
                            // nonzero.
                            for (int j = 0; j < 4; ++j) {
                                BattleState.traits[j] = GameData.treatments[perkRow][j + 5];
                                BattleState.noteCount += BattleState.traits[j];
                                if (BattleState.traits[j] > 0) {
                                    ++traitKinds;
                                }
                            }
                            // Each note starts from a random type and steps forward modulo 4 to
                            // the next type with a nonzero count, so types with a zero count never
                            // appear.
                            for (int j = 0; j < BattleState.noteCount; ++j) {
                                int type = Rand.next(4);
                                while (BattleState.traits[type % 4] == 0) {
                                    ++type;
                                }
                                BattleState.sequence[j] = type % 4;
                            }
                            int baseCount = BattleState.noteCount;
                            // Twists are capped at twice the base length minus one, so 3 notes
                            // allow at most 5.
                            int maxTwists = BattleState.noteCount << 1;
                            if (twists > maxTwists - 1) {
                                twists = maxTwists - 1;
                            }
                            // Up to 50 tries spend the twists. Choice 0 appends a known type (cost
                            // 1), 1 changes an original note to a different known type (1), 2
                            // appends an unknown type (2), and 3 replaces an original with an
                            // unknown type (2). With one twist left, only 0 and 1 are drawn, and
                            // the sequence holds at most 5 notes.
                            int tries = 50;
                            while (twists > 0 && tries > 0) {
                                int choice;
                                if (twists <= 1) {
                                    choice = Rand.next(2);
                                } else {
                                    choice = Rand.next(4);
                                }
                                --tries;
                                if (choice == 0 && BattleState.noteCount < 5) {
                                    int type = Rand.next(4);
                                    while (BattleState.traits[type % 4] == 0) {
                                        ++type;
                                    }
                                    BattleState.sequence[BattleState.noteCount] = type % 4;
                                    ++BattleState.noteCount;
                                    --twists;
                                }
                                if (choice == 1) {
                                    int pos = Rand.next(baseCount);
                                    if (BattleState.changed[pos] == 0 && traitKinds > 1) {
                                        int type = Rand.next(4);
                                        while (BattleState.traits[type % 4] == 0) {
                                            ++type;
                                        }
                                        if (BattleState.sequence[pos] != type % 4) {
                                            BattleState.sequence[pos] = type % 4;
                                            BattleState.changed[pos] = 1;
                                            --twists;
                                        }
                                    }
                                }
                                // Unknown types are those whose count is zero in traits, and
                                // traits is never changed. With traitKinds below 3, at least two
                                // such types remain for the search.
                                if (choice == 2 && BattleState.noteCount < 5 && traitKinds < 3) {
                                    int type = Rand.next(4);
                                    while (BattleState.traits[type % 4] != 0) {
                                        ++type;
                                    }
                                    BattleState.sequence[BattleState.noteCount] = type % 4;
                                    ++BattleState.noteCount;
                                    twists -= 2;
                                    ++traitKinds;
                                }
                                if (choice == 3) {
                                    int pos = Rand.next(baseCount);
                                    if (BattleState.changed[pos] == 0 && traitKinds < 3) {
                                        int type = Rand.next(4);
                                        while (BattleState.traits[type % 4] != 0) {
                                            ++type;
                                        }
                                        BattleState.sequence[pos] = type % 4;
                                        BattleState.changed[pos] = 1;
                                        twists -= 2;
                                        ++traitKinds;
                                    }
                                }
                            }
                            // Difficulty comes from guest column 21. With 50: targetHits is 50 /
                            // 40 + 2 = 3, restDuration is (50 / 17) * 20 + 59 = 99, and speed is
                            // (100 + 250) / 2 = 175.
                            int buildRow = UnitManager.unitTable[BattleState.targetX][0] - 100;
                            short strength = UnitAi.guestTable[buildRow][21];
                            int[] noteCounts = new int[4];
                            boolean[] inSequence = new boolean[4];
                            for (int i = 0; i < 4; ++i) {
                                inSequence[i] = false;
                            }
                            BattleState.targetHits = strength / 40 + 2;
                            BattleState.restTimer = BattleState.restDuration = (100 - strength) / 17 * 20 + 60 - 1;
                            BattleState.speed = ((strength << 1) + 250) / 2;
                            // Keep the number of sequence plays between 6 and 15.
                            int plays;
                            // Keeps noteCount * targetHits between 6 and 15. One note with 3 hits
                            // grows to 6 hits, and 5 notes with 4 hits (20) shrink to 3 hits (15).
                            for (plays = BattleState.noteCount * BattleState.targetHits; plays < 6; plays += BattleState.noteCount) {
                                ++BattleState.targetHits;
                            }
                            for (; plays > 15; plays -= BattleState.noteCount) {
                                --BattleState.targetHits;
                            }
                            // With strength 50, 2 notes and 3 hits: sequenceNotes = 6 * 200 / 100
                            // = 12, fillerNotes = 6 * 1250 / 1000 = 7, so the ring holds 19.
                            int sequenceNotes = BattleState.noteCount * BattleState.targetHits * (300 - (strength << 1)) / 100;
                            int fillerNotes = BattleState.noteCount * BattleState.targetHits * (strength * 15 + 500) / 1000;
                            BattleState.ringSize = sequenceNotes + fillerNotes;
                            BattleState.slotHits = new int[BattleState.noteCount];
                            BattleState.notes = new int[BattleState.ringSize];
                            for (int i = 0; i < BattleState.ringSize; ++i) {
                                BattleState.notes[i] = -1;
                            }
                            // Sequence notes are counted round-robin over the sequence types, and
                            // filler is spread over the types not in the sequence.
                            int placed = 0;
                            while (placed < sequenceNotes) {
                                for (int i = 0; i < BattleState.noteCount; ++i) {
                                    if (placed < sequenceNotes) {
                                        noteCounts[BattleState.sequence[i]]++;
                                        inSequence[BattleState.sequence[i]] = true;
                                        ++placed;
                                    }
                                }
                            }
                            int filled = 0;
                            while (filled < fillerNotes) {
                                for (int i = 0; i < 4; ++i) {
                                    if (!inSequence[i] && filled < fillerNotes) {
                                        noteCounts[i]++;
                                        ++filled;
                                    }
                                }
                            }
                            // Each note goes to a random ring position, stepping forward with
                            // wrap-around to the next empty one. The counts add up to ringSize, so
                            // every position is filled.
                            for (int i = 0; i < 4; ++i) {
                                for (int k = 0; k < noteCounts[i]; ++k) {
                                    int pos = Rand.next(BattleState.ringSize);
                                    while (BattleState.notes[pos] >= 0) {
                                        if (++pos == BattleState.ringSize) {
                                            pos = 0;
                                        }
                                    }
                                    BattleState.notes[pos] = i;
                                }
                            }
                            BattleState.phase = 0;
                            BattleState.headPos = 0;
                            BattleState.pickPending = false;
                            StatusPanel.cursorVisible = false;
                            GameState.columns = 30;
                            TimingConfig.panelMargin = 40;
                            StatusPanel.initLayout(1);
                            StatusPanel.showMessage(Text.get(65551));
                            GameState.messageTimer = 0;
                            GameScreen.checkInActive = true;
                            // The waiting guest is held in state 11 with 30000 while the game is
                            // open.
                            UnitManager.unitTable[targetUnit][14] = 11;
                            UnitManager.unitTable[targetUnit][7] = 30000;
                            Sound.queueChannel(24);
                        }
                    } else {
                        // A staff-run check-in: staff column 4 (attack) against guest column 21,
                        // won outright when higher, or else by the same two-roll contest as
                        // treatments. A random researched treatment row + 1 goes into column 22,
                        // with 0x400 added on a miss.
                        EntityTable.slots[4][UnitManager.unitTable[attackerUnit][25]] = 2;
                        int staffRow = UnitManager.unitTable[attackerUnit][0] - 200;
                        int opponentRow = targetRef - 100;
                        short attack = UnitAi.staffTable[staffRow][4];
                        short guestStrength = UnitAi.guestTable[opponentRow][21];
                        int hit = 0;
                        if (attack > guestStrength) {
                            hit = 1;
                        } else if (Rand.next(attack) >= Rand.next(guestStrength - attack) << 1) {
                            hit = 1;
                        }
                        int perkRow;
                        while (!GameState.isTreatmentResearched(perkRow = Rand.next(GameState.treatmentsOffered))) {
                        }
                        if (hit != 0) {
                            UnitAi.guestTable[opponentRow][22] = (short)(perkRow + 1);
                        } else {
                            UnitAi.guestTable[opponentRow][22] = (short)(perkRow + 1 | 0x400);
                        }
                        // Trait sums below 5 are topped up at random toward 5. With attack 40: 50
                        // + 60 / 2 = 80, 50 * 80 / 100 = 40, doubled to 80 and halved to 40, so 5
                        // points give 200.
                        int opponentDefencePoints = 0;
                        for (int j = 0; j < 4; ++j) {
                            opponentDefencePoints += GameData.treatments[perkRow][j + 5];
                        }
                        if (opponentDefencePoints < 5) {
                            opponentDefencePoints += Rand.next(5 - opponentDefencePoints);
                        }
                        int duration = opponentDefencePoints * ((50 * (50 + (100 - attack) / 2) / 100 << 1) / 2);
                        UnitManager.unitTable[attackerUnit][14] = 11;
                        UnitManager.unitTable[attackerUnit][7] = (short)(duration + 1);
                        UnitManager.unitTable[targetUnit][14] = 11;
                        UnitManager.unitTable[targetUnit][7] = (short)duration;
                        UnitAi.setStaffTask(staffRow, 18);
                    }
                }
                // Clicking a staff member (reference 200 or more) with no mode open centres the
                // view on it and opens staff dialog 6, priced from staff column 8.
                if (!(targetRef < 200 || GameScreen.infoMode || GameScreen.checkInActive || GameScreen.buildMode || GameScreen.moveMode || GameScreen.buildMenuOpen || GameScreen.treatmentActive)) {
                    int packed = GameBoard.tileToScreen(UnitManager.unitTable[targetUnit][1], UnitManager.unitTable[targetUnit][2]);
                    GameScreen.viewTargetX = packed % 8192 - 4096;
                    GameScreen.viewTargetY = packed / 8192 - 4096;
                    int staffRow = targetRef - 200;
                    GameScreen.selectedStaff = targetUnit;
                    GameScreen.dialogPrice = UnitAi.staffTable[staffRow][8];
                    GameBoard.showDialog(6);
                    GameScreen.staffDialog = true;
                    PlaylistState.setSlot(1, GameScreen.selectedStaff);
                }
            }
        }
        return moved;
    }

    /**
     * Frees both occupancy columns of the old slot and sends the guest to the nearest free kind 2
     * slot with a positive type, logging task 0. If there is none, the guest drops to state 0 with
     * task 200. When fromChoice is set, column 22 gets the chosen PlaylistState item + 1. The
     * staff unit working the old slot is then notified, or else the player's slot is cleared.
     */
    public static void sendToNearestSlot(int unitIdx, int slot, boolean fromChoice) {
        int bestDist = 9999;
        byte bestX = -1;
        byte bestY = -1;
        int bestSlot = -1;
        EntityTable.slots[3][slot] = 0;
        EntityTable.slots[4][slot] = 0;
        ++GameScreen.doneTasks;
        for (int scanIdx = 0; scanIdx < 100; ++scanIdx) {
            int dist;
            // Unlike the search in updateUnit, this one also skips slots whose type is not
            // positive.
            if (EntityTable.slots[6][scanIdx] != 2 || EntityTable.slots[0][scanIdx] <= 0 || (dist = Math.abs(UnitManager.unitTable[unitIdx][1] - EntityTable.slots[1][scanIdx]) + Math.abs(UnitManager.unitTable[unitIdx][2] - EntityTable.slots[2][scanIdx])) >= bestDist || EntityTable.slots[3][scanIdx] != 0) continue;
            bestDist = dist;
            bestSlot = scanIdx;
            bestX = EntityTable.slots[1][scanIdx];
            bestY = EntityTable.slots[2][scanIdx];
        }
        if (bestSlot >= 0) {
            int offsetX = GameData.objects[EntityTable.slots[0][bestSlot]][18];
            int offsetY = GameData.objects[EntityTable.slots[0][bestSlot]][19];
            if ((EntityTable.slots[5][bestSlot] & 1) == 1) {
                int swap = offsetY;
                offsetY = offsetX;
                offsetX = swap;
            }
            UnitManager.moveUnit(unitIdx, bestX + offsetX, bestY + offsetY, false, false);
            UnitManager.unitTable[unitIdx][7] = (short)(Rand.next(25) + 150 << 1);
            UnitManager.unitTable[unitIdx][25] = (short)bestSlot;
            UnitManager.unitTable[unitIdx][14] = 10;
            EntityTable.slots[3][bestSlot] = 1;
            int buildRow = UnitManager.unitTable[unitIdx][0] - 100;
            UnitAi.setTask(buildRow, 0);
            if (fromChoice) {
                UnitAi.guestTable[buildRow][22] = (short)(PlaylistState.choiceItems[PlaylistState.choiceScroll + PlaylistState.choiceIndex] + 1);
            }
        } else {
            if (GameScreen.currentLevel == 0 && !GameBoard.hasFlag(2)) {
                GameBoard.showDialog(102);
            }
            UnitManager.unitTable[unitIdx][14] = 0;
            int buildRow = UnitManager.unitTable[unitIdx][0] - 100;
            UnitAi.setTask(buildRow, 200);
        }
        int staffRow;
        // findUnitByTarget returns a staff row index, or a negative value when nothing targets the
        // slot.
        if ((staffRow = UnitManager.findUnitByTarget(slot)) >= 0) {
            UnitAi.setStaffTask(staffRow, 16);
            ++GameScreen.staffDispatchCount;
        } else {
            GameScreen.playerSlot = -1;
        }
        Sound.queueChannel(22);
    }

    /**
     * A successful treatment: pays the reward into room income, lowers column 6 by the reward and
     * column 7 by 5000, raises health by 5000, and scales column 17 by column 16 percent (40 at 50
     * becomes 20). It clears column 22, holds the guest in state 11 for 20, frees work occupancy
     * and applies the rating 1 delta. Health above 10000 is clamped on the guest's next
     * updateGuests turn.
     */
    public static void harvest(int unitIdx, int slot, int resourceDelta, int reward) {
        int buildRow = UnitManager.unitTable[unitIdx][0] - 100;
        GameBoard.addMoney(reward);
        GameScreen.roomIncome[GameScreen.day % 7] += reward;
        UnitAi.guestTable[buildRow][6] -= reward;
        UnitAi.guestTable[buildRow][7] -= 5000;
        UnitAi.guestTable[buildRow][3] += 5000;
        UnitAi.guestTable[buildRow][17] = (short)(UnitAi.guestTable[buildRow][17] * UnitAi.guestTable[buildRow][16] / 100);
        UnitAi.guestTable[buildRow][22] = 0;
        UnitManager.unitTable[unitIdx][7] = 20;
        UnitManager.unitTable[unitIdx][14] = 11;
        EntityTable.slots[4][slot] = 0;
        ++GameScreen.guestsServedToday;
        ++GameScreen.guestsServed;
        ++GameScreen.happyGuests;
        ++GameScreen.guestsServedInLevel;
        UnitAi.adjustResources(resourceDelta);
        UnitAi.setTask(buildRow, 16);
        int staffRow;
        if ((staffRow = UnitManager.findUnitByTarget(slot)) >= 0) {
            UnitAi.setStaffTask(staffRow, 16);
            ++GameScreen.staffHarvestCount;
        } else {
            GameScreen.playerSlot = -1;
        }
        GameState.moveSelectionBackward(slot);
    }

    /**
     * A failed treatment: like harvest but with no payment, a 5000 health loss, an unhappy count,
     * guest task 217 and staff task 17.
     */
    public static void abandonTask(int unitIdx, int slot, int resourceDelta) {
        int buildRow = UnitManager.unitTable[unitIdx][0] - 100;
        UnitAi.guestTable[buildRow][7] -= 5000;
        UnitAi.guestTable[buildRow][3] -= 5000;
        UnitAi.guestTable[buildRow][17] = (short)(UnitAi.guestTable[buildRow][17] * UnitAi.guestTable[buildRow][16] / 100);
        UnitAi.guestTable[buildRow][22] = 0;
        UnitManager.unitTable[unitIdx][7] = 20;
        UnitManager.unitTable[unitIdx][14] = 11;
        EntityTable.slots[4][slot] = 0;
        ++GameScreen.unhappyGuests;
        UnitAi.adjustResources(resourceDelta);
        UnitAi.setTask(buildRow, 217);
        int staffRow;
        if ((staffRow = UnitManager.findUnitByTarget(slot)) >= 0) {
            UnitAi.setStaffTask(staffRow, 17);
        } else {
            GameScreen.playerSlot = -1;
        }
        GameState.moveSelectionBackward(slot);
        Sound.queueChannel(10);
    }

    /**
     * A failed check-in: clears both occupancy columns, puts the guest in state 0 with 0 in column
     * 7, takes 1000 health and 5000 from column 7, and counts a failed task.
     */
    public static void cancelTask(int unitIdx, int slot) {
        EntityTable.slots[3][slot] = 0;
        UnitManager.unitTable[unitIdx][14] = 0;
        UnitManager.unitTable[unitIdx][7] = 0;
        EntityTable.slots[4][slot] = 0;
        int buildRow = UnitManager.unitTable[unitIdx][0] - 100;
        UnitAi.guestTable[buildRow][3] -= 1000;
        UnitAi.guestTable[buildRow][7] -= 5000;
        ++GameScreen.failedTasks;
        UnitAi.setTask(buildRow, 217);
        int staffRow;
        if ((staffRow = UnitManager.findUnitByTarget(slot)) >= 0) {
            UnitAi.setStaffTask(staffRow, 17);
        } else {
            GameScreen.playerSlot = -1;
        }
        Sound.queueChannel(10);
    }

    /**
     * Clears the visitor occupancy of the unit's slot, but only while the unit is using it (state
     * 11) or waiting there (state 20).
     */
    public static void releaseOccupancy(int unitIdx) {
        short slot = UnitManager.unitTable[unitIdx][25];
        if (slot >= 0 && (UnitManager.unitTable[unitIdx][14] == 11 || UnitManager.unitTable[unitIdx][14] == 20)) {
            EntityTable.slots[3][slot] = 0;
        }
    }

    /**
     * Frees the work occupancy of the unit's slot while the unit is in state 11, 20 or 30. If a
     * guest was using the slot (column 3 at 2), the first guest there with a treatment assigned is
     * sent back to waiting (state 20, 150), or at a slot of another kind the first guest there at
     * all.
     */
    public static void releaseBuilding(int unitIdx) {
        short slot = UnitManager.unitTable[unitIdx][25];
        if (slot >= 0) {
            byte slotKind = EntityTable.slots[6][slot];
            if (UnitManager.unitTable[unitIdx][14] == 11 || UnitManager.unitTable[unitIdx][14] == 20 || UnitManager.unitTable[unitIdx][14] == 30) {
                EntityTable.slots[4][slot] = 0;
                if (slotKind == 2) {
                    GameState.moveSelectionBackward(slot);
                }
                if (EntityTable.slots[3][slot] == 2) {
                    int idx = 0;
                    while (idx < 35) {
                        if (UnitManager.unitTable[idx][25] == slot && UnitManager.unitTable[idx][0] >= 100 && UnitManager.unitTable[idx][0] < 200) {
                            int buildRow = UnitManager.unitTable[idx][0] - 100;
                            if (UnitAi.guestTable[buildRow][22] != 0 || slotKind != 2) {
                                UnitManager.unitTable[idx][14] = 20;
                                UnitManager.unitTable[idx][7] = 150;
                                // Setting idx to 35 makes the ++ below exceed the bound, so only
                                // one guest is put back to waiting.
                                idx = 35;
                            }
                        }
                        ++idx;
                    }
                }
            }
        }
    }

    /**
     * Each of the 25 rows is handled on one frame in ten, when row % 10 matches frameCounter % 10,
     * so frame 23 handles rows 3, 13 and 23. Needs drift only in a room whose column 6 is positive
     * and while the guest is not leaving (111). Task codes are set on threshold crossings or as
     * time-based reminders.
     */
    public static void updateGuests() {
        int i = 0;
        while (i < 25) {
            if (GameScreen.frameCounter % 10 == i % 10 && UnitAi.guestTable[i][1] > 0) {
                short unit = UnitAi.guestTable[i][0];
                short tileX = UnitManager.unitTable[unit][1];
                short tileY = UnitManager.unitTable[unit][2];
                short status = UnitManager.unitTable[unit][14];
                // The stored time is rebuilt from the two words written by setTask and the current
                // timer is subtracted. Stored 2345 and 1 against a timer of 12300 gives 45.
                int taskAge = UnitAi.guestTable[i][14] + UnitAi.guestTable[i][15] * 10000 - GameScreen.actionTimer;
                short healthPrev = UnitAi.guestTable[i][3];
                short resourcePrev = UnitAi.guestTable[i][11];
                short trainsPrev = UnitAi.guestTable[i][9];
                short wishPrev = UnitAi.guestTable[i][7];
                byte zone = GameBoard.getRoomAt(tileX, tileY);
                if (GameBoard.rooms[zone][6] > 0 && UnitManager.unitTable[unit][14] != 111) {
                    byte tileLevel = GameBoard.getBonus(tileX, tileY);
                    // Health moves toward the room bonus scaled to 0..100. A bonus of 31 against
                    // column 4 at 60 gives (100 - 60) * 10 = +400 per turn.
                    int levelDiff = tileLevel * 100 / 31 - UnitAi.guestTable[i][4];
                    guestTable[i][3] += levelDiff * 10;
                    byte tileKind = GameBoard.getPenalty(tileX, tileY);
                    // Column 11 moves by twice the scaled penalty minus column 12, so a penalty of
                    // 3 with column 12 at 50 gives +100. Column 9 then falls by twice column 10,
                    // and column 7 rises by twice column 8.
                    int kindDiff = tileKind * 100 / 3 - UnitAi.guestTable[i][12];
                    guestTable[i][11] += kindDiff << 1;
                    short decay = UnitAi.guestTable[i][10];
                    guestTable[i][9] -= decay << 1;
                    short growth = UnitAi.guestTable[i][8];
                    guestTable[i][7] += growth << 1;
                    // Low columns 11 and 9 wear down health. Column 11 at 0 costs 250, and column
                    // 9 at 1500 costs 1500 * 125 / 3000 = 62.
                    if (guestTable[i][11] < 4500) {
                        int loss = (4500 - guestTable[i][11]) * 250 / 4500;
                        guestTable[i][3] -= loss;
                    }
                    if (guestTable[i][9] < 3000) {
                        int loss = (3000 - guestTable[i][9]) * 125 / 3000;
                        guestTable[i][3] -= loss;
                    }
                    // Health below 3333 lowers column 7. Health 0 costs 500.
                    if (guestTable[i][3] < 3333) {
                        int loss = (3333 - guestTable[i][3]) * 500 / 3333;
                        guestTable[i][7] -= loss;
                    }
                }
                // All four drifting columns are clamped to 0..10000 every turn, including values
                // pushed out of range elsewhere.
                if (guestTable[i][3] < 0) {
                    guestTable[i][3] = 0;
                }
                if (guestTable[i][3] > 10000) {
                    guestTable[i][3] = 10000;
                }
                if (guestTable[i][11] < 0) {
                    guestTable[i][11] = 0;
                }
                if (guestTable[i][11] > 10000) {
                    guestTable[i][11] = 10000;
                }
                if (guestTable[i][9] < 0) {
                    guestTable[i][9] = 0;
                }
                if (guestTable[i][9] > 10000) {
                    guestTable[i][9] = 10000;
                }
                if (guestTable[i][7] < 0) {
                    guestTable[i][7] = 0;
                }
                if (guestTable[i][7] > 10000) {
                    guestTable[i][7] = 10000;
                }
                boolean taskSet = false;
                // A guest that is using a slot (state 11) gets no new task code this turn.
                if (status == 11) {
                    taskSet = true;
                }
                // After 20, crossings are logged once: health rising through 6666 gives 16,
                // falling through 3333 gives 17, and column 7 rising through 7500 with column 6
                // above zero gives 4. The non-short-circuit & still evaluates both sides.
                if (!taskSet & taskAge > 20) {
                    if (guestTable[i][3] >= 6666 && healthPrev < 6666 && guestTable[i][13] != 16) {
                        UnitAi.setTask(i, 16);
                        taskSet = true;
                    }
                    if (guestTable[i][3] <= 3333 && healthPrev > 3333 && !taskSet && guestTable[i][13] != 17) {
                        UnitAi.setTask(i, 17);
                        taskSet = true;
                    }
                    if (guestTable[i][7] >= 7500 && wishPrev < 7500 && !taskSet && guestTable[i][13] != 4 && guestTable[i][6] > 0) {
                        UnitAi.setTask(i, 4);
                        taskSet = true;
                    }
                    // Tiers are 1500, 3000 and 4500 for column 11, and 1000, 2000 and 3000 for
                    // column 9. A fall below tier t logs 2 or 3 plus (3 - t) * 100. Lower tiers
                    // are checked first, so a drop from 3100 to 1400 logs 202.
                    int tier = 1;
                    while (tier <= 3) {
                        if (guestTable[i][11] < tier * 4500 / 3 && !taskSet && resourcePrev >= tier * 4500 / 3) {
                            UnitAi.setTask(i, 2 + (3 - tier) * 100);
                            taskSet = true;
                        }
                        if (guestTable[i][9] < tier * 3000 / 3 && !taskSet && trainsPrev >= tier * 3000 / 3) {
                            UnitAi.setTask(i, 3 + (3 - tier) * 100);
                            taskSet = true;
                        }
                        ++tier;
                    }
                }
                // After 60, reminders repeat a state unless the last code, taken mod 100, already
                // names it. Low column 9 and low column 11 use the 200-series codes.
                if (!taskSet && taskAge > 60) {
                    if (guestTable[i][3] < 3333 && guestTable[i][13] % 100 != 17) {
                        UnitAi.setTask(i, 17);
                        taskSet = true;
                    }
                    if (guestTable[i][3] > 6666 && guestTable[i][13] % 100 != 16) {
                        UnitAi.setTask(i, 16);
                        taskSet = true;
                    }
                    if (guestTable[i][7] > 7500 && guestTable[i][13] % 100 != 4 && guestTable[i][6] > 0 && !taskSet) {
                        UnitAi.setTask(i, 4);
                        taskSet = true;
                    }
                    if (guestTable[i][9] < 1000 && guestTable[i][13] % 100 != 3 && !taskSet) {
                        UnitAi.setTask(i, 203);
                        taskSet = true;
                    }
                    if (guestTable[i][11] < 1500 && guestTable[i][13] % 100 != 2 && !taskSet) {
                        UnitAi.setTask(i, 202);
                        taskSet = true;
                    }
                }
                // After 100, the same reminders are logged without checking the last code.
                if (!taskSet && taskAge > 100) {
                    if (guestTable[i][3] < 3333) {
                        UnitAi.setTask(i, 17);
                        taskSet = true;
                    }
                    if (guestTable[i][3] > 6666) {
                        UnitAi.setTask(i, 16);
                        taskSet = true;
                    }
                    if (guestTable[i][7] > 7500 && guestTable[i][6] > 0 && !taskSet) {
                        UnitAi.setTask(i, 4);
                        taskSet = true;
                    }
                    if (guestTable[i][9] < 1000 && !taskSet) {
                        UnitAi.setTask(i, 203);
                        taskSet = true;
                    }
                    if (guestTable[i][11] < 1500 && !taskSet) {
                        UnitAi.setTask(i, 202);
                    }
                }
            }
            ++i;
        }
    }

    /**
     * Each of the 10 staff rows is handled on one frame in ten, like guests. States 1 and 2
     * refresh task 1. State 4 staff in unit state 30 call assignTarget at their own slot, and in
     * state 11 at a kind 3 or 4 slot they advance research on the row in column 9.
     */
    public static void updateStaff() {
        int i = 0;
        while (i < 10) {
            if (GameScreen.frameCounter % 10 == i % 10 && UnitAi.staffTable[i][1] > 0) {
                short staffUnit = UnitAi.staffTable[i][0];
                if (UnitAi.staffTable[i][1] == 2 || UnitAi.staffTable[i][1] == 1) {
                    UnitAi.setStaffTask(i, 1);
                }
                if (UnitAi.staffTable[i][1] == 4) {
                    if (UnitManager.unitTable[staffUnit][14] == 30) {
                        UnitAi.assignTarget(EntityTable.slots[1][UnitManager.unitTable[staffUnit][25]], EntityTable.slots[2][UnitManager.unitTable[staffUnit][25]], staffUnit);
                    }
                    short slot;
                    if (UnitManager.unitTable[staffUnit][14] == 11 && (slot = UnitManager.unitTable[staffUnit][25]) >= 0) {
                        byte slotType = EntityTable.slots[0][slot];
                        int slotKind = GameData.objects[slotType][17];
                        if (slotKind == 3) {
                            // Once the remaining amount reaches zero, setResearchedTreatment is
                            // called, and dialog 18 and finishTreatmentResearch follow only if
                            // isTreatmentResearched still reports false. The staff member then
                            // stops and frees the slot.
                            if (GameState.treatmentResearchLeft[UnitAi.staffTable[i][9]] <= 0) {
                                GameState.setResearchedTreatment(UnitAi.staffTable[i][9]);
                                if (!GameState.isTreatmentResearched(UnitAi.staffTable[i][9])) {
                                    GameBoard.showDialog(18);
                                    GameState.finishTreatmentResearch(UnitAi.staffTable[i][9]);
                                    Sound.queueChannel(22);
                                }
                                UnitManager.unitTable[staffUnit][14] = 0;
                                UnitManager.unitTable[staffUnit][7] = 0;
                                EntityTable.slots[4][slot] = 0;
                            } else if (!GameState.isTreatmentResearched(UnitAi.staffTable[i][9])) {
                                // Progress per turn is 2 * column 6 * 10 / 2, so column 6 at 7
                                // removes 70. While a treatment or check-in is open, the amount is
                                // held at 1, so completion waits until it closes.
                                GameState.treatmentResearchLeft[UnitAi.staffTable[i][9]] -= 2 * UnitAi.staffTable[i][6] * 10 / 2;
                                if ((GameScreen.treatmentActive || GameScreen.checkInActive) && GameState.treatmentResearchLeft[UnitAi.staffTable[i][9]] <= 0) {
                                    GameState.treatmentResearchLeft[UnitAi.staffTable[i][9]] = 1;
                                }
                            }
                        }
                        if (slotKind == 4) {
                            if (GameState.upgradeResearchLeft[UnitAi.staffTable[i][9]] <= 0) {
                                GameState.setResearchedUpgrade(UnitAi.staffTable[i][9]);
                                if (!GameState.isUpgradeResearched(UnitAi.staffTable[i][9])) {
                                    GameBoard.showDialog(19);
                                    GameState.finishUpgradeResearch(UnitAi.staffTable[i][9]);
                                    Sound.queueChannel(22);
                                }
                                UnitManager.unitTable[staffUnit][14] = 0;
                                UnitManager.unitTable[staffUnit][7] = 0;
                                EntityTable.slots[4][slot] = 0;
                            } else if (!GameState.isUpgradeResearched(UnitAi.staffTable[i][9])) {
                                // Upgrade research works the same way, driven by column 7: 7
                                // removes 70 per turn.
                                GameState.upgradeResearchLeft[UnitAi.staffTable[i][9]] -= 2 * UnitAi.staffTable[i][7] * 10 / 2;
                                if ((GameScreen.treatmentActive || GameScreen.checkInActive) && GameState.upgradeResearchLeft[UnitAi.staffTable[i][9]] <= 0) {
                                    GameState.upgradeResearchLeft[UnitAi.staffTable[i][9]] = 1;
                                }
                            }
                        }
                    }
                }
            }
            ++i;
        }
    }

    /**
     * Logs a task code with the timer split into its low four decimal digits and the rest so both
     * fit in shorts. 123456 is stored as 3456 and 12, and updateGuests rejoins them.
     */
    private static void setTask(int slot, int task) {
        UnitAi.guestTable[slot][13] = (short)task;
        UnitAi.guestTable[slot][14] = (short)(GameScreen.actionTimer % 10000);
        UnitAi.guestTable[slot][15] = (short)(GameScreen.actionTimer / 10000);
    }

    /**
     * The staff version of setTask, using columns 10 to 12.
     */
    private static void setStaffTask(int row, int task) {
        UnitAi.staffTable[row][10] = (short)task;
        UnitAi.staffTable[row][11] = (short)(GameScreen.actionTimer % 10000);
        UnitAi.staffTable[row][12] = (short)(GameScreen.actionTimer / 10000);
    }

    /* Records the task code of a chosen slot kind; codes above 200 mark a kind with no slot. */
    private static void setKindTask(int row, int kind, boolean hasSlot) {
        // Kinds without a case, and kind 2, log 0. Without a slot, 200 is added, so kind 11
        // becomes 219 and kind 2 becomes 200.
        int action = 0;
        switch (kind) {
            case 1: {
                action = 34;
                break;
            }
            case 7: {
                action = 35;
                break;
            }
            case 14: {
                action = 32;
                break;
            }
            case 13: {
                action = 33;
                break;
            }
            case 2: {
                action = 0;
                break;
            }
            case 10: {
                action = 18;
                break;
            }
            case 11: {
                action = 19;
                break;
            }
            case 12: {
                action = 20;
            }
        }
        if (!hasSlot) {
            action += 200;
        }
        UnitAi.setTask(row, action);
    }

    /**
     * Adds a guest with a random look that differs from unitTable entry 0's look, in the first
     * free row, entering along a random level path in state 101. Its stats are rolled from a
     * guestTypes row chosen by the mission mix or by free-play rating windows.
     */
    public static void spawnGuest() {
        int look;
        for (look = -1; look == -1 || look == UnitManager.unitTable[0][22]; look = UnitManager.packBits(Rand.next(GameScreen.avatarChoiceCounts[0]), Rand.next(GameScreen.avatarChoiceCounts[1]), Rand.next(GameScreen.avatarChoiceCounts[2]), Rand.next(GameScreen.avatarChoiceCounts[3]), Rand.next(GameScreen.avatarChoiceCounts[4]))) {
        }
        int row = 0;
        int part = GameScreen.currentLevelPart;
        int level = GameScreen.currentLevel;
        // A free row must exist for this scan to stop inside the table.
        while (UnitAi.guestTable[row][1] != 0) {
            ++row;
        }
        int pathIdx = Rand.next(GameData.LEVEL_PATHS[level].length);
        byte startX = GameData.LEVEL_PATHS[level][pathIdx][0];
        byte startY = GameData.LEVEL_PATHS[level][pathIdx][1];
        // The last two bytes of a path are its end tile, where the new guest is sent.
        byte endX = GameData.LEVEL_PATHS[level][pathIdx][GameData.LEVEL_PATHS[level][pathIdx].length - 2];
        byte endY = GameData.LEVEL_PATHS[level][pathIdx][GameData.LEVEL_PATHS[level][pathIdx].length - 1];
        int unit = UnitManager.addUnit(startX, startY, row + 100, look);
        UnitManager.unitTable[unit][14] = 101;
        UnitManager.unitTable[unit][7] = 10000;
        UnitManager.unitTable[unit][20] = (short)pathIdx;
        UnitManager.moveUnit(unit, endX, endY, false, true);
        int count = 0;
        byte statRow = -1;
        if (GameScreen.missionMode) {
            // Groups hold (stat row, weight) pairs; pick one by weighted roll.
            int roll = Rand.next(100);
            // Weighted pick over (row, weight) pairs. With pairs (5, 30) and (8, 70), rolls 0 to
            // 29 pick row 5 and 30 to 99 pick row 8. A roll past the total weight leaves -1, which
            // falls back to row 0.
            for (int i = 0; i < GameData.guestMix[level][part].length / 2; ++i) {
                count += GameData.guestMix[level][part][(i << 1) + 1];
                if (roll >= count) continue;
                statRow = GameData.guestMix[level][part][i << 1];
                i = GameData.guestMix[level][part].length / 2;
            }
        }
        // Free play collects stat rows from every level up to the current one whose window
        // (columns 34 and 35 times 50) contains totalRating. A row listed more than once is added
        // again and so weighs more.
        if (GameScreen.freePlayMode) {
            byte[] candidates = new byte[100];
            for (int r = 0; r <= GameScreen.currentLevel; ++r) {
                if (GameData.levelParams[r].length <= 0) continue;
                for (int j = 0; j < GameData.levelParams[r][2]; ++j) {
                    int k = 0;
                    while (k < GameData.guestMix[r][j].length / 2) {
                        byte candidate = GameData.guestMix[r][j][k << 1];
                        if (GameScreen.totalRating >= GameData.guestTypes[candidate][34] * 50 && GameScreen.totalRating <= GameData.guestTypes[candidate][35] * 50) {
                            candidates[count] = candidate;
                            ++count;
                        }
                        ++k;
                    }
                }
            }
            statRow = candidates[Rand.next(count)];
        }
        if (statRow == -1) {
            statRow = 0;
        }
        UnitAi.guestTable[row][0] = (short)unit;
        UnitAi.guestTable[row][1] = 1;
        UnitAi.guestTable[row][2] = 0;
        // Rolled ranges are scaled: health and columns 7, 9 and 11 by 100, and column 6 by 10. A
        // guestTypes range of 40 to 60 gives health 4000 to 6000.
        UnitAi.guestTable[row][3] = (short)(Rand.nextBetween(GameData.guestTypes[statRow][2], GameData.guestTypes[statRow][3]) * 100);
        UnitAi.guestTable[row][4] = (short)Rand.nextBetween(GameData.guestTypes[statRow][4], GameData.guestTypes[statRow][5]);
        UnitAi.guestTable[row][5] = (short)Rand.nextBetween(GameData.guestTypes[statRow][6], GameData.guestTypes[statRow][7]);
        UnitAi.guestTable[row][6] = (short)(Rand.nextBetween(GameData.guestTypes[statRow][0], GameData.guestTypes[statRow][1]) * 10);
        UnitAi.guestTable[row][7] = (short)(Rand.nextBetween(GameData.guestTypes[statRow][8], GameData.guestTypes[statRow][9]) * 100);
        UnitAi.guestTable[row][8] = (short)Rand.nextBetween(GameData.guestTypes[statRow][10], GameData.guestTypes[statRow][11]);
        UnitAi.guestTable[row][9] = (short)(Rand.nextBetween(GameData.guestTypes[statRow][12], GameData.guestTypes[statRow][13]) * 100);
        UnitAi.guestTable[row][10] = (short)Rand.nextBetween(GameData.guestTypes[statRow][14], GameData.guestTypes[statRow][15]);
        UnitAi.guestTable[row][11] = (short)(Rand.nextBetween(GameData.guestTypes[statRow][16], GameData.guestTypes[statRow][17]) * 100);
        UnitAi.guestTable[row][12] = (short)Rand.nextBetween(GameData.guestTypes[statRow][18], GameData.guestTypes[statRow][19]);
        UnitAi.guestTable[row][15] = (short)(GameScreen.actionTimer / 10000);
        UnitAi.guestTable[row][14] = (short)(GameScreen.actionTimer % 10000);
        // The spawn time is logged as setTask would log it, and -1 marks that no task code has
        // been set yet.
        UnitAi.guestTable[row][13] = -1;
        UnitAi.guestTable[row][16] = (short)Rand.nextBetween(GameData.guestTypes[statRow][22], GameData.guestTypes[statRow][23]);
        UnitAi.guestTable[row][17] = (short)Rand.nextBetween(GameData.guestTypes[statRow][20], GameData.guestTypes[statRow][21]);
        UnitAi.guestTable[row][18] = (short)Rand.nextBetween(GameData.guestTypes[statRow][24], GameData.guestTypes[statRow][25]);
        UnitAi.guestTable[row][19] = (short)Rand.nextBetween(GameData.guestTypes[statRow][26], GameData.guestTypes[statRow][27]);
        UnitAi.guestTable[row][20] = (short)Rand.nextBetween(GameData.guestTypes[statRow][28], GameData.guestTypes[statRow][29]);
        UnitAi.guestTable[row][21] = (short)Rand.nextBetween(GameData.guestTypes[statRow][30], GameData.guestTypes[statRow][31]);
        UnitAi.guestTable[row][23] = (short)Rand.nextBetween(GameData.guestTypes[statRow][32], GameData.guestTypes[statRow][33]);
        SortedIdList.insertSorted(row + 100);
        ++UnitAi.guestCount;
    }

    /**
     * Spawns a staff member of a random eligible kind.
     */
    public static void spawnStaff() {
        UnitAi.spawnStaffUnit(-1, -1, -1);
    }

    /**
     * With kind -1, it rolls staff types until one is listed for this level part and has no
     * occupied row of that kind, and returns early when that kind's roomStaffState is 2. Otherwise
     * it fills the first free row and enters along a level path like a guest. It returns that row,
     * or 0 when skipped.
     */
    public static int spawnStaffUnit(int unit, int prob, int kind) {
        int i = 0;
        int part = GameScreen.currentLevelPart;
        int level = GameScreen.currentLevel;
        boolean skip = false;
        if (GameScreen.freePlayMode) {
            // In free play the kind list is taken from part lastLevelIndex instead of the current
            // part.
            part = GameScreen.lastLevelIndex;
        }
        if (kind == -1) {
            boolean accepted = false;
            while (!accepted) {
                kind = Rand.next(GameData.staffTypes.length);
                for (int a = 0; a < GameData.staffKinds[level][part].length; ++a) {
                    if (kind != GameData.staffKinds[level][part][a]) continue;
                    accepted = true;
                    for (int k = 0; k < 10; ++k) {
                        if (UnitAi.staffTable[k][13] != kind || UnitAi.staffTable[k][1] == 0) continue;
                        accepted = false;
                        k = 10;
                    }
                    if (!accepted) continue;
                    a = GameData.staffKinds[level][part].length;
                }
            }
            if (GameScreen.roomStaffState[kind] == 2) {
                skip = true;
            }
        }
        if (!skip) {
            while (UnitAi.staffTable[i][1] != 0) {
                ++i;
            }
            int pathIdx = Rand.next(GameData.LEVEL_PATHS[level].length);
            byte startX = GameData.LEVEL_PATHS[level][pathIdx][0];
            byte startY = GameData.LEVEL_PATHS[level][pathIdx][1];
            byte endX = GameData.LEVEL_PATHS[level][pathIdx][GameData.LEVEL_PATHS[level][pathIdx].length - 2];
            byte endY = GameData.LEVEL_PATHS[level][pathIdx][GameData.LEVEL_PATHS[level][pathIdx].length - 1];
            int unitIdx = UnitManager.addUnit(startX, startY, i + 200, 0);
            UnitManager.unitTable[unitIdx][14] = 101;
            UnitManager.unitTable[unitIdx][7] = 10000;
            UnitManager.unitTable[unitIdx][20] = (short)pathIdx;
            UnitManager.moveUnit(unitIdx, endX, endY, false, true);
            UnitAi.staffTable[i][0] = (short)unitIdx;
            // The staff state in column 1 comes from roomStaffState for the kind, and column 9
            // starts at -1 with no research row.
            UnitAi.staffTable[i][1] = (short)GameScreen.roomStaffState[kind];
            UnitAi.staffTable[i][2] = -1;
            UnitAi.staffTable[i][3] = -1;
            UnitAi.staffTable[i][4] = GameData.staffTypes[kind][0];
            UnitAi.staffTable[i][5] = GameData.staffTypes[kind][1];
            UnitAi.staffTable[i][7] = GameData.staffTypes[kind][3];
            UnitAi.staffTable[i][6] = GameData.staffTypes[kind][2];
            UnitAi.staffTable[i][8] = GameData.staffTypes[kind][4];
            UnitAi.staffTable[i][9] = -1;
            UnitAi.staffTable[i][13] = (short)kind;
            // Column 5 of the spawn table holds the look bits of the unit.
            short look = GameData.staffTypes[kind][5];
            // The look fields are bit 0, bits 1 to 4 and bits 5 and 6, each reduced modulo its
            // choice count. 43 gives 1, 10 / 2 = 5 and 32 / 32 = 1.
            UnitManager.unitTable[unitIdx][22] = (short)UnitManager.packBits((look & 1) % GameScreen.avatarChoiceCounts[0], (look & 0x1E) / 2 % GameScreen.avatarChoiceCounts[1], (look & 0x60) / 32 % GameScreen.avatarChoiceCounts[2], UnitManager.getFacing(look) % GameScreen.avatarChoiceCounts[3], (look & 0x60) / 32 % GameScreen.avatarChoiceCounts[4]);
            SortedIdList.insertSorted(i + 200);
            ++UnitAi.staffCount;
        }
        return i;
    }

    /**
     * Sends staff row slot to the slot that was just moved, GameScreen.movedSlot. For kinds 10 and
     * 2, or when targetRow is given, it releases its current building, walks to the work offsets
     * (object columns 20 and 21), enters state 10 with 1000 and reserves work occupancy. Kinds 3
     * and 4 open choice board 2 or 4.
     */
    public static void setTaskFromAction(int slot, int targetRow) {
        int targetSlot = GameScreen.movedSlot;
        int targetType = GameScreen.movedType;
        int kind = GameData.objects[targetType][17];
        short unit = UnitAi.staffTable[slot][0];
        if (kind == 10 || kind == 2 || targetRow >= 0) {
            UnitAi.releaseBuilding(unit);
            int offsetX = GameData.objects[EntityTable.slots[0][targetSlot]][20];
            int offsetY = GameData.objects[EntityTable.slots[0][targetSlot]][21];
            if ((EntityTable.slots[5][targetSlot] & 1) == 1) {
                int swap = offsetY;
                offsetY = offsetX;
                offsetX = swap;
            }
            UnitManager.moveUnit(unit, EntityTable.slots[1][targetSlot] + offsetX, EntityTable.slots[2][targetSlot] + offsetY, false, false);
            UnitManager.unitTable[unit][14] = 10;
            UnitManager.unitTable[unit][7] = 1000;
            UnitManager.unitTable[unit][25] = (short)targetSlot;
            EntityTable.slots[4][targetSlot] = 1;
            if (targetRow >= 0) {
                // The row stored in column 9 is the research row that updateStaff advances.
                UnitAi.staffTable[slot][9] = (short)targetRow;
            }
        }
        if (kind == 3) {
            GameScreen.choiceOpen = true;
            GameScreen.choiceKind = 2;
            PlaylistState.openBoard(2);
            ListLayout.initRowLayout(GraphicsTable.screenHeight - 24 - GraphicsTable.getSpriteHeight(354));
        }
        if (kind == 4) {
            GameScreen.choiceOpen = true;
            GameScreen.choiceKind = 4;
            PlaylistState.openBoard(4);
            ListLayout.initRowLayout(GraphicsTable.screenHeight - 24 - GraphicsTable.getSpriteHeight(354));
        }
    }

    /**
     * Counts the entries of roomStaffState equal to state.
     */
    public static int countUnitsOfType(int state) {
        int count = 0;
        int i = 0;
        while (i < GameScreen.roomStaffState.length) {
            if (GameScreen.roomStaffState[i] == state) {
                ++count;
            }
            ++i;
        }
        return count;
    }

    /**
     * Sets the staff spawn cooldown from staffArrivals columns 0 and 1, interpolated by
     * totalRating between columns 2 and 3, then doubled. With 600, 200, 100 and 500 at rating 300,
     * it gives 200 + 400 * 200 / 400 = 400, then 800. A column 0 of zero or less gives -1.
     */
    public static void setCurrentRate(int lvl, int part) {
        if (GameData.staffArrivals[lvl][part][0] > 0) {
            if (GameScreen.totalRating < GameData.staffArrivals[lvl][part][2]) {
                GameScreen.spawnCooldown = GameData.staffArrivals[lvl][part][0];
            } else if (GameScreen.totalRating > GameData.staffArrivals[lvl][part][3]) {
                GameScreen.spawnCooldown = GameData.staffArrivals[lvl][part][1];
            } else {
                int rateRange = GameData.staffArrivals[lvl][part][0] - GameData.staffArrivals[lvl][part][1];
                int timeRange = GameData.staffArrivals[lvl][part][3] - GameData.staffArrivals[lvl][part][2];
                GameScreen.spawnCooldown = GameData.staffArrivals[lvl][part][1];
                GameScreen.spawnCooldown += rateRange * (GameData.staffArrivals[lvl][part][3] - GameScreen.totalRating) / timeRange;
            }
            GameScreen.spawnCooldown <<= 1;
        } else {
            GameScreen.spawnCooldown = -1;
        }
    }

    /**
     * Changes rating 1 by n scaled to the headroom when positive, or to the current rating when
     * negative. With n = 100 and a rating of 50 of 100, the change is 100 * 50 * 10 / 10000 = 5.
     * Any nonzero n moves the rating by at least 1 while it has room.
     */
    private static void adjustResources(int n) {
        int current = GameScreen.ratings[1];
        int max = GameScreen.maxRatings[1];
        if (n > 0) {
            int change = n * ((max - current) * 100 / max) * 10 / 10000;
            if (change == 0 && current < max) {
                change = 1;
            }
            GameBoard.addRating(change, 1);
        }
        if (n < 0) {
            int change = n * (current * 100 / max) * 10 / 10000;
            if (change == 0 && current > 0) {
                change = -1;
            }
            GameBoard.addRating(change, 1);
        }
    }

    /**
     * The price is base price + setting. The health change uses row 0 of servicePrices whatever
     * the type. A setting of 20 with columns 3 and 1 at 500 and 100 takes 100 health, and a
     * negative setting applies column 2 instead.
     */
    private static int rollStat(int row, int type) {
        short baseValue = GameData.servicePrices[type][0];
        int delta = GameScreen.priceSettings[type];
        int result = baseValue + delta;
        if (delta > 0) {
            UnitAi.guestTable[row][3] -= delta * GameData.servicePrices[0][3] / GameData.servicePrices[0][1];
        }
        if (delta < 0) {
            UnitAi.guestTable[row][3] -= delta * GameData.servicePrices[0][2] / GameData.servicePrices[0][1];
        }
        return result;
    }
}
