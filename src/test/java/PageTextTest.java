/*
 * Checks how Page moves and measures a caret over a screen whose chain is built by hand, with
 * every position taken from the default font's measures. caret places a Page straight on a node
 * and char index, so each check starts from a known spot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A caret over three nodes: "ab" and "cd" side by side on one row, "ef\ngh" on the two rows below.
 */
public class PageTextTest {
  static TextRenderer source;
  static TextRenderer ab;
  static TextRenderer cd;
  static TextRenderer ef;
  static int height;

  @BeforeClass
  public static void layOut() throws Exception {
    BrowserTest.start();
    height = TextRenderer.fontHeight(0);
    source = new TextRenderer(null, (short) 0);
    source.first = ab = node("ab", 0, 0, 0, false);
    ab.next = cd = node("cd", 1, width("ab"), 0, false);
    cd.next = ef = node("ef\ngh", 2, 0, height, false);
  }

  static TextRenderer node(String text, int index, int x, int y, boolean rightToLeft) {
    TextRenderer node = new TextRenderer(0, rightToLeft);
    node.text = text;
    node.index = index;
    node.x = x;
    node.y = y;
    return node;
  }

  static int width(String s) {
    return TextRenderer.charsWidth(0, s.toCharArray(), 0, s.length());
  }

  static Page caret(TextRenderer node, int charIndex) {
    Page page = new Page(source);
    page.node = node;
    page.charIndex = charIndex;
    return page;
  }

  static void assertAt(TextRenderer node, int charIndex, Page page) {
    assertSame(node, page.node);
    assertEquals(charIndex, page.charIndex);
  }

  @Test
  public void placesByPoint() {
    Page page = new Page(source);
    page.moveTo(0, 0, 1);
    assertAt(ab, 0, page);
    // A point just past "abc" lies in cd, right after its c; a point outside every node leaves the
    // caret unmoved.
    page.moveTo(0, width("abc") + 1, height / 2);
    assertAt(cd, 1, page);
    page.moveTo(0, 1000, 1000);
    assertAt(cd, 1, page);
    // The caret's own node holds the point, so the index floor of 3 does not apply
    page = caret(ab, 0);
    page.moveTo(3, width("a"), 1);
    assertAt(ab, 1, page);
    // No node from index 3 on holds this point, and neither does ab, so the caret stays at ab 1.
    page.moveTo(3, 0, height + 1);
    assertAt(ab, 1, page);
  }

  @Test
  public void stepsAndSeeksOnTheRow() {
    Page page = caret(ab, 0);
    // Expected positions after each advance: ab's end index 2 is skipped because cd starts on the
    // same row, while cd's end 2 is kept because ef begins below; ef runs through index 5.
    int[][] steps = {{0, 1}, {1, 0}, {1, 1}, {1, 2}, {2, 0}, {2, 1}, {2, 2}, {2, 3}, {2, 4}, {2, 5}};
    TextRenderer[] nodes = {ab, cd, ef};
    for (int[] step : steps) {
      assertFalse(page.advance());
      assertAt(nodes[step[0]], step[1], page);
    }
    assertTrue(page.advance());

    page = caret(ab, 0);
    page.seekX(width("abc"));
    assertAt(cd, 1, page);
    page.seekX(1000);
    assertAt(cd, 2, page);
    page = caret(ef, 3);
    page.seekX(width("g"));
    assertAt(ef, 4, page);
  }

  @Test
  public void measuresAndOrders() {
    Page page = caret(ab, 1);
    assertEquals(width("a"), page.getX());
    assertEquals(0, page.getY());
    assertEquals(height, page.lineHeight());
    assertEquals(width("a"), page.getCachedX());
    page.charIndex = 2;
    // Changing charIndex directly does not refresh the cached x.
    assertEquals(width("a"), page.getCachedX());
    page = caret(ef, 4);
    assertEquals(width("g"), page.getX());
    // ef starts one height down and index 4 is on its second line, so y is two heights.
    assertEquals(2 * height, page.getY());
    // Right to left: the first char stands at the right
    page = caret(node("xyz", 3, 5, 0, true), 1);
    // Char 1 of xyz stands left of yz, so its x is the node's 5 plus that width.
    assertEquals(5 + width("yz"), page.getX());

    Page none = new Page(source);
    Page first = caret(ab, 1);
    Page second = caret(cd, 0);
    assertEquals(0, none.lineHeight());
    // A caret with no node counts as earlier; otherwise the earlier node, then the lower char
    // index, wins, and equal positions return the first argument.
    assertSame(none, Page.earlierOf(first, none));
    assertSame(first, Page.earlierOf(second, first));
    assertSame(first, Page.earlierOf(first, caret(ab, 1)));
    assertSame(second, Page.earlierOf(caret(cd, 1), second));
    assertTrue(first.compareTo(second) < 0);
    assertTrue(caret(cd, 1).compareTo(second) > 0);
  }
}
