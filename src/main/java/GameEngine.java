/*
 * Runs a tile-map game on a MIDP canvas: a thread wakes every 50 ms and, while screen 0 is shown
 * and not paused, advances sprites, spawns, the clock and the level goals; otherwise it only
 * scrolls a checkered background, and either way it then repaints. paint picks a drawing routine
 * from screenId, and all of them share the static canvas sizes and the GameState in state. Tile
 * codes in map get their rules from canEnter, which sprites ask before moving and which edits the
 * map and goal counters, and their look from drawMap. Levels finish by repairs (mode 1), items
 * (mode 2) or followers on exits (mode 3). resetLevel clears the counters; beginLevel, which needs
 * player, starts a three-second countdown.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine implements Runnable {
    /**
     * One generator shared by every randomInt call, which picks spawn cells, sprite types and fall
     * timing.
     */
    private static final Random random = new Random();
    /**
     * Static, so every engine instance shares the app, the GameState and the loop thread, and the
     * constructor overwrites them.
     */
    public static Main mainApp;
    public static GameState state;
    /**
     * run keeps looping only while the current thread is the one stored here, so replacing it or
     * setting it to null ends the earlier loop after its current pass.
     */
    public static Thread gameThread;

    /**
     * Canvas size is read once in the constructor; viewWidth and viewHeight are the text area
     * derived from it in startGame, and screen 7 rewrites viewHeight each time it paints.
     */
    public static int screenWidth, screenHeight, viewWidth, viewHeight;

    /**
     * Lines produced by wrapText, drawn by drawPage and by screen 7 starting at state.pageStart.
     */
    public Vector textLines = null;
    public Vector menuItems = null;
    /**
     * Row of the menu highlight in drawMenu, set to the starting row by setMenuItems.
     */
    public int cursor = 0;
    /**
     * Number of rows drawMenu lays out and draws; setMenuItems sets it to the list size.
     */
    public int itemCount = 3;
    /**
     * Toggled after each 567 tile is drawn, so that tile alternates between the two halves of its
     * image from one draw to the next.
     */
    int flip = 0;
    private int menuWidth = 100;
    /**
     * When true the unstunned player is drawn only on even ticks, so it blinks.
     */
    boolean flash = false;
    /**
     * Flips between 0 and 1 on every loop pass on the play and score screens and settles at 0
     * elsewhere; blinking text, the countdown, the exit label's bob and the menu highlight all key
     * off it.
     */
    int tick = 0;
    /**
     * Cycles 0 to 3, one step per update, choosing which quarter of images[20] is shown above
     * expiring sprites.
     */
    int animStep = 0;
    /**
     * Selects what paint draws; 0 is the play screen that run also steps, and the initial 5 draws
     * state.screenImage centred.
     */
    int screenId = 5;
    /**
     * Tile codes indexed [row][col]: 0 is free, negative codes are exits, and positive codes block
     * unless canEnter has a case for them.
     */
    int[][] map;
    /**
     * Pixel offsets added to map coordinates when drawing; beginLevel keeps them between the
     * map-size limit and 0.
     */
    int scrollX = 0;
    int scrollY = 0;
    int mapWidth = 0;
    int mapHeight = 0;
    /**
     * Cell size drawMap uses; spawning converts cells to pixels with mainApp.renderer's tile size
     * instead.
     */
    int tileWidth = 20;
    int tileHeight = 18;
    Vector sprites;
    /**
     * Kept in step with sprites: each spawn adds one and each removal of an expired sprite
     * subtracts one; spawning stops at 20.
     */
    public int spritesOnField = 0;
    /**
     * Mode 2 goal: itemsFound rises when an expired sprite of type "item" is removed, and exits
     * end the level once it reaches itemsNeeded.
     */
    int itemsNeeded = 0;
    int itemsFound = 0;
    /**
     * Sprite type names spawnSprite chooses from; while null, neither spawn method adds anything.
     */
    String[] types;
    Sprite player;
    /**
     * Raised when the player steps on a 1001 tile and spent by placeBlock.
     */
    int counter = 0;
    /**
     * Added to every sprite's followUntil during the next sortSprites and then cleared, so each
     * value applies once.
     */
    int speedBoost = 0;
    /**
     * Mode 1 goal: repairTile raises repairsDone and spends one of toolCount, while enemies
     * stepping on repaired tiles lower it again.
     */
    int repairsNeeded = 0;
    int repairsDone = 0;
    int toolCount = 0;
    /**
     * applyEffect sets effectType for 10 seconds; update clears it once effectUntil has passed.
     */
    int effectType = 0;
    long effectUntil = 0L;
    /**
     * Set after every second repair; while true repairTile does nothing.
     */
    boolean needBeer = false;
    /**
     * Shown in a boxed strip at the bottom of the play screen whenever it is not empty.
     */
    String hint = "";
    /**
     * The sprite drawn with "bla" above it on even ticks.
     */
    Sprite talkingSprite = null;
    /**
     * Next time spawnFallingSprite runs; 0 makes it run on the first update after the countdown.
     */
    long nextFallTime = 0L;
    /**
     * Four unit offsets; the length of this array also sets how many followers mode 3 needs on
     * exit tiles.
     */
    int[][] directions = {{0, -1}, {-1, 0}, {1, 0}, {0, 1}};
    /**
     * startMode is the level passed to resetLevel; levelMode is the rule set in force, with 0
     * mapped to 1.
     */
    int startMode = 0;
    int levelMode = 1;
    /**
     * While true, paint shows only "please wait".
     */
    boolean waitingSync = false;
    /**
     * One time per level, cleared by resetLevel; drawScores blinks the row whose name and time
     * match the entry for the selected level.
     */
    public long[] scores = {0L, 0L, 0L, 0L};

    /**
     * During the countdown it holds when the countdown ends; afterwards it is the level's start
     * time, pushed later by pauses and by placeBlock, and the clock shows now minus this value.
     */
    public long countdownStart;
    /**
     * When the pause began, used to shift countdownStart on resume.
     */
    public long pausedTime;
    /**
     * Direction keys held; cleared on pause, resume and level start so a key held across them does
     * not carry over.
     */
    public boolean pressedLeft = false;
    public boolean pressedRight = false;
    public boolean pressedUp = false;
    public boolean pressedDown = false;
    public boolean paused = false;
    public boolean gameOver = false;
    public boolean countingDown = false;
    /**
     * Earliest time for the next spawnSprite attempt; 0 allows one at once.
     */
    private long nextSpawnTime = 0;

    /**
     * Stores the app and state in the statics and sizes the view to the whole canvas until
     * startGame shrinks it.
     */
    GameEngine(Main mainScr, GameState state) {
        mainApp = mainScr;
        this.state = state;
        screenWidth = mainScr.gameCanvas.getWidth();
        viewWidth = screenWidth;
        screenHeight = mainScr.gameCanvas.getHeight();
        viewHeight = screenHeight;
    }

    public final void startGame() {
        // Screens up to 150 by 150 lose a 10-pixel margin; larger ones keep 80 percent, rounded
        // down to a tenth first, so a 176 by 208 canvas gives a 136 by 160 view.
        if (this.screenWidth <= 150 && this.screenHeight <= 150) {
            this.viewWidth = this.screenWidth - 10;
            this.viewHeight = this.screenHeight - 10;
        } else {
            this.viewWidth = (this.screenWidth / 10) * 8;
            this.viewHeight = (this.screenHeight / 10) * 8;
        }

        // One row is held back, e.g. 160 / 10 - 1 = 15 rows for a 10-pixel line height.
        state.visibleRows = this.viewHeight / state.lineHeight - 1;

        // Storing the new thread ends any loop already running, since run exits once gameThread no
        // longer refers to its own thread.
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    // Orders the sprites by their y position and activates sprites that come close to the player.
    private Vector sortSprites(Vector vector) {
        // Sorts by descending pixelY with an insertion sort and empties the vector passed in; it
        // needs at least one sprite, since elementAt(0) throws on an empty vector. Each sprite
        // goes before the first sorted sprite with a smaller y, so y values 30, 50, 40 build [30],
        // then [50, 30], then [50, 40, 30]. Closeness to the player, under 20 pixels on both axes,
        // is checked only against sprites passed before the insertion point.
        Vector sorted = new Vector();
        Sprite first = (Sprite) vector.elementAt(0);
        first.followUntil += this.speedBoost;
        sorted.addElement(first);
        vector.removeElementAt(0);

        while (vector.size() > 0) {
            Sprite sprite = (Sprite) vector.firstElement();
            sprite.followUntil += this.speedBoost;

            int x = sprite.pixelX;
            int y = sprite.pixelY;
            boolean inserted = false;

            for(int index = 0; index < sorted.size(); ++index) {
                Sprite other = (Sprite)sorted.elementAt(index);
                int otherX = other.pixelX;
                int otherY = other.pixelY;
                if (Math.abs(x - otherX) < 20 && Math.abs(y - otherY) < 20) {
                    if (other.isPlayer) {
                        sprite.activate();
                    } else if (sprite.isPlayer) {
                        other.activate();
                    }
                }

                if (sprite != null && y > otherY) {
                    sorted.insertElementAt(sprite, index);
                    // The sprite being placed is always the head of the input vector, so removing
                    // element 0 removes it.
                    vector.removeElementAt(0);
                    inserted = true;
                    break;
                }
            }

            // A sprite whose y is no larger than that of every sorted sprite goes to the end.
            if (!inserted) {
                sorted.addElement(sprite);
                vector.removeElementAt(0);
            }
        }

        // The boost has now reached every sprite once.
        this.speedBoost = 0;
        return sorted;
    }

    /**
     * Clears per-level counters, flags and all four scores, rebuilds the menu from state.soundMenu
     * with the cursor on row 0, and returns the rule set to use. The map, sprites, hint and
     * counter are left as they are; beginLevel clears hint and counter.
     */
    public final int resetLevel(int level) {
        state.screenImage = null;
        this.menuItems = this.setMenuItems(state.soundMenu, 0, false);

        for(int index = 0; index < this.scores.length; ++index) {
            this.scores[index] = 0L;
        }

        this.startMode = level;
        // Level 0 plays as mode 1; any other value is used as the mode itself.
        this.levelMode = this.startMode == 0 ? 1 : this.startMode;
        this.spritesOnField = 0;
        this.itemsNeeded = 0;
        this.itemsFound = 0;
        this.speedBoost = 0;
        this.repairsNeeded = 0;
        this.repairsDone = 0;
        this.toolCount = 0;
        this.effectType = 0;
        this.effectUntil = 0L;
        this.pressedLeft = false;
        this.pressedRight = false;
        this.pressedUp = false;
        this.pressedDown = false;
        this.paused = false;
        this.gameOver = false;
        this.countingDown = false;
        this.nextSpawnTime = 0;
        return this.levelMode;
    }

    /**
     * Leaves only the pause command, starts a three-second countdown, centres the view on the
     * player when needed and switches to the play screen.
     */
    public final void beginLevel() {
        mainApp.clearCommands();
        mainApp.gameCanvas.addCommand(state.cmdPause);

        hint = "";
        paused = false;
        gameOver = false;
        countingDown = true;
        pressedLeft = false;
        pressedRight = false;
        pressedUp = false;
        pressedDown = false;
        talkingSprite = null;
        // Holds the countdown's end time until update sees it pass and resets it to the start of
        // play.
        countdownStart = System.currentTimeMillis() + 3000L;

        counter = 0;

        // Only a player more than screenWidth - 30 pixels from the left moves the view; the offset
        // centres the player and is clamped to [screenWidth - mapWidth, 0]. With a 176-pixel
        // screen, a 400-pixel map and the player at 300, scrollX is 88 - 300 = -212, inside the
        // -224 limit.
        if (player.pixelX > screenWidth - 30) {
            scrollX = screenWidth / 2 - player.pixelX;
            if (scrollX > 0) {
                scrollX = 0;
            } else if (scrollX < screenWidth - mapWidth) {
                scrollX = screenWidth - mapWidth;
            }
        }

        // The same clamping applies vertically against mapHeight.
        if (player.pixelY > screenHeight - 30) {
            scrollY = screenHeight / 2 - player.pixelY;
            if (scrollY > 0) {
                scrollY = 0;
            } else if (scrollY < screenHeight - mapHeight) {
                scrollY = screenHeight - mapHeight;
            }
        }

        setScreen(0);
    }

    public final void paint(Graphics g) {
        // Screens other than play and the first title get a light fill with darker 30-pixel
        // squares; alternate columns shift down by 30 so the squares form a checkerboard, moved by
        // GameState.bgScroll.
        if (screenId != 0 && screenId != 5) {
            g.setColor(11456255);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(10075378);
            // Starting at 2 leaves the first column unshifted, since 2 % 2 is 0.
            int column = 2;

            for(int x = GameState.bgScroll[0]; x < screenWidth; x += 30) {
                for(int y = GameState.bgScroll[1] + column % 2 * 30; y < screenHeight; y += 60) {
                    g.fillRect(x, y, 30, 30);
                }

                ++column;
            }
        } else {
            g.setColor(state.bgColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }

        if (waitingSync) {
            drawText("please wait", g, screenWidth / 2 - textWidth("please wait") / 2, screenHeight / 2 - state.lineHeight / 2, 0);
        } else {
            switch (screenId) {
                case 0:
                    drawMap(g);
                    break;
                case 1:
                    drawScores(g);
                    break;
                case 2:
                    drawMenu(g);
                    break;
                case 3:
                    drawPage(g, true);
                    break;
                case 4:
                    drawMenu(g);
                    break;
                case 5:
                    drawTitleImage(g);
                    break;
                case 6:
                    drawMenu(g);
                    break;
                case 7:
                    // Screen 7 puts state.screenImage in the bottom-right corner and a text page
                    // over it.
                    if (state.screenImage != null) {
                        g.drawImage(state.screenImage, screenWidth - state.screenImage.getWidth() - 5, screenHeight - state.screenImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                    }

                    try {
                        // Two more lines than drawPage shows; this also changes the viewHeight
                        // other screens use.
                        viewHeight = (state.visibleRows + 2) * state.lineHeight;
                        int x = screenWidth / 2 - viewWidth / 2;
                        int y = screenHeight / 2 - viewHeight / 2;

                        // Indexes past the end of textLines throw and are skipped one line at a
                        // time.
                        for(int line = state.pageStart; line <= state.pageStart + state.visibleRows + 1; ++line) {
                            try {
                                drawText((String)textLines.elementAt(line), g, x, y + state.lineHeight * (line - state.pageStart), 0);
                            } catch (Exception e) {
                            }
                        }
                    } catch (Exception e) {
                        showError("" + e);
                    }
                    break;
                case 8:
                    drawPage(g, false);
                    break;
                case 9:
                    drawPage(g, true);
                    break;
                case 10:
                    drawMenu(g);
                    break;
                default:
                    break;
                case 12:
                    drawPage(g, false);
                    break;
                case 13:
                    drawNameEntry(g);
                    break;
                case 14:
                    drawTitleImage(g);
                    break;
                case 16:
                    drawPage(g, false);
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Turns the pair at (row, col) and (row, col + 1) into 568 and 571 if repairs remain, a tool
     * is held and needBeer is false, stunning the player for 2 seconds. With repairsNeeded 3, the
     * first repair sets no hint, the second sets needBeer, and the third says "find the way out";
     * the completion check comes first, so with repairsNeeded 4 the fourth repair sets no beer.
     */
    private void repairTile(int row, int col) {
        String text;
        if (repairsDone < repairsNeeded && toolCount > 0 && !needBeer) {
            map[row][col] = 568;
            map[row][col + 1] = 571;
            player.stepCount = 0;
            player.stunUntil = System.currentTimeMillis() + 2000L;
            --toolCount;
            ++repairsDone;
            if (repairsDone == repairsNeeded) {
                text = "find the way out";
            } else if (repairsDone > 0 && repairsDone % 2 == 0) {
                needBeer = true;
                text = "I need a beer";
            } else {
                // Odd-numbered repairs leave the current hint unchanged.
                return;
            }

            hint = text;
        }
    }

    /**
     * Clears the tile, starts a 10-second effect and stops any sprite talking; a cell outside the
     * map is ignored, but talkingSprite is still cleared.
     */
    private void applyEffect(int effect, int col, int row) {
        try {
            map[row][col] = 0;
            effectType = effect;
            effectUntil = System.currentTimeMillis() + 10000L;
        } catch (Exception e) {
        }

        talkingSprite = null;
    }

    /**
     * Returns whether sprite may move from (currentCol, currentRow) into (col, row), changing the
     * map and counters on the way. Branches are tested in order and the first match decides, so
     * player-only codes come before the general ranges: 130 and 444 let the player through but
     * stop everyone else through the non-negative rule. Any exception, such as a cell outside the
     * map, returns false, so the map edge acts as a wall.
     */
    final boolean canEnter(Sprite sprite, int currentCol, int currentRow, int col, int row) {
        try {
            // Picks up a block for placeBlock; the player moves onto the now free cell.
            if (sprite == player && map[row][col] == 1001) {
                ++counter;
                map[row][col] = 0;
                return true;
            } else if (sprite == player && map[row][col] == 130) {
                return true;
            } else if (sprite == player && map[row][col] == 444) {
                return true;
            } else if (sprite == player && map[row][col] == 567) {
                repairTile(row, col);
                return false;
            } else if (sprite == player && map[row][col] == 569) {
                repairTile(row, col - 1);
                return false;
            } else if (sprite == player && map[row][col] == 7001) {
                ++toolCount;
                map[row][col] = 0;
                return false;
            } else if (sprite == player && map[row][col] == 628) {
                applyEffect(2, col, row);
                return false;
            } else if (sprite == player && map[row][col] == 629) {
                applyEffect(1, col, row);
                return false;
            } else if (sprite.type.equals("enemy") && map[row][col] == 568) {
                if (repairsDone > 0 && repairsDone < repairsNeeded) {
                    map[row][col] = 567;
                    map[row][col + 1] = 569;
                    --repairsDone;
                }

                return false;
            } else if (sprite.type.equals("enemy") && map[row][col] == 571 && repairsDone > 0) {
                if (repairsDone > 0 && repairsDone < repairsNeeded) {
                    map[row][col - 1] = 567;
                    map[row][col] = 569;
                    --repairsDone;
                }

                return false;
            } else if (map[row][col] >= 500 && map[row][col] <= 510) {
                if (sprite == player) {
                    player.onPickup("item", map[row][col] - 500);
                    map[row][col] = 0;
                }

                return true;
            } else if (map[row][col] == 570 && sprite == player) {
                ++toolCount;
                map[row][col] = 0;
                return true;
            } else if (map[row][col] == 0) {
                if (currentCol == col && currentRow == row) {
                    return true;
                } else if (map[row][col] == 1) {
                    return false;
                } else {
                    return true;
                }
            } else if (map[row][col] >= 0) {
                return false;
            } else {
                // Negative codes are exits: anyone may enter, and the player ends the level when
                // the mode's goal is met; mode 1 needs repairsDone at least repairsNeeded, so a
                // level needing none ends on first contact. Mode 3 is ended by update instead.
                if (sprite == player && (levelMode == 1 && repairsDone >= repairsNeeded || levelMode == 2 && itemsFound >= itemsNeeded)) {
                    mainApp.onLevelComplete();
                }

                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Spends one collected block to set the tile above the player, or failing that the one above
     * and to the left, to 302, provided that tile is already 301 or 302. It resets the player's
     * pose, puts expiresAt a second in the past and adds 5 seconds to countdownStart, which takes
     * 5 seconds off the displayed time. A cell outside the map throws before the block is spent.
     */
    public final void placeBlock() {
        if (counter > 0) {
            try {
                if (map[player.tileRow - 1][player.tileCol] != 301 && map[player.tileRow - 1][player.tileCol] != 302) {
                    if (map[player.tileRow - 1][player.tileCol - 1] != 301 && map[player.tileRow - 1][player.tileCol - 1] != 302) {
                        return;
                    }

                    --counter;
                    map[player.tileRow - 1][player.tileCol - 1] = 302;
                    player.facing = 1;
                    player.stepCount = 0;
                    player.expiresAt = System.currentTimeMillis() - 1000L;
                    countdownStart += 5000L;
                    return;
                }

                --counter;
                map[player.tileRow - 1][player.tileCol] = 302;
                player.facing = 1;
                player.stepCount = 0;
                player.expiresAt = System.currentTimeMillis() - 1000L;
                countdownStart += 5000L;
            } catch (Exception e) {
            }

        }
    }

    /**
     * Tries one spawn at a random cell; it fails on an occupied cell, with 20 sprites on the field
     * or while types is null, and update retries on the next pass because nextSpawnTime moves only
     * after success. "fly" sprites start at the right edge of the map in the chosen row; the
     * others start on the cell itself.
     */
    private boolean spawnSprite() {
        if (spritesOnField < 20 && types != null) {
            try {
                int col = randomInt(map[0].length);
                int row = randomInt(map.length);
                if (map[row][col] != 0) {
                    return false;
                }

                int typeIndex = randomInt(types.length);
                Sprite sprite;
                if (types[typeIndex].equals("beer")) {
                    sprite = new Sprite(this, types[typeIndex], null, col * mainApp.renderer.tileWidth, row * mainApp.renderer.tileHeight, 0);
                    sprite.setImage(mainApp.data.images[15]);
                } else if (types[typeIndex].equals("fall")) {
                    sprite = new Sprite(this, types[typeIndex], null, col * mainApp.renderer.tileWidth, row * mainApp.renderer.tileHeight, 0);
                    sprite.setImage(mainApp.data.images[15]);
                } else if (types[typeIndex].equals("fly")) {
                    sprite = new Sprite(this, types[typeIndex], null, map[0].length * mainApp.renderer.tileWidth, row * mainApp.renderer.tileHeight, 10);
                    sprite.setImage(mainApp.data.images[14]);
                } else if (types[typeIndex].equals("tool")) {
                    sprite = new Sprite(this, types[typeIndex], null, col * mainApp.renderer.tileWidth, row * mainApp.renderer.tileHeight, 10);
                } else if (types[typeIndex].equals("pill")) {
                    sprite = new Sprite(this, types[typeIndex], null, col * mainApp.renderer.tileWidth, row * mainApp.renderer.tileHeight, 10);
                } else {
                    // A type with no case here counts as a successful spawn without adding a
                    // sprite, so the next try waits a second.
                    if (!types[typeIndex].equals("mushroom")) {
                        return true;
                    }

                    sprite = new Sprite(this, types[typeIndex], null, col * mainApp.renderer.tileWidth, row * mainApp.renderer.tileHeight, 10);
                }

                sprites.addElement(sprite);
                ++spritesOnField;
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Adds a "fall" sprite at a random free cell; an occupied cell or any exception just skips
     * this round, and update schedules the next attempt either way.
     */
    private void spawnFallingSprite() {
        if (spritesOnField < 20 && types != null) {
            try {
                int col = randomInt(map[0].length);
                int row = randomInt(map.length);
                if (map[row][col] == 0) {
                    Sprite sprite = new Sprite(this, "fall", null, col * mainApp.renderer.tileWidth, row * mainApp.renderer.tileHeight, 10);
                    showError("" + state.images[18]);
                    sprite.setImage(state.images[18]);
                    sprites.addElement(sprite);
                    ++spritesOnField;
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * Runs one game step; any exception is logged with a "move:" prefix and ends the step early.
     */
    private void update() {
        if (animStep == 3) {
            animStep = 0;
        } else {
            ++animStep;
        }

        try {
            // When the canvas is no longer shown, music stops and the game pauses with close set,
            // which clears gameThread and so ends the loop until it is resumed.
            if (!mainApp.gameCanvas.isShown()) {
                mainApp.stopMusic();
                togglePause(true);
                return;
            }

            // Before the countdown ends only the final branch runs.
            if (!countingDown) {
                long now = System.currentTimeMillis();
                long elapsed = now - countdownStart;
                Sprite sprite;
                // 3,540,000 ms is 59 minutes of play.
                if (elapsed >= 3540000L) {
                    mainApp.showMessage("You didn't finish this level within 1 hour, the game has quit automatically.", 8);
                }

                // In mode 3 counter is cleared every tick and counts followers standing on exit
                // tiles, and the level ends once four are there (the length of directions). In the
                // other modes it holds the blocks picked up for placeBlock.
                if (levelMode == 3) {
                    counter = 0;
                }

                for(int i = 0; i < sprites.size(); ++i) {
                    sprite = (Sprite)sprites.elementAt(i);
                    if (sprite.isExpired()) {
                        if (sprite.type == "item") {
                            ++itemsFound;
                        }

                        // Stepping i back keeps the element that moves into slot i from being
                        // skipped.
                        sprites.removeElementAt(i--);
                        --spritesOnField;
                        if (levelMode == 2 && itemsFound >= itemsNeeded) {
                            hint = "find the exit";
                        }
                    } else {
                        sprite.update();
                        // Negative tiles are exits, so this counts followers standing on one.
                        if (levelMode == 3 && sprite.type.equals("follow") && map[sprite.tileRow][sprite.tileCol] < 0) {
                            ++counter;
                        }
                    }
                }

                if (levelMode == 3 && counter >= directions.length) {
                    mainApp.onLevelComplete();
                }

                // sortSprites throws on an empty list, so with no sprites the rest of the step is
                // skipped by the catch.
                sprites = sortSprites(sprites);

                // The spawn time is compared through a difference with now, so a time of 0 fires at
                // once. A new spawn time is set only after a spawn reports success.
                if (nextSpawnTime - System.currentTimeMillis() < 0L && spawnSprite()) {
                    nextSpawnTime = System.currentTimeMillis() + 1000L;
                }

                // Falling sprites are tried every 10 to 20 seconds whether or not a free cell
                // turns up.
                if (nextFallTime - System.currentTimeMillis() < 0L) {
                    spawnFallingSprite();
                    nextFallTime = System.currentTimeMillis() + randomInt(10000) + 10000L;
                }

                if (effectUntil - System.currentTimeMillis() < 0L) {
                    effectType = 0;
                }
            } else if (System.currentTimeMillis() >= countdownStart) {
                countingDown = false;
                countdownStart = System.currentTimeMillis();
            }
        } catch (Exception e) {
            showError("move: " + e);
        }
    }

    /**
     * Moves both background offsets one pixel per pass, diagonally; after -60, two 30-pixel
     * squares, they wrap to 0, matching the checkerboard's 60-pixel repeat.
     */
    private static void scrollBackground() {
        if (GameState.bgScroll[0] > -60) {
            GameState.bgScroll[0] = GameState.bgScroll[0] - 1;
        } else {
            GameState.bgScroll[0] = 0;
        }

        GameState.bgScroll[1] = GameState.bgScroll[0];
    }

    /**
     * Each pass waits 50 ms on the engine's own monitor, steps the game or the background, and
     * repaints, blocking in serviceRepaints until paint has run. An interrupt only cuts the wait
     * short; the loop goes on.
     */
    public final void run() {
        Thread thread = Thread.currentThread();

        while(thread == this.gameThread) {
            synchronized(this) {
                try {
                    this.wait(50L);
                    // A paused play screen takes the other branch, so the game does not step and
                    // tick settles at 0.
                    if (screenId == 0 && !paused) {
                        update();
                        tick = tick == 0 ? 1 : 0;
                    } else {
                        scrollBackground();
                        if (screenId == 1) {
                            tick = tick == 0 ? 1 : 0;
                        } else if (tick != 0) {
                            tick /= 2;
                        }
                    }

                    mainApp.gameCanvas.repaint(0, 0, screenWidth, screenHeight);
                    mainApp.gameCanvas.serviceRepaints();
                } catch (InterruptedException e) {
                }
            }
        }

    }

    /**
     * Draws state.screenImage centred, or nothing if it is null.
     */
    private static void drawTitleImage(Graphics g) {
        if (state.screenImage != null) {
            g.drawImage(state.screenImage, screenWidth / 2 - state.screenImage.getWidth() / 2, screenHeight / 2 - state.screenImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Lays out nameGrid as 10-pixel cells centred on screen, with the prompt two lines above and
     * the name typed so far below. Two arrow frames sit at columns 8 and 9 of the last row, and
     * the selection box is one arrow frame wide on the last three columns of that row and one
     * character wide elsewhere.
     */
    private void drawNameEntry(Graphics g) {
        int centerX = screenWidth / 2;
        int top = screenHeight / 2 - (GameState.nameGrid.length * 10) / 2;
        drawText("your name?", g, centerX - textWidth("your name?") / 2, top - 2 * state.lineHeight, 0);
        drawText(state.playerName, g, centerX - textWidth(state.playerName) / 2, top + (GameState.nameGrid.length + 1) * 10, 0);
        int left = screenWidth / 2 - (GameState.nameGrid[0].length() * 10) / 2;

        for(int row = 0; row < GameState.nameGrid.length; ++row) {
            for(int col = 0; col < GameState.nameGrid[row].length(); ++col) {
                drawText(GameState.nameGrid[row].substring(col, col + 1), g, left + col * 10, top + row * 10, 0);
            }
        }

        int iconY = top + (GameState.nameGrid.length - 1) * 10;
        int iconX = left + 80;
        // arrowImage is a strip of six equal frames; drawing it shifted left by k frame widths
        // inside a one-frame clip shows frame k, here frame 1 and then frame 0.
        int frameOffset = state.arrowImage.getWidth() / 6 * 1;
        g.setClip(iconX, iconY, state.arrowImage.getWidth() / 6, state.arrowImage.getHeight());
        g.drawImage(state.arrowImage, iconX - frameOffset, iconY, Graphics.TOP | Graphics.LEFT);
        iconX = left + 90;
        frameOffset = state.arrowImage.getWidth() / 6 * 0;
        g.setClip(iconX, iconY, state.arrowImage.getWidth() / 6, state.arrowImage.getHeight());
        g.drawImage(state.arrowImage, iconX - frameOffset, iconY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        if (state.nameRow == GameState.nameGrid.length - 1 && state.nameCol > GameState.nameGrid[0].length() - 4) {
            g.drawRect(left + state.nameCol * 10 - 1, top + state.nameRow * 10 - 1, state.arrowImage.getWidth() / 6 + 1, state.lineHeight + 1);
        } else {
            g.drawRect(left + state.nameCol * 10 - 1, top + state.nameRow * 10 - 1, textWidth(GameState.nameGrid[state.nameRow].substring(state.nameCol, state.nameCol + 1)) + 2, state.lineHeight + 1);
        }

    }

    /**
     * Shows the selected level's name between two arrow frames, then its table below. Column
     * selectedLevel * 2 of scoreTable holds the name and the next column a time in milliseconds,
     * printed right-aligned through formatTime; rows that would pass the bottom of the screen are
     * skipped.
     */
    private void drawScores(Graphics g) {
        int x = screenWidth / 2 - viewWidth / 2;
        int y = screenHeight / 2 - viewHeight / 2;
        drawText(state.levelNames[state.selectedLevel], g, screenWidth / 2 - textWidth(state.levelNames[state.selectedLevel]) / 2, y, 0);
        g.setClip(screenWidth / 2 - textWidth(state.levelNames[state.selectedLevel]) / 2 - (state.arrowImage.getWidth() / 6) - 5, y, state.arrowImage.getWidth() / 6, state.arrowImage.getHeight());
        g.drawImage(state.arrowImage, screenWidth / 2 - textWidth(state.levelNames[state.selectedLevel]) / 2 - (state.arrowImage.getWidth() / 6) - 5 - state.arrowImage.getWidth() / 6, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(screenWidth / 2 + textWidth(state.levelNames[state.selectedLevel]) / 2 + 5, y, state.arrowImage.getWidth() / 6, state.arrowImage.getHeight());
        g.drawImage(state.arrowImage, screenWidth / 2 + textWidth(state.levelNames[state.selectedLevel]) / 2 + 5 - 0, y, Graphics.TOP | Graphics.LEFT);
        y += 2 * state.lineHeight;

        for(int rank = 0; rank < state.scoreTable.length; ++rank) {
            if (y + state.lineHeight * (rank + 1) < screenHeight) {
                String name = state.scoreTable[rank][state.selectedLevel * 2];
                int score = Integer.parseInt(state.scoreTable[rank][state.selectedLevel * 2 + 1]);
                // The player's own fresh entry blinks.
                if (!name.equals(state.playerName) || score != this.scores[state.selectedLevel] || tick % 2 == 0) {
                    drawText(rank + 1 + ". " + state.scoreTable[rank][state.selectedLevel * 2], g, x, y + state.lineHeight * rank, 0);
                    String time = formatTime(Integer.parseInt(state.scoreTable[rank][state.selectedLevel * 2 + 1]));
                    drawText(time, g, screenWidth - x - textWidth(time), y + state.lineHeight * rank, 0);
                }
            }
        }

    }

    /**
     * Centres a column menuWidth wide; when state.screenImage exists the image and items are
     * centred as one block with a 5-pixel gap, and when it is null the size lookup throws, leaving
     * the items centred alone. The highlight is a red bar on the cursor row raised by tick pixels,
     * so it bobs where tick changes. Drawing stops at the first item that cannot be read.
     */
    private void drawMenu(Graphics g) {
        int x = screenWidth / 2 - menuWidth / 2;
        int y = screenHeight / 2 - (state.lineHeight * itemCount) / 2;

        try {
            g.drawImage(state.screenImage, screenWidth / 2 - state.screenImage.getWidth() / 2, screenHeight / 2 - (state.screenImage.getHeight() + 5 + state.lineHeight * itemCount) / 2, Graphics.TOP | Graphics.LEFT);
            y = screenHeight / 2 - (state.screenImage.getHeight() + 5 + state.lineHeight * itemCount) / 2 + state.screenImage.getHeight() + 5;
        } catch (Exception e) {
        }

        g.setColor(16711680);
        g.fillRect(x, y + cursor * state.lineHeight + -tick, menuWidth, state.lineHeight);

        for(int index = 0; index < itemCount; ++index) {
            try {
                String text = (String)menuItems.elementAt(index);
                int width = textWidth(text);
                drawText(text, g, screenWidth / 2 - width / 2, y + index * state.lineHeight, 0);
            } catch (Exception e) {
                break;
            }
        }

    }

    /**
     * Draws visible rows top to bottom, each row's tiles then that row's sprites, then the status
     * line. Rows run from |scrollY / tileHeight| to seven past the screen and columns from two
     * before |scrollX / tileWidth| to five past it, capped to the map: scrollX -212 with 20-pixel
     * tiles on a 176-pixel screen draws columns 8 to 20. Tiles sit half a tile above their cell. A
     * drawing exception silently ends the map and sprites, but the status line is still drawn.
     */
    private void drawMap(Graphics g) {
        int firstRow = Math.abs(scrollY / tileHeight);
        int lastRow = screenHeight / tileHeight + firstRow + 7;
        if (map.length < lastRow) {
            lastRow = map.length;
        }

        int firstCol = Math.abs(scrollX / tileWidth) - 2;
        if (firstRow < 0) {
            firstRow = 0;
        }

        if (firstCol < 0) {
            firstCol = 0;
        }

        int lastCol = screenWidth / tileWidth + firstCol + 5;
        if (map[0].length < lastCol) {
            lastCol = map[0].length;
        }

        try {
            for (int row = firstRow; row < lastRow; ++row) {
                int tileX;
                int tileY;
                for(int col = firstCol; col < lastCol; ++col) {
                    if (map[row][col] > 0) {
                        tileX = col * tileWidth;
                        tileY = row * tileHeight - tileHeight / 2;
                        // Codes 5 to 9 are shapes in one colour: a full cell, or a quarter of an
                        // ellipse twice the cell's size with its corner in the cell.
                        if (map[row][col] == 5) {
                            g.setColor(694265);
                            g.fillRect(scrollX + tileWidth * col, scrollY + tileHeight * row - tileHeight / 2, tileWidth, tileHeight);
                        } else if (map[row][col] == 6) {
                            g.setColor(694265);
                            g.fillArc(scrollX + tileWidth * col, scrollY + tileHeight * row - tileHeight / 2, tileWidth * 2, tileHeight * 2, 90, 90);
                        } else if (map[row][col] == 7) {
                            g.setColor(694265);
                            g.fillArc(scrollX + tileWidth * col - tileWidth, scrollY + tileHeight * row - tileHeight / 2, tileWidth * 2, tileHeight * 2, 0, 90);
                        } else if (map[row][col] == 8) {
                            g.setColor(694265);
                            g.fillArc(scrollX + tileWidth * col, scrollY + tileHeight * row - tileHeight / 2 - tileHeight, tileWidth * 2, tileHeight * 2, 180, 90);
                        } else if (map[row][col] == 9) {
                            g.setColor(694265);
                            g.fillArc(scrollX + tileWidth * col - tileWidth - 1, scrollY + tileHeight * row - tileHeight / 2 - tileHeight - 1, tileWidth * 2, tileHeight * 2, 270, 90);
                        } else if (map[row][col] == 10) {
                            g.setClip(scrollX + tileWidth * col + 1, scrollY + tileHeight * row - tileHeight / 2 + 1, tileWidth, tileHeight);
                            g.setColor(694265);
                            g.fillRect(scrollX + tileWidth * col, scrollY + tileHeight * row - tileHeight / 2, tileWidth, tileHeight);
                            g.setColor(state.bgColor);
                            g.fillArc(scrollX + tileWidth * col - tileWidth, scrollY + tileHeight * row - tileHeight / 2 - tileHeight, tileWidth * 2, tileHeight * 2, 270, 90);
                        } else if (map[row][col] == 11) {
                            g.setClip(scrollX + tileWidth * col, scrollY + tileHeight * row - tileHeight / 2, tileWidth, tileHeight);
                            g.setColor(694265);
                            g.fillRect(scrollX + tileWidth * col, scrollY + tileHeight * row - tileHeight / 2, tileWidth, tileHeight);
                            g.setColor(state.bgColor);
                            g.fillArc(scrollX + tileWidth * col, scrollY + tileHeight * row - tileHeight / 2 - tileHeight, tileWidth * 2, tileHeight * 2, 180, 90);
                        } else if (map[row][col] == 12) {
                            g.setClip(scrollX + tileWidth * col, scrollY + tileHeight * row - tileHeight / 2, tileWidth, tileHeight);
                            g.setColor(694265);
                            g.fillRect(scrollX + tileWidth * col, scrollY + tileHeight * row - tileHeight / 2, tileWidth, tileHeight);
                            g.setColor(state.bgColor);
                            g.fillArc(scrollX + tileWidth * col - tileWidth, scrollY + tileHeight * row - tileHeight / 2, tileWidth * 2, tileHeight * 2, 0, 90);
                        } else if (map[row][col] == 13) {
                            g.setClip(scrollX + tileWidth * col, scrollY + tileHeight * row - tileHeight / 2, tileWidth, tileHeight);
                            g.setColor(694265);
                            g.fillRect(scrollX + tileWidth * col, scrollY + tileHeight * row - tileHeight / 2, tileWidth, tileHeight);
                            g.setColor(state.bgColor);
                            g.fillArc(scrollX + tileWidth * col, scrollY + tileHeight * row - tileHeight / 2, tileWidth * 2, tileHeight * 2, 90, 90);
                        } else {
                            if (map[row][col] == 15) {
                                g.setColor(694265);
                                g.fillRect(scrollX + tileWidth * col, scrollY + tileHeight * row - tileHeight / 2, tileWidth, tileHeight);
                                if (state.images[16] != null) {
                                    g.drawImage(state.images[16], scrollX + col * tileWidth, scrollY + row * tileHeight - tileHeight / 2, Graphics.TOP | Graphics.LEFT);
                                }
                            } else if (map[row][col] == 101) {
                                if (state.images[0] == null) {
                                    continue;
                                }

                                tileX = col * tileWidth - state.images[0].getWidth() / 2 + 6;
                                tileY = row * tileHeight - state.images[0].getHeight() + tileHeight / 2 - 5;
                                if (scrollX + tileX >= screenWidth || scrollY + tileY >= screenHeight) {
                                    continue;
                                }

                                g.drawImage(state.images[0], scrollX + tileX, scrollY + tileY, Graphics.TOP | Graphics.LEFT);
                            } else if (map[row][col] != 570 && map[row][col] != 7001) {
                                // Codes 102 to 114 use images 1 to 13, and 200 to 210 use images 9
                                // to 19 (code - 191).
                                if (map[row][col] >= 102 && map[row][col] <= 114) {
                                    int imageIndex = map[row][col] - 101;
                                    if (state.images[imageIndex] != null) {
                                        tileX = col * tileWidth;
                                        tileY = row * tileHeight - state.images[imageIndex].getHeight() / 3 * 2;
                                        if (scrollX + tileX < screenWidth && scrollY + tileY < screenHeight) {
                                            g.setClip(scrollX + tileX, scrollY + tileY, state.images[imageIndex].getWidth(), state.images[imageIndex].getHeight());
                                            g.drawImage(state.images[imageIndex], scrollX + tileX, scrollY + tileY, Graphics.TOP | Graphics.LEFT);
                                        }
                                    }
                                } else if (map[row][col] >= 200 && map[row][col] <= 210) {
                                    int imageIndex = map[row][col] - 200 + 9;
                                    if (state.images[imageIndex] != null) {
                                        tileX = col * tileWidth;
                                        tileY = row * tileHeight - state.images[imageIndex].getHeight() / 3 * 2;
                                        if (scrollX + tileX < screenWidth && scrollY + tileY < screenHeight) {
                                            g.setClip(scrollX + tileX, scrollY + tileY, state.images[imageIndex].getWidth(), state.images[imageIndex].getHeight());
                                            g.drawImage(state.images[imageIndex], scrollX + tileX, scrollY + tileY, Graphics.TOP | Graphics.LEFT);
                                        }
                                    }
                                } else if (map[row][col] != 301 && map[row][col] != 302) {
                                    // 628 and 629 share images[17] through a 20-pixel clip: 628
                                    // shows it shifted left by half its width, 629 unshifted.
                                    if (map[row][col] == 628) {
                                        if (state.images[17] != null) {
                                            g.setColor(0);
                                            if (scrollX + tileX < screenWidth && scrollY + tileY < screenHeight) {
                                                g.setClip(scrollX + tileX, scrollY + tileY, 20, state.images[17].getHeight());
                                                g.drawImage(state.images[17], scrollX + tileX - state.images[17].getWidth() / 2, scrollY + tileY, Graphics.TOP | Graphics.LEFT);
                                            }
                                        }
                                    } else if (map[row][col] != 629) {
                                        if (map[row][col] == 444) {
                                            if (state.images[9] != null && scrollX + tileX < screenWidth && scrollY + tileY < screenHeight) {
                                                g.drawImage(state.images[9], scrollX + tileX, scrollY + tileY + 3, Graphics.TOP | Graphics.LEFT);
                                            }
                                        } else if (map[row][col] == 567) {
                                            if (state.images[10] != null) {
                                                tileX = col * tileWidth + 9;
                                                tileY = row * tileHeight - state.images[10].getHeight() + 13;
                                                if (scrollX + tileX < screenWidth && scrollY + tileY < screenHeight) {
                                                    g.setClip(scrollX + tileX, scrollY + tileY, state.images[10].getWidth() / 2, state.images[10].getHeight());
                                                    // Showing alternate halves of images[10] on
                                                    // successive draws animates the broken tile.
                                                    g.drawImage(state.images[10], scrollX + tileX - state.images[10].getWidth() / 2 * (flip % 2), scrollY + tileY, Graphics.TOP | Graphics.LEFT);
                                                    flip = flip == 0 ? 1 : 0;
                                                }
                                            }
                                        } else if (map[row][col] == 568) {
                                            if (state.images[11] == null) {
                                                continue;
                                            }

                                            tileX = col * tileWidth + 9;
                                            tileY = row * tileHeight - state.images[11].getHeight() + 13;
                                            if (scrollX + tileX >= screenWidth || scrollY + tileY >= screenHeight) {
                                                continue;
                                            }

                                            g.drawImage(state.images[11], scrollX + tileX, scrollY + tileY, Graphics.TOP | Graphics.LEFT);
                                        } else if (map[row][col] == 666) {
                                            if (state.images[14] != null) {
                                                tileX = col * tileWidth;
                                                tileY = row * tileHeight - state.images[14].getHeight() + tileHeight / 2;
                                                if (scrollX + tileX < screenWidth && scrollY + tileY < screenHeight) {
                                                    g.setClip(scrollX + tileX, scrollY + tileY, state.images[14].getWidth(), state.images[14].getHeight());
                                                    g.drawImage(state.images[14], scrollX + tileX, scrollY + tileY, Graphics.TOP | Graphics.LEFT);
                                                }
                                            }
                                        } else if (map[row][col] == 1001) {
                                            if (state.images[15] == null) {
                                                continue;
                                            }

                                            tileX = col * tileWidth;
                                            tileY = row * tileHeight - state.images[15].getHeight() / 3 * 2;
                                            if (scrollX + tileX >= screenWidth || scrollY + tileY >= screenHeight) {
                                                continue;
                                            }

                                            g.drawImage(state.images[15], scrollX + tileX, scrollY + tileY, Graphics.TOP | Graphics.LEFT);
                                        }
                                    } else {
                                        if (state.images[17] == null) {
                                            continue;
                                        }

                                        g.setColor(0);
                                        if (scrollX + tileX >= screenWidth || scrollY + tileY >= screenHeight) {
                                            continue;
                                        }

                                        g.setClip(scrollX + tileX, scrollY + tileY, 20, state.images[17].getHeight());
                                        g.drawImage(state.images[17], scrollX + tileX, scrollY + tileY, Graphics.TOP | Graphics.LEFT);
                                    }
                                } else if (state.images[14] != null) {
                                    // Reached for 301 and 302, which show the left and right
                                    // halves of images[14], placed a quarter tile to the left.
                                    tileX = col * tileWidth - tileWidth / 4;
                                    tileY = row * tileHeight - state.images[14].getHeight() / 3 * 2;
                                    if (scrollX + tileX < screenWidth && scrollY + tileY < screenHeight) {
                                        g.setClip(scrollX + tileX, scrollY + tileY, state.images[14].getWidth() / 2, state.images[14].getHeight());
                                        g.drawImage(state.images[14], scrollX + tileX - (map[row][col] - 301) * state.images[14].getWidth() / 2, scrollY + tileY, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                            } else {
                                // Codes 570 and 7001 both use images[19].
                                if (state.images[19] == null) {
                                    continue;
                                }

                                tileX = col * tileWidth;
                                tileY = row * tileHeight - state.images[19].getHeight() / 3 * 2;
                                if (scrollX + tileX >= screenWidth || scrollY + tileY >= screenHeight) {
                                    continue;
                                }

                                g.setClip(scrollX + tileX, scrollY + tileY, state.images[19].getWidth(), state.images[19].getHeight());
                                g.drawImage(state.images[19], scrollX + tileX, scrollY + tileY, Graphics.TOP | Graphics.LEFT);
                            }
                        }

                        g.setClip(0, 0, screenWidth, screenHeight);
                    } else if (map[row][col] == -1) {
                        tileX = col * tileWidth;
                        tileY = row * tileHeight - tileHeight / 2;
                        g.setColor(14942008);
                        g.fillArc(scrollX + tileX - tileWidth, scrollY + tileY + tileHeight / 2, 3 * tileWidth, tileHeight, 0, 360);
                        drawText("exit", g, scrollX + tileX, scrollY + tileY, tick % 2);
                    }
                }

                // Sprites are drawn row by row so that they overlap the map correctly.
                for (int index = sprites.size() - 1; index >= 0; --index) {
                    Sprite sprite = (Sprite)sprites.elementAt(index);
                    int spriteRow = sprite.tileRow;
                    int spriteCol = sprite.tileCol;
                    Image[] frames;
                    if (spriteRow == row && spriteCol >= firstCol && spriteCol < lastCol && (frames = sprite.frames) != null) {
                        // The sprite's frame is hitBox wide and high and is lifted by fallHeight;
                        // frameX and frameY pick column stepCount and row facing - 1 of its sheet.
                        int x = scrollX + sprite.pixelX - sprite.hitBox[0] / 3;
                        int baseY = scrollY + sprite.pixelY;
                        int y = baseY - sprite.hitBox[1] - sprite.fallHeight;
                        int shadowY = baseY - tileHeight;
                        int frameX = sprite.stepCount * sprite.hitBox[0];
                        int frameY = (sprite.facing - 1) * sprite.hitBox[1];
                        // An item's label holds its horizontal pixel offset into the sheet.
                        if (sprite.type.equals("item")) {
                            frameX = Integer.parseInt(sprite.label);
                            g.setColor(0);
                        }

                        if (sprite.type.equals("fall")) {
                            g.setColor(10928641);
                            // The shadow shrinks as fallHeight grows: with tileHeight 18,
                            // screenHeight 200 and fallHeight 100, 100 * 100 / 200 = 50 percent,
                            // and the size is 18 - 9 = 9 pixels.
                            int shadowSize = tileHeight - sprite.fallHeight * 100 / screenHeight * tileHeight / 100;
                            g.fillArc(x + tileWidth / 2 - shadowSize / 2, shadowY + tileHeight / 2 - shadowSize / 2, shadowSize, shadowSize, 0, 360);
                        }

                        if (x < screenWidth && y < screenHeight) {
                            // clipBottom trims the bottom of the sprite's frame.
                            g.setClip(x, y, sprite.hitBox[0], sprite.hitBox[1] - sprite.clipBottom);
                            if (sprite.isPlayer) {
                                // While stunned, mode 3 blinks the player, mode 1 adds images[16]
                                // whose two halves alternate with tick, and mode 2 shows images[7]
                                // on even ticks in place of the player.
                                if (player.stunUntil > System.currentTimeMillis()) {
                                    if (levelMode == 3) {
                                        if (tick % 2 == 0) {
                                            g.drawImage(frames[0], x - frameX, y - frameY, Graphics.TOP | Graphics.LEFT);
                                        }
                                    } else if (levelMode == 1) {
                                        g.setClip(x, y, sprite.hitBox[0], sprite.hitBox[1] - sprite.clipBottom);
                                        g.drawImage(frames[0], x - frameX, y - frameY, Graphics.TOP | Graphics.LEFT);
                                        if (state.images[16] != null) {
                                            g.setClip(x, y, state.images[16].getWidth() / 2, state.images[16].getHeight());
                                            g.drawImage(state.images[16], x - tick * state.images[16].getWidth() / 2, y, Graphics.TOP | Graphics.LEFT);
                                        }
                                    } else if (levelMode == 2 && tick % 2 == 0) {
                                        g.setClip(x, y, state.images[7].getWidth(), state.images[7].getHeight());
                                        g.drawImage(state.images[7], x, y, Graphics.TOP | Graphics.LEFT);
                                    }
                                } else if (!this.flash || tick % 2 == 0) {
                                    g.drawImage(frames[0], x - frameX, y - frameY, Graphics.TOP | Graphics.LEFT);
                                }
                            } else {
                                g.drawImage(frames[0], x - frameX, y - frameY, Graphics.TOP | Graphics.LEFT);
                                // A non-negative follow-time level is drawn as a bar up to 10
                                // pixels wide above the sprite.
                                if (sprite.getFollowTimeLevel() >= 0) {
                                    x += sprite.hitBox[0] / 2 - 5;
                                    g.setClip(x, y - 4, 11, 3);
                                    g.setColor(0, 0, 0);
                                    g.drawRect(x, y - 4, 10, 2);
                                    g.fillRect(x, y - 4, sprite.getFollowTimeLevel(), 2);
                                }
                            }

                            // Sprites with an expiry time show a four-frame animation from
                            // images[20] above them on even animFrame values; otherwise a talking
                            // sprite shows "bla".
                            if (!sprite.isPlayer && sprite.expiresAt > 0L && sprite.animFrame % 2 == 0) {
                                g.setClip(x, y - tileHeight, state.images[20].getWidth() / 4, state.images[20].getHeight());
                                g.drawImage(state.images[20], x - animStep * (state.images[20].getWidth() / 4), y - tileHeight, Graphics.TOP | Graphics.LEFT);
                            } else if (talkingSprite == sprite && tick % 2 == 0) {
                                drawText("bla", g, x, y - state.lineHeight, 0);
                            }

                            g.setClip(0, 0, screenWidth, screenHeight);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        // The clock shows play time since countdownStart; the goal counter for the mode goes top
        // right, with the tool count on a second line in mode 1.
        if (!paused && !countingDown) {
            drawText(formatTime(System.currentTimeMillis() - countdownStart), g, 1, 1, 0);
            String status;
            int statusY;
            if (levelMode == 3) {
                status = "members: " + counter + "/" + directions.length;
                statusY = 1;
            } else if (levelMode == 1) {
                String fixed = "fixed: " + repairsDone + "/" + repairsNeeded;
                drawText(fixed, g, screenWidth - textWidth(fixed) - 2, 1, 0);
                status = "tools: " + toolCount;
                statusY = 10;
            } else {
                status = "items: " + itemsFound + "/" + itemsNeeded;
                statusY = 1;
            }

            drawText(status, g, screenWidth - textWidth(status) - 2, statusY, 0);
            // The hint box is a dark shadow drawn twice, one pixel apart, under a white panel.
            if (hint.length() > 0) {
                int hintWidth = textWidth(hint);
                g.setColor(3355443);
                g.fillRect(screenWidth / 2 - hintWidth / 2 - 1, screenHeight - state.lineHeight - 3, hintWidth + 6, state.lineHeight + 2);
                g.fillRect(screenWidth / 2 - hintWidth / 2 - 2, screenHeight - state.lineHeight - 4, hintWidth + 6, state.lineHeight + 2);
                g.setColor(16777215);
                g.fillRect(screenWidth / 2 - hintWidth / 2 - 1, screenHeight - state.lineHeight - 3, hintWidth + 3, state.lineHeight);
                drawText(hint, g, screenWidth / 2 - hintWidth / 2, screenHeight - state.lineHeight - 3, 0);
            }
        } else if (!paused && countingDown && tick % 2 == 1) {
            // Whole seconds left plus one, so 2,500 ms shows 3 and 999 ms shows 1; it appears
            // above the player's head on odd ticks.
            String seconds = 1L + (countdownStart - System.currentTimeMillis()) / 1000L + "";
            drawText(seconds, g, scrollX + player.pixelX - textWidth(seconds) / 3, scrollY + player.pixelY - player.hitBox[1] - state.lineHeight - 2, 0);
        }

        // The pause menu is drawn over a 100 by 50 panel in the middle.
        if (paused) {
            g.setColor(state.bgColor);
            g.fillRect(screenWidth / 2 - 50, screenHeight / 2 - 25, 100, 50);
            g.setColor(0);
            g.drawRect(screenWidth / 2 - 50 - 1, screenHeight / 2 - 25 - 1, 100 + 1, 50 + 1);
            drawMenu(g);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws visibleRows + 1 lines from pageStart, centred or left-aligned at the view's edge, with
     * up and down arrow frames when more text lies above or below. Text shorter than the view is
     * centred vertically; lines past the end are skipped.
     */
    private void drawPage(Graphics g, boolean centered) {
        try {
            int x = screenWidth / 2 - viewWidth / 2;
            int y = screenHeight / 2 - viewHeight / 2;
            if (textLines.size() * state.lineHeight < viewHeight) {
                y = screenHeight / 2 - (textLines.size() * state.lineHeight) / 2;
            }

            for(int line = state.pageStart; line <= state.pageStart + state.visibleRows; ++line) {
                try {
                    String text = (String)textLines.elementAt(line);
                    if (centered) {
                        drawText(text, g, screenWidth / 2 - textWidth(text) / 2, y + state.lineHeight * (line - state.pageStart), 0);
                    } else {
                        drawText(text, g, x, y + state.lineHeight * (line - state.pageStart), 0);
                    }
                } catch (Exception e) {
                }
            }

            // Arrows use frames 2 (up) and 3 (down) of the strip, with their right edge at the
            // screen centre.
            x = screenWidth / 2 - state.arrowImage.getWidth() / 6;
            y = screenHeight / 2 - viewHeight / 2;
            int frameOffset;
            if (state.pageStart > 0) {
                frameOffset = state.arrowImage.getWidth() / 6 * 2;
                g.setClip(x, y - state.arrowImage.getHeight(), state.arrowImage.getWidth() / 6, state.arrowImage.getHeight());
                g.drawImage(state.arrowImage, x - frameOffset, y - state.arrowImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }

            if (state.pageStart + state.visibleRows < textLines.size() - 1) {
                frameOffset = state.arrowImage.getWidth() / 6 * 3;
                g.setClip(x, y + state.lineHeight * (state.visibleRows + 1), state.arrowImage.getWidth() / 6, state.arrowImage.getHeight());
                g.drawImage(state.arrowImage, x - frameOffset, y + state.lineHeight * (state.visibleRows + 1), Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {
            showError("" + e);
        }

    }

    /**
     * Also starts the loop thread if none is stored, then repaints and waits for the paint to
     * finish.
     */
    final void setScreen(int screenId) {
        this.screenId = screenId;
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }

        mainApp.gameCanvas.repaint(0, 0, this.screenWidth, this.screenHeight);
        mainApp.gameCanvas.serviceRepaints();
    }

    /**
     * Switches between paused and running, swapping the pause and play commands. Resuming adds the
     * paused span to countdownStart so it is not counted: paused at 10,000 and resumed at 14,000
     * moves it 4,000 ms later. Pausing with close set clears gameThread so the loop ends, and
     * resuming starts a new one through ensureThread.
     */
    public final void togglePause(boolean close) {
        mainApp.clearCommands();
        if (this.paused) {
            mainApp.gameCanvas.addCommand(state.cmdPause);
            this.paused = false;
            this.countdownStart += System.currentTimeMillis() - this.pausedTime;
            this.ensureThread();
        } else {
            mainApp.stopMusic();
            mainApp.gameCanvas.addCommand(state.cmdPlay);
            this.paused = true;
            this.pausedTime = System.currentTimeMillis();
            if (close) {
                this.gameThread = null;
            }
        }

        this.pressedLeft = false;
        this.pressedRight = false;
        this.pressedUp = false;
        this.pressedDown = false;
    }

    /**
     * Starts a loop thread only when none is stored.
     */
    public final void ensureThread() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Copies items into a new menu, puts the cursor on starting, resets tick and sets itemCount to
     * the list size. menuWidth starts at 100 and becomes an item's width plus 10 when that item is
     * wider than the current value: widths 120 then 125 give 130, since 125 does not exceed 130.
     */
    public final Vector setMenuItems(String[] items, int starting, boolean scroll) {
        menuWidth = 100;
        Vector menu = new Vector();

        for(int index = 0; index < items.length; ++index) {
            menu.addElement(items[index]);
            int width;
            if ((width = textWidth(items[index])) > menuWidth) {
                menuWidth = width + 10;
            }
        }

        cursor = starting;
        if ((scroll) && (menu.size() > itemCount) && (cursor != 0) && (cursor == menu.size() - 1)) {
            menu.size();
        }

        tick = 0;
        itemCount = menu.size();
        return menu;
    }

    // Splits the text into lines fitting the view width; a word containing '%' starts a new line.
    public final Vector wrapText(String text) {
        // Lines fill word by word while the line plus the next word measures under viewWidth, and
        // a word containing '%' is itself dropped. Once no space follows pos, the substring end
        // comes from a search that finds an earlier space or none, the call throws, and the catch
        // adds the rest as the last line or two. pageStart goes back to 0 so new text shows from
        // the top.
        state.pageStart = 0;
        Vector lines = new Vector();
        try {
            String line = "";
            int space;
            for(int pos = 0; pos >= 0 && pos < text.length(); pos = space + 1) {
                space = text.indexOf(32, pos);

                try {
                    // With space on a space character, indexOf(32, space) returns space itself, so
                    // the word runs from pos up to that space.
                    String word = text.substring(pos, text.indexOf(32, space));
                    if (word.indexOf(37) != -1) {
                        lines.addElement(line.trim());
                        line = "";
                    } else if (textWidth(line + word) < this.viewWidth) {
                        line += word + ' ';
                    } else {
                        lines.addElement(line.trim());
                        // The word that did not fit opens the next line.
                        line = word.trim() + ' ';
                    }
                } catch (Exception e) {
                    String rest = text.substring(pos, text.length());
                    if (textWidth(line + rest) < this.viewWidth) {
                        lines.addElement((line + rest + ' ').trim());
                    } else {
                        lines.addElement(line.trim());
                        lines.addElement(rest.trim());
                    }
                    break;
                }
            }
        } catch (Exception e) {
            showError("prepex: " + e);
        }

        tick = 0;
        return lines;
    }

    /**
     * Maps an upper-case character code to its glyph index in the font strip: A to Z give 0 to 25,
     * digits 26 to 35, and the listed punctuation and Latin-1 letters 36 to 51. Any other code
     * comes back unchanged; where that falls outside charWidths, callers use a width of 5.
     */
    private static int fontIndex(int character) {
        if (character >= 48 && character <= 57) {
            return character - 22;
        } else if (character >= 65 && character <= 91) {
            return character - 65;
        } else if (character == 46) {
            return 36;
        } else if (character == 44) {
            return 37;
        } else if (character == 58) {
            return 38;
        } else if (character == 180) {
            return 39;
        } else if (character == 63) {
            return 40;
        } else if (character == 196) {
            return 41;
        } else if (character == 214) {
            return 42;
        } else if (character == 220) {
            return 43;
        } else if (character == 64) {
            return 44;
        } else if (character == 33) {
            return 45;
        } else if (character == 45) {
            return 46;
        } else if (character == 61) {
            return 47;
        } else if (character == 37) {
            return 48;
        } else if (character == 40) {
            return 49;
        } else if (character == 41) {
            return 50;
        } else {
            return character == 47 ? 51 : character;
        }
    }

    /**
     * Adds each character's width minus one, because neighbouring glyphs share a pixel column;
     * spaces and characters without a width count as 5, adding 4. With glyph widths 6 and 7, "ab"
     * measures 5 + 6 = 11. Input is upper-cased first, as in drawText.
     */
    public final int textWidth(String str) {
        int width = 0;
        char[] chars = str.toUpperCase().toCharArray();

        for(int i = 0; i < chars.length; ++i) {
            int charWidth;
            if (chars[i] == 32) {
                charWidth = 5;
            } else {
                try {
                    charWidth = GameState.charWidths[fontIndex(chars[i])];
                } catch (Exception e) {
                    charWidth = 5;
                }
            }

            width += charWidth - 1;
        }

        return width;
    }

    /**
     * Advances exactly as textWidth does, so measured text lines up. Each glyph is clipped to its
     * cell and the font strip is shifted left by charOffsets so the glyph lands there; offset
     * lowers glyphs by that many pixels, which the exit label uses to bob. A glyph that cannot be
     * drawn leaves a gap of its width, and the full clip is restored at the end.
     */
    public final void drawText(String text, Graphics g, int x, int y, int offset) {
        char[] chars = text.toUpperCase().toCharArray();
        int xOffset = 0;
        for(int i = 0; i < chars.length; ++i) {
            int charWidth;
            if (chars[i] == 32) {
                charWidth = 5;
            } else {
                try {
                    charWidth = GameState.charWidths[fontIndex(chars[i])];
                } catch (Exception e) {
                    charWidth = 5;
                }

                int charIndex = fontIndex(chars[i]);
                g.setClip(x + xOffset, y + 1, charWidth, state.lineHeight);

                try {
                    g.drawImage(state.fontImage, x + xOffset - state.charOffsets[charIndex], y + 1 + offset, Graphics.TOP | Graphics.LEFT);
                } catch (Exception e) {
                }
            }

            xOffset += charWidth - 1;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Formats as minutes:seconds:hundredths, each at least two digits: 83,456 ms gives 83 seconds,
     * so 1 minute and 23 seconds, then (83,456 - 83,000) / 10 = 45, giving "01:23:45". Minutes are
     * not wrapped into hours, and negative times show zeros.
     */
    public static String formatTime(long millis) {
        if (millis < 0L) {
            return "00:00:00";
        } else {
            int totalSeconds = (int) millis / 1000;
            int minutes = totalSeconds / 60;
            int seconds = totalSeconds - minutes * 60;
            long centiseconds = (millis - (seconds + minutes * 60) * 1000) / 10L;
            return (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds + ":" + (centiseconds < 10L ? "0" : "") + centiseconds;
        }
    }

    /**
     * Returns 0 to range - 1, e.g. nextInt() % 10 lies in -9..9 and its absolute value in 0..9; a
     * range of 0 or less gives 0.
     */
    public static int randomInt(int range) {
        return range > 0 ? Math.abs(random.nextInt() % range) : 0;
    }

    /**
     * Sends the message to Main.log.
     */
    public static void showError(Object obj) {
        Main.log(obj);
    }
}
