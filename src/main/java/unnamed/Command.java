/*
 * Runs one entry of the menu stack. open() loads a menu's rows from the TYPES and ROWS tables:
 * rows whose first entry is below 100 set the title and soft keys through MenuRenderer, and every
 * other row becomes an int[] item. refresh() lays the items out, builds each item's wrapped text
 * and places the focus. handleKey moves the focus, scrolls, or runs item and soft-key commands
 * through HG. setItem and back move between menu states using a history stack of {state, focus}
 * pairs. drawItems publishes each row's rectangle in the static draw fields that the draw helpers
 * read during MenuRenderer's callback.
 */
package unnamed;

import game.HG;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 菜单引擎：菜单栈中的一项。
 */
public final class Command {
	/**
	 * The rectangle of the row drawItems is drawing now. These fields are static so the draw
	 * helpers can place text without taking the rectangle as arguments, and they are only
	 * meaningful during a drawItems pass.
	 */
	public static int drawX;
	public static int drawY;
	public static int drawWidth;
	public static int drawHeight;
	/**
	 * The vertical centre line at which drawLabel places a label or its marquee.
	 */
	public static int rowY;
	/**
	 * The cached marquee layout for a focused label that is too wide to fit. It is shared by every
	 * menu and is rebuilt only when marqueeText differs from the label being drawn.
	 */
	private static int[] marquee;
	private static String marqueeText;
	/**
	 * The menu type, TYPES[state]. Type 3 is a popup, and isBase is false only for that type.
	 */
	public int type;
	public boolean isBase;
	public boolean wrapText;
	public boolean showLeftArrow;
	public boolean showRightArrow;
	public int width;
	public int height;
	public int anchorX;
	public int anchorY;
	public int left;
	public int top;
	public int clipWidth;
	public int clipHeight;
	/**
	 * A value of -1 means there is no soft-key command. open() resets it, and a soft-key parameter
	 * row may set it.
	 */
	public int leftSoftCommand;
	public int leftSoftArg;
	public int leftSoftIcon;
	public int rightSoftCommand;
	public int rightSoftArg;
	public int rightSoftIcon;
	/**
	 * The index into TYPES and ROWS of the menu shown now.
	 */
	private int state;
	/**
	 * The item that refresh(false) tries to focus. A value of -1 lets refresh pick the first
	 * selectable item.
	 */
	private int focusItem;
	/**
	 * The index of the focused item, or -1 when no item is selectable.
	 */
	private int focus;
	/**
	 * The pixel offset of the content. It is negative when clampScroll centres content that is
	 * shorter than the view.
	 */
	private int scroll;
	private String title;
	/**
	 * Each item is an int[] of at least 9 entries. [0] is the kind (201 and up can be selected),
	 * [1] the pixel height, bit 0 of [2] the disabled flag, [4] and [5] the command and argument
	 * for kinds 0xc9 to 0xcb, and [7] the toggle of kind 0xcc.
	 */
	private Vector items = new Vector();
	/**
	 * The wrapped lines of each item, parallel to items and rebuilt by refresh.
	 */
	private Object[] texts = new Object[0];
	/**
	 * A stack of {state, focus} pairs that setItem pushes and back pops.
	 */
	private Vector history = new Vector();

	public Command() {
	}

	/**
	 * Opens the menu without laying it out, so refresh must run before keys or drawing.
	 */
	public Command(final int state) {
		this();
		open(state, -1);
	}

	/** The menu table is compiled in (TYPES, ROWS). */
	public static void readMenuTable() {
	}

	/**
	 * Loads menu state from the tables. Focus, layout and the text array are left to refresh.
	 */
	public void open(final int state, final int focusItem) {
		this.state = state;
		this.focusItem = focusItem;
		items.removeAllElements();
		title = null;
		// Soft keys start as "none", and a soft-key parameter row may set them while the rows are
		// read.
		leftSoftCommand = leftSoftArg = rightSoftCommand = rightSoftArg = -1;
		scroll = 0;
		type = TYPES[state];
		isBase = type != 3;
		wrapText = true;
		int[][] table = ROWS[state];
		for (int i = 0; i < table.length; i++) {
			// Each row is padded to at least 9 entries, so code can read any index up to 8 even
			// when the table row is shorter. The copy also keeps shared table rows such as SELECT
			// from being changed by item edits like the 0xcc toggle.
			int[] row = new int[Math.max(9, table[i].length)];
			System.arraycopy(table[i], 0, row, 0, table[i].length);
			if (row[0] < 100) {
				MenuRenderer.applyParam(this, row[0], row);
			} else {
				items.addElement(row);
			}
		}
		// This runs after every row is read, so per-state changes see the complete item list.
		MenuRenderer.applyState(this, state);
	}

