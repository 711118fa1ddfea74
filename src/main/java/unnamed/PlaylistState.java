/*
 * Holds, in static fields, the state of several in-game panels: the tabs of buildable object
 * types, the actions offered for a selected object, a list of staff kinds, and a choice list of
 * treatments or upgrades. reset() allocates the arrays from GameData and must run before rebuild,
 * assignTrack or setSlot fill them. selectItem, selectTrack and startTrack write titles and
 * descriptions into the GameScreen text panels. startTrack also opens staff lists, choice lists or
 * GameBoard dialogs. nextPage and prevPage step GameScreen's avatar option rather than any field
 * here.
 */
package unnamed;

/** State of the build menu, the object action panel, the staff list and the choice lists. */
public final class PlaylistState {
    // first tile-object id of each object type, numbered as GameBoard.init does
    public static int[] firstTileId;

    /**
     * For each compact group index, the type ids in that tab. Only the first groupSizes[g] bytes
     * are valid.
     */
    public static byte[][] groupItems;
    public static int[] groupSizes;
    /**
     * Maps a compact group index back to its tab number, 1 to 22.
     */
    public static int[] groupLabels;
    /**
     * The number of non-empty tabs. selectItem reads groupIndex + groupOffset as the current
     * group.
     */
    public static int groupCount;
    public static int groupIndex;
    public static int groupOffset;
    public static int itemIndex;
    public static int itemOffset;
    public static int editMode;
    /**
     * Set by selectItem from the type's entry [3] and its rating bonus.
     */
    public static int heat;
    public static int rating;
    public static int blinkTimer;
    public static boolean showSlider;

    // action ids: 0 info, 1 move, 2 sell, 3 use, 4 staff, 5 price, 6 statistics (icon frame id%6)
    public static int[] trackOrder;
    /**
     * The number of valid entries in trackOrder.
     */
    public static int trackCount;
    public static int trackIndex;
    /**
     * The price option chosen by selectTrack from the object kind.
     */
    public static int optionIndex;
    /**
     * True when the selected action is the price action, id 5.
     */
    public static boolean sliderMode;

    // staff kinds (rows of GameData.staffTypes)
    public static int[] slotIds;
    /**
     * Only the first slotCount entries of slotIds are valid. setSlot resets slotCursor to 0 every
     * time it fills the list.
     */
    public static int slotCount;
    public static int slotCursor;

    /**
     * Row numbers for the choice list. Only the first entryCount entries are used.
     */
    public static byte[] choiceItems;
    public static int entryCount;
    public static int choiceScroll;
    public static int choiceIndex;
    /**
     * True for the treatment list and false for upgrades.
     */
    public static boolean altMode;
    public static boolean scrollable;

    public static void reset() {
        firstTileId = new int[GameData.objects.length];
        int id = 1;
        for (int t = 0; t < firstTileId.length; t++) {
            if (GameData.objects[t].length > 0) {
                firstTileId[t] = id;
                // For example, a type whose first two entries are 2 and 2, starting at id 1, takes
                // ids 1 to 4, so the next type starts at 5. Types with no data keep 0 and take no
                // ids.
                id += GameData.objects[t][0] * GameData.objects[t][1];
            }
        }
        // 23 slots give room for tabs 1 to 22 even if every tab is non-empty.
        groupItems = new byte[23][firstTileId.length];
        groupSizes = new int[23];
        groupLabels = new int[23];
        trackOrder = new int[8];
        // Room for every staff type plus 10 more entries.
        slotIds = new int[GameData.staffTypes.length + 10];
    }

    // one tab per object category, holding the types that have a price
    public static void rebuild() {
        groupCount = 0;
        // Tab 0 is never listed.
        for (int tab = 1; tab < 23; tab++) {
            int n = 0;
            for (int t = 0; t < GameData.objects.length; t++) {
                // A type joins the tab when its entry [5] equals the tab and its entry [6] is not
                // above the current level.
                if (GameData.objects[t].length > 0 && GameData.objects[t][5] == tab && GameData.objects[t][6] <= GameScreen.currentLevel) {
                    groupItems[groupCount][n++] = (byte) t;
                }
            }
            // Empty tabs get no group, so group indices are packed and differ from tab numbers.
            if (n > 0) {
                groupSizes[groupCount] = n;
                groupLabels[groupCount++] = tab;
            }
        }
    }

