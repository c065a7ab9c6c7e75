package temp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import unnamed.SolitaireCanvas;

/**
 * The preferences and best scores, kept in record 1 of the store RS_SOL_8x1. Records 2 to 9 hold
 * the saved game of each game type (gameType + 2); they are created here the first time, each with
 * the one-byte "no saved game" marker, since the game only ever sets them.
 */
public class TemplatePrefClass {
    /**
     * This is static so that startApp can pass it to ImageFont.loadLanguage. load sets it.
     */
    public static int language = 0;
    public boolean soundOn = true;
    public boolean firstLaunch = true;
    /** Five best scores of each game type, 999 for an empty slot. */
    public int[][] bestScores = new int[8][5];
    /** The time of each best score, "00:00" for an empty slot. */
    public String[][] bestTimes = new String[8][5];

    public TemplatePrefClass() {
        // The defaults are set before load, so a first-run record is written with them, and a
        // failed read leaves them in place.
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 5; j++) {
                bestScores[i][j] = 999;
                bestTimes[i][j] = "00:00";
            }
        }
        load();
    }

    /** Reads record 1; on the first run creates records 1 to 9 instead. */
    public void load() {
        try {
            RecordStore store = RecordStore.openRecordStore(SolitaireCanvas.recordStoreName, true);
            try {
                // An empty store means this is the first run.
                if (store.getNumRecords() == 0) {
                    byte[] prefs = toBytes();
                    store.addRecord(prefs, 0, prefs.length);
                    // Record ids start at 1. After record 1, this adds ids 2 to 9, which are 8
                    // one-byte records.
                    while (store.getNextRecordID() <= 9)
                        store.addRecord(new byte[] {0}, 0, 1);
                    return;
                }
                // The fields must be read in exactly the order toBytes writes them.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                language = in.readInt();
                soundOn = in.readBoolean();
                firstLaunch = in.readBoolean();
                for (int i = 0; i < 8; i++) {
                    for (int j = 0; j < 5; j++) {
                        bestScores[i][j] = in.readInt();
                        bestTimes[i][j] = in.readUTF();
                    }
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void save() {
        try {
            RecordStore store = RecordStore.openRecordStore(SolitaireCanvas.recordStoreName, true);
            byte[] prefs = toBytes();
            // This needs record 1 to exist. load creates it on the first run.
            store.setRecord(1, prefs, 0, prefs.length);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The layout is an int language and two booleans, then 40 pairs of int score and UTF time,
     * ordered by game type and then slot.
     */
    private byte[] toBytes() throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(language);
        out.writeBoolean(soundOn);
        out.writeBoolean(firstLaunch);
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 5; j++) {
                out.writeInt(bestScores[i][j]);
                out.writeUTF(bestTimes[i][j]);
            }
        }
        return bytes.toByteArray();
    }
}
