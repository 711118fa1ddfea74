/*
 * Computes the screen geometry shared by list-style panels and draws a research choice list from
 * it. initLayout and initRowLayout each derive static positions and sizes from the screen size,
 * font height and sprite heights, and both rebuild GameScreen's title and panel TextPanels.
 * initRowLayout also sizes the visible window over PlaylistState's entries and clamps its scroll.
 * paintRows only reads that state, so initRowLayout must run before it. Each row shows an icon, a
 * progress bar carrying a name or percentage, and stat decorations; which ones appear depends on
 * PlaylistState.altMode and GameScreen.choiceKind.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** Layout constants and configuration for list-based UI panels. */
public final class ListLayout {

    public static int sliderBarHeight;
    public static int tabX;
    public static int rightMargin;
    public static int boxX;
    public static int minItemWidth;
    public static int outerWidth;
    public static int outerHeight;
    public static int boxY;
    public static int labelTop;
    public static int rowHeight;
    public static int boxWidth;
    public static int boxHeight;
    public static int maxGroups;
    public static int scrollOffset;
    /**
     * Vertical shift added to every y coordinate at draw time in paintRows, so the list can move
     * without recomputing the layout; both init methods reset it to 0.
     */
    public static int offsetY;
    public static int itemsX;
    public static int itemsWidth;
    public static int innerPadding;
    public static int contentX;
    public static int contentWidth;
    public static int headerHeight;
    public static int itemsPerRow;
    public static int itemWidth;
    public static int itemSize;
    public static int tabsY;
    public static int itemsY;
    public static int infoX;
    public static int infoY;
    public static int infoWidth;
    public static int infoHeight;
    public static int visibleGroups;
    public static int expandMax;
    public static int expandHeight;
    public static int expandDir;
    public static int dragActive;
    public static int detailTop;
    public static int gutter;
    public static int leftOffset;
    public static int rowsTop;
    /**
     * paintRows uses this as the frame's height, not as a y coordinate: the header gap plus all
     * visible rows plus 2 * spacing.
     */
    public static int rowsBottom;
    /**
     * Number of rows drawn; it never exceeds PlaylistState.entryCount.
     */
    public static int rowCount;
    public static int visibleItems;
    public static int statScale;
    private static int sidePad;
    public static int spacing;
    private static int listWidth;
    private static int indentX;
    private static int nameWidth;
    /**
     * Vertical step between rows. A row's filled body is rowPitch - spacing tall, which leaves one
     * spacing as the gap between rows.
     */
    private static int rowPitch;
    private static int headerGap;
    private static int iconX;
    private static int iconY;
    private static int iconBox;
    private static int iconBoxInner;
    private static int textX;
    private static int textY;
    private static int textAreaWidth;
    private static int textAreaHeight;
    private static int statX;
    private static int statY;
    private static int statHeight;
    private static int scrollAnchor;
    /**
     * Seven-int attribute arrays passed to TextPanel.addText; slot 1 is left at 0 and slot 2 is
     * set to the font height.
     */
    private static int[] titleAttribs;
    private static int[] nameAttribs;

