import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/** Starts the game in MicroEmulator, headless, as the phone does, and presses its keys. */
final class Phone {
    /**
     * The phone's key codes for the soft keys, fire and directions. Number keys go by their
     * character, as in press('0').
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CLEAR = -8;
    /**
     * The system property game.jad, if set, names a different descriptor.
     */
    static final String JAD = System.getProperty("game.jad", "target/game.jad");

    private Phone() {
    }

    /** Starts the MIDlet the .jad names and waits until it shows the language menu. */
    static MainCanvas start() {
        return start(JAD);
    }

    /** Starts the MIDlet from the given .jad, with MicroEmulator options (such as --rms file) before it. */
    static MainCanvas start(String jad, String... options) {
        List<String> args = new ArrayList<>(Arrays.asList(options));
        // The system class loader lets the tests read the game's classes and statics directly;
        // Fresh leaves this option out.
        args.addAll(Arrays.asList("--usesystemclassloader", "--propertiesjad", jad, "GameMIDlet"));
        // Cleared so that the wait below sees this start's canvas, not one left over from an
        // earlier start.
        MainCanvas.instance = null;
        Headless.main(args.toArray(new String[0]));
        waitFor("the language menu or the splash", 20000, () -> MainCanvas.instance != null && MainCanvas.instance.langStrings != null);
        return MainCanvas.instance;
    }

