/*
 * Starts a fresh game instance. Hiding it during the logo story must show a prompt that replays
 * the story from its first page, and the menu entry at index 4 must open the link and quit.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoreGamesTest extends GameTestBase {

@Test
public void a_hiddenLogoShowsThePromptAndReplays() {
  canvas.hideNotify();
  assertEquals(9, StoryGameCanvas.gameState);
  press(-7);
  assertEquals(1, StoryGameCanvas.gameState);
  assertEquals(0, StoryGameCanvas.storyIndex);
  toMenu(-5);
}

@Test
public void b_moreGamesOpensTheLinkAndQuits() {
  // The menu must be reached first, which the previous test leaves done.
  moveTo(4);
  Vector links = links();
  press(-5);
  assertQuits();
  waitFor(() -> links.toString().contains("http://games.example/more"));
}
}
