/*
 * Runs the whole game outside the play field: a splash sequence, language and sound choice, the
 * main and options menus, yes/no prompts, a scrolling intro, level banners and tallies, the
 * high-score table and the pause overlay during play. Each tick enters the screen named by
 * nextScreen if it differs from currentScreen, runs that screen's logic against the key bits
 * gathered since the last tick, then clears those bits and leaves the screen if logic chose
 * another. Screens pass data through shared static fields (screenParam, subState, message,
 * titleText and the text-box fields), so each screen's enter step must set them before its tick
 * and paint steps read them. Wrapped text, a tiled frame, soft-key icons, sound through a single
 * music slot and a record-store blob of settings and per-mode scores all live here.
 */
package Game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Primary screen controller. Drives all screens (splash, language and sound
 * selection, menus, gameplay, level tally and high scores) through a single
 * state machine, and owns the text panel, sound helpers and saved settings.
 */
public final class GameScreen extends GameCanvasBase {
    /**
     * Owning MIDlet; used for quitting, platform requests and reading the application version
     * property.
     */
    public static SlideNLoop midlet;

    /**
     * Bitmap font shared by every text drawing routine; charHeight caches its cell height for line
     * and row layout.
     */
    public static BitmapFont font = null;
    public static int charHeight;

    /**
     * True between activate and deactivate; both methods return early when the flag already
     * matches, so timer start and stop happen once per change.
     */
    public static boolean isRunning = false;

    /** Set while a screen is being left; suppresses painting until the next screen is entered. */
    public static boolean isFlushing = true;

    /** Keys currently held down. */
    public static int rawKeyState;

    /** Keys held at the last key press; cleared after every tick. */
    public static int keyFlags;

    /** Optional link, loaded from the /gmg resource at startup. */
    public String linkUrl;

    /**
     * Screen now running; tick calls enterScreen whenever nextScreen differs from it, so writing
     * nextScreen is the only way to change screens.
     */
    public static int currentScreen = 0;

    /**
     * Screen requested by logic; it starts at 1 once the constructor ends, so the first tick
     * enters the splash screen.
     */
    public static int nextScreen;

    /** Ticks since the current screen was entered. */
    public static int tickCount;

    /** Per-screen value: cursor, countdown, return screen or packed positions. */
    public static int screenParam;

    /**
     * Second per-screen value whose meaning depends on the screen: the banner phase on 19, the
     * slide phase on 21, the score's x position on 22, the overlay mode on 14, and the target read
     * by transit screen 27.
     */
    private static int subState;

    /**
     * Text passed from one screen to the next, such as a prompt for screen 8 or a body for screen
     * 26; screen 26 clears it after laying it out.
     */
    private String message;
    /**
     * Heading line on the level screens; screen 29 also stores the link here so screen 28 can open
     * it.
     */
    private String titleText;
    private String subtitleText;

    /**
     * Gap between the frame top and the text top, set by showTextPanel so the frame is drawn at
     * textY - panelOffsetY; screen 21 reuses it as the banner's y.
     */
    private static int panelOffsetY;

    /**
     * Shared menu; each screen adds items on entry and clears them on exit, so items from one
     * screen never carry over.
     */
    public static ScrollMenu menu;

    /**
     * True while the menu or ending music is loaded in sound slot 0; checked so returning to the
     * main menu does not reload the tune, and cleared whenever slot 0 is released.
     */
    private boolean musicPlaying = false;

    /**
     * Drawing area size, read from the canvas at construction and updated by setScreenSize; every
     * layout derives from these two values.
     */
    public static int presentWidth;
    public static int presentHeight;

    /** Scene renderer for the gameplay screen. */
    public static Stage stage;

    /**
     * True while the pause menu or help text covers the play field on screen 14; tick then routes
     * keys to the overlay instead of the stage.
     */
    private boolean overlayActive;
    private Image pauseIcon;
    /**
     * Strip of 16x13 soft-key icon cells drawn at the bottom corners; leftSoftIcon and
     * rightSoftIcon pick a cell by index.
     */
    private static Image softKeyIcons;
    private static Image logoImage;
    /**
     * Tiles for drawFrame: light corners and edges in rows 0-15, dark in rows 16-31, and side
     * pieces at y 32.
     */
    private static Image frameImage;
    /**
     * Digit strip of 8-pixel cells in order from '0', read by drawNumber.
     */
    public static Image digitImage;

    /** Sentinel value when no specific image is assigned to a soft-key slot. */
    static final int KEY_NONE = -1;

    /**
     * Cell index in softKeyIcons, or KEY_NONE to draw nothing; exitScreen resets both sides, so
     * each screen must set its own icons on entry.
     */
    private static int leftSoftIcon = KEY_NONE;
    private static int rightSoftIcon = KEY_NONE;
    public static Image arrowImage;
    private Image backgroundImage = null;
    private Image borderImage = null;
    private Image bannerImage = null;
    /**
     * Public table of six values held here for callers outside this code.
     */
    public static int[] defaultValues = {5, 4, 4, 0, 4, 4};
    /**
     * Splash sequence of image ids; a KEY_NONE entry loads the /d.png resource directly instead of
     * an id.
     */
    private static int[] splashImages;
    private Image levelImage;
    /**
     * Current x of the sliding level image on screen 21; it starts one image width off the left
     * edge.
     */
    private int levelImageX;

    /** Global frame counter used for background scrolling. */
    public static int frameCount;

    /**
     * True when the record store held no records at startup; the splash then goes to language
     * selection instead of sound selection.
     */
    private boolean firstRun;
    /**
     * Set on first entering the main menu; the language and sound screens use it to choose between
     * first-boot flow and a return to options.
     */
    private boolean hasSaveData = false;
    /**
     * When set, leaving the high-score table goes once to the retry prompt on screen 23 and clears
     * the flag.
     */
    public static boolean showRetryPrompt;
    public static int language = 0;
    public static Random random;
    public static int level;
    public static int gameMode;
    /**
     * Number of bits set in the mode mask, counted in the constructor; it controls mode-menu
     * layout, table height and unlock rules.
     */
    private static int modeCount;
    /**
     * Bit i unlocks game mode i; bit 0 is set from the start, later bits come from level tallies,
     * and the byte is persisted by saveSettings.
     */
    private static byte unlockedModes = 1;
    /**
     * Raw key codes that must be pressed in order on the main menu, compared by handleKeyPress
     * before key mapping.
     */
    private static final byte[] CHEAT_CODE = {56, 52, 56, 51, 54, 51, 49, 54};
    /**
     * Count of keys of CHEAT_CODE matched so far; a wrong key resets it to 0, and after a full
     * match it stays at the length so checking stops.
     */
    private static int cheatProgress = 0;
    public static boolean cheatUnlocked = false;
    /**
     * Running score of the current game; advanceLevel saves it with the level, and screen 22
     * compares it against the best.
     */
    public static int score;

    /** Four ints per game mode: best score, best level, saved level, saved score. */
    private static int[] saveSlots;

    public static char[] textChars;
    /**
     * Scan cursor into textChars shared by setText, skipSpaces and nextLine; each helper moves it
     * forward as it consumes text.
     */
    private static int textPos;

    /** One entry per wrapped line: start offset in the low 16 bits, length in the high 16 bits. */
    private static int[] lineTable;

    /**
     * Number of used entries in lineTable; it drives paging, arrows and rendering.
     */
    private static int lineCount;
    /**
     * 1 centers each line inside textWidth; any other value draws lines from textX.
     */
    private static int textAlign;
    /**
     * Vertical scroll in pixels from the first line; paging moves it by whole textHeight steps.
     */
    private static int scrollOffset;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    /**
     * Off-screen image for buffered text boxes, or null to draw straight to the screen; textDirty
     * asks for a redraw into it.
     */
    public static Image textBuffer;
    public static boolean textDirty;
    public static int lineSpacing;
    /**
     * ARGB fill colour for the text box; renderText fills only when the alpha byte is nonzero,
     * which paintText forces for buffered boxes.
     */
    public static int textBackground;
    public static boolean soundEnabled = false;
    /**
     * Start time and length of a window during which playSound stays silent; both start at zero.
     */
    private static long soundMuteStart = 0L;
    private static long soundMuteDuration = 0L;

    /** Image ids loaded at startup. */
    private static final int BTN_PANEL = 131;
    /**
     * Resource ids passed to ResourceLoader.loadImage for the arrow strip, the digit font and the
     * soft-key icons.
     */
    private static final int IMG_ARROWS = 132;
    static final int IMG_DIGIT_FONT = 98;
    static final int IMG_MENU_ICONS = 139;

