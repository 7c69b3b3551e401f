import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Builds a level on the renderer and the shared state, laid out anew each time, and then starts
 * play. The map is a grid of blocks of 2x2 tiles inside a border of trees, with a free row and
 * column of path between the blocks. A block holds obstacles, a toilet, water, mud, the exit or
 * the stage; features two blocks wide also cover the path column between them. Every tile of a
 * block touches a path row, so the whole level can be walked.
 */
final class LevelLoader {
    private static final int BLOCKS = 6;
    /**
     * 21 tiles: a border and a path row, then two tiles and one path per block, then the border.
     * Block 5 covers rows 17 and 18, row 19 is path and row 20 is border.
     */
    private static final int SIZE = BLOCKS * 3 + 3;
    // Obstacle codes of each level, drawn by GameEngine.drawMap from the level's images.
    private static final int[][] OBSTACLES = {null, {101, 102, 103, 104}, {101, 105, 106, 107}, {101, 200, 201, 202}};
    /**
     * Index 0 of these tables is never read, as the level is 1 to 3.
     */
    private static final String[][] SPAWN_TYPES = {null, {"tool", "beer", "pill", "mushroom", "fly"},
            {"pill", "mushroom", "fly"}, {"beer", "pill", "mushroom", "fly"}};
    private static final int[] BACKGROUNDS = {0, 5025616, 9075037, 5025616};
    // A lake with an island in its middle, drawn by the four inner corners, and a round pond.
    private static final int[][] LAKE = {{6, 13, 12, 5, 7}, {8, 11, 10, 15, 9}};
    private static final int[][] POND = {{6, 7}, {8, 9}};
    private static final int[][] MUD = {{444, 444}, {444, 444}};
    /**
     * The stage shares the exit's code -1. Level 3 gets no exit, so there -1 is only the stage.
     */
    private static final int[][] STAGE = {{-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}};

    private final Main app;
    private final int level;
    private GameEngine world;
    private int[][] map;
    // Blocks without a feature yet, as row * BLOCKS + column.
    private final Vector freeBlocks = new Vector();

    LevelLoader(Main owner, int levelMode) {
        app = owner;
        level = levelMode;
    }

