import javax.microedition.lcdui.Graphics;

/**
 * One animated sprite on a sheet: the animation it plays and its frame in it.
 */
public final class Actor {
public SpriteSheet sheet;
public int animation;
public int frame;

public Actor(SpriteSheet spriteSheet) {
  sheet = spriteSheet;
}

public void setAnimation(int animation, int frame) {
  this.animation = animation;
  this.frame = frame;
}

public void update() {
  frame = (frame + 1) % sheet.animations[animation].length;
}

/**
 * The frame's bottom centre lands at (x - viewX, y - viewY).
 */
public void draw(Graphics g, int x, int y, int viewX, int viewY) {
  sheet.drawFrame(g, sheet.animations[animation][frame], x - viewX, y - viewY);
}
}
