/*
 * Shows the application's bookmark titles as an implicit list and acts on the chosen entry: back
 * returns to the saved screen, add opens a new-bookmark form, rename and delete act on the
 * selected row, and goto or selecting an entry moves the reader to that bookmark's position. The
 * constructor makes the list the current screen, so creating an instance is enough to display it.
 * Rows are appended in the same order as reader.app.bookmarks, so a row index is used directly as
 * a bookmark index.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class BookmarksList
		extends List
		implements CommandListener
{
	public ReaderCanvas reader;
	public Displayable returnScreen; // last screen to make active when returning from Bookmarks Screen

	public BookmarksList(ReaderCanvas reader, Displayable returnScreen) {
		super("Закладки", List.IMPLICIT);
		this.reader = reader;
		this.returnScreen = returnScreen;

		addCommand(BookReader.addBookmarkCommand);
		addCommand(BookReader.renameCommand);
		addCommand(BookReader.deleteCommand);
		addCommand(BookReader.gotoCommand);
		addCommand(BookReader.backCommand);
		Vector bookmarks = reader.app.bookmarks;
		int cnt = bookmarks.size();
		for (int i = 0; i < cnt; i++) {
			append(((Bookmark)bookmarks.elementAt(i)).text, null);
		}
		setCommandListener(this);
		Display.getDisplay(reader.app).setCurrent(this);
	}

	public final void commandAction(Command c, Displayable d) {
		int sel = getSelectedIndex();
		if (c == BookReader.backCommand) {
			Display.getDisplay(reader.app).setCurrent(returnScreen);
		}
		else if (c == BookReader.addBookmarkCommand) {
			new NewBookmarkForm(reader, this);
		}
		else if (sel < 0) { // закладок нет: переходить, переименовывать и удалять нечего
			return;
		}
		else if (c == BookReader.renameCommand) {
			new RenameBookmarkForm(reader, this, sel);
		}
		else if (c == BookReader.deleteCommand) {
			// The bookmark is removed from the application's store and then from the list, so
			// later row indices still match bookmark indices.
			reader.app.removeBookmark(sel);
			delete(sel);
		}
		else { // Goto command or list selection
			// A position of Integer.MAX_VALUE stands for the end of the text: the reader jumps to
			// the last character, then scrolls up half a page (10 lines when linesPerPage is 20).
			if (((Bookmark)reader.app.bookmarks.elementAt(sel)).position == Integer.MAX_VALUE) {
				reader.position = reader.app.textLength-1;
				reader.scrollUp(reader.linesPerPage / 2);
			}
			else {
				reader.position = ((Bookmark)reader.app.bookmarks.elementAt(sel)).position;
			}
			// The page is rendered at the new position before the reader becomes visible.
			reader.renderPage();
			Display.getDisplay(reader.app).setCurrent(reader);
		}
	}
}
