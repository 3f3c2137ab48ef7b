/*
 * Exercises the title menu of one running game instance. The tests run in name order and share the
 * static canvas and game state, so each starts where the previous one left off, and the last one
 * quits the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameTestBase {

@Test
public void a_storyWithMusicEndsOnTheMenu() {
  assertEquals(1, StoryGameCanvas.gameState);
  assertTrue(StoryGameCanvas.showLogo);
  // Answering with the music key must leave the menu at state 0, on track 0, at volume 40.
  toMenu(-5);
  assertEquals(0, StoryGameCanvas.menuState);
  assertEquals(0, StoryGameCanvas.currentTrack);
  assertEquals(40, StoryGameCanvas.volume);
}

@Test
public void b_menuWrapsBothWays() {
  // From index 0, moving up wraps to 6 and moving down wraps back to 0, so the menu has seven
  // entries, 0 to 6. The left and right keys wrap the same way.
  press(-1);
  assertEquals(6, canvas.menuIndex);
  press(-4);
  assertEquals(0, canvas.menuIndex);
  press(-3);
  assertEquals(6, canvas.menuIndex);
  press(-2);
  assertEquals(0, canvas.menuIndex);
}

@Test
public void c_helpPagesOnAndBack() {
  moveTo(2);
  press(-5);
  assertEquals(4, StoryGameCanvas.menuState);
  waitFor(() -> StoryGameCanvas.helpPageCount > 1);
  press(-2);
  assertEquals(1, StoryGameCanvas.helpPage);
  press(-1);
  assertEquals(0, StoryGameCanvas.helpPage);
  press(-7);
  assertEquals(0, StoryGameCanvas.menuState);
}

@Test
public void d_aboutReturns() {
  moveTo(3);
  press(-5);
  assertEquals(10, StoryGameCanvas.menuState);
  press(-7);
  assertEquals(0, StoryGameCanvas.menuState);
}

@Test
public void e_soundSettingsStepTheVolumeAndLightTheBars() {
  moveTo(5);
  // The first press opens the settings screen and the second raises the volume one step, from 40
  // to 60.
  press(-5, -4);
  assertEquals(60, StoryGameCanvas.volume);
  Image screen = Image.createImage(240, 320);
  StoryGameCanvas.drawVolumeScreen(screen.getGraphics());
  int[] bar = new int[2];
  // Two pixels at y 195, x 117 and x 131, are read from a fresh 240 by 320 drawing of the volume
  // screen. At volume 60 they must show two different bar colours.
  screen.getRGB(bar, 0, 1, 117, 195, 1, 1);
  screen.getRGB(bar, 1, 1, 131, 195, 1, 1);
  assertEquals(0xddb200, bar[0] & 0xffffff);
  assertEquals(0x66a9ce, bar[1] & 0xffffff);
  // Three steps bring 60 down through 40 and 20 to 0, and the fourth shows the volume stays at 0.
  press(-3, -3, -3, -3);
  assertEquals(0, StoryGameCanvas.volume);
  press(-7);
  assertEquals(0, StoryGameCanvas.menuState);
}

@Test
public void f_continueWithoutSaveKeepsTheMenu() {
  // With no saved game, Continue leaves both the game state and the menu where they were.
  moveTo(1);
  press(-5);
  assertEquals(2, StoryGameCanvas.gameState);
  assertEquals(0, StoryGameCanvas.menuState);
}

@Test
public void g_cornerTapsActAsSoftKeys() {
  moveTo(3);
  // Taps at the bottom corners of the 240 by 320 screen act like the soft keys. The left tap opens
  // About from index 3, and the right tap goes back.
  canvas.pointerPressed(10, 300);
  pause(150);
  canvas.pointerReleased(10, 300);
  assertEquals(10, StoryGameCanvas.menuState);
  pause(150);
  canvas.pointerPressed(220, 300);
  pause(150);
  canvas.pointerReleased(220, 300);
  assertEquals(0, StoryGameCanvas.menuState);
}

@Test
public void h_hiddenMenuShowsThePromptAndResumes() {
  // hideNotify is called directly, and it must switch the menu to the prompt, state 7.
  canvas.hideNotify();
  assertEquals(7, StoryGameCanvas.menuState);
  canvas.showNotify();
  press(-7);
  assertEquals(0, StoryGameCanvas.menuState);
}

@Test
public void i_exitScreenReturnsThenMoreGamesOpensTheLinkAndQuits() {
  moveTo(6);
  press(-5);
  assertEquals(9, StoryGameCanvas.menuState);
  // The first key backs out of the exit screen, the next two reopen it and move on to state 8, and
  // the press after that quits.
  press(-7, -5, -5);
  assertEquals(8, StoryGameCanvas.menuState);
  // The listener is registered before the quitting press so the URL request is caught. It is then
  // awaited because it may arrive after the game stops.
  Vector links = links();
  press(-5);
  assertQuits();
  waitFor(() -> links.toString().contains("http://games.example/more"));
}
}
