/*
 * Shows a progress bar while the MIDlet loads its resources, repainting whenever the loader
 * reports a new percentage, and draws the word loading above the bar once the bitmap font has been
 * loaded.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class LoadingCanvas extends Canvas {
    private int progress = 0;
    /**
     * Static, so constructing any LoadingCanvas changes the owner seen by every instance; paint
     * reads it to reach the renderer and the font.
     */
    private static Main midlet;

    public LoadingCanvas(Main owner) {
        midlet = owner;
        this.progress = 0;
    }

    public final void setProgress(int percent) {
        // Values above 100 are capped, so the filled part never runs past the 100-pixel track; for
        // example, 130 draws as 100.
        this.progress = percent > 100 ? 100 : percent;
        this.repaint();
    }

    public final void paint(Graphics g) {
        // Clear background
        g.setColor(11456255);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        
        // Draw progress bar background
        g.setColor(9371648);
        g.fillRect(this.getWidth() / 2 - 51, this.getHeight() / 2 - 1, 103, 6);
        
        // Draw progress bar border
        g.setColor(16771963);
        g.drawRect(this.getWidth() / 2 - 50, this.getHeight() / 2, 100, 3);
        
        // Fill progress bar
        g.fillRect(this.getWidth() / 2 - 50, this.getHeight() / 2, this.progress * 100 / 100, 3);
        
        // Draw "loading" text if font is available
        if (midlet.renderer != null && midlet.data != null && midlet.data.fontImage != null) {
            try {
                midlet.renderer.drawText("loading", g, 
                    this.getWidth() / 2 - midlet.renderer.textWidth("loading") / 2,
                    this.getHeight() / 2 - midlet.data.lineHeight - 1, 0);
            } catch (Exception exc) {
                // Ignore text drawing errors
            }
        }
    }
}
