class FontData
{
  byte glyphCount;
  byte height;
  /**
   * Smallest glyph top; drawing offsets each glyph by its top minus this.
   */
  byte minTop;
  FontGlyph[] glyphs;
  private final GameView owner;

  FontData( final GameView owner )
  {
    this.owner = owner;
    this.glyphCount = 0;
    this.height = 0;
    this.minTop = 0;
    this.glyphs = null;
  }
}
