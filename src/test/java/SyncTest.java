/*
 * Starts games whose JAD points Sync-URL at a local ScoreServer and checks three cases: cmdSync
 * merges every game's scores into the shown table, a refused connection gives an error page, and
 * cmdSelect cancels a sync the server holds open. Each game first opens the high score screen from
 * the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Sync of the high score table through WebSyncTask with a score server on the loopback address. */
public class SyncTest {

    /**
     * Rewrites the whole Sync-URL line so the game posts to the given local port.
     */
    private static String jad(int port) throws Exception {
        File jad = new File("target/sync-test.jad");
        String text = new String(Files.readAllBytes(new File("musicfest.jad").toPath()), "UTF-8");
        Files.write(jad.toPath(), text.replaceAll("Sync-URL: .*", "Sync-URL: http://127.0.0.1:" + port + "/gateway.php").getBytes("UTF-8"));
        return jad.getPath();
    }

    private static GameDriver highScores(int port) throws Exception {
        GameDriver game = GameDriver.start(false, jad(port));
        game.command(game.data.cmdRetry);
        game.keys(GameDriver.DOWN, GameDriver.FIRE);
        assertEquals(1, game.renderer.screenId);
        return game;
    }

    /** Syncs and waits for the table: showScoreResult clears the "please wait" text last. */
    private static void sync(GameDriver game) throws Exception {
        game.command(game.data.cmdSync);
        GameDriver.waitFor(() -> !game.renderer.waitingSync && game.renderer.textLines == null);
    }

    @Test
    public void syncShowsTheTableMergedFromEveryPlayer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below.
        HttpServer server = ScoreServer.start(0);
        try {
            int port = server.getAddress().getPort();
            GameDriver first = highScores(port);
            // The array holds one time per slot, so this sets only slot 1.
            first.data.saveScore("ann lee", new long[] {0, 61000, 0, 0});
            sync(first);
            assertEquals(1, first.renderer.screenId);
            // Rows are ranks and each slot takes two columns, name then time, so [0][2] is slot
            // 1's fastest name.
            assertEquals("ann lee", first.data.scoreTable[0][2]);

            GameDriver second = highScores(port);
            second.data.saveScore("bob", new long[] {0, 62000, 0, 0});
            second.data.saveScore("bob", new long[] {0, 0, 0, 63000});
            second.keys(GameDriver.LEFT);
            sync(second);
            assertEquals(1, second.renderer.screenId);
            assertEquals(3, second.data.selectedLevel);
            String[] table = second.data.scoreTable[0];
            // 61000 is faster than 62000, so the first game's entry ranks above the second's.
            assertEquals(Arrays.asList("ann lee", "61000", "bob", "62000"), Arrays.asList(table[2], table[3], second.data.scoreTable[1][2], second.data.scoreTable[1][3]));
            assertEquals("bob", table[6]);
            assertEquals("northwind", second.data.scoreTable[9][2]);
            // Both games upload the same default entries, and the server's set keys on time and
            // name, so the copy is dropped.
            assertEquals("entries sent twice stand once", new GameState(null).scoreTable[1][1], second.data.scoreTable[1][1]);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void syncWithoutServerShowsErrorAndSelectCancelsAWaitingSync() throws Exception {
        int port;
        // The socket closes right away, so nothing listens on that port and the post fails.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        GameDriver game = highScores(port);
        game.command(game.data.cmdSync);
        GameDriver.waitFor(() -> game.renderer.screenId == 8);
        assertTrue(game.renderer.textLines.elementAt(0).toString().startsWith("error"));

        // This socket accepts the connection but never replies, which holds the sync in its
        // waiting state.
        try (ServerSocket silent = new ServerSocket(0)) {
            silent.setSoTimeout(10000);
            GameDriver waiting = highScores(silent.getLocalPort());
            waiting.command(waiting.data.cmdSync);
            try (Socket held = silent.accept()) {
                assertTrue("please wait", waiting.renderer.waitingSync);
                waiting.command(waiting.data.cmdSelect);
                assertFalse(waiting.renderer.waitingSync);
            }
            // The pause leaves time for a late result; screen 1 and the default table stay
            // unchanged.
            Thread.sleep(300);
            assertEquals(1, waiting.renderer.screenId);
            assertEquals("northwind", waiting.data.scoreTable[0][0]);
        }
    }
}
