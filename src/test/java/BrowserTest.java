/*
 * Boots one emulator-hosted Browser per JVM and checks its lifecycle: setup of the shared
 * TextRenderer state, a pause and resume that keeps the screen, and Exit followed by a second
 * start. The static browser field is the shared handle; start does nothing while it is set, and
 * clearing it forces a fresh launch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real Browser under MicroEmulator's Headless host, as the README's headless start does.
 * The other tests call start() first: fonts, images and record stores need the emulator's device.
 */
public class BrowserTest {
  static Browser browser;

  static synchronized void start() throws InterruptedException {
    if (browser == null) {
      TextRenderer previous = TextRenderer.getCurrent();
      // Record stores live in memory, so they start empty in each JVM.
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Browser"});
      browser = (Browser) MIDletBridge.getCurrentMIDlet();
      DisplayAccess display = MIDletBridge.getMIDletAccess(browser).getDisplayAccess();
      // Startup runs on the emulator's threads; comparing with the previous screen makes a restart
      // wait for a newly activated one.
      await(() -> display.getCurrent() == browser.handler && TextRenderer.getCurrent() != previous);
    }
  }

  // Waits for the emulator's event thread
  static void await(BooleanSupplier done) throws InterruptedException {
    // Polls up to 500 times at 10 ms, about five seconds, then fails if the condition still does
    // not hold.
    for (int i = 0; i < 500 && !done.getAsBoolean(); ++i) {
      Thread.sleep(10);
    }
    assertTrue(done.getAsBoolean());
  }

  @Test
  public void launchesResumesAndQuits() throws Exception {
    start();
    TextRenderer screen = TextRenderer.getCurrent();
    // Expects the device to report more than 256 and at most 65536 colours.
    assertEquals(2, TextRenderer.bytesPerPixel);
    assertNotNull(TextRenderer.imageFactory);
    assertNotNull(TextRenderer.storage);

    // Resume: the canvas shown again launches, and the screen stays
    MIDletAccess access = MIDletBridge.getMIDletAccess(browser);
    DisplayAccess display = access.getDisplayAccess();
    Displayable canvas = display.getCurrent();
    access.pauseApp();
    access.startApp();
    // Cleared so the wait below shows that re-showing the canvas sets it again.
    TextRenderer.midlet = null;
    display.setCurrent(canvas);
    await(() -> TextRenderer.midlet == browser);
    assertSame(screen, TextRenderer.getCurrent());

    // Exit ends the MIDlet; a new start sets up again, on top of the old screen
    display.commandAction(new Command("Exit", Command.EXIT, 1), canvas);
    assertNotSame(browser, MIDletBridge.getCurrentMIDlet());
    browser = null;
    start();
    assertSame(screen, TextRenderer.getCurrent().parent);
  }
}
