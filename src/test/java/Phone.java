import java.awt.image.BufferedImage;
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
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CLEAR = -8;

    private Phone() {
    }

    /** Starts the MIDlet the .jad names and waits until it shows the language menu. */
    static MainCanvas start() {
        Headless.main(new String[]{"--usesystemclassloader", "--propertiesjad", System.getProperty("game.jad", "target/game.jad"), "GameMIDlet"});
        waitFor("the language menu", 20000, () -> MainCanvas.instance != null && MainCanvas.instance.langStrings != null);
        return MainCanvas.instance;
    }

    /** Picks the language and waits through the splash for the main menu. */
    static MainCanvas startToMainMenu() {
        MainCanvas game = start();
        press(FIRE);
        waitFor("the main menu", 40000, () -> 17 == MainCanvas.screenMode && 17 == game.mode && game.inMenu == false && !game.menuStack.isEmpty());
        return game;
    }

    static void press(int code) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        display.keyPressed(code);
        sleep(60);
        display.keyReleased(code);
        sleep(60);
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** What the phone's screen shows now. */
    static BufferedImage screen() {
        return (BufferedImage) ((J2SEMutableImage) ((NoUiDisplayComponent) DeviceImpl.getEmulatorContext().getDisplayComponent()).getDisplayImage()).getImage();
    }

    static void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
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
}
