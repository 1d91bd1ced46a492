/*
 * One type plays several roles, each using its own fields: a screen with a parent link and a chain
 * of text nodes, a laid-out text node, a drawing surface around a Graphics, and the bare image
 * factory and storage instances. Node measurement turns a font id into a Font and splits text on
 * newlines. It then feeds half-open boxes to rangesOverlap, which contains, sharesLine and
 * findNodeAt build on. transformPixels prepares ARGB arrays for images, and write keeps one
 * record-store entry per key.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Screens, laid-out text nodes, drawing surfaces, the image factory and the record storage, with
 * the static state they share.
 */
public final class TextRenderer {
  static Display display;
  static MIDlet midlet;
  static int bytesPerPixel;
  static TextRenderer imageFactory;
  static TextRenderer storage;
  /**
   * The screen last made current by activate; null until one is.
   */
  private static TextRenderer current;

  // A screen: the one current before it, and the first node of its chain
  TextRenderer parent;
  TextRenderer first;

  // A text node, filled by the layout: x and y are the top-left of its first line
  String text;
  int x;
  int y;
  TextRenderer next;
  int index;
  private int font;
  private boolean rightToLeft;

  // A drawing surface
  Graphics g;

  private TextRenderer() {
  }

  public TextRenderer(TextRenderer parent, short kind) {
    this.parent = parent;
  }

  public TextRenderer(int font, boolean rightToLeft) {
    this.font = font;
    this.rightToLeft = rightToLeft;
  }

  public TextRenderer(Graphics g) {
    this.g = g;
  }

  public static void setColorCount(int colours) {
    // Example: 65536 colours gives 2, 65537 gives 4, and 256 gives 1.
    bytesPerPixel = colours > 65536 ? 4 : (colours > 256 ? 2 : 1);
  }

  public static void initialize() {
    imageFactory = new TextRenderer();
    storage = new TextRenderer();
  }

  public static TextRenderer getCurrent() {
    return current;
  }

  public final void activate() {
    current = this;
  }

  // A font id packs Font's face, style and size constants; 0 is the default font
  private static Font font(int id) {
    // The masks keep face bits 0x20 and 0x40, style bits 0x01 to 0x04 and size bits 0x08 and 0x10,
    // so any other bits are ignored.
    return Font.getFont(id & 0x60, id & 0x07, id & 0x18);
  }

  public static int fontHeight(int font) {
    return font(font).getHeight();
  }

  public static int charsWidth(int font, char[] chars, int offset, int length) {
    return font(font).charsWidth(chars, offset, length);
  }

  /**
   * Both are half-open ranges, [a, a+aLength) and [b, b+bLength), so touching ends do not overlap:
   * (0, 10) against (10, 1) gives false. A zero length never overlaps anything.
   */
  public static boolean rangesOverlap(int a, int aLength, int b, int bLength) {
    return a < b + bLength && b < a + aLength;
  }

  public final int getFont() {
    return this.font;
  }

  public final String getText() {
    return this.text;
  }

  public final char[] getChars() {
    return this.text.toCharArray();
  }

  public final TextRenderer getNext() {
    return this.next;
  }

  public final boolean isRightToLeft() {
    return this.rightToLeft;
  }

  public final int getX() {
    return this.x;
  }

  public final int getY() {
    return this.y;
  }

  public final int getIndex() {
    return this.index;
  }

  public final int compareOrder(TextRenderer other) {
    return this.index - other.index;
  }

  // The widest of the node's lines
  private int width() {
    char[] chars = this.getChars();
    int width = 0;
    // Runs to chars.length inclusive so the last line, which has no newline after it, is measured
    // too; for "ef\ngh" it measures "ef" and "gh" and keeps the wider.
    for (int start = 0, i = 0; i <= chars.length; ++i) {
      if (i == chars.length || chars[i] == '\n') {
        width = Math.max(width, charsWidth(this.font, chars, start, i - start));
        start = i + 1;
      }
    }
    return width;
  }

  // One font height for each line
  private int height() {
    // A trailing newline counts as one more, empty line, so "ab\n" is two font heights.
    int lines = 1;
    for (int i = this.text.indexOf('\n'); i >= 0; i = this.text.indexOf('\n', i + 1)) {
      ++lines;
    }
    return lines * fontHeight(this.font);
  }

  public final boolean contains(int x, int y) {
    // The point is a one-pixel range, so a point at exactly x + width() or y + height() falls
    // outside.
    return rangesOverlap(this.x, this.width(), x, 1) && rangesOverlap(this.y, this.height(), y, 1);
  }

  public final boolean sharesLine(TextRenderer other) {
    return rangesOverlap(this.y, this.height(), other.y, other.height());
  }

  public final boolean isSeparatedFrom(TextRenderer next) {
    return !this.sharesLine(next);
  }

  // The first node from index s on whose box holds the point, or null
  public final TextRenderer findNodeAt(int s, int x, int y) {
    // Walks this screen's chain in link order, so the earliest matching node wins where boxes
    // overlap; nodes below index s are skipped even if they hold the point.
    for (TextRenderer n = this.first; n != null; n = n.next) {
      if (n.index >= s && n.contains(x, y)) {
        return n;
      }
    }
    return null;
  }

