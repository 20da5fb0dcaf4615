/*
 * Drives the book reader MIDlet inside a headless MicroEmulator and checks it through its canvas,
 * menus, forms and record store. Each test launches a new instance in start, and waitForApp waits
 * until the emulator reports a BookReader different from the one current before launch and its
 * ReaderCanvas is shown. Helpers press keys and choose list commands by calling the canvas and
 * command listeners directly. After each step they poll with short sleeps until the scroller holds
 * no key and no redraw is pending, so assertions read a settled screen. The app and canvas fields
 * are reassigned whenever waitForApp runs, including after a relaunch inside a test.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletEntry;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Задачи читалки через MicroEmulator без окна (память вместо record store телефона)
 */
public class BookReaderTest
{
    private BookReader app;
    private ReaderCanvas canvas;

    @Before
    public void start() throws Exception
    {
        // The MIDlet current before launch lets waitForApp tell the new reader from a leftover
        // instance.
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--appclassloader", "system", "BookReader"});
        waitForApp(old);
    }

    @After
    public void stop()
    {
        app.destroyApp(true);
    }

    private void waitForApp(MIDlet old) throws Exception
    {
        // Polls at most 100 times at 50 ms, about 5 s, and stops early only when the current
        // MIDlet is both new and a BookReader. On timeout the cast below is made anyway.
        for (int i = 0; i < 100 && (MIDletBridge.getCurrentMIDlet() == old
                || !(MIDletBridge.getCurrentMIDlet() instanceof BookReader)); i++)
        {
            Thread.sleep(50);
        }
        app = (BookReader) MIDletBridge.getCurrentMIDlet();
        // canvas is taken from the new app so that settle watches the instance now on screen.
        canvas = app.canvas;
        waitFor(ReaderCanvas.class);
        settle();
    }

    private Displayable current()
    {
        return Display.getDisplay(app).getCurrent();
    }

    private Displayable waitFor(Class screen) throws Exception
    {
        // Waits up to about 5 s, then fails with the screen class in the message or returns the
        // displayable so callers can cast it.
        for (int i = 0; i < 100 && !screen.isInstance(current()); i++)
        {
            Thread.sleep(50);
        }
        assertTrue(screen + " is not shown", screen.isInstance(current()));
        return current();
    }

    /** ждёт конца прокрутки и отрисовки */
    private void settle() throws Exception
    {
        // The first sleep gives the reader threads time to react to a key event, since both idle
        // flags can still be clear right after a press.
        Thread.sleep(50);
        // heldKey stays nonzero while the scroller repeats a held key, and needsRedraw marks a
        // pending frame. After about 5 s the loop gives up without failing.
        for (int i = 0; i < 100 && (canvas.scroller.heldKey != 0 || canvas.needsRedraw); i++)
        {
            Thread.sleep(50);
        }
    }

    private void key(int keyCode, long millis) throws Exception
    {
        // millis is the time between press and release: 0 acts as a tap, while 1500 is long enough
        // for key repeat to run.
        canvas.keyPressed(keyCode);
        Thread.sleep(millis);
        canvas.keyReleased(keyCode);
        settle();
    }

    private void tap(int gameAction) throws Exception
    {
        // getKeyCode turns a game action into the device key code, so tests do not depend on the
        // emulator's key layout.
        key(canvas.getKeyCode(gameAction), 0);
    }

    private void hold(int gameAction, long millis) throws Exception
    {
        key(canvas.getKeyCode(gameAction), millis);
    }

    private void select(List list, int index, Command command)
    {
        // Marks the entry selected, then calls the list's own listener as if the command had been
        // chosen. The cast requires the list to be its own CommandListener.
        list.setSelectedIndex(index, true);
        ((CommandListener) list).commandAction(command, list);
    }

    private Displayable openMenu(int index, Class screen) throws Exception
    {
        // Main menu indexes used by the tests: 0 bookmarks, 1 search, 2 help, 3 exit. A null
        // screen means nothing is awaited, as with exit.
        canvas.keyPressed(app.menuKey);
        select((List) waitFor(MainMenu.class), index, List.SELECT_COMMAND);
        return screen == null ? null : waitFor(screen);
    }

