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

    /** Opens the level, confirms the start prompt and plays frames until the result panel. */
    private void run(int level) throws Exception {
        canvas = Emulator.start();
        Emulator.waitFor(() -> LoaderThread.progress == 100 && GameCanvas.state != -2, 20000);
        GameCanvas.ready = false;
        HG.screenActive = false;
        HG.options[6] = false;
        GameCanvas.difficulty = 0;
        GameCanvas.unlockedLevel = level;
        canvas.levelCounts[0] = 1;
        canvas.levelCounts[level] = 3;
        canvas.pendingLevel = -1;
        canvas.checkpoint = level;
        canvas.changeState(101);
        Emulator.waitFor(() -> GameCanvas.state == 101, 20000);
        assertEquals(2, canvas.mode2);
        press('j');
        assertEquals(6, canvas.mode2);
        press('k');
        assertTrue(Note.active);
        assertEquals(0, canvas.mode2);
        assertEquals(2, GameCanvas.mode);
        int clock = canvas.queryValue(0);
        for (int i = 0; i < 3000 && GameCanvas.state == 101; i++) {
            frame();
            if (Note.countActive() > 0) {
                assertEquals(clock, canvas.queryValue(0));
            }
        }
        assertEquals(110, GameCanvas.state);
        assertEquals(7, canvas.mode2);
    }

    @After
    public void restart() {
        GameCanvas.ready = true;
    }

    @Test
    public void aHeldLevelEndsInSuccessAndStoresItsRating() throws Exception {
        run(1);
        assertTrue(GameCanvas.alreadyChosen);
        assertEquals(0, Note.fallen);
        assertEquals(Note.actors.size(), Note.arrived);
        // Confirming while gold and time still count up only shows them; the next one takes them.
        for (int i = 0; i < 3 && !HG.screenActive; i++) {
            press('k');
        }
        assertTrue(HG.screenActive);
        assertTrue(canvas.levelCounts[1] <= 2);
        assertEquals(3, GameCanvas.unlockedLevel);
    }

    @Test
    public void anUnsupportedLaneEndsInFailureAndOffersTheRetry() throws Exception {
        run(6);
        assertFalse(GameCanvas.alreadyChosen);
        assertEquals(1, Note.fallen);
        assertEquals(4, canvas.levelCounts[6]);
        press('k');
        Emulator.waitFor(() -> GameCanvas.state == 101, 20000);
        assertFalse(HG.screenActive);
        assertFalse(Note.active);
    }
}
