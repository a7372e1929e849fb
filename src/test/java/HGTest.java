import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class HGTest {
    @Test
    public void firstLoadRunsToTheEnd() throws Exception {
        Emulator.firstLoad();
        assertEquals(100, LoaderThread.progress);
        assertTrue(GameCanvas.state != -2);
        // The records the first load needs (groups 18, 20 and those it names) have their sheet,
        // a level's records have none.
        assertNotNull(HG.images[185]);
        assertNotNull(HG.images[167]);
        assertNull(HG.images[0]);
        assertEquals("Loading...", HG.getText(260));
        assertNull(HG.getText(12345));
        assertTrue(GameCanvas.fonts.length >= 9 && GameCanvas.colors.length >= 45);
        // loadProgress wrote a fresh progress record, or read the one there.
        assertTrue(HG.hasRecord(1));
    }

    @Test
    public void drawSpriteClipsTheDecodedFrame() throws Exception {
        Emulator.firstLoad();
        Image sheet = HG.images[203];
        // Record 203: 6 frames a row, 2 rows, 52 x 52, anchored BOTTOM | LEFT. Frame n is colour n + 1.
        int[] rgb = new int[312 * 104];
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = 0xFF000000 | (i / 312 / 52 * 6 + i % 312 / 52 + 1);
        }
        HG.images[203] = Image.createRGBImage(rgb, 312, 104, false);
        try {
            Image target = Image.createImage(200, 200);
            Graphics g = target.getGraphics();
            int[] pixel = new int[1];
            int[][] cases = {{0x12, 9}, {0x4000 | 7, 8}, {3, 4}};
            for (int[] c : cases) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 200, 200);
                HG.drawSprite(g, 60, 160, 203, c[0]);
                target.getRGB(pixel, 0, 1, 60, 108, 1, 1);
                assertEquals(c[1], pixel[0] & 0xFFFFFF);
                target.getRGB(pixel, 0, 1, 111, 159, 1, 1);
                assertEquals(c[1], pixel[0] & 0xFFFFFF);
                // Nothing outside the frame: the clip keeps the sheet's other frames out.
                target.getRGB(pixel, 0, 1, 112, 130, 1, 1);
                assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
                target.getRGB(pixel, 0, 1, 80, 107, 1, 1);
                assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
            }
            // The caller's clip is given back.
            assertEquals(200, g.getClipWidth());
        } finally {
            HG.images[203] = sheet;
        }
    }

    @Test
    public void animationsStepHoldAndLoop() throws Exception {
        Emulator.firstLoad();
        // 75: debris, 2 ticks a frame, loops over 0-3; spawnBurst swaps in its own record.
        short[] debris = HG.newAnimation(142);
        HG.setAnimation(debris, 75);
        debris[2] = 142;
        for (int i = 0; i < 8; i++) {
            HG.animate(debris);
        }
        assertEquals(0, debris[3]);
        HG.animate(debris);
        HG.animate(debris);
        assertEquals(1, debris[3]);
        assertEquals(142, debris[2]);
        // 76: the puff holds its last frame; -1 leaves record and frame alone.
        short[] puff = HG.newAnimation(-1);
        HG.setAnimation(puff, 76);
        assertEquals(138, puff[2]);
        for (int i = 0; i < 40; i++) {
            HG.animate(puff);
        }
        assertEquals(4, puff[3]);
        puff[3] = 2;
        HG.setAnimation(puff, -1);
        HG.animate(puff);
        assertEquals(138, puff[2]);
        assertEquals(2, puff[3]);
    }

    @Test
    public void progressAndRecordsSurviveTheStore() throws Exception {
        GameCanvas canvas = Emulator.firstLoad();
        int unlocked = GameCanvas.unlockedLevel;
        byte rating = canvas.levelCounts[4];
        try {
            GameCanvas.unlockedLevel = 17;
            canvas.levelCounts[4] = 1;
            canvas.saveProgress();
            GameCanvas.unlockedLevel = 0;
            canvas.levelCounts[4] = 3;
            canvas.loadProgress();
            assertEquals(17, GameCanvas.unlockedLevel);
            assertEquals(1, canvas.levelCounts[4]);
        } finally {
            GameCanvas.unlockedLevel = unlocked;
            canvas.levelCounts[4] = rating;
            canvas.saveProgress();
        }
        // A copy as saveCheckpoint makes it, to a record past the last one; empty reads as none.
        HG.writeRecord(9, null);
        assertFalse(HG.hasRecord(9));
        HG.writeRecord(9, HG.readRecord(1));
        assertArrayEquals(HG.readRecord(1), HG.readRecord(9));
    }

    @Test
    public void wrapTextKeepsEachLineWithinItsWidth() throws Exception {
        Emulator.firstLoad();
        Font font = GameCanvas.fonts[5];
        String text = "one two three four five six seven eight nine ten\nnext";
        int width = font.stringWidth("one two three four");
        int[] first = {font.stringWidth("one two")};
        Vector lines = HG.wrapText(text, font, width, first);
        assertEquals("one two", lines.elementAt(0));
        assertEquals("next", lines.lastElement());
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            assertTrue(font.stringWidth(line) <= (i == 0 ? first[0] : width));
            joined.append(i == 0 ? "" : i == lines.size() - 1 ? "\n" : " ").append(line);
        }
        assertEquals(text, joined.toString());
        // A word wider than the line is cut; an empty text is one empty line.
        lines = HG.wrapText("abcdefghijklmnopqrstuvwxyz", font, font.stringWidth("abcdef"), null);
        assertTrue(lines.size() > 1);
        assertTrue(font.stringWidth((String) lines.elementAt(0)) <= font.stringWidth("abcdef"));
        assertEquals(1, HG.wrapText("", font, 10, null).size());
    }

    @Test
    public void angleDeltaTurnsThroughEveryQuadrant() {
        assertEquals(90, HG.angleDelta(new int[] {10, 0}, new int[] {0, 10}));
        assertEquals(-90, HG.angleDelta(new int[] {0, -10}, new int[] {-10, 0}));
        assertEquals(45, HG.angleDelta(new int[] {-10, 10}, new int[] {-10, 0}));
        // Across the half turn the short way round: a small turn, not nearly a whole one.
        assertEquals(12, HG.angleDelta(new int[] {-10, 1}, new int[] {-10, -1}));
    }
}