    /** пустое имя отклоняется сообщением, затем вводится имя */
    private void enterName(CommandListener form, TextField field, Command command, String name) throws Exception
    {
        // A single space must be rejected with an Alert, so whitespace counts as an empty name
        // before the real name is sent.
        field.setString(" ");
        form.commandAction(command, (Displayable) form);
        waitFor(Alert.class);
        field.setString(name);
        form.commandAction(command, (Displayable) form);
    }

    private String[] bookmarkNames()
    {
        // Bookmark texts in list order, so the lists before and after a restart can be compared.
        String[] names = new String[app.bookmarks.size()];
        for (int i = 0; i < names.length; i++)
        {
            names[i] = ((Bookmark) app.bookmarks.elementAt(i)).text;
        }
        return names;
    }

    @Test
    public void startShowsFirstLineAndCreatesStore() throws Exception
    {
        assertEquals("СМОТРИТЕЛЬ МАЯКА", canvas.firstLine);
        // Record 1 holds the reading position as a big-endian int, and records 2 to 12 hold eleven
        // default bookmarks, twelve records in all.
        assertEquals(0, ByteUtils.readInt(app.recordStore.getRecord(1), 0));
        assertEquals(12, app.recordStore.getNumRecords());
        String[] expected = {"В начало", "10 %", "20 %", "30 %", "40 %", "50 %", "60 %", "70 %", "80 %", "90 %", "В конец"};
        for (int i = 0; i < expected.length; i++)
        {
            Bookmark stored = new Bookmark(i + 2, app.recordStore.getRecord(i + 2));
            assertEquals(expected[i], stored.text);
            // Integer division comes first, so for a text length of 1934 the "30 %" entry expects
            // 19 * 30 = 570. The last entry uses Integer.MAX_VALUE instead of a real offset.
            assertEquals(i == 10 ? Integer.MAX_VALUE : app.textLength / 100 * i * 10, stored.position);
        }
    }

    @Test
    public void keysMoveThroughChunksAndStopAtBothEnds() throws Exception
    {
        tap(Canvas.UP); // в начале книги вверх некуда
        assertEquals(0, canvas.position);
        // A 100 ms hold must count as one step, not start the repeat.
        hold(Canvas.DOWN, 100); // короткое нажатие: один шаг
        assertEquals("стёкла мягкой тряпицей и", canvas.firstLine);
        tap(Canvas.DOWN); // не теряется после паузы; страница 2 проходит через границу chunk.0 и chunk.1
        assertEquals("  Осенью к маяку пришла", canvas.firstLine);
        // RIGHT and LEFT also step forward and back, and each step is undone by the opposite key.
        tap(Canvas.RIGHT);
        assertEquals("лодка. Из неё выбрался", canvas.firstLine);
        tap(Canvas.LEFT);
        assertEquals("  Осенью к маяку пришла", canvas.firstLine);
        tap(Canvas.UP);
        assertEquals("стёкла мягкой тряпицей и", canvas.firstLine);

        hold(Canvas.DOWN, 1500); // удержание повторяет шаг
        assertTrue(canvas.position > 545);
        // Taps DOWN at most ten times until endOfText is set. One more tap must then change
        // neither the position nor the first line.
        for (int i = 0; i < 10 && !app.endOfText; i++)
        {
            tap(Canvas.DOWN);
        }
        int end = canvas.position;
        tap(Canvas.DOWN);
        assertEquals(end, canvas.position);
        assertEquals("вечер поднимается по", canvas.firstLine);

        hold(Canvas.UP, 1500); // повтор по странице, а не сразу в начало
        assertTrue(canvas.position > 0 && canvas.position < 1934);
    }

