import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// The game's font: a phone system font chosen by the face, style and size listed in /fnt.all.
public class Font {
    // Three bytes per font (face, style, size), kept so that create() can build fonts lazily.
    private static byte[] specs;

    // The line height; MainCanvas divides by it, so it is never 0.
    public int height;
    // Package-visible so DrawContext can set it on its Graphics.
    final javax.microedition.lcdui.Font systemFont;

    private Font(javax.microedition.lcdui.Font systemFont) {
        this.systemFont = systemFont;
        // This clamp is what keeps height from being 0.
        this.height = Math.max(1, systemFont.getHeight());
    }

    public static final void load(InputStream in, int count) throws IOException {
        DataInputStream data = new DataInputStream(in);
        // readFully throws EOFException if the stream holds fewer than count * 3 bytes, so specs
        // is only replaced on a complete read.
        byte[] read = new byte[count * 3];
        data.readFully(read);
        // The caller opens a fresh resource stream and keeps no reference to it.
        data.close();
        specs = read;
    }

    public static final Font create(int id) {
        // This needs load() first, and id below the loaded count. Each call returns a new Font.
        int at = id * 3;
        return new Font(javax.microedition.lcdui.Font.getFont(specs[at], specs[at + 1], specs[at + 2]));
    }

    public final int stringWidth(String text) {
        return this.systemFont.stringWidth(text);
    }

    public final int charWidth(char c) {
        return this.systemFont.charWidth(c);
    }
}
