import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Starts GameMidlet in MicroEmulator's headless host, once a test class, and presses keys as the
 * host does.
 */
public abstract class GameTestBase {
static StoryGameCanvas canvas;

@BeforeClass
public static void start() {
  Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "--appclassloader", "system", "GameMidlet"});
  waitFor(() -> GameMidlet.instance != null && Display.getDisplay(GameMidlet.instance).getCurrent() != null);
  canvas = (StoryGameCanvas)Display.getDisplay(GameMidlet.instance).getCurrent();
}

static void waitFor(BooleanSupplier condition) {
  long end = System.currentTimeMillis() + 20000;
  while(!condition.getAsBoolean() && System.currentTimeMillis() < end)
    pause(20);
  assertTrue(condition.getAsBoolean());
}

static void pause(long ms) {
  try {
    Thread.sleep(ms);
  }
  catch(InterruptedException e) {
    throw new RuntimeException(e);
  }
}

// Held for three frames and spaced past the menu's four-frame key delay: one action a press.
static void press(int... codes) {
  for(int code : codes) {
    canvas.keyPressed(code);
    pause(150);
    canvas.keyReleased(code);
    pause(150);
  }
}

static void moveTo(int menuIndex) {
  while(canvas.menuIndex != menuIndex)
    press(-4);
}

/**
 * Collects the URLs that the headless host is asked to open.
 */
static Vector links() {
  Vector links = new Vector();
  Message.addListener((level, title, text, e) -> links.addElement(text));
  return links;
}

static void assertQuits() {
  waitFor(() -> !StoryGameCanvas.running);
}

/**
 * Answers the sound question with key (-5 music, -7 silent) and waits for the title menu.
 */
static void toMenu(int key) {
  waitFor(() -> canvas.frameCount >= 20);
  press(key);
  waitFor(() -> StoryGameCanvas.gameState == 2);
}
}
