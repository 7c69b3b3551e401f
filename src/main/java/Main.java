/*
 * Drives the whole game. The constructor shows a loading screen and starts a thread that builds
 * the game state, canvas and engine, then switches to the game canvas. After that, the class works
 * as a screen state machine keyed on renderer.screenId. Both key actions from the canvas and
 * soft-key commands lead to methods that clear the command set, add the commands a screen needs,
 * set text or menu items, and then call setScreen. Level progress, times and the chosen mode live
 * on the engine, while menus, commands, images and the player name live on the game state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable, CommandListener {

    /**
     * Used only until run finishes, which then sets it to null.
     */
    private LoadingCanvas loadingCanvas;
    /**
     * Built on the loader thread in run and null until then; the loading canvas checks for this
     * before drawing its text.
     */
    public GameState data;

    public GameCanvas gameCanvas;
    /**
     * Set from the canvas size during loading; showMenu loads the logo image only when this is
     * true.
     */
    public boolean largeScreen = true;

    public GameEngine renderer;
    /**
     * Holds the running score sync, if there is one; showMessage, showMenu and showScoreResult
     * each drop this reference when they change screen.
     */
    public WebSyncTask syncTask = null;

    /**
     * Read by run and playMusic before any sound starts; toggleSound flips it and rewrites the two
     * sound menu labels.
     */
    public boolean soundOn = true;
    private SoundPlayer soundPlayer;

    /**
     * Resource loading runs on a separate thread, so the loading screen can be shown and repainted
     * while images and records are read.
     */
    public Main() {
        // Show loading canvas
        loadingCanvas = new LoadingCanvas(this);
        // commandAction matches this command by its label, because data, which holds every other
        // command, is built later in run.
        loadingCanvas.addCommand(new Command("Exit", Command.EXIT, 0));
        loadingCanvas.setCommandListener(this);
        loadingCanvas.setProgress(0);
        Display.getDisplay(this).setCurrent(loadingCanvas);
        
        // Load resources asynchronously
        new Thread(this).start();
    }

    /**
     * Nothing happens on start or resume; all setup is done in the constructor and in run.
     */
    public void startApp() {
    }

    public void pauseApp() {
    }

    /**
     * Does no cleanup of its own; exitApp saves records and clears the game thread reference
     * before calling it.
     */
    public void destroyApp(boolean unconditional) {
    }

    /**
     * Screen 6 is the level list, opened with the cursor on item 0 and wrap on; FIRE there passes
     * the cursor to startLevel.
     */
    public final void showMainMenu() {
        showMenu(data.mainMenu, 0, 6, true);
    }

    public final void startLevel(int levelIndex) {
        clearCommands();
        // The index that resetLevel returns, not levelIndex itself, selects the intro text shown
        // next.
        showLevelIntro(renderer.resetLevel(levelIndex));
    }

    /**
     * Puts up the intro screen (mode 7) with Select and Back. Either FIRE or Back starts loading
     * the level through beginLevel, while Select returns to the options menu.
     */
    private void showLevelIntro(int levelMode) {
        // Load default level intro image
        try {
            // If the image can't be loaded, the previous screenImage stays in place.
            data.screenImage = Image.createImage("/levelintro.png");
        } catch (Exception e) {
            // Ignore missing image
        }

        // Request level description as current message
        showMessage(data.levelTexts[levelMode], 7);
    }

    public final void startGameplay(int gameMode) {
        // playMusic checks soundOn itself, so this starts the music loop only when sound is on.
        playMusic();
        renderer.beginLevel();
    }

    /**
     * Runs when a level ends. It stops the music, frees the level images and records the level
     * time. After the last level of a full run it shows the end image; otherwise it goes straight
     * to the summary.
     */
    public final void onLevelComplete() {
        stopMusic();

        // Free cached level images
        for (int i = 0; i < data.images.length; i++) {
            // Clearing every slot lets the gc call below reclaim the level images before anything
            // else is loaded.
            data.images[i] = null;
        }
        System.gc();

        // Calculate actual level time in milliseconds
        renderer.scores[renderer.levelMode] = System.currentTimeMillis() - renderer.countdownStart;

        // Add the level time to the total when all levels are played in a row
        if (renderer.startMode == 0) {
            // In a full run (startMode 0), scores[0] sums the level times while each
            // scores[levelMode] keeps its own; for example, if scores[0] holds 95000 after two
            // levels, a 62000 ms third level makes it 157000.
            renderer.scores[0] += renderer.scores[renderer.levelMode];
        }

        // On final level show end screen
        if (renderer.startMode == 0 && renderer.levelMode == 3) {
            // Only level 3 of a full run reaches here. If end.png can't be loaded, the exception
            // skips the return and the plain summary follows.
            try {
                data.screenImage = Image.createImage("/end.png");
                // Commands are cleared only after the image has loaded, so a failed load leaves
                // the old commands for showLevelSummary to replace.
                clearCommands();
                gameCanvas.addCommand(data.cmdRetry);
                // Screen 14 answers any command by dropping the image and showing the summary, so
                // the summary still follows the end image.
                renderer.setScreen(14);
                return;
            } catch (Exception e) {
                // Continue normally if image missing
            }
        }

        // Otherwise just show level summary
        showLevelSummary();
    }

    /**
     * Builds the summary text with the level time formatted by GameEngine.formatTime, adds the
     * total from scores[0] in a full run, shows it as mode 9 and then advances levelMode.
     */
    private void showLevelSummary() {
        String text = new StringBuffer().append("Level ").append(renderer.levelMode)
                .append(" finished. % % level time: % %")
                .append(" ").append(GameEngine.formatTime(renderer.scores[renderer.levelMode])).toString();

        if (renderer.startMode == 0) {
            text = new StringBuffer().append(text).append(" % % total time: % %")
                    .append(" ").append(GameEngine.formatTime(renderer.scores[0])).toString();
        }

        showMessage(text, 9);
        // The increment comes after showMessage because the mode 9 commands are chosen by testing
        // levelMode < 3 against the level just finished. For example, after level 2 of a full run,
        // Retry and Select are offered; levelMode then becomes 3, so Retry on screen 9 opens the
        // intro for level 3.
        renderer.levelMode++;
    }

    public final void beginLevel() {
        // waitingSync and screen 17 are set before the LevelLoader is created, so the engine is
        // already on screen 17 while level levelMode loads.
        renderer.waitingSync = true;
        renderer.setScreen(17);
        LevelLoader levelTask = new LevelLoader(this, renderer.levelMode);
        levelTask.load();
    }

    /**
     * Shows wrapped text on screen mode with commands picked by mode: 9 is the level summary, 7
     * the level intro, and any other mode gets only Continue.
     */
    public final void showMessage(String text, int mode) {
        // Only the reference is dropped; a sync thread still running keeps going, and its result
        // is applied only if screen 1 is still showing with waitingSync set.
        syncTask = null;
        // clearCommands also sets textLines to null, so the text is wrapped only after it runs.
        clearCommands();

        if (mode == 9) {
            // End-of-level screen
            if (renderer.startMode == 0 && renderer.levelMode < 3) {
                // More levels to play
                gameCanvas.addCommand(data.cmdRetry);
                // On screen 9, Retry opens the intro of the already advanced levelMode, and Select
                // opens the options menu.
                gameCanvas.addCommand(data.cmdSelect);
            } else if (data.qualifies(renderer.startMode, renderer.scores)) {
                // Player might have made high score
                gameCanvas.addCommand(data.cmdSave);
                gameCanvas.addCommand(data.cmdSelect);
            } else {
                // Back on screen 9 leads to the too-slow message, which carries only Continue.
                gameCanvas.addCommand(data.cmdBack);
            }
        } else if (mode == 8 || mode != 7) {
            // This branch covers every mode except 9 and 7, including 8 for scrolling text and 3
            // for the about screen.
            gameCanvas.addCommand(data.cmdContinue);
        } else {
            gameCanvas.addCommand(data.cmdSelect);
            gameCanvas.addCommand(data.cmdBack);
        }

        // The text is wrapped before setScreen, so the new screen has its lines from the start.
        renderer.textLines = renderer.wrapText(text);
        renderer.setScreen(mode);
    }

    /**
     * Starts a score sync from the high score screen. The screen stays on 1 with a please-wait
     * text and only Select, which commandAction case 1 treats as cancel.
     */
    public final void startWebSync() {
        clearCommands();
        gameCanvas.addCommand(data.cmdSelect);
        renderer.textLines = renderer.wrapText("please wait");
        Display.getDisplay(this).setCurrent(gameCanvas);
        // The task sets waitingSync before its thread starts; its result is used only while screen
        // 1 is showing and waitingSync is still set.
        syncTask = new WebSyncTask(this, "websync");
        syncTask.startSync();
    }

    /**
     * Shows the high score table (screen 1) at slot, which LEFT and RIGHT then cycle through 0 to
     * 3. It is called with 0 from the menu, with startMode after a save, and with selectedLevel
     * after a sync.
     */
    public final void showScoreResult(int slot) {
        syncTask = null;
        // Resets tick, the same field that scrollSelection sets to a one-line offset.
        renderer.tick = 0;
        data.selectedLevel = slot;
        clearCommands();
        gameCanvas.addCommand(data.cmdContinue);
        gameCanvas.addCommand(data.cmdSync);
        renderer.setScreen(1);
    }

    /**
     * Shows items on screen with Menu plus one more command chosen by the list: Exit for the
     * options menu, nothing for the sound menu, and Next for any other list. index and wrap are
     * passed to setMenuItems as given.
     */
    public final void showMenu(String[] items, int index, int screen, boolean wrap) {
        // waitingSync stays true while commands and items are replaced and ends false, so a sync
        // finishing afterwards applies nothing.
        renderer.waitingSync = true;

        // Load logo image on large screens when no screen image is set (except during gameplay)
        if (screen != 0 && data.screenImage == null && largeScreen) {
            // The logo only fills an empty slot and never appears on screen 0. Screens 5 and 7 set
            // screenImage to null before calling here so the logo can return; the splash set
            // during loading keeps it out until then.
            try {
                data.screenImage = Image.createImage("/logo.png");
            } catch (Exception e) {
                // Ignore missing image
            }
        }

        syncTask = null;
        clearCommands();
        gameCanvas.addCommand(data.cmdMenu);

        // Add appropriate action command based on menu type
        if (items == data.optionsMenu) {
            gameCanvas.addCommand(data.cmdExit);
        } else if (items != data.soundMenu) {
            gameCanvas.addCommand(data.cmdNext);
        }

        // The list built from items replaces renderer.menuItems, whose size scrollSelection uses
        // to bound the cursor.
        renderer.menuItems = renderer.setMenuItems(items, index, wrap);
        renderer.setScreen(screen);
        renderer.waitingSync = false;
    }

    private void exitApp() {
        // A failed save is only logged, for example while data is still null during loading, and
        // the exit goes ahead.
        try {
            // Save game data before exit
            data.saveRecords();
        } catch (Exception e) {
            log(new StringBuffer().append("saveexc: ").append(e).toString());
        }

        // Clears the static game thread reference before the MIDlet is destroyed; the pause menu
        // in handleKey asks the engine to start a thread again whenever it finds this null.
        GameEngine.gameThread = null;
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Loader thread body. Each step raises the loading bar, and the game canvas becomes current
     * only after data, canvas, engine, images, records and commands are in place.
     */
    public void run() {
        // Initialize game data
        data = new GameState(this);
        soundPlayer = new SoundPlayer();

        loadingCanvas.setProgress(10);
        try {
            data.fontImage = Image.createImage("/ui/font.png");
            // Line height is the font image's height plus 2 pixels, so an 8-pixel font gives 10.
            // If the font fails to load, fontImage and lineHeight stay as they were.
            data.lineHeight = data.fontImage.getHeight() + 2;
        } catch (Exception e) {
            // Continue without font
        }
        loadingCanvas.setProgress(20);
        // The canvas must exist before isLargeScreen, which measures it.
        gameCanvas = new GameCanvas(this);
        loadingCanvas.setProgress(30);
        largeScreen = gameCanvas.isLargeScreen();
        loadingCanvas.setProgress(40);

        renderer = new GameEngine(this, data);

        // Load images
        try {
            // All five images share one try, so the first failure skips the rest; for example, a
            // missing signs.png also leaves the player, enemy, splash and band images unset.
            data.arrowImage = Image.createImage("/ui/signs.png");
            loadingCanvas.setProgress(50);
            data.playerImages[0] = Image.createImage("/game/objects/fighter/player/walk.png");
            loadingCanvas.setProgress(70);
            data.enemyImages[0] = Image.createImage("/game/objects/fighter/enemy/walk.png");
            loadingCanvas.setProgress(80);
            data.screenImage = Image.createImage("/splash.png");
            loadingCanvas.setProgress(90);
            data.bandImages[0] = Image.createImage("/game/objects/fighter/band/walk.png");
        } catch (Exception e) {
            log(new StringBuffer().append("loadImg exc: ").append(e).toString());
        }

        // Load stored records
        try {
            // Records are read after the images; a failure is logged, and play starts with
            // whatever data already holds.
            data.loadRecords();
        } catch (Exception e) {
            log(new StringBuffer().append("loadrecord: ").append(e).toString());
        }

        // Update sound menus based on current sound setting
        if (!soundOn) {
            // Both labels are rewritten here only when sound starts off; from then on, toggleSound
            // keeps them in step.
            data.soundMenu[1] = "sound: off";
            data.optionsMenu[4] = "sound: off";
        }

        loadingCanvas.setProgress(95);
        // Retry and Exit are on the canvas when it first appears; the next screen change removes
        // them through clearCommands.
        gameCanvas.addCommand(data.cmdRetry);
        gameCanvas.addCommand(data.cmdExit);
        gameCanvas.setCommandListener(this);

        renderer.startGame();
        if (soundOn) {
            soundPlayer.play("/sound/sprite.amr", "audio/amr");
        }
        Display.getDisplay(this).setCurrent(gameCanvas);
        // Dropping the reference lets the loading canvas be collected once the game canvas has
        // replaced it.
        loadingCanvas = null;
    }

    /**
     * Exit, Menu and Help are handled for any displayable. Other commands from the game canvas go
     * through the switch on screenId, and Next from any other displayable returns to screen 4.
     */
    public void commandAction(Command command, Displayable displayable) {
        // The label test catches the loading canvas's Exit, which is not one of data's commands;
        // when the label matches, data is never touched.
        if (command.getLabel().equals("Exit") || command == data.cmdExit) {
            exitApp();
            return;
        }

        // Menu and Help do whatever FIRE does on the current screen, such as adding the
        // highlighted letter during name entry.
        if (command == data.cmdMenu || command == data.cmdHelp) {
            // Handle Menu/Help button actions
            handleKey(Canvas.FIRE);
            return;
        }

        // All commands below are routed by renderer.screenId. The order of cases does not
        // matter; default catches the unlisted modes.
        if (displayable == gameCanvas) {
            // Game canvas commands
            if (command == data.cmdContinue || command == data.cmdStart) {
                // Continue and Start are handled here for every screen, ahead of the switch, and
                // open the options menu at data.menuIndex, the item last chosen there.
                showMenu(data.optionsMenu, data.menuIndex, 4, true);
                return;
            }

            if (command == data.cmdPause) {
                renderer.togglePause(false);
                return;
            }

            // Screen-specific command handling
            switch (renderer.screenId) {
                case 0: // Game Screen
                    // While paused, any command that reaches this point resumes play.
                    if (renderer.paused) {
                        // Pause menu active
                        if (command != data.cmdMenu) {
                            renderer.togglePause(false);
                        }
                    } else if (command == data.cmdPlay && renderer.gameOver) {
                        // After game over, Play leads to the level list (screen 6) and Continue to
                        // the options menu.
                        showMainMenu();
                    } else if (command == data.cmdContinue && renderer.gameOver) {
                        showMenu(data.optionsMenu, data.menuIndex, 4, true);
                    }
                    break;

                case 1: // High Score View
                    if (command == data.cmdSync) {
                        startWebSync();
                    } else if (command == data.cmdSelect) {
                        // Select cancels a sync: clearing waitingSync makes a request still in
                        // flight apply nothing when it ends, and the table's Continue and Sync
                        // commands come back.
                        renderer.waitingSync = false;
                        clearCommands();
                        gameCanvas.addCommand(data.cmdContinue);
                        gameCanvas.addCommand(data.cmdSync);

                        if (syncTask != null) {
                            // Clearing the task's thread field and this reference leaves the
                            // request to finish on its own; the waitingSync flag set above keeps
                            // its result from being shown.
                            syncTask.thread = null;
                            syncTask = null;
                        }
                    } else {
                        showMenu(data.optionsMenu, data.menuIndex, 4, true);
                    }
                    break;

                case 3: // About
                    showMenu(data.optionsMenu, data.menuIndex, 4, true);
                    break;

                default: // Other screens
                    // Unlisted screens answer only Continue and Next; any other command is
                    // ignored.
                    if (command != data.cmdContinue && command != data.cmdNext) {
                        return;
                    }
                    showMenu(data.optionsMenu, data.menuIndex, 4, true);
                    break;

                case 5: // Game Over
                    if (command == data.cmdRetry) {
                        // screenImage is cleared so that showMenu can put the logo back on large
                        // screens.
                        data.screenImage = null;
                        showMenu(data.optionsMenu, data.menuIndex, 4, true);
                    }
                    break;

                case 6: // Level Select
                    showMenu(data.optionsMenu, data.menuIndex, 4, true);
                    break;

                case 7: // Level Info
                    if (command == data.cmdBack) {
                        handleKey(Canvas.FIRE);
                    } else {
                        // The intro image is cleared so the logo can return with the menu.
                        data.screenImage = null;
                        showMenu(data.optionsMenu, data.menuIndex, 4, true);
                    }
                    break;

                case 8:
                    showScoreResult(0);
                    break;

                case 9:
                    if (command == data.cmdRetry) {
                        showLevelIntro(renderer.levelMode);
                    } else if (command == data.cmdSave) {
                        // Save opens name entry (screen 13) with Menu to pick a letter, Save to
                        // store the score and Select to leave without saving.
                        clearCommands();
                        gameCanvas.addCommand(data.cmdMenu);
                        gameCanvas.addCommand(data.cmdSave);
                        gameCanvas.addCommand(data.cmdSelect);
                        renderer.setScreen(13);
                    } else if (command == data.cmdBack) {
                        showMessage("You were to slow to qualify for the high score table, better luck next time.", 8);
                    } else if (command == data.cmdSelect) {
                        showMenu(data.optionsMenu, data.menuIndex, 4, true);
                    }
                    break;

                case 13: // Name entry
                    if (command == data.cmdSave) {
                        // An empty name is replaced by a default and nothing is saved on this
                        // press; pressing Save again stores it.
                        if (data.playerName.length() < 1) {
                            data.playerName = "John Doe";
                            break;
                        }
                        data.saveScore(data.playerName, renderer.scores);
                        showScoreResult(renderer.startMode);
                    } else if (command == data.cmdMenu) {
                        handleKey(Canvas.FIRE);
                    } else {
                        showMenu(data.optionsMenu, data.menuIndex, 4, true);
                    }
                    break;

                case 14: // final screen
                    data.screenImage = null;
                    showLevelSummary();
                    break;
            }
            return;
        }

        // Handle Next button from other screens
        if (command == data.cmdNext) {
            // Ensure we return to game canvas
            if (Display.getDisplay(this).getCurrent() != gameCanvas) {
                // Reached only for commands from another displayable. The canvas is made current,
                // this listener is registered again, and screen 4 is shown with whatever menu
                // items the engine still holds.
                Display.getDisplay(this).setCurrent(gameCanvas);
                gameCanvas.setCommandListener(this); // Re-register as CommandListener
            }
            renderer.setScreen(4);
        }
    }

    /**
     * Moves the menu cursor one step without wrapping; a step that would leave the range 0 to
     * size-1 is ignored, so UP on item 0 does nothing.
     */
    private void scrollSelection(int direction) {
        if (renderer.cursor + direction < 0 || renderer.cursor + direction > renderer.menuItems.size() - 1) {
            return;
        }

        // tick gets a signed one-line offset in the direction moved, for example -10 for UP when
        // lineHeight is 10.
        renderer.tick = data.lineHeight * direction;
        renderer.cursor += direction;
    }

    /**
     * Scrolling stops once the last page is visible. With 20 lines and visibleRows 8 the offset can
     * range over 0 to 11.
     */
    private void scrollPage(int direction) {
        // With no more lines than visibleRows, neither direction moves: for 5 lines and 8 rows,
        // DOWN fails because 0+1 >= -3, and UP fails because -1 < 0.
        if (data.pageStart + direction < 0 || data.pageStart + direction >= renderer.textLines.size() - data.visibleRows) {
            return;
        }

        data.pageStart += direction;
    }

    /**
     * keyCode is a Canvas game action: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE, as passed on by
     * GameCanvas.
     */
    public final void handleKey(int keyCode) {
        // Action code 35 is ignored
        if (keyCode == 35) return;

        switch (renderer.screenId) {
            case 0: // Gameplay
                renderer.flash = false;

                if (renderer.paused) {
                    // Ensure game thread is running
                    if (GameEngine.gameThread == null) {
                        // If the static game thread reference is null, the engine is asked to
                        // start the thread again before the key is handled.
                        renderer.ensureThread();
                    }

                    if (keyCode == Canvas.UP) {
                        scrollSelection(-1);
                        return;
                    } else if (keyCode == Canvas.DOWN) {
                        scrollSelection(1);
                        return;
                    } else if (keyCode == Canvas.FIRE) {
                        // Handle pause menu selection
                        switch (renderer.cursor) {
                            // Pause menu order is 0 resume, 1 sound, 2 back to the options menu;
                            // item 1 matches the soundMenu slot that toggleSound relabels.
                            case 0: // Resume
                                if (soundOn) {
                                    playMusic();
                                }
                                renderer.togglePause(false);
                                break;

                            case 1: // Toggle sound
                                toggleSound();
                                // The pause menu is rebuilt from soundMenu at index 1 to show the
                                // new label; the screen stays 0 and the game stays paused.
                                renderer.menuItems = renderer.setMenuItems(data.soundMenu, 1, false);
                                gameCanvas.repaint();
                                break;

                            case 2: // Return to menu
                                // Clear cached images and return to options
                                for (int i = 0; i < data.images.length; i++) {
                                    // Leaving mid-level drops the level images, as onLevelComplete
                                    // does, before returning to the options menu.
                                    data.images[i] = null;
                                }
                                System.gc();
                                showMenu(data.optionsMenu, data.menuIndex, 4, true);
                                break;
                        }
                        return;
                    }
                } else {
                    // Set movement flags
                    if (keyCode == Canvas.LEFT) renderer.pressedLeft = true;
                    // Each movement flag stays set from press to release; handleKeyReleased clears
                    // it.
                    if (keyCode == Canvas.RIGHT) renderer.pressedRight = true;
                    if (keyCode == Canvas.UP) renderer.pressedUp = true;
                    if (keyCode == Canvas.DOWN) renderer.pressedDown = true;

                    // Fire action
                    if (keyCode == Canvas.FIRE) {
                        // FIRE has no flag and acts once per press through placeBlock.
                        renderer.placeBlock();
                    }
                }
                return;

            case 1: // High Scores
                // LEFT and RIGHT cycle the table slot over 0 to 3 with wrap-around: LEFT on 0
                // gives 3, and RIGHT on 3 gives 0.
                if (keyCode == Canvas.LEFT) { // Left
                    if (data.selectedLevel > 0) {
                        data.selectedLevel--;
                    } else {
                        data.selectedLevel = 3;
                    }
                    return;
                } else if (keyCode == Canvas.RIGHT) { // Right
                    if (data.selectedLevel < 3) {
                        data.selectedLevel++;
                    } else {
                        data.selectedLevel = 0;
                    }
                    return;
                }
                break;

            case 3: // About
                if (keyCode == Canvas.UP) { // Up
                    scrollPage(-1);
                    return;
                } else if (keyCode == Canvas.DOWN) { // Down
                    scrollPage(1);
                    return;
                }
                break;

            default:
                break;

            case 4: // Main Menu
                if (keyCode == Canvas.UP) { // Up
                    scrollSelection(-1);
                    return;
                } else if (keyCode == Canvas.DOWN) { // Down
                    scrollSelection(1);
                    return;
                } else if (keyCode == Canvas.FIRE) { // Fire/Select
                    // The chosen item is stored in data.menuIndex, which each later showMenu of
                    // the options menu passes as its starting index.
                    data.menuIndex = renderer.cursor;

                    // Options menu items are 0 level list, 1 high scores, 2 instructions
                    // (scrolling text, screen 8), 3 about (screen 3), 4 sound and 5 exit; item 4
                    // must match the optionsMenu slot that toggleSound relabels.
                    switch (renderer.cursor) {
                        case 0: // Level selection
                            showMainMenu();
                            break;

                        case 1: // Show high scores
                            showScoreResult(0);
                            break;

                        case 2: // Show instructions
                            showMessage(""

                                    + "Re-live the fun of the summer at the Music Fest. " +
                                    "% % It's the start of the festival, and things are looking good - the crowd is growing, the weather is good and the music is playing, but " +
                                    "things are starting to go wrong. Can you save the festival? " +
                                    "% % The toilets are broken, the campsite is flooded and the headliners have disappeared. Its up to you to save the day. " +
                                    "Embark on three levels of mayhem as you explore the Music Fest site, how fast can you get through them? "+

                                    " % % Level 1 - Oh no, the toilets! % % " +
                                    "A disaster has struck, the toilets are flooded! Things are going to get ugly unless you can help out. Search the festival site " +
                                    "for tools and then find the leaking toilets to stop the mess. Each tool can fix a toilet, so you need to find all the tools and all " +
                                    "the toilets to stop the leaks. Hurry up, or vandals will break the toilets again if you take too long! " +

                                    "% % Level 2 - Festival Weather % % " +
                                    "In true festival style the heavens have opened! The camp site is flooded and your tent has been washed away with all your belongings " +
                                    "in it, search the flooded campsite and find your stuff. Once you've found all your items you need to find the exit to the camp site " +
                                    "so you can go to the stage and check out the headline band. " +

                                    "% % Level 3 - Find the band % % " +
                                    "The headliners have gone missing! Search the festival and track down the band, but look out for the stalkers, if you get too close to one " +
                                    "they'll follow you around and you wont be able to pick up any more band members while they are stalking you. To get rid of a stalker you " +
                                    "need to run away from them. " +
                                    "Pick up each member of the band and lead them to the stage. Once you've picked up a member of the band he'll stay with you until he gets " +
                                    "thirsty then he'll leave to find something to drink. To keep the band members with you pick up the jugs of beer you find around the festival. " +
                                    "Once you have found all four band members you need to lead them to the stage so they can perform. " +

                                    "% % " +
                                    "Each time you play Music Fest the levels are different, providing you with a new challenge. The aim is to get all the way through in as quick a " +
                                    "time as possible, the quicker you go the higher you score! " +

                                    "% % Pick-ups % % Power Pills - Make you run faster for a limited time % Fungus - Will mess up your controls, look out for these", 8);
                            break;

                        case 3: // About
                            showMessage("'Music Fest' is brought to you by Northwind Studio."
                                    + " Visit Northwind on the web at www.northwind.example", 3);
                            break;
                        case 4: // Toggle sound
                            toggleSound();
                            // Update menu text
                            renderer.menuItems = renderer.setMenuItems(data.optionsMenu, 4, false);
                            gameCanvas.repaint();
                            break;

                        case 5: // Exit
                            exitApp();
                            break;
                    }
                    return;
                }
                break;

            case 5: // Game Over
                if (keyCode == Canvas.FIRE) {
                    data.screenImage = null;
                    showMenu(data.optionsMenu, data.menuIndex, 4, true);
                    return;
                }
                break;

            case 6: // Level Select
                if (keyCode == Canvas.UP) { // Up
                    scrollSelection(-1);
                    return;
                } else if (keyCode == Canvas.DOWN) { // Down
                    scrollSelection(1);
                    return;
                } else if (keyCode == Canvas.FIRE) { // Fire/Select
                    // The cursor position on the level list is passed straight to startLevel as
                    // the level index.
                    startLevel(renderer.cursor);
                    return;
                }
                break;

            case 7: // Level Intro
                if (keyCode == Canvas.FIRE) {
                    beginLevel();
                    return;
                }
                break;

            case 8: // Text
                if (keyCode == Canvas.UP) { // Up
                    scrollPage(-1); // Scroll up
                    return;
                } else if (keyCode == Canvas.DOWN) { // Down
                    scrollPage(1); // Scroll down
                    return;
                }
                break;

            case 9:
                // Screens 9 to 12 take no keys; screen 9 responds only to its commands.
                return;

            case 10:
                return;

            case 11:
                return;

            case 12:
                return;

            case 13: // Name entry
                // UP and DOWN move between rows of nameGrid and LEFT and RIGHT between columns,
                // all wrapping at the edges; the column count is taken from row 0.
                if (keyCode == Canvas.UP) { // Up
                    if (data.nameRow > 0) {
                        data.nameRow--;
                    } else {
                        data.nameRow = GameState.nameGrid.length - 1;
                    }
                    return;
                } else if (keyCode == Canvas.DOWN) { // Down
                    if (data.nameRow < GameState.nameGrid.length - 1) {
                        data.nameRow++;
                    } else {
                        data.nameRow = 0;
                    }
                    return;
                } else if (keyCode == Canvas.LEFT) { // Left
                    if (data.nameCol > 0) {
                        data.nameCol--;
                    } else {
                        data.nameCol = GameState.nameGrid[0].length() - 1;
                    }
                    return;
                } else if (keyCode == Canvas.RIGHT) { // Right
                    if (data.nameCol < GameState.nameGrid[0].length() - 1) {
                        data.nameCol++;
                    } else {
                        data.nameCol = 0;
                    }
                    return;
                } else if (keyCode == Canvas.FIRE) { // Fire/Select
                    // The last cell of the last row finishes entry, the cell before it deletes a
                    // letter, and any other cell appends its letter.
                    if (data.nameRow == GameState.nameGrid.length - 1
                            && data.nameCol == GameState.nameGrid[0].length() - 1) {
                        if (data.playerName.length() > 0) {
                            // Surrounding spaces are trimmed before the score is saved and the
                            // table for slot startMode is shown.
                            data.playerName = data.playerName.trim();
                            data.saveScore(data.playerName, renderer.scores);
                            showScoreResult(renderer.startMode);
                            return;
                        }
                        // An empty name gets a default, which the next FIRE on this cell saves.
                        data.playerName = "john doe";
                        return;
                    }
                    if (data.nameRow == GameState.nameGrid.length - 1
                            && data.nameCol == GameState.nameGrid[0].length() - 2) {
                        if (data.playerName.length() > 0) {
                            // Deletion removes the last letter, so "AB" becomes "A"; on an empty
                            // name this cell does nothing.
                            data.playerName = data.playerName.substring(0, data.playerName.length() - 1);
                            return;
                        }
                        break;
                    } else {
                        try {
                            // Names are capped at 10 letters, and further picks are ignored. If
                            // the current row is shorter than row 0, the substring throws and
                            // nothing is added.
                            if (data.playerName.length() < 10) {
                                data.playerName = new StringBuffer().append(data.playerName)
                                        .append(GameState.nameGrid[data.nameRow].substring(data.nameCol, data.nameCol + 1))
                                        .toString();
                            }
                        } catch (Exception e) {
                            // Ignore substring exceptions
                        }
                        return;
                    }
                }
                break;
        }
    }

    /**
     * Clears movement flags only during unpaused gameplay; every other screen ignores releases.
     */
    public final void handleKeyReleased(int keyCode) {
        switch (renderer.screenId) {
            case 0: // Gameplay
                if (!renderer.paused) {
                    // Clear movement flags
                    if (keyCode == Canvas.LEFT) renderer.pressedLeft = false;
                    if (keyCode == Canvas.RIGHT) renderer.pressedRight = false;
                    if (keyCode == Canvas.UP) renderer.pressedUp = false;
                    if (keyCode == Canvas.DOWN) renderer.pressedDown = false;
                }
                break;
        }
    }

    private void toggleSound() {
        // Writes one label into both optionsMenu slot 4 and soundMenu slot 1. It doesn't start or
        // stop music itself; the pause menu's resume calls playMusic only when the flag is on.
        soundOn = !soundOn;
        data.optionsMenu[4] = data.soundMenu[1] = soundOn ? "sound: on" : "sound: off";
    }

    public final void playMusic() {
        if (soundOn) {
            log("start music");
            soundPlayer.playLooped("/sound/first.mid", "audio/midi", -1);
        }
    }

    public final void stopMusic() {
        log("stop music");
        soundPlayer.stop();
    }

    public final void clearCommands() {
        // Removes the fourteen commands listed from data and clears textLines, so callers set text
        // and commands after calling it. MIDP's removeCommand ignores a command that isn't
        // present, so this works on any screen.
        renderer.textLines = null;

        gameCanvas.removeCommand(data.cmdSync);
        gameCanvas.removeCommand(data.cmdHelp);
        gameCanvas.removeCommand(data.cmdStart);
        gameCanvas.removeCommand(data.cmdExit);
        gameCanvas.removeCommand(data.cmdPlay);
        gameCanvas.removeCommand(data.cmdSave);
        gameCanvas.removeCommand(data.cmdBack);
        gameCanvas.removeCommand(data.cmdNext);
        gameCanvas.removeCommand(data.cmdSelect);
        gameCanvas.removeCommand(data.cmdContinue);
        gameCanvas.removeCommand(data.cmdPause);
        gameCanvas.removeCommand(data.cmdRetry);
        gameCanvas.removeCommand(data.cmdMenu);
        gameCanvas.removeCommand(data.cmdOther);
    }

    public static void log(Object text) {
        // All diagnostics go to standard output.
        System.out.println(text);
    }
}
