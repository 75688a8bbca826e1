/*
 * Draws either a whole image or one fixed-size cell of an image laid out as a grid of equal cells.
 * It selects the cell by narrowing the Graphics clip and shifting the image so that only that cell
 * lands at the target point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ClippedSprite {
    public Image image;
    public int originX;
    public int originY;
    public int frameWidth;
    public int frameHeight;
    public boolean clipped;

    public ClippedSprite(Image image,int column,int row,int width,int height) {
        this.image= image;
        // Cell origin inside the image: for example, column 2 with 16-pixel-wide cells starts at x
        // 32.
        this.originX= column * width;
        this.originY= row * height;
        this.frameWidth= width;
        this.frameHeight= height;
        this.clipped= true;
    }

    public ClippedSprite(Image image) {
        this.image= image;
        this.clipped= false;
    }

    public void draw(Graphics g,int x,int y) {
        if (clipped) {
            final int clipX= g.getClipX();
            final int clipY= g.getClipY();
            final int clipW= g.getClipWidth();
            final int clipH= g.getClipHeight();
            g.clipRect(x,y,frameWidth,frameHeight);
            g.drawImage(image,x - originX,y - originY,Graphics.LEFT | Graphics.TOP);
            // Puts back the caller's clip so that later drawing is not confined to this cell.
            g.setClip(clipX,clipY,clipW,clipH);
        } else {
            g.drawImage(image,x,y,Graphics.LEFT | Graphics.TOP);
        }
    }
}
