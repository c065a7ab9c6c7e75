package temp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.SolitaireCanvas;

public class TemplatePrefClassTest extends GameHarness {

    @Test
    public void preferencesAndScoresComeBackAfterARestart() throws Exception {
        TemplatePrefClass pref = new TemplatePrefClass();
        pref.soundOn = false;
        pref.firstLaunch = false;
        pref.bestScores[3][1] = 120;
        pref.bestTimes[3][1] = "02:05";
        TemplatePrefClass.language = 2;
        pref.save();
        TemplatePrefClass.language = 0;

        TemplatePrefClass restarted = new TemplatePrefClass();
        assertEquals(2, TemplatePrefClass.language);
        assertFalse(restarted.soundOn);
        assertFalse(restarted.firstLaunch);
        assertEquals(120, restarted.bestScores[3][1]);
        assertEquals("02:05", restarted.bestTimes[3][1]);
        assertEquals(999, restarted.bestScores[3][2]);
        TemplatePrefClass.language = 0;
        game.midlet.pref.save();
    }

    @Test
    public void theSavedGameRecordsExistWithNoGameInThem() throws Exception {
        RecordStore store = RecordStore.openRecordStore(SolitaireCanvas.recordStoreName, false);
        // getRecord throws for a record that does not exist.
        for (int id = 2; id <= 9; id++)
            store.getRecord(id);
        store.closeRecordStore();
    }
}
