import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet and the engine the canvas draws, writes and plays through: the image record table,
 * sprites and animations, text, random numbers, options and sound, the record store and the
 * menu screens.
 */
public final class HG extends MIDlet {
    public static HG instance;

    // ---------------------------------------------------------------- image records
    /** 10 shorts a record: [1] frames per row, [3] anchor, [4] width, [5] height, [6] x offset, [7] y offset, [8] group, [9] needed. */
    public static short[] constants;
    // The callers read the one table under these names too.
    public static short[] values, gameValues, resources, layoutValues, spriteInfo, spriteData, frameData, imageWidths;
    /** One entry a record; only its length is read. */
    public static String[] resourceFiles;
    public static short[] metrics, gameOffsets;
    public static short[][] animTable;

    // ---------------------------------------------------------------- input
    public static int[] prevPoint = new int[2], curPoint = new int[2];

    // ---------------------------------------------------------------- options and sound
    public static boolean[] options = new boolean[8];
    public static boolean soundOn;

    // ---------------------------------------------------------------- record store
    public static DataInputStream inputStream;
    public static DataOutputStream outputStream;
    public static ByteArrayInputStream saveIndex;
    public static ByteArrayOutputStream saveData;
    public static int saveVersion;

    // ---------------------------------------------------------------- screens
    public static boolean screenActive, returnToMenu;
    public static int currentScreen = -1, pageIndex, leftTarget = -1, rightTarget = -1, scrollX, scrollY;
    public static int[][] screenItems;
    public static Vector screenStack = new Vector();

    private static Random random = new Random(), seeded = new Random();

