import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {

/**
 * Breaks at '\n' and between any two characters, since the Chinese text has no spaces. prefix
 * starts each line that a wrap continues.
 */
public static Vector wrapText(String text, Font font, int width, String prefix) {
  Vector lines = new Vector();
  StringBuffer line = new StringBuffer();
  for(int i = 0; i < text.length(); i++) {
    char c = text.charAt(i);
    if(c == '\n') {
      lines.addElement(line.toString());
      line.setLength(0);
    } else {
      if(line.length() > prefix.length() && font.stringWidth(line.toString() + c) > width) {
        lines.addElement(line.toString());
        line.setLength(0);
        line.append(prefix);
      }
      line.append(c);
    }
  }
  if(line.length() > 0)
    lines.addElement(line.toString());
  return lines;
}

/**
 * Draws s in the outline colour at the four one-pixel offsets, then in the main colour on top.
 */
public static void drawOutlinedString(Graphics g, String s, int r, int gr, int b, int outR, int outG, int outB, int x, int y, int anchor) {
  g.setColor(outR, outG, outB);
  g.drawString(s, x - 1, y, anchor);
  g.drawString(s, x + 1, y, anchor);
  g.drawString(s, x, y - 1, anchor);
  g.drawString(s, x, y + 1, anchor);
  g.setColor(r, gr, b);
  g.drawString(s, x, y, anchor);
}
}
