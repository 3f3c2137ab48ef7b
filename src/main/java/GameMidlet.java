import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet suite's start. The canvas owns the game loop; this only shows it and ends the suite.
 */
public final class GameMidlet extends MIDlet {
public static GameMidlet instance;
private StoryGameCanvas canvas;

public final void startApp() {
  instance = this;
  // startApp comes again after a pause, so the canvas and its game thread are made only once.
  if(canvas == null)
    canvas = new StoryGameCanvas(this, "audio/midi");
  Display.getDisplay(this).setCurrent(canvas);
}

/**
 * The canvas's hideNotify already pauses the music and shows the prompt.
 */
public final void pauseApp() {
}

public final void destroyApp(boolean unconditional) {
  StoryGameCanvas.running = false;
}

public static void quit() {
  instance.destroyApp(true);
  instance.notifyDestroyed();
}
}
