import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator, headless and in-process, and drives it as GameCanvas
 * does: game actions go to handleKey, softkeys to commandAction. Records are kept in files under
 * target/test-home, so a later start can read what an earlier one saved.
 */
final class GameDriver {
    /**
     * Canvas game action codes, as handleKey takes them.
     */
    static final int UP = Canvas.UP, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, DOWN = Canvas.DOWN, FIRE = Canvas.FIRE;
    private static final File HOME = new File("target/test-home").getAbsoluteFile();

    static {
        // Set before the emulator starts, because its file record store lives under user.home.
        System.setProperty("user.home", HOME.getPath());
        // MicroEmulator's own class loader hands the MIDlet's context on to the threads that the
        // MIDlet starts; under the system class loader that the tests need, an inheritable thread
        // local does the same, so the loader thread that Main starts finds its resources.
        try {
            Field contexts = MIDletBridge.class.getDeclaredField("threadMIDletContexts");
            contexts.setAccessible(true);
            contexts.set(null, new InheritableThreadLocal<Object>());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    final Main main;
    final GameEngine renderer;
    final GameState data;

    private GameDriver(Main main) {
        this.main = main;
        this.renderer = main.renderer;
        this.data = main.data;
    }

    /** A new run of the game, with no records left from earlier runs unless keepRecords. */
    static GameDriver start(boolean keepRecords, String... jad) throws Exception {
        if (MIDletBridge.getCurrentMIDlet() instanceof Main) {
            // The game that an earlier test left running ends as the phone would end it.
            GameEngine.gameThread = null;
            MIDletBridge.getCurrentMIDlet().notifyDestroyed();
        }
        if (!keepRecords) {
            // The emulator keeps its record files in this folder, so deleting it gives a start
            // without records.
            delete(new File(HOME, ".microemulator"));
        }
        // --usesystemclassloader lets the tests use Main's fields as the same classes; --rms file
        // keeps records on disk for the next start.
        List<String> args = new ArrayList<>(List.of("--usesystemclassloader", "--rms", "file", "Main"));
        // Only the first jad path is used.
        if (jad.length > 0) {
            args.add("--propertiesjad");
            args.add(jad[0]);
        }
        Headless.main(args.toArray(new String[0]));
        Main main = (Main) MIDletBridge.getCurrentMIDlet();
        // Tests begin only once the game canvas is on display.
        waitFor(() -> main.gameCanvas != null && Display.getDisplay(main).getCurrent() == main.gameCanvas);
        return new GameDriver(main);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Ten second limit, polled every 20 ms; a timeout fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    void keys(int... codes) {
        for (int code : codes) {
            // Runs on the test thread, not through the canvas's key events.
            main.handleKey(code);
        }
    }

    void command(Command command) {
        main.commandAction(command, main.gameCanvas);
    }

    /** From the title through the main menu to the given start mode's level, countdown over. */
    void play(int startMode) throws InterruptedException {
        // Title to main menu, FIRE on "play", DOWN once per start mode in the level list, FIRE to
        // pick it, then FIRE again past the intro.
        command(data.cmdRetry);
        keys(FIRE);
        for (int i = 0; i < startMode; i++) {
            keys(DOWN);
        }
        keys(FIRE, FIRE);
        endCountdown();
    }

    void endCountdown() throws InterruptedException {
        synchronized (renderer) {
            // Set under the renderer's lock, because the game thread reads this field.
            renderer.countdownStart = System.currentTimeMillis();
        }
        waitFor(() -> !renderer.countingDown);
    }

    /** Row and column of each tile with the given code, row by row. */
    List<int[]> tiles(int code) {
        List<int[]> found = new ArrayList<>();
        for (int row = 0; row < renderer.map.length; row++) {
            for (int col = 0; col < renderer.map[row].length; col++) {
                if (renderer.map[row][col] == code) {
                    found.add(new int[] {row, col});
                }
            }
        }
        return found;
    }

    int[] find(int code) {
        // The first such tile in row order; with none found, get throws.
        return tiles(code).get(0);
    }

    /** The player tries to step onto the tile, as Sprite.update asks it. */
    boolean step(int[] tile) {
        synchronized (renderer) {
            Sprite player = renderer.player;
            // canEnter takes the column before the row, while the tile array holds the row first.
            return renderer.canEnter(player, player.tileCol, player.tileRow, tile[1], tile[0]);
        }
    }

    void moveTo(Sprite sprite, int[] tile) {
        synchronized (renderer) {
            // Centre of the tile.
            sprite.pixelX = tile[1] * renderer.tileWidth + renderer.tileWidth / 2;
            sprite.pixelY = tile[0] * renderer.tileHeight + renderer.tileHeight / 2;
        }
    }

    List<Sprite> sprites(String type) {
        List<Sprite> found = new ArrayList<>();
        synchronized (renderer) {
            for (int i = 0; i < renderer.sprites.size(); i++) {
                Sprite sprite = (Sprite) renderer.sprites.elementAt(i);
                if (sprite.type.equals(type)) {
                    found.add(sprite);
                }
            }
        }
        return found;
    }

    /** Ends the level being played by its own rules, by a step onto the exit or the stage. */
    void finishLevel() throws InterruptedException {
        int level = renderer.levelMode;
        if (level == 3) {
            List<Sprite> band = sprites("follow");
            for (int i = 0; i < band.size(); i++) {
                // The stage's top left -1; members 0 to 3 fill its 2x2 corner.
                int[] stage = find(-1);
                moveTo(band.get(i), new int[] {stage[0] + i / 2, stage[1] + i % 2});
            }
        } else {
            synchronized (renderer) {
                // Marks the level's goals as met, so the exit lets the player through.
                renderer.repairsDone = renderer.repairsNeeded;
                renderer.itemsFound = renderer.itemsNeeded;
            }
            step(find(-1));
        }
        waitFor(() -> renderer.screenId != 0);
        // Either the next level came up, or the end screen 14 after the full run.
        assertTrue(renderer.levelMode > level || renderer.screenId == 14);
    }
}
