import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

/** The game as a person plays it: language menu, splash, main menu, new game, stage 1, quit. */
class GameFlowTest {
    @Test
    void startsANewGameInStageOneAndSavesOnQuit() throws Exception {
        MainCanvas game = Phone.start();
        assertFalse(game.langReady, "the game waits in the language menu");
        Phone.pickLanguage(game);
        // Mode 17 is the main menu; a filled menu stack means its rows exist.
        Phone.waitFor("the main menu", 40000, () -> 17 == MainCanvas.screenMode && 17 == game.mode && !game.menuStack.isEmpty());
        // The frame is drawn through drawGame: the main menu's background fills the screen
        Phone.waitFor("the main menu drawn", 5000, () -> 96685 == (Phone.screen().getRGB(2, 2) & 0xFFFFFF));

        // A key pressed once is seen once: the cursor moves one row
        assertEquals(0, game.menuIndex);
        Phone.press(Phone.DOWN);
        // One press moves one row, however many frames it lasts.
        assertEquals(1, game.menuIndex);
        Phone.press(Phone.UP);
        assertEquals(0, game.menuIndex);

        // New game plays the intro; fire, seen by the intro's own blocking loop, skips it
        Phone.press(Phone.FIRE);
        Phone.waitFor("the intro", 10000, () -> 0 == game.curSequence);
        Phone.press(Phone.FIRE);
        // busyDepth above 0 with no sequence playing marks the loading screen.
        Phone.waitFor("stage 1's loading screen", 20000, () -> game.busyDepth > 0 && -1 == game.curSequence);
        assertEquals(0, game.currentStage);
        assertFalse(game.stageNames[0].isEmpty());
        long end = System.currentTimeMillis() + 20000;
        // Fire is pressed every 0.3 s until play runs with nothing loading, for at most 20 s; the
        // assert below reports a timeout.
        while (!(39 == MainCanvas.screenMode && 0 == game.busyDepth) && System.currentTimeMillis() < end) {
            Phone.press(Phone.FIRE);
            Phone.sleep(300);
        }
        assertEquals(39, MainCanvas.screenMode, "stage 1 is being played");

        // The player stands where its level record puts it
        GameObject player = game.playerObj;
        // The player's level record: a leading byte that must be 0, then tile x and tile y as
        // shorts, 5 bytes in all.
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(game.dataBlob, game.dataOffsets[player.unitId], 5));
        assertEquals(0, record.readUnsignedByte());
        short tileX = record.readShort();
        short tileY = record.readShort();
        // tileToX and tileToY each take both tile coordinates.
        assertEquals(MainCanvas.tileToX(tileX, tileY), player.position[0]);
        assertEquals(MainCanvas.tileToY(tileX, tileY), player.position[1]);
        assertTrue(player.cameraWeight > 0, "the camera follows the player");

        // quit() saves: tag 12, sound, language, then the stage to continue from
        GameCanvas.quitApp();
        String[] stores = RecordStore.listRecordStores();
        // Exactly one record store is written.
        assertEquals(1, stores.length);
        RecordStore store = RecordStore.openRecordStore(stores[0], false);
        byte[] saved = store.getRecord(1);
        assertEquals(12, saved[0]);
        assertEquals(0, saved[2], "language index");
    }
}
