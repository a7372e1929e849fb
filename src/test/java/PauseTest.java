import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pause and resume through the pause key and the screen's notices, and a turn of the screen in a level. */
public class PauseTest {
    private static GameCanvas level() throws Exception {
        GameCanvas canvas = Emulator.openLevel(0);
        canvas.finished = true;
        return canvas;
    }

    /** The pause key (':'), as the frame loop sees it. */
    private static void pauseKey(GameCanvas canvas) throws Exception {
        Emulator.onEventThread(() -> {
            canvas.keyPressed(':');
            canvas.keyReleased(':');
        });
    }

    @Test
    public void aPauseHoldsTheLevelWhereItWas() throws Exception {
        GameCanvas canvas = level();
        try {
            GameCanvas.ready = true;
            int start = canvas.levelTimeMs;
            Emulator.waitFor(() -> canvas.levelTimeMs > start, 5000);
            pauseKey(canvas);
            Emulator.waitFor(() -> GameCanvas.paused, 5000);
            int clock = canvas.levelTimeMs;
            Thread.sleep(400);
            assertEquals(clock, canvas.levelTimeMs);
            assertEquals(101, GameCanvas.state);
            pauseKey(canvas);
            Emulator.waitFor(() -> !GameCanvas.paused, 5000);
            Emulator.waitFor(() -> canvas.levelTimeMs > clock, 5000);

            // Losing the screen pauses; getting it back leaves the pause page up until the key.
            Emulator.onEventThread(() -> canvas.hideNotify());
            assertTrue(GameCanvas.paused);
            int hidden = canvas.levelTimeMs;
            Emulator.onEventThread(() -> canvas.showNotify());
            Thread.sleep(400);
            assertTrue(GameCanvas.paused);
            assertEquals(hidden, canvas.levelTimeMs);
            pauseKey(canvas);
            Emulator.waitFor(() -> !GameCanvas.paused, 5000);
            assertEquals(101, GameCanvas.state);
            assertFalse(GameCanvas.gameOver);

            // The host's pause (a call, a minimised window) pauses the same way.
            Emulator.onEventThread(() -> HG.instance.pauseApp());
            assertTrue(GameCanvas.paused);
            pauseKey(canvas);
            Emulator.waitFor(() -> !GameCanvas.paused, 5000);
        } finally {
            GameCanvas.ready = true;
        }
    }

    @Test
    public void aTurnKeepsTheLevelInPlace() throws Exception {
        GameCanvas canvas = level();
        try {
            int scrollY = GameCanvas.scrollY;
            assertEquals(640 - 120, GameCanvas.panelTop);
            Emulator.onEventThread(() -> canvas.sizeChanged(640, 360));
            assertEquals(640, GameCanvas.screenWidth);
            // The field, narrower than the wide view, sits in its middle; the vertical scroll
            // stays, the panel and the bar take their places on the lower edge, and the cursor,
            // set to the middle of the view, sits on a grid cell.
            assertEquals(320, GameCanvas.collisionLayer.length * 36 / 2 - GameCanvas.scrollX + GameCanvas.centerOffset, 1);
            assertEquals(scrollY, GameCanvas.scrollY);
            assertEquals(360 - 120, GameCanvas.panelTop);
            assertEquals(360 - (HG.constants[2034] + 22), GameCanvas.barY);
            assertEquals(0, (GameCanvas.scrollX + canvas.centerX) % 36);
            assertEquals(0, (GameCanvas.scrollY + 360 - 120 - canvas.centerY) % 36);
            int x = canvas.centerX, y = canvas.centerY;
            // The emulator's resizable device reports a turn twice: the second changes nothing.
            Emulator.onEventThread(() -> canvas.sizeChanged(640, 360));
            assertEquals(360 - 120, GameCanvas.panelTop);
            assertEquals(x, canvas.centerX);
            assertEquals(y, canvas.centerY);
            Emulator.onEventThread(() -> canvas.sizeChanged(360, 640));
            assertEquals(640 - 120, GameCanvas.panelTop);
            assertEquals(scrollY, GameCanvas.scrollY);
        } finally {
            GameCanvas.ready = true;
        }
    }
}
