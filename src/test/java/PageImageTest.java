/*
 * Checks Page's pixel handling on the emulator: reading pixels back, cropping with and without a
 * new Page, drawing through a Graphics surface, and the scale, turn, mirror and averaging paths of
 * crop. Helpers build pages from row-major ARGB arrays and crop a whole page, so each expectation
 * reads as a plain pixel list.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class PageImageTest {
  /**
   * A and D are not opaque, so they show whether alpha survives.
   */
  static final int A = 0x80FF0000;
  static final int B = 0xFF00FF00;
  static final int C = 0xFF0000FF;
  static final int D = 0x40FFFFFF;

  @BeforeClass
  public static void start() throws Exception {
    BrowserTest.start();
  }

  static Page page(int width, int... pixels) {
    return new Page(Image.createRGBImage(pixels, width, pixels.length / width, true), true);
  }

  static int[] pixels(Page page) {
    int[] pixels = new int[page.image.getWidth() * page.image.getHeight()];
    page.readPixels(pixels, page.image.getWidth(), 0, 0, page.image.getWidth(), page.image.getHeight());
    return pixels;
  }

  // Crops the whole of page to width x height
  static int[] crop(Page page, int width, int height, int rotation, int flip, int sampling, boolean alpha) {
    int srcW = page.image.getWidth();
    int srcH = page.image.getHeight();
    int w = (rotation & 1) == 0 ? width : height;
    int h = (rotation & 1) == 0 ? height : width;
    // Scales are source size over pre-turn size in 16.16 fixed point; a 2-wide row cropped to
    // width 4 gives 0x8000.
    Page res = page.crop(0, 0, srcW, srcH, width, height, rotation, flip, (srcW << 16) / w, (srcH << 16) / h, sampling, alpha);
    assertEquals(width, res.image.getWidth());
    assertTrue(res.alpha);
    return pixels(res);
  }

  @Test
  public void cropsReadsAndDraws() {
    Page page = page(3, A, B, C, D, A, B);
    assertArrayEquals(new int[] {A, B, C, D, A, B}, pixels(page));
    assertEquals(3 * 2 * 2, page.byteSize());
    // Cropping the whole page to its own size returns the same Page, while a part is a new one;
    // the second crop takes columns 1 and 2 of both rows.
    assertSame(page, page.crop(0, 0, 3, 2, 3, 2, 0, 0, 0, 0, 0, true));
    Page part = page.crop(1, 0, 2, 2, 2, 2, 0, 0, 0, 0, 0, true);
    assertNotSame(page, part);
    assertTrue(part.alpha);
    assertArrayEquals(new int[] {B, C, A, B}, pixels(part));

    Page canvas = new Page(Image.createImage(2, 1), false);
    TextRenderer surface = canvas.getGraphics();
    surface.g.setColor(0x0000FF);
    surface.g.fillRect(1, 0, 1, 1);
    assertEquals(0xFF0000FF, pixels(canvas)[1]);
  }

  @Test
  public void scalesTurnsAndMirrors() {
    Page row = page(2, A, B);
    assertArrayEquals(new int[] {A, A, B, B}, crop(row, 4, 1, 0, 0, 0, true));
    // Averaging both pixels gives alpha (0x80 + 0xFF) / 2 = 0xBF, red and green 0xFF / 2 = 0x7F,
    // and blue 0.
    assertArrayEquals(new int[] {0xBF7F7F00}, crop(row, 1, 1, 0, 0, 1, true));
    assertArrayEquals(new int[] {0xFFFF0000, 0xFFFF0000, B, B}, crop(row, 4, 1, 0, 0, 0, false));
    // A quarter turn clockwise puts the row's left end on top
    assertArrayEquals(new int[] {A, A, B, B}, crop(row, 1, 4, 1, 0, 0, true));
    assertArrayEquals(new int[] {B, B, A, A}, crop(row, 1, 4, 3, 0, 0, true));
    // Flip 3 mirrors both ways, a half turn, so A B over C D becomes D D C C over B B A A.
    assertArrayEquals(new int[] {D, D, C, C, B, B, A, A}, crop(page(2, A, B, C, D), 4, 2, 0, 3, 0, true));
  }
}
