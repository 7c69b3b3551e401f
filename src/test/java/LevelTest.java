/*
 * Plays each level of the running game to its end by its own rules, checking those rules on the
 * way. The exit of levels 1 and 2 ends the level only once every toilet is repaired or every item
 * found. Level 3 ends with the whole band on the stage, and the full run sums the level times.
 * Further tests cover effect tiles and thrown objects, the pause menu and clock, and which tiles
 * the player and a vandal may enter. Engine fields are changed while holding the engine's lock, as
 * GameDriver does.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** The three levels, their rules, pause and the full run, through the running MIDlet. */
public class LevelTest {

    /**
     * Sets frozen on every sprite of the type; the tests do this to vandals and stalkers before
     * they check the map and the player's tile.
     */
    private static void freeze(GameDriver game, String type) {
        for (Sprite sprite : game.sprites(type)) {
            sprite.frozen = true;
        }
    }

    @Test
    public void levelOneIsFinishedByFixingEveryToiletThenTakingTheExit() throws Exception {
        GameDriver game = GameDriver.start(false);
        game.command(game.data.cmdRetry);
        game.keys(GameDriver.FIRE);
        // From the title, Retry opens the main menu and FIRE on play opens level select, screen 6.
        // DOWN picks level 1, whose intro is screen 7.
        assertEquals(6, game.renderer.screenId);
        game.keys(GameDriver.DOWN, GameDriver.FIRE);
        assertEquals(7, game.renderer.screenId);
        assertTrue(game.renderer.textLines.elementAt(0).toString().startsWith("Level 1"));
        game.keys(GameDriver.FIRE);
        assertEquals(0, game.renderer.screenId);
        assertTrue(game.renderer.countingDown);
        // The player starts on a free tile, code 0, and the countdown is still running when play
        // is shown.
        assertEquals(0, game.renderer.map[game.renderer.player.tileRow][game.renderer.player.tileCol]);
        assertEquals(3, game.sprites("enemy").size());
        game.endCountdown();
        freeze(game, "enemy");
        synchronized (game.renderer) {
            // No beer may turn up by chance before the test fetches one.
            game.renderer.types = null;
        }

        // repairsNeeded is 4 to 6, with one broken toilet tile 567 per repair.
        int toilets = game.renderer.repairsNeeded;
        List<int[]> broken = game.tiles(567);
        assertEquals(toilets, broken.size());
        // The exit tile can be entered, yet the screen stays on play, screen 0, while any toilet
        // is still broken.
        assertTrue("the exit needs every toilet fixed", game.step(game.find(-1)));
        assertEquals(0, game.renderer.screenId);
        // Each tool tile 570 can be walked onto, giving one tool per toilet.
        for (int[] tool : game.tiles(570)) {
            assertTrue(game.step(tool));
        }
        assertEquals(toilets, game.renderer.toolCount);
        for (int i = 0; i < toilets; i++) {
            int[] toilet = broken.get(i);
            // Stepping onto the right half, 569, of a broken toilet is refused, but it turns the
            // toilet into 568 and 571.
            assertFalse(game.step(new int[] {toilet[0], toilet[1] + 1}));
            assertEquals(568, game.renderer.map[toilet[0]][toilet[1]]);
            assertEquals(571, game.renderer.map[toilet[0]][toilet[1] + 1]);
            // After every second repair except the last, the player needs a beer. With 5 toilets
            // this check runs at i = 1 and 3, and with 4 only at i = 1. The next toilet stays
            // broken until a beer sprite is activated.
            if (i % 2 == 1 && i < toilets - 1) {
                assertEquals("I need a beer", game.renderer.hint);
                int[] next = broken.get(i + 1);
                game.step(next);
                assertEquals("no repair before the beer", 567, game.renderer.map[next[0]][next[1]]);
                new Sprite(game.renderer, "beer", null, 0, 0, 0).activate();
                assertFalse(game.renderer.needBeer);
            }
        }
        assertEquals(toilets, game.renderer.repairsDone);
        assertEquals("find the way out", game.renderer.hint);

        // With every toilet repaired, the exit ends the level on screen 9, with a level time in
        // slot 1 and in the text.
        game.step(game.find(-1));
        assertEquals(9, game.renderer.screenId);
        assertTrue(game.renderer.scores[1] > 0);
        assertTrue(game.renderer.textLines.contains("level time:"));
    }

