import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The host pauses the game in play (a call comes in): the world holds; back, the pause menu shows. */
class HostPauseTest {
    @Test
    void hostPauseHoldsTheWorldAndResumeShowsThePauseMenu() throws Exception {
        MainCanvas game = Phone.newGame(Phone.JAD);
        MIDletAccess host = MIDletBridge.getMIDletAccess(Phone.midlet());
        DisplayAccess display = host.getDisplayAccess();

        // Walk key held down through the pause, as a player would keep the key pressed
        int start = game.playerObj.position[1];
        // Pressed on the display with no release, so the key stays down across the pause.
        display.keyPressed(Phone.DOWN);
        // 8192 is an eighth of a tile.
        Phone.waitFor("Max to walk", 10000, () -> game.playerObj.position[1] > start + 8192);
        host.pauseApp();
        // The frame running when the host called may still finish
        Phone.sleep(500);
        long clock = MainCanvas.elapsedMs;
        int y = game.playerObj.position[1];
        // Two more seconds with the key still down: neither the clock nor the position may move.
        Phone.sleep(2000);
        assertEquals(clock, MainCanvas.elapsedMs, "the clock stands still while paused");
        assertEquals(y, game.playerObj.position[1], "Max stands still while paused");
        display.keyReleased(Phone.DOWN);

        // Back from the host: the game waits in the pause menu, not in play
        host.startApp();
        Phone.waitFor("the pause menu", 10000, () -> game.inMenu);
        // The pause menu's rows, in order.
        assertEquals("[Resume, Restart level, Options, Help, Main menu, Exit]", Phone.menu(game).toString());
        Phone.sleep(1000);
        // Coming back does not restart the clock while the pause menu is up.
        assertEquals(clock, MainCanvas.elapsedMs, "the world still holds in the pause menu");
        assertEquals(39, MainCanvas.screenMode, "still in the stage");
    }
}
