package temp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's texts in the current language, and the measuring, wrapping and drawing of them,
 * drawn with the device's font.
 */
public class ImageFont {
    private static final Font FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * The font is fixed, so the line height and the width of 'W' are measured only once.
     */
    public static int lineHeight = FONT.getHeight();
    public static int charWidth = FONT.charWidth('W');

    /** The text table, by text id. */
    public String[] strings;

    public static int stringWidth(String s) {
        return FONT.stringWidth(s);
    }

    /** Lines of s once wrapped at spaces to width. */
    public static int countLines(int width, String s) {
        return wrap(width, s).size();
    }

    /** Wraps at spaces to width; a '\n' in s ends a line too. A word wider than width stands alone. */
    private static Vector wrap(int width, String s) {
        Vector lines = new Vector();
        int start = 0;
        // Using <= keeps a final empty line. "a\n" gives "a" and "", and "" gives one empty line.
        // The loop ends when start reaches length + 1.
        while (start <= s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0)
                end = s.length();
            String line = "";
            int word = start;
            while (word < end) {
                int space = s.indexOf(' ', word);
                // A space beyond the '\n' belongs to the next line, so the word ends at the break.
                if (space < 0 || space > end)
                    space = end;
                String next = line.length() == 0 ? s.substring(word, space) : line + " " + s.substring(word, space);
                // The check on an empty line places an overlong word on a line of its own, so the
                // loop always moves forward.
                if (line.length() > 0 && FONT.stringWidth(next) > width) {
                    lines.addElement(line);
                    line = s.substring(word, space);
                } else {
                    line = next;
                }
                word = space + 1;
            }
            lines.addElement(line);
            start = end + 1;
        }
        return lines;
    }

    /**
     * Draws lines firstLine..lastLine (1-based, inclusive) of s wrapped to width, the first of them
     * at y. Centred lines are centred on x; otherwise x is their left edge.
     */
    public void drawText(Graphics g, int x, int y, int width, int firstLine, int lastLine, String s, boolean centred) {
        Vector lines = wrap(width, s);
        // Line numbers are 1-based. A lastLine past the end of the text stops at the last line.
        for (int i = firstLine; i <= lastLine && i <= lines.size(); i++) {
            String line = (String) lines.elementAt(i - 1);
            drawString(g, centred ? x - FONT.stringWidth(line) / 2 : x, y + (i - firstLine) * lineHeight, line);
        }
    }

    public void drawCentered(Graphics g, int x, int y, String s) {
        drawString(g, x - FONT.stringWidth(s) / 2, y, s);
    }

    public void drawString(Graphics g, int x, int y, String s) {
        // Callers leave the clip on the last sprite they drew.
        g.setClip(0, 0, Short.MAX_VALUE, Short.MAX_VALUE);
        g.setFont(FONT);
        g.setColor(0);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Loads the texts of language lang (0..4) from /lang/lang.txt, one text a line. */
    public void loadLanguage(int lang) {
        Vector texts = new Vector();
        try {
            InputStream in = getClass().getResourceAsStream("/lang/" + lang + ".txt");
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            // Every '\r' is dropped, so files with CRLF line ends load the same texts as files
            // with LF.
            for (int c = reader.read(); c != -1; c = reader.read()) {
                if (c == '\n') {
                    texts.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            // A last text without a trailing newline is still kept, but an empty last line adds no
            // text.
            if (line.length() > 0)
                texts.addElement(line.toString());
            reader.close();
        } catch (IOException e) {
            // On a read error, the texts read so far still make up the table.
            e.printStackTrace();
        }
        strings = new String[texts.size()];
        texts.copyInto(strings);
    }
}