    @Test
    public void levelTwoIsFinishedByFindingEveryItemThenTakingTheExit() throws Exception {
        GameDriver game = GameDriver.start(false);
        game.play(2);
        assertEquals(2, game.renderer.levelMode);
        List<Sprite> items = game.sprites("item");
        assertEquals(game.renderer.itemsNeeded, items.size());
        // The layout always holds mud, 444, and lake tiles such as 5.
        assertFalse(game.tiles(444).isEmpty());
        assertFalse(game.tiles(5).isEmpty());

        assertTrue(game.step(game.find(-1)));
        assertEquals("the exit needs every item", 0, game.renderer.screenId);
        // Each item is activated under the lock as if found. The hint may change later, so the
        // test polls for it rather than checking it at once.
        for (Sprite item : items) {
            synchronized (game.renderer) {
                item.activate();
            }
        }
        GameDriver.waitFor(() -> "find the exit".equals(game.renderer.hint));
        assertEquals(game.renderer.itemsNeeded, game.renderer.itemsFound);
        game.step(game.find(-1));
        assertEquals(9, game.renderer.screenId);
    }

    @Test
    public void levelThreeIsFinishedWhenTheFourMembersStandOnTheStage() throws Exception {
        GameDriver game = GameDriver.start(false);
        game.play(3);
        List<Sprite> band = game.sprites("follow");
        assertEquals(4, band.size());
        assertEquals(3, game.sprites("stalk").size());
        freeze(game, "stalk");

        // Activating a band member makes it follow the player. Once a stalker has been activated,
        // another member does not join, and its follow level stays -1.
        synchronized (game.renderer) {
            band.get(0).activate();
            assertTrue("follows the player", band.get(0).getFollowTimeLevel() > 0);
            game.sprites("stalk").get(0).activate();
            band.get(1).activate();
            assertEquals("no member joins while a stalker talks", -1, band.get(1).getFollowTimeLevel());
        }

        synchronized (game.renderer) {
            // A flying object that stays past the map's left edge.
            game.renderer.sprites.addElement(new Sprite(game.renderer, "fly", null, -30, 0, 0));
        }
        // find returns the first -1 tile row by row, which is the stage's top left. The stage is 2
        // rows of 5 tiles, so three members fill part of the first row and the fourth goes below.
        int[] stage = game.find(-1);
        for (int i = 0; i < 3; i++) {
            game.moveTo(band.get(i), new int[] {stage[0], stage[1] + i});
        }
        // Three members on the stage make the counter 3 while play goes on. The fourth ends the
        // level, even with the fly still off the map.
        GameDriver.waitFor(() -> game.renderer.counter == 3);
        assertEquals(0, game.renderer.screenId);
        game.moveTo(band.get(3), new int[] {stage[0] + 1, stage[1]});
        GameDriver.waitFor(() -> game.renderer.screenId == 9);
    }

