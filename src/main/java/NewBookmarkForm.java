/*
 * Form for naming a bookmark at the canvas's current position, prefilled with the first line of
 * the page. On the add command it stores the bookmark through BookReader and inserts the name into
 * the bookmarks list at the index addBookmark returns. This keeps the list rows in the same sorted
 * order as the bookmarks Vector.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Форма добавления новой закладки
 */
public final class NewBookmarkForm extends Form implements CommandListener
{
    public ReaderCanvas canvas;
    public TextField nameField;
    public BookmarksList bookmarkList;
    
    public NewBookmarkForm(ReaderCanvas canvas, BookmarksList bookmarkList)
    {
        super("Новая закладка");
        this.canvas = canvas;
        this.bookmarkList = bookmarkList;
                
        this.addCommand(BookReader.addBookmarkCommand);
        this.addCommand(BookReader.backCommand);
        
        // Starts with the first line of the last rendered page and allows up to 40 characters.
        nameField = new TextField("Название", canvas.firstLine, 40, 0);
        this.append(nameField);
        
        this.setCommandListener(this);
        Display.getDisplay(canvas.app).setCurrent(this);
    }
    
    public final void commandAction(Command command, Displayable s)
    {
        if (command == BookReader.addBookmarkCommand)
        {
            String newName = nameField.getString().trim();
            // An empty or all-space name shows an error alert and keeps this form open.
            if (newName.length() == 0)
            {
                canvas.app.showError("Имя закладки не может быть пустым", this);
                return;
            }
            
            Bookmark bookmark = new Bookmark(canvas.position, newName);
            int idx = canvas.app.addBookmark(bookmark);
            bookmarkList.insert(idx, newName, null);
        }

        // Both a successful add and Back return to the bookmarks list.
        Display.getDisplay(canvas.app).setCurrent(bookmarkList);
    }
}
