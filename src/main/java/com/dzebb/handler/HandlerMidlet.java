/*
 * Canvas callbacks: launch when shown, idle on a timer, quit on Exit.
 */
package com.dzebb.handler;

/**
 * What a MIDlet offers its HandlerCanvas.
 */
public interface HandlerMidlet {
  void launch();
  void quit();
  void idle();
}
