import java.util.Vector;

/**
 * A vertex of the structure grid, 36 px apart: the units that rest on it, the links to its
 * neighbours and the load it carries.
 *
 * A node without a model is a fixed support: the edges of the lanes, the lane-high terrain edges
 * and every vertex of a unit type without a model; so is a foundation's vertex on the base row.
 * Load flows from a node to its linked
 * neighbours one step nearer a fixed support; a node whose load passes model[1] breaks and the
 * units on it die. Units joined to no fixed support fall. Both run in update(), only while
 * Note.active.
 */
public final class GridNode {
    /** [column][row]; sized by readGrids. */
    public static GridNode[][] nodeTable;
    /** Every node made since the last clearAll, in and out of the table. */
    private static Vector allNodes = new Vector(256);

    /** The units resting on this node. */
    public Vector nodes = new Vector();
    /** The neighbours linked to this node. */
    public Vector links = new Vector(4);
    /** A Unit.modelTable row: [0] price, [1] capacity, [13] debris class; null for a fixed support. */
    public short[] model;
    /** damage: the load carried at the last step; pendingDamage: the load put on the node since then; extraDamage: the load handed on to it in a step. */
    public int damage, pendingDamage, extraDamage;
    public int column, row;
    /** Links to the nearest fixed support, -1 when none is reached. */
    private int level;

    /**
     * Gets or makes the node at column, row and adds the unit to it. A null model makes the node
     * a fixed support for good; a node that has a model keeps it. A place outside the table gets
     * a node of its own that is not kept in the table.
     */
    public static final GridNode place(Unit unit, int column, int row, short[] model) {
        GridNode node = null;
        boolean inTable = column >= 0 && column < nodeTable.length && row >= 0 && row < nodeTable[column].length;
        if (inTable) {
            node = nodeTable[column][row];
        }
        if (node == null) {
            node = new GridNode();
            node.column = column;
            node.row = row;
            node.model = model;
            node.level = -1;
            allNodes.addElement(node);
            if (inTable) {
                nodeTable[column][row] = node;
            }
        } else if (model == null) {
            node.model = null;
        }
        if (unit != null) {
            node.nodes.addElement(unit);
        }
        return node;
    }

    /** Joins the two nodes both ways (once). */
    public final void link(GridNode other, short[] model) {
        if (other != this && !this.links.contains(other)) {
            this.links.addElement(other);
            other.links.addElement(this);
        }
    }

    /** Puts a load on the node for the next step. */
    public final void applyDamage(int amount) {
        this.pendingDamage += amount;
    }

    /**
     * A fixed support: no model, or the base row (cellRows - 2) under a foundation (placement
     * kinds 2 and 3, which Unit.canPlace sets there only over clear ground).
     */
    private final boolean isSupport() {
        if (this.model == null) {
            return true;
        }
        for (int i = 0; this.row == GameCanvas.cellRows - 2 && i < this.nodes.size(); i++) {
            int kind = Unit.typeTable[((Unit) this.nodes.elementAt(i)).typeId][0] & 7;
            if (kind == 2 || kind == 3) {
                return true;
            }
        }
        return false;
    }

    /** True once the load of a step has passed the capacity. */
    public final boolean isDestroyed() {
        return this.model != null && this.damage > this.model[1];
    }

    /** Leaves every entry of the table null; Unit.updateAll then relinks. */
    public static final void clearAll() {
        if (nodeTable != null) {
            for (int column = 0; column < nodeTable.length; column++) {
                for (int row = 0; row < nodeTable[column].length; row++) {
                    nodeTable[column][row] = null;
                }
            }
        }
        allNodes.removeAllElements();
    }

    /** Empties the grid of the level being cleared; readGrids sizes the next one. */
    public static final void clearNodes() {
        clearAll();
    }

    /** After the set of units changed: relinks every resting unit. */
    public static final void refresh() {
        Unit.updateAll();
    }

    /**
     * True where the -2 tool can take something: the vertex nearest to x, y holds a unit that is
     * not a lane piece. x is world x, y is screen y less scrollY.
     */
    public static final boolean isCellFree(int x, int y) {
        return unitsAt(x, y, 0).size() > 0;
    }

    /**
     * The two tools: takes away (Unit.die, which keeps them in historyList for the undo) the
     * units on the vertex nearest to x, y, and with area also those on the eight vertices around
     * it.
     */
    public static final void setCell(int x, int y, boolean area) {
        Unit.updateAll();
        Vector units = unitsAt(x, y, area ? 1 : 0);
        for (int i = 0; i < units.size(); i++) {
            ((Unit) units.elementAt(i)).die();
        }
    }

