/*
 * Checks the intro sequence, the help screen's wrapping and scrolling, and the exit. Tests run in
 * name order because the MIDlet starts once for the class: t1 must see the start screens, and t3
 * must come last since it ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/** The start, the menu and the help text; the MIDlet is started once, and the last test exits it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuAndHelpTest {
  @Test
  public void t1_startGoesThroughFadeAndLogoToMenu() throws Exception {
    Phone.toMenu();
    // Screens are recorded only while the first toMenu waits. Earlier screens may come before the
    // fade, so only the tail from the fade on is compared.
    int fade = Phone.screensSeen.indexOf(Phone.FADE);
    assertTrue("fade shown: " + Phone.screensSeen, fade >= 0);
    assertEquals(Arrays.asList(Phone.FADE, Phone.LOGO, Phone.MENU), Phone.screensSeen.subList(fade, Phone.screensSeen.size()));
    assertEquals(0, Phone.get("menuIndex"));
  }

  @Test
  public void t2_helpWrapsScrollsAndLeaves() throws Exception {
    Phone.toMenu();
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.waitFor(Phone.HELP);

    byte text[] = (byte[])Phone.get("textBytes");
    // lineOffsets holds one more entry than there are rows, each row spanning two neighbouring
    // offsets into the UTF-8 bytes. The joined rows must equal the whole text, so wrapping neither
    // drops nor repeats bytes.
    short offsets[] = (short[])Phone.get("lineOffsets");
    int rows = (Short)Phone.get("lineCount"), width = (Short)Phone.get("wrapWidth");
    assertTrue("rows: " + rows, rows > 20);
    StringBuilder joined = new StringBuilder();
    for(int i = 0; i < rows; i++) {
      String row = new String(text, offsets[i], offsets[i + 1] - offsets[i], "UTF-8");
      joined.append(row);
      assertTrue("row " + i + " '" + row + "' wider than " + width, Phone.textWidth(row.trim()) <= width);
    }
    assertEquals(new String(text, "UTF-8"), joined.toString());

    Phone.hold(Phone.DOWN, 3);
    assertEquals(3, (short)(Short)Phone.get("scrollPos"));
    Phone.hold(Phone.UP, 2);
    assertEquals(1, (short)(Short)Phone.get("scrollPos"));
    Phone.hold(Phone.DOWN, rows);
    // Scrolling stops when the last row is visible, at rows minus the visible rows. For example, a
    // list height of 124 shows (124 - 4) / 10 = 12 rows.
    int visible = ((Integer)Phone.get("listHeight") - 4) / 10;
    assertEquals(rows - visible, (short)(Short)Phone.get("scrollPos"));

    Phone.press(Phone.FIRE);
    Phone.waitFor(Phone.MENU);
    // The menu keeps the help row selected, so FIRE reopens help and BACK then leaves it.
    Phone.press(Phone.FIRE);
    Phone.waitFor(Phone.HELP);
    Phone.press(Phone.BACK);
    Phone.waitFor(Phone.MENU);
  }

  @Test
  public void t3_exitEndsTheMidlet() throws Exception {
    Phone.toMenu();
    // The third menu row exits. The game thread gets five seconds to end before the MIDlet is
    // checked as no longer current.
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Thread game = (Thread)Phone.field(Phone.midlet, "gameThread");
    game.join(5000);
    assertFalse(game.isAlive());
    assertTrue((Boolean)Phone.get("exitRequested"));
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof checker);
  }
}
