import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator's headless mode, drives its canvas by key codes and
 * reads its state by reflection.
 */
public class Phone {
  static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE, BACK = 101;
  static final byte FADE = 1, LOGO = 2, MENU = 3, GAME = 4, HELP = 7;

  static checker midlet;
  static checker.GameCanvas canvas;
  /** the screens passed through on the way to the menu, each once */
  static final List<Byte> screensSeen = new ArrayList<Byte>();

  /** starts the MIDlet, unless it runs already, and waits for its menu, pressing a key to skip the intro */
  static synchronized void toMenu() throws Exception {
    if(midlet == null) {
      new Thread(() -> Headless.main(new String[]{"--appclassloader", "system", "checker"})).start();
      long end = System.currentTimeMillis() + 20000;
      while(!(MIDletBridge.getCurrentMIDlet() instanceof checker)) {
        if(System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not start");
        Thread.sleep(5);
      }
      midlet = (checker)MIDletBridge.getCurrentMIDlet();
      canvas = (checker.GameCanvas)field(midlet, "canvas");
    }
    long end = System.currentTimeMillis() + 20000;
    while(!ready(MENU)) {
      byte screen = (Byte)get("screen");
      if(screensSeen.isEmpty() || screensSeen.get(screensSeen.size() - 1) != screen) screensSeen.add(screen);
      if(System.currentTimeMillis() > end) throw new AssertionError("no menu, screens seen " + screensSeen);
      if((screen == FADE || screen == LOGO) && (Byte)get("screenStep") > 0) press('0');
      else if(screen == GAME || screen == HELP) press(BACK);
      Thread.sleep(5);
    }
    screensSeen.add(MENU);
  }

  /** true once the screen is shown and its load has ended */
  static boolean ready(byte screen) throws Exception {
    return (Byte)get("screen") == screen && (Byte)get("screenStep") > 0;
  }

  static void waitFor(byte screen) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while(!ready(screen)) {
      if(System.currentTimeMillis() > end) throw new AssertionError("screen " + screen + " not reached, on " + get("screen"));
      Thread.sleep(2);
    }
  }

  /** presses a key and releases it once a tick has taken it and run */
  static void press(int code) throws Exception {
    hold(code, 1);
  }

  /** keeps a key down for the given number of ticks */
  static void hold(int code, int ticks) throws Exception {
    canvas.keyPressed(code);
    long end = System.currentTimeMillis() + 5000;
    while(checker.keyStates()[0] != 0L && System.currentTimeMillis() < end) Thread.sleep(1);
    for(int i = 0; i < ticks; i++) nextTick();
    canvas.keyReleased(code);
  }

  /** waits until the game loop has ended one more frame */
  static void nextTick() throws Exception {
    int frame = (Integer)get("frameCounter");
    long end = System.currentTimeMillis() + 5000;
    while((Integer)get("frameCounter") == frame && System.currentTimeMillis() < end) Thread.sleep(1);
  }

  static Object get(String name) throws Exception {
    return field(null, name);
  }

  static Object field(Object owner, String name) throws Exception {
    Field f = checker.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner);
  }

  static Object call(String name, Class<?>[] types, Object... args) throws Exception {
    Method m = checker.class.getDeclaredMethod(name, types);
    m.setAccessible(true);
    return m.invoke(midlet, args);
  }

  /** the width of a text in the MIDlet's font, as the MIDlet measures it */
  static int textWidth(String text) throws Exception {
    return (Integer)call("textWidth", new Class<?>[]{byte.class, String.class}, (byte)2, text);
  }
}
