/*
 * Passes painting to the game engine, converts raw key codes to Canvas game actions for the
 * MIDlet's press and release handlers, and reports whether both sides of the screen reach 128
 * pixels.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * GameCanvas - Custom canvas for rendering the game
 *
 */
public final class GameCanvas extends Canvas {
    private Main midlet;

    GameCanvas(Main midlet) {
        this.midlet = midlet;
    }

    public final void paint(Graphics g) {
        midlet.renderer.paint(g);
    }

    protected final void keyPressed(int keyCode) {
        midlet.handleKey(getGameAction(keyCode));
    }

    protected final void keyReleased(int keyCode) {
        midlet.handleKeyReleased(getGameAction(keyCode));
    }

    public final boolean isLargeScreen() {
        return (getWidth() >= 128) && (getHeight() >= 128);
    }
}
