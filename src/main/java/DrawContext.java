import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game's drawing surface: every draw goes into an offscreen image, which detach() shows.
public class DrawContext {
    // MIDP anchor TOP|LEFT.
    private static final int TOP_LEFT = 20;
    // javax.microedition.lcdui.game.Sprite transforms, written as numbers because importing that
    // class would clash with the game's own Sprite.
    private static final int TRANS_NONE = 0;
    private static final int TRANS_MIRROR_ROT180 = 1;
    private static final int TRANS_MIRROR = 2;
    private static final int TRANS_ROT180 = 3;
    // Rows per getRGB/drawRGB call while blending: a band keeps the scratch arrays small
    // (2 x 176 x 16 ints) instead of two whole frames, which a phone heap can ill afford.
    private static final int BAND_ROWS = 16;

    // The buffer persists between passes: during a transition paint() only shows it.
    public Image image;
    // Callers set these directly before drawing; they are applied to the Graphics per draw.
    public int color;
    public Font font;
    // The current clip size, in the same (translated) coordinates as getClipX/getClipY. Kept as
    // fields because the callers read them as fields; refreshed after every clip or translate.
    public int clipWidth;
    public int clipHeight;

    private final int surfaceWidth;
    private final int surfaceHeight;
    // One Graphics for the buffer's whole life: each getGraphics() call returns a new one with
    // its own clip and translation, which would lose the state the callers set up.
    private final Graphics graphics;
    // The paint target of the current pass, or null when drawing offscreen only.
    private Graphics target;
    private int[] bandA;
    private int[] bandB;

    /**
     * A new mutable image starts all white in MIDP.
     */
    public DrawContext(int w, int h) {
        this.surfaceWidth = w;
        this.surfaceHeight = h;
        this.image = Image.createImage(w, h);
        this.graphics = this.image.getGraphics();
        this.readClipSize();
    }

    public final void attach(Graphics g) {
        this.target = g;
        // Every pass starts untranslated and unclipped, whatever the last pass left behind. The
        // pixels are kept.
        this.graphics.translate(-this.graphics.getTranslateX(), -this.graphics.getTranslateY());
        this.graphics.setClip(0, 0, this.surfaceWidth, this.surfaceHeight);
        this.readClipSize();
    }

    /**
     * This shows the buffer only while attached. Calling it again without attach() does nothing,
     * and the buffer keeps its pixels either way.
     */
    public final void detach() {
        if (this.target != null) {
            this.target.drawImage(this.image, 0, 0, TOP_LEFT);
            this.target = null;
        }
    }

    public final void fillRect(int x, int y, int w, int h) {
        // The colour is set on every draw because callers change the color field directly, between
        // any two draws.
        this.graphics.setColor(this.color);
        this.graphics.fillRect(x, y, w, h);
    }

    public final void drawRect(int x, int y, int w, int h) {
        this.graphics.setColor(this.color);
        this.graphics.drawRect(x, y, w, h);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        this.graphics.setColor(this.color);
        this.graphics.drawLine(x1, y1, x2, y2);
    }

    public final void drawString(String text, int x, int y, int anchor) {
        this.applyTextState();
        this.graphics.drawString(text, x, y, anchor);
    }

    public final void drawChars(char[] chars, int offset, int length, int x, int y, int anchor) {
        this.applyTextState();
        this.graphics.drawChars(chars, offset, length, x, y, anchor);
    }

    public final void setClip(int x, int y, int w, int h) {
        this.graphics.setClip(x, y, w, h);
        this.readClipSize();
    }

    public final void clipRect(int x, int y, int w, int h) {
        this.graphics.clipRect(x, y, w, h);
        this.readClipSize();
    }

    public final void translate(int dx, int dy) {
        this.graphics.translate(dx, dy);
        this.readClipSize();
    }

    public final int getClipX() {
        return this.graphics.getClipX();
    }

    public final int getClipY() {
        return this.graphics.getClipY();
    }

    // extra is unused: the only caller passes null.
    public final void drawSpriteFrame(Sprite s, int srcX, int srcY, int w, int h, int x, int y, boolean flipH, boolean flipV, int[] extra) {
        // A sheet that is not loaded (released, or its load failed) draws nothing.
        if (s == null) {
            return;
        }
        Image sheet = s.image;
        // drawRegion throws when the region leaves the sheet, so the region is cut to the sheet.
        // A flip mirrors the cut too: a column cut from the source's left disappears from the
        // drawn cell's right, so the cell only moves by the cut on the side that lands on its
        // left (or top).
        int cutLeft = Math.max(0, -srcX);
        int cutTop = Math.max(0, -srcY);
        int cutRight = Math.max(0, srcX + w - sheet.getWidth());
        int cutBottom = Math.max(0, srcY + h - sheet.getHeight());
        w -= cutLeft + cutRight;
        h -= cutTop + cutBottom;
        if (w <= 0 || h <= 0) {
            return;
        }
        // Example: srcX = -3, w = 10 on a 100-wide sheet gives cutLeft 3 and w 7. Unflipped, the
        // cell moves right by 3. Flipped, the cut columns would have been on its right, so
        // cutRight (0) applies and x stays put.
        x += flipH ? cutRight : cutLeft;
        y += flipV ? cutBottom : cutTop;

        // Flipping both ways is a half turn. A vertical flip alone is a mirror followed by a half
        // turn, which is why flipV maps to TRANS_MIRROR_ROT180.
        int transform = TRANS_NONE;
        if (flipH && flipV) {
            transform = TRANS_ROT180;
        } else if (flipH) {
            transform = TRANS_MIRROR;
        } else if (flipV) {
            transform = TRANS_MIRROR_ROT180;
        }
        // The source offset always uses cutLeft and cutTop: the cut is made in sheet coordinates,
        // whatever the flip does on screen.
        this.graphics.drawRegion(sheet, srcX + cutLeft, srcY + cutTop, w, h, transform, x, y, TOP_LEFT);
    }

