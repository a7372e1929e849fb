/** Whether the level's static layers must be drawn again. */
public final class LevelScreen {
    public static boolean redraw;

    public static final void reset() {
        redraw = true;
    }
}
