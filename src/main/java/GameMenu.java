import javax.microedition.lcdui.Graphics;

/** Runs and paints GameCanvas state 6. */
public final class GameMenu {
    public HG midlet;

    public GameMenu(HG midlet) {
        this.midlet = midlet;
    }

    public final void update() {
    }

    public final void drawMenu(Graphics g) {
    }
}
