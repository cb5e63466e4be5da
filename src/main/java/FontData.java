/**
 * Holds one bitmap font's glyph records, its line height and smallest glyph top.
 */
class FontData
{
  byte glyphCount;
  byte height;
  byte minTop;
  FontGlyph[] glyphs;

  FontData()
  {
    this.glyphCount = 0;
    this.height = 0;
    this.minTop = 0;
    this.glyphs = null;
  }
}