    /**
     * Sets up the track-style layout: the gutter, padding and content width follow from the screen
     * width and PlaylistState.trackCount, and the vertical values follow from the screen height,
     * font height and sprite heights. Both TextPanels are then recreated to fit contentWidth.
     */
    public static void initLayout() {
        ListLayout.scrollOffset = 0;
        ListLayout.offsetY = 0;
        ListLayout.spacing = 4;
        ListLayout.gutter = 16;
        
        ListLayout.leftOffset = 0;
        ListLayout.rowHeight = 32;
        ListLayout.labelTop = 36;
        
        // Example: with trackCount 7, neededWidth is 32 + 7 * 32 = 256. On a 240-pixel screen that
        // exceeds 232, so the gutter drops to 4 and innerPadding to 0, and contentWidth becomes
        // the full screen width.
        int neededWidth = ListLayout.gutter * 2 + PlaylistState.trackCount * ListLayout.rowHeight;
        
        if (neededWidth > GraphicsTable.screenWidth - 8) {
            ListLayout.gutter = 4;
        }
        
        ListLayout.innerPadding = ListLayout.gutter - 4;
        ListLayout.headerHeight = GraphicsTable.getFontHeight(1) + 6;
        
        int usableHeight = GraphicsTable.screenHeight - ListLayout.labelTop - ListLayout.headerHeight;
        
        ListLayout.contentWidth = GraphicsTable.screenWidth - (ListLayout.innerPadding << 1);
        // The assignment inside the expression also stores leftOffset as half the usable height.
        // contentX is that value plus labelTop, so it is built from vertical quantities only.
        ListLayout.contentX = (ListLayout.leftOffset = usableHeight / 2) + ListLayout.labelTop;
        ListLayout.detailTop = GraphicsTable.getSpriteHeight(27) + ListLayout.spacing;
        
        GameScreen.panelHeight = GraphicsTable.getFontHeight(1);
        GameScreen.panelLabel = new TextPanel(ListLayout.contentWidth - 16, GameScreen.panelHeight, 0);
        GameScreen.panelLabel.setDragOrigin(0, 0);
        
        TextPanel panel = GameScreen.panelLabel;
        panel.scrollBarX = ListLayout.contentWidth - 16 + 3;
        
        // expandMax is the screen height less sprite 2's height, contentX, the header and five
        // spacings. The three expansion fields then restart at 0.
        ListLayout.expandMax = GraphicsTable.screenHeight - GraphicsTable.getSpriteHeight(2) - ListLayout.contentX - ListLayout.headerHeight - ListLayout.spacing * 5;
        ListLayout.expandHeight = 0;
        ListLayout.expandDir = 0;
        ListLayout.dragActive = 0;
        
        GameScreen.titleBaseY = GraphicsTable.getFontHeight(1);
        GameScreen.titleLabel = new TextPanel(ListLayout.contentWidth - ListLayout.spacing * 3, GameScreen.titleBaseY, 5);
        GameScreen.titleLabel.setDragOrigin(20, 0);
    }

