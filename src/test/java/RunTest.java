import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The run of a shipped level through update()/update2(): its actors cross or fall, state 110. */
public class RunTest {
    private GameCanvas canvas;

    private void frame() {
        canvas.update();
        canvas.update2();
    }

    private void press(int key) {
        canvas.keyPressed(key);
        frame();
        canvas.keyReleased(key);
        frame();
    }

    /**
     * Opens level 6 (tools/make_data.py: lane on row 3, water in columns 4-5), with or without the
     * four wooden diagonals that hold it, confirms the start prompt and plays until state 110.
     */
    private void run(boolean build, int difficulty) throws Exception {
        int level = 6;
        canvas = Emulator.firstLoad();
        HG.options[6] = false;
        GameCanvas.unlockedLevel = level;
        for (int i = 0; i < level; i++) {
            canvas.levelCounts[i] = 1;
        }
        canvas.levelCounts[level] = 3;
        Emulator.openLevel(level);
        GameCanvas.difficulty = difficulty;
        // Its tip page first, then the field cursor.
        press('k');
        assertEquals(2, canvas.levelMode);
        if (build) {
            // Types 5 and 4: the rising and the falling wooden diagonal, at their top-left vertex.
            int[][] diagonals = {{5, 3, 2}, {4, 4, 2}, {5, 5, 2}, {4, 6, 2}};
            for (int i = 0; i < diagonals.length; i++) {
                new Unit(diagonals[i][0], diagonals[i][1] * 36, diagonals[i][2] * 36, false).insertSorted();
            }
            GridNode.refresh();
        }
        press('j');
        assertEquals(6, canvas.levelMode);
        press('k');
        assertTrue(Note.active);
        assertEquals(0, canvas.levelMode);
        assertEquals(2, GameCanvas.mode);
        int clock = canvas.queryValue(0);
        for (int i = 0; i < 3000 && GameCanvas.state == 101; i++) {
            frame();
            if (Note.countActive() > 0) {
                assertEquals(clock, canvas.queryValue(0));
            }
        }
        assertEquals(110, GameCanvas.state);
        assertEquals(7, canvas.levelMode);
    }

    @After
    public void restart() {
        GameCanvas.ready = true;
    }

    @Test
    public void aBuiltLevelHoldsEndsInSuccessAndStoresItsRating() throws Exception {
        run(true, 0);
        assertTrue(GameCanvas.alreadyChosen);
        assertEquals(0, Note.fallen);
        assertEquals(Note.actors.size(), Note.arrived);
        // Confirming while gold and time still count up only shows them; the next one takes them.
        press('k');
        assertFalse(HG.screenActive);
        assertEquals(canvas.gold, canvas.lastPage);
        press('k');
        assertTrue(HG.screenActive);
        assertTrue(canvas.levelCounts[6] <= 2);
        // The last open level won: the next two open.
        assertEquals(8, GameCanvas.unlockedLevel);
    }

    @Test
    public void anUnsupportedLaneEndsInFailureAndOffersTheRetry() throws Exception {
        run(false, 0);
        assertFalse(GameCanvas.alreadyChosen);
        assertEquals(1, Note.fallen);
        assertEquals(4, canvas.levelCounts[6]);
        press('k');
        Emulator.waitFor(() -> GameCanvas.state == 101, 20000);
        assertFalse(HG.screenActive);
        assertFalse(Note.active);
        // The build saved at the start comes back, the lane piece that broke with it.
        assertTrue(GameCanvas.actorGrid[0][4] != null);
    }

    @Test
    public void aChallengeRetryStartsTheLevelAfresh() throws Exception {
        run(false, 3);
        // The frame that takes the key runs no update2, which would count the shown gold up from
        // the 0 that the fresh start sets while the level loads.
        canvas.keyPressed('k');
        frame();
        canvas.keyReleased('k');
        canvas.update();
        Emulator.waitFor(() -> GameCanvas.state == 101, 20000);
        assertFalse(Note.active);
        assertEquals(6, canvas.checkpoint);
        // Difficulty 3 saved no build at the start, so no gold is held over from one.
        assertEquals(0, canvas.lastPage);
    }
}
