import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Stage 1 played through as a person would: walls stop the player, fire pulls the lever, the exit wins. */
class StagePlayTest {
    static MainCanvas game;

    /** The player's position in map blocks (16 units, 65536 in world fixed point). */
    static double x() {
        // 65536 units per block: for example, 98304 is 1.5 blocks.
        return game.playerObj.position[0] / 65536.0;
    }

    static double y() {
        return game.playerObj.position[1] / 65536.0;
    }

    @Test
    void theFirstStageIsWonAtTheExit() {
        // Loading pages and the start dialog close with fire; then the start trigger hands the
        // player control
        game = Phone.newGame(Phone.JAD);
        // The north wall stops the player
        Phone.hold(Phone.UP, 2000, () -> false);
        // The player should stop in the first block row below the wall, y from 1 up to but not
        // including 2.
        assertTrue(y() >= 1.0 && y() < 2.0, "stopped at the wall, y " + y());

        Phone.hold(Phone.DOWN, 3000, () -> y() >= 4.5);
        // The shut gate fills the gap in the wall below
        Phone.hold(Phone.RIGHT, 3000, () -> x() >= 7.0);
        // Held for the full time, to show that the gate does not give.
        Phone.hold(Phone.DOWN, 1500, () -> false);
        assertTrue(y() < 6.0, "the gate stops the player, y " + y());
        Phone.hold(Phone.UP, 2000, () -> y() <= 4.5);
        // Walking right, the lever stops the player before it
        Phone.hold(Phone.RIGHT, 4000, () -> false);
        assertTrue(x() > 7.5 && x() < 9.5, "stopped by the lever, x " + x());
        Phone.closeDialogs(game);
        // Fire links with the lever, which opens the gate in the wall below
        Phone.press(Phone.FIRE);
        Phone.sleep(2500);
        // Dialogs brought up by the lever are closed before walking on.
        Phone.closeDialogs(game);
        Phone.hold(Phone.LEFT, 3000, () -> x() <= 7.0);
        Phone.hold(Phone.DOWN, 5000, () -> y() >= 9.5);
        assertTrue(y() >= 9.0, "through the open gate, y " + y());
        // Held until the exit brings up the results screen.
        Phone.hold(Phone.RIGHT, 4000, () -> 18 == MainCanvas.screenMode);
        Phone.waitFor("the results screen", 5000, () -> 18 == MainCanvas.screenMode);
        assertEquals(1, game.savedLevel, "the next stage is the one to continue from");
    }
}