    protected void startApp() {
        if (instance != null) {
            return;
        }
        instance = this;
        constants = values = gameValues = resources = layoutValues = spriteInfo = spriteData = frameData = imageWidths = new short[2040];
        resourceFiles = new String[204];
        GameCanvas canvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        canvas.changeState(1);
        Display.getDisplay(this).callSerially(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    // ---------------------------------------------------------------- start
    public static void prepare() {
    }

    public static void setLocale(String locale) {
    }

    public static void setup() {
    }

    public static void finishLoading() {
    }

    public static boolean loadPending() {
        return true;
    }

    // ---------------------------------------------------------------- sprites
    public static void drawSprite(Graphics g, int x, int y, int id, int frame) {
    }

    public static short[] newAnimation(int animId) {
        return new short[6];
    }

    public static void setAnimation(short[] anim, int animId) {
    }

    public static void animate(short[] anim) {
    }

    public static void drawAnimation(Graphics g, short[] anim, int x, int y) {
    }

    // ---------------------------------------------------------------- text
    public static String getText(int id) {
        return null;
    }

    public static Vector wrapText(String text, Font font, int width, int[] firstWidths) {
        Vector lines = new Vector();
        lines.addElement(text);
        return lines;
    }

    public static int getFontHeight(int font) {
        return GameCanvas.fonts[font].getHeight();
    }

    public static int getStringWidth(String text, Font font) {
        return font.stringWidth(text);
    }

    public static void drawString(Graphics g, int x, int y, String text, int font, int anchor, int style, int rgb, int rgb2) {
    }

    // ---------------------------------------------------------------- random
    public static int randomBetween(int from, int to, boolean useSeeded) {
        return from + randomInt(to - from + 1, useSeeded);
    }

    public static int randomInt(int n, boolean useSeeded) {
        return ((useSeeded ? seeded : random).nextInt() & 0x7fffffff) % n;
    }

    public static boolean randomBool(boolean useSeeded) {
        return randomInt(2, useSeeded) == 1;
    }

    public static int loadValue(boolean useSeeded) {
        return (useSeeded ? seeded : random).nextInt();
    }

    public static void applyValue(int seed) {
        seeded.setSeed(seed);
    }

    // ---------------------------------------------------------------- options and sound
    public static boolean checkFlag(int option) {
        return options[option];
    }

    public static void playSound(int id) {
    }

    public static boolean isKeyDown(int id) {
        return false;
    }

    public static void openMenu() {
    }

    public static void resumeGame() {
    }

    public static void restoreMusic() {
    }

    public static void tickSound() {
    }

    // ---------------------------------------------------------------- record store
    public static boolean hasRecord(int id) {
        return readRecord(id) != null;
    }

    public static void openStore(int id) {
    }

    public static byte[] readRecord(int id) {
        return null;
    }

    public static void writeRecord(int id, byte[] data) {
    }

    public static void beginWrite() {
    }

    public static void endWrite(int id) {
    }

    public static void beginRead(int id) {
    }

    // ---------------------------------------------------------------- screens
    /** The root screen, opened by the menu states 2 and 5. */
    public static final int MAIN_MENU = 1;
    /** Item types ([item * 4 + 2]) as the screens resource writes them, one character each. */
    public static final int ITEM_SCREEN = 'S', ITEM_LEVEL = 'L', ITEM_DIFFICULTY = 'D', ITEM_OPTION = 'O',
            ITEM_PAGES = 0x35, ITEM_COMMAND = 'C', ITEM_END = 'E', ITEM_EXIT = 'X';
    /** command(id): back to the main menu, back to the level, the help pages. */
    public static final int COMMAND_MENU = 7, COMMAND_RESUME = 17, COMMAND_HELP = 37;

    /** Per screen id: title text id, leftTarget, rightTarget (null for an id with no screen). */
    public static int[][] screenInfo;
    /** The selected item of the current screen. */
    public static int selectedItem;
    /** The least scrollY of the current screen, 0 when its items fit; drawLoading sets it. */
    public static int minScrollY;

    /**
     * Reads the screens resource: a line "screen id title leftTarget rightTarget" starts a screen,
     * and each item line after it is "type label value target", type a single character.
     */
    private static void readScreens() {
        Vector heads = new Vector(), lists = new Vector();
        int last = 0;
        try {
            java.io.InputStream in = HG.class.getResourceAsStream("/screens");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0;) {
                bytes.write(b);
            }
            in.close();
            String text = new String(bytes.toByteArray());
            Vector items = null;
            for (int start = 0, end; start < text.length(); start = end + 1) {
                if ((end = text.indexOf('\n', start)) < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end).trim();
                if (line.length() == 0 || line.charAt(0) == '#') {
                    continue;
                }
                if (line.startsWith("screen")) {
                    int[] head = readInts(line, 6, 4);
                    last = Math.max(last, head[0]);
                    heads.addElement(head);
                    lists.addElement(items = new Vector());
                } else {
                    int[] item = readInts(line, 1, 3);
                    items.addElement(new int[] {item[0], item[1], line.charAt(0), item[2]});
                }
            }
        } catch (Exception e) {
        }
        screenInfo = new int[last + 1][];
        screenItems = new int[last + 1][];
        for (int i = 0; i < heads.size(); i++) {
            int[] head = (int[]) heads.elementAt(i);
            Vector items = (Vector) lists.elementAt(i);
            screenInfo[head[0]] = new int[] {head[1], head[2], head[3]};
            screenItems[head[0]] = new int[items.size() * 4];
            for (int j = 0; j < items.size(); j++) {
                System.arraycopy(items.elementAt(j), 0, screenItems[head[0]], j * 4, 4);
            }
        }
    }

    /** The count whitespace-separated numbers of line from index from on. */
    private static int[] readInts(String line, int from, int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            while (line.charAt(from) <= ' ') {
                from++;
            }
            int end = from;
            while (end < line.length() && line.charAt(end) > ' ') {
                end++;
            }
            values[i] = Integer.parseInt(line.substring(from, end));
            from = end;
        }
        return values;
    }

    private static int viewTop() {
        return getFontHeight(1) + 20;
    }

    private static int viewBottom() {
        return GameCanvas.screenHeight - getFontHeight(3) - 16;
    }

    private static int rowHeight() {
        return getFontHeight(3) + 14;
    }