    public final void load() {
        GameState state = app.data;
        world = app.renderer;
        for (int i = 0; i < state.images.length; i++) {
            try {
                state.images[i] = Image.createImage("/game/level" + level + "/" + i + ".png");
            } catch (Exception e) {
                // The level does not draw this image.
                state.images[i] = null;
            }
        }

        // A new grid on each load; the engine draws the same array this fills.
        map = new int[SIZE][SIZE];
        world.map = map;
        for (int i = 0; i < SIZE; i++) {
            // Trees on all four edges. These tiles are never 0, so freeTile never lands on them.
            map[0][i] = map[SIZE - 1][i] = map[i][0] = map[i][SIZE - 1] = 101;
        }
        for (int block = 0; block < BLOCKS * BLOCKS; block++) {
            freeBlocks.addElement(new Integer(block));
        }

        // Wide features are taken first, while many blocks are still free: takeBlock(2) draws
        // until it finds a free block whose right neighbour is free too.
        if (level == 1) {
            world.repairsNeeded = 4 + GameEngine.randomInt(3);
            for (int i = 0; i < world.repairsNeeded; i++) {
                int[] tile = takeBlock(1);
                map[tile[0]][tile[1]] = 567;
                // The toilet's right half. Blocks are two tiles wide, so it stays inside the
                // block.
                map[tile[0]][tile[1] + 1] = 569;
            }
        } else if (level == 2) {
            fill(takeBlock(2), LAKE);
            fill(takeBlock(2), LAKE);
            fill(takeBlock(1), POND);
            for (int i = 0; i < 3; i++) {
                fill(takeBlock(1), MUD);
            }
        } else {
            fill(takeBlock(2), STAGE);
        }
        if (level != 3) {
            int[] tile = takeBlock(1);
            // The exit goes on one random tile of its block.
            map[tile[0] + GameEngine.randomInt(2)][tile[1] + GameEngine.randomInt(2)] = -1;
        }
        // Every block left over gets obstacles on some of its tiles. Each tile touches a path, so
        // no obstacle cuts the map.
        while (freeBlocks.size() > 0) {
            int[] tile = takeBlock(1);
            for (int i = 0; i < 4; i++) {
                if (GameEngine.randomInt(2) == 0) {
                    map[tile[0] + i / 2][tile[1] + i % 2] = OBSTACLES[level][GameEngine.randomInt(OBSTACLES[level].length)];
                }
            }
        }
        // Tools are placed after the obstacles, so they only land on tiles that are still empty.
        for (int i = 0; level == 1 && i < world.repairsNeeded; i++) {
            // One tool for each toilet.
            int[] tile = freeTile();
            map[tile[0]][tile[1]] = 570;
        }

        // Sprites come last, so each one starts on a tile with no feature, obstacle or tool.
        world.sprites = new Vector();
        world.player = addSprite("player", null, state.playerImages[0], 5);
        if (level == 1) {
            for (int i = 0; i < 3; i++) {
                addSprite("enemy", null, state.enemyImages[0], 3);
            }
        } else if (level == 2) {
            world.itemsNeeded = 10;
            for (int i = 0; i < world.itemsNeeded; i++) {
                addSprite("item", "" + i, state.images[13], 0);
            }
        } else {
            for (int i = 0; i < world.directions.length; i++) {
                addSprite("follow", null, state.bandImages[0], 3).offsetIndex = i;
            }
            for (int i = 0; i < 3; i++) {
                addSprite("stalk", null, state.enemyImages[0], 3);
            }
        }

        // Counts every sprite but the player.
        world.spritesOnField = world.sprites.size() - 1;
        world.types = SPAWN_TYPES[level];
        world.mapWidth = SIZE * world.tileWidth;
        world.mapHeight = SIZE * world.tileHeight;
        // The engine outlives a level, so each count is reset here.
        world.scrollX = 0;
        world.scrollY = 0;
        world.itemsFound = 0;
        world.repairsDone = 0;
        world.toolCount = 0;
        world.needBeer = false;
        state.bgColor = BACKGROUNDS[level];
        // The intro image is done with; the pause menu is drawn without it.
        state.screenImage = null;

        world.waitingSync = false;
        // Play starts only once every field above is set.
        app.startGameplay(level);
    }

    /**
     * Takes a random free block, or two side by side, and returns its top left tile.
     */
    private int[] takeBlock(int width) {
        while (true) {
            Integer block = (Integer) freeBlocks.elementAt(GameEngine.randomInt(freeBlocks.size()));
            Integer next = new Integer(block.intValue() + 1);
            // The column test keeps a pair from wrapping from the end of one block row to the
            // start of the next.
            if (width == 1 || (block.intValue() % BLOCKS < BLOCKS - 1 && freeBlocks.contains(next))) {
                freeBlocks.removeElement(block);
                if (width == 2) {
                    freeBlocks.removeElement(next);
                }
                // Example: block 7 is block row 1, block column 1, with its top left tile at (5,
                // 5).
                return new int[] {2 + block.intValue() / BLOCKS * 3, 2 + block.intValue() % BLOCKS * 3};
            }
        }
    }

    private void fill(int[] tile, int[][] codes) {
        for (int row = 0; row < codes.length; row++) {
            for (int col = 0; col < codes[row].length; col++) {
                map[tile[0] + row][tile[1] + col] = codes[row][col];
            }
        }
    }

    private int[] freeTile() {
        int row;
        int col;
        do {
            row = GameEngine.randomInt(SIZE);
            col = GameEngine.randomInt(SIZE);
        } while (map[row][col] != 0);
        return new int[] {row, col};
    }

    private Sprite addSprite(String type, String label, Image image, int speed) {
        int[] tile = freeTile();
        // The position is the tile's top left pixel, with x from the column and y from the row.
        Sprite sprite = new Sprite(world, type, label, tile[1] * world.tileWidth, tile[0] * world.tileHeight, speed);
        sprite.setImage(image);
        world.sprites.addElement(sprite);
        return sprite;
    }
}