    /**
     * Derives the row geometry for a list area areaHeight pixels tall. The header takes headerGap,
     * each row takes rowPitch, and the leftover height is split to centre the frame. The method
     * also rebuilds both TextPanels and fills in the title text.
     */
    public static void initRowLayout(int areaHeight) {
        ListLayout.scrollOffset = 0;
        ListLayout.offsetY = 0;
        ListLayout.spacing = 4;
        ListLayout.scrollAnchor = 0;
        PlaylistState.scrollable = false;
        
        ListLayout.headerGap = ListLayout.spacing * 3 + GraphicsTable.getFontHeight(1);
        ListLayout.indentX = ListLayout.spacing * 3;
        
        int availHeight = areaHeight - (ListLayout.headerGap + ListLayout.spacing);
        
        ListLayout.sidePad = 2 * ListLayout.spacing;
        ListLayout.listWidth = GraphicsTable.screenWidth - 4 * ListLayout.spacing;
        ListLayout.iconBox = 48;
        ListLayout.iconY = ListLayout.spacing;
        ListLayout.textY = ListLayout.spacing;
        ListLayout.textAreaHeight = GraphicsTable.getFontHeight(1) + ListLayout.spacing;
        ListLayout.statY = ListLayout.spacing + ListLayout.textAreaHeight + ListLayout.spacing;
        ListLayout.statHeight = GraphicsTable.getSpriteHeight(19) + ListLayout.spacing;
        ListLayout.rowPitch = ListLayout.iconBox;
        
        // Row pitch is the taller of the 48-pixel icon box and the label plus stat strip, plus
        // three spacings. Example: font height 14 and sprite 19 height 10 give 18 + 14 = 32, so
        // the pitch is 48 + 12 = 60.
        if (ListLayout.rowPitch < ListLayout.textAreaHeight + ListLayout.statHeight) {
            ListLayout.rowPitch = ListLayout.textAreaHeight + ListLayout.statHeight;
        }
        
        ListLayout.rowPitch += ListLayout.spacing * 3;
        ListLayout.nameWidth = ListLayout.listWidth - 5 * ListLayout.spacing;
        ListLayout.nameWidth -= ListLayout.spacing;
        // Continuing the example with areaHeight 300: headerGap is 26, availHeight is 270 and
        // rowCount is 270 / 60 = 4. With 6 entries the list becomes scrollable; with 3 entries
        // rowCount drops to 3.
        ListLayout.rowCount = availHeight / ListLayout.rowPitch;
        
        if (ListLayout.rowCount > PlaylistState.entryCount) {
            ListLayout.rowCount = PlaylistState.entryCount;
        }
        if (ListLayout.rowCount < PlaylistState.entryCount) {
            PlaylistState.scrollable = true;
        }
        
        ListLayout.iconBoxInner = 48;
        // The chained assignment sets iconX to spacing. The text and stat areas both start right
        // of the icon box, at 4 + 48 + 4 = 56.
        ListLayout.textX = (ListLayout.iconX = ListLayout.spacing) + ListLayout.iconBoxInner + ListLayout.spacing;
        ListLayout.textAreaWidth = ListLayout.nameWidth - ListLayout.iconBoxInner - ListLayout.iconX - 2 * ListLayout.spacing;
        ListLayout.statX = ListLayout.iconX + ListLayout.iconBoxInner + ListLayout.spacing;
        
        // The unused height is halved; in the example (270 - 240) / 2 = 15, and that gap is added
        // to sprite 354's height.
        int gapTop = (availHeight - ListLayout.rowCount * ListLayout.rowPitch) / 2;
        
        ListLayout.rowsTop = gapTop + GraphicsTable.getSpriteHeight(354);
        ListLayout.rowsBottom = ListLayout.headerGap + (ListLayout.rowCount * ListLayout.rowPitch) + (ListLayout.spacing << 1);
        
        GameScreen.titleBaseY = GraphicsTable.getFontHeight(1);
        GameScreen.titleLabel = new TextPanel(ListLayout.listWidth - 20, GameScreen.titleBaseY, 5);
        GameScreen.titleLabel.setDragOrigin(20, 0);
        
        GameScreen.panelHeight = GraphicsTable.getFontHeight(1);
        GameScreen.panelLabel = new TextPanel(ListLayout.textAreaWidth - 4, GameScreen.panelHeight, 5);
        GameScreen.panelLabel.setDragOrigin(0, 0);
        
        String title;
        
        // The title text is chosen by choiceKind: one text for 0, one for 1 or 2, and one for any
        // other value.
        if (GameScreen.choiceKind == 0) {
            title = Text.get(65552);
        } else if (GameScreen.choiceKind == 2 || GameScreen.choiceKind == 1) {
            title = Text.get(65571);
        } else {
            title = Text.get(110);
        }
        
        ListLayout.titleAttribs = new int[7];
        ListLayout.nameAttribs = new int[7];
        
        ListLayout.titleAttribs[0] = 20;
        ListLayout.titleAttribs[2] = GraphicsTable.getFontHeight(1);
        ListLayout.titleAttribs[3] = 1;
        ListLayout.titleAttribs[4] = 0;
        ListLayout.titleAttribs[5] = 16777215;
        ListLayout.titleAttribs[6] = 16752800;
        
        ListLayout.nameAttribs[0] = 6;
        ListLayout.nameAttribs[2] = GraphicsTable.getFontHeight(1);
        ListLayout.nameAttribs[3] = 1;
        ListLayout.nameAttribs[4] = 0;
        ListLayout.nameAttribs[5] = 1644897;
        ListLayout.nameAttribs[6] = 0;
        
        GameScreen.titleLabel.resetScroll(0, 0);
        GameScreen.titleLabel.setSpeed(4, 0);
        GameScreen.titleLabel.setDragOrigin(20, 0);
        GameScreen.titleLabel.height = GraphicsTable.getFontHeight(1);
        GameScreen.titleLabel.addText(title, ListLayout.titleAttribs);
        
        GameScreen.panelLabel.resetScroll(0, 0);
        GameScreen.panelLabel.setSpeed(4, 0);
        GameScreen.panelLabel.setDragOrigin(20, 0);
        // The panel label gets no text here. paintRows fills it when a selected label is too wide
        // and GameScreen.scrollPending is set.
        GameScreen.panelLabel.height = GraphicsTable.getFontHeight(1) + 2;
        
        // Pulls the window back so it ends at the last entry. choiceIndex is relative to
        // choiceScroll, so it shifts to keep the same absolute entry selected. Example: 6 entries,
        // 4 rows, scroll 4 and index 1 (entry 5) become scroll 2 and index 3, which is still entry
        // 5.
        if (PlaylistState.choiceScroll + ListLayout.rowCount > PlaylistState.entryCount) {
            PlaylistState.choiceIndex += PlaylistState.choiceScroll - (PlaylistState.entryCount - ListLayout.rowCount);
            PlaylistState.choiceScroll = PlaylistState.entryCount - ListLayout.rowCount;
        }
    }