    /** Paints the current screen and lays out its touch areas: items (the flags hold the item), -1 the left soft key, -2 the right. */
    public static void drawLoading(Graphics g) {
        int width = GameCanvas.screenWidth, height = GameCanvas.screenHeight;
        int[] items = screenItems[currentScreen];
        int count = items.length / 4, top = viewTop(), bottom = viewBottom(), row = rowHeight();
        int light = GameCanvas.colors[0], dark = GameCanvas.colors[3];
        g.setClip(0, 0, width, height);
        g.setColor(dark);
        g.fillRect(0, 0, width, height);
        g.setColor(light);
        String title = getText(screenInfo[currentScreen][0]);
        if (title != null) {
            g.setFont(GameCanvas.fonts[1]);
            g.drawString(title, width / 2, 8, Graphics.TOP | Graphics.HCENTER);
        }
        GameCanvas.allocEntries(count + 2);
        minScrollY = Math.min(0, bottom - top - count * row);
        for (int i = 0; i < count; i++) {
            if (items[i * 4 + 2] == ITEM_PAGES) {
                drawPage(g, items[i * 4], i, top, bottom - row);
                continue;
            }
            int y = top + i * row + scrollY;
            if (y + row <= top || y >= bottom) {
                continue;
            }
            // Item areas scroll with the screen, so they are kept at their unscrolled place.
            GameCanvas.addEntry(0, y - scrollY, width, row - 2, 0, i);
            g.setClip(0, top, width, bottom - top);
            g.setColor(light);
            if (i == selectedItem) {
                g.fillRect(6, y, width - 12, row - 2);
                g.setColor(dark);
            }
            g.setFont(GameCanvas.fonts[3]);
            g.drawString(itemLabel(items, i), width / 2, y + 7, Graphics.TOP | Graphics.HCENTER);
        }
        g.setClip(0, 0, width, height);
        g.setColor(light);
        g.setFont(GameCanvas.fonts[3]);
        g.drawLine(0, bottom, width, bottom);
        if (rightTarget >= 0 || count > 0 && items[selectedItem * 4 + 2] != ITEM_PAGES) {
            g.drawString(String.valueOf(getText(1016)), 8, height - 8, Graphics.BOTTOM | Graphics.LEFT);
            GameCanvas.addEntry(0, bottom, width / 3, height - bottom, 1, -1);
        }
        if (leftTarget >= 0 || currentScreen != MAIN_MENU || !screenStack.isEmpty()) {
            g.drawString(String.valueOf(getText(1017)), width - 8, height - 8, Graphics.BOTTOM | Graphics.RIGHT);
            GameCanvas.addEntry(width - width / 3, bottom, width / 3, height - bottom, 1, -2);
        }
    }

    /** A paged item: page pageIndex of the texts from first on, moved by scrollX while dragged, and the page number. */
    private static void drawPage(Graphics g, int first, int item, int top, int bottom) {
        int width = GameCanvas.screenWidth;
        GameCanvas.addEntry(0, top, width, bottom - top, 1, item);
        String text = getText(first + pageIndex);
        if (text != null) {
            GameCanvas.createText(text, 9, width - 24, bottom - top, 3, 0x21);
            GameCanvas.paintText(9, 12 - scrollX, top + 4, GameCanvas.colors[0], GameCanvas.colors[0], g);
        }
        g.setClip(0, 0, width, GameCanvas.screenHeight);
        g.setColor(GameCanvas.colors[0]);
        g.setFont(GameCanvas.fonts[3]);
        g.drawString((pageIndex + 1) + " / " + (getLastPage() + 1), width / 2, bottom + 7, Graphics.TOP | Graphics.HCENTER);
    }

    /** The label of an item with its state: the level number and lock, the option on or off, the chosen difficulty. */
    private static String itemLabel(int[] items, int item) {
        String label = String.valueOf(getText(items[item * 4]));
        int value = items[item * 4 + 1];
        switch (items[item * 4 + 2]) {
            case ITEM_LEVEL:
                label += " " + (value + 1);
                if (value > GameCanvas.unlockedLevel) {
                    label += " - " + getText(1013);
                }
                break;
            case ITEM_OPTION:
                label += ": " + getText(options[value] ? 1014 : 1015);
                break;
            case ITEM_DIFFICULTY:
                if (value == GameCanvas.difficulty) {
                    label += " *";
                }
                break;
        }
        return label;
    }

    /** The flags of the touch area under (x, y) as drawLoading laid it out: an item, -1 or -2 for the soft keys, -3 for none. */
    public static int entryAt(int x, int y) {
        if (GameCanvas.activeEntries == null) {
            return -3;
        }
        int entry = GameCanvas.findEntry(x, y);
        return entry < 0 ? -3 : GameCanvas.activeEntries[entry][2] >> 16;
    }

    /** Makes screen id the current one, from its first item and page; its touch areas come with its next paint. */
    public static void loadScreen(int id) {
        if (screenItems == null) {
            readScreens();
        }
        currentScreen = id;
        leftTarget = screenInfo[id][1];
        rightTarget = screenInfo[id][2];
        selectedItem = pageIndex = scrollX = scrollY = 0;
        GameCanvas.clearEntries();
        GameCanvas.instance.clickCount = 0;
    }

    /** Opens screen id over the current one, which closeScreen gives back with its selection. */
    public static void openScreen(int id) {
        screenStack.addElement(new int[] {currentScreen, selectedItem});
        loadScreen(id);
    }

