/*
 * Runs the reader as a MIDlet: it reads the book's config resource, pages the text in from
 * fixed-size chunk resources on demand, and keeps the reading position and bookmarks in a record
 * store. The constructor reads the settings first, then builds the ReaderCanvas, which uses the
 * screen size and clockDefault. It then loads chunk 0 and opens the store, which writes
 * canvas.position, so that order is required. Record 1 holds the position and each later record is
 * one bookmark, mirrored in the bookmarks Vector sorted by position; charAt is how the canvas
 * reads text.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class BookReader extends MIDlet
{
    /**
     * Holds the bytes of the chunk numbered chunkIndex; its length is chunkSize.
     */
    public byte[] chunkBuffer;
    public int chunkSize;
    public int chunkIndex;
    /**
     * Set by charAt when asked for a position outside the text; callers clear it before a scan and
     * test it to know when to stop.
     */
    public boolean endOfText;
    public int textLength;
    public ReaderCanvas canvas;
    
    // Настройки
    public int screenWidth;
    public int screenHeight;
    public int backgroundColor;
    public byte clockDefault;
    public int menuKey;
    public int leftAction;
    public int rightAction;
    public int upAction;
    public int downAction;
    
    // Закладки
    public RecordStore recordStore;
    public Vector bookmarks;

    // Главное меню
    public final static Command backCommand = new Command("Назад", Command.BACK, 1);
    public final static Command bookmarksCommand = new Command("Закладки", Command.SCREEN, 1);
    public final static Command helpCommand = new Command("Подсказка", Command.SCREEN, 3);
    public final static Command exitCommand = new Command("Выход", Command.CANCEL, 2);

    // Form закладки
    public final static Command gotoCommand = new Command("Переход", Command.SCREEN, 1);
    public final static Command addBookmarkCommand = new Command("Добавить", Command.SCREEN, 2); // Form добавления
    public final static Command renameCommand = new Command("Переименовать", Command.SCREEN, 1);
    public final static Command deleteCommand = new Command("Удалить", Command.SCREEN, 3);
    
    // Form поиск
    public final static Command searchCommand = new Command("Поиск", Command.SCREEN, 2);

    /**
     * Вставляет в vector закладок в правильное место
     * @param bookmark закладка
     * @return индекс добавленной закладки
     */
    private int insertSorted(Bookmark bookmark) 
    {
        // Binary search for the first bookmark whose position is not less than pos, so an equal
        // position goes before existing ones: with positions 0, 100, 200, inserting 100 lands at
        // index 1.
        int pos = bookmark.position;
        int lo = 0;
        int hi = bookmarks.size();
        
        while (lo < hi)
        {
            int mid = (lo + hi) >> 1;
            Bookmark midval = (Bookmark) (bookmarks.elementAt(mid));
            if (pos > midval.position)
            {
                lo = mid + 1;
            }
            else
            {
                hi = mid;
            }
        }
        
        bookmarks.insertElementAt(bookmark, hi);
        return hi;
    }
    
    /**
     * Добавить закладку и сохранить
     * @param bookmark
     * @return индекс в vector
     */
    public final int addBookmark(Bookmark bookmark)
    {
        byte[] record = bookmark.toRecord();
        try
        {
            // The store assigns the record id later used to update and delete; if adding fails,
            // the bookmark keeps its previous recordId but is still inserted in memory.
            bookmark.recordId = recordStore.addRecord(record, 0, record.length);
        }
        catch (Exception ex)
        {
        }
        // The returned index lets the caller insert the name at the matching row of its list.
        return insertSorted(bookmark);
    }
    
    /**
     * Обновить существующую закладку
     * @param bookmark 
     */
    public final void updateBookmark(Bookmark bookmark)
    {
        byte[] record = bookmark.toRecord();
        try
        {
            // A failed store write is ignored, so only the in-memory change remains.
            recordStore.setRecord(bookmark.recordId, record, 0, record.length);
        }
        catch (Exception ex)
        {
        }
    }
    
    /**
     * Удалить закладку
     * @param idx индекс в vector закладок
     */
    public final void removeBookmark(int idx)
    {
        try
        {
            Bookmark bookmark = (Bookmark) bookmarks.elementAt(idx);
            recordStore.deleteRecord(bookmark.recordId);
        }
        catch (Exception ignoreEx) {}
        // Removed from memory even when the record deletion failed.
        bookmarks.removeElementAt(idx);
    }
    
    /**
     * Обновить позицию в первой записи
     */
    public final void saveOffset()
    {
        byte[] bytes = new byte[4];
        // Record 1 is the position record created on first run; renderPage calls this after every
        // page it draws.
        ByteUtils.writeInt(bytes, 0, canvas.position);
        try
        {
            recordStore.setRecord(1, bytes, 0, bytes.length);
        }
        catch (Exception ex)
        {
        }
    }
    
    private void openStore()
    {
        try
        {
            recordStore = RecordStore.openRecordStore("BOOK_READER", true);
            // An empty store's next id is 1, so a value above 1 means earlier runs left records.
            int nextId = recordStore.getNextRecordID();
            if (nextId > 1)
            {
                // Считываем закладки
                byte[] bytes = recordStore.getRecord(1);
                
                // Позиция в тексте
                canvas.position = ByteUtils.readInt(bytes, 0);
                // Ids from 2 up are bookmarks; ids of deleted records throw and are skipped.
                for (int i = 2; i < nextId; i++)
                {
                    try
                    {
                        insertSorted(new Bookmark(i, recordStore.getRecord(i)));
                    }
                    catch (InvalidRecordIDException e) {}
                }
            }
            else
            {
                // Добавляем закладки                
                byte[] bytes = new byte[4];
                // The first record of a new store gets id 1, the id that saveOffset writes and the
                // branch above reads.
                recordStore.addRecord(bytes, 0, bytes.length); // позиция
                addBookmark(new Bookmark(0, "В начало"));
                // Adds ten-percent marks: textLength 123456 gives 1234 * 30 = 37020 for the 30 %
                // mark.
                for (int i = 10; i < 100; i+=10)
                {
                    addBookmark(
                        new Bookmark(
                            textLength / 100 * i, 
                            new StringBuffer(Integer.toString(i)).append(" %").toString()
                        )
                    );
                }
                // Integer.MAX_VALUE sorts after every real text position.
                addBookmark(new Bookmark(Integer.MAX_VALUE, "В конец"));
            }
        }
        catch (Exception ex)
        {
        }
    }
    
    public final void exitApp()
    {
        destroyApp(true);
        // destroyApp only stops the canvas threads before the platform is told the MIDlet has
        // finished.
        notifyDestroyed();
    }
        
    public final void showError(String message, Displayable screen)
    {
        Alert alert = new Alert("Ошибка", message, null, AlertType.ERROR);
        // FOREVER keeps the alert up until dismissed, after which the given screen is shown.
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(this).setCurrent(alert, screen);
    }
    
    public final void pauseApp() {}

    public final void startApp()
    {
        Display.getDisplay(this).setCurrent(canvas);
        // Threads start only here, after the canvas is made current.
        canvas.startThreads();
    }

    public final void destroyApp(boolean unconditional) 
    {
        canvas.stopThreads();
    }
    
    public final void loadChunk()
    {
        System.out.println(new StringBuffer("refill, chunk:").append(chunkIndex).toString());
        InputStream input = this.getClass().getResourceAsStream(new StringBuffer("/text/chunk.").append(chunkIndex).toString());
        try
        {
            int n = 0, r;
            // Reads until the buffer is full or the stream ends; a short final chunk leaves older
            // bytes past its end, which charAt does not reach because it rejects positions at or
            // past textLength.
            while (n < chunkSize && (r = input.read(chunkBuffer, n, chunkSize - n)) > 0) // read() может вернуть не всё
            {
                n += r;
            }
            input.close();
        }
        catch (IOException ex)
        {
        }
    }
    
    public final char charAt(int pos)
    {
        // Out-of-range positions, negative ones included, flag endOfText and return '\0'; the
        // scans in ReaderCanvas stop on that flag.
        if (pos >= textLength || pos < 0)
        {
            endOfText = true;
            return '\0';
        }
        
        // With chunkSize 32767, position 40000 is chunk 1 at offset 7233; only a change of chunk
        // triggers a reload, so stepping back and forth across a boundary reloads each time.
        int chunk = pos / chunkSize;
        int offset = pos % chunkSize;
        
        if (chunk != chunkIndex)
        {
            chunkIndex = chunk;
            loadChunk();
        }
        
        // Bytes are widened as unsigned, so 0x80 to 0xFF become chars 128 to 255 rather than
        // negative values.
        return (char) (chunkBuffer[offset] & 0xFF);
    }
    
    public BookReader()
    {
        InputStream input = this.getClass().getResourceAsStream("config");
        
        // Config is read as a fixed sequence: text length, background colour as blue, green and
        // red bytes, screen width and height, three skipped bytes, menu key, the four direction
        // actions, a skipped short, chunk size and clock mode.
        textLength = ByteUtils.readLittleEndianInt(input, 0);
        int blue = ByteUtils.readUnsignedByte(input, 0xFF);
        int green = ByteUtils.readUnsignedByte(input, 0xFF);
        int red = ByteUtils.readUnsignedByte(input, 0xFF);
        backgroundColor = (red << 16) | (green << 8) | blue;
        screenWidth = ByteUtils.readLittleEndianShort(input, 0);
        screenHeight = ByteUtils.readLittleEndianShort(input, 0);
        
        ByteUtils.readUnsignedByte(input, 0);
        ByteUtils.readUnsignedByte(input, 0);
        ByteUtils.readUnsignedByte(input, 0);
        // The byte cast turns stored values 128 to 255 into negative numbers before they are
        // compared with key codes.
        menuKey = (byte) ByteUtils.readUnsignedByte(input, 0);
        upAction = ByteUtils.readUnsignedByte(input, 2);
        downAction = ByteUtils.readUnsignedByte(input, 5);
        leftAction = ByteUtils.readUnsignedByte(input, 0);
        rightAction = ByteUtils.readUnsignedByte(input, 3);
        
        ByteUtils.readLittleEndianShort(input, 0);
        chunkSize = ByteUtils.readLittleEndianInt(input, Short.MAX_VALUE);
        clockDefault = (byte) ByteUtils.readUnsignedByte(input, 1);
        
        // Built after the settings it reads and before openStore, which stores into
        // canvas.position.
        canvas = new ReaderCanvas(this);
        
        chunkBuffer = new byte[chunkSize];
        chunkIndex = 0;
        loadChunk();
        
        bookmarks = new Vector();
        openStore();
    }
}
