import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Shared state of the game: the commands, menus and texts, the bitmap font, the loaded images, the
 * name entry grid and the high score table with its record store and its form for the score server.
 */
public final class GameState {
    /**
     * Record 1 of this store holds the sound setting, then the 80 table cells rank by rank.
     */
    private static final String RECORD_STORE = "musicfest";

    private final Main app;

    public final Command cmdBack = new Command("Back", Command.BACK, 1);
    public final Command cmdContinue = new Command("Continue", Command.SCREEN, 1);
    public final Command cmdExit = new Command("Exit", Command.EXIT, 1);
    public final Command cmdHelp = new Command("Help", Command.HELP, 1);
    public final Command cmdMenu = new Command("Menu", Command.SCREEN, 1);
    public final Command cmdNext = new Command("Next", Command.SCREEN, 1);
    public final Command cmdOther = new Command("Other", Command.SCREEN, 1);
    public final Command cmdPause = new Command("Pause", Command.SCREEN, 1);
    public final Command cmdPlay = new Command("Play", Command.SCREEN, 1);
    public final Command cmdRetry = new Command("Retry", Command.SCREEN, 1);
    public final Command cmdSave = new Command("Save", Command.SCREEN, 1);
    public final Command cmdSelect = new Command("Select", Command.SCREEN, 1);
    public final Command cmdStart = new Command("Start", Command.SCREEN, 1);
    public final Command cmdSync = new Command("Sync", Command.SCREEN, 1);

    // Main menu; the sound label sits at index 4 (see Main.toggleSound).
    public String[] optionsMenu = {"play", "high scores", "instructions", "about", "sound: on", "exit"};
    // Level select: the cursor is the start mode, 0 plays all levels in a row.
    public String[] mainMenu = {"all levels", "level 1", "level 2", "level 3"};
    // Pause menu; the sound label sits at index 1.
    public String[] soundMenu = {"resume", "sound: on", "menu"};
    // Titles of the four high score slots, in start mode order.
    public String[] levelNames = mainMenu;
    // Intro of each level, indexed by the level mode 1 to 3.
    public String[] levelTexts = {"",
            "Level 1 - Oh no, the toilets! % % Find the tools and fix every leaking toilet, then find the way out. "
                    + "Keep an eye on the vandals and grab a beer when you need one!",
            "Level 2 - Festival Weather % % Your tent has been washed away. Search the flooded campsite for all "
                    + "your stuff, then find the exit.",
            "Level 3 - Find the band % % Find the four band members and lead them to the stage. Run away from the "
                    + "stalkers and keep the band happy with beer!"};
    public int menuIndex = 0;

    // The font is one image strip; glyphs follow GameEngine.fontIndex: A-Z, 0-9, then . , : ´ ? Ä Ö Ü @ ! - = % ( ) /
    public Image fontImage;
    public int lineHeight = 12;
    /**
     * Pixel width of each glyph in strip order, 52 in all: 26 letters, 10 digits, 16 signs.
     */
    public static final int[] charWidths = {
            7, 7, 7, 7, 6, 6, 7, 7, 3, 6, 7, 6, 8, 7, 7, 7, 7, 7, 7, 7, 7, 7, 8, 7, 7, 7,
            7, 4, 7, 7, 7, 7, 7, 7, 7, 7,
            3, 3, 3, 3, 7, 7, 7, 7, 8, 3, 6, 6, 8, 4, 4, 7};
    // x of each glyph in the font strip.
    public int[] charOffsets = new int[charWidths.length];

    public Image arrowImage;
    public Image[] playerImages = new Image[1];
    public Image[] enemyImages = new Image[1];
    public Image[] bandImages = new Image[1];
    // The level's images, loaded by LevelLoader and freed when the level ends.
    public Image[] images = new Image[21];
    public Image screenImage;
    public int bgColor = 11456255;
    public static int[] bgScroll = new int[2];

    public int pageStart = 0;
    public int visibleRows = 0;

    // On the last row the cell before last deletes a letter and the last one is done.
    public static String[] nameGrid = {"abcdefghij", "klmnopqrst", "uvwxyz0123", "456789 .  "};
    public int nameRow = 0;
    public int nameCol = 0;
    public String playerName = "";

    // [rank][slot * 2] is the name, [rank][slot * 2 + 1] the time in ms; slot 0 is the full run.
    public String[][] scoreTable = new String[10][8];
    /**
     * Slot of the table on show, 0 to 3.
     */
    public int selectedLevel = 0;

    public GameState(Main owner) {
        app = owner;
        // Running sum of the widths, with offset 0 left at 0: A sits at 0, B at 7, C at 14.
        for (int i = 1; i < charOffsets.length; i++) {
            charOffsets[i] = charOffsets[i - 1] + charWidths[i - 1];
        }
        // Slots 1 to 3 default from 180000 ms at rank 0 to 450000 ms at rank 9; slot 0 runs from
        // 540000 to 1350000.
        for (int rank = 0; rank < scoreTable.length; rank++) {
            for (int slot = 0; slot < 4; slot++) {
                scoreTable[rank][slot * 2] = "northwind";
                // Defaults: 3 minutes and up for a level, three times that for the full run.
                scoreTable[rank][slot * 2 + 1] = Long.toString((slot == 0 ? 3 : 1) * (180000L + rank * 30000L));
            }
        }
    }