    @Test
    public void fiveAndFireToggleClock() throws Exception
    {
        // From the start state, 5 leaves clockMode 0 and 15 lines per page. FIRE switches to mode
        // 1 and the page drops to 14 lines.
        key(Canvas.KEY_NUM5, 0);
        assertEquals(0, canvas.clockMode);
        assertEquals(15, canvas.linesPerPage);
        tap(Canvas.FIRE);
        assertEquals(1, canvas.clockMode);
        assertEquals(14, canvas.linesPerPage);
    }

    @Test
    public void positionAndBookmarksKeptForNextStart() throws Exception
    {
        tap(Canvas.DOWN);
        // The position is already in record 1 after a single step, before any exit.
        assertEquals(canvas.position, ByteUtils.readInt(app.recordStore.getRecord(1), 0));
        // Removing a default bookmark makes the restart reproduce a changed list rather than the
        // defaults.
        app.removeBookmark(1);
        String[] names = bookmarkNames();

        // With BookReader registered in the launcher, exitApp hands control to the launcher.
        // Choosing its current entry starts the reader again, and waitForApp then compares against
        // the launcher, not the old reader.
        Launcher.addMIDletEntry(new MIDletEntry("BookReader", BookReader.class));
        app.exitApp();
        Thread.sleep(500);
        MIDlet launcher = MIDletBridge.getCurrentMIDlet();
        ((Launcher) launcher).commandAction(List.SELECT_COMMAND, Display.getDisplay(launcher).getCurrent());
        waitForApp(launcher);

        assertEquals("стёкла мягкой тряпицей и", canvas.firstLine);
        assertArrayEquals(names, bookmarkNames());
    }

    @Test
    public void menuKeyAndZeroOpenMainMenu() throws Exception
    {
        // Both the configured menuKey and KEY_NUM0 open MainMenu, and back returns to the reader.
        canvas.keyPressed(app.menuKey);
        MainMenu menu = (MainMenu) waitFor(MainMenu.class);
        menu.commandAction(BookReader.backCommand, menu);
        waitFor(ReaderCanvas.class);
        canvas.keyPressed(Canvas.KEY_NUM0);
        waitFor(MainMenu.class);
    }

    @Test
    public void bookmarksGoAddRenameDelete() throws Exception
    {
        BookmarksList list = (BookmarksList) openMenu(0, BookmarksList.class);
        assertEquals(11, list.size());
        assertEquals("В конец", list.getString(10));
        // Choosing the "В конец" entry jumps to the end of the text and sets endOfText. That
        // position is kept for the new bookmark.
        select(list, 10, List.SELECT_COMMAND);
        waitFor(ReaderCanvas.class);
        assertTrue(app.endOfText);
        int end = canvas.position;

        list = (BookmarksList) openMenu(0, BookmarksList.class);
        // The add command opens a form prefilled with the current first line. The saved bookmark
        // shows at index 10 and its record holds the end position.
        select(list, 0, BookReader.addBookmarkCommand);
        NewBookmarkForm add = (NewBookmarkForm) waitFor(NewBookmarkForm.class);
        assertEquals(canvas.firstLine, add.nameField.getString());
        enterName(add, add.nameField, BookReader.addBookmarkCommand, "Маяк");
        assertSame(list, waitFor(BookmarksList.class));
        assertEquals("Маяк", list.getString(10));
        Bookmark bookmark = (Bookmark) app.bookmarks.elementAt(10);
        // The record id passed here is 0 because only the stored position is compared.
        assertEquals(end, new Bookmark(0, app.recordStore.getRecord(bookmark.recordId)).position);

        select(list, 10, BookReader.renameCommand);
        RenameBookmarkForm rename = (RenameBookmarkForm) waitFor(RenameBookmarkForm.class);
        enterName(rename, rename.nameField, BookReader.renameCommand, "Конец книги");
        assertSame(list, waitFor(BookmarksList.class));
        assertEquals("Конец книги", list.getString(10));
        assertEquals("Конец книги", new Bookmark(0, app.recordStore.getRecord(bookmark.recordId)).text);

        // Deleting brings the list back to 11 entries, and reading the removed record id must
        // throw InvalidRecordIDException.
        select(list, 10, BookReader.deleteCommand);
        assertEquals(11, list.size());
        try
        {
            app.recordStore.getRecord(bookmark.recordId);
            fail("bookmark record kept");
        }
        catch (InvalidRecordIDException expected) {}

        // Going to the "10 %" entry moves to textLength / 100 * 10.
        select(list, 1, BookReader.gotoCommand);
        waitFor(ReaderCanvas.class);
        assertEquals(app.textLength / 100 * 10, canvas.position);
        list = (BookmarksList) openMenu(0, BookmarksList.class);
        while (list.size() > 0)
        {
            select(list, 0, BookReader.deleteCommand);
        }
        // Delete, rename and select on an empty list must neither throw nor change the bookmarks.
        // Back still returns to MainMenu.
        list.commandAction(BookReader.deleteCommand, list); // в пустом списке нечего выбрать
        list.commandAction(BookReader.renameCommand, list);
        list.commandAction(List.SELECT_COMMAND, list);
        assertEquals(0, app.bookmarks.size());
        list.commandAction(BookReader.backCommand, list);
        waitFor(MainMenu.class);
    }

