/*
 * Builds, lays out and draws the game's menu screens through static hooks that each take a Command
 * screen. applyState edits a screen's item list by state number, game-mode flags and SaveManager
 * progress bits. createItemData and measureItem store each item's height in data[1], and
 * drawScreen, drawContent, drawItem and drawArrows paint the result. Option items are read and
 * written through HG.getOption/setOption. layoutItems stores contentY, panelBottom, offsetX and
 * extraOffset, and the draw methods use whatever it last computed. scrollX/scrollY and the tiles
 * grid drive the scrolling tiled backdrop.
 */
package unnamed;

import game.HG;

import javax.microedition.lcdui.Graphics;

/**
 * 菜单界面业务逻辑。
 */
public final class MenuRenderer {
	/**
	 * Chooses the top anchor of default-type screens in layoutItems; set to true again whenever
	 * state 0 is applied.
	 */
	private static boolean started = true;
	private static int offsetX;
	private static int contentY;
	private static int panelBottom;
	/**
	 * Half the leftover vertical space plus one. It keeps its previous value when layoutItems
	 * finds no free space.
	 */
	private static int extraOffset = 0;
	/**
	 * Pixel offsets into the wrapping backdrop grid; advanceScroll raises both by one per call.
	 */
	public static int scrollY;
	public static int scrollX;
	/**
	 * Frame indices for sprite 11, read as tiles[col % 20][row % 20], so both dimensions must be
	 * at least 20.
	 */
	public static byte[][] tiles;
	/**
	 * Scratch width shared between the sizing and highlight steps of drawItem.
	 */
	private static int itemWidth;
	/**
	 * Lets the first state-0 application skip Sound.startSound(1); every later one plays it.
	 */
	private static boolean firstRun = true;
	/**
	 * Registers cmd with MoreGamesBridge before editing it. Items are int arrays headed by a type
	 * code, removed and inserted by index.
	 */
	public static void applyState(final Command cmd, final int state) {
		MoreGamesBridge.addMenuItem(cmd);
		switch (state) {
		case 0:
			started = true;
			GameScreen.infoShown = false;
			if (firstRun) {
				firstRun = false;
				return;
			}
			Sound.startSound(1);
			return;

		case 1:
			GameScreen.missionMode = true;
			GameScreen.freePlayMode = false;
			GameScreen.isFirstLevel = false;
			GameScreen.avatarPending = true;
			// With no unlocked levels, the entry at index 1 is dropped, and the check below then
			// fails, so index 1 is not touched twice.
			if (SaveManager.unlockedLevels == 0) {
				cmd.removeItem(1);
			}
			// When savedSlots bits 0x2 and 0x4 are both clear, entry 0 is swapped for a different
			// entry.
			if ((SaveManager.savedSlots & 0x2) == 0 && (SaveManager.savedSlots & 0x4) == 0) {
				cmd.removeItem(0);
				cmd.addItem(new int[] { 0xc9, 0, 0, 0x20044, 0x4004, 0 }, 0);
			}
			if ((SaveManager.savedSlots & 0x1) == 0 && SaveManager.unlockedLevels > 0) {
				cmd.removeItem(1);
				cmd.addItem(new int[] { 0xc9, 0, 0, 0x1007C, 0x4006, 0 }, 1);
				return;
			}
			break;
		case 2:
			// Each clear bit replaces entry 0. With both bits clear the second replacement wins,
			// leaving an entry whose last value is 0x1.
			if ((SaveManager.savedSlots & 0x2) == 0) {
				cmd.removeItem(0);
				cmd.addItem(new int[] { 0xc9, 0, 0, 0x20048, 0x8, 0x2 }, 0);
			}
			if ((SaveManager.savedSlots & 0x4) == 0) {
				cmd.removeItem(0);
				cmd.addItem(new int[] { 0xc9, 0, 0, 0x20048, 0x8, 0x1 }, 0);
			}
			return;

		case 4:
			GameScreen.missionMode = true;
			GameScreen.freePlayMode = false;
			GameScreen.isFirstLevel = true;
			GameScreen.avatarPending = true;
			return;

		// States 5 and 6 share the free-play flags; only state 6 sets per-slot enablement.
		case 5:
		case 6: {
			GameScreen.missionMode = false;
			GameScreen.freePlayMode = true;
			GameScreen.isFirstLevel = false;
			GameScreen.avatarPending = true;

			if (state == 6) {
				// The mask moves one bit per slot: slot 0 tests 0x1 and slot 2 tests 0x4. A slot
				// is enabled exactly when its bit in unlockedLevels is set.
				int mask = 0x1;
				for (int slot = 0; slot < GameScreen.lastLevel; slot++) {
					if ((SaveManager.unlockedLevels & mask) == 0) {
						cmd.setEnabled(slot, false);
					} else {
						cmd.setEnabled(slot, true);
					}
					mask = mask << 0x1;
				}
			}

			// Only state 5 with a single level replaces entry 1.
			if (state == 5 && GameScreen.lastLevel == 1) {
				cmd.removeItem(1);
				cmd.addItem(new int[] { 0xc9, 0, 0, 0x10095, 0x2, 0x1 }, 1);
				return;
			}
			break;
		}
		case 7:
			// A first-level mission at level 0 removes three entries and appends a replacement at
			// index 2. Otherwise the savedSlots bits decide.
			if (GameScreen.missionMode && !GameScreen.isFirstLevel && GameScreen.currentLevel == 0) {
				cmd.removeItem(1);
				cmd.removeItem(1);
				cmd.removeItem(2);
				cmd.addItem(new int[] { 0xc9, 0, 0, 0x10076, 0x5019, 0x1 }, 2);
			} else {
				// These three checks exclude each other on bits 0x2/0x4. If both bits are set,
				// entry 1 is kept unchanged.
				if (GameScreen.missionMode && (SaveManager.savedSlots & 0x2) == 0 && (SaveManager.savedSlots & 0x4) == 0) {
					cmd.removeItem(1);
				}
				if (GameScreen.missionMode && (SaveManager.savedSlots & 0x2) > 0 && (SaveManager.savedSlots & 0x4) == 0) {
					cmd.removeItem(1);
					cmd.addItem(new int[] { 0xc9, 0, 0, 0x10082, 0x8, 0x1 }, 1);
				}
				if (GameScreen.missionMode && (SaveManager.savedSlots & 0x2) == 0 && (SaveManager.savedSlots & 0x4) > 0) {
					cmd.removeItem(1);
					cmd.addItem(new int[] { 0xc9, 0, 0, 0x10082, 0x8, 0x2 }, 1);
				}
			}
			// The free-play checks run after either mission branch. Replacing entry 1 returns at
			// once.
			if (GameScreen.freePlayMode && (SaveManager.savedSlots & 0x1) == 0) {
				cmd.removeItem(1);
			}
			if (GameScreen.freePlayMode && (SaveManager.savedSlots & 0x1) > 0) {
				cmd.removeItem(1);
				cmd.addItem(new int[] { 0xc9, 0, 0, 0x10082, 0x8, 0x0 }, 1);
				return;
			}
			break;
		case 8:
			return;
		case 12:
			HG.backupOptions();
			return;
		// Builds the high-score list by appending entries. 0x6a entries get their height from
		// data[3] (here 10) in createItemData.
		case 13: { // 13 最高得分
			// hasRows becomes true if any slot up to lastLevel has a positive best rating.
			boolean hasRows = false;
			for (int slot = 0; slot < GameScreen.lastLevel; slot++) {
				if (GameScreen.bestRatings[slot] > 0) {
					hasRows = true;
				}
			}
			cmd.addItem(new int[] { 0x6a, 0, 0, 0xa });
			cmd.addItem(new int[] { 0x66, 0, 0, Text.register(Text.get(0x20044)), 0x11 });
			cmd.addItem(new int[] { 0x6a, 0, 0, 0xa });
			// A fewestDays of zero or less shows a fixed text instead of the count.
			if (GameScreen.fewestDays <= 0) {
				cmd.addItem(new int[] { 0x66, 0, 0, Text.register(Text.get(0x2004a)), 0x11 });
			} else {
				cmd.addItem(new int[] { 0x66, 0, 0, Text.register(new StringBuffer().append(Text.get(0x20049)).append(": ").append(GameScreen.fewestDays).toString()), 0x11 });
			}
			cmd.addItem(new int[] { 0x6a, 0, 0, 0xa });
			cmd.addItem(new int[] { 0x66, 0, 0, Text.register(Text.get(0x1007c)), 0x11 });
			if (!hasRows) {
				cmd.addItem(new int[] { 0x6a, 0, 0, 0xa });
				cmd.addItem(new int[] { 0x66, 0, 0, Text.register(Text.get(0x1007f)), 0x11 });
			} else {
				for (int slot = 0; slot < GameScreen.lastLevel; slot++) {
					if (GameScreen.bestRatings[slot] > 0) {
						cmd.addItem(new int[] { 0x6a, 0, 0, 0xa });
						// The level name id is slot + 0x10001 + 1, e.g. slot 0 gives 0x10002.
						cmd.addItem(new int[] { 0x66, 0, 0, Text.register(Text.get(slot + 0x10001 + 1)), 0x11 });
						cmd.addItem(new int[] { 0x66, 0, 0, Text.register(new StringBuffer().append(Text.get(0x10080)).append(": ").append(GameScreen.bestRatings[slot]).toString()), 0x11 });
					}
				}
			}
			// With no day record and no ratings, the left soft command is not set.
			if (GameScreen.fewestDays <= 0 && !hasRows) {
				return;
			}
			cmd.leftSoftCommand = 0x500e;
			cmd.leftSoftIcon = 0x3;
			return;
		}
		case 15:
			return;
		case 23: // 23 关于
			cmd.removeItem(1);
			cmd.removeItem(2);
			cmd.addItem(new int[] { 0x66, 0, 0, Text.register(new StringBuffer().append("(c) ").append("27-05-2010 13:15:19".substring(6, 10)).toString()), 0x14 }, 0);
			cmd.addItem(new int[] { 0x66, 0, 0, Text.register("\u53d1\u884c\u5546:\u793a\u4f8b\u516c\u53f8\n\u5ba2\u670d\u7535\u8bdd:000-00000000\n\u5ba2\u670d\u90ae\u7bb1:service@publisher.example\n"), 0x14 }, 1);
			cmd.addItem(new int[] { 0x66, 0, 0, Text.register(""), 0x14 }, 2);
			// Shows the MIDlet-Version application property, which getAppProperty returns as null
			// when it is absent.
			cmd.addItem(new int[] { 0x66, 0, 0, Text.register(HG.instance.getAppProperty("MIDlet-Version")), 0x14 }, 3);
			break;
		default:
			break;
		}
	}
	public static void advanceScroll(final Command screen) {
		if (screen != null) {
			scrollX++;
			scrollY++;
		}
	}
	/**
	 * Example: screenHeight 240 and sprite 2 height 16 give panelBottom 216, spaceY 128 and
	 * freeSpace 80. 80 % 32 = 16, so offsetX = 8, contentY = 57 and extraOffset = 9.
	 */
	public static void layoutItems(final Command screen) {
		contentY = 0x30;
		panelBottom = GraphicsTable.screenHeight - GraphicsTable.getSpriteHeight(2) - 8;
		offsetX = 0;
		int spaceY = panelBottom - 0x18 - 0x40;
		int freeSpace = spaceY - contentY;
		if (freeSpace > 0) {
			int extraSpace = freeSpace % 32;
			offsetX = extraSpace / 2;
			contentY += extraSpace / 2 + 1;
			extraOffset = extraSpace / 2 + 1;
		}
		switch (screen.type) {
		case 0x3:
			screen.height = 20;
			screen.width = 20;
			screen.anchorX = GraphicsTable.screenHeight / 4;
			screen.anchorY = GraphicsTable.screenHeight / 4;
			screen.wrapText = false;
			break;
		case 0x5:
			screen.width = 32;
			screen.height = 24;
			screen.anchorX = GraphicsTable.getSpriteHeight(2) + 16 + extraOffset;
			screen.anchorY = 24 + GraphicsTable.getFontHeight(0) * 3 / 2 + extraOffset;
			screen.anchorY = contentY + 10;
			break;
		default:
			screen.width = 32;
			screen.height = 24;
			// Screens after state 0 anchor below sprite 0; otherwise a fixed 36 px is used.
			if (started) {
				screen.anchorY = GraphicsTable.getSpriteHeight(0) + 8 + extraOffset;
			} else {
				screen.anchorY = 36 + extraOffset;
			}
			screen.anchorX = GraphicsTable.getSpriteHeight(2) + 16 + extraOffset;
			break;
		}
	}
	/**
	 * Key code 0xe toggles the profiler and 0xf toggles the console; other codes are ignored.
	 */
	public static void handleDebugKey(final int keyCode) {
		switch (keyCode) {
		case 0xe:
			HG.switchProfiler();
			break;
		case 0xf:
			HG.switchConsole();
			break;
		default:
			break;
		}
	}
	/**
	 * Returns false when it handles the id (1 title, 2 left soft key, 3 right soft key) and true
	 * otherwise. data[3] is the text or icon id, data[4] the command and data[5] its argument.
	 */
	public static boolean applyParam(final Command cmd, final int paramId, final int[] data) {
		switch (paramId) {
		case 0x1: // 1 标题
			cmd.setTitle(Text.get(data[3]));
			return false;
		case 0x2: // 2 左箭头
			cmd.leftSoftCommand = data[4];
			cmd.leftSoftArg = data[5];
			cmd.leftSoftIcon = data[3];
			return false;
		case 0x3: // 3 右箭头
			cmd.rightSoftCommand = data[4];
			cmd.rightSoftArg = data[5];
			cmd.rightSoftIcon = data[3];
			return false;
		default:
			break;
		}
		return true;
	}
	/**
	 * Sets the item height in data[1] by type. Text-bearing types return the wrapped text object
	 * from cmd; the others return null.
	 */
	public static Object createItemData(final Command cmd, final int slot, final int type, final int[] data) {
		switch (type) {
		case 0x65: {
			Object line = cmd.createItem(slot, Text.get(data[3]), 1);
			// Adds 10 px padding, e.g. 3 lines at a 12 px font give 46.
			data[1] = Command.textLines(line).length * GraphicsTable.getFontHeight(1) + 10;
			return line;
		}
		case 0x66: {
			Object line = cmd.createItem(slot, Text.get(data[3]), 1);
			data[1] = Command.textLines(line).length * GraphicsTable.getFontHeight(1);
			return line;
		}
		case 0x67: {
			Object line = cmd.createItem(slot, KeyInput.describeKeys(data[5], data[3]), 1);
			data[1] = Command.textLines(line).length * GraphicsTable.getFontHeight(1);
			return line;
		}
		case 0x68:
			data[1] = GraphicsTable.getSpriteHeight(data[3]);
			break;
		case 0x69: {
			int image = data[3];
			int frame = data[4];
			int text = data[5];
			int fontHeight = GraphicsTable.getFontHeight(1);
			int width = 0;
			int height = 0;
			int splitLines = 0;
			if (GraphicsTable.hasSprite(image)) {
				width = GraphicsTable.getFrameWidth(image, frame);
				height = GraphicsTable.getFrameHeight(image, frame);
				// Text sits beside the image only if more than 40 px remain after the image and a
				// 5 px gap. splitLines is then the number of lines alongside it. Example:
				// clipWidth 176, width 60 leaves 111; height 50 with a 12 px font gives 5.
				splitLines = cmd.clipWidth - width - 5 > 0x28 ? height / fontHeight + 1 : 0;
			}
			Object line = cmd.createWrappedItem(slot, Text.get(text), 1, cmd.clipWidth, splitLines, width + 5);
			// Stacked layout adds text height, image height and a 5 px gap. Side-by-side takes the
			// taller of text and image.
			if (splitLines == 0) {
				data[1] = Command.textLines(line).length * fontHeight + height;
				if (GraphicsTable.hasSprite(image)) {
					data[1] += 5;
				}
			} else {
				data[1] = Math.max(Command.textLines(line).length * fontHeight, height);
			}
			return line;
		}
		case 0x6a:
			// Equals data[3] unless the shift overflows, e.g. 10 gives 10.
			data[1] = (data[3] << 2) / 4;
			break;
		case 0xc9:
		case 0xca: {
			data[1] = GraphicsTable.getFontHeight(2);
			data[1] += 15;
			String text;
			// If Text.lookup maps the label to a different string, data[3] is repointed to that
			// string's id, so later Text.get(data[3]) uses it.
			if (!Text.lookup(text = Text.get(data[3])).equals(text)) {
				data[3] = Text.toId(Text.lookup(Text.get(data[3])), false);
			}
			break;
		}
		case 0xcb: {
			// A data[6] of -1 creates the item with null text.
			Object line = cmd.createItem(slot, data[6] != -1 ? Text.get(data[6]) : null, 2);
			data[1] = GraphicsTable.getFontHeight(2);
			data[1] += 12;
			return line;
		}
		case 0xcc: {
			data[1] = GraphicsTable.getFontHeight(2);
			data[1] += 12;
			// Marks the toggle checked (data[7] = 1) when option data[5] equals data[6]; skipped
			// when data[5] is -1.
			if (data[5] != -1) {
				data[7] = HG.getOption(data[5]) == data[6] ? 1 : 0;
			}
			break;
		}
		// Slider layout: data[3] min, data[4] max, data[5] current, data[6] option id, data[7]
		// step, data[8] step count. Whichever of step or count is given derives the other, e.g.
		// 0..100 with step 10 gives count 10. data[7] must be nonzero when data[8] is 0.
		case 0xcd: {
			data[1] = GraphicsTable.getFontHeight(2);
			data[1] += 12;
			data[1] += GraphicsTable.getFontHeight(2);
			data[5] = HG.getOption(data[6]);
			if (data[8] == 0) {
				data[8] = (data[4] - data[3]) / data[7];
			} else {
				data[7] = (data[4] - data[3]) / data[8];
			}
			break;
		}
		default:
			break;
		}
		return null;
	}
	/**
	 * Only 0xcb items change. When shrink is true and text exists, one font-2 line per text line
	 * is added, matching the focused drawing in drawItem.
	 */
	public static void measureItem(final Command cmd, final int index, final int type, final int[] data, final boolean shrink) {
		switch (type) {
		case 0xcb: {
			data[1] = GraphicsTable.getFontHeight(2);
			data[1] += 12;
			if (!shrink || cmd.getItemText(index) == null) {
				return;
			}
			data[1] += cmd.getItemText(index).length * GraphicsTable.getFontHeight(2);
			break;
		}
		default:
			break;
		}
	}
	/**
	 * Commits a toggle: option data[5] gets data[6] when checked and 0 otherwise. Always returns
	 * false.
	 */
	public static boolean saveOption(final int type, final int[] data) {
		switch (type) {
		case 0xcc: {
			HG.setOption(data[5], data[7] != 0 ? data[6] : 0);
			break;
		}
		default:
			break;
		}
		return false;
	}
	/**
	 * Direction 3 lowers and 4 raises the option by one step, clamped to [data[3], data[4]].
	 * Example: 95 + 10 with max 100 gives 100. Always returns false.
	 */
	public static boolean adjustOption(final Command cmd, final int type, final int[] data, final int dir) {
		switch (type) {
		case 0xcd: {
			int cur = HG.getOption(data[6]);
			switch (dir) {
			case 0x3:
				if ((cur -= data[7]) < data[3]) {
					cur = data[3];
				}
				break;
			case 0x4:
				if ((cur += data[7]) > data[4]) {
					cur = data[4];
				}
				break;
			default:
				break;
			}
			// Nothing is stored and no sound call is made unless the value actually changed.
			if (data[5] != cur) {
				data[5] = cur;
				HG.setOption(data[6], cur);
				int linkedParam = -1;
				// Options 4 and 5 are linked: changing one resets the first slider for the other
				// back to its minimum (item[3]) in both the option and the item.
				switch (data[6]) {
				case 4:
					linkedParam = 5;
					Sound.setVolume(data[6], checkMenu());
					break;
				case 5:
					linkedParam = 4;
					Sound.stopAllPlayers();
					Sound.setVolume(data[6], 12);
					break;
				default:
					break;
				}
				if (linkedParam != -1) {
					for (int i = 0; i < cmd.getItemCount(); i++) {
						int item[];
						if ((item = cmd.getItem(i))[0] == 0xcd && item[6] == linkedParam) {
							HG.setOption(item[6], item[3]);
							item[5] = item[3];
							break;
						}
					}
				}
			}
			break;
		}
		default:
			break;
		}
		return false;
	}
	public static void drawBackground(final Graphics g) {
		g.setColor(0x870d11);
		g.fillRect(0, 0, GraphicsTable.screenWidth, GraphicsTable.screenHeight);
		// Starts at minus the remainder so a partial tile shows at the left. Example: tile width
		// 16 and scrollX 37 give x = -5 and col = 2.
		int x = -(scrollX % GraphicsTable.getSpriteWidth(11));
		int y = -(scrollY % GraphicsTable.getSpriteHeight(11));
		int col = scrollX / GraphicsTable.getSpriteWidth(11);
		int row = scrollY / GraphicsTable.getSpriteHeight(11);
		while (y < GraphicsTable.screenHeight) {
			while (x < GraphicsTable.screenWidth) {
				GraphicsTable.drawSprite(g, x, y, 0xb, tiles[col % 20][row % 20]);
				x += GraphicsTable.getSpriteWidth(11);
				col++;
			}
			// Column and x restart for each row; only row and y advance.
			col = scrollX / GraphicsTable.getSpriteWidth(11);
			x = -(scrollX % GraphicsTable.getSpriteWidth(11));
			y += GraphicsTable.getSpriteHeight(11);
			row++;
		}
	}
	public static void drawScreen(final Graphics g, final Command cmd) {
		drawBackground(g);
		// Type 4 screens skip the column. The others use contentY, panelBottom and offsetX from
		// layoutItems.
		if (cmd.type != 0x4) {
			MapRenderer.drawColumn(g, 0x18, 0, contentY, panelBottom - offsetX, true);
		}
	}
	public static void drawContent(final Graphics g, final Command screen) {
		String title;
		if ((title = screen.getTitle()) != null) {
			// The title band is centred 28 px above anchorY.
			screen.drawFrame(g, 0, screen.anchorY - 0x1c - GraphicsTable.getFontHeight(0) / 2, GraphicsTable.screenWidth, GraphicsTable.getFontHeight(0), 0, 2, GraphicsTable.getColor(11), GraphicsTable.getColor(10));
		}
		int startY = 0;
		switch (screen.type) {
		case 0x3:
			g.setColor(0x808080);
			GraphicsTable.drawNineSlice(g, screen.left + GraphicsTable.getSpriteWidth(0x155) / 2, screen.top + GraphicsTable.getSpriteHeight(0x155) / 2, screen.clipWidth - GraphicsTable.getSpriteWidth(0x155), screen.clipHeight - GraphicsTable.getSpriteHeight(0x155), 0x155, -1, 0xfcf3e2, false);
			break;
		case 0x4: {
			// Type 4 starts 70 px above mid-screen. If the items would run past the visible
			// bottom, the negative overflow pulls startY up by that amount.
			startY = GraphicsTable.screenHeight / 2 - 70;
			int offsetY;
			if ((offsetY = screen.top + screen.clipHeight - (startY + 35 + GraphicsTable.getSpriteHeight(0)) - screen.getHeight()) < 0) {
				startY += offsetY;
			}
			GraphicsTable.drawNineSlice(g, screen.left + GraphicsTable.getSpriteWidth(0x155) / 2, startY + 84, screen.clipWidth - GraphicsTable.getSpriteWidth(0x155) - 8, GraphicsTable.screenHeight - (startY + 84) - 48, 0x155, -1, 0xfcf3e2, false);
			// The two images are drawn only when both are loaded.
			if (GraphicsTable.isImageLoaded(0) && GraphicsTable.isImageLoaded(1)) {
				GraphicsTable.drawImage(g, GraphicsTable.screenWidth / 2, startY + 35, 0);
				GraphicsTable.drawImage(g, GraphicsTable.screenWidth / 2, startY, 1);
			}
			startY += 20;
			break;
		}
		case 0x5:
			break;
		default:
			if (GraphicsTable.isImageLoaded(0)) {
				// Default screens centre image 0 at 12 px plus extraOffset.
				GraphicsTable.drawImage(g, GraphicsTable.screenWidth / 2, 0x18 / 2 + extraOffset, 0);
			}
			break;
		}
		screen.drawItems(g, startY);
	}
	/**
	 * Resets the clip first, because drawItem narrows it to the item area. Soft-key icons are
	 * drawn only when a command is set (not -1).
	 */
	public static void drawArrows(final Graphics g, final Command screen) {
		GraphicsTable.resetClip(g);
		if (screen.showRightArrow) {
			GraphicsTable.drawSprite(g, GraphicsTable.screenWidth / 2 + 2, GraphicsTable.screenHeight, 2, 6);
		}
		if (screen.showLeftArrow) {
			GraphicsTable.drawSprite(g, GraphicsTable.screenWidth / 2 - 2 - GraphicsTable.getSpriteWidth(2), GraphicsTable.screenHeight, 2, 5);
		}
		if (screen.leftSoftCommand != -1) {
			GraphicsTable.drawSprite(g, 1, -1 + GraphicsTable.screenHeight, 2, screen.leftSoftIcon);
		}
		if (screen.rightSoftCommand != -1) {
			GraphicsTable.drawSprite(g, GraphicsTable.screenWidth - GraphicsTable.getSpriteWidth(2) - 1, GraphicsTable.screenHeight - 1, 2, screen.rightSoftIcon);
		}
	}
	/**
	 * Clips to cmd's visible rows and draws through the static
	 * Command.drawX/drawY/drawWidth/drawHeight/rowY cursor, which this method shifts in place.
	 */
	public static void drawItem(final Graphics g, final Command cmd, final int y, final int index, final int type, final boolean selected, final boolean focused, final int[] data) {
		g.setClip(0, cmd.top, GraphicsTable.screenWidth, cmd.clipHeight);
		switch (type) {
		case 0x65:
			cmd.drawTextItem(g, cmd.getItemText(index), 1, 1, 1, GraphicsTable.getColor(0xa), GraphicsTable.getColor(0xb));
			break;
		case 0x66:
		case 0x67:
			cmd.drawTextItem(g, cmd.getItemText(index), 1, data[4], 0, selected ? GraphicsTable.getColor(0x10) : GraphicsTable.getColor(0xd), 0);
			break;
		case 0x68:
		{
			int image = data[3];
			int frame = data[4];
			GraphicsTable.drawSprite(g, cmd.left, y, image, frame);
			break;
		}
		case 0x69: {
			int image = data[3];
			int frame = data[4];
			int fontHeight = GraphicsTable.getFontHeight(1);
			int width = 0;
			int height = 0;
			int splitLines = 0;
			String[] lines = cmd.getItemText(index);
			if (GraphicsTable.hasSprite(image)) {
				width = GraphicsTable.getFrameWidth(image, frame);
				height = GraphicsTable.getFrameHeight(image, frame);
				// Uses the same test as createItemData, so drawn layout matches the stored height.
				splitLines = cmd.clipWidth - width - 5 > 0x28 ? height / fontHeight + 1 : 0;
			}
			if (splitLines != 0) {
				GraphicsTable.drawSpriteFrame(g, Command.drawX, y, image, frame, 0x14);
				Command.drawX += width + 5;
				cmd.drawWrappedText(g, lines, 0, splitLines, 1, 4, 0, selected ? GraphicsTable.getColor(0x10) : GraphicsTable.getColor(0xd), 0);
				// drawX is restored after the side text, and drawY moves past the lines drawn
				// beside the image.
				Command.drawX -= width + 5;
				Command.drawY += splitLines * fontHeight;
			} else if (GraphicsTable.hasSprite(image)) {
				GraphicsTable.drawSpriteFrame(g, Command.drawX + Command.drawWidth / 2, y, image, frame, 0x11);
				Command.drawY += height + 5;
			}
			// Draws the remaining lines, from splitLines to the end, at full width.
			cmd.drawWrappedText(g, lines, splitLines, lines.length, 1, 4, 0, selected ? GraphicsTable.getColor(0x10) : GraphicsTable.getColor(0xd), 0);
			break;
		}
		case 0xc9:
		case 0xca:
		case 0xcb:
		case 0xcc: {
			// 0xcc uses the full width. The other types use text width plus two sprite-10 widths,
			// capped at drawWidth + 12.
			if (type != 0xc9 && type != 0xca && type != 0xcb) {
				itemWidth = Command.drawWidth;
			} else if ((itemWidth = GraphicsTable.measureString(Text.get(data[3]), GraphicsTable.getFont(2)) + 2 * GraphicsTable.getSpriteWidth(10)) > Command.drawWidth + 12) {
				itemWidth = Command.drawWidth + 12;
			}
			switch (type) {
			case 0xc9:
			case 0xca:
			case 0xcb:
			case 0xcc:
				if (focused) {
					GraphicsTable.drawNineSlice(g, Command.drawX + GraphicsTable.getSpriteWidth(10) + (Command.drawWidth - itemWidth) / 2 - 6, Command.drawY + GraphicsTable.getSpriteHeight(10), itemWidth - 2 * GraphicsTable.getSpriteWidth(10) + 6, Command.drawHeight - 2 * GraphicsTable.getSpriteHeight(10) - 4, 10, -1, -1, false);
				}
				// Insets the cursor 4 px on each side and 1 px vertically; rowY is the midline
				// used by the checkbox.
				Command.drawX += 4;
				Command.drawY++;
				Command.drawWidth -= 8;
				Command.drawHeight -= 2;
				Command.rowY = Command.drawY + Command.drawHeight / 2;
				break;
			default:
				break;
			}
			if (type == 0xcc) {
				int boxWidth = GraphicsTable.getSpriteWidth(3);
				// Checkbox frame 1 when data[7] is 0, frame 0 when checked.
				GraphicsTable.drawSpriteFrame(g, Command.drawX + 6 + boxWidth / 2, Command.rowY + 2, 3, data[7] == 0 ? 1 : 0, 3);
				Command.drawX += boxWidth + 10;
				Command.drawWidth -= boxWidth + 10;
			}
			int color, color2;
			// Selected 0xca items get their own colour pairs, which differ with focus. Unselected
			// items use colour 0x15 with no second colour.
			if (selected) {
				if (focused) {
					if (type == 0xca) {
						color = GraphicsTable.getColor(0x7);
						color2 = GraphicsTable.getColor(0x8);
					} else {
						color = GraphicsTable.getColor(0x10);
						color2 = GraphicsTable.getColor(0x11);
					}
				} else if (type == 0xca) {
					color = GraphicsTable.getColor(0x5);
					color2 = GraphicsTable.getColor(0x6);
				} else {
					color = GraphicsTable.getColor(0x10);
					color2 = GraphicsTable.getColor(0x11);
				}
			} else {
				color = GraphicsTable.getColor(0x15);
				color2 = 0;
			}
			cmd.drawLabel(g, Text.get(data[3]), 0x2, 3, 0, color, color2, focused);
			// A focused 0xcb item also shows its text lines below the label.
			if (type == 0xcb && focused) {
				Command.drawY += GraphicsTable.getFontHeight(2) * 3 / 2;
				cmd.drawTextItem(g, cmd.getItemText(index), 2, 6, 0, selected ? GraphicsTable.getColor(0x10) : GraphicsTable.getColor(0xd), 0);
			}
			break;
		}
		case 0xcd: {
			Command.rowY = y;
			// Position is value / max, not relative to min. Example: value 50, max 100 and
			// clipWidth 160 give barW 144 and filled 128, so px = 64 + 8 = 72. data[4] must be
			// nonzero.
			int percent = data[5] * 100 / data[4];
			int barH = GraphicsTable.getSpriteHeight(4);
			int barW = cmd.clipWidth - 16;
			Command.drawY += 6;
			if (focused) {
				GraphicsTable.drawNineSlice(g, Command.drawX + GraphicsTable.getSpriteWidth(10) - 6, Command.drawY + GraphicsTable.getSpriteHeight(10) - 4, Command.drawWidth - 2 * GraphicsTable.getSpriteWidth(10) + 6, barH - 2 * GraphicsTable.getSpriteHeight(10) + 8, 10, -1, -1, false);
			}
			GraphicsTable.drawTiledRow(g, Command.drawX + 4, Command.drawY, barW + 4, 4);
			int filled = barW - 16;
			int px = filled * percent / 100 + 4 + 4;
			GraphicsTable.drawSpriteFrame(g, Command.drawX + px, Command.drawY, 5, 0, 0x14);
			break;
		}
		default:
			break;
		}
	}
	/**
	 * Returns eight bytes in which only index 1 is 1; new Java arrays start zeroed.
	 */
	public static byte[] defaultOptions() {
		byte[] buffer = new byte[8];
		buffer[6] = 0;
		buffer[7] = 0;
		buffer[1] = 1;
		buffer[2] = 0;
		buffer[0] = 0;
		return buffer;
	}
	/**
	 * When menu 0 is not on the active menu's stack, starts sound 2 and returns 2; otherwise
	 * returns 1. adjustOption passes this as a volume argument.
	 */
	public static int checkMenu() {
		if (!HG.getActiveMenu().isOnStack(0)) {
			Sound.startSound(2);
			return 2;
		}
		return 1;
	}
}
