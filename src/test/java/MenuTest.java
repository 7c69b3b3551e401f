/*
 * Drives the running MIDlet through GameDriver by sending commands and key presses, then reads the
 * renderer's screen id, menu items, cursor and text lines and the game data's paging and image
 * fields. Each test starts a fresh game and sends cmdRetry to reach the main menu, so the cursor
 * positions count from its first item.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start, main menu and the text pages, driven through the running MIDlet. */
public class MenuTest {

    @Test
    public void startLoadsThenShowsTitleWhoseCommandOpensMainMenu() throws Exception {
        GameDriver game = GameDriver.start(false);
        assertEquals(5, game.renderer.screenId);
        assertNotNull("splash", game.data.screenImage);
        assertNotNull(game.data.fontImage);
        // Line height is the font image height plus 2.
        assertEquals(game.data.fontImage.getHeight() + 2, game.data.lineHeight);
        assertNotNull(game.data.arrowImage);
        assertNotNull(game.data.playerImages[0]);

        game.command(game.data.cmdRetry);
        assertEquals(4, game.renderer.screenId);
        assertEquals(6, game.renderer.menuItems.size());
        assertEquals("play", game.renderer.menuItems.elementAt(game.renderer.cursor));
    }

    @Test
    public void mainMenuMovesTogglesSoundAndExits() throws Exception {
        GameDriver game = GameDriver.start(false);
        game.command(game.data.cmdRetry);
        // From item 0, down, down, up leaves the cursor on 1.
        game.keys(GameDriver.DOWN, GameDriver.DOWN, GameDriver.UP);
        assertEquals(1, game.renderer.cursor);
        game.keys(GameDriver.UP, GameDriver.UP);
        assertEquals("the menu stops at its first item", 0, game.renderer.cursor);

        // Four downs from item 0 reach index 4, the sound entry; fire flips soundOn and rewrites
        // both the shown item and soundMenu[1].
        game.keys(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
        assertFalse(game.main.soundOn);
        assertEquals("sound: off", game.renderer.menuItems.elementAt(4));
        assertEquals("sound: off", game.data.soundMenu[1]);
        game.keys(GameDriver.FIRE);
        assertTrue(game.main.soundOn);
        assertEquals("sound: on", game.renderer.menuItems.elementAt(4));

        // Index 5 is the last of the six items; firing it clears the game thread and the MIDlet
        // stops being current.
        game.keys(GameDriver.DOWN, GameDriver.FIRE);
        assertNull(GameEngine.gameThread);
        assertNotSame(game.main, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void instructionsPageUpAndDownAndAboutReturnsToMenu() throws Exception {
        GameDriver game = GameDriver.start(false);
        game.command(game.data.cmdRetry);
        game.keys(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
        assertEquals(8, game.renderer.screenId);
        int lines = game.renderer.textLines.size();
        // The text must be longer than one page so that paging can be tested.
        assertTrue(lines > game.data.visibleRows + 1);
        game.keys(GameDriver.UP);
        assertEquals(0, game.data.pageStart);
        // One down per line is more than enough to reach the end, so this also shows the scroll
        // stops.
        for (int i = 0; i < lines; i++) {
            game.keys(GameDriver.DOWN);
        }
        // With 20 lines and 10 visible rows, pageStart stops at 9.
        assertEquals("stops with the last page shown", lines - game.data.visibleRows - 1, game.data.pageStart);
        game.keys(GameDriver.UP);
        assertEquals(lines - game.data.visibleRows - 2, game.data.pageStart);
        game.command(game.data.cmdContinue);
        assertEquals(4, game.renderer.screenId);

        // The cursor is still on 2, so one down opens item 3.
        game.keys(GameDriver.DOWN, GameDriver.FIRE);
        assertEquals(3, game.renderer.screenId);
        assertTrue(game.renderer.textLines.size() > 1);
        game.command(game.data.cmdContinue);
        assertEquals(4, game.renderer.screenId);
        assertEquals("the menu comes back where it was left", 3, game.renderer.cursor);
    }
}
