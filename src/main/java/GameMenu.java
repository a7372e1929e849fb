import javax.microedition.lcdui.Graphics;

/** Runs and paints GameCanvas state 6, which hands over to the screens: the main menu opens. */
public final class GameMenu {
    public HG midlet;

    public GameMenu(HG midlet) {
        this.midlet = midlet;
    }

    public final void update() {
        if (!HG.screenActive) {
            HG.showMainMenu();
        }
    }

    public final void drawMenu(Graphics g) {
        g.setColor(GameCanvas.colors[3]);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
}
