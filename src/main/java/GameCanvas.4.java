import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * Canvas whose input handling branches on mode2. Touches, drags and held keys are each mapped to
 * that mode's actions: field scrolling, the item carousel, a field cursor, a held piece, list and
 * prompt screens, and a slot bar.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int[] colors;
    public static Font[] fonts;
    public static LoadProgress imageCache;
    public static boolean paused = false;
    public static boolean inMenu = true;
    public int focusIndex = 0;
    private static int sharedCounter = 0;
    public static boolean sharedFlag = false;
    public static byte[] keyFlags = new byte[20];
    public static short[] cellTypes = new short[10];
    public static Vector[] itemLists = new Vector[10];
    public static int mode;
    public static int scrollX;
    public static int scrollY;
    public int bonus2 = 0;
    /**
     * These four arrays are parallel per-slot arrays with room for 64 slots, of which only the
     * first itemCount are in use. gridCells holds a unit type, and hpValues and costValues are
     * refreshed from typeTable columns 1 and 3, floored at 0, whenever that type changes.
     */
    public short[] hpValues = new short[64];
    public short[] costValues = new short[64];
    public byte[] itemFlags = new byte[64];
    public short[] gridCells = new short[64];
    public int itemCount = 0;
    public int selectedSlot = 0;
    public int cursor = 0;
    public int mode2 = 0;
    public static int dragOffset = 0;
    public int delay = 0;
    public int cameraOffset = 0;
    public int centerX = 180;
    public int centerY = 180;
    public int lastSelected = -1;
    public short cursorX = 0;
    public short cursorY = 0;
    public int dragDeltaX = 0;
    public int bonusTime = 0;
    public boolean autoScroll = false;
    public boolean movingY = false;
    public boolean active = true;
    public boolean canSave = true;
    public boolean drawOverlay = true;
    public boolean atTarget = false;
    public Object[] footerItems;
    public int footerHeight;
    public int defaultState = 0;
    public boolean completed = false;
    public int listScroll;
    public static int panelTop;
    public static int barY;
    public int errorCount = 0;
    public int carouselOffset = 0;
    public boolean dragMoved = false;
    public boolean fadeIn = false;
    public boolean busy = false;
    public float angleAccum = 0.0F;
    public static int levelIndex;
    public static int fieldTimer;
    public static int fieldWidth;
    public static int fieldHeight;
    public static int fieldScore;
    private Vector commandQueue;
    private int frameTimer;
    public static byte[][] cellData;
    public static int cellRows;
    public static int backgroundStyle;
    public int conditionState;
    public boolean hasInput;
    public static int centerOffset;
    public int gold;
    public static int buttonFocus;
    public static int animTick;
    public static int difficulty;

    public final void handleTouch(int x, int y, boolean fire) {
        if (!drawOverlay) {
            return;
        }
        // Checks run in order, so a tap where the pause area, the centred save area and the
        // soft-key areas overlap goes to the first match. A tap without fire is consumed but does
        // nothing.
        if (active && x <= HG.layoutValues[1954] && y <= HG.layoutValues[1955]) {
            if (fire) {
                paused = true;
                handlePause();
            }
            return;
        }
        // The save area is centred, spanning (screenWidth - width) / 2 to (screenWidth + width) /
        // 2, from the top of the screen down.
        if (canSave && x >= (screenWidth - HG.layoutValues[1974]) / 2 && x <= (screenWidth + HG.layoutValues[1974]) / 2 && y <= HG.layoutValues[1975]) {
            if (fire) {
                changeMode(6);
            }
            return;
        }
        int hitWidth = HG.layoutValues[1854];
        int hitHeight = HG.layoutValues[1855];
        int leftMargin = 4;
        int rightMargin = 4;
        int leftEnabled = 1;
        int spare = 0;
        switch (mode2) {
            case 2:
            case 8:
                // The left soft-key area responds only while cursorX is not -1.
                leftEnabled = cursorX != -1 ? 1 : 0;
                break;
            case 4:
                hitWidth = HG.layoutValues[1604] + 20;
                hitHeight = HG.layoutValues[1605] + 10;
                leftMargin = HG.layoutValues[1604] + spare - 10;
                rightMargin = screenWidth - HG.layoutValues[1604] - hitWidth + spare + 10;
                break;
        }

        int index;
        // Soft-key taps are fed to keyPressed with the same codes the keys use, so both share one
        // handling path.
        if (leftEnabled != 0 && x > leftMargin && x < hitWidth + leftMargin && y > screenHeight - hitHeight && y < screenHeight) {
            if (fire) {
                keyPressed(-6);
            }
            return;
        } else if (x > screenWidth - hitWidth - rightMargin && x < screenWidth - rightMargin && y > screenHeight - hitHeight && y < screenHeight) {
            if (fire) {
                keyPressed(-7);
            }
            return;
        } else {
            switch (mode2) {
                case 1:
                    // Every non-fire touch starts with busy cleared, so only a selection change
                    // made by this same touch can set it.
                    if (!fire) {
                        busy = false;
                    }
                    if (itemCount > 0) {
                        // The old slot is kept because selectedSlot is overwritten before the
                        // direction of the move is decided.
                        int previousSlot = this.selectedSlot;
                        if ((index = this.indexAt(x, y, false)) < 0 || index >= this.itemCount) {
                            return;
                        }
                        // A non-fire touch that changed the selection set busy. The next fire
                        // touch is swallowed once instead of picking up the item just brought into
                        // view.
                        if (fire && this.busy) {
                            this.busy = false;
                            return;
                        }
                        // Both offsets move by the same amount in opposite directions. Their sum
                        // in indexAt stays fixed, so the hit mapping does not shift while
                        // carouselOffset changes.
                        if (this.selectedSlot != index) {
                            int shift = Math.abs(this.selectedSlot - index);
                            this.selectedSlot = index;
                            if (previousSlot > this.selectedSlot) {
                                this.carouselOffset += shift * 112;
                                this.cursor -= shift * 112;
                            } else {
                                this.carouselOffset -= shift * 112;
                                this.cursor += shift * 112;
                            }

                            if (!fire) {
                                this.busy = true;
                            }

                            return;
                        }
                    }

                    if (fire) {
                        if (y < panelTop) {
                            centerX = x - centerOffset;
                            centerY = y;
                            updateCursor();
                            queueCommand(1);
                            changeMode(2);
                        } else if (itemCount > 0) {
                            // Only the negative flags pick up the slot's item into mode 3; any
                            // other flag leaves the mode unchanged. Only -3 and -2 also queue a
                            // command.
                            switch (itemFlags[selectedSlot]) {
                                case -3:
                                case -2:
                                    lastSelected = gridCells[selectedSlot];
                                    changeMode(3);
                                    queueCommand(1);
                                    // Each pending conditionState value is cleared only by its
                                    // matching action: 52 when a -3 or -2 item is picked up, 50
                                    // for a -1 item, 53 and 51 on placement, and 55 when a mode 4
                                    // prompt is answered.
                                    if (conditionState == 52) {
                                        conditionState = 0;
                                    }
                                    break;
                                case -1:
                                    changeMode(3);
                                    lastSelected = gridCells[selectedSlot];
                                    if (conditionState == 50) {
                                        conditionState = 0;
                                    }
                            }
                        }
                    }
                    break;
                case 2:
                    if (y < panelTop) {
                        if (!fire) {
                            centerX = x - centerOffset;
                            centerY = y;
                        }
                        break;
                    }

                    index = this.indexAt(x, y, true);
                    // Distance and direction must be read from the old selectedSlot, which is only
                    // replaced afterwards.
                    int distance = Math.abs(this.selectedSlot - index);
                    if (this.selectedSlot > index) {
                        this.carouselOffset += distance * 112;
                        this.cursor -= distance * 112;
                    } else {
                        this.carouselOffset -= distance * 112;
                        this.cursor += distance * 112;
                    }

                    this.selectedSlot = index;
                    this.changeMode(1);
                    dragOffset = 0;
                    break;
                case 3:
                    if (y >= panelTop) {
                        index = this.indexAt(x, y, true);
                        distance = Math.abs(this.selectedSlot - index);
                        if (this.selectedSlot > index) {
                            this.carouselOffset += distance * 112;
                            this.cursor -= distance * 112;
                        } else {
                            this.carouselOffset -= distance * 112;
                            this.cursor += distance * 112;
                        }

                        this.selectedSlot = index;
                        this.changeMode(1);
                        dragOffset = 0;
                        return;
                    } else {
                        if (fire && mode2 == 3 && hitTest(x, y, lastSelected)) {
                            keyPressed(-5);
                            return;
                        }
                        break;
                    }
                case 8:
                    int barWidth = HG.layoutValues[2034] * HG.layoutValues[2031] + 22;
                    // Shift binds looser than the additions, so this centres a bar barWidth - 22
                    // pixels wide. With cells 40 wide and 5 cells, barWidth is 222, and on a
                    // 240-pixel screen barLeft is 20, so the bar spans x 20 to 220.
                    int barLeft = screenWidth - barWidth + 22 >> 1;
                    if (y >= barY && x >= barLeft && x <= barLeft + barWidth - 22) {
                        // Each cell is layoutValues[2034] pixels wide; in the example above, x 100
                        // selects slot 2.
                        this.selectedSlot = (x - barLeft) / HG.layoutValues[2034];
                        if (fire) {
                            this.keyPressed(-5);
                        }
                    }
            }

        }
    }

    /**
     * Offsets are measured from the drag start, not from the previous event. Each mode either
     * scrolls the field, moves the carousel, moves or rotates the held piece, or scrolls a list.
     */
    public final void handleDrag(int x, int y, int startX, int startY) {
        int dx = x - startX;
        int dy = y - startY;
        int barLeft;
        int barWidth;
        switch (mode2) {
            case 0:
                scrollX += dx;
                // Field positions are computed as centerX + scrollX but centerY - scrollY, so the
                // vertical drag is subtracted to keep both axes following the finger the same way.
                scrollY -= dy;
                scrollX = clamp(scrollX, levelIndex, fieldTimer);
                scrollY = clamp(scrollY, fieldWidth, fieldHeight);
                break;
            case 1:
                if (y >= panelTop) {
                    carouselOffset += dx;
                    // The carousel ranges from offset 0 (slot 0) to -(itemCount - 1) * 112 (the
                    // last slot), so no drag can move past either end item.
                    carouselOffset = clamp(carouselOffset, -((itemCount - 1) * 112), 0);
                    // Rounds to the nearest slot, so the selection changes half a slot (56 pixels)
                    // into the move. An offset of -60 gives (60 + 56) / 112 = 1, and an offset of
                    // -50 gives 106 / 112 = 0.
                    selectedSlot = -(carouselOffset - 56) / 112;
                    return;
                }

                // Only a drag that began on the carousel and has now left it upward picks up the
                // selected item, matching the tap path.
                if (startY < panelTop || y >= panelTop) {
                    break;
                }

                centerY = y;
                centerX = x - centerOffset;

                switch (itemFlags[selectedSlot]) {
                    case -3:
                    case -2:
                        lastSelected = gridCells[selectedSlot];
                        changeMode(3);
                        queueCommand(1);
                        if (conditionState == 52) {
                            conditionState = 0;
                        }
                        break;
                    case -1:
                        changeMode(3);
                        lastSelected = gridCells[selectedSlot];
                        if (conditionState == 50) {
                            conditionState = 0;
                        }
                }
                break;
            case 2:
                scrollX += dx;
                scrollY -= dy;
                scrollX = clamp(scrollX, levelIndex, fieldTimer);
                scrollY = clamp(scrollY, fieldWidth, fieldHeight);
                centerX = x - centerOffset;
                centerY = y;
                break;
            case 3:
                // Once a drag has moved the piece, dragMoved keeps it moving even if the finger
                // leaves the hit box.
                if (!fadeIn && (dragMoved || hitTest(x, y, lastSelected))) {
                    centerX += dx;
                    centerY += dy;
                    // Within 75 pixels of a screen side, or of the top edge or the panel, the
                    // field scrolls along with the piece.
                    if (centerX < 75 || centerX > screenWidth - 75) {
                        scrollX += dx;
                        scrollX = clamp(scrollX, levelIndex, fieldTimer);
                    }

                    if (centerY < 75 || centerY > panelTop - 75) {
                        scrollY -= dy;
                        scrollY = clamp(scrollY, fieldWidth, fieldHeight);
                    }

                    dragMoved = true;
                    return;
                }

                // The first event of a rotation gesture seeds both points with the touch start
                // relative to the piece centre, so its angle delta is zero. Later events shift
                // curPoint into prevPoint.
                if (!fadeIn) {
                    HG.prevPoint[0] = HG.curPoint[0] = startX - centerX;
                    HG.prevPoint[1] = HG.curPoint[1] = startY - centerY;
                    angleAccum = 0.0F;
                } else {
                    HG.prevPoint[0] = HG.curPoint[0];
                    HG.prevPoint[1] = HG.curPoint[1];
                    HG.curPoint[0] = x - centerX;
                    HG.curPoint[1] = y - centerY;
                }

                // Rotating the held piece: accumulate the drag angle and step through its variants
                int step;
                // Only types 2 and above rotate; the negative special pieces and types 0 and 1 are
                // never cycled here.
                if (lastSelected >= 2) {
                    // One variant step takes 360 / (variants * 2) degrees of drag; with 4 variants
                    // that is 45 degrees.
                    step = 360 / (Unit.variantCount(lastSelected) * 2);
                    angleAccum += HG.angleDelta(HG.prevPoint, HG.curPoint);
                    // At most one variant change happens per drag event. The step is taken off the
                    // accumulator, so any surplus angle carries into the next event.
                    if (angleAccum >= step) {
                        lastSelected = Unit.findSameType(lastSelected, true);
                        gridCells[selectedSlot] = (short) lastSelected;
                        hpValues[selectedSlot] = (short) Math.max(0, Unit.typeTable[lastSelected][1]);
                        costValues[selectedSlot] = (short) Math.max(0, Unit.typeTable[lastSelected][3]);
                        angleAccum -= (float) step;
                    } else if (angleAccum <= -step) {
                        lastSelected = Unit.findSameType(lastSelected, false);
                        gridCells[selectedSlot] = (short) lastSelected;
                        hpValues[selectedSlot] = (short) Math.max(0, Unit.typeTable[lastSelected][1]);
                        costValues[selectedSlot] = (short) Math.max(0, Unit.typeTable[lastSelected][3]);
                        angleAccum += (float) step;
                    }
                }

                // Marks the gesture as a rotation; while fadeIn stays set, the move branch above
                // is skipped.
                fadeIn = true;
                break;
            case 4:
            case 6:
                this.setItemPosition(footerItems, 0, -dy);
                return;
            default:
                break;
            case 7:
                if (footerItems != null) {
                    this.setItemPosition(footerItems, 0, -dy);
                    return;
                }

                // Scrolls only when the list is taller than the visible area. With footerHeight
                // 500, screenHeight 320 and layoutValues[1625] 40, the visible area is 280 and
                // listScroll ranges from -220 to 0.
                if (footerHeight > screenHeight - HG.layoutValues[1625]) {
                    listScroll += dy;
                    listScroll = clamp(listScroll, -(footerHeight - (screenHeight - HG.layoutValues[1625])), 0);
                    return;
                }
                break;
            case 8:
                barWidth = HG.layoutValues[2034] * HG.layoutValues[2031] + 22;
                barLeft = screenWidth - barWidth + 22 >> 1;
                if (y >= barY && x >= barLeft && x <= barLeft + barWidth - 22) {
                    selectedSlot = (x - barLeft) / HG.layoutValues[2034];
                } else {
                    scrollX += dx;
                    scrollY -= dy;
                    scrollX = clamp(scrollX, levelIndex, fieldTimer);
                    scrollY = clamp(scrollY, fieldWidth, fieldHeight);
                }
        }

    }

    public final int indexAt(int x, int y, boolean fire) {
        // Shift binds looser than minus, so this is (screenWidth - 97) / 2 plus both offsets. With
        // screenWidth 240 and both offsets 0, slot 0 starts at x 71 and each slot is 112 pixels
        // wide.
        int rowStart = (screenWidth - 97 >> 1) + carouselOffset + cursor;
        int index = (x - rowStart) / 112;
        // With fire set, the result is pinned to a real slot, so a tap past either end selects the
        // first or last item.
        if (fire) {
            index = clamp(index, 0, itemCount - 1);
        } else if (x - rowStart < 0) {
            index = -1;
        }

        return index;
    }

    // Bounding box of the held piece around the cursor, with a 5-pixel margin
    public final boolean hitTest(int x, int y, int pieceType) {
        int left = 0;
        int top = 0;
        int width = 0;
        int height = 0;
        int maxColumn = 0;

        // The two special pieces use fixed layout sizes instead of a footprint; the 5-pixel margin
        // on each side adds 10 to both sizes.
        if (pieceType == -3) {
            left = centerX - HG.layoutValues[1894] / 2 - 5;
            top = centerY - HG.layoutValues[1895] / 2 - 5;
            width = HG.layoutValues[1894] / 2 + (HG.layoutValues[1844] - HG.metrics[88]) + 10;
            height = HG.layoutValues[1895] / 2 + HG.layoutValues[1845] + 10;
        } else if (pieceType == -2) {
            left = centerX - HG.layoutValues[1884] / 2 - 5;
            top = centerY - HG.layoutValues[1885] / 2 - 5;
            width = HG.layoutValues[1884] / 2 + (HG.layoutValues[1844] - HG.metrics[88]) + 10;
            height = HG.layoutValues[1885] / 2 + HG.layoutValues[1845] + 10;
        } else {
            maxColumn = 0;
            int maxRow = Integer.MIN_VALUE;

            // footprintOffsets holds (column, row) pairs. This finds the largest column among the
            // cells in the lowest-reaching row, which sets the width of the box's bottom edge.
            for (int entry = 0; entry < Unit.footprintOffsets[pieceType].length; entry += 2) {
                if (maxRow < Unit.footprintOffsets[pieceType][entry + 1]) {
                    maxColumn = Unit.footprintOffsets[pieceType][entry + 0];
                    maxRow = Unit.footprintOffsets[pieceType][entry + 1];
                } else if (maxRow == Unit.footprintOffsets[pieceType][entry + 1]) {
                    maxColumn = Math.max(maxColumn, Unit.footprintOffsets[pieceType][entry + 0]);
                }
            }

            // Columns are converted to pixels at 36 per cell.
            maxColumn *= 36;
            left = centerX - Unit.typeTable[pieceType][5] - 5;
            top = centerY - Unit.typeTable[pieceType][6] - 5;
            // The width is at least the layout value chosen by the type's typeTable column 1, so
            // narrow pieces still get that minimum box.
            width = Math.max(
                    maxColumn + HG.layoutValues[1844] + HG.metrics[88] + Unit.typeTable[pieceType][5], HG.layoutValues[Unit.typeTable[pieceType][1] * 10 + 4]) + 10;
            height = Unit.typeTable[pieceType][6] + HG.layoutValues[1845] + HG.metrics[89] + 10;
        }

        if (x >= left && x <= left + width && y >= top && y <= top + height) {
            return true;
        } else {
            return false;
        }
    }

    public final void handleInput() {
        if (!drawOverlay) {
            return;
        } else {
            Unit placed;
            switch (mode2) {
                case 0:
                    if (isKeyPressed(2)) {
                        scrollX -= 10;
                    }

                    if (isKeyPressed(3)) {
                        scrollX += 10;
                    }

                    if (mode == 2 && isKeyPressed(10)) {
                        Note.advanceSelection();
                    }

                    if (isKeyPressed(1)) {
                        scrollY -= 10;
                    }

                    if (isKeyPressed(0)) {
                        scrollY += 10;
                    }

                    scrollX = clamp(scrollX, levelIndex, fieldTimer);
                    scrollY = clamp(scrollY, fieldWidth, fieldHeight);
                    break;
                case 1:
                    if (!drawOverlay) {
                        return;
                    }

                    if (canSave && isKeyPressed(9)) {
                        changeMode(6);
                    }

                    if (isKeyPressed(10)) {
                        queueCommand(1);
                        changeMode(2);
                    }

                    if (isKeyPressed(0)) {
                        // Places the cursor one pixel above the panel, so mode 2 starts with it
                        // inside the field.
                        centerY = panelTop - 1;
                        queueCommand(1);
                        changeMode(2);
                    }

                    if (isKeyPressed(5)) {
                        // Movement stops at either end of the carousel; errorCount records the
                        // animTick of the last move.
                        if (selectedSlot > 0) {
                            cursor -= 112;
                            carouselOffset += 112;
                            selectedSlot--;
                            errorCount = animTick;
                        }
                    }

                    if (isKeyPressed(6)) {
                        if (selectedSlot < itemCount - 1) {
                            cursor += 112;
                            carouselOffset -= 112;
                            ++selectedSlot;
                            errorCount = animTick;
                        }
                    }

                    if (isKeyPressed(4) && itemCount > 0) {
                        switch (itemFlags[selectedSlot]) {
                            case -3:
                            case -2:
                                lastSelected = gridCells[selectedSlot];
                                changeMode(3);
                                queueCommand(1);
                                if (conditionState == 52) {
                                    conditionState = 0;
                                }
                                break;
                            case -1:
                                changeMode(3);
                                lastSelected = gridCells[selectedSlot];
                                if (conditionState == 50) {
                                    conditionState = 0;
                                }
                        }
                    }

                    // Variant cycling applies only to slots 2 and above.
                    if (selectedSlot >= 2) {
                        if (isKeyPressed(7)) {
                            gridCells[selectedSlot] = (short) Unit.findSameType(gridCells[selectedSlot], true);
                            hpValues[selectedSlot] = (short) Math.max(0, Unit.typeTable[gridCells[selectedSlot]][1]);
                            costValues[selectedSlot] = (short) Math.max(0, Unit.typeTable[gridCells[selectedSlot]][3]);
                        } else if (isKeyPressed(8)) {
                            gridCells[selectedSlot] = (short) Unit.findSameType(gridCells[selectedSlot], false);
                            hpValues[selectedSlot] = (short) Math.max(0, Unit.typeTable[gridCells[selectedSlot]][1]);
                            costValues[selectedSlot] = (short) Math.max(0, Unit.typeTable[gridCells[selectedSlot]][3]);
                        }
                    }
                    break;
                case 2:
                    if (!drawOverlay) {
                        return;
                    }

                    if (canSave && isKeyPressed(9)) {
                        changeMode(6);
                    }

                    if (isKeyPressed(10)) {
                        confirm();
                    }

                    this.updateVelocity();

                    if (isKeyPressed(4) && this.itemCount > 0) {
                        this.changeMode(1);
                    }
                    break;
                case 3:
                    if (!drawOverlay) {
                        return;
                    }

                    if (canSave && isKeyPressed(9)) {
                        changeMode(6);
                    }

                    if (isKeyPressed(10)) {
                        queueCommand(1);
                        changeMode(2);
                    }

                    // Here any non-negative held type can be cycled, unlike the rotation gesture
                    // in handleDrag, which starts at type 2.
                    if (lastSelected >= 0) {
                        if (isKeyPressed(7)) {
                            lastSelected = Unit.findSameType(lastSelected, true);
                            gridCells[selectedSlot] = (short) lastSelected;
                            hpValues[selectedSlot] = (short) Math.max(0, Unit.typeTable[lastSelected][1]);
                            costValues[selectedSlot] = (short) Math.max(0, Unit.typeTable[lastSelected][3]);
                        } else if (isKeyPressed(8)) {
                            lastSelected = Unit.findSameType(lastSelected, false);
                            gridCells[selectedSlot] = (short) lastSelected;
                            hpValues[selectedSlot] = (short) Math.max(0, Unit.typeTable[lastSelected][1]);
                            costValues[selectedSlot] = (short) Math.max(0, Unit.typeTable[lastSelected][3]);
                        }
                    }

                    updateVelocity();

                    if (isKeyPressed(4)) {
                        switch (lastSelected) {
                            case -3:
                                // Costs 35 gold. On difficulty 1 the gold check is skipped, but
                                // the cost is still subtracted below. Unlike the -2 case, the
                                // target cell is not checked first.
                                if (gold < 35 && difficulty != 1) {
                                    return;
                                }

                                playSound(3);
                                Unit.resetState();
                                GridNode.setCell(centerX + scrollX, centerY - scrollY, true);
                                changeMode(2);
                                if (conditionState == 53) {
                                    conditionState = 0;
                                }

                                gold -= 35;
                                this.queueCommand(-this.cameraOffset);
                                GridNode.refresh();
                                if (HG.checkFlag(2)) {
                                    HG.transition(12);
                                }
                                break;
                            case -2:
                                // Costs 20 gold and needs a free cell; the result of the cell
                                // check is kept in atTarget.
                                if ((atTarget = GridNode.isCellFree(centerX + scrollX, centerY - scrollY))
                                        && (gold >= 20 || difficulty == 1)) {
                                    playSound(2);
                                    GridNode.setCell(centerX + scrollX, centerY - scrollY, false);
                                    changeMode(2);
                                    if (conditionState == 53) {
                                        conditionState = 0;
                                    }

                                    gold -= 20;
                                    this.queueCommand(-this.cameraOffset);
                                    GridNode.refresh();
                                    if (HG.checkFlag(2)) {
                                        HG.transition(12);
                                    }
                                }
                                break;
                            default:
                                // Screen y is turned into field y by removing scrollY and the gap
                                // above the field, whose top sits cellRows rows of 36 pixels above
                                // panelTop. With panelTop 300 and cellRows 6, that gap is 84.
                                if ((atTarget = Unit.canPlace(lastSelected, centerX + scrollX, centerY - scrollY - (panelTop - cellRows * 36)))
                                        && (gold >= (Unit.typeTable[lastSelected][8] >= 0 ? Unit.modelTable[Unit.typeTable[lastSelected][8]][0] : 20)
                                        || difficulty == 1)) {
                                    playSound(1);
                                    placed = new Unit(lastSelected, centerX + scrollX, centerY - scrollY - (panelTop - cellRows * 36), true);
                                    placed.insertSorted();
                                    // A placed unit returns to the carousel, while the two special
                                    // pieces above return to mode 2.
                                    changeMode(1);
                                    if (conditionState == 51) {
                                        conditionState = 0;
                                    }

                                    // Charges the same amount tested above: the model price when
                                    // typeTable column 8 holds a model index, otherwise 20.
                                    gold -= Unit.typeTable[lastSelected][8] >= 0 ? Unit.modelTable[Unit.typeTable[lastSelected][8]][0] : 20;
                                    this.queueCommand(-this.cameraOffset);
                                    GridNode.refresh();
                                    placed.playDeathSound();
                                }
                        }
                    }
                    break;
                case 4:
                    if (isKeyPressed(10) || isKeyPressed(4)) {
                        if (conditionState == 55) {
                            conditionState = 0;
                        }

                        completed = true;
                        if (defaultState >= 0) {
                            changeMode(defaultState);
                        } else {
                            changeMode(delay);
                        }
                    }

                    if (isKeyPressed(11)) {
                        if (conditionState == 55) {
                            conditionState = 0;
                        }

                        completed = false;
                        if (defaultState >= 0) {
                            changeMode(defaultState);
                        } else {
                            changeMode(delay);
                        }
                    }

                    if (isKeyPressed(1)) {
                        this.setItemPosition(footerItems, 0, 2);
                        return;
                    }

                    if (isKeyPressed(0)) {
                        this.setItemPosition(footerItems, 0, -2);
                        return;
                    }

                    if (dragOffset != 0) {
                        return;
                    }

                    this.setItemPosition(footerItems, 0, 0);
                    break;
                case 5:
                    if (isKeyPressed(4)) {
                        changeMode(6);
                    }

                    if (isKeyPressed(1)) {
                        changeMode(2);
                        centerX = HG.layoutValues[1954]
                                + (screenWidth - HG.layoutValues[1954] - HG.layoutValues[1904] - HG.layoutValues[1974] >> 1)
                                + 36
                                - centerOffset;
                        centerY = 72 + (HG.layoutValues[1975] * 2 / 3);
                        snapToGrid();
                    }

                    if (isKeyPressed(3)) {
                        changeMode(2);
                        centerX = HG.layoutValues[1954]
                                + (screenWidth - HG.layoutValues[1954] - HG.layoutValues[1904] - HG.layoutValues[1974] >> 1)
                                + HG.layoutValues[1974]
                                + 18
                                + 1
                                - centerOffset;
                        centerY = 36;
                        snapToGrid();
                    }

                    if (isKeyPressed(2)) {
                        changeMode(2);
                        centerX = HG.layoutValues[1954]
                                + (screenWidth - HG.layoutValues[1954] - HG.layoutValues[1904] - HG.layoutValues[1974] >> 1)
                                - 18
                                - 1
                                - centerOffset;
                        centerY = 36;
                        snapToGrid();
                    }
                    break;
                case 6:
                    if (isKeyPressed(10) || isKeyPressed(4)) {
                        HG.setState(buttonFocus);
                        // On difficulty 3 the state is set but nothing is saved.
                        if (difficulty != 3) {
                            saveGame();
                        }

                        Note.active = true;
                        fieldScore = 0;
                        if (HG.checkFlag(1)) {
                            HG.finish();
                            HG.transition(5);
                        }
                    }

                    if (isKeyPressed(11)) {
                        // A cursorX of -1 also disables the left soft-key hit area in handleTouch
                        // for modes 2 and 8.
                        cursorX = cursorY = -1;
                        changeMode(2);
                        centerY = screenHeight / 2;
                        centerX = screenWidth / 2;
                        snapToGrid();
                    }

                    if (isKeyPressed(1)) {
                        this.setItemPosition(footerItems, 0, 2);
                        return;
                    }

                    if (isKeyPressed(0)) {
                        this.setItemPosition(footerItems, 0, -2);
                        return;
                    }

                    if (dragOffset != 0) {
                        return;
                    }

                    this.setItemPosition(footerItems, 0, 0);
                    break;
                case 7:
                    if (footerItems != null) {
                        if (isKeyPressed(1)) {
                            this.setItemPosition(footerItems, 0, 2);
                            return;
                        }

                        if (isKeyPressed(0)) {
                            this.setItemPosition(footerItems, 0, -2);
                            return;
                        }

                        if (dragOffset != 0) {
                            return;
                        }

                        this.setItemPosition(footerItems, 0, 0);
                    } else if (footerHeight > screenHeight - HG.layoutValues[1625]) {
                        if (isKeyPressed(1)) {
                            listScroll -= 2;
                        } else if (isKeyPressed(0)) {
                            listScroll += 2;
                        }

                        listScroll = clamp(listScroll, -(footerHeight - (screenHeight - HG.layoutValues[1625])), 0);
                    }
                    break;
                case 8:
                    // In this mode the keys move only cursor, not carouselOffset. errorCount is
                    // stamped with animTick on each move.
                    if (isKeyPressed(5) && selectedSlot > 0) {
                        cursor -= 112;
                        --selectedSlot;
                        errorCount = animTick;
                    }
                    if (isKeyPressed(6) && selectedSlot < itemCount - 1) {
                        cursor += 112;
                        ++selectedSlot;
                        errorCount = animTick;
                    }
                    if (isKeyPressed(4)) {
                        bonus2 = itemFlags[selectedSlot];
                        switch (itemFlags[selectedSlot]) {
                            case 1:
                                HG.command(37);
                                break;
                            case 4:
                            case 5:
                                lastSelected = gridCells[selectedSlot];
                                break;
                            case 7:
                                if (hasInput) {
                                    inMenu = true;
                                    HG.command(7);
                                } else {
                                    inMenu = false;
                                    HG.messages.removeAllElements();
                                    HG.openMenu(28);
                                    HG.quitRequested = true;
                                }
                                break;
                        }
                    }
                    break;
                case 9:
                    if (isKeyPressed(2)) {
                        scrollX -= 10;
                    }
                    if (isKeyPressed(3)) {
                        scrollX += 10;
                    }
                    if (isKeyPressed(1)) {
                        scrollY -= 10;
                    }
                    if (isKeyPressed(0)) {
                        scrollY += 10;
                    }
                    if (isKeyPressed(4) && itemCount > 0) {
                        changeMode(8);
                    }
                    scrollX = clamp(scrollX, levelIndex, fieldTimer);
                    break;
            }

        }
    }

    /**
     * Both flags are cleared on every call and are set only while a direction key is held.
     * Reversing direction flips the sign before adding one, so the speed keeps its size:
     * dragDeltaX 5 with left held becomes -6. With both keys held, the right check runs last, so 5
     * becomes -6 and then 7.
     */
    private final void updateVelocity() {
        movingY = false;
        autoScroll = false;
        if (isKeyPressed(2)) {
            if (dragDeltaX > 0) {
                dragDeltaX *= -1;
            }
            dragDeltaX--;
            autoScroll = true;
        }
        if (isKeyPressed(3)) {
            if (dragDeltaX < 0) {
                dragDeltaX *= -1;
            }
            dragDeltaX++;
            autoScroll = true;
        }
        if (isKeyPressed(0)) {
            if (bonusTime > 0) {
                bonusTime *= -1;
            }
            bonusTime--;
            movingY = true;
        }
        if (isKeyPressed(1)) {
            if (bonusTime < 0) {
                bonusTime *= -1;
            }
            bonusTime++;
            movingY = true;
        }
    }

}
