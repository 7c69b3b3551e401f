/*
 * Drives the high score rules through the running game and through a bare GameState. A quick level
 * time is entered under a name typed on the letter grid, and an empty name gets a default. A slow
 * time is turned away, and the table and the sound setting outlive a restart. saveScore keeps each
 * slot in time order while the slowest row falls off. Each game test starts from an empty record
 * store; only the restart test keeps the records of the run before it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** High scores: qualifying, name entry, the table's rules and the record store. */
public class HighScoreTest {

    /**
     * Trace from row 0, column 0: FIRE types a, and RIGHT then two FIREs give abb. UP wraps to row
     * 3, and three LEFTs go from column 1 to 0, 9, then 8, the delete cell. Two DOWNs wrap through
     * row 0 to row 1, column 8, which is s. Two UPs and a RIGHT reach row 3, column 9, the done
     * cell.
     */
    private static void typeName(GameDriver game) {
        game.keys(GameDriver.FIRE, GameDriver.RIGHT, GameDriver.FIRE, GameDriver.FIRE);
        assertEquals("abb", game.data.playerName);
        game.keys(GameDriver.UP, GameDriver.LEFT, GameDriver.LEFT, GameDriver.LEFT, GameDriver.FIRE);
        assertEquals("the cursor wraps to the delete cell", "ab", game.data.playerName);
        game.keys(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
        assertEquals("abs", game.data.playerName);
        game.keys(GameDriver.UP, GameDriver.UP, GameDriver.RIGHT, GameDriver.FIRE);
    }

    @Test
    public void fastLevelTimeIsSavedUnderTheTypedName() throws Exception {
        GameDriver game = GameDriver.start(false);
        game.play(2);
        game.finishLevel();
        assertEquals(9, game.renderer.screenId);
        game.command(game.data.cmdSave);
        assertEquals(13, game.renderer.screenId);
        typeName(game);
        assertEquals(1, game.renderer.screenId);
        assertEquals(2, game.data.selectedLevel);
        // Slot 2's fastest default is 180000 ms, so a level finished within seconds lands at rank
        // 0, in columns 4 and 5.
        assertEquals("abs", game.data.scoreTable[0][4]);
        assertEquals(Long.toString(game.renderer.scores[2]), game.data.scoreTable[0][5]);
        assertEquals("other slots keep their entries", "northwind", game.data.scoreTable[0][2]);
        // Left and right page through the four slots and wrap: 2, 3, 0, then back to 3.
        game.keys(GameDriver.RIGHT, GameDriver.RIGHT);
        assertEquals(0, game.data.selectedLevel);
        game.keys(GameDriver.LEFT);
        assertEquals(3, game.data.selectedLevel);
    }

    @Test
    public void nameEntryCapsAtTenLettersAndDoneWithoutNameSetsDefault() throws Exception {
        GameDriver game = GameDriver.start(false);
        game.play(1);
        game.finishLevel();
        game.command(game.data.cmdSave);
        // UP wraps to row 3 and LEFT wraps from column 0 to 9, the done cell. With nothing typed,
        // it sets the default name and stays on the entry screen.
        game.keys(GameDriver.UP, GameDriver.LEFT, GameDriver.FIRE);
        assertEquals(13, game.renderer.screenId);
        assertEquals("john doe", game.data.playerName);
        // DOWN lands on row 0, column 9, the j. Four presses would make twelve letters, but only
        // two fit after the eight of the default.
        game.keys(GameDriver.DOWN);
        for (int i = 0; i < 4; i++) {
            game.keys(GameDriver.FIRE);
        }
        assertEquals("john doe", game.data.playerName.substring(0, 8));
        assertEquals(10, game.data.playerName.length());
    }

    @Test
    public void slowLevelTimeIsTooSlowForTheTable() throws Exception {
        GameDriver game = GameDriver.start(false);
        game.play(1);
        synchronized (game.renderer) {
            // Moving the clock start back 8 minutes makes the level take over 480000 ms, more than
            // the slowest default level entry, 180000 + 9 * 30000 = 450000.
            game.renderer.countdownStart -= 8 * 60000;
        }
        game.finishLevel();
        assertFalse(game.data.qualifies(1, game.renderer.scores));
        game.command(game.data.cmdBack);
        assertEquals(8, game.renderer.screenId);
        assertTrue(game.renderer.textLines.elementAt(0).toString().startsWith("You were to slow"));
        game.command(game.data.cmdContinue);
        assertEquals(4, game.renderer.screenId);
    }

    @Test
    public void tableAndSoundSettingAreKeptAcrossRestarts() throws Exception {
        GameDriver game = GameDriver.start(false);
        game.data.saveScore("ann", new long[] {0, 1000, 0, 0});
        game.command(game.data.cmdRetry);
        // Four DOWNs reach the sound label at index 4 of the main menu, and FIRE switches it off.
        // The next DOWN and FIRE pick exit.
        game.keys(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
        game.keys(GameDriver.DOWN, GameDriver.FIRE);

        // A second start that keeps the records must read both the sound setting and ann's 1000 ms
        // back from the store.
        GameDriver again = GameDriver.start(true);
        assertFalse(again.main.soundOn);
        assertEquals("sound: off", again.data.optionsMenu[4]);
        assertEquals("ann", again.data.scoreTable[0][2]);
        assertEquals("1000", again.data.scoreTable[0][3]);
    }

    @Test
    public void tableKeepsTimeOrderDropsTheSlowestAndSkipsUnsetSlots() {
        // Slot 1 defaults run from 180000 to 450000 in steps of 30000, so between is 255000,
        // midway between ranks 2 and 3. The state has no Main, since qualifies and saveScore do
        // not use it.
        GameState state = new GameState(null);
        String secondSlowest = state.scoreTable[8][3];
        long between = (Long.parseLong(state.scoreTable[2][3]) + Long.parseLong(state.scoreTable[3][3])) / 2;
        assertTrue(state.qualifies(1, new long[] {0, between, 0, 0}));
        state.saveScore("eve", new long[] {0, between, 0, 0});
        assertEquals("eve", state.scoreTable[3][2]);
        assertEquals(Long.toString(between), state.scoreTable[3][3]);
        // Ranks 3 to 8 shift down by one, so the old rank 8 time of 420000 now sits at rank 9, and
        // 450000 is gone.
        assertEquals("the slowest falls off", secondSlowest, state.scoreTable[9][3]);
        assertEquals("an unset slot is left alone", "northwind", state.scoreTable[0][0]);

        // qualifies needs a time strictly under the last row, so 420000 ties and fails. saveScore
        // checks qualifies itself, so 420001 is never entered.
        long last = Long.parseLong(state.scoreTable[9][3]);
        assertFalse("a tie with the slowest does not qualify", state.qualifies(1, new long[] {0, last, 0, 0}));
        state.saveScore("max", new long[] {0, last + 1, 0, 0});
        for (int rank = 0; rank < 10; rank++) {
            assertFalse("max".equals(state.scoreTable[rank][2]));
        }
    }
}
