/*
 * Holds either a caret position in laid-out text or a wrapped image. As a caret it pairs a text
 * node with a character index, steps forward with advance, converts the position to pixel
 * coordinates with getX and getY, and snaps to the position nearest a point or column; compareTo
 * and earlierOf order two positions. As an image it reads, measures and crops pixels, probing once
 * whether cropping keeps alpha.
 */
import javax.microedition.lcdui.Image;

public final class Page {
  private TextRenderer source;
  public TextRenderer node;
  public int charIndex;
  /**
   * Integer.MIN_VALUE marks it as not computed; getCachedX fills it and seekNearest resets it.
   */
  public int cachedX;
  public boolean valid;
  public Image image;
  public boolean alpha;
  private static boolean alphaSupported;
  private static boolean alphaChecked;

  /**
   * Scans only forward, while the scanned line overlaps this one vertically, and keeps the closest
   * match, with ties keeping the earlier one. For x = 50 and candidates at 40, 48 and 55, the one
   * at 48 wins.
   */
  public final void seekX(int x) {
    // Find the character on the current line whose x-coordinate is closest to x
    int targetY = this.getY();
    int targetHeight = this.lineHeight();
    int bestDiff = Integer.MAX_VALUE;
    Page r = new Page(this);
    boolean hit = false;

    while (TextRenderer.rangesOverlap(r.getY(), r.lineHeight(), targetY, targetHeight) && !hit) {
      int diff = Math.abs(r.getX() - x);
      if (diff < bestDiff) {
        this.copyFrom(r);
        bestDiff = diff;
      }

      hit = r.advance();
    }
  }

  public final void readPixels(int[] buffer, int scanlength, int x, int y, int width, int height) {
    this.image.getRGB(buffer, 0, scanlength, x, y, width, height);
  }

  public final Page crop(int srcX, int srcY, int srcW, int srcH
  , int dstW, int dstH
  , int rotation, int flipMode, int scaleH, int scaleV
  , int samplingMode, boolean hasAlpha) {
    // A size change takes the transform path, and the output width comes from the pixel count, so
    // 600 pixels with dstH 20 give a width of 30.
    if (srcW != dstW || srcH != dstH) {
      int[] pixels = new int[srcW * srcH];
      this.readPixels(pixels, srcW, srcX, srcY, srcW, srcH);
      int[] transformedPixels = TextRenderer.transformPixels(pixels, srcW, srcH, dstW, dstH, rotation, flipMode, scaleH, scaleV, samplingMode, hasAlpha);
      return TextRenderer.imageFactory.createFromPixels(transformedPixels, transformedPixels.length / dstH, dstH, true, true);
    } else if (srcW == this.image.getWidth() && srcH == this.image.getHeight()) {
      return this;
    } else {
      if (!alphaChecked) {
        // Probe whether cropping an image keeps the alpha of a half-transparent pixel
        int[] dest = new int[]{0x80808080};
        Image img = Image.createRGBImage(dest, 1, 1, true);
        dest[0] = 0;
        img = Image.createImage(img, 0, 0, 1, 1, 0);
        img.getRGB(dest, 0, 1, 0, 0, 1, 1);
        alphaSupported = dest[0] >>> 24 == 128;
        alphaChecked = true;
      }

      // Without alpha-preserving crops, the region is copied through getRGB and rebuilt as an RGB
      // image with alpha processing on.
      if (!alphaSupported) {
        int[] pixels = new int[srcW * srcH];
        this.image.getRGB(pixels, 0, srcW, srcX, srcY, srcW, srcH);
        return new Page(Image.createRGBImage(pixels, srcW, srcH, true), this.alpha);
      } else {
        return new Page(Image.createImage(this.image, srcX, srcY, srcW, srcH, 0), this.alpha);
      }
    }
  }

  private Page(TextRenderer src, TextRenderer r, int charIndex) {
    this.valid = true;
    this.source = src;
    this.node = r;
    this.charIndex = charIndex;
  }

  public Page(Page other) {
    this.valid = true;
    this.copyFrom(other);
  }

  public final int byteSize() {
    return this.image.getWidth() * this.image.getHeight() * TextRenderer.bytesPerPixel;
  }

  public final int lineHeight() {
    return this.isNull() ? 0 : TextRenderer.fontHeight(this.node.getFont());
  }

  public final boolean isNull() {
    return this.node == null;
  }

  /**
   * Searches from the current node when it holds the point, otherwise from the node the source
   * finds; a null result leaves the position unchanged.
   */
  public final void moveTo(int s, int x, int y) {
    if (this.node != null && this.node.contains(x, y)) {
      this.seekNearest(this.node, x, y);
    } else {
      this.seekNearest(this.source.findNodeAt(s, x, y), x, y);
    }
  }

  public Page() {
  }

  public Page(Image img, boolean hasAlpha) {
    this();
    this.image = img;
    this.alpha = hasAlpha;
  }

  public final TextRenderer getGraphics() {
    return new TextRenderer(this.image.getGraphics());
  }

