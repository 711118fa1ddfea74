/*
 * Builds and draws a scrollable panel on a MIDP Graphics, holding text lines, sprite frames,
 * icon-and-text blocks, paired icon counts and blank spacer rows. addText and addByte append an
 * item together with an int[] of attributes and grow the content size; reset empties the panel.
 * Each paint call first advances the scroll state, unless the game is paused, then clips to the
 * panel and draws either a vertical list with an optional scroll bar or, when scrollSpeed is
 * nonzero, a horizontal ticker. setSpeed, setDragOrigin, scrollBy and resetScroll only change
 * scroll fields, which the next paint applies.
 */
package unnamed;

import game.HG;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextPanel
{
	/**
	 * Bit 0x1 selects single-line text, 0x5 together lays single lines side by side, and 0x2 makes
	 * scrolling wrap around.
	 */
	int flags;

	int width;
	int height;

	/**
	 * Total size of all items, summed along the layout direction and taking the maximum across it;
	 * paint returns at once while either is 0.
	 */
	int contentWidth;
	int contentHeight;

	/**
	 * Used as a sprite id: its width reserves room for the scroll bar, frames 5 and 6 are the
	 * bar's arrows, and 0 turns the bar off.
	 */
	int font;
	int scrollBarX;
	private int scrollX;
	private int scrollY;
	private int scrollSpeed;
	private int scrollStep;
	private int scrollDelay;
	private int pauseCounter;
	private int scrollMode;
	private int scrollTarget;

	/**
	 * Index-aligned with itemAttributes: entry i there is the int[] for item i, with [0] alignment
	 * bits, [1] width, [2] height, [3] font, [4..6] text colours or styles, and [8] the gap after
	 * a TextBlock icon.
	 */
	Vector items;

	Vector itemAttributes;


	public TextPanel(int panelWidth, int panelHeight, int panelFlags)
	{
		flags = panelFlags;

		width = panelWidth;
		height = panelHeight;

		font = 2;
		items = new Vector(10, 10);
		itemAttributes = new Vector(10, 10);
		scrollMode = 0;
		scrollTarget = 0;
	}


	private TextPanel()
	{
	}


	/**
	 * Keeps font and the current scroll offsets and mode, so callers reposition with resetScroll
	 * if needed.
	 */
	public final void reset(int panelWidth, int panelHeight, int panelFlags)
	{
		flags = panelFlags;

		width = panelWidth;
		height = panelHeight;

		items.removeAllElements();
		itemAttributes.removeAllElements();
		contentWidth = 0;
		contentHeight = 0;
		scrollTarget = 0;
	}


	/**
	 * Writes the measured width and height into the caller's array and stores that same array, so
	 * it must not be reused for another item.
	 */
	public final void addText(String fullText, int[] itemAttribs)
	{
		int lineH = GraphicsTable.getFontHeight(itemAttribs[3]);
		if ((flags & 0x1) == 1)
		{
			// single-line mode: the text is added unwrapped
			int lineW = GraphicsTable.getFont(itemAttribs[3]).stringWidth(fullText);
			itemAttribs[1] = lineW;
			itemAttribs[2] = lineH;
			items.addElement(fullText);
			itemAttributes.addElement(itemAttribs);
			// Side-by-side layout: widths add up and height is the tallest line, e.g. strings 40
			// and 60 wide at height 12 give 100 by 12.
			if ((flags & 0x5) == 5)
			{
				contentWidth += lineW;
				contentHeight = Math.max(contentHeight, lineH);
				return;
			}
			contentWidth = Math.max(contentWidth, lineW);
			contentHeight += lineH;
		}
		else
		{
			// wrap the text to the panel width minus the scroll bar sprite
			int marginW = GraphicsTable.getSpriteWidth(font);
			String[] textLines = Text.wrapText(fullText, GraphicsTable.getFont(itemAttribs[3]), width - marginW);
			// Wrapped lines always count as the full panel width; every line stores the same
			// attribute array, so changing one changes all of them.
			int lineW = width;
			itemAttribs[1] = lineW;
			itemAttribs[2] = lineH;
			for (int i = 0; i < textLines.length; i++)
			{
				items.addElement(textLines[i]);
				itemAttributes.addElement(itemAttribs);
				contentHeight += lineH;
			}
			contentWidth = Math.max(contentWidth, lineW);

		}
	}


	/**
	 * A spacer row whose height is the byte value and whose width is 1; paint draws nothing for it
	 * but advances past its height.
	 */
	public final void addByte(Byte spacerByte, int[] spacerAttribs)
	{
		byte lineH = spacerByte.byteValue();
		spacerAttribs[1] = 1;
		spacerAttribs[2] = lineH;
		items.addElement(spacerByte);
		itemAttributes.addElement(spacerAttribs);
		contentWidth = Math.max(contentWidth, 1);
		contentHeight += lineH;
	}


	public final void paint(Graphics g, int posX, int posY, int anchor)
	{
		if (contentWidth == 0 || contentHeight == 0)
		{
			return;
		}
		// Anchor bits follow the MIDP Graphics constants: HCENTER 1, RIGHT 8, VCENTER 2, BOTTOM
		// 32; LEFT and TOP leave the position as given.
		if (anchor != 0)
		{
			if ((anchor & 0x1) == 1)
			{
				posX -= width / 2;
			}
			else if ((anchor & 0x8) == 8)
			{
				posX -= width;
			}
			if ((anchor & 0x2) == 2)
			{
				posY -= height / 2;
			}
			else if ((anchor & 0x20) == 32)
			{
				posY -= height;
			}
		}
		if (!HG.isPaused())
		{
			// Auto mode: horizontal scrolling starts only after scrollDelay frames and only when
			// the content is wider than the panel.
			if (scrollMode == 0)
			{
				if (contentWidth > width)
				{
					if (scrollDelay > 0)
					{
						scrollDelay--;
					}
					else
					{
						scrollX += scrollSpeed;
					}
				}
				if (pauseCounter > 0)
				{
					pauseCounter--;
				}
				else
				{
					scrollY += scrollStep;
				}
			}
			if (scrollMode == 1)
			{
				// ease scrollY towards the scroll target, at least one pixel per frame
				if (scrollTarget < scrollY)
				{
					int step = (scrollY - scrollTarget) * MapRenderer.animTable[4] / MapRenderer.animTable[5];
					if (step == 0)
					{
						step = 1;
					}
					scrollY -= step;
				}
				if (scrollTarget > scrollY)
				{
					int step = (scrollTarget - scrollY) * MapRenderer.animTable[4] / MapRenderer.animTable[5];
					if (step == 0)
					{
						step = 1;
					}
					scrollY += step;
				}
			}
			// Java's % keeps the sign, hence the correction: scrollX -5 with contentWidth 100
			// becomes 95.
			if ((flags & 0x2) == 2)
			{
				// wrap-around scrolling
				scrollX %= contentWidth;
				scrollY %= contentHeight;
				if (scrollX < 0)
				{
					scrollX += contentWidth;
				}
				if (scrollY < 0)
				{
					scrollY += contentHeight;
				}
			}
			else if ((flags & 0x1) == 1)
			{
				// A ticker that has scrolled past its full width restarts at -contentWidth, which
				// draws the text again starting contentWidth to the right of the panel's left
				// edge.
				if (scrollX > contentWidth)
				{
					scrollX = -contentWidth;
				}
			}
			else
			{
				scrollX = Rand.clamp(scrollX, 0, contentWidth - width);
				scrollY = Rand.clamp(scrollY, 0, contentHeight - height);
				// Once the view sits at either end, the target is pinned there, so scrollBy deltas
				// beyond the edge are discarded and easing stops.
				if (scrollMode == 1)
				{
					if (scrollY <= 0)
					{
						scrollTarget = 0;
					}
					if (scrollY >= contentHeight - height)
					{
						scrollTarget = contentHeight - height;
					}
				}
			}
		}
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipH = g.getClipHeight();
		int oldClipW = g.getClipWidth();
		// A panel placed above the screen keeps its own top instead of the old clip's, so rows
		// scrolled partly off the top are still positioned from posY.
		int clipTop = oldClipY;
		if (posY < 0)
		{
			clipTop = posY;
		}
		int clipX = Math.max(oldClipX, posX);
		int clipY = Math.max(clipTop, posY);
		int clipW = Math.min(oldClipX - posX + oldClipW, width);
		int clipH = Math.min(clipTop - posY + oldClipH, height);
		// Returns before setClip, so the caller's clip is still intact.
		if (clipW <= 0 || clipH <= 0)
		{
			return;
		}
		g.setClip(clipX, clipY, clipW, clipH);
		// A nonzero scrollSpeed switches to the horizontal ticker layout.
		if (scrollSpeed == 0)
		{
			// vertical layout: draw only the visible lines
			int scrollMin = scrollY;
			int scrollMax = scrollMin + height;
			int lineOffset = -scrollMin;
			int borderSize = GraphicsTable.getSpriteWidth(font) / 2;
			int arrowH = GraphicsTable.getSpriteHeight(font);
			int i = 0;
			while (i < items.size())
			{
				Object itemContent = items.elementAt(i);
				int[] itemAttribs = (int[])itemAttributes.elementAt(i);
				// Rows lying wholly above the visible area are skipped, with only their height
				// added to the running offset.
				if (lineOffset + itemAttribs[2] < 0)
				{
					lineOffset += itemAttribs[2];
				}
				else
				{
					int linePosY = lineOffset + clipY;
					if (itemContent instanceof String)
					{
						int itemX;
						int textAnchor;
						switch (itemAttribs[0] & 0xD)
						{
							case 1:
							{
								// True when all content fits without scrolling, so no bar is drawn
								// and text may use the full width; otherwise it moves left to
								// clear the bar, e.g. clipW 100, borderSize 6 centres at 48
								// instead of 50.
								if (scrollY <= 0 && height >= contentHeight - scrollY)
								{
									itemX = clipX + clipW / 2;
								}
								else
								{
									itemX = clipX + clipW / 2 - borderSize / 2 + 1;
								}
								textAnchor = 17;
								break;
							}
							case 8:
							{
								if (scrollY <= 0 && height >= contentHeight - scrollY)
								{
									itemX = clipX + clipW;
								}
								else
								{
									itemX = clipX + clipW - borderSize;
								}
								textAnchor = 24;
								break;
							}
							default:
							{
								itemX = clipX;
								textAnchor = 20;
								break;
							}
						}
						GraphicsTable.drawText(g, itemX, linePosY, (String)itemContent, itemAttribs[3], textAnchor, itemAttribs[4], itemAttribs[5], itemAttribs[6]);
					}
					// An Integer item is a sprite id, drawn at frame 0 with the same alignment
					// rules as text.
					if (itemContent instanceof Integer)
					{
						int itemX;
						int itemAnchor;
						switch (itemAttribs[0] & 0xD)
						{
							case 1:
							{
								if (scrollY <= 0 && height >= contentHeight - scrollY)
								{
									itemX = clipX + clipW / 2;
								}
								else
								{
									itemX = clipX + clipW / 2 - borderSize / 2 + 1;
								}
								itemAnchor = 17;
								break;
							}
							case 8:
							{
								if (scrollY <= 0 && height >= contentHeight - scrollY)
								{
									itemX = clipX + clipW;
								}
								else
								{
									itemX = clipX + clipW - borderSize;
								}
								itemAnchor = 24;
								break;
							}
							default:
							{
								itemX = clipX;
								itemAnchor = 20;
								break;
							}
						}
						GraphicsTable.drawSpriteFrame(g, itemX, linePosY, ((Integer)itemContent).shortValue(), 0, itemAnchor);
					}
					if (itemContent instanceof TextBlock)
					{
						TextBlock block = (TextBlock)itemContent;
						short iconSprite = block.iconId;
						short iconFrame = block.iconFrame;
						String[] blockLines = block.lines;
						// Bits 2, 16 and 32 place the icon at the middle, top or bottom of the
						// row; e.g. row 40 high, icon 16 high, middle gives offset 12. Any other
						// value keeps the row top.
						switch (itemAttribs[0] & 0x32)
						{
							case 2:
							{
								linePosY = lineOffset + clipY + itemAttribs[2] / 2 - GraphicsTable.getSpriteHeight(iconSprite) / 2;
								break;
							}
							case 16:
							{
								linePosY = lineOffset + clipY;
								break;
							}
							case 32:
							{
								linePosY = lineOffset + clipY + itemAttribs[2] - GraphicsTable.getSpriteHeight(iconSprite);
								break;
							}
						}
						GraphicsTable.drawSpriteFrame(g, clipX, linePosY, iconSprite, iconFrame, 20);
						switch (itemAttribs[0] & 0x32)
						{
							case 2:
							{
								linePosY = lineOffset + clipY + itemAttribs[2] / 2 - blockLines.length * GraphicsTable.getFontHeight(itemAttribs[3]) / 2;
								break;
							}
							case 16:
							{
								linePosY = lineOffset + clipY;
								break;
							}
							case 32:
							{
								linePosY = lineOffset + clipY + itemAttribs[2] - blockLines.length * GraphicsTable.getFontHeight(itemAttribs[3]);
								break;
							}
						}
						// Text lines start right of the icon plus the gap stored in attribute 8.
						int labelX = clipX + GraphicsTable.getSpriteWidth(iconSprite) + itemAttribs[8];
						for (int w = 0; w < blockLines.length; w++)
						{
							GraphicsTable.drawText(g, labelX, linePosY, blockLines[w], itemAttribs[3], 20, itemAttribs[4], itemAttribs[5], itemAttribs[6]);
							linePosY += GraphicsTable.getFontHeight(itemAttribs[3]);
						}
					}
					if (itemContent instanceof IconValue)
					{
						IconValue valueIcon = (IconValue)itemContent;
						short leftSpriteId;
						short leftSpriteFrame;
						int leftAmount;
						short rightSpriteId;
						short rightSpriteFrame;
						int rightAmount;
						leftAmount = valueIcon.value;
						rightSpriteId = valueIcon.altIconId;
						rightSpriteFrame = valueIcon.altIconFrame;
						rightAmount = valueIcon.altValue;
						int iconX = clipX;
						linePosY = lineOffset + clipY;
						// The second icon moves to half the width only when the first is shown;
						// with a first value of 0 it takes the left position.
						if (leftAmount > 0)
						{
							leftSpriteId = valueIcon.iconId;
							leftSpriteFrame = valueIcon.iconFrame;
							GraphicsTable.drawSpriteFrame(g, iconX, linePosY, leftSpriteId, leftSpriteFrame, 20);
							GraphicsTable.drawNumber(g, iconX + GraphicsTable.getSpriteWidth(leftSpriteId), linePosY + itemAttribs[2] / 2, leftAmount, 6, 27);
							iconX += clipW / 2;
						}
						if (rightAmount > 0)
						{
							GraphicsTable.drawSpriteFrame(g, iconX, linePosY, rightSpriteId, rightSpriteFrame, 20);
							GraphicsTable.drawNumber(g, iconX + GraphicsTable.getSpriteWidth(rightSpriteId), linePosY + itemAttribs[2] / 2, rightAmount, 6, 27);
						}
					}
					lineOffset += itemAttribs[2];
					// Stops once the offset passes scrollMax; anything drawn past the panel is cut
					// by the clip.
					if (lineOffset > scrollMax)
					{
						break;
					}
				}
				i++;
			}
			if (font != 0)
			{
				// scroll bar with arrow sprites at both ends
				g.setClip(clipX, clipY, GraphicsTable.screenWidth, clipH);
				if (height < contentHeight)
				{
					GraphicsTable.drawSpriteFrame(g, clipX + scrollBarX, clipY + arrowH, font, 5, 33);
					GraphicsTable.drawSpriteFrame(g, clipX + scrollBarX, clipY + clipH, font, 6, 33);
					if (contentHeight > 0)
					{
						// Bar length is the track times the visible fraction, and its offset maps
						// scrollY over the track's free space: height 100, arrowH 10,
						// contentHeight 400 gives a 20 px bar, 60 px of travel, and offset 30 at
						// scrollY 150. The height < contentHeight check keeps the divisor
						// positive.
						int scrollBarH = (height - arrowH * 2) * height / contentHeight;
						int barMaxY = height - arrowH * 2 - scrollBarH;
						int barOffsetY = scrollY * barMaxY / (contentHeight - height);
						g.setColor(0, 0, 0);
						// Drawn as a 9 px black outline, a 7 px light fill and a 3 px dark stripe.
						g.fillRect(clipX + scrollBarX - 4, clipY + arrowH + barOffsetY, 9, scrollBarH);
						g.setColor(0xEAE9ED);
						g.fillRect(clipX + scrollBarX - 4 + 1, clipY + arrowH + barOffsetY + 1, 7, scrollBarH - 2);
						g.setColor(0x686481);
						g.fillRect(clipX + scrollBarX - 4 + 1, clipY + arrowH + barOffsetY + 2, 3, scrollBarH - 3);
					}
				}
			}
		}
		else
		{
			// horizontal layout (ticker): draw only the visible items
			int scrollMin = scrollX;
			int scrollMax = scrollMin + width;
			int lineOffset = -scrollMin;
			for (int i = 0; i < items.size(); i++)
			{
				Object itemContent = items.elementAt(i);
				int[] itemAttribs = (int[])itemAttributes.elementAt(i);
				// Items ending left of the view are skipped, with only their width added to the
				// offset.
				if (lineOffset + itemAttribs[1] < 0)
				{
					lineOffset += itemAttribs[1];
					continue;
				}
				int linePosY = clipY;
				if (itemContent instanceof String)
				{
					int itemX;
					int itemAnchor;
					switch (itemAttribs[0] & 0xD)
					{
						case 1:
						{
							itemX = clipX + clipW / 2;
							itemAnchor = 17;
							break;
						}
						case 8:
						{
							itemX = clipX + clipW;
							itemAnchor = 24;
							break;
						}
						default:
						{
							itemX = clipX;
							itemAnchor = 20;
							break;
						}
					}
					// Alignment applies only while the content fits; wider content is laid end to
					// end at the scrolled offset.
					if (width < contentWidth)
					{
						itemX = lineOffset + clipX;
						itemAnchor = 20;
					}
					GraphicsTable.drawText(g, itemX, linePosY, (String)itemContent, itemAttribs[3], itemAnchor, itemAttribs[4], itemAttribs[5], itemAttribs[6]);
				}
				// Only String items are drawn here; other kinds just take up their width.
				lineOffset += itemAttribs[1];
				if (lineOffset > scrollMax)
				{
					break;
				}
			}
		}
		// Restores the caller's clip, which the scroll-bar step also changed.
		g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
	}


	/**
	 * The amount becomes the number of frames before auto horizontal scrolling starts.
	 */
	public final void setDragOrigin(int dragAmount, int direction)
	{
		scrollDelay = dragAmount;
		pauseCounter = 0;
	}


	/**
	 * Any nonzero speed also makes paint use the horizontal layout.
	 */
	public final void setSpeed(int speed, int direction)
	{
		scrollSpeed = speed;
		scrollStep = 0;
	}


	/**
	 * Deltas accumulate, so quick repeated calls add up before easing reaches the target.
	 */
	public final void scrollBy(int delta)
	{
		scrollMode = 1;
		scrollTarget += delta;
	}


	/**
	 * scrollTarget keeps its value; reset clears it.
	 */
	public final void resetScroll(int finalX, int finalY)
	{
		scrollX = 0;
		scrollY = 0;
		scrollMode = 0;
	}

}
