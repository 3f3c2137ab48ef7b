import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One stage's battle on an isometric map. The player phase runs in gameState 3; a hero's attack
 * and the enemy phase play out in gameState 5.
 */
public final class GameScene {
// The heroes' levels as SaveEntry, keyed by sheet number; drawLoadingBar writes them to the save.
public static Hashtable entries = new Hashtable();
// A unit is an int array of these fields; its Actor stands at the same index in actors.
public static final int KIND = 0, ROW = 1, COL = 2, FACING = 3, HP = 4, MAX_HP = 5, ATTACK = 6, RANGE = 7;
public static final int LEVEL = 8, EXP = 9, ACTED = 10, MOVED = 11, UNIT_SIZE = 12;
// Steps of the four facings: 0 toward row-1, 1 toward column-1, 2 toward row+1, 3 toward column+1.
static final int[] DR = {
  -1, 0, 1, 0
};
static final int[] DC = {
  0, -1, 0, 1
};
// The facing that keys 1 to 4 move the cursor in, as the help text says.
static final int[] KEY_FACING = {
  0, 0, 2, 1, 3
};
// Half a tile's width and height on screen; TOP px above row 0 leave room for the sprites.
static final int TW = 16, TH = 8, TOP = 40, PANEL = 36;
// Player-phase modes
static final int CURSOR = 0, OPTIONS = 1, MOVE = 2, TARGET = 3, MENU = 4;
static final String[] OPTION_TEXT = {
  "\u79fb\u52a8", "\u653b\u51fb", "\u5f85\u673a"
};
static final String[] MENU_TEXT = {
  "\u7ed3\u675f\u56de\u5408", "\u9000\u51fa"
};
static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
public int rows;
public int cols;
public Vector units = new Vector();
public Vector actors = new Vector();
public int cursorRow;
public int cursorCol;
public int mode;
public int choice;
public int[] selected;
// Steps from a unit's tile over free tiles, -1 where it can't go; marks are the tiles to pick.
public int[][] steps;
public boolean[][] marks;
public int viewX;
public int viewY;
public int screenW;
public int screenH;
// The unit that walks, its path as tile indices (row * cols + column) and its progress.
public int[] walker;
public int[] path;
public int pathPos;
public int walkFrame;
// The next enemy to act in the enemy phase, and the one that has walked and may strike; -1 in
// the player phase.
public int enemyTurn = -1;
public int[] acting;
public SpriteSheet magic;
public Actor effect;
public int effectRow;
public int effectCol;
public int effectTimer;
public int effectDamage;
// 1 victory, 2 defeat, 3 the ending text
public int endMode;
public int endTimer;
public Vector endLines;
private int heldKey;
private int keyRepeat;

public GameScene(int rows, int cols) {
  this.rows = rows;
  this.cols = cols;
  marks = new boolean[rows][cols];
}

/**
 * Fills the left level/10 of g's clip rectangle with colour, its top row in highlight.
 */
public static void drawGauge(Graphics g, int colour, int highlight, int level) {
  int x = g.getClipX();
  int y = g.getClipY();
  int w = g.getClipWidth() * level / 10;
  g.setColor(colour);
  g.fillRect(x, y, w, g.getClipHeight());
  g.setColor(highlight);
  if(w > 0)
    g.drawLine(x, y, x + w - 1, y);
}

public static void levelUp(int[] u) {
  u[LEVEL]++;
  u[MAX_HP] += 10;
  u[HP] += 10;
  u[ATTACK] += 3;
}

/**
 * From the tile the target faces the attack counts as it is, from the one behind it twice, and
 * from a side one and a half times.
 */
public static int damage(int[] attacker, int[] target) {
  int f = target[FACING];
  int dr = attacker[ROW] - target[ROW];
  int dc = attacker[COL] - target[COL];
  if(dr == DR[f] && dc == DC[f])
    return attacker[ATTACK];
  if(dr == -DR[f] && dc == -DC[f])
    return attacker[ATTACK] * 2;
  return attacker[ATTACK] * 3 / 2;
}

public void init(int w, int h) {
  screenW = w;
  screenH = h;
  magic = new SpriteSheet("magic.png", "magic.bin");
  StoryGameCanvas.midiPlayer.play(1, true);
  startPlayerPhase();
}

private int[] unit(int i) {
  return (int[])units.elementAt(i);
}

private Actor actorOf(int[] u) {
  return (Actor)actors.elementAt(units.indexOf(u));
}

private int[] unitAt(int r, int c) {
  for(int i = 0; i < units.size(); i++) {
    int[] u = unit(i);
    if(u[HP] > 0 && u[ROW] == r && u[COL] == c)
      return u;
  }
  return null;
}

private boolean inside(int r, int c) {
  return r >= 0 && r < rows && c >= 0 && c < cols;
}

/**
 * Turns u toward the adjacent tile r, c (any other keeps its facing), standing or walking.
 */
private void face(int[] u, int r, int c, boolean walking) {
  for(int f = 0; f < 4; f++)
    if(u[ROW] + DR[f] == r && u[COL] + DC[f] == c)
      u[FACING] = f;
  actorOf(u).setAnimation(u[FACING] + (walking ? 4 : 0), 0);
}

/**
 * Fills steps breadth first from u's tile over free tiles, up to u's range.
 */
private void reach(int[] u) {
  steps = new int[rows][cols];
  for(int r = 0; r < rows; r++)
    for(int c = 0; c < cols; c++)
      steps[r][c] = -1;
  steps[u[ROW]][u[COL]] = 0;
  for(int d = 0; d < u[RANGE]; d++)
    for(int r = 0; r < rows; r++)
      for(int c = 0; c < cols; c++)
        if(steps[r][c] == d)
          for(int f = 0; f < 4; f++)
            if(inside(r + DR[f], c + DC[f]) && steps[r + DR[f]][c + DC[f]] == -1 && unitAt(r + DR[f], c + DC[f]) == null)
              steps[r + DR[f]][c + DC[f]] = d + 1;
}

/**
 * Walks u to a tile that reach has numbered, back along falling step counts.
 */
private void startWalk(int[] u, int r, int c) {
  path = new int[steps[r][c] + 1];
  for(int k = path.length - 1; k >= 0; k--) {
    path[k] = r * cols + c;
    for(int f = 0; f < 4; f++)
      if(k > 0 && inside(r + DR[f], c + DC[f]) && steps[r + DR[f]][c + DC[f]] == k - 1) {
        r += DR[f];
        c += DC[f];
        break;
      }
  }
  walker = u;
  pathPos = 0;
  walkFrame = 0;
  face(u, path[1] / cols, path[1] % cols, true);
}

// Four frames a tile
private void stepWalk() {
  if(walker == null || ++walkFrame < 4)
    return;
  walkFrame = 0;
  pathPos++;
  walker[ROW] = path[pathPos] / cols;
  walker[COL] = path[pathPos] % cols;
  if(pathPos == path.length - 1) {
    face(walker, -1, -1, false);
    walker = null;
  } else
    face(walker, path[pathPos + 1] / cols, path[pathPos + 1] % cols, true);
}

private void stepActors() {
  for(int i = 0; i < actors.size(); i++)
    ((Actor)actors.elementAt(i)).update();
  if(effect != null)
    effect.update();
}

/**
 * anim is the magic sheet's hit effect: 0 on a unit struck by a hero, 1 by an enemy. Heroes gain
 * experience for hits and kills; 100 makes a level.
 */
private void strike(int[] attacker, int[] target, int anim) {
  face(attacker, target[ROW], target[COL], false);
  effectDamage = damage(attacker, target);
  target[HP] -= effectDamage;
  if(attacker[KIND] < 4) {
    attacker[EXP] += target[HP] > 0 ? 30 : 70;
    while(attacker[EXP] >= 100) {
      attacker[EXP] -= 100;
      levelUp(attacker);
    }
  }
  effect = new Actor(magic);
  effect.setAnimation(anim, 0);
  effectRow = target[ROW];
  effectCol = target[COL];
  effectTimer = 12;
  StoryGameCanvas.gameState = 5;
}

private void startPlayerPhase() {
  enemyTurn = -1;
  for(int i = 0; i < units.size(); i++) {
    unit(i)[ACTED] = 0;
    unit(i)[MOVED] = 0;
  }
  nextHero();
}

/**
 * Shows the options of the first hero that has not acted, or starts the enemy phase.
 */
private void nextHero() {
  mode = CURSOR;
  for(int i = 0; i < units.size(); i++) {
    int[] u = unit(i);
    if(u[KIND] < 4 && u[HP] > 0 && u[ACTED] == 0) {
      selected = u;
      cursorRow = u[ROW];
      cursorCol = u[COL];
      mode = OPTIONS;
      choice = 0;
      return;
    }
  }
  enemyTurn = 0;
  StoryGameCanvas.gameState = 5;
}

private void toTitle() {
  StoryGameCanvas.midiPlayer.pause();
  // loadResources builds the title-track list again and plays the title.
  StoryGameCanvas.midiPlayer = null;
  StoryGameCanvas.menuState = 0;
  StoryGameCanvas.gameState = 2;
}

public void handleKey(int key) {
  // Acts once a press, then every four frames while the key is held.
  if(key != heldKey) {
    heldKey = key;
    keyRepeat = 4;
  } else if(--keyRepeat > 0)
    return;
  else
    keyRepeat = 4;
  if(key == 0)
    return;
  if(endMode > 1) {
    toTitle();
    return;
  }
  if(StoryGameCanvas.gameState != 3 || walker != null)
    return;
  // The secret codes: 9 clears the stage, 10 restores the heroes' hp.
  if(key == 9 || key == 10) {
    for(int i = 0; i < units.size(); i++)
      if(unit(i)[KIND] < 4 == (key == 10))
        unit(i)[HP] = key == 10 ? unit(i)[MAX_HP] : 0;
    if(key == 9)
      postUpdate();
    return;
  }
  if(mode == OPTIONS || mode == MENU) {
    int n = mode == OPTIONS ? 3 : 2;
    if(key == 1)
      choice = (choice + n - 1) % n;
    if(key == 2)
      choice = (choice + 1) % n;
    if(key == 7)
      mode = CURSOR;
    if(key == 5)
      confirm();
    return;
  }
  if(key >= 1 && key <= 4) {
    int f = KEY_FACING[key];
    if(inside(cursorRow + DR[f], cursorCol + DC[f])) {
      cursorRow += DR[f];
      cursorCol += DC[f];
    }
    return;
  }
  if(key == 7 && mode != CURSOR) {
    mode = OPTIONS;
    cursorRow = selected[ROW];
    cursorCol = selected[COL];
  }
  if(key != 5)
    return;
  int[] u = unitAt(cursorRow, cursorCol);
  if(mode == CURSOR && u == null) {
    mode = MENU;
    choice = 0;
  } else if(mode == CURSOR && u[KIND] < 4 && u[ACTED] == 0) {
    selected = u;
    mode = OPTIONS;
    choice = 0;
  } else if(mode == MOVE && marks[cursorRow][cursorCol]) {
    selected[MOVED] = 1;
    mode = OPTIONS;
    choice = 1;
    startWalk(selected, cursorRow, cursorCol);
  } else if(mode == TARGET && marks[cursorRow][cursorCol])
    strike(selected, u, 0);
}

private void confirm() {
  if(mode == MENU) {
    if(choice == 1) {
      StoryGameCanvas.gameState = 7;
      return;
    }
    for(int i = 0; i < units.size(); i++)
      unit(i)[ACTED] = 1;
    nextHero();
    return;
  }
  if(choice == 2) {
    selected[ACTED] = 1;
    nextHero();
    return;
  }
  if(choice == 0 && selected[MOVED] != 0)
    return;
  reach(selected);
  boolean any = false;
  for(int r = 0; r < rows; r++)
    for(int c = 0; c < cols; c++) {
      int[] u = unitAt(r, c);
      int away = Math.abs(r - selected[ROW]) + Math.abs(c - selected[COL]);
      marks[r][c] = choice == 0 ? steps[r][c] > 0 : u != null && u[KIND] >= 4 && away == 1;
      if(marks[r][c] && !any) {
        any = true;
        if(choice == 1) {
          cursorRow = r;
          cursorCol = c;
        }
      }
    }
  if(any)
    mode = choice == 0 ? MOVE : TARGET;
}

public void update() {
  stepActors();
  stepWalk();
}

/**
 * gameState 5: plays out a hero's attack, then the enemy phase an enemy at a time.
 */
public void advance() {
  stepActors();
  if(walker != null) {
    stepWalk();
    return;
  }
  if(effectTimer > 0) {
    if(--effectTimer == 0)
      effect = null;
    return;
  }
  if(endMode == 1 && --endTimer == 0)
    clearStage();
  if(endMode != 0)
    return;
  if(enemyTurn < 0) {
    selected[ACTED] = 1;
    StoryGameCanvas.gameState = 3;
    nextHero();
    return;
  }
  if(acting != null) {
    // It has walked: it strikes a hero beside it.
    for(int f = 0; f < 4; f++) {
      int[] u = unitAt(acting[ROW] + DR[f], acting[COL] + DC[f]);
      if(u != null && u[KIND] < 4) {
        strike(acting, u, 1);
        break;
      }
    }
    acting = null;
    return;
  }
  while(enemyTurn < units.size() && (unit(enemyTurn)[KIND] < 4 || unit(enemyTurn)[HP] <= 0))
    enemyTurn++;
  if(enemyTurn >= units.size()) {
    StoryGameCanvas.gameState = 3;
    startPlayerPhase();
    return;
  }
  acting = unit(enemyTurn++);
  cursorRow = acting[ROW];
  cursorCol = acting[COL];
  // Toward the nearest hero: the reachable tile closest to it, the shorter walk on a tie.
  int[] hero = null;
  for(int i = 0; i < units.size(); i++)
    if(unit(i)[KIND] < 4 && unit(i)[HP] > 0 && (hero == null || distance(acting, unit(i)[ROW], unit(i)[COL]) < distance(acting, hero[ROW], hero[COL])))
      hero = unit(i);
  if(hero == null)
    return;
  reach(acting);
  int best = acting[ROW] * cols + acting[COL];
  for(int r = 0; r < rows; r++)
    for(int c = 0; c < cols; c++) {
      int d = Math.abs(r - hero[ROW]) + Math.abs(c - hero[COL]);
      int bestD = Math.abs(best / cols - hero[ROW]) + Math.abs(best % cols - hero[COL]);
      if(steps[r][c] > 0 && (d < bestD || d == bestD && steps[r][c] < steps[best / cols][best % cols]))
        best = r * cols + c;
    }
  if(steps[best / cols][best % cols] > 0)
    startWalk(acting, best / cols, best % cols);
}

private static int distance(int[] u, int r, int c) {
  return Math.abs(u[ROW] - r) + Math.abs(u[COL] - c);
}

/**
 * Once nothing plays: removes the fallen and checks for the end of the stage.
 */
public void postUpdate() {
  if(walker != null || effectTimer > 0 || endMode != 0)
    return;
  int heroes = 0;
  int enemies = 0;
  for(int i = units.size() - 1; i >= 0; i--) {
    if(unit(i)[HP] <= 0) {
      units.removeElementAt(i);
      actors.removeElementAt(i);
      if(i < enemyTurn)
        enemyTurn--;
    } else if(unit(i)[KIND] < 4)
      heroes++;
    else
      enemies++;
  }
  if(enemies == 0) {
    endMode = 1;
    endTimer = 40;
    StoryGameCanvas.midiPlayer.play(2, false);
  } else if(heroes == 0)
    endMode = 2;
  if(endMode != 0)
    StoryGameCanvas.gameState = 5;
}

/**
 * Keeps the heroes' levels, then loads the next stage, or after the last shows the ending.
 */
private void clearStage() {
  for(int i = 0; i < units.size(); i++)
    if(unit(i)[KIND] < 4) {
      int number = StageLoader.NUMBERS[unit(i)[KIND]];
      entries.put(String.valueOf(number), new SaveEntry(number, unit(i)[LEVEL], unit(i)[EXP]));
    }
  if(StoryGameCanvas.stage == 9) {
    endMode = 3;
    endLines = TextRenderer.wrapText(StoryGameCanvas.endingText, font, screenW - 40, "");
    return;
  }
  StoryGameCanvas.stage++;
  StoryGameCanvas.loadProgress = 0;
  StoryGameCanvas.savePending = true;
  StoryGameCanvas.gameState = 4;
}

// Tile centres: column+1 goes to the lower right, row+1 to the lower left.
private int tileX(int r, int c) {
  return (c - r + rows) * TW;
}

private int tileY(int r, int c) {
  return (c + r + 1) * TH + TOP;
}

// Centres a map smaller than the screen; a larger one keeps p in the middle, within the map.
private static int fit(int p, int size, int screen) {
  if(size <= screen)
    return (size - screen) / 2;
  p -= screen / 2;
  return p < 0 ? 0 : p > size - screen ? size - screen : p;
}

private static void drawText(Graphics g, String s, int x, int y, int anchor) {
  g.setFont(font);
  TextRenderer.drawOutlinedString(g, s, 255, 255, 255, 0, 0, 128, x, y, anchor);
}

// A list box with the chosen line lit, its bottom centre at x, y.
private void drawList(Graphics g, String[] items, int x, int y) {
  int h = font.getHeight();
  g.setColor(0x202060);
  g.fillRect(x - 30, y - h * items.length - 4, 60, h * items.length + 4);
  g.setColor(0xffff00);
  g.drawRect(x - 30, y - h * items.length - 4 + h * choice + 2, 59, h);
  for(int i = 0; i < items.length; i++)
    drawText(g, items[i], x, y - h * (items.length - i) - 2, 17);
}

public void draw(Graphics g) {
  int mapH = screenH - PANEL;
  viewX = fit(tileX(cursorRow, cursorCol), (rows + cols) * TW, screenW);
  viewY = fit(tileY(cursorRow, cursorCol), (rows + cols) * TH + TOP, mapH);
  g.setColor(0);
  g.fillRect(0, 0, screenW, screenH);
  g.setClip(0, 0, screenW, mapH);
  for(int r = 0; r < rows; r++)
    for(int c = 0; c < cols; c++) {
      int x = tileX(r, c) - viewX;
      int y = tileY(r, c) - viewY;
      g.setColor(marks[r][c] && (mode == MOVE || mode == TARGET) ? 0x4060c0 : (r + c) % 2 == 0 ? 0x3c7a3c : 0x346b34);
      g.fillTriangle(x - TW, y, x, y - TH, x + TW, y);
      g.fillTriangle(x - TW, y, x, y + TH, x + TW, y);
    }
  int cx = tileX(cursorRow, cursorCol) - viewX;
  int cy = tileY(cursorRow, cursorCol) - viewY;
  g.setColor(0xffff00);
  g.drawLine(cx - TW, cy, cx, cy - TH);
  g.drawLine(cx, cy - TH, cx + TW, cy);
  g.drawLine(cx + TW, cy, cx, cy + TH);
  g.drawLine(cx, cy + TH, cx - TW, cy);
  // Nearer rows and columns are drawn later, over the farther ones.
  for(int d = 0; d < rows + cols; d++)
    for(int i = 0; i < units.size(); i++) {
      int[] u = unit(i);
      if(u[ROW] + u[COL] != d)
        continue;
      int x = tileX(u[ROW], u[COL]);
      int y = tileY(u[ROW], u[COL]) + 4;
      if(u == walker && pathPos < path.length - 1) {
        x += (tileX(path[pathPos + 1] / cols, path[pathPos + 1] % cols) - tileX(u[ROW], u[COL])) * walkFrame / 4;
        y += (tileY(path[pathPos + 1] / cols, path[pathPos + 1] % cols) - tileY(u[ROW], u[COL])) * walkFrame / 4;
      }
      ((Actor)actors.elementAt(i)).draw(g, x, y, viewX, viewY);
      g.setColor(0x400000);
      g.fillRect(x - viewX - 10, y - viewY - 38, 20, 3);
      g.clipRect(x - viewX - 10, y - viewY - 38, 20, 3);
      drawGauge(g, u[KIND] >= 4 ? 0xd03030 : u[ACTED] != 0 ? 0x808080 : 0x30d030, 0xffffff, u[HP] <= 0 ? 0 : (u[HP] * 10 + u[MAX_HP] - 1) / u[MAX_HP]);
      g.setClip(0, 0, screenW, mapH);
    }
  if(effect != null) {
    int x = tileX(effectRow, effectCol);
    int y = tileY(effectRow, effectCol);
    effect.draw(g, x, y, viewX, viewY);
    drawText(g, "-" + effectDamage, x - viewX, y - viewY - 52 + effectTimer, 17);
  }
  if(walker == null && StoryGameCanvas.gameState == 3 && mode == OPTIONS)
    drawList(g, OPTION_TEXT, tileX(selected[ROW], selected[COL]) - viewX, tileY(selected[ROW], selected[COL]) - viewY - 40);
  g.setClip(0, 0, screenW, screenH);
  if(mode == MENU)
    drawList(g, MENU_TEXT, screenW / 2, screenH / 2);
  // The panel: the stage, whose phase it is, and the unit under the cursor.
  g.setColor(0x202040);
  g.fillRect(0, mapH, screenW, PANEL);
  drawText(g, "\u7b2c" + StoryGameCanvas.stage + "\u5173 " + (enemyTurn < 0 ? "\u6211\u65b9\u884c\u52a8" : "\u654c\u65b9\u884c\u52a8"), 4, mapH + 2, 20);
  int[] u = unitAt(cursorRow, cursorCol);
  if(u != null)
    drawText(g, "HP " + u[HP] + "/" + u[MAX_HP] + " \u653b\u51fb " + u[ATTACK] + " \u7b49\u7ea7 " + u[LEVEL], 4, mapH + 18, 20);
  else if(mode == CURSOR && StoryGameCanvas.gameState == 3)
    drawText(g, "\u529f\u80fd\u8868", 4, screenH - 2, 36);
  if(endMode == 1)
    drawText(g, "\u80dc\u5229", screenW / 2, screenH / 2, 33);
  if(endMode == 2)
    drawText(g, "\u6e38\u620f\u5931\u8d25", screenW / 2, screenH / 2, 33);
  if(endMode == 3) {
    g.setColor(0);
    g.fillRect(0, 0, screenW, screenH);
    for(int i = 0; i < endLines.size(); i++)
      drawText(g, (String)endLines.elementAt(i), 20, 40 + i * font.getHeight(), 20);
  }
}
}