    /**
     * Builds all shared state in a fixed order: screen size and loader first, then sound players
     * and font, settings, the optional link and the images. Settings must load after saveSlots is
     * allocated, since loadSettings writes into that array.
     */
    public GameScreen(SlideNLoop owner) {
        super(owner);
        canvas.setFullScreenMode(true);
        presentWidth = canvas.getWidth();
        presentHeight = canvas.getHeight();
        ResourceLoader.init(0);
        SoundManager.setVolume(100);
        SoundManager.allocatePlayers(20);
        midlet = owner;
        random = new Random(System.currentTimeMillis());
        font = new BitmapFont();
        charHeight = BitmapFont.getCellHeight();

        // count the bits set in the game mode mask
        int mask = 15;
        modeCount = 0;
        while (mask != 0) {
            mask &= mask - 1;
            modeCount++;
        }

        // Sixteen ints: four modes times four slots each (best score, best level, saved level,
        // saved score).
        saveSlots = new int[16];
        for (int i = 0; i < saveSlots.length; i++) {
            saveSlots[i] = 0;
        }
        menu = new ScrollMenu();

        try {
            // Opens or creates the store; when empty, an empty record is added so record 1 exists
            // for saveSettings to overwrite later.
            RecordStore store = RecordStore.openRecordStore("Sloop", true);
            if (store.getNumRecords() == 0) {
                firstRun = true;
                store.addRecord(null, 0, 0);
                language = 0;
            } else {
                firstRun = false;
                loadSettings();
                // Applies the loaded language to resource lookups so all later getText calls use
                // it.
                ResourceLoader.setLanguage(language);
            }
            store.closeRecordStore();
        } catch (Exception e) {}

        try {
            InputStream in = getClass().getResourceAsStream("/gmg");
            try {
                // Only a stream whose first byte is 116 carries a link: two more bytes are skipped
                // and up to 512 bytes become the lowercased link; the text "null" means no link.
                if (in.read() == 116) {
                    in.skip(2L);
                    byte[] buf = new byte[512];
                    int read = in.read(buf);
                    // If the stream ends here, read returns -1 and the String constructor throws;
                    // the outer catch then leaves linkUrl null, as it does for a missing resource.
                    linkUrl = new String(buf, 0, read);
                    linkUrl = linkUrl.toLowerCase();
                    if (linkUrl.equals("null")) {
                        linkUrl = null;
                    }
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {}

        frameImage = loadImage(BTN_PANEL);
        arrowImage = loadImage(IMG_ARROWS);
        digitImage = loadImage(IMG_DIGIT_FONT);
        softKeyIcons = loadImage(IMG_MENU_ICONS);
        nextScreen = 1;
    }

    /**
     * Chooses the soft-key icon cells for this screen; pass KEY_NONE to leave a side blank.
     */
    public static void setSoftIcons(int left, int right) {
        leftSoftIcon = left;
        rightSoftIcon = right;
    }

    /**
     * Moves on from a finished level. Below 16 the next level and current score are saved into the
     * mode's resume slots (mode 1 writes slots 6 and 7) and the level banner follows; at level 16
     * the game ends on screen 22.
     */
    private static void advanceLevel() {
        if (level < 16) {
            level++;
            saveSlots[gameMode * 4 + 2] = level;
            saveSlots[gameMode * 4 + 3] = score;
            saveSettings();
            nextScreen = 19;
            return;
        }
        nextScreen = 22;
    }

    /**
     * Draws an 8-pixel tiled frame. Returns the rounded width in the low
     * 16 bits and the rounded height in the high 16 bits.
     */
    public static int drawFrame(Graphics g, int x, int y, int width, int height, boolean light, boolean fill) {
        // Rounds both sizes up to multiples of 8; width 37 gives frameWidth 40 and cols (40-16)/8
        // = 3 middle tiles, so the right edge sits at x + 32.
        int frameWidth = (width + 7) / 8 * 8;
        int frameHeight = (height + 7) / 8 * 8;
        int cols = (frameWidth - 16) / 8;
        int rows = (frameHeight - 16) / 8;
        int srcY = light ? 0 : 16;
        int px = x;
        int py = y;
        int right = px + (cols + 1) * 8;
        int bottom = py + (rows + 1) * 8;
        // The fill covers only the interior between the borders, so frames with no middle rows or
        // columns skip it.
        if (fill && rows != 0 && cols != 0) {
            g.setColor(light ? -11363073 : -3775687);
            g.fillRect(x + 8, y + 8, cols * 8, rows * 8);
        }
        // Four corners come from one 8x8 tile: mirroring gives the right-hand corners and the srcY
        // + 8 row gives the bottom ones.
        GraphicsUtil.drawRegion(g, frameImage, 0, srcY, 8, 8, Sprite.TRANS_NONE, px, py, Graphics.LEFT | Graphics.TOP);
        GraphicsUtil.drawRegion(g, frameImage, 0, srcY + 8, 8, 8, Sprite.TRANS_NONE, px, bottom, Graphics.LEFT | Graphics.TOP);
        GraphicsUtil.drawRegion(g, frameImage, 0, srcY, 8, 8, Sprite.TRANS_MIRROR, right, py, Graphics.LEFT | Graphics.TOP);
        GraphicsUtil.drawRegion(g, frameImage, 0, srcY + 8, 8, 8, Sprite.TRANS_MIRROR, right, bottom, Graphics.LEFT | Graphics.TOP);
        for (; cols > 0; cols--) {
            px += 8;
            GraphicsUtil.drawRegion(g, frameImage, 8, srcY, 8, 8, Sprite.TRANS_NONE, px, py, Graphics.LEFT | Graphics.TOP);
            GraphicsUtil.drawRegion(g, frameImage, 8, srcY + 8, 8, 8, Sprite.TRANS_NONE, px, bottom, Graphics.LEFT | Graphics.TOP);
        }
        // Side tiles sit at y 32 in the strip: light at x 0, dark at x 8; the right side reuses
        // the left tile mirrored.
        int sideX = light ? 0 : 8;
        for (; rows > 0; rows--) {
            py += 8;
            GraphicsUtil.drawRegion(g, frameImage, sideX, 32, 8, 8, Sprite.TRANS_NONE, x, py, Graphics.LEFT | Graphics.TOP);
            GraphicsUtil.drawRegion(g, frameImage, sideX, 32, 8, 8, Sprite.TRANS_MIRROR, right, py, Graphics.LEFT | Graphics.TOP);
        }
        // Callers read the rounded height with size >> 16 to place scroll arrows below the frame.
        return frameWidth | frameHeight << 16;
    }

    /**
     * Draws the decimal digits of value as 8-pixel cells and returns the x just past the last one.
     * With alignRight, x is the right edge: 305 at x 100 starts at 76 and returns 100.
     */
    public static final int drawNumber(Graphics g, int value, int x, int y, boolean alignRight) {
        String str = String.valueOf(value);
        if (alignRight) {
            x -= str.length() * 8;
        }
        for (int i = 0; i < str.length(); i++) {
            GraphicsUtil.drawRegion(g, digitImage, (str.charAt(i) - 48) * 8, 0, 8, digitImage.getHeight(), Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
            x += 8;
        }
        return x;
    }

    /**
     * Resets the text box to a new rectangle with no text, zero spacing and a transparent
     * background; a buffered box gets a fresh image of that size.
     */
    private static void initTextBox(boolean buffered, int x, int y, int width, int height) {
        textX = x;
        textY = y;
        textWidth = width;
        textHeight = height;
        textBackground = 0;
        lineSpacing = 0;
        lineTable = null;
        lineCount = 0;
        textChars = null;
        if (buffered) {
            textBuffer = Image.createImage(textWidth, textHeight);
            textDirty = true;
        }
    }

    /**
     * Centers the text box vertically around its midpoint and
     * shrinks its height to the visible lines.
     */
    private static void fitTextBox() {
        // Shown height is the smaller of the line count and what fits, times the line height. With
        // textY 5, textHeight 42, 10-pixel lines and 2 lines, height 20 gives textY 5 + 21 - 10 =
        // 16.
        int height = Math.min(lineCount, visibleLines()) * (charHeight + lineSpacing);
        textY = textY + textHeight / 2 - height / 2;
        textHeight = height;
        // A buffered box must be recreated because its image still has the old height.
        if (textBuffer != null) {
            textBuffer = Image.createImage(textWidth, textHeight);
            textDirty = true;
        }
    }

    /**
     * Wraps text into lineTable with nextLine, starting each line after its leading spaces, and
     * resets scrolling to the top. Packing keeps start and length in one int: a 12-char line at
     * offset 40 is stored as 40 | 12 << 16.
     */
    private static void setText(String text, int align) {
        textAlign = align;
        scrollOffset = 0;
        textChars = text.toCharArray();
        textPos = 0;
        lineTable = new int[32];
        int lines = 0;
        while (textPos < textChars.length) {
            skipSpaces();
            lineTable[lines] = textPos;
            int length = nextLine();
            lineTable[lines] |= length << 16;
            lines++;
            // Ending as soon as the cursor reaches the end keeps a trailing empty line out of the
            // table.
            if (textPos == textChars.length) {
                break;
            }
            // The table doubles when full, so any line count fits: 32 entries become 64, then 128.
            if (lines == lineTable.length) {
                int[] old = lineTable;
                lineTable = new int[lineTable.length * 2];
                for (int i = 0; i < old.length; i++) {
                    lineTable[i] = old[i];
                }
            }
        }
        lineCount = lines;
        if (textBuffer != null) {
            textDirty = true;
        }
    }

    /**
     * Does nothing when every line already fits, so short texts never scroll; otherwise adds delta
     * pixels to the offset and marks a buffered box for redraw.
     */
    private static void scrollText(int delta) {
        int visible = visibleLines();
        if (lineCount < visible) {
            return;
        }
        if (delta != 0) {
            scrollOffset += delta;
            if (textBuffer != null) {
                textDirty = true;
            }
        }
    }

    private static void handleTextScroll() {
        // Reacts only when up (4) or down (8) is the single key held; each press moves a whole
        // page of textHeight pixels, up while the offset is above zero and down while text lies
        // below the box.
        switch (keyFlags) {
            case 4:
                if (scrollOffset > 0) {
                    scrollText(-textHeight);
                    return;
                }
                break;
            case 8: {
                int totalHeight = lineCount * (charHeight + lineSpacing);
                if (scrollOffset + textHeight < totalHeight) {
                    scrollText(textHeight);
                }
                break;
            }
            default:
                break;
        }
    }

    private static final void renderText(Graphics g) {
        int x = textX;
        if ((textBackground & ~0xffffff) != 0) {
            g.setColor(textBackground);
            g.fillRect(0, 0, textWidth, textHeight);
        }
        int lineHeight = charHeight + lineSpacing;
        g.setColor(-1);
        int firstLine = scrollOffset / lineHeight;
        int y = 0 - scrollOffset % lineHeight;
        for (int line = firstLine; line < lineCount; line++) {
            int start = lineTable[line] & 0xffff;
            int length = lineTable[line] >> 16 & 0xffff;
            if (textAlign == 1) {
                x = (textWidth - font.getCharsWidth(textChars, start, length)) / 2;
            }
            font.drawChars(g, textChars, start, length, x, y);
            // Stops once the next line would start below the box, so long texts draw only visible
            // rows.
            if ((y += lineHeight) > textHeight) {
                return;
            }
        }
    }

    /**
     * Buffered boxes redraw into their image only when textDirty is set, then blit it; others draw
     * straight through a translated, clipped Graphics that is restored to the full screen
     * afterwards.
     */
    private static void paintText(Graphics g) {
        if (textChars == null) {
            return;
        }
        if (textBuffer != null) {
            if (textDirty) {
                textDirty = false;
                // Forcing full alpha makes renderText fill the buffer, which keeps old text from
                // showing through the reused image.
                textBackground |= 0xff000000;
                renderText(textBuffer.getGraphics());
            }
            g.drawImage(textBuffer, textX, textY, Graphics.LEFT | Graphics.TOP);
            return;
        }
        g.translate(textX, textY);
        g.setClip(0, 0, textWidth, textHeight);
        renderText(g);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, presentWidth, presentHeight);
    }

    /**
     * Drops the text and its buffer; paintText then does nothing until setText runs again.
     */
    public static void clearText() {
        textBuffer = null;
        textChars = null;
        lineTable = null;
    }

    /**
     * Number of whole lines that fit in textHeight.
     */
    private static final int visibleLines() {
        return textHeight / (charHeight + lineSpacing);
    }

    /**
     * Rounds lines up into pages: 7 lines with 3 visible give (7 + 2) / 3 = 3 pages.
     */
    private static int pageCount() {
        int visible = visibleLines();
        return (lineCount + (visible - 1)) / visible;
    }

    /**
     * Assumes paging in textHeight steps, so offset 2 * textHeight reports page 2.
     */
    private static int currentPage() {
        return scrollOffset / textHeight;
    }

    /**
     * Moves textPos past spaces and returns how many were skipped, which nextLine uses to measure
     * gaps.
     */
    private static final int skipSpaces() {
        int start = textPos;
        int pos;
        for (pos = textPos; pos < textChars.length && textChars[pos] == ' '; pos++) {}
        textPos = pos;
        return textPos - start;
    }

    /**
     * Returns the index just past the word starting at from, stopping at any char at or below the
     * space code, so newlines and spaces both end a word.
     */
    private static final int wordEnd(int from) {
        int pos;
        for (pos = from; pos < textChars.length && textChars[pos] > ' '; pos++) {}
        return pos;
    }

    /** Wraps the next line starting at textPos and returns its length. */
    private static final int nextLine() {
        // Greedy wrap: words are added while they fit in the width left, and each gap counts as
        // one space width plus one pixel. A word that does not fit ends the line before it; a
        // newline after a word ends the line and is consumed.
        int start = textPos;
        int pos = start;
        int end = start;
        int lineWidth = 0;
        int spaceWidth = font.getCharWidth(' ') + 1;
        for (; pos < textChars.length; pos = textPos) {
            int wordStop = wordEnd(pos);
            int wordWidth = font.getCharsWidth(textChars, pos, wordStop - pos);
            // If the first word of a line is wider than the box, the line comes back empty and
            // textPos does not move.
            if (wordWidth > textWidth - lineWidth) {
                textPos = end;
                break;
            }
            end = wordStop;
            if (wordStop == textChars.length) {
                textPos = end;
                break;
            }
            if (textChars[end] == '\n') {
                textPos = end + 1;
                break;
            }
            textPos = end;
            lineWidth = lineWidth + wordWidth + skipSpaces() * spaceWidth;
        }
        return end - start;
    }

    /**
     * Runs once per screen change before that screen's first tick: it resets tickCount, prepares
     * images, menus, text and soft keys, and some cases only pack screenParam and message before
     * forwarding to another screen.
     */
    private void enterScreen() {
        tickCount = 0;
        currentScreen = nextScreen;
        switch (currentScreen) {

            case 1:
                screenParam = 0;
                // Two loaded images around one /d.png entry, each shown for about 30 ticks.
                splashImages = new int[] {125, KEY_NONE, 126};
                break;

            case 2:
                loadBackground();
                bannerImage = loadImage(127);
                // The language grid starts on the stored language.
                screenParam = language;
                setSoftIcons(0, KEY_NONE);
                break;

            case 3:
                // Main menu. Entering it marks that setup is done, so later language and sound
                // choices return to options instead of the main menu.
                hasSaveData = true;
                screenParam = 0;

                loadBackground();
                menu.setReturnIndex(currentScreen);

                // The first item resumes a saved mode 0 game through screen 15 when its saved
                // level is nonzero, or starts the intro on 13.
                if (saveSlots[2] != 0) menu.addItem(getText(16), 15);
                else menu.addItem(getText(16), 13);

                // With modeCount at 4, the main menu gets the mode submenu entry rather than a
                // single extra mode item.
                if (modeCount > 2) {
                    menu.addItem(getText(4), 4);
                } else {
                    menu.addItem(
                        getText(19),
                        !cheatUnlocked && (unlockedModes & 8) == 0 ? 26 : 18
                    );
                }

                if (linkUrl != null) menu.addItem(getText(77), 29);
                menu.addItem(getText(5), 5);
                menu.addItem(getText(6), 24);
                menu.addItem(getText(8), 7);
                menu.addItem(getText(9), 25);
                menu.addItem(getText(10), 9);

                menu.layout(true);
                menu.alignItems(1);
                setSoftIcons(0, KEY_NONE);

                // Menu music loads only once; leaving for the intro releases it and clears
                // musicPlaying, so it reloads when the menu comes back.
                if (!musicPlaying) {
                    loadSound(ResourceLoader.loadData(78), "audio/midi");
                    playSound(0);
                    musicPlaying = true;
                }
                break;

            case 4:
                showTextPanel(getText(4), 1, 51);

                menu.setReturnIndex(3);
                // Lists modes 1-3 as screens 16-18; a locked mode routes to text screen 26, which
                // tick turns into a locked notice returning here.
                for (int i = 1; i < 4; i++) {
                    if ((0xf & 1 << i) != 0) {
                        boolean locked = !cheatUnlocked && (unlockedModes & 1 << i) == 0;
                        menu.addItem(getText(16 + i), locked ? 26 : 15 + i);
                    }
                }
                menu.layout(true);
                menu.alignItems(1);
                setSoftIcons(0, 1);
                break;

            case 5:
                showTextPanel(getText(5), 1, 51);

                menu.setReturnIndex(3);
                menu.addItem(getText(20), 6);
                menu.addItem(getText(21), 2);

                menu.layout(true);
                menu.alignItems(1);
                setSoftIcons(0, 1);
                break;

            // Sound on/off choice; both items lead to the same place and tick reads the chosen
            // index to set the flag.
            case 6: {
                loadBackground();
                showTextPanel(getText(20), 1, 51);

                int target;
                // Before the main menu has been reached (first boot), both choices lead on to it.
                // From the options menu they go back to the screen the sound item was chosen on.
                if (!hasSaveData) {
                    target = 3;
                } else {
                    target = menu.sourceScreen;
                }
                menu.setReturnIndex(currentScreen);

                menu.addItem(getText(26), target);
                menu.addItem(getText(27), target);
                menu.layout(true);
                menu.alignItems(1);

                // Preselects the current setting so confirming without moving keeps it.
                menu.setSelection(soundEnabled ? 0 : 1);
                setSoftIcons(0, KEY_NONE);
                break;
            }

            case 7:
                showTextPanel(getText(8), 1, 51);

                menu.setReturnIndex(3);
                // Both items go through transit screen 27; tick on screen 7 picks the help text
                // and stores 26 in subState as the final target.
                menu.addItem(getText(22), 27);
                menu.addItem(getText(23), 27);

                menu.layout(true);
                menu.alignItems(1);
                setSoftIcons(0, 1);
                break;

            case 8: {
                // screenParam: yes target in bits 0-7, no target in bits 8-15, top bit selects "yes"
                showTextPanel(message, 0, 51);

                int yesTarget = screenParam & 0xff;
                int noTarget = (screenParam & 0xff00) >> 8;

                menu.setReturnIndex(currentScreen);

                // The no item comes first, so index 0 is no unless the top bit moves the cursor
                // onto yes.
                menu.addItem(getText(25), noTarget);
                menu.addItem(getText(24), yesTarget);

                menu.layout(true);
                menu.alignItems(1);
                if ((screenParam & 0x80000000) != 0) {
                    menu.setSelection(1);
                }
                setSoftIcons(0, KEY_NONE);
                break;
            }

            case 9:
                message = getText(1);
                // Quit prompt: 799 packs yes target 31 (quit) and no target 3 (main menu).
                screenParam = 799;
                nextScreen = 8;
                break;

            case 10:
                message = getText(11);
                // Resume prompt: packs yes target 12, which loads the save, no target 11, which
                // asks before starting over, and the top bit preselects yes.
                screenParam = -2147480820;
                nextScreen = 8;
                break;

            case 11:
                message = getText(12);
                // Restart prompt: no returns to the main menu (3); yes starts mode 0 with the
                // intro (13) and other modes with the level banner (19).
                screenParam = 0x300 | (gameMode == 0 ? 13 : 19);
                nextScreen = 8;
                break;

            case 13:
                logoImage = null;
                borderImage.getHeight();
                bannerImage = null;
                // The intro screen starts with empty text; tick fills a page later, and paintText
                // needs textChars set to draw.
                setText("", 0);
                setSoftIcons(0, KEY_NONE);

                // The menu tune is stopped and released before the intro tune takes sound slot 0.
                stopSound(0);
                releaseSound(0);

                musicPlaying = false;
                loadSound(ResourceLoader.loadData(81), "audio/midi");
                playSound(0);
                break;

            // Starts gameplay: every pooled actor whose kind is not -1 is reset, a new Stage is
            // built and the shared menu is emptied. overlayActive stays set while this runs and is
            // cleared once everything is ready.
            case 14:
                overlayActive = true;
                try {
                    for (int i = 0; i < ActorPool.groups.length; i++) {
                        ActorPool pool = ActorPool.groups[i];
                        for (int j = 0; j < pool.members.length; j++) {
                            if (pool.members[j].kind != -1)
                                pool.members[j].init();
                        }
                    }

                    stage = new Stage();
                    stage.init();

                    menu.clear();
                    pauseIcon = loadImage(140);
                    overlayActive = false;
                    break;
                } catch (Exception exc) {
                    // Any init failure is rethrown with its cause in the message, so it is not
                    // swallowed like store errors.
                    throw new RuntimeException("Game inits failed: " + exc);
                }

            case 19:
                bannerImage = loadImage(91);

                titleText = getText(30) + " " + level;

                subtitleText = getText(35);

                // Levels 1, 5, 9 and 13 skip the countdown; others count screenParam up from -14
                // for 14 ticks before subState becomes 4.
                if (level % 4 != 1) {
                    subState = 3;
                    screenParam = -14;
                } else subState = 4;

                setSoftIcons(0, 1);
                break;

            case 20:
                loadBackground();

                // Level finished: mode 0 shows the tally on 21 after every fourth level, other
                // cases advance right away.
                if (gameMode == 0 && level % 4 == 0) {
                    nextScreen = 21;
                    break;
                }
                advanceLevel();
                break;

            case 21:
                bannerImage = loadImage(91);
                // The banner pair is drawn centered: it starts one banner height above the middle
                // and its mirrored copy ends one height below.
                panelOffsetY = presentHeight / 2 - bannerImage.getHeight();

                titleText = getText(30) + " " + level;
                subtitleText = getText(38);

                if (level == 16) {
                    loadSound(ResourceLoader.loadData(80), "audio/midi");
                    playSound(0);
                }

                // One image per block of four levels: levels 4, 8, 12 and 16 pick ids 133 to 136.
                levelImage = loadImage(133 + (level - 1) / 4);
                subState = 0;
                levelImageX = -levelImage.getWidth();
                setSoftIcons(KEY_NONE, KEY_NONE);
                break;

            case 22: {
                loadBackground();

                // Game over: the run replaces the mode's best score and level only when it is
                // strictly higher, and the slots are saved either way.
                int record = gameMode * 4;
                if (score > saveSlots[record + 0])
                {
                    saveSlots[record + 0] = score;
                    saveSlots[record + 1] = level;
                }

                saveSettings();

                message = getText(42);
                titleText = getText(36);
                subtitleText = getText(7) + ":";

                // Rows are tall enough for both font and digits; the frame gets 16 pixels of
                // border plus four rows, rounded down to a multiple of 8, and is centered above
                // the 13-pixel soft-key strip.
                int rowHeight = Math.max(charHeight, digitImage.getHeight());
                textWidth = (presentWidth / 8 * 8);
                textHeight = ((16 + rowHeight * 4) / 8 * 8);
                textX = ((presentWidth - textWidth) / 2);
                textY = ((presentHeight - 13 - textHeight) / 2);

                int messageX = (presentWidth - font.getStringWidth(message)) / 2;
                int titleX = (presentWidth - font.getStringWidth(titleText)) / 2;
                // Packs both centered x values into screenParam (message high, title low), and
                // subState keeps the x where the score starts after the label and a space.
                screenParam = (messageX << 16) | titleX;

                int labelX = textX + 8;
                subState = (labelX + font.getStringWidth(subtitleText)) + font.getCharWidth(' ');
                break;
            }

            case 23:
                message = getText(2);
                screenParam = 0x300 | (gameMode == 2 ? 17 : 12);
                nextScreen = 8;
                break;

            case 24: {
                // The top bit tells the table it came from a finished game: that path shows the
                // left icon and exits on the 0x30 keys, otherwise the right icon and key 64.
                if ((screenParam & 0x80000000) != 0) {
                    setSoftIcons(0, KEY_NONE);
                } else {
                    setSoftIcons(KEY_NONE, 1);
                }

                message = getText(33);
                int itemHeight = Math.max(charHeight, digitImage.getHeight());
                textWidth = (presentWidth / 8 * 8);
                // One row for the heading plus one per mode, with 16 pixels of border, rounded up
                // to a multiple of 8.
                textHeight = ((16 + itemHeight * (modeCount + 1) + 7) / 8 * 8);
                textX = ((presentWidth - textWidth) / 2);
                textY = ((presentHeight - 13 - textHeight) / 2);
                // Keeps the top bit and stores the right-aligned x for scores, 8 pixels inside the
                // frame's right edge.
                screenParam = (screenParam & 0x80000000) | (textX + textWidth - 8);
                break;
            }

            case 25: {
                // About text returns to the main menu; %v in the string is replaced by the
                // MIDlet-Version property when present.
                screenParam = 3;
                message = getText(43);

                int vIdx = message.indexOf("%v");
                if (vIdx != -1) {
                    message = message.substring(0, vIdx)
                           + midlet.getAppProperty("MIDlet-Version")
                           + message.substring(vIdx + 2);
                }
                nextScreen = 26;
                break;
            }

            case 26: {
                // Generic text page between the top border strip and the soft-key strip; the
                // return target is in the low 16 bits of screenParam and the top bit picks which
                // soft key closes it.
                int top = borderImage.getHeight();
                showTextPanel(message, top, presentHeight - 13);

                if ((screenParam & 0x80000000) != 0) {
                    setSoftIcons(0, KEY_NONE);
                } else {
                    setSoftIcons(KEY_NONE, 1);
                }
                message = null;
                break;
            }

            case 27:
                // Transit screen: forwards to the screen stored in subState.
                nextScreen = subState;
                break;

            case 28:
                try {
                    // Asks the platform to open the link in titleText; failures are ignored and
                    // the game quits either way through screen 31.
                    midlet.platformRequest(titleText);
                } catch (Exception e) {}

                nextScreen = 31;
                break;

            case 29:
                titleText = linkUrl;
                nextScreen = 28;
                break;

            case 31:
                midlet.quit();
                break;

            default:
                break;
        }
        rawKeyState = 0;
        isFlushing = false;
    }

    /**
     * Frees what the leaving screen loaded and raises isFlushing so nothing is painted until
     * enterScreen finishes the next screen.
     */
    private void exitScreen() {
        isFlushing = true;
        switch (currentScreen) {

            case 1:
                logoImage = null;
                splashImages = null;
                break;

            case 2:
            case 6:
                menu.clear();
                break;

            case 3:
                // Falls into the shared text and menu cleanup; the main menu also drops its logo.
                logoImage = null;
                // fall through
            case 4:
            case 5:
            case 7:
            case 8:
                clearText();
                menu.clear();
                break;

            case 13:
                // The intro music is stopped and released before the text cleanup shared with
                // screens 26 and 27.
                stopSound(0);
                releaseSound(0);
                // fall through
            case 26:
            case 27:
                clearText();
                break;

            case 14:
                // Drops the stage and every actor's sprite reference so play images can be
                // reclaimed.
                overlayActive = false;
                pauseIcon = null;
                stage.release();
                stage = null;
                for (int i = 0; i < ActorPool.groups.length; i++) {
                    ActorPool pool = ActorPool.groups[i];
                    for (int j = 0; j < pool.members.length; j++) {
                        pool.members[j].sprite = null;
                    }
                }
                break;

            case 19:
                subtitleText = null;
                titleText = null;
                bannerImage = null;
                clearTitles();
                releaseBackground();
                break;

            case 21:
                subtitleText = null;
                titleText = null;
                levelImage = null;
                break;

            default:
                break;
        }

        setSoftIcons(KEY_NONE, KEY_NONE);
    }

    /**
     * One frame: advance frameCount, enter a new screen if one is pending, run the current
     * screen's logic, clear this tick's key bits, then leave the screen if logic requested
     * another. The next tick enters it.
     */
    public final void tick() {
        frameCount++;
        if (nextScreen != currentScreen) {
            enterScreen();
        }
        tickCount++;
        switch (currentScreen) {
            case 1:
                // Each splash image stays about 30 ticks; after the last one first boot goes to
                // language selection, otherwise to sound selection.
                if (tickCount > 30) {
                    logoImage = null;
                    if (++screenParam >= splashImages.length) {
                        nextScreen = firstRun ? 2 : 6;
                        break;
                    }
                    tickCount = 0;
                }
                if (logoImage == null) {
                    // A KEY_NONE slot loads /d.png directly; failing to load it stops the game
                    // with a RuntimeException.
                    if (splashImages[screenParam] == KEY_NONE) {
                        try {
                            logoImage = Image.createImage("/d.png");
                            break;
                        } catch (Exception e) {
                            throw new RuntimeException("Unable to load: " + e);
                        }
                    }
                    logoImage = loadImage(splashImages[screenParam]);
                }
                break;

            case 2:
                switch (keyFlags) {
                    case 1:
                        // Five languages in a 3 + 2 grid: left and right move by one and up and
                        // down by three, all mod 5. From 1, down gives 4; from 4, down gives 7 mod
                        // 5 = 2.
                        screenParam = (screenParam + 5 - 1) % 5;
                        break;
                    case 2:
                        screenParam = (screenParam + 1) % 5;
                        break;
                    case 4:
                        screenParam = (screenParam + 5 - 3) % 5;
                        break;
                    case 8:
                        screenParam = (screenParam + 3) % 5;
                        break;
                    case 16:
                    case 32:
                        language = screenParam;
                        ResourceLoader.setLanguage(language);
                        saveSettings();
                        // During first boot the flow continues to sound selection; later the
                        // change returns to the options menu.
                        if (!hasSaveData) {
                            nextScreen = 6;
                            break;
                        }
                        nextScreen = 5;
                        break;
                    default:
                        break;
                }
                break;

            case 3:
            case 4:
                // A locked mode item leads to text screen 26; this sets the locked notice and the
                // screen to return to.
                if (menu.handleInput() == 1 && nextScreen == 26) {
                    screenParam = currentScreen;
                    message = getText(13);
                }
                break;

            case 5:
            case 8:
                menu.handleInput();
                break;

            case 6:
                // A result of 1 means an item was chosen; index 0 is on and 1 is off, and music
                // already loaded starts or stops to match.
                if (menu.handleInput() == 1) {
                    setSoundEnabled(menu.selectedIndex == 0);
                    if (musicPlaying) {
                        if (soundEnabled) {
                            playSound(0);
                        } else {
                            stopSound(0);
                        }
                    }
                    saveSettings();
                }
                break;

            case 7:
                // Either choice goes through screen 27 to text screen 26, which returns here;
                // index 0 shows text 46 and index 1 text 44.
                if (menu.handleInput() == 1) {
                    subState = 26;
                    screenParam = currentScreen;
                    message = getText(menu.selectedIndex == 0 ? 46 : 44);
                }
                break;

            case 12:
                // Resumes the mode's saved level and score; a zero level means nothing was saved,
                // so play begins at level 1.
                level = saveSlots[gameMode * 4 + 2];
                score = saveSlots[gameMode * 4 + 3];
                if (level == 0) {
                    level = 1;
                }
                nextScreen = 19;
                break;

            case 13: {
                // Holding fire or the 0x30 keys skips the intro.
                boolean skip = (rawKeyState & 0x30) != 0;
                // Each intro page lasts 48 ticks: text appears at phase 5 and clears at phase 47.
                // Page 0 shows text 47, page 1 text 48, and after page 19 the intro ends as if
                // skipped.
                int page = tickCount / 48;
                int phase = tickCount % 48;
                if (phase == 5) {
                    int top = borderImage.getHeight() + 2;
                    initTextBox(false, 5, top, presentWidth - 10, presentHeight - 13 - 2 - top);
                    setText(getText(47 + page), 1);
                    fitTextBox();
                } else if (phase == 47) {
                    setText("", 0);
                    if (page == 19) {
                        skip = true;
                    }
                }
                if (skip) {
                    level = 1;
                    gameMode = 0;
                    score = 0;
                    nextScreen = 19;
                }
                break;
            }

            case 14: {
                if (!overlayActive) {
                    // Below phase 3 the stage can be paused with key 32 or show help text with key
                    // 128; otherwise the stage's update result names the next screen.
                    if (stage.phase < 3) {
                        if ((keyFlags & 0x20) != 0) {
                            pauseGame();
                            break;
                        }
                        if ((keyFlags & 0x80) != 0) {
                            overlayActive = true;
                            // subState -1 marks help text opened from play, so confirming closes
                            // the overlay instead of returning to the pause menu.
                            subState = -1;
                            showTextPanel(getText(45), 0, presentHeight);
                            setSoftIcons(0, KEY_NONE);
                            break;
                        }
                        nextScreen = stage.update();
                        break;
                    }
                    nextScreen = stage.update();
                    break;
                }
                boolean closeOverlay = false;
                // With no menu items the overlay is a text panel: fire or the 0x30 keys close it,
                // other keys page through it.
                if (menu.items.isEmpty()) {
                    if ((keyFlags & 0x30) != 0) {
                        clearText();
                        if (subState == -1) {
                            closeOverlay = true;
                        } else {
                            showPauseMenu();
                        }
                    } else {
                        handleTextScroll();
                    }
                } else {
                    switch (subState & 0xffff) {
                        // Pause menu, subState 0: index 0 resumes, 1 shows help, 2 flips sound, 3
                        // and 4 ask before going to the main menu or quitting.
                        case 0:
                            if (menu.handleInput() == 1) {
                                switch (menu.selectedIndex) {
                                    case 0:
                                        closeOverlay = true;
                                        break;
                                    case 1:
                                        showTextPanel(getText(44), 8, presentHeight - 13 - 8);
                                        menu.clear();
                                        break;
                                    case 2:
                                        setSoundEnabled(!soundEnabled);
                                        saveSettings();
                                        showPauseMenu();
                                        // Rebuilding the menu resets the cursor, so it is put back
                                        // on the sound item.
                                        menu.setSelection(2);
                                        break;
                                    case 3:
                                    case 4: {
                                        int choice = menu.selectedIndex;
                                        showTextPanel(getText(choice == 3 ? 0 : 10), 1, 51);
                                        menu.setReturnIndex(currentScreen);
                                        menu.addItem(getText(25), currentScreen);
                                        // Confirm prompt: no stays on this screen, yes goes to the
                                        // main menu (3) for index 3 or quits (31) for index 4.
                                        menu.addItem(getText(24), choice == 3 ? 3 : 31);
                                        menu.layout(false);
                                        menu.alignItems(1);
                                        subState = 1;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 1:
                            // subState 1 is that confirm prompt; choosing no rebuilds the pause
                            // menu, while yes changes screens through the item's target.
                            if (menu.handleInput() == 1 && menu.selectedIndex == 0) {
                                showPauseMenu();
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (closeOverlay) {
                    overlayActive = false;
                    menu.clear();
                    setSoftIcons(KEY_NONE, KEY_NONE);
                }
                break;
            }

            case 15:
            case 16:
            case 18:
                level = 1;
                score = 0;
                // Screens 15, 16 and 18 start modes 0, 1 and 3. A saved level in the mode's slots
                // asks to resume first; otherwise mode 0 plays the intro and others go to the
                // level banner.
                gameMode = currentScreen - 15;
                if (saveSlots[gameMode * 4 + 2] != 0) {
                    nextScreen = 10;
                    break;
                }
                nextScreen = gameMode == 0 ? 13 : 19;
                break;

            case 17:
                // Starts mode 2 fresh at level 3 and goes straight into play through transit
                // screen 27.
                level = 3;
                score = 0;
                gameMode = 2;
                nextScreen = 27;
                subState = 14;
                stopSound(0);
                releaseSound(0);
                musicPlaying = false;
                break;

            case 19:
                // Fire or the 0x30 keys start play through transit screen 27, releasing the menu
                // music first.
                if ((keyFlags & 0x30) != 0) {
                    nextScreen = 27;
                    subState = 14;
                    stopSound(0);
                    releaseSound(0);
                    musicPlaying = false;
                    break;
                }
                // Key 64 on its own returns to the main menu.
                if (keyFlags == 64) {
                    nextScreen = 3;
                }
                switch (subState) {
                    case 3:
                        if (++screenParam == 0) {
                            subState = 4;
                        }
                        break;
                    default:
                        break;
                }
                break;

            case 21:
                switch (subState) {
                    case 0: {
                        // Phase 0 slides the image in 25 pixels per tick, then backs it off 2
                        // pixels per tick until within 2 of centre.
                        int centerX = (presentWidth - levelImage.getWidth()) / 2;
                        if (levelImageX < centerX) {
                            levelImageX += 25;
                            break;
                        }
                        if (levelImageX - centerX > 2) {
                            levelImageX -= 2;
                            break;
                        }
                        // Phase 1 holds the image still for 25 ticks, then slides it off the right
                        // edge.
                        subState = 1;
                        screenParam = 25;
                        break;
                    }
                    case 1: {
                        if (screenParam > 0) {
                            screenParam--;
                            break;
                        }
                        if (levelImageX < presentWidth) {
                            levelImageX += 25;
                            break;
                        }
                        message = null;
                        String text = null;
                        int unlockBits = 0;
                        // Chooses the tally text and the mode bit this level unlocks: level 4
                        // unlocks none, 8 mode 1, 12 mode 2 and 16 mode 3.
                        switch (level) {
                            case 4:
                                text = getText(39);
                                break;
                            case 8:
                                text = getText(39);
                                unlockBits = 2;
                                break;
                            case 12:
                                text = getText(39);
                                unlockBits = 4;
                                break;
                            case 16:
                                text = getText(40);
                                unlockBits = 8;
                                break;
                            default:
                                break;
                        }
                        // With only two modes, level 16 unlocks bits 1 to 3 at once and earlier
                        // levels unlock none.
                        if (modeCount == 2) {
                            if (level == 16) {
                                unlockBits = 14;
                            } else {
                                unlockBits = 0;
                            }
                        }
                        // The notice is built only when at least one of the bits is still locked.
                        if (unlockBits != 0 && (unlockedModes & unlockBits) == 0) {
                            message = getText(14);
                            unlockedModes |= unlockBits;
                            int mIdx = message.indexOf("%m");
                            if (mIdx != -1) {
                                int modeIndex = 0;
                                // Counts right shifts until the bits run out to get the mode
                                // number: bit value 4 shifts to 2 then 1, giving mode 2 and name
                                // text 18.
                                for (int bits = unlockBits >> 1; bits != 0; bits >>= 1) {
                                    modeIndex++;
                                }
                                String modeName = getText(16 + modeIndex);
                                message = message.substring(0, mIdx) + modeName
                                        + message.substring(mIdx + 2);
                            }
                        }
                        // Replacing the banner with text makes paint draw only the text box on
                        // this screen.
                        initTextBox(false, 0, 0, presentWidth, presentHeight);
                        setText(text, 1);
                        fitTextBox();
                        setSoftIcons(0, KEY_NONE);
                        subState = 2;
                        break;
                    }
                    case 2:
                        if ((keyFlags & 0x30) != 0) {
                            advanceLevel();
                            if (message != null) {
                                // After advancing, an unlock notice is shown first on screen 26
                                // with the top bit set, returning to the screen advanceLevel
                                // chose.
                                screenParam = 0x80000000 | nextScreen;
                                nextScreen = 26;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;

            case 22:
                if ((keyFlags & 0x30) != 0) {
                    nextScreen = 24;
                    // Sets only the top bit, so the table knows it came from a game.
                    screenParam = Integer.MIN_VALUE;
                }
                setSoftIcons(0, KEY_NONE);
                break;

            case 24: {
                boolean fromGame = (screenParam & 0x80000000) != 0;
                int exitKeys = fromGame ? 48 : 64;
                if ((keyFlags & exitKeys) != 0) {
                    // A pending retry offer is shown once in place of the usual exit.
                    if (showRetryPrompt) {
                        showRetryPrompt = false;
                        nextScreen = 23;
                        break;
                    }
                    nextScreen = 3;
                    if (fromGame) {
                        nextScreen = 26;
                        // Packs return target 3 with the top bit, so the closing text after a game
                        // exits on the 0x30 keys back to the main menu; the music slot is also
                        // released.
                        screenParam = -2147483645;
                        message = getText(76);
                        stopSound(0);
                        releaseSound(0);
                    }
                }
                break;
            }

            case 26:
                // Closes on the 0x30 keys when the top bit is set and on key 64 otherwise, going
                // to the screen in the low 16 bits; any other key pages the text.
                if ((keyFlags & ((screenParam & 0x80000000) != 0 ? 48 : 64)) != 0) {
                    nextScreen = screenParam & 0xffff;
                    break;
                }
                handleTextScroll();
                break;

            case 27:
                // Also forwards after the first tick in case subState changed after enterScreen
                // read it.
                if (tickCount > 1) {
                    nextScreen = subState;
                }
                break;

            default:
                break;
        }
        // Key bits last one tick, so each press acts once; held keys stay in rawKeyState.
        keyFlags = 0;
        if (nextScreen != currentScreen) {
            exitScreen();
        }
    }

    /**
     * Loads the scrolling backdrop and border strip once and keeps them until releaseBackground;
     * it also sets the menu area below the logo, ending 3 pixels into the soft-key strip.
     */
    private void loadBackground() {
        if (backgroundImage == null) {
            backgroundImage = loadImage(128);
            borderImage = loadImage(129);
        }
        if (logoImage == null) {
            logoImage = loadImage(130);
        }
        menu.setBounds(0, 51, presentWidth, presentHeight - 13 + 3 - 51);
    }

    private void releaseBackground() {
        backgroundImage = null;
        borderImage = null;
        logoImage = null;
    }

    /** Tiles the image over the screen; rows nearer the middle scroll faster. */
    private static void drawTiled(Graphics g, Image image, int offset) {
        int width = image.getWidth();
        int height = image.getHeight();
        int mid = presentHeight / 2;
        for (int y = 0; y < presentHeight; y += height) {
            // Each row's shift is offset >> (distance from the screen edge / tile height), modulo
            // the width. On a 320-pixel screen with 16-pixel tiles and offset 1024, edge rows
            // shift 1024 mod width while the middle row shifts 1024 >> 10 = 1.
            int shift = (offset >> (mid - Math.abs(y - mid)) / height) % width;
            for (int x = -shift; x < presentWidth; x += width) {
                g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    private void drawBackground(Graphics g) {
        if (backgroundImage == null) {
            return;
        }
        drawTiled(g, backgroundImage, frameCount * 2);
        if (borderImage == null) {
            return;
        }
        int width = borderImage.getWidth();
        int height = borderImage.getHeight();
        // The border starts one partial tile left of 0 and moves 2 pixels per frame, in step with
        // the backdrop at its edges.
        int x = -(width - frameCount * 2 % width);
        int y = presentHeight - height;
        for (; x < presentWidth; x += width) {
            g.drawImage(borderImage, x, y, Graphics.LEFT | Graphics.TOP);
            // The same strip is drawn turned half round along the top edge.
            GraphicsUtil.drawRegion(g, borderImage, 0, 0, width, height, Sprite.TRANS_ROT180, x, 0, Graphics.LEFT | Graphics.TOP);
        }
    }

    private void clearTitles() {
        titleText = null;
        message = null;
    }

    private void drawTitle(Graphics g, int y) {
        g.setColor(-1);
        int width = font.getStringWidth(titleText);
        font.drawString(g, titleText, (presentWidth - width) / 2, y);
    }

    /**
     * The up arrow shows after the first page and the down arrow before the last, each cut from
     * its 10x7 cell in arrowImage.
     */
    public static void drawScrollArrows(Graphics g, int x, int topY, int bottomY, int pages, int page) {
        if (page != 0) {
            GraphicsUtil.drawRegion(g, arrowImage, 10, 0, 10, 7, Sprite.TRANS_NONE, x, topY, Graphics.LEFT | Graphics.TOP);
        }
        if (page < pages - 1) {
            GraphicsUtil.drawRegion(g, arrowImage, 20, 0, 10, 7, Sprite.TRANS_NONE, x, bottomY, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws the current screen only while isFlushing is clear, so a screen whose exit has begun
     * but whose successor is not yet entered never paints half-released state.
     */
    public final void paintScreen(Graphics g) {
        if (!isFlushing) {
            switch (currentScreen) {
                case 1: {
                    g.setColor(-1);
                    g.fillRect(0, 0, presentWidth, presentHeight);
                    int width = logoImage.getWidth();
                    int height = logoImage.getHeight();
                    g.drawImage(logoImage, presentWidth - width >> 1, presentHeight - height >> 1, Graphics.LEFT | Graphics.TOP);
                    break;
                }
                case 2: {
                    drawBackground(g);
                    // Three 30x18 flags are spaced 40 pixels apart (110 wide) and two more sit 28
                    // pixels lower (70 wide).
                    int row1X = (presentWidth - 110) / 2;
                    int row1Y = (presentHeight - 46) / 2;
                    int y = row1Y;
                    for (int k = 0; k < 3; k++) {
                        GraphicsUtil.drawRegion(g, bannerImage, 30 * k, 0, 30, 18, Sprite.TRANS_NONE, row1X + k * 40, y, Graphics.LEFT | Graphics.TOP);
                    }
                    int row2X = (presentWidth - 70) / 2;
                    y += 28;
                    for (int k = 0; k < 2; k++) {
                        GraphicsUtil.drawRegion(g, bannerImage, 30 * (k + 3), 0, 30, 18, Sprite.TRANS_NONE, row2X + k * 40, y, Graphics.LEFT | Graphics.TOP);
                    }
                    g.setColor(16777215);
                    int col = screenParam % 3;
                    int row = screenParam / 3;
                    // The highlight grows 0 to 3 pixels on every side in a four-tick cycle.
                    int pulse = tickCount % 4;
                    g.drawRect((row == 0 ? row1X : row2X) - 1 + col * 40 - pulse, row1Y - 1 + row * 28 - pulse,
                            31 + pulse * 2, 19 + pulse * 2);
                    break;
                }
                case 3:
                    drawBackground(g);
                    g.drawImage(logoImage, presentWidth >> 1, 1, Graphics.HCENTER | Graphics.TOP);
                    menu.paint(g);
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    drawBackground(g);
                    // The frame starts 8 pixels left of the text and panelOffsetY above it, so its
                    // border wraps the text box laid out by showTextPanel.
                    drawFrame(g, textX - 8, textY - panelOffsetY, textWidth + 16, 8 + textHeight, false, true);
                    paintText(g);
                    menu.paint(g);
                    break;
                case 13:
                    drawBackground(g);
                    paintText(g);
                    break;
                case 14:
                    stage.paint(g);
                    if (overlayActive) {
                        if (!menu.items.isEmpty()) {
                            menu.paint(g);
                        }
                    } else if (stage.phase < 3) {
                        // The pause icon shows only while the stage still accepts pausing, that is
                        // below phase 3.
                        g.drawImage(pauseIcon, 1, presentHeight - pauseIcon.getWidth() - 1, Graphics.LEFT | Graphics.TOP);
                    }
                    if (textChars != null) {
                        int top = textY - panelOffsetY;
                        int size = drawFrame(g, textX - 8, top, textWidth + 16, 8 + textHeight, false, true);
                        paintText(g);
                        drawScrollArrows(g, (presentWidth - 10) / 2, top - 3, top + (size >> 16) - 3,
                                pageCount(), currentPage());
                    }
                    break;
                case 19: {
                    drawBackground(g);
                    int mid = presentHeight / 2;
                    int subtitleY = mid - charHeight;
                    drawTitle(g, mid);
                    // The subtitle blinks: drawn on five ticks of every eight.
                    if (tickCount % 8 > 2) {
                        int width = font.getStringWidth(subtitleText);
                        font.drawString(g, subtitleText, (presentWidth - width) / 2, subtitleY);
                    }
                    break;
                }
                case 21: {
                    drawBackground(g);
                    int bannerY = panelOffsetY;
                    int width = bannerImage.getWidth();
                    int height = bannerImage.getHeight();
                    // The banner pair shows only until the tally text replaces the slide.
                    if (textChars == null) {
                        for (int x = 0; x < presentWidth; x += width) {
                            g.drawImage(bannerImage, x, bannerY, Graphics.LEFT | Graphics.TOP);
                            GraphicsUtil.drawRegion(g, bannerImage, 0, 0, width, height, Sprite.TRANS_ROT180, x, bannerY + height, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    if (textChars != null) {
                        paintText(g);
                        break;
                    }
                    g.drawImage(levelImage, levelImageX, presentHeight / 2, Graphics.LEFT | Graphics.VCENTER);
                    drawTitle(g, bannerY + height * 2);
                    g.setColor(-1);
                    int subtitleY = panelOffsetY - charHeight - 4;
                    if (subState >= 0 && tickCount % 8 > 2) {
                        int textW = font.getStringWidth(subtitleText);
                        font.drawString(g, subtitleText, (presentWidth - textW) / 2, subtitleY);
                    }
                    break;
                }
                case 22: {
                    drawBackground(g);
                    drawFrame(g, textX, textY, textWidth, textHeight, false, true);
                    int rowHeight = Math.max(charHeight, digitImage.getHeight());
                    g.setColor(-1);
                    int y = textY + 8;
                    font.drawString(g, message, screenParam >> 16 & 0xffff, y);
                    font.drawString(g, titleText, screenParam & 0xffff, y + rowHeight);
                    int labelX = textX + 8;
                    int labelY = textY + textHeight - 8 - rowHeight;
                    font.drawString(g, subtitleText, labelX, labelY);
                    // Draws the score at the x kept in subState, moved up by half the extra digit
                    // height so digits and label share a baseline area.
                    drawNumber(g, score, subState & 0xffff, labelY - (digitImage.getHeight() - charHeight) / 2, false);
                    break;
                }
                case 24: {
                    drawBackground(g);
                    int y = textY;
                    drawFrame(g, textX, textY, textWidth, textHeight, false, true);
                    y += 8;
                    drawClippedString(g, message, (presentWidth - font.getStringWidth(message)) / 2, y);
                    int rowHeight = Math.max(charHeight, digitImage.getHeight());
                    int scoreX = screenParam & 0xffff;
                    int rowY = y + rowHeight;
                    // Lists the best score of every mode, right aligned at the x packed into
                    // screenParam.
                    for (int mode = 0; mode < 4; mode++) {
                        drawClippedString(g, getText(16 + mode), 8, rowY);
                        drawNumber(g, saveSlots[mode * 4 + 0], scoreX, rowY, true);
                        rowY += rowHeight;
                    }
                    break;
                }
                case 26:
                case 27: {
                    drawBackground(g);
                    int top = textY - panelOffsetY;
                    int size = drawFrame(g, textX - 8, top, textWidth + 16, 8 + textHeight, false, true);
                    paintText(g);
                    drawScrollArrows(g, (presentWidth - 10) / 2, top - 3, top + (size >> 16) - 3,
                            pageCount(), currentPage());
                    break;
                }
                default:
                    break;
            }
            // Soft-key icons are drawn last, over every screen, in the 13-pixel strip at the
            // bottom.
            if (softKeyIcons != null) {
                int iconY = presentHeight - 13;
                if (leftSoftIcon != KEY_NONE) {
                    GraphicsUtil.drawRegion(g, softKeyIcons, leftSoftIcon * 16, 0, 16, 13, Sprite.TRANS_NONE, 0, iconY, Graphics.LEFT | Graphics.TOP);
                }
                if (rightSoftIcon != KEY_NONE) {
                    GraphicsUtil.drawRegion(g, softKeyIcons, rightSoftIcon * 16, 0, 16, 13, Sprite.TRANS_NONE, presentWidth - 16, iconY, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

    public static void startFrameTimer() {
        // Schedules the frame timer with a 66 ms period.
        canvas.startTimer(66, 1);
    }

    public static void stopFrameTimer() {
        canvas.stopTimer();
    }

    public static void stopFrameTimerAndMusic() {
        canvas.stopTimer();
        stopSound(0);
    }

    /** Maps a key code to the game's key bits. */
    private static int mapKey(int keyCode) {
        // Maps key codes to the bit set read by tick: 1 left, 2 right, 4 up, 8 down, 16 fire, 32
        // for code -6, 64 for code -7 and 128 for the 0 key; unknown keys and errors give 0.
        try {
            switch (keyCode) {
                case -10:
                    return 0;
                case -7:
                    return 64;
                case -6:
                    return 32;
                case KEY_NUM0:
                    return 128;
                case KEY_NUM2:
                    return 4;
                case KEY_NUM4:
                    return 1;
                case KEY_NUM5:
                    return 16;
                case KEY_NUM6:
                    return 2;
                case KEY_NUM8:
                    return 8;
                default:
                    // Other keys fall back to Canvas game actions.
                    switch (canvas.getGameAction(keyCode)) {
                        case UP:
                            return 4;
                        case LEFT:
                            return 1;
                        case RIGHT:
                            return 2;
                        case DOWN:
                            return 8;
                        case FIRE:
                            return 16;
                        default:
                            return 0;
                    }
            }
        } catch (Exception e) {
            return 0;
        }
    }

    public final void handleKeyPress(int keyCode) {
        // On the main menu each key is checked against CHEAT_CODE; a full match unlocks every mode
        // and shows text 15 on screen 26, returning to the main menu.
        if (currentScreen == 3 && cheatProgress < CHEAT_CODE.length) {
            if (keyCode == CHEAT_CODE[cheatProgress++]) {
                if (cheatProgress == CHEAT_CODE.length) {
                    cheatUnlocked = true;
                    screenParam = 3;
                    this.message = getText(15);
                    nextScreen = 26;
                }
            } else {
                cheatProgress = 0;
            }
        }
        int bits = mapKey(keyCode);
        // keyFlags copies every held key at the press, so tests with == only match when one key is
        // held.
        rawKeyState |= bits;
        keyFlags = rawKeyState;
    }

    public final void handleKeyRelease(int keyCode) {
        // Release clears the key's bit so held-key checks such as the intro skip stop matching.
        rawKeyState &= ~mapKey(keyCode);
    }

    public final void activate() {
        // activate and deactivate each act only on a real change.
        if (isRunning) return;
        rawKeyState = 0;
        // Music that was loaded before deactivation resumes at full volume.
        if (musicPlaying) {
            SoundManager.setVolume(100);
            playSound(0);
        }
        isRunning = true;
        startFrameTimer();
    }

    public final void deactivate() {
        if (!isRunning) return;
        // Losing focus stops all sound and, during play, opens the pause menu before the timer
        // stops.
        pauseGame();
        stopFrameTimer();
        isRunning = false;
    }

    private void pauseGame() {
        // With the overlay already open there is nothing to pause, so sound and menu are left
        // alone.
        if (!overlayActive) {
            stopAllSounds();
            if (currentScreen == 14 && stage.phase < 3) {
                overlayActive = true;
                showPauseMenu();
            }
        }
    }

    private static void showPauseMenu() {
        // The pause menu fills the screen above the soft-key strip; every item targets the current
        // screen, so selection is handled by tick rather than a screen change.
        menu.setBounds(0, 0, presentWidth, presentHeight - 13);
        menu.setReturnIndex(currentScreen);
        menu.addItem(getText(28), currentScreen);
        menu.addItem(getText(23), currentScreen);
        menu.addItem((getText(20) + ": ") + getText(soundEnabled ? 26 : 27), currentScreen);
        menu.addItem(getText(0), currentScreen);
        menu.addItem(getText(10), currentScreen);

        menu.layout(true);
        menu.alignItems(1);
        setSoftIcons(0, KEY_NONE);
        subState = 0;
        // Clearing text switches tick's overlay logic from text mode to menu mode.
        clearText();
    }

    /**
     * Lays out a centered text panel between top and bottom, shrinks it to its lines, then places
     * the menu just under the frame. On a 176-wide screen with top 1, bottom 51 and two 10-pixel
     * lines: text at y 16 and height 20, frame height 32, panelOffsetY 6, menu top 43.
     */
    public static void showTextPanel(String text, int top, int bottom) {
        int panelH = (bottom - top);
        int panelW = presentWidth / 8 * 8;

        initTextBox(false, (presentWidth - panelW) / 2 + 8, top + 4, panelW - 16, panelH - 8);
        setText(text, 1);
        fitTextBox();

        int frameHeight = (8 + textHeight + 7) / 8 * 8;
        panelOffsetY = (frameHeight - textHeight) / 2;
        int menuTop = textY - panelOffsetY + frameHeight + 1;
        menu.setBounds(0, menuTop, presentWidth, presentHeight - 13 + 3 - menuTop);
    }

    public final void setScreenSize(int width, int height) {
        presentWidth = width;
        presentHeight = height;
    }

    private static void drawClippedString(Graphics g, String s, int x, int y) {
        // Skips strings that lie wholly above or below the screen.
        if (y >= -charHeight && y <= presentHeight) {
            font.drawString(g, s, x, y);
        }
    }

    private static void setSoundEnabled(boolean on) {
        // Stops music before clearing the flag, since stopSound does nothing once sound is off.
        if (!on) stopSound(0);
        soundEnabled = on;
    }

    public static final int loadSound(byte[] data, String type) {
        return SoundManager.loadSound(data, type);
    }

    public static final void releaseSound(int id) {
        SoundManager.releaseSound(id);
    }

    public static final void playSound(int id) {
        // Plays only with sound on and once the mute window since soundMuteStart has passed.
        if (soundEnabled && System.currentTimeMillis() - soundMuteStart >= soundMuteDuration) {
            SoundManager.playSound(id);
        }
    }

    private static void stopSound(int id) {
        if (soundEnabled) {
            for (int i = 0; i < 10; i++) {
                SoundManager.stopLoadedSound(id);
            }
        }
    }

    public static final void stopAllSounds() {
        // Runs stopSound for ids 0 to 19, matching the 20 players allocated at startup.
        for (int i = 0; i < 20; i++) {
            stopSound(i);
        }
    }

    /**
     * Writes sound flag, language, unlocked modes and the 16 slots into record 1, in the same
     * order loadSettings reads them; failures are ignored, leaving the old record.
     */
    private static synchronized void saveSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("Sloop", false);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(soundEnabled);
            out.writeInt(language);
            out.writeByte(unlockedModes);
            for (int i = 0; i < saveSlots.length; i++) {
                out.writeInt(saveSlots[i]);
            }
            byte[] data = bytes.toByteArray();
            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    private static synchronized void loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("Sloop", false);
            try {
                byte[] record = store.getRecord(1);
                ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(bytes);
                // Reads in the order saveSettings writes; a short or missing record stops reading
                // partway, keeping the values read so far and defaults for the rest.
                setSoundEnabled(in.readBoolean());
                language = in.readInt();
                unlockedModes = in.readByte();
                for (int i = 0; i < saveSlots.length; i++) {
                    saveSlots[i] = in.readInt();
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {}
    }

    public static Image loadImage(int id) {
        return ResourceLoader.loadImage(id);
    }

    /**
     * Every string passes through three character substitutions before callers see it.
     */
    public static String getText(int stringId) {
        return ResourceLoader.getText(stringId).replace('\u00a9', '\u007F')
                .replace('\u00bf', '\u00f8').replace('\u00a1', '\u00f7');
    }
}
