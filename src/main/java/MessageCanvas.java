import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MessageCanvas
    extends Canvas {	
	public MessageCanvas(){
		setFullScreenMode(true);
	}
    /**
     * Fills the screen white and centers text 32 on its baseline at the screen's midpoint.
     */
    public void paint(Graphics g){
        final int width= getWidth();
        final int height= getHeight();
        g.setColor(0xffffff);
        g.fillRect(0,0,width,height);
        g.setColor(0x000000);  
        g.drawString(TextResources.texts[32],width>>1,height>>1,Graphics.HCENTER | Graphics.BASELINE);        
    }
}
