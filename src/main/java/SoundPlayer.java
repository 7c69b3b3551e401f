import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's sounds over MMAPI, one player at a time. A sound that cannot be played is
 * logged and the game goes on without it.
 */
public final class SoundPlayer {
    private Player player;

    public final void play(String resource, String type) {
        playLooped(resource, type, 1);
    }

    /**
     * A loop count of -1 repeats the sound until stop is called.
     */
    public final void playLooped(String resource, String type, int loopCount) {
        // Only one player exists at a time; the old one is closed first.
        stop();
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(resource), type);
            player.realize();
            // MMAPI takes the loop count only before start.
            player.setLoopCount(loopCount);
            player.start();
        } catch (Exception e) {
            Main.log(new StringBuffer().append("sound ").append(resource).append(": ").append(e).toString());
            // Closes a player that the failure left half built.
            stop();
        }
    }

    public final void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                Main.log(new StringBuffer().append("sound stop: ").append(e).toString());
            }
            // Closed even when stop failed, so its resources are freed.
            player.close();
            player = null;
        }
    }
}
