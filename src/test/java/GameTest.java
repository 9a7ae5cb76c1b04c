/*
 * Drives the game screen through Phone and checks the MIDlet's static fields by reflection. Each
 * test opens the game from the menu and enters cards with the suit-then-rank picker, cards written
 * rank then suit as "As". It then compares the hand slots, the per-type scores, the hint list, the
 * outs flags and the status texts against values worked out by hand. A press returns only after
 * the tick that took the key has ended, so each assertion sees the state that key produced.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The game screen: each test opens it anew from the menu, with an empty hand. */
public class GameTest {
  /**
   * Raw key codes given as characters: '0' deals a random free card into the selected slot, and
   * '1' and '3' move the tab selection left and right, wrapping at both ends.
   */
  static final int RANDOM = '0', TAB_LEFT = '1', TAB_RIGHT = '3';

  /**
   * The copy lets a test keep a snapshot. Without it, a saved array would be the MIDlet's own
   * array, and a later comparison would always match itself.
   */
  static byte[] scores() throws Exception {
    return ((byte[])Phone.get("typeScores")).clone();
  }

  /**
   * A negative row -k-1 stands for the header of type k, so -7 reads "type 6". Other rows index
   * into hintSlots, and only the first hintSlotCount rows are filled.
   */
  static String[] hintList() throws Exception {
    short rows[] = (short[])Phone.get("hintSlotIndex");
    String slots[] = (String[])Phone.get("hintSlots");
    String list[] = new String[(Short)Phone.get("hintSlotCount")];
    for(int i = 0; i < list.length; i++) list[i] = rows[i] < 0 ? "type " + (-rows[i] - 1) : slots[rows[i]];
    return list;
  }

  static String solution() throws Exception {
    return (String)Phone.get("summarySelected");
  }

  /**
   * Counts the cards whose second flag is set, over all 52 cards.
   */
  static int outs() throws Exception {
    boolean avail[][] = (boolean[][])Phone.get("cardAvail");
    int outs = 0;
    for(int c = 0; c < 52; c++) if(avail[c][1]) outs++;
    return outs;
  }

