import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The right soft key in play shows the time left and holds the world; its Back lets play go on. */
class ClockScreenTest {
    @Test
    void theClockScreenHoldsTheWorldUntilBack() {
        MainCanvas game = Phone.newGame(Phone.JAD);

        Phone.press(Phone.RIGHT_SOFT);
        // Screen id 1 is the clock screen on top.
        Phone.waitFor("the clock screen", 10000, () -> 1 == game.topScreenId());
        // Slot 1 holds the right soft key; id 10 is Back.
        assertEquals(10, game.m_softkeyIds[1], "the right soft key is Back");
        // Walking does not move Max and the clock stands still while the screen is up
        long clock = MainCanvas.elapsedMs;
        int x = game.playerObj.position[0];
        // The condition never holds, so the key stays down the full 1.5 s.
        Phone.hold(Phone.RIGHT, 1500, () -> false);
        assertEquals(clock, MainCanvas.elapsedMs, "the clock stands still");
        assertEquals(x, game.playerObj.position[0], "Max stands still");
        assertEquals(1, game.topScreenId());

        // Back closes the screen; the clock runs again and Max walks
        Phone.press(Phone.RIGHT_SOFT);
        // The clock screen must be gone with no other interactive screen on top in its place.
        Phone.waitFor("the clock screen to close", 10000, () -> 1 != game.topScreenId() && !game.topScreenInteractive());
        Phone.waitFor("the clock to run", 10000, () -> MainCanvas.elapsedMs > clock + 500);
        // 16384 is a quarter tile; the hold ends early once Max has walked that far.
        Phone.hold(Phone.RIGHT, 3000, () -> game.playerObj.position[0] > x + 16384);
        assertTrue(game.playerObj.position[0] > x, "Max walks again");
    }
}
