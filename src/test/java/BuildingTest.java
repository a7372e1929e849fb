import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Placing, refusing, the two tools and undo through the keys; the grid's support and load rules. */
public class BuildingTest {
    // Types: 0 lane piece (kind 5, model 0), 1 flat beam and 2 its upright variant (kind 1, model
    // 1, price 30), 3 footing (kind 2, model 1: on the base row its vertex is a support).
    private static final short[][] TYPES = {
        {5, 0, -1, 0, 0, 0, 0, 1, 0, 0, -1},
        {1 | 0xC00, 0, -1, 0, 0, 0, 0, 1, 1, 1, -1},
        {1, 0, -1, 0, 0, 0, 0, 1, 1, 1, -1},
        {2, 0, -1, 0, 0, 0, 0, 1, 1, 2, -1}};
    private static final byte[][] FOOT = {{0, 0, 1, 0}, {0, 0, 1, 0}, {0, 0, 0, 1, 0, 2}, {0, 0}};
    private static final byte[][] LINKS = {{0, 1}, {0, 1}, {0, 1, 1, 2}, {}};

    private GameCanvas canvas;
    private Object[] tables;

    @Before
    public void keepTables() {
        tables = new Object[] {Unit.typeTable, Unit.footprintOffsets, Unit.nodeLinks, Unit.modelTable};
    }

    /** An 8-column field of 6 rows, no terrain, one lane on row 2 held at both edges. */
    private GameCanvas level() throws Exception {
        canvas = Emulator.start();
        Emulator.waitFor(() -> GameCanvas.state != -2 && GameCanvas.historyList != null, 20000);
        GameCanvas.ready = false;
        Thread.sleep(100);
        canvas.clearLevel();
        Unit.typeTable = new short[TYPES.length][];
        for (int i = 0; i < TYPES.length; i++) {
            Unit.typeTable[i] = (short[]) TYPES[i].clone();
        }
        Unit.footprintOffsets = FOOT;
        Unit.nodeLinks = LINKS;
        Unit.modelTable = new short[][] {{10, 80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1}, {30, 150, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1}};
        GameCanvas.cellRows = 6;
        GameCanvas.unlockedCount = 6;
        GameCanvas.overlayLayer = filled(8, 6);
        GameCanvas.collisionLayer = filled(8, 2);
        GameCanvas.cellData = filled(8, 2);
        GameCanvas.columnCount = 1;
        canvas.initUnits(1);
        Unit.protectedTypes[0] = 0;
        Unit.blockedColumns[0] = 2;
        GridNode.nodeTable = new GridNode[64][6];
        while (!canvas.fillUnits()) {
        }
        GameCanvas.panelTop = 400;
        GameCanvas.scrollX = GameCanvas.scrollY = 0;
        GameCanvas.difficulty = 0;
        Note.active = false;
        canvas.gold = 100;
        canvas.cameraOffset = canvas.selectedSlot = canvas.cursorCol = 0;
        canvas.buildMenu(1);
        canvas.setMode(1);
        return canvas;
    }

    private static byte[][] filled(int width, int height) {
        byte[][] layer = new byte[width][height];
        for (int x = 0; x < width; x++) {
            java.util.Arrays.fill(layer[x], (byte) -1);
        }
        return layer;
    }

    private void press(int key) {
        canvas.keyPressed(key);
        GameCanvas.updateKeys();
        canvas.handleInput();
        canvas.keyReleased(key);
        GameCanvas.updateKeys();
    }

    /** Puts the held piece or tool over grid vertex (column, row). */
    private void aim(int column, int row) {
        canvas.centerX = column * 36;
        canvas.centerY = row * 36 + GameCanvas.panelTop - GameCanvas.cellRows * 36;
    }

    private static Unit at(int column, int row, int type) {
        GridNode node = GridNode.nodeTable[column][row];
        for (int i = 0; node != null && i < node.nodes.size(); i++) {
            if (((Unit) node.nodes.elementAt(i)).typeId == type) {
                return (Unit) node.nodes.elementAt(i);
            }
        }
        return null;
    }

    @After
    public void restart() {
        Note.active = false;
        canvas.clearLevel();
        Unit.typeTable = (short[][]) tables[0];
        Unit.footprintOffsets = (byte[][]) tables[1];
        Unit.nodeLinks = (byte[][]) tables[2];
        Unit.modelTable = (short[][]) tables[3];
        GameCanvas.ready = true;
    }

