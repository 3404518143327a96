import javax.microedition.lcdui.Graphics;

/**
 * Contract for an object that updates, draws, resets, and reacts to key presses and releases.
 */
public abstract interface GameObject {

  public abstract void update();

  public abstract void render(Graphics g);

  public abstract void reset();

  public abstract void onKeyPressed(int keyCode);

  public abstract void onKeyReleased(int keyCode);
}
