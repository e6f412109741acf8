import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import javax.microedition.midlet.MIDlet;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/** A passed stage, saved on quitting, is continued on the next start of the MIDlet. */
class ContinueTest {
    @Test
    void aNewStartContinuesTheSavedStageWithItsLivesTimeAndSound() throws Exception {
        // Saves go to files under user.home, set before MicroEmulator first reads it
        System.setProperty("user.home", Files.createTempDirectory("continue-test").toString());
        String jad = Phone.jad("Enable-Cheats: on");
        // With --rms file the record stores are kept in files, so they outlast this MIDlet for the
        // next start.
        MainCanvas game = Phone.startToMainMenu(jad, "--rms", "file");

        Phone.select(game, "Options");
        Phone.waitFor("the options", 10000, () -> Phone.menu(game).contains("Sound: on"));
        // Selecting the sound row toggles it; its label then reads off.
        Phone.select(game, "Sound: on");
        Phone.waitFor("the sound off", 10000, () -> Phone.menu(game).contains("Sound: off"));
        assertFalse(GameCanvas.isSoundOn());
        Phone.select(game, "Back");
        Phone.waitFor("the main menu again", 10000, () -> Phone.menu(game).contains("New game"));

        // Stage 1 won with the cheat key 0, then the phone ends the MIDlet on the results screen
        Phone.select(game, "New game");
        Phone.winStageWithCheat(game);
        // Read before the MIDlet ends: these are the values the next start must restore.
        int lives = game.savedLives;
        long time = game.savedTime;
        assertTrue(time > 0, "time played " + time);
        MIDlet first = Phone.midlet();
        MIDletBridge.getMIDletAccess(first).destroyApp(true);
        // notifyDestroyed, the game's last call, removes the MIDlet's context from MicroEmulator
        Phone.waitFor("the MIDlet ended", 20000, () -> null == MIDletBridge.getMIDletContext(first));

        // No key is pressed: the saved language skips the language menu, and the splash ends in
        // the main menu
        Phone.Fresh next = new Phone.Fresh(jad, "--rms", "file");
        next.waitForMainMenu();
        assertTrue((Boolean) next.get("langReady"));
        assertFalse((Boolean) next.canvas.getSuperclass().getMethod("isSoundOn").invoke(null), "the sound stays off");
        // String id 25 is Continue; it heads the menu and the cursor starts on it.
        assertEquals(25, next.menu()[0], "Continue is listed first");
        assertEquals(0, next.get("menuIndex"));

        // Continue opens stage 2 with the lives and time saved
        Phone.press(Phone.FIRE);
        // busyDepth above 0 means stage 2 is loading, which is enough to check the restored
        // values.
        Phone.waitFor("stage 2", 20000, () -> Integer.valueOf(39).equals(next.get("screenMode")) && (Integer) next.get("busyDepth") > 0);
        // Stages count from 0, so 1 is stage 2; the field is a byte, hence the cast.
        assertEquals((byte) 1, next.get("currentStage"));
        assertEquals(lives, next.get("levelsLeft"));
        // The saved time comes back exactly, unchanged.
        assertEquals(time, next.get("elapsedMs"));
    }
}
