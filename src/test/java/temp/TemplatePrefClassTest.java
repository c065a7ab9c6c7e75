package temp;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.SolitaireCanvas;

/** The preferences read back after a restart are tested through the exit screen (MenuTest). */
public class TemplatePrefClassTest extends GameHarness {

    @Test
    public void theSavedGameRecordsExistFromTheFirstStart() throws Exception {
        // With false, openRecordStore throws if the store was never created.
        RecordStore store = RecordStore.openRecordStore(SolitaireCanvas.recordStoreName, false);
        // getRecord throws for a record that does not exist.
        for (int id = 2; id <= 9; id++)
            store.getRecord(id);
        store.closeRecordStore();
    }
}
