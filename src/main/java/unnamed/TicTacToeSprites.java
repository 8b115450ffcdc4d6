package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Cuts three 9 by 9 frames from /ttt.png. If the image fails to load, every frame stays null.
 */
public class TicTacToeSprites implements CellProvider {

    // <editor-fold defaultstate="collapsed" desc="Fields">
    private Image frame1 = null;
    private Image frame2 = null;
    private Image frame0 = null;


    private boolean color;
    // </editor-fold defaultstate="collapsed" desc="Fields">

    // <editor-fold defaultstate="collapsed" desc="Constructor">
    public TicTacToeSprites(int width, int height, boolean color) {
        this.color = color;
        try {
            loadFrames();
        } catch (IOException x) {
        }
    }
  // </editor-fold defaultstate="collapsed" desc="Constructor">

    // <editor-fold defaultstate="collapsed" desc="Methods">
    public Object getCellView(int resId, int index) {
        switch (resId) {
            case 1:
                return frame1;
            case 2:
                return frame2;
            case 0:
                return frame0;
            case 3:
            default:
                return null;
        }
    }

    private void loadFrames() throws IOException {
        Image strip = Image.createImage("/ttt.png");
        // Without colour the strip shifts 27 pixels left to the next three frames, so frame2 then
        // shows strip columns 27 to 35.
        final byte COLOR_OFFSET = (byte) (color ? 0 : -27);//aligns sprites

        Image artInstance = null;
        artInstance = Image.createImage(9, 9);
        artInstance.getGraphics().drawImage(strip, 0 + COLOR_OFFSET, 0, Graphics.TOP | Graphics.LEFT);//row0
        frame2 = artInstance;
        artInstance = Image.createImage(9, 9);
        // Each further frame sits 9 pixels to the right in the strip.
        artInstance.getGraphics().drawImage(strip, -9 + COLOR_OFFSET, 0, Graphics.TOP | Graphics.LEFT);//row0
        frame1 = artInstance;

        artInstance = Image.createImage(9, 9);
        artInstance.getGraphics().drawImage(strip, -18 + COLOR_OFFSET, 0, Graphics.TOP | Graphics.LEFT);//row0
        frame0 = artInstance;

        artInstance = null;
    }

    /**
     * Nothing reloads the frames, so getCellView returns null afterwards.
     */
    public void refresh() {
        frame1 = null;
        frame2 = null;
        frame0 = null;
        System.gc();
    }

  // </editor-fold defaultstate="collapsed" desc="Methods">
}
