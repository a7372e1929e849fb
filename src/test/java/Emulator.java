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
