/*
 * Drives the menu screens through one canvas loaded once by the emulator, and runs every input and
 * frame step on the event thread. Each test starts from the main menu, feeds it key codes or
 * pointer gestures, then checks HG's screen, selection and page fields. The key and tap helpers
 * each send a press, a release and two frame updates. entryY paints first, so the touch areas
 * exist before hit-testing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menu screens driven through the canvas's keys, pointer and frame step, on the event thread. */
public class ScreensTest {
    private static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Emulator.firstLoad();
        GameCanvas.ready = false;
    }

    @Before
    public void mainMenu() throws Exception {
        Emulator.onEventThread(() -> HG.showMainMenu());
    }

    /** A key pressed and released, then the two frames that map it and act on it. */
    private static void key(int code) throws Exception {
        Emulator.onEventThread(() -> {
            canvas.keyPressed(code);
            canvas.keyReleased(code);
            canvas.update();
            canvas.update();
        });
    }

    /** Paints the screen, which lays out its touch areas, and returns a y at x on entry flags. */
    private static int entryY(int x, int flags) throws Exception {
        // A one-element array lets the lambda hand its result back.
        int[] found = {-1};
        Emulator.onEventThread(() -> {
            canvas.paint(Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight).getGraphics());
            // Scans from the bottom row upward and stops at the first match, so the lowest
            // matching y at that x is returned.
            for (int y = GameCanvas.screenHeight - 1; y >= 0 && found[0] < 0; y--) {
                if (HG.entryAt(x, y) == flags) {
                    found[0] = y;
                }
            }
        });
        // Fails the test when no row at x carries those flags.
        assertTrue(found[0] >= 0);
        return found[0];
    }

    private static void tap(int x, int y) throws Exception {
        Emulator.onEventThread(() -> {
            canvas.pointerPressed(x, y);
            canvas.pointerReleased(x, y);
            canvas.update();
            canvas.update();
        });
    }

    @Test
    public void keysChooseAnItemTurnAPageAndGoBack() throws Exception {
        key(-1);
        key(-1);
        assertEquals(8, HG.selectedItem);
        key(-5);
        assertEquals(13, HG.currentScreen);
        key(-4);
        assertEquals(1, HG.pageIndex);
        // The selection must survive the trip to screen 13 and back.
        key(-7);
        assertEquals(HG.MAIN_MENU, HG.currentScreen);
        assertEquals(8, HG.selectedItem);
    }

    @Test
    public void tapsChooseAnItemDragAPageAndGoBack() throws Exception {
        tap(180, entryY(180, 8));
        assertEquals(13, HG.currentScreen);
        // The drag goes 3 pixels past the value held at layoutValues[1694].
        int y = entryY(100, 0), turn = HG.layoutValues[1694] + 3;
        // Press, drag and release run with no frame update, and the page and scroll are checked
        // straight after.
        Emulator.onEventThread(() -> {
            canvas.pointerPressed(100, y);
            canvas.pointerDragged(100 + turn, y);
            canvas.pointerReleased(100 + turn, y);
        });
        assertEquals(1, HG.pageIndex);
        assertEquals(0, HG.scrollX);
        // Taps near the right edge on the entry flagged -2.
        tap(GameCanvas.screenWidth - 10, entryY(GameCanvas.screenWidth - 10, -2));
        assertEquals(HG.MAIN_MENU, HG.currentScreen);
    }

    @Test
    public void aLockedLevelCannotBeChosen() throws Exception {
        // Saved so the refused choice can be shown to leave the state unchanged.
        int state = GameCanvas.state;
        key(-5);
        assertEquals(28, HG.currentScreen);
        // Capped at 30 presses, so the loop ends even if the selection never passes unlockedLevel.
        for (int i = 0; i < 30 && HG.selectedItem <= GameCanvas.unlockedLevel; i++) {
            key(-1);
        }
        assertTrue(HG.selectedItem > GameCanvas.unlockedLevel);
        key(-5);
        assertEquals(28, HG.currentScreen);
        assertTrue(HG.screenActive);
        assertEquals(state, GameCanvas.state);
    }
}
