/*
 * Keeps the pieces placed on a grid of 36-pixel cells and draws them. Each Unit snaps its position
 * to a cell, gets a depth key and sits in the shared sortedUnits list, which is held in ascending
 * key order for drawing. Static tables indexed by typeId give its sprites, offsets, layer, model,
 * group and a shared group count; the constructor and setActive take one from that count, and
 * release gives it back. updateAll rebuilds GridNode links from footprint and link pairs, but only
 * after insertSorted, detach, clearAll or resetState has cleared linksCurrent. remove and
 * advanceAll make a unit fall with growing speed until collides reports a hit, and the draw passes
 * stop at depth thresholds so callers can draw other layers in between.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class Unit {
    /**
     * Per-type rows. Column 0 holds the placement kind in its low 3 bits, 1 the sprite, 2 the
     * shadow sprite or -1, 3 a fixed frame or -32768 to animate, 5 and 6 the draw offset, 7 the
     * depth layer, 8 a modelTable index or -1, 9 the group id and 10 the group's remaining count.
     */
    public static short[][] typeTable;
    /**
     * Per type, flat pairs of (column offset, row offset) in cells, one pair for each GridNode the
     * unit occupies.
     */
    public static byte[][] footprintOffsets;
    /**
     * Per type, flat pairs of indices into the unit's nodes list, in the order linkNodes filled
     * it, that are joined with GridNode.link.
     */
    public static byte[][] nodeLinks;
    /**
     * Rows picked by typeTable column 8; column 13 selects the debris sprite in die and the sound
     * in playPlaceSound, and model[1] is the divisor for the damage overlay percentage.
     */
    public static short[][] modelTable;
    public static int[] hintTexts;
    /**
     * Ordered by ascending depthKey through insertSorted; the draw passes and updateAll walk it in
     * this order.
     */
    public static Vector sortedUnits = new Vector(128);
    public int screenX;
    public int screenY;
    public int typeId;
    /**
     * Sort key set by insertSorted; it is stale if screenY changes afterwards, as it does while
     * falling.
     */
    public int depthKey;
    /**
     * 0 means resting, so updateAll links the unit; a positive value is the fall speed in pixels
     * added to screenY per advanceAll call.
     */
    public int pendingMove;
    /**
     * GridNodes this unit occupies, one per footprint pair, rebuilt by linkNodes and emptied by
     * detach.
     */
    public Vector nodes = new Vector(4);
    /**
     * One type id per column up to GameCanvas.columnCount; units of these types are also kept in
     * GameCanvas.actorGrid, skip historyList when they die and get no damage overlay.
     */
    public static int[] protectedTypes = null;
    /**
     * Despite the name, the values are grid row indices: edge nodes are placed on these rows, and
     * collides compares them against rows.
     */
    public static int[] blockedColumns = null;
    public static short liveCount;
    public static short killCount;
    /**
     * While true, updateAll skips the rebuild; any change to placement or membership must clear
     * it.
     */
    public static boolean linksCurrent;

    /**
     * Cuts the unit out of the grid without taking it out of sortedUnits or returning its group
     * count; release does those.
     */
    public final void detach() {
        linksCurrent = false;
        for (int i = 0; i < this.nodes.size(); i++) {
            GridNode componentNode;
            (componentNode = (GridNode)this.nodes.elementAt(i)).nodes.removeElement(this);
        }
        this.nodes.removeAllElements();
        // Protected types are also stored in actorGrid, so every matching slot in their column is
        // cleared to avoid a stale reference.
        for (int column = 0; column < GameCanvas.columnCount; column++) {
            if (this.typeId == protectedTypes[column]) {
                for (int row = 0; row < GameCanvas.actorGrid[column].length; row++) {
                    if (GameCanvas.actorGrid[column][row] == this) {
                        GameCanvas.actorGrid[column][row] = null;
                    }
                }
            }
        }
    }

    /**
     * The total is split evenly over the nodes with integer division, so 10 over 3 nodes gives 3
     * each and the remainder is lost; with no nodes nothing is applied.
     */
    public final void applyDamage(int damage) {
        if (this.nodes.size() >= 1) {
            damage /= this.nodes.size();
        }
        for (int i = 0; i < this.nodes.size(); i++) {
            GridNode componentNode;
            (componentNode = (GridNode)this.nodes.elementAt(i)).applyDamage(damage);
        }
    }

    public final void die() {
        if (HG.isOptionOn(3)) {
            Display.getDisplay(HG.instance).vibrate(300);
        }
        // Placement kind 4 skips debris, counting and release: the unit is only detached, staying
        // in sortedUnits with its group count still taken.
        if ((typeTable[this.typeId][0] & 7) != 4) {
            int isProtected = 0;
            for (int i = 0; i < GameCanvas.columnCount; i++) {
                if (this.typeId == protectedTypes[i]) {
                    isProtected = 1;
                }
            }
            if (isProtected == 0) {
                GameCanvas.historyList.addElement(this);
            }
            // A unit with no model uses sprite 142; otherwise model column 13 maps 1 to 142, 2 to
            // 144, 3 to 143 and 4 to 141, and any other value leaves -1.
            int debrisSprite = -1;
            if (typeTable[this.typeId][8] == -1) {
                debrisSprite = 142;
            } else {
                switch (modelTable[typeTable[this.typeId][8]][13]) {
                    case 1:
                        debrisSprite = 142;
                        break;
                    case 2:
                        debrisSprite = 144;
                        break;
                    case 3:
                        debrisSprite = 143;
                        break;
                    case 4:
                        debrisSprite = 141;
                        break;
                    default:
                        break;
                }
            }
            // One burst per node, so a larger footprint throws more debris; adding panelTop - 9 *
            // cellRows * 4 turns the grid-space screenY into screen y.
            for (int i = 0; i < this.nodes.size(); i++) {
                GameCanvas.spawnBurst(8, this.screenX, this.screenY + (GameCanvas.panelTop - 9 * GameCanvas.cellRows * 4), (short)debrisSprite, (short)0, 0);
            }
            GameCanvas.spawnEffect(13, this.screenX, this.screenY + (GameCanvas.panelTop - 9 * GameCanvas.cellRows * 4));
            // Keeps the effect period at 9 or more without shortening a longer one already
            // running.
            GameCanvas.effectPeriod = Math.max(GameCanvas.effectPeriod, 9);
            killCount++;
            // detach still needs the filled nodes list to unhook the unit from each node, so it
            // must run before release drops the unit from the list.
            this.detach();
            this.release();
        } else {
            this.detach();
        }
    }

    /**
     * Sound 16 plays only when the unit has a model whose column 13 is 3; every other case plays
     * 15.
     */
    public final void playPlaceSound() {
        if (HG.isOptionOn(2)) {
            int sound = 15;
            if (typeTable[this.typeId][8] == -1) {
                sound = 15;
            } else {
                switch (modelTable[typeTable[this.typeId][8]][13]) {
                    case 3:
                        sound = 16;
                        break;
                    default:
                        sound = 15;
                        break;
                }
            }
            HG.playSound(sound);
        }
    }

    public final void remove() {
        this.detach();
        // A positive pendingMove makes advanceAll start the fall and makes updateAll stop linking
        // this unit.
        this.pendingMove = 1;
    }

    public final void drawUnit(Graphics graphics, boolean shadow) {
        // The table offsets move the sprite's anchor onto the snapped cell position, and drawY
        // converts grid space to screen space as in die.
        int drawX = this.screenX - typeTable[this.typeId][5];
        int drawY = GameCanvas.panelTop - 9 * GameCanvas.cellRows * 4 + this.screenY - typeTable[this.typeId][6];
        if (shadow) {
            // The shadow pass draws the shadow sprite 7 pixels to the right and draws nothing for
            // types without one.
            if (typeTable[this.typeId][2] == -1) {
                return;
            }
            // The -32768 marker swaps the fixed frame for one that alternates between 0 and 1 as
            // animTick / 390 advances.
            if (typeTable[this.typeId][3] == -32768) {
                HG.drawSprite(graphics, drawX + 7, drawY, typeTable[this.typeId][2], (this.screenX + GameCanvas.animTick / 390) % 2);
            } else {
                HG.drawSprite(graphics, drawX + 7, drawY, typeTable[this.typeId][2], typeTable[this.typeId][3]);
            }
        } else {
            if (typeTable[this.typeId][3] == -32768) {
                HG.drawSprite(graphics, drawX, drawY, typeTable[this.typeId][1], (this.screenX + GameCanvas.animTick / 390) % 2);
            } else {
                HG.drawSprite(graphics, drawX, drawY, typeTable[this.typeId][1], typeTable[this.typeId][3]);
            }
            int shouldDraw = 0;
            for (int i = 0; i < GameCanvas.columnCount; i++) {
                if (this.typeId == protectedTypes[i]) {
                    shouldDraw = 1;
                }
            }
            if (shouldDraw == 0) {
                for (int i = 0; i < this.nodes.size(); i++) {
                    GridNode componentNode;
                    if ((componentNode = (GridNode)this.nodes.elementAt(i)).model != null) {
                        int crackFrame = 0;
                        int damagePercent = 0;
                        // Adds the three damage fields and scales by model[1]; for example 30 + 10
                        // + 5 over 90 gives 50 percent, which picks frame 3.
                        damagePercent = (componentNode.damage + componentNode.pendingDamage + componentNode.extraDamage) * 100 / componentNode.model[1];
                        if (componentNode.isDestroyed()) {
                            damagePercent = 100;
                        }
                        // pick the damage overlay frame from the damage percentage
                        if (damagePercent <= 12) {
                            crackFrame = 0;
                        } else if (damagePercent <= 25) {
                            crackFrame = 1;
                        } else if (damagePercent <= 38) {
                            crackFrame = 2;
                        } else if (damagePercent <= 50) {
                            crackFrame = 3;
                        } else if (damagePercent < 63) {
                            crackFrame = 4;
                        } else if (damagePercent < 75) {
                            crackFrame = 5;
                        } else if (damagePercent < 88) {
                            crackFrame = 6;
                        } else if (damagePercent < 100) {
                            crackFrame = 7;
                        } else {
                            crackFrame = 8;
                        }
                        // The crack overlay, sprite 198, sits on each node's own cell rather than
                        // on the unit's draw offset, so each cell of a large unit shows its own
                        // damage.
                        HG.drawSprite(graphics, componentNode.column * 4 * 9, componentNode.row * 4 * 9 + (GameCanvas.panelTop - 9 * GameCanvas.cellRows * 4), 198, (crackFrame << 0 | 0));
                    }
                }
            }
        }
    }
    
    /**
     * Counts the types that share this type's group in column 9, itself included, so the result is
     * at least 1.
     */
    public static final int countSameType(int typeId) {
        int count = 0;
        short group = typeTable[typeId][9];
        for (int i = 0; i < typeTable.length; i++) {
            if (typeTable[i][9] == group) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Searches the group cyclically: with members 2, 5 and 7, forward from 7 wraps to 2 and
     * backward from 2 wraps to 7. A type alone in its group returns itself.
     */
    public static final int findSameType(int typeId, boolean forward) {
        short group = typeTable[typeId][9];
        if (forward) {
            for (int i = typeId + 1; i < typeTable.length; i++) {
                if (typeTable[i][9] == group) {
                    return i;
                }
            }
            for (int i = 0; i < typeId; i++) {
                if (typeTable[i][9] == group) {
                    return i;
                }
            }
        } else {
            for (int i = typeId - 1; i >= 0; i--) {
                if (typeTable[i][9] == group) {
                    return i;
                }
            }
            for (int i = typeTable.length - 1; i > typeId; i--) {
                if (typeTable[i][9] == group) {
                    return i;
                }
            }
        }
        return typeId;
    }

    /**
     * Deactivating gives back the group count and leaves sortedUnits; activating re-inserts the
     * unit, which also clears linksCurrent. Both paths end with GridNode.refresh.
     */
    public final void setActive(boolean active) {
        if (!active) {
            this.detach();
            this.release();
        } else {
            this.insertSorted();
            // Takes the group's count again, as the constructor does, since release gave it back.
            this.takeGroupCount();
        }
        GridNode.refresh();
    }
    
    public Unit(int typeId, int screenX, int screenY, boolean isNew) {
        this.typeId = typeId;
        // Rounds to the nearest multiple of 36: 53 gives 36 and 54 gives 72. Division truncates
        // toward zero, so -30 gives 0.
        this.screenX = (screenX + 18) / 36 * 36;
        this.screenY = (screenY + 18) / 36 * 36;
        // The constructor never inserts into sortedUnits; callers must call insertSorted for the
        // unit to be drawn or linked.
        if (isNew) {
            liveCount++;
            GameCanvas.historyList.addElement(this);
        }
        this.takeGroupCount();
    }

    /**
     * Only a positive count is taken, and the decrement is applied to every type in the group, so
     * the members share one count; a negative count is left unchanged here and in release.
     */
    private final void takeGroupCount() {
        if (typeTable[typeId][10] > 0) {
            for (int i = 0; i < typeTable.length; i++) {
                if (typeTable[i][9] == typeTable[typeId][9]) {
                    typeTable[i][10]--;
                }
            }
        }
    }
    
    public final synchronized void insertSorted() {
        linksCurrent = false;
        // draw order: layer first, then row from the bottom, then x
        this.depthKey = typeTable[this.typeId][7] * 32768 + (GameCanvas.cellRows * 36 - this.screenY) * 128 + this.screenX;
        for (int i = 0; i < sortedUnits.size(); i++) {
            Unit colliderUnit;
            // Inserts before the first strictly larger key, so a unit with an equal key goes after
            // those already in the list.
            if ((colliderUnit = (Unit)sortedUnits.elementAt(i)).depthKey > this.depthKey) {
                sortedUnits.insertElementAt(this, i);
                return;
            }
        }
        sortedUnits.addElement(this);
    }
    
    public final synchronized void release() {
        // Returns one to the count of every type in the group, mirroring takeGroupCount, and then
        // takes the unit out of the draw list.
        if (typeTable[this.typeId][10] >= 0) {
            for (int i = 0; i < typeTable.length; i++) {
                if (typeTable[i][9] == typeTable[this.typeId][9]) {
                    typeTable[i][10]++;
                }
            }
        }
        sortedUnits.removeElement(this);
    }
    
    public static final void clearAll() {
        sortedUnits.removeAllElements();
        liveCount = 0;
        killCount = 0;
        linksCurrent = false;
    }
    
    public final void linkNodes() {
        this.nodes.removeAllElements();
        short modelIndex;
        // Units without a model pass null to every node and link.
        short[] model = (modelIndex = typeTable[this.typeId][8]) != -1 ? modelTable[modelIndex] : null;
        for (int i = 0; i < footprintOffsets[this.typeId].length; i += 2) {
            // The unit's own cell plus each offset; for example screenX 72 is column 2, and offset
            // (1, 0) places the node in column 3.
            this.nodes.addElement(GridNode.place(this, this.screenX / (4 * 9) + footprintOffsets[this.typeId][i + 0], this.screenY / (4 * 9) + footprintOffsets[this.typeId][i + 1], model));
        }
        for (int i = 0; i < nodeLinks[this.typeId].length; i += 2) {
            ((GridNode)this.nodes.elementAt(nodeLinks[this.typeId][i + 0])).link((GridNode)this.nodes.elementAt(nodeLinks[this.typeId][i + 1]), model);
        }
    }
    
    public static final void updateAll() {
        if (linksCurrent) {
            return;
        }
        // Rebuilds from scratch: all nodes are cleared, then resting units are relinked in depth
        // order, and blocked cells are added last.
        GridNode.clearAll();
        for (int i = 0; i < sortedUnits.size(); i++) {
            Unit unit;
            if ((unit = (Unit)sortedUnits.elementAt(i)).pendingMove == 0) {
                unit.linkNodes();
            }
        }
        updateBlockedCells();
        linksCurrent = true;
    }
    
    /**
     * Finds the top of each two-wide stack in overlayLayer (both columns filled, with empty cells
     * or the edge above) and maps it to a grid cell one column right and shifted down by cellRows
     * - unlockedCount. On listed rows, an occupied cell is replaced by an ownerless node.
     */
    private static final void updateBlockedCells() {
        // Stops one column early because each check also reads column + 1.
        for (int column = 0; column < GameCanvas.overlayLayer.length - 1; column++) {
            for (int row = 0; row < GameCanvas.overlayLayer[column].length; row++) {
                if (GameCanvas.overlayLayer[column][row] != -1 && GameCanvas.overlayLayer[column + 1][row] != -1 && (row == 0 || GameCanvas.overlayLayer[column][row - 1] == -1 && GameCanvas.overlayLayer[column + 1][row - 1] == -1)) {
                    int gridColumn = column + 1;
                    int gridRow = GameCanvas.cellRows - GameCanvas.unlockedCount + row;
                    for (int k = 0; k < blockedColumns.length; k++) {
                        if (blockedColumns[k] == gridRow) {
                            if (GridNode.nodeTable[gridColumn][gridRow] != null) {
                                GridNode.place(null, gridColumn, gridRow, null);
                            }
                            break;
                        }
                    }
                }
            }
        }
        // Puts ownerless nodes at both outer edges, column 0 and column overlayLayer.length, on
        // every listed row.
        for (int i = 0; i < blockedColumns.length; i++) {
            GridNode.place(null, 0, blockedColumns[i], null);
            GridNode.place(null, GameCanvas.overlayLayer.length, blockedColumns[i], null);
        }
    }
    
    public static final void advanceAll() {
        for (int i = 0; i < sortedUnits.size(); i++) {
            Unit unit;
            if ((unit = (Unit)sortedUnits.elementAt(i)).pendingMove > 0) {
                unit.screenY += unit.pendingMove;
                // Speed grows by one pixel every fourth frame, so a unit starting at 1 moves 1
                // pixel per call for up to four frames, then 2.
                if (GameCanvas.frameCounter % 4 == 0) {
                    unit.pendingMove++;
                }
                if (collides(unit.screenX, unit.screenY + (GameCanvas.panelTop - 9 * GameCanvas.cellRows * 4), false)) {
                    // release takes the unit out of sortedUnits, so the next one is at i now.
                    unit.release();
                    i--;
                }
            }
        }
    }
    
    /**
     * x and y are screen coordinates. Below panelTop - 18 only the ground is tested; above it, the
     * point is mapped to an overlay row and tested against overlayLayer, then collisionLayer. Each
     * hit spawns an effect, and smokeDraw spawns paired effects half a sprite width to each side.
     */
    public static final boolean collides(int x, int y, boolean smokeDraw) {
        int column = x / 36;
        if (x < 0) {
            return true;
        }
        if (y > GameCanvas.panelTop - 18) {
            // The ground counts only when a collision layer exists, the column is inside it and
            // backgroundStyle is nonzero; otherwise the point falls through and returns false.
            if (GameCanvas.collisionLayer != null && column < GameCanvas.collisionLayer.length && GameCanvas.backgroundStyle != 0) {
                if (GameCanvas.collisionLayer[column].length > 1 && GameCanvas.collisionLayer[column][1] != -1) {
                    if (!smokeDraw) {
                        GameCanvas.spawnEffect(12, x, y);
                    } else {
                        GameCanvas.spawnEffect(12, x + HG.spriteData[1404] / 2, y);
                        GameCanvas.spawnEffect(12, x - HG.spriteData[1404] / 2, y);
                    }
                } else if (!smokeDraw) {
                    GameCanvas.spawnEffect(11, x, y);
                } else {
                    GameCanvas.spawnEffect(14, x + HG.spriteData[1394] / 2, y);
                    GameCanvas.spawnEffect(14, x - HG.spriteData[1394] / 2, y);
                }
                return true;
            }
        } else {
            // Converts y to a grid row, then subtracts the rows above the overlay so it indexes
            // overlayLayer and collisionLayer.
            int row = (y - (GameCanvas.panelTop - 9 * GameCanvas.cellRows * 4)) / 36 - (GameCanvas.cellRows - GameCanvas.overlayLayer[0].length);
            if (GameCanvas.overlayLayer != null && column > 0 && row > 0 && column < GameCanvas.overlayLayer.length && row < GameCanvas.overlayLayer[column].length && GameCanvas.overlayLayer[column][row] != -1) {
                GameCanvas.spawnEffect(12, x, y - 4 * 9);
                return true;
            }
            if (GameCanvas.collisionLayer != null && column > 0 && row > 0 && column < GameCanvas.collisionLayer.length && row < GameCanvas.collisionLayer[column].length) {
                if (smokeDraw) {
                    // With smokeDraw, a row matching cellRows minus a listed row, or one or two
                    // rows above it, never collides with collisionLayer.
                    for (int i = 0; i < blockedColumns.length; i++) {
                        if (GameCanvas.cellRows - blockedColumns[i] == row || GameCanvas.cellRows - blockedColumns[i] == row + 1 || GameCanvas.cellRows - blockedColumns[i] == row + 2) {
                            return false;
                        }
                    }
                }
                if (GameCanvas.collisionLayer[column][row] != -1) {
                    GameCanvas.spawnEffect(12, x, y);
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Draws only the shadows. The window reaches 79 pixels left (two cells plus the 7-pixel shadow
     * shift) and 72 pixels right, so units partly on screen are still drawn.
     */
    public static final void drawAll(Graphics graphics, int left, int right) {
        for (int i = 0; i < sortedUnits.size(); i++) {
            Unit unit;
            if ((unit = (Unit)sortedUnits.elementAt(i)).screenX >= left - 2 * (4 * 9) - 7 && unit.screenX <= right + 2 * (4 * 9)) {
                unit.drawUnit(graphics, true);
            }
        }
    }
    
    /**
     * Draws bodies until the first key above 65536 and returns that index; drawFromIndex resumes
     * there, so the caller can draw something in between.
     */
    public static final int drawUntilDepth(Graphics graphics, int left, int right) {
        for (int i = 0; i < sortedUnits.size(); i++) {
            Unit unit;
            if ((unit = (Unit)sortedUnits.elementAt(i)).depthKey > 65536) {
                return i;
            }
            if (unit.screenX >= left - 2 * (4 * 9) - 7 && unit.screenX <= right + 2 * (4 * 9)) {
                unit.drawUnit(graphics, false);
            }
        }
        return sortedUnits.size();
    }
    
    /**
     * Second body pass: starts at the index from drawUntilDepth and stops at the first key above
     * 131072, returning its index for drawInRange.
     */
    public static final int drawFromIndex(Graphics graphics, int left, int right, int start) {
        for (int i = start; i < sortedUnits.size(); i++) {
            Unit unit;
            if ((unit = (Unit)sortedUnits.elementAt(i)).depthKey > 131072) {
                return i;
            }
            if (unit.screenX >= left - 2 * (4 * 9) - 7 && unit.screenX <= right + 2 * (4 * 9)) {
                unit.drawUnit(graphics, false);
            }
        }
        return sortedUnits.size();
    }
    
    public static final void drawInRange(Graphics graphics, int left, int right, int start) {
        for (int i = start; i < sortedUnits.size(); i++) {
            Unit unit;
            if ((unit = (Unit)sortedUnits.elementAt(i)).screenX >= left - 2 * (4 * 9) - 7 && unit.screenX <= right + 2 * (4 * 9)) {
                unit.drawUnit(graphics, false);
            }
        }
    }
    
    /**
     * Snaps like the constructor and checks each footprint cell by placement kind; kinds other
     * than 1, 2 and 3 are always accepted.
     */
    public static final boolean canPlace(int typeId, int x, int y) {
        int snappedX = (x + 18) / 36 * 36;
        int snappedY = (y + 18) / 36 * 36;
        int placement;
        switch (placement = typeTable[typeId][0] & 7) {
            case 1:
                for (int i = 0; i < footprintOffsets[typeId].length; i += 2) {
                    int column = snappedX / (4 * 9) + footprintOffsets[typeId][i + 0];
                    int row = snappedY / (4 * 9) + footprintOffsets[typeId][i + 1];
                    // Kind 1 accepts column collisionLayer.length itself, one more than kinds 2
                    // and 3 do.
                    if (column < 0 || column > GameCanvas.collisionLayer.length) {
                        return false;
                    }
                    if (row < 0 || row > GameCanvas.cellRows - 2) {
                        return false;
                    }
                    int overlayRow;
                    // A cell holding a model-less node skips these checks; otherwise, inside the
                    // overlay's inner rows, the overlay cells one row up in this column and in the
                    // column to the left must be empty.
                    if ((GridNode.nodeTable[column][row] == null || GridNode.nodeTable[column][row].model != null) && (overlayRow = row + (GameCanvas.unlockedCount - GameCanvas.cellRows)) > 0 && overlayRow < GameCanvas.unlockedCount - 1) {
                        if (column < GameCanvas.overlayLayer.length && GameCanvas.overlayLayer[column][overlayRow - 1] != -1) {
                            return false;
                        }
                        if (GameCanvas.overlayLayer[column - 1][overlayRow - 1] != -1) {
                            return false;
                        }
                    }
                }
                break;
            case 2:
            case 3:
                for (int i = 0; i < footprintOffsets[typeId].length; i += 2) {
                    int column = snappedX / (4 * 9) + footprintOffsets[typeId][i + 0];
                    int row = snappedY / (4 * 9) + footprintOffsets[typeId][i + 1];
                    if (column < 0 || column > GameCanvas.collisionLayer.length - 1 || row < 0 || row > GameCanvas.cellRows - 2) {
                        return false;
                    }
                    // For kinds 2 and 3, a cell that is free or holds a modelled node is only
                    // allowed on the bottom row, cellRows - 2, with empty overlay cells below it
                    // in this column and the left one.
                    if (GridNode.nodeTable[column][row] == null || GridNode.nodeTable[column][row].model != null) {
                        if (row != GameCanvas.cellRows - 2) {
                            return false;
                        }
                        if (GameCanvas.overlayLayer[column][GameCanvas.unlockedCount - 2] != -1) {
                            return false;
                        }
                        if (GameCanvas.overlayLayer[column - 1][GameCanvas.unlockedCount - 2] != -1) {
                            return false;
                        }
                        // Kind 3 also needs cellData row 1 empty in both columns, and kind 2 needs
                        // collisionLayer row 1 empty.
                        if (placement == 3 && (GameCanvas.cellData[column][1] != -1 || GameCanvas.cellData[column - 1][1] != -1)) {
                            return false;
                        }
                        if (placement == 2 && (GameCanvas.collisionLayer[column][1] != -1 || GameCanvas.collisionLayer[column - 1][1] != -1)) {
                            return false;
                        }
                    }
                }
        }
        return true;
    }
    
    public static final void drawFootprint(Graphics graphics, int typeId, int x, int y, int color) {
        graphics.setColor(color);
        for (int i = 0; i < footprintOffsets[typeId].length; i += 2) {
            // Marks each footprint cell with a 4-pixel square centred on the cell's corner point,
            // offset * 36 from the given x and y.
            graphics.fillRect(footprintOffsets[typeId][i + 0] * 4 * 9 + x - 2, footprintOffsets[typeId][i + 1] * 4 * 9 + y - 2, 4, 4);
        }
    }

    /**
     * Clears the state a piece keeps between two actions, before the -3 tool takes pieces away:
     * the cached links, so that the tool and the refresh after it work on every unit linked anew.
     */
    public static final void resetState() {
        // Only the flag changes; sortedUnits and the group counts are kept.
        linksCurrent = false;
    }
}