	/**
	 * layoutItems must run first, because width, anchorX and anchorY come from it. width acts as
	 * the total horizontal margin: half of it goes on the left and clipWidth is the rest of the
	 * screen. The view height leaves anchorY above and anchorX below.
	 */
	public void refresh(final boolean keepFocus) {
		MenuRenderer.layoutItems(this);
		left = width / 2;
		clipWidth = GraphicsTable.screenWidth - width;
		top = anchorY;
		clipHeight = GraphicsTable.screenHeight - anchorY - anchorX;
		// texts is resized to the current item count, so a slot passed to createItem must be below
		// items.size().
		texts = new Object[items.size()];
		for (int i = 0; i < texts.length; i++) {
			int[] item = getItem(i);
			texts[i] = MenuRenderer.createItemData(this, i, item[0], item);
		}
		// With keepFocus the old index stays. After items are added or removed it may point at
		// another item or none, and the selectability check below then moves it.
		if (!keepFocus) {
			focus = focusItem;
		}
		// Falls back to the first selectable item from the top, or to -1 when there is none.
		if (!isSelectable(focus)) {
			focus = next(-1, 1);
		}
		setFocus(focus);
	}

	public void setItem(final int state, final int focusItem, final boolean playSound) {
		// Saves the current state and focus so that back() returns to the same item.
		history.addElement(new int[] { this.state, focus });
		open(state, focusItem);
		refresh(false);
	}

	/**
	 * With no history the whole menu is popped, except state 0, which stays.
	 */
	public void back() {
		if (!history.isEmpty()) {
			int[] prev = (int[]) history.lastElement();
			history.removeElementAt(history.size() - 1);
			open(prev[0], prev[1]);
			refresh(false);
		} else if (state != 0) {
			HG.popMenu();
		}
	}

	/**
	 * Looks at every saved state in the history as well as the current one.
	 */
	public boolean isOnStack(final int state) {
		for (int i = 0; i < history.size(); i++) {
			if (((int[]) history.elementAt(i))[0] == state) {
				return true;
			}
		}
		return this.state == state;
	}

	public boolean handleKey(final int key, final boolean isDoublePress, final boolean held) {
		int[] item = focus >= 0 ? getItem(focus) : null;
		switch (key) {
		case 2:
		case 5: {
			// Key 2 moves up and key 5 moves down.
			int dir = key == 2 ? -1 : 1;
			int i = next(focus, dir);
			// The scroll step is one line of font 1, clamped. It is computed up front but used
			// only when no selectable item lies in that direction.
			int newScroll = clampScroll(scroll + dir * GraphicsTable.getFontHeight(1));
			if (i != -1) {
				setFocus(i);
			} else if (newScroll != scroll) {
				scroll = newScroll; // nothing to select that way: scroll the text
			} else if (wrapText && focus != -1) {
				// At either end this wraps: going down it searches from -1 to find the first item,
				// going up it searches from items.size() to find the last.
				setFocus(next(dir > 0 ? -1 : items.size(), dir));
			}
			// Returns true even when nothing changed, so the key counts as handled.
			return true;
		}
		case 3:
		case 4:
			if (item != null) {
				// Keys 3 and 4 go to MenuRenderer for the focused item, and the key value gives
				// the direction.
				MenuRenderer.adjustOption(this, item[0], item, key);
			}
			return true;
		case 7:
			if (leftSoftCommand != -1 && leftSoftCommand != 0x1007) {
				HG.handleCommand(leftSoftCommand, leftSoftArg);
				return true;
			}
			// LSK "select" (0x1007) or none: as fire
		case 6:
			// A held key does not repeat the action.
			if (!held && item != null) {
				switch (item[0]) {
				case 0xc9:
				case 0xca:
				case 0xcb:
					HG.handleCommand(item[4], item[5]);
					break;
				case 0xcc:
					// Flips bit 0 of item[7] and saves the option at once.
					item[7] ^= 1;
					MenuRenderer.saveOption(0xcc, item);
					break;
				default:
					break;
				}
			}
			return true;
		case 9:
			// A right soft-key command takes the place of going back.
			if (rightSoftCommand != -1) {
				HG.handleCommand(rightSoftCommand, rightSoftArg);
			} else {
				back();
			}
			return true;
		default:
			break;
		}
		return false;
	}

	private boolean isSelectable(final int i) {
		// The item must be in range, of kind 201 or above, and have bit 0 of item[2] clear.
		return i >= 0 && i < items.size() && getItem(i)[0] >= 201 && (getItem(i)[2] & 1) == 0;
	}

