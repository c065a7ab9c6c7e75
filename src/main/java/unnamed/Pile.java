package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A pile of cards, cards[0] at the bottom. size -1 marks an unused column. Cards offset..lastIndex
 * are the window shown on the board.
 */
public class Pile {
    public Card[] cards;
    public int size;
    public int column;
    public int offset;
    /**
     * With lastIndex -1, no window is set, and draw runs up to the top card.
     */
    public int lastIndex = -1;
    /** The first card of the run that can be moved. */
    public Card runStart;

    public Pile() {
        cards = new Card[0];
    }

    public Pile(int capacity, int column) {
        cards = new Card[capacity];
        this.column = column;
    }

    public Card top() {
        // This returns null for an empty pile and for an unused one, whose size is -1.
        return size > 0 ? cards[size - 1] : null;
    }

    public void push(Card c) {
        if (size == cards.length) {
            // The array grows to 13 slots beyond the current size.
            Card[] grown = new Card[size + 13];
            System.arraycopy(cards, 0, grown, 0, size);
            cards = grown;
        }
        cards[size++] = c;
    }

    public Card pop() {
        if (size <= 0)
            return null;
        Card c = cards[--size];
        cards[size] = null;
        return c;
    }

    /** Takes the card out from wherever it lies; the cards above it move down. */
    public void remove(Card c) {
        for (int i = 0; i < size; i++) {
            if (cards[i] == c) {
                // This shifts the size - 1 - i cards above down by one. A card not in the pile
                // changes nothing.
                System.arraycopy(cards, i + 1, cards, i, size - 1 - i);
                cards[--size] = null;
                return;
            }
        }
    }

    public boolean isRunStart(int i) {
        // Without a runStart, any card counts as the start of a run. Index 0 always counts.
        return runStart == null || i <= 0 || cards[i] == runStart;
    }

    /** Draws the window; the last card drawn shows its whole face. Moving cards are drawn by the canvas. */
    public void draw(Graphics g) {
        // The window is used only when offset <= lastIndex < size. Otherwise drawing goes to the
        // top card; for example, size 5 with lastIndex 7 draws up to index 4.
        int end = (offset <= lastIndex && lastIndex < size) ? lastIndex : size - 1;
        // For an unused pile, end is -2, so nothing is drawn.
        for (int i = Math.max(offset, 0); i <= end; i++) {
            // cards[i + 1] is read only when i < end, so it lies within size. A card under a
            // moving one shows its full face.
            if (!cards[i].moving)
                cards[i].draw(g, i == end || cards[i + 1].moving);
        }
    }

    /** A 16-byte header, then 29 bytes a card. */
    public byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        try {
            // With size -1, only the 16-byte header is written.
            data.writeInt(size);
            data.writeInt(column);
            data.writeInt(offset);
            data.writeInt(lastIndex);
            for (int i = 0; i < size; i++)
                data.write(cards[i].toBytes());
        } catch (IOException e) {
        }
        return out.toByteArray();
    }

    public void fromBytes(byte[] b) {
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(b));
        try {
            size = data.readInt();
            column = data.readInt();
            offset = data.readInt();
            lastIndex = data.readInt();
            // The array is reused when it is big enough. Otherwise it is sized exactly to the
            // saved count.
            if (cards.length < size)
                cards = new Card[size];
            byte[] block = new byte[29];
            for (int i = 0; i < size; i++) {
                // Each card takes exactly the 29 bytes that Card.toBytes writes.
                data.readFully(block);
                cards[i] = new Card();
                cards[i].fromBytes(block);
            }
        } catch (IOException e) {
        }
        // runStart is not saved and stays null until it is worked out again.
        runStart = null;
    }
}