    private static final Vector unitsAt(int x, int y, int reach) {
        int column = (x + 18) / 36;
        int row = (y - (GameCanvas.panelTop - GameCanvas.cellRows * 36) + 18) / 36;
        Vector units = new Vector();
        for (int c = column - reach; c <= column + reach; c++) {
            for (int r = row - reach; r <= row + reach; r++) {
                if (c < 0 || c >= nodeTable.length || r < 0 || r >= nodeTable[c].length || nodeTable[c][r] == null) {
                    continue;
                }
                Vector here = nodeTable[c][r].nodes;
                for (int i = 0; i < here.size(); i++) {
                    Unit unit = (Unit) here.elementAt(i);
                    // Lane pieces and kind 4 (which die() only unlinks) stay.
                    if (!isLane(unit) && (Unit.typeTable[unit.typeId][0] & 7) != 4 && !units.contains(unit)) {
                        units.addElement(unit);
                    }
                }
            }
        }
        return units;
    }

    private static final boolean isLane(Unit unit) {
        for (int i = 0; i < GameCanvas.columnCount; i++) {
            if (unit.typeId == Unit.protectedTypes[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * The run's grid step, once a frame while Note.active, after the actors have put their load
     * on the lane pieces (Unit.applyDamage): lets the units joined to no fixed support fall
     * (Unit.remove), hands each node's load on towards the nearest fixed supports, breaks the
     * nodes whose load passes model[1] (Unit.die for the units on them), then relinks.
     */
    public static final void update() {
        if (!Note.active || nodeTable == null) {
            return;
        }
        Unit.updateAll();
        // Breadth first from the fixed supports, so order runs from the nearest to the farthest.
        Vector order = new Vector(allNodes.size());
        for (int i = 0; i < allNodes.size(); i++) {
            GridNode node = (GridNode) allNodes.elementAt(i);
            node.extraDamage = 0;
            node.level = -1;
            if (node.isSupport()) {
                node.level = 0;
                order.addElement(node);
            }
        }
        for (int i = 0; i < order.size(); i++) {
            GridNode node = (GridNode) order.elementAt(i);
            for (int k = 0; k < node.links.size(); k++) {
                GridNode next = (GridNode) node.links.elementAt(k);
                if (next.level == -1) {
                    next.level = node.level + 1;
                    order.addElement(next);
                }
            }
        }
        for (int i = 0; i < Unit.sortedUnits.size(); i++) {
            Unit unit = (Unit) Unit.sortedUnits.elementAt(i);
            if (unit.pendingMove == 0 && unit.nodes.size() > 0) {
                boolean joined = false;
                for (int k = 0; k < unit.nodes.size(); k++) {
                    if (((GridNode) unit.nodes.elementAt(k)).level >= 0) {
                        joined = true;
                    }
                }
                if (!joined) {
                    unit.remove();
                }
            }
        }
        // From the farthest inwards, each node hands its load in equal parts to its neighbours
        // one link nearer a support.
        for (int i = order.size() - 1; i >= 0; i--) {
            GridNode node = (GridNode) order.elementAt(i);
            if (node.level == 0) {
                // The supports take what reaches them.
                continue;
            }
            int nearer = 0;
            for (int k = 0; k < node.links.size(); k++) {
                if (((GridNode) node.links.elementAt(k)).level == node.level - 1) {
                    nearer++;
                }
            }
            int share = (node.pendingDamage + node.extraDamage) / nearer;
            for (int k = 0; k < node.links.size(); k++) {
                GridNode next = (GridNode) node.links.elementAt(k);
                if (next.level == node.level - 1) {
                    next.extraDamage += share;
                }
            }
        }
        Vector broken = new Vector();
        for (int i = 0; i < allNodes.size(); i++) {
            GridNode node = (GridNode) allNodes.elementAt(i);
            node.damage = node.pendingDamage + node.extraDamage;
            node.pendingDamage = 0;
            node.extraDamage = 0;
            if (node.isDestroyed()) {
                for (int k = 0; k < node.nodes.size(); k++) {
                    if (!broken.contains(node.nodes.elementAt(k))) {
                        broken.addElement(node.nodes.elementAt(k));
                    }
                }
            }
        }
        for (int i = 0; i < broken.size(); i++) {
            ((Unit) broken.elementAt(i)).die();
        }
        // Relinks now, so the next frame's load lands on the nodes the next step spreads.
        Unit.updateAll();
    }
}
