/*
 * Checks the byte-level rules under the reader: big-endian int and UTF-16 round trips in
 * ByteUtils, little-endian stream reads that return the caller's fallback once bytes run out,
 * mapping from Windows-1251 to Unicode, and a Bookmark written to a record and read back.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * Правила, на которых стоят задачи: двоичные записи, config и кодировка книги
 */
public class RulesTest
{
    @Test
    public void bigEndianRecordsRoundTrip()
    {
        byte[] bytes = new byte[4];
        // Negative and extreme values make all four bytes, sign bit included, survive the round
        // trip.
        int[] values = {0, 265, -2, Integer.MAX_VALUE, Integer.MIN_VALUE};
        for (int i = 0; i < values.length; i++)
        {
            ByteUtils.writeInt(bytes, 0, values[i]);
            assertEquals(values[i], ByteUtils.readInt(bytes, 0));
        }
        String text = "Ёлка \u00ff\u0100\uffff";
        byte[] utf16 = ByteUtils.toUtf16Bytes(text);
        assertEquals(text, ByteUtils.fromUtf16Bytes(utf16, 0, utf16.length));
    }

    @Test
    public void littleEndianReadsFallBackAtEnd()
    {
        // Reads give 176 from B0 00, 512 from 00 02 00 00 and 231 from E7. The short read then
        // finds one byte, returns its fallback 7 and leaves the stream empty, so the later reads
        // return their fallbacks too.
        ByteArrayInputStream in = new ByteArrayInputStream(new byte[] {(byte) 0xB0, 0, 0x00, 0x02, 0, 0, (byte) 0xE7, 1});
        assertEquals(176, ByteUtils.readLittleEndianShort(in, 0));
        assertEquals(512, ByteUtils.readLittleEndianInt(in, -1));
        assertEquals(0xE7, ByteUtils.readUnsignedByte(in, 0));
        assertEquals(7, ByteUtils.readLittleEndianShort(in, 7)); // один байт до конца
        assertEquals(Short.MAX_VALUE, ByteUtils.readLittleEndianInt(in, Short.MAX_VALUE));
        assertEquals(5, ByteUtils.readUnsignedByte(in, 5));
    }

    @Test
    public void windows1251MapsToUnicode()
    {
        assertEquals("A\n", ByteUtils.mapCyrillicString("A\n"));
        // C0, DF, E0, FF, A8 and B8 become А, Я, а, я, Ё and ё, while ASCII passes through
        // unchanged.
        assertEquals("АЯаяЁё", ByteUtils.mapCyrillicString("\u00c0\u00df\u00e0\u00ff\u00a8\u00b8"));
    }

    @Test
    public void bookmarkRecordReadsBack()
    {
        Bookmark end = new Bookmark(Integer.MAX_VALUE, "В конец");
        // The record keeps the text and even Integer.MAX_VALUE as the position, and the id is
        // supplied when the record is read.
        Bookmark read = new Bookmark(12, end.toRecord());
        assertEquals(12, read.recordId);
        assertEquals(Integer.MAX_VALUE, read.position);
        assertEquals("В конец", read.text);
    }
}
