/*
 * Runs a Texas hold'em hand helper as a MIDlet driven by one game thread, which latches keys,
 * advances the current screen's state machine through tick and repaints synchronously about every
 * 50 ms. Screens go from boot through a fading splash and a logo to a menu, which opens either the
 * helper or a scrolling help text. In the helper the user enters up to seven cards: evaluateHand
 * ranks the hole cards against a text table, and once the flop is known it scores each hand type,
 * lists the possible hands and counts outs for three tabs and a progress bar. Nearly all state is
 * static and shared by tick, paintScreen and the key callbacks, which meet on the canvas lock, and
 * recoloured images are built by rewriting a PNG palette and its CRC.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * The MIDlet lifecycle methods only start, pause and end the canvas thread, and all game work
 * happens on that thread. The constructor creates the full-screen canvas before startApp shows it.
 */
public class checker extends MIDlet {
  /** set once the game thread has been started */
  private static boolean started = false;
  /** when it becomes true the animation loop ends */
  private static boolean exitRequested = false;
  /**
   * Gates both GameCanvas.paint and repaintFrame; set in startApp and cleared by destroyApp or the
   * menu's exit entry, so nothing is drawn once exit begins.
   */
  private static boolean active = false;
  /** when the application is hidden it sets this to false, stopping to call the update and repaint */
  public static boolean visible = true;

  /**
   * Sleep before the next frame, recomputed in run from the time tick and painting took, and kept
   * within 1 to 50 ms.
   */
  private static int frameDelay = 50;
  private static long frameEnd, frameStart;

  /** animation loop of the game */
  private Thread gameThread;
  private Display display;
  private GameCanvas canvas;

  /**
   * Source of every image and byte resource, fetched by number through image(id) and bytes(id).
   */
  private Resources resources = new Resources();

  private static short menuOffset = 20;
  /**
   * Values that updateMenu switches on, listed top to bottom: 1 opens the helper, 8 the help text
   * and 6 exits.
   */
  private static byte menuItems[];
  /**
   * Row picked in the menu; drawMenu places both arrows at backgroundY + 83 + 19 * menuIndex, so
   * row 2 sits 121 px below the background's top.
   */
  private static int menuIndex = 0;
  /**
   * On the menu these are the background's top-left corner; loadGame and prepareScroll store the
   * bottom edge in backgroundY instead.
   */
  private static int backgroundX = 0, backgroundY = 0;

  /**
   * iconSheet is one column of 18 equal tiles; digitSheet is one row of 11 tiles, where tiles 0 to
   * 9 are drawn for digits and tile 10 after the number.
   */
  private static Image iconSheet, digitSheet;
  private static short iconHeight, iconWidth;
  private static short digitHeight, digitWidth;

  /**
   * Chosen with up or down on the outs tab and cycled 0 to 3: 0 marks flush, hole-rank and
   * straight outs together, 1, 2 and 3 each mark one kind.
   */
  private static byte hintMode = 0;
  /**
   * Built by updateStatus as the mode's label, outs/cards left, the percentage and the odds; drawn
   * on the outs tab.
   */
  private static String statusText = "";
  /** seven cards, [0] = rank, [1] = suit; 0-1 hole cards, 2-4 flop, 5 turn, 6 river */
  private static byte hand[][] = new byte[7][2];
  /**
   * selectedSlot indexes hand (0 to 6); selectedColumn is the tab, 0 list, 1 scores, 2 outs.
   */
  private static byte selectedSlot, selectedColumn;

  /**
   * Before the flop solutionIndex is the 0-based row of the hole cards in solutionTable and
   * solutionCount is 169; after the flop it is the slot of the first made hand, or -1 when none is
   * made.
   */
  private static short solutionIndex, solutionCount = 169;
  /**
   * Set to 1 by loadGame; card and tab highlights and the random card key act only while it is 1.
   */
  private static short handState;
  /**
   * Lines of text resources: characters 0 and 1 are ranks from rankChars and character 2 is 's'
   * for a suited entry; hintTable lines carry '|'-separated hints after that prefix.
   */
  private static String solutionTable[], hintTable[];
  /**
   * Hints shown under the cards before any board card; drawGame cycles through them.
   */
  private static String hintLines[];
  /**
   * Position text such as msg 40 + rank + msg 41 + total + msg 42, wrapped into at most three rows
   * on the list and score tabs.
   */
  private static String hintText = "";

  /**
   * Layout rows and sizes, set by loadGame or prepareScroll from the screen, card and icon sizes;
   * the list area spans menuTop to gridBottom.
   */
  private static int panelX, menuTop, gridBottom, listHeight;
  private static int topRowY, cardY, hintY, tabY, barY, textY, barWidth, barHeight, barMarkerWidth;
  /**
   * Images prebuilt once per game load: the empty progress bar and the normal and highlighted tab
   * backgrounds.
   */
  private static Image progressBar, tabFill, tabFillAlt;

  /**
   * summarySelected is the text of the made hand shown under the board; hintDescription is the
   * first listed hand, shown on the list tab before the flop is complete.
   */
  private static String summarySelected = null, hintDescription = null;
  /**
   * Text of each possible hand in the order prepareSolutions produces them, strongest type first;
   * index is the 0-based rank shown as slot + 1.
   */
  private static String hintSlots[] = new String[256];
  /** rows of the hint list: negative values are headers of a hand type, others index hintSlots */
  private static short hintSlotIndex[] = new short[256];
  // hand types: 0. royal flush 1. straight flush 2. four of a kind 3. full house 4. flush
  //             5. straight 6. three of a kind 7. two pairs 8. pair 9. high card
  private static short typeFirstSlot[] = new short[10];
  /**
   * Per hand type: -1 not reachable, -2 already made, 0 or more a value drawn with the percent
   * tile on the scores tab.
   */
  private static byte typeScores[] = new byte[10];
  /**
   * hintSlotCount ends up as the number of rows in hintSlotIndex; listTop is the first row shown
   * on the list tab.
   */
  private static short hintSlotCount = 0, listTop = 0;
  /**
   * Three entries per count of outs, read at count * 3 plus a column for the number of known
   * cards; the 63 entries give rows for counts 0 to 20.
   */
  private static final byte oddsTable[] = {
    0, 0, 0, 4, 2, 2, 8, 4, 4, 13, 6, 7, 17, 8, 9, 20, 10, 11, 24, 12, 13,
    28, 14, 15, 32, 17, 18, 35, 19, 20, 38, 21, 22, 42, 23, 24, 45, 25, 26, 48, 27, 28,
    51, 30, 31, 54, 32, 33, 57, 34, 35, 60, 36, 37, 62, 38, 39, 65, 40, 41, 68, 43, 44};
  /**
   * One colour per marker position, green through yellow to red; its length is also the distance
   * the marker can travel.
   */
  private static int progressColors[] = null;

  /**
   * While pickingCard is true updateGame only drives the picker; pickerMode 0 picks a rank in
   * pickerSuit, 1 picks the suit.
   */
  private static boolean pickingCard = false;
  private static byte pickerMode = 0;
  private static byte pickerSuit, pickerRank;
  /** [card][0] = card still in the deck, [card][1] = card marked as an out */
  private static boolean cardAvail[][] = new boolean[52][2];

  /**
   * Shared buffers for wrapped text: textBytes is the text, lineOffsets holds each row's start
   * plus the text length after the last row, so it needs one entry more than the row count.
   */
  private static byte textBytes[];
  private static short lineCount, textStart = 0, wrapWidth;
  private static short scrollPos = 0;
  private static short maxWrapLines = 200, lineOffsets[] = new short[maxWrapLines];

  /**
   * NO_CARD and NO_SUIT are both -1 and the code uses them interchangeably on either column of
   * hand.
   */
  private static byte NO_CARD = -1, NO_SUIT = -1;
  /**
   * Suit values double as tile columns of the card-face sheet, with SUIT_BLANK the empty face in
   * column 4 of five.
   */
  private static byte DIAMONDS = 0, HEARTS = 1, CLUBS = 2, SPADES = 3, SUIT_BLANK = 4, SUIT_SHEET_COLS = 5;
  /**
   * Ranks run downwards from ace 0 to two 12, and a card's index in cardAvail is suit * 13 + rank,
   * so the two of spades is 3 * 13 + 12 = 51.
   */
  private static byte ACE = 0, KING = 1, QUEEN = 2, JACK = 3, TEN = 4, NINE = 5, EIGHT = 6, SEVEN = 7, SIX = 8, FIVE = 9, FOUR = 10, THREE = 11, TWO = 12, RANK_COUNT = 13;

  /**
   * 0 card faces, 1 rank glyphs, 2 and 3 darkened copies of those two used for selected or non-out
   * cards.
   */
  private static Image cardSheets[];
  private static short rankWidth, rankHeight, cardWidth, cardHeight;
  /**
   * Entries 0 to 12 match the rank values, so rankChars[hand[i][0]] gives the character used in
   * the table lines; 13 to 16 follow suit order.
   */
  private static final char rankChars[] = {'A', 'K', 'Q', 'J', 'T', '9', '8', '7', '6', '5', '4', '3', '2', 'd', 'h', 'c', 's'};

  /**
   * loading is true only while enterScreen runs a loader; screenStep is the sub-state of the
   * current screen and 0 means it has not finished loading.
   */
  private static boolean loading = false;
  private static byte screen, nextScreen, previousScreen, screenStep;
  /**
   * frameCounter and stateTicks count frames since the canvas loop started a screen and ticks
   * since the last screen change.
   */
  private static int frameCounter, stateTicks;
  private static long stepStartTime;
  /**
   * Graphics of the current paint call, kept so the drawing helpers need not pass it around; valid
   * only inside paintScreen.
   */
  private static Graphics graphics;

  // 0-2 rgb offsets, 3 hue shift, 4 saturation, 5 value, 6 contrast, 7 desaturation, 8 brightness
  private static short colorAdjust[] = new short[9];
  /**
   * Not read or written by the code shown.
   */
  private static int counterA = 0, counterB = 0;
  /**
   * PNG bytes of the image last recoloured by loadTransform, and the working copy whose palette it
   * rewrites each call.
   */
  private static byte pngBytes[];
  private static byte pixelBuffer[];
  private static int crcTable[];
  /**
   * Cached by loadTransform for lastImageId: palette chunk position and length, the following
   * chunk's length and the palette's entry count; -2 matches no image id.
   */
  private static int lastImageId = -2, pltePos = -1, pltLength = 0, nextChunkLength = 0, paletteCount;
  /**
   * Degrees used by shiftHsv for the hue circle.
   */
  private static int fullCircle = 360, quarterCircle = 90;

  private static Random random = new Random();
  /**
   * Selects the message resource, 1 + languageIndex.
   */
  private static byte languageIndex = 0;
  private static String messages[];
  /**
   * Font used by drawText and lineHeight when none is given; only font 2 is loaded.
   */
  private static byte fontIndex = -1;
  private static Font fonts[];
  private static Image glyphSheets[];
  // letterSpacing|spaceWidth|unused|lineHeight|type|sheet
  private static short fontMetrics[][];
  // per glyph: 1 yOffset, 2 width, 3 height, 4 leftTrim, 5 rightTrim, 6 sheetX, 7 sheetY
  private static short glyphInfo[][], charToGlyph[];

  /**
   * Options are three bytes kept as record 1 of the "opt" record store; saveFailed reports a full
   * store on the last write.
   */
  private static RecordStore recordStore;
  private static int ZERO_MODE = 0, ONE_MODE = 1, TWO_MODE = 2;
  private static byte options[] = new byte[3];
  public static boolean saveFailed = false;

  /**
   * Set by GameCanvas.run from the canvas and capped at 128 x 160, so larger displays draw in the
   * top-left 128 x 160 area.
   */
  private static int screenWidth, screenHeight;

  private static Image backgroundImage, overlayImage, imageA, imageB, imageC;
  /**
   * Message numbers drawn in the bottom corners, -1 for none.
   */
  private static byte leftCommand = -1, rightCommand = -1;
  private static boolean softKeysDirty;

  private static short lastKey;
  private static short fontLineHeight;
  /**
   * keyState is written by the key callbacks under the canvas lock; pressedKeys and heldKeys are
   * the snapshot taken by latchKeys that one tick reads.
   */
  private static long keyState[] = new long[3], keyStatePrev[] = new long[3], pressedKeys, heldKeys;

  /**
   * Values of screen; tick, enterScreen and paintScreen each switch on them.
   */
  private static final byte SCREEN_BOOT = 0, SCREEN_FADE = 1, SCREEN_LOGO = 2, SCREEN_MENU = 3, SCREEN_GAME = 4, SCREEN_STAGE5 = 5, SCREEN_STAGE6 = 6, SCREEN_HELP = 7;

  // key masks, built from the bit numbers returned by mapKey
  private static final int UP = 8200, DOWN = 16896, LEFT = 32800, RIGHT = 65664;
  /**
   * Each mask can include several bits, so isPressed(SELECT) is true for any one of its keys.
   */
  private static final int SELECT = 10485824, BACK = 16777216, LEAVE = 27262976, UP_OR_DOWN = 25096;
  private static final int RANDOM_CARD = 2, TAB_LEFT = 4, TAB_RIGHT = 16;

  /**
   * Makes the canvas and grabs the Display; nothing starts until startApp.
   */
  public checker() {
    exitRequested = false;
    canvas = new GameCanvas();
    canvas.setFullScreenMode(true);
    display = Display.getDisplay(this);
  }
  /**
   * started guards against a second thread when the platform calls startApp again after a pause;
   * tick returns while started is false, so the loop does nothing until the boot screen is set.
   */
  public void startApp() {
    if(!started) {
      display.setCurrent(canvas);
      gameThread = new Thread(canvas);
      gameThread.setPriority(Thread.MAX_PRIORITY);
      gameThread.start();
      setScreen(SCREEN_BOOT);
      active = true;
      started = true;
    }
  }
  /**
   * Treated like the canvas being hidden: tick and paintScreen stop until showNotify sets visible
   * again.
   */
  public void pauseApp() {
    canvas.hideNotify();
  }
  /**
   * Setting exitRequested ends the loop in run, which then calls this method again before
   * notifyDestroyed.
   */
  public void destroyApp(boolean unconditional) {
    active = false;
    exitRequested = true;
  }

  /**
   * Loads the menu art and, because loadSprites runs here, the card sizes that loadGame needs
   * later, so the menu must load before the helper. If decoding either table throws, the tables
   * keep their previous values.
   */
  private void loadMenu() {
    backgroundImage = resources.image(11);
    overlayImage = resources.image(13);
    backgroundX = (screenWidth - backgroundImage.getWidth()) >> 1;
    backgroundY = (screenHeight - backgroundImage.getHeight()) >> 1;
    setSoftKeys((byte)-1, (byte)-1);
    menuItems = new byte[]{1, 8, 6};
    setFont((byte)2);
    try {
      solutionTable = splitLines(new String(resources.bytes(8), "UTF-8"), '\n');
      hintTable = splitLines(new String(resources.bytes(7), "UTF-8"), '\n');
    } catch(Exception e) {
    }
    loadSprites();
  }

