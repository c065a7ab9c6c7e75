/*
 * Checks ImageFont with the font the running game's MIDlet holds. It covers line counting by
 * width, drawing a chosen range of lines onto an offscreen image whose pixels are then scanned for
 * ink, and switching the string table by language number.
 */
package temp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ImageFontTest extends GameHarness {

    @Test
    public void countLinesWrapsAtSpacesAndNewLines() {
        int word = ImageFont.stringWidth("word");
        assertEquals(1, ImageFont.countLines(1000, "word word word"));
        // A width of one word plus 2 holds a single word per line, so three words need three
        // lines.
        assertEquals(3, ImageFont.countLines(word + 2, "word word word"));
        assertEquals(2, ImageFont.countLines(1000, "word\nword"));
        // A word wider than the width stands alone on its line.
        assertEquals(2, ImageFont.countLines(1, "longword other"));
    }

    @Test
    public void drawTextDrawsOnlyTheLinesAskedForFromY() {
        Image image = draw(2, 2, "word word word");
        assertTrue(inkInRows(image, 0, ImageFont.lineHeight));
        assertFalse(inkInRows(image, ImageFont.lineHeight, 3 * ImageFont.lineHeight));
        // A last line past the end draws what there is.
        image = draw(1, 9, "word word");
        assertTrue(inkInRows(image, ImageFont.lineHeight, 2 * ImageFont.lineHeight));
        assertFalse(inkInRows(image, 2 * ImageFont.lineHeight, 3 * ImageFont.lineHeight));
    }

    private static Image draw(int first, int last, String text) {
        Image image = Image.createImage(100, 4 * ImageFont.lineHeight);
        Graphics g = image.getGraphics();
        // The clip is one pixel, yet the second case finds ink below it, so that case holds only
        // if drawText sets its own clip.
        g.setClip(0, 0, 1, 1);
        game.midlet.font.drawText(g, 0, 0, ImageFont.stringWidth("word") + 2, first, last, text, false);
        return image;
    }

    private static boolean inkInRows(Image image, int from, int to) {
        int[] row = new int[image.getWidth()];
        for (int y = from; y < to; y++) {
            image.getRGB(row, 0, row.length, 0, y, row.length, 1);
            for (int x = 0; x < row.length; x++)
                if ((row[x] & 0xFFFFFF) != 0xFFFFFF)
                    return true;
        }
        return false;
    }

    @Test
    public void loadLanguageSwitchesTheTexts() {
        ImageFont font = game.midlet.font;
        font.loadLanguage(1);
        assertEquals("Nouvelle partie", font.strings[13]);
        assertEquals(73, font.strings.length);
        // Language 0 is restored so later tests see the English texts.
        font.loadLanguage(0);
        assertEquals("New game", font.strings[13]);
    }
}
