/*
 * Form for renaming the bookmark at a given index of BookReader's bookmarks, prefilled with its
 * current name. On rename it updates the Bookmark object, rewrites its record and replaces the
 * same row in the bookmarks list. The position stays as it was, so the sorted order and the
 * indexes remain valid.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Форма переименования закладки
 */
public final class RenameBookmarkForm extends Form implements CommandListener
{
    public ReaderCanvas canvas;
    public TextField nameField;
    public int index;
    public BookmarksList bookmarkList;
    public Bookmark bookmark;
    
    public RenameBookmarkForm(ReaderCanvas canvas, BookmarksList bookmarkList, int index)
    {
        super("Переименовать закладку");
        this.canvas = canvas;
        this.bookmarkList = bookmarkList;        
        this.index = index;
                
        this.addCommand(BookReader.renameCommand);
        this.addCommand(BookReader.backCommand);
        
        // The index must match a row of the bookmarks list, whose rows follow the Vector's order.
        bookmark = (Bookmark) canvas.app.bookmarks.elementAt(index);
        nameField = new TextField("Название", bookmark.text, 40, 0);
        this.append(nameField);
        
        this.setCommandListener(this);
        Display.getDisplay(canvas.app).setCurrent(this);
    }
    public final void commandAction(Command command, Displayable s)
    {
        if (command == BookReader.renameCommand)
        {
            String newName = nameField.getString().trim();
            // Blank names are refused with an alert and the form stays open.
            if (newName.length() == 0)
            {
                canvas.app.showError("Имя закладки не может быть пустым", this);
                return;
            }

            bookmark.text = newName;
            canvas.app.updateBookmark(bookmark);
            // The same index as in the Vector still holds, because renaming leaves position, the
            // sort key, unchanged.
            bookmarkList.set(index, newName, null);
        }

        Display.getDisplay(canvas.app).setCurrent(bookmarkList);
    }
}
