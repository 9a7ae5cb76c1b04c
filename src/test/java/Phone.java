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
    boolean first = midlet == null;
    if(first) {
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
      if(first) see(screen);
      if(System.currentTimeMillis() > end) throw new AssertionError("no menu, screens seen " + screensSeen);
      if((screen == FADE || screen == LOGO) && (Byte)get("screenStep") > 0) press('0');
      else if(screen == GAME || screen == HELP) press(BACK);
      Thread.sleep(5);
    }
    if(first) see(MENU);
  }

  private static void see(byte screen) {
    if(screensSeen.isEmpty() || screensSeen.get(screensSeen.size() - 1) != screen) screensSeen.add(screen);
  }

  /** opens the game screen from the menu's first row */
  static void toGame() throws Exception {
    toMenu();
    press(UP);
    press(UP);
    press(FIRE);
    waitFor(GAME);
  }

  /** enters cards such as "As", "Td", "7c" through the picker from the selected slot on, each moving on to the next slot */
  static void enter(String... cards) throws Exception {
    for(String card : cards) {
      pick(card);
      press(RIGHT);
    }
  }

  /** picks one card for the selected slot: fire, the suit, fire, the rank, fire */
  static void pick(String card) throws Exception {
    press(FIRE);
    choose("pickerSuit", "dhcs".indexOf(card.charAt(1)), 4);
    press(FIRE);
    choose("pickerRank", "AKQJT98765432".indexOf(card.charAt(0)), 13);
    press(FIRE);
  }

  private static void choose(String field, int target, int count) throws Exception {
    int steps = (target - (Byte)get(field) + count) % count;
    for(int i = 0; i < steps && steps <= count / 2; i++) press(RIGHT);
    for(int i = steps; i < count && steps > count / 2; i++) press(LEFT);
  }

  /** the card in a slot, as "As", or "--" when empty */
  static String card(int slot) throws Exception {
    byte hand[][] = (byte[][])get("hand");
    if(hand[slot][0] < 0) return "--";
    return "AKQJT98765432".charAt(hand[slot][0]) + "" + "dhcs".charAt(hand[slot][1]);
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

  /** presses a key and releases it once a tick has taken it, then waits for that tick to end */
  static void press(int code) throws Exception {
    hold(code, 1);
  }

  /** keeps a key down while the given number of ticks take it, then waits for the last of them to end */
  static void hold(int code, int ticks) throws Exception {
    canvas.keyPressed(code);
    long end = System.currentTimeMillis() + 5000;
    while(((long[])get("keyState"))[0] != 0L && System.currentTimeMillis() < end) Thread.yield();
    long frameEnd = (Long)get("frameEnd");
    for(int i = 1; i < ticks; i++) {
      long start = (Long)get("frameStart");
      while((Long)get("frameStart") == start) Thread.sleep(1);
      // a tick reads the keys right after it starts
      Thread.sleep(10);
      frameEnd = (Long)get("frameEnd");
    }
    canvas.keyReleased(code);
    while((Long)get("frameEnd") == frameEnd && !(Boolean)get("exitRequested") && System.currentTimeMillis() < end) Thread.sleep(1);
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