    /**
     * Goes back a screen. The last one gives the level back when it was opened over a level in
     * play, and otherwise leads to the main menu; the main menu itself stays.
     */
    public static void closeScreen() {
        if (!screenStack.isEmpty()) {
            int[] back = (int[]) screenStack.lastElement();
            screenStack.removeElementAt(screenStack.size() - 1);
            loadScreen(back[0]);
            selectedItem = back[1];
            showSelected();
        } else if (currentScreen != MAIN_MENU) {
            command(!GameCanvas.inMenu && (GameCanvas.gameOver || GameCanvas.state == 101 || GameCanvas.state == 102)
                    ? COMMAND_RESUME : COMMAND_MENU);
        }
    }

    /** Chooses the selected item. A locked level and a paged item do nothing. */
    public static void confirmScreen() {
        int[] items = screenItems[currentScreen];
        if (items.length == 0) {
            return;
        }
        int value = items[selectedItem * 4 + 1], target = items[selectedItem * 4 + 3];
        GameCanvas canvas = GameCanvas.instance;
        switch (items[selectedItem * 4 + 2]) {
            case ITEM_SCREEN:
                openScreen(target);
                break;
            case ITEM_DIFFICULTY:
                GameCanvas.difficulty = value;
                if (target >= 0) {
                    openScreen(target);
                } else {
                    closeScreen();
                }
                break;
            case ITEM_LEVEL:
                if (value > GameCanvas.unlockedLevel) {
                    break;
                }
                canvas.checkpoint = value;
                canvas.pendingLevel = -1;
                screenStack.removeAllElements();
                screenActive = false;
                GameCanvas.inMenu = false;
                canvas.changeState(101);
                break;
            case ITEM_OPTION:
                options[value] = !options[value];
                break;
            case ITEM_COMMAND:
                command(value);
                break;
            case ITEM_END:
                // The closing sequence (states 120 to 123) ends in the menu when returnToMenu is set.
                returnToMenu = value == 1;
                screenStack.removeAllElements();
                screenActive = false;
                canvas.setState(120);
                break;
            case ITEM_EXIT:
                instance.destroyApp(true);
                instance.notifyDestroyed();
                break;
        }
    }

    /** Scrolls the current screen so that the selected item shows. */
    private static void showSelected() {
        int row = rowHeight(), view = viewBottom() - viewTop();
        if (selectedItem * row + scrollY < 0) {
            scrollY = -selectedItem * row;
        }
        if ((selectedItem + 1) * row + scrollY > view) {
            scrollY = view - (selectedItem + 1) * row;
        }
    }

    public static void nextItem() {
        int count = screenItems[currentScreen].length / 4;
        if (count > 0) {
            selectedItem = (selectedItem + 1) % count;
            showSelected();
        }
    }

    public static void previousItem() {
        int count = screenItems[currentScreen].length / 4;
        if (count > 0) {
            selectedItem = (selectedItem + count - 1) % count;
            showSelected();
        }
    }

    public static void nextPage() {
        if (pageIndex < getLastPage()) {
            pageIndex++;
        }
        scrollX = 0;
    }

    public static void previousPage() {
        if (pageIndex > 0) {
            pageIndex--;
        }
        scrollX = 0;
    }

    /** The last page of the current screen's paged item, 0 without one. */
    public static int getLastPage() {
        int[] items = screenItems[currentScreen];
        for (int i = 2; i < items.length; i += 4) {
            if (items[i] == ITEM_PAGES) {
                return items[i - 1] - 1;
            }
        }
        return 0;
    }

    /** The main menu as the only screen: the menu states 2 and 5 and GameMenu open it. */
    public static void showMainMenu() {
        screenStack.removeAllElements();
        loadScreen(MAIN_MENU);
        GameCanvas.inMenu = true;
        screenActive = true;
    }

    /**
     * The screens' commands, which the level's bottom bar calls too: COMMAND_MENU leaves for the
     * main menu, COMMAND_RESUME gives the level back, COMMAND_HELP shows the help pages.
     */
    public static void command(int id) {
        GameCanvas canvas = GameCanvas.instance;
        GameCanvas.handleKeyAction(id);
        switch (id) {
            case COMMAND_MENU:
                screenStack.removeAllElements();
                screenActive = false;
                GameCanvas.inMenu = true;
                GameCanvas.gameOver = false;
                openMenu();
                canvas.changeState(5);
                break;
            case COMMAND_RESUME:
                screenStack.removeAllElements();
                canvas.onResume();
                screenActive = false;
                break;
            case COMMAND_HELP:
                screenStack.removeAllElements();
                loadScreen(13);
                screenActive = true;
                break;
        }
    }

    public static int angleDelta(int[] from, int[] to) {
        return 0;
    }
}
