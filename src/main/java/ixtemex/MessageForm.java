/*
 * Shows a titled form holding one message, and any command on it returns to the menu through
 * game.showMenu.
 */
package ixtemex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

//--------------------------------MESSAGE FORM--------------------------------
public class MessageForm
	extends Form
	implements CommandListener {

	// fields
	Ixtemex game = null;

	// constructor
	public MessageForm(Ixtemex game, String title, String message)
	{
		super(title);
		this.game = game;
		append(message);
		addCommand(Commands.backCommand);
		setCommandListener(this);
	}

	// command listener
	public void commandAction(Command com, Displayable dis)
	{
		game.showMenu();
	}
}