    public static void selectItem(final int type) {
        heat = GameData.objects[type][3];
        rating = GameBoard.getRatingBonus(type, true);
        // The slider shows when the current group has more items than one row holds. The
        // description panel is then shortened by the slider bar's height.
        showSlider = groupSizes[groupIndex + groupOffset] > ListLayout.itemsPerRow;
        TextPanel p = GameScreen.titleLabel;
        // Each panel is reset with its own width and flags, filled with text, and scrolled back to
        // the top.
        p.reset(p.width, GameScreen.titleBaseY, p.flags);
        p.addText(Text.get(GameData.objects[type][15]), new int[] {20, 0, 0, 1, 0, 0xFFFFFF, 0});
        p.resetScroll(0, 0);
        p = GameScreen.panelLabel;
        p.reset(p.width, GameScreen.panelHeight - (showSlider ? ListLayout.sliderBarHeight : 0), p.flags);
        p.addText(Text.get(65758) + ": " + heat + "\n" + Text.get(0) + ": +" + rating, new int[] {20, 0, 0, 1, 0, 0xFFFFFF, 0});
        p.resetScroll(0, 0);
    }

    // fromObject is false when the panel was reached through a unit queued at the object
    public static void assignTrack(final int objType, final boolean fromObject) {
        // kind is the object's entry [17]. The checks below append actions in a fixed order: info
        // always, and move and sell last.
        int kind = GameData.objects[objType][17];
        trackCount = 0;
        trackIndex = 0;
        if (kind == 2 || kind == 3 || kind == 4 || kind == 8 || kind == 9 || kind == 10 || kind == 17 || kind == 18) {
            trackOrder[trackCount++] = 3;
        }
        if (kind == 2 || kind == 3 || kind == 4 || kind == 10) {
            trackOrder[trackCount++] = 4;
        }
        if (kind == 7 || (kind >= 11 && kind <= 14)) {
            trackOrder[trackCount++] = 5;
        }
        if (kind == 10) {
            trackOrder[trackCount++] = 6;
        }
        // For example, kind 10 reached from the object gives 3, 4, 6, 0, 1, 2, six entries, which
        // is the most any kind gets, within the 8 slots.
        trackOrder[trackCount++] = 0;
        // Move and sell need the panel to come from the object itself and a kind below 21.
        if (fromObject && kind < 21) {
            trackOrder[trackCount++] = 1;
            trackOrder[trackCount++] = 2;
        }
    }

    public static void selectTrack(final int objType, final int index) {
        int kind = GameData.objects[objType][17];
        sliderMode = trackOrder[index] == 5;
        // the price options in the order UnitAi.rollStat uses them
        optionIndex = kind == 11 ? 0 : kind == 12 ? 1 : kind == 7 ? 2 : kind == 14 ? 3 : 4;
        TextPanel p = GameScreen.titleLabel;
        p.reset(p.width, p.height, p.flags);
        // The action title is text 66016 plus the action id.
        p.addText(Text.get(66016 + trackOrder[index]), new int[] {20, 0, 0, 1, 0, 0xFFFFFF, 0});
        p.resetScroll(0, 0);
    }

    public static void startTrack(final int actionId, final boolean execute, final boolean sound) {
        int type = GameScreen.movedType;
        int kind = GameData.objects[type][17];
        if (actionId == 0 || actionId == 5) {
            // info and price show their text (and the price slider) in the expanding panel
            TextPanel p = GameScreen.panelLabel;
            p.reset(p.width, p.height, p.flags);
            p.addText(actionId == 5 ? Text.get(65758) : Text.get(GameData.objects[type][15]) + "\n" + Text.get(65758) + ": "
                    + GameData.objects[type][3] + "\n" + Text.get(0) + ": +" + GameBoard.getRatingBonus(type, false),
                    new int[] {20, 0, 0, 1, 0, 0xFFFFFF, 0});
            p.resetScroll(0, 0);
            // Without execute, only the text is filled. The panel expands only on execute. Both
            // paths return before closeInfo, so the info panel stays open.
            if (execute) {
                ListLayout.expandDir = 1;
            }
            return;
        }
        // Other actions do nothing until they are executed.
        if (!execute) {
            return;
        }
        if (actionId == 4 || (actionId == 3 && kind == 9)) {
            // staff picker: hired staff to send here, or staff kinds to hire here
            GameScreen.choiceMode = actionId == 4 ? 0 : 1;
            // Action 4 lists hired staff (mode 0). Using a kind-9 object lists the kinds that can
            // be hired (mode 2).
            setSlot(actionId == 4 ? 0 : 2, -1);
            // An empty list plays sound channel 7 and returns early, leaving the info panel open.
            if (slotCount == 0) {
                if (sound) {
                    Sound.queueChannel(7);
                }
                return;
            }
            // The view target and cursor are copied to the saved fields before the staff list
            // opens.
            GameScreen.savedViewTargetX = GameScreen.viewTargetX;
            GameScreen.savedViewTargetY = GameScreen.viewTargetY;
            GameScreen.savedCursorX = GameScreen.cursorX;
            GameScreen.savedCursorY = GameScreen.cursorY;
            GameScreen.staffListOpen = true;
            GameScreen.staffDialog = true;
            GameScreen.staffSelect = true;
        } else if (actionId == 3 && (kind == 3 || kind == 4)) {
            // research a treatment (list 1) or an upgrade (list 3) in person
            openBoard(kind == 3 ? 1 : 3);
            if (entryCount == 0) {
                if (sound) {
                    Sound.queueChannel(7);
                }
                return;
            }
            GameScreen.choiceOpen = true;
            GameScreen.choiceKind = kind == 3 ? 1 : 3;
            // The row area is the screen height less 24 and less the height of sprite 354.
            ListLayout.initRowLayout(GraphicsTable.screenHeight - 24 - GraphicsTable.getSpriteHeight(354));
        } else if (actionId == 3 && kind == 8) {
            GameBoard.showDialog(8);
        } else if (actionId == 3) {
            // Any other use action issues move order 0.
            UnitManager.issueMoveOrder(0);
        } else if (actionId == 1) {
            GameBoard.beginMove(type);
        } else if (actionId == 2) {
            // The sell price is half of entry [3], rounded down, so 75 gives 37.
            GameScreen.dialogPrice = GameData.objects[type][3] / 2;
            GameBoard.showDialog(5);
        } else {
            // The remaining action, statistics (6), opens dialog 12.
            GameBoard.showDialog(12);
        }
        // Every executed action that did not return early closes the info panel here.
        GameBoard.closeInfo();
    }