    @Test
    public void helpShowsAndReturnsToMenu() throws Exception
    {
        HelpForm help = (HelpForm) openMenu(2, HelpForm.class);
        // Back from help returns to the very MainMenu instance stored in help.mainMenu.
        help.commandAction(BookReader.backCommand, help);
        assertSame(help.mainMenu, waitFor(MainMenu.class));
    }

    @Test
    public void exitStopsThreadsAndMidlet() throws Exception
    {
        openMenu(3, null);
        // Exit must stop the render, clock and scroller threads within 2 s each and replace the
        // emulator's current MIDlet.
        canvas.renderThread.join(2000);
        canvas.clockThread.join(2000);
        canvas.scroller.thread.join(2000);
        assertFalse(canvas.renderThread.isAlive() || canvas.clockThread.isAlive() || canvas.scroller.thread.isAlive());
        assertNotSame(app, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void searchFindsLinesAndStarRepeats() throws Exception
    {
        // Star before any search leaves the position at 0. After a search it moves to the next
        // line containing the word.
        key(Canvas.KEY_STAR, 0); // поиска ещё не было
        assertEquals(0, canvas.position);
        SearchForm form = (SearchForm) openMenu(1, SearchForm.class);
        form.searchField.setString("самовар");
        form.commandAction(BookReader.searchCommand, form);
        waitFor(ReaderCanvas.class);
        assertEquals("самовар, доставшийся ещё", canvas.firstLine);
        key(Canvas.KEY_STAR, 0);
        assertEquals("пили чай, а самовар тихо", canvas.firstLine);

        // A word that is not found and a blank query each raise an Alert and leave the position
        // unchanged.
        int position = canvas.position;
        form = (SearchForm) openMenu(1, SearchForm.class);
        form.searchField.setString("паровоз");
        form.commandAction(BookReader.searchCommand, form);
        waitFor(Alert.class);
        form.searchField.setString(" ");
        form.commandAction(BookReader.searchCommand, form);
        waitFor(Alert.class);
        assertEquals(position, canvas.position);
        form.commandAction(BookReader.backCommand, form);
        waitFor(MainMenu.class);
    }

    @Test
    public void fontWidthsComeFromPropsAndImage()
    {
        assertEquals(7, canvas.textFont.charWidth('A'));
        assertEquals(0, canvas.textFont.charWidth('\n')); // управляющие символы без ширины
        assertEquals(7, canvas.textFont.charWidth((char) 255)); // последний глиф: до края картинки
        assertEquals(14, canvas.textFont.stringWidth("A\u0400b")); // неизвестный символ пропущен
        // In the clock font all five characters, '\n' included, are 7 px wide, giving 35.
        assertEquals(5 * 7, canvas.clockFont.stringWidth("\1\2\n\3\4"));
        assertEquals(14, canvas.textFont.height);
    }
}
