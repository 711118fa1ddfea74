package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MapRenderer {

    public static int tileWidth = 32;
    public static int tileHeight = 16;
    private static int targetX, targetY, targetOffsetX, targetKind, targetOffsetY,
            targetIndex, spriteOffsetX, spriteOffsetY, spriteLayer;
    public static int pendingCount = 0;
    public static int[] pendingUnit;
    public static int[] pendingSide;
    public static int[] pendingSlot;
    public static int[] pendingTileX;
    public static int[] pendingTileY;
    public static byte[] animTable = {
        1, 1, 1, 2, 3, 10, 21, 100, 16, 100, 13, 100
    };
    private static int[] stateTable = {1, 0, 2, 3, 0, 4};

    private static int findNextTarget(int startIndex) {
        targetKind = -1;
        targetIndex = -1;
        int resultIndex = startIndex;
        for (int i = startIndex; i < SortedIdList.count; i++) {
            if (SortedIdList.ids[i] <= 0) {
                continue;
            }
            if (SortedIdList.ids[i] == 1) {
                targetIndex = 0;
            }
            if (SortedIdList.ids[i] >= 100 && SortedIdList.ids[i] < 200) {
                targetIndex = UnitAi.guestTable[SortedIdList.ids[i] - 100][0];
            }
            if (SortedIdList.ids[i] >= 200) {
                targetIndex = UnitAi.staffTable[SortedIdList.ids[i] - 200][0];
            }
            targetKind = SortedIdList.ids[i];
            resultIndex = i;
            i = SortedIdList.count;
        }

        if (targetIndex >= 0) {
            targetX = UnitManager.unitTable[targetIndex][1];
            targetY = UnitManager.unitTable[targetIndex][2];
            targetOffsetX = UnitManager.unitTable[targetIndex][3];
            targetOffsetY = UnitManager.unitTable[targetIndex][4];
        }
        return resultIndex;
    }

    private static void drawUnit(Graphics graphics, int unitIndex, int x, int y, boolean deferred) {
        int drawBodyDeepDetail = 1;
        int drawBodyFlip = 1;
        int skipDraw = 0;
        int drawExclamation = 0;
        int overrideDeepFrame = -1;
        int xDraw = 0;
        int animRowIndex = 0;
        int shadowShiftY = 0;
        int shadowShiftX = 0;
        int accentOffsetApexX = 0;
        int accentOffsetApexY = 0;
        int accentOffsetMidX = 0;
        int accentOffsetMidY = 0;
        short animLookupAndMeter = UnitManager.unitTable[unitIndex][22];
        int colorAndDamageIndex = animLookupAndMeter & 1;
        int meterFrame = (UnitManager.unitTable[unitIndex][22] & 30) / 2;
        int spriteBias = (UnitManager.unitTable[unitIndex][22] & 96) / 32;
        int quadrant = UnitManager.getFacing(UnitManager.unitTable[unitIndex][22]);
        int animPickIndex = (UnitManager.unitTable[unitIndex][22] & 7168) / 1024;
        int animSeed = (10000 - UnitManager.unitTable[unitIndex][16]) % 6;
        int spriteFrameIndex;
        int baseFrameIndex;

        if ((UnitManager.unitTable[unitIndex][12] == 0) && (UnitManager.unitTable[unitIndex][13] == 0)) {
            spriteFrameIndex = 0;
            baseFrameIndex = 0;
            if (((UnitManager.unitTable[unitIndex][0] >= 100) && (UnitManager.unitTable[unitIndex][0] < 200)) && ((UnitManager.unitTable[unitIndex][14] == 11) || (UnitManager.unitTable[unitIndex][14] == 20))) {
                int slotIndex = UnitManager.unitTable[unitIndex][25];
                byte reward = EntityTable.slots[6][slotIndex];
                if ((GameBoard.getObjectAt(UnitManager.unitTable[unitIndex][1], UnitManager.unitTable[unitIndex][2], false) > 0) && ((reward == 1) || (reward == 2))) {
                    spriteFrameIndex = 5;
                    baseFrameIndex = 5;
                    skipDraw = 1;
                    if (!deferred) {
                        if (reward == 1) {
                            // first free pending slot
                            int pendingIndex = 0;
                            while (pendingUnit[pendingIndex] > 0) {
                                pendingIndex++;
                            }
                            int slotBlock = EntityTable.slots[5][slotIndex] & 1;
                            int targetTileX = -1;
                            int targetTileY = -1;
                            byte slotMarker = EntityTable.slots[7][slotIndex];
                            if (slotMarker >= 0) {
                                byte footprintKind = EntityTable.slots[1][slotMarker];
                                byte entityMode = EntityTable.slots[2][slotMarker];
                                if (slotBlock == 0) {
                                    targetTileX = (footprintKind + (GameData.objects[EntityTable.slots[0][slotIndex]][0] - 1));
                                    targetTileY = (entityMode + (GameData.objects[EntityTable.slots[0][slotIndex]][1] - 1));
                                } else {
                                    targetTileX = (footprintKind + (GameData.objects[EntityTable.slots[0][slotIndex]][1] - 1));
                                    targetTileY = (entityMode + (GameData.objects[EntityTable.slots[0][slotIndex]][0] - 1));
                                }
                            }
                            if ((targetTileX == UnitManager.unitTable[unitIndex][1]) && (targetTileY == UnitManager.unitTable[unitIndex][2])) {
                                deferred = true;
                            } else {
                                pendingUnit[pendingIndex] = unitIndex;
                                pendingSide[pendingIndex] = x;
                                pendingSlot[pendingIndex] = y;
                                if (slotBlock == 0) {
                                    pendingTileX[pendingIndex] = UnitManager.unitTable[unitIndex][1];
                                    pendingTileY[pendingIndex] = (UnitManager.unitTable[unitIndex][2] + 1);
                                } else {
                                    pendingTileX[pendingIndex] = (UnitManager.unitTable[unitIndex][1] + 1);
                                    pendingTileY[pendingIndex] = UnitManager.unitTable[unitIndex][2];
                                }
                                pendingCount += 1;
                            }
                        } else {
                            deferred = true;
                            if (((EntityTable.slots[4][slotIndex] == 2) && ((GameScreen.lastSlot != slotIndex) || (!GameScreen.treatmentActive)))
                                    || (GameScreen.treatmentActive && (GameScreen.lastSlot == slotIndex) && (GameState.gameState > 0) && (GameState.boost <= 0))) {
                                drawExclamation = 1;
                            }
                        }
                    }
                }
            }
        } else {
            spriteFrameIndex = stateTable[animSeed];
            if ((spriteFrameIndex == 2) || (spriteFrameIndex == 5)) {
                animRowIndex = 1;
            }
            baseFrameIndex = spriteFrameIndex;
        }

        if (((skipDraw == 0) || (deferred))) {
            if ((UnitManager.unitTable[unitIndex][13] > 0) && (UnitManager.unitTable[unitIndex][13] >= Math.abs(UnitManager.unitTable[unitIndex][12]))) {
                drawBodyFlip = 0;
                drawBodyDeepDetail = 1;
                overrideDeepFrame = 0;
            }

            if ((((UnitManager.unitTable[unitIndex][12] < 0) && (UnitManager.unitTable[unitIndex][12] <= -(Math.abs(UnitManager.unitTable[unitIndex][13])))))) {
                drawBodyFlip = 1;
                drawBodyDeepDetail = 0;
                overrideDeepFrame = 1;
            }

            if ((((UnitManager.unitTable[unitIndex][13] < 0) && (UnitManager.unitTable[unitIndex][13] <= -(Math.abs(UnitManager.unitTable[unitIndex][12])))))) {
                drawBodyFlip = 0;
                drawBodyDeepDetail = 0;
                overrideDeepFrame = 2;
            }

            if ((((UnitManager.unitTable[unitIndex][12] > 0) && (UnitManager.unitTable[unitIndex][12] >= Math.abs(UnitManager.unitTable[unitIndex][13]))))) {
                drawBodyFlip = 1;
                drawBodyDeepDetail = 1;
                overrideDeepFrame = 3;
            }

            if ((overrideDeepFrame >= 0)) {
                UnitManager.unitTable[unitIndex][21] = (short) overrideDeepFrame;
            } else {
                switch (UnitManager.unitTable[unitIndex][21]) {
                    case 0:
                        drawBodyFlip = 0;
                        drawBodyDeepDetail = 1;
                        break;

                    case 1:
                        drawBodyFlip = 1;
                        drawBodyDeepDetail = 0;
                        break;

                    case 2:
                        drawBodyFlip = 0;
                        drawBodyDeepDetail = 0;
                        break;

                    case 3:
                        drawBodyFlip = 1;
                        drawBodyDeepDetail = 1;
                        break;
                }

                if (skipDraw != 0) {
                    drawBodyDeepDetail = 1;
                    int cueMarkerState;
                    int auxilaryCueMarker;
                    int assistiveFrameState;
                    int accentFrameState;
                    if (colorAndDamageIndex == 0) {
                        cueMarkerState = -1;
                        auxilaryCueMarker = 5;
                        assistiveFrameState = 5;
                        accentFrameState = 7;
                    } else {
                        cueMarkerState = 0;
                        auxilaryCueMarker = 6;
                        assistiveFrameState = 6;
                        accentFrameState = 6;
                    }

                    int slotIndex = UnitManager.unitTable[unitIndex][25];
                    byte spriteResId = EntityTable.slots[0][slotIndex];
                    int spriteId = GameData.objects[spriteResId][4];
                    int spriteOffsetX = 0;
                    int spriteOffsetY = 0;
                    switch (spriteId) {
                        case 162: {
                            spriteOffsetX = -5;
                            spriteOffsetY = -2;
                        }
                        break;

                        case 129: {
                            spriteOffsetX = -6;
                            spriteOffsetY = -4;
                        }
                        break;

                        case 130: {
                            spriteOffsetX = -6;
                            spriteOffsetY = -8;
                        }
                        break;

                        case 132: {
                            spriteOffsetX = -6;
                            spriteOffsetY = -4;
                        }
                        break;

                        case 128: {
                            spriteOffsetX = -6;
                            spriteOffsetY = -4;
                        }
                        break;

                        case 131: {
                            spriteOffsetX = -6;
                            spriteOffsetY = -4;
                        }
                        break;
                    }

                    accentOffsetMidX = ((assistiveFrameState + (spriteOffsetX << 2) / 4));
                    accentOffsetMidY = ((accentFrameState + (spriteOffsetY << 2) / 4));
                    accentOffsetApexX = ((auxilaryCueMarker + (spriteOffsetX << 2) / 4));
                    accentOffsetApexY = ((cueMarkerState + (spriteOffsetY << 2) / 4));
                    shadowShiftX = ((2 + (spriteOffsetX << 2) / 4));
                    shadowShiftY = ((0 + (spriteOffsetY << 2) / 4));
                    if (drawBodyFlip != 0) {
                        shadowShiftX = -shadowShiftX;
                        accentOffsetApexX = -accentOffsetApexX;
                        accentOffsetMidX = -accentOffsetMidX;
                    }

                }

            }

            int accentFrameState;
            int assistiveFrameState;
            int auxilaryCueMarker;
            int cueMarkerState;
            if (drawBodyDeepDetail != 0) {
                if (colorAndDamageIndex == 0) {
                    accentFrameState = 260;
                    assistiveFrameState = 264;
                    auxilaryCueMarker = 268;
                    cueMarkerState = 288;
                } else {
                    accentFrameState = 261;
                    assistiveFrameState = 265;
                    auxilaryCueMarker = 273;
                    cueMarkerState = 291;
                }

            } else if (colorAndDamageIndex == 0) {
                accentFrameState = 262;
                assistiveFrameState = 266;
                auxilaryCueMarker = 278;
                cueMarkerState = 294;
            } else {
                accentFrameState = 263;
                assistiveFrameState = 267;
                auxilaryCueMarker = 283;
                cueMarkerState = 297;
            }

            if (drawBodyFlip != 0) {
                xDraw = 512;
            }

            int yDraw = y - GraphicsTable.getFrameHeight(cueMarkerState, 0);
            GraphicsTable.drawSprite(graphics, (x - (GraphicsTable.getFrameWidth(cueMarkerState, 0) / 2) + shadowShiftX), ((yDraw + shadowShiftY)), (cueMarkerState + animPickIndex), (xDraw + baseFrameIndex));
            if (drawBodyDeepDetail != 0) {
                yDraw = yDraw + (-13);
                GraphicsTable.drawSprite(graphics, (x - (GraphicsTable.getFrameWidth(auxilaryCueMarker, 0) / 2) + accentOffsetApexX), ((yDraw + accentOffsetApexY)), (auxilaryCueMarker + quadrant), (xDraw + spriteFrameIndex));
                yDraw = yDraw + (-16);
                GraphicsTable.drawSprite(graphics, (x - (GraphicsTable.getFrameWidth(assistiveFrameState, 0) / 2) + accentOffsetMidX), (((yDraw + animRowIndex) + accentOffsetMidY)), assistiveFrameState, ((xDraw + 0) + spriteBias));
            } else {
                yDraw = yDraw + (-28);
                GraphicsTable.drawSprite(graphics, x - (GraphicsTable.getFrameWidth(assistiveFrameState, 0) / 2), ((yDraw + animRowIndex)), assistiveFrameState, (xDraw + 0));
                yDraw = yDraw + 16;
                GraphicsTable.drawSprite(graphics, x - (GraphicsTable.getFrameWidth(auxilaryCueMarker, 0) / 2), yDraw, (auxilaryCueMarker + quadrant), (xDraw + spriteFrameIndex));
                yDraw = yDraw + (-16);
            }

            if (meterFrame > 0) {
                GraphicsTable.drawSprite(graphics, x - (GraphicsTable.getFrameWidth(accentFrameState, 0) / 2) + accentOffsetMidX, ((yDraw + animRowIndex) + accentOffsetMidY), accentFrameState, ((xDraw + 0) + meterFrame - 1));
            }

            if (drawExclamation != 0) {
                int animateTimer = 10;
                int pulseFrame = 6 - (GameScreen.actionTimer % 14) / 2;
                if (drawBodyFlip != 0) {
                    animateTimer = -10;
                }

                GraphicsTable.drawSprite(graphics, x - (GraphicsTable.getFrameWidth(accentFrameState, 0) / 2) + accentOffsetMidX + animateTimer, ((yDraw + animRowIndex) + accentOffsetMidY - -8), 74, pulseFrame);
                GraphicsTable.drawSprite(graphics, x - (GraphicsTable.getFrameWidth(accentFrameState, 0) / 2) + accentOffsetMidX, ((yDraw + animRowIndex) + accentOffsetMidY - (pulseFrame - 4 << 2) / 2), 74, ((pulseFrame + 3) % 7));
            }

            int blinkIndex = -1;
            int blinkValue = -1;
            if ((UnitManager.unitTable[unitIndex][0] >= 100) && (UnitManager.unitTable[unitIndex][0] < 200)) {
                int entityIndex = UnitManager.unitTable[unitIndex][0] - 100;
                if ((((UnitAi.guestTable[entityIndex][14] + UnitAi.guestTable[entityIndex][15] * 10000) - GameScreen.actionTimer) < 40) && (UnitAi.guestTable[entityIndex][13] >= 0)) {
                    drawLevelBadge(graphics, x, yDraw, UnitAi.guestTable[entityIndex][13]);
                }

            }

            if ((UnitManager.unitTable[unitIndex][0] >= 200)) {
                int entityIndex = UnitManager.unitTable[unitIndex][0] - 200;
                if ((((UnitAi.staffTable[entityIndex][11] + UnitAi.staffTable[entityIndex][12] * 10000) - GameScreen.actionTimer) < 40) && (UnitAi.staffTable[entityIndex][10] >= 0)) {
                    drawLevelBadge(graphics, x, yDraw, UnitAi.staffTable[entityIndex][10]);
                }

                if (UnitManager.unitTable[unitIndex][14] == 11) {
                    int slotIndex = UnitManager.unitTable[unitIndex][25];
                    if (slotIndex >= 0) {
                        byte reward = EntityTable.slots[0][slotIndex];
                        int category = GameData.objects[reward][17];
                        if ((category == 3)) {
                            blinkValue = (28 - ((GameState.trackPos[UnitAi.staffTable[entityIndex][9]] * 28) / (GameData.altInfo[UnitAi.staffTable[entityIndex][9]][0] * 100)));
                            blinkIndex = 0;
                        }
                        if ((category == 4)) {
                            blinkValue = (28 - ((GameState.trackLen[UnitAi.staffTable[entityIndex][9]] * 28) / (GameData.upgradeTable[UnitAi.staffTable[entityIndex][9]][0] * 100)));
                            blinkIndex = 0;
                        }

                    }

                }

            }

            if ((unitIndex == 0) && (GameScreen.pressCount == 11)) {
                if ((GameScreen.lastTarget == 3)) {
                    blinkValue = (28 - ((GameState.trackPos[GameScreen.hitTarget] * 28) / (GameData.altInfo[GameScreen.hitTarget][0] * 100)));
                    blinkIndex = 0;
                }

                if ((GameScreen.lastTarget == 4)) {
                    blinkValue = (28 - ((GameState.trackLen[GameScreen.hitTarget] * 28) / (GameData.upgradeTable[GameScreen.hitTarget][0] * 100)));
                    blinkIndex = 0;
                }

            }

            if ((blinkIndex >= 0)) {
                int animateTimer = 10;
                int pulseFrame = 6 - (GameScreen.actionTimer % 14) / 2;
                if (drawBodyFlip != 0) {
                    animateTimer = -10;
                }

                if ((blinkValue > 28)) {
                    blinkValue = 28;
                }

                GraphicsTable.drawSprite(graphics, x - (GraphicsTable.getFrameWidth(accentFrameState, 0) / 2) + accentOffsetMidX + animateTimer, ((yDraw + animRowIndex) + accentOffsetMidY - -8), 74, pulseFrame);
                GraphicsTable.drawSprite(graphics, x - (GraphicsTable.getFrameWidth(accentFrameState, 0) / 2) + accentOffsetMidX, ((yDraw + animRowIndex) + accentOffsetMidY - (pulseFrame - 4 << 2) / 2), 74, ((pulseFrame + 3) % 7));
                graphics.setColor(0, 0, 0);
                graphics.drawRect(x - 14 - 2, yDraw - 20 - 1, (28 - (-3)), ((8 - (-1))));
                graphics.setColor(127, 127, 127);
                graphics.fillRect(x - 14 - 1, (yDraw - 20), (28 - (-2)), 8);
                graphics.setColor(255, 255, 255);
                graphics.fillRect(x - 14, ((yDraw - 20) + 1), blinkValue, 6);
            }

            if ((GameScreen.highlight) && GameScreen.selectedUnit == unitIndex) {
                GraphicsTable.drawSpriteFrame(graphics, (x), (yDraw - 50 + (GameScreen.frameCounter % 10 << 2) / 2), 259, 0, 17);
            }

        }

    }

    private static void drawLevelBadge(Graphics graphics, int x, int y, int v) {
        if (v < 1000) {
            GraphicsTable.drawSpriteFrame(graphics, x, y - GraphicsTable.getFrameHeight(25, 0) / 2, 25, v % 1000 / 100, 3);
            GraphicsTable.drawSpriteFrame(graphics, x, y - GraphicsTable.getFrameHeight(25, 0) / 2 - 4, 26, v % 1000 % 100, 3);
            return;
        }
        if ((v > 1500)) {
            GraphicsTable.drawSpriteFrame(graphics, x - digitCount(v - 1500) * GraphicsTable.getSpriteWidth(360), y - GraphicsTable.getFrameHeight(25, 0) / 3, 360, ((0)), 3);
            GraphicsTable.drawNumber(graphics, x, y - GraphicsTable.getFrameHeight(25, 0) / 3, (v - 1500), 3, 359);
        }
        if ((v < 1500)) {
            GraphicsTable.drawSpriteFrame(graphics, x - digitCount(1500 - v) * GraphicsTable.getSpriteWidth(360), y - GraphicsTable.getFrameHeight(25, 0) / 3, 360, ((1)), 3);
            GraphicsTable.drawNumber(graphics, x, y - GraphicsTable.getFrameHeight(25, 0) / 3, (1500 - v), 3, 359);
        }

    }

    private static int drawUnitSprite(Graphics graphics, int sx, int sy, int spriteFrameIndex, int unitTypeIndex, int imageIndex, int paletteIndex) {
        int shiftYAmount = 0;
        switch (paletteIndex) {
            case 0: {
                if (((GameData.objects[unitTypeIndex][0] == 2) && (GameData.objects[unitTypeIndex][1] == 3))) {
                    if (spriteFrameIndex == PlaylistState.firstTileId[unitTypeIndex] + 4) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(imageIndex) + (tileHeight << 1) + tileHeight / 2)), imageIndex, 0);
                    } if (spriteFrameIndex == PlaylistState.firstTileId[unitTypeIndex] + 5) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(imageIndex) + tileHeight + tileHeight / 2)), imageIndex, 1);
                    } if (spriteFrameIndex == PlaylistState.firstTileId[unitTypeIndex] + 3) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(imageIndex) + tileHeight + tileHeight / 2)), imageIndex, 2);
                    } if ((spriteFrameIndex == PlaylistState.firstTileId[unitTypeIndex] + 1)) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(imageIndex) + tileHeight + tileHeight / 2)), imageIndex, 3);
                        GraphicsTable.drawSprite(graphics, sx + GraphicsTable.getFrameWidth(imageIndex, 0), ((sy - GraphicsTable.getSpriteHeight(imageIndex) + tileHeight)), imageIndex, 4);
                    }

                    shiftYAmount = 50;
                }

                if (((GameData.objects[unitTypeIndex][0] == 1) && (GameData.objects[unitTypeIndex][1] == 3))) {
                    if (spriteFrameIndex == PlaylistState.firstTileId[unitTypeIndex]) {
                        GraphicsTable.drawSprite(graphics, sx + GraphicsTable.getFrameWidth(imageIndex, 1), ((sy - GraphicsTable.getSpriteHeight(imageIndex) + tileHeight)), imageIndex, 3);
                    } if (spriteFrameIndex == PlaylistState.firstTileId[unitTypeIndex] + 1) {
                        GraphicsTable.drawSprite(graphics, sx + GraphicsTable.getFrameWidth(imageIndex, 1), ((sy - GraphicsTable.getSpriteHeight(imageIndex) + tileHeight)), imageIndex, 2);
                    } if (spriteFrameIndex == PlaylistState.firstTileId[unitTypeIndex] + 2) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(imageIndex) + tileHeight + tileHeight / 2)), imageIndex, 0);
                        GraphicsTable.drawSprite(graphics, sx + GraphicsTable.getFrameWidth(imageIndex, 0), ((sy - GraphicsTable.getSpriteHeight(imageIndex) + tileHeight)), imageIndex, 1);
                    }

                    shiftYAmount = 50;
                }

                if (((GameData.objects[unitTypeIndex][0] == 2) && (GameData.objects[unitTypeIndex][1] == 2))) {
                    if (spriteFrameIndex == PlaylistState.firstTileId[unitTypeIndex] + 2) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(imageIndex) + tileHeight + tileHeight / 2)), imageIndex, 0);
                    } if (spriteFrameIndex == PlaylistState.firstTileId[unitTypeIndex] + 3) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(imageIndex) + tileHeight)), imageIndex, 1);
                    } if ((spriteFrameIndex == PlaylistState.firstTileId[unitTypeIndex] + 1)) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(imageIndex) + tileHeight + tileHeight / 2)), imageIndex, 2);
                        GraphicsTable.drawSprite(graphics, sx + GraphicsTable.getFrameWidth(imageIndex, 0), ((sy - GraphicsTable.getSpriteHeight(imageIndex) + tileHeight + tileHeight / 2)), imageIndex, 3);
                    }

                    shiftYAmount = 50;
                }

                if (((GameData.objects[unitTypeIndex][0] == 1) && (GameData.objects[unitTypeIndex][1] == 2))) {
                    if (spriteFrameIndex == PlaylistState.firstTileId[unitTypeIndex]) {
                        GraphicsTable.drawSprite(graphics, sx + GraphicsTable.getFrameWidth(imageIndex, 1), ((sy - GraphicsTable.getSpriteHeight(imageIndex) + tileHeight + tileHeight / 2)), imageIndex, 2);
                    } if ((spriteFrameIndex == PlaylistState.firstTileId[unitTypeIndex] + 1)) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(imageIndex) + tileHeight)), imageIndex, 0);
                        GraphicsTable.drawSprite(graphics, sx + GraphicsTable.getFrameWidth(imageIndex, 0), ((sy - GraphicsTable.getSpriteHeight(imageIndex) + tileHeight)), imageIndex, 1);
                    }

                    shiftYAmount = 50;
                }

                if (((GameData.objects[unitTypeIndex][0] == 1) && (GameData.objects[unitTypeIndex][1] == 1))) {
                    if (spriteFrameIndex == PlaylistState.firstTileId[unitTypeIndex]) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(imageIndex) + tileHeight)), imageIndex, 0);
                    }

                    shiftYAmount = 50;
                }
            }
            break;

            case 1: {
                if (((GameData.objects[unitTypeIndex][0] == 2) && (GameData.objects[unitTypeIndex][1] == 3))) {
                    if (spriteFrameIndex == PlaylistState.firstTileId[unitTypeIndex] + 3) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(imageIndex) + tileHeight)), imageIndex, 516);
                    } if (spriteFrameIndex == PlaylistState.firstTileId[unitTypeIndex] + 4) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(imageIndex) + tileHeight)), imageIndex, 515);
                    } if (spriteFrameIndex == PlaylistState.firstTileId[unitTypeIndex] + 5) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(imageIndex) + tileHeight)), imageIndex, 514);
                    } if ((spriteFrameIndex == PlaylistState.firstTileId[unitTypeIndex] + 2)) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(imageIndex) + (tileHeight << 1))), imageIndex, 513);
                        GraphicsTable.drawSprite(graphics, sx + GraphicsTable.getFrameWidth(imageIndex, 0), ((sy - GraphicsTable.getSpriteHeight(imageIndex) + (tileHeight << 1) + tileHeight / 2)), imageIndex, 512);
                    }

                    shiftYAmount = 50;
                }

                if (((GameData.objects[unitTypeIndex][0] == 1) && (GameData.objects[unitTypeIndex][1] == 3))) {
                    if (spriteFrameIndex == PlaylistState.firstTileId[unitTypeIndex]) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(imageIndex) + tileHeight)), imageIndex, 515);
                    } if (spriteFrameIndex == PlaylistState.firstTileId[unitTypeIndex] + 1) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(imageIndex) + tileHeight)), imageIndex, 514);
                    } if ((spriteFrameIndex == PlaylistState.firstTileId[unitTypeIndex] + 2)) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(imageIndex) + tileHeight)), imageIndex, 513);
                        GraphicsTable.drawSprite(graphics, sx + GraphicsTable.getFrameWidth(imageIndex, 0), ((sy - GraphicsTable.getSpriteHeight(imageIndex) + tileHeight + tileHeight / 2)), imageIndex, 512);
                    }

                    shiftYAmount = 50;
                }

                if (((GameData.objects[unitTypeIndex][0] == 2) && (GameData.objects[unitTypeIndex][1] == 2))) {
                    if (spriteFrameIndex == PlaylistState.firstTileId[unitTypeIndex] + 2) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(imageIndex) + tileHeight + tileHeight / 2)), imageIndex, 515);
                    } if (spriteFrameIndex == PlaylistState.firstTileId[unitTypeIndex] + 3) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(imageIndex) + tileHeight)), imageIndex, 514);
                    } if ((spriteFrameIndex == PlaylistState.firstTileId[unitTypeIndex] + 1)) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(imageIndex) + tileHeight + tileHeight / 2)), imageIndex, 513);
                        GraphicsTable.drawSprite(graphics, sx + GraphicsTable.getFrameWidth(imageIndex, 0), ((sy - GraphicsTable.getSpriteHeight(imageIndex) + tileHeight + tileHeight / 2)), imageIndex, 512);
                    }

                    shiftYAmount = 50;
                }

                if (((GameData.objects[unitTypeIndex][0] == 1) && (GameData.objects[unitTypeIndex][1] == 2))) {
                    if (spriteFrameIndex == PlaylistState.firstTileId[unitTypeIndex]) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(imageIndex) + tileHeight + tileHeight / 2)), imageIndex, 514);
                    } if ((spriteFrameIndex == PlaylistState.firstTileId[unitTypeIndex] + 1)) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(imageIndex) + tileHeight)), imageIndex, 513);
                        GraphicsTable.drawSprite(graphics, sx + GraphicsTable.getFrameWidth(imageIndex, 0), ((sy - GraphicsTable.getSpriteHeight(imageIndex) + tileHeight)), imageIndex, 512);
                    }

                    shiftYAmount = 50;
                }

                if (((GameData.objects[unitTypeIndex][0] == 1) && (GameData.objects[unitTypeIndex][1] == 1))) {
                    if (spriteFrameIndex == PlaylistState.firstTileId[unitTypeIndex]) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(imageIndex) + tileHeight)), imageIndex, 512);
                    }

                    shiftYAmount = 50;
                }
            }
            break;
        }

        return shiftYAmount;
    }

    public static void drawMapTiles(Graphics graphics, int mapOriginX, int mapOriginY) {
        int baseX = GameScreen.viewOffsetX;
        int baseY = GameScreen.viewOffsetY;
        int bushSprite = 0;
        int showMovingUnits = 0;
        int targetTickOne = findNextTarget(0);
        pendingCount = 0;
        for (int region = 0; region < GameBoard.roomCount; region++) {
            byte regionLeft = GameBoard.rooms[region][1];
            byte regionTop = GameBoard.rooms[region][2];
            byte regionRight = GameBoard.rooms[region][3];
            byte regionBottom = GameBoard.rooms[region][4];
            for (int row = 0; row < regionBottom - regionTop; row++) {
                for (int col = 0; col < regionRight - regionLeft; col++) {
                    int tileX = regionLeft + col;
                    int tileY = regionTop + row;
                    boolean closedTile = false;
                    int tileSpriteId;
                    int tileFrameIndex;
                    int tileScale = 1;
                    byte logicalTileId = GameBoard.getFloor(tileX, tileY);
                    if (logicalTileId < 100) {
                        tileSpriteId = 240 + (logicalTileId / 10 - 1) * 3 + logicalTileId % 10;
                        tileFrameIndex = 0;
                        tileScale = 2;
                        // large tiles are drawn only from their first cell
                        if (col % 2 == 1 || row % 2 == 1) {
                            closedTile = true;
                        }
                    } else {
                        tileSpriteId = 253;
                        tileFrameIndex = (logicalTileId - 100) % 5 + ((logicalTileId - 100) / 5 << 4);
                    }
                    int dx = baseX - mapOriginX + (tileX * (tileWidth / 2)) - (tileY * (tileWidth / 2));
                    int dy = baseY - mapOriginY + (tileY * (tileHeight / 2)) + (tileX * (tileHeight / 2));
                    if (logicalTileId <= 0 || dx < -tileWidth * tileScale || dy < -tileHeight * tileScale || dx >= GraphicsTable.screenWidth + tileWidth / 2 || dy >= GraphicsTable.screenHeight) {
                        continue;
                    }
                    if (GameBoard.isUnlocked(tileX, tileY)) {
                        if (!GameScreen.buildMode && !GameScreen.moveMode && tileX >= GameBoard.selectStartX && tileY >= GameBoard.selectStartY && tileX <= GameBoard.selectEndX && tileY <= GameBoard.selectEndY) {
                            if (!closedTile) {
                                GraphicsTable.drawSprite(graphics, dx - (tileScale - 1) * (tileWidth / 2), dy, tileSpriteId, tileFrameIndex);
                            }
                            GraphicsTable.drawSprite(graphics, dx, dy, 255, 0);
                        } else if (tileX == GameScreen.cursorTileX && tileY == GameScreen.cursorTileY) {
                            if (!closedTile) {
                                GraphicsTable.drawSprite(graphics, dx - (tileScale - 1) * (tileWidth / 2), dy, tileSpriteId, tileFrameIndex);
                            }
                            if (GameBoard.hasRoomFlag(GameScreen.cursorRoom, 1) && !GameScreen.staffListOpen && !GameScreen.avatarEditorOpen && !GameScreen.treatmentActive && !GameScreen.checkInActive && !GameScreen.choiceOpen) {
                                if (((GameScreen.buildMode || GameScreen.moveMode) && !GameBoard.isCandidate(tileX, tileY))) {
                                    GraphicsTable.drawSprite(graphics, dx, dy, 256, 0);
                                } else {
                                    GraphicsTable.drawSprite(graphics, dx, dy, 255, 0);
                                }
                            }
                        } else if (GameBoard.isCandidate(tileX, tileY)) {
                            if (!closedTile) {
                                GraphicsTable.drawSprite(graphics, dx - (tileScale - 1) * (tileWidth / 2), dy, tileSpriteId, tileFrameIndex);
                            }
                            GraphicsTable.drawSprite(graphics, dx, dy, 254, 0);
                        } else if (!closedTile) {
                            GraphicsTable.drawSprite(graphics, dx - (tileScale - 1) * (tileWidth / 2), dy, tileSpriteId, tileFrameIndex);
                        }
                    } else if (!closedTile) {
                        GraphicsTable.drawSprite(graphics, dx - (tileScale - 1) * (tileWidth / 2), dy, 252, 0);
                    }
                }
            }
        }
        for (int tileY = 0; tileY < GameBoard.height; tileY++) {
            for (int tileX = 0; tileX < GameBoard.width; tileX++) {
                byte tileHeightLayer = GameBoard.getObjectAt(tileX, tileY, false);
                if (tileHeightLayer <= 0 || !GameBoard.isWalkBlocked(tileX, tileY)) {
                    continue;
                }
                int dx = baseX - mapOriginX + (tileX * (tileWidth / 2)) - (tileY * (tileWidth / 2));
                int dy = baseY - mapOriginY + (tileY * (tileHeight / 2)) + (tileX * (tileHeight / 2));
                if (dx < -tileWidth || dy < -tileHeight || dx >= GraphicsTable.screenWidth || dy >= GraphicsTable.screenHeight + 40) {
                    continue;
                }
                byte unitTypeId = GameBoard.objectTypes[tileHeightLayer];
                drawUnitSprite(graphics, dx, dy, tileHeightLayer, unitTypeId, GameData.objects[unitTypeId][4], GameBoard.getRotation(tileX, tileY));
            }
        }
        for (int tileY = 0; tileY < GameBoard.height; tileY++) {
            for (int tileX = 0; tileX < GameBoard.width; tileX++) {
                int tileTopSprite = 50;
                int adjustedRaise = 0;
                int dx = baseX - mapOriginX + (tileX * (tileWidth / 2)) - (tileY * (tileWidth / 2));
                int dy = baseY - mapOriginY + (tileY * (tileHeight / 2)) + (tileX * (tileHeight / 2));
                if (dx >= -tileWidth << 1 && dy >= -tileHeight && dx < GraphicsTable.screenWidth && dy < GraphicsTable.screenHeight + 108) {
                    byte overlayTileId = GameBoard.getRowWall(tileX, tileY);
                    if (overlayTileId > 0) {
                        int bushBottomLayer = 87 + (overlayTileId / 10 - 1);
                        byte extraOffsetFrame;
                        if (GameBoard.isUnlocked(tileX, tileY)) {
                            if (overlayTileId < 100) {
                                bushSprite = 76 + (overlayTileId / 10 - 1);
                                extraOffsetFrame = (byte) (overlayTileId % 10);
                            } else {
                                bushSprite = 85;
                                bushBottomLayer = 97;
                                extraOffsetFrame = (byte) ((overlayTileId - 100) % 10);
                                if (GameBoard.counter > 0 && (extraOffsetFrame - 6 == 1 || extraOffsetFrame - 6 == 2)) {
                                    bushBottomLayer += GameBoard.counter;
                                    extraOffsetFrame--;
                                }
                            }
                        } else {
                            bushSprite = 86;
                            extraOffsetFrame = (byte) (overlayTileId % 10);
                            if (extraOffsetFrame > 0 && extraOffsetFrame < 5) {
                                extraOffsetFrame = 1;
                            }
                            if (extraOffsetFrame == 5) {
                                extraOffsetFrame = 2;
                            }
                        }
                        if (extraOffsetFrame < 6) {
                            short colorShape = GraphicsTable.encodeImageRef(extraOffsetFrame, 0, 2);
                            if (tileX < GameScreen.drawMinX - 1 || tileX > GameScreen.drawMaxX || tileY < GameScreen.drawMinY || tileY > GameScreen.drawMaxY) {
                                GraphicsTable.drawSprite(graphics, dx + (tileWidth / 2), dy + tileHeight / 2 - GraphicsTable.getSpriteHeight(bushSprite), bushSprite, colorShape);
                            } else {
                                graphics.setColor(255, 255, 255);
                                graphics.drawLine(dx + tileWidth / 2, (dy + tileHeight / 2 - GraphicsTable.getSpriteHeight(bushSprite)) + 1, dx + tileWidth / 2 + tileWidth / 2, dy + tileHeight / 2 - GraphicsTable.getSpriteHeight(bushSprite) + tileHeight / 2 + 1);
                                graphics.drawLine(dx + (tileWidth / 2), (dy - 1), dx + (tileWidth / 2) + (tileWidth / 2), ((dy + tileHeight / 2 - 1)));
                            }
                        } else {
                            if (!(GameBoard.isUnlocked(tileX, tileY) && GameBoard.isUnlocked(tileX, tileY - 1))) {
                                bushBottomLayer = 96;
                            }
                            short colorShape = GraphicsTable.encodeImageRef((extraOffsetFrame % 10) - 6, 0, 2);
                            if (tileX < GameScreen.drawMinX - 1 || tileX > GameScreen.drawMaxX || tileY < GameScreen.drawMinY || tileY > GameScreen.drawMaxY) {
                                GraphicsTable.drawSprite(graphics, dx + (tileWidth / 2), dy + tileHeight / 2 - GraphicsTable.getSpriteHeight(bushBottomLayer), bushBottomLayer, colorShape);
                            } else {
                                graphics.setColor(127, 127, 127);
                                graphics.drawLine(dx + (tileWidth / 2), (dy + tileHeight / 2 - GraphicsTable.getSpriteHeight(bushSprite)) + 1, dx + (tileWidth / 2) + (tileWidth / 2), ((dy + tileHeight / 2 - GraphicsTable.getSpriteHeight(bushSprite)) + tileHeight / 2 + 1));
                            }
                        }
                    }
                    byte sealTileId = GameBoard.getColumnWall(tileX, tileY);
                    if (sealTileId > 0) {
                        int gemBottomLayer = 87 + (sealTileId / 10 - 1);
                        byte extraOffsetFrame;
                        if (GameBoard.isUnlocked(tileX, tileY)) {
                            if (sealTileId < 100) {
                                bushSprite = 76 + (sealTileId / 10 - 1);
                                extraOffsetFrame = (byte) (sealTileId % 10);
                            } else {
                                bushSprite = 85;
                                gemBottomLayer = 97;
                                extraOffsetFrame = (byte) ((sealTileId - 100) % 10);
                                if (GameBoard.counter > 0 && (extraOffsetFrame - 6 == 1 || extraOffsetFrame - 6 == 2)) {
                                    gemBottomLayer += GameBoard.counter;
                                    extraOffsetFrame--;
                                }
                            }
                        } else {
                            bushSprite = 86;
                            extraOffsetFrame = (byte) (sealTileId % 10);
                            if (extraOffsetFrame > 0 && extraOffsetFrame < 5) {
                                extraOffsetFrame = 1;
                            }
                            if (extraOffsetFrame == 5) {
                                extraOffsetFrame = 2;
                            }
                        }
                        if (extraOffsetFrame < 6) {
                            if (tileX < GameScreen.drawMinX || tileX > GameScreen.drawMaxX || tileY < GameScreen.drawMinY - 1 || tileY > GameScreen.drawMaxY) {
                                GraphicsTable.drawSprite(graphics, dx, dy + tileHeight / 2 - GraphicsTable.getSpriteHeight(bushSprite), bushSprite, extraOffsetFrame);
                            } else {
                                graphics.setColor(255, 255, 255);
                                graphics.drawLine((dx - 1 + (tileWidth / 2)), (dy + tileHeight / 2 - GraphicsTable.getSpriteHeight(bushSprite)) + 1, dx, ((dy + tileHeight / 2 - GraphicsTable.getSpriteHeight(bushSprite)) + tileHeight / 2 + 1));
                                graphics.drawLine((dx - 1 + (tileWidth / 2)), (dy - 1), dx - 1, ((dy + tileHeight / 2 - 1)));
                            }
                        } else {
                            if (!(GameBoard.isUnlocked(tileX, tileY) && GameBoard.isUnlocked(tileX - 1, tileY))) {
                                gemBottomLayer = 96;
                            }
                            if (tileX < GameScreen.drawMinX || tileX > GameScreen.drawMaxX || tileY < GameScreen.drawMinY - 1 || tileY > GameScreen.drawMaxY) {
                                GraphicsTable.drawSprite(graphics, dx, dy + tileHeight / 2 - GraphicsTable.getSpriteHeight(gemBottomLayer), gemBottomLayer, extraOffsetFrame - 6);
                            } else {
                                graphics.setColor(127, 127, 127);
                                graphics.drawLine((dx - 1 + (tileWidth / 2)), (dy + tileHeight / 2 - GraphicsTable.getSpriteHeight(bushSprite)) + 1, dx, ((dy + tileHeight / 2 - GraphicsTable.getSpriteHeight(bushSprite)) + tileHeight / 2 + 1));
                            }
                        }
                    }
                    byte tileLayerAtCell = GameBoard.getObjectAt(tileX, tileY, false);
                    byte tileAroundCell = GameBoard.getUpgrade(tileX, tileY);
                    if (tileLayerAtCell > 0) {
                        byte tileKind = GameBoard.objectTypes[tileLayerAtCell];
                        int spriteResId = GameData.objects[tileKind][4];
                        byte specialMarker = GameBoard.getRotation(tileX, tileY);
                        if (GameData.objects[tileKind][24] != -9999) {
                            int farBaseX = ((GameData.objects[tileKind][24] << 2) / 4);
                            int farBaseY = ((GameData.objects[tileKind][25] << 2) / 4);
                            spriteOffsetX = farBaseX;
                            spriteOffsetY = farBaseY;
                            spriteLayer = -1;
                        } else {
                            spriteOffsetX = 0;
                            spriteOffsetY = 0;
                            spriteResId = ((spriteResId + tileAroundCell));
                            tileAroundCell = 0;
                        }
                        if (!GameBoard.isWalkBlocked(tileX, tileY)) {
                            if ((GameData.objects[tileKind][17] == 16) || (GameData.objects[tileKind][17] == 19)) {
                                int topHeight = GraphicsTable.getSpriteHeight(bushSprite);
                                int unitBaseHeight = GraphicsTable.getSpriteHeight(spriteResId);
                                int unitFrameHeight = GraphicsTable.getSpriteField(spriteResId, 2);
                                adjustedRaise = ((topHeight - ((unitBaseHeight - ((unitFrameHeight - 2)) * (tileHeight / 2)))));
                                adjustedRaise -= (4);
                            }
                            tileTopSprite = ((drawUnitSprite(graphics, dx, (dy - adjustedRaise), tileLayerAtCell, tileKind, spriteResId, specialMarker) << 2) / 4);
                            if ((tileAroundCell > 0)) {
                                spriteLayer = spriteResId + tileAroundCell;
                                switch (specialMarker) {
                                    case 0: {
                                        GraphicsTable.drawSprite(graphics, dx + spriteOffsetX, (dy - GraphicsTable.getSpriteHeight(spriteResId) + tileHeight - adjustedRaise + spriteOffsetY), spriteLayer, 0);
                                    }
                                    break;

                                    case 1: {
                                        spriteOffsetX = ((GraphicsTable.getSpriteWidth(spriteResId) - GraphicsTable.getSpriteWidth(spriteLayer) - ((GameData.objects[tileKind][24] << 2) / 4)));
                                        GraphicsTable.drawSprite(graphics, dx + spriteOffsetX, (dy - GraphicsTable.getSpriteHeight(spriteResId) + tileHeight - adjustedRaise + spriteOffsetY), spriteLayer, 512);
                                    }
                                    break;
                                }
                            }
                        }
                        if (GameBoard.selectEndX == tileX && GameBoard.selectEndY == tileY && !GameScreen.buildMode && !GameScreen.moveMode && !GameScreen.staffListOpen) {
                            showMovingUnits = 1;
                        }
                    }
                    if (pendingCount > 0) {
                        for (int i = 0; i < pendingUnit.length; i += 1) {
                            if ((pendingUnit[i] > 0) && pendingTileX[i] == tileX && pendingTileY[i] == tileY) {
                                drawUnit(graphics, pendingUnit[i], pendingSide[i], pendingSlot[i], true);
                                pendingUnit[i] = 0;
                                pendingCount -= 1;
                            }
                        }
                    }
                }
                while (tileX == targetX && tileY == targetY && targetKind != -1) {
                    short unitIndex = 0;
                    if (targetKind == 1) {
                        unitIndex = 0;
                    }
                    if ((targetKind >= 100) && (targetKind < 200)) {
                        unitIndex = UnitAi.guestTable[targetKind - 100][0];
                    }
                    if ((targetKind >= 200)) {
                        unitIndex = UnitAi.staffTable[targetKind - 200][0];
                    }
                    int targetDx = ((targetOffsetX * (tileWidth / 2) / tileWidth - targetOffsetY * (tileWidth / 2) / tileWidth));
                    int targetDy = ((targetOffsetY * (tileHeight / 2) / tileWidth + targetOffsetX * (tileHeight / 2) / tileWidth));
                    drawUnit(graphics, unitIndex, dx + (tileWidth / 2) + targetDx, dy + targetDy + tileHeight, false);
                    targetTickOne = findNextTarget(targetTickOne + 1);
                    if (showMovingUnits != 0) {
                        tileTopSprite += (20);
                    }
                }
                if (showMovingUnits == 0) {
                    continue;
                }
                int indicatorBaseX = baseX - mapOriginX + ((tileX * 2 - (GameBoard.selectEndX - GameBoard.selectStartX)) * (tileWidth / 4)) - ((tileY * 2 - (GameBoard.selectEndY - GameBoard.selectStartY)) * (tileWidth / 4));
                int indicatorBaseY = baseY - mapOriginY + ((tileY * 2 - (GameBoard.selectEndY - GameBoard.selectStartY)) * (tileHeight / 4)) + ((tileX * 2 - (GameBoard.selectEndX - GameBoard.selectStartX)) * (tileHeight / 4));
                int indicatorX = indicatorBaseX - GraphicsTable.getFrameWidth(259, 0) / 2;
                int indicatorY = indicatorBaseY - tileTopSprite + ((GameScreen.frameCounter % 10 << 2) / 2);
                GraphicsTable.drawSprite(graphics, indicatorX + (tileWidth / 2), indicatorY, 259, 0);
                showMovingUnits = 0;
            }
        }
        if (!GameScreen.staffListOpen && !GameScreen.avatarEditorOpen && !GameScreen.treatmentActive && !GameScreen.checkInActive && !GameScreen.choiceOpen) {
            int cursorSpriteId = 257;
            if ((GameScreen.buildMode || GameScreen.moveMode) && !GameScreen.placementValid) {
                cursorSpriteId = 258;
            }
            GraphicsTable.drawSpriteFrame(graphics, GameScreen.cursorX, GameScreen.cursorY, cursorSpriteId, 0, 3);
        }
        if (pendingCount > 0) {
            for (int i = 0; i < pendingUnit.length; i += 1) {
                pendingUnit[i] = 0;
            }
            pendingCount = 0;
        }
    }

    public static void drawTopHud(Graphics graphics) {
        int centerHudX = (GraphicsTable.screenWidth - GraphicsTable.getSpriteWidth(354)) / 2;
        GraphicsTable.drawSpriteFrame(graphics, centerHudX, 0, 354, 0, 20);
        for (int hudPass = centerHudX - GraphicsTable.getSpriteWidth(355); hudPass > -GraphicsTable.getSpriteWidth(355); hudPass -= GraphicsTable.getSpriteWidth(355)) {
            GraphicsTable.drawSpriteFrame(graphics, hudPass, 0, 355, 0, 20);
        }
        for (int hudPass = centerHudX + GraphicsTable.getSpriteWidth(354); hudPass < GraphicsTable.screenWidth; hudPass += GraphicsTable.getSpriteWidth(355)) {
            GraphicsTable.drawSpriteFrame(graphics, hudPass, 0, 355, 0, 20);
        }
        if (GameScreen.money > 99999) {
            GameScreen.money = 99999;
        }
        if (GameScreen.money >= 0) {
            GraphicsTable.drawNumber(graphics, centerHudX + 44, 7, GameScreen.money, 17, 359);
        } else {
            GraphicsTable.drawSpriteFrame(graphics, centerHudX + 44 + GraphicsTable.getSpriteWidth(360) / 2 - digitCount(GameScreen.money) * GraphicsTable.getSpriteWidth(359) / 2, 7, 360, 1, 24);
            GraphicsTable.drawNumber(graphics, centerHudX + 44 + GraphicsTable.getSpriteWidth(360) / 2, 7, -GameScreen.money, 17, 359);
        }
        if (GameScreen.healthTimer > 0) {
            GraphicsTable.drawSpriteFrame(graphics, GameScreen.healthTimer, 24, 357, 0, 24);
        }
        if (GameScreen.pendingMoney > 0) {
            GraphicsTable.drawNumber(graphics, GameScreen.healthTimer - (11 + GraphicsTable.getSpriteWidth(360)), 32, GameScreen.pendingMoney, 17, 359);
            GraphicsTable.drawSpriteFrame(graphics, GameScreen.healthTimer - (11 + GraphicsTable.getSpriteWidth(360)) - digitCount(GameScreen.pendingMoney) * GraphicsTable.getSpriteWidth(359) / 2, 32, 360, 0, 24);
        }
        if (GameScreen.pendingMoney < 0) {
            GraphicsTable.drawNumber(graphics, GameScreen.healthTimer - (11 + GraphicsTable.getSpriteWidth(360)), 32, -GameScreen.pendingMoney, 17, 359);
            GraphicsTable.drawSpriteFrame(graphics, GameScreen.healthTimer - (11 + GraphicsTable.getSpriteWidth(360)) - digitCount(GameScreen.pendingMoney) * GraphicsTable.getSpriteWidth(359) / 2, 32, 360, 1, 24);
        }
        if (GameScreen.totalRating >= 0) {
            GraphicsTable.drawNumber(graphics, centerHudX + 172, 7, GameScreen.totalRating, 17, 359);
        }
        if (GameScreen.energy > 0) {
            GraphicsTable.drawSpriteFrame(graphics, GraphicsTable.screenWidth - GameScreen.energy, 24, 358, 0, 20);
        }
        if (GameScreen.ratings[3] > 0) {
            GraphicsTable.drawNumber(graphics, GraphicsTable.screenWidth - GameScreen.energy + 23, 32, GameScreen.ratings[3], 17, 359);
        }
        graphics.clipRect(0, GraphicsTable.getSpriteHeight(356) - (GraphicsTable.getSpriteHeight(356) * GameScreen.turnTimer / GameScreen.timeLimit) + 10, GraphicsTable.screenWidth, GraphicsTable.getSpriteHeight(356));
        GraphicsTable.drawImage(graphics, centerHudX + 94, 10, 356);
        GraphicsTable.resetClip(graphics);
        GraphicsTable.drawNumber(graphics, centerHudX + 108, 14, GameScreen.score, 17, 361);
    }

    public static void drawPartyIcons(Graphics graphics) {
        int iconY = (GraphicsTable.screenHeight - 8 - GraphicsTable.getSpriteHeight(2) - 32);
        int iconX = GraphicsTable.screenWidth / 2;
        int portraitSprite = 0;
        int portraitFrame = 0;
        for (int slot = 0; slot < 5; slot += 1) {
            if (GameScreen.menuSizes[slot] > 1) {
                iconX = iconX + (-17);
            }
        }
        for (int slot = 0; slot < 5; slot += 1) {
            if (GameScreen.menuSizes[slot] > 1) {
                if (GameScreen.menuIndexCur == slot) {
                    GraphicsTable.drawImage(graphics, iconX, iconY, 344);
                    GraphicsTable.drawSpriteFrame(graphics, iconX + 16, iconY - 4, 2, 5, 33);
                    GraphicsTable.drawSpriteFrame(graphics, iconX + 16, iconY + 4 + 32, 2, 6, 17);
                } else {
                    GraphicsTable.drawImage(graphics, iconX, iconY, 345);
                }
                int party = GameScreen.menuSelections[0];
                if (slot == 0) {
                    portraitSprite = 21;
                    portraitFrame = party;
                }
                if (slot > 0) {
                    if (party == 0) {
                        switch (slot) {
                            case 1: {
                                portraitSprite = 260;
                                portraitFrame = GameScreen.menuSelections[1] - 1;
                            }
                            break;

                            case 2: {
                                portraitSprite = 264;
                                portraitFrame = GameScreen.menuSelections[2];
                            }
                            break;

                            case 3: {
                                portraitSprite = 268 + GameScreen.menuSelections[3];
                                portraitFrame = 0;
                            }
                            break;

                            case 4: {
                                portraitSprite = 288 + GameScreen.menuSelections[4];
                                portraitFrame = 0;
                            }
                            break;
                        }
                    } else {
                        switch (slot) {
                            case 1: {
                                portraitSprite = 261;
                                portraitFrame = GameScreen.menuSelections[1] - 1;
                            }
                            break;

                            case 2: {
                                portraitSprite = 265;
                                portraitFrame = GameScreen.menuSelections[2];
                            }
                            break;

                            case 3: {
                                portraitSprite = 273 + GameScreen.menuSelections[3];
                                portraitFrame = 0;
                            }
                            break;

                            case 4: {
                                portraitSprite = 291 + GameScreen.menuSelections[4];
                                portraitFrame = 0;
                            }
                            break;
                        }
                    }
                }

                if (portraitFrame >= 0) {
                    GraphicsTable.drawSpriteFrame(graphics, iconX + 16, iconY + 16, portraitSprite, portraitFrame, 3);
                }
                iconX += 34;
            }
        }
    }

    public static void drawColumn(Graphics graphics, int x, int y, int fillAmount, int cap, boolean flipDirection) {
        int edgeWidth = GraphicsTable.getSpriteWidth(366) + GraphicsTable.getSpriteWidth(369);
        int innerWidth = GameScreen.sliderBaseX + 32 - edgeWidth;
        int partCount = 0;
        int rowY;
        if (!flipDirection) {
            rowY = GameScreen.sliderMax - y - cap - 8 + GameScreen.dialogLabel.height + cap + 20;
        } else {
            rowY = y + cap;
            innerWidth = GraphicsTable.screenWidth - (x << 1) + 32 - edgeWidth;
        }
        int midCount = innerWidth / GraphicsTable.getSpriteWidth(367);
        int remainder;
        if ((remainder = innerWidth - midCount * GraphicsTable.getSpriteWidth(367)) > GraphicsTable.getSpriteWidth(368)) {
            midCount++;
        } else if (remainder > 0) {
            partCount++;
        }
        int rowSprite = 362;
        int startX = (GraphicsTable.screenWidth - edgeWidth - midCount * GraphicsTable.getSpriteWidth(367) - partCount * GraphicsTable.getSpriteWidth(368)) / 2;
        while (rowY > fillAmount) {
            int rowX = startX;
            if (flipDirection && rowY <= fillAmount + 24) {
                rowSprite = 6;
            }
            GraphicsTable.drawSpriteFrame(graphics, rowX, rowY, rowSprite, 0, 36);
            int markerX = rowX + GraphicsTable.getSpriteWidth(rowSprite);
            for (int i = 0; i < midCount; i += 1) {
                GraphicsTable.drawSpriteFrame(graphics, markerX, rowY, rowSprite + 1, 0, 36);
                markerX += GraphicsTable.getSpriteWidth(rowSprite + 1);
            }
            for (int i = 0; i < partCount; i += 1) {
                GraphicsTable.drawSpriteFrame(graphics, markerX, rowY, rowSprite + 2, 0, 36);
                markerX += GraphicsTable.getSpriteWidth(rowSprite + 2);
            }
            GraphicsTable.drawSpriteFrame(graphics, markerX, rowY, rowSprite + 3, 0, 36);
            rowY -= GraphicsTable.getSpriteHeight(rowSprite);
            // rows after the first use the middle sprite set
            if (rowSprite == 362) {
                rowSprite = 366;
            }
        }

    }

    public static void drawSidePanel(Graphics graphics) {
        int panelX = GameScreen.sliderMin;
        int panelFillY = GameScreen.dialogTimer * GraphicsTable.screenHeight / 100;
        int panelTopY = GameScreen.sliderMax;
        int contentInset = 10;
        drawColumn(graphics, panelX, panelFillY, 0, panelTopY, false);
        int contentX = panelX + contentInset;
        if (GameScreen.dialogLabel != null) {
            GameScreen.dialogLabel.paint(graphics, contentX, GameScreen.sliderMax - panelFillY, 20);
        }
    }

    public static void drawLeftCursor(Graphics graphics, int frame) {
        if (frame >= 0) {
            GraphicsTable.drawSpriteFrame(graphics, 1, GraphicsTable.screenHeight - 1, 2, frame, 36);
        }
    }

    public static void drawRightCursor(Graphics graphics, int frame) {
        if (frame >= 0) {
            GraphicsTable.drawSpriteFrame(graphics, GraphicsTable.screenWidth - 1, GraphicsTable.screenHeight - 1, 2, frame, 40);
        }
    }

    public static int digitCount(int value) {
        int digits = 1;
        int current = Math.abs(value);
        while (current >= 10) {
            current /= 10;
            digits += 1;
        }
        return digits;
    }

    public static void drawBar(Graphics graphics, int x, int y, int width, int image, int transform, int frame) {
        int fillW = width;
        int tileW = GraphicsTable.getSpriteWidth(image);
        int maxX = x + fillW - tileW;
        int curX = x;
        graphics.setClip(x, y, fillW, GraphicsTable.getSpriteHeight(image));
        GraphicsTable.drawSprite(graphics, x, y, image, 0);
        while ((curX = curX + tileW) < maxX) {
            GraphicsTable.drawSprite(graphics, curX, y, image, 0);
        }
        GraphicsTable.drawSprite(graphics, curX, y, image, 0);
        GraphicsTable.resetClip(graphics);
    }

}
