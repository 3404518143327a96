/*
 * Per-tick update, drawing, reset and key-event calls for a game-loop object.
 */
import javax.microedition.lcdui.Graphics;

public interface GameObject {

  public void update();

  public void render(Graphics g);

  public void reset();

  public void onKeyPressed(int keyCode);

  public void onKeyReleased(int keyCode);
}
