package unnamed;

import com.belralia.boardgames.midp.Games;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash shown after the first inbox sync; its one command goes to the parent, which then shows
 * the main menu.
 */
public class LoadingScreen extends Canvas {

    private Image image;
    private String text;

    public LoadingScreen(Games parent, String imagePath, String text) throws IOException {
        this.image = Image.createImage(imagePath);
        this.text = text;
        addCommand(new Command("OK", Command.OK, 1));
        setCommandListener(parent);
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(0x000000);
        g.drawString(text, getWidth() / 2, getHeight() - 2, Graphics.HCENTER | Graphics.BOTTOM);
    }
}
