import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A PNG of frames and its .bin: the frame count, each frame's x, y, w, h in the PNG, the
 * animation count, then each animation's length and frame indices.
 */
public final class SpriteSheet {
public Image image;
public int[][] frames;
public int[][] animations;

public SpriteSheet(String pngName, String binName) {
  this(loadImage(pngName), binName);
}

public SpriteSheet(Image image, String binName) {
  this.image = image;
  try {
    DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + binName));
    frames = new int[in.readUnsignedByte()][4];
    for(int i = 0; i < frames.length; i++)
      for(int j = 0; j < 4; j++)
        frames[i][j] = in.readShort();

    animations = new int[in.readUnsignedByte()][];
    for(int i = 0; i < animations.length; i++) {
      animations[i] = new int[in.readUnsignedByte()];
      for(int j = 0; j < animations[i].length; j++)
        animations[i][j] = in.readUnsignedByte();
    }
    in.close();
  }
  catch(Exception e) {
    e.printStackTrace();
  }
}

private static Image loadImage(String pngName) {
  try {
    return Image.createImage("/" + pngName);
  }
  catch(IOException e) {
    e.printStackTrace();
  }
  return null;
}

/**
 * Draws frame i with its bottom centre (anchor 33) at x, y.
 */
public void drawFrame(Graphics g, int i, int x, int y) {
  g.drawRegion(image, frames[i][0], frames[i][1], frames[i][2], frames[i][3], 0, x, y, 33);
}
}
