import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    public static GameCanvas instance = null;
    public static GameMenu sceneHandler = null;
    public static boolean paused = false;
    public static boolean gameOver = false;

    public static Thread gameThread = null;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int[] colors;
    public static Font[] fonts;
    
    private static int dragStartY = 0;

    public static int[][] collisionGrid = (int[][]) null;
    public static int[][] activeEntries = (int[][]) null;
    public static short[] tileFlags = new short[90];
    public static short[] cellTypes = new short[10];

    public static int mode;
    public static int scrollX;
    public static int scrollY;
    public static int levelIndex;
    public static int fieldTimer;
    public static int fieldWidth;
    public static int fieldHeight;
    public static int fieldCount;
    public static int fieldScore;
    public static int fieldSelected;
    private Vector commandQueue;
    private int commandTimer;
    private int commandId;
    private int frameTimer;
    private int actionTimer;

    public static byte[][] groundLayer;
    public static byte[][] cellData;
    public static byte[][] collisionLayer;
    public static byte[][] overlayLayer;

    public static short groundSprite;
    public static short blockSprite;
    public static short objectSprite;
    public static short bottomIndex;
    public static int prevIndex;
    public static int gridHeight;
    public static int cellRows;
    public static int backgroundStyle;
    public static int centerOffset;

    public static Vector animatedSprites;
    public static Vector animatedOverlays;
    public static int buttonGroup;
    public static int[] buttonOrder;
    public static int buttonCount;
    public static int buttonFocus;
    public static DataInputStream inputStream;
    public short cursorX= 0;
    public int lives = 0;
    public int dragDeltaX = 0;
    public boolean autoScroll = false;
    public boolean active = true;
    public int defaultState = 0;

    public static int panelTop;
    public int errorCount = 0;
    public int conditionState = 0;
    public static int effectPeriod;
    public static int shakeOffsetX;
    public static int shakeOffsetY;
    public static long bestTime;
    public static int animTick;
    public static int frameCounter;
    public boolean loadingDone = false;

    public final void layoutText(Object[] items, Object item, int[] entry) {
        synchronized (items) {
            int[] header = (int[]) items[0];
            Vector texts = (Vector) items[1];
            Vector entries = (Vector) items[2];

            // Items that are not strings are ignored and leave both lists and the header
            // unchanged.
            if (!(item instanceof String)) {
                return;
            }

            int lineHeight = HG.fontHeight(entry[3]);

            // Flag bit 1 adds the string unwrapped. With bits 1 and 4 set, items flow sideways, so
            // widths add up and the height is the tallest line. Otherwise items stack, so the
            // width is the widest line and heights add up.
            if ((header[0] & 1) == 1) {
                texts.addElement(item);
                entries.addElement(entry);
                
                int textWidth = HG.stringWidth((String) item, fonts[entry[3]]);

            entry[1] = textWidth;
            entry[2] = lineHeight;


                if ((header[0] & 5) == 5) {
                    header[8] += textWidth;
                    header[9] = Math.max(header[9], lineHeight);
                } else {
                    header[8] = Math.max(header[8], textWidth);
                    header[9] += lineHeight;
                }
            } else {
                short spacing = HG.spriteInfo[header[1] * 10 + 4];
                int[] wrapWidths = null;

                if (entry.length == 10 && entry[7] != -1) {
                    // lines beside the icon are narrowed by the icon's width
                    int wrapCount;
                    // One line more than the icon covers is narrowed, for example a 40-pixel icon
                    // with a 16-pixel font narrows 40 / 16 + 1 = 3 lines.
                    wrapWidths = new int[wrapCount = HG.spriteInfo[entry[7] * 10 + 5]
                            / HG.fontHeight(entry[3]) + 1];

                    for (int k = 0; k < wrapCount; k++) {
                        wrapWidths[k] = header[2] - spacing - HG.spriteInfo[entry[7] * 10 + 4] - 15;
                    }
                }

                Vector lines = HG.wrapText((String) item, fonts[entry[3]], header[2] - spacing, wrapWidths);

                if (entry.length == 10 && entry[7] != -1) {
                    if (lines.size() > 1) {
                        int lineCount = HG.spriteInfo[entry[7] * 10 + 5]
                                / HG.fontHeight(entry[3]) + 1;
                        // This centres the icon on the lines beside it, for example (3 * 16 - 40)
                        // >> 1 = 4. Because the value is added to entry[8], laying out the same
                        // entry twice shifts the icon twice.
                        entry[8] += ((lineCount * HG.fontHeight(entry[3]))
                                - HG.spriteInfo[entry[7] * 10 + 5]) >> 1;
                    } else {
                        entry[8] += (HG.fontHeight(entry[3])
                                - HG.spriteInfo[entry[7] * 10 + 5]) >> 1;
                    }
                }

                int startX;
                entry[1] = startX = header[2];
                entry[2] = lineHeight;

                for (int k = 0; k < lines.size(); k++) {
                    texts.addElement(lines.elementAt(k));
                    // Every wrapped line stores the same entry array, so each line shares that
                    // entry's width, font and icon values.
                    entries.addElement(entry);
                    header[9] += lineHeight;
                }

                header[8] = Math.max(header[8], startX);
            }
        }
    }

    public final void drawLayoutText(Graphics graphics, Object[] items, int x, int y, int align) {
        synchronized (items) {
            int[] header;

            if ((header = (int[]) items[0])[8] == 0 || header[9] == 0) {
                return;
            }

            Vector texts = (Vector) items[1];
            Vector entries = (Vector) items[2];

            if (align != 0) {
                if ((align & 1) == 1) {
                    x -= header[2] / 2;
                } else if ((align & (1 << 3)) == (1 << 3)) {
                    x -= header[2];
                }

                if ((align & (1 << 1)) == (1 << 1)) {
                    y -= header[3] / 2;
                } else if ((align & (1 << 5)) == (1 << 5)) {
                    y -= header[3];
                }
            }

            // The offsets advance by the velocity from setItemPosition before each draw.
            header[4] += header[6];
            header[5] += header[7];

            if ((header[0] & (1 << 1)) == (1 << 1)) {
                // Bit 2 of the flags makes scrolling wrap around. Java's % keeps the sign, so a
                // negative result is shifted back into range, for example -5 % 100 = -5, which
                // becomes 95.
                header[4] %= header[8];
                header[5] %= header[9];

                if (header[4] < 0) {
                    header[4] += header[8];
                }

                if (header[5] < 0) {
                    header[5] += header[9];
                }
            } else {
	            // Without wrapping, the offset is kept within content size minus box size. clamp
	            // returns min when min >= max, so content smaller than the box pins the offset to
	            // 0.
	            header[4] = clamp( header[4], 0, ( header[ 8 ] - header[ 2 ] ) );
            	header[5] = clamp(header[5], 0, header[9] - header[3]);
            }

            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipHeight = graphics.getClipHeight();
            int clipWidth = graphics.getClipWidth();
            int left = Math.max(clipX, x);
            int top = Math.max(clipY, y);
            int drawWidth = Math.min(clipX - x + clipWidth, header[2]);
            int drawHeight = Math.min(clipY - y + clipHeight, header[3]);

            if (drawWidth > 0 && drawHeight > 0) {
                graphics.setClip(left, top, drawWidth, drawHeight);
                int startY;
                int endY = (startY = header[5]) + header[3];
                int yPos = -startY + 0;
                short spacing = HG.spriteInfo[header[1] * 10 + 4];
                short lineGap = HG.spriteInfo[header[1] * 10 + 5];

                for (int n = 0; n < texts.size(); n++) {
                    Object text = texts.elementAt(n);
                    int[] entry = (int[]) entries.elementAt(n);
                    int wrapCount = 0;

                    if (entry.length == 10 && entry[7] != -1) {
                        wrapCount = HG.spriteInfo[entry[7] * 10 + 5]
                                / HG.fontHeight(entry[3]) + 1;
                    }

                    if (yPos + entry[2] < 0) {
                        yPos += entry[2];
                    } else {
                        int lineY = yPos + top;
                        if (text instanceof String) {
                            int drawX;
                            int anchor;

                            // The low flags choose the MIDP anchor: 1 gives HCENTER|TOP (17), 8
                            // gives RIGHT|TOP (24), and anything else gives LEFT|TOP (20). When
                            // every line fits and nothing is scrolled, the full width is used.
                            // Otherwise the width of the header sprite is kept free for the scroll
                            // markers.
                            switch (entry[0] & ((1 << 3) | (1 << 2) | 1)) {
                                case 1:
                                    if (header[5] <= 0 && header[3] >= header[9] - header[5]) {
                                        drawX = left + drawWidth / 2;
                                    } else {
                                        drawX = left + (drawWidth - spacing) / 2;
                                    }

                                    anchor = 17;
                                    break;
                                case (1 << 3):
                                    if (header[5] <= 0 && header[3] >= header[9] - header[5]) {
                                        drawX = left + drawWidth;
                                    } else {
                                        drawX = left + drawWidth - spacing;
                                    }

                                    anchor = 24;
                                    break;
                                default:
                                    drawX = left;
                                    anchor = 20;
                            }

                            // n counts lines across the whole list, so the icon and its indented
                            // lines line up only when the icon entry's lines are the first ones
                            // stored. The shift of icon width + 15 matches the narrowed wrap width
                            // used in layoutText.
                            if (n < wrapCount) {
                                if (n == 0) {
                                    HG.drawSprite(graphics, drawX, lineY + entry[8], entry[7], entry[9]);
                                }

                                drawX += HG.spriteInfo[entry[7] * 10 + 4] + 15;
                            }

                            HG.drawString(graphics, drawX, lineY, (String) text, entry[3], anchor, entry[4], entry[5], entry[6]);
                        }

                        if ((yPos += entry[2]) > endY) {
                            break;
                        }
                    }
                }

                // Markers are drawn when content is scrolled off the top and when more content
                // remains below the box.
                if (header[5] > 0) {
                    HG.drawSprite(graphics, left + drawWidth - spacing, top + lineGap, header[1], 16392);
                }

                if (header[3] < header[9] - header[5]) {
                    HG.drawSprite(graphics, left + drawWidth - spacing, top + drawHeight, header[1], 16391);
                }

                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }

    /**
     * These values are added to the scroll offsets on every drawLayoutText call, so they act as a
     * per-draw scroll velocity rather than a one-off position.
     */
    public final void setItemPosition(Object[] items, int x, int y) {
        synchronized (items) {
            int[] header;

            (header = (int[]) items[0])[6] = x;
            header[7] = y;
        }
    }

    /**
     * limit is assumed to be zero or more.
     */
    public static final int clampSymmetric(int value, int limit) {
        if (value < -limit) {
            return -limit;
        } else if (value > limit) {
            return limit;
        }

        return value;
    }

    public static final int clamp(int value, int min, int max) {
        // When min >= max, min is returned, so clamp(5, 10, 3) gives 10.
        if (min < max) {
            if (value < min) {
                return min;
            } else if (value > max) {
                return max;
            }
            return value;
        }

        return min;
    }

    public static final int sign(int value) {
        if (value < 0) {
            return -1;
        } else if (value > 0) {
            return 1;
        }

        return 0;
    }

    private final synchronized void updateScroll() {
        int delta;

        switch (mode) {
            default:
                break;
            case (1): 
            case (4):
                // This eases scrollX toward fieldCount by 1/20 of the remaining distance per call,
                // limited to 1..10 pixels. A distance of 300 moves 10, and a distance of 30 moves
                // 1. Integer division truncates toward zero, so -15 / 20 is 0, and the clamp then
                // turns it into -1.
                if ((delta = fieldCount - scrollX) > 0) {
                    delta = clamp(( delta / 20 ), 1, 10);
                }

                if (delta < 0) {
                    delta = clamp(( delta / 20 ), -10, -1);
                }

                // The last step never overshoots the target. Arriving ends the glide by returning
                // to mode 0.
                if (Math.abs(delta) > Math.abs(fieldCount - scrollX)) {
                    delta = fieldCount - scrollX;
                }

                scrollX += delta;

                if (delta == 0) {
                    mode = 0;

                    if (conditionState == 48) {
                        conditionState = 0;
                    }
                }
                break;
            case (0):
                clampScroll();
                break;
            case (2):
                Note.followCamera();
                break;
            case (3):
                // Mode 3 moves scrollX back and forth between 0 and fieldTimer, reversing
                // direction at either end.
                scrollX += fieldSelected;

                if (scrollX > fieldTimer || scrollX < 0) {
                    fieldSelected *= -1;
                }
        }

        switch (mode) {
            default:
                break;
            case (3):
            case (2):
            case (1):
            case (4):
                if ((delta = fieldScore - scrollY) > 0) {
                    delta = clamp(( delta / 20 ), 1, 10);
                }

                if (delta < 0) {
                    delta = clamp(( delta / 20 ), -10, -1);
                }

                if (Math.abs(delta) < Math.abs(1)) {
                    delta = fieldScore - scrollY;
                }

                scrollY += delta;
        }

        // Both axes are kept inside their ranges whatever the mode did.
        scrollX = clamp(scrollX, levelIndex, fieldTimer);
        scrollY = clamp(scrollY, fieldWidth, fieldHeight);
    }

    private final synchronized void updateTimer() {
        // The counter rises by 30 per call until it reaches the limit, then both reset. A 3000
        // limit takes 100 calls.
        if (commandId < commandTimer) {
            commandId += 30;
        } else {
            commandId = commandTimer = 0;
        }
    }

    private final synchronized void startStage(int stageId, int timer, int seconds) {
        frameTimer = timer;

        commandQueue = HG.wrapText(HG.getText(stageId), fonts[8], screenWidth, null);
        commandId = 0;

        // A negative duration falls back to 3000.
        if (seconds >= 0) {
            commandTimer = seconds * 1000;
        } else {
            commandTimer = 3000;
        }
    }

    private final synchronized void resetLevelState() {
        levelIndex = 18;
        // 36 is the cell size in pixels. With 20 columns (720 pixels) and a 240-pixel screen, the
        // maximum scroll is 720 - 240 - 1 - 18 = 461, and it never falls below the minimum of 18.
        fieldTimer = Math.max(collisionLayer.length * 36 - screenWidth - 1 - 18, levelIndex);
        scrollX = fieldCount = (collisionLayer.length * 36 / 2 - screenWidth / 2);
        mode = 0;
        scrollX = clamp(scrollX, levelIndex, fieldTimer);
        // A level narrower than the screen is centred. With 5 columns (180 pixels) on a 240-pixel
        // screen, (180 - 240 - 1 - 36) >> 1 = -49, which gives an offset of 49. Wider levels use
        // 0.
        centerOffset = (collisionLayer.length * 36 - screenWidth - 1 - 36) >> 1;

        if (centerOffset < 0) {
            centerOffset *= -1;
        } else {
            centerOffset = 0;
        }

        fieldSelected = 1;
        fieldWidth = 0;
        // The vertical range starts at 0 and covers the rows above panelTop, and it never becomes
        // negative.
        fieldHeight = Math.max((cellRows * 36) - panelTop, fieldWidth);
        scrollY = fieldScore = fieldWidth;
        actionTimer = effectPeriod = shakeOffsetY = shakeOffsetX = 0;
    }

    private final synchronized void updateScrollRange() {
        fieldWidth = 0;
        fieldHeight = Math.max((cellRows * 36) - panelTop, fieldWidth);
        scrollY = clamp(scrollY, fieldWidth, fieldHeight);
    }

    public final void updateShake() {
        if (effectPeriod > 0) {
            // The shake offset is random within plus or minus the amplitude, which drops by one
            // every second frame.
            shakeOffsetX = HG.random(-effectPeriod, effectPeriod, false);
            shakeOffsetY = HG.random(-effectPeriod, effectPeriod, false);
            if (frameCounter % 2 == 0) {
                effectPeriod--;
            }
        } else {
            shakeOffsetY = shakeOffsetX = 0;
        }
    }

    public final void drawBackground(Graphics graphics) {
        int fillColor = 0;
        int edgeColor = 0;
        int tileType = 0;

        switch (backgroundStyle) {
            case 0:
                fillColor = 41;
                edgeColor = 42;
                tileType = 0;
                break;
            case 1:
                fillColor = 43;
                tileType = 14;
                break;
            case 2:
                fillColor = 44;
                tileType = 7;
                break;
            default:
                break;
        }

        graphics.setColor(colors[fillColor]);
        // Fills are drawn from -18 and made 36 wider than the screen, so the shake and centring
        // offsets never expose the edges.
        graphics.fillRect(-18, panelTop - cellRows * 36, screenWidth + 36, cellRows * 36);

        short tileWidth = HG.spriteInfo[tileType * 10 + 4];
        int baseY = panelTop - HG.spriteInfo[tileType * 10 + 5] - 36 * prevIndex + scrollY;
        short extra;

        // Only sprites with a nonzero seventh field get a fill from under the tile strip down to
        // panelTop. Styles 1 and 2 use colour 0 for it.
        if ((extra = HG.spriteInfo[tileType * 10 + 7]) != 0) {
            graphics.setColor(colors[edgeColor]);
            graphics.fillRect(-18, baseY + HG.spriteInfo[tileType * 10 + 5] + extra, screenWidth + 36, panelTop - (baseY + HG.spriteInfo[tileType * 10 + 5] + extra));
        }

        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        graphics.setClip(-18, shakeOffsetY, screenWidth + 36, screenHeight - shakeOffsetY);

        // The strip repeats at the sprite width, which must be positive or this loop never ends.
        for (int x = -18; x < screenWidth + 36; x += tileWidth) {
            HG.drawSprite(graphics, x, baseY, tileType, 0);
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void drawGroundLayer(Graphics graphics) {
        int pad = 0;

        for (int col = 0; col < groundLayer.length; col++) {
            if (col * 36 < scrollX + screenWidth) {
                HG.drawSprite(graphics, col * 36, panelTop - 36 * prevIndex, groundSprite, groundLayer[col][0]);
            }
        }
    }

    public final void drawDataLayer(Graphics graphics) {
        int column;
        int row;

        switch (backgroundStyle) {
            case (0):
                // Style 0 draws every column without culling, one cell lower than styles 1 and 2.
                // -1 marks an empty cell.
                for (column = 0; column < cellData.length; column++) {
                    for (row = prevIndex - 1; row >= 0; row--) {
                        if (cellData[column][row] != -1) {
                            HG.drawSprite(graphics, column * 36, panelTop - 36 * (prevIndex - row) + 36, blockSprite, cellData[column][row]);
                        }
                    }
                }
                break;
            case (1):
            case (2):
                for (column = scrollX / 36; column <= (scrollX + screenWidth) / 36; column++) {
                    if (column >= cellData.length) {
                        return;
                    }

                    for (row = prevIndex - 1; row >= 0; row--) {
                        if (cellData[column][row] != -1) {
                            // Styles 1 and 2 cycle each cell through three frames in banks of 16,
                            // and deeper rows change more slowly. Row 0 steps every 240 ticks and
                            // row 2 every 300.
                            HG.drawSprite(graphics, column * 36, panelTop - 36 * (prevIndex - row), blockSprite, row + ((column + animTick / (30 * (8 + row))) % 3) * 16);
                        }
                    }
                }
                break;
        }
    }

    public final void drawObjectLayer(Graphics graphics) {
        // Culling reaches half a cell to the left and one cell to the right, so sprites
        // overlapping the screen edge are still drawn.
        for (int column = (scrollX - 18) / 36; column <= (scrollX + 36 + screenWidth) / 36; column++) {
            if (column >= collisionLayer.length) {
                return;
            }

            for (int row = 0; row < gridHeight; row++) {
                short cell;

                // collisionLayer rows are stored top first, so the row index is flipped to draw
                // upward from panelTop. A cell of 0 or more is a static frame, -1 is empty, and -2
                // or lower selects animatedSprites element -(cell + 2), so -2 is element 0 and -3
                // is element 1.
                if ((cell = (short) collisionLayer[column][gridHeight - 1 - row]) >= 0) {
                    HG.drawSprite(graphics, column * 36, panelTop - 36 * (row + 1), objectSprite, cell);
                }

                if (cell < -1) {
                    short[] sprite;
                    // A negative type in sprite[3] means drawing from objectSprite itself, using
                    // the low 8 bits of its magnitude. Otherwise the sheet is offset by
                    // buttonGroup, and the byte cast wraps any sum above 127. The stored type is
                    // put back after drawing, so the negation and mask never persist between
                    // frames.
                    short savedType = (sprite = (short[]) animatedSprites.elementAt((cell + 2) * -1))[3];

                    if (sprite[3] < 0) {
                        sprite[3] *= -1;
                        sprite[2] = objectSprite;
                        sprite[3] &= 255;
                    } else {
                        sprite[2] = (short) (byte) (objectSprite + buttonGroup);
                    }

                    HG.drawAnimation(graphics, sprite, column * 36, panelTop - 36 * (row + 1));
                    sprite[3] = savedType;
                }
            }
        }
    }

    public final void drawOverlayLayer(Graphics graphics) {
        for (int column = (scrollX - 18) / 36; column <= (scrollX + 36 + screenWidth) / 36; column++) {
            if (column >= overlayLayer.length) {
                return;
            }

            for (int row = 0; row < overlayLayer[column].length; row++) {
                byte cell;

                if ((cell = overlayLayer[column][row]) >= 0) {
                    // Rows are bottom-aligned, so the last row of each column sits at panelTop and
                    // earlier rows stack upward.
                    HG.drawSprite(graphics, column * 36, panelTop - (overlayLayer[column].length - row - 1) * 36, bottomIndex, cell);
                }

                if (cell < -1) {
                    short[] sprite;
                    // This uses the same cell encoding as the object layer, with animatedOverlays
                    // and bottomIndex, and sprite[3] is restored after each draw for the same
                    // reason.
                    short savedType = (sprite = (short[]) animatedOverlays.elementAt((cell + 2) * -1))[3];

                    if (sprite[3] < 0) {
                        sprite[3] *= -1;
                        sprite[2] = bottomIndex;
                        sprite[3] &= 255;
                    } else {
                        sprite[2] = (short) (byte) (bottomIndex + buttonGroup);
                    }

                    HG.drawAnimation(graphics, sprite, column * 36, panelTop - (overlayLayer[column].length - row - 1) * 36);
                    sprite[3] = savedType;
                }
            }
        }
    }

    public final void paintFrame(Graphics graphics) {
        graphics.setColor(colors[ 3 ]);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Graphics.translate is cumulative, so each layer's parallax translate below is undone
        // straight after that layer is drawn. The shake and centring offsets stay in effect until
        // the reset.
        graphics.translate(shakeOffsetX + centerOffset, shakeOffsetY);
        drawBackground(graphics);

        if (backgroundStyle != 0) {
            graphics.translate(-scrollX, scrollY);
            drawDataLayer(graphics);
            graphics.translate(scrollX, -scrollY);
        }

        // The ground moves at half the scroll speed. The data layer moves at full speed for styles
        // 1 and 2, and at 75% for style 0.
        graphics.translate(-scrollX * 50 / 100, scrollY);
        drawGroundLayer(graphics);
        graphics.translate(scrollX * 50 / 100, -scrollY);

        if (backgroundStyle == 0) {
            graphics.translate(-scrollX * 75 / 100, scrollY);
            drawDataLayer(graphics);
            graphics.translate(scrollX * 75 / 100, -scrollY);
        }

        if (backgroundStyle == 1) {
            graphics.translate(-scrollX * 30 / 100, scrollY * 5 / 6);
            graphics.translate(scrollX * 30 / 100, -scrollY * 5 / 6);
        }

        graphics.translate(-scrollX * 40 / 100, scrollY * 5 / 6);
        graphics.translate(scrollX * 40 / 100, -scrollY * 5 / 6);
        graphics.translate(-scrollX * 75 / 100, scrollY * 5 / 6);
        graphics.translate(scrollX * 75 / 100, -scrollY * 5 / 6);
        graphics.translate(-scrollX, scrollY);
        drawObjectLayer(graphics);
        Unit.drawAll(graphics, scrollX, scrollX + screenWidth);

        // Units are drawn in passes interleaved with notes, effects and overlays. Each pass
        // resumes from the depth or index returned by the previous one, so this order sets what
        // appears in front.
        int depth = Unit.drawUntilDepth(graphics, scrollX, scrollX + screenWidth);

        if (Note.isAnyStarted()) {
            Note.paintAll(graphics);
            drawEffects(graphics, false);
        } else {
            drawAnimations(graphics);
        }

        int index = Unit.drawFromIndex(graphics, scrollX, scrollX + screenWidth, depth);

        drawOverlayLayer(graphics);
        Unit.drawInRange(graphics, scrollX, scrollX + screenWidth, index);
        drawEffects(graphics, true);
        drawSprites(graphics);
        // The translation is reset to the origin, so the side bars, notes, HUD and messages do not
        // scroll or shake.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());

        if (centerOffset > 0) {
            graphics.setColor(colors[3]);
            graphics.fillRect(0, 0, centerOffset, screenHeight);
            graphics.fillRect(screenWidth - centerOffset, 0, centerOffset + 18, screenHeight);
        }

        Note.paintAllReverse(graphics);
        drawHud(graphics);
        drawMessages(graphics);
    }

    public static final void drawTiledRegion(Graphics graphics, int tileType, int startX, int startY, int endX, int endY) {
        // The tile sprite's width and height must be positive, or these loops never end.
        for (int y = startY; y < endY; y += HG.spriteInfo[tileType * 10 + 5]) {
            for (int x = startX; x < endX; x += HG.spriteInfo[tileType * 10 + 4]) {
                HG.drawSprite(graphics, x, y, tileType, 0);
            }
        }
    }

    public static final void releaseAnimations() {
        int i;

        if (animatedOverlays != null) {
            for (i = 0; i < animatedOverlays.size(); i++) {
                short[] sprite;

                HG.releaseAnimation(sprite = (short[]) animatedOverlays.elementAt(i));
            }
        }

        if (animatedOverlays != null) {
            for (i = 0; i < animatedSprites.size(); i++) {
                short[] sprite;

                HG.releaseAnimation(sprite = (short[]) animatedSprites.elementAt(i));
            }
        }
    }

    public final void loadHeader() {
        try {
            inputStream = new DataInputStream(this.getClass().getResourceAsStream("/data"));
            byte readByte;

            // The file starts with a count byte followed by that many button-order bytes. Errors
            // are swallowed, so buttonOrder may stay null or be partly filled.
            buttonOrder = new int[readByte = inputStream.readByte()];

            for (int i = 0; i < readByte; i++) {
                buttonOrder[i] = inputStream.readByte();
            }
        } catch (Exception ex) {
        } finally {
            try {
                inputStream.close();
            } catch (Exception ex) {
            }
            inputStream = null;
        }
    }

    private final void loadLevel(int level, boolean keepButtons) {
        // This is set before loading, so it stays true even when loading fails.
        loadingDone = true;

        if (!keepButtons) {
            buttonCount = HG.loadValue(false);
            buttonFocus = HG.loadValue(false);
        }

        HG.applyValue(buttonCount);
        resetLevelData();

        try {
            inputStream = new DataInputStream(this.getClass().getResourceAsStream("/data"));

            // The data file is the button-order header, then the graphics block and the sprite
            // block, each prefixed by a short length, then an unused short, the level count and
            // one length-prefixed block per level.
            byte readByte = inputStream.readByte();
            inputStream.skip((long) readByte);

            // Unit tables are read only once. Once they are loaded, their blocks are skipped using
            // the length prefix.
            if (Unit.typeTable == null) {
                readGraphicsData(inputStream);
            } else {
                short readShort = inputStream.readShort();
                inputStream.skip((long) readShort);
            }

            if (Unit.modelTable == null) {
                readSpriteData(inputStream);
            } else {
                short readShort = inputStream.readShort();
                inputStream.skip((long) readShort);
            }

            inputStream.readShort();
            short readShort1;

            // The level index must be below the stored level count. Any failure is printed and the
            // method returns with whatever was loaded so far, with the stream left open.
            if ((readShort1 = inputStream.readShort()) - 1 < level) {
                throw new Exception("Invalid Level Selected!");
            }

            for (int i = 0; i < level; i++) {
                short skipLength = inputStream.readShort();
                inputStream.skip((long) skipLength);
            }

            readTileData(inputStream);
            readBackgroundLayer(inputStream);
            readCollisionData(inputStream);
            readAnimationData(inputStream);
            readOverlayData(inputStream);
            inputStream.close();
            return;
        } catch (Exception ex) {
            Exception error = ex;
            ex.printStackTrace();
            return;
        }
    }

    private final void readGraphicsData(DataInputStream stream) throws IOException {
        stream.readShort();

        short readShort1;
        Unit.typeTable = new short[readShort1 = stream.readShort()][];
        Unit.footprintOffsets = new byte[readShort1][];
        Unit.nodeLinks = new byte[readShort1][];

        for (int index = 0; index < readShort1; index++) {
            Unit.typeTable[index] = new short[11];
            Unit.typeTable[index][0] = stream.readShort();
            Unit.typeTable[index][1] = stream.readShort();
            Unit.typeTable[index][2] = stream.readShort();
            Unit.typeTable[index][3] = stream.readShort();
            // Fields 5 and 6 are scaled by 3/2 and truncated, for example 24 becomes 36 and 25
            // becomes 37. Fields 4 and 10 are never read from the file.
            Unit.typeTable[index][5] = (short) (stream.readShort() * 3 / 2);
            Unit.typeTable[index][6] = (short) (stream.readShort() * 3 / 2);
            Unit.typeTable[index][7] = stream.readShort();
            Unit.typeTable[index][8] = stream.readShort();
            Unit.typeTable[index][9] = stream.readShort();

            byte readByte = stream.readByte();
            // Each footprint or link list is a count byte followed by that many pairs of bytes.
            Unit.footprintOffsets[index] = new byte[readByte * 2];
            stream.read(Unit.footprintOffsets[index]);

            byte readByte1 = stream.readByte();
            Unit.nodeLinks[index] = new byte[readByte1 * 2];
            stream.read(Unit.nodeLinks[index]);
        }
    }

    private final void readSpriteData(DataInputStream stream) throws IOException {
        stream.readShort();

        short readShort1;
        Unit.modelTable = new short[readShort1 = stream.readShort()][];
        Unit.spareInts = new int[readShort1];

        for (int index = 0; index < readShort1; index++) {
            Unit.modelTable[index] = new short[14];
            Unit.modelTable[index][0] = stream.readShort();
            Unit.modelTable[index][1] = stream.readShort();
            Unit.modelTable[index][2] = stream.readShort();
            Unit.modelTable[index][3] = stream.readShort();
            Unit.modelTable[index][4] = stream.readShort();
            Unit.modelTable[index][5] = stream.readShort();
            Unit.modelTable[index][6] = stream.readShort();
            Unit.modelTable[index][7] = stream.readShort();
            Unit.modelTable[index][8] = stream.readShort();
            Unit.modelTable[index][9] = stream.readShort();
            Unit.modelTable[index][10] = stream.readShort();
            Unit.modelTable[index][11] = stream.readShort();
            Unit.modelTable[index][12] = stream.readShort();
            // The last model field is stored one higher than in the file.
            Unit.modelTable[index][13] = (short) (stream.readShort() + 1);
            Unit.spareInts[index] = stream.readInt();
        }
    }
}
