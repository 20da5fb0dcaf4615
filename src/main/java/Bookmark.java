/**
 * Holds one bookmark: a text position, a display name and the record-store id it is saved under.
 * toRecord writes the position with ByteUtils.writeInt into the first four bytes, followed by the
 * name as UTF-16 bytes, and fromRecord reads that same layout back.
 */
public final class Bookmark
{
    public int position;
    public String text;
    public int recordId;
    
    public final byte[] toRecord()
    {
        byte[] utf16 = ByteUtils.toUtf16Bytes(text);
        byte[] record = new byte[4 + utf16.length];
        ByteUtils.writeInt(record, 0, position);
        System.arraycopy(utf16, 0, record, 4, utf16.length);
        return record;
    }
    
    public final void fromRecord(byte[] bytes)
    {
        position = ByteUtils.readInt(bytes, 0);
        text = ByteUtils.fromUtf16Bytes(bytes, 4, bytes.length - 4);
    }
    
    public Bookmark(int recordId, byte[] bytes)
    {
        this.recordId = recordId;
        fromRecord(bytes);
    }
    
    public Bookmark(int position, String text)
    {
        this.position = position;
        this.text = text;
    }
}