    @Test
    public void pillsSpeedUpMushroomsReverseFliesStunAndFallingObjectsLand() throws Exception {
        GameDriver game = GameDriver.start(false);
        game.command(game.data.cmdRetry);
        // Level select index 2 picks level 2, and the last FIRE leaves its intro.
        game.keys(GameDriver.FIRE, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE, GameDriver.FIRE);
        long countdownEnd = game.renderer.countdownStart;
        GameDriver.waitFor(() -> !game.renderer.countingDown);
        assertTrue("the clock starts when the countdown ends", game.renderer.countdownStart >= countdownEnd);

        GameEngine world = game.renderer;
        // spritesOnField starts at the ten items, not counting the player, so a higher count means
        // at least one random object has spawned.
        GameDriver.waitFor(() -> world.spritesOnField > world.itemsNeeded);
        Sprite player = world.player;
        synchronized (world) {
            // From here on only the test's own objects come.
            world.types = null;
            // At tile (1,1) the player's centre is x = 20 + 10 = 30, with the 20-pixel tiles these
            // numbers imply. Tiles 628 and 629 lie to its right, and column 4 is cleared.
            game.moveTo(player, new int[] {1, 1});
            world.map[1][2] = 628;
            world.map[1][3] = 629;
            world.map[1][4] = 0;
        }
        // Tile 628 refuses the step but sets effect 2. One tick to the right then moves the
        // speed-5 player 10 pixels, from 30 to 40.
        assertFalse(game.step(new int[] {1, 2}));
        assertEquals(2, world.effectType);
        synchronized (world) {
            world.pressedRight = true;
            player.update();
            world.pressedRight = false;
        }
        assertEquals("twice the speed", 40, player.pixelX);
        // Tile 629 sets effect 1, under which right moves left: 40 - 5 = 35. Putting effectUntil
        // in the past lets the engine end the effect.
        game.step(new int[] {1, 3});
        assertEquals(1, world.effectType);
        synchronized (world) {
            world.pressedRight = true;
            player.update();
            world.pressedRight = false;
            world.effectUntil = System.currentTimeMillis() - 1;
        }
        assertEquals("controls reversed", 35, player.pixelX);
        GameDriver.waitFor(() -> world.effectType == 0);

        // The fly starts half a tile above the player, close enough to stun it. The falling object
        // starts well away, at (200, 200).
        Sprite fly = new Sprite(world, "fly", null, player.pixelX, player.pixelY - world.tileHeight / 2, 10);
        Sprite fall = new Sprite(world, "fall", null, 200, 200, 10);
        synchronized (world) {
            world.sprites.addElement(fly);
            world.sprites.addElement(fall);
        }
        GameDriver.waitFor(() -> player.stunUntil > System.currentTimeMillis());
        synchronized (world) {
            world.pressedRight = true;
            player.update();
            world.pressedRight = false;
        }
        assertEquals("a stunned player stands still", 35, player.pixelX);
        // The falling object leaves the list only after landing, with its fall height back at 0.
        GameDriver.waitFor(() -> {
            synchronized (world) {
                return !world.sprites.contains(fall);
            }
        });
        assertEquals(0, fall.fallHeight);
    }

