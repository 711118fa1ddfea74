/*
 * Paints an isometric tile map and the people on it each frame. It also draws HUD strips, panels
 * and counters with GraphicsTable sprites. drawMapTiles runs three passes: floor cells per room,
 * then walk-blocking objects, then a y-then-x sweep that draws walls, other objects and every unit
 * standing on the current tile. Units come from SortedIdList through findNextTarget, whose static
 * target fields act as a cursor that the sweep must advance in step with its own tile order.
 * drawUnit can queue a seated unit in the pending arrays so the sweep redraws it at a later tile;
 * drawMapTiles empties that queue when it finishes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Keeps all drawing state in static fields, so each drawMapTiles call reads and rewrites values
 * left by the previous call.
 */
public final class MapRenderer {

    /**
     * Size of one tile diamond in pixels. Tile (x, y) projects to the screen offset ((x - y) *
     * tileWidth / 2, (x + y) * tileHeight / 2) from the view origin, so tile (3, 1) lands at (32,
     * 32). Changing either value moves every projection, culling bound, wall line and unit anchor
     * in this class.
     */
    public static int tileWidth = 32;
    /**
     * Half of this value, 8, is the per-step vertical shift of the projection and also the usual
     * extra nudge drawObjectSprite adds under a sprite.
     */
    public static int tileHeight = 16;
    /**
     * Cursor into SortedIdList, filled by findNextTarget. targetKind is the list id, or -1 when
     * none is left, and targetIndex is the UnitManager row. targetX and targetY give the unit's
     * tile, and targetOffsetX and targetOffsetY its offset within that tile. The overlay fields
     * hold the upgrade overlay offset and sprite for the object the sweep is drawing.
     */
    private static int targetX, targetY, targetOffsetX, targetKind, targetOffsetY,
            targetIndex, overlayOffsetX, overlayOffsetY, overlaySprite;
    /**
     * Number of live entries in the pending arrays. drawMapTiles resets it at the start of a frame
     * and lowers it as queued units are redrawn.
     */
    public static int pendingCount = 0;
    /**
     * Queue of units to redraw at a later tile, held as parallel arrays that share one index. An
     * entry is free when pendingUnit holds 0 or less. The arrays are sized outside this class, and
     * the free-entry search in drawUnit expects at least one free entry.
     */
    public static int[] pendingUnit;
    /**
     * Screen anchor the unit had when it was queued; the redraw reuses it unchanged.
     */
    public static int[] pendingX;
    public static int[] pendingY;
    /**
     * Tile at which the sweep in drawMapTiles redraws the queued unit: one cell past the unit
     * along its object's axis.
     */
    public static int[] pendingTileX;
    public static int[] pendingTileY;
    public static byte[] animTable = {
        1, 1, 1, 2, 3, 10, 21, 100, 16, 100, 13, 100
    };
    /**
     * Walk cycle indexed by walkStep (0 to 5). The result serves as both the body and the feet
     * frame, and frame 2 sets bobY so the head and top layer sit one pixel lower.
     */
    private static int[] walkFrames = {1, 0, 2, 3, 0, 4};

