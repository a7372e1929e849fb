import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts the MIDlet once per test run in MicroEmulator's headless device, at 360x640. */
public final class Emulator {
    private static boolean started;

    public static synchronized GameCanvas start() throws Exception {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "--device", "org/microemu/device/resizable/device.xml",
                    "--resizableDevice", "360", "640", "HG"});
        }
        waitFor(() -> GameCanvas.instance != null, 10000);
        return GameCanvas.instance;
    }

    /** Starts the MIDlet and waits for the end of its first load. */
    public static GameCanvas firstLoad() throws Exception {
        GameCanvas canvas = start();
        waitFor(() -> LoaderThread.progress == 100 && GameCanvas.state != -2, 20000);
        return canvas;
    }

    /**
     * Stops the frame loop (the test drives update and update2 itself), closes the menus and loads
     * a level fresh at difficulty 0 through changeState(101), as a menu does.
     */
    public static GameCanvas openLevel(int level) throws Exception {
        GameCanvas canvas = firstLoad();
        GameCanvas.ready = false;
        HG.screenActive = false;
        GameCanvas.difficulty = 0;
        GameCanvas.unlockedLevel = Math.max(GameCanvas.unlockedLevel, level);
        canvas.pendingLevel = -1;
        canvas.checkpoint = level;
        canvas.changeState(101);
        waitFor(() -> GameCanvas.state == 101, 20000);
        return canvas;
    }

    /** Runs an action on the emulator's event thread, where keys and taps arrive. */
    public static void onEventThread(Runnable action) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(HG.instance).callSerially(() -> {
            action.run();
            done.countDown();
        });
        if (!done.await(5, TimeUnit.SECONDS)) {
            throw new AssertionError("timed out");
        }
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
