import java.util.Vector;

/**
 * A vertex of the structure grid, 36 px apart: the units that rest on it, the links to its
 * neighbours and the load it carries.
 */
public final class GridNode {
    /** [column][row]; sized by readGrids. */
    public static GridNode[][] nodeTable;

    public Vector nodes = new Vector();
    public short[] model;
    public int damage, pendingDamage, extraDamage;
    public int column, row;

    public static final GridNode place(Unit unit, int column, int row, short[] model) {
        return null;
    }

    public final void link(GridNode other, short[] model) {
    }

    public final void applyDamage(int amount) {
    }

    public final boolean isDestroyed() {
        return false;
    }

    public static final void clearAll() {
    }

    public static final void clearNodes() {
    }

    public static final void refresh() {
    }

    public static final boolean isCellFree(int x, int y) {
        return false;
    }

    public static final void setCell(int x, int y, boolean remove) {
    }
}