    /**
     * Advances the unit cursor. It scans SortedIdList from startIndex, skips ids of 0 or below and
     * stops at the first other id. Id 1 maps to unit row 0, ids 100 to 199 to guestTable[id -
     * 100][0], and ids of 200 and up to staffTable[id - 200][0]. For ids {0, 105, 201} and
     * startIndex 0 it resolves guest 5 and returns 1; the next call, with 2, resolves staff 1.
     * When nothing is found, targetKind stays -1 and startIndex is returned, which ends the unit
     * loop in drawMapTiles.
     */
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
            // Forces the loop to end after the first usable id; resultIndex keeps that position
            // for the next call.
            i = SortedIdList.count;
        }

        // The position fields are refreshed only when a unit row was resolved. Columns 1 and 2
        // hold the tile, and columns 3 and 4 the offset within it.
        if (targetIndex >= 0) {
            targetX = UnitManager.unitTable[targetIndex][1];
            targetY = UnitManager.unitTable[targetIndex][2];
            targetOffsetX = UnitManager.unitTable[targetIndex][3];
            targetOffsetY = UnitManager.unitTable[targetIndex][4];
        }
        return resultIndex;
    }

    /**
     * Draws one person as stacked feet, body, head and optional top sprites, with the feet centred
     * on (x, y). It then adds any markers, progress bar or selection arrow above the figure.
     * Standing guests using an object take a seated pose. When deferred is false, such a unit may
     * instead be queued in the pending arrays and drawn nothing now, so drawMapTiles can redraw it
     * later with deferred true. The call also stores the direction it derives in column 21 of the
     * unit row.
     */
    private static void drawUnit(Graphics graphics, int unitIndex, int x, int y, boolean deferred) {
        int facingFront = 1;
        int mirrored = 1;
        int usingObject = 0;
        int drawExclamation = 0;
        int direction = -1;
        int transform = 0;
        int bobY = 0;
        int feetShiftY = 0;
        int feetShiftX = 0;
        int bodyShiftX = 0;
        int bodyShiftY = 0;
        int headShiftX = 0;
        int headShiftY = 0;
        // Column 22 packs the appearance bits: bit 0 picks the figure, bits 1 to 4 the top style,
        // bits 5 to 6 the head style and bits 10 to 12 the feet style. For 1093 (1024 + 64 + 4 +
        // 1) that gives figure 1, topStyle 2, headStyle 2 and feetStyle 1.
        short look = UnitManager.unitTable[unitIndex][22];
        int figure = look & 1;
        int topStyle = (UnitManager.unitTable[unitIndex][22] & 30) / 2;
        int headStyle = (UnitManager.unitTable[unitIndex][22] & 96) / 32;
        // The body style comes from UnitManager.getFacing on the same packed value, not from a
        // mask here.
        int bodyStyle = UnitManager.getFacing(UnitManager.unitTable[unitIndex][22]);
        int feetStyle = (UnitManager.unitTable[unitIndex][22] & 7168) / 1024;
        // Column 16 counts down as the unit walks, so 10000 minus it, modulo 6, steps through
        // walkFrames. A value of 9998 gives step 2, body frame 2 and a one-pixel bob.
        int walkStep = (10000 - UnitManager.unitTable[unitIndex][16]) % 6;
        int bodyFrame;
        int feetFrame;

        // Columns 12 and 13 are the unit's movement on x and y. When both are zero the unit is
        // standing, which uses frame 0 unless it is seated.
        if ((UnitManager.unitTable[unitIndex][12] == 0) && (UnitManager.unitTable[unitIndex][13] == 0)) {
            bodyFrame = 0;
            feetFrame = 0;
            // Only rows of kind 100 to 199 (guestTable entries) in state 11 or 20 can take the
            // seated pose. Column 25 is their EntityTable slot.
            if (((UnitManager.unitTable[unitIndex][0] >= 100) && (UnitManager.unitTable[unitIndex][0] < 200)) && ((UnitManager.unitTable[unitIndex][14] == 11) || (UnitManager.unitTable[unitIndex][14] == 20))) {
                int slotIndex = UnitManager.unitTable[unitIndex][25];
                byte reward = EntityTable.slots[6][slotIndex];
                // The seated pose needs an object on the unit's own tile and a slot value of 1 or
                // 2 in row 6 of EntityTable.slots. It uses frame 5 for both body and feet.
                if ((GameBoard.getObjectAt(UnitManager.unitTable[unitIndex][1], UnitManager.unitTable[unitIndex][2], false) > 0) && ((reward == 1) || (reward == 2))) {
                    bodyFrame = 5;
                    feetFrame = 5;
                    usingObject = 1;
                    // Queueing and the marker choice happen only on the first call of a frame; the
                    // deferred redraw goes straight to drawing.
                    if (!deferred) {
                        // Value 1 normally delays drawing to a later tile, so the unit is painted
                        // after the object cells in front of it. Value 2 draws now.
                        if (reward == 1) {
                            // first free pending slot
                            int pendingIndex = 0;
                            // Unbounded scan for the first entry of 0 or below; it relies on a
                            // free entry existing.
                            while (pendingUnit[pendingIndex] > 0) {
                                pendingIndex++;
                            }
                            // Bit 0 of slot row 5 is the rotation, which swaps the object
                            // dimension that runs along x.
                            int rotation = EntityTable.slots[5][slotIndex] & 1;
                            int targetTileX = -1;
                            int targetTileY = -1;
                            // When the slot has a parent (row 7 of the slots, below 0 for none),
                            // the target is the far corner of the footprint: the parent's position
                            // plus this slot's object size minus 1. For a 2 by 3 object with its
                            // parent at (4, 5), that is (5, 7) unrotated and (6, 6) rotated.
                            byte parentSlot = EntityTable.slots[7][slotIndex];
                            if (parentSlot >= 0) {
                                byte parentX = EntityTable.slots[1][parentSlot];
                                byte parentY = EntityTable.slots[2][parentSlot];
                                if (rotation == 0) {
                                    targetTileX = (parentX + (GameData.objects[EntityTable.slots[0][slotIndex]][0] - 1));
                                    targetTileY = (parentY + (GameData.objects[EntityTable.slots[0][slotIndex]][1] - 1));
                                } else {
                                    targetTileX = (parentX + (GameData.objects[EntityTable.slots[0][slotIndex]][1] - 1));
                                    targetTileY = (parentY + (GameData.objects[EntityTable.slots[0][slotIndex]][0] - 1));
                                }
                            }
                            // A unit already on that far corner has no later cell to wait for, so
                            // it is drawn now by switching to the deferred path.
                            if ((targetTileX == UnitManager.unitTable[unitIndex][1]) && (targetTileY == UnitManager.unitTable[unitIndex][2])) {
                                deferred = true;
                            } else {
                                // Otherwise the unit is queued with its screen anchor and nothing
                                // is drawn now, because usingObject is set and deferred stays
                                // false at the check below.
                                pendingUnit[pendingIndex] = unitIndex;
                                pendingX[pendingIndex] = x;
                                pendingY[pendingIndex] = y;
                                // The redraw tile is the next cell along the object's axis: y + 1
                                // when unrotated, x + 1 when rotated.
                                if (rotation == 0) {
                                    pendingTileX[pendingIndex] = UnitManager.unitTable[unitIndex][1];
                                    pendingTileY[pendingIndex] = (UnitManager.unitTable[unitIndex][2] + 1);
                                } else {
                                    pendingTileX[pendingIndex] = (UnitManager.unitTable[unitIndex][1] + 1);
                                    pendingTileY[pendingIndex] = UnitManager.unitTable[unitIndex][2];
                                }
                                pendingCount += 1;
                            }
                        } else {
                            // Value 2 draws immediately and only decides whether to add the
                            // pulsing marker.
                            deferred = true;
                            // The marker shows when slot row 4 is 2, unless the player is treating
                            // this very slot. It also shows when the player is treating this slot
                            // while gameState is above 0 and boost is 0 or below.
                            if (((EntityTable.slots[4][slotIndex] == 2) && ((GameScreen.playerSlot != slotIndex) || (!GameScreen.treatmentActive)))
                                    || (GameScreen.treatmentActive && (GameScreen.playerSlot == slotIndex) && (GameState.gameState > 0) && (GameState.boost <= 0))) {
                                drawExclamation = 1;
                            }
                        }
                    }
                }
            }
        } else {
            // Moving units skip the seated logic and animate from the walk cycle.
            bodyFrame = walkFrames[walkStep];
            if ((bodyFrame == 2) || (bodyFrame == 5)) {
                bobY = 1;
            }
            feetFrame = bodyFrame;
        }

        // Runs for normal units and for seated units on their immediate or deferred draw. A seated
        // unit that was just queued skips all drawing.
        if (((usingObject == 0) || (deferred))) {
            // Facing follows the dominant movement axis: +y gives direction 0, -x gives 1, -y
            // gives 2 and +x gives 3. The checks run in that order and later ones win ties, so
            // movement (3, 3) ends as direction 3 and (-2, -2) as direction 2.
            if ((UnitManager.unitTable[unitIndex][13] > 0) && (UnitManager.unitTable[unitIndex][13] >= Math.abs(UnitManager.unitTable[unitIndex][12]))) {
                mirrored = 0;
                facingFront = 1;
                direction = 0;
            }

            if ((((UnitManager.unitTable[unitIndex][12] < 0) && (UnitManager.unitTable[unitIndex][12] <= -(Math.abs(UnitManager.unitTable[unitIndex][13])))))) {
                mirrored = 1;
                facingFront = 0;
                direction = 1;
            }

            if ((((UnitManager.unitTable[unitIndex][13] < 0) && (UnitManager.unitTable[unitIndex][13] <= -(Math.abs(UnitManager.unitTable[unitIndex][12])))))) {
                mirrored = 0;
                facingFront = 0;
                direction = 2;
            }

            if ((((UnitManager.unitTable[unitIndex][12] > 0) && (UnitManager.unitTable[unitIndex][12] >= Math.abs(UnitManager.unitTable[unitIndex][13]))))) {
                mirrored = 1;
                facingFront = 1;
                direction = 3;
            }

            // A moving unit records its direction in column 21. A standing unit reuses the stored
            // value, so it keeps facing the way it last walked. A stored value outside 0 to 3
            // leaves the defaults (front-facing, mirrored).
            if ((direction >= 0)) {
                UnitManager.unitTable[unitIndex][21] = (short) direction;
            } else {
                switch (UnitManager.unitTable[unitIndex][21]) {
                    case 0:
                        mirrored = 0;
                        facingFront = 1;
                        break;

                    case 1:
                        mirrored = 1;
                        facingFront = 0;
                        break;

                    case 2:
                        mirrored = 0;
                        facingFront = 0;
                        break;

                    case 3:
                        mirrored = 1;
                        facingFront = 1;
                        break;
                }

                // Seated units are always drawn front-facing. Each layer gets a per-figure base
                // shift plus a seat offset chosen by the object's sprite; sprites not listed get
                // no seat offset. For figure 0 on sprite 130, the head shifts by (-1, -1), the
                // body by (-1, -9) and the feet by (-4, -8). Mirroring negates only the x shifts.
                if (usingObject != 0) {
                    facingFront = 1;
                    int bodyBaseY;
                    int bodyBaseX;
                    int headBaseX;
                    int headBaseY;
                    if (figure == 0) {
                        bodyBaseY = -1;
                        bodyBaseX = 5;
                        headBaseX = 5;
                        headBaseY = 7;
                    } else {
                        bodyBaseY = 0;
                        bodyBaseX = 6;
                        headBaseX = 6;
                        headBaseY = 6;
                    }

                    int slotIndex = UnitManager.unitTable[unitIndex][25];
                    byte objectType = EntityTable.slots[0][slotIndex];
                    int sprite = GameData.objects[objectType][4];
                    int seatOffsetX = 0;
                    int seatOffsetY = 0;
                    switch (sprite) {
                        case 162: {
                            seatOffsetX = -5;
                            seatOffsetY = -2;
                        }
                        break;

                        case 129: {
                            seatOffsetX = -6;
                            seatOffsetY = -4;
                        }
                        break;

                        case 130: {
                            seatOffsetX = -6;
                            seatOffsetY = -8;
                        }
                        break;

                        case 132: {
                            seatOffsetX = -6;
                            seatOffsetY = -4;
                        }
                        break;

                        case 128: {
                            seatOffsetX = -6;
                            seatOffsetY = -4;
                        }
                        break;

                        case 131: {
                            seatOffsetX = -6;
                            seatOffsetY = -4;
                        }
                        break;
                    }

                    headShiftX = headBaseX + seatOffsetX;
                    headShiftY = headBaseY + seatOffsetY;
                    bodyShiftX = bodyBaseX + seatOffsetX;
                    bodyShiftY = bodyBaseY + seatOffsetY;
                    feetShiftX = 2 + seatOffsetX;
                    feetShiftY = seatOffsetY;
                    if (mirrored != 0) {
                        feetShiftX = -feetShiftX;
                        bodyShiftX = -bodyShiftX;
                        headShiftX = -headShiftX;
                    }

                }

            }

            int topSprite;
            int headSprite;
            int bodySprite;
            int feetSprite;
            // Each layer has four sprite bases, chosen by facing and figure. The style values are
            // added to the base sprite for feet and body, and are used as frames for front-facing
            // heads and the top layer.
            if (facingFront != 0) {
                if (figure == 0) {
                    topSprite = 260;
                    headSprite = 264;
                    bodySprite = 268;
                    feetSprite = 288;
                } else {
                    topSprite = 261;
                    headSprite = 265;
                    bodySprite = 273;
                    feetSprite = 291;
                }

            } else if (figure == 0) {
                topSprite = 262;
                headSprite = 266;
                bodySprite = 278;
                feetSprite = 294;
            } else {
                topSprite = 263;
                headSprite = 267;
                bodySprite = 283;
                feetSprite = 297;
            }

            // Mirroring is passed by adding 512 to every frame number, the same offset the rotated
            // object frames use in drawObjectSprite.
            if (mirrored != 0) {
                transform = 512;
            }

            // Feet are bottom-aligned on y and centred on x. Facing front, the body goes 13 pixels
            // above the top of the feet and the head 16 above that. Facing away, the head is drawn
            // first at 28 above, then the body at 12 above so it covers the head's lower edge, and
            // yDraw returns to head level. Either way yDraw ends near the head top for the layers
            // and markers that follow.
            int yDraw = y - GraphicsTable.getFrameHeight(feetSprite, 0);
            GraphicsTable.drawSprite(graphics, (x - (GraphicsTable.getFrameWidth(feetSprite, 0) / 2) + feetShiftX), ((yDraw + feetShiftY)), (feetSprite + feetStyle), (transform + feetFrame));
            if (facingFront != 0) {
                yDraw -= 13;
                GraphicsTable.drawSprite(graphics, (x - (GraphicsTable.getFrameWidth(bodySprite, 0) / 2) + bodyShiftX), ((yDraw + bodyShiftY)), (bodySprite + bodyStyle), (transform + bodyFrame));
                yDraw -= 16;
                GraphicsTable.drawSprite(graphics, (x - (GraphicsTable.getFrameWidth(headSprite, 0) / 2) + headShiftX), (((yDraw + bobY) + headShiftY)), headSprite, transform + headStyle);
            } else {
                yDraw -= 28;
                GraphicsTable.drawSprite(graphics, x - (GraphicsTable.getFrameWidth(headSprite, 0) / 2), ((yDraw + bobY)), headSprite, transform);
                yDraw += 16;
                GraphicsTable.drawSprite(graphics, x - (GraphicsTable.getFrameWidth(bodySprite, 0) / 2), yDraw, (bodySprite + bodyStyle), (transform + bodyFrame));
                yDraw -= 16;
            }

            // Top style 0 means no top layer; otherwise frame topStyle - 1 of the top sprite is
            // drawn over the head.
            if (topStyle > 0) {
                GraphicsTable.drawSprite(graphics, x - (GraphicsTable.getFrameWidth(topSprite, 0) / 2) + headShiftX, ((yDraw + bobY) + headShiftY), topSprite, transform + topStyle - 1);
            }

            // pulseFrame cycles from 6 down to 0 as actionTimer advances, two ticks per frame. The
            // second sprite moves up and down with it: (pulseFrame - 4 << 2) / 2 equals
            // (pulseFrame - 4) * 2, because the shift binds after the subtraction. actionTimer 5
            // gives pulseFrame 4, no vertical offset and frame 0.
            if (drawExclamation != 0) {
                int markerShiftX = 10;
                int pulseFrame = 6 - (GameScreen.actionTimer % 14) / 2;
                if (mirrored != 0) {
                    markerShiftX = -10;
                }

                GraphicsTable.drawSprite(graphics, x - (GraphicsTable.getFrameWidth(topSprite, 0) / 2) + headShiftX + markerShiftX, ((yDraw + bobY) + headShiftY + 8), 74, pulseFrame);
                GraphicsTable.drawSprite(graphics, x - (GraphicsTable.getFrameWidth(topSprite, 0) / 2) + headShiftX, ((yDraw + bobY) + headShiftY - (pulseFrame - 4 << 2) / 2), 74, ((pulseFrame + 3) % 7));
            }

            int barShown = -1;
            int barWidth = -1;
            if ((UnitManager.unitTable[unitIndex][0] >= 100) && (UnitManager.unitTable[unitIndex][0] < 200)) {
                int entityIndex = UnitManager.unitTable[unitIndex][0] - 100;
                // The badge shows from 40 ticks before the time stored as column 14 plus column 15
                // times 10000, and stays after it, but only while column 13 is 0 or above. With
                // 9990 and 1 the stored time is 19990, so the badge appears once actionTimer
                // passes 19950.
                if ((((UnitAi.guestTable[entityIndex][14] + UnitAi.guestTable[entityIndex][15] * 10000) - GameScreen.actionTimer) < 40) && (UnitAi.guestTable[entityIndex][13] >= 0)) {
                    drawLevelBadge(graphics, x, yDraw, UnitAi.guestTable[entityIndex][13]);
                }

            }

            if ((UnitManager.unitTable[unitIndex][0] >= 200)) {
                int entityIndex = UnitManager.unitTable[unitIndex][0] - 200;
                // Same rule for staffTable rows, using columns 11, 12 and 10.
                if ((((UnitAi.staffTable[entityIndex][11] + UnitAi.staffTable[entityIndex][12] * 10000) - GameScreen.actionTimer) < 40) && (UnitAi.staffTable[entityIndex][10] >= 0)) {
                    drawLevelBadge(graphics, x, yDraw, UnitAi.staffTable[entityIndex][10]);
                }

                // Staff in state 11 at a slot whose object category (column 17) is 3 or 4 show a
                // 28-pixel bar. The bar tracks progress on the research item held in staff column
                // 9. With a cost of 5 (500 units) and 250 left, the width is 28 - 14 = 14. The
                // cost must be non-zero.
                if (UnitManager.unitTable[unitIndex][14] == 11) {
                    int slotIndex = UnitManager.unitTable[unitIndex][25];
                    if (slotIndex >= 0) {
                        byte reward = EntityTable.slots[0][slotIndex];
                        int category = GameData.objects[reward][17];
                        if ((category == 3)) {
                            barWidth = (28 - ((GameState.treatmentResearchLeft[UnitAi.staffTable[entityIndex][9]] * 28) / (GameData.treatments[UnitAi.staffTable[entityIndex][9]][0] * 100)));
                            barShown = 0;
                        }
                        if ((category == 4)) {
                            barWidth = (28 - ((GameState.upgradeResearchLeft[UnitAi.staffTable[entityIndex][9]] * 28) / (GameData.upgradeTable[UnitAi.staffTable[entityIndex][9]][0] * 100)));
                            barShown = 0;
                        }

                    }

                }

            }

            // Unit row 0 on task 11 shows the same bar for playerChoice. This check runs after the
            // staff rule, so for row 0 it decides the bar.
            if ((unitIndex == 0) && (GameScreen.playerTask == 11)) {
                if ((GameScreen.playerObjectKind == 3)) {
                    barWidth = (28 - ((GameState.treatmentResearchLeft[GameScreen.playerChoice] * 28) / (GameData.treatments[GameScreen.playerChoice][0] * 100)));
                    barShown = 0;
                }

                if ((GameScreen.playerObjectKind == 4)) {
                    barWidth = (28 - ((GameState.upgradeResearchLeft[GameScreen.playerChoice] * 28) / (GameData.upgradeTable[GameScreen.playerChoice][0] * 100)));
                    barShown = 0;
                }

            }

            if ((barShown >= 0)) {
                int markerShiftX = 10;
                int pulseFrame = 6 - (GameScreen.actionTimer % 14) / 2;
                if (mirrored != 0) {
                    markerShiftX = -10;
                }

                // Only the upper end is clamped, to the 28-pixel track.
                if ((barWidth > 28)) {
                    barWidth = 28;
                }

                GraphicsTable.drawSprite(graphics, x - (GraphicsTable.getFrameWidth(topSprite, 0) / 2) + headShiftX + markerShiftX, ((yDraw + bobY) + headShiftY + 8), 74, pulseFrame);
                GraphicsTable.drawSprite(graphics, x - (GraphicsTable.getFrameWidth(topSprite, 0) / 2) + headShiftX, ((yDraw + bobY) + headShiftY - (pulseFrame - 4 << 2) / 2), 74, ((pulseFrame + 3) % 7));
                // A black outline covering 32 by 10 pixels, a grey track 30 by 8 and a white fill
                // 6 high are drawn about 20 pixels above the head, centred on x.
                graphics.setColor(0, 0, 0);
                graphics.drawRect(x - 14 - 2, yDraw - 20 - 1, 28 + 3, 8 + 1);
                graphics.setColor(127, 127, 127);
                graphics.fillRect(x - 14 - 1, (yDraw - 20), 28 + 2, 8);
                graphics.setColor(255, 255, 255);
                graphics.fillRect(x - 14, ((yDraw - 20) + 1), barWidth, 6);
            }

            // The selection arrow bobs by (frameCounter % 10 << 2) / 2, which equals (frameCounter
            // % 10) * 2, so it moves 0 to 18 pixels.
            if ((GameScreen.highlight) && GameScreen.selectedUnit == unitIndex) {
                GraphicsTable.drawSpriteFrame(graphics, (x), (yDraw - 50 + (GameScreen.frameCounter % 10 << 2) / 2), 259, 0, 17);
            }

        }

    }

    /**
     * Values below 1000 draw two stacked sprites whose frames are the hundreds digit and the value
     * mod 100, so 345 gives frames 3 and 45. Above 1500, the amount over 1500 is drawn with sign
     * frame 0; below 1500, the amount under it is drawn with sign frame 1. These match the sign
     * frames drawTopHud uses for positive and negative money. Exactly 1500 draws nothing. For
     * example, 1620 draws 120 and 1480 draws 20.
     */
    private static void drawLevelBadge(Graphics graphics, int x, int y, int value) {
        if (value < 1000) {
            GraphicsTable.drawSpriteFrame(graphics, x, y - GraphicsTable.getFrameHeight(25, 0) / 2, 25, value % 1000 / 100, 3);
            GraphicsTable.drawSpriteFrame(graphics, x, y - GraphicsTable.getFrameHeight(25, 0) / 2 - 4, 26, value % 1000 % 100, 3);
            return;
        }
        if ((value > 1500)) {
            // The sign sprite sits left of x by one sign-sprite width per digit of the number.
            GraphicsTable.drawSpriteFrame(graphics, x - digitCount(value - 1500) * GraphicsTable.getSpriteWidth(360), y - GraphicsTable.getFrameHeight(25, 0) / 3, 360, 0, 3);
            GraphicsTable.drawNumber(graphics, x, y - GraphicsTable.getFrameHeight(25, 0) / 3, (value - 1500), 3, 359);
        }
        if ((value < 1500)) {
            GraphicsTable.drawSpriteFrame(graphics, x - digitCount(1500 - value) * GraphicsTable.getSpriteWidth(360), y - GraphicsTable.getFrameHeight(25, 0) / 3, 360, 1, 3);
            GraphicsTable.drawNumber(graphics, x, y - GraphicsTable.getFrameHeight(25, 0) / 3, (1500 - value), 3, 359);
        }

    }

    /**
     * Draws the part of a multi-cell object that belongs to one footprint cell. Cells are numbered
     * from PlaylistState.firstTileId[objectType], and only certain cell numbers draw, each with
     * fixed frames, so the whole object appears once across its cells. The footprints handled
     * (object columns 0 and 1) are 2x3, 1x3, 2x2, 1x2 and 1x1; rotation 1 uses frames from 512 up.
     * It returns 50 for those footprints and 0 otherwise, and drawMapTiles uses the result as the
     * indicator height.
     */
    private static int drawObjectSprite(Graphics graphics, int sx, int sy, int objectId, int objectType, int sprite, int rotation) {
        int height = 0;
        // Rotation values other than 0 and 1 draw nothing and return 0.
        switch (rotation) {
            case 0: {
                if (((GameData.objects[objectType][0] == 2) && (GameData.objects[objectType][1] == 3))) {
                    // The cell checks are separate ifs, but the ids differ, so at most one
                    // matches. Sprites are bottom-aligned to the tile and then pushed down by
                    // tileHeight (16), tileHeight plus half (24), or twice tileHeight plus half
                    // (40), depending on the cell.
                    if (objectId == PlaylistState.firstTileId[objectType] + 4) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(sprite) + (tileHeight << 1) + tileHeight / 2)), sprite, 0);
                    } if (objectId == PlaylistState.firstTileId[objectType] + 5) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(sprite) + tileHeight + tileHeight / 2)), sprite, 1);
                    } if (objectId == PlaylistState.firstTileId[objectType] + 3) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(sprite) + tileHeight + tileHeight / 2)), sprite, 2);
                    } if ((objectId == PlaylistState.firstTileId[objectType] + 1)) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(sprite) + tileHeight + tileHeight / 2)), sprite, 3);
                        GraphicsTable.drawSprite(graphics, sx + GraphicsTable.getFrameWidth(sprite, 0), ((sy - GraphicsTable.getSpriteHeight(sprite) + tileHeight)), sprite, 4);
                    }

                    // Set even when this cell draws no sprite.
                    height = 50;
                }

                if (((GameData.objects[objectType][0] == 1) && (GameData.objects[objectType][1] == 3))) {
                    if (objectId == PlaylistState.firstTileId[objectType]) {
                        GraphicsTable.drawSprite(graphics, sx + GraphicsTable.getFrameWidth(sprite, 1), ((sy - GraphicsTable.getSpriteHeight(sprite) + tileHeight)), sprite, 3);
                    } if (objectId == PlaylistState.firstTileId[objectType] + 1) {
                        GraphicsTable.drawSprite(graphics, sx + GraphicsTable.getFrameWidth(sprite, 1), ((sy - GraphicsTable.getSpriteHeight(sprite) + tileHeight)), sprite, 2);
                    } if (objectId == PlaylistState.firstTileId[objectType] + 2) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(sprite) + tileHeight + tileHeight / 2)), sprite, 0);
                        GraphicsTable.drawSprite(graphics, sx + GraphicsTable.getFrameWidth(sprite, 0), ((sy - GraphicsTable.getSpriteHeight(sprite) + tileHeight)), sprite, 1);
                    }

                    height = 50;
                }

                if (((GameData.objects[objectType][0] == 2) && (GameData.objects[objectType][1] == 2))) {
                    if (objectId == PlaylistState.firstTileId[objectType] + 2) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(sprite) + tileHeight + tileHeight / 2)), sprite, 0);
                    } if (objectId == PlaylistState.firstTileId[objectType] + 3) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(sprite) + tileHeight)), sprite, 1);
                    } if ((objectId == PlaylistState.firstTileId[objectType] + 1)) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(sprite) + tileHeight + tileHeight / 2)), sprite, 2);
                        GraphicsTable.drawSprite(graphics, sx + GraphicsTable.getFrameWidth(sprite, 0), ((sy - GraphicsTable.getSpriteHeight(sprite) + tileHeight + tileHeight / 2)), sprite, 3);
                    }

                    height = 50;
                }

                if (((GameData.objects[objectType][0] == 1) && (GameData.objects[objectType][1] == 2))) {
                    if (objectId == PlaylistState.firstTileId[objectType]) {
                        GraphicsTable.drawSprite(graphics, sx + GraphicsTable.getFrameWidth(sprite, 1), ((sy - GraphicsTable.getSpriteHeight(sprite) + tileHeight + tileHeight / 2)), sprite, 2);
                    } if ((objectId == PlaylistState.firstTileId[objectType] + 1)) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(sprite) + tileHeight)), sprite, 0);
                        GraphicsTable.drawSprite(graphics, sx + GraphicsTable.getFrameWidth(sprite, 0), ((sy - GraphicsTable.getSpriteHeight(sprite) + tileHeight)), sprite, 1);
                    }

                    height = 50;
                }

                if (((GameData.objects[objectType][0] == 1) && (GameData.objects[objectType][1] == 1))) {
                    if (objectId == PlaylistState.firstTileId[objectType]) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(sprite) + tileHeight)), sprite, 0);
                    }

                    height = 50;
                }
            }
            break;

            case 1: {
                if (((GameData.objects[objectType][0] == 2) && (GameData.objects[objectType][1] == 3))) {
                    if (objectId == PlaylistState.firstTileId[objectType] + 3) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(sprite) + tileHeight)), sprite, 516);
                    } if (objectId == PlaylistState.firstTileId[objectType] + 4) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(sprite) + tileHeight)), sprite, 515);
                    } if (objectId == PlaylistState.firstTileId[objectType] + 5) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(sprite) + tileHeight)), sprite, 514);
                    } if ((objectId == PlaylistState.firstTileId[objectType] + 2)) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(sprite) + (tileHeight << 1))), sprite, 513);
                        GraphicsTable.drawSprite(graphics, sx + GraphicsTable.getFrameWidth(sprite, 0), ((sy - GraphicsTable.getSpriteHeight(sprite) + (tileHeight << 1) + tileHeight / 2)), sprite, 512);
                    }

                    height = 50;
                }

                if (((GameData.objects[objectType][0] == 1) && (GameData.objects[objectType][1] == 3))) {
                    if (objectId == PlaylistState.firstTileId[objectType]) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(sprite) + tileHeight)), sprite, 515);
                    } if (objectId == PlaylistState.firstTileId[objectType] + 1) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(sprite) + tileHeight)), sprite, 514);
                    } if ((objectId == PlaylistState.firstTileId[objectType] + 2)) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(sprite) + tileHeight)), sprite, 513);
                        GraphicsTable.drawSprite(graphics, sx + GraphicsTable.getFrameWidth(sprite, 0), ((sy - GraphicsTable.getSpriteHeight(sprite) + tileHeight + tileHeight / 2)), sprite, 512);
                    }

                    height = 50;
                }

                if (((GameData.objects[objectType][0] == 2) && (GameData.objects[objectType][1] == 2))) {
                    if (objectId == PlaylistState.firstTileId[objectType] + 2) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(sprite) + tileHeight + tileHeight / 2)), sprite, 515);
                    } if (objectId == PlaylistState.firstTileId[objectType] + 3) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(sprite) + tileHeight)), sprite, 514);
                    } if ((objectId == PlaylistState.firstTileId[objectType] + 1)) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(sprite) + tileHeight + tileHeight / 2)), sprite, 513);
                        GraphicsTable.drawSprite(graphics, sx + GraphicsTable.getFrameWidth(sprite, 0), ((sy - GraphicsTable.getSpriteHeight(sprite) + tileHeight + tileHeight / 2)), sprite, 512);
                    }

                    height = 50;
                }

                if (((GameData.objects[objectType][0] == 1) && (GameData.objects[objectType][1] == 2))) {
                    if (objectId == PlaylistState.firstTileId[objectType]) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(sprite) + tileHeight + tileHeight / 2)), sprite, 514);
                    } if ((objectId == PlaylistState.firstTileId[objectType] + 1)) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(sprite) + tileHeight)), sprite, 513);
                        GraphicsTable.drawSprite(graphics, sx + GraphicsTable.getFrameWidth(sprite, 0), ((sy - GraphicsTable.getSpriteHeight(sprite) + tileHeight)), sprite, 512);
                    }

                    height = 50;
                }

                if (((GameData.objects[objectType][0] == 1) && (GameData.objects[objectType][1] == 1))) {
                    if (objectId == PlaylistState.firstTileId[objectType]) {
                        GraphicsTable.drawSprite(graphics, sx, ((sy - GraphicsTable.getSpriteHeight(sprite) + tileHeight)), sprite, 512);
                    }

                    height = 50;
                }
            }
            break;
        }

        return height;
    }

    /**
     * Renders the map for one frame. Floor cells are drawn room by room, then walk-blocking
     * objects across the whole board. A y-then-x sweep then draws walls, remaining objects, queued
     * units and every unit whose tile it reaches, so later tiles overlap earlier ones. The cursor
     * sprite comes last. mapOriginX and mapOriginY are subtracted from the view offset in every
     * projection.
     */
    public static void drawMapTiles(Graphics graphics, int mapOriginX, int mapOriginY) {
        int baseX = GameScreen.viewOffsetX;
        int baseY = GameScreen.viewOffsetY;
        int wallSprite = 0;
        int showIndicator = 0;
        // Primes the unit cursor at the start of the sorted list; the sweep advances it as each
        // unit is drawn.
        int targetListIndex = findNextTarget(0);
        // Only the count is reset here; entries left from the previous frame were cleared at the
        // end of that frame.
        pendingCount = 0;
        // Pass 1. Each room row holds left, top, right and bottom in columns 1 to 4, with right
        // and bottom exclusive.
        for (int region = 0; region < GameBoard.roomCount; region++) {
            byte regionLeft = GameBoard.rooms[region][1];
            byte regionTop = GameBoard.rooms[region][2];
            byte regionRight = GameBoard.rooms[region][3];
            byte regionBottom = GameBoard.rooms[region][4];
            for (int row = 0; row < regionBottom - regionTop; row++) {
                for (int col = 0; col < regionRight - regionLeft; col++) {
                    int tileX = regionLeft + col;
                    int tileY = regionTop + row;
                    boolean coveredCell = false;
                    int tileSpriteId;
                    int tileFrameIndex;
                    int tileScale = 1;
                    byte floorId = GameBoard.getFloor(tileX, tileY);
                    // Floor ids below 100 are large tiles spanning 2 by 2 cells, using sprite 240
                    // + (tens - 1) * 3 + units, so id 23 gives sprite 246. Ids of 100 and up use
                    // sprite 253 with frame (id - 100) % 5 + ((id - 100) / 5) * 16, so id 107
                    // gives frame 18.
                    if (floorId < 100) {
                        tileSpriteId = 240 + (floorId / 10 - 1) * 3 + floorId % 10;
                        tileFrameIndex = 0;
                        tileScale = 2;
                        // large tiles are drawn only from their first cell
                        if (col % 2 == 1 || row % 2 == 1) {
                            // Parity is taken from the cell's position inside the room, so large
                            // tiles line up with the room's top-left corner.
                            coveredCell = true;
                        }
                    } else {
                        tileSpriteId = 253;
                        tileFrameIndex = (floorId - 100) % 5 + ((floorId - 100) / 5 << 4);
                    }
                    // Projects the tile corner into screen space relative to the view.
                    int dx = baseX - mapOriginX + (tileX * (tileWidth / 2)) - (tileY * (tileWidth / 2));
                    int dy = baseY - mapOriginY + (tileY * (tileHeight / 2)) + (tileX * (tileHeight / 2));
                    // Skips empty floor and off-screen tiles. The left and top margins grow with
                    // tileScale, so a large tile that is partly on screen is still drawn.
                    if (floorId <= 0 || dx < -tileWidth * tileScale || dy < -tileHeight * tileScale || dx >= GraphicsTable.screenWidth + tileWidth / 2 || dy >= GraphicsTable.screenHeight) {
                        continue;
                    }
                    // Unlocked tiles draw the floor plus at most one highlight, checked in this
                    // order: the selection rectangle outside build and move modes, then the cursor
                    // tile, then placement candidates. Covered cells still get a highlight even
                    // though their floor comes from the large tile's first cell.
                    if (GameBoard.isUnlocked(tileX, tileY)) {
                        if (!GameScreen.buildMode && !GameScreen.moveMode && tileX >= GameBoard.selectStartX && tileY >= GameBoard.selectStartY && tileX <= GameBoard.selectEndX && tileY <= GameBoard.selectEndY) {
                            if (!coveredCell) {
                                // Large tiles start half a tile width (16 pixels) left of the
                                // cell's own projected position.
                                GraphicsTable.drawSprite(graphics, dx - (tileScale - 1) * (tileWidth / 2), dy, tileSpriteId, tileFrameIndex);
                            }
                            GraphicsTable.drawSprite(graphics, dx, dy, 255, 0);
                        } else if (tileX == GameScreen.cursorTileX && tileY == GameScreen.cursorTileY) {
                            if (!coveredCell) {
                                GraphicsTable.drawSprite(graphics, dx - (tileScale - 1) * (tileWidth / 2), dy, tileSpriteId, tileFrameIndex);
                            }
                            // The cursor frame shows only when the cursor's room has flag 1 and no
                            // panel or dialog is open. In build or move mode, a tile that is not a
                            // candidate gets the other frame.
                            if (GameBoard.hasRoomFlag(GameScreen.cursorRoom, 1) && !GameScreen.staffListOpen && !GameScreen.avatarEditorOpen && !GameScreen.treatmentActive && !GameScreen.checkInActive && !GameScreen.choiceOpen) {
                                if (((GameScreen.buildMode || GameScreen.moveMode) && !GameBoard.isCandidate(tileX, tileY))) {
                                    GraphicsTable.drawSprite(graphics, dx, dy, 256, 0);
                                } else {
                                    GraphicsTable.drawSprite(graphics, dx, dy, 255, 0);
                                }
                            }
                        } else if (GameBoard.isCandidate(tileX, tileY)) {
                            if (!coveredCell) {
                                GraphicsTable.drawSprite(graphics, dx - (tileScale - 1) * (tileWidth / 2), dy, tileSpriteId, tileFrameIndex);
                            }
                            GraphicsTable.drawSprite(graphics, dx, dy, 254, 0);
                        } else if (!coveredCell) {
                            GraphicsTable.drawSprite(graphics, dx - (tileScale - 1) * (tileWidth / 2), dy, tileSpriteId, tileFrameIndex);
                        }
                    } else if (!coveredCell) {
                        // Locked tiles show one placeholder sprite instead of their floor.
                        GraphicsTable.drawSprite(graphics, dx - (tileScale - 1) * (tileWidth / 2), dy, 252, 0);
                    }
                }
            }
        }
        // Pass 2. Cells of walk-blocking objects are drawn before any wall or unit, so everything
        // from the sweep appears over them. The vertical cull allows 40 extra pixels below the
        // screen.
        for (int tileY = 0; tileY < GameBoard.height; tileY++) {
            for (int tileX = 0; tileX < GameBoard.width; tileX++) {
                byte objectId = GameBoard.getObjectAt(tileX, tileY, false);
                // Only cells that hold an object and block walking are drawn here; the rest wait
                // for the sweep.
                if (objectId <= 0 || !GameBoard.isWalkBlocked(tileX, tileY)) {
                    continue;
                }
                int dx = baseX - mapOriginX + (tileX * (tileWidth / 2)) - (tileY * (tileWidth / 2));
                int dy = baseY - mapOriginY + (tileY * (tileHeight / 2)) + (tileX * (tileHeight / 2));
                if (dx < -tileWidth || dy < -tileHeight || dx >= GraphicsTable.screenWidth || dy >= GraphicsTable.screenHeight + 40) {
                    continue;
                }
                // Board cell ids map to object types through GameBoard.objectTypes, and column 4
                // of the type gives its sprite.
                byte objectType = GameBoard.objectTypes[objectId];
                drawObjectSprite(graphics, dx, dy, objectId, objectType, GameData.objects[objectType][4], GameBoard.getRotation(tileX, tileY));
            }
        }
        // Pass 3 sweeps rows, then columns, so tiles nearer the viewer are drawn later. The unit
        // loop after the visibility check runs for every tile, even off-screen ones, so the cursor
        // through SortedIdList keeps pace with the sweep.
        for (int tileY = 0; tileY < GameBoard.height; tileY++) {
            for (int tileX = 0; tileX < GameBoard.width; tileX++) {
                // indicatorRaise is how far above this tile the selection indicator floats. An
                // object drawn here replaces it with the height drawObjectSprite returns.
                int indicatorRaise = 50;
                int adjustedRaise = 0;
                int dx = baseX - mapOriginX + (tileX * (tileWidth / 2)) - (tileY * (tileWidth / 2));
                int dy = baseY - mapOriginY + (tileY * (tileHeight / 2)) + (tileX * (tileHeight / 2));
                // The cull bounds here are wider than the floor's: two tile widths to the left and
                // 108 pixels below the screen, so walls and objects whose tile is just off screen
                // still show.
                if (dx >= -tileWidth << 1 && dy >= -tileHeight && dx < GraphicsTable.screenWidth && dy < GraphicsTable.screenHeight + 108) {
                    // In wall codes, the tens digit minus 1 picks the sprite (from 76 up) and the
                    // units digit the frame. Frames 6 and up use the alternate sprite (from 87 up)
                    // with frame minus 6. On an unlocked tile, code 23 draws sprite 77 frame 3,
                    // and code 28 draws sprite 88 frame 2. Codes of 100 and up use a fixed sprite
                    // pair. Locked tiles use one sprite, with frames 1 to 4 folded to 1 and frame
                    // 5 to 2.
                    byte rowWall = GameBoard.getRowWall(tileX, tileY);
                    if (rowWall > 0) {
                        int altWallSprite = 87 + (rowWall / 10 - 1);
                        byte wallFrame;
                        if (GameBoard.isUnlocked(tileX, tileY)) {
                            if (rowWall < 100) {
                                wallSprite = 76 + (rowWall / 10 - 1);
                                wallFrame = (byte) (rowWall % 10);
                            } else {
                                wallSprite = 85;
                                altWallSprite = 97;
                                wallFrame = (byte) ((rowWall - 100) % 10);
                                // While GameBoard.counter is positive, frames 7 and 8 of codes 100
                                // and up move to a later alternate sprite, offset by counter, and
                                // step back one frame.
                                if (GameBoard.counter > 0 && (wallFrame - 6 == 1 || wallFrame - 6 == 2)) {
                                    altWallSprite += GameBoard.counter;
                                    wallFrame--;
                                }
                            }
                        } else {
                            wallSprite = 86;
                            wallFrame = (byte) (rowWall % 10);
                            if (wallFrame > 0 && wallFrame < 5) {
                                wallFrame = 1;
                            }
                            if (wallFrame == 5) {
                                wallFrame = 2;
                            }
                        }
                        if (wallFrame < 6) {
                            short frameRef = GraphicsTable.encodeImageRef(wallFrame, 0, 2);
                            // Row walls on tiles inside the draw bounds (widened by one column on
                            // the left) are reduced to two white lines along the wall's top and
                            // base. Outside those bounds the sprite is drawn from the tile's right
                            // half.
                            if (tileX < GameScreen.drawMinX - 1 || tileX > GameScreen.drawMaxX || tileY < GameScreen.drawMinY || tileY > GameScreen.drawMaxY) {
                                GraphicsTable.drawSprite(graphics, dx + (tileWidth / 2), dy + tileHeight / 2 - GraphicsTable.getSpriteHeight(wallSprite), wallSprite, frameRef);
                            } else {
                                graphics.setColor(255, 255, 255);
                                graphics.drawLine(dx + tileWidth / 2, (dy + tileHeight / 2 - GraphicsTable.getSpriteHeight(wallSprite)) + 1, dx + tileWidth / 2 + tileWidth / 2, dy + tileHeight / 2 - GraphicsTable.getSpriteHeight(wallSprite) + tileHeight / 2 + 1);
                                graphics.drawLine(dx + (tileWidth / 2), (dy - 1), dx + (tileWidth / 2) + (tileWidth / 2), ((dy + tileHeight / 2 - 1)));
                            }
                        } else {
                            // The alternate frames switch to another sprite unless both this tile
                            // and the one above it (y - 1) are unlocked.
                            if (!(GameBoard.isUnlocked(tileX, tileY) && GameBoard.isUnlocked(tileX, tileY - 1))) {
                                altWallSprite = 96;
                            }
                            short frameRef = GraphicsTable.encodeImageRef((wallFrame % 10) - 6, 0, 2);
                            if (tileX < GameScreen.drawMinX - 1 || tileX > GameScreen.drawMaxX || tileY < GameScreen.drawMinY || tileY > GameScreen.drawMaxY) {
                                GraphicsTable.drawSprite(graphics, dx + (tileWidth / 2), dy + tileHeight / 2 - GraphicsTable.getSpriteHeight(altWallSprite), altWallSprite, frameRef);
                            } else {
                                // Inside the bounds only the top line is drawn, in grey. Its
                                // height comes from wallSprite as set in the branch above.
                                graphics.setColor(127, 127, 127);
                                graphics.drawLine(dx + (tileWidth / 2), (dy + tileHeight / 2 - GraphicsTable.getSpriteHeight(wallSprite)) + 1, dx + (tileWidth / 2) + (tileWidth / 2), ((dy + tileHeight / 2 - GraphicsTable.getSpriteHeight(wallSprite)) + tileHeight / 2 + 1));
                            }
                        }
                    }
                    // Column walls use the same coding as row walls, with four differences: they
                    // draw from the tile's left half, the bounds are widened by one row at the
                    // top, the frame number is passed directly, and the alternate-sprite check
                    // looks at the tile to the left (x - 1).
                    byte columnWall = GameBoard.getColumnWall(tileX, tileY);
                    if (columnWall > 0) {
                        int altWallSprite = 87 + (columnWall / 10 - 1);
                        byte wallFrame;
                        if (GameBoard.isUnlocked(tileX, tileY)) {
                            if (columnWall < 100) {
                                wallSprite = 76 + (columnWall / 10 - 1);
                                wallFrame = (byte) (columnWall % 10);
                            } else {
                                wallSprite = 85;
                                altWallSprite = 97;
                                wallFrame = (byte) ((columnWall - 100) % 10);
                                if (GameBoard.counter > 0 && (wallFrame - 6 == 1 || wallFrame - 6 == 2)) {
                                    altWallSprite += GameBoard.counter;
                                    wallFrame--;
                                }
                            }
                        } else {
                            wallSprite = 86;
                            wallFrame = (byte) (columnWall % 10);
                            if (wallFrame > 0 && wallFrame < 5) {
                                wallFrame = 1;
                            }
                            if (wallFrame == 5) {
                                wallFrame = 2;
                            }
                        }
                        if (wallFrame < 6) {
                            if (tileX < GameScreen.drawMinX || tileX > GameScreen.drawMaxX || tileY < GameScreen.drawMinY - 1 || tileY > GameScreen.drawMaxY) {
                                GraphicsTable.drawSprite(graphics, dx, dy + tileHeight / 2 - GraphicsTable.getSpriteHeight(wallSprite), wallSprite, wallFrame);
                            } else {
                                graphics.setColor(255, 255, 255);
                                graphics.drawLine((dx - 1 + (tileWidth / 2)), (dy + tileHeight / 2 - GraphicsTable.getSpriteHeight(wallSprite)) + 1, dx, ((dy + tileHeight / 2 - GraphicsTable.getSpriteHeight(wallSprite)) + tileHeight / 2 + 1));
                                graphics.drawLine((dx - 1 + (tileWidth / 2)), (dy - 1), dx - 1, ((dy + tileHeight / 2 - 1)));
                            }
                        } else {
                            if (!(GameBoard.isUnlocked(tileX, tileY) && GameBoard.isUnlocked(tileX - 1, tileY))) {
                                altWallSprite = 96;
                            }
                            if (tileX < GameScreen.drawMinX || tileX > GameScreen.drawMaxX || tileY < GameScreen.drawMinY - 1 || tileY > GameScreen.drawMaxY) {
                                GraphicsTable.drawSprite(graphics, dx, dy + tileHeight / 2 - GraphicsTable.getSpriteHeight(altWallSprite), altWallSprite, wallFrame - 6);
                            } else {
                                graphics.setColor(127, 127, 127);
                                graphics.drawLine((dx - 1 + (tileWidth / 2)), (dy + tileHeight / 2 - GraphicsTable.getSpriteHeight(wallSprite)) + 1, dx, ((dy + tileHeight / 2 - GraphicsTable.getSpriteHeight(wallSprite)) + tileHeight / 2 + 1));
                            }
                        }
                    }
                    // Objects that do not block walking are drawn here in sweep order, so units on
                    // later tiles overlap them.
                    byte objectId = GameBoard.getObjectAt(tileX, tileY, false);
                    byte upgrade = GameBoard.getUpgrade(tileX, tileY);
                    if (objectId > 0) {
                        byte objectType = GameBoard.objectTypes[objectId];
                        int sprite = GameData.objects[objectType][4];
                        byte rotation = GameBoard.getRotation(tileX, tileY);
                        // A value other than -9999 in column 24 means the object has a separate
                        // upgrade overlay, placed at the offsets in columns 24 and 25. Otherwise
                        // the upgrade level selects a later sprite directly and no overlay is
                        // drawn.
                        if (GameData.objects[objectType][24] != -9999) {
                            int overlayX = ((GameData.objects[objectType][24] << 2) / 4);
                            int overlayY = ((GameData.objects[objectType][25] << 2) / 4);
                            overlayOffsetX = overlayX;
                            overlayOffsetY = overlayY;
                            overlaySprite = -1;
                        } else {
                            overlayOffsetX = 0;
                            overlayOffsetY = 0;
                            sprite = ((sprite + upgrade));
                            upgrade = 0;
                        }
                        if (!GameBoard.isWalkBlocked(tileX, tileY)) {
                            // Categories 16 and 19 are raised to line up with the wall: raise =
                            // wall height - (sprite height - (sprite field 2 - 2) * 8) - 4. A
                            // 60-pixel wall, a 40-pixel sprite and field 3 give 60 - 32 - 4 = 24.
                            // The wall height uses wallSprite as last set during this sweep.
                            if ((GameData.objects[objectType][17] == 16) || (GameData.objects[objectType][17] == 19)) {
                                int wallHeight = GraphicsTable.getSpriteHeight(wallSprite);
                                int spriteHeight = GraphicsTable.getSpriteHeight(sprite);
                                int cellColumns = GraphicsTable.getSpriteField(sprite, 2);
                                adjustedRaise = ((wallHeight - ((spriteHeight - ((cellColumns - 2)) * (tileHeight / 2)))));
                                adjustedRaise -= 4;
                            }
                            // The returned height (50 or 0) becomes this tile's indicator raise.
                            indicatorRaise = ((drawObjectSprite(graphics, dx, (dy - adjustedRaise), objectId, objectType, sprite, rotation) << 2) / 4);
                            if ((upgrade > 0)) {
                                overlaySprite = sprite + upgrade;
                                // Unrotated overlays sit at the stored offset. Rotated overlays
                                // are drawn with frame 512, and their x offset is recomputed from
                                // the right edge as sprite width minus overlay width minus column
                                // 24.
                                switch (rotation) {
                                    case 0: {
                                        GraphicsTable.drawSprite(graphics, dx + overlayOffsetX, (dy - GraphicsTable.getSpriteHeight(sprite) + tileHeight - adjustedRaise + overlayOffsetY), overlaySprite, 0);
                                    }
                                    break;

                                    case 1: {
                                        overlayOffsetX = ((GraphicsTable.getSpriteWidth(sprite) - GraphicsTable.getSpriteWidth(overlaySprite) - ((GameData.objects[objectType][24] << 2) / 4)));
                                        GraphicsTable.drawSprite(graphics, dx + overlayOffsetX, (dy - GraphicsTable.getSpriteHeight(sprite) + tileHeight - adjustedRaise + overlayOffsetY), overlaySprite, 512);
                                    }
                                    break;
                                }
                            }
                        }
                        // Marks the selection's end tile when it holds an object, so the indicator
                        // is drawn after this tile's units.
                        if (GameBoard.selectEndX == tileX && GameBoard.selectEndY == tileY && !GameScreen.buildMode && !GameScreen.moveMode && !GameScreen.staffListOpen) {
                            showIndicator = 1;
                        }
                    }
                    // Queued units whose redraw tile is this one are drawn now in deferred mode,
                    // after this tile's walls and object, and their entries are freed. Units
                    // queued for an off-screen tile are skipped here and cleared at the end of the
                    // method.
                    if (pendingCount > 0) {
                        for (int i = 0; i < pendingUnit.length; i += 1) {
                            if ((pendingUnit[i] > 0) && pendingTileX[i] == tileX && pendingTileY[i] == tileY) {
                                drawUnit(graphics, pendingUnit[i], pendingX[i], pendingY[i], true);
                                pendingUnit[i] = 0;
                                pendingCount -= 1;
                            }
                        }
                    }
                }
                // Draws every unit standing on this tile and advances the cursor after each.
                // SortedIdList must list units in the sweep's order; if the cursor points at a
                // tile already passed, no later unit is drawn this frame.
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
                    // The offset within the tile is projected like a tile coordinate scaled by 1 /
                    // tileWidth, so an offset of (16, 0) moves the unit 8 pixels right and 4 down.
                    // The unit's feet are placed half a tile width right of, and one tile height
                    // below, the projected tile position.
                    int targetDx = ((targetOffsetX * (tileWidth / 2) / tileWidth - targetOffsetY * (tileWidth / 2) / tileWidth));
                    int targetDy = ((targetOffsetY * (tileHeight / 2) / tileWidth + targetOffsetX * (tileHeight / 2) / tileWidth));
                    drawUnit(graphics, unitIndex, dx + (tileWidth / 2) + targetDx, dy + targetDy + tileHeight, false);
                    targetListIndex = findNextTarget(targetListIndex + 1);
                    // Each unit drawn on the selected tile lifts the indicator a further 20
                    // pixels.
                    if (showIndicator != 0) {
                        indicatorRaise += 20;
                    }
                }
                if (showIndicator == 0) {
                    continue;
                }
                // Centres the indicator on the selection rectangle. This tile is the end corner,
                // so 2 * tileX - (endX - startX) equals startX + endX, which is then scaled by a
                // quarter tile. A selection from (2, 2) to (4, 4) lands on tile (3, 3).
                int indicatorBaseX = baseX - mapOriginX + ((tileX * 2 - (GameBoard.selectEndX - GameBoard.selectStartX)) * (tileWidth / 4)) - ((tileY * 2 - (GameBoard.selectEndY - GameBoard.selectStartY)) * (tileWidth / 4));
                int indicatorBaseY = baseY - mapOriginY + ((tileY * 2 - (GameBoard.selectEndY - GameBoard.selectStartY)) * (tileHeight / 4)) + ((tileX * 2 - (GameBoard.selectEndX - GameBoard.selectStartX)) * (tileHeight / 4));
                int indicatorX = indicatorBaseX - GraphicsTable.getFrameWidth(259, 0) / 2;
                // Bobs by (frameCounter % 10) * 2 pixels, like the selection arrow in drawUnit.
                int indicatorY = indicatorBaseY - indicatorRaise + ((GameScreen.frameCounter % 10 << 2) / 2);
                GraphicsTable.drawSprite(graphics, indicatorX + (tileWidth / 2), indicatorY, 259, 0);
                // Cleared so the next tile draws no indicator unless it sets the flag again.
                showIndicator = 0;
            }
        }
        // The map cursor is hidden while any panel or dialog is open. In build or move mode it
        // shows the invalid variant when placementValid is false.
        if (!GameScreen.staffListOpen && !GameScreen.avatarEditorOpen && !GameScreen.treatmentActive && !GameScreen.checkInActive && !GameScreen.choiceOpen) {
            int cursorSpriteId = 257;
            if ((GameScreen.buildMode || GameScreen.moveMode) && !GameScreen.placementValid) {
                cursorSpriteId = 258;
            }
            GraphicsTable.drawSpriteFrame(graphics, GameScreen.cursorX, GameScreen.cursorY, cursorSpriteId, 0, 3);
        }
        // Entries not redrawn this frame, because their tile was off screen or never reached, are
        // discarded so the next frame starts with an empty queue.
        if (pendingCount > 0) {
            for (int i = 0; i < pendingUnit.length; i += 1) {
                pendingUnit[i] = 0;
            }
            pendingCount = 0;
        }
    }

    /**
     * Draws the top bar: a centre piece with filler tiles repeated to both screen edges. On top of
     * it come the money, any pending money change, the rating, a rating popup and a day clock.
     * Money is clamped to 99999 in GameScreen itself, not only for display.
     */
    public static void drawTopHud(Graphics graphics) {
        int centerHudX = (GraphicsTable.screenWidth - GraphicsTable.getSpriteWidth(354)) / 2;
        GraphicsTable.drawSpriteFrame(graphics, centerHudX, 0, 354, 0, 20);
        // The left filler steps leftward from the centre piece until a tile would start a full
        // tile width off screen; the right filler runs to the screen edge.
        for (int hudPass = centerHudX - GraphicsTable.getSpriteWidth(355); hudPass > -GraphicsTable.getSpriteWidth(355); hudPass -= GraphicsTable.getSpriteWidth(355)) {
            GraphicsTable.drawSpriteFrame(graphics, hudPass, 0, 355, 0, 20);
        }
        for (int hudPass = centerHudX + GraphicsTable.getSpriteWidth(354); hudPass < GraphicsTable.screenWidth; hudPass += GraphicsTable.getSpriteWidth(355)) {
            GraphicsTable.drawSpriteFrame(graphics, hudPass, 0, 355, 0, 20);
        }
        if (GameScreen.money > 99999) {
            GameScreen.money = 99999;
        }
        // Negative money draws its absolute value, with sign frame 1 placed left of the digits by
        // half their total width.
        if (GameScreen.money >= 0) {
            GraphicsTable.drawNumber(graphics, centerHudX + 44, 7, GameScreen.money, 17, 359);
        } else {
            GraphicsTable.drawSpriteFrame(graphics, centerHudX + 44 + GraphicsTable.getSpriteWidth(360) / 2 - digitCount(GameScreen.money) * GraphicsTable.getSpriteWidth(359) / 2, 7, 360, 1, 24);
            GraphicsTable.drawNumber(graphics, centerHudX + 44 + GraphicsTable.getSpriteWidth(360) / 2, 7, -GameScreen.money, 17, 359);
        }
        if (GameScreen.moneyPopupX > 0) {
            GraphicsTable.drawSpriteFrame(graphics, GameScreen.moneyPopupX, 24, 357, 0, 24);
        }
        // A pending change is drawn under the popup, with sign frame 0 when positive and frame 1
        // when negative, offset left by half the digit run.
        if (GameScreen.pendingMoney > 0) {
            GraphicsTable.drawNumber(graphics, GameScreen.moneyPopupX - (11 + GraphicsTable.getSpriteWidth(360)), 32, GameScreen.pendingMoney, 17, 359);
            GraphicsTable.drawSpriteFrame(graphics, GameScreen.moneyPopupX - (11 + GraphicsTable.getSpriteWidth(360)) - digitCount(GameScreen.pendingMoney) * GraphicsTable.getSpriteWidth(359) / 2, 32, 360, 0, 24);
        }
        if (GameScreen.pendingMoney < 0) {
            GraphicsTable.drawNumber(graphics, GameScreen.moneyPopupX - (11 + GraphicsTable.getSpriteWidth(360)), 32, -GameScreen.pendingMoney, 17, 359);
            GraphicsTable.drawSpriteFrame(graphics, GameScreen.moneyPopupX - (11 + GraphicsTable.getSpriteWidth(360)) - digitCount(GameScreen.pendingMoney) * GraphicsTable.getSpriteWidth(359) / 2, 32, 360, 1, 24);
        }
        if (GameScreen.totalRating >= 0) {
            GraphicsTable.drawNumber(graphics, centerHudX + 172, 7, GameScreen.totalRating, 17, 359);
        }
        if (GameScreen.ratingPopupX > 0) {
            GraphicsTable.drawSpriteFrame(graphics, GraphicsTable.screenWidth - GameScreen.ratingPopupX, 24, 358, 0, 20);
        }
        if (GameScreen.ratings[3] > 0) {
            GraphicsTable.drawNumber(graphics, GraphicsTable.screenWidth - GameScreen.ratingPopupX + 23, 32, GameScreen.ratings[3], 17, 359);
        }
        // Reveals the clock image from the bottom up in proportion to dayTime / dayLength. For a
        // 20-pixel image drawn at y 10, half the day gives a clip top of 20 - 10 + 10 = 20, so the
        // lower half shows. dayLength must be non-zero. clipRect narrows the current clip, so
        // resetClip follows before any other drawing.
        graphics.clipRect(0, GraphicsTable.getSpriteHeight(356) - (GraphicsTable.getSpriteHeight(356) * GameScreen.dayTime / GameScreen.dayLength) + 10, GraphicsTable.screenWidth, GraphicsTable.getSpriteHeight(356));
        GraphicsTable.drawImage(graphics, centerHudX + 94, 10, 356);
        GraphicsTable.resetClip(graphics);
        // guestPatience is drawn over the clock using a different digit sprite.
        GraphicsTable.drawNumber(graphics, centerHudX + 108, 14, GameScreen.guestPatience, 17, 361);
    }

    /**
     * Draws a centred strip of 34-pixel icons, one for each avatar option with more than one
     * choice. The first loop moves the start 17 pixels left per such option, so three options
     * start 51 pixels left of centre. The current option gets a highlighted background and arrow
     * frames above and below it. Each icon previews the current choice for its slot.
     */
    public static void drawPartyIcons(Graphics graphics) {
        int iconY = (GraphicsTable.screenHeight - 8 - GraphicsTable.getSpriteHeight(2) - 32);
        int iconX = GraphicsTable.screenWidth / 2;
        int portraitSprite = 0;
        int portraitFrame = 0;
        for (int slot = 0; slot < 5; slot += 1) {
            if (GameScreen.avatarChoiceCounts[slot] > 1) {
                iconX -= 17;
            }
        }
        for (int slot = 0; slot < 5; slot += 1) {
            if (GameScreen.avatarChoiceCounts[slot] > 1) {
                if (GameScreen.avatarOption == slot) {
                    GraphicsTable.drawImage(graphics, iconX, iconY, 344);
                    GraphicsTable.drawSpriteFrame(graphics, iconX + 16, iconY - 4, 2, 5, 33);
                    GraphicsTable.drawSpriteFrame(graphics, iconX + 16, iconY + 4 + 32, 2, 6, 17);
                } else {
                    GraphicsTable.drawImage(graphics, iconX, iconY, 345);
                }
                // Previews use the same sprite bases as drawUnit for the chosen figure: top and
                // head choices act as frames, while body and feet choices are offsets added to the
                // base sprite.
                int figure = GameScreen.avatarChoices[0];
                if (slot == 0) {
                    portraitSprite = 21;
                    portraitFrame = figure;
                }
                if (slot > 0) {
                    if (figure == 0) {
                        switch (slot) {
                            case 1: {
                                portraitSprite = 260;
                                // Top choice 0 means none and gives frame -1, which the check
                                // below skips.
                                portraitFrame = GameScreen.avatarChoices[1] - 1;
                            }
                            break;

                            case 2: {
                                portraitSprite = 264;
                                portraitFrame = GameScreen.avatarChoices[2];
                            }
                            break;

                            case 3: {
                                portraitSprite = 268 + GameScreen.avatarChoices[3];
                                portraitFrame = 0;
                            }
                            break;

                            case 4: {
                                portraitSprite = 288 + GameScreen.avatarChoices[4];
                                portraitFrame = 0;
                            }
                            break;
                        }
                    } else {
                        switch (slot) {
                            case 1: {
                                portraitSprite = 261;
                                portraitFrame = GameScreen.avatarChoices[1] - 1;
                            }
                            break;

                            case 2: {
                                portraitSprite = 265;
                                portraitFrame = GameScreen.avatarChoices[2];
                            }
                            break;

                            case 3: {
                                portraitSprite = 273 + GameScreen.avatarChoices[3];
                                portraitFrame = 0;
                            }
                            break;

                            case 4: {
                                portraitSprite = 291 + GameScreen.avatarChoices[4];
                                portraitFrame = 0;
                            }
                            break;
                        }
                    }
                }

                if (portraitFrame >= 0) {
                    GraphicsTable.drawSpriteFrame(graphics, iconX + 16, iconY + 16, portraitSprite, portraitFrame, 3);
                }
                // Advances only for shown slots, so hidden options leave no gap.
                iconX += 34;
            }
        }
    }

    /**
     * Stacks rows of panel sprites upward from a start row until rowY reaches fillAmount. Each row
     * is a left cap, midCount middle pieces, an optional narrower piece and a right cap, centred
     * on screen. The first row uses the sprite set starting at 362 and later rows the set at 366.
     * With flipDirection, rows within 24 pixels of fillAmount switch to the set at 6. Sprite
     * heights must be positive or the loop never ends.
     */
    public static void drawColumn(Graphics graphics, int x, int y, int fillAmount, int cap, boolean flipDirection) {
        int edgeWidth = GraphicsTable.getSpriteWidth(366) + GraphicsTable.getSpriteWidth(369);
        int innerWidth = GameScreen.sliderBaseX + 32 - edgeWidth;
        int partCount = 0;
        int rowY;
        // Without flipDirection, the first row sits below the dialog label, placed from sliderMax,
        // y and the label height, and the width comes from sliderBaseX. With it, the first row is
        // at y + cap and the width is the screen width minus twice x.
        if (!flipDirection) {
            rowY = GameScreen.sliderMax - y - 8 + GameScreen.dialogLabel.height + 20;
        } else {
            rowY = y + cap;
            innerWidth = GraphicsTable.screenWidth - (x << 1) + 32 - edgeWidth;
        }
        int midCount = innerWidth / GraphicsTable.getSpriteWidth(367);
        int remainder;
        // A remainder wider than the narrow piece earns one more full middle piece; any smaller
        // remainder earns one narrow piece. A width of 100 with 16-pixel middles gives 6 pieces
        // and a remainder of 4, so with an 8-pixel narrow piece one narrow piece is added.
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

    /**
     * Draws the dialog panel sliding in. dialogTimer, as a percentage of screen height, sets how
     * far the panel has risen: 50 on a 320-pixel screen gives 160. The label is painted that far
     * above sliderMax. drawColumn fills rows from just below the label up to the top of the
     * screen, since fillAmount is 0.
     */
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

    /**
     * A negative frame draws nothing. Otherwise the frame of sprite 2 is drawn at the bottom-left
     * corner.
     */
    public static void drawLeftCursor(Graphics graphics, int frame) {
        if (frame >= 0) {
            GraphicsTable.drawSpriteFrame(graphics, 1, GraphicsTable.screenHeight - 1, 2, frame, 36);
        }
    }

    /**
     * Same as drawLeftCursor, but at the bottom-right corner.
     */
    public static void drawRightCursor(Graphics graphics, int frame) {
        if (frame >= 0) {
            GraphicsTable.drawSpriteFrame(graphics, GraphicsTable.screenWidth - 1, GraphicsTable.screenHeight - 1, 2, frame, 40);
        }
    }

    /**
     * Counts the decimal digits of the absolute value: 0 gives 1 and -305 gives 3. Math.abs leaves
     * Integer.MIN_VALUE negative, so that input gives 1. drawTopHud and drawLevelBadge use the
     * count to place sign sprites left of numbers.
     */
    public static int digitCount(int value) {
        int digits = 1;
        int current = Math.abs(value);
        while (current >= 10) {
            current /= 10;
            digits += 1;
        }
        return digits;
    }

    /**
     * Fills a horizontal strip of the given width by repeating sprite image from x, clipped to the
     * strip so the last copy is cut off. For x 0, width 50 and a 16-pixel sprite, copies land at
     * 0, 16, 32 and 48. Every copy uses frame 0. resetClip afterwards replaces the clip set here.
     */
    public static void drawBar(Graphics graphics, int x, int y, int width, int image, int transform, int frame) {
        int tileW = GraphicsTable.getSpriteWidth(image);
        int maxX = x + width - tileW;
        int curX = x;
        graphics.setClip(x, y, width, GraphicsTable.getSpriteHeight(image));
        GraphicsTable.drawSprite(graphics, x, y, image, 0);
        while ((curX = curX + tileW) < maxX) {
            GraphicsTable.drawSprite(graphics, curX, y, image, 0);
        }
        // The final copy lands at the first position not below maxX, which covers the end of the
        // strip.
        GraphicsTable.drawSprite(graphics, curX, y, image, 0);
        GraphicsTable.resetClip(graphics);
    }

}
