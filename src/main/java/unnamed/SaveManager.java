/*
 * Persists game state to numbered storage records through Rand and rebuilds the board after a
 * load. Record 1 holds the highscore data and record 2 holds the saved-slot mask and unlocked
 * level count; each save slot owns records 3 to 7 plus five times the slot number. writeSavegame
 * and readSavegame must walk the same fields in the same order, because no field names or counts
 * are stored. readSavegame only refills the static tables and sets GameScreen.gameLoaded;
 * applyLoadedState then rebuilds the board from those tables. Every failure goes to HG.handleError
 * and turns into a false return instead of an exception.
 */
package unnamed;

import game.HG;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SaveManager {
    public static boolean loadPending;
    public static int loadSlot;
    /**
     * Bit mask of save slots written so far: a successful writeSavegame(n) sets bit n, so saving
     * slot 2 ORs in 4. It is stored in record 2 by writeProgress.
     */
    public static int savedSlots;
    /**
     * Stored in record 2 next to savedSlots; this class only reads and writes the value, never
     * changes it.
     */
    public static int unlockedLevels;

    /**
     * Rebuilds the board from the tables refilled by readSavegame, in three passes over the 12
     * zones, then every board cell, then the 100 entity slots.
     */
    public static void applyLoadedState() {
        for (int zone = 0; zone < 12; ++zone) {
            // Only zones whose flags from the saved roomFlags match flag 2 are unlocked, and this
            // happens before any object is placed.
            if (GameBoard.hasRoomFlag(zone, 2)) {
                GameBoard.unlockRoom(zone);
            }
        }

        // Every cell is marked as a candidate before placement, and the marks are cleared only
        // after all objects are placed, so each placeObject call runs while the whole board is
        // marked.
        for (int x = 0; x < GameBoard.width; ++x) {
            for (int y = 0; y < GameBoard.height; ++y) {
                GameBoard.markCandidate(x, y);
            }
        }

        // EntityTable.slots is indexed [field][slot]: field 0 is the type, 1 and 2 the cell, 5
        // holds the rotation bit and 7 is tested against -1.
        for (int slot = 0; slot < 100; ++slot) {
            byte type = EntityTable.slots[0][slot];
            // A slot is rebuilt only if field 7 is exactly -1 and the type is positive; a slot
            // with type 0 or a negative type is skipped even when field 7 is -1.
            if (EntityTable.slots[7][slot] == -1 && type > 0) {
                byte x = EntityTable.slots[1][slot];
                byte y = EntityTable.slots[2][slot];
                // placeObject takes no rotation argument, so the shared GameScreen.rotation field
                // is set just before each call, using only bit 0: a stored 3 gives 1 and a stored
                // 2 gives 0.
                GameScreen.rotation = EntityTable.slots[5][slot] & 1;
                GameBoard.placeObject(x, y, type, false);
            }
        }

        // Runs once after all placements, so the candidate marks made above do not outlast the
        // load; effects are then updated once for the finished board.
        GameBoard.clearCandidates();
        GameBoard.updateEffects();
    }

    /**
     * Writes record 1 as fewestDays followed by lastLevel ratings. The count itself is not stored,
     * so readHighscore must run with the same lastLevel or it will read the wrong number of ints.
     */
    public static boolean writeHighscore() {
        boolean success = false;

        try {
            DataOutputStream out = Rand.openOutput(1);
            out.writeInt(GameScreen.fewestDays);
            for (int i = 0; i < GameScreen.lastLevel; ++i) {
                out.writeInt(GameScreen.bestRatings[i]);
            }

            Rand.closeStream();
            // Set only after closeStream returns, so a failure while writing or closing returns
            // false.
            success = true;
        } catch (Throwable e) {
            HG.handleError(e, "writeGhostrace()");
        }

        return success;
    }

    /**
     * Returns false without touching any field when record 1 does not exist. If a read fails
     * partway, the fields read before the failure keep their new values.
     */
    public static boolean readHighscore() {
        boolean success = false;
        if (Rand.hasInput(1)) {
            try {
                DataInputStream in = Rand.openInput(1);
                GameScreen.fewestDays = in.readInt();
                for (int i = 0; i < GameScreen.lastLevel; ++i) {
                    GameScreen.bestRatings[i] = in.readInt();
                }

                success = true;
            } catch (Throwable e) {
                HG.handleError(e, "failed reading highscore");
                success = false;
            }
        }

        return success;
    }

    /**
     * Writes record 2 as two ints, savedSlots then unlockedLevels, in the order readProgress
     * expects.
     */
    public static boolean writeProgress() {
        boolean success = false;

        try {
            DataOutputStream out = Rand.openOutput(2);
            out.writeInt(savedSlots);
            out.writeInt(unlockedLevels);
            Rand.closeStream();
            success = true;
        } catch (Throwable e) {
            HG.handleError(e, "writeGhostrace()");
        }

        return success;
    }

    /**
     * Reads record 2 back into the two progress fields. A missing record returns false and leaves
     * both fields as they were.
     */
    public static boolean readProgress() {
        boolean success = false;
        if (Rand.hasInput(2)) {
            try {
                DataInputStream in = Rand.openInput(2);
                savedSlots = in.readInt();
                unlockedLevels = in.readInt();
                success = true;
            } catch (Throwable e) {
                HG.handleError(e, "failed reading available");
                success = false;
            }
        }

        return success;
    }

    // Each save slot uses five consecutive records starting at 3 + slot * 5.
    public static boolean writeSavegame(int slot) {
        // Main record for the slot; slot 0 uses 3 and slot 2 uses 13, with the tables following in
        // records 4 to 7 plus five times the slot.
        int recordId = 3 + slot * 5;
        boolean success = false;

        try {
            DataOutputStream out = Rand.openOutput(recordId);
            // Fixed layout of the main record: 67 ints from here to slotCursor, then 4 ratings, 7
            // rows of eight history ints, 5 prices, and the byte arrays. readSavegame reads them
            // back in exactly this order.
            out.writeInt(GameScreen.viewX);
            out.writeInt(GameScreen.viewY);
            out.writeInt(GameScreen.viewOffsetX);
            out.writeInt(GameScreen.viewOffsetY);
            out.writeInt(GameScreen.cursorX);
            out.writeInt(GameScreen.cursorY);
            out.writeInt(GameScreen.viewTargetX);
            out.writeInt(GameScreen.viewTargetY);
            out.writeInt(GameScreen.movedSlot);
            out.writeInt(GameScreen.movedType);
            out.writeInt(GameScreen.playerTask);
            out.writeInt(GameScreen.playerSlot);
            out.writeInt(GameScreen.playerObjectType);
            out.writeInt(GameScreen.playerObjectKind);
            out.writeInt(GameScreen.playerChoice);
            out.writeInt(GameScreen.actionTimer);
            out.writeInt(GameScreen.currentLevelPart);
            out.writeInt(GameScreen.currentLevel);
            out.writeInt(GameScreen.avatarLook);
            out.writeInt(GameScreen.money);
            out.writeInt(GameScreen.daysInDebt);
            out.writeInt(GameScreen.pendingMoney);
            out.writeInt(GameScreen.day);
            out.writeInt(GameScreen.daysPlayed);
            out.writeInt(GameScreen.fps);
            out.writeInt(GameScreen.dayTime);
            out.writeInt(GameScreen.spawnTimer);
            out.writeInt(GameScreen.spawnCooldown);
            out.writeInt(GameScreen.roomsBought);
            out.writeInt(GameScreen.juiceBarVisits);
            out.writeInt(GameScreen.juiceBarVisitsInLevel);
            out.writeInt(GameScreen.juiceBarVisitsToday);
            out.writeInt(GameScreen.plungePoolVisits);
            out.writeInt(GameScreen.plungePoolVisitsInLevel);
            out.writeInt(GameScreen.doneTasks);
            out.writeInt(GameScreen.staffDispatchCount);
            out.writeInt(GameScreen.treatmentsResearched);
            out.writeInt(GameScreen.upgradesResearched);
            out.writeInt(GameScreen.guestsServed);
            out.writeInt(GameScreen.happyGuests);
            out.writeInt(GameScreen.plungePoolVisitsToday);
            out.writeInt(GameScreen.guestsServedInLevel);
            out.writeInt(GameScreen.staffHarvestCount);
            out.writeInt(GameScreen.guestsServedToday);
            out.writeInt(GameScreen.unhappyGuests);
            out.writeInt(GameScreen.failedTasks);
            out.writeInt(GameScreen.startDay);
            out.writeInt(GameScreen.deadlineDay);
            out.writeInt(GameScreen.moneyGoal);
            out.writeInt(GameScreen.ratingGoal);
            out.writeInt(GameScreen.guestsServedGoal);
            out.writeInt(GameScreen.guestsServedInLevelGoal);
            out.writeInt(GameScreen.roomsBoughtGoal);
            out.writeInt(GameScreen.juiceBarVisitsGoal);
            out.writeInt(GameScreen.plungePoolVisitsGoal);
            out.writeInt(GameScreen.requirementSet);
            out.writeInt(GameScreen.staffGoal);
            out.writeInt(GameScreen.upgradesResearchedGoal);
            out.writeInt(GameScreen.treatmentsResearchedGoal);
            out.writeInt(GameScreen.totalRating);
            out.writeInt(GameScreen.selectedStaff);
            out.writeInt(GameScreen.shownFlags);
            out.writeInt(GameScreen.randomVariant);
            out.writeInt(UnitManager.unitCount);
            out.writeInt(UnitAi.guestCount);
            out.writeInt(UnitAi.staffCount);
            out.writeInt(EntityTable.slotCursor);

            int i;
            for (i = 0; i < 4; ++i) {
                out.writeInt(GameScreen.ratings[i]);
            }

            // Each of the 7 rows is stored as eight interleaved ints, not array by array, so the
            // reader must interleave the same way.
            for (i = 0; i < 7; ++i) {
                out.writeInt(GameScreen.roomIncome[i]);
                out.writeInt(GameScreen.serviceIncome[i]);
                out.writeInt(GameScreen.saleIncome[i]);
                out.writeInt(GameScreen.rentExpense[i]);
                out.writeInt(GameScreen.wageExpense[i]);
                out.writeInt(GameScreen.purchaseExpense[i]);
                out.writeInt(GameScreen.specialExpense[i]);
                out.writeInt(GameScreen.ratingHistory[i]);
            }

            for (i = 0; i < 5; ++i) {
                out.writeInt(GameScreen.priceSettings[i]);
            }

            // These byte loops use the current lengths of roomStaffState, GameData.objects,
            // treatments and upgradeTable, so a save only loads correctly while those lengths stay
            // the same.
            for (i = 0; i < GameScreen.roomStaffState.length; ++i) {
                out.writeByte(GameScreen.roomStaffState[i]);
            }

            for (i = 0; i < GameData.objects.length; ++i) {
                // writeByte stores only the low 8 bits of each value.
                out.writeByte(EntityTable.ownerCount[i]);
            }

            for (i = 0; i < 23; ++i) {
                out.writeByte(EntityTable.kindCount[i]);
                out.writeByte(EntityTable.activeKindCount[i]);
            }

            for (i = 0; i < GameData.treatments.length; ++i) {
                out.writeInt(GameState.treatmentResearchLeft[i]);
            }

            for (i = 0; i < GameData.upgradeTable.length; ++i) {
                out.writeInt(GameState.upgradeResearchLeft[i]);
            }

            for (i = 0; i < 12; ++i) {
                out.writeByte(GameBoard.roomFlags[i]);
            }

            // Each table goes into its own record, and the open stream is closed before the next
            // one is opened.
            Rand.closeStream();
            DataOutputStream unitOut = Rand.openOutput(4 + slot * 5);

            // 35 by 26 shorts, 1820 bytes; writeShort keeps only the low 16 bits of each entry.
            for (i = 0; i < 35; ++i) {
                for (int j = 0; j < 26; ++j) {
                    unitOut.writeShort(UnitManager.unitTable[i][j]);
                }
            }

            Rand.closeStream();
            DataOutputStream guestOut = Rand.openOutput(5 + slot * 5);

            // 25 by 24 guest shorts, 1200 bytes.
            for (i = 0; i < 25; ++i) {
                for (int j = 0; j < 24; ++j) {
                    guestOut.writeShort(UnitAi.guestTable[i][j]);
                }
            }

            Rand.closeStream();
            DataOutputStream staffOut = Rand.openOutput(6 + slot * 5);

            // 10 by 14 staff shorts, 280 bytes.
            for (i = 0; i < 10; ++i) {
                for (int j = 0; j < 14; ++j) {
                    staffOut.writeShort(UnitAi.staffTable[i][j]);
                }
            }

            Rand.closeStream();
            DataOutputStream entityOut = Rand.openOutput(7 + slot * 5);

            // Slot-major order: the eight fields of slot 0 come first, then slot 1, giving 800
            // bytes, and the reader indexes the same way.
            for (i = 0; i < 100; ++i) {
                for (int j = 0; j < 8; ++j) {
                    entityOut.writeByte(EntityTable.slots[j][i]);
                }
            }

            Rand.closeStream();
            success = true;
        } catch (Throwable e) {
            HG.handleError(e, "writeSavegame()");
        }

        // A failure anywhere above skips this, so the slot bit stays as it was, even though
        // records written before the failure remain.
        if (success) {
            // The new mask is kept at once by writeProgress; that call's result is ignored, so
            // writeSavegame still returns true if record 2 fails.
            savedSlots |= 1 << slot;
            writeProgress();
        }

        return success;
    }

    /**
     * Mirrors writeSavegame. It needs the main record to exist, and each table record is read only
     * if present.
     */
    public static boolean readSavegame(int slot) {
        int recordId = 3 + slot * 5;
        // If the main record is missing, nothing is read, no field changes, and the method returns
        // false.
        boolean success = Rand.hasInput(recordId);
        if (success) {
            try {
                DataInputStream in = Rand.openInput(recordId);
                GameScreen.viewX = in.readInt();
                GameScreen.viewY = in.readInt();
                GameScreen.viewOffsetX = in.readInt();
                GameScreen.viewOffsetY = in.readInt();
                GameScreen.cursorX = in.readInt();
                GameScreen.cursorY = in.readInt();
                GameScreen.viewTargetX = in.readInt();
                GameScreen.viewTargetY = in.readInt();
                GameScreen.movedSlot = in.readInt();
                GameScreen.movedType = in.readInt();
                GameScreen.playerTask = in.readInt();
                GameScreen.playerSlot = in.readInt();
                GameScreen.playerObjectType = in.readInt();
                GameScreen.playerObjectKind = in.readInt();
                GameScreen.playerChoice = in.readInt();
                GameScreen.actionTimer = in.readInt();
                GameScreen.currentLevelPart = in.readInt();
                GameScreen.currentLevel = in.readInt();
                GameScreen.avatarLook = in.readInt();
                GameScreen.money = in.readInt();
                GameScreen.daysInDebt = in.readInt();
                GameScreen.pendingMoney = in.readInt();
                GameScreen.day = in.readInt();
                GameScreen.daysPlayed = in.readInt();
                GameScreen.fps = in.readInt();
                GameScreen.dayTime = in.readInt();
                GameScreen.spawnTimer = in.readInt();
                GameScreen.spawnCooldown = in.readInt();
                GameScreen.roomsBought = in.readInt();
                GameScreen.juiceBarVisits = in.readInt();
                GameScreen.juiceBarVisitsInLevel = in.readInt();
                GameScreen.juiceBarVisitsToday = in.readInt();
                GameScreen.plungePoolVisits = in.readInt();
                GameScreen.plungePoolVisitsInLevel = in.readInt();
                GameScreen.doneTasks = in.readInt();
                GameScreen.staffDispatchCount = in.readInt();
                GameScreen.treatmentsResearched = in.readInt();
                GameScreen.upgradesResearched = in.readInt();
                GameScreen.guestsServed = in.readInt();
                GameScreen.happyGuests = in.readInt();
                GameScreen.plungePoolVisitsToday = in.readInt();
                GameScreen.guestsServedInLevel = in.readInt();
                GameScreen.staffHarvestCount = in.readInt();
                GameScreen.guestsServedToday = in.readInt();
                GameScreen.unhappyGuests = in.readInt();
                GameScreen.failedTasks = in.readInt();
                GameScreen.startDay = in.readInt();
                GameScreen.deadlineDay = in.readInt();
                GameScreen.moneyGoal = in.readInt();
                GameScreen.ratingGoal = in.readInt();
                GameScreen.guestsServedGoal = in.readInt();
                GameScreen.guestsServedInLevelGoal = in.readInt();
                GameScreen.roomsBoughtGoal = in.readInt();
                GameScreen.juiceBarVisitsGoal = in.readInt();
                GameScreen.plungePoolVisitsGoal = in.readInt();
                GameScreen.requirementSet = in.readInt();
                GameScreen.staffGoal = in.readInt();
                GameScreen.upgradesResearchedGoal = in.readInt();
                GameScreen.treatmentsResearchedGoal = in.readInt();
                GameScreen.totalRating = in.readInt();
                GameScreen.selectedStaff = in.readInt();
                GameScreen.shownFlags = in.readInt();
                GameScreen.randomVariant = in.readInt();
                UnitManager.unitCount = in.readInt();
                UnitAi.guestCount = in.readInt();
                UnitAi.staffCount = in.readInt();
                EntityTable.slotCursor = in.readInt();

                int i;
                for (i = 0; i < 4; ++i) {
                    GameScreen.ratings[i] = in.readInt();
                }

                for (i = 0; i < 7; ++i) {
                    GameScreen.roomIncome[i] = in.readInt();
                    GameScreen.serviceIncome[i] = in.readInt();
                    GameScreen.saleIncome[i] = in.readInt();
                    GameScreen.rentExpense[i] = in.readInt();
                    GameScreen.wageExpense[i] = in.readInt();
                    GameScreen.purchaseExpense[i] = in.readInt();
                    GameScreen.specialExpense[i] = in.readInt();
                    GameScreen.ratingHistory[i] = in.readInt();
                }

                for (i = 0; i < 5; ++i) {
                    GameScreen.priceSettings[i] = in.readInt();
                }

                for (i = 0; i < GameScreen.roomStaffState.length; ++i) {
                    GameScreen.roomStaffState[i] = in.readByte();
                }

                for (i = 0; i < GameData.objects.length; ++i) {
                    EntityTable.ownerCount[i] = in.readByte();
                }

                for (i = 0; i < 23; ++i) {
                    EntityTable.kindCount[i] = in.readByte();
                    EntityTable.activeKindCount[i] = in.readByte();
                }

                for (i = 0; i < GameData.treatments.length; ++i) {
                    GameState.treatmentResearchLeft[i] = in.readInt();
                }

                for (i = 0; i < GameData.upgradeTable.length; ++i) {
                    GameState.upgradeResearchLeft[i] = in.readInt();
                }

                for (i = 0; i < 12; ++i) {
                    GameBoard.roomFlags[i] = in.readByte();
                }
            } catch (Throwable e) {
                HG.handleError(e, "savegame(" + slot + ")#read from RS");
                success = false;
            }

            int nextRecord;
            // A missing table record is skipped without clearing success, so the table keeps
            // whatever it held before the load.
            if (Rand.hasInput(nextRecord = 4 + slot * 5)) {
                try {
                    DataInputStream in = Rand.openInput(nextRecord);

                    for (int i = 0; i < 35; ++i) {
                        for (int j = 0; j < 26; ++j) {
                            // readShort sign-extends, so entries above 32767 written by writeShort
                            // come back negative.
                            UnitManager.unitTable[i][j] = in.readShort();
                        }
                    }
                } catch (Throwable e) {
                    HG.handleError(e, "savegame(" + slot + ")#read from RS");
                    success = false;
                }
            }

            if (Rand.hasInput(nextRecord = 5 + slot * 5)) {
                try {
                    DataInputStream in = Rand.openInput(nextRecord);

                    for (int i = 0; i < 25; ++i) {
                        for (int j = 0; j < 24; ++j) {
                            UnitAi.guestTable[i][j] = in.readShort();
                        }
                    }
                } catch (Throwable e) {
                    HG.handleError(e, "savegame(" + slot + ")#read from RS");
                    success = false;
                }
            }

            if (Rand.hasInput(nextRecord = 6 + slot * 5)) {
                try {
                    DataInputStream in = Rand.openInput(nextRecord);

                    for (int i = 0; i < 10; ++i) {
                        for (int j = 0; j < 14; ++j) {
                            UnitAi.staffTable[i][j] = in.readShort();
                        }
                    }
                } catch (Throwable e) {
                    HG.handleError(e, "savegame(" + slot + ")#read from RS");
                    success = false;
                }
            }

            if (Rand.hasInput(nextRecord = 7 + slot * 5)) {
                try {
                    DataInputStream in = Rand.openInput(nextRecord);

                    for (int i = 0; i < 100; ++i) {
                        for (int j = 0; j < 8; ++j) {
                            // Refills the [field][slot] array that applyLoadedState scans;
                            // readByte returns signed values, which is how field 7 can hold -1.
                            EntityTable.slots[j][i] = in.readByte();
                        }
                    }
                } catch (Throwable e) {
                    HG.handleError(e, "savegame(" + slot + ")#read from RS");
                    success = false;
                }
            }
        }

        // gameLoaded is set only when the main record existed and every record that was present
        // read without error.
        if (success) {
            GameScreen.gameLoaded = true;
        }

        return success;
    }

    /**
     * Resets only the in-memory values; the stored record 1 stays as it is until writeHighscore
     * runs. A value of -1 for fewestDays is the reset marker, and only the first lastLevel ratings
     * are cleared.
     */
    public static void resetHighscore() {
        GameScreen.fewestDays = -1;
        for (int i = 0; i < GameScreen.lastLevel; ++i) {
            GameScreen.bestRatings[i] = 0;
        }
    }
}