	/** Next selectable item after i in direction dir, or -1. */
	private int next(int i, final int dir) {
		// Steps before testing, so i itself is never returned. Starting at -1 with dir 1 searches
		// from the first item, and starting at items.size() with dir -1 searches from the last.
		while ((i += dir) >= 0 && i < items.size()) {
			if (isSelectable(i)) {
				return i;
			}
		}
		return -1;
	}

	private void setFocus(final int i) {
		focus = i;
		int y = 0;
		for (int k = 0; k < items.size(); k++) {
			int[] item = getItem(k);
			// 0xcb items are measured again with their focus state before their height is added,
			// so their height can change as the focus moves.
			if (item[0] == 0xcb) {
				MenuRenderer.measureItem(this, k, 0xcb, item, k == focus);
			}
			if (k == focus) {
				// For example, with clipHeight 100, scroll 0 and the focused item at y 120 with
				// height 20, scroll becomes 40, which puts the item's bottom on the view's bottom
				// edge.
				if (y < scroll) {
					scroll = y;
				} else if (y + item[1] > scroll + clipHeight) {
					scroll = y + item[1] - clipHeight;
				}
			}
			y += item[1];
		}
		// With focus -1 no item matches, and the old scroll is only clamped.
		scroll = clampScroll(scroll);
	}

	/** Scroll position kept in range; content shorter than the view is centred. */
	private int clampScroll(final int s) {
		// For example, items 60 pixels high in a 100-pixel view give max -40 and a return of -20,
		// so drawItems starts 20 pixels lower and the items are centred.
		int max = getHeight() - clipHeight;
		// The arrows mean more content above (left) and below (right). Every call sets them as a
		// side effect.
		showLeftArrow = false;
		showRightArrow = max > 0;
		if (max <= 0) {
			return max / 2;
		}
		if (s <= 0) {
			return 0;
		}
		showLeftArrow = true;
		if (s >= max) {
			showRightArrow = false;
			return max;
		}
		return s;
	}

	public int getItemCount() {
		return items.size();
	}

	public int[] getItem(final int i) {
		return (int[]) items.elementAt(i);
	}

	public void addItem(final int[] item) {
		addItem(item, -1);
	}

	/**
	 * An index outside 0..size appends. The row is copied and padded the same way open() handles
	 * table rows.
	 */
	public void addItem(final int[] item, final int index) {
		int[] row = new int[Math.max(9, item.length)];
		System.arraycopy(item, 0, row, 0, item.length);
		if (index < 0 || index > items.size()) {
			items.addElement(row);
		} else {
			items.insertElementAt(row, index);
		}
	}

	public void removeItem(final int index) {
		items.removeElementAt(index);
	}

	public void setEnabled(final int index, final boolean on) {
		// Overwrites all of item[2], clearing any other bits in it.
		getItem(index)[2] = on ? 0 : 1;
	}

	public Object createItem(final int slot, final String text, final int font) {
		// Stores into texts, so slot must lie within the array refresh built.
		return texts[slot] = Text.wrapText(text, GraphicsTable.getFont(font), clipWidth);
	}

	public Object createWrappedItem(final int slot, final String text, final int font, final int width, final int splitLines, final int indent) {
		// When splitLines is above 0, the indent is taken off the wrap width.
		return texts[slot] = Text.wrapText(text, GraphicsTable.getFont(font), splitLines > 0 ? width - indent : width);
	}

	public static String[] textLines(final Object o) {
		// Treats null as no lines.
		return o == null ? new String[0] : (String[]) o;
	}

