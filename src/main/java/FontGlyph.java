/**
 * One glyph's metrics, decoded from a 10-byte record: six signed bytes, then two little-endian
 * 16-bit offsets into the font's atlas image. For example, bytes 0x34 0x12 give an offset of
 * 0x1234.
 */
class FontGlyph
{
  byte height;
  byte advance;
  byte ascent;
  byte spacing;
  byte bearing;
  byte top;
  short offsetX;
  short offsetY;

  FontGlyph( final byte[] data, int offset )
  {
    this.height = data[offset++];
    this.advance = data[offset++];
    this.ascent = data[offset++];
    this.spacing = data[offset++];
    this.bearing = data[offset++];
    this.top = data[offset++];
    this.offsetX = (short) ( ( ( data[offset + 1] & 0xff ) << 8 ) + ( data[offset] & 0xff ) );
    offset += 2;
    this.offsetY = (short) ( ( ( data[offset + 1] & 0xff ) << 8 ) + ( data[offset] & 0xff ) );
    offset += 2;
  }
}