    /**
     * Whether the time of the given slot beats the slowest entry of that slot.
     */
    public final boolean qualifies(int startMode, long[] scores) {
        // Only a strictly faster time qualifies, so a tie with the slowest does not. Every time
        // cell must parse as a long.
        return scores[startMode] < Long.parseLong(scoreTable[scoreTable.length - 1][startMode * 2 + 1]);
    }

    /**
     * Enters the name in every slot whose time is set and qualifies, in time order. The slowest
     * entry of such a slot falls off.
     */
    public final void saveScore(String name, long[] scores) {
        // Each slot is handled on its own. A time of 0 or less means the slot was not played.
        for (int slot = 0; slot < 4; slot++) {
            if (scores[slot] > 0 && qualifies(slot, scores)) {
                // Insertion from the bottom: the slowest row is overwritten, and slower rows shift
                // down one until the new time fits.
                int rank = scoreTable.length - 1;
                // Rows with an equal time stay above the new entry. Example: 255000 ms in slot 1
                // of the defaults stops at rank 3, below 240000.
                while (rank > 0 && Long.parseLong(scoreTable[rank - 1][slot * 2 + 1]) > scores[slot]) {
                    scoreTable[rank][slot * 2] = scoreTable[rank - 1][slot * 2];
                    scoreTable[rank][slot * 2 + 1] = scoreTable[rank - 1][slot * 2 + 1];
                    rank--;
                }
                scoreTable[rank][slot * 2] = name;
                scoreTable[rank][slot * 2 + 1] = Long.toString(scores[slot]);
            }
        }
    }

    /**
     * Reads the sound setting and the high score table from the record store. No store yet
     * leaves the defaults.
     */
    public final void loadRecords() throws Exception {
        RecordStore store;
        try {
            // A missing store is not created here, so the defaults stay.
            store = RecordStore.openRecordStore(RECORD_STORE, false);
        } catch (RecordStoreNotFoundException e) {
            return;
        }
        try {
            // The read order must match saveRecords exactly. A store without record 1 throws, and
            // the store is still closed.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            app.soundOn = in.readBoolean();
            for (int rank = 0; rank < scoreTable.length; rank++) {
                for (int column = 0; column < 8; column++) {
                    scoreTable[rank][column] = in.readUTF();
                }
            }
        } finally {
            // Closed on every path, a failed read included.
            store.closeRecordStore();
        }
    }

    /**
     * Writes the sound setting and the table as one record, in the order loadRecords reads them.
     */
    public final void saveRecords() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(app.soundOn);
        for (int rank = 0; rank < scoreTable.length; rank++) {
            for (int column = 0; column < 8; column++) {
                // Every cell must be non-null; the constructor fills all 80.
                out.writeUTF(scoreTable[rank][column]);
            }
        }
        byte[] record = bytes.toByteArray();
        RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
        try {
            // The first record of a new store gets ID 1, which loadRecords reads; later saves
            // replace it.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * The table for the score server: entries "slot.time.name" joined by '_', each name character
     * as four hex digits, so the text can stand in a form body without URL encoding.
     */
    public final String encodeState() {
        StringBuffer data = new StringBuffer();
        // Slot by slot, with the ranks in table order: 40 entries in all.
        for (int slot = 0; slot < 4; slot++) {
            for (int rank = 0; rank < scoreTable.length; rank++) {
                if (data.length() > 0) {
                    data.append('_');
                }
                data.append(slot).append('.').append(scoreTable[rank][slot * 2 + 1]).append('.');
                String name = scoreTable[rank][slot * 2];
                for (int i = 0; i < name.length(); i++) {
                    // Adding 0x10000 and dropping the first digit pads to four hex digits: 'a'
                    // (0x61) gives "10061", then "0061".
                    data.append(Integer.toHexString(0x10000 + name.charAt(i)).substring(1));
                }
            }
        }
        return data.toString();
    }

    /**
     * Reads the server's reply, entries as in encodeState ending with '#', fastest first. The
     * entries of each slot fill its rows from the top.
     */
    public final void applyResponse(String response) {
        int[] filled = new int[4];
        int start = 0;
        // Stops before the trailing '#'. An empty reply or a lone "#" changes nothing.
        while (start < response.length() - 1) {
            int end = response.indexOf('_', start);
            if (end < 0) {
                // The last entry ends at the '#'.
                end = response.length() - 1;
            }
            int timeStart = response.indexOf('.', start) + 1;
            int nameStart = response.indexOf('.', timeStart) + 1;
            // The slot must be 0 to 3, or the index into filled fails.
            int slot = Integer.parseInt(response.substring(start, timeStart - 1));
            // Entries past ten for a slot are dropped. Rows the reply does not fill keep their
            // values.
            if (filled[slot] < scoreTable.length) {
                StringBuffer name = new StringBuffer();
                // Only whole four-digit groups are read. Example: "1.95000.00610062#" gives slot
                // 1, time "95000" and name "ab".
                for (int i = nameStart; i + 4 <= end; i += 4) {
                    name.append((char) Integer.parseInt(response.substring(i, i + 4), 16));
                }
                scoreTable[filled[slot]][slot * 2] = name.toString();
                // The time is stored as sent, without parsing.
                scoreTable[filled[slot]][slot * 2 + 1] = response.substring(timeStart, nameStart - 1);
                filled[slot]++;
            }
            start = end + 1;
        }
    }

    public static String decodeBytes(byte[] bytes) throws UnsupportedEncodingException {
        return new String(bytes, "UTF-8");
    }
}
