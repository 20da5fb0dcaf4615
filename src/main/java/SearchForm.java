/*
 * Takes search text from a form with a 64-character field and passes it to the reader's search. On
 * success the reader becomes the current screen. Otherwise an error is shown with this form as its
 * return screen, so the text can be edited. Any command other than search returns to the main
 * menu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class SearchForm
		extends Form
		implements CommandListener
{
	public ReaderCanvas reader;
	public MainMenu returnScreen; // Main Menu screen to make active on exit

	public TextField searchField;

	public SearchForm(ReaderCanvas reader, MainMenu returnScreen) {
		super("Поиск");
		this.reader = reader;
		this.returnScreen = returnScreen;

		addCommand(BookReader.searchCommand);
		addCommand(BookReader.backCommand);
		searchField = new TextField("Поиск", "", 64, 0);
		append(searchField);
		setCommandListener(this);
		Display.getDisplay(reader.app).setCurrent(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == BookReader.searchCommand) {
			// Trimming makes whitespace-only input count as empty, so it is rejected before search
			// is called.
			String text = searchField.getString().trim();
			if (text.length() == 0) {
				reader.app.showError("Текст для поиска не может быть пустым", this);
				return;
			}
			// When search returns false, the error names this form, so the user comes back here
			// instead of to the reader.
			if (!reader.search(text)) {
				reader.app.showError("Текст не найден", this);
				return;
			}
			Display.getDisplay(reader.app).setCurrent(reader);
			return;
		}
		// other commands return to the main menu
		Display.getDisplay(reader.app).setCurrent(returnScreen);
	}
}