  public Page(TextRenderer src) {
    this.valid = true;
    this.source = src;
    this.cachedX = Integer.MIN_VALUE;
  }

  public final void copyFrom(Page other) {
    this.source = other.source;
    this.node = other.node;
    this.charIndex = other.charIndex;
    this.cachedX = other.cachedX;
  }

  // Moves to the character position closest to (x, y), searching from the given node
  public final void seekNearest(TextRenderer startNode, int x, int y) {
    if (startNode == null) {
      return;
    }

    this.cachedX = Integer.MIN_VALUE;

    this.node = startNode;
    this.charIndex = 0;

    Page endPage;
    TextRenderer nextNode;
    int lineHeight;
    Page r;
    int bestDiff = Integer.MAX_VALUE;
    int diff;
    r = new Page(this);

    // The loop continues through following nodes while they share a line with the best match so
    // far, since this.node moves with each improvement.
    do {
      lineHeight = TextRenderer.fontHeight(r.node.getFont());
      if ((nextNode = r.node.getNext()) != null) {
        endPage = new Page(this.source, nextNode, 0);
      } else {
        endPage = new Page(this.source, r.node, r.node.getText().length());
      }

      boolean hit = false;

      while (r.compareTo(endPage) <= 0 && !hit) {
        int dx = r.getX() - x;
        // Distance is squared and taken to the line's vertical centre: point (10, 25) against a
        // candidate at (12, 16) with line height 16 gives 4 + 1 = 5.
        int dy = r.getY() + lineHeight / 2 - y;
        if ((diff = dx * dx + dy * dy) < bestDiff) {
          this.copyFrom(r);
          bestDiff = diff;
        }

        hit = r.advance();
      }

      r.node = nextNode;
      r.charIndex = 0;
    } while (r.node != null && r.node.sharesLine(this.node));

  }

  /**
   * Returns true only at one past the end of the last node, without moving. Before a separated
   * next node the index first steps one past the end, so with length 3 it goes 2, 3, then index 0
   * of the next node.
   */
  public final boolean advance() {
    int length = this.node.getText().length();
    boolean limitReached = false;
    TextRenderer nextNode;
    if (this.charIndex < length - 1) {
      ++this.charIndex;
    } else if ((nextNode = this.node.getNext()) != null) {
      if (this.charIndex == length - 1 && this.node.isSeparatedFrom(nextNode)) {
        ++this.charIndex;
      } else {
        this.node = nextNode;
        this.charIndex = 0;
      }
    } else if (this.charIndex < length) {
      ++this.charIndex;
    } else {
      limitReached = true;
    }

    return limitReached;
  }

  public final int getX() {
    int x = 0;
    if (!this.isNull()) {
      int font = this.node.getFont();
      char[] text = this.node.getChars();
      if (!this.node.isRightToLeft()) {
        // Left-to-right text is measured from the start of the line up to charIndex.
        int j = this.charIndex - 1;

        while (j >= 0 && text[j] != '\n') {
          --j;
        }

        // With text "ab\ncd" and charIndex 4, j stops at 2 and the width of the one char at index
        // 3 is measured.
        x += this.node.getX() + TextRenderer.charsWidth(font, text, j + 1, this.charIndex - 1 - j);
      } else {
        // Right-to-left text, whose first char stands at the right, is measured from charIndex to
        // the next newline or the end of the text.
        int j = this.charIndex;

        while (j < text.length && text[j] != '\n') {
          ++j;
        }

        x += this.node.getX() + TextRenderer.charsWidth(font, text, this.charIndex, j - this.charIndex);
      }
    }

    return x;
  }

  public final int getCachedX() {
    return this.cachedX == Integer.MIN_VALUE ? (this.cachedX = this.getX()) : this.cachedX;
  }

  /**
   * Adds one line height per newline before charIndex, so two newlines at height 12 add 24.
   */
  public final int getY() {
    if (this.isNull()) {
      return 0;
    } else {
      int y = this.node.getY();
      int font = this.node.getFont();
      String str = this.node.getText();
      int lineHeight = TextRenderer.fontHeight(font);

      for (int i = 0; i < this.charIndex; ++i) {
        if (str.charAt(i) == '\n') {
          y += lineHeight;
        }
      }

      return y;
    }
  }

  /**
   * A null caret is returned first, a before b; otherwise the lower node index wins, then the
   * lower char index, with ties going to a.
   */
  public static Page earlierOf(Page a, Page b) {
    return a.isNull() ? a
            : (b.isNull() ? b
            : (a.node.getIndex() < b.node.getIndex() ? a
            : (a.node.getIndex() > b.node.getIndex() ? b
            : (a.charIndex <= b.charIndex ? a : b
            ))));
  }

  /**
   * Both nodes must be non-null; within one node the result is the difference of the char indexes.
   */
  public final int compareTo(Page other) {
    return this.node.compareOrder(other.node) == 0 ? this.charIndex - other.charIndex : this.node.compareOrder(other.node);
  }
}
