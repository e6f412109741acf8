import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** With the default JAD (Enable-Cheats: off) the cheat keys * and 0 do nothing in play. */
class CheatsOffTest {
    @Test
    void cheatKeysDoNothingByDefault() {
        MainCanvas game = Phone.newGame(Phone.JAD);
        Phone.press('*');
        // Bit 1 of the player's flags is the no-damage switch that * toggles when cheats are on.
        assertEquals(0, game.playerObj.flags & 1, "no damage stays off");
        Phone.press('0');
        // Longer than the cheat's 1.5 s wait before the results screen
        Phone.sleep(4000);
        // Mode 39 is play; neither value may move on to the results.
        assertEquals(39, MainCanvas.screenMode, "still in the stage, no results");
        assertEquals(39, game.mode);
    }
}
