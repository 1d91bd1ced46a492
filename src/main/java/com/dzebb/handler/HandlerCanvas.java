/*
 * Drives a HandlerMidlet from the canvas lifecycle. Each showing calls launch and starts a fresh
 * timer that calls idle every 100 ms, and hiding cancels that timer. Any command stops the timer
 * and calls quit. The constructor makes the canvas the display's current screen at once.
 */
package com.dzebb.handler;

import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet's screen: launches the app each time it is shown, idles it while shown, and quits it
 * on Exit.
 */
public final class HandlerCanvas extends Canvas implements CommandListener {
  private final HandlerMidlet midlet;
  private Timer timer;

  public HandlerCanvas(MIDlet midlet) {
    // Throws ClassCastException unless the MIDlet implements HandlerMidlet.
    this.midlet = (HandlerMidlet) midlet;
    this.addCommand(new Command("Exit", Command.EXIT, 1));
    this.setCommandListener(this);
    Display.getDisplay(midlet).setCurrent(this);
  }

  protected final void showNotify() {
    this.midlet.launch();
    // A cancelled Timer cannot be scheduled again, so each showing makes a new one; idle runs on
    // the timer's thread, not the event thread.
    this.timer = new Timer();
    this.timer.schedule(new TimerTask() {
      public final void run() {
        HandlerCanvas.this.midlet.idle();
      }
    }, 100, 100);
  }

  protected final void hideNotify() {
    this.timer.cancel();
  }

  protected final void paint(Graphics g) {
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, this.getWidth(), this.getHeight());
  }

  public final void commandAction(Command c, Displayable d) {
    this.hideNotify();
    this.midlet.quit();
  }
}
