import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** The build saved when a run starts (record pageNumber) and the achievements screen. */
public class SaveTest {
    private GameCanvas canvas;

    private void press(int key) {
        canvas.keyPressed(key);
        canvas.update();
        canvas.update2();
        canvas.keyReleased(key);
        canvas.update();
        canvas.update2();
    }

    private static Vector pieces() {
        Vector list = new Vector();
        for (int i = 0; i < Unit.sortedUnits.size(); i++) {
            Unit unit = (Unit) Unit.sortedUnits.elementAt(i);
            list.addElement(unit.typeId + "@" + unit.screenX + "," + unit.screenY);
        }
        return list;
    }

    @After
    public void restart() {
        GameCanvas.ready = true;
    }

    @Test
    public void theBuildSavedAtTheStartComesBackWithItsGoldAndClock() throws Exception {
        Emulator.firstLoad();
        HG.options[6] = false;
        canvas = Emulator.openLevel(6);
        // Past its tip page.
        press('k');
        new Unit(5, 3 * 36, 2 * 36, false).insertSorted();
        new Unit(4, 4 * 36, 2 * 36, false).insertSorted();
        GridNode.refresh();
        canvas.gold = 123;
        canvas.levelTimeMs = 45000;
        press('j');
        Vector built = pieces();
        // Confirming the start prompt saves the build (in the update after the press), then
        // the run starts.
        canvas.keyPressed('k');
        canvas.update();
        canvas.update2();
        canvas.keyReleased('k');
        canvas.update();
        int gold = canvas.gold, clock = canvas.levelTimeMs;
        canvas.update2();
        // What changes after the save is not kept: a piece more, the gold and the clock.
        new Unit(5, 5 * 36, 2 * 36, false).insertSorted();
        canvas.gold = 0;
        canvas.levelTimeMs = 0;
        // As state 110's retry: the saved record resumed through pendingLevel.
        canvas.pendingLevel = GameCanvas.pageNumber;
        canvas.changeState(101);
        Emulator.waitFor(() -> GameCanvas.state == 101 && canvas.pendingLevel == -1, 20000);
        assertEquals(built, pieces());
        assertEquals(gold, canvas.gold);
        assertEquals(clock, canvas.levelTimeMs);
        assertEquals(6, canvas.checkpoint);
    }

    @Test
    public void screen32ListsTheAchievementsOfTheRun() throws Exception {
        canvas = Emulator.start();
        canvas.newAchievements = 0x21;
        HG.loadScreen(32);
        assertEquals(8, HG.screenItems[32].length);
        assertEquals(4000, HG.screenItems[32][0]);
        assertEquals(4005, HG.screenItems[32][4]);
    }
}
