import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftWT09 extends MIDlet 
{
    
    public static String appVersion;
    public static GloftWT09 instance;
    public static GameCanvas gameUtil;
    public static Display display;
    
    /**
     * The instance is stored before GameCanvas is built, so code run from the GameCanvas constructor
     * can already reach it.
     */
    public GloftWT09() 
    {
        instance = this;
        gameUtil = new GameCanvas();
        
        //Setup GameCanvas class
        GameCanvas.init();
    }
    
    public void startApp()
    {
        
        display = Display.getDisplay(this);
        display.setCurrent(gameUtil);
        
        appVersion = this.getAppProperty("MIDlet-Version");
    }
    
    public void pauseApp()
    {
        this.notifyPaused();
    }
    
    public void destroyApp(boolean unconditional) 
    {
        GameCanvas.running = false;
    
        //Set the display current to nothing
        Display.getDisplay(this).setCurrent(null);
        
        this.notifyDestroyed();
        
        instance = null;
        gameUtil = null;
    }
    
    /**
     * Clears running before anything else; destroyApp then runs the same shutdown steps and nulls
     * the static references.
     */
    public static void quit() 
    {
  
        GameCanvas.running = false;
        instance.destroyApp(true);
    }
}
