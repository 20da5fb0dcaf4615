/*
 * Shows a fixed help text listing the reader's keys, with a single Back command. The constructor
 * makes the form the current screen, and leaving it returns to the main menu that opened it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class HelpForm extends Form implements CommandListener
{
    public ReaderCanvas canvas;
    public MainMenu mainMenu;
        
    public HelpForm(ReaderCanvas canvas, MainMenu mainMenu)
    {
        super("Подсказка");
        this.canvas = canvas;
        this.mainMenu = mainMenu;
        this.addCommand(BookReader.backCommand);
        this.append(
            "Управляющие клавиши:\n" +
            "вниз, вверх, вправо, влево, 8, 6, 4, 2: перемещение по тексту\n" +
            "#, Меню: главное меню\n" +
            "*: повторить поиск\n" +
            "0: закладки\n" +
            "Fire, 5: показать/скрыть часы");
        this.setCommandListener(this);
        Display.getDisplay(canvas.app).setCurrent(this);
    }
    
    /**
     * Back is the only command added, so every command returns to the main menu.
     */
    public final void commandAction(Command command, Displayable s)
    {
        Display.getDisplay(canvas.app).setCurrent(mainMenu);
    }
}
