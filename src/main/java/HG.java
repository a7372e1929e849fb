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
    public static void drawLoading(Graphics g) {
    }

    public static void loadScreen(int id) {
    }

    public static void openScreen(int id) {
    }

    public static void closeScreen() {
    }

    public static void confirmScreen() {
    }

    public static void nextItem() {
    }

    public static void previousItem() {
    }

    public static void nextPage() {
    }

    public static void previousPage() {
    }

    public static int getLastPage() {
        return 0;
    }

    public static void command(int id) {
    }

    public static int angleDelta(int[] from, int[] to) {
        return 0;
    }
}
