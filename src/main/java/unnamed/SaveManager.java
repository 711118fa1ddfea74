package unnamed;

import game.HG;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SaveManager {
    public static boolean pendingWrite;
    public static int pendingRead;
    public static int ghostFlags;
    public static int ghostCount;

    public static void applyLoadedState() {
        for (int zone = 0; zone < 12; ++zone) {
            if (GameBoard.hasRoomFlag(zone, 2)) {
                GameBoard.unlockRoom(zone);
            }
        }

        for (int x = 0; x < GameBoard.width; ++x) {
            for (int y = 0; y < GameBoard.height; ++y) {
                GameBoard.markCandidate(x, y);
            }
        }

        for (int slot = 0; slot < 100; ++slot) {
            byte type = EntityTable.slots[0][slot];
            if (EntityTable.slots[7][slot] == -1 && type > 0) {
                byte x = EntityTable.slots[1][slot];
                byte y = EntityTable.slots[2][slot];
                GameScreen.cardCursor = EntityTable.slots[5][slot] & 1;
                GameBoard.placeObject(x, y, type, false);
            }
        }

        GameBoard.clearCandidates();
        GameBoard.updateEffects();
    }

    public static boolean writeHighscore() {
        boolean success = false;

        try {
            DataOutputStream out;
            (out = Rand.openOutput(1)).writeInt(GameScreen.bestScore);
            for (int i = 0; i < GameScreen.menuSlots; ++i) {
                out.writeInt(GameScreen.levelValues[i]);
            }

            Rand.closeStream();
            success = true;
        } catch (Throwable e) {
            HG.handleError(e, "writeGhostrace()");
        }

        return success;
    }

    public static boolean readHighscore() {
        boolean success = false;
        if (Rand.hasInput(1)) {
            try {
                DataInputStream in;
                GameScreen.bestScore = (in = Rand.openInput(1)).readInt();
                for (int i = 0; i < GameScreen.menuSlots; ++i) {
                    GameScreen.levelValues[i] = in.readInt();
                }

                success = true;
            } catch (Throwable e) {
                HG.handleError(e, "failed reading highscore");
                success = false;
            }
        }

        return success;
    }

    public static boolean writeGhostrace2() {
        boolean success = false;

        try {
            DataOutputStream out;
            (out = Rand.openOutput(2)).writeInt(ghostFlags);
            out.writeInt(ghostCount);
            Rand.closeStream();
            success = true;
        } catch (Throwable e) {
            HG.handleError(e, "writeGhostrace()");
        }

        return success;
    }

    public static boolean readGhostrace() {
        boolean success = false;
        if (Rand.hasInput(2)) {
            try {
                DataInputStream in;
                ghostFlags = (in = Rand.openInput(2)).readInt();
                ghostCount = in.readInt();
                success = true;
            } catch (Throwable e) {
                HG.handleError(e, "failed reading available");
                success = false;
            }
        }

        return success;
    }

    // Each save slot uses five consecutive records starting at 3 + slot * 5.
    public static boolean writeSavegame2(int slot) {
        int recordId = 3 + slot * 5;
        boolean success = false;

        try {
            DataOutputStream out;
            (out = Rand.openOutput(recordId)).writeInt(GameScreen.viewX);
            out.writeInt(GameScreen.viewY);
            out.writeInt(GameScreen.panTargetX);
            out.writeInt(GameScreen.panTargetY);
            out.writeInt(GameScreen.cursorX);
            out.writeInt(GameScreen.cursorY);
            out.writeInt(GameScreen.mapShiftX);
            out.writeInt(GameScreen.mapShiftY);
            out.writeInt(GameScreen.selectedMenu);
            out.writeInt(GameScreen.menuIndex);
            out.writeInt(GameScreen.pressCount);
            out.writeInt(GameScreen.lastSlot);
            out.writeInt(GameScreen.targetSlot);
            out.writeInt(GameScreen.lastTarget);
            out.writeInt(GameScreen.hitTarget);
            out.writeInt(GameScreen.actionTimer);
            out.writeInt(GameScreen.currentLevelPart);
            out.writeInt(GameScreen.currentLevel);
            out.writeInt(GameScreen.baseScore);
            out.writeInt(GameScreen.maxMoves);
            out.writeInt(GameScreen.failStreak);
            out.writeInt(GameScreen.pendingBonus);
            out.writeInt(GameScreen.roundIndex);
            out.writeInt(GameScreen.roundsPlayed);
            out.writeInt(GameScreen.fps);
            out.writeInt(GameScreen.turnTimer);
            out.writeInt(GameScreen.spawnTimer);
            out.writeInt(GameScreen.spawnCooldown);
            out.writeInt(GameScreen.startCount);
            out.writeInt(GameScreen.damageTimer);
            out.writeInt(GameScreen.hintTimer);
            out.writeInt(GameScreen.stepCounter);
            out.writeInt(GameScreen.shakeY);
            out.writeInt(GameScreen.flashTimer);
            out.writeInt(GameScreen.blinkTimer);
            out.writeInt(GameScreen.selectionCount);
            out.writeInt(GameScreen.extraCount);
            out.writeInt(GameScreen.rewardCount);
            out.writeInt(GameScreen.penaltyCount);
            out.writeInt(GameScreen.itemCount);
            out.writeInt(GameScreen.waitTimer);
            out.writeInt(GameScreen.skipCount);
            out.writeInt(GameScreen.lockTimer);
            out.writeInt(GameScreen.pauseTimer);
            out.writeInt(GameScreen.shakeX);
            out.writeInt(GameScreen.bonusTimer);
            out.writeInt(GameScreen.unlockedCount);
            out.writeInt(GameScreen.maxRounds);
            out.writeInt(GameScreen.totalTime);
            out.writeInt(GameScreen.elapsedTime);
            out.writeInt(GameScreen.spriteIndex);
            out.writeInt(GameScreen.soundIndex);
            out.writeInt(GameScreen.musicIndex);
            out.writeInt(GameScreen.flipCount);
            out.writeInt(GameScreen.bufferA);
            out.writeInt(GameScreen.bufferB);
            out.writeInt(GameScreen.bufferC);
            out.writeInt(GameScreen.bufferE);
            out.writeInt(GameScreen.bufferD);
            out.writeInt(GameScreen.gameTick);
            out.writeInt(GameScreen.selectedSlotIndex);
            out.writeInt(GameScreen.shelfCount);
            out.writeInt(GameScreen.randomVariant);
            out.writeInt(UnitManager.unitCount);
            out.writeInt(UnitAi.unitCount);
            out.writeInt(UnitAi.npcCount);
            out.writeInt(EntityTable.slotCursor);

            int i;
            for (i = 0; i < 4; ++i) {
                out.writeInt(GameScreen.slotCounts[i]);
            }

            for (i = 0; i < 7; ++i) {
                out.writeInt(GameScreen.roundScores[i]);
                out.writeInt(GameScreen.roundTimes[i]);
                out.writeInt(GameScreen.roundMisses[i]);
                out.writeInt(GameScreen.roundLevels[i]);
                out.writeInt(GameScreen.roundBonuses[i]);
                out.writeInt(GameScreen.roundCombos[i]);
                out.writeInt(GameScreen.roundRewards[i]);
                out.writeInt(GameScreen.roundSpeeds[i]);
            }

            for (i = 0; i < 5; ++i) {
                out.writeInt(GameScreen.menuValues[i]);
            }

            for (i = 0; i < GameScreen.tileUnlocked.length; ++i) {
                out.writeByte(GameScreen.tileUnlocked[i]);
            }

            for (i = 0; i < GameData.objects.length; ++i) {
                out.writeByte(EntityTable.ownerCount[i]);
            }

            for (i = 0; i < 23; ++i) {
                out.writeByte(EntityTable.kindCount[i]);
                out.writeByte(EntityTable.activeKindCount[i]);
            }

            for (i = 0; i < GameData.altInfo.length; ++i) {
                out.writeInt(GameState.trackPos[i]);
            }

            for (i = 0; i < GameData.upgradeTable.length; ++i) {
                out.writeInt(GameState.trackLen[i]);
            }

            for (i = 0; i < 12; ++i) {
                out.writeByte(GameBoard.roomFlags[i]);
            }

            Rand.closeStream();
            int nextRecord;
            DataOutputStream unitOut = Rand.openOutput(nextRecord = 4 + slot * 5);

            for (i = 0; i < 35; ++i) {
                for (int j = 0; j < 26; ++j) {
                    unitOut.writeShort(UnitManager.unitTable[i][j]);
                }
            }

            Rand.closeStream();
            DataOutputStream buildingOut = Rand.openOutput(nextRecord = 5 + slot * 5);

            for (i = 0; i < 25; ++i) {
                for (int j = 0; j < 24; ++j) {
                    buildingOut.writeShort(UnitAi.buildingTable[i][j]);
                }
            }

            Rand.closeStream();
            DataOutputStream armyOut = Rand.openOutput(nextRecord = 6 + slot * 5);

            for (i = 0; i < 10; ++i) {
                for (int j = 0; j < 14; ++j) {
                    armyOut.writeShort(UnitAi.armyTable[i][j]);
                }
            }

            Rand.closeStream();
            DataOutputStream entityOut = Rand.openOutput(nextRecord = 7 + slot * 5);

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

        if (success) {
            ghostFlags |= 1 << slot;
            writeGhostrace2();
        }

        return success;
    }

    public static boolean readSavegame(int slot) {
        int recordId = 3 + slot * 5;
        boolean success = Rand.hasInput(recordId);
        if (success) {
            try {
                DataInputStream in;
                GameScreen.viewX = (in = Rand.openInput(recordId)).readInt();
                GameScreen.viewY = in.readInt();
                GameScreen.panTargetX = in.readInt();
                GameScreen.panTargetY = in.readInt();
                GameScreen.cursorX = in.readInt();
                GameScreen.cursorY = in.readInt();
                GameScreen.mapShiftX = in.readInt();
                GameScreen.mapShiftY = in.readInt();
                GameScreen.selectedMenu = in.readInt();
                GameScreen.menuIndex = in.readInt();
                GameScreen.pressCount = in.readInt();
                GameScreen.lastSlot = in.readInt();
                GameScreen.targetSlot = in.readInt();
                GameScreen.lastTarget = in.readInt();
                GameScreen.hitTarget = in.readInt();
                GameScreen.actionTimer = in.readInt();
                GameScreen.currentLevelPart = in.readInt();
                GameScreen.currentLevel = in.readInt();
                GameScreen.baseScore = in.readInt();
                GameScreen.maxMoves = in.readInt();
                GameScreen.failStreak = in.readInt();
                GameScreen.pendingBonus = in.readInt();
                GameScreen.roundIndex = in.readInt();
                GameScreen.roundsPlayed = in.readInt();
                GameScreen.fps = in.readInt();
                GameScreen.turnTimer = in.readInt();
                GameScreen.spawnTimer = in.readInt();
                GameScreen.spawnCooldown = in.readInt();
                GameScreen.startCount = in.readInt();
                GameScreen.damageTimer = in.readInt();
                GameScreen.hintTimer = in.readInt();
                GameScreen.stepCounter = in.readInt();
                GameScreen.shakeY = in.readInt();
                GameScreen.flashTimer = in.readInt();
                GameScreen.blinkTimer = in.readInt();
                GameScreen.selectionCount = in.readInt();
                GameScreen.extraCount = in.readInt();
                GameScreen.rewardCount = in.readInt();
                GameScreen.penaltyCount = in.readInt();
                GameScreen.itemCount = in.readInt();
                GameScreen.waitTimer = in.readInt();
                GameScreen.skipCount = in.readInt();
                GameScreen.lockTimer = in.readInt();
                GameScreen.pauseTimer = in.readInt();
                GameScreen.shakeX = in.readInt();
                GameScreen.bonusTimer = in.readInt();
                GameScreen.unlockedCount = in.readInt();
                GameScreen.maxRounds = in.readInt();
                GameScreen.totalTime = in.readInt();
                GameScreen.elapsedTime = in.readInt();
                GameScreen.spriteIndex = in.readInt();
                GameScreen.soundIndex = in.readInt();
                GameScreen.musicIndex = in.readInt();
                GameScreen.flipCount = in.readInt();
                GameScreen.bufferA = in.readInt();
                GameScreen.bufferB = in.readInt();
                GameScreen.bufferC = in.readInt();
                GameScreen.bufferE = in.readInt();
                GameScreen.bufferD = in.readInt();
                GameScreen.gameTick = in.readInt();
                GameScreen.selectedSlotIndex = in.readInt();
                GameScreen.shelfCount = in.readInt();
                GameScreen.randomVariant = in.readInt();
                UnitManager.unitCount = in.readInt();
                UnitAi.unitCount = in.readInt();
                UnitAi.npcCount = in.readInt();
                EntityTable.slotCursor = in.readInt();

                int i;
                for (i = 0; i < 4; ++i) {
                    GameScreen.slotCounts[i] = in.readInt();
                }

                for (i = 0; i < 7; ++i) {
                    GameScreen.roundScores[i] = in.readInt();
                    GameScreen.roundTimes[i] = in.readInt();
                    GameScreen.roundMisses[i] = in.readInt();
                    GameScreen.roundLevels[i] = in.readInt();
                    GameScreen.roundBonuses[i] = in.readInt();
                    GameScreen.roundCombos[i] = in.readInt();
                    GameScreen.roundRewards[i] = in.readInt();
                    GameScreen.roundSpeeds[i] = in.readInt();
                }

                for (i = 0; i < 5; ++i) {
                    GameScreen.menuValues[i] = in.readInt();
                }

                for (i = 0; i < GameScreen.tileUnlocked.length; ++i) {
                    GameScreen.tileUnlocked[i] = in.readByte();
                }

                for (i = 0; i < GameData.objects.length; ++i) {
                    EntityTable.ownerCount[i] = in.readByte();
                }

                for (i = 0; i < 23; ++i) {
                    EntityTable.kindCount[i] = in.readByte();
                    EntityTable.activeKindCount[i] = in.readByte();
                }

                for (i = 0; i < GameData.altInfo.length; ++i) {
                    GameState.trackPos[i] = in.readInt();
                }

                for (i = 0; i < GameData.upgradeTable.length; ++i) {
                    GameState.trackLen[i] = in.readInt();
                }

                for (i = 0; i < 12; ++i) {
                    GameBoard.roomFlags[i] = in.readByte();
                }
            } catch (Throwable e) {
                HG.handleError(e, "savegame(" + slot + ")#read from RS");
                success = false;
            }

            int nextRecord;
            if (Rand.hasInput(nextRecord = 4 + slot * 5)) {
                try {
                    DataInputStream in = Rand.openInput(nextRecord);

                    for (int i = 0; i < 35; ++i) {
                        for (int j = 0; j < 26; ++j) {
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
                            UnitAi.buildingTable[i][j] = in.readShort();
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
                            UnitAi.armyTable[i][j] = in.readShort();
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
                            EntityTable.slots[j][i] = in.readByte();
                        }
                    }
                } catch (Throwable e) {
                    HG.handleError(e, "savegame(" + slot + ")#read from RS");
                    success = false;
                }
            }
        }

        if (success) {
            GameScreen.gameLoaded = true;
        }

        return success;
    }

    public static void resetHighscore() {
        GameScreen.bestScore = -1;
        for (int i = 0; i < GameScreen.menuSlots; ++i) {
            GameScreen.levelValues[i] = 0;
        }
    }
}
