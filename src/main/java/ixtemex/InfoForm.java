/*
 * Form that logs progress and errors. show clears old lines, remembers the screen currently
 * displayed and takes its place. Back restores that screen once and clears previous, so a second
 * Back does nothing.
 */
package ixtemex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

//---------------------------INFO FORM
class InfoForm
	extends Form
	 implements CommandListener {

	// fields
	LevelPackList menu = null;
	Displayable previous = null;

	// construct
	InfoForm(LevelPackList menu)
	{
		super("Info");
		this.menu = menu;
		addCommand(Commands.backCommand);
		setCommandListener(this);
	}

	// show
	void show()
	{
		clearItems();
		previous = Display.getDisplay(menu.game).getCurrent();
		Display.getDisplay(menu.game).setCurrent(this);
	}

	// back
	void goBack()
	{
		if (previous != null) {
			Display.getDisplay(menu.game).setCurrent(previous);
			previous = null;
		}
	}

	// clear all items
	void clearItems()
	{
		// Deletes from the last index down so the remaining indexes stay valid.
		int last = size();
		while (--last >= 0) delete(last);
	}

	// command listener
	public void commandAction(Command command, Displayable d)
	{
		if (command == Commands.backCommand) {
			goBack();
		}
	}
}