    public final void blend(Image a, Image b, int alpha) {
        this.mix(a, b, 0, alpha, false);
    }

    public final void blend(Image a, int rgb, int alpha) {
        this.mix(a, null, rgb, alpha, false);
    }

    // Transition mode 5, a subtractive dissolve through black. The caller passes alpha falling
    // from 255 to 0. Per channel the result is
    //     max(0, a - 2 * (255 - alpha)) + max(0, b - 2 * alpha)
    // so at 255 it is exactly a and at 0 exactly b. In the first half a loses the same amount
    // from every channel, so its dark parts vanish first and its highlights linger; in the second
    // half b comes up the same way, highlights first. The two terms are never both above 0 (the
    // first needs alpha > 127, the second alpha < 128), so the sum never exceeds 255.
    public final void blendSub(Image a, Image b, int alpha) {
        this.mix(a, b, 0, alpha, true);
    }

    private final void applyTextState() {
        this.graphics.setColor(this.color);
        // With a null font, text keeps whatever font the Graphics last had.
        if (this.font != null) {
            this.graphics.setFont(this.font.systemFont);
        }
    }

    private final void readClipSize() {
        this.clipWidth = this.graphics.getClipWidth();
        this.clipHeight = this.graphics.getClipHeight();
    }

    // Writes a mixed with b (or with the solid colour rgb when b is null) into the buffer, from
    // the images' real pixels, one band of rows at a time.
    private final void mix(Image a, Image b, int rgb, int alpha, boolean subtract) {
        // Clamping keeps inverse and alpha in 0..255. That keeps every mixed channel in 0..255, so
        // it cannot spill into the next channel's bits.
        if (alpha < 0) {
            alpha = 0;
        } else if (alpha > 255) {
            alpha = 255;
        }
        int inverse = 255 - alpha;
        // getRGB throws outside an image, so only the area all images share is mixed.
        int w = Math.min(this.surfaceWidth, a.getWidth());
        int h = Math.min(this.surfaceHeight, a.getHeight());
        if (b != null) {
            w = Math.min(w, b.getWidth());
            h = Math.min(h, b.getHeight());
        }
        if (w <= 0 || h <= 0) {
            return;
        }
        // bandA and bandB are always reallocated together, so checking bandA alone is enough. They
        // only grow, and are reused across calls.
        if (this.bandA == null || this.bandA.length < w * BAND_ROWS) {
            this.bandA = new int[w * BAND_ROWS];
            this.bandB = new int[w * BAND_ROWS];
        }
        int[] pa = this.bandA;
        int[] pb = this.bandB;
        // The solid colour's channels premultiplied once, since they are the same for every pixel.
        int solidR = ((rgb >> 16) & 255) * alpha;
        int solidG = ((rgb >> 8) & 255) * alpha;
        int solidB = (rgb & 255) * alpha;

        for (int top = 0; top < h; top += BAND_ROWS) {
            // The last band may be shorter: h = 40 gives bands of 16, 16 and 8 rows.
            int rows = Math.min(BAND_ROWS, h - top);
            int count = w * rows;
            // The scan length equals the band width, so index i is row * w + column in both arrays
            // and pa[i] pairs with pb[i].
            a.getRGB(pa, 0, w, 0, top, w, rows);
            if (b != null) {
                b.getRGB(pb, 0, w, 0, top, w, rows);
            }
            for (int i = 0; i < count; ++i) {
                int ca = pa[i];
                int ar = (ca >> 16) & 255;
                int ag = (ca >> 8) & 255;
                int ab = ca & 255;
                int r;
                int g;
                int bl;
                if (b == null) {
                    // At alpha 0, inverse is 255 and the result is exactly a (ar * 255 / 255). At
                    // alpha 255 it is exactly the solid colour. In between, the division rounds
                    // down.
                    r = (ar * inverse + solidR) / 255;
                    g = (ag * inverse + solidG) / 255;
                    bl = (ab * inverse + solidB) / 255;
                } else {
                    int cb = pb[i];
                    int br = (cb >> 16) & 255;
                    int bg = (cb >> 8) & 255;
                    int bb = cb & 255;
                    if (subtract) {
                        r = Math.max(0, ar - 2 * inverse) + Math.max(0, br - 2 * alpha);
                        g = Math.max(0, ag - 2 * inverse) + Math.max(0, bg - 2 * alpha);
                        bl = Math.max(0, ab - 2 * inverse) + Math.max(0, bb - 2 * alpha);
                    } else {
                        r = (ar * inverse + br * alpha) / 255;
                        g = (ag * inverse + bg * alpha) / 255;
                        bl = (ab * inverse + bb * alpha) / 255;
                    }
                }
                // Opaque, so drawRGB replaces the buffer's pixels instead of compositing.
                pa[i] = 0xFF000000 | (r << 16) | (g << 8) | bl;
            }
            // This goes through the shared Graphics, so the current translation and clip decide
            // where each band lands.
            this.graphics.drawRGB(pa, 0, w, 0, top, w, rows, false);
        }
    }
}