  /**
   * Returns dstW x dstH pixels: the source scaled in 16.16 steps, turned by quarter turns clockwise,
   * then mirrored by flipMode (1 left to right, 2 top to bottom).
   */
  public static int[] transformPixels(int[] pixels, int srcW, int srcH, int dstW, int dstH
  , int rotation, int flipMode, int scaleH, int scaleV, int samplingMode, boolean hasAlpha) {
    rotation &= 3;
    // The picture before turning
    int w = (rotation & 1) == 0 ? dstW : dstH;
    int h = (rotation & 1) == 0 ? dstH : dstW;
    int[] res = new int[dstW * dstH];
    for (int v = 0; v < h; ++v) {
      // Scales are source pixels per output pixel in 16.16 fixed point, and each step spans at
      // least one source pixel and is clamped to the source. Example: 2 columns scaled to 4 gives
      // 0x8000, so u = 0..3 reads columns 0, 0, 1, 1.
      int sy = Math.min(v * scaleV >> 16, srcH - 1);
      int ey = Math.min(Math.max((v + 1) * scaleV >> 16, sy + 1), srcH);
      for (int u = 0; u < w; ++u) {
        int sx = Math.min(u * scaleH >> 16, srcW - 1);
        int ex = Math.min(Math.max((u + 1) * scaleH >> 16, sx + 1), srcW);
        int p = pixels[sy * srcW + sx];
        if (samplingMode != 0) {
          // Averages each channel over the pixels the step covers
          long a = 0, r = 0, gr = 0, b = 0;
          for (int j = sy; j < ey; ++j) {
            for (int i = sx; i < ex; ++i) {
              int q = pixels[j * srcW + i];
              a += q >>> 24;
              r += q >> 16 & 0xFF;
              gr += q >> 8 & 0xFF;
              b += q & 0xFF;
            }
          }
          int n = (ey - sy) * (ex - sx);
          // Example: averaging 0x80FF0000 and 0xFF00FF00 gives 0xBF7F7F00, each channel rounded
          // down.
          p = (int) (a / n << 24 | r / n << 16 | gr / n << 8 | b / n);
        }
        if (!hasAlpha) {
          // Without alpha every pixel is forced opaque, averaged or not.
          p |= 0xFF000000;
        }
        // Turns clockwise: with rotation 1, row v lands in column h-1-v and column u in row u, so
        // a row's left end ends up on top. The flips then mirror the turned position.
        int dx = rotation == 0 ? u : (rotation == 1 ? h - 1 - v : (rotation == 2 ? w - 1 - u : v));
        int dy = rotation == 0 ? v : (rotation == 1 ? u : (rotation == 2 ? h - 1 - v : w - 1 - u));
        if ((flipMode & 1) != 0) {
          dx = dstW - 1 - dx;
        }
        if ((flipMode & 2) != 0) {
          dy = dstH - 1 - dy;
        }
        res[dy * dstW + dx] = p;
      }
    }
    return res;
  }

  public final Page createFromPixels(int[] pixels, int width, int height, boolean processAlpha, boolean hasAlpha) {
    // processAlpha only tells createRGBImage whether to honour the top byte; hasAlpha is handed to
    // the Page as given.
    return new Page(Image.createRGBImage(pixels, width, height, processAlpha), hasAlpha);
  }

  public static String storeName(int recordIndex) {
    return "record" + recordIndex;
  }

  public static String recordKey(int recordIndex, String key) {
    // Example: (3, "a") gives 3/a.
    return recordIndex + "/" + key;
  }

  /**
   * Stores the key, as writeUTF writes it, then the data as one record of the named store; the
   * record of an equal key is replaced.
   */
  public final void write(String storeName, String key, byte[] data, int offset, int length) throws IOException {
    ByteBuffer record = new ByteBuffer();
    DataOutputStream out = new DataOutputStream(record);
    // writeUTF throws UTFDataFormatException, an IOException, when the key encodes to more than
    // 65535 bytes, and this happens before any store is opened.
    out.writeUTF(key);
    out.write(data, offset, length);
    try {
      RecordStore rs = RecordStore.openRecordStore(storeName, true);
      try {
        // Record ids start at 1, so 0 means no record with this key has been found yet; the loop
        // stops at the first match.
        int id = 0;
        RecordEnumeration e = rs.enumerateRecords(null, null, false);
        while (id == 0 && e.hasNextElement()) {
          int i = e.nextRecordId();
          // Reads only the leading UTF key of each record, which is the same layout this method
          // writes.
          if (key.equals(new DataInputStream(new ByteArrayInputStream(rs.getRecord(i))).readUTF())) {
            id = i;
          }
        }
        e.destroy();
        if (id == 0) {
          // getBytes hands over the buffer itself, so size() bounds the valid part.
          rs.addRecord(record.getBytes(), 0, record.size());
        } else {
          rs.setRecord(id, record.getBytes(), 0, record.size());
        }
      } finally {
        rs.closeRecordStore();
      }
    } catch (RecordStoreException e) {
      throw new IOException(e.toString());
    }
  }

  public static void closeQuietly(OutputStream os) {
    try {
      os.close();
    } catch (IOException e) {
      // ignored
    }
  }
}