    /**
     * A copy of the suite's .jad with the given "Name: value" lines in place of the same names, as
     * a phone given that descriptor would read it.
     */
    static String jad(String... lines) {
        try {
            List<String> out = new ArrayList<>();
            for (String line : Files.readAllLines(Paths.get(JAD), StandardCharsets.UTF_8)) {
                // Each given line's prefix runs up to and including its colon. A line without a
                // colon has an empty prefix, which every line starts with, and so would drop them
                // all.
                if (Arrays.stream(lines).noneMatch(l -> line.startsWith(l.substring(0, l.indexOf(':') + 1)))) {
                    out.add(line);
                }
            }
            out.addAll(Arrays.asList(lines));
            // Written beside the suite's .jad, so paths in it that are relative to that directory
            // still resolve.
            Path copy = Files.createTempFile(Paths.get(JAD).toAbsolutePath().getParent(), "test-", ".jad");
            Files.write(copy, out, StandardCharsets.UTF_8);
            return copy.toString();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Picks the language and waits through the splash for the main menu. */
    static MainCanvas startToMainMenu() {
        return startToMainMenu(JAD);
    }

    static MainCanvas startToMainMenu(String jad, String... options) {
        MainCanvas game = start(jad, options);
        pickLanguage(game);
        waitForMainMenu(game);
        return game;
    }

    /** From the start to the first stage in play: the language, the splash, New game, the intro and the loading pages. */
    static MainCanvas newGame(String jad) {
        MainCanvas game = startToMainMenu(jad);
        press(FIRE);
        playUntilControl(game);
        return game;
    }

    /**
     * Fire in the language menu. loadLanguage sets langStrings before it clears langReady, so a
     * press that comes in between is lost: press again until the strings are released.
     */
    static void pickLanguage(MainCanvas game) {
        // This loop gives up silently after 20 s; the caller's next wait is what fails.
        long end = System.currentTimeMillis() + 20000;
        while (null != game.langStrings && System.currentTimeMillis() < end) {
            // Pressing only while langReady is clear avoids a second press once the choice has
            // been taken.
            if (!game.langReady) {
                press(FIRE);
            }
            sleep(300);
        }
    }

    /** In play with Enable-Cheats on: the cheat key 0 wins the stage; waits for its results. */
    static void winStageWithCheat(MainCanvas game) {
        playUntilControl(game);
        press('0');
        // Both the static screen mode and the game's own mode must be 18, with no loading under
        // way.
        waitFor("the results", 20000, () -> 18 == MainCanvas.screenMode && 18 == game.mode && 0 == game.busyDepth);
    }

    static void waitForMainMenu(MainCanvas game) {
        // The main menu counts only once both modes are 17 and a menu is on the stack.
        waitFor("the main menu", 40000, () -> 17 == MainCanvas.screenMode && 17 == game.mode && game.inMenu == false && !game.menuStack.isEmpty());
    }

    /** The labels of the menu on screen. */
    static List<String> menu(MainCanvas game) {
        List<String> labels = new ArrayList<>();
        // The top of menuStack is the menu on screen, and its items are string ids.
        for (int item : (int[]) game.menuStack.peek()) {
            labels.add(game.getString(item));
        }
        return labels;
    }

    /** Moves the cursor to the item with that label and selects it. */
    static void select(MainCanvas game, String label) {
        int index = menu(game).indexOf(label);
        if (index < 0) {
            throw new AssertionError("no " + label + " in " + menu(game));
        }
        // This loop has no time limit: it relies on each press moving the cursor by one.
        while (game.menuIndex != index) {
            press(game.menuIndex < index ? DOWN : UP);
        }
        press(FIRE);
    }

    /**
     * Presses fire through the loading pages and dialogs until the player has control and no screen
     * (the start's clock screen, a dialog) is up or waiting.
     */
    static void playUntilControl(MainCanvas game) {
        // Waits for the loading screen, or for play itself, so the presses below do not reach the
        // screen before it.
        waitFor("the loading screen", 20000, () -> game.busyDepth > 0 || 39 == MainCanvas.screenMode);
        long end = System.currentTimeMillis() + 30000;
        // 39 is the play mode. Control also needs the player in mode 2, no screens pending, and
        // flag 0x20000 clear.
        while (!(39 == MainCanvas.screenMode && 0 == game.busyDepth && null != game.playerObj && 2 == game.playerObj.mode
                && !game.hasPendingScreens() && 0 == (game.flags & 0x20000)) && System.currentTimeMillis() < end) {
            // Fire is sent only where something takes it, so none reaches play as an action.
            if (game.busyDepth > 0 || game.topScreenInteractive()) {
                press(FIRE);
            }
            sleep(200);
        }
        if (System.currentTimeMillis() >= end) {
            throw new AssertionError("timed out waiting for the player to have control");
        }
    }

    /** Holds a key until the condition holds, or the time runs out. */
    static void hold(int key, long millis, BooleanSupplier until) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        display.keyPressed(key);
        long end = System.currentTimeMillis() + millis;
        while (!until.getAsBoolean() && System.currentTimeMillis() < end) {
            sleep(10);
        }
        display.keyReleased(key);
        // The pause after release lets the game see the release before the next key.
        sleep(100);
    }

    static void closeDialogs(MainCanvas game) {
        for (int i = 0; i < 20 && game.topScreenInteractive(); i++) {
            press(FIRE);
            sleep(300);
        }
    }

    static void press(int code) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        display.keyPressed(code);
        // Each key stays down for 60 ms, so the game thread has time to see it before the release.
        sleep(60);
        display.keyReleased(code);
        sleep(60);
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** What the phone's screen shows now. */
    static BufferedImage screen() {
        // In headless mode the display's image is what the screen shows.
        return (BufferedImage) ((J2SEMutableImage) ((NoUiDisplayComponent) DeviceImpl.getEmulatorContext().getDisplayComponent()).getDisplayImage()).getImage();
    }

    static void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // The condition is always tested at least once, even with no time given.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A start of the MIDlet with fresh classes from MicroEmulator's own class loader, as a phone
     * starts a MIDlet in a new VM: the statics of an earlier start (GameCanvas.m_destroyed stays set
     * once the game has quit, so a new loop would end at once) do not carry over. Its game is read
     * by reflection; keys go through the display as usual.
     */
    static final class Fresh {
        final Class<?> canvas;

        Fresh(String jad, String... options) throws Exception {
            List<String> args = new ArrayList<>(Arrays.asList(options));
            // Without --usesystemclassloader, MicroEmulator loads the game's classes afresh in its
            // own loader.
            args.addAll(Arrays.asList("--propertiesjad", jad, "GameMIDlet"));
            Headless.main(args.toArray(new String[0]));
            // The class name check waits for a MIDlet from this start, since the earlier one is no
            // longer current.
            waitFor("the new start", 20000, () -> null != midlet() && "GameMIDlet".equals(midlet().getClass().getName()));
            // MainCanvas must come from the MIDlet's loader; the test's own MainCanvas is a
            // different class.
            canvas = midlet().getClass().getClassLoader().loadClass("MainCanvas");
        }

        /** A field of the new start's game, or null while it is not there yet. */
        Object get(String field) {
            try {
                return canvas.getField(field).get(canvas.getField("instance").get(null));
            } catch (ReflectiveOperationException | NullPointerException e) {
                return null;
            }
        }

        /** Fire in the language menu until the language is taken, then the main menu. */
        void toMainMenu() {
            waitFor("the language menu", 20000, () -> null != get("langStrings"));
            long end = System.currentTimeMillis() + 20000;
            while (null != get("langStrings") && System.currentTimeMillis() < end) {
                if (!Boolean.TRUE.equals(get("langReady"))) {
                    press(FIRE);
                }
                sleep(300);
            }
            waitForMainMenu();
        }

        void waitForMainMenu() {
            // equals on Integer avoids unboxing a null while the field is not there yet.
            waitFor("the main menu", 40000, () -> Integer.valueOf(17).equals(get("screenMode")) && !((java.util.Stack<?>) get("menuStack")).isEmpty());
        }

        /** The main menu's items, as string ids. */
        int[] menu() {
            return (int[]) ((java.util.Stack<?>) get("menuStack")).peek();
        }
    }
}
