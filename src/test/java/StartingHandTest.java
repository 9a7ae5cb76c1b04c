/*
 * Checks the starting-hand resources read from the classpath and the game's use of them. The
 * ranking file must list every one of the 169 two-card hands once: 13 pairs plus 78 suited and 78
 * offsuit rank pairs. The hint file must cover each hand, with the suited row first. The game test
 * enters hole cards and compares the shown rank and hint lines with the rows found in these files.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import org.junit.Test;

/** The starting-hand tables: the ranking of the 169 hands (resource 8) and the hints (resource 7). */
public class StartingHandTest {
  static final String RANKS = "AKQJT98765432";

  static List<String> rows(int id) {
    InputStream in = StartingHandTest.class.getResourceAsStream("/" + id);
    List<String> rows = new ArrayList<String>();
    Scanner scanner = new Scanner(in, "UTF-8");
    while(scanner.hasNextLine()) rows.add(scanner.nextLine());
    scanner.close();
    return rows;
  }

  /** the first row whose hand is that of x and y, either order; a suited row only for a suited hand */
  static String hintRow(List<String> hints, char x, char y, boolean suited) {
    for(String row : hints) {
      // Either rank order matches. The first matching row wins, so the order of rows in the file
      // decides which hint applies.
      boolean sameRanks = row.charAt(0) == x && row.charAt(1) == y || row.charAt(0) == y && row.charAt(1) == x;
      if(sameRanks && (suited || row.charAt(2) != 's')) return row;
    }
    return null;
  }

  @Test
  public void tablesHoldEveryHandOnce() {
    List<String> ranking = rows(8), hints = rows(7);
    assertEquals(169, ranking.size());
    Set<String> hands = new HashSet<String>();
    for(String row : ranking) {
      assertTrue(row, row.length() >= 3 && RANKS.indexOf(row.charAt(0)) >= 0 && RANKS.indexOf(row.charAt(1)) >= 0);
      // The key is the two ranks plus "s" only for a suited row, so "AKs" and "AK" count apart,
      // and a repeated row collapses into one entry.
      hands.add(row.substring(0, 2) + (row.charAt(2) == 's' ? "s" : ""));
    }
    for(String row : hints) assertTrue(row, row.length() >= 3);
    for(int i = 0; i < 13; i++) {
      // With j from i, each rank pair is visited once. Pairs, where i equals j, have no suited
      // form.
      for(int j = i; j < 13; j++) {
        char x = RANKS.charAt(i), y = RANKS.charAt(j);
        assertTrue("" + x + y, hands.contains("" + x + y));
        assertTrue("hint for " + x + y, hintRow(hints, x, y, false) != null);
        if(i == j) continue;
        assertTrue("" + x + y + "s", hands.contains("" + x + y + "s"));
        // With suited set, the first row for these ranks is returned whatever its marker, so
        // requiring 's' proves the suited row comes before the offsuit one.
        assertEquals("suited row first for " + x + y, 's', hintRow(hints, y, x, true).charAt(2));
      }
    }
    assertEquals(169, hands.size());
  }

  @Test
  public void holeCardsShowTheirRankAndHints() throws Exception {
    Phone.toGame();
    Phone.enter("Ah", "Kh");
    assertRankAndHints("AKs");
    Phone.press(Phone.LEFT);
    // LEFT returns to slot 1, and Kc turns the suited ace-king into an offsuit one; the trailing
    // space keeps "AK " from matching "AKs".
    Phone.enter("Kc");
    assertRankAndHints("AK ");
  }

  private static void assertRankAndHints(String hand) throws Exception {
    List<String> ranking = rows(8);
    int row = 0;
    while(!ranking.get(row).startsWith(hand)) row++;
    assertEquals("Rank " + (row + 1) + " of 169", Phone.get("hintText"));
    assertEquals((short)row, Phone.get("solutionIndex"));
    String hint = null;
    // The hint starts after the hand and one separator, skipping 4 characters for "AKs" and 3 for
    // "AK ". If several lines match, the last one is kept.
    for(String line : rows(7)) if(line.startsWith(hand)) hint = line.substring(hand.trim().length() + 1);
    assertArrayEquals(hint.split("\\|"), (String[])Phone.get("hintLines"));
  }
}
