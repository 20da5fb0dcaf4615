/*
 * Main menu list opened from the reading canvas. Choosing an item opens the bookmarks list, the
 * search form or the help form, each given this menu to return to, or exits the MIDlet. Back
 * returns to the canvas, and the constructor shows the list at once.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class MainMenu extends List implements CommandListener
{
    public static String[] menuItems = new String[]{
        "Закладки",
        "Поиск",
        "Подсказка",
        "Выход",
    };
    public ReaderCanvas canvas;
        
    public MainMenu(ReaderCanvas canvas)
    {
        super("Главное меню", List.IMPLICIT, menuItems, null);
        this.canvas = canvas;
        this.addCommand(BookReader.backCommand);
        this.setCommandListener(this);
        Display.getDisplay(canvas.app).setCurrent(this);
    }
    
    public final void commandAction(Command command, Displayable s)
    {
        if (command == BookReader.backCommand)
        {
            Display.getDisplay(canvas.app).setCurrent(canvas);
            return;
        }
        
        // In an IMPLICIT list, choosing an item fires the list's select command, which arrives
        // here; the cases follow the order of menuItems.
        switch (this.getSelectedIndex())
        {
            case 0: // Закладки
                new BookmarksList(canvas, this);
                break;
            case 1: // Поиск
                new SearchForm(canvas, this);
                break;
            case 2: // Подсказка
                new HelpForm(canvas, this);
                break;
            case 3: //Выход
                canvas.app.exitApp();
                break;
        }
    }
}
