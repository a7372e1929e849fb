import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HGTest {
    @Test
    public void firstLoadRunsToTheEnd() throws Exception {
        GameCanvas canvas = Emulator.start();
        Emulator.waitFor(() -> LoaderThread.progress == 100 && GameCanvas.state != -2, 20000);
        assertEquals(100, LoaderThread.progress);
        assertTrue(GameCanvas.state != -2);
    }
}