    @Test
    public void pauseMenuResumesSwitchesSoundAndLeavesToMenu() throws Exception {
        GameDriver game = GameDriver.start(false);
        game.play(1);
        assertNull("the pause menu is drawn without the intro image", game.data.screenImage);
        game.command(game.data.cmdPause);
        assertTrue(game.renderer.paused);
        // countdownStart is read at the pause. After 300 ms, DOWN and FIRE switch sound at index 1
        // of the pause menu, and UP and FIRE pick resume.
        long start = game.renderer.countdownStart;
        Thread.sleep(300);
        game.keys(GameDriver.DOWN, GameDriver.FIRE);
        assertEquals("sound: off", game.renderer.menuItems.elementAt(1));
        assertFalse(game.main.soundOn);
        game.keys(GameDriver.UP, GameDriver.FIRE);
        assertFalse(game.renderer.paused);
        assertTrue("paused time is kept off the clock", game.renderer.countdownStart - start >= 300);

        // A pause followed by another command resumes play. The third pause item, menu, leads to
        // screen 4.
        game.command(game.data.cmdPause);
        game.command(game.data.cmdPlay);
        assertFalse("any command resumes", game.renderer.paused);
        game.command(game.data.cmdPause);
        game.keys(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
        assertEquals(4, game.renderer.screenId);
    }

    @Test
    public void fullRunPlaysAllLevelsThenEndScreenAndTotal() throws Exception {
        GameDriver game = GameDriver.start(false);
        // Start mode 0 plays levels 1 to 3 in a row. After each of the first two, Retry on screen
        // 9 opens the next level's intro, screen 7.
        game.play(0);
        for (int level = 1; level < 3; level++) {
            game.finishLevel();
            assertEquals(9, game.renderer.screenId);
            game.command(game.data.cmdRetry);
            assertEquals(7, game.renderer.screenId);
            assertEquals(level + 1, game.renderer.levelMode);
            game.keys(GameDriver.FIRE);
            game.endCountdown();
        }
        // After level 3 the end screen, 14, comes first, and Retry then shows the total on screen
        // 9. Slot 0 holds the sum of the three level times.
        game.finishLevel();
        assertEquals(14, game.renderer.screenId);
        game.command(game.data.cmdRetry);
        assertEquals(9, game.renderer.screenId);
        assertTrue(game.renderer.textLines.contains("total time:"));
        long[] scores = game.renderer.scores;
        assertEquals(scores[1] + scores[2] + scores[3], scores[0]);
    }

    @Test
    public void tilesDecideWhoMayEnterAndVandalsBreakFixedToilets() throws Exception {
        GameDriver game = GameDriver.start(false);
        game.play(1);
        freeze(game, "enemy");
        GameEngine world = game.renderer;
        Sprite vandal = game.sprites("enemy").get(0);
        int[] toilet = game.find(567);
        synchronized (world) {
            // Row 1, columns 2 to 4, become tree 101, mud 444 and code 7001, and no tool is held.
            // step moves from wherever the player already stands.
            world.map[1][2] = 101;
            world.map[1][3] = 444;
            world.map[1][4] = 7001;
            world.toolCount = 0;
        }
        assertFalse(game.step(new int[] {1, 2}));
        assertTrue("the player wades through mud", game.step(new int[] {1, 3}));
        // The vandal, going from (0,0) onto the mud at row 1, column 3, is refused although the
        // player was let in. Row -1 lies outside the map.
        assertFalse(world.canEnter(vandal, 0, 0, 3, 1));
        assertFalse(game.step(new int[] {-1, 3}));
        assertFalse("no repair without a tool", game.step(toilet));
        assertEquals(567, world.map[toilet[0]][toilet[1]]);

        // Stepping onto 7001 is refused, but it gives one tool and clears the tile to 0.
        assertFalse("a spawned tool is picked up", game.step(new int[] {1, 4}));
        assertEquals(1, world.toolCount);
        assertEquals(0, world.map[1][4]);
        game.step(toilet);
        assertEquals(1, world.repairsDone);
        // A vandal is refused entry to a repaired toilet, but the attempt breaks it back to 567
        // and takes the repair off the count.
        assertFalse(world.canEnter(vandal, 0, 0, toilet[1], toilet[0]));
        assertEquals("broken again", 567, world.map[toilet[0]][toilet[1]]);
        assertEquals(0, world.repairsDone);

        synchronized (world) {
            world.map[1][2] = 301;
            world.map[1][5] = 1001;
        }
        // Unlike 301, the 1001 tile can be stepped onto, and the player picks it up.
        assertTrue("a block is picked up", game.step(new int[] {1, 5}));
        game.moveTo(world.player, new int[] {2, 2});
        // moveTo sets pixels only, so the test waits for the tile row and column to follow before
        // FIRE. FIRE then turns the 301 just above the player into 302.
        GameDriver.waitFor(() -> world.player.tileRow == 2 && world.player.tileCol == 2);
        game.keys(GameDriver.FIRE);
        assertEquals("and placed ticks later", 302, world.map[1][2]);
    }
}