    // the staff member of kind slotIds[slot] (staffTable row), or -1 if that kind is not on the map
    public static int trackAt(final int slot) {
        // Returns the first matching row. Rows whose entry [1] is 0 are skipped.
        for (int j = 0; j < UnitAi.staffTable.length; j++) {
            if (UnitAi.staffTable[j][1] != 0 && UnitAi.staffTable[j][13] == slotIds[slot]) {
                return j;
            }
        }
        return -1;
    }

    // mode 0: hired staff; 1: the staff member of unit `unit`; 2: kinds that can be hired now
    public static void setSlot(final int mode, final int unit) {
        slotCount = 0;
        slotCursor = 0;
        if (mode == 1) {
            // The unit's entry [0] minus 200 is its row in staffTable.
            slotIds[slotCount++] = UnitAi.staffTable[UnitManager.unitTable[unit][0] - 200][13];
        } else if (mode == 0) {
            for (int j = 0; j < UnitAi.staffTable.length; j++) {
                // Only staff whose entry [1] is 4 are listed.
                if (UnitAi.staffTable[j][1] == 4) {
                    slotIds[slotCount++] = UnitAi.staffTable[j][13];
                }
            }
        } else {
            // In free play the part index is GameScreen.lastLevelIndex instead of the current
            // part.
            int[] kinds = GameData.staffKinds[GameScreen.currentLevel][GameScreen.freePlayMode ? GameScreen.lastLevelIndex : GameScreen.currentLevelPart];
            for (int k = 0; k < kinds.length; k++) {
                // Kinds whose roomStaffState is 4 are left out.
                if (GameScreen.roomStaffState[kinds[k]] != 4) {
                    slotIds[slotCount++] = kinds[k];
                }
            }
        }
    }

    // kinds 0-2 list the treatments of this mission, kinds 3-4 the upgrades whose prerequisite is met
    public static void openBoard(final int kind) {
        // Kinds below 3 use the treatment count, and all others use the upgrade count.
        altMode = kind < 3;
        int n = altMode ? GameState.treatmentsOffered : GameState.upgradesOffered;
        choiceItems = new byte[n];
        entryCount = 0;
        for (int r = 0; r < n; r++) {
            // Treatments list every row. Upgrades list only rows for which hasBlockedRange(r, n)
            // is true, so entryCount can be below n.
            if (altMode || GameState.hasBlockedRange(r, n)) {
                choiceItems[entryCount++] = (byte) r;
            }
        }
        choiceIndex = 0;
        choiceScroll = 0;
        GameScreen.scrollPending = true; // a long name of the first row scrolls from the start
    }

    // avatar editor: the next/previous option with a choice
    public static boolean nextPage() {
        // Skips options with fewer than two choices. Returns false and leaves avatarOption
        // unchanged when no later option has a choice.
        for (int i = GameScreen.avatarOption + 1; i < GameScreen.avatarChoiceCounts.length; i++) {
            if (GameScreen.avatarChoiceCounts[i] >= 2) {
                GameScreen.avatarOption = i;
                return true;
            }
        }
        return false;
    }

    public static void prevPage() {
        // The same search run backwards. Nothing changes when no earlier option has a choice.
        for (int i = GameScreen.avatarOption - 1; i >= 0; i--) {
            if (GameScreen.avatarChoiceCounts[i] >= 2) {
                GameScreen.avatarOption = i;
                return;
            }
        }
    }
}
