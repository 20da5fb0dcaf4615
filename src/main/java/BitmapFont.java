/*
 * Loads a strip-image bitmap font from a "<name>.props" table and a "<name>.png" image, then draws
 * text by copying each character's column slice of that image. load reads one x offset per glyph,
 * works out widths from neighbouring offsets and takes the height from the image. drawString,
 * stringWidth and charWidth then index those arrays directly by character code, so codes at or
 * above glyphCount draw nothing and measure zero.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Класс для загрузки растровых шрифтов
 */
public final class BitmapFont
{
    /**
     * Height shared by every glyph, taken from the image height.
     */
    public int height;
    private Image image;
    private int glyphCount;
    private int[] charOffsets;
    private byte[] charWidths;
    public boolean loaded;
    private String fontName;

    public BitmapFont(String filename)
    {
        this.fontName = filename;
        load();
    }

    /**
     * Reads a little-endian unsigned 16-bit value: bytes 0x10 then 0x01 give 16 + 1 * 256 = 272;
     * returns -1 if the stream ends before two bytes are read.
     */
    private int readShort(InputStream input) throws IOException
    {
        int b1 = input.read();
        int b2 = input.read();
        if (b1 < 0 || b2 < 0)
        {
             return -1;
        }
        else 
        {
             return b1 + b2 * 256;
        }
    }

    public final void load()
    {
        if (loaded) 
        {
            unload();
        }
        
        try
        {
            // Загрузка свойств
            InputStream input = this.getClass().getResourceAsStream(new StringBuffer(fontName).append(".props").toString());
            // The props stream is a glyph count followed by one x offset per glyph into the
            // horizontal image strip.
            glyphCount = readShort(input);
            charOffsets = new int[glyphCount];
            charWidths = new byte[glyphCount];
            for (int x = 0; x < glyphCount; x++)
            {
                charOffsets[x] = readShort(input);
                if (x > 0)
                {
                    // Each glyph's width is the gap to the next offset: offsets 0, 5, 12 give
                    // widths 5 and 7 for the first two glyphs.
                    charWidths[x - 1] = (byte) (charOffsets[x] - charOffsets[x - 1]);
                }
            }
            
            // Загрузка изображения
            image = Image.createImage(new StringBuffer(fontName).append(".png").toString());
            
            height = image.getHeight();
            // The last glyph runs to the image's right edge: with image width 20 and last offset
            // 12 its width is 8.
            charWidths[glyphCount - 1] = (byte) (image.getWidth() - charOffsets[glyphCount - 1]);
            loaded = true;
        }
        catch (Exception ex)
        {
            // Any failure lands here, including a missing resource or a count of -1 from a
            // truncated stream, which makes the array allocation throw.
            System.out.println("Exception when loading font!");
            unload();
        }
    }

    public final void drawString(Graphics graphics, int x, int y, String text)
    {
        for (int i = 0, xx = x, length = text.length(); i < length; i++)
        {
            char ch = text.charAt(i);
            if (ch >= 0 && ch < glyphCount)
            {
                graphics.drawRegion(image, charOffsets[ch], 0, charWidths[ch], height, 0, xx, y, 0); 
                // The pen advances by this glyph's width, so characters outside the table neither
                // draw nor take space.
                xx += charWidths[ch];
            }
        }
    }

    public final int stringWidth(String text)
    {
        int width = 0;
        for (int i = 0, length = text.length(); i < length; i++)
        {
            width += this.charWidth(text.charAt(i));
        }
        return width;
    }

    public final int charWidth(char ch)
    {
        if (ch >= 0 && ch < glyphCount)
        {
            return charWidths[ch];
        }
        return 0;
    }

    private void unload()
    {
        if (!loaded) 
        {
            return;
        }
        fontName = "";
        image = null;
        charOffsets = null;
        charWidths = null;
        height = 0;
    }
}
