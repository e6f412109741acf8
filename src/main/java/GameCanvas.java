/*
 * Base canvas for a MIDP game. It owns the frame loop thread, key state, 16.16 fixed-point math,
 * text wrapping and outlined text, sprite sheet tables, screen transitions, softkey labels, and
 * sound players driven by a worker thread. The constructor makes the canvas current; initGame must
 * run before startThread, whose run loop calls updateGame, then repaintAndWait (a pending
 * transition, then paint through drawScreen and drawGame), then syncGameState, and then rotates
 * the input arrays. loadResourceIndex must run before the sprite reference counts are used.
 * initResources sets up the players and starts the sound thread that requestSound feeds.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements PlayerListener, Runnable, CommandListener {
    /**
     * Pause state last acted on by run; comparing it with m_paused lets the loop apply pause or
     * resume sound handling once per change.
     */
    public static boolean m_wasPaused;
    /**
     * Set by pauseThread and cleared by resumeGame and markDestroyed; run, playSound and
     * repaintAndWait read it to skip work while paused.
     */
    public static boolean m_paused;
    /**
     * Once set, run leaves its loop on the next pass and then calls notifyDestroyed.
     */
    public static boolean m_destroyed;
    /**
     * Every DrawContext made here, including the transition buffers, is created at GAME_WIDTH by
     * GAME_HEIGHT.
     */
    public static int GAME_WIDTH = 176;
    public static int GAME_HEIGHT = 220;
    /**
     * Computed once at class initialisation from the starting GAME_HEIGHT: 220 / 2 gives 110, and
     * it does not follow later changes to GAME_HEIGHT.
     */
    public static int HALF_GAME_HEIGHT = GAME_HEIGHT / 2;
    // The transient message line sits in the upper part of the view, clear of the HUD at the bottom
    public static int messageY = 40;
    /**
     * Height of the softkey bar that drawScreen places at GAME_HEIGHT - SOFTKEY_HEIGHT -
     * DIALOG_PAD.
     */
    public int SOFTKEY_HEIGHT;
    public int DIALOG_MARGIN = 0;
    public int DIALOG_PAD = 0;
    /**
     * Target that paint draws into; transition points it at blendScreen for the length of the
     * effect and then restores it.
     */
    public DrawContext screen;
    public static MIDlet m_midlet;
    /**
     * Single instance used by the static helpers to reach getClass resources and to register as
     * player listener.
     */
    public static GameCanvas m_instance;
    public static Display m_display;
    /**
     * Wall-clock milliseconds taken at the start of the current frame.
     */
    public long m_timeNow;
    public int m_frameNum;
    /**
     * Slot 0 pairs with key code -6 and slot 1 with -7; a null label makes keyPressed ignore that
     * code as a softkey, and with both null drawScreen draws no bar.
     */
    public String[] m_softkeyLabels = new String[2];
    public int[] m_softkeyIds = new int[2];
    /**
     * Held flags follow press and release; tapped flags are set on press and cleared only after
     * each frame, so a press and release inside one frame still highlights the bar.
     */
    public boolean leftHeld;
    public boolean rightHeld;
    public boolean leftTapped;
    public boolean rightTapped;
    /**
     * Shared scratch box as left, top, right, bottom; spriteBounds, spriteWidth, spriteHeight and
     * drawImage overwrite it, so a caller must copy it before the next such call.
     */
    public static int[] spriteBox = new int[5];
    public static int[] clipBox = new int[5];
    public static Random random = new Random();
    // Quarter wave of the sine in 16.16 fixed point
    private static final int[] sinTable = { 0, 3215, 6423, 9616, 12785, 15923, 19024, 22078, 25079, 28020, 30893, 33692, 36409, 39039, 41575, 44011, 46340, 48558, 50660, 52639, 54491, 56212, 57797, 59243, 60547, 61705, 62714, 63571, 64276, 64826, 65220, 65457, 65536 };
    /**
     * Number of interpolation segments in the table: 33 entries give 32 segments.
     */
    private static final int sinSegments = sinTable.length - 1;
    /**
     * Keypad keys in the order up, left, right, down; index i here pairs with keyAngles[i].
     */
    public static final int[] keyCodes = { Canvas.KEY_NUM2, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM8 };
    // Angles are 16.16 fixed-point radians; a full turn is 411776
    public static final int[] directionAngles = { 257360, 308832, 360304, 205888, 0, 154416, 102944, 51472 };
    /**
     * Picks up, left, right and down from directionAngles in the same order as keyCodes;
     * gameActionAngles repeats this for gameActions.
     */
    public static final int[] keyAngles = { directionAngles[1], directionAngles[3], directionAngles[4], directionAngles[6] };
    public static final int[] gameActions = { Canvas.UP, Canvas.LEFT, Canvas.RIGHT, Canvas.DOWN };
    public static final int[] gameActionAngles = { directionAngles[1], directionAngles[3], directionAngles[4], directionAngles[6] };
    /**
     * Outputs of setAngle and setPolarVector; being shared statics, a second call overwrites the
     * result of the first.
     */
    public static int angle;
    public static int vecX;
    public static int vecY;
    /**
     * Cache of created fonts, allocated empty by loadFonts and filled on demand by getFont.
     */
    public static Font[] fonts;
    /**
     * Eight slots, 0 meaning empty, holding the codes currently down.
     */
    public int[] m_keysDown;
    /**
     * Codes pressed since the last clearInputFrame; released keys stay here until the frame ends.
     */
    public int[] m_keysPressed;
    /**
     * Snapshot of the previous frame's presses; isKeyPressed and isActionPressed read this so a
     * press is reported during exactly one updateGame.
     */
    public int[] m_keysPressedLastFrame;
    /**
     * Resource paths read from /Images.bin, passed to getResourceAsStream when a sheet loads.
     */
    public static String[] imageNames;

    public static int[] imageSizes;

    /**
     * Permutation of image indexes sorted by descending size; loadResources visits sheets in this
     * order.
     */
    public static int[] imageIndices;

    /**
     * Per-sheet reference count; a sheet stays loaded while its count is above zero.
     */
    public static byte[] spriteRefCounts;

    public static Sprite[] sprites;

    /**
     * Number of plain frames per sheet; frame ids below it address spriteFrames and ids at or
     * above it address spriteSequences.
     */
    public static short[] spriteFrameCounts;

    /**
     * Seven shorts per frame in the layout described above readSpriteEntry.
     */
    public static short[][] spriteFrames;

    public static short[][] spriteSequences;

    /**
     * All sequence parts of a sheet concatenated, three shorts each: x offset, y offset and frame
     * id.
     */
    public static short[][] spriteSequenceFrames;

    /**
     * False after a new reference is added, telling loadResources to walk the sheets again.
     */
    public static boolean spritesLoaded = false;

    public short[][][] frameSets;

    /**
     * Zero means none; a nonzero mode makes repaintAndWait run transition once and, while set,
     * stops paint from redrawing over the blended image.
     */
    public int transitionMode = 0;
    /**
     * Both buffers are created on the first transition and reused afterwards.
     */
    private DrawContext nextScreen;
    private DrawContext blendScreen;
    /**
     * Entries of a resource pack, loaded on the first openResourceEntry call and kept for later
     * calls.
     */
    public static byte[][] files;
    public static boolean m_soundOn = true;
    /**
     * Mute flag maintained by setMuted; playSound returns early while it is set.
     */
    private static boolean soundPaused;
    /**
     * sounds, soundTypes, players, soundPriorities and playerMixes are parallel arrays indexed by
     * sound number.
     */
    private static byte[][] sounds;
    private static String[] soundTypes;
    private static Player[] players;
    private static int[] soundPriorities;
    private static boolean[] playerMixes;
    /**
     * Sound that was playing when sound was paused or muted, replayed on unmute; -1 means none.
     */
    private static int playingPausedIndex = -1;
    private static boolean m_mixingSupported = false;
    /**
     * Sound worker thread; setting it to null is the signal for the worker loop to end.
     */
    private static Thread m_soundThread;
    private static Object m_soundLock = new Object();
    /**
     * Sound index handed from requestSound to the worker thread; -1 means no request.
     */
    private static int requestedSound = -1;
    /**
     * Milliseconds between the last two frames, or 0 on the first frame after a reset or pause.
     */
    public long m_frameDelta = 0L;
    /**
     * Zero means there is no previous frame, so the next frame delta is taken as 0.
     */
    public long m_timeLast = 0L;
    /**
     * Saved softkey states, each an Object[4] of left label, right label, left id and right id.
     */
    public Stack softkeyStack = new Stack();

    /**
     * Registers the singleton and display and shows the canvas; it neither calls initGame nor
     * starts the loop thread.
     */
    public GameCanvas(MIDlet midlet) {
        setFullScreenMode(true);
        m_instance = this;
        m_midlet = midlet;
        m_display = Display.getDisplay(m_midlet);
        m_display.setCurrent(this);

    }

    /**
     * markDestroyed comes first so the run loop exits and hideNotify no longer pauses, then
     * destroyGame stops the sounds and the worker thread.
     */
    public static final void quitApp() {
        m_instance.markDestroyed();
        m_instance.destroyGame();
    }

    public static final int nextRandom() {
        return random.nextInt();
    }

    /**
     * Rejection sampling: value - result + bound - 1 wraps negative when value lies in the final
     * incomplete block of bound values, and such draws are retried so every remainder is equally
     * likely. A bound of zero or below returns 0.
     */
    public static final int random(int bound) {
        int result = 0;
        if (bound > 0) {
            int value;
            while (true) {
                value = nextRandom() & Integer.MAX_VALUE;
                result = value % bound;
                if (value - result + bound - 1 >= 0) {
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Parabola 4*height*t/duration - 4*height*t²/duration², zero at t = 0 and t = duration, with
     * all arguments in the same fixed-point form. Example: duration 2.0 (131072), height 1.0
     * (65536), t = 1.0 gives rise 2.0, fall -1.0, and (-1.0 + 2.0) * 1.0 = 1.0, the peak.
     */
    public static final int arcHeight(int t, int duration, int height) {
        int rise = 4 * fixedDiv(height, duration);
        int fall = -fixedDiv(rise, duration);
        return fixedMul(fixedMul(fall, t) + rise, t);
    }

    /**
     * When lo exceeds hi the result is lo.
     */
    public static final int clamp(int lo, int value, int hi) {
        return Math.max(lo, Math.min(value, hi));
    }

    public static final int sign(int value) {
        if (value > 0) {
            return 1;
        } else {
            return value < 0 ? -1 : 0;
        }
    }

    /**
     * Rounds toward negative infinity: for a = -7 and b = 2, floorMod gives 1 and (-7 - 1) / 2 =
     * -4, where plain division would give -3.
     */
    public static final int floorDiv(int a, int b) {
        return (a - floorMod(a, b)) / b;
    }

    /**
     * For a positive b the result lies in [0, b): -7 % 2 is -1, and adding 2 gives 1.
     */
    public static final int floorMod(int a, int b) {
        int result;
        if ((result = a % b) < 0) {
            result += b;
        }

        return result;
    }

    /**
     * Maps time linearly from [start, end] onto [from, to] without clamping, so times outside the
     * range extrapolate; the product is done in long to avoid overflow. Example: 0 to 255 over 0
     * to 500 at time 250 gives 255 * 250 / 500 = 127, truncated.
     */
    public static final int lerp(int from, int to, int start, int end, int time) {
        int result = from;
        int range = to - from;
        int span = end - start;
        if (range != 0 && span != 0) {
            result += (int) ((long) range * (time - start) / span);
        }

        return result;
    }

    /**
     * For (1, 1, 2): 65536 plus fixedDiv(65536, 131072) = 32768, giving 98304, which is 1.5. A
     * zero denominator throws ArithmeticException from fixedDiv.
     */
    public static final int mixedToFixed(int whole, int numerator, int denominator) {
        return toFixed(whole) + fixedDiv(toFixed(numerator), toFixed(denominator));
    }

    /**
     * Values outside -32768..32767 do not fit in 16.16 and come back as 0 rather than wrapping.
     */
    public static final int toFixed(int value) {
        long shifted;
        return (shifted = (long) value << 16) <= Integer.MAX_VALUE
                && shifted >= Integer.MIN_VALUE ? (int) shifted : 0;
    }

    /**
     * Arithmetic shift floors, so -1.5 (-98304) becomes -2, not -1.
     */
    public static final int fromFixed(int value) {
        return value >> 16;
    }

    /**
     * Out-of-range values become 0, not the nearest limit.
     */
    public static final int clampToInt(long value) {
        return value <= Integer.MAX_VALUE && value >= Integer.MIN_VALUE ? (int) value
                : 0;
    }

    /**
     * Adding 32768 before the shift rounds half up. Example: 1.5 * 2.0 is 98304 * 131072, which
     * shifts down to 196608, that is 3.0; a product outside int range comes back as 0.
     */
    public static final int fixedMul(int a, int b) {
        long r = (long) a * b;
        r = (r + 32768L) >> 16;
        return clampToInt(r);
    }

    /**
     * The shifted dividend is a long so the shift cannot overflow; the quotient truncates toward
     * zero, and b = 0 throws ArithmeticException.
     */
    public static final int fixedDiv(int a, int b) {
        long r = ((long) a) << 16;
        r = r / b;
        return clampToInt(r);
    }

    /**
     * Newton's method on a 16.16 value, starting from (a + 1.0) / 2 and always running eight
     * steps. For a = 4.0 the guesses go 2.5, then about 2.05, and then converge on 131072, which
     * is 2.0.
     */
    public static final int sqrt(int a) {
        int result = a + 65536 >> 1;
        for (int i = 0; i < 8; i++) {
            result = result + fixedDiv(a, result) >> 1;
        }
        return result;
    }

    /**
     * Octagonal estimate max + 0.3125 * min made from shifts. For (3.0, 4.0) in fixed point:
     * 458752 - 98304 - 49152 + 12288 = 323584, about 4.94 against the true 5.
     */
    public static final int approxLength(int x, int y) {
        if (x < 0) x = -x;
        if (y < 0) y = -y;
        int minVal = x;
        if (y < x) minVal = y;
        return x + y - (minVal >> 1) - (minVal >> 2) + (minVal >> 4);
    }

    /**
     * Copies three components; addVec, segmentVec and scaleVec use only two, while subVec uses
     * three.
     */
    public static final void copyVec(int[] vec, int[] a) {
        vec[0] = a[0];
        vec[1] = a[1];
        vec[2] = a[2];
    }

    /**
     * Each component is read before it is written, so vec may be the same array as a or b.
     */
    public static final void addVec(int[] vec, int[] a, int[] b) {
        vec[0] = a[0] + b[0];
        vec[1] = a[1] + b[1];
    }

    public static final void segmentVec(int[] vec, int[] a, int[] b) {
        vec[0] = a[0] - b[0];
        vec[1] = a[1] - b[1];
    }

    public static final void subVec(int[] vec, int[] a, int[] b) {
        vec[0] = a[0] - b[0];
        vec[1] = a[1] - b[1];
        vec[2] = a[2] - b[2];
    }

    public static final void scaleVec(int[] vec, int[] a, int scale) {
        vec[0] = fixedMul(a[0], scale);
        vec[1] = fixedMul(a[1], scale);
    }

    /**
     * Quarter turn toward increasing angle, (x, y) to (-y, x); temp keeps the old x so vec may be
     * a itself.
     */
    public static final void perpendicular(int[] vec, int[] a) {
        int temp = a[0];
        vec[0] = -a[1];
        vec[1] = temp;
    }

    public static final int dot(int[] a, int[] b) {
        return fixedMul(a[0], b[0]) + fixedMul(a[1], b[1]);
    }

    /**
     * Goes through setPolarVector and so overwrites the shared vecX and vecY.
     */
    public static final void vecFromAngle(int[] vec, int angle, int radius) {
        setPolarVector(angle, radius);
        vec[0] = vecX;
        vec[1] = vecY;
    }

    /**
     * atan2Fixed takes x first and y second and returns the angle in -pi..pi, not normalised.
     */
    public static final int angleOf(int[] vec) {
        return atan2Fixed(vec[0], vec[1]);
    }


    public static final int vecLength(int[] vec) {
        return approxLength(vec[0], vec[1]);
    }


    public static final int lengthSquared(int[] vec) {
        return fixedMul(vec[0], vec[0]) + fixedMul(vec[1], vec[1]);
    }

    public static final void lerpVec(int[] vec, int[] a, int[] b, int start, int end, int time) {
        for (int i = 0; i < 3; i++) {
            vec[i] = lerp(a[i], b[i], start, end, time);
        }
    }

    /**
     * The angle is reduced to [0, 2pi), the second half folds onto the first with a negative sign,
     * and [pi/2, pi] mirrors onto [0, pi/2]; the value is then linearly interpolated in a
     * 32-segment table. Example: pi/4 (51472) is exactly 16 segments of 3217, so it returns
     * sinTable[16] = 46340, about 0.7071.
     */
    public static final int sinFixed(int a) {
        a = floorMod(a, 411776);
        int sign = 1;
        if (a > 205888) {
            a -= 205888;
            sign = -1;
        }
        if (a > 102944) {
            a = 205888 - a;
        }
        int prev = 0;
        int i = 0;
        while (i < sinSegments) {
            int next = 102944 * (i + 1) / sinSegments;
            if (a >= prev && a <= next)
                return lerp(sinTable[i], sinTable[i + 1], prev, next, a) * sign;
            prev = next;
            i++;
        }
        return 0;
    }

    public static final int cosFixed(int a) {
        return sinFixed(a + 102944);
    }


    /**
     * Walks 32 steps from 0 to pi/2, testing f(θ) = b*sin θ - a*cos θ with both arguments made
     * non-negative; f runs from -a to b and crosses zero at atan(a/b). The crossing is
     * interpolated and placed relative to base and sign, giving atan2(b, a). Example: a = 0, b =
     * 1.0 crosses at step 0 and returns pi/2. Both zero returns Integer.MIN_VALUE.
     */
    public static final int atan2Fixed(int a, int b) {
        if (a == 0 && b == 0) return Integer.MIN_VALUE;
        int sign = -1;
        int base = 102944;
        if (a < 0) {
            sign = 1;
            a = -a;
        }
        if (b < 0) {
            sign = -sign;
            base = -base;
            b = -b;
        }
        int prevVal = fixedMul(b, sinTable[0]) - fixedMul(a, sinTable[sinSegments]);
        int i = 0;
        while (i < sinSegments) {
            int nextVal = fixedMul(b, sinTable[1 + i]) - fixedMul(a, sinTable[sinSegments - 1 - i]);
            if (prevVal <= 0 && nextVal >= 0) {
                return lerp(base + sign * 102944 * i / sinSegments, base + sign * 102944 * (i + 1) / sinSegments, prevVal, nextVal, 0);
            }
            prevVal = nextVal;
            i++;
        }
        return Integer.MIN_VALUE;
    }


    /**
     * Brings any angle into [0, 411776) through floorMod, so -102944 becomes 308832.
     */
    public static final int normalizeAngle(int angle) {
        return floorMod(angle, 411776);
    }

    /**
     * Maps an angle a onto one of b sectors. Rounded mode adds half a turn's worth before dividing
     * and wraps b to 0: for a = 390000 and b = 8, (3120000 + 205888) / 411776 = 8, and 8 % 8 = 0.
     * Plain mode floors instead.
     */
    public static final int directionIndex(int a, int b, boolean noRound) {
        return noRound ? a * b / 411776 : (a * b + 205888) / 411776 % b;
    }

    /**
     * Keypad codes are checked before game actions, each in up, left, right, down order, and the
     * first held one wins, so no diagonals come from combined keys. Returns Integer.MIN_VALUE when
     * nothing is held.
     */
    public final int inputHeading() {
        int i = 0;
        while (i < keyCodes.length) {
            if (isKeyHeld(keyCodes[i]))
                return normalizeAngle(keyAngles[i]);
            i++;
        }
        i = 0;
        while (i < gameActions.length) {
            if (isActionHeld(gameActions[i]))
                return normalizeAngle(gameActionAngles[i]);
            i++;
        }
        return Integer.MIN_VALUE;
    }

    public static final void setAngle(int a, int b) {
        angle = atan2Fixed(a, b);
    }

    /**
     * Stores the polar-to-Cartesian result in the shared vecX and vecY, with the radius in 16.16.
     */
    public static final void setPolarVector(int angle, int radius) {
        vecX = fixedMul(radius, cosFixed(angle));
        vecY = fixedMul(radius, sinFixed(angle));
    }

    /**
     * Boxes are [left, top, right, bottom]. Each axis is handled on its own: an axis of boxA with
     * both bounds at 0 counts as empty and takes boxB's bounds outright, otherwise the bounds
     * widen to cover both.
     */
    public static final void unionRect(int[] boxA, int[] boxB) {
        if (0 == boxA[0] && 0 == boxA[2]) {
            boxA[0] = boxB[0];
            boxA[2] = boxB[2];
        } else {
            boxA[0] = Math.min(boxA[0], boxB[0]);
            boxA[2] = Math.max(boxA[2], boxB[2]);
        }
        if (0 == boxA[1] && 0 == boxA[3]) {
            boxA[1] = boxB[1];
            boxA[3] = boxB[3];
        } else {
            boxA[1] = Math.min(boxA[1], boxB[1]);
            boxA[3] = Math.max(boxA[3], boxB[3]);
        }
    }

    /**
     * Circles are [x, y, radius]; the distance is the approxLength estimate, and the strict test
     * means circles that only touch do not count.
     */
    public static final boolean circlesIntersect(int[] circle, int[] other) {
        return approxLength(circle[0] - other[0], circle[1] - other[1]) < circle[2] + other[2];
    }

    /**
     * Tests the rect against the circle's bounding square, so the square's corners count as hits.
     */
    public static final boolean rectIntersectsCircle(int[] rect, int[] circle) {
        return Math.max(rect[0], circle[0] - circle[2]) < Math.min(rect[2], circle[0] + circle[2]) && Math.max(rect[1], circle[1] - circle[2]) < Math.min(rect[3], circle[1] + circle[2]);
    }

    public static final boolean rectsIntersect(int[] a, int[] b) {
        return intersectBoxes(a, b, null);
    }

    /**
     * All four bounds are computed before out is written, so out may alias a or b; out is filled
     * even when the overlap is empty, in which case right <= left or bottom <= top.
     */
    public static final boolean intersectBoxes(int[] a, int[] b, int[] out) {
        int left = Math.max(a[0], b[0]);
        int top = Math.max(a[1], b[1]);
        int right = Math.min(a[2], b[2]);
        int bottom = Math.min(a[3], b[3]);
        if (out != null) {
            out[0] = left;
            out[1] = top;
            out[2] = right;
            out[3] = bottom;
        }
        return left < right && top < bottom;
    }

    public static final int redOf(int rgb) {
        return rgb >> 16 & 255;
    }

    public static final int greenOf(int rgb) {
        return rgb >> 8 & 255;
    }

    public static final int blueOf(int rgb) {
        return rgb >> 0 & 255;
    }

    public static final int packRgb(int r, int g, int b) {
        return (r & 255) << 16 | (g & 255) << 8 | (b & 255) << 0;
    }

    /**
     * Each channel is interpolated on its own: halfway from 0xFF0000 to 0x0000FF gives 127 red and
     * 127 blue.
     */
    public static final int blendColor(int c1, int c2, int start, int end, int time) {
        int r = lerp(redOf(c1), redOf(c2), start, end, time);
        int g = lerp(greenOf(c1), greenOf(c2), start, end, time);
        int b = lerp(blueOf(c1), blueOf(c2), start, end, time);
        return packRgb(r, g, b);
    }

    /**
     * Must run before any getFont call, since getFont indexes the fonts array that is created
     * here.
     */
    public final void loadFonts() throws IOException {
        Font.load(getClass().getResourceAsStream("/fnt.all"), 5);
        fonts = new Font[5];
    }

    public static final Font getFont(int fontId) {
        // Only the low 16 bits select the font, so flag bits such as 0x10000 are stripped; indexes
        // outside 0..4 return null.
        if ((fontId &= 65535) >= 0 && fontId < 5) {
            if (fonts[fontId] == null) {
                fonts[fontId] = Font.create(fontId);
            }

            return fonts[fontId];
        } else {
            return null;
        }
    }

    public static final int fontHeight(int fontId) {
        Font font;
        return (font = getFont(fontId)) != null ? font.height : 0;
    }

    public static final int stringWidth(int fontId, String string) {
        Font font;
        return (font = getFont(fontId)) != null ? font.stringWidth(string) : 0;
    }

    /**
     * Greedy wrap that treats the end of the string as a newline. On overflow it breaks at the
     * last space or, failing that, before the character that overflowed, and each line is trimmed.
     * Example at 6 pixels per character and width 20: "ab cd" overflows at 'c', emits "ab", then
     * emits "cd" at the end. An empty string yields one empty line; an unknown font returns null.
     */
    public static final Vector wrapText(String string, int fontId, int width) {
        Font font;
        if (null == (font = getFont(fontId))) {
            return null;
        } else {
            Vector vector = new Vector();
            int lineStart = 0;
            int lastBreak = 0;
            int lineWidth = 0;
            int length = string.length();
            int pos = 0;
            while (pos <= length) {
                boolean breakLine = false;
                char code = 10;
                if (pos < length) {
                    code = string.charAt(pos);
                }
                if (code == 32) {
                    lastBreak = pos;
                }
                if (code == 10) {
                    breakLine = true;
                } else if ((lineWidth += font.charWidth(code)) > width) {
                    breakLine = true;
                }
                if (breakLine) {
                    // With no space in the current line, or at a newline, the break falls at pos
                    // itself.
                    if (lastBreak == lineStart || code == 10) {
                        lastBreak = pos;
                    }
                    if (lastBreak != lineStart) {
                        pos = lastBreak;
                    }
                    // A newline or a space that caused the overflow is consumed here so it does
                    // not start the next line.
                    if (code == 10 || code == 32) {
                        pos++;
                    }
                    vector.addElement(string.substring(lineStart, lastBreak).trim());
                    lineStart = pos;
                    lastBreak = pos;
                    lineWidth = 0;
                    continue;
                }
                pos++;
            }

            return vector;
        }
    }

    public static final void drawString(DrawContext dc, String text, int fontId, int x, int y, int anchor, int color) {
        // Setting bit 0x10000 turns off the outline pass.
        drawStringOutlined(dc, text, fontId | 65536, x, y, anchor, color, 0);
    }

    // Bit 0x10000 of the font id suppresses the outline
    public static final void drawStringOutlined(DrawContext dc, String text, int fontId, int x, int y, int anchor, int color, int outlineColor) {
        Font font;
        if ((font = getFont(fontId & -65537)) == null) {
            return;
        }
        // The anchor offsets are resolved here from the font's own metrics.
        int textWidth = font.stringWidth(text);
        int textHeight = font.height;
        // Without HCENTER, RIGHT, VCENTER or BOTTOM the position is top-left.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth / 2;
        }

        if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth;
        }

        if ((anchor & Graphics.VCENTER) != 0) {
            y -= textHeight / 2;
        }

        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= textHeight;
        }

        // dc keeps this font after the call returns.
        dc.font = font;
        // The outline is four copies shifted one pixel left, right, up and down, drawn before the
        // main text so the fill colour covers the centre.
        if ((65536 & fontId) == 0) {
            dc.color = outlineColor;
            // Top-left, since the offsets have already been applied above.
            dc.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
            dc.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
            dc.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
            dc.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        }

        dc.color = color;
        dc.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Substitutes %n with args[n-1], only at the first occurrence, with null shown as "null".
     * Indexes go from highest to lowest so that %10 is replaced before %1 could match its prefix.
     * Example: "%1 has %2" with {"A", "B"} gives "A has B".
     */
    public static final String formatString(String text, Object[] args) {
        String str = new String(text);
        if (null == args) {
            return str;
        } else {
            for (int i = args.length - 1; i >= 0; i--) {
                String key = new StringBuffer().append("%").append(i + 1).toString();
                int idx;
                if ((idx = str.indexOf(key)) >= 0) {
                    String rest = str.substring(idx + key.length());
                    String value = null == args[i] ? "null" : args[i].toString();
                    str = new StringBuffer().append(str.substring(0, idx)).append(value).append(rest).toString();
                }
            }

            return str;
        }
    }

    public static final void drawLines(DrawContext g, Vector vector, int font, int x, int y, int anchor, int color) {
        drawLinesOutlined(g, vector, font | 65536, x, y, anchor, color, 0);
    }

    /**
     * Every line uses the same anchor, so the horizontal anchoring applies to each line
     * separately. Example: three lines of height 10, VCENTER at y = 50, gives y = 40, so the line
     * centres fall at 40, 50 and 60 and the block spans 35 to 65.
     */
    public static final void drawLinesOutlined(DrawContext dc, Vector lines, int fontId, int x, int y, int anchor, int color, int outlineColor) {
        Font font;
        if ((font = getFont(fontId & -65537)) == null) {
            return;
        }
        int totalHeight = font.height * lines.size();
        if ((anchor & Graphics.VCENTER) != 0) {
            // Vertical anchoring is applied to the whole block; each line is then placed by
            // drawStringOutlined using the same anchor, so the per-line half height is added back
            // first.
            y = y - totalHeight / 2 + font.height / 2;
        }

        // The last line's bottom lands on y.
        if ((anchor & Graphics.BOTTOM) != 0) {
            y = y - totalHeight + font.height;
        }

        for (int i = 0; i < lines.size(); ++i) {
            drawStringOutlined(dc, (String) lines.elementAt(i), fontId, x, y + i * font.height, anchor, color, outlineColor);
        }
    }

    /**
     * Eight slots per array, so addKey drops a ninth key held at once; keyPressed needs these
     * arrays to exist.
     */
    public final void allocateKeyArrays() {
        this.m_keysDown = new int[8];
        this.m_keysPressed = new int[8];
        this.m_keysPressedLastFrame = new int[8];
    }

    /**
     * Run once at the end of each frame: this frame's presses become visible to isKeyPressed on
     * the next frame, and collection starts again empty.
     */
    public final void clearInputFrame() {
        System.arraycopy(this.m_keysPressed, 0, this.m_keysPressedLastFrame, 0, 8);
        this.clearKeys(this.m_keysPressed);
    }

    public final void clearKeys(int[] keys) {
        for (int i = 0; i < 8; ++i) {
            keys[i] = 0;
        }

    }

    /**
     * Clears the held softkey flags but leaves the tapped flags, which run clears after the frame.
     */
    public final void clearKeys() {
        this.clearKeys(this.m_keysDown);
        this.clearKeys(this.m_keysPressed);
        this.clearKeys(this.m_keysPressedLastFrame);
        this.leftHeld = false;
        this.rightHeld = false;
    }

    /**
     * Codes -8 and -10 are dropped entirely. For -6 and -7 with a label set, pressKey already
     * calls handleKey and records the press, and the general path below then adds the code to the
     * held list and calls handleKey once more.
     */
    public final void keyPressed(int code) {
        if (-8 == code) return;

        if (-10 == code) return;

        if (this.m_softkeyLabels[0] != null && code == -6) {
            this.leftHeld = true;
            this.leftTapped = true;
            this.pressKey(-6);
        }

        if (this.m_softkeyLabels[1] != null && code == -7) {
            this.rightHeld = true;
            this.rightTapped = true;
            this.pressKey(-7);
        }

        addKey(this.m_keysDown, code);
        addKey(this.m_keysPressed, code);
        this.handleKey(code);
    }

    /**
     * Only the held list is changed, so a press released within the same frame still shows as
     * pressed.
     */
    public final void keyReleased(int code) {
        if (code == -6) {
            this.leftHeld = false;
        }

        if (code == -7) {
            this.rightHeld = false;
        }

        this.removeKey(this.m_keysDown, code);
    }

    public final boolean containsKey(int[] keys, int code) {
        for (int i = 0; i < 8; ++i) {
            if (keys[i] == code) return true;
        }

        return false;
    }

    /**
     * Empty slots are skipped, so a zero code never reaches getGameAction.
     */
    public final boolean isActionIn(int[] keys, int action) {
        int i = 0;
        while (i < 8) {
            // getGameAction throws for codes the device does not map, which is treated as not
            // matching; the other held keys are still checked.
            try {
                if (keys[i] != 0 && this.getGameAction(keys[i]) == action) {
                    return true;
                }
            } catch (IllegalArgumentException unused) {
            }
            i++;
        }

        return false;
    }

    /**
     * Ignores 0 and codes already present; returns false when all eight slots are taken.
     */
    public final boolean addKey(int[] keys, int code) {
        if (code != 0 && !containsKey(keys, code)) {
            int i = 0;
            while (i < 8) {
                if (keys[i] == 0) {
                    keys[i] = code;
                    return true;
                }
                i++;
            }
            return false;
        }
        return false;

    }

    public final boolean removeKey(int[] keys, int code) {
        if (code == 0) {
            return false;
        }

        for (int i = 0; i < 8; ++i) {
            if (keys[i] == code) {
                keys[i] = 0;
                return true;
            }
        }

        return false;
    }

    /**
     * The code goes to the pressed list only, so it reads as pressed for one frame but never as
     * held.
     */
    public final void pressKey(int code) {
        this.handleKey(code);
        addKey(this.m_keysPressed, code);
    }

    public final boolean isKeyHeld(int code) {
        return containsKey(this.m_keysDown, code);
    }

    public final boolean isKeyPressed(int code) {
        return containsKey(this.m_keysPressedLastFrame, code);
    }

    public final boolean isActionHeld(int action) {
        return isActionIn(this.m_keysDown, action);
    }

    public final boolean isActionPressed(int action) {
        return isActionIn(this.m_keysPressedLastFrame, action);
    }

    /**
     * Hook called from keyPressed on the platform's event thread, not on the game loop thread.
     */
    public void handleKey(int code) {
    }

    /**
     * Sized for 35 sheets; the sprite records come from input, then /Images.bin gives a short
     * count followed by a UTF name and an int size per image. loadResources uses imageIndices
     * values as sheet indexes, so the image list lines up with the 35 sheets.
     */
    public static final void loadResourceIndex(InputStream input) throws IOException {
        DataInputStream dis = new DataInputStream(input);
        spriteRefCounts = new byte[35];
        sprites = new Sprite[35];
        spriteFrameCounts = new short[35];
        spriteFrames = new short[35][];
        spriteSequences = new short[35][];
        spriteSequenceFrames = new short[35][];
        for (int i = 0; i < 35; i++) {
            readSpriteEntry(dis, i);


        }
        dis.close();
        DataInputStream imagesInput = new DataInputStream(m_instance.getClass().getResourceAsStream("/Images.bin"));
        imageNames = new String[imagesInput.readShort()];
        imageSizes = new int[imageNames.length];
        imageIndices = new int[imageNames.length];
        for (int i = 0; i < imageNames.length; i++) {
            imageNames[i] = imagesInput.readUTF();
            imageSizes[i] = imagesInput.readInt();
            imageIndices[i] = i;
        }

        // Order image indices by descending size
        while (true) {
            boolean swapped = false;

            // Bubble sort that swaps only on strictly smaller size, so equal sizes keep their file
            // order.
            for (int i = 0; i < imageSizes.length - 1; i++) {
                if (imageSizes[imageIndices[i]] < imageSizes[imageIndices[i + 1]]) {
                    int tmp = imageIndices[i];
                    imageIndices[i] = imageIndices[i + 1];
                    imageIndices[i + 1] = tmp;
                    swapped = true;
                }
            }

            if (!swapped) break;
        }

        imagesInput.close();
    }

    // Each record holds 7 shorts; frames: anchor x/y, width, height, flip flags, source x/y;
    // sequences: anchor x/y, width, height, unused, first and end part index
    public static final void readSpriteEntry(DataInputStream input, int index) throws IOException {
        // Fields are read in file order and stored at the slots given above; each frame ends with
        // a single flip byte, where bit 1 mirrors horizontally and bit 2 vertically as
        // spriteBounds reads them.
        int n = input.readShort();

        short[] frames = new short[n * 7];
        int j = 0;
        while (j < frames.length) {
            frames[j + 5] = input.readShort();
            frames[j + 6] = input.readShort();
            frames[j + 2] = input.readShort();
            frames[j + 3] = input.readShort();
            frames[j + 0] = input.readShort();
            frames[j + 1] = input.readShort();
            frames[j + 4] = input.readByte();
            j += 7;
        }

        spriteFrameCounts[index] = (short) n;
        spriteFrames[index] = frames;
        n = input.readShort();
        short partIndex = 0;
        int total = n * 7;
        int dataLength = 0;
        short[] sequences = new short[total];
        short[][] sequenceData = new short[n][];
        int h = 0;
        while (h < total) {
            sequences[h + 2] = input.readShort();
            sequences[h + 3] = input.readShort();
            sequences[h + 0] = input.readShort();
            sequences[h + 1] = input.readShort();
            // Each sequence record carries a part count and two bytes that are read and discarded;
            // slot 4 keeps its default 0, so no flip applies to sequences.
            short partCount = input.readShort();
            int partLength = partCount * 3;
            input.readByte();
            input.readByte();
            // Part ranges are cumulative within the sheet: part counts of 2 and 3 give ranges [0,
            // 2) and [2, 5).
            sequences[h + 5] = partIndex;
            partIndex += partCount;
            dataLength += partLength;
            sequences[h + 6] = partIndex;
            sequenceData[h / 7] = new short[partLength];

            for (int k = 0; k < partLength; k += 3) {
                sequenceData[h / 7][k + 0] = input.readShort();
                sequenceData[h / 7][k + 1] = input.readShort();
                sequenceData[h / 7][k + 2] = input.readByte();
            }

            h += 7;
        }

        // The per-sequence part arrays are joined into one, so drawImage can reach part p at index
        // p * 3.
        short[] spriteSequenceData = new short[dataLength];
        int offset = 0;

        for (int i = 0; i < n; i++) {
            if (sequenceData[i] != null) {
                System.arraycopy(sequenceData[i], 0, spriteSequenceData, offset, sequenceData[i].length);
                offset += sequenceData[i].length;
            }
        }

        spriteSequences[index] = sequences;
        spriteSequenceFrames[index] = spriteSequenceData;
    }

    /**
     * Visits sheets from the largest image down, loading those with a positive count that are not
     * in memory and releasing those at zero; progress is reported from progressFrom to progressTo
     * over the 35 steps. Any exception abandons the pass silently and spritesLoaded stays false,
     * so the next call retries.
     */
    public static final void loadResources(boolean showProgress, int progressFrom, int progressTo) {
        if (spritesLoaded) return;
        try {
            for (int i = 0; i < spriteRefCounts.length; ++i) {
                int spriteIndex = imageIndices[i];
                if (spriteRefCounts[spriteIndex] > 0) {
                    if (null == sprites[spriteIndex]) {
                        InputStream stream = m_instance.getClass().getResourceAsStream(imageNames[spriteIndex]);
                        sprites[spriteIndex] = Sprite.load(stream);
                        stream.close();
                    }
                } else {
                    sprites[spriteIndex] = null;
                }

                if (showProgress) {
                    m_instance.setProgress(lerp(progressFrom, progressTo, 0, spriteRefCounts.length - 1, i));
                }
            }

            spritesLoaded = true;
        } catch (Exception e) {
        }
    }

    /**
     * Only the count changes here; the image itself loads on the next loadResources call.
     */
    public static final void loadResourceGroup(int index) {
        // Going from zero to one reference forces the next loadResources to run again.
        if (spriteRefCounts[index]++ == 0) {
            spritesLoaded = false;
        }

    }

    /**
     * A zero count is left alone; reaching zero drops the image at once, and spritesLoaded is
     * untouched because nothing needs loading.
     */
    public static final void unloadResourceGroup(int index) {
        if (spriteRefCounts[index] == 0) {
            return;
        }
        if (--spriteRefCounts[index] == 0) {
            sprites[index] = null;
        }

    }

    /**
     * The high bits of spriteId select the sheet and the low 8 bits the frame or sequence. A
     * horizontal flip mirrors the anchor: with width 10 and anchor x 2 the left edge is x - 2, and
     * flipped it is x - (10 - 2 - 1) = x - 7. Results are cut to short.
     */
    public static final void spriteBounds(int spriteId, int x, int y, int[] out) {
        int sheetId = spriteId >> 8;
        int frameId = spriteId & 255;
        short frameCount = spriteFrameCounts[sheetId];
        boolean simple = frameId < frameCount;

        short[] data = simple ? spriteFrames[sheetId] : spriteSequences[sheetId];
        int idx = simple ? frameId * 7 : (frameId - frameCount) * 7;
        out[0] = (short) (x - ((data[idx + 4] & 1) == 0 ? data[idx + 0]
                : (data[idx + 2] - data[idx + 0] - 1)));
        out[1] = (short) (y - ((data[idx + 4] & 2) == 0 ? data[idx + 1]
                : (data[idx + 3] - data[idx + 1] - 1)));
        out[2] = (short) (out[0] + data[idx + 2]);
        out[3] = (short) (out[1] + data[idx + 3]);
    }

    /**
     * Measures at the origin using the shared spriteBox, which is overwritten.
     */
    public static final short spriteWidth(int spriteId) {
        spriteBounds(spriteId, 0, 0, spriteBox);
        return (short) (spriteBox[2] - spriteBox[0]);
    }

    public static final short spriteHeight(int spriteId) {
        spriteBounds(spriteId, 0, 0, spriteBox);
        return (short) (spriteBox[3] - spriteBox[1]);
    }

    /**
     * Skipped when outside the current clip. A plain frame is copied from its source rectangle
     * with its flips; a sequence draws each part recursively at its offset from the sequence's
     * top-left, the part being another frame id of the same sheet.
     */
    public static final void drawImage(DrawContext dc, int spriteId, int x, int y) {
        int sheetId = spriteId >> 8;
        int frameId = spriteId & 255;
        short frameCount = spriteFrameCounts[sheetId];
        boolean simple = frameId < frameCount;

        short[] data = simple ? spriteFrames[sheetId] : spriteSequences[sheetId];
        int idx = simple ? frameId * 7 : (frameId - frameCount) * 7;

        spriteBounds(spriteId, x, y, spriteBox);
        clipBox[0] = dc.getClipX();
        clipBox[1] = dc.getClipY();
        clipBox[2] = clipBox[0] + dc.clipWidth;
        clipBox[3] = clipBox[1] + dc.clipHeight;
        // Only draw if sprite overlaps clip rect
        if (Math.max(spriteBox[0], clipBox[0]) < Math
                .min(spriteBox[2], clipBox[2])
                && Math.max(spriteBox[1], clipBox[1]) < Math
                .min(spriteBox[3], clipBox[3])) {
            if (simple) {
                dc.drawSpriteFrame(sprites[sheetId], data[idx + 5], data[idx + 6],
                        spriteBox[2] - spriteBox[0], spriteBox[3] - spriteBox[1],
                        spriteBox[0], spriteBox[1], (data[idx + 4] & 1) != 0,
                        (data[idx + 4] & 2) != 0, null);
                return;
            }
            // The recursive calls overwrite spriteBox, so the sequence origin is kept in locals
            // first.
            int left = spriteBox[0];
            int top = spriteBox[1];

            int seqIndex = frameId - frameCount;
            int part = spriteSequences[sheetId][seqIndex * 7 + 5];
            int idxSeq = part * 3 + 0;
            short[] parts = spriteSequenceFrames[sheetId];

            for (; part < spriteSequences[sheetId][seqIndex * 7 + 6]; part++) {
                short dx = parts[idxSeq++];
                short dy = parts[idxSeq++];
                drawImage(dc, sheetId << 8 | parts[idxSeq++], left + dx, top + dy);
            }
        }

    }

    /**
     * Reads the nested short-count-prefixed layout of readShortCube.
     */
    public final void readFrameSets(DataInputStream data) throws IOException {
        this.frameSets = readShortCube(data);
    }

    public final short[][] getAnimationFrames(int set) {
        return this.frameSets[set];
    }

    // Runs a 500 ms screen transition between the current and the next frame
    public final void transition(int mode) {
        // Mode 2 runs as mode 3 followed by mode 4, each a full 500 ms pass.
        if (2 == mode) {
            this.transition(3);
            this.transition(4);
            return;
        }

        long startTime = this.currentTime();
        if (null == this.nextScreen) {
            this.nextScreen = new DrawContext(GAME_WIDTH, GAME_HEIGHT);
            this.blendScreen = new DrawContext(GAME_WIDTH, GAME_HEIGHT);
        }

        DrawContext previous = this.screen;
        DrawContext src = this.nextScreen;
        DrawContext dst = this.blendScreen;
        // The next frame is rendered once into nextScreen; every pass then blends it with the
        // previous screen's image.
        this.drawScreen(src);
        // While screen points at blendScreen and transitionMode is nonzero, paint shows the
        // blended image without redrawing.
        this.screen = dst;

        int elapsed = 0;
        while (true) {
            // Alpha rises from 0 to 255 over 500 ms: at 250 ms it is 127.
            int alpha = elapsed * 255 / 500;
            dst.attach(null);

            switch (mode) {
                case 1:
                    dst.blend(previous.image, src.image, alpha);
                    break;
                case 3:
                    dst.blend(previous.image, 0, alpha);
                    break;
                case 4:
                    dst.blend(src.image, 0, 255 - alpha);
                    break;
                case 5:
                    dst.blendSub(previous.image, src.image, 255 - alpha);
                    break;
                default:
                    break;
            }

            dst.detach();
            this.repaint();
            this.serviceRepaints();
            // elapsed is clamped to 500, so the final full-alpha frame is always drawn before the
            // loop returns.
            if (elapsed == 500) {
                this.screen = previous;
                // Zeroing m_timeLast keeps the time spent here out of the next frame delta.
                this.m_timeLast = 0L;
                return;
            }

            elapsed = Math.min(500, (int) (this.currentTime() - startTime));
        }
    }

    /**
     * The first call reads the whole pack: a short entry count, then each entry as an int length
     * and its bytes. Later calls use the cache, so the resource argument matters only on the first
     * call. Each call returns a fresh stream over one entry.
     */
    public static final DataInputStream openResourceEntry(String resource, int index) {
        if (null == files) {
            try {
                DataInputStream dis = new DataInputStream(m_instance.getClass()
                        .getResourceAsStream(resource));
                files = new byte[dis.readShort()][];

                for (int i = 0; i < files.length; i++) {
                    files[i] = readByteArray(dis);
                }

                dis.close();
            } catch (Exception e) {
            }
        }

        return new DataInputStream(new ByteArrayInputStream(files[index]));
    }

    /* Array Init Functions */
    public static final byte[] readByteArray(DataInputStream input) throws IOException {
        byte[] a = new byte[input.readInt()];
        input.readFully(a);
        return a;
    }

    public static final String[] readStringArray(DataInputStream dis) throws IOException {
        String[] data = new String[dis.readShort()];

        for (int i = 0; i < data.length; data[i++] = dis.readUTF()) {
        }

        return data;
    }

    /**
     * Mirror of readStringArray: short count, then UTF strings.
     */
    public static final void writeStringArray(DataOutputStream output, String[] data) throws IOException {
        output.writeShort(data.length);

        for (int i = 0; i < data.length; i++) {
            output.writeUTF(data[i]);
        }

    }

    public static final short[] readShortArray(DataInputStream dis) throws IOException {
        short[] data = new short[dis.readShort()];

        for (int i = 0; i < data.length; data[i++] = dis.readShort()) {
        }
        return data;
    }

    public static final short[][] readShortMatrix(DataInputStream dis) throws IOException {
        short[][] data = new short[dis.readShort()][];

        for (int i = 0; i < data.length; data[i++] = readShortArray(dis)) {
        }
        return data;
    }

    /**
     * A short count of matrices, each a short count of short arrays.
     */
    public static final short[][][] readShortCube(DataInputStream dis) throws IOException {
        short[][][] data = new short[dis.readShort()][][];

        for (int i = 0; i < data.length; ++i) {
            data[i] = readShortMatrix(dis);
        }

        return data;
    }

    public static final int[] readIntArray(DataInputStream dis) throws IOException {
        int[] data = new int[dis.readShort()];

        for (int i = 0; i < data.length; data[i++] = dis.readInt()) {
        }
        return data;
    }

    /**
     * Mirror of readIntArray; writeIntMatrix builds on it the way readIntMatrix builds on
     * readIntArray.
     */
    public static final void writeIntArray(DataOutputStream output, int[] data) throws IOException {
        output.writeShort(data.length);

        for (int i = 0; i < data.length; output.writeInt(data[i++])) {
        }

    }


    public static final int[][] readIntMatrix(DataInputStream dis) throws IOException {
        int[][] data = new int[dis.readShort()][];

        for (int i = 0; i < data.length; data[i++] = readIntArray(dis)) {
        }
        return data;
    }

    public static final void writeIntMatrix(DataOutputStream output, int[][] data) throws IOException {
        output.writeShort(data.length);

        for (int i = 0; i < data.length; i++) {
            writeIntArray(output, data[i]);
        }
    }

    /**
     * setPlayersActive catches any exception, so this may run before initResources has created the
     * players.
     */
    public static final void readSettings(DataInputStream data) throws IOException {
        setSoundOn(data.readBoolean());
        // A byte is skipped here to stay in step with the layout written by writeSettings.
        data.readByte();
    }

    /**
     * Writes two fields: the sound flag and one byte from MainCanvas.languageIndex.
     */
    public static final void writeSettings(DataOutputStream data) throws IOException {
        data.writeBoolean(m_soundOn);
        data.writeByte(MainCanvas.languageIndex);
        System.out.println(new StringBuffer().append("saved language: ")
                .append(MainCanvas.languageIndex).toString());
    }

    /**
     * Turning sound off stops every player; turning it on prefetches the realized ones.
     */
    public static final void setSoundOn(boolean on) {
        setPlayersActive(on);
        m_soundOn = on;
    }

    public static final boolean isSoundOn() {
        return m_soundOn;
    }

    public static final void toggleSound() {
        setSoundOn(!isSoundOn());
    }

    /**
     * Called by the media system for each event. On end of media the player is first stopped; then
     * a player whose mix flag is set is closed once it ends or stops, and ensurePlayer creates it
     * again on the next play. Players without the flag stay open.
     */
    public final void playerUpdate(Player player, String event,
                                   Object eventData) {
        if (END_OF_MEDIA == event) {
            try {
                player.stop();
            } catch (MediaException e) {
            }
        }

        if (END_OF_MEDIA == event || STOPPED == event) {
            for (int i = 0; i < playerMixes.length; ++i) {
                if (playerMixes[i] && players[i] == player) {
                    closePlayer(i);
                    return;
                }
            }
        }

    }

    public static final void initResources() {
        // Mixing stays off unless the platform property reads exactly "true".
        String mixing = System.getProperty("supports.mixing");
        if (null != mixing) {
            m_mixingSupported = mixing.equals("true");
        }

        // Runs only once: /Sounds.bin gives a short from which one is subtracted to get the entry
        // count, then per sound its bytes, MIME type, int priority and mix flag. Players without
        // the mix flag are created up front; a failure part way leaves the later entries empty.
        if (null == players) {
            try {
                DataInputStream dis = new DataInputStream(m_instance
                        .getClass().getResourceAsStream("/Sounds.bin"));
                int count = dis.readShort() - 1;
                sounds = new byte[count][];
                soundTypes = new String[count];
                players = new Player[count];
                soundPriorities = new int[count];
                playerMixes = new boolean[count];

                for (int i = 0; i < players.length; i++) {
                    sounds[i] = readByteArray(dis);
                    soundTypes[i] = dis.readUTF();
                    soundPriorities[i] = dis.readInt();
                    playerMixes[i] = dis.readBoolean();
                    if (!playerMixes[i]) {

                        ensurePlayer(i);
                    }
                }

                dis.close();
            } catch (Exception ex) {
            }

            setPlayersActive(true);
            // Worker that plays requested sounds off the caller's thread. On stopSoundThread it
            // wakes with request -1, which playSound rejects by range, and the loop then sees the
            // null thread and ends.
            m_soundThread = new Thread(new Runnable() {
                public final void run() {
                    // The thread waits for a notify from requestSound, then plays requestedSound.
                    // stopSoundThread clears m_soundThread and notifies, which ends the loop.
                    while (null != GameCanvas.getSoundThread()) {
                        synchronized (GameCanvas.getSoundLock()) {
                            try {
                                GameCanvas.getSoundLock().wait();
                                GameCanvas.playSound(GameCanvas.getRequestedSound());
                                GameCanvas.setRequestedSound(-1);
                            } catch (Exception e) {
                            }
                        }
                    }

                }
            });
            m_soundThread.start();
        }
    }

    /* Sound Functions */
    public static final Thread getSoundThread() {
        return m_soundThread;
    }

    public static final Object getSoundLock() {
        return m_soundLock;
    }

    public static final int getRequestedSound() {
        return requestedSound;
    }

    public static final int setRequestedSound(int sound) {
        requestedSound = sound;
        return sound;
    }

    /**
     * Holding the lock while clearing the thread and notifying makes the worker wake and find the
     * loop condition false.
     */
    public static final void stopSoundThread() {
        synchronized (m_soundLock) {
            m_soundThread = null;
            requestedSound = -1;
            m_soundLock.notify();
        }

    }

    /**
     * Creates the player on demand at full volume; empty data or an empty MIME type returns false
     * without creating one, and any exception also returns false.
     */
    public static final boolean ensurePlayer(int which) {
        if (null != players[which]) {
            return true;
        } else if (sounds[which].length == 0 || soundTypes[which].length() == 0) {
            return false;
        } else {
            try {
                Player player = Manager.createPlayer(new ByteArrayInputStream(sounds[which]), soundTypes[which]);
                player.addPlayerListener(m_instance);
                player.realize();
                // Prefetching cuts start-up delay. The return value reports whether the player
                // reached at least the realized state.
                if (player.getState() == Player.REALIZED) {
                    player.prefetch();
                }

                VolumeControl volume = (VolumeControl) player
                        .getControl("javax.microedition.media.control.VolumeControl");
                if (null != volume) {
                    volume.setLevel(100);
                }

                players[which] = player;
                return player.getState() >= Player.REALIZED;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Close errors are ignored and the slot is cleared either way, so ensurePlayer can rebuild it.
     */
    public static final void closePlayer(int which) {
        if (null == players[which]) {
            return;
        }

        try {
            players[which].close();
        } catch (Exception e) {
        }

        players[which] = null;
    }

    /**
     * Prefetches realized players when activating and stops all when not; the fixed 38-slot loop
     * runs under the sound lock, and any exception ends it silently.
     */
    public static final void setPlayersActive(boolean active) {
        synchronized (m_soundLock) {
            try {
                for (int i = 0; i < 38; i++) {
                    Player player;
                    if (null != (player = players[i])) {
                        if (active) {
                            if (player.getState() == Player.REALIZED) {
                                player.prefetch();
                            }
                        } else {
                            player.stop();
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * Hands the index to the worker thread so the caller never blocks on the player; a newer
     * request made before the worker picks it up replaces the older one.
     */
    public static final void requestSound(int sound) {
        System.out.println(new StringBuffer().append("Sound_Play: ").append(sound)
                .toString());
        synchronized (m_soundLock) {
            requestedSound = sound;
            m_soundLock.notify();
        }

    }

    /**
     * Returns without sound while paused, muted or switched off, or for an index outside 0..37.
     * Without mixing, the new sound needs a strictly higher priority than the highest-index
     * playing sound: with priority 2 playing, another 2 is dropped while a 3 stops the others and
     * plays.
     */
    public static final void playSound(int sound) {
        System.out.println(new StringBuffer().append("_Sound_Play: ").append(sound)
                .toString());
        if (m_paused) {
            return;
        }

        if (soundPaused || !isSoundOn()) return;

        if (sound >= 0 && sound < 38) {
            if (!m_mixingSupported && -1 != findPlayingSound() && soundPriorities[sound] <= soundPriorities[findPlayingSound()]) {
                return;
            }

            try {
                if (!ensurePlayer(sound)) {
                    return;
                }

                Player player = players[sound];
                if (!m_mixingSupported) {
                    for (int i = 0; i < players.length; ++i) {
                        Player other;
                        if ((null != (other = players[i]))
                                && (other != player)
                                && (other.getState() == Player.STARTED)) {
                            other.stop();
                        }
                    }
                }

                // The loop count cannot be set on a started player, so a sound that is still
                // playing is stopped first and then restarts.
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }

                // Each play starts once from the beginning, since the media time is reset to 0.
                player.setLoopCount(1);
                player.prefetch();
                player.setMediaTime(0L);
                player.start();
            } catch (Throwable ex) {
            }

        }
    }

    /**
     * Stops every started player under the sound lock; a MediaException ends the loop early.
     */
    public static final void stopSounds(boolean all) {
        System.out.println("stopping sound");

        synchronized (m_soundLock) {
            try {
                for (int i = 0; i < players.length; i++) {
                    Player player;
                    if ((null != (player = players[i]))
                            && (player.getState() == Player.STARTED)) {
                        player.stop();
                    }
                }
            } catch (MediaException e) {
            }
        }


    }

    /**
     * Muting records the highest-index playing sound, unless one is already recorded, and stops
     * everything; unmuting requests that sound again through the worker thread, so it restarts
     * from the beginning.
     */
    public static final void setMuted(boolean paused) {
        if (paused == soundPaused) return;

        if (!(soundPaused = paused)) {
            if (-1 != playingPausedIndex) {
                requestSound(playingPausedIndex);
                playingPausedIndex = -1;
            }
        } else if (-1 == playingPausedIndex) {
            playingPausedIndex = findPlayingSound();
            stopSounds(true);
        }

    }

    /**
     * Scans from the highest index down, so when several play the highest index is reported.
     */
    public static final int findPlayingSound() {
        for (int i = players.length - 1; i >= 0; --i) {
            Player player;
            if ((null != (player = players[i]))
                    && player.getState() == Player.STARTED) {
                return i;
            }
        }

        return -1;
    }

    public static final boolean isSoundPlaying(int which) {
        Player player;
        return ((null != (player = players[which])))
                && (player.getState() == Player.STARTED);
    }

    /**
     * Must run before startThread and before any key event, since keyPressed uses the key arrays
     * and drawing uses the fonts and screen.
     */
    public void initGame() throws IOException {
        this.allocateKeyArrays();
        this.loadFonts();
        this.screen = new DrawContext(GAME_WIDTH, GAME_HEIGHT);
    }

    public void destroyGame() {
        stopSounds(true);
        stopSoundThread();
    }

    /**
     * Once destroyed, hiding the canvas does not turn the shutdown into a pause.
     */
    public final void hideNotify() {
        if (!m_destroyed) {
            this.pauseThread();
        }
    }

    /**
     * Only clears m_paused; the run loop notices the change and restores sound.
     */
    public final void showNotify() {
        this.resumeGame();
    }

    public final void startThread() {
        new Thread(this).start();
    }

    /**
     * Shares the canvas monitor with run's pause check. The sound is recorded before stopping, so
     * on resume run's setMuted(false) requests it again.
     */
    public final synchronized void pauseThread() {
        System.out.println("pause()");
        m_paused = true;
        // The playing sound is recorded before it is stopped here, so that it is replayed on
        // resume; the game thread's mute would find nothing playing.
        if (-1 == playingPausedIndex) {
            playingPausedIndex = findPlayingSound();
        }
        stopSounds(true);
    }

    public synchronized void resumeGame() {
        System.out.println("resume()");
        m_paused = false;
    }

    /**
     * Clearing the pause means a paused loop leaves within one 200 ms sleep.
     */
    public final void markDestroyed() {
        m_paused = false;
        m_destroyed = true;
    }

    /**
     * Zeroing m_timeLast makes the next frame delta 0.
     */
    public void resetPhaseState() {
        this.clearKeys();
        this.m_timeLast = 0L;
        this.m_timeNow = 0L;
        this.m_frameNum = 0;
    }

    /**
     * Any Throwable, including one from a subclass hook, ends the loop, and the midlet is then
     * destroyed.
     */
    public final void run() {
        try {
            while (!m_destroyed) {
                synchronized (this) {
                    // Acts once per change. Pausing mutes, which keeps the index already recorded
                    // by pauseThread, then stops the players; resuming prefetches the players and
                    // unmutes, replaying that sound.
                    if (m_paused != m_wasPaused) {
                        m_wasPaused = m_paused;
                        this.clearKeys();
                        if (m_paused) {
                            System.out.println("run(), m_paused");
                            setMuted(m_paused);
                            setPlayersActive(false);
                        } else {
                            System.out.println("run(), not m_paused");
                            setPlayersActive(true);
                            setMuted(m_paused);
                        }
                    }
                }

                // While paused the loop polls every 200 ms and keeps m_timeLast at 0, so the first
                // frame after resuming gets a delta of 0.
                if (m_paused) {
                    Thread.sleep(200L);
                    this.m_timeLast = 0L;
                } else {
                    // Example: frames at 1000 and 1040 ms give a delta of 40.
                    this.m_timeNow = this.currentTime();
                    this.m_frameDelta = this.m_timeLast == 0L ? 0L
                            : this.m_timeNow - this.m_timeLast;
                    this.m_timeLast = this.m_timeNow;
                    ++this.m_frameNum;
                    // Update, paint and sync all see the same tapped flags and input arrays; these
                    // are cleared and rotated only afterwards.
                    this.updateGame((int) this.m_frameDelta);
                    this.repaintAndWait();
                    this.syncGameState((int) this.m_frameDelta);
                    this.leftTapped = false;
                    this.rightTapped = false;
                    this.clearInputFrame();
                }
            }
        } catch (Throwable e) {
        }

        m_midlet.notifyDestroyed();
    }

    /**
     * Attaches the platform Graphics to the screen context for the duration of the draw.
     */
    public final void paint(Graphics g) {
        if (null != g && null != this.screen) {
            this.screen.attach(g);
            if (this.transitionMode == 0) {
                this.drawScreen(this.screen);
            }
            this.screen.detach();
        }
    }

    /**
     * When drawGame returns false the softkey bar is skipped. The clip is reset to the full screen
     * so clipping left by drawGame cannot cut the bar, and each label is highlighted while its key
     * is held or was tapped this frame.
     */
    public final void drawScreen(DrawContext g) {
        if (!this.drawGame(g)) {
            return;
        }
        g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
        if (this.m_softkeyLabels[0] != null
                || this.m_softkeyLabels[1] != null) {
            this.drawDialogBox(g, this.DIALOG_MARGIN, GAME_HEIGHT
                            - this.SOFTKEY_HEIGHT - this.DIALOG_PAD,
                    GAME_WIDTH - 2 * this.DIALOG_MARGIN, this.SOFTKEY_HEIGHT,
                    this.m_softkeyLabels[0], this.m_softkeyLabels[1],
                    this.leftHeld || this.leftTapped,
                    this.rightHeld || this.rightTapped);
        }
    }

    /**
     * Returns without painting while paused. A pending transition blocks for 500 ms, or 1000 ms in
     * mode 2, before the mode is cleared, and serviceRepaints waits for paint so drawing does not
     * overlap the next update.
     */
    public final void repaintAndWait() {
        synchronized (this) {
            if (m_paused) {
                return;
            }
        }

        if (this.transitionMode != 0) {
            this.transition(this.transitionMode);
            this.transitionMode = 0;
        }

        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Saves the current labels and ids, then applies new ones looked up by string id.
     */
    public final void pushSoftkeys(int leftId, int rightId) {
        this.softkeyStack.push(new Object[]{this.m_softkeyLabels[0],
                this.m_softkeyLabels[1], new Integer(this.m_softkeyIds[0]),
                new Integer(this.m_softkeyIds[1])});
        this.setSoftkeys(leftId, rightId);
    }

    /**
     * An empty stack clears both softkeys with ids -1; the popped entry, or null, is returned.
     */
    public final Object[] popSoftkeys() {
        Object[] saved = this.softkeyStack.empty() ? null : (Object[]) this.softkeyStack.pop();
        if (null == saved) {
            this.setSoftkeys(null, null, -1, -1);
        } else {
            this.setSoftkeys((String) saved[0], (String) saved[1], ((Integer) saved[2]).intValue(), ((Integer) saved[3]).intValue());
        }

        return saved;
    }

    /**
     * A negative id gives no label; with the getString in this class every label comes back null.
     */
    public final void setSoftkeys(int leftId, int rightId) {
        this.setSoftkeys(leftId >= 0 ? this.getString(leftId) : null, rightId >= 0 ? this.getString(rightId) : null, leftId, rightId);
    }

    public final void setSoftkey(int which, int id) {
        this.setSoftkey(which, id >= 0 ? this.getString(id) : null, id);
    }

    public final void setSoftkeys(String leftLabel, String rightLabel, int leftId, int rightId) {
        this.setSoftkey(0, leftLabel, leftId);
        this.setSoftkey(1, rightLabel, rightId);
    }

    /**
     * Labels are compared by reference, so an equal but distinct string still replaces the stored
     * one.
     */
    public final void setSoftkey(int which, String label, int id) {
        if (this.m_softkeyLabels[which] == label && this.m_softkeyIds[which] == id) {
            return;
        }

        this.m_softkeyLabels[which] = label;
        this.m_softkeyIds[which] = id;
    }

    public final void commandAction(Command c, Displayable d) {
    }

    /**
     * Hook receiving the milliseconds since the previous frame, 0 on the first frame after a reset
     * or pause.
     */
    public void updateGame(int dt) {
    }

    public void syncGameState(int delta) {
    }

    public void drawDialogBox(DrawContext g, int x, int y, int width, int height, String leftLabel, String rightLabel, boolean leftActive, boolean rightActive) {
    }

    /**
     * Hook that draws the frame; returning false also suppresses the softkey bar.
     */
    public boolean drawGame(DrawContext g) {
        return true;
    }

    /**
     * Stores the clip as [left, top, right, bottom], the layout restoreClip and intersectClip
     * convert back to x, y, width and height.
     */
    public static final void saveClip(DrawContext dc, int[] out) {
        out[0] = dc.getClipX();
        out[1] = dc.getClipY();
        out[2] = dc.getClipX() + dc.clipWidth;
        out[3] = dc.getClipY() + dc.clipHeight;
    }

    public static final void restoreClip(DrawContext dc, int[] box) {
        dc.setClip(box[0], box[1], box[2] - box[0], box[3] - box[1]);
    }

    public static final void intersectClip(DrawContext dc, int[] box) {
        dc.clipRect(box[0], box[1], box[2] - box[0], box[3] - box[1]);
    }

    /**
     * Returns null for every id.
     */
    public String getString(int id) {
        return null;
    }

    /**
     * Wall-clock milliseconds drive both the frame delta and the transition timing.
     */
    public final long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Hook that receives the loading progress value computed in loadResources.
     */
    public void setProgress(int p) {

    }

}
