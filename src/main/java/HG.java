import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;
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
    /** 10 shorts a record: [1] frames per row, [2] rows of frames, [3] anchor, [4] width, [5] height, [6] x offset, [7] y offset, [8] group, [9] needed. */
    public static short[] constants;
    // The callers read the one table under these names too.
    public static short[] values, gameValues, resources, layoutValues, spriteInfo, spriteData, frameData;
    /** One entry a record, its name in the records resource; only its length is read. */
    public static String[] resourceFiles;
    public static short[] metrics;
    /** animTable[id] = {sprite, ticks a frame is held, 1 to loop, frame...}; the resource anims. */
    public static short[][] animTable;
    /** The blank placeholder sheet of each record while it is needed; the art is missing. */
    public static Image[] images;

    // ---------------------------------------------------------------- input
    public static int[] prevPoint = new int[2], curPoint = new int[2];

    // ---------------------------------------------------------------- options and sound
    /** [1] music, [2] sound effects, [3] vibration, [6] hints. */
    public static boolean[] options = new boolean[8];
    /** True once setup has made the fonts, colours and option defaults, so text and sound can be used. */
    public static boolean setupDone;
    /** Tone players by sound id, made on first use (finishLoading makes those of SOUNDS); null where the device gives none. */
    private static Player[] players = new Player[32];
    private static final byte[] SOUNDS = {1, 2, 5, 6, 12, 15, 16, 20, 22};
    private static int queuedSound = -1, music = -1, keptMusic = -1;

    // ---------------------------------------------------------------- record store
    public static DataInputStream inputStream;
    public static DataOutputStream outputStream;
    public static ByteArrayInputStream saveIndex;
    public static ByteArrayOutputStream saveData;
    public static int saveVersion;
    private static RecordStore store;

    // ---------------------------------------------------------------- text
    private static Hashtable texts = new Hashtable();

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
        loadRecords();
        GameCanvas canvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        canvas.changeState(1);
        // The frame loop's clock starts now, so its first frame gap is not the whole epoch.
        GameCanvas.lastFrameTime = System.currentTimeMillis();
        Display.getDisplay(this).callSerially(canvas);
    }

    /** The host pauses (a call, a minimised window): the canvas pauses as on losing the screen, keeping the music. */
    protected void pauseApp() {
        GameCanvas.instance.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        stopAllSounds();
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // ---------------------------------------------------------------- start
    /** Reads the image record table (resource records) into constants and its other names. */
    static void loadRecords() {
        Vector rows = readRows("/records");
        int count = 0;
        for (int i = 0; i < rows.size(); i++) {
            count = Math.max(count, Integer.parseInt(((String[]) rows.elementAt(i))[0]) + 1);
        }
        constants = values = gameValues = resources = layoutValues = spriteInfo = spriteData = frameData = new short[count * 10];
        resourceFiles = new String[count];
        images = new Image[count];
        for (int i = 0; i < rows.size(); i++) {
            String[] row = (String[]) rows.elementAt(i);
            int id = Integer.parseInt(row[0]);
            resourceFiles[id] = row[1];
            for (int k = 1; k <= 8; k++) {
                constants[id * 10 + k] = Short.parseShort(row[k + 1]);
            }
        }
    }

    /** Reads the animation table (resource anims) and the metrics table (resource metrics). */
    public static void prepare() {
        animTable = new short[128][];
        Vector rows = readRows("/anims");
        for (int i = 0; i < rows.size(); i++) {
            String[] row = (String[]) rows.elementAt(i);
            short[] anim = new short[row.length - 1];
            for (int k = 1; k < row.length; k++) {
                anim[k - 1] = Short.parseShort(row[k]);
            }
            animTable[Integer.parseInt(row[0])] = anim;
        }
        rows = readRows("/metrics");
        metrics = new short[90];
        for (int i = 0; i < rows.size(); i++) {
            String[] row = (String[]) rows.elementAt(i);
            metrics[Integer.parseInt(row[0])] = Short.parseShort(row[1]);
        }
    }

    /** Loads the texts (resource strings, one language: the locale is not used). */
    public static void setLocale(String locale) {
        Vector lines = readLines("/strings");
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int tab = line.indexOf('\t');
            StringBuffer text = new StringBuffer(line.substring(tab + 1));
            // A literal backslash-n in the resource is a line break.
            for (int at; (at = text.toString().indexOf("\\n")) >= 0;) {
                text.delete(at, at + 2).insert(at, '\n');
            }
            texts.put(new Integer(Integer.parseInt(line.substring(0, tab))), text.toString());
        }
    }

    /** Makes the fonts and colours the canvas draws with and sets the option defaults. */
    public static void setup() {
        GameCanvas.fonts = new Font[] {
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), // 0 menu items
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), // 1 loading text, result titles
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), // 2 small menu text
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), // 3 pause text, piece hints
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE), // 4 menu titles
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), // 5 page text
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), // 6 page headings
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), // 7 page list items
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE)}; // 8 stage messages
        GameCanvas.colors = new int[] {
                0xFFFFFF, // 0 text on the background: loading, pause
                0xC8C8C8, // 1 dimmed text
                0xFFE080, // 2 highlighted text
                0x000000, // 3 background: screen clears, side bars, hint shadow
                0x404040, // 4 dark frame
                0xFFD040, // 5 cursor brackets, card outlines, hint dividers
                0xFFFFFF, // 6 page text
                0xFFD040, // 7 page headings
                0xB0D8FF, // 8 page list items
                0xFFA040, // 9 tip heading
                0x80FF80, // 10 gain
                0xFF6060, // 11 loss, warning
                0xFFFFFF, // 12 piece hint
                0x606060, // 13 disabled
                0x000000, // 14 outline of the result texts
                0x202020, // 15 text shadow (drawText)
                0x1C2C3C, // 16 menu background
                0x2E4A66, // 17 menu panel
                0xFFFFFF, // 18 result texts
                0xFFD040, // 19 result headings
                0x3A5A7A, // 20 selected item
                0x24384C, // 21 item
                0xFFFFFF, // 22 item text
                0xFFE080, // 23 selected item text
                0x9AB0C8, // 24 soft-key labels
                0x101820, // 25 scroll bar
                0x2A3A4A, // 26 panel background
                0x5A7A9A, 0x8CA0B4, 0xE0E8F0, 0x3C6E3C, 0x6E3C3C, 0xC0A060, 0x7090B0, 0x304050, 0x506070, // 27-35
                0x303848, // 36 bottom bar
                0xFFFFFF, 0xFFC0C0, 0xC0FFC0, 0xC0C0FF, // 37-40
                0x87CEEB, // 41 theme 0 sky
                0x6B8E23, // 42 theme 0 ground under the strip
                0xE8A060, // 43 theme 1 sky
                0x182848, // 44 theme 2 sky
                0x3A2A1A, 0x5A4A3A, 0x7A6A5A}; // 45-47
        // The title and loading pages' background, light under their colors[3] text and bar.
        GameCanvas.backgroundColor = 0xC8C8C8;
        options[2] = options[3] = options[6] = true;
        setupDone = true;
    }

    /** The last start step: makes the tone players of the sounds the game names. */
    public static void finishLoading() {
        for (int i = 0; i < SOUNDS.length; i++) {
            player(SOUNDS[i]);
        }
    }

    /**
     * Makes the placeholder of every needed record (flag [9]) that has none and drops those of the
     * records no longer needed; the loading bar moves on as they are made.
     */
    public static boolean loadPending() {
        int missing = 0;
        for (int id = 0; id < images.length; id++) {
            if (constants[id * 10 + 9] == 0) {
                images[id] = null;
            } else if (images[id] == null) {
                missing++;
            }
        }
        for (int id = 0; id < images.length; id++) {
            if (constants[id * 10 + 9] != 0 && images[id] == null) {
                images[id] = placeholder(id);
                LoaderThread.progress += (100 - LoaderThread.progress) / missing--;
            }
        }
        return true;
    }

    /** A sheet of the record's frame grid, each frame a coloured border over a faint fill. */
    private static Image placeholder(int id) {
        int w = constants[id * 10 + 4], h = constants[id * 10 + 5];
        int width = w * constants[id * 10 + 1], height = h * constants[id * 10 + 2];
        int colour = (id * 0x9E3779B1 >>> 8 | 0x404040) & 0xFFFFFF;
        int[] rgb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean edge = x % w == 0 || y % h == 0 || x % w == w - 1 || y % h == h - 1;
                rgb[y * width + x] = (edge ? 0xFF000000 : 0x50000000) | colour;
            }
        }
        return Image.createRGBImage(rgb, width, height, true);
    }

    /** The lines of a text resource, trimmed, without blank lines and # comments. */
    private static Vector readLines(String name) {
        Vector lines = new Vector();
        try {
            InputStream in = HG.class.getResourceAsStream(name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0;) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            for (int start = 0, end; start < text.length(); start = end + 1) {
                if ((end = text.indexOf('\n', start)) < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end).trim();
                if (line.length() > 0 && line.charAt(0) != '#') {
                    lines.addElement(line);
                }
            }
        } catch (Exception e) {
        }
        return lines;
    }

    /** The lines of a table resource, each split at spaces and tabs into a String[]. */
    private static Vector readRows(String name) {
        Vector rows = readLines(name);
        for (int i = 0; i < rows.size(); i++) {
            String line = (String) rows.elementAt(i);
            Vector words = new Vector();
            for (int start = 0, end; start < line.length(); start = end + 1) {
                end = start;
                while (end < line.length() && line.charAt(end) != ' ' && line.charAt(end) != '\t') {
                    end++;
                }
                if (end > start) {
                    words.addElement(line.substring(start, end));
                }
            }
            String[] row = new String[words.size()];
            words.copyInto(row);
            rows.setElementAt(row, i);
        }
        return rows;
    }

    // ---------------------------------------------------------------- sprites
    /**
     * Draws a frame of a record at (x, y) moved by the record's offsets and placed by its anchor.
     * A frame with 0x4000 is a linear index (column = index % frames per row); otherwise its low
     * nibble is the column and the next nibble the row. A record not loaded or below 0 draws nothing.
     */
    public static void drawSprite(Graphics g, int x, int y, int id, int frame) {
        // Read once: the loader may drop the sheet meanwhile.
        Image image = id < 0 ? null : images[id];
        if (image == null) {
            return;
        }
        int r = id * 10, w = constants[r + 4], h = constants[r + 5], column, row;
        if ((frame & 0x4000) != 0) {
            column = (frame & 0x3FFF) % constants[r + 1];
            row = (frame & 0x3FFF) / constants[r + 1];
        } else {
            column = frame & 0xF;
            row = frame >> 4 & 0xFF;
        }
        x += constants[r + 6];
        y += constants[r + 7];
        int anchor = constants[r + 3];
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.drawImage(image, x - column * w, y - row * h, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /** An animation: [0] animation id (-1 none), [1] its frame index, [2] record, [3] frame, [4] ticks on that frame. */
    public static short[] newAnimation(int sprite) {
        short[] anim = new short[5];
        anim[0] = -1;
        anim[2] = (short) sprite;
        return anim;
    }

    /** Starts animation animId at its first frame; -1 stops animating and leaves the record and frame. */
    public static void setAnimation(short[] anim, int animId) {
        anim[0] = (short) animId;
        if (animId < 0) {
            return;
        }
        anim[1] = anim[4] = 0;
        anim[2] = animTable[animId][0];
        anim[3] = animTable[animId][3];
    }

    /** One game frame on: moves a[3] to the next frame once the current one was held long enough. */
    public static void animate(short[] anim) {
        if (anim[0] < 0) {
            return;
        }
        short[] frames = animTable[anim[0]];
        if (++anim[4] < frames[1]) {
            return;
        }
        anim[4] = 0;
        if (anim[1] + 4 < frames.length) {
            anim[1]++;
        } else if (frames[2] == 1) {
            anim[1] = 0;
        }
        anim[3] = frames[3 + anim[1]];
    }

    public static void drawAnimation(Graphics g, short[] anim, int x, int y) {
        drawSprite(g, x, y, anim[2], anim[3]);
    }

    // ---------------------------------------------------------------- text
    public static String getText(int id) {
        return (String) texts.get(new Integer(id));
    }

    /**
     * Breaks text into lines no wider than width (line i no wider than firstWidths[i] where given),
     * at spaces and at the line breaks in the text; a word wider than a line is cut. At least one line.
     */
    public static Vector wrapText(String text, Font font, int width, int[] firstWidths) {
        Vector lines = new Vector();
        int start = 0;
        while (true) {
            int lineWidth = firstWidths != null && lines.size() < firstWidths.length ? firstWidths[lines.size()] : width;
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            int cut = end;
            if (font.substringWidth(text, start, end - start) > lineWidth) {
                // The last space before which the line still fits, else as many characters as fit.
                cut = text.lastIndexOf(' ', end - 1);
                while (cut > start && font.substringWidth(text, start, cut - start) > lineWidth) {
                    cut = text.lastIndexOf(' ', cut - 1);
                }
                if (cut <= start) {
                    for (cut = start + 1; cut < end && font.substringWidth(text, start, cut + 1 - start) <= lineWidth; cut++) {
                    }
                    lines.addElement(text.substring(start, cut));
                    start = cut;
                    continue;
                }
            }
            lines.addElement(text.substring(start, cut));
            if (cut == text.length()) {
                return lines;
            }
            start = cut + 1;
        }
    }

    public static int getFontHeight(int font) {
        return GameCanvas.fonts[font].getHeight();
    }

    public static int getStringWidth(String text, Font font) {
        return font.stringWidth(text);
    }

    /**
     * Draws text in rgb. Style 1 outlines it in rgb2 (its eight neighbours first), style 2 gives it
     * a shadow in rgb2 one pixel right and down; with both the outline wins, as in GameCanvas.drawText.
     */
    public static void drawString(Graphics g, int x, int y, String text, int font, int anchor, int style, int rgb, int rgb2) {
        g.setFont(GameCanvas.fonts[font]);
        g.setColor(rgb2);
        if ((style & 1) != 0) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    g.drawString(text, x + dx, y + dy, anchor);
                }
            }
        } else if ((style & 2) != 0) {
            g.drawString(text, x + 1, y + 1, anchor);
        }
        g.setColor(rgb);
        g.drawString(text, x, y, anchor);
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

    public static int newSeed(boolean useSeeded) {
        return (useSeeded ? seeded : random).nextInt();
    }

    public static void setSeed(int seed) {
        seeded.setSeed(seed);
    }

    // ---------------------------------------------------------------- options and sound
    public static boolean isOptionOn(int option) {
        return options[option];
    }

    /** Queues a sound for the next frame: 1, 2 and 5 are music (option [1]), the rest effects (option [2]). */
    public static void playSound(int id) {
        if (options[isMusic(id) ? 1 : 2]) {
            queuedSound = id;
        }
    }

    /** Whether sound id is playing. */
    public static boolean isPlaying(int id) {
        return players[id] != null && players[id].getState() == Player.STARTED;
    }

    /** Stops every sound. */
    public static void stopAllSounds() {
        keptMusic = -1;
        stopSounds();
    }

    /** Stops every sound, keeping the music that played for restoreMusic (the game pauses). */
    public static void pauseSounds() {
        keptMusic = music >= 0 && isPlaying(music) ? music : -1;
        stopSounds();
    }

    /** Plays again the music pauseSounds kept. */
    public static void restoreMusic() {
        if (keptMusic >= 0) {
            playSound(keptMusic);
            keptMusic = -1;
        }
    }

    /** Each frame: starts the queued sound; music first stops what plays. */
    public static void tickSound() {
        int id = queuedSound;
        queuedSound = -1;
        if (id < 0 || player(id) == null) {
            return;
        }
        if (isMusic(id)) {
            stopSounds();
            music = id;
        }
        try {
            players[id].stop();
            players[id].setMediaTime(0);
            players[id].start();
        } catch (Exception e) {
        }
    }

    /** The tone player of sound id, made the first time; music 1 and 5 loop. */
    private static Player player(int id) {
        if (players[id] == null) {
            try {
                Player player = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
                player.realize();
                ((ToneControl) player.getControl("ToneControl")).setSequence(tones(id));
                if (id == 1 || id == 5) {
                    player.setLoopCount(-1);
                }
                players[id] = player;
            } catch (Exception e) {
                // No tone player (MicroEmulator gives none): the sound stays silent.
            }
        }
        return players[id];
    }

    private static boolean isMusic(int id) {
        return id == 1 || id == 2 || id == 5;
    }

    private static void stopSounds() {
        queuedSound = -1;
        for (int id = 0; id < players.length; id++) {
            try {
                if (players[id] != null) {
                    players[id].stop();
                }
            } catch (Exception e) {
            }
        }
    }

    /** Plain tones for the missing sounds: note and length pairs after version and tempo. */
    private static byte[] tones(int id) {
        byte[] notes;
        switch (id) {
            case 1: // menu music
                notes = new byte[] {60, 8, 64, 8, 67, 8, 64, 8, 65, 8, 69, 8, 67, 16, ToneControl.SILENCE, 16};
                break;
            case 2: // result
                notes = new byte[] {72, 8, 76, 8, 79, 8, 84, 24};
                break;
            case 5: // the run
                notes = new byte[] {55, 8, 59, 8, 62, 8, 59, 8, 57, 8, 60, 8, 64, 16, ToneControl.SILENCE, 8};
                break;
            case 6: // key
                notes = new byte[] {84, 2};
                break;
            case 12: // tool
                notes = new byte[] {50, 4, 45, 6};
                break;
            case 16: // heavy piece set down
                notes = new byte[] {43, 6};
                break;
            case 20: // splash
                notes = new byte[] {38, 4, 36, 6};
                break;
            case 22: // critter
                notes = new byte[] {88, 2, 91, 2};
                break;
            default: // 15, a piece set down, and the others
                notes = new byte[] {(byte) (48 + id % 36), 4};
                break;
        }
        byte[] sequence = new byte[4 + notes.length];
        sequence[0] = ToneControl.VERSION;
        sequence[1] = 1;
        sequence[2] = ToneControl.TEMPO;
        sequence[3] = 30;
        System.arraycopy(notes, 0, sequence, 4, notes.length);
        return sequence;
    }

    // ---------------------------------------------------------------- record store
    /** Whether record id holds data. */
    public static boolean hasRecord(int id) {
        return readRecord(id) != null;
    }

    /** Opens the record store and adds empty records until record id exists. */
    public static void openStore(int id) {
        try {
            if (store == null) {
                store = RecordStore.openRecordStore("HG", true);
            }
            while (store.getNextRecordID() <= id) {
                store.addRecord(null, 0, 0);
            }
        } catch (Exception e) {
        }
    }

    /** The data of record id, null when it is absent or empty. */
    public static byte[] readRecord(int id) {
        try {
            openStore(0);
            return store.getRecord(id);
        } catch (Exception e) {
            return null;
        }
    }

    /** Stores data (null: none) as record id. */
    public static void writeRecord(int id, byte[] data) {
        if (data == null) {
            data = new byte[0];
        }
        openStore(id);
        try {
            store.setRecord(id, data, 0, data.length);
        } catch (Exception e) {
        }
    }

    /** Starts a record in saveData, written through outputStream. */
    public static void beginWrite() {
        saveData = new ByteArrayOutputStream();
        outputStream = new DataOutputStream(saveData);
    }

    /** Stores what was written since beginWrite as record id. */
    public static void endWrite(int id) {
        writeRecord(id, saveData.toByteArray());
    }

    /** Opens record id for reading through inputStream. */
    public static void beginRead(int id) {
        saveIndex = new ByteArrayInputStream(readRecord(id));
        inputStream = new DataInputStream(saveIndex);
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
    /** The least scrollY of the current screen, 0 when its items fit; paintScreen sets it. */
    public static int minScrollY;

    /**
     * Reads the screens resource: a line "screen id title leftTarget rightTarget" starts a screen,
     * and each item line after it is "type label value target", type a single character.
     */
    private static void readScreens() {
        Vector rows = readRows("/screens"), heads = new Vector(), lists = new Vector();
        int last = 0;
        Vector items = null;
        for (int i = 0; i < rows.size(); i++) {
            String[] row = (String[]) rows.elementAt(i);
            if (row[0].equals("screen")) {
                int[] head = {Integer.parseInt(row[1]), Integer.parseInt(row[2]), Integer.parseInt(row[3]), Integer.parseInt(row[4])};
                last = Math.max(last, head[0]);
                heads.addElement(head);
                lists.addElement(items = new Vector());
            } else {
                items.addElement(new int[] {Integer.parseInt(row[1]), Integer.parseInt(row[2]), row[0].charAt(0), Integer.parseInt(row[3])});
            }
        }
        screenInfo = new int[last + 1][];
        screenItems = new int[last + 1][];
        for (int i = 0; i < heads.size(); i++) {
            int[] head = (int[]) heads.elementAt(i);
            items = (Vector) lists.elementAt(i);
            screenInfo[head[0]] = new int[] {head[1], head[2], head[3]};
            screenItems[head[0]] = new int[items.size() * 4];
            for (int j = 0; j < items.size(); j++) {
                System.arraycopy(items.elementAt(j), 0, screenItems[head[0]], j * 4, 4);
            }
        }
    }

    private static int viewTop() {
        return getFontHeight(4) + 20;
    }

    private static int viewBottom() {
        return GameCanvas.screenHeight - getFontHeight(0) - 16;
    }

    private static int rowHeight() {
        return getFontHeight(0) + 14;
    }

    /**
     * Paints the current screen in the menu colours and fonts, and lays out its touch areas:
     * the flags of an item's area hold the item, -1 the left soft key's, -2 the right one's.
     */
    public static void paintScreen(Graphics g) {
        int width = GameCanvas.screenWidth, height = GameCanvas.screenHeight;
        int[] items = screenItems[currentScreen];
        int[] colors = GameCanvas.colors;
        int count = items.length / 4, top = viewTop(), bottom = viewBottom(), row = rowHeight();
        g.setClip(0, 0, width, height);
        g.setColor(colors[16]);
        g.fillRect(0, 0, width, height);
        String title = getText(screenInfo[currentScreen][0]);
        if (title != null) {
            g.setColor(colors[2]);
            g.setFont(GameCanvas.fonts[4]);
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
            g.setColor(colors[i == selectedItem ? 20 : 21]);
            g.fillRect(6, y, width - 12, row - 2);
            boolean locked = items[i * 4 + 2] == ITEM_LEVEL && items[i * 4 + 1] > GameCanvas.unlockedLevel;
            g.setColor(colors[locked ? 13 : i == selectedItem ? 23 : 22]);
            g.setFont(GameCanvas.fonts[0]);
            g.drawString(itemLabel(items, i), width / 2, y + 6, Graphics.TOP | Graphics.HCENTER);
        }
        g.setClip(0, 0, width, height);
        g.setColor(colors[24]);
        g.setFont(GameCanvas.fonts[0]);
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
            GameCanvas.createText(text, 9, width - 24, bottom - top, 5, 0x21);
            GameCanvas.paintText(9, 12 - scrollX, top + 4, GameCanvas.colors[6], GameCanvas.colors[6], g);
        }
        g.setClip(0, 0, width, GameCanvas.screenHeight);
        g.setColor(GameCanvas.colors[1]);
        g.setFont(GameCanvas.fonts[0]);
        g.drawString((pageIndex + 1) + " / " + (getLastPage() + 1), width / 2, bottom + 7, Graphics.TOP | Graphics.HCENTER);
    }

    /** The label of an item with its state: the level number and lock, the option on or off, the chosen difficulty. */
    private static String itemLabel(int[] items, int item) {
        String label = String.valueOf(getText(items[item * 4]));
        int value = items[item * 4 + 1];
        switch (items[item * 4 + 2]) {
            case ITEM_LEVEL:
                label = getText(1012) + " " + (value + 1) + ": " + label;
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

    /** The flags of the touch area under (x, y) as paintScreen laid it out: an item, -1 or -2 for the soft keys, -3 for none. */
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
        if (id == ACHIEVEMENTS) {
            listAchievements();
        }
        currentScreen = id;
        leftTarget = screenInfo[id][1];
        rightTarget = screenInfo[id][2];
        selectedItem = pageIndex = scrollX = scrollY = 0;
        GameCanvas.clearEntries();
        GameCanvas.instance.clickCount = 0;
        // A level list opens on the next level, which a result sets in lastCheckpoint.
        if (screenItems[id].length > 0 && screenItems[id][2] == ITEM_LEVEL) {
            selectedItem = Math.min(GameCanvas.instance.lastCheckpoint, screenItems[id].length / 4 - 1);
            showSelected();
        }
    }

    /** The screen state 110 opens after a result that brought achievements; an item of it names one. */
    public static final int ACHIEVEMENTS = 32, ITEM_ACHIEVEMENT = 'A';

    /** Lists the achievements of the run on screen 32: bit n of newAchievements is text 4000 + n. */
    private static void listAchievements() {
        int bits = GameCanvas.instance.newAchievements, count = 0;
        for (int n = 0; n < 32; n++) {
            count += bits >>> n & 1;
        }
        int[] items = new int[count * 4];
        for (int n = 0, i = 0; n < 32; n++) {
            if ((bits >>> n & 1) != 0) {
                items[i++] = 4000 + n;
                items[i++] = n;
                items[i++] = ITEM_ACHIEVEMENT;
                items[i++] = -1;
            }
        }
        screenItems[ACHIEVEMENTS] = items;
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
                // Music switched off stops at once; switched on in the menus, the menu's comes back.
                if (value == 1 && !options[1]) {
                    stopAllSounds();
                } else if (value == 1 && GameCanvas.inMenu) {
                    playSound(1);
                }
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

    /** The main menu as the only screen, with its music: the menu states 2 and 5 and GameMenu open it. */
    public static void showMainMenu() {
        screenStack.removeAllElements();
        loadScreen(MAIN_MENU);
        GameCanvas.inMenu = true;
        screenActive = true;
        playSound(1);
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
                stopAllSounds();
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

    /** The turn from one point to the other about the origin, in degrees, -180 to 179. */
    public static int angleDelta(int[] from, int[] to) {
        int delta = angle(to[0], to[1]) - angle(from[0], from[1]);
        if (delta >= 180) {
            delta -= 360;
        } else if (delta < -180) {
            delta += 360;
        }
        return delta;
    }

    /** The direction of (x, y) in degrees, 0 to 359 (CLDC has no atan2). */
    private static int angle(int x, int y) {
        int ax = Math.abs(x), ay = Math.abs(y);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        // atan(z) for z in [0, 1] is about 45z + 15.6z(1 - z) degrees.
        float z = (float) Math.min(ax, ay) / Math.max(ax, ay);
        float degrees = 45f * z + 15.6f * z * (1f - z);
        if (ay > ax) {
            degrees = 90f - degrees;
        }
        if (x < 0) {
            degrees = 180f - degrees;
        }
        if (y < 0) {
            degrees = 360f - degrees;
        }
        return (int) (degrees + 0.5f) % 360;
    }
}
