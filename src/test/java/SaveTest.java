/*
 * Plays through every stage of one game instance and checks the loading screen, the saved record
 * and the ending. The tests run in name order, sharing the stage, the scene and the record store.
 * A later test clears the entries and relies on the save to bring the game back to stage 9.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest extends GameTestBase {

/**
 * The hero is unit 0 of the scene, an int array indexed by the GameScene constants.
 */
static int[] hero() {
  return (int[])StoryGameCanvas.scene.units.elementAt(0);
}

/**
 * Presses a fixed sequence of number keys and waits until the given stage is loaded and running,
 * state 3.
 */
static void clearStage(int next) {
  press(48, 51, 55, 57, 49);
  waitFor(() -> StoryGameCanvas.stage == next && StoryGameCanvas.gameState == 3);
}

@Test
public void a_loadingShowsTheBarAndTheWalkingSprite() {
  toMenu(-5);
  press(-5);
  // The key is held until the loading state, 4, begins, and released only then.
  canvas.keyPressed(-7);
  waitFor(() -> StoryGameCanvas.gameState == 4);
  canvas.keyReleased(-7);
  Vector seen = new Vector();
  boolean walked = false;
  // Polls every 5 ms and collects the distinct load progress values. The test needs at least three
  // of them, one of them 100.
  while(StoryGameCanvas.gameState == 4) {
    if(!seen.contains(StoryGameCanvas.loadProgress))
      seen.addElement(StoryGameCanvas.loadProgress);
    // Each paint of the bar steps the sprite's walk.
    walked |= canvas.loadingActor != null && canvas.loadingActor.frame != 0;
    pause(5);
  }
  assertTrue(walked);
  assertTrue(seen.toString(), seen.size() >= 3 && seen.contains(100));
  assertEquals(3, StoryGameCanvas.gameState);
}

@Test
public void b_clearedStagesSaveTheLevelsAndLoadTheNextUntilTheEnding() throws Exception {
  // The values set here, level 3 and experience 40, must show up in the saved record as bytes 3
  // and 40, with byte 2 naming the next stage.
  hero()[GameScene.LEVEL] = 3;
  hero()[GameScene.EXP] = 40;
  clearStage(2);
  RecordStore store = RecordStore.openRecordStore("RS_Angel", false);
  assertEquals(1, store.getNumRecords());
  // getNextRecordID minus one reads the most recently added record.
  assertArrayEquals(new byte[] {1, 3, 40, 2}, store.getRecord(store.getNextRecordID() - 1));
  store.closeRecordStore();
  assertEquals(3, hero()[GameScene.LEVEL]);
  for(int stage = 3; stage <= 9; stage++)
    clearStage(stage);
  // By stage 9 the scene holds 12 units, 4 plus 8.
  assertEquals(4 + 8, StoryGameCanvas.scene.units.size());
  press(48, 51, 55, 57, 49);
  waitFor(() -> StoryGameCanvas.scene.endMode == 3);
  press(-5);
  waitFor(() -> StoryGameCanvas.gameState == 2 && StoryGameCanvas.currentTrack == 0);
}

@Test
public void c_defeatReturnsToTheMenuAndContinueResumesTheSave() {
  // Clearing the entries and resetting the stage to 1 means only the save can restore stage 9, the
  // four entries and level 3.
  GameScene.entries.clear();
  StoryGameCanvas.stage = 1;
  moveTo(1);
  press(-5);
  waitFor(() -> StoryGameCanvas.stage == 9 && StoryGameCanvas.gameState == 3);
  assertEquals(4, GameScene.entries.size());
  assertEquals(3, hero()[GameScene.LEVEL]);
  for(int i = 0; i < 4; i++)
    ((int[])StoryGameCanvas.scene.units.elementAt(i))[GameScene.HP] = 0;
  press(-7, -2, -5, -5);
  waitFor(() -> StoryGameCanvas.scene.endMode == 2);
  press(-5);
  waitFor(() -> StoryGameCanvas.gameState == 2 && StoryGameCanvas.menuState == 0);
}

@Test
public void d_exitScreenSoftKeyQuits() {
  moveTo(6);
  // Here a second press on the exit screen only reaches state 8, and the soft key quits from
  // there.
  press(-5, -5);
  assertEquals(8, StoryGameCanvas.menuState);
  press(-7);
  assertQuits();
}
}
