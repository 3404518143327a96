/*
 * MIDlet entry point. The first startApp makes the Device canvas current and queues it with
 * callSerially, while later starts only raise the resume flags. pauseApp and suspendGame pause the
 * play timer and stop music.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class KOF2Dbi extends MIDlet {
  public static KOF2Dbi instance = null;
  static Display display = null;
  static boolean started = false;
  static Device engine = null;
  static boolean pendingResume = false;
  static boolean resumeRequested = false;

  public KOF2Dbi() {
    KOF2Dbi.instance = this;
  }

  protected final void startApp()
  {
    if (KOF2Dbi.display == null)
      KOF2Dbi.display = Display.getDisplay(this);
    // started separates the first launch from a restart after pauseApp.
    if (!KOF2Dbi.started)
    {
      
      KOF2Dbi.engine = Device.getInstance();
      KOF2Dbi.engine.startGame();
      KOF2Dbi.display.setCurrent(KOF2Dbi.engine);
      KOF2Dbi.display.callSerially(KOF2Dbi.engine);
      KOF2Dbi.started = true;
    }
    else  {
      KOF2Dbi.pendingResume = true;
      KOF2Dbi.resumeRequested = true;
    }
    repaintScreen();
  }

  protected final void pauseApp()
  {
    if (!Device.paused)
      Device.timeStart = 0L;
    if (Device.instance != null)
    {
      Device.instance.setPlayTimer(true);
    }
    else{
      Device.paused = true;
      Device.timeStart = 0L;
    }
    suspendGame();  
  }

  public static final void suspendGame() {
    if (!Device.paused) {
      Device.instance.setPlayTimer(true);
      Resources.stopSong();
    }
    Resources.stopSong();
  }

  /**
   * Requests a repaint, and only when the canvas is shown waits for it to finish.
   */
  public static final void repaintScreen() {  
    Device.instance.repaint();
    if (Device.instance.isShown())
      Device.instance.serviceRepaints();
  }

  protected final void destroyApp(boolean unconditional) {
    notifyDestroyed();  
  }
}
