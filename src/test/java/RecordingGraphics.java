import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Test helper: a Graphics that keeps the texts drawn, the last clip and the last font set. */
final class RecordingGraphics extends Graphics
{
	final List<String> texts = new ArrayList<>();
	int[] clip;
	Font font;

	public void drawString(String text, int x, int y, int anchor) { texts.add(text); }
	public void setClip(int x, int y, int width, int height) { clip = new int[] { x, y, width, height }; }
	public void setColor(int color) {}
	public void setFont(Font font) { this.font = font; }
	public void fillRect(int x, int y, int width, int height) {}
	public void drawLine(int x1, int y1, int x2, int y2) {}
	public void drawImage(Image image, int x, int y, int anchor) {}
}
