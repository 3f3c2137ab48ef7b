/*
 * Drives one battle with key presses and checks GameScene's state. The tests run in name order and
 * share the static scene, hero and enemy. Each test starts where the previous one stopped: c
 * leaves the hero on row 3 with an enemy just in front of it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends GameTestBase {
static GameScene scene;
static int[] hero;
static int[] enemy;

static void assertAt(int[] u, int row, int col) {
  assertArrayEquals(new int[] {row, col}, new int[] {u[GameScene.ROW], u[GameScene.COL]});
}

/**
 * Waiting for state 5 first keeps the second wait from passing at once on the player phase that
 * was showing before the keys took effect.
 */
static void waitForPlayerPhase() {
  waitFor(() -> StoryGameCanvas.gameState == 5);
  waitFor(() -> StoryGameCanvas.gameState == 3 && scene.enemyTurn == -1);
}

@Test
public void a_silentNewGameSkipsTheIntroToStageOne() {
  toMenu(-7);
  assertEquals(0, StoryGameCanvas.volume);
  press(-5);
  assertEquals(6, StoryGameCanvas.gameState);
  press(-7);
  waitFor(() -> StoryGameCanvas.gameState == 3);
  scene = StoryGameCanvas.scene;
  assertEquals(1, StoryGameCanvas.stage);
  // Stage one has one hero on the last row plus STAGES[0]'s two enemies.
  assertEquals(3, scene.units.size());
  hero = (int[])scene.units.elementAt(0);
  enemy = (int[])scene.units.elementAt(1);
  assertEquals(GameScene.OPTIONS, scene.mode);
  assertEquals(hero, scene.selected);
}

@Test
public void b_cursorMovesAsTheHelpSays() {
  press(-7);
  assertEquals(GameScene.CURSOR, scene.mode);
  press(-1);
  assertArrayEquals(new int[] {4, 0}, new int[] {scene.cursorRow, scene.cursorCol});
  press(-4);
  assertArrayEquals(new int[] {4, 1}, new int[] {scene.cursorRow, scene.cursorCol});
  press(-3, -2);
  assertArrayEquals(new int[] {5, 0}, new int[] {scene.cursorRow, scene.cursorCol});
}

@Test
public void c_heroMovesThenAttacks() {
  // Select the hero, pick option 0 to mark its reach, move the cursor to row 3 and pick that tile.
  press(-5, -5, -1, -1, -5);
  waitFor(() -> scene.walker == null);
  assertAt(hero, 3, 0);
  assertEquals(0, hero[GameScene.FACING]);
  // An enemy in front of the hero, facing it: the attack counts as it is.
  enemy[GameScene.ROW] = 2;
  enemy[GameScene.COL] = 0;
  enemy[GameScene.FACING] = 2;
  press(-5, -5);
  waitForPlayerPhase();
  assertEquals(enemy[GameScene.MAX_HP] - hero[GameScene.ATTACK], enemy[GameScene.HP]);
}

@Test
public void d_enemiesMoveTurnAndStrikeWhenTheHeroWaits() {
  int[] other = (int[])scene.units.elementAt(2);
  other[GameScene.ROW] = 3;
  other[GameScene.COL] = 3;
  int hp = hero[GameScene.HP];
  // Option 2 makes the hero wait, which starts the enemy phase. The enemy at 2, 0 already stands
  // beside the hero and stays put. The other enemy, with range 3, walks two steps to 3, 1, turning
  // toward column-1.
  press(-2, -2, -5);
  waitForPlayerPhase();
  assertAt(enemy, 2, 0);
  assertAt(other, 3, 1);
  assertEquals(1, other[GameScene.FACING]);
  // The enemy in front strikes as it is, the one at the side one and a half times.
  assertEquals(hp - enemy[GameScene.ATTACK] - other[GameScene.ATTACK] * 3 / 2, hero[GameScene.HP]);
}

@Test
public void e_secretCodeRestoresTheHeroesHp() {
  press(48, 55, 51, 57, 49);
  assertEquals(hero[GameScene.MAX_HP], hero[GameScene.HP]);
}

@Test
public void f_functionMenuOnAnEmptyTileEndsTheTurn() {
  // The cursor steps to the empty tile 4, 0, where key 5 opens the menu.
  press(-7, -2, -5);
  assertEquals(GameScene.MENU, scene.mode);
  press(-7);
  assertEquals(GameScene.CURSOR, scene.mode);
  press(-5, -5);
  waitForPlayerPhase();
  assertEquals(GameScene.OPTIONS, scene.mode);
}

@Test
public void g_hiddenBattleShowsThePromptAndResumes() {
  canvas.hideNotify();
  assertEquals(8, StoryGameCanvas.gameState);
  canvas.showNotify();
  press(-7);
  assertEquals(3, StoryGameCanvas.gameState);
}

@Test
public void h_damageFromTheFrontSideAndBehind() {
  int[] target = {4, 2, 2, 0, 30, 30, 7, 3, 1, 0, 0, 0};
  int[] attacker = {0, 1, 2, 3, 40, 40, 12, 3, 1, 0, 0, 0};
  // The target faces row-1. An attacker at 1, 2 is in front (12), at 3, 2 behind (24) and at 2, 3
  // at its side (12 * 3 / 2 = 18).
  assertEquals(12, GameScene.damage(attacker, target));
  attacker[GameScene.ROW] = 3;
  assertEquals(24, GameScene.damage(attacker, target));
  attacker[GameScene.ROW] = 2;
  attacker[GameScene.COL] = 3;
  assertEquals(18, GameScene.damage(attacker, target));
}

@Test
public void i_functionMenuExitEndsTheGame() {
  // Open the menu on 4, 0, move to its second entry and confirm, which sets gameState 7.
  press(-7, -2, -5, -2, -5);
  assertQuits();
}
}
