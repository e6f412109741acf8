import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// One sprite sheet: the decoded image that DrawContext.drawSpriteFrame cuts cells from.
public class Sprite {
    // Package-visible so DrawContext can blit from it; the sheet's cell rectangles live in
    // GameCanvas (from /idx.all), not here.
    final Image image;

    private Sprite(Image image) {
        this.image = image;
    }

    public static final Sprite load(InputStream in) throws IOException {
        // The sheets are PNGs, which every MIDP 2.0 phone decodes.
        return new Sprite(Image.createImage(in));
    }
}
