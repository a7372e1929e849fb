import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    public static Thread gameThread = null;

    public static int screenWidth = 0;
    public static int screenHeight = 0;

    public static int[] colors;
    public static Font[] fonts;

    public static int[][] collisionGrid = (int[][]) null;
    public static int[][] activeEntries = (int[][]) null;
    public static byte[] dataBuffer = new byte[menuTableLength];
    public static byte[] keyFlags = new byte[20];
    public static short[] tileFlags = new short[90];
    public static short[] cellTypes = new short[10];
    public static Vector[] itemLists = new Vector[10];
    public static int fieldScore;

    private Vector commandQueue;

    private int commandTimer;

    private int commandId;

    private int frameTimer;

    private int actionTimer;

    public static Unit[][] actorGrid;

    public static Vector animatedSprites;

    public static int[][] blockTable;

    public static int[][] collisionMap;

    public short[] hpValues = new short[64];
    public short[] costValues = new short[64];
    public byte[] itemFlags = new byte[64];
    public short[] gridCells = new short[64];

    public short[] itemLevels = new short[64];

    public int selectedSlot = 0;

    public int cursorCol = 0;

    public int cursor = 0;
    public int mode2 = 0;

    public int cameraOffset = 0;

    public int centerX = 180;
    public int centerY = 180;

    public short cursorX = 0;
    public short cursorY = 0;

    public int lives = 0;
    public boolean autoScroll = false;

    public short buttonIcon1 = 0;
    public short bonus = 0;

    public boolean canScroll = true;
    public boolean drawBackground = true;
    public boolean active = true;
    public boolean canSave = true;
    public boolean drawOverlay = true;

    public Object[] footerItems;
    public int[] layoutSpecA;
    public int[] colValues;
    public int[] layoutSpecC;
    public int[] laneValues;

    public int[] laneSpeeds;

    public int footerHeight;

    public int targetIndex = screenHeight;
    public int listScroll = 0;

    public static int panelTop;
    public static int cursorPos;
    public static int barY;

    public int carouselOffset = 0;

    public int[] choices = new int[20];

    public int conditionState = 0;
    public int[][] itemGroups = { new int[0], new int[] { 33, 43 }, new int[] { 50 }, new int[] { 39, 41 },
            new int[] { 37, 35, 36, 34 }, new int[] { 40, 42, 44, 46 }, new int[] { 38 }, new int[] { 51 },
            new int[] { 48, 49 } };

    public int lastPage = 0;
    public int lastLink = 0;
    public int checkpoint = 0;
    public int gold = 0;
    public byte[] levelCounts = new byte[30];
    public int maxLevelB = 0;
    public int maxLevelC = 0;
    public static long timerStart;
    public static long bestTime;
    public static int frameCounter;

    private final void drawInfoBar(Graphics g) {
        if (cursor != 0) {
            return;
        }
        // drawNumber's return value is the width it advances. Here it sizes the panel before
        // anything is drawn.
        int lvlW = drawNumber(null, 0, 0, itemLevels[selectedSlot]) + 12 + GameData.constants[1914];
        final short type = gridCells[selectedSlot];
        int levelW = 0;
        // A negative type, or a negative entry at column 10, leaves levelW at 0. The second icon
        // and number are then skipped further down.
        if ((type >= 0) && (Unit.typeTable[type][10] >= 0)) {
            levelW = drawNumber(null, 0, 0, Unit.typeTable[type][10]) + GameData.constants[1944] + 10;
        }
        int capX = (screenWidth >> 1) - GameData.constants[1674];
        int slicesW;
        // Ceiling division of the width between the two caps by the slice width. With slice width
        // 10 and lvlW + levelW = 47, slicesW is 27, giving 2 slices plus 1 for the remainder 7, so
        // 3.
        int sliceCount = (slicesW = lvlW + levelW - (GameData.constants[1674] << 1)) / GameData.constants[1674];
        if (slicesW % GameData.constants[1674] > 0) {
            sliceCount++;
        }
        if (sliceCount > 0) {
            // Shifts the left cap by half of all the slices' width so the panel stays centred. The
            // multiply binds before the shift, so 3 slices of 10 move it by 15.
            capX -= sliceCount * GameData.constants[1674] >> 1;
        }
        int startX = capX;

        // left cap, repeated middle slices, right cap
        GameData.drawImage(g, startX, panelTop - GameData.constants[1675], 167, 0);
        GameData.drawImage(g, startX, panelTop, 167, 32);

        int cellX = startX + GameData.constants[1674];
        for (int i = 0; i < sliceCount; i++) {
            GameData.drawImage(g, cellX, panelTop - GameData.constants[1675], 167, 1);
            GameData.drawImage(g, cellX, panelTop, 167, 33);
            cellX += GameData.constants[1674];
        }

        GameData.drawImage(g, cellX, panelTop - GameData.constants[1675], 167, 2);
        GameData.drawImage(g, cellX, panelTop, 167, 34);
        // Right-aligns the level number inside the right cap, 6 pixels in from its edge.
        int cornerRightX = cellX + (GameData.constants[1674] - drawNumber(null, 0, 0, itemLevels[selectedSlot]) - 6);
        int labelY = panelTop - (GameData.constants[1915] >> 1) + GameData.constants[1677];
        GameData.drawImage(g, cornerRightX, panelTop - (GameData.constants[1915] >> 1) + GameData.constants[1677], 191, 0);
        // Centres the digits vertically within the label image. The subtraction binds before the
        // shift.
        int textfieldY = labelY + (GameData.constants[1915] - GameData.constants[1925] >> 1);

        drawNumber(g, cornerRightX, textfieldY, itemLevels[selectedSlot]);

        if (levelW > 0) {
            int iconX = capX + 6;
            GameData.drawImage(g, iconX, textfieldY, 194, 0);
            drawNumber(g, iconX + GameData.constants[1944], textfieldY, Unit.typeTable[type][10]);
        }

    }

    private final void drawClock(Graphics g) {
        if (!active) {
            return;
        }
        GameData.drawImage(g, 0, 0, 195, 0);
        drawTime(g, 66, 4, queryValue(0), false);
    }

    // Draws a time in seconds as mm:ss; the colon blinks on odd seconds unless zeroTime is set.
    private final void drawTime(Graphics g, int x, int y, int t, boolean zeroTime) {
        int m = t / 60;
        int s = t % 60;
        // A leading zero pads minutes below 10. Minutes are not capped, so 6000 seconds draws as
        // 100.
        if (m < 10) {
            x += drawNumber(g, x, y, 0);
        }
        x += drawNumber(g, x, y, m);
        // The colon is drawn only on even seconds, or always when zeroTime is set. For t = 125
        // this draws "02:05" with the colon hidden.
        if ((s & 1) == 0 || zeroTime) {
            GameData.drawImage(g, x, y, 193, 0);
        }
        // The colon's advance is always added, even when the colon is hidden, so the seconds never
        // shift sideways while it blinks.
        x += GameData.constants[1934];
        if (s < 10) {
            x += drawNumber(g, x, y, 0);
        }
        drawNumber(g, x, y, s);
    }

    private final void drawMessages(Graphics g) {

        // Nothing is drawn without a queue, or once commandId has reached commandTimer.
        if ((commandQueue == null) || (commandId >= commandTimer)) {
            return;
        }
            if (commandQueue.size() == 1) {
                GameData.drawText(g, screenWidth / 2, screenHeight / 2 + actionTimer, (String) commandQueue.elementAt(0),
                        8, 33, 3, frameTimer,
                        0);
            } else {
                // The last line sits at the centre plus actionTimer, and earlier lines stack
                // upward. With 3 lines the offsets are -2, -1 and 0 font heights.
                for (int i = 0; i < commandQueue.size(); i++) {
                    GameData.drawText(g, screenWidth / 2,
                            screenHeight / 2 + actionTimer + (i - (commandQueue.size() - 1)) * GameData.fontHeight(8),
                            (String) commandQueue.elementAt(i), 8, 33, 3,
                            frameTimer, 0);
                }
        }
    }

    public final void drawScreen(Graphics g) {

        int posY = 0;
        // Content starts below a header band twice constants[1625] tall and moves with listScroll.
        int _y = GameData.constants[1625] * 2 + listScroll;

        if (targetIndex == 0) {
            g.setFont(fonts[1]);
            g.setColor(0xffffff);

            // Clips the list between the header band and the bottom band of height
            // constants[1625].
            g.setClip(0, GameData.constants[1625] * 2, screenWidth,
                    screenHeight - GameData.constants[1625] - GameData.constants[1625] * 2);

            x__textbox(2, 15, _y, colors[19], colors[14], g);
            _y += tileFlags[19] + 2;
            x__textbox(0, 15, _y, colors[18], colors[14], g);
            _y += tileFlags[1] + 2;

            int sol = GameData.measureText((String) itemLists[0].lastElement(), fonts[tileFlags[3]]);
            int adv;
            // If the number, icon and label fit beside each other with a 45-pixel margin, the
            // number is raised onto the label's own line. Otherwise it goes on a new line and _y
            // advances by the icon height.
            if ((adv = drawNumber(null, 0, 0, gold)) + GameData.constants[1914] + sol + 45 < screenWidth) {
                // The row height is the taller of the icon and the label font, and the icon is
                // centred within it.
                int th = Math.max(GameData.constants[1915], GameData.fontHeight(tileFlags[3]));
                GameData.drawImage(g, screenWidth - adv - 15,
                        _y - 2 - th + (th - GameData.constants[1915] >> 1), 191, buttonIcon1);
                drawNumber(g, screenWidth - adv - 15, _y - 2 - th + (th - GameData.constants[1925] >> 1), lastPage);
            } else {
                GameData.drawImage(g, screenWidth - adv - 15, _y, 191, buttonIcon1);
                drawNumber(g, screenWidth - adv - 15, _y + (GameData.constants[1915] - GameData.constants[1925] >> 1),
                        lastPage);
                _y += GameData.constants[1915];
            }

            x__textbox(1, 15, _y, colors[18], colors[14], g);
            _y += tileFlags[10] + 10;
            int owe = GameData.measureText((String) itemLists[1].lastElement(), fonts[tileFlags[12]]);
            int addr;
            // The width reserved for the time is four times constants[1924] + 1, plus the colon
            // advance that drawTime uses.
            if ((addr = 4 * (GameData.constants[1924] + 1) + GameData.constants[1934]) + GameData.constants[1964] + owe
                    + 45 < screenWidth) {
                int el = Math.max(GameData.constants[1965], GameData.fontHeight(tileFlags[12]));
                GameData.drawImage(g, screenWidth - addr + 0 - 15,
                        _y - 10 - el + (el - GameData.constants[1965] >> 1), 196, bonus);
                drawTime(g, screenWidth - addr - 15,
                        _y - 10 - el + (el - GameData.constants[1925] >> 1), lastLink, true);
            } else {
                GameData.drawImage(g, screenWidth - addr - 15, _y, 196, bonus);
                drawTime(g, screenWidth - addr - 15, _y + (GameData.constants[1965] - GameData.constants[1925] >> 1),
                        lastLink, true);
                _y += GameData.constants[1965];
            }

            // The record rows are drawn only when lastPage equals gold.
            if (lastPage == gold) {
                // medal rank: 2 at best, one less for each record not beaten
                int xO2 = 2;
                if (gold <= maxLevelC) {
                    xO2--;
                }
                if (queryValue(0) <= maxLevelB) {
                    xO2--;
                }
                x__textbox(3, 15, _y, colors[19], colors[14], g);
                _y += tileFlags[28] + 2;

                // The medal image appears only while levelCounts for this checkpoint exceeds the
                // rank.
                if (levelCounts[checkpoint] > xO2) {
                    // Each animation frame is held for 5 ticks. With constants[1641] = 4,
                    // frameCounter 13 gives 13 % 20 / 5 = 2. The frame goes in the low bits and
                    // the rank is shifted above bit 4.
                    int imgIdx = frameCounter % (GameData.constants[1641] * 5) / 5;
                    GameData.drawImage(g, screenWidth / 2, _y, 164, imgIdx << 0 | xO2 << 4);
                    _y += GameData.constants[1645];
                }
                _y += 10;
                x__textbox(5, 15, _y, colors[18], colors[14], g);
                _y += tileFlags[46] + 2;
                x__textbox(0, 15, _y, colors[18], colors[14], g);
                _y += tileFlags[1] + 2;
                int ov = GameData.measureText((String) itemLists[0].lastElement(), fonts[tileFlags[3]]);
                if ((adv = drawNumber(null, 0, 0, maxLevelC)) + GameData.constants[1914] + ov + 45 < screenWidth) {
                    int th = Math.max(GameData.constants[1915], GameData.fontHeight(tileFlags[3]));
                    GameData.drawImage(g, screenWidth - adv - 15,
                            _y - 2 - th + (th - GameData.constants[1915] >> 1), 191, 0);
                    drawNumber(g, screenWidth - adv - 15, _y - 2 - th + (th - GameData.constants[1925] >> 1),
                            maxLevelC);
                } else {
                    GameData.drawImage(g, screenWidth - adv - 15, _y, 191, 0);
                    drawNumber(g, screenWidth - adv - 15,
                            _y + (GameData.constants[1915] - GameData.constants[1925] >> 1), maxLevelC);
                    _y += GameData.constants[1915];
                }

                x__textbox(1, 15, _y, colors[18], colors[14], g);
                _y += tileFlags[10] + 2;
                ov = GameData.measureText((String) itemLists[1].lastElement(), fonts[tileFlags[12]]);
                if ((addr = 4 * (GameData.constants[1924] + 1) + GameData.constants[1934]) + GameData.constants[1964]
                        + ov + 45 < screenWidth) {
                    int el = Math.max(GameData.constants[1965], GameData.fontHeight(tileFlags[12]));
                    GameData.drawImage(g, screenWidth - addr + 0 - 15,
                            _y - 2 - el + (el - GameData.constants[1965] >> 1), 196, 0);
                    drawTime(g, screenWidth - addr - 15,
                            _y - 2 - el + (el - GameData.constants[1925] >> 1), maxLevelB, true);
                } else {
                    GameData.drawImage(g, screenWidth - addr - 15, _y, 196, 0);
                    drawTime(g, screenWidth - addr - 15,
                            _y + (GameData.constants[1965] - GameData.constants[1925] >> 1), maxLevelB, true);
                    _y += GameData.constants[1965];
                }

                if ((timerStart == 0L) || unlockFlag(-1)) {
                    _y += 10;
                    x__textbox(6, 15, _y, colors[18], colors[14], g);
                    _y += tileFlags[55] + 2;
                }

                // extra line when this is the only level with a count and the top medal was earned
                boolean onlyLevel = false;
                if (levelCounts[checkpoint] != 0 && xO2 == 0) {
                    onlyLevel = true;
                    for (int i = 0; i < levelCounts.length; i++) {
                        if (levelCounts[i] != 0 && i != checkpoint) {
                            onlyLevel = false;
                        }
                    }
                }
                if (onlyLevel) {
                    _y += 10;
                    x__textbox(7, 15, _y, colors[19], colors[14], g);
                    _y += tileFlags[64] + 2 + 10;
                }
            }

            // This is the content height without the scroll offset.
            footerHeight = _y - listScroll;

            g.setClip(0, screenHeight - GameData.constants[1625], screenWidth, GameData.constants[1625]);
            // The down arrow is shown while content runs past the bottom band. The up arrow is
            // shown once the list has been scrolled.
            if (_y > screenHeight - GameData.constants[1625]) {
                GameData.drawImage(g, (screenWidth >> 1) - GameData.constants[1604], screenHeight, 160, 16391);
            }
            if (listScroll < 0) {
                GameData.drawImage(g, (screenWidth >> 1) + GameData.constants[1604], screenHeight, 160, 16392);
            }
        }

    }

    public final synchronized void layoutPage(int id) {
        footerItems = createPageData(360, 99, 0, 160);
        layoutText(footerItems, GameData.getLayoutItem(id), layoutSpecA);
        final int[] pInfo = (int[]) footerItems[0];
        // The footer height is at least 120, or 60 in mode 7, minus the band, and at most half the
        // screen minus a font line and the band. The upper bound wins when they conflict. With
        // height 320, font 16, band 20 and pInfo[9] = 50, this gives min(124, 100) = 100.
        if (mode2 != 7) {
            footerHeight = Math.min(screenHeight / 2 - fonts[8].getHeight() - GameData.constants[1625],
                    Math.max(120 - GameData.constants[1625], pInfo[9]));
        } else {
            footerHeight = Math.min(screenHeight / 2 - fonts[8].getHeight() - GameData.constants[1625],
                    Math.max(60 - GameData.constants[1625], pInfo[9]));
        }
        // The clamped height is written back into the page data.
        pInfo[3] = footerHeight;
    }

    public final synchronized void layoutPageWithIcon(int id) {
        footerItems = createPageData(360, 99, 0, 160);
        layoutText(footerItems, GameData.getLayoutItem(66), laneValues);
        layoutText(footerItems, GameData.getLayoutItem(id), layoutSpecA);
        final int[] pInfo = (int[]) footerItems[0];
        if (mode2 != 7) {
            footerHeight = Math.min(screenHeight / 2 - fonts[8].getHeight() - GameData.constants[1625],
                    Math.max(120 - GameData.constants[1625], pInfo[9]));
        } else {
            footerHeight = Math.min(screenHeight / 2 - fonts[8].getHeight() - GameData.constants[1625],
                    Math.max(60 - GameData.constants[1625], pInfo[9]));
        }
        pInfo[3] = footerHeight;
    }

    public final synchronized void layoutPageWithItems(int page, int id) {
        footerItems = createPageData(360, 99, 0, 160);
        layoutText(footerItems, GameData.getLayoutItem(page), layoutSpecA);
        // Group 0 is empty, so only the page text is laid out. itemGroups has 9 entries, so id
        // must stay in 0 to 8.
        for (int i = 0; i < itemGroups[id].length; i++) {
            layoutText(footerItems, GameData.getLayoutItem(itemGroups[id][i]), layoutSpecC);
        }
        final int[] pInfo = (int[]) footerItems[0];

        // Adds 6 + 15 pixels of padding below the laid-out text before clamping.
        footerHeight = Math.min(screenHeight / 2 - fonts[8].getHeight() - GameData.constants[1625],
                Math.max(120 - GameData.constants[1625], pInfo[9] + 6 + 15));

        pInfo[3] = footerHeight;
    }

    public final synchronized void layoutPageWithTwoIcons(int id1, int id2) {
        footerItems = createPageData(360, 99, 0, 160);
        layoutText(footerItems, GameData.getLayoutItem(id1), colValues);
        layoutText(footerItems, GameData.getLayoutItem(id2), layoutSpecA);
        final int[] pInfo = (int[]) footerItems[0];

        footerHeight = Math.min(screenHeight / 2 - fonts[8].getHeight() - GameData.constants[1625],
                Math.max(120 - GameData.constants[1625], pInfo[9] + 6 + 15));

        pInfo[3] = footerHeight;
    }

    public final synchronized void layoutPageWithSprite(int id, int id2, int id3) {
        footerItems = createPageData(360, 99, 0, 160);
        // Slots 7 and 9 hold the ids, and -1 in slot 7 skips the offset. constants holds ten
        // entries per id2.
        laneSpeeds[7] = id2;
        laneSpeeds[9] = id3;
        if (id2 != -1) {
            // Flag 32 uses the full entry 5, flag 2 uses half of it, and otherwise only entry 7 is
            // negated. Flag 32 is tested first.
            if ((GameData.constants[id2 * 10 + 3] & 32) != 0) {
                laneSpeeds[8] = (GameData.constants[id2 * 10 + 5]) - GameData.constants[id2 * 10 + 7];
            } else {
                if ((GameData.constants[id2 * 10 + 3] & 2) != 0) {
                    laneSpeeds[8] = (GameData.constants[id2 * 10 + 5] / 2) - GameData.constants[id2 * 10 + 7];
                } else {
                    laneSpeeds[8] = -GameData.constants[id2 * 10 + 7];
                }
            }
        }
        layoutText(footerItems, GameData.getLayoutItem(id), laneSpeeds);
        final int[] pInfo = (int[]) footerItems[0];

        footerHeight = Math.min(screenHeight / 2 - fonts[8].getHeight() - GameData.constants[1625],
                Math.max(120 - GameData.constants[1625], pInfo[9] + 6 + 15));

        pInfo[3] = footerHeight;
    }

    public final void reset() {
        canSave = true;
        drawOverlay = true;
        active = true;
        canScroll = true;
        drawBackground = true;
        commandTimer = 0;
        actionTimer = 0;
        drawOverlay = true;

        panelTop = screenHeight - 120;
        cursorPos = 0;
        barY = screenHeight - (GameData.constants[2034] + 22);

        setLives(-1);
        cursorX = (short) -1;
        cursorY = (short) -1;
        mode2 = 0;
        cameraOffset = 0;
        selectedSlot = 2;
        // The carousel offset must match selectedSlot at 112 pixels per slot, so slot 2 gives
        // -224.
        carouselOffset = -(selectedSlot * 112);
        cursorCol = 2;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        // Snapping runs after the centre is reset to mid-screen.
        snapToGrid();
        for (int i = 0; i < 64; i++) {
            // -1 marks an unused slot in both hp and cost.
            hpValues[i] = costValues[i] = (short) (-1);
            itemFlags[i] = 0;
            gridCells[i] = 0;
        }
        // Fresh arrays are made on each reset, so earlier page layouts keep their own copies.
        // Index 3 differs per spec and index 5 takes its colour.
        layoutSpecA = new int[7];
        layoutSpecA[3] = 5;
        layoutSpecA[0] = 1;
        layoutSpecA[5] = colors[6];
        layoutSpecA[6] = 0;
        layoutSpecA[4] = 0;
        colValues = new int[7];
        colValues[3] = 6;
        colValues[0] = 1;
        colValues[5] = colors[7];
        colValues[6] = 0;
        colValues[4] = 0;
        // laneSpeeds has 10 entries because layoutPageWithSprite writes indexes 7 to 9. -1 there
        // means no sprite.
        laneSpeeds = new int[10];
        laneSpeeds[3] = 5;
        laneSpeeds[0] = 4;
        laneSpeeds[5] = colors[6];
        laneSpeeds[6] = 0;
        laneSpeeds[4] = 0;
        laneSpeeds[7] = -1;
        laneSpeeds[9] = -1;
        layoutSpecC = new int[7];
        layoutSpecC[3] = 7;
        layoutSpecC[0] = 1;
        layoutSpecC[5] = colors[8];
        layoutSpecC[6] = 0;
        layoutSpecC[4] = 0;
        laneValues = new int[7];
        laneValues[3] = 6;
        laneValues[0] = 1;
        laneValues[5] = colors[9];
        laneValues[6] = 0;
        laneValues[4] = 0;
    }

    public final void resetFlags() {
        runScript(choices);
    }

    public final boolean isActive() {
        // True only after initFlags ran with a non-negative value on this array.
        if (choices[0] == 1) {
            return true;
        }
        return false;
    }

    public final void initFlags(int flags[], int val) {
        // A null array leaves conditionState untouched.
        if (flags == null) {
            return;
        }
        conditionState = 0;
        for (int i = 0; i < flags.length; i++) {
            flags[i] = 0;
        }
        // A negative val leaves every entry zero, so isActive reports false for choices.
        if (val < 0) {
            return;
        }
        // Index 11 is written, so the array needs at least 12 entries. choices has 20.
        flags[0] = 1;
        flags[1] = val;
        flags[11] = 12;
        flags[10] = -1;
    }

}