  @Test
  public void cardEntryThroughThePicker() throws Exception {
    // The picker opens on suit 0 ('d') and rank 0 ('A'), so taking both with FIRE gives "Ad".
    Phone.toGame();
    Phone.press(Phone.FIRE);
    assertTrue((Boolean)Phone.get("pickingCard"));
    assertEquals((byte)1, Phone.get("pickerMode"));
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);
    assertEquals("Ad", Phone.card(0));
    assertFalse((Boolean)Phone.get("pickingCard"));
    // right stops at an empty slot
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.RIGHT);
    assertEquals((byte)1, Phone.get("selectedSlot"));
    // a card already in the hand is refused and the picker stays open
    Phone.pick("Ad");
    assertTrue((Boolean)Phone.get("pickingCard"));
    assertEquals("--", Phone.card(1));
    // The refused pick leaves the picker on its rank step at 'A', so RIGHT moves it to 'K' and
    // FIRE takes "Kd".
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.FIRE);
    assertEquals("Kd", Phone.card(1));
    Phone.press(Phone.RIGHT);
    // Qd and 2c fill slots 2 and 3. Each is followed by RIGHT, so the selection ends on slot 4.
    Phone.enter("Qd", "2c");
    assertEquals((byte)4, Phone.get("selectedSlot"));
    // the picker on slot 1 clears it and every later one
    Phone.press(Phone.LEFT);
    // Three LEFTs from slot 4 reach slot 1. The picker then starts at suit 0 and rank 1 ('K'), so
    // two FIREs give "Kd" again.
    Phone.press(Phone.LEFT);
    Phone.press(Phone.LEFT);
    Phone.press(Phone.FIRE);
    assertEquals("Ad", Phone.card(0));
    for(int slot = 1; slot < 7; slot++) assertEquals("--", Phone.card(slot));
    assertEquals((byte)0, Phone.get("pickerSuit"));
    assertEquals((byte)1, Phone.get("pickerRank"));
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);
    assertEquals("Kd", Phone.card(1));
  }

  @Test
  public void keyZeroDealsRandomFreeCards() throws Exception {
    Phone.toGame();
    Set<String> cards = new HashSet<String>();
    for(int slot = 0; slot < 7; slot++) {
      // The set holds seven distinct cards only if no dealt card repeated or left a slot empty.
      Phone.press(RANDOM);
      cards.add(Phone.card(slot));
      Phone.press(Phone.RIGHT);
    }
    assertFalse(cards.contains("--"));
    assertEquals(7, cards.size());
  }

  @Test
  public void keysOneAndThreeSwitchTabs() throws Exception {
    Phone.toGame();
    // The middle tab is selected first; RIGHT goes 1, 2, 0, and LEFT goes from 0 back to 2.
    assertEquals((byte)1, Phone.get("selectedColumn"));
    Phone.press(TAB_RIGHT);
    assertEquals((byte)2, Phone.get("selectedColumn"));
    Phone.press(TAB_RIGHT);
    assertEquals((byte)0, Phone.get("selectedColumn"));
    Phone.press(TAB_LEFT);
    assertEquals((byte)2, Phone.get("selectedColumn"));
  }

  @Test
  public void handOddsMarkMadeAndImpossibleTypes() throws Exception {
    Phone.toGame();
    Phone.enter("As", "Ks", "Qs", "Js", "2d");
    // A positive score is a chance to make that type, -1 marks a type that cannot be made, and -2
    // marks a made type.
    byte scores[] = scores();
    // royal flush and straight flush draws, no pair for four of a kind, high card made
    assertTrue(scores[0] > 0);
    assertTrue(scores[1] > 0);
    assertEquals(-1, scores[2]);
    assertTrue(scores[4] > 0);
    assertEquals(-2, scores[9]);
    assertEquals("High card Ace", solution());
    // three to a royal flush or a flush on the flop need both cards to come, so they score below four
    Phone.toGame();
    Phone.enter("As", "Ks", "Qs", "7d", "2d");
    // The first hand's scores were saved before the second toGame, so these compare the two hands.
    assertTrue(scores()[0] < scores[0]);
    assertTrue(scores()[4] < scores[4]);
  }

  @Test
  public void hintListEndsWithTheSolutionAndScrolls() throws Exception {
    Phone.toGame();
    Phone.enter("Qd", "9s", "As", "Kh", "9c");
    String list[] = hintList();
    // Type headers are mixed with hand names, and the last row is the made hand.
    assertEquals(15, list.length);
    assertEquals("type 6", list[0]);
    assertEquals("Three of a kind Aces", list[1]);
    assertEquals("type 8", list[8]);
    assertEquals("Pair Nines", list[14]);
    assertEquals("Pair Nines", solution());
    assertEquals("Rank 12 of " + Phone.get("solutionCount"), Phone.get("hintText"));
    Phone.press(TAB_LEFT);
    // the list opens on its last rows, six of them visible
    assertEquals(9, (short)(Short)Phone.get("listTop"));
    Phone.hold(Phone.UP, 2);
    assertEquals(7, (short)(Short)Phone.get("listTop"));
    Phone.hold(Phone.DOWN, 10);
    assertEquals(9, (short)(Short)Phone.get("listTop"));
  }

  @Test
  public void outsTabCyclesHintModes() throws Exception {
    Phone.toGame();
    Phone.enter("Ah", "Kh", "7h", "2h", "9c");
    Phone.press(TAB_RIGHT);
    assertEquals((byte)0, Phone.get("hintMode"));
    Phone.press(Phone.DOWN);
    assertEquals((byte)1, Phone.get("hintMode"));
    // the nine hearts left of 47 unseen cards
    assertEquals("Flush 9/47 ( 19% ) - 5:1", Phone.get("statusText"));
    assertEquals(9, outs());
    Phone.press(Phone.UP);
    // hole card ranks: three aces and three kings
    assertEquals("Hole 6/47 ( 12% ) - 7:1", Phone.get("statusText"));
    Phone.press(Phone.DOWN);
    // no straight draw
    assertEquals("Str. 0/47 ( 0% ) - n/a", Phone.get("statusText"));
    Phone.press(Phone.DOWN);
    assertEquals((byte)0, Phone.get("hintMode"));
    // both: nine hearts, and three aces and three kings of other suits
    assertEquals(15, outs());
  }

  @Test
  public void straightDrawOuts() throws Exception {
    Phone.toGame();
    Phone.enter("9c", "8d", "7h", "6s", "2c");
    Phone.press(TAB_RIGHT);
    // Three DOWNs from the starting mode reach the straight count. 39 misses against 8 hits is 4.9
    // to 1, shown as 5:1.
    for(int i = 0; i < 3; i++) Phone.press(Phone.DOWN);
    // a ten or a five, four of each
    assertEquals("Str. 8/47 ( 17% ) - 5:1", Phone.get("statusText"));
  }

  @Test
  public void riverLeavesNoOutsAndGivesTheFinalRank() throws Exception {
    Phone.toGame();
    Phone.enter("Ah", "Kh", "7h", "2h", "9c", "3d");
    assertTrue(outs() > 0);
    // The seventh card leaves nothing to come, so no card is flagged and the flush is marked made.
    Phone.enter("4h");
    assertEquals(0, outs());
    assertEquals("Flush Ace high", solution());
    assertEquals(-2, scores()[4]);
    int place = (Short)Phone.get("solutionIndex") + 1;
    assertEquals("Rank " + place + " of " + Phone.get("solutionCount"), Phone.get("hintText"));
  }

  @Test
  public void backReturnsToMenu() throws Exception {
    Phone.toGame();
    Phone.press(Phone.BACK);
    Phone.waitFor(Phone.MENU);
  }

  @Test
  public void solutionIsTheMadeHand() throws Exception {
    Phone.toGame();
    // The solution names the best made hand, even when higher types are shown as draws.
    Phone.enter("9h", "8h", "7h", "6h", "5h");
    assertEquals("Straight flush Nine high", solution());
    assertEquals(-2, scores()[1]);
    Phone.toGame();
    Phone.enter("Ts", "9d", "8c", "7h", "6s");
    assertEquals("Straight Ten high", solution());
    Phone.toGame();
    Phone.enter("Ks", "7d", "Kh", "7c", "2s");
    assertEquals("Two pairs Kings and Sevens", solution());
    Phone.toGame();
    Phone.enter("Qs", "Qd", "Qh", "5c", "2s");
    assertEquals("Three of a kind Queens", solution());
  }

  @Test
  public void highCardSolutionEndsTheList() throws Exception {
    Phone.toGame();
    Phone.enter("7d", "2c", "As", "Kh", "9c");
    String list[] = hintList();
    assertEquals("High card Ace", list[list.length - 1]);
    assertEquals("High card Ace", solution());
    assertEquals("Rank 24 of 94", Phone.get("hintText"));
  }

  @Test
  public void fullHouseAndTwoPairsCountEverySuit() throws Exception {
    Phone.toGame();
    Phone.enter("Ah", "Kh", "Ad", "Kd", "7c");
    // The full-house score (index 3) is the same with or without spades, so it does not depend on
    // which suits are held.
    byte noSpades[] = scores();
    assertEquals(13, noSpades[3]);
    Phone.toGame();
    Phone.enter("As", "Ks", "Ad", "Kd", "7s");
    assertEquals(noSpades[3], scores()[3]);
    Phone.toGame();
    Phone.enter("As", "Ks", "Qs", "7s", "3s");
    // A five-card flush still gives index 7 a score of 0 or more, neither impossible nor made.
    assertTrue(scores()[7] >= 0);
  }

  @Test
  public void preFlopOddsHoldUntilTheFlopIsComplete() throws Exception {
    Phone.toGame();
    Phone.enter("As", "Ad");
    byte preFlop[] = scores();
    // Two hole cards give the pre-flop scores. The arrays stay equal element by element while the
    // flop has only one or two cards.
    assertTrue(preFlop[8] > 0);
    Phone.enter("7c");
    assertArrayEquals(preFlop, scores());
    Phone.enter("2d");
    assertArrayEquals(preFlop, scores());
  }
}
