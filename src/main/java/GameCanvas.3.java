import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance = null;
    public static boolean paused = false;
    public static boolean gameOver = false;
    public static Thread gameThread = null;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int[] colors;
    public static Font[] fonts;
    public static Image pageImage = null;
    public static int state = -1;
    public int focusIndex = 0;
    public static int dragOffset = 0;
    private static int lastStamp = 0;
    public static short[] levelShorts = new short[90];
    public static short[] smallShorts = new short[10];
    public static int scrollX;
    public static int fieldCount;
    private Vector commandQueue;
    private int frameTimer;
    public static byte[][] groundLayer;
    public static byte[][] cellData;
    public static byte[][] collisionLayer;
    public static byte[][] overlayLayer;
    public static Unit[][] actorGrid;
    public static short groundSprite;
    public static short blockSprite;
    public static short objectSprite;
    public static short bottomIndex;
    public static int bonusCount;
    public static int level;
    public static int selectIndex;
    public static int moveIndex;
    public static int nextIndex;
    public static int prevIndex;
    public static int gridHeight;
    public static int unlockedCount;
    public static int cellRows;
    public static int backgroundStyle;
    public static int columnCount;
    public static Vector animatedSprites;
    public static Vector animatedOverlays;
    public static int[][] buttonSlots;
    public static int[][] buttonCosts;
    public static int[][] buttonTargets;
    public static int[][] blockTable;
    public static int[][] buttonKinds;
    public static int[][] collisionMap;
    public static int[][] buttonLinks;
    public static int buttonGroup;
    public int bonus2 = 0;
    public short[] hpValues = new short[64];
    public short[] costValues = new short[64];
    public byte[] itemFlags = new byte[64];
    public short[] gridCells = new short[64];
    public short[] itemLevels = new short[64];
    public int itemCount = 0;
    public int selectedSlot = 0;
    public int cursorCol = 0;
    public int cursor = 0;
    public int mode2 = 0;
    public int delay = 0;
    public int cameraOffset = 0;
    public int centerX = 180;
    public int centerY = 180;
    public int cardIndex = 0;
    public short cursorX = 0;
    public int spawnY = 0;
    public short cursorY = 0;
    public int lives = 0;
    public boolean autoScroll = false;
    public short buttonIcon1 = 0;
    public short bonus = 0;
    public boolean canSave = true;
    public boolean atTarget = false;
    public short cursorFlags = -1;
    public short cursorTarget = -1;
    /**
     * Reads the static screenHeight through a null-typed expression. A static access never
     * dereferences the reference, so this cannot throw, and it takes whatever screenHeight holds
     * when the instance is created.
     */
    public int targetIndex = ((GameCanvas) null).screenHeight;
    public static int panelTop;
    public static int scrollDelta;
    public static int scrollPos;
    public int prevAnimTick = 0;
    public boolean dragMoved = false;
    public boolean dragEnded = false;
    public int soundIndex = 0;
    public static Vector historyList;
    public byte[][] boardRows = (byte[][]) null;
    public int conditionState = 0;
    public static int shakeOffsetY;
    public int lastPage = 0;
    public int lastLink = 0;
    public int gold = 0;
    public int bonusMax = 0;
    public int maxLevelB = 0;
    public int maxLevelC = 0;
    public static long bestTime;
    public static int animTick;
    public static int frameCounter;
    public static int difficulty;

    private final void readRules(DataInputStream stream) throws IOException {
        stream.readShort();
        backgroundStyle = stream.readByte();
        columnCount = stream.readByte();
        maxLevelC = stream.readShort();
        maxLevelB = stream.readShort();
        // Integer scaling by one and a half: 201 becomes 301.
        maxLevelB = maxLevelB * 3 / 2;
        bonusMax = stream.readShort();
        switch (backgroundStyle) {
            case 0:
                buttonLinks = buttonSlots;
                collisionMap = buttonCosts;
                buttonGroup = 2;
                break;

            case 1:
                buttonLinks = buttonTargets;
                collisionMap = (int[][]) null;
                buttonGroup = 1;
                break;

            case 2:
                buttonLinks = blockTable;
                collisionMap = buttonKinds;
                buttonGroup = 2;
                break;
        }
        for (int itemId = 0; itemId < Unit.typeTable.length; ++itemId) {
            int flags = Unit.typeTable[itemId][0];
            // -1025 is ~0x400 and -4097 is ~0x1000. Clearing both bits and column 10 keeps unlocks
            // from the previous level from carrying over.
            flags &= -1025;
            flags &= -4097;
            Unit.typeTable[itemId][0] = (short) flags;
            Unit.typeTable[itemId][10] = (short) 0;
        }
        // Each range is two shorts and a byte, 5 bytes in all, which is why difficulty 1 skips
        // rangeCount * 5. Any other difficulty reads none of these bytes. A count above 127 reads
        // as negative, and no range is read.
        byte rangeCount = stream.readByte();
        switch (difficulty) {
            case 0:
            case 2:
            case 3:
                for (int i = 0; i < rangeCount; i++) {
                    short start = stream.readShort();
                    short end = stream.readShort();
                    byte unlockLevel = stream.readByte();
                    // Every type whose column 9 lies in start..end inclusive gets bit 0x400 and
                    // unlockLevel in column 10. An unlockLevel of 0 clears the bit instead.
                    for (int j = start; j <= end; j++) {
                        for (int k = 0; k < Unit.typeTable.length; k++) {
                            if (Unit.typeTable[k][9] == j) {
                                if (unlockLevel != 0) {
                                    Unit.typeTable[k][0] = (short) (Unit.typeTable[k][0] | 0x400);
                                    Unit.typeTable[k][10] = (short) unlockLevel;
                                } else {
                                    Unit.typeTable[k][0] =
                                            (short) (Unit.typeTable[k][0] & 0xFFFFFBFF);
                                }
                            }
                        }
                    }
                }
                break;
            case 1:
                stream.skip(rangeCount * 5);
                for (int i = 0; i < Unit.typeTable.length; i++) {
                    // Bit n of bestTime unlocks the type, with n taken from column 9. Java masks a
                    // long shift count to 0 to 63.
                    if ((bestTime >> (Unit.typeTable[i][9]) & 0x1) == 1L) {
                        Unit.typeTable[i][0] = (short) (Unit.typeTable[i][0] | 0x400);
                        Unit.typeTable[i][10] = -1;
                    }
                }
                break;
        }
        // buildMenu returns at once when cameraOffset is already 1, and then the list is not
        // rebuilt from the new flags.
        buildMenu(1);
    }

    private final void readSprites(DataInputStream stream) throws IOException {
        Note.reset();
        byte count = stream.readByte();
        for (int i = 0; i < count; i++) {
            // Each entry is 9 bytes: a short, three bytes, a short and two bytes.
            Note.add(stream.readShort(), stream.readByte(), stream.readByte(), stream.readByte(), stream.readShort(), stream.readByte(), stream.readByte());
        }
    }

    private final void readGrids(DataInputStream stream) throws IOException {
        stream.readByte();
        bonusCount = stream.readShort();
        nextIndex = stream.readShort();
        // cellRows ends as the largest declared height of the four layers, before trimming; it
        // sizes GridNode.nodeTable and the vertical layout.
        cellRows = nextIndex;
        groundSprite = stream.readShort();
        groundLayer = readLayer(stream, bonusCount, nextIndex);
        // Replaces the declared height with the stored row count.
        nextIndex = groundLayer[0].length;
        level = stream.readShort();
        prevIndex = stream.readShort();
        if (prevIndex > cellRows) {
            cellRows = prevIndex;
        }
        blockSprite = stream.readShort();
        cellData = readLayer(stream, level, prevIndex);
        prevIndex = cellData[0].length;
        selectIndex = stream.readShort();
        gridHeight = stream.readShort();
        if (gridHeight > cellRows) {
            cellRows = gridHeight;
        }
        objectSprite = stream.readShort();
        collisionLayer = readLayer(stream, selectIndex, gridHeight);
        gridHeight = collisionLayer[0].length;
        // Tiles per row of the object sheet; the packing below divides by it.
        short objectDiv = HG.values[objectSprite * 10 + 1];
        int spriteCount = 0;
        for (int r = 0; r < collisionLayer.length; r++) {
            for (int col = 0; col < collisionLayer[r].length; col++) {
                // readRules picks collisionMap from backgroundStyle, and it is null for style 1,
                // where no cell becomes animated.
                if (collisionMap != null) {
                    for (int k = 0; k < collisionMap.length; k++) {
                        if (collisionMap[k][0] == collisionLayer[r][col]) {
                            short[] ss = HG.newSprite(-1);
                            HG.setFrame(ss, collisionMap[k][1]);
                            animatedSprites.addElement(ss);
                            // A matched cell becomes -(n + 2), where n is the sprite's index in
                            // animatedSprites, so the first is -2. Any negative cell skips the
                            // packing below. The cell stays negative only for the first 126
                            // sprites, because of the byte cast.
                            collisionLayer[r][col] = (byte) -(spriteCount + 2);
                            spriteCount++;
                            break;
                        }
                    }
                }
                if (collisionLayer[r][col] >= 0) {
                    // Packs a tile index as its column in the low nibble and its row in the high
                    // nibble, with objectDiv tiles per sheet row. With objectDiv 8, tile 19
                    // becomes 3 | 2 << 4 = 0x23. The row must stay below 8 for the byte to stay
                    // non-negative.
                    collisionLayer[r][col] = (byte) (collisionLayer[r][col] % objectDiv << 0 | collisionLayer[r][col] / objectDiv << 4);
                }
            }
        }
        moveIndex = stream.readShort();
        unlockedCount = stream.readShort();
        if (unlockedCount > cellRows) {
            cellRows = unlockedCount;
        }
        bottomIndex = stream.readShort();
        overlayLayer = readLayer(stream, moveIndex, unlockedCount);
        unlockedCount = overlayLayer[0].length;
        short overlayDiv = HG.values[bottomIndex * 10 + 1];
        int overlayCount = 0;
        for (int r = 0; r < overlayLayer.length; r++) {
            for (int col = 0; col < overlayLayer[r].length; col++) {
                if (buttonLinks != null) {
                    for (int k = 0; k < buttonLinks.length; k++) {
                        if (buttonLinks[k][0] == overlayLayer[r][col]) {
                            short[] ss = HG.newSprite(-1);
                            HG.setFrame(ss, buttonLinks[k][1]);
                            animatedOverlays.addElement(ss);
                            overlayLayer[r][col] = (byte) -(overlayCount + 2);
                            overlayCount++;
                            break;
                        }
                    }
                }
                if (overlayLayer[r][col] >= 0) {
                    overlayLayer[r][col] = (byte) (overlayLayer[r][col] % overlayDiv << 0 | overlayLayer[r][col] / overlayDiv << 4);
                }
            }
        }
        // Needs overlayLayer, whose width sizes actorGrid.
        initUnits(columnCount);
        GridNode.nodeTable = new GridNode[64][cellRows];
    }

    // Run-length encoded layer: a value <= 1 is stored negated, a larger one is a run length followed by the byte to repeat.
    private final byte[][] readLayer(DataInputStream stream, int width, int height) throws IOException {
        Object o = null;
        byte readByte = stream.readByte();
        // 5 is the only accepted layer marker; anything else yields null.
        if (readByte != 5) {
            return (byte[][]) null;
        }
        // The stored byte trims rows from the declared height, and callers read the real height
        // back from layer[0].length. Layers are indexed [x][y].
        int rows = height - stream.readByte();
        byte[][] layer = new byte[width][rows];
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < width; x++) {
                byte readByte1 = stream.readByte();
                if (readByte1 <= 1) {
                    layer[x][y] = (byte) -readByte1;
                } else {
                    byte readByte2 = stream.readByte();
                    int curY = y;
                    int curX = x;
                    for (int run = 0; run < readByte1; run++) {
                        // A run may cross the row end: with width 10, x 8 and a run of 5 it writes
                        // x 8 and 9 of row y, then x 0 to 2 of row y + 1.
                        curY = y + (x + run) / width;
                        curX = (x + run) % width;
                        layer[curX][curY] = readByte2;
                    }
                    // Leaves x and y on the last written cell, so the loop's x++ resumes right
                    // after the run, possibly on a later row.
                    y = curY;
                    x = curX;
                }
            }
        }
        return layer;
    }

    private final void readUnits(DataInputStream stream) throws IOException {
        short readShort = stream.readShort();
        for (int entry = 0; entry < readShort; entry++) {
            byte readByte = stream.readByte();
            byte readByte1 = stream.readByte();
            byte readByte2 = stream.readByte();
            // Grid coordinates are scaled to 36 pixels per cell.
            Unit unit = new Unit(readByte, readByte1 * 36, readByte2 * 36, false);
            unit.insertSorted();
            // Types whose low three bits equal 5 are grouped by their readByte2 value. Each new
            // value claims the first slot still holding -1. More distinct values than slots leave
            // slot at -1, and the stores below then throw.
            if ((Unit.typeTable[readByte][0] & 7) == 5) {
                int slot = -1;
                for (int s = 0; s < Unit.blockedColumns.length; ++s) {
                    if (readByte2 == Unit.blockedColumns[s]) {
                        slot = s;
                        break;
                    }
                    if (Unit.blockedColumns[s] == -1) {
                        Unit.blockedColumns[s] = readByte2;
                        slot = s;
                        break;
                    }
                }
                Unit.protectedTypes[slot] = readByte;
                Unit.blockedColumns[slot] = readByte2;
                // readByte1 indexes the overlay width, so it must be below overlayLayer.length.
                actorGrid[slot][readByte1] = unit;
            }
        }
    }

    private final void readBlobs(DataInputStream stream) throws IOException {
        byte readByte = stream.readByte();
        if (readByte > 0) {
            boardRows = new byte[readByte][];
            for (int row = 0; row < readByte; row++) {
                short readShort = stream.readShort();
                boardRows[row] = new byte[readShort];
                stream.read(boardRows[row]);
            }
        } else {
            boardRows = (byte[][]) null;
        }
    }

    public final void clearLevel() {
        groundLayer = (byte[][]) null;
        cellData = (byte[][]) null;
        collisionLayer = (byte[][]) null;
        overlayLayer = (byte[][]) null;
        actorGrid = (Unit[][]) null;
        Unit.clearAll();
        GridNode.clearNodes();
        soundIndex = 0;
        historyList.removeAllElements();
        Note.reset();
        animatedSprites.removeAllElements();
        animatedOverlays.removeAllElements();
    }

    public final void initUnits(int width) {
        Unit.protectedTypes = new int[width];
        Unit.blockedColumns = new int[width];
        for (int s = 0; s < width; s++) {
            Unit.blockedColumns[s] = -1;
            Unit.protectedTypes[s] = -1;
        }
        // One entry per overlay column, since overlayLayer's first index is x.
        actorGrid = new Unit[columnCount][overlayLayer.length];
    }

    /**
     * Places at most two units per column per call: at the first empty row from the front, and at
     * the first empty row from the back beyond it. Repeated calls therefore fill each column from
     * both ends. Returns true only when nothing was missing, and GridNode is rebuilt after any
     * placement.
     */
    public final boolean fillUnits() {
        // initUnits has not run for this level.
        if (Unit.protectedTypes == null) {
            return false;
        }
        boolean complete = true;
        for (int col = 0; col < columnCount; col++) {
            int row;
            for (row = 0; row < actorGrid[col].length; row++) {
                if (actorGrid[col][row] == null) {
                    actorGrid[col][row] = new Unit(Unit.protectedTypes[col], row * 36, Unit.blockedColumns[col] * 36, false);
                    actorGrid[col][row].insertSorted();
                    complete = false;
                    break;
                }
            }
            // If the front scan found no gap, row equals the length and this loop does not run.
            for (int rowBack = actorGrid[col].length - 1; rowBack > row; rowBack--) {
                if (actorGrid[col][rowBack] == null) {
                    actorGrid[col][rowBack] = new Unit(Unit.protectedTypes[col], rowBack * 36, Unit.blockedColumns[col] * 36, false);
                    actorGrid[col][rowBack].insertSorted();
                    complete = false;
                    break;
                }
            }
        }
        if (!complete) {
            GridNode.rebuild();
        }
        return complete;
    }

    public final void paintScene(Graphics graphics) {
        switch (mode2) {
            case 0: {
                graphics.setColor(colors[3]);
                // Subtraction binds tighter than >>, so this halves the spare height, as in
                // updateScene.
                int half = (screenHeight - Math.min(screenHeight, cellRows * 36) >> 1) + 1;
                graphics.fillRect(0, panelTop + half - screenHeight, screenWidth, half + shakeOffsetY);
                graphics.fillRect(0, Math.max(screenHeight - half + shakeOffsetY, screenHeight - 120 + shakeOffsetY), screenWidth, half + shakeOffsetY);
                setParticleArea(screenWidth, 105);
                drawMap(graphics);
                if (Note.countActive() > 1) {
                    drawButtons(graphics, true);
                    return;
                }
                if (state != 103) {
                    HG.drawIcon(graphics, screenWidth - 4 - HG.values[1854], screenHeight, 185, 16389);
                    return;
                }
                return;
            }
            case 7:
                setParticleArea(screenWidth, screenHeight);
                drawTiledRegion(graphics, 162, 0, targetIndex, screenWidth, targetIndex + 1);
                graphics.setColor(colors[26]);
                graphics.fillRect(0, targetIndex + HG.values[1625], screenWidth, screenHeight - targetIndex);
                drawTiledRegion(graphics, 163, 0, targetIndex + screenHeight - HG.values[1625] - HG.values[1635], screenWidth, HG.values[1635]);
                drawParticles(graphics, 0, targetIndex + 15);
                drawTiledRegion(graphics, 162, 0, screenHeight - HG.values[1625], screenWidth, screenHeight);
                // The button icons stay hidden for 1000 animTick units after focusIndex in states
                // 110 and 104.
                if ((state == 110 || state == 104) && animTick - focusIndex <= 1000) {
                    return;
                }
                if (cursorFlags != -1) {
                    HG.drawIcon(graphics, HG.values[1604] + 0, screenHeight, 160, cursorFlags);
                }
                if (cursorTarget != -1) {
                    HG.drawIcon(graphics, screenWidth - HG.values[1604] * 2 - 0, screenHeight, 160, cursorTarget);
                    return;
                }
                return;
            case 8:
            case 9: {
                graphics.setColor(colors[3]);
                int half = (screenHeight - Math.min(screenHeight, cellRows * 36) >> 1) + 1;
                graphics.fillRect(0, 0, screenWidth, half + shakeOffsetY);
                graphics.fillRect(0, screenHeight - half, screenWidth, half + shakeOffsetY);
                if (scrollPos < screenHeight) {
                    drawMap(graphics);
                }
                HG.drawIcon(graphics, screenWidth, 0, 201, 0);
                if (mode2 == 9) {
                    HG.drawIcon(graphics, screenWidth - HG.values[2014] + HG.values[2016], 0, 202, 0);
                }
                HG.drawIcon(graphics, screenWidth - 4 - HG.values[1854], screenHeight, 185, 16389);
                return;
            }
            default:
                int extra;
                // The height left above the grid plus the 120-pixel panel; nothing is filled when
                // they do not fit.
                if ((extra = screenHeight - (120 + cellRows * 36)) > 0) {
                    graphics.setColor(colors[3]);
                    graphics.fillRect(0, 0, screenWidth, extra + shakeOffsetY + 1);
                }
                setParticleArea(screenWidth, 105);
                drawMap(graphics);
                drawButtons(graphics, mode2 != 4 && mode2 != 6);
                if (difficulty == 0 || difficulty == 3) {
                    drawScore(graphics);
                }
                drawClock(graphics);
                if (canSave) {
                    if (mode2 == 6) {
                        HG.drawIcon(graphics, HG.values[1954] + (screenWidth - HG.values[1954] - HG.values[1904] - HG.values[1974] >> 1), 0, 197, 1);
                    } else {
                        HG.drawIcon(graphics, HG.values[1954] + (screenWidth - HG.values[1954] - HG.values[1904] - HG.values[1974] >> 1), 0, 197, 0);
                    }
                }
                if (mode2 != 4) {
                    drawCursor(graphics);
                    return;
                }
                return;
        }
    }

    public final void updateScene() {
        // Shifts particles by half of this frame's drop in cursor: cursor 100 decays to 90, so
        // particles move by -5. This has to run before cursor is decayed.
        moveParticles(-(cursor - cursor * 9 / 10) / 2, 0);
        spawnParticles();
        // Integer 9/10 decay truncates toward zero, so either sign reaches 0 (1 becomes 0).
        cursor = cursor * 9 / 10;
        cardIndex = cardIndex * 7 / 10;
        spawnY = spawnY * 7 / 10;
        targetIndex = targetIndex * 9 / 10;
        int goldDiff;
        if ((goldDiff = gold - lastPage) != 0) {
            if (frameCounter % 4 == 0) {
                ++buttonIcon1;
                buttonIcon1 %= 4;
            }
            // The shown value closes 95% of the gap per frame: from 0 toward 1000 it jumps to 950,
            // leaving a gap of 50. A gap under 20 closes by 1 per frame and ends exactly on gold.
            int step = goldDiff * 95 / 100;
            lastPage = gold - step;
        } else if (buttonIcon1 != 0 && frameCounter % 4 == 0) {
            ++buttonIcon1;
            buttonIcon1 %= 4;
        }
        // A negative lastLink turns this counter off.
        if (lastLink >= 0) {
            int linkDiff;
            if ((linkDiff = queryValue(0) - lastLink) != 0) {
                if (frameCounter % 4 == 0) {
                    ++bonus;
                    bonus %= 4;
                }
                int linkStep = linkDiff * 95 / 100;
                lastLink = queryValue(0) - linkStep;
            } else if (bonus != 0 && frameCounter % 4 == 0) {
                ++bonus;
                bonus %= 4;
            }
        }
        if (mode2 != 0 && dragOffset == 0) {
            updateCameraPosition();
            updateNavigation();
        }
        if (Note.active) {
            // fit is half the height left after the grid, plus 1. With screenHeight 320 and 6
            // rows: (320 - 216) / 2 + 1 = 53. A grid taller than the screen gives 1.
            int fit = (screenHeight - Math.min(screenHeight, cellRows * 36) >> 1) + 1;
            scrollDelta = 0;
            if (panelTop < screenHeight - fit) {
                // 120 / 20 * 9 / 10 is 5, so the panel slides 5 pixels per frame, clamped between
                // 120 and screenHeight - fit.
                int stepSize = ((screenHeight - (screenHeight - 120)) / 20 * 9 / 10);
                int oldPanelTop = panelTop;
                panelTop += stepSize;
                panelTop = clamp(panelTop, screenHeight - (screenHeight - 120), screenHeight - fit);
                // Holds the movement left after clamping, which is 0 once the panel stops.
                scrollDelta = panelTop - oldPanelTop;
                updateScrollRange();
            }
        }
    }

    public final void setSoundIndex(int n) {
        // Starts an empty list so playSounds only sees units gathered after this call.
        historyList.removeAllElements();
        soundIndex = n;
    }

    /**
     * Acts on the units gathered since setSoundIndex: soundIndex 1 deactivates them, and 2 or 3
     * activate them. Gold is credited once, on the first unit, so an empty list credits nothing.
     */
    public final void playSounds() {
        if (soundIndex != 0) {
            for (int k = 0; k < historyList.size(); k++) {
                Unit unit = (Unit) historyList.elementAt(k);
                if (soundIndex == 1) {
                    if (k == 0) {
                        // Credits the type's model price, or 20 when column 8 is negative,
                        // matching the price buildMenu shows.
                        gold += (Unit.typeTable[unit.typeId][8] >= 0 ? Unit.modelTable[Unit.typeTable[unit.typeId][8]][0] : (short) 20);
                    }
                    unit.setActive(false);
                } else if (soundIndex == 2) {
                    if (k == 0) {
                        gold += 20;
                    }
                    unit.setActive(true);
                } else if (soundIndex == 3) {
                    if (k == 0) {
                        gold += 35;
                    }
                    unit.setActive(true);
                }
            }
            historyList.removeAllElements();
            soundIndex = 0;
            // Refreshes the shop in place so the enabled flags follow the new gold.
            buildMenu(-cameraOffset);
            moveCursor(-1);
            if (conditionState == 56) {
                conditionState = 0;
            }
        }
    }

    /**
     * A mode equal to cameraOffset does nothing. A mode equal to -cameraOffset refreshes the
     * current page in place. Any other mode switches page and swaps selectedSlot with cursorCol,
     * so each page keeps its own selection.
     */
    public final void buildMenu(int mode) {
        if (mode == cameraOffset) {
            return;
        }
        if (mode != -cameraOffset) {
            cameraOffset = mode;
            int tmp = selectedSlot;
            selectedSlot = cursorCol;
            cursorCol = tmp;
        }
        switch (cameraOffset) {
            case 1:
                itemCount = 0;
                hpValues[itemCount] = 188;
                costValues[itemCount] = 0;
                // The two fixed entries cost 20 and 35, the amounts playSounds credits for
                // soundIndex 2 and 3.
                itemFlags[itemCount] = (byte) ((gold < 20 && difficulty != 1) ? 0 : -2);
                gridCells[itemCount] = -2;
                itemLevels[itemCount] = 20;
                itemCount++;
                hpValues[itemCount] = 189;
                costValues[itemCount] = 0;
                itemFlags[itemCount] = (byte) ((gold < 35 && difficulty != 1) ? 0 : -3);
                gridCells[itemCount] = -3;
                itemLevels[itemCount] = 35;
                itemCount++;
                for (int typeNo = 0; typeNo < Unit.typeTable.length; typeNo++) {
                    // Only types with both 0x400 and 0x800 set qualify (0xC00 == 3072). The arrays
                    // hold 64 entries, so at most 62 types may qualify.
                    if ((Unit.typeTable[typeNo][0] & 0xC00) == 3072) {
                        // A refresh rewrites only prices and enabled flags. The qualifying types
                        // must match the last full build, or the prices land on other entries.
                        if (mode != -cameraOffset) {
                            hpValues[itemCount] = Unit.typeTable[typeNo][1];
                            costValues[itemCount] = (short) Math.max(0, (int) Unit.typeTable[typeNo][3]);
                            gridCells[itemCount] = (short) typeNo;
                        }
                        itemLevels[itemCount] = (Unit.typeTable[typeNo][8] >= 0 ? Unit.modelTable[Unit.typeTable[typeNo][8]][0] : (short) 20);
                        // An entry is disabled (0) when bit 0x1000 is set, when column 10 is 0, or
                        // when gold is below its price. Difficulty 1 ignores the price.
                        if ((Unit.typeTable[typeNo][0] & 0x1000) != 0 || (gold < itemLevels[itemCount] && difficulty != 1) || Unit.typeTable[typeNo][10] == 0) {
                            itemFlags[itemCount] = 0;
                        } else {
                            itemFlags[itemCount] = -1;
                        }
                        itemCount++;
                    }
                }
                break;

            case 2:
                itemCount = 0;
                hpValues[itemCount] = 203;
                costValues[itemCount] = 16384;
                itemFlags[itemCount] = 1;
                gridCells[itemCount] = 0;
                itemLevels[itemCount] = 0;
                itemCount++;
                hpValues[itemCount] = 203;
                costValues[itemCount] = 16388;
                itemFlags[itemCount] = 7;
                gridCells[itemCount] = 0;
                itemLevels[itemCount] = 0;
                itemCount++;
                hpValues[itemCount] = 203;
                costValues[itemCount] = 16389;
                // The last four entries are disabled when bonus2 is 6.
                itemFlags[itemCount] = (byte) ((bonus2 == 6) ? 0 : 2);
                gridCells[itemCount] = 0;
                itemLevels[itemCount] = 0;
                itemCount++;
                hpValues[itemCount] = 203;
                costValues[itemCount] = 16390;
                itemFlags[itemCount] = (byte) ((bonus2 == 6) ? 0 : 3);
                gridCells[itemCount] = 0;
                itemLevels[itemCount] = 0;
                itemCount++;
                hpValues[itemCount] = 203;
                costValues[itemCount] = 16391;
                itemFlags[itemCount] = (byte) ((bonus2 == 6) ? 0 : 4);
                gridCells[itemCount] = 0;
                itemLevels[itemCount] = 0;
                itemCount++;
                hpValues[itemCount] = 203;
                costValues[itemCount] = 16392;
                itemFlags[itemCount] = (byte) ((bonus2 == 6) ? 0 : 5);
                gridCells[itemCount] = 0;
                itemLevels[itemCount] = 0;
                itemCount++;
                break;
        }
        if (itemCount == 0) {
            selectedSlot = 0;
        }
    }

    private final void moveCursor(int value) {
        // The same icon does not restart the slide.
        if (cursorX == value) {
            return;
        }
        // Keeps the previous icon in cursorY and resets spawnY and cardIndex. updateScene decays
        // those by 7/10 per frame, so the new icon slides in: 40, then 28, 19, 13.
        cursorY = cursorX;
        spawnY = HG.values[1855];
        cursorX = (short) value;
        cardIndex = HG.values[1854] + 4;
    }

    public final void setMode(int mode) {
        prevAnimTick = animTick;
        switch (mode) {
            case 0:
                moveCursor(16390);
                break;

            case 3:
                // Mode 3 runs Unit.updateAll, then uses mode 1's icon.
                Unit.updateAll();
                // falls through
            case 1:
                moveCursor(16388);
                break;

            case 2:
                if (soundIndex != 0) {
                    moveCursor(16384);
                } else {
                    moveCursor(-1);
                }
                break;

            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
                moveCursor(-1);
                break;
        }
        // delay keeps the mode being left.
        delay = mode2;
        mode2 = mode;
        switch (mode2) {
            case 1:
            case 8:
                if (conditionState == 49) {
                    conditionState = 0;
                }
                break;

            case 9:
                // Mode 9 saves scrollX, then takes the mode 2 and 3 step.
                fieldCount = scrollX;
                // falls through
            case 2:
            case 3:
                // Only when centerY is below panelTop is it raised one 36-pixel cell and snapped.
                if (centerY > panelTop) {
                    centerX = screenWidth / 2 + cursor;
                    centerY -= 36;
                    snapToGrid();
                }
                break;

            case 6:
                layoutPage(8);
                cursorFlags = 16388;
                cursorTarget = 16384;
                snapToGrid();
                break;

            case 4:
                cursorFlags = 16388;
                cursorTarget = -1;
                break;

            case 7:
                targetIndex = screenHeight;
                cursorFlags = 16388;
                cursorTarget = -1;
                break;
        }
    }

    public final void endDrag() {
        // Only a drag that moved is snapped; both flags reset either way.
        if (dragMoved) {
            snapToGrid();
        }
        dragMoved = false;
        dragEnded = false;
    }
}
