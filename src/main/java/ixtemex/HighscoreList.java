/*
 * Keeps a ten-entry highscore table, highest score first, shown as a list and stored in the "hs"
 * record store. The constructor fills in empty entries, loads any saved ones and builds the rows.
 * addScore inserts a score, redraws the rows through refresh and saves. Back or Stop returns to
 * the menu.
 */
package ixtemex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

//-------------------HIGHSCORE LIST----------------------------------------
//-------------------------------------------------------------------------
public class HighscoreList
	extends List
	implements CommandListener {

	// fields
	Ixtemex game = null;
	NameEntryForm entryForm = null;
	int savedLevel = 0;
	int entryCount = 10;
	String[] names;
	int[] scores;
	
	// field width
	static final byte nameWidth = 7;
	static final byte scoreWidth = 5;

	// constructor
	public HighscoreList(Ixtemex game)
	{
		super("Highscores", List.IMPLICIT);
		this.game = game;

		names = new String[entryCount];
		scores = new int[entryCount];
		for(int i = 0; i < entryCount; i++) {
			names[i] = "Empty";
			scores[i] = 0;
		}

		entryForm = new NameEntryForm(this);

		load();
		for(int i=0; i< entryCount; i++)
			append(formatEntry(names[i], scores[i]), null);
		addCommand(Commands.backCommand);
		setCommandListener(this);
	}

	// command listener
	public void commandAction(Command com, Displayable dis)
	{
		if (com.getCommandType() == Command.BACK || com.getCommandType() == Command.STOP)
			game.showMenu();
	}

	// load highscores from private record store
	void load()
	{
		byte[] val;
		try {
			RecordStore rs = RecordStore.openRecordStore("hs", false);
			// Record 1 holds savedLevel, record 2+2i the name bytes and record 3+2i the score of
			// entry i. All 21 must exist, otherwise the defaults are kept.
			if(rs.getNumRecords() >= 2*entryCount+1 )
			{
				val = rs.getRecord(1);
				// This is a big-endian 16-bit read: bytes 0x01,0x2C give 300, and the masks keep
				// the result in 0..65535.
				savedLevel = val[0] <<8 & 0xff00 | val[1] & 0xff;
				for(int i = 0; i < entryCount; i++) {
					val = rs.getRecord(2+i*2);
					names[i] = (val==null ? "Empty" : new String(val));
					val = rs.getRecord(3+i*2);
					scores[i] = (val[0] <<8 & 0xff00 | val[1] & 0xff);
				}
			}
			rs.closeRecordStore();
		} catch (RecordStoreException e) {}
	}

	// save highscores to private record store
	void save()
	{
		// After the delete the store normally opens empty, so records is 0 and each write falls to
		// addRecord. That hands out ids 1, 2, 3... in the order load reads them, while the
		// setRecord branches cover a store that survived the delete.
		try {RecordStore.deleteRecordStore("hs");} catch(RecordStoreException e){}
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("hs",true);
			int records = rs.getNumRecords();
			byte[] val = new byte[32];
			val[0] = (byte) (savedLevel >>8 & 0xff);
			val[1] = (byte) (savedLevel & 0xff);
			if(records <= 0)
				rs.addRecord(val,0,2);
			else
				rs.setRecord(1,val,0,2);
			for(int i = 0; i < entryCount ; i++) {
				if(records <= 1+i*2)
					rs.addRecord(names[i].getBytes(),0,names[i].getBytes().length);
				else
					rs.setRecord(2+i*2,names[i].getBytes(),0,names[i].getBytes().length);
				// Scores are written in two bytes, so only their low 16 bits survive a reload.
				val[0] = (byte)(scores[i] >>8 & 0xff);
				val[1] = (byte)(scores[i] & 0xff);
				if(records <= 2+i*2)
					rs.addRecord(val,0,2);
				else
					rs.setRecord(3+i*2,val,0,2);
			}
			records = rs.getNumRecords();
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
			try {if (rs != null) rs.closeRecordStore();} catch(RecordStoreException closing) {}
		}
	}

	// refresh visual list
	void refresh()
	{
		for(int i = 0; i < entryCount; i++)
			set(i,formatEntry(names[i], scores[i]), null);
	}

	// format list entry
	String formatEntry(String name, int score)
	{
		// Score 42 with name "Bob" becomes " 00042  Bob    ": five score digits, zero-padded or
		// cut to the leading five, then two spaces and a seven-character name.
		String out = new String(" ");
		String digits = String.valueOf(score);
		if(digits.length() <= scoreWidth) {
			while(digits.length()<scoreWidth) digits = "0"+digits;
			out += digits+"  ";
		}
		else
			out += digits.substring(0,scoreWidth)+"  ";
		if (name.length() <= nameWidth)
			while(name.length() < nameWidth) name += " ";
		else
			name= name.substring(0,nameWidth);
		out+= name;
		return out;
	}

	// check if it is new highscore
	public boolean isHighscore(int val)
	{
		// Returns true as soon as any entry is strictly lower, so a score equal to every stored
		// one does not qualify.
		for(int i = 0; i < entryCount; i++)
			if(scores[i] < val )
				return true;
		return false;
	}

	// NAME ENTRY
	// prepare name input form
	void showNameEntry(int score)
	{
		entryForm.showScore(score);
		Display.getDisplay(game).setCurrent(entryForm);
	}

	// add score
	public void addScore(String name, int val)
	{
		int i = 0;
		int j = 0;
		// i becomes the first slot holding a lower score, so an equal score stays below the older
		// entry. The loop below shifts entries down one and drops the last. The insert needs i
		// below entryCount, which holds whenever isHighscore(val) is true.
		for (i = 0; (i < entryCount) && (scores[i] >= val) ; i++);
		for (j = entryCount - 2; j >= i; j--)
		{
			names[j+1] = names[j];
			scores[j+1] = scores[j];
		}
		names[i] = name;
		scores[i] = val;
		refresh();
		save();
	}
}
