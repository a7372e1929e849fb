import javax.microedition.lcdui.Graphics;

/** The actors that cross the lanes once the player starts the run. */
public final class Note {
    public static boolean active;
    /** A sound id to play, -1 none. */
    public static int pendingKey = -1;

    public static final void reset() {
    }

    public static final void add(short type, byte lane, byte column, byte direction, short delay, byte speed, byte flags) {
    }

    public static final void updateAll() {
    }

    public static final void followCamera() {
    }

    public static final void advanceSelection() {
    }

    public static final int countActive() {
        return 0;
    }

    public static final boolean isAnyStarted() {
        return false;
    }

    public static final void paintAll(Graphics g) {
    }

    public static final void paintAllReverse(Graphics g) {
    }
}