  /**
   * Draws nothing until both images are loaded; the two arrows mark the chosen row 26 px either
   * side of the centre.
   */
  private void drawMenu() {
    if(backgroundImage != null && overlayImage != null) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.drawImage(backgroundImage, backgroundX, backgroundY, Graphics.TOP | Graphics.LEFT);
      int arrowOffset = 26;
      graphics.drawImage(overlayImage, (screenWidth >> 1) - arrowOffset, backgroundY + 83 + menuIndex * 19, Graphics.HCENTER | Graphics.VCENTER);
      graphics.drawImage(overlayImage, (screenWidth >> 1) + arrowOffset, backgroundY + 83 + menuIndex * 19, Graphics.HCENTER | Graphics.VCENTER);
    }
  }
  /**
   * Only one key is handled per tick, in the order up, down, select.
   */
  private void updateMenu() {
    if(isPressed(UP)) {
      if(menuIndex > 0) menuIndex--;
    } else if(isPressed(DOWN)) {
      if(menuIndex < menuItems.length - 1) menuIndex++;
    } else if(isPressed(SELECT)) {
      switch(menuItems[menuIndex]) {
        case 1: nextScreen = SCREEN_GAME; break;
        case 6:
          // Ending the loop makes GameCanvas.run destroy the MIDlet; the assets are dropped right
          // away because paint may still run once.
          exitRequested = true;
          active = false;
          releaseAssets();
          break;
        case 8: nextScreen = SCREEN_HELP; break;
      }
    }
  }

  /**
   * Clears images, fonts and messages; msg and text drawing need them reloaded before use.
   */
  private void releaseAssets() {
    backgroundImage = null;
    imageA = null;
    imageB = null;
    imageC = null;
    releaseFonts();
    messages = null;
  }

  /**
   * Lays out the helper from the bottom up: cards sit 24 px above the background's bottom, with
   * the tab row, progress bar and labels stacked above them, and the tab area fills the space
   * between the overlay and the labels. For example, a 160 px background bottom on a 160 px screen
   * with 20 px cards and 8 px icons gives cardY 116, hintY 136, tabY 107 and barY 98.
   */
  private void loadGame() {
    backgroundImage = resources.image(9);
    overlayImage = resources.image(14);
    backgroundX = (screenWidth - backgroundImage.getWidth()) >> 1;
    // backgroundY is the background's bottom edge, since drawGame anchors it with BOTTOM.
    backgroundY = backgroundImage.getHeight() + ((screenHeight - backgroundImage.getHeight()) >> 1);

    // Icon tiles are the overlay's hand-type icons 0 to 9, the slot labels 10 to 13 and the tab
    // icons 15 to 17; digits are 11 tiles wide.
    iconSheet = resources.image(6);
    digitSheet = resources.image(15);
    digitHeight = (short)digitSheet.getHeight();
    digitWidth = (short)(digitSheet.getWidth() / 11);
    iconHeight = (short)(iconSheet.getHeight() / 18);
    iconWidth = (short)iconSheet.getWidth();

    // Centres seven cards plus 8 px of gaps: a 128 px screen with 16 px cards gives (128 - 112 -
    // 8) / 2 = 4.
    panelX = (screenWidth - cardWidth * 7 - 8) >> 1;
    topRowY = 1;
    cardY = backgroundY - 24 - cardHeight;
    hintY = cardY + cardHeight;
    tabY = cardY - 1 - iconHeight;
    barY = tabY - 1 - iconHeight;
    textY = barY - lineHeight() - 1;
    gridBottom = textY;
    menuTop = overlayImage.getHeight();
    listHeight = gridBottom - menuTop;

    // progress bar
    Image progressBg = resources.image(18);
    // The bar spans the panel width; its dark frame is 1 px and the pattern image is tiled inside
    // the clip set just below.
    barWidth = screenWidth - panelX * 2;
    barHeight = progressBg.getHeight() + 2;
    barMarkerWidth = 6;
    progressBar = Image.createImage(barWidth, barHeight);

    Graphics g = progressBar.getGraphics();
    g.setColor(0x092101);
    g.fillRect(0, 0, barWidth, barHeight);
    g.setClip(1, 1, barWidth - 2, barHeight - 2);

    for(int i = 1; i < barWidth; i += progressBg.getWidth()) g.drawImage(progressBg, i, 1, Graphics.LEFT | Graphics.TOP);
    // Marker positions run from 0 to barWidth - 4 - barMarkerWidth - 1, one colour each, green for
    // the left half of the array and red at its end.
    progressColors = new int[barWidth - 4 - barMarkerWidth];
    int colors1[] = gradient(progressColors.length >> 1, 0x00FF00, 0xFFFF00);
    System.arraycopy(colors1, 0, progressColors, 0, colors1.length);
    int colors2[] = gradient(progressColors.length >> 1, 0xFFFF00, 0xFF0000);
    // The second half starts right after the first; with an odd length, say 101, halves of 50 fill
    // 0 to 99 and index 100 would stay unset, so the next line makes it red.
    System.arraycopy(colors2, 0, progressColors, colors2.length, colors2.length);
    progressColors[progressColors.length - 1] = 0xFF0000;

    // panel tabs
    Image tabPattern = resources.image(16);
    // Three equal tabs with 2 px between them; a 120 px panel gives (120 - 4) / 3 = 38 px each.
    int tabW = (screenWidth - panelX * 2 - 4) / 3;
    int tabH = tabPattern.getHeight();
    tabFill = Image.createImage(tabW, tabH);
    g = tabFill.getGraphics();
    g.setColor(0x0D3800);
    g.fillRect(0, 0, tabW, tabH);
    for(int i = 0; i < tabW; i += tabPattern.getWidth()) g.drawImage(tabPattern, i, 0, Graphics.LEFT | Graphics.TOP);
    tabPattern = resources.image(17);
    tabFillAlt = Image.createImage(tabW, tabH);
    g = tabFillAlt.getGraphics();
    g.setColor(0xBC1D00);
    g.fillRect(0, 0, tabW, tabH);
    for(int i = 0; i < tabW; i += tabPattern.getWidth()) g.drawImage(tabPattern, i, 0, Graphics.LEFT | Graphics.TOP);
    tabPattern = null;

    System.gc();
    // Clears all seven cards and restores the pre-flop defaults; input starts on slot 0 with the
    // scores tab open.
    resetHandFrom(0);
    selectedSlot = 0;
    selectedColumn = 1;
    handState = 1;
    hintMode = 0;
    setSoftKeys((byte)4, (byte)5);
  }

  private void chooseCard(byte suit, byte rank) {
    // A card already entered anywhere is refused and the picker stays open.
    if(!cardAvail[suit * 13 + rank][0]) return;
    hand[selectedSlot][1] = suit;
    hand[selectedSlot][0] = rank;
    pickingCard = false;
    // Availability must be current before evaluateHand, since the scores and outs read cardAvail.
    updateAvailability();
    evaluateHand();
  }

  private void resetHandFrom(int fromIndex) {
    // Clears the slot and every later one, so filled slots always stay a prefix of hand, which the
    // loops that stop at the first empty slot rely on.
    if(fromIndex < hand.length) {
      for(int f = fromIndex; f < hand.length; f++) {
        hand[f][1] = NO_SUIT;
        hand[f][0] = NO_CARD;
      }
    }
    // The list, position text and description go back to their empty-hand values.
    listTop = 0;
    hintSlotCount = 0;
    hintText = "";
    hintDescription = msg(20) + " " + msg(54);
    // Without both hole cards the pre-flop position 169 puts the progress marker at the bar's left
    // end; keeping one or both hole cards re-evaluates them.
    if(fromIndex < 2) {
      hintLines = new String[1];
      hintLines[0] = msg(38);
      solutionIndex = 169;
      solutionCount = 169;
    } else if(fromIndex > 1 && fromIndex < 4) {
      evaluateHand();
    }
  }
  private void updateAvailability() {
    // Column 0 is rebuilt from hand alone; column 1, the outs, is left for updateStatus.
    for(int f = 0; f < 52; f++) cardAvail[f][0] = true;
    for(int f = 0; f < hand.length; f++) {
      if(hand[f][1] != NO_CARD && hand[f][0] != NO_CARD) cardAvail[hand[f][1] * 13 + hand[f][0]][0] = false;
    }
  }

  private static byte suitWithThree(byte startHand) {
    byte suits[] = new byte[4];
    // Counts suits from startHand up to the first empty slot and returns the lowest suit with
    // three or more, so ♦ ♦ ♥ ♦ gives DIAMONDS (0), and -1 when none qualifies.
    for(byte c = startHand; c < hand.length; c++) {
      if(hand[c][1] == NO_CARD) break;
      suits[hand[c][1]]++;
    }
    for(byte suit = 0; suit < suits.length; suit++) {
      if(suits[suit] >= 3) return suit;
    }
    return NO_CARD;
  }
  // index 13 repeats the ace below the two
  private static boolean[] rankFlags(byte suit, int startHand) {
    // Window c of five ranks covers indexes c to c + 4: c = 0 is ace to ten and c = 9 is five,
    // four, three, two and the low ace at 13.
    boolean flags[] = new boolean[13 + 1];
    for(int c = startHand; c < hand.length; c++) {
      // Stops at the first empty slot, like the other scans of hand.
      if(hand[c][1] == NO_SUIT) break;
      if(suit == NO_SUIT) {
        flags[hand[c][0]] = true;
        if(hand[c][0] == ACE) flags[TWO + 1] = true;
      } else {
        // Once a rank is flagged for the suit, a later off-suit card of the same rank cannot clear
        // it.
        if(!flags[hand[c][0]]) flags[hand[c][0]] = hand[c][1] == suit;
        if(hand[c][1] == suit && hand[c][0] == ACE) flags[TWO + 1] = true;
      }
    }
    return flags;
  }
  private static byte[] rankCounts(int startHand) {
    byte counts[] = new byte[13];
    for(int c = startHand; c < hand.length; c++) {
      if(hand[c][1] == NO_SUIT) break;
      counts[hand[c][0]]++;
    }
    return counts;
  }

  // draws the number followed by the percent sign
  private void drawNumber(int num, int x, int y, int align) {
    // maxLen counts the digits plus the percent tile; gap -1 overlaps neighbouring tiles by one
    // pixel.
    int maxLen = 2, gap = -1;
    if(num > 9) maxLen++;
    if(num > 99) maxLen++;
    // Shifts by the whole width so alignment works like the library's anchors: 45 with 6 px digits
    // takes 3 * 5 = 15 px, so right alignment starts 15 px left of x.
    if((align & Graphics.HCENTER) == Graphics.HCENTER) x -= (maxLen * (digitWidth + gap)) >> 1;
    if((align & Graphics.RIGHT) == Graphics.RIGHT) x -= maxLen * (digitWidth + gap);
    boolean wrote = false;
    // wrote forces the tens digit after a hundreds digit, so 105 draws 1, 0, 5.
    if(num > 99) {
      drawTile(digitSheet, num / 100, 11, digitWidth, digitHeight, x, y, Graphics.LEFT | Graphics.TOP);
      num -= (num / 100) * 100;
      x += digitWidth + gap;
      wrote = true;
    }
    if(num > 9 || wrote) {
      drawTile(digitSheet, num / 10, 11, digitWidth, digitHeight, x, y, Graphics.LEFT | Graphics.TOP);
      num -= (num / 10) * 10;
      x += digitWidth + gap;
    }
    drawTile(digitSheet, num, 11, digitWidth, digitHeight, x, y, Graphics.LEFT | Graphics.TOP);
    x += digitWidth + gap;
    drawTile(digitSheet, 10, 11, digitWidth, digitHeight, x, y, Graphics.LEFT | Graphics.TOP);
  }

  private void computeScores() {
    int handLength;
    // handLength is the number of filled slots, since they form a prefix of hand.
    for(handLength = 0; handLength < hand.length; handLength++) if(hand[handLength][1] == NO_SUIT) break;
    byte rankCounts[] = rankCounts(0);
    byte maxDensity = 0;
    for(int c = 0; c < rankCounts.length; c++) {
      if(rankCounts[c] > maxDensity) maxDensity = rankCounts[c];
    }
    // Rank distance of the hole cards, e.g. king (1) and nine (5) give 4; ace and two give 12, so
    // a wheel draw is not seen as connected.
    int connects = Math.abs(hand[0][0] - hand[1][0]);

    // The suit and its flags come from all known cards including the hole cards, unlike
    // prepareSolutions, which looks at the board only.
    byte startSuit = suitWithThree((byte)0);
    boolean suited[] = rankFlags(startSuit, 0);

    // reset all scores
    typeScores = new byte[10];
    // Every type starts as -1 and each branch below raises only the types it finds reachable.
    for(int h = 0; h < 10; h++) typeScores[h] = -1;
    // Until the flop is complete the types keep fixed pre-flop scores.
    if(handLength < 5) {
      typeScores[0] = 0;
      typeScores[1] = 0;
      typeScores[2] = 1;
      typeScores[3] = 2;
      typeScores[4] = 3;
      typeScores[5] = 4;
      typeScores[6] = 5;
      typeScores[7] = 24;
      typeScores[8] = 30;
      typeScores[9] = 17;
      // maxDensity is the largest count of one rank among the known cards; the three-of-a-kind and
      // pair scores change with it.
      if(maxDensity == 2) { // pocket pair
        typeScores[6] = 12;
        typeScores[2] = 1;
      } else if(maxDensity < 2) {
        typeScores[8] = 33;
      }

      // Gaps of 1 to 4 set the straight score to 4 down to 1; a gap of 0 or above 4 keeps the 4
      // set above.
      if(connects == 1) typeScores[5] = 4;
      else if(connects == 2) typeScores[5] = 3;
      else if(connects == 3) typeScores[5] = 2;
      else if(connects == 4) typeScores[5] = 1;
      // Both hole cards sharing a suit lower the flush score from 3 to 2.
      if(hand[0][1] == hand[1][1]) typeScores[4] = 2; // suited hole cards
    } else {
      // royal flush
      byte missing = 0;
      // missing counts how many of ace, king, queen, jack and ten of startSuit are not yet known.
      for(byte a = 0; a < 5; a++) if(!suited[a]) missing++;
      // Cards still to come are 7 - handLength, so missing < 8 - handLength allows at most 2
      // missing royals after the flop and 1 after the turn. Two missing royals need both cards to
      // come, a chance of 2 in 47 * 46, which shows as 0.
      if(startSuit != NO_SUIT && missing < 8 - handLength) {
        // first column is for 5 known cards, second for 6
        typeScores[0] = missing > 1 ? 0 : oddsTable[missing * 3 + (handLength == 5 ? 0 : 1)];
      }
      // straight flush
      boolean straightFlush[] = new boolean[TWO + 2];
      // Windows 1 to 9 are straight flushes from king-high down to five-high, the royal window 0
      // being scored above. A window counts only if fewer than 8 - handLength of its ranks are
      // missing; every missing rank of such a window is marked. For ♥9 8 7 after the flop the
      // J-high, T-high and 9-high windows each miss two ranks, marking J, T, 6 and 5, so possibles
      // is 4.
      for(int c = 1; c < 10; c++) {
        byte free = 0;
        for(byte z = 0; z < 5; z++) if(!suited[c + z]) free++;
        if(startSuit == NO_SUIT || free >= 8 - handLength) continue;
        for(byte z = 0; z < 5; z++) {
          straightFlush[c + z] = !suited[c + z];
        }
      }
      // Counts distinct marked ranks, each one card of startSuit, as the number of outs.
      byte possibles = 0;
      for(int e = 0; e < straightFlush.length; e++) if(straightFlush[e]) possibles++;
      if(startSuit != NO_SUIT && possibles > 0) typeScores[1] = oddsTable[possibles * 3 + (handLength == 5 ? 0 : 1)];
      // four of a kind
      possibles = 0;
      for(int c = 0; c < 13; c++) {
        // After the flop a rank needs two known copies, after the turn three; a pair of sevens
        // after the flop adds its 2 missing copies to possibles.
        if(rankCounts[c] >= handLength - 3) {
          possibles += 4 - rankCounts[c];
        }
      }
      if(possibles > 0) typeScores[2] = oddsTable[possibles * 3 + (handLength == 5 ? 0 : 1)];

      // full house
      boolean liveRanks[] = new boolean[13];
      // For each known rank c, any other rank d whose combined count exceeds handLength - 3 makes
      // both ranks live when a copy of either is still in the deck, so possibles counts ranks
      // rather than cards: a pair of sevens and a king after the flop makes just those two ranks
      // live.
      for(int c = 0; c < 13; c++) {
        if(rankCounts[c] > 0) {
          for(int d = 0; d < 13; d++) {
            if(d == c || rankCounts[d] + rankCounts[c] <= handLength - 3) continue;
            for(int z = 0; z < 4; z++) {
              liveRanks[d] |= cardAvail[z * 13 + d][0];
              liveRanks[c] |= cardAvail[z * 13 + c][0];
            }
          }
        }
      }
      possibles = 0;
      for(int s = 0; s < liveRanks.length; s++) if(liveRanks[s]) possibles++;
      if(possibles > 0) typeScores[3] = oddsTable[possibles * 3 + (handLength == 5 ? 0 : 1)];

      // flush
      possibles = 0;
      // possibles counts the ranks 0 to 12 not yet known in startSuit; index 13 is ignored here.
      for(int c = 0; c < 13; c++) {
        if(!suited[c]) possibles++;
      }
      // possibles counts ranks not yet held in startSuit; three suited cards leave 10, and then
      // both cards to come must be of the suit.
      if(startSuit != NO_SUIT && possibles < 16 - handLength) {
        // The limit 16 - handLength allows three suited cards after the flop and four after the
        // turn; possibles 10 gives 10 * 9 * 100 / 2162 = 4 by integer division, and nine or fewer
        // go through oddsTable.
        typeScores[4] = possibles > 9 ? (byte)(possibles * (possibles - 1) * 100 / (47 * 46)) : oddsTable[possibles * 3 + (handLength == 5 ? 0 : 1)];
      }

      // straight
      boolean flags[] = rankFlags(NO_SUIT, 0);
      boolean straights[] = new boolean[14];
      // Same windows as above but for any suit and including ace-high; after the turn (handLength
      // 6) a window may miss only one rank.
      for(byte c = 0; c < 10; c++) {
        byte freeCards = 0;
        for(byte z = 0; z < 5; z++) {
          if(!flags[c + z]) freeCards++;
        }
        if(freeCards < 8 - handLength) {
          for(int z = 0; z < 5; z++) {
            straights[c + z] = !flags[c + z];
            // The low ace at index 13 is mirrored onto index 0 so the count below, which runs over
            // 0 to 12, includes the aces.
            if(c + z == TWO + 1) straights[0] = !flags[c + z];
          }
        }
      }
      // count the available cards
      possibles = 0;
      // Adds the copies of each marked rank not yet known, 4 - rankCounts, so an open eight to
      // five draw after the flop counts four nines and four fours among others.
      for(int e = 0; e < 13; e++) if(straights[e]) possibles += 4 - rankCounts[e];
      // The result must exceed 8 - handLength, three outs after the flop and two after the turn,
      // before a value is looked up.
      if(possibles > 8 - handLength) typeScores[5] = oddsTable[possibles * 3 + (handLength == 5 ? 0 : 1)];

      // three of a kind with a hole card
      possibles = 0;
      for(int c = 0; c < 13; c++) {
        // Only the hole-card ranks qualify: any count after the flop, at least two known copies
        // after the turn.
        if((c == hand[0][0] || c == hand[1][0]) && rankCounts[c] >= handLength - 4) possibles += 4 - rankCounts[c];
      }
      if(possibles > 0) typeScores[6] = oddsTable[possibles * 3 + (handLength == 5 ? 0 : 1)];

      // two pairs
      liveRanks = new boolean[13];
      // Any two ranks whose combined count exceeds handLength - 4 become live if a copy of either
      // remains; like the full house, possibles counts ranks.
      for(int c = 0; c < 13; c++) {
        for(int d = c + 1; d < 13; d++) {
          if(!(rankCounts[d] + rankCounts[c] > handLength - 4)) continue;
          for(int z = 0; z < 4; z++) {
            liveRanks[d] |= cardAvail[z * 13 + d][0];
            liveRanks[c] |= cardAvail[z * 13 + c][0];
          }
        }
      }
      possibles = 0;
      for(int s = 0; s < liveRanks.length; s++) if(liveRanks[s]) possibles++;
      if(possibles > 0) typeScores[7] = oddsTable[possibles * 3 + (handLength == 5 ? 0 : 1)];

      // pair with a hole card
      possibles = 0;
      for(int c = 0; c < 13; c++) {
        // Counts the unseen copies of each hole-card rank that is held.
        if((c == hand[0][0] || c == hand[1][0]) && rankCounts[c] > 0) possibles += 4 - rankCounts[c];
      }
      if(possibles > 0) typeScores[8] = oddsTable[possibles * 3 + (handLength == 5 ? 0 : 1)];
      // A high card is always reachable, so it gets a fixed value.
      typeScores[9] = 45;
    }
  }

  /**
   * Lists every five-card hand the board (slots 2 onward) could help make, strongest type first,
   * each slot a text in hintSlots. The first slot whose missing cards are covered by the hole
   * cards or by the rest of the entered cards becomes solutionIndex, and that type's score is set
   * to -2. It then builds the visible list of type headers and slots up to the solution, and needs
   * computeScores to have run first, since it overwrites typeScores entries.
   */
  private void prepareSolutions() {
    int handLength;
    // Counts from slot 2, so handLength still includes the hole cards; below five nothing is
    // listed and the previous list stays.
    for(handLength = 2; handLength < hand.length; handLength++) if(hand[handLength][1] == NO_SUIT) break;
    // hints only from the flop onwards
    if(handLength < 5) return;
    // -1 means no slot of that type was produced.
    for(int c = 0; c < typeFirstSlot.length; c++) typeFirstSlot[c] = -1;
    hintSlotCount = 0;
    // Suit, flags and counts here come from the board only, so a hand can be listed before the
    // hole cards are checked against it.
    byte startSuit = suitWithThree((byte)2);
    boolean suited[] = rankFlags(startSuit, 2);
    byte rankCounts[] = rankCounts(2);
    // suitCards counts the board ranks held in startSuit.
    byte suitCards = 0;
    for(int i = 0; i < 13; i++) if(suited[i]) suitCards++;

    // slot increases for every entry; the solution search stops testing once solutionIndex is no
    // longer -1, but listing continues.
    short slot = 0;
    solutionIndex = -1;
    hintDescription = null;
    summarySelected = null;

    // royal flush and straight flushes
    if(startSuit != NO_SUIT && suitCards >= 3) {
      // Windows with at most two missing board ranks; window 0 uses msg 12, the others msg 13 with
      // the top rank's name msg 22 + c and msg 36.
      for(byte c = 0; c < 10; c++) {
        byte free = 0;
        for(byte m = 0; m < 5; m++) if(!suited[c + m]) free++;
        if(free >= 3) continue;
        hintSlots[slot] = c == 0 ? msg(12) : msg(13) + " " + msg(22 + c) + msg(36);
        if(typeFirstSlot[c == 0 ? 0 : 1] == -1) typeFirstSlot[c == 0 ? 0 : 1] = slot;
        if(solutionIndex == -1) {
          // A missing rank is crossed out when a hole card of startSuit holds it; a count of 0
          // means the hole cards fill the whole window.
          boolean missingCards[] = new boolean[13 + 1];
          for(int m = 0; m < 5; m++) {
            if(!suited[c + m]) {
              missingCards[c + m] = !suited[c + m];
              if(c + m == ACE) missingCards[TWO + 1] = !suited[c + m];
            }
          }
          // hole cards of the suit are not drawn from the board
          if(hand[0][1] == startSuit) {
            missingCards[hand[0][0]] = false;
            if(hand[0][0] == ACE) missingCards[TWO + 1] = false;
          }
          if(hand[1][1] == startSuit) {
            missingCards[hand[1][0]] = false;
            if(hand[1][0] == ACE) missingCards[TWO + 1] = false;
          }
          byte count = 0;
          for(byte m = 0; m < 5; m++) if(missingCards[c + m]) count++;
          if(count == 0) {
            solutionIndex = slot;
            summarySelected = hintSlots[slot];
            typeScores[c == 0 ? 0 : 1] = -2;
          }
        }
        if(hintDescription == null) hintDescription = hintSlots[slot];
        slot++;
      }
    }
    // four of a kind
    for(byte c = 0; c < 13; c++) {
      // Listed for every board rank seen at least twice; made when no copy of the rank is left in
      // the deck, which means all four are among the entered cards.
      if(rankCounts[c] < 2) continue;
      hintSlots[slot] = msg(14) + " " + msg(54 + c);
      if(typeFirstSlot[2] == -1) typeFirstSlot[2] = slot;
      if(solutionIndex == -1) {
        boolean suits[] = new boolean[4];
        // cardAvail column 0 is false for every entered card, hole cards included; the two lines
        // after it clear the hole cards' suits again.
        for(int f = 0; f < 4; f++) suits[f] = cardAvail[f * 13 + c][0];
        if(hand[0][0] == c) suits[hand[0][1]] = false;
        if(hand[1][0] == c) suits[hand[1][1]] = false;
        byte leftCards = 0;
        for(byte f = 0; f < 4; f++) if(suits[f]) leftCards++;
        if(leftCards == 0) {
          solutionIndex = slot;
          summarySelected = hintSlots[slot];
          typeScores[2] = -2;
        }
      }
      if(hintDescription == null) hintDescription = hintSlots[slot];
      slot++;
    }
    // full house
    for(int i = 0; i < 13; i++) {
      // Pairs a board rank i with any other rank h whose combined board count exceeds 2, e.g. a
      // board pair of sevens and a king lists sevens full of kings and kings full of sevens.
      if(rankCounts[i] <= 0) continue;
      for(int h = 0; h < 13; h++) {
        if(h == i || !(rankCounts[h] + rankCounts[i] > 2)) continue;
        hintSlots[slot] = msg(15) + " " + msg(54 + i) + msg(37) + msg(54 + h);
        if(typeFirstSlot[3] == -1) typeFirstSlot[3] = slot;
        if(solutionIndex == -1) {
          // Entries 0 to 3 are the suits of rank i still in the deck and 4 to 7 those of rank h.
          boolean suits[] = new boolean[8];
          for(int f = 0; f < 4; f++) suits[f] = cardAvail[f * 13 + i][0];
          for(int g = 0; g < 4; g++) suits[4 + g] = cardAvail[g * 13 + h][0];
          if(hand[0][0] == i) suits[hand[0][1]] = false;
          if(hand[1][0] == i) suits[hand[1][1]] = false;
          if(hand[0][0] == h) suits[4 + hand[0][1]] = false;
          if(hand[1][0] == h) suits[4 + hand[1][1]] = false;
          byte formed = 0;
          for(byte f = 0; f < 4; f++) if(suits[f]) formed++;
          byte leftoverCards = 0;
          for(byte g = 4; g < 8; g++) if(suits[g]) leftoverCards++;
          // One copy of i left means three are entered, and at most two of h left means at least
          // two are entered.
          if(formed == 1 && leftoverCards <= 2) {
            solutionIndex = slot;
            summarySelected = hintSlots[slot];
            typeScores[3] = -2;
          }
        }
        if(hintDescription == null) hintDescription = hintSlots[slot];
        slot++;
      }
    }
    // flush
    if(startSuit != NO_SUIT && suitCards >= 3) {
      // Entries are named by their highest card, from ace down; the loop ends after the board's
      // highest suited rank, so with ♣K 8 4 on board it lists ace-high and king-high.
      for(byte c = 0; c < 13; c++) {
        hintSlots[slot] = msg(16) + " " + msg(22 + c) + msg(36);
        if(typeFirstSlot[4] == -1) typeFirstSlot[4] = slot;
        if(solutionIndex == -1) {
          boolean missingCards[] = new boolean[13];
          // Marks board gaps from rank c downwards; hole cards of the suit then fill gaps, and the
          // count collects up to five known ranks starting at c.
          for(int m = c; m < 13; m++) missingCards[m] = !suited[m];
          if(hand[0][1] == startSuit) missingCards[hand[0][0]] = false;
          if(hand[1][1] == startSuit) missingCards[hand[1][0]] = false;
          byte count = 0;
          // firstCard is the highest known rank from c down, so the test below demands that rank c
          // itself is held.
          byte firstCard = -1;
          for(byte m = c; m < 13; m++) {
            if(!missingCards[m]) {
              if(firstCard == -1) firstCard = m;
              count++;
              if(count == 5) break;
            }
          }
          // the highest card has to be the one of this hint
          if(count == 5 && firstCard == c) {
            solutionIndex = slot;
            summarySelected = hintSlots[slot];
            typeScores[4] = -2;
          }
        }
        if(hintDescription == null) hintDescription = hintSlots[slot];
        slot++;
        // Stops after listing the board's top suited rank, since lower highest cards would need
        // that rank to be left out.
        if(suited[c]) break;
      }
    }
    // straight
    boolean ranks[] = rankFlags(NO_SUIT, 2);
    // rankTotal counts distinct board ranks, with an ace counted twice through index 13.
    byte rankTotal = 0;
    for(int i = 0; i < 14; i++) if(ranks[i]) rankTotal++;
    // At least three distinct ranks are needed before any straight window with two or fewer gaps
    // can exist.
    if(rankTotal >= 3) {
      for(byte c = 0; c < 10; c++) {
        byte free = 0;
        for(byte m = 0; m < 5; m++) if(!ranks[c + m]) free++;
        // Same window rule as the straight flushes: three or more missing board ranks rule the
        // window out.
        if(free >= 3) continue;
        hintSlots[slot] = msg(17) + " " + msg(22 + c) + msg(36);
        if(typeFirstSlot[5] == -1) typeFirstSlot[5] = slot;
        if(solutionIndex == -1) {
          boolean missingCards[] = new boolean[13 + 1];
          for(int m = 0; m < 5; m++) {
            if(!ranks[c + m]) {
              missingCards[c + m] = !ranks[c + m];
              if(c + m == ACE) missingCards[TWO + 1] = !ranks[c + m];
            }
          }
          // Hole cards fill gaps regardless of suit, the low ace through index 13 as well.
          missingCards[hand[0][0]] = false;
          missingCards[hand[1][0]] = false;
          if(hand[0][0] == ACE) missingCards[TWO + 1] = false;
          if(hand[1][0] == ACE) missingCards[TWO + 1] = false;
          byte count = 0;
          for(byte m = 0; m < 5; m++) if(missingCards[c + m]) count++;
          if(count == 0) {
            solutionIndex = slot;
            summarySelected = hintSlots[slot];
            typeScores[5] = -2;
          }
        }
        if(hintDescription == null) hintDescription = hintSlots[slot];
        slot++;
      }
    }

    // three of a kind
    for(byte c = 0; c < 13; c++) {
      // Every board rank is listed; made when exactly one copy is left in the deck, so three are
      // entered.
      if(rankCounts[c] <= 0) continue;
      hintSlots[slot] = msg(18) + " " + msg(54 + c);
      if(typeFirstSlot[6] == -1) typeFirstSlot[6] = slot;
      if(solutionIndex == -1) {
        boolean suits[] = new boolean[4];
        for(int f = 0; f < 4; f++) suits[f] = cardAvail[f * 13 + c][0];
        if(hand[0][0] == c) suits[hand[0][1]] = false;
        if(hand[1][0] == c) suits[hand[1][1]] = false;
        byte leftoverCards = 0;
        for(byte f = 0; f < 4; f++) if(suits[f]) leftoverCards++;
        // With four copies entered, leftoverCards is 0 and the four-of-a-kind entry above already
        // took the solution.
        if(leftoverCards == 1) {
          solutionIndex = slot;
          summarySelected = hintSlots[slot];
          typeScores[6] = -2;
        }
      }
      if(hintDescription == null) hintDescription = hintSlots[slot];
      slot++;
    }
    // two pairs
    for(int i = 0; i < 13; i++) {
      for(int h = i + 1; h < 13; h++) {
        // Any pair of ranks with at least two board cards between them is listed, e.g. a board of
        // K 7 2 gives K-7, K-2 and 7-2.
        if(!(rankCounts[h] + rankCounts[i] > 1)) continue;
        hintSlots[slot] = msg(19) + " " + msg(54 + i) + msg(39) + msg(54 + h);
        if(typeFirstSlot[7] == -1) typeFirstSlot[7] = slot;
        if(solutionIndex == -1) {
          boolean suits[] = new boolean[8];
          for(int f = 0; f < 4; f++) suits[f] = cardAvail[f * 13 + i][0];
          for(int g = 0; g < 4; g++) suits[4 + g] = cardAvail[g * 13 + h][0];
          if(hand[0][0] == i) suits[hand[0][1]] = false;
          if(hand[1][0] == i) suits[hand[1][1]] = false;
          if(hand[0][0] == h) suits[4 + hand[0][1]] = false;
          if(hand[1][0] == h) suits[4 + hand[1][1]] = false;
          byte leftoverCards = 0;
          for(byte f = 0; f < 4; f++) if(suits[f]) leftoverCards++;
          byte otherLeftover = 0;
          for(byte g = 4; g < 8; g++) if(suits[g]) otherLeftover++;
          // Exactly two copies of each rank entered.
          if(leftoverCards == 2 && otherLeftover == 2) {
            solutionIndex = slot;
            summarySelected = hintSlots[slot];
            typeScores[7] = -2;
          }
        }
        if(hintDescription == null) hintDescription = hintSlots[slot];
        slot++;
      }
    }
    // pair
    for(byte h = 0; h < 13; h++) {
      // Ranks with three or more on the board are skipped; every other rank, even one not on the
      // board, gets an entry.
      if(rankCounts[h] >= 3) continue;
      hintSlots[slot] = msg(20) + " " + msg(54 + h);
      if(typeFirstSlot[8] == -1) typeFirstSlot[8] = slot;
      if(solutionIndex == -1) {
        boolean suits[] = new boolean[4];
        for(int s = 0; s < 4; s++) suits[s] = cardAvail[s * 13 + h][0];
        if(hand[0][0] == h) suits[hand[0][1]] = false;
        if(hand[1][0] == h) suits[hand[1][1]] = false;
        byte leftoverCards = 0;
        for(byte f = 0; f < 4; f++) if(suits[f]) leftoverCards++;
        // Two copies left means two are entered.
        if(leftoverCards == 2) {
          solutionIndex = slot;
          summarySelected = hintSlots[slot];
          typeScores[8] = -2;
        }
      }
      if(hintDescription == null) hintDescription = hintSlots[slot];
      slot++;
    }
    // This value is replaced when the visible list is built below.
    hintSlotCount = slot;
    // high card
    for(int h = 0; h < 13; h++) {
      for(int m = h + 1; m < 13; m++) {
        // Each pair h < m with at most one board card between them yields an entry named only by
        // h, so one text appears once for each partner m.
        if(!(rankCounts[m] + rankCounts[h] < 2)) continue;
        hintSlots[slot] = msg(21) + " " + msg(22 + h);
        if(typeFirstSlot[9] == -1) typeFirstSlot[9] = slot;
        if(solutionIndex == -1) {
          // Made when both ranks are on the board or among the hole cards.
          boolean missingCards[] = new boolean[13];
          missingCards[h] = !ranks[h];
          missingCards[m] = !ranks[m];
          missingCards[hand[0][0]] = false;
          missingCards[hand[1][0]] = false;
          byte leftoverCards = 0;
          for(byte s = 0; s < 13; s++) if(missingCards[s]) leftoverCards++;
          if(leftoverCards == 0) {
            solutionIndex = slot;
            summarySelected = hintSlots[slot];
            typeScores[9] = -2;
          }
        }
        if(hintDescription == null) hintDescription = hintSlots[slot];
        slot++;
      }
    }
    // five cards known
    if(hand[4][0] != NO_CARD) {
      // Reports the solution's 1-based position among all slots; with no made hand solutionIndex
      // is -1 and the position shows as 0.
      hintText = msg(40) + (solutionIndex + 1) + msg(41) + slot + msg(42);
      solutionCount = slot;
    }

    // build the visible list: a header per hand type followed by its hints up to the solution
    listTop = 0;
    // slotCounter walks the slots in order; headers and slots are appended to hintSlotIndex.
    int slotCounter = 0;
    for(short handType = 0; handType < 10; handType++) {
      if(typeFirstSlot[handType] == -1) continue;
      // Header rows are stored as -(type + 1), so type 0 becomes -1 and type 9 becomes -10,
      // keeping them apart from slot 0; drawGame turns them back with abs(slot + 1).
      hintSlotIndex[listTop++] = (short)-(handType + 1);
      // Defaults to the total slot count for the last present type.
      short nextTypeSlot = slot;
      for(int s = handType + 1; s < 10; s++) {
        if(typeFirstSlot[s] != -1) {
          nextTypeSlot = typeFirstSlot[s];
          break;
        }
      }
      // A type's hints are the slots before the next present type's first slot, or every slot left
      // for the last type. Listing stops once the solution's slot has been added.
      while(slotCounter <= solutionIndex && slotCounter < nextTypeSlot) {
        // For example, with straights in slots 0 and 1, trips in 2 to 4 and solutionIndex 3, the
        // rows become -6, 0, 1, -7, 2, 3 and the loop stops.
        hintSlotIndex[listTop++] = (short)slotCounter++;
      }
      // With solutionIndex -1 the first type's header is added and the loop breaks, since
      // slotCounter 0 already exceeds -1.
      if(slotCounter > solutionIndex) break;
    }
    hintSlotCount = listTop;
    // Starts the view on the last page so the solution row is visible at the bottom: 20 rows with
    // 7 visible give listTop 13.
    int listViewItems = (listHeight - 4) / lineHeight();
    listTop -= listViewItems;
    if(listTop < 0) listTop = 0;
  }

  /**
   * Marks the outs for the selected hint mode and builds the status line with their count and odds.
   */
  private void updateStatus() {
    // Column 1 is rebuilt from nothing each call, so switching modes clears outs of the previous
    // mode.
    for(int c = 0; c < 52; c++) cardAvail[c][1] = false;
    byte handSuits[] = new byte[4];
    byte handSize = 0;
    // Counts suits of all known cards, hole cards included, stopping at the first empty slot.
    for(int h = 0; h < hand.length; h++) {
      if(hand[h][1] == NO_CARD) break;
      handSuits[hand[h][1]]++;
      handSize++;
    }
    // msg 43 labels mode 0; each single-kind mode replaces it with its own label.
    statusText = msg(43);
    if(hintMode == 0 || hintMode == 1) { // flush outs
      for(int i = 0; i < 4; i++) {
        // Only the first suit with four known cards gives flush outs, each of its cards still in
        // the deck.
        if(handSuits[i] < 4) continue;
        for(int r = 0; r < 13; r++) {
          cardAvail[i * 13 + r][1] = cardAvail[i * 13 + r][0];
        }
        break;
      }
      if(hintMode == 1) statusText = msg(44);
    }

    if(hintMode == 0 || hintMode == 2) { // hole card ranks
      for(int i = 0; i < 4; i++) {
        for(int r = 0; r < 13; r++) {
          // Every undealt copy of a hole card's rank counts as an out.
          if(r != hand[0][0] && r != hand[1][0]) continue;
          cardAvail[i * 13 + r][1] = cardAvail[i * 13 + r][0];
        }
      }
      if(hintMode == 2) statusText = msg(45);
    }
    if(hintMode == 0 || hintMode == 3) { // straight outs
      boolean handValid[] = new boolean[14];
      for(int c = 0; c < handValid.length; c++) handValid[c] = false;
      // Flags ranks of the known cards, mirroring an ace to index 13 for the five-high window.
      for(int a = 0; a < handSize; a++) {
        handValid[hand[a][0]] = true;
        if(hand[a][0] == ACE) handValid[TWO + 1] = true;
      }
      for(int b = 0; b < 10; b++) {
        byte vacant = 0, missingRank = -1;
        // A window with exactly one rank missing makes that rank an out. missingRank keeps its
        // index, with 13 standing for the low ace.
        for(int i = 0; i < 5; i++) if(!handValid[b + i]) { vacant++; missingRank = (byte)(b + i); }
        // Windows missing none or two or more ranks give no outs.
        if(vacant != 1 || missingRank == -1) continue;
        for(int c = 0; c < 4; c++) {
          // The low ace index is folded back to ACE so the card index addresses the real ace.
          if(missingRank == TWO + 1) missingRank = ACE;
          cardAvail[c * 13 + missingRank][1] = cardAvail[c * 13 + missingRank][0];
        }
      }
      if(hintMode == 3) statusText = msg(46);
    }

    // Both counts fit in a byte, as neither can exceed 52.
    byte totalLeft = 0, outs = 0;
    for(int c = 0; c < 52; c++) if(cardAvail[c][1]) outs++;
    for(int c = 0; c < 52; c++) if(cardAvail[c][0]) totalLeft++;
    // For 9 outs among 47 unseen cards this adds "9/47 ( 19% ) - " (900 / 47 = 19).
    if(totalLeft > 0) statusText = statusText + outs + "/" + totalLeft + " ( " + (outs * 100 / totalLeft) + "% ) - ";
    // Odds use integer division, so 47 / 9 shows as 5:1; with no outs the odds read n/a.
    if(outs > 0) statusText = statusText + (totalLeft / outs) + ":1";
    else statusText = statusText + "n/a";
  }

  /**
   * Chooses a phase from which slots are filled. With both hole cards and slot 2 or 3 empty, it
   * ranks the starting hand from the text tables. With slot 2 and 3 filled and no river card, it
   * refreshes outs and scores. With a river card it only clears the outs. prepareSolutions runs
   * last in every case but returns before five cards are known.
   */
  private void evaluateHand() {
    // pre-flop
    if(hand[1][0] != NO_CARD && (hand[2][0] == NO_CARD || hand[3][0] == NO_CARD)) {
      // Suitedness of the hole cards decides which table rows may match.
      boolean sameSuit = hand[0][1] == hand[1][1];
      solutionIndex = 0;
      // Takes the first line whose two ranks match the hole cards in either order and whose suited
      // flag matches; if none matches, solutionIndex ends at the table's length.
      while(solutionIndex < solutionTable.length) {
        char ox = solutionTable[solutionIndex].charAt(0);
        char oy = solutionTable[solutionIndex].charAt(1);
        boolean suitedEntry = solutionTable[solutionIndex].charAt(2) == 's';
        // Pocket pairs match a line with equal rank characters either way round.
        if(sameSuit && suitedEntry) {
          if(rankChars[hand[0][0]] == ox && rankChars[hand[1][0]] == oy) break;
          if(rankChars[hand[0][0]] == oy && rankChars[hand[1][0]] == ox) break;
        } else if(!sameSuit && !suitedEntry) {
          if(rankChars[hand[0][0]] == ox && rankChars[hand[1][0]] == oy) break;
          if(rankChars[hand[0][0]] == oy && rankChars[hand[1][0]] == ox) break;
        }
        solutionIndex++;
      }
      // null when no hint line matches, so drawGame shows nothing under the cards.
      hintLines = null;
      // An unsuited hint line matches any hole cards of those ranks; a suited one only matches
      // suited hole cards, and otherwise the search goes on to later lines.
      for(int i = 0; i < hintTable.length; i++) {
        char hx = hintTable[i].charAt(0);
        char hy = hintTable[i].charAt(1);
        boolean hsuited = hintTable[i].charAt(2) == 's';
        if(rankChars[hand[0][0]] == hx && rankChars[hand[1][0]] == hy || rankChars[hand[0][0]] == hy && rankChars[hand[1][0]] == hx) {
          // Unsuited lines carry their hints after three characters, suited ones after four.
          if(!hsuited) {
            hintLines = splitLines(hintTable[i].substring(3), '|');
          } else if(sameSuit) {
            hintLines = splitLines(hintTable[i].substring(4), '|');
          } else continue;
          break;
        }
      }
      // The position text is out of all 169 starting hands.
      solutionCount = 169;
      hintText = msg(40) + (solutionIndex + 1) + msg(41) + solutionCount + msg(42);
      hintDescription = msg(20) + " " + msg(54);
      summarySelected = null;
      computeScores();
    // flop and turn
    } else if((hand[2][0] != NO_CARD && hand[5][0] == NO_CARD) || (hand[5][0] != NO_CARD && hand[6][0] == NO_CARD)) {
      // The outs are marked before computeScores, since the scores read cardAvail.
      updateStatus();
      computeScores();
    // river
    } else if(hand[6][0] != NO_CARD) {
      // Once all seven cards are known there are no outs left to mark.
      for(int c = 0; c < 52; c++) cardAvail[c][1] = false;
    }
    // Runs after computeScores in each phase so its -2 marks for made hands stay in typeScores.
    prepareSolutions();
  }

  /**
   * Draws the tab row, the chosen tab's content, the labels, progress bar, the seven card slots
   * with their labels, the text under the cards and, on top, the card picker.
   */
  private void drawGame() {
    if(backgroundImage != null && overlayImage != null) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.drawImage(backgroundImage, backgroundX, backgroundY, Graphics.BOTTOM | Graphics.LEFT);
      graphics.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);

      // The chosen tab uses the red background; each tab shows icon 15, 16 or 17.
      graphics.drawImage(selectedColumn == 0 ? tabFillAlt : tabFill, panelX, topRowY, Graphics.TOP | Graphics.LEFT);
      drawTile(iconSheet, 15, 1, iconWidth, iconHeight, panelX + 2, topRowY + (tabFill.getHeight() - iconHeight) / 2, Graphics.TOP | Graphics.LEFT);
      // The middle tab is centred and the right one ends at the panel's right edge.
      int tabX = (screenWidth - tabFill.getWidth()) >> 1;
      graphics.drawImage(selectedColumn == 1 ? tabFillAlt : tabFill, tabX, topRowY, Graphics.TOP | Graphics.LEFT);
      drawTile(iconSheet, 16, 1, iconWidth, iconHeight, tabX + 2, topRowY + (tabFill.getHeight() - iconHeight) / 2, Graphics.TOP | Graphics.LEFT);
      tabX = screenWidth - panelX - tabFill.getWidth();
      graphics.drawImage(selectedColumn == 2 ? tabFillAlt : tabFill, tabX, topRowY, Graphics.TOP | Graphics.LEFT);
      drawTile(iconSheet, 17, 1, iconWidth, iconHeight, tabX + 2, topRowY + (tabFill.getHeight() - iconHeight) / 2, Graphics.TOP | Graphics.LEFT);

      // content
      int paddingLeft = 12;
      // 0 is the list of possible hands, 1 the score grid and 2 the deck with outs.
      switch(selectedColumn) {
        case 0: {
          // Rows that fit the list area, then the list grid is centred in it.
          int rows = (listHeight - 4) / lineHeight();
          int gridHeight = rows * lineHeight();
          // A 100 px area with 8 px lines gives 12 rows, a 96 px grid and a 2 px margin above it.
          int y = menuTop + (listHeight - gridHeight) / 2;
          graphics.setColor(0x082100);
          graphics.drawRect(panelX, y - 2, screenWidth - panelX * 2 - 1, gridHeight + 4);
          if(hintSlotCount > 0) {
            // Thumb height is the visible share of the track: 7 rows of 8 px over 20 items give 7
            // * 56 / 20 = 19 px, and its top moves listTop * 56 / 20 px.
            int vis = rows * gridHeight / hintSlotCount;
            if(vis > gridHeight) vis = gridHeight;
            graphics.setColor(0x104200);
            graphics.fillRect(screenWidth - panelX - barHeight - 1, y - 2, barHeight, gridHeight + 4);
            graphics.setColor(0x082100);
            graphics.drawRect(screenWidth - panelX - barHeight - 1, y - 2, barHeight, gridHeight + 4);
            graphics.setColor(0xFFA500);
            // The thumb's vertical position scales listTop into the grid's height.
            graphics.fillRect(screenWidth - panelX - barHeight + 1, y + listTop * gridHeight / hintSlotCount, barHeight - 4, vis);
          }
          // The list is shown only once the flop is complete; before that the tab shows the
          // starting-hand position.
          if(hand[4][0] != NO_CARD && hand[4][1] != NO_CARD) {
            if(hintSlots != null) {
              graphics.setClip(panelX, y - 2, screenWidth - panelX * 2 - barHeight - 3, gridHeight + 4);
              graphics.setColor(0x104200);
              for(int i = 0; i < rows && i < hintSlotCount; i++) {
                // Rows below 0 are type headers and draw the type's icon; others draw "n."
                // right-aligned before the hand text.
                short slot = hintSlotIndex[i + listTop];
                if(slot >= 0) {
                  drawText((slot + 1) + ".", panelX + paddingLeft, y - 2, Graphics.TOP | Graphics.RIGHT);
                  drawText(hintSlots[slot], panelX + 2 + paddingLeft, y - 2, Graphics.LEFT | Graphics.TOP);
                } else { // header of a hand type
                  graphics.fillRect(panelX + 2, y, screenWidth - panelX * 2 - barHeight - 4, iconHeight);
                  // Headers were stored as -(type + 1), so abs(slot + 1) restores the type, which
                  // is also the icon's tile.
                  drawTile(iconSheet, Math.abs(slot + 1), 1, iconWidth, iconHeight, panelX + 2, y, Graphics.LEFT | Graphics.TOP);
                }
                y += lineHeight();
              }
              graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            break;
          }
          // Pre-flop content: a title, the description and the position text wrapped into at most
          // three rows.
          drawMsg(35, screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
          y += lineHeight();
          if(hintDescription != null) drawText(hintDescription, screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
          else drawText(msg(20) + " " + msg(54), screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
          y += lineHeight() * 2;
          textBytes = hintText.getBytes();
          // wrapText returns 0 when the text needs more than three rows, and nothing is drawn.
          lineCount = wrapText((byte)2, textBytes, textStart, lineOffsets, (short)3, (short)(screenWidth - panelX * 4));
          for(int i = 0; i < lineCount; i++) {
            drawText(new String(textBytes, lineOffsets[i], lineOffsets[i + 1] - lineOffsets[i]), 1 + (screenWidth >> 1), y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight();
          }
          break;
        }
        case 1: {
          // Two columns of equal width: hand types 0 to 4 on the left, 5 to 9 on the right.
          int colWidth = (screenWidth - panelX * 2 - 1) / 2;
          int y = menuTop;
          // Five rows share the area below one text line.
          int rowHeight = (listHeight - 1 - lineHeight()) / 5;
          int cardPadding = 1;
          // Padding is dropped when a row is too short for an icon plus 2 px.
          if(rowHeight <= iconHeight + cardPadding * 2) cardPadding = 0;
          drawMsg(47, screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
          y += lineHeight() + 1;
          // With the river known the grid is replaced by msg 48 and the position text.
          if(hand[6][0] != NO_CARD && hand[6][1] != NO_CARD) {
            drawMsg(48, screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight() * 2;
            textBytes = hintText.getBytes();
            lineCount = wrapText((byte)2, textBytes, textStart, lineOffsets, (short)3, (short)(screenWidth - panelX * 4));
            for(int i = 0; i < lineCount; i++) {
              drawText(new String(textBytes, lineOffsets[i], lineOffsets[i + 1] - lineOffsets[i]), 1 + (screenWidth >> 1), y, Graphics.HCENTER | Graphics.TOP);
              y += lineHeight();
            }
            break;
          }
          // Row h pairs type h on the left with type 5 + h on the right.
          for(int h = 0; h < 5; h++) {
            if(typeScores[h] == -1) graphics.setColor(0xAF0B00); // not possible
            else if(typeScores[h] == -2) graphics.setColor(0x649B00); // made
            else graphics.setColor(0x104200); // playable
            graphics.fillRect(panelX, y, colWidth, iconHeight + cardPadding * 2);
            drawTile(iconSheet, h, 1, iconWidth, iconHeight, panelX + 1, y + cardPadding, Graphics.TOP | Graphics.LEFT);
            // Numbers are drawn only for values 0 and up, not for -1 or -2.
            if(typeScores[h] >= 0) drawNumber(typeScores[h], panelX + colWidth - 4, y + cardPadding, Graphics.RIGHT | Graphics.TOP);
            if(typeScores[5 + h] == -1) graphics.setColor(0xAF0B00);
            else if(typeScores[5 + h] == -2) graphics.setColor(0x649B00);
            else graphics.setColor(0x104200);
            graphics.fillRect(screenWidth - panelX - colWidth, y, colWidth, iconHeight + cardPadding * 2);
            drawTile(iconSheet, 5 + h, 1, iconWidth, iconHeight, screenWidth - panelX - colWidth + 1, y + cardPadding, Graphics.TOP | Graphics.LEFT);
            if(typeScores[5 + h] >= 0) drawNumber(typeScores[5 + h], screenWidth - panelX - 4, y + cardPadding, Graphics.RIGHT | Graphics.TOP);
            y += rowHeight;
          }
          break;
        }
        case 2: {
          // Four suit rows spread over the area minus one card height and one text line.
          int rowStep = (listHeight - lineHeight() - cardHeight) / 3;
          // Thirteen rank columns share the width; the last card is drawn full width.
          int colStep = (screenWidth - panelX * 2 - cardWidth) / 12;
          int x = (screenWidth - colStep * 12 - cardWidth) >> 1;
          for(byte rank = 0; rank < 13; rank++) {
            for(byte s = 0; s < 4; s++) {
              // Entered cards are drawn as blank faces; cards that are not outs use the darker
              // sheet, so outs stand out in normal colours.
              drawCard(cardAvail[s * 13 + rank][0] ? rank : NO_CARD, cardAvail[s * 13 + rank][0] ? s : SUIT_BLANK, x, menuTop + rowStep * s, !cardAvail[s * 13 + rank][1]);
            }
            x += colStep;
          }
          int y = menuTop + (rowStep * 3 + cardHeight);
          // Before the flop the tab shows msg 49, and at the river msg 48 instead of the status
          // line.
          if(hand[4][0] != NO_CARD && hand[4][1] != NO_CARD) {
            if(hand[6][0] != NO_CARD && hand[6][1] != NO_CARD) {
              drawMsg(48, screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
              break;
            }
            drawText(statusText, screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
            break;
          }
          drawMsg(49, screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
          break;
        }
      }
      // Three labels on one row above the progress bar: left, centre and right.
      drawMsg(50, panelX, textY, Graphics.TOP | Graphics.LEFT);
      drawMsg(51, screenWidth >> 1, textY, Graphics.HCENTER | Graphics.TOP);
      drawMsg(52, screenWidth - panelX - 1, textY, Graphics.RIGHT | Graphics.TOP);

      // The empty bar is drawn every frame and the coloured marker on top of it.
      graphics.drawImage(progressBar, panelX, barY, Graphics.TOP | Graphics.LEFT);
      // markerX grows towards the bar's left end, since the marker is drawn at screenWidth -
      // panelX - barMarkerWidth - 2 - markerX.
      if(solutionCount != 0 && progressColors != null) {
        int markerX;
        // With 110 colours a pre-flop position of 84 gives 84 * 110 / 169 = 54; the reset value
        // 169 gives 110, the left end.
        if(hand[4][0] == NO_CARD && hand[4][1] == NO_CARD) { // pre-flop, out of 169 starting hands
          markerX = solutionIndex * progressColors.length / 169;
        } else {
          // After the flop positions above 40 are capped: position 10 gives 10 * 110 / 40 = 27.
          markerX = (solutionIndex > 40 ? 40 : solutionIndex) * progressColors.length / 40;
          if(solutionIndex > 30) {
            // weak hands are rated by the number of outs instead
            int cardsLeft = 0;
            for(int v = 0; v < 52; v++) {
              if(cardAvail[v][1]) cardsLeft++;
            }
            // With 9 outs the marker moves to (70 - 9) * 110 / 70 = 95.
            if(cardsLeft > 0) markerX = (70 - cardsLeft) * progressColors.length / 70;
          }
        }
        // Out-of-range positions, such as a negative one from solutionIndex -1 or 110 at the left
        // end, take the last, red colour.
        graphics.setColor(progressColors[markerX >= 0 && markerX < progressColors.length ? markerX : progressColors.length - 1]);
        graphics.fillRect(screenWidth - panelX - barMarkerWidth - 2 - markerX, barY + 2, barMarkerWidth, barHeight - 4);
      }

      // hole cards
      int handsTabX = panelX;
      // Each slot group has a label strip that turns red while the selection is inside it.
      graphics.setColor(handState == 1 && selectedSlot < 2 ? 0xAF0B00 : 0x104200);
      graphics.fillRect(handsTabX, tabY, cardWidth * 2 + 1, iconHeight);
      drawTile(iconSheet, 10, 1, iconWidth, iconHeight, handsTabX + 1, tabY, Graphics.LEFT | Graphics.TOP);
      drawCard(hand[0][0], hand[0][1], handsTabX, cardY, handState == 1 && selectedSlot == 0);
      handsTabX += cardWidth + 1;
      drawCard(hand[1][0], hand[1][1], handsTabX, cardY, handState == 1 && selectedSlot == 1);
      // flop
      handsTabX = screenWidth - panelX - 4 - cardWidth * 5;
      // The five board cards with 1 px gaps end exactly at the panel's right edge, since the flop
      // starts cardWidth * 5 + 4 px before it.
      graphics.setColor(handState == 1 && selectedSlot > 1 && selectedSlot < 5 ? 0xAF0B00 : 0x104200);
      graphics.fillRect(handsTabX, tabY, cardWidth * 3 + 2, iconHeight);
      drawTile(iconSheet, 11, 1, iconWidth, iconHeight, handsTabX + 1, tabY, Graphics.LEFT | Graphics.TOP);
      drawCard(hand[2][0], hand[2][1], handsTabX, cardY, handState == 1 && selectedSlot == 2);
      handsTabX += cardWidth + 1;
      drawCard(hand[3][0], hand[3][1], handsTabX, cardY, handState == 1 && selectedSlot == 3);
      handsTabX += cardWidth + 1;
      drawCard(hand[4][0], hand[4][1], handsTabX, cardY, handState == 1 && selectedSlot == 4);
      handsTabX += cardWidth + 1;
      // turn
      graphics.setColor(handState == 1 && selectedSlot == 5 ? 0xAF0B00 : 0x104200);
      graphics.fillRect(handsTabX, tabY, cardWidth, iconHeight);
      drawTile(iconSheet, 12, 1, iconWidth, iconHeight, handsTabX + 1, tabY, Graphics.LEFT | Graphics.TOP);
      drawCard(hand[5][0], hand[5][1], handsTabX, cardY, handState == 1 && selectedSlot == 5);
      handsTabX += cardWidth + 1;
      // river
      graphics.setColor(handState == 1 && selectedSlot == 6 ? 0xAF0B00 : 0x104200);
      graphics.fillRect(handsTabX, tabY, cardWidth, iconHeight);
      drawTile(iconSheet, 13, 1, iconWidth, iconHeight, handsTabX + 1, tabY, Graphics.LEFT | Graphics.TOP);
      drawCard(hand[6][0], hand[6][1], handsTabX, cardY, handState == 1 && selectedSlot == 6);
      // Once the selection moves to the board, the made hand's text replaces the pre-flop hints.
      if(selectedSlot >= 2 && summarySelected != null) {
        drawText(summarySelected, screenWidth >> 1, hintY, Graphics.HCENTER | Graphics.TOP);
      } else if(hintLines != null) {
        // Integer division of the clock by 2000 gives a counter that advances every two seconds,
        // modulo the hint count.
        int len = hintLines.length;
        // rotate the pre-flop hints every two seconds
        drawText(hintLines[((int)(System.currentTimeMillis() / 2000L)) % len], panelX, hintY, Graphics.LEFT | Graphics.TOP);
      }
      // The picker box is centred horizontally and around three quarters of the screen height: 160
      // px and a 22 px box give (240 - 22) / 2 = 109.
      if(pickingCard) {
        int boxH = cardHeight + 2;
        int boxY = (screenHeight + (screenHeight >> 1) - boxH) >> 1;
        int boxW, boxX;
        switch(pickerMode) {
          case 0:
            // The thirteen rank cards overlap, each rankWidth + 1 px from the previous one, so
            // only the last shows its full face.
            int step = rankWidth + 1;
            boxW = step * 12 + cardWidth + 2;
            boxX = (screenWidth - boxW) >> 1;
            graphics.setColor(0);
            graphics.fillRect(boxX - 1, boxY - 1, boxW + 2, boxH + 2);
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(boxX, boxY, boxW, boxH);
            boxX++;
            boxY++;
            for(byte rank = 0; rank < 13; rank++) {
              // Unavailable ranks are drawn as blank faces, since suit NO_CARD selects the blank
              // tile.
              drawCard(rank, cardAvail[pickerSuit * 13 + rank][0] ? pickerSuit : NO_CARD, boxX, boxY, pickerRank == rank);
              boxX += step;
            }
            break;
          case 1:
            // The suit row shows four faces without ranks, rank NO_CARD skipping the rank glyph.
            boxW = cardWidth * 4 + 5;
            boxX = (screenWidth - boxW) >> 1;
            graphics.setColor(0);
            graphics.fillRect(boxX - 1, boxY - 1, boxW + 2, boxH + 2);
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(boxX, boxY, boxW, boxH);
            boxX++;
            boxY++;
            for(byte s = 0; s < 4; s++) {
              drawCard(NO_CARD, s, boxX, boxY, pickerSuit == s);
              boxX += cardWidth + 1;
            }
            break;
        }
      }
    }
  }

  /**
   * While the picker is open it gets all input: up switches to the suit row, down to the rank row,
   * left and right wrap within the row. Otherwise held up or down scroll the list, tab keys cycle
   * tabs, left and right move the slot, and select opens the picker.
   */
  private void updateGame() {
    // card picker dialog
    if(pickingCard) {
      if(isPressed(UP)) {
        pickerMode = 1;
      } else if(isPressed(DOWN)) {
        pickerMode = 0;
      } else if(isPressed(LEFT)) {
        if(pickerMode == 0) {
          pickerRank--;
          // Adding 13 wraps ace left to two.
          if(pickerRank < 0) pickerRank += 13;
        } else if(pickerMode == 1) {
          pickerSuit--;
          if(pickerSuit < 0) pickerSuit += 4;
        }
      } else if(isPressed(RIGHT)) {
        if(pickerMode == 0) {
          pickerRank++;
          if(pickerRank > 12) pickerRank -= 13;
        } else if(pickerMode == 1) {
          pickerSuit++;
          if(pickerSuit > 3) pickerSuit -= 4;
        }
      }
      // In suit mode select moves to rank mode; in rank mode it tries the card, and chooseCard
      // leaves the picker open if it is taken.
      if(isPressed(SELECT)) {
        switch(pickerMode) {
          case 0: chooseCard(pickerSuit, pickerRank); break;
          case 1: pickerMode = 0; break;
        }
      }
      // Returns so no other key acts while the picker is open.
      return;
    }
    // isHeld scrolls one row every tick while the key is down, about 20 rows a second at 50 ms
    // frames.
    if(isHeld(UP)) {
      if(selectedColumn == 0 && listTop > 0) listTop--;
    } else if(isHeld(DOWN)) {
      // Scrolling stops when the last row is on screen.
      int listViewItems = (listHeight - 4) / lineHeight();
      if(selectedColumn == 0 && listTop < hintSlotCount - listViewItems) listTop++;
    } else if(isPressed(TAB_LEFT)) {
      // Tabs wrap: left from 0 goes to 2.
      selectedColumn--;
      if(selectedColumn < 0) selectedColumn = 2;
    } else if(isPressed(TAB_RIGHT)) {
      selectedColumn++;
      if(selectedColumn > 2) selectedColumn = 0;
    } else if(isPressed(LEFT)) {
      if(selectedSlot > 0) selectedSlot--;
    } else if(isPressed(RIGHT)) {
      // Moving right needs the current slot filled, so cards are always entered left to right
      // without gaps.
      if(hand[selectedSlot][0] != NO_CARD && selectedSlot < 6) selectedSlot++;
    } else if(isPressed(RANDOM_CARD) && handState == 1) {
      resetHandFrom(selectedSlot);
      updateAvailability();
      byte suit = (byte)randomBelow(4);
      byte ranks[] = new byte[13];
      byte count = 0;
      // ranks collects the available ranks of the suit in order, count of them.
      for(byte r = 0; r < 13; r++) if(cardAvail[suit * 13 + r][0]) ranks[count++] = r;
      chooseCard(suit, ranks[randomBelow(count)]);
    }
    // Checked after the chain above, so on the outs tab the same up or down press also reaches
    // this test.
    if(selectedColumn == 2 && isPressed(UP_OR_DOWN)) {
      hintMode++;
      hintMode %= 4;
      updateStatus();
    } else if(isPressed(SELECT)) {
      pickingCard = true;
      pickerMode = 1;
      if(hand[selectedSlot][0] != NO_CARD) pickerRank = hand[selectedSlot][0];
      else pickerRank = 0;
      if(hand[selectedSlot][1] != NO_CARD) pickerSuit = hand[selectedSlot][1];
      else pickerSuit = 0;
      resetHandFrom(selectedSlot);
      updateAvailability();
    } else if(isPressed(BACK)) {
      // Returns to the menu, which reloads its assets on entry.
      nextScreen = SCREEN_MENU;
    }
  }

  /**
   * Uses the helper's background layout; the help text wraps into up to 200 rows narrower by the
   * scroll bar's width.
   */
  private void prepareScroll() {
    backgroundImage = resources.image(9);
    overlayImage = resources.image(14);
    backgroundX = (screenWidth - backgroundImage.getWidth()) >> 1;
    backgroundY = backgroundImage.getHeight() + ((screenHeight - backgroundImage.getHeight()) >> 1);
    panelX = (screenWidth - cardWidth * 7 - 8) >> 1;
    menuTop = overlayImage.getHeight();
    // Without the card rows the list area reaches down to 24 px above the background's bottom.
    gridBottom = backgroundY - 24;
    listHeight = gridBottom - menuTop;
    barHeight = resources.image(18).getHeight() + 2;
    // Width leaves room for padding on both sides and the scroll bar.
    wrapWidth = (short)(screenWidth - panelX * 4 - barHeight - 4);
    try {
      // Decoded as UTF-8, then turned back into bytes with the platform's default encoding for
      // wrapText and drawText.
      textBytes = new String(resources.bytes(19), "UTF-8").getBytes();
      // A text needing more than 200 rows makes wrapText return 0, and then no line is drawn.
      lineCount = wrapText((byte)2, textBytes, textStart, lineOffsets, maxWrapLines, wrapWidth);
    } catch(Exception e) {
    }
    scrollPos = 0;
    setSoftKeys((byte)4, (byte)5);
  }
  /**
   * Draws the title, a frame sized to the rows shown, the scroll bar and the visible lines
   * starting at scrollPos.
   */
  private void drawScroll() {
    if(backgroundImage != null && overlayImage != null) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.drawImage(backgroundImage, backgroundX, backgroundY, Graphics.BOTTOM | Graphics.LEFT);
      graphics.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      // Rows are capped at lineCount so a short text gets a short frame.
      int rows = (listHeight - 4) / lineHeight();
      if(rows > lineCount) rows = lineCount;
      int gridHeight = rows * lineHeight();
      int gridY = menuTop + 2;
      drawMsg(8, screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
      graphics.setColor(0x082100);
      graphics.drawRect(panelX, gridY, screenWidth - panelX * 2 - 1, gridHeight + 4);
      if(lineCount > 0) {
        int vis = rows * gridHeight / lineCount;
        if(vis > gridHeight) vis = gridHeight;
        graphics.setColor(0x104200);
        graphics.fillRect(screenWidth - panelX - barHeight - 1, gridY, barHeight, gridHeight + 4);
        graphics.setColor(0x082100);
        graphics.drawRect(screenWidth - panelX - barHeight - 1, gridY, barHeight, gridHeight + 4);
        graphics.setColor(0xFFA500);
        // Thumb offset and height scale the same way as on the list tab.
        graphics.fillRect(screenWidth - panelX - barHeight + 1, gridY + 2 + scrollPos * gridHeight / lineCount, barHeight - 4, vis);
      }
      for(int i = 0; i < rows; i++) {
        // line indexes lineOffsets, whose entry line + 1 ends the row.
        int line = i + scrollPos;
        if(line > lineCount) break;
        drawText(new String(textBytes, lineOffsets[line], lineOffsets[line + 1] - lineOffsets[line]), panelX + 2, gridY, Graphics.LEFT | Graphics.TOP);
        gridY += lineHeight();
      }
    }
  }
  /**
   * Held up or down scroll one line per tick; the bottom limit keeps the last page full.
   */
  private void updateScroll() {
    if(isHeld(UP)) {
      if(scrollPos > 0) scrollPos--;
    } else if(isHeld(DOWN)) {
      int rows = (listHeight - 4) / lineHeight();
      if(scrollPos < lineCount - rows) scrollPos++;
    } else if(isPressed(LEAVE)) {
      nextScreen = SCREEN_MENU;
    }
  }

  private void loadStage5() {
  }

  private void drawStage5() {
  }

  private void updateStage5() {
  }

  private void loadStage6() {
  }

  private void drawStage6() {
  }

  private void updateStage6() {
  }

  /**
   * Loads the rank and face sheets and builds darkened copies of both with brightness 150, i.e.
   * -106 per channel. Each loadTransform call with a new id reloads the PNG bytes, so the copies
   * do not share state.
   */
  private void loadSprites() {
    cardSheets = new Image[4];
    cardSheets[1] = resources.image(5); // ranks
    cardSheets[0] = resources.image(4); // card faces
    resetColorAdjust();
    // 150 - 256 = -106 is added to each palette channel, clamped at 0.
    colorAdjust[8] = 150; // darker copies for the selection
    cardSheets[3] = loadTransform(5);
    cardSheets[2] = loadTransform(4);
    // The rank sheet has 13 columns and two rows, black ranks above red ranks.
    rankWidth = (short)(cardSheets[1].getWidth() / RANK_COUNT);
    rankHeight = (short)(cardSheets[1].getHeight() >> 1);
    // The face sheet has five columns: the four suits and the blank face.
    cardWidth = (short)(cardSheets[0].getWidth() / SUIT_SHEET_COLS);
    cardHeight = (short)cardSheets[0].getHeight();
  }
  /**
   * Suit NO_CARD draws the blank face; rank NO_CARD draws the suit face without a rank, as in the
   * suit picker.
   */
  private void drawCard(byte rank, byte suit, int x, int y, boolean selected) {
    // The selected flag only swaps in the darkened sheets.
    if(suit == NO_CARD) {
      drawTile(cardSheets[selected ? 2 : 0], SUIT_BLANK, SUIT_SHEET_COLS, cardWidth, cardHeight, x, y, Graphics.LEFT | Graphics.TOP);
      return;
    }
    drawTile(cardSheets[selected ? 2 : 0], suit, SUIT_SHEET_COLS, cardWidth, cardHeight, x, y, Graphics.LEFT | Graphics.TOP);
    // Rank glyphs sit 2 px inside the card's top-left corner.
    if(rank == NO_CARD) return;
    // red ranks are on the second row
    if(suit == DIAMONDS || suit == HEARTS) rank += RANK_COUNT;
    // Red ranks use tile rank + 13 in the second row of the rank sheet.
    drawTile(cardSheets[selected ? 3 : 1], rank, RANK_COUNT, rankWidth, rankHeight, x + 2, y + 2, Graphics.LEFT | Graphics.TOP);
  }
  /**
   * Draws one tile of a sheet laid out in rows of cols tiles by clipping to the tile's box,
   * intersected with the current clip, and offsetting the whole sheet. The previous clip is
   * restored afterwards, and a tile fully outside the clip is skipped.
   */
  private void drawTile(Image image, int index, int cols, int tileW, int tileH, int x, int y, int align) {
    int oldClipX = graphics.getClipX();
    int oldClipY = graphics.getClipY();
    int oldClipW = graphics.getClipWidth();
    int oldClipH = graphics.getClipHeight();
    // Anchors are applied by hand since the image is drawn at its sheet offset with a top-left
    // anchor.
    if((align & Graphics.HCENTER) == Graphics.HCENTER) x -= tileW >> 1;
    if((align & Graphics.VCENTER) == Graphics.VCENTER) y -= tileH >> 1;
    if((align & Graphics.RIGHT) == Graphics.RIGHT) x -= tileW;
    if((align & Graphics.BOTTOM) == Graphics.BOTTOM) y -= tileH;
    // The overlap test uses >= on the right and bottom edges, so a tile just touching the clip
    // still goes through the clipping steps.
    if(x + tileW >= oldClipX && y + tileH >= oldClipY && x < oldClipX + oldClipW && y < oldClipY + oldClipH) {
      int boxX = x, boxY = y, boxW = tileW, boxH = tileH;
      if(x < oldClipX) {
        boxX = oldClipX;
        boxW -= oldClipX - x;
      }
      if(y < oldClipY) {
        boxY = oldClipY;
        boxH -= oldClipY - y;
      }
      if(boxX + boxW > oldClipX + oldClipW) boxW = (oldClipX + oldClipW) - boxX;
      if(boxY + boxH > oldClipY + oldClipH) boxH = (oldClipY + oldClipH) - boxY;
      graphics.setClip(boxX, boxY, boxW, boxH);
      // Index 14 with 13 columns is column 1, row 1, so the sheet is drawn tileW px left and tileH
      // px up.
      graphics.drawImage(image, x - (index % cols) * tileW, y - (index / cols) * tileH, Graphics.LEFT | Graphics.TOP);
      graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }
  }

  /**
   * Draws a box half the screen wide with four squares, one highlighted in turn, only while a
   * loader runs.
   */
  private void drawLoading() {
    if(!loading) return;
    int sw = screenWidth >> 1;
    // Box height is a quarter of its width and squares half the box height, e.g. 64, 16 and 8 px
    // on a 128 px screen.
    int bh = sw >> 2;
    int bs = bh >> 1;
    int x = (screenWidth - sw) >> 1;
    int y = (screenHeight - bh) >> 1;
    graphics.setColor(0xDFC2E0);
    graphics.fillRect(x, y, sw, bh);
    x += bs / 2;
    for(int i = 0; i < 4; i++) {
      // the highlighted dot moves on every 128 ms
      if((System.currentTimeMillis() & 0x1ffL) >> 7 == i) graphics.setColor(0xA854AC);
      else graphics.setColor(0x472248);
      graphics.fillRect(x, y + bs / 2, bs, bs);
      x += bh;
    }
  }

  /**
   * Called from the canvas's paint with the platform Graphics, which the helpers use through the
   * static graphics field.
   */
  private void paintScreen(Graphics g) {
    if(!visible) return;
    if(g == null) return;
    graphics = g;
    // Step 0 is the loading state of every screen, so only the loading box is drawn.
    if(screenStep == 0) {
      drawLoading();
      return;
    }
    switch(screen) {
      case SCREEN_BOOT:
        return;
      case SCREEN_FADE:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // While fading, loadTransform(-1) recolours the boot PNG kept in pngBytes with the current
        // brightness each frame; afterwards the plain boot image is drawn.
        if(screenStep == 1) graphics.drawImage(loadTransform(-1), screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        else graphics.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        break;
      case SCREEN_LOGO:
        if(backgroundImage != null && overlayImage != null) {
          graphics.drawImage(backgroundImage, screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
          graphics.drawImage(overlayImage, screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
        }
        break;
      case SCREEN_MENU:
        drawMenu();
        break;
      case SCREEN_GAME:
        drawGame();
        break;
      case SCREEN_STAGE5:
        drawStage5();
        break;
      case SCREEN_STAGE6:
        drawStage6();
        break;
      case SCREEN_HELP:
        drawScroll();
        break;
      default:
        break;
    }
    // Soft keys are drawn on top of every screen except while loading.
    drawSoftKeys();
  }

  /**
   * Runs once per frame on the game thread. A screen change requested in the last tick is applied
   * first, running its loader synchronously; then the current screen's step machine runs, where
   * step 0 waits for loading to end and later steps handle input.
   */
  private void tick() {
    if(!started) return;
    if(!visible) return;
    latchKeys();

    // handle next screen request or just count up
    if(nextScreen != -1) {
      // setScreen loads the new screen before the update below runs, and clears the keys.
      setScreen(nextScreen);
      nextScreen = -1;
      stateTicks = 0;
    } else {
      stateTicks++;
    }

    switch(screen) {
      case SCREEN_BOOT:
        switch(screenStep) {
          case 0:
            // The boot image and its raw bytes are loaded for the fade; step 1 then requests the
            // fade screen on the next tick.
            backgroundImage = resources.image(0);
            pngBytes = resources.bytes(0);
            screenStep++;
            break;
          case 1:
            nextScreen = SCREEN_FADE;
            break;
        }
        break;
      case SCREEN_FADE:
        switch(screenStep) {
          case 0: // wait until loaded
            // Brightness starts at 0, which loadTransform turns into -256, a black image.
            if(!loading) {
              resetColorAdjust();
              colorAdjust[8] = 0;
              screenStep++;
            }
            break;
          case 1: // fade in
            // 16 per tick reaches 256, the unchanged image, after 16 ticks, about 0.8 s at 50 ms
            // frames.
            colorAdjust[8] += 16;
            if(colorAdjust[8] >= 256) {
              screenStep++;
              // The boot PNG bytes are dropped once the fade is complete, since the plain image is
              // drawn from then on.
              pngBytes = null;
              System.gc();
              stepStartTime = System.currentTimeMillis();
            }
            if(anyPressed()) {
              nextScreen = SCREEN_LOGO;
            }
            break;
          case 2: // pause
            // The splash stays up to 5 s or until any key.
            if(anyPressed() || System.currentTimeMillis() - stepStartTime > 5000L) {
              nextScreen = SCREEN_LOGO;
            }
            break;
        }
        break;
      case SCREEN_LOGO:
        switch(screenStep) {
          case 0:
            if(!loading) {
              screenStep++;
            }
            // Reset each tick of step 0, so the 3 s wait counts from the end of loading.
            stepStartTime = System.currentTimeMillis();
            break;
          case 1:
            if(anyPressed() || System.currentTimeMillis() - stepStartTime > 3000L) {
              screenStep++;
            }
            break;
          case 2:
            // The logo overlay is released before the menu loads its own images.
            overlayImage = null;
            nextScreen = SCREEN_MENU;
            break;
        }
        break;
      case SCREEN_MENU:
        switch(screenStep) {
          case 0:
            if(!loading) screenStep++;
            break;
          case 1:
            updateMenu();
            break;
        }
        break;
      case SCREEN_GAME:
        switch(screenStep) {
          case 0:
            if(!loading) screenStep++;
            break;
          case 1:
            updateGame();
            break;
        }
        break;
      case SCREEN_STAGE5:
        switch(screenStep) {
          case 0:
            if(!loading) screenStep++;
            break;
          case 1:
            updateStage5();
            break;
        }
        break;
      case SCREEN_STAGE6:
        switch(screenStep) {
          case 0:
            if(!loading) screenStep++;
            break;
          case 1:
            updateStage6();
            break;
        }
        break;
      case SCREEN_HELP:
        switch(screenStep) {
          case 0:
            if(!loading) screenStep++;
            break;
          case 1:
            updateScroll();
            break;
        }
        break;
    }
  }

  /**
   * Runs the loader of the new screen with loading set, which shows the loading box if a paint
   * happens meanwhile; the boot screen has no loader.
   */
  private void enterScreen() {
    if(screen == SCREEN_BOOT) return;
    // Cleared again at the end of this method, so step 0 in tick usually advances on the next
    // tick.
    loading = true;
    switch(screen) {
      case SCREEN_FADE:
        try {
          Thread.sleep(1);
        } catch(Exception e) {
        }
        // Options, messages and fonts are loaded here, before any screen calls msg or draws text,
        // so every later screen depends on the fade screen having run.
        loadOptions();
        loadMessages(languageIndex);
        initFonts();
        clearKeys();
        setSoftKeys((byte)-1, (byte)-1);
        break;
      case SCREEN_LOGO:
        backgroundImage = resources.image(10);
        overlayImage = resources.image(12);
        setSoftKeys((byte)-1, (byte)-1);
        break;
      case SCREEN_MENU:
        try {
          Thread.sleep(1);
        } catch(Exception e) {
        }
        loadMenu();
        break;
      case SCREEN_GAME:
        try {
          Thread.sleep(1);
        } catch(Exception e) {
        }
        loadGame();
        break;
      case SCREEN_STAGE5:
        try {
          Thread.sleep(1);
        } catch(Exception e) {
        }
        loadStage5();
        break;
      case SCREEN_STAGE6:
        try {
          Thread.sleep(1);
        } catch(Exception e) {
        }
        loadStage6();
        break;
      case SCREEN_HELP:
        try {
          Thread.sleep(1);
        } catch(Exception e) {
        }
        prepareScroll();
        break;
    }
    // Loaders that fail by throwing would skip this line and leave step 0 waiting.
    loading = false;
  }

  /**
   * Resets the step and frame count before loading, then collects garbage and drops keys pressed
   * during the load.
   */
  private void setScreen(byte state) {
    previousScreen = screen;
    screen = state;
    screenStep = 0;
    frameCounter = 0;
    // The loader runs on the calling thread, so tick blocks until it finishes.
    enterScreen();
    System.gc();
    // Keys are cleared after loading so a press made during a long load does not act on the new
    // screen.
    clearKeys();
  }

  /**
   * 256 is neutral for every adjustment except hue, because loadTransform subtracts 256 from each;
   * hue is a plain shift where 0 is neutral.
   */
  private static void resetColorAdjust() {
    colorAdjust[8] = 256;
    colorAdjust[7] = 256;
    colorAdjust[6] = 256;
    colorAdjust[3] = 0;
    colorAdjust[4] = 256;
    colorAdjust[5] = 256;
    colorAdjust[0] = 256;
    colorAdjust[1] = 256;
    colorAdjust[2] = 256;
  }

  // recolors the palette of a PNG resource with colorAdjust and rebuilds the image
  private Image loadTransform(int imageId) {
    // offset walks the PNG bytes; when the id differs from the last one or no bytes are cached,
    // the chunk positions are recomputed.
    int offset = 0;
    // Id -1 reuses whatever is in pngBytes, which is how the fade recolours the boot image without
    // reloading it.
    if(imageId != lastImageId || pngBytes == null) {
      if(imageId != -1) pngBytes = resources.bytes(imageId);
      lastImageId = imageId;
      // Without bytes a blank screen-sized image is returned.
      if(pngBytes == null) return Image.createImage(screenWidth, screenHeight);
      // look for the beginning position of the palette
      for(offset = 0; offset < pngBytes.length; offset++) {
        // Each test builds a 4-byte string; the first match of the palette chunk type is taken.
        if((new String(pngBytes, offset, 4)).equals("PLTE")) {
          pltePos = offset;
          break;
        }
      }
      // No palette chunk leaves pltePos -1 and returns null.
      if(pltePos == -1) return null;
      // A chunk's 4-byte big-endian length sits right before its type, as in every PNG chunk.
      offset -= 4;
      pltLength = (pngBytes[offset++] & 0xFF) << 24;
      pltLength |= (pngBytes[offset++] & 0xFF) << 16;
      pltLength |= (pngBytes[offset++] & 0xFF) << 8;
      pltLength |= pngBytes[offset++] & 0xFF;
      // skip the chunk type and the palette to read the length of the next chunk
      offset += 4 + pltLength;
      // Length of the chunk that follows the palette's CRC.
      nextChunkLength = (pngBytes[offset++] & 0xFF) << 24;
      nextChunkLength |= (pngBytes[offset++] & 0xFF) << 16;
      nextChunkLength |= (pngBytes[offset++] & 0xFF) << 8;
      nextChunkLength |= pngBytes[offset++] & 0xFF;
      // The working buffer has the PNG's size; it is refilled from pngBytes on every call so
      // adjustments never add up.
      pixelBuffer = new byte[pngBytes.length];
      paletteCount = pltLength / 3;
    }
    // Copies the unchanged PNG bytes over the buffer before editing its palette.
    System.arraycopy(pngBytes, 0, pixelBuffer, 0, pixelBuffer.length);
    offset = pltePos + 4;
    // Every adjustment is stored with 256 as neutral, so these offsets are 0 after
    // resetColorAdjust.
    int desaturate = colorAdjust[7] - 256;
    int contrast = colorAdjust[6] - 256;
    int brightness = colorAdjust[8] - 256;
    int redOffset = colorAdjust[0] - 256;
    int greenOffset = colorAdjust[1] - 256;
    int blueOffset = colorAdjust[2] - 256;
    int hueShift = colorAdjust[3];
    int saturationShift = colorAdjust[4] - 256;
    int valueShift = colorAdjust[5] - 256;
    for(int i = 0; i < paletteCount; i++) {
      // Step 1 adds the per-channel offsets and clamps to 0 to 255.
      int red = (pixelBuffer[offset + (i * 3)] & 0xFF) + redOffset;
      int grn = (pixelBuffer[offset + (i * 3) + 1] & 0xFF) + greenOffset;
      int blu = (pixelBuffer[offset + (i * 3) + 2] & 0xFF) + blueOffset;
      if(red > 255) red = 255;
      if(grn > 255) grn = 255;
      if(blu > 255) blu = 255;
      if(red < 0) red = 0;
      if(grn < 0) grn = 0;
      if(blu < 0) blu = 0;
      pixelBuffer[offset + (i * 3)] = (byte)red;
      pixelBuffer[offset + (i * 3) + 1] = (byte)grn;
      pixelBuffer[offset + (i * 3) + 2] = (byte)blu;
      // Step 2 shifts hue, saturation and value in place.
      shiftHsv(pixelBuffer, offset + (i * 3), hueShift, saturationShift, valueShift);
      int r = pixelBuffer[offset + (i * 3)] & 0xFF;
      int g = pixelBuffer[offset + (i * 3) + 1] & 0xFF;
      int b = pixelBuffer[offset + (i * 3) + 2] & 0xFF;
      // Step 3 moves each channel towards the grey average by desaturate / 256.
      int p = (r + g + b) / 3;
      r += ((p - r) * desaturate) >> 8;
      g += ((p - g) * desaturate) >> 8;
      b += ((p - b) * desaturate) >> 8;
      // Contrast scales the distance from 128 by contrast / 256; at 0 the added term is 128 >> 8 =
      // 0.
      r += ((r - 128) * contrast + 128) >> 8;
      g += ((g - 128) * contrast + 128) >> 8;
      b += ((b - 128) * contrast + 128) >> 8;
      // Brightness is added last, e.g. -106 for the darkened card sheets, then all channels are
      // clamped.
      r += brightness;
      g += brightness;
      b += brightness;
      if(r > 255) r = 255;
      if(g > 255) g = 255;
      if(b > 255) b = 255;
      if(r < 0) r = 0;
      if(g < 0) g = 0;
      if(b < 0) b = 0;
      pixelBuffer[offset + (i * 3)] = (byte)r;
      pixelBuffer[offset + (i * 3) + 1] = (byte)g;
      pixelBuffer[offset + (i * 3) + 2] = (byte)b;
    }
    // recompute the CRC of the palette chunk
    initCrcTable();
    // The CRC covers the chunk type and palette data, pltLength + 4 bytes starting at the type.
    int crc = crc32(pixelBuffer, pltePos, pltLength + 4);
    // The CRC is stored big-endian right after the palette data, where the decoder checks it.
    offset = pltePos + pltLength + 4;
    pixelBuffer[offset++] = (byte)(crc >>> 24);
    pixelBuffer[offset++] = (byte)(0xFF & (crc >> 16));
    pixelBuffer[offset++] = (byte)(0xFF & (crc >> 8));
    pixelBuffer[offset++] = (byte)(0xFF & crc);
    return Image.createImage(pixelBuffer, 0, pixelBuffer.length);
  }

  // convert a color table entry to HSV, shift it and convert it back
  private static void shiftHsv(byte[] buf, int offset, int shiftHue, int shiftSat, int shiftVal) {
    // Converts one RGB entry to HSV with h in degrees and s, v on 0 to 255, shifts them, and
    // converts back in place.
    int red = buf[offset] & 0xFF;
    int grn = buf[offset + 1] & 0xFF;
    int blu = buf[offset + 2] & 0xFF;
    int min = min3(red, grn, blu);
    int max = max3(red, grn, blu);
    int diff = max - min;
    // A grey entry (diff 0) keeps hue and saturation 0, so only the value shift changes it.
    int h = 0, s = 0, v = max;
    if(diff > 0) {
      // Pure red (255, 0, 0) gives s = 65280 / 255 = 256, clamped to 255 below, and h = 0.
      s = (diff << 8) / max;
      if(red == max) {
        h = ((grn - blu) * 60) / diff;
      } else if(grn == max) {
        h = (2 * diff + blu - red) * 60 / diff;
      } else if(blu == max) {
        h = (4 * diff + red - grn) * 60 / diff;
      }
      // Hue from the red formula can be negative, e.g. magenta gives -60 and becomes 300.
      if(h < 0) h += fullCircle;
    }

    // The modulo keeps a positive shift within one turn.
    h = (h + shiftHue) % fullCircle;
    s = s + shiftSat;
    v = v + shiftVal;
    if(s < 0) s = 0;
    if(v < 0) v = 0;
    if(s > 255) s = 255;
    if(v > 255) v = 255;

    // convert back to rgb
    if(s == 0) {
      // With no saturation all channels equal the value.
      red = grn = blu = v;
    } else {
      // angle is the 60° sector and fract the position inside it on 0 to 255; tempa, tempb and
      // tempc are the low, falling and rising channel levels.
      int angle = h / 60;
      int fract = ((h - angle * 60) << 8) / 60;
      // For pure red, v 255 and s 255, tempa and tempc come out 0, giving back (255, 0, 0).
      int tempa = (v * (255 - s)) >> 8;
      int tempb = (v * (255 - ((s * fract) >> 8))) >> 8;
      int tempc = (v * (255 - ((s * (255 - fract)) >> 8))) >> 8;
      switch(angle) {
        case 0:
          red = v;
          grn = tempc;
          blu = tempa;
          break;
        case 1:
          red = tempb;
          grn = v;
          blu = tempa;
          break;
        case 2:
          red = tempa;
          grn = v;
          blu = tempc;
          break;
        case 3:
          red = tempa;
          grn = tempb;
          blu = v;
          break;
        case 4:
          red = tempc;
          grn = tempa;
          blu = v;
          break;
        case 5:
          red = v;
          grn = tempa;
          blu = tempb;
          break;
      }
    }
    if(red > 255) red = 255;
    if(grn > 255) grn = 255;
    if(blu > 255) blu = 255;
    if(red < 0) red = 0;
    if(grn < 0) grn = 0;
    if(blu < 0) blu = 0;
    buf[offset] = (byte)red;
    buf[offset + 1] = (byte)grn;
    buf[offset + 2] = (byte)blu;
  }
  /**
   * Largest of three ints; used for the HSV value.
   */
  private static int max3(int a, int b, int c) {
    int max = a;
    if(b > max) max = b;
    if(c > max) max = c;
    return max;
  }
  /**
   * Smallest of three ints; used for the HSV saturation.
   */
  private static int min3(int a, int b, int c) {
    int min = a;
    if(b < min) min = b;
    if(c < min) min = c;
    return min;
  }

  /**
   * Builds the 256-entry table of the standard reflected CRC-32 with polynomial 0xEDB88320, the
   * one PNG chunks use, on first use only.
   */
  private static void initCrcTable() {
    if(crcTable == null) {
      crcTable = new int[256];
      for(int n = 0; n < 256; n++) {
        int c = n;
        for(int k = 0; k < 8; k++) {
          // Each step shifts right and folds in the polynomial when the bit shifted out was 1.
          if((c & 1) == 1) c = 0xedb88320 ^ (c >>> 1);
          else c >>>= 1;
        }
        crcTable[n] = c;
      }
    }
  }

  /**
   * Table-driven CRC-32 over len bytes; initCrcTable must have run before.
   */
  private static int crc32(byte[] buf, int offset, int len) {
    // Starts from all ones and inverts at the end, as PNG chunk CRCs require.
    int crc = 0xFFFFFFFF;
    while(len-- > 0) {
      int b = buf[offset++] & 0xFF;
      crc = crcTable[(crc ^ b) & 0xff] ^ (crc >>> 8);
    }
    return ~crc;
  }

  /**
   * Returns len colours stepping linearly from startRGB towards endRGB; each channel is kept in
   * 8.8 fixed point so small steps add up.
   */
  private static int[] gradient(int len, int startRGB, int endRGB) {
    // A negative length is treated as its absolute value.
    len = Math.abs(len);
    int rc, gc, bc, rDelta, gDelta, bDelta;
    int color[] = new int[len];
    // channels are kept with 8 bits of fraction
    rc = (startRGB & 0xFF0000) >> 8;
    gc = startRGB & 0x00FF00;
    bc = (startRGB & 0x0000FF) << 8;
    // From 0x00FF00 to 0xFFFF00 over 50 steps, red moves 65280 / 50 = 1305 per step, so entry 49
    // has red 63945 >> 8 = 249.
    rDelta = (((endRGB & 0xFF0000) >> 8) - rc) / len;
    gDelta = ((endRGB & 0x00FF00) - gc) / len;
    bDelta = (((endRGB & 0x0000FF) << 8) - bc) / len;
    for(int i = 0; i < len; i++) {
      // The masks keep each channel's integer part and move it to its RGB position.
      color[i] = ((rc & 0x00FF00) << 8) | (gc & 0x00FF00) | ((bc & 0x00FF00) >> 8);
      rc += rDelta;
      gc += gDelta;
      bc += bDelta;
    }
    return color;
  }

  /**
   * Returns 0 to number - 1: the remainder of nextInt lies between -(number - 1) and number - 1
   * and its absolute value is taken.
   */
  private static int randomBelow(int number) {
    return Math.abs(random.nextInt() % number);
  }

  /**
   * Ids 0 to 66 index the message table; -1 and larger ids give null.
   */
  private static String msg(int id) {
    if(id != -1 && id < 67) return messages[id];
    return null;
  }
  /**
   * Messages are one per line of resource 1 + language, decoded as UTF-8; a failure leaves the
   * previous table in place.
   */
  private void loadMessages(int language) {
    try {
      Thread.sleep(1);
      messages = splitLines(new String(resources.bytes(1 + language), "UTF-8"), '\n');
    } catch(Exception e) {
    }
  }

  /**
   * Splits on one separator character; a trailing separator adds no empty last entry, but two in a
   * row add an empty one, so "a\n\nb\n" gives "a", "", "b".
   */
  private static String[] splitLines(String text, char separator) {
    int len = text.length(), start = 0, end;
    Vector v = new Vector();
    // Each element ends just before a separator and the next search starts one past it.
    while((end = text.indexOf(separator, start)) != -1) {
      v.addElement(text.substring(start, end));
      start = end + 1;
    }
    // Text after the last separator, if any, is the final element.
    if(len - start > 0) v.addElement(text.substring(start, len));
    String ret[] = new String[v.size()];
    v.copyInto(ret);
    System.gc();
    return ret;
  }

  // breaks the text into rows; offsets gets the start of each row and the text length after the last one
  private short wrapText(byte font, byte text[], short start, short offsets[], short maxRows, short width) {
    // Only the first maxRows entries are cleared; the end offset is written at index rows.
    for(int o = 0; o < maxRows; o++) offsets[o] = 0;
    short length = (short)text.length;
    short lineStart = 0, row = 0, x = 0;
    for(short i = start; i < length; i++) {
      byte letter = text[i];
      byte charW;
      // Width per byte from the font; a space is the space width plus letter spacing, and control
      // bytes and '|' (124) take no width.
      if(letter > 32 && letter != 124) charW = (byte)textWidth(font, new String(new byte[]{letter}));
      else if(letter == 32) charW = (byte)(fontMetrics[font][1] + fontMetrics[font][0]);
      else charW = 0;
      // Newlines and '|' both force a row break.
      if(letter != 10 && letter != 124) {
        if(x + charW > width) {
          offsets[row] = lineStart;
          row++;
          // A text needing more rows than maxRows returns 0 rows, which callers draw as nothing.
          if(row == maxRows) return 0;
          // go back to the last space or punctuation and continue after it
          i--;
          // Walks back to the last space, '|', comma, full stop, semicolon, colon or newline; the
          // new row starts after it and the outer loop's increment measures the moved word again.
          for(byte prev = text[i]; prev != 32 && prev != 124 && prev != 44 && prev != 46 && prev != 59 && prev != 58 && prev != 10; prev = text[i]) {
            i--;
          }
          // x restarts at 0 for the new row.
          lineStart = (short)(i + 1);
          x = 0;
        } else {
          x += charW;
        }
      } else { // line break
        offsets[row] = lineStart;
        row++;
        if(row == maxRows) return 0;
        lineStart = (short)(i + 1);
        x = 0;
      }
    }
    // The last row's start is stored, followed by the text length, so row i spans lineOffsets[i]
    // to lineOffsets[i + 1].
    offsets[row] = lineStart;
    short rows = (short)(row + 1);
    offsets[rows] = (short)text.length;
    return rows;
  }

  /**
   * Reads a font's metrics resource: a glyph count, a top and bottom line, two skipped bytes and a
   * signed letter spacing, then seven bytes per glyph, then the character code of each glyph and
   * pairs that map more codes onto existing glyphs. The glyph sheet image is loaded once per sheet
   * slot.
   */
  private void loadFont(byte font, byte type, byte sheet, short sprites, short metrics) {
    if(glyphSheets[sheet] == null) glyphSheets[sheet] = resources.image(sprites);
    byte chars[] = resources.bytes(metrics);
    int pos = 0;
    // Counts and positions are unsigned bytes; the two trims and the spacing are read signed.
    short glyphCount = (short)(chars[pos++] & 0xFF);
    glyphInfo = new short[glyphCount][8];
    short top = (short)(chars[pos++] & 0xFF);
    // The two skipped bytes sit between the top line and the spacing.
    pos += 2; // two header bytes that are not used
    short spacing = chars[pos++];
    short bottom = (short)(chars[pos++] & 0xFF);
    for(int c = 0; c < glyphCount; c++) {
      // Per glyph: sheet x, sheet y, width, height, left trim, right trim and y offset, stored at
      // the glyphInfo indexes listed at the field.
      glyphInfo[c][6] = (short)(chars[pos++] & 0xFF);
      glyphInfo[c][7] = (short)(chars[pos++] & 0xFF);
      glyphInfo[c][2] = (short)(chars[pos++] & 0xFF);
      glyphInfo[c][3] = (short)(chars[pos++] & 0xFF);
      glyphInfo[c][4] = chars[pos++];
      glyphInfo[c][5] = chars[pos++];
      glyphInfo[c][1] = (short)(chars[pos++] & 0xFF);
    }
    charToGlyph = new short[256];
    for(int c = 0; c < charToGlyph.length; c++) charToGlyph[c] = -1;
    // Unmapped characters keep -1 and draw as a space.
    for(short c = 0; c < glyphCount; c++) charToGlyph[chars[pos++] & 0xFF] = c;
    // remaining pairs map further characters onto existing glyphs
    while(pos < chars.length) charToGlyph[chars[pos++] & 0xFF] = (short)(chars[pos++] & 0xFF);
    // Java evaluates the array index before the right side, so each pair reads the character first
    // and the glyph number second.
    fontMetrics[font][4] = type;
    fontMetrics[font][5] = sheet;
    fontMetrics[font][1] = 3;
    // Line height is bottom - top + 1, e.g. 2 and 10 give 9.
    fontMetrics[font][3] = (short)(byte)(bottom - top + 1);
    fontMetrics[font][2] = 0;
    fontMetrics[font][0] = spacing;
  }
  /**
   * After this, text drawing and lineHeight need initFonts to run again.
   */
  private void releaseFonts() {
    fontMetrics = null;
    for(int i = 0; i < glyphSheets.length; i++) glyphSheets[i] = null;
    glyphSheets = null;
    fonts = null;
  }
  /**
   * Only font 2 is set up, as a bitmap font on sheet slot 0, from image resource 2 and metrics
   * resource 3.
   */
  private void initFonts() {
    fontMetrics = new short[3][7];
    glyphSheets = new Image[1];
    loadFont((byte)2, (byte)1, (byte)0, (short)2, (short)3);
    fontLineHeight = (short)lineHeight(2);
    setFont((byte)2);
  }
  /**
   * Selects the font used by drawMsg, drawText and lineHeight without a font argument.
   */
  private void setFont(byte font) {
    fontIndex = font;
  }

  /**
   * Line height of the current font; used for every row step in the layouts.
   */
  private int lineHeight() {
    return fontMetrics[fontIndex][3];
  }
  private int lineHeight(int font) {
    return fontMetrics[font][3];
  }
  /**
   * Bitmap widths add each glyph's width minus both trims plus the spacing, matching the advance
   * drawText uses; a 6 px glyph with trims 0 and 1 and spacing 1 adds 6.
   */
  private int textWidth(byte font, String s) {
    int width = 0;
    switch(fontMetrics[font][4]) {
      case 1: // bitmap font
        for(int i = 0; i < s.length(); i++) {
          short glyph = charToGlyph[s.charAt(i)];
          // Unknown characters take the space width plus spacing.
          width += (glyph < 0 ? fontMetrics[font][1] : glyphInfo[glyph][2] - glyphInfo[glyph][5] - glyphInfo[glyph][4]) + fontMetrics[font][0];
        }
        return width;
      case 2: // system font
        return fonts[fontMetrics[font][5]].stringWidth(s);
      default:
        return 0;
    }
  }

  /**
   * Draws message msg with the current font.
   */
  private void drawMsg(int msg, int x, int y, int align) {
    drawText(fontIndex, msg(msg), x, y, align);
  }
  private void drawText(String text, int x, int y, int align) {
    drawText(fontIndex, text, x, y, align);
  }
  /**
   * Bitmap fonts are placed glyph by glyph after applying the anchor by hand; system fonts use
   * drawString.
   */
  private void drawText(byte font, String text, int x, int y, int align) {
    switch(fontMetrics[font][4]) {
      case 1:
        // Horizontal anchors need the full text width, so textWidth runs once per centred or
        // right-aligned string.
        if((align & Graphics.HCENTER) == Graphics.HCENTER) x -= textWidth(font, text) >> 1;
        if((align & Graphics.VCENTER) == Graphics.VCENTER) y -= fontMetrics[font][3] >> 1;
        if((align & Graphics.RIGHT) == Graphics.RIGHT) x -= textWidth(font, text);
        if((align & Graphics.BOTTOM) == Graphics.BOTTOM) y -= fontMetrics[font][3];
        for(int h = 0; h < text.length(); h++) {
          short glyph = charToGlyph[text.charAt(h)];
          // Each glyph starts left by its left trim so trimmed columns overlap the previous glyph.
          int glyphX = x - (glyph < 0 ? 0 : glyphInfo[glyph][4]);
          // Advance is the glyph width minus right trim plus spacing; an unknown glyph advances by
          // the space width plus spacing.
          x = glyphX + (drawGlyph(font, glyph, glyphX, y) - (glyph < 0 ? 0 : glyphInfo[glyph][5]) + fontMetrics[font][0]);
        }
        return;
      case 2:
        // drawString does not accept VCENTER for text, so it is replaced by TOP and half the line
        // height.
        if((align & Graphics.VCENTER) == Graphics.VCENTER) {
          // ^ binds tighter than |, so this clears VCENTER and then adds TOP.
          align = align ^ Graphics.VCENTER | Graphics.TOP;
          y -= fontMetrics[font][3] >> 1;
        }
        graphics.setFont(fonts[fontMetrics[font][5]]);
        graphics.drawString(text, x, y, align);
        return;
      default:
        return;
    }
  }
  /**
   * Draws one glyph by clipping to its box within the current clip and offsetting the sheet, like
   * drawTile, and returns its full width even when clipped.
   */
  private int drawGlyph(byte font, int c, int x, int y) {
    if(c >= 0 && c < glyphInfo.length) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipW = graphics.getClipWidth();
      int clipH = graphics.getClipHeight();
      // The glyph's y offset moves it down from the text's top line.
      int w = glyphInfo[c][2], h = glyphInfo[c][3], advance = w;
      int glyphY = y + glyphInfo[c][1];
      if(x + w >= clipX && glyphY + h >= clipY && x < clipX + clipW && glyphY < clipY + clipH) {
        int boxX = x, boxY = glyphY;
        if(x < clipX) {
          boxX = clipX;
          w -= clipX - x;
        }
        if(glyphY < clipY) {
          boxY = clipY;
          h -= clipY - glyphY;
        }
        if(boxX + w > clipX + clipW) w = (clipX + clipW) - boxX;
        if(boxY + h > clipY + clipH) h = (clipY + clipH) - boxY;
        graphics.setClip(boxX, boxY, w, h);
        graphics.drawImage(glyphSheets[fontMetrics[font][5]], x - glyphInfo[c][6], glyphY - glyphInfo[c][7], Graphics.LEFT | Graphics.TOP);
        graphics.setClip(clipX, clipY, clipW, clipH);
      }
      // Width of a drawn glyph, used by drawText for the advance.
      return advance;
    }
    // A glyph number outside the table draws nothing and takes the space width.
    return fontMetrics[font][1];
  }

  /**
   * Loads the three option bytes, and when the record is missing or not three bytes long, stores
   * zeros instead.
   */
  public static void loadOptions() {
    options = readRecord("opt");
    // A wrong length counts as missing, so older or broken data is overwritten.
    if(options == null || options.length != 3) {
      options = new byte[3];
      saveOptions();
    }
  }
  public static void saveOptions() {
    writeRecord("opt", options);
  }

  /**
   * Opens or creates the named store and returns record 1; any failure returns null and the store
   * is closed either way.
   */
  private static byte[] readRecord(String name) {
    byte data[] = null;
    try {
      // The shared recordStore field keeps the last opened store for the finally block.
      recordStore = RecordStore.openRecordStore(name, true);
      data = recordStore.getRecord(1);
    } catch(Exception e) {
    } finally {
      try {
        if(recordStore != null) recordStore.closeRecordStore();
      } catch(Exception e) {
      }
    }
    return data;
  }

  /**
   * Writes record 1, adding it when setRecord fails, as it does on a store without that record; a
   * full store sets saveFailed and other errors are ignored.
   */
  private static void writeRecord(String name, byte[] data) {
    saveFailed = false;
    try {
      recordStore = RecordStore.openRecordStore(name, true);
      try {
        recordStore.setRecord(1, data, 0, data.length);
      } catch(Exception e) {
        // In a new store the first added record gets id 1, so later writes find it.
        recordStore.addRecord(data, 0, data.length);
      }
    } catch(RecordStoreFullException e) {
      // Only a full store is reported; saveFailed stays false for every other outcome.
      saveFailed = true;
    } catch(Exception e) {
    } finally {
      try {
        if(recordStore != null) recordStore.closeRecordStore();
      } catch(Exception e) {
      }
    }
  }

  // keys pressed since the last tick
  public static boolean isPressed(int key) {
    // True when any key in the mask was pressed since the previous tick.
    return (pressedKeys & key) != 0L;
  }
  // keys currently held down
  public static boolean isHeld(int key) {
    // True while any key in the mask is still down.
    return (heldKeys & key) != 0L;
  }

  /**
   * Any key at all pressed since the previous tick.
   */
  public static boolean anyPressed() {
    return pressedKeys != 0L;
  }
  // keyState: 0 pressed, 1 held, 2 released
  public void latchKeys() {
    // keyPressed and keyReleased hold the canvas's lock too, so no press lands between the copy
    // and the clear.
    synchronized(canvas) {
      // Copies the callback bits to the previous state, then publishes the pressed and held
      // snapshots for this tick.
      for(int i = 0; i < 3; i++) {
        keyStatePrev[i] = keyState[i];
      }
      pressedKeys = keyStatePrev[0];
      heldKeys = keyStatePrev[1];
      // Pressed and released bits are cleared each tick so a press reports once; held bits stay
      // until keyReleased clears them.
      keyState[0] = 0L;
      keyState[2] = 0L;
    }
  }

  /**
   * Drops every pressed, held and released bit, so keys down during a load or a hide are forgotten
   * until pressed again.
   */
  public void clearKeys() {
    for(int i = 0; i < 3; i++) {
      keyStatePrev[i] = 0L;
      keyState[i] = 0L;
    }
  }

  // maps key codes and game actions to bit numbers of the key masks
  public static short mapKey(int keyCode) {
    // Unlisted codes keep 0, so they set bit 0 of the masks.
    int key = 0;
    switch(keyCode) {
      case -22:
      case 101:
        key = 24;
        break;
      case -21:
      case 21:
      case 22:
      case 100:
        key = 23;
        break;
      // Game actions share bit numbers with the raw codes in the same case group.
      case Canvas.GAME_B: // handled like fire
      case -20:
      case Canvas.FIRE:
      case 20:
        key = 21;
        break;
      case -8:
        key = 25;
        break;
      case Canvas.UP:
      case 38:
        key = 13;
        break;
      case Canvas.LEFT:
      case 37:
        key = 15;
        break;
      case Canvas.RIGHT:
      case 39:
        key = 16;
        break;
      case Canvas.DOWN:
      case 40:
        key = 14;
        break;
      case Canvas.GAME_A:
        key = 17;
        break;
      case Canvas.GAME_C:
        key = 19;
        break;
      case Canvas.GAME_D:
        key = 20;
        break;
      case Canvas.KEY_POUND:
        key = 12;
        break;
      case Canvas.KEY_STAR:
        key = 11;
        break;
      case Canvas.KEY_NUM0: key = 1; break;
      case Canvas.KEY_NUM1: key = 2; break;
      case Canvas.KEY_NUM2: key = 3; break;
      case Canvas.KEY_NUM3: key = 4; break;
      case Canvas.KEY_NUM4: key = 5; break;
      case Canvas.KEY_NUM5: key = 6; break;
      case Canvas.KEY_NUM6: key = 7; break;
      case Canvas.KEY_NUM7: key = 8; break;
      case Canvas.KEY_NUM8: key = 9; break;
      case Canvas.KEY_NUM9: key = 10; break;
      // Anything not listed maps to 0.
      default:
        break;
    }
    return (short)key;
  }

  /**
   * Draws the soft key labels with font 2 in the bottom corners; nothing when both are -1.
   */
  public void drawSoftKeys() {
    if(leftCommand == -1 && rightCommand == -1) return;
    setFont((byte)2);
    if(leftCommand != -1) drawMsg(leftCommand, 2, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
    if(rightCommand != -1) drawMsg(rightCommand, screenWidth - 2, screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
  }
  /**
   * Sets the left and right soft key labels in one call; -1 clears a side.
   */
  public void setSoftKeys(byte softL, byte softR) {
    setSoftKey(0, softL);
    setSoftKey(1, softR);
  }
  /**
   * which 0 is the left key and 1 the right one; msg -1 clears the key.
   */
  public final void setSoftKey(int which, byte msg) {
    if(which == 0) {
      // Clearing a key that is already empty returns before the dirty flag, unlike every other
      // call.
      if(msg == -1 && leftCommand != -1) {
        leftCommand = -1;
      } else {
        if(msg == -1) return;
        if(leftCommand == -1) {
          leftCommand = msg;
        } else if(leftCommand != msg) {
          leftCommand = msg;
        }
      }
    } else if(which == 1) {
      if(msg == -1 && rightCommand != -1) {
        rightCommand = -1;
      } else {
        if(msg == -1) return;
        if(rightCommand == -1) {
          rightCommand = msg;
        } else if(rightCommand != msg) {
          rightCommand = msg;
        }
      }
    }
    // Set on every change and also when the same message is set again.
    softKeysDirty = true;
  }

  /**
   * Canvas that runs the game loop and forwards paint and key events to the MIDlet; its lock is
   * shared by the key callbacks and latchKeys.
   */
  class GameCanvas extends Canvas implements Runnable {
    private final checker game;

    public GameCanvas() {
      game = checker.this;
    }

    /**
     * Runs on the game thread: read and cap the screen size, then loop tick and a blocking repaint
     * until exitRequested, and finally destroy the MIDlet.
     */
    public void run() {
      // Read on this thread after the canvas is shown, so sizes are known before the first tick
      // draws anything.
      screenWidth = getWidth();
      screenHeight = getHeight();
      // Sizes above 128 x 160 are capped, so the game lays out for at most that area.
      if(screenWidth > 128) screenWidth = 128;
      if(screenHeight > 160) screenHeight = 160;
      // Each pass sleeps frameDelay, ticks, then paints.
      while(!exitRequested) {
        try {
          Thread.sleep(frameDelay);
        } catch(InterruptedException ex) {
        }
        frameStart = System.currentTimeMillis();
        game.tick();
        // Painting finishes before the next tick starts, since repaintFrame waits for it.
        repaintFrame();
        frameEnd = System.currentTimeMillis();
        // keep about 50 ms per frame
        frameDelay = 50 - (int)(frameEnd - frameStart);
        // If tick and paint took 12 ms the next sleep is 38 ms; a frame over 50 ms still sleeps 1
        // ms.
        if(frameDelay <= 0) {
          frameDelay = 1;
        } else if(frameDelay > 50) {
          frameDelay = 50;
        }
        frameCounter++;
      }
      // Sets active false so no more painting happens, then clears the display and ends the
      // MIDlet.
      game.destroyApp(true);
      game.display.setCurrent(null);
      game.notifyDestroyed();
    }

    /**
     * visible false stops tick and paintScreen; keys are cleared so nothing stays held while
     * hidden.
     */
    public void hideNotify() {
      if(visible) {
        visible = false;
        game.clearKeys();
      }
    }

    /**
     * Calls while already visible do nothing; otherwise keys are cleared again on return.
     */
    public void showNotify() {
      if(visible) return;
      visible = true;
      game.clearKeys();
    }

    /**
     * Painting waits for startApp to set active and stops after exit.
     */
    public void paint(Graphics g) {
      if(active) {
        game.paintScreen(g);
      }
    }

    /**
     * Synchronized with latchKeys on this canvas, so a press cannot be lost between its copy and
     * clear.
     */
    public synchronized void keyPressed(int keyCode) {
      // Negative codes other than those listed are converted to game actions; the listed ones
      // reach mapKey as they are.
      if(keyCode < 0 && keyCode != -8 && keyCode != 20 && keyCode != 21 && keyCode != 22 && keyCode != -20 && keyCode != -21 && keyCode != -22) {
        keyCode = getGameAction(keyCode);
      }
      lastKey = mapKey(keyCode);
      // Sets the pressed bit for this tick and the held bit until release.
      keyState[0] |= 1 << lastKey;
      keyState[1] |= 1 << lastKey;
    }

    /**
     * Same code conversion as keyPressed, so a key's press and release map to the same bit.
     */
    public synchronized void keyReleased(int keyCode) {
      if(keyCode < 0 && keyCode != -8 && keyCode != 20 && keyCode != 21 && keyCode != 22 && keyCode != -20 && keyCode != -21 && keyCode != -22) {
        keyCode = getGameAction(keyCode);
      }
      lastKey = mapKey(keyCode);
      // Records the release and clears the held bit, which stops isHeld scrolling.
      keyState[2] |= 1 << lastKey;
      keyState[1] &= ~(1 << lastKey);
    }

    /**
     * Requests a repaint and waits for it, so paintScreen sees the state the tick just left.
     */
    private void repaintFrame() {
      if(active) {
        Thread.yield();
        repaint();
        // serviceRepaints blocks until paint has run, so the game thread never ticks during
        // painting.
        serviceRepaints();
      }
    }
  }
}
