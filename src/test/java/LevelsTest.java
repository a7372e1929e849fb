import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

/** Levels come from the shipped /data through the program's own path, changeState(101). */
public class LevelsTest {
    private static GameCanvas startLevel(int level) throws Exception {
        GameCanvas.unlockedLevel = 29;
        return Emulator.openLevel(level);
    }

    @After
    public void restart() {
        GameCanvas.ready = true;
    }

    @Test
    public void aLevelLoadsAsTheFileSays() throws Exception {
        GameCanvas canvas = startLevel(12);
        // Level 12 of tools/make_data.py: style 2, 11 columns, water in columns 4-6, one lane
        // on grid row 3, 400 gold; the shop sells foundations (3 of them), wood and steel.
        assertEquals(2, GameCanvas.backgroundStyle);
        assertEquals(6, GameCanvas.cellRows);
        assertEquals(11, GameCanvas.collisionLayer.length);
        assertEquals(-1, GameCanvas.overlayLayer[5][0]);
        assertTrue(GameCanvas.overlayLayer[3][0] >= 0);
        // The water is an animated cell (buttonKinds), the first bank top one too (blockTable).
        assertTrue(GameCanvas.collisionLayer[4][2] < -1);
        assertTrue(GameCanvas.overlayLayer[0][0] < -1);
        assertEquals(1, GameCanvas.columnCount);
        assertEquals(3, Unit.blockedColumns[0]);
        for (int column = 0; column < 11; column++) {
            assertNotNull(GameCanvas.actorGrid[0][column]);
        }
        assertEquals(400, canvas.gold);
        assertEquals(5, canvas.itemCount);
        short[] types = {-2, -3, 1, 2, 6};
        short[] prices = {20, 35, 40, 30, 60};
        for (int i = 0; i < 5; i++) {
            assertEquals(types[i], canvas.gridCells[i]);
            assertEquals(prices[i], canvas.itemLevels[i]);
        }
        assertEquals(3, Unit.typeTable[1][10]);
        // Its script ran: a hint prompt (mode 4) with the hints option, else the field cursor.
        assertEquals(HG.isOptionOn(6) ? 4 : 2, canvas.levelMode);
    }

    @Test
    public void aFoundationHeldAboveTheGridIsRefused() throws Exception {
        Emulator.firstLoad();
        HG.options[6] = false;
        GameCanvas canvas = startLevel(12);
        // Fire opens the shop on the foundation, fire takes it, two Ups move it above row 0.
        int[] keys = {-5, -5, -1, -1};
        for (int i = 0; i < keys.length; i++) {
            canvas.keyPressed(keys[i]);
            canvas.update();
            canvas.keyReleased(keys[i]);
            for (int frame = 0; frame < 3; frame++) {
                canvas.update();
                canvas.update2();
            }
        }
        assertEquals(1, canvas.lastSelected);
        assertFalse(canvas.atTarget);
    }

    @Test
    public void theBackAndForthGlideTurnsAtBothEnds() throws Exception {
        GameCanvas canvas = startLevel(0);
        // Camera mode 3 turns where scrollX leaves levelIndex..fieldTimer, as it is clamped.
        GameCanvas.mode = 3;
        GameCanvas.fieldSelected = -1;
        GameCanvas.scrollX = GameCanvas.levelIndex;
        canvas.update2();
        canvas.update2();
        assertEquals(GameCanvas.levelIndex + 1, GameCanvas.scrollX);
        GameCanvas.fieldSelected = 1;
        GameCanvas.scrollX = GameCanvas.fieldTimer;
        canvas.update2();
        canvas.update2();
        assertEquals(GameCanvas.fieldTimer - 1, GameCanvas.scrollX);
    }

    @Test
    public void aLockedOrMissingLevelDoesNotLoad() throws Exception {
        GameCanvas canvas = startLevel(1);
        try {
            GameCanvas.unlockedLevel = 3;
            canvas.checkpoint = 4;
            canvas.changeState(101);
            assertEquals(101, GameCanvas.state);
            // Past the level count loadLevel prints its error and leaves the cleared level
            // (state -1 paints nothing meanwhile).
            GameCanvas.state = -1;
            canvas.repaint();
            canvas.serviceRepaints();
            Method loadLevel = GameCanvas.class.getDeclaredMethod("loadLevel", int.class, boolean.class);
            loadLevel.setAccessible(true);
            loadLevel.invoke(canvas, 30, false);
            assertTrue(canvas.loadingDone);
            assertNull(GameCanvas.collisionLayer);
            assertEquals(0, Unit.sortedUnits.size());
        } finally {
            startLevel(1);
        }
    }
}