    /**
     * Draws the frame, the title and, if needed, the scroll indicator, then rowCount rows starting
     * at entry choiceScroll. Row content comes from the treatment table when PlaylistState.altMode
     * is set and from the upgrade table otherwise.
     */
    public static void paintRows(Graphics g) {
    	g.setColor(127, 0, 0);
        
        int background = 1644897;
        
        GraphicsTable.drawNineSlice(g, ListLayout.sidePad, ListLayout.rowsTop + ListLayout.offsetY, ListLayout.listWidth, ListLayout.rowsBottom, 340, -1, 4211630, true);
        
        if (GameScreen.titleLabel != null) {
            GameScreen.titleLabel.paint(g, ListLayout.sidePad + ListLayout.spacing * 3, ListLayout.rowsTop + (ListLayout.spacing << 1) + ListLayout.offsetY, 20);
        }
        
        // rowY leaves out offsetY, which is added at each draw call instead.
        int rowY = ListLayout.rowsTop + ListLayout.headerGap;
        
        if (PlaylistState.scrollable) {
            GraphicsTable.drawSpriteFrame(g, ListLayout.sidePad + ListLayout.listWidth - 4, ListLayout.rowsTop + ListLayout.headerGap + 2 + ListLayout.offsetY, 2, 5, 17);
            GraphicsTable.drawSpriteFrame(g, ListLayout.sidePad + ListLayout.listWidth - 4, ListLayout.rowsTop + ListLayout.rowsBottom - 2 * ListLayout.spacing - 2 + ListLayout.offsetY, 2, 6, 33);
            
            int scrollRange = PlaylistState.entryCount - 1;
            int scrollTrackHeight = ListLayout.rowsBottom - ListLayout.headerGap - 2 * ListLayout.spacing - 8 - 2 * GraphicsTable.getSpriteHeight(2);
            // The handle length is the track length scaled by the track length over the full list
            // height, with a minimum of 8 pixels. Example: a 200-pixel track and 6 entries of
            // pitch 60 give 40000 / 360 = 111.
            int handleHeight = scrollTrackHeight * scrollTrackHeight / (PlaylistState.entryCount * ListLayout.rowPitch);
            
            if (handleHeight < 8) {
                handleHeight = 8;
            }
            
            // The position uses the absolute selected entry, so entry 0 puts the handle at the top
            // and entry entryCount - 1 at the bottom. In the example, entry 5 gives 5 * 89 / 5 =
            // 89.
            int scrollPos = (PlaylistState.choiceScroll + PlaylistState.choiceIndex) * (scrollTrackHeight - handleHeight) / scrollRange;
            
            // Three nested rectangles form the handle: a 9-pixel outer fill, a 7-pixel inner fill
            // and a 3-pixel strip.
            g.setColor(0);
            g.fillRect(ListLayout.sidePad + ListLayout.listWidth - 4 - 4, ListLayout.rowsTop + ListLayout.headerGap + 4 + scrollPos + GraphicsTable.getSpriteHeight(2) + ListLayout.offsetY, 9, handleHeight);
            g.setColor(15395309);
            g.fillRect(ListLayout.sidePad + ListLayout.listWidth - 4 - 4 + 1, ListLayout.rowsTop + ListLayout.headerGap + 4 + scrollPos + GraphicsTable.getSpriteHeight(2) + 1 + ListLayout.offsetY, 7, handleHeight - 2);
            g.setColor(6841473);
            g.fillRect(ListLayout.sidePad + ListLayout.listWidth - 4 - 4 + 1, ListLayout.rowsTop + ListLayout.headerGap + 4 + scrollPos + GraphicsTable.getSpriteHeight(2) + 2 + ListLayout.offsetY, 3, handleHeight - 3);
        }
        
        for (int i = 0; i < ListLayout.rowCount; i++) {
            byte entry = PlaylistState.choiceItems[PlaylistState.choiceScroll + i];
            
            g.setColor(background);
            
            // The selected row first gets a yellow rectangle reaching half a spacing beyond its
            // top-left corner, and then its body is filled in a different colour.
            if (PlaylistState.choiceIndex == i) {
                g.setColor(255, 255, 0);
                g.fillRect(ListLayout.sidePad + ListLayout.indentX - ListLayout.spacing / 2, rowY - ListLayout.spacing / 2 + ListLayout.offsetY, ListLayout.nameWidth + ListLayout.spacing, ListLayout.rowPitch);
                g.setColor(8091350);
            }
            
            g.fillRect(ListLayout.sidePad + ListLayout.indentX, rowY + ListLayout.offsetY, ListLayout.nameWidth, ListLayout.rowPitch - ListLayout.spacing);
            
            if (PlaylistState.altMode) {
                g.setColor(127, 127, 127);
                g.fillRect(ListLayout.sidePad + ListLayout.indentX + ListLayout.iconX, rowY + ListLayout.iconY + ListLayout.offsetY, ListLayout.iconBoxInner, ListLayout.iconBox);
                
                // A treatment that is not yet researched shows sprite 68 frame 0 instead of its
                // own icon.
                if (GameState.isTreatmentResearched(entry)) {
                    GraphicsTable.drawSpriteFrame(g, ListLayout.sidePad + ListLayout.indentX + ListLayout.iconX + ListLayout.iconBoxInner / 2, rowY + ListLayout.iconY + ListLayout.iconBoxInner / 2 + ListLayout.offsetY, GameData.treatments[entry][2], GameData.treatments[entry][3], 3);
                } else {
                    GraphicsTable.drawSpriteFrame(g, ListLayout.sidePad + ListLayout.indentX + ListLayout.iconX + ListLayout.iconBoxInner / 2, rowY + ListLayout.iconY + ListLayout.iconBoxInner / 2 + ListLayout.offsetY, 68, 0, 3);
                }
            } else {
                if (PlaylistState.choiceIndex == i) {
                    GraphicsTable.drawNineSlice(g, ListLayout.sidePad + ListLayout.indentX + ListLayout.iconX, rowY + ListLayout.iconY + ListLayout.offsetY, ListLayout.iconBoxInner, ListLayout.iconBox, 348, -1, 2763213, true);
                } else {
                    GraphicsTable.drawNineSlice(g, ListLayout.sidePad + ListLayout.indentX + ListLayout.iconX, rowY + ListLayout.iconY + ListLayout.offsetY, ListLayout.iconBoxInner, ListLayout.iconBox, 349, -1, 3290271, true);
                }
                
                GraphicsTable.drawSpriteFrame(g, ListLayout.sidePad + ListLayout.indentX + ListLayout.iconX + ListLayout.iconBoxInner / 2, rowY + ListLayout.iconY + ListLayout.iconBoxInner / 2, GameData.upgradeTable[entry][2], GameData.upgradeTable[entry][3], 3);
            }
            
            g.setColor(192, 192, 192);
            g.fillRect(ListLayout.sidePad + ListLayout.indentX + ListLayout.textX, rowY + ListLayout.textY + ListLayout.offsetY, ListLayout.textAreaWidth, ListLayout.textAreaHeight);
            
            int progressWidth = ListLayout.textAreaWidth - 2;
            int fillWidth;
            int progress;
            
            if (PlaylistState.altMode) {
                if (GameState.isTreatmentResearched(entry)) {
                    fillWidth = progressWidth;
                    progress = 0;
                } else {
                    // Research left runs from 0 up to cost * 100, with the cost in column 0.
                    // progress is therefore the percent still to research and fillWidth the
                    // researched share. Example: cost 5, left 200 and progressWidth 100 give
                    // fillWidth 60 and progress 40, which is later shown as "60%".
                    fillWidth = progressWidth - GameState.treatmentResearchLeft[entry] * progressWidth / (GameData.treatments[entry][0] * 100);
                    progress = GameState.treatmentResearchLeft[entry] / GameData.treatments[entry][0];
                }
            } else {
                if (GameState.isUpgradeResearched(entry)) {
                    fillWidth = progressWidth;
                    progress = 0;
                } else {
                    fillWidth = progressWidth - GameState.upgradeResearchLeft[entry] * progressWidth / (GameData.upgradeTable[entry][0] * 100);
                    progress = GameState.upgradeResearchLeft[entry] / GameData.upgradeTable[entry][0];
                }
            }
            
            if (fillWidth > 0) {
                g.setColor(255, 255, 255);
                g.fillRect(ListLayout.sidePad + ListLayout.indentX + ListLayout.textX + 1, rowY + ListLayout.textY + 1 + ListLayout.offsetY, fillWidth, ListLayout.textAreaHeight - 2);
            }
            
            String label = "";
            
            g.setClip(ListLayout.sidePad + ListLayout.indentX + ListLayout.textX + 2, rowY + ListLayout.textY + ListLayout.offsetY, ListLayout.textAreaWidth - 4, ListLayout.textAreaHeight);
            
            int textAlign = 3;
            int textOffset = ListLayout.textAreaWidth / 2;
            boolean needsScrolling = false;
            
            // Label priority: a progress between 1 and 99 shows as a percentage. Otherwise the
            // entry's name is shown, except that in altMode a treatment at progress 100 shows text
            // 65690.
            if (progress == 100) {
                label = Text.get(65690);
            }
            
            if (progress == 0 || !PlaylistState.altMode) {
                if (PlaylistState.altMode) {
                    label = Text.get(GameData.treatments[entry][1]);
                } else {
                    label = Text.get(GameData.upgradeTable[entry][1]);
                }
            }
            
            if (progress > 0 && progress < 100) {
                label = "" + (100 - progress) + "%";
            }
            
            // A label wider than the clipped area switches from textAlign 3 at the middle to
            // textAlign 6 two pixels in from the left edge. Only the selected row scrolls it
            // through panelLabel; the other rows stay clipped.
            if (GraphicsTable.measureString(label, GraphicsTable.getFont(1)) > ListLayout.textAreaWidth - 4) {
                textAlign = 6;
                textOffset = 2;
                if (PlaylistState.choiceIndex == i) {
                    needsScrolling = true;
                }
            }
            
            if (needsScrolling) {
                // panelLabel is rebuilt only when scrollPending is set, and the flag is cleared
                // here, so the rebuild does not happen on every frame.
                if (GameScreen.scrollPending) {
                    GameScreen.panelLabel.reset(ListLayout.textAreaWidth - 4, GameScreen.panelHeight, 5);
                    GameScreen.panelLabel.addText(label, ListLayout.nameAttribs);
                    GameScreen.panelLabel.resetScroll(0, 0);
                    GameScreen.panelLabel.setSpeed(4, 0);
                    GameScreen.scrollPending = false;
                }
                
                if (GameScreen.panelLabel != null) {
                    GameScreen.panelLabel.paint(g, ListLayout.sidePad + ListLayout.indentX + ListLayout.textX + textOffset, rowY + ListLayout.textY + ListLayout.textAreaHeight / 2 + ListLayout.offsetY, textAlign);
                }
            } else {
                GraphicsTable.drawText(g, ListLayout.sidePad + ListLayout.indentX + ListLayout.textX + textOffset, rowY + ListLayout.textY + ListLayout.textAreaHeight / 2 + ListLayout.offsetY, label, 1, textAlign, 0, 1644897, 0);
            }
            
            // Restores the full-screen clip that was narrowed for the label.
            g.setClip(0, 0, GraphicsTable.screenWidth, GraphicsTable.screenHeight);
            
            if (GameScreen.choiceKind == 0) {
                // Adding 100000 keeps scores down to -100000 non-negative before the %, because
                // Java's remainder takes the sign of the dividend, so fit lands in 0..999.
                int fit = (BattleState.scoreSlot(entry, false) + 100000) % 1000;
                int red = 255 - fit;
                int green = fit + 128;
                
                // The shift binds looser than the subtraction, so this is (fit - 96) * 4. Example:
                // fit 100 gives red 155 - 16 = 139 and green 228; fit 10 gives red 245 and green
                // 138 - 88 = 50.
                if (fit > 96) {
                    red -= fit - 96 << 2;
                }
                
                if (fit < 32) {
                    green -= 32 - fit << 2;
                }
                
                g.setColor(red, green, 0);
                g.drawRect(ListLayout.sidePad + ListLayout.indentX + ListLayout.statX, rowY + ListLayout.statY + ListLayout.offsetY, ListLayout.textAreaWidth - 1, ListLayout.statHeight - 1);
                g.fillRect(ListLayout.sidePad + 5 * GraphicsTable.getSpriteWidth(19) + ListLayout.indentX + ListLayout.statX + ListLayout.spacing / 2 + 1, rowY + ListLayout.statY + ListLayout.offsetY, ListLayout.textAreaWidth - 5 * GraphicsTable.getSpriteWidth(19) - ListLayout.spacing / 2 - 1, ListLayout.statHeight);
            }
            
            if (GameScreen.choiceKind < 3) {
                int iconX = ListLayout.sidePad + ListLayout.indentX + ListLayout.statX + ListLayout.spacing / 2;
                
                for (int t = 0; t < 4; t++) {
                    // For t = 0 to 3, treatment columns 5 to 8 give how many copies of sprite 19
                    // frame t to draw side by side.
                    for (int j = 0; j < GameData.treatments[entry][t + 5]; j++) {
                        GraphicsTable.drawSprite(g, iconX, rowY + ListLayout.statY + ListLayout.spacing / 2 + ListLayout.offsetY, 19, t);
                        iconX += GraphicsTable.getSpriteWidth(19);
                    }
                }
            }
            
            if (GameScreen.choiceKind == 0) {
                // The number ends at the label area's right edge less half a spacing. The sprite
                // 24 prefix is moved left by digitCount times sprite 27's width so that it sits
                // before the digits.
                GraphicsTable.drawNumber(g, ListLayout.sidePad + ListLayout.indentX + ListLayout.textAreaWidth + ListLayout.textX - ListLayout.spacing / 2, rowY + ListLayout.statY + ListLayout.spacing / 2 + ListLayout.offsetY, GameData.treatments[entry][4], 24, 27);
                GraphicsTable.drawSpriteFrame(g, ListLayout.sidePad + ListLayout.indentX + ListLayout.textAreaWidth + ListLayout.textX - ListLayout.spacing / 2 - GraphicsTable.getSpriteWidth(27) * MapRenderer.digitCount(GameData.treatments[entry][4]), rowY + ListLayout.statY + ListLayout.spacing / 2 + ListLayout.offsetY, 24, 0, 24);
            } else {
                int iconCount;
                
                if (PlaylistState.altMode) {
                    // The count is research left divided by 1000, and it is drawn only when it is
                    // at least 1.
                    iconCount = GameState.treatmentResearchLeft[entry] / 1000;
                } else {
                    iconCount = GameState.upgradeResearchLeft[entry] / 1000;
                }
                
                if (iconCount > 0) {
                    GraphicsTable.drawNumber(g, ListLayout.sidePad + ListLayout.indentX + ListLayout.textAreaWidth + ListLayout.textX - ListLayout.spacing / 2, rowY + ListLayout.statY + ListLayout.spacing / 2 + ListLayout.offsetY, iconCount, 24, 27);
                    GraphicsTable.drawSpriteFrame(g, ListLayout.sidePad + ListLayout.indentX + ListLayout.textAreaWidth + ListLayout.textX - ListLayout.spacing / 2 - GraphicsTable.getSpriteWidth(27) * MapRenderer.digitCount(iconCount), rowY + ListLayout.statY + ListLayout.spacing / 2 + ListLayout.offsetY, 24, 1, 24);
                }
            }
            
            rowY += ListLayout.rowPitch;
        }
    }
}