	public String[] getItemText(final int i) {
		return (String[]) texts[i];
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(final String t) {
		title = t;
	}

	/**
	 * The content height that clampScroll compares with clipHeight.
	 */
	public int getHeight() {
		int h = 0;
		for (int i = 0; i < items.size(); i++) {
			h += getItem(i)[1];
		}
		return h;
	}

	public int getValue() {
		return getItemCount();
	}

	public void drawItems(final Graphics g, final int dy) {
		// A negative scroll from centring moves every row down.
		int y = top + dy - scroll;
		for (int i = 0; i < items.size(); i++) {
			int[] item = getItem(i);
			// Publishes the row's rectangle for the helpers MenuRenderer calls. x and width are
			// the same for every row.
			drawX = left;
			drawY = y;
			drawWidth = clipWidth;
			drawHeight = item[1];
			// A row is drawn enabled when bit 0 of item[2] is clear, and drawn focused only when
			// this menu is the active one.
			MenuRenderer.drawItem(g, this, y, i, item[0], (item[2] & 1) == 0, i == focus && this == HG.getActiveMenu(), item);
			y += item[1];
		}
		// The clip is reset once, after all rows are drawn.
		GraphicsTable.resetClip(g);
	}

	public void drawTextItem(final Graphics g, final String[] lines, final int font, final int anchor, final int outline, final int color, final int color2) {
		drawWrappedText(g, lines, 0, lines.length, font, anchor, outline, color, color2);
	}

	public void drawWrappedText(final Graphics g, final String[] lines, final int from, final int to, final int font, final int anchor, final int outline, final int color, final int color2) {
		// The x anchor comes from the anchor bits: the row centre for HCENTER, the right edge for
		// RIGHT, and otherwise the left edge.
		int x = (anchor & Graphics.HCENTER) != 0 ? drawX + drawWidth / 2 : (anchor & Graphics.RIGHT) != 0 ? drawX + drawWidth : drawX;
		for (int k = from; k < to; k++) {
			// The first line sits at the row's top, and each later line sits one font height below
			// the one before.
			GraphicsTable.drawText(g, x, drawY + (k - from) * GraphicsTable.getFontHeight(font), lines[k], font, anchor, outline, color, color2);
		}
	}

	public void drawLabel(final Graphics g, final String text, final int font, final int anchor, final int outline, final int color, final int color2, final boolean focused) {
		// Only a focused label wider than the row scrolls. Any other label is drawn centred on
		// rowY.
		if (focused && GraphicsTable.measureString(text, GraphicsTable.getFont(font)) > drawWidth) {
			if (!text.equals(marqueeText)) {
				marqueeText = text;
				// The layout is built once per text and reused across frames. Only its position,
				// in marquee[0] and marquee[1], is updated on each call.
				marquee = GraphicsTable.createTextLayout(marquee, text, font, drawX, rowY - drawHeight / 2, drawWidth, drawHeight, anchor, outline, color, color2);
			}
			marquee[0] = drawX;
			marquee[1] = rowY - drawHeight / 2;
			GraphicsTable.drawScrollingText(g, marquee, text, font);
			// Puts the menu's visible area back as the clip after the scrolling text.
			g.setClip(0, top, GraphicsTable.screenWidth, clipHeight);
			return;
		}
		GraphicsTable.drawText(g, drawX + drawWidth / 2, rowY, text, font, anchor, outline, color, color2);
	}

	public void drawFrame(final Graphics g, final int x, final int y, final int w, final int h, final int font, final int outline, final int color, final int color2) {
		// Draws the title centred in the given rectangle with the clip cleared.
		GraphicsTable.resetClip(g);
		GraphicsTable.drawText(g, x + w / 2, y + h / 2, title, font, Graphics.HCENTER | Graphics.VCENTER, outline, color, color2);
	}

	// 菜单表：每个菜单的类型（0 主菜单，3 弹出框，5 列表）和行。
	// 行 [0] < 100 为参数：1 标题 {1,0,0,文本}，2/3 左/右软键 {n,0,0,图标,命令,参数}；其余为菜单项。
	private static final int[] SELECT = { 2, 0, 0, 0, 0x1007, 0 };
	/**
	 * SELECT and BACK are shared rows. open() copies each row, so these arrays stay unchanged.
	 */
	private static final int[] BACK = { 3, 0, 0, 1, 0x1005, 0 };
	/**
	 * One type per state, indexed the same way as ROWS.
	 */
	private static final int[] TYPES = { 0, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 3, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 3 };
	/**
	 * An empty row set. open() then reads no rows, and only applyState can add items.
	 */
	private static final int[][] NONE = {};
	private static final int[][][] ROWS = {
		{ // 0 主菜单
			SELECT,
			{ 0xc9, 0, 0, 0x10190, 0x4001, 0 },
			{ 0xc9, 0, 0, 0x10191, 0x400c, 0 },
			{ 0xc9, 0, 0, 0x10192, 0x400d, 0 },
			{ 0xc9, 0, 0, 0x10193, 0x400f, 0 },
			{ 0xc9, 0, 0, 0x10194, 0x4017, 0 },
			{ 0xc9, 0, 0, 0x10195, 0x1004, 0 } },
		{ // 1 开始游戏
			{ 1, 0, 0, 0x10190 }, SELECT, BACK,
			{ 0xc9, 0, 0, 0x20044, 0x4002, 0 },
			{ 0xc9, 0, 0, 0x1007c, 0x4005, 0 } },
		{ // 2 继续战役
			{ 1, 0, 0, 0x20044 }, SELECT, BACK,
			{ 0xc9, 0, 0, 0x20048, 0x8, 0x1 },
			{ 0xc9, 0, 0, 0x10196, 0x4004, 0 } },
		NONE,
		{ // 4 新战役
			{ 1, 0, 0, 0x10196 }, SELECT, BACK,
			{ 0xc9, 0, 0, 0x10197, 0x2, 0 } },
		{ // 5 自由模式
			{ 1, 0, 0, 0x1007c }, SELECT, BACK,
			{ 0xc9, 0, 0, 0x20048, 0x8, 0 },
			{ 0xc9, 0, 0, 0x10198, 0x4006, 0 } },
		{ // 6 选择关卡
			{ 1, 0, 0, 0x10198 }, SELECT, BACK,
			{ 0xc9, 0, 0, 0x10002, 0x2, 1 },
			{ 0xc9, 0, 0, 0x10003, 0x2, 2 },
			{ 0xc9, 0, 0, 0x10004, 0x2, 3 },
			{ 0xc9, 0, 0, 0x10005, 0x2, 4 },
			{ 0xc9, 0, 0, 0x10006, 0x2, 5 },
			{ 0xc9, 0, 0, 0x10007, 0x2, 6 } },
		{ // 7 游戏菜单
			{ 1, 0, 0, 0x10199 }, SELECT, BACK,
			{ 0xc9, 0, 0, 0x1019a, 0x1005, 0 },
			{ 0xc9, 0, 0, 0x10082, 0x8, 99 },
			{ 0xc9, 0, 0, 0x1019b, 0x7, 99 },
			{ 0xc9, 0, 0, 0x10191, 0x400c, 0 },
			{ 0xc9, 0, 0, 0x10193, 0x400f, 0 },
			{ 0xc9, 0, 0, 0x1019c, 0x5, 0 } },
		{ // 8 作弊
			{ 1, 0, 0, 0x1019d }, SELECT, BACK,
			{ 0xc9, 0, 0, 0x1019e, 0x9, 0 },
			{ 0xc9, 0, 0, 0x1019f, 0xa, 0 },
			{ 0xc9, 0, 0, 0x101a0, 0xb, 0 },
			{ 0xc9, 0, 0, 0x101a1, 0x1005, 0 } },
		NONE, NONE, NONE,
		{ // 12 选项
			{ 1, 0, 0, 0x10191 },
			{ 2, 0, 0, 0, 0x1002, 0 },
			{ 3, 0, 0, 1, 0x1003, 0 },
			{ 0x66, 0, 0, 0x101a2, 0x11 },
			{ 0xcd, 0, 0, 0, 100, 0, 4, 10, 0 },
			{ 0x66, 0, 0, 0x101a3, 0x11 },
			{ 0xcd, 0, 0, 0, 100, 0, 5, 10, 0 } },
		{ // 13 最高得分
			{ 1, 0, 0, 0x10192 }, BACK },
		{ // 14 重置最高得分？
			{ 0x66, 0, 0, 0x101a4, 0x11 },
			{ 0xc9, 0, 0, 0x101a5, 0xd, 0 },
			{ 0xc9, 0, 0, 0x101a6, 0x1005, 0 } },
		{ // 15 帮助
			{ 1, 0, 0, 0x10193 }, BACK,
			{ 0x67, 0, 0, 0x101a7, 0x14, 0 }, { 0x6a, 0, 0, 8 },
			{ 0x67, 0, 0, 0x101a8, 0x14, 1 }, { 0x6a, 0, 0, 8 },
			{ 0x67, 0, 0, 0x101a9, 0x14, 2 }, { 0x6a, 0, 0, 8 },
			{ 0x67, 0, 0, 0x101aa, 0x14, 3 }, { 0x6a, 0, 0, 8 },
			{ 0x67, 0, 0, 0x101ab, 0x14, 4 }, { 0x6a, 0, 0, 8 },
			{ 0x67, 0, 0, 0x101ac, 0x14, 5 }, { 0x6a, 0, 0, 8 },
			{ 0x67, 0, 0, 0x101ad, 0x14, 6 } },
		NONE, NONE, NONE, NONE, NONE, NONE, NONE,
		{ // 23 关于（applyState 删除第 1、2 行，插入四行文本）
			{ 1, 0, 0, 0x10194 }, BACK,
			{ 0x6a, 0, 0, 0 }, { 0x6a, 0, 0, 0 }, { 0x6a, 0, 0, 0 }, { 0x6a, 0, 0, 0 } },
		NONE,
		{ // 25 跳过教程？
			{ 0x66, 0, 0, 0x101ae, 0x11 },
			{ 0xc9, 0, 0, 0x101a5, 0x2, 1 },
			{ 0xc9, 0, 0, 0x101a6, 0x1005, 0 } } };
}
