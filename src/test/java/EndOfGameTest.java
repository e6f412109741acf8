import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.util.Vector;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/** The end of the game: last results, ending, rank text, name entry by multi-tap, high scores. */
class EndOfGameTest {
    /**
     * 0xFFCC66, the colour of the rank text and the score rows.
     */
    static final int YELLOW = 16764006;

    @Test
    void aWonGameEndsWithTheNameInTheHighScores() {
        MainCanvas game = Phone.startToMainMenu(Phone.jad("Enable-Cheats: on"));
        winAllStages(game);
        // The run's total time in ms, read here and checked later against the stored score.
        int total = game.menuAux[2];

        // OK on the last stage's results plays the ending (sequence 1); fire skips it
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the ending", 20000, () -> 1 == game.curSequence);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the rank screen", 20000, () -> game.gameOverShown && -1 == game.curSequence);
        // A run well under 20 minutes gets the best rank's text (string 65) at the top
        Vector lines = GameCanvas.wrapText(game.getString(65), 1, 176);
        // Anchor 17 is MIDP's HCENTER | TOP, so the lines are centred at x 88 from row 0; only as
        // many rows as the text takes are compared.
        Phone.waitFor("the rank text drawn", 10000, () -> shows(0, lines.size() * GameCanvas.fontHeight(1),
                g -> GameCanvas.drawLines(g, lines, 1, 88, 0, 17, YELLOW)));

        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("name entry", 20000, () -> 20 == MainCanvas.screenMode && 20 == game.mode);
        // OK with an empty name stays
        Phone.press(Phone.LEFT_SOFT);
        // Gives the game time to react before checking that it stayed.
        Phone.sleep(500);
        assertEquals(20, MainCanvas.screenMode, "an empty name is not taken");

        // 2 2 cycles A -> B; a second without keys commits it
        Phone.press(50);
        Phone.press(50);
        assertEquals('B', game.pendingChar);
        Phone.waitFor("B committed", 5000, () -> "B".equals(game.nameText));
        // 6 6 6 -> O, then another digit commits O at once and starts D
        Phone.press(54);
        Phone.press(54);
        Phone.press(54);
        // A different key commits the pending O at once, so the name reads BO without waiting.
        Phone.press(51);
        assertEquals("BO", game.nameText);
        // One press of 3 gives D, committed after the pause.
        Phone.waitFor("D committed", 5000, () -> "BOD".equals(game.nameText));
        // The right soft key deletes the last letter
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("D deleted", 5000, () -> "BO".equals(game.nameText));

        // OK stores the name with the run's total time, and the list shows both
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the high scores", 20000, () -> 21 == MainCanvas.screenMode && 21 == game.mode);
        assertArrayEquals(new String[]{"BO"}, game.savedNames);
        assertEquals(total, game.savedLevels[0][2]);
        // mm:ss of the total, e.g. 95000 ms gives 01:35.
        String time = String.format("%02d:%02d", total / 60000, total / 1000 % 60);
        // Rows 43 to 68 are the first row; anchor 20 is LEFT | TOP for the name at x 3, 24 is
        // RIGHT | TOP for the time ending at x 165.
        Phone.waitFor("the first row drawn", 10000, () -> shows(43, 69, g -> {
            GameCanvas.drawString(g, "1. BO", 3, 3, 43, 20, YELLOW);
            GameCanvas.drawString(g, time, 3, 165, 43, 24, YELLOW);
        }));
    }

    /** From the main menu: a new game, its three stages won with the cheat key 0; stops on the last results. */
    static void winAllStages(MainCanvas game) {
        Phone.press(Phone.FIRE);
        for (int stage = 0; stage < 3; stage++) {
            // From the second stage on, OK first leaves the previous stage's results.
            if (stage > 0) {
                Phone.press(Phone.LEFT_SOFT);
            }
            Phone.winStageWithCheat(game);
            // Stages count from 0.
            assertEquals(stage, game.currentStage);
        }
    }

    /** Whether the screen's rows top..bottom-1 are what draw paints on a black screen. */
    static boolean shows(int top, int bottom, Consumer<DrawContext> draw) {
        // A fresh 176 x 220 image, the screen size, painted black as the background to compare
        // against.
        DrawContext expected = new DrawContext(176, 220);
        expected.color = 0;
        expected.fillRect(0, 0, 176, 220);
        draw.accept(expected);
        int[] want = new int[176 * (bottom - top)];
        expected.image.getRGB(want, 0, 176, 0, top, 176, bottom - top);
        BufferedImage screen = Phone.screen();
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < 176; x++) {
                // Alpha is masked off; only RGB must match.
                if ((screen.getRGB(x, y) & 0xFFFFFF) != (want[(y - top) * 176 + x] & 0xFFFFFF)) {
                    return false;
                }
            }
        }
        return true;
    }
}
