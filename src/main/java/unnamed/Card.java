package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import temp.EXLSolitaire8x1;

/**
 * One playing card: its value, where it lies on screen and how it moves there.
 * Positions in fixedX/fixedY and the steps in stepX/stepY are 8.8 fixed point.
 */
public class Card {
    public int rank;
    public int suit;
    public int x;
    public int y;
    public int column;
    public boolean selected;
    public boolean moving;
    public boolean inTableau;
    /**
     * While moving, x is fixedX >> 8. For example, fixedX 0x1280 gives x 18, and the low byte
     * keeps the fraction.
     */
    public int fixedX;
    public int fixedY;
    public int targetX;
    public int targetY;
    public int stepX;
    public int stepY;
    /** Total steps of the current move; step counts up to it. */
    public int steps;
    public int step;
    /** 2 face down for good, 1 face up, 0 turns up during its next move, -1 turns down during it. */
    public int flipState;
    /** The card has landed on the table. */
    public boolean landed;
    /** The card turns over in place. */
    public boolean flipping;

    public Card() {
    }

    /** value 1..52: rank (value - 1) % 13 + 1, suit (value - 1) / 13. */
    public Card(int value, int state) {
        // Value 1 is rank 1 of suit 0, value 14 is rank 1 of suit 1, and value 52 is rank 13 of
        // suit 3.
        rank = (value - 1) % 13 + 1;
        suit = (value - 1) / 13;
        flipState = state;
    }

    public boolean isFaceUp() {
        return flipState == 1;
    }

    /** Suits 0 and 3 share one colour, 1 and 2 the other. */
    public boolean sameColor(Card o) {
        // suit % 3 == 0 holds only for suits 0 and 3.
        return (suit % 3 == 0) == (o.suit % 3 == 0);
    }

    /** One step of the glide; true once the card stands on its target. */
    public boolean moveStep() {
        fixedX += stepX;
        fixedY += stepY;
        x = fixedX >> 8;
        y = fixedY >> 8;
        step++;
        // The last step snaps to the target, so rounding in stepX and stepY leaves no drift.
        if (step >= steps) {
            x = targetX;
            y = targetY;
            return true;
        }
        return false;
    }

    public void draw(Graphics g, boolean full) {
        // This draws through the one canvas held by the MIDlet, so that canvas must exist before
        // any card is drawn.
        SolitaireCanvas canvas = EXLSolitaire8x1.instance.canvas;
        if (isFaceUp())
            canvas.drawCard(g, this, full, false);
        else
            canvas.drawCardBack(g, x, y);
    }

    /** 29 bytes: six ints and five flags. */
    public byte[] toBytes() {
        // 29 bytes is six ints of 4 bytes plus five booleans of 1 byte.
        ByteArrayOutputStream out = new ByteArrayOutputStream(29);
        DataOutputStream data = new DataOutputStream(out);
        try {
            data.writeInt(rank);
            data.writeInt(suit);
            data.writeInt(x);
            data.writeInt(y);
            data.writeInt(column);
            data.writeInt(flipState);
            data.writeBoolean(inTableau);
            data.writeBoolean(landed);
            data.writeBoolean(selected);
            data.writeBoolean(moving);
            data.writeBoolean(flipping);
        } catch (IOException e) {
        }
        return out.toByteArray();
    }

    /** Reads what toBytes wrote; the card comes back at rest. */
    public void fromBytes(byte[] b) {
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(b));
        try {
            rank = data.readInt();
            suit = data.readInt();
            x = data.readInt();
            y = data.readInt();
            column = data.readInt();
            flipState = data.readInt();
            inTableau = data.readBoolean();
            landed = data.readBoolean();
            selected = data.readBoolean();
            // moving and flipping are read and dropped. This keeps the 29-byte layout, and a card
            // saved mid-move comes back at its saved x and y.
            data.readBoolean();
            data.readBoolean();
        } catch (IOException e) {
        }
        // The move's target and step counts are not stored, so any move in progress is dropped.
        moving = false;
        flipping = false;
        step = 0;
    }
}
