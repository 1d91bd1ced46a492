/*
 * Serves as the MIDlet entry point: startApp creates one HandlerCanvas, and launch hands the
 * display, this MIDlet and the display's colour count to TextRenderer statics before any setup.
 * Setup runs only while the static running flag is unset, and quit clears that flag through
 * destroyApp before notifying the platform.
 */
import com.dzebb.handler.HandlerCanvas;
import com.dzebb.handler.HandlerMidlet;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Browser extends MIDlet implements HandlerMidlet {
  private static boolean running = false;
  private boolean paused = false;
  HandlerCanvas handler;

  public Browser() {
  }

  protected void destroyApp(boolean unconditional) {
    Browser.running = false;
  }

  protected void pauseApp() {
    this.paused = true;
  }

  public void launch() {
    TextRenderer.display = Display.getDisplay(this);
    TextRenderer.midlet = this;
    TextRenderer.setColorCount(TextRenderer.display.numColors());
    // After pauseApp, the next launch only clears this flag and skips setup.
    if (this.paused) {
      this.paused = false;
    } else if (!Browser.running) {
      Browser.running = true;
      TextRenderer.initialize();
      TextRenderer current = TextRenderer.getCurrent();
      new TextRenderer(0, false);
      (new TextRenderer(current, (short)0)).activate();
    }
  }

  public final void quit() {
    this.destroyApp(false);
    this.notifyDestroyed();
  }

  public void idle() {
  }

  protected void startApp() {
    if (this.handler == null) {
      this.handler = new HandlerCanvas(this);
    }
  }
}
