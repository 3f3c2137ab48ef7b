import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * Builds a stage's GameScene from the stage data below. It runs on the game thread while
 * gameState is 4, so it paints the loading bar itself as it goes.
 */
public final class StageLoader {
public static boolean ready = true;
public GameScene scene;
// Per unit kind: its sheet, then hp, attack and move range at level 1. Kinds 0 to 3 are the
// heroes, whose sheet numbers NUMBERS gives; 4 to 7 are the enemies.
public static final String[] SHEETS = {
  "hero1", "hero2", "hero3", "hero8", "enemy3", "enemy4", "enemy_mirror", "boss"
};
public static final int[] NUMBERS = {
  1, 2, 3, 8
};
public static final int[][] STATS = {
  {40, 12, 3}, {34, 14, 4}, {48, 10, 3}, {30, 16, 5}, {22, 7, 3}, {28, 8, 3}, {34, 9, 4}, {90, 13, 2}
};
// Each stage: rows, columns, then the kind, row and column of each enemy. Heroes 1 to stage
// (four at most) stand on the last row.
public static final int[][] STAGES = {
  {6, 6, 4, 0, 3, 4, 1, 5},
  {6, 7, 4, 0, 2, 4, 0, 5, 4, 1, 6},
  {7, 7, 4, 0, 1, 4, 0, 4, 5, 1, 6, 5, 2, 3},
  {7, 8, 4, 0, 2, 5, 0, 5, 5, 1, 7, 4, 2, 4},
  {8, 8, 5, 0, 1, 5, 0, 4, 6, 1, 6, 4, 1, 2, 6, 2, 7},
  {8, 9, 5, 0, 2, 6, 0, 5, 6, 1, 8, 5, 2, 4, 4, 1, 0},
  {9, 9, 6, 0, 1, 6, 0, 4, 5, 0, 7, 6, 1, 3, 5, 2, 8, 4, 2, 5},
  {9, 10, 7, 0, 5, 6, 0, 2, 6, 1, 8, 5, 1, 0, 5, 2, 4, 6, 2, 9},
  {10, 10, 6, 0, 1, 6, 0, 5, 6, 0, 8, 5, 1, 3, 5, 1, 7, 6, 2, 0, 5, 2, 9, 6, 3, 5}
};

public StageLoader(int stage) {
  ready = false;
  // A new game starts from empty entries; a later stage gives each hero its saved level.
  if(stage == 1)
    GameScene.entries.clear();
  int[] data = STAGES[stage - 1];
  scene = new GameScene(data[0], data[1]);
  int heroes = stage < 4 ? stage : 4;
  int count = heroes + (data.length - 2) / 3;
  Hashtable sheets = new Hashtable();
  for(int i = 0; i < count; i++) {
    progress(i * 100 / count);
    int[] u = new int[GameScene.UNIT_SIZE];
    if(i < heroes) {
      u[GameScene.KIND] = i;
      u[GameScene.ROW] = data[0] - 1;
      u[GameScene.COL] = i;
    } else {
      u[GameScene.KIND] = data[2 + 3 * (i - heroes)];
      u[GameScene.ROW] = data[3 + 3 * (i - heroes)];
      u[GameScene.COL] = data[4 + 3 * (i - heroes)];
      // Both sides face each other at the start.
      u[GameScene.FACING] = 2;
    }
    int kind = u[GameScene.KIND];
    int harder = kind < 4 ? 0 : stage - 1;
    u[GameScene.MAX_HP] = STATS[kind][0] + 4 * harder;
    u[GameScene.ATTACK] = STATS[kind][1] + harder;
    u[GameScene.RANGE] = STATS[kind][2];
    u[GameScene.LEVEL] = 1;
    SaveEntry entry = kind < 4 ? (SaveEntry)GameScene.entries.get(String.valueOf(NUMBERS[kind])) : null;
    if(entry != null) {
      while(u[GameScene.LEVEL] < entry.level)
        GameScene.levelUp(u);
      u[GameScene.EXP] = entry.experience;
    }
    u[GameScene.HP] = u[GameScene.MAX_HP];
    SpriteSheet sheet = (SpriteSheet)sheets.get(SHEETS[kind]);
    if(sheet == null) {
      sheet = new SpriteSheet(SHEETS[kind] + ".png", SHEETS[kind] + ".bin");
      sheets.put(SHEETS[kind], sheet);
    }
    Actor actor = new Actor(sheet);
    actor.setAnimation(u[GameScene.FACING], 0);
    scene.units.addElement(u);
    scene.actors.addElement(actor);
  }
  progress(100);
}

/**
 * These paints, made while gameState is still 4, are the only ones that draw the bar and write
 * the save.
 */
private static void progress(int percent) {
  StoryGameCanvas.loadProgress = percent;
  Canvas canvas = (Canvas)Display.getDisplay(GameMidlet.instance).getCurrent();
  canvas.repaint();
  canvas.serviceRepaints();
  // One frame a step, so that the bar can be seen on a fast machine.
  try {
    Thread.sleep(StoryGameCanvas.frameDelay);
  }
  catch(InterruptedException e) {
    e.printStackTrace();
  }
}
}