    @Test
    public void placeRefuseToolsAndUndoThroughTheKeys() throws Exception {
        level();
        press('u');
        press('u');
        press(-5);
        assertEquals(3, canvas.levelMode);
        assertEquals(1, canvas.lastSelected);
        press('i');
        assertEquals(2, canvas.lastSelected);
        aim(3, 1);
        press(-5);
        Unit post = at(3, 1, 2);
        assertNotNull(post);
        assertTrue(at(3, 2, 2) == post && at(3, 3, 2) == post);
        assertEquals(70, canvas.gold);
        assertEquals(1, canvas.levelMode);

        // Row 5 is below the last row kind 1 may use: nothing changes.
        press(-5);
        aim(5, 5);
        int units = Unit.sortedUnits.size();
        press(-5);
        assertEquals(units, Unit.sortedUnits.size());
        assertEquals(70, canvas.gold);
        assertEquals(3, canvas.levelMode);

        // Undo in the field cursor takes the post back and refunds it.
        press('k');
        press('k');
        assertFalse(Unit.sortedUnits.contains(post));
        assertNull(at(3, 2, 2));
        assertEquals(100, canvas.gold);

        // Place it again, then the -2 tool on its top vertex, with 25 gold left after it.
        canvas.gold = 75;
        canvas.buildMenu(-canvas.cameraOffset);
        press(-5);
        press(-5);
        aim(3, 1);
        press(-5);
        assertEquals(45, canvas.gold);
        post = at(3, 1, 2);
        press('.');
        press('.');
        press(-5);
        assertEquals(-2, canvas.lastSelected);
        aim(5, 4);
        assertFalse(GridNode.isCellFree(canvas.centerX + GameCanvas.scrollX, canvas.centerY - GameCanvas.scrollY));
        press(-5);
        assertEquals(45, canvas.gold);
        aim(3, 1);
        press(-5);
        assertFalse(Unit.sortedUnits.contains(post));
        assertNull(at(3, 2, 2));
        assertNotNull("lane pieces stay", at(3, 2, 0));
        assertEquals(25, canvas.gold);
        assertEquals(0, canvas.itemFlags[1]);
        assertEquals(0, canvas.itemFlags[2]);
        press('k');
        assertTrue(Unit.sortedUnits.contains(post));
        assertTrue(at(3, 2, 2) == post);
        assertEquals(45, canvas.gold);
        assertEquals(-1, canvas.itemFlags[2]);

        // The -3 tool takes the pieces on the vertices around its own, lane pieces excepted; it gives
        // the post's group its count back, and undo takes it again.
        Unit.typeTable[1][10] = Unit.typeTable[2][10] = 0;
        press(-5);
        press('u');
        press(-5);
        assertEquals(-3, canvas.lastSelected);
        aim(4, 3);
        press(-5);
        assertFalse(Unit.sortedUnits.contains(post));
        assertEquals(10, canvas.gold);
        assertEquals(8, Unit.sortedUnits.size());
        assertEquals(1, Unit.typeTable[2][10]);
        press('k');
        assertTrue(at(3, 3, 2) == post);
        assertEquals(45, canvas.gold);
        assertEquals(0, Unit.typeTable[2][10]);

        // Mode 9 moves the view with the keys and keeps it inside the field.
        GameCanvas.fieldWidth = GameCanvas.fieldHeight = 0;
        canvas.setMode(9);
        press(-1);
        assertEquals(0, GameCanvas.scrollY);
    }

    @Test
    public void loadFlowsToTheSupportsBreaksAndUnjoinedPiecesFall() throws Exception {
        level();
        Note.active = true;
        Unit lane5 = GameCanvas.actorGrid[0][5];
        // 100 on lane piece 5: the right half carries it all to the edge, past capacity 80.
        GridNode.update();
        lane5.applyDamage(100);
        GridNode.update();
        for (int c = 0; c < 8; c++) {
            assertEquals("lane piece " + c, c < 5, GameCanvas.actorGrid[0][c] != null);
        }
        assertFalse(Unit.sortedUnits.contains(lane5));

        // A post on a footing under its left vertex takes half of the load: nothing breaks.
        level();
        Note.active = true;
        lane5 = GameCanvas.actorGrid[0][5];
        new Unit(2, 180, 72, false).insertSorted();
        new Unit(3, 180, 144, false).insertSorted();
        Unit hanging = new Unit(2, 72, 72, false);
        hanging.insertSorted();
        Unit floating = new Unit(1, 216, 144, false);
        floating.insertSorted();
        GridNode.update();
        assertEquals(1, floating.pendingMove);
        assertEquals(0, hanging.pendingMove);
        lane5.applyDamage(100);
        GridNode.update();
        assertEquals(50, GridNode.nodeTable[5][3].damage);
        assertEquals(50, GridNode.nodeTable[7][2].damage);
        assertTrue(Unit.sortedUnits.contains(lane5));

        // Once the lane pieces beside it are gone, the post hanging from vertex 2 falls.
        GameCanvas.actorGrid[0][1].die();
        GameCanvas.actorGrid[0][2].die();
        GridNode.update();
        assertEquals(1, hanging.pendingMove);
        assertEquals(0, GameCanvas.actorGrid[0][0].pendingMove);
    }
}
