/*
 * Loads a chunked binary resource into static tables of colors, fonts, sprite records, frame
 * records and animations. It then loads sprite images on demand and draws sprites, tiled boxes,
 * digits and text from those tables. readGraphicsTable must run first. markUsedImages sets load
 * marks in sprite records, and loadImages then frees unmarked images and loads marked ones,
 * deriving each cell size from the image size. All drawing methods read the same shared arrays,
 * and scrolling text keeps its progress in a caller-held int[13] that createTextLayout fills.
 */
package unnamed;

import game.HG;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsTable {
    /**
     * Screen size used by fillBackground, resetClip and the culling in drawSpriteFrame; while both
     * are 0, drawSpriteFrame skips every cell placed at a positive x or y.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;

    /**
     * Colors read as 32-bit ints from the color chunk, indexed by getColor.
     */
    private static int[] colors = null;
    private static Font[] fonts = null;
    /**
     * Per font: x offset, y offset, extra spacing, height; after computeFontMetrics slot 3 already
     * includes the spacing from slot 2.
     */
    private static int[][] fontMetrics = null;
    /**
     * One image per sprite index; null until loadImages fills it, and again after a release.
     */
    private static Image[] images = null;

    /**
     * Per sprite, per palette index variant images; when the array or a sprite's row is null,
     * drawSpriteFrame falls back to palette 0, the plain image.
     */
    private static Image[][] paletteImages = null;
    /**
     * Per sprite record of 12 shorts: [0],[1] cell size, [2],[3] grid columns and rows, [4]
     * anchor, [5],[6] draw offset, [7] format flags, [8] usage mask, [9] load marks, [10] source
     * index, [11] extra byte; null for skipped sprites.
     */
    private static short[][] spriteData = null;
    /**
     * Flat frame records of 7 shorts each: width, height, source x or column, source y or row, x
     * offset, y offset, transform.
     */
    private static short[] frameData = null;
    /**
     * Each row holds the numFrames + 2 shorts read after its count.
     */
    private static short[][] animations = null;

    public static void fillBackground(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws a box from a sprite laid out as a 3x3 grid, where the frame code's low nibble picks
     * the column and the next nibble the row: corners sit outside the inner rectangle and edges
     * and fill are tiled inside it. With inset, the rectangle first shrinks by one cell on every
     * side so the whole frame fits within the given bounds.
     */
    public static void drawNineSlice(Graphics g, int x, int y, int width, int height, int spriteIndex, int unused, int fillColor, boolean inset) {
        int sw = spriteData[spriteIndex][0];
        int sh = spriteData[spriteIndex][1];

        if (inset) {
            x += sw;
            y += sh;
            width -= sw * 2;
            height -= sh * 2;
        }

        // Inner rectangle bounds are kept before x and y move back one cell, to where the left
        // column and top row are drawn.
        int tileYStart = y;
        int tileXStart = x;
        int tileRowsEnd = y + height;
        int rightEdge = x + width;
        y -= sh;
        x -= sw;

        // The caller's clip is saved because clipRect only narrows; each tiled strip is clipped to
        // the inner length and the clip restored afterwards.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        drawSprite(g, x, y, spriteIndex, 0); // top-left
        g.clipRect(x, tileYStart, sw, height);
        int v = tileYStart;
        // The do-while draws at least one tile even for zero height; with height 20 and sh 8,
        // tiles start at y, y+8 and y+16, and the clip cuts the last one to 4 pixels.
        do {
            drawSprite(g, x, v, spriteIndex, 0x10); // left edge
        } while ((v += sh) < tileRowsEnd);
        g.setClip(clipX, clipY, clipW, clipH);
        drawSprite(g, x, tileRowsEnd, spriteIndex, 0x20); // bottom-left

        g.clipRect(tileXStart, y, width, sh);
        int u = tileXStart;
        do {
            drawSprite(g, u, y, spriteIndex, 1); // top edge
        } while ((u += sw) < rightEdge);
        g.setClip(clipX, clipY, clipW, clipH);

        // A fill color of -1 tiles the centre cell; any other value is a solid RGB fill.
        if (fillColor == -1) {
            g.clipRect(tileXStart, tileYStart, width, height);
            u = tileXStart;
            do {
                v = tileYStart;
                do {
                    drawSprite(g, u, v, spriteIndex, 0x11); // fill
                } while ((v += sh) < tileRowsEnd);
            } while ((u += sw) < rightEdge);
            g.setClip(clipX, clipY, clipW, clipH);
        } else {
            g.setColor(fillColor);
            g.fillRect(tileXStart, tileYStart, width, height); // solid fill
        }

        g.clipRect(tileXStart, tileRowsEnd, width, sh);
        u = tileXStart;
        do {
            drawSprite(g, u, tileRowsEnd, spriteIndex, 0x21); // bottom edge
        } while ((u += sw) < rightEdge);
        g.setClip(clipX, clipY, clipW, clipH);
        drawSprite(g, rightEdge, y, spriteIndex, 2); // top-right

        g.clipRect(rightEdge, tileYStart, sw, height);
        v = tileYStart;
        do {
            drawSprite(g, rightEdge, v, spriteIndex, 0x12); // right edge
        } while ((v += sh) < tileRowsEnd);
        g.setClip(clipX, clipY, clipW, clipH);
        drawSprite(g, rightEdge, tileRowsEnd, spriteIndex, 0x22); // bottom-right
    }

    /**
     * Left cap (cell 0) at x, right cap (cell 2) at x + width - sw, middle cell 1 repeated between
     * them without clipping; with x 0, width 50 and sw 16, middles go at 16 and 32 and the cap
     * drawn at 34 covers the overhang.
     */
    public static void drawTiledRow(Graphics g, int x, int y, int width, int spriteIndex) {
        int sw = spriteData[spriteIndex][0];
        int endX = x + width - sw;
        int curX = x;

        drawSprite(g, x, y, spriteIndex, 0); // left cap
        while ((curX += sw) < endX) {
            drawSprite(g, curX, y, spriteIndex, 1); // tiled middle
        }
        drawSprite(g, endX, y, spriteIndex, 2); // right cap
    }

    public static final int getColor(int colorIndex) {
        return colors[colorIndex];
    }

    /**
     * Interpolates linearly from white toward a fixed bluish colour by percent out of 100; with
     * 50, red is (105-255)*50/100+255 = 180, green 196, blue 215, giving 0xb4c4d7.
     */
    public static final int blendColor(int colorIndex, int ignored, int percent) {
        int blendPct = 100;

        int startColor = 0xffffff;
        int endColor   = 0x6989af;

        int rStart = (startColor >> 16) & 0xff;
        int gStart = (startColor >>  8) & 0xff;
        int bStart = (startColor      ) & 0xff;

        int rEnd = (endColor >> 16) & 0xff;
        int gEnd = (endColor >>  8) & 0xff;
        int bEnd = (endColor      ) & 0xff;

        int r = (rEnd - rStart) * percent / blendPct + rStart;
        int g = (gEnd - gStart) * percent / blendPct + gStart;
        int b = (bEnd - bStart) * percent / blendPct + bStart;

        return (r << 16) | (g << 8) | b;
    }

    public static Font getFont(int fontIndex) {
        // Falls back to the default font before the font chunk is read or for an out-of-range
        // index.
        if (fonts == null || fontIndex >= fonts.length || fontIndex < 0) {
            return Font.getDefaultFont();
        }
        return fonts[fontIndex];
    }

    private static void applyFont(Graphics g, int fontIndex) {
        if (fonts == null || fontIndex >= fonts.length || fontIndex < 0) {
            g.setFont(Font.getDefaultFont());
        } else {
            g.setFont(fonts[fontIndex]);
        }
    }

    /**
     * Sums per-character widths from the last character to the first; an empty string gives 0.
     */
    public static int measureString(String str, Font font) {
        int totalWidth = 0;
        int i = str.length();

        while (--i >= 0) {
            totalWidth += font.charWidth(str.charAt(i));
        }

        return totalWidth;
    }

    /**
     * The stored height includes the font's extra spacing, so it can be larger than
     * Font.getHeight.
     */
    public static int getFontHeight(int fontIndex) {
        if (fonts == null || fontIndex >= fonts.length || fontIndex < 0) {
            return Font.getDefaultFont().getHeight();
        }
        return fontMetrics[fontIndex][3];
    }

    /**
     * For fonts whose height byte is -1, draws a test string in black on white at (7,7) in an
     * offscreen image and scans it for ink bounds, then turns those into offsets and a height. The
     * image and pixel buffer are created once, sized from font 0 plus a 14-pixel margin, and
     * reused for each measured font.
     */
    private static void computeFontMetrics() {
        int fontCount = fonts.length;
        Image fontImage = null;
        Graphics fontGfx = null;
        int[] rgbData = null;

        for (int fontIdx = 0; fontIdx < fontCount; fontIdx++) {
            // no height given: measure the rendered glyph bounds
            if (fontMetrics[fontIdx][3] == -1) {
                int testCharsetH = fonts[0].getHeight() + 14;
                int testCharsetW = fonts[0].stringWidth("Äg)") + 14;

                if (fontImage == null) {
                    rgbData = new int[testCharsetH * testCharsetW];
                    fontImage = Image.createImage(testCharsetW, testCharsetH);
                    fontGfx = fontImage.getGraphics();
                }

                fontGfx.setColor(0xffffff);
                fontGfx.fillRect(0, 0, testCharsetW, testCharsetH);
                fontGfx.setFont(fonts[fontIdx]);
                fontGfx.setColor(0);
                fontGfx.drawString("Äg)", 7, 7, Graphics.TOP | Graphics.LEFT);

                int xMin = -1;
                int yMin = -1;
                int yMax = -1;
                fontImage.getRGB(rgbData, 0, testCharsetW, 0, 0, testCharsetW, testCharsetH);
                // The background is the pixel read back at the top-left corner, which the 7-pixel
                // margin keeps free of ink, so the scan starts at index 1.
                int bgColor = rgbData[0] & 0xffffff;

                // Row and column come from the flat index; each non-background pixel widens the
                // left, top and bottom ink bounds.
                for (int px = 1; px < rgbData.length; px++) {
                    int row = px / testCharsetW;
                    int col = px % testCharsetW;

                    if ((rgbData[px] & 0xffffff) != bgColor) {
                        if (col < xMin || xMin == -1) {
                            xMin = col;
                        }
                        if (row < yMin || yMin == -1) {
                            yMin = row;
                        }
                        if (row > yMax || yMax == -1) {
                            yMax = row;
                        }
                    }
                }

                // When the ink is shorter than the font height, half the difference pads it above
                // and below; with font height 16 and ink rows 10 to 21, glyphHeight 11 gives padY
                // 2 and height 15, and offsetY is 7-10+2 = -1.
                int glyphHeight = yMax - yMin;
                int padY = 0;

                if (glyphHeight < fonts[fontIdx].getHeight()) {
                    padY = (fonts[fontIdx].getHeight() - glyphHeight) / 2;
                    glyphHeight += padY * 2;
                }

                int offsetX = 7 - xMin;
                int offsetY = 7 - yMin + padY;

                // Measured offsets are added to the bytes read from the file, so file values act
                // as adjustments on top.
                fontMetrics[fontIdx][0] += offsetX;
                fontMetrics[fontIdx][1] += offsetY;
                fontMetrics[fontIdx][3] = glyphHeight;
            }
            // Runs for every font, measured or not, folding the extra spacing into the height
            // getFontHeight returns.
            fontMetrics[fontIdx][3] += fontMetrics[fontIdx][2];
        }

        System.gc();
    }

    /**
     * Reads two header shorts, then chunks of type short, size short and body until a type of -1.
     * Known types parse their own bodies, and the others skip size bytes. A missing resource logs
     * a warning and leaves every table null. Any read error, including running out of data before
     * the -1 terminator, goes to HG.handleError, and the stream is always closed in finally.
     */
    public static void readGraphicsTable(String filename) {
        InputStream is = Rand.openResource(filename);
        if (is == null) {
            HG.logWarning("Config file not found: " + filename);
            return;
        }

        try {
            DataInputStream dis = new DataInputStream(is);

            short magic = dis.readShort();
            short version = dis.readShort();
            if (magic != 0x4754 && version != 0x501) {
                return;
            }

            short type;
            while ((type = dis.readShort()) != -1) {
                short size = dis.readShort();

                switch (type) {
                // Animation chunk: a count, then for each animation a frame count n followed by
                // n+2 shorts stored as its row.
                case 0x414e:
                    short numAnimations = dis.readShort();
                    animations = new short[numAnimations][];

                    for (int i = 0; i < numAnimations; i++) {
                        short numFrames = dis.readShort();
                        animations[i] = new short[numFrames + 1 + 1];
                        for (int j = 0; j < numFrames + 2; j++) {
                            animations[i][j] = dis.readShort();
                        }
                    }
                    break;

                case 0x434f:
                    short numColors = dis.readShort();
                    colors = new int[numColors];
                    for (int i = 0; i < numColors; i++) {
                        colors[i] = dis.readInt();
                    }
                    break;

                // Font chunk: one style byte and four signed metric bytes per font, then
                // computeFontMetrics runs at once on the new arrays.
                case 0x464e:
                    short numFonts = dis.readShort();
                    fonts = new Font[numFonts];
                    fontMetrics = new int[numFonts][4];

                    for (int i = 0; i < numFonts; i++) {
                        byte fontStyle = dis.readByte();
                        // A style byte of -1 selects the default font; otherwise its bits split
                        // into MIDP face (0x60), style (0x07) and size (0x18) values for
                        // Font.getFont.
                        if (fontStyle == -1) {
                            fonts[i] = Font.getDefaultFont();
                        } else {
                            fonts[i] = Font.getFont(
                                fontStyle & 0x60,
                                fontStyle & 0x7,
                                fontStyle & 0x18
                            );
                        }
                        fontMetrics[i][0] = dis.readByte();
                        fontMetrics[i][1] = dis.readByte();
                        fontMetrics[i][2] = dis.readByte();
                        fontMetrics[i][3] = dis.readByte();
                    }

                    computeFontMetrics();
                    break;

                // Frame chunk: the file gives column, row, width and height as unsigned bytes,
                // then three signed bytes; they are stored so width and height land in slots 0 and
                // 1.
                case 0x4654:
                    short numFrames = dis.readShort();
                    frameData = new short[numFrames * 7];

                    for (int i = 0; i < numFrames; i++) {
                        int baseIdx = i * 7;
                        frameData[baseIdx + 2] = (short)dis.readUnsignedByte();
                        frameData[baseIdx + 3] = (short)dis.readUnsignedByte();
                        frameData[baseIdx]     = (short)dis.readUnsignedByte();
                        frameData[baseIdx + 1] = (short)dis.readUnsignedByte();
                        frameData[baseIdx + 4] = dis.readByte();
                        frameData[baseIdx + 5] = dis.readByte();
                        frameData[baseIdx + 6] = dis.readByte();
                    }
                    break;

                // Sprite chunk: a format byte per sprite, where -1 leaves both the record and the
                // image slot null.
                case 0x4954:
                    short numSprites = dis.readShort();
                    spriteData = new short[numSprites][];
                    images = new Image[numSprites];

                    for (int i = 0; i < numSprites; i++) {
                        short spriteFormat = dis.readByte();
                        if (spriteFormat == -1) {
                            continue;
                        }

                        spriteData[i] = new short[12];

                        // The format byte becomes the high byte of the flags: 0x200 marks a sprite
                        // that shares another sprite's record and image, 0x100 adds a source index
                        // and extra byte.
                        short flags = (short)(spriteFormat << 8);
                        if ((flags & 0x200) != 0) {
                            // copies the entry of the sprite whose image it shares
                            short aliasIdx = dis.readShort();
                            // The alias index must name an earlier, non-skipped sprite in this
                            // chunk, since its record is copied whole before the alias's own flags
                            // and index are added.
                            System.arraycopy(spriteData[aliasIdx], 0, spriteData[i], 0, spriteData[i].length);
                            spriteData[i][7] |= flags;
                            spriteData[i][10] = aliasIdx;
                            continue;
                        }

                        byte lowFlags = dis.readByte();
                        byte cellInfo = dis.readByte();
                        spriteData[i][7] = (short)(flags | lowFlags);
                        // The high nibble gives the grid's columns and the low nibble its rows;
                        // loadImages divides the image size by them, so both must be nonzero for a
                        // sprite whose image loads.
                        spriteData[i][2] = (short)((cellInfo >> 4) & 0xf);
                        spriteData[i][3] = (short)(cellInfo & 0xf);
                        spriteData[i][4] = dis.readByte();

                        // Draw offset x and y, then the usage mask that markUsedImages tests.
                        spriteData[i][5] = dis.readShort();
                        spriteData[i][6] = dis.readShort();
                        spriteData[i][8] = dis.readShort();

                        if ((flags & 0x100) != 0) {
                            spriteData[i][10] = dis.readShort();
                            spriteData[i][11] = dis.readByte();
                        }
                    }
                    break;

                // This chunk type is skipped the same way as unknown ones.
                case 0x504c:
                    dis.skip(size);
                    break;

                default:
                    dis.skip(size);
                    break;
                }
            }
        } catch (Throwable err) {
            HG.handleError(err, "Gfx.readGraphicsTable()");
        } finally {
            try { is.close(); } catch (Throwable t) { }
        }
    }

    /**
     * Sets load mark 1 in slot 9 of every sprite whose usage mask shares a bit with usageFlags;
     * loadImages later loads marked sprites and frees unmarked ones.
     */
    public static void markUsedImages(int usageFlags, boolean forceLoad) {
        for (int spriteIdx = spriteData.length; --spriteIdx >= 0;) {
            short[] sprite = spriteData[spriteIdx];
            if (sprite != null && (sprite[8] & usageFlags) != 0) {
                // a sprite sharing another sprite's image marks that one for reloading
                if (images[spriteIdx] == null && (sprite[7] & 0x300) != 0 && sprite[10] != spriteIdx) {
                    short sourceIdx = sprite[10];
                    spriteData[sourceIdx][9] |= 2;
                    images[sourceIdx] = null;
                }
                sprite[9] |= 1;
            }
        }
    }

    /**
     * First frees the images, and palette variants, of sprites with no load mark, then loads each
     * marked sprite that has no image. Progress runs from 33 to under 66; with 10 images, index 5
     * reports 5*33/10+33 = 49.
     */
    public static void loadImages(boolean verbose) {
        for (int i = 0; i < images.length; i++) {
            short[] sprite = spriteData[i];
            if (sprite != null && sprite[9] == 0) {
                images[i] = null;
                if (paletteImages != null) {
                    paletteImages[i] = null;
                }
            }
        }

        System.gc();

        try {
            for (int i = 0; i < spriteData.length; i++) {
                short[] sprite = spriteData[i];
                if (sprite != null) {
                    short format = sprite[7];
                    short usage = sprite[9];

                    // A failed load reports the error and leaves the slot null, so a later call
                    // tries that sprite again.
                    if (usage != 0 && !isImageLoaded(i)) {
                        Image img = null;

                        try {
                            // A sprite with no 0x100 or 0x200 flag, or whose source index is
                            // itself, loads its own numbered file.
                            if ((format & 0x300) == 0 || sprite[10] == i) {
                                String path = getImagePath(i);
                                img = Image.createImage(path);
                            }

                            // Alias sprites take the image already stored at their source index,
                            // which has to be loaded earlier in this loop.
                            if ((format & 0x200) != 0) {
                                img = images[sprite[10]];
                            } else if ((format & 0x100) != 0 && sprite[11] != -1) {
                                int paletteIdx = sprite[10];
                                if (images[paletteIdx] == null) {
                                    String paletteFile = getImagePath(paletteIdx);
                                    img = Image.createImage(paletteFile);
                                } else {
                                    img = images[paletteIdx];
                                }
                            }
                        } catch (Throwable err) {
                            HG.handleError(err, "Gfx.loadImages()\nloading image #" + i);
                        }

                        if (img != null) {
                            // Cell size is the image size divided by the grid counts; a 64x32
                            // image with cell info 0x42 has 4 columns and 2 rows, giving 16x16
                            // cells.
                            sprite[0] = (short)(img.getWidth() / spriteData[i][2]);
                            sprite[1] = (short)(img.getHeight() / spriteData[i][3]);
                        }
                        images[i] = img;
                    }

                    HG.updateLoadingProgress(i * 33 / images.length + 33);
                }
            }
        } catch (Throwable err) {
            HG.handleError(err, "Gfx.loadImages()");
        }
    }

    /**
     * Builds a root path from the index, zero-padded to three digits, plus an extension from the
     * low nibble of the format flags: 7 with nibble 0 gives "/007.png", 45 with nibble 1 gives
     * "/045.jpg", and any other nibble adds no extension.
     */
    private static String getImagePath(int index) {
        String path;
        if (index < 10) {
            path = "/00" + index;
        } else if (index < 100) {
            path = "/0" + index;
        } else {
            path = "/" + index;
        }

        switch (spriteData[index][7] & 0xf) {
        case 0:
            path += ".png";
            break;
        case 1:
            path += ".jpg";
            break;
        }

        return path;
    }

    public static boolean hasSprite(int spriteIndex) {
        return spriteData[spriteIndex] != null;
    }

    public static boolean isImageLoaded(int spriteIndex) {
        return images[spriteIndex] != null;
    }

    public static int getSpriteWidth(int spriteIndex) {
        return spriteData[spriteIndex][0];
    }

    public static int getSpriteHeight(int spriteIndex) {
        return spriteData[spriteIndex][1];
    }

    public static int getSpriteField(int spriteIndex, int field) {
        return spriteData[spriteIndex][field];
    }

    /**
     * Bit 0x4000 marks a reference to a frame record, whose index is the low 14 bits; without it
     * the value is a packed cell code and -1 is returned.
     */
    private static int decodeFrameIndex(int frameIndex) {
        if ((frameIndex & 0x4000) == 0) {
            return -1;
        }
        return frameIndex & 0x3fff;
    }

    /**
     * ORs flag 0x200 into imageRef and truncates the result to a short; width and height do not
     * change the result.
     */
    public static short encodeImageRef(int imageRef, int width, int height) {
        return (short)(imageRef | 0x200);
    }

    /**
     * A frame record's own width wins when it is nonzero; otherwise the sprite's cell width is
     * used.
     */
    public static int getFrameWidth(int spriteIndex, int frameIndex) {
        int idx = decodeFrameIndex(frameIndex);
        int width = idx == -1 ? 0 : frameData[idx * 7];
        return width == 0 ? spriteData[spriteIndex][0] : width;
    }

    public static int getFrameHeight(int spriteIndex, int frameIndex) {
        int idx = decodeFrameIndex(frameIndex);
        int height = idx == -1 ? 0 : frameData[idx * 7 + 1];
        return height == 0 ? spriteData[spriteIndex][1] : height;
    }

    public static void drawImage(Graphics g, int x, int y, int spriteIndex) {
        Image img = images[spriteIndex];
        if (img != null) {
            short[] sprite = spriteData[spriteIndex];
            x += sprite[5];
            y += sprite[6];
            g.drawImage(img, x, y, sprite[4]);
        }
    }

    public static void drawSprite(Graphics g, int x, int y, int spriteIndex, int frameIndex) {
        drawSpriteFrame(g, x, y, spriteIndex, frameIndex, 0);
    }

    /**
     * spriteRef packs the sprite index in its low 16 bits and a palette index in bits 16 to 23; -1
     * draws nothing. An anchorOverride of 0 uses the sprite's own anchor. Anchor bits follow the
     * MIDP Graphics values: HCENTER 1, RIGHT 8, VCENTER 2, BOTTOM 32. With a 16x16 cell anchored
     * 0x21 at (100,50), drawing starts at (92,34) before the sprite offset is added.
     */
    public static void drawSpriteFrame(Graphics g, int x, int y, int spriteRef, int frame, int anchorOverride) {
        if (spriteRef == -1) return;

        // Without variant images for the sprite, the palette index is forced to 0, so the plain
        // image and its cell size are used.
        int paletteIdx = (spriteRef >> 16) & 0xff;
        int spriteIdx = spriteRef & 0xffff;

        boolean useDefaultPalette = paletteImages == null || paletteImages[spriteIdx] == null;
        if (useDefaultPalette) {
            paletteIdx = 0;
        }

        if (!isImageLoaded(spriteIdx) || frame == -1) return;

        short[] sprite = spriteData[spriteIdx];
        int anchor = anchorOverride == 0 ? sprite[4] : anchorOverride;

        int srcX, srcY, cellW, cellH, transform;

        // A frame record supplies its own source rectangle, draw offset and transform.
        if ((frame & 0x4000) != 0) {
            int frameIdx = frame & 0x3fff;
            int baseIdx = frameIdx * 7;

            int cellCol = frameData[baseIdx + 2];
            int cellRow = frameData[baseIdx + 3];
            cellW = frameData[baseIdx];
            cellH = frameData[baseIdx + 1];
            transform = frameData[baseIdx + 6];

            x += frameData[baseIdx + 4];
            y += frameData[baseIdx + 5];

            // A nonzero record width means slots 2 and 3 are pixel coordinates; zero means they
            // are a column and row scaled by the sprite's cell size.
            if (cellW != 0) {
                srcX = cellCol;
                srcY = cellRow;
            } else {
                cellW = sprite[0];
                cellH = sprite[1];
                srcX = cellCol * cellW;
                srcY = cellRow * cellH;
            }
        } else {
            // Packed cell code: low nibble column, next nibble row, bits 8 to 11 the drawRegion
            // transform.
            int col = frame & 0xf;
            int row = (frame >> 4) & 0xf;
            transform = (frame >> 8) & 0xf;

            cellW = paletteIdx == 0
                ? sprite[0]
                : (paletteImages == null ? 0 : paletteImages[spriteIdx][paletteIdx].getWidth() / spriteData[spriteIdx][2]);

            cellH = paletteIdx == 0
                ? sprite[1]
                : (paletteImages == null ? 0 : paletteImages[spriteIdx][paletteIdx].getHeight() / spriteData[spriteIdx][3]);

            srcX = col * cellW;
            srcY = row * cellH;
        }

        if (anchor != 0) {
            if ((anchor & 0x01) != 0) {
                x -= cellW >> 1;
            } else if ((anchor & 0x08) != 0) {
                x -= cellW;
            }
            if ((anchor & 0x02) != 0) {
                y -= cellH >> 1;
            } else if ((anchor & 0x20) != 0) {
                y -= cellH;
            }
        }

        x += sprite[5];
        y += sprite[6];

        // These tests against screenWidth, screenHeight and the translation return early, drawing
        // nothing, when the cell is judged off screen.
        if (x > screenWidth - g.getTranslateX() || y > screenHeight - g.getTranslateY()) return;
        if (x + cellW - g.getTranslateX() < 0 || y + cellH - g.getTranslateY() < 0) return;

        Image drawImg = paletteIdx == 0 ? images[spriteIdx] : paletteImages[spriteIdx][paletteIdx];
        g.drawRegion(drawImg, srcX, srcY, cellW, cellH, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws one line of text with optional font offsets, anchor alignment and outline or shadow
     * effects; null text draws nothing.
     */
    public static void drawText(Graphics g, int x, int y, String text,
        int fontIndex, int alignment, int outlineMode,
        int primaryColor, int secondaryColor) {

        if (text == null) return;

        Font font;
        // Font index -1 uses the default font and skips the per-font offsets, while alignment and
        // height still go through the index fallbacks.
        if (fontIndex == -1) {
            font = Font.getDefaultFont();
        } else {
            font = getFont(fontIndex);
            x += fontMetrics[fontIndex][0];
            y += fontMetrics[fontIndex][1];
        }

        // Horizontal alignment uses the summed character widths: bit 1 centres and bit 8
        // right-aligns.
        if ((alignment & 0x01) != 0) {
            x -= GraphicsTable.measureString(text, font) >> 1;
        } else if ((alignment & 0x08) != 0) {
            x -= GraphicsTable.measureString(text, font);
        }

        if ((alignment & 0x02) != 0) {
            y -= GraphicsTable.getFontHeight(fontIndex) >> 1;
        } else if ((alignment & 0x20) != 0) {
            y -= GraphicsTable.getFontHeight(fontIndex);
        }

        applyFont(g, fontIndex);

        // Mode 1 moves the text right by one and draws it eight times in the secondary color
        // around that point; mode 2 adds a secondary shadow at +1,+1; both then draw the text in
        // the primary color.
        switch (outlineMode) {
        case 1:
            x++;
            g.setColor(secondaryColor);
            g.drawString(text, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(text, x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(text, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
            break;

        case 2:
            g.setColor(secondaryColor);
            g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            break;

        // Mode 3 swaps the roles: a primary shadow at +1,+1 under secondary text, then returns
        // early.
        case 3:
            g.setColor(primaryColor);
            g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(secondaryColor);
            g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }

        g.setColor(primaryColor);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws digits from right to left, each step moving left by one cell: with a sprite, cells 0
     * to 9 are the digits and cell 10 the minus sign; without one, font 1 is used in the Graphics'
     * current color and its "0" width gives the step. Returns 2 plus the width of every cell
     * drawn, so 345 with 8-pixel cells returns 26.
     */
    public static int drawNumber(Graphics g, int x, int y, int value,
        int alignment, int spriteIdx) {

        int cellWidth = spriteIdx != -1
            ? spriteData[spriteIdx][0]
            : GraphicsTable.measureString("0", GraphicsTable.getFont(1));

        int cellHeight = spriteIdx != -1
            ? spriteData[spriteIdx][1]
            : GraphicsTable.getFontHeight(1);

        int digitSpacing = -cellWidth;
        int totalWidth = 2;
        boolean negative = false;
        if (value < 0) {
            value = -value;
            negative = true;
        }

        // Right-aligned (bit 8) numbers end at x, so the first, rightmost digit starts one cell to
        // the left.
        if ((alignment & 8) != 0) {
            x += digitSpacing;
        } else {
            // Otherwise estWidth is one cell less than the full width; with 345, 8-pixel cells and
            // left alignment at x 10, x becomes 26 and the digits land at 26, 18 and 10.
            int rest = value;
            int estWidth = 0;
            if (spriteIdx != -1) {
                while ((rest /= 10) > 0) {
                    estWidth += cellWidth;
                }
            } else {
                while ((rest /= 10) > 0) {
                    estWidth += cellWidth;
                }
            }

            if ((alignment & 4) != 0) {
                x += estWidth;
            } else if ((alignment & 1) != 0) {
                x += (estWidth - cellWidth) / 2;
            }
        }

        if ((alignment & 32) != 0) {
            y -= cellHeight;
        } else if ((alignment & 2) != 0) {
            y -= cellHeight / 2;
        }

        applyFont(g, 1);

        do {
            int digit = value % 10;
            value /= 10;
            totalWidth += cellWidth;
            if (spriteIdx != -1) {
                drawSpriteFrame(g, x, y, spriteIdx, digit, Graphics.TOP | Graphics.LEFT);
                x += digitSpacing;
            } else {
                g.drawChar((char) ('0' + digit), x, y, Graphics.TOP | Graphics.LEFT);
                x += digitSpacing;
            }
        } while (value > 0);

        // The minus sign goes one cell left of the most significant digit.
        if (negative) {
            if (spriteIdx != -1) {
                drawSpriteFrame(g, x, y, spriteIdx, 0xa, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawChar('-', x, y, Graphics.TOP | Graphics.LEFT);
            }
            totalWidth += cellWidth;
        }

        return totalWidth;
    }

    /**
     * Fills, or allocates when null, the 13-slot state read by drawScrollingText: 0,1 position, 2
     * box width, 3 box height, 4 text width, 5 font height, 6 scroll offset, 7 scroll step, 8
     * alignment, 9 outline mode, 10,11 colors passed to drawText as primary and secondary, 12
     * start delay.
     */
    public static int[] createTextLayout(int[] layoutState, String text, int fontIndex,
        int x, int y, int maxWidth, int spacing, int alignment, int clipMode,
        int bgColor, int fgColor) {

        if (layoutState == null) {
            layoutState = new int[13];
        }

        layoutState[0] = x;
        layoutState[1] = y;
        layoutState[2] = maxWidth;
        // A spacing of 0 or less makes the box height the font height plus 2.
        layoutState[3] = spacing > 0 ? spacing : GraphicsTable.getFontHeight(fontIndex) + 2;
        layoutState[4] = GraphicsTable.measureString(text, GraphicsTable.getFont(fontIndex));
        layoutState[5] = GraphicsTable.getFontHeight(fontIndex);

        int textWidth = layoutState[4];
        layoutState[6] = 0;
        // Text wider than the box scrolls 2 pixels per call and loses its horizontal centre and
        // right bits, so it starts left-aligned.
        layoutState[7] = layoutState[4] > maxWidth ? 2 : 0;
        layoutState[8] = layoutState[4] > maxWidth ? alignment & ~9 : alignment;
        layoutState[9] = clipMode;
        layoutState[10] = bgColor;
        layoutState[11] = fgColor;
        layoutState[12] = 1000;

        // Text that fits uses a negative offset to place its anchor mid-box or at the right edge;
        // with both bits set, the right edge wins.
        if (layoutState[4] <= layoutState[2]) {
            if ((layoutState[8] & 0x01) != 0) {
                layoutState[6] = -(layoutState[2] / 2);
            }
            if ((layoutState[8] & 0x08) != 0) {
                layoutState[6] = -layoutState[2];
            }
        }

        return layoutState;
    }

    /**
     * Draws the text clipped to its box, using state from createTextLayout, then advances the
     * scroll offset for the next call. The clip stays set to the box after return.
     */
    public static void drawScrollingText(Graphics g, int[] layoutState, String text, int fontIndex) {
        int x = layoutState[0];
        int y = layoutState[1];
        int clipW = layoutState[2];
        int clipH = layoutState[3];
        int alignment = layoutState[8];
        int offset = layoutState[6];

        // The vertical anchor is computed from the unclipped box, so trimming the clip below does
        // not move the text.
        int drawY = y;
        if ((alignment & 2) != 0) {
            drawY = y + clipH / 2;
        } else if ((alignment & 32) != 0) {
            drawY = y + clipH;
        }

        // Only the vertical extent is intersected with the caller's clip; the horizontal clip is
        // replaced by the box.
        int curClipY = g.getClipY();
        int curClipH = curClipY + g.getClipHeight();

        if (curClipY > y) {
            int cut = curClipY - y;
            y += cut;
            clipH -= cut;
        }

        if (curClipH < y + clipH) {
            clipH -= y + clipH - curClipH;
        }

        // When nothing of the box is visible, nothing is drawn and the state does not advance.
        if (clipH > 0) {
            g.setClip(x, y, clipW, clipH);
            drawText(g, x - offset, drawY, text, fontIndex, alignment,
                layoutState[9], layoutState[10], layoutState[11]);

            // The delay counts 1000 down by 100, holding the text still for 10 calls; then the
            // offset grows by the step, and once it passes the text width it wraps to minus the
            // box width. With text 120, box 80 and step 2, the offset runs 2, 4 … 120, then -80.
            if (layoutState[12] > 0) {
                layoutState[12] -= 100;
            } else if ((offset += layoutState[7]) > layoutState[4]) {
                offset = -layoutState[2];
            }
            layoutState[6] = offset;
        }
    }
}
