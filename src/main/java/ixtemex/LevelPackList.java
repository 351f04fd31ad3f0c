/*
 * Lists the level packs the server offers and downloads the chosen one into the "lp" record store.
 * fetchLevelPackList fills the list from one index request plus one request per pack. Any command
 * other than Back runs downloadLevelPack for the selected row, and the menu is then shown with
 * continue disabled. httpGet performs every request and logs failures to infoForm, and
 * hasCachedPack and loadCachedPackInfo read back what a download stored.
 */
package ixtemex;

import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

//-----------------LEVEL PACK LIST--------------------------------------
//----------------------------------------------------------------------
public class LevelPackList
	extends List
	implements CommandListener {

	// fields
	Ixtemex game = null;
	InfoForm infoForm = null;
	boolean ready = true;
	String baseUrl = "http://www.studio.example/lp.php?game=1&key=";
	static final String levelExtension = ".x6";
	
	//construct
	public LevelPackList(Ixtemex game)
	{
		 super("Select Level pack", List.IMPLICIT);
		 this.game = game;
		 baseUrl = baseUrl + game.registrationForm.phoneId+game.registrationForm.activationCode+ "&cmd=";
		 infoForm = new InfoForm(this);
		 addCommand(Commands.backCommand);
		 setCommandListener(this);
	}

	// command listener
	public void commandAction(Command com, Displayable dis)
	{
		// The download runs to completion before the menu is shown.
		if (com != Commands.backCommand)
			downloadLevelPack();
		game.menuCanvas.setContinueAvailable(false);
		game.showMenu();
	}

	void abortWithError(String error)
	{
		removeCommand(Commands.downloadCommand);
		log(error);
	}

	void log(String mess)
	{
		infoForm.append(mess+"\n");
		System.out.print(mess+"\n");
	}

	// get list of levelpacks from server
	void fetchLevelPackList()
	{
		deleteAll();
		infoForm.show();
		log("Getting levelpacks list");
		byte[] packNumbers = httpGet(baseUrl + "list");
		if (packNumbers == null) return;
		Image tempImage = null;
		String levelpackInfo = null;
		byte nameLength = 0;
		// The index answer holds two big-endian bytes per pack number: 0x00,0x07 requests item 7.
		// An odd trailing byte is ignored.
		for (int i = 0; i < packNumbers.length / 2; i++)
		{
			log("Getting "+(i+1)+" of "+(packNumbers.length / 2)+" item");
			int num = (packNumbers[2*i] & 0xff) << 8 | packNumbers[2*i + 1] & 0xff;
			byte[] tempArray = httpGet(baseUrl + "item&num=" + num);	
			if (tempArray == null || tempArray.length < 1) continue;		
			// Byte 0 is the name length n, bytes 1..n are the name and the rest is image data, so
			// n=3 puts the image at offset 4. Items too short for their name are skipped.
			nameLength = tempArray[0];
			if (nameLength < 0 || nameLength + 1 > tempArray.length) continue;
			levelpackInfo = new String(tempArray, 1, nameLength);
			tempImage = Image.createImage(tempArray, nameLength+1, tempArray.length - nameLength - 1);
			append(levelpackInfo, tempImage);
		}
		if (size() > 0) addCommand(Commands.downloadCommand);
		else abortWithError("Error: No levels to download.");
	}

	// load selected levelpack from server
	void downloadLevelPack()
	{
		infoForm.show();
		log("Loading new levelpack");
		String url = baseUrl + "level&num=" + getSelectedIndex();
		byte[] tempArray = httpGet(url + "&add=info");
		if (tempArray == null || tempArray.length < 3) return;
		// decode size descriptor
		int chunkSize = 4096;
		// A three-byte big-endian total size: 0x00,0x20,0x00 gives 8192, fetched as chunks 0 and
		// 1. A chunk longer than the bytes still missing ends the download.
		int totalSize = tempArray[0] << 16 & 0xff0000 | tempArray[1] << 8 & 0xff00 | tempArray[2] & 0xff;
		byte[] total = new byte[totalSize];
		int chunk = 0;
		for (int i = 0; i< totalSize; i+= chunkSize)
		{
			tempArray = httpGet(url +"&chunk="+chunk);
			if (tempArray == null || tempArray.length > totalSize - i) return;
			for (int j = 0; j < tempArray.length; j++)
				total[i + j] = tempArray[j];
			log("Read " + (i + tempArray.length) + " bytes");
			chunk++;
		}

		RecordStore store = null;
		try {
			// check file format
			if (total.length < 4 || !(total[0] == Hud.magicBytes[0] && total[1] == Hud.magicBytes[1]))
				return;
			// get level offsets
			int pos = 4;
			// The pack has two magic bytes, a version byte, the level count, then levelCount-1
			// three-byte offsets for the second level onward. With 3 levels that table is bytes
			// 4..9 and the first level starts at 10, while the last level ends at the end of the
			// data.
			int fileVersion = total[pos - 2];
			int levelCount = total[pos - 1];
			if (levelCount < 0 || pos + (levelCount - 1) * 3 > total.length)
				return;
			int[] levelOffset = new int[levelCount + 1];
			int[] rec = new int[2 * levelCount];
			levelOffset[0] = pos + (levelCount - 1) * 3;
			levelOffset[levelCount] = total.length;
			for (int num = 0; num < levelCount - 1; num++)
			{
				levelOffset[num+1] = (total[pos+num*3] << 16 & 0xff0000) |
					(total[pos+num*3+1] << 8 & 0xff00) |
					total[pos+num*3+2] & 0xff;
			}
			pos += (levelCount - 1)*3;
			// check level bounds
			for (int num = 0; num < levelCount; num++)
			{
				int start = levelOffset[num];
				int end = levelOffset[num+1];
				if (start < 0 || start >= end || end > total.length)
					return;
				// Each level begins with a header of 8 bytes plus two per unit of its first byte.
				// A level too short for that rejects the whole pack before anything is stored.
				int headerSize = 4 + 2 + total[start] * 2 + 2;
				if (headerSize < 0 || headerSize > end - start)
					return;
			}
			// store whole level pack in private record store
			try {RecordStore.deleteRecordStore("lp");} catch(RecordStoreException e) {}
			// The store is recreated, so record ids run 1, 2, 3... Level k (from 1) gets its
			// header at 2k-1 and its body at 2k, the ids loadCachedPackInfo expects.
			store = RecordStore.openRecordStore("lp", true);
			// decode and save levels
			for (int num = 0; num < levelCount; num++)
			{
				// pos starts at levelOffset[0] and grows by each level's size, so it equals
				// levelOffset[num] on every pass.
				int size = levelOffset[num+1] - levelOffset[num];
				int headerSize = 4 + 2 + total[pos] * 2 + 2;
				rec[num * 2] = store.addRecord(total, pos, headerSize);
				rec[num * 2 + 1] = store.addRecord(total, pos + headerSize, size - headerSize);
				pos += size;
			}
			store.closeRecordStore();
		} catch(Exception e) {
			try {if (store != null) store.closeRecordStore();} catch(RecordStoreException closing) {}
		}
	}

	// check if there is cached levelpack
	boolean hasCachedPack()
	{
		// Opening without create fails when the store is absent, which is what signals no cached
		// pack.
		try{RecordStore.openRecordStore("lp", false).closeRecordStore();} catch(Exception e) {return false;}
		return true;
	}

	void loadCachedPackInfo()
	{
		try {
			RecordStore rs = RecordStore.openRecordStore("lp", false);
			// There are two records per level, so levelPositions holds the header ids 1, 3, 5...
			game.levelCount = (byte)(rs.getNumRecords() / 2);
			game.hasLevelPack = true;
			rs.closeRecordStore();
			game.levelPositions = new int[game.levelCount];
			for (int i=0; i < game.levelCount; i++)
				game.levelPositions[i] = 1 + i*2;
		} catch(Exception e) {}
	}

	//download data from server
	byte[] httpGet(String url)
	{
		DataInputStream in = null;
		HttpConnection con = null;
		byte[] arr = null;
		byte[] sizeArr = new byte[3];
		int size = 0;
		try {
			con = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
			int responseCode = con.getResponseCode();
			if (responseCode == HttpConnection.HTTP_OK) {
				in = con.openDataInputStream();
				in.readFully(sizeArr);
				// Every answer starts with a three-byte big-endian length, and readFully then
				// requires exactly that many bytes. Other response codes and any exception give
				// null.
				size = sizeArr[0] << 16 & 0xff0000 | sizeArr[1] << 8 & 0xff00 | sizeArr[2] & 0xff;
				// an empty answer is an empty array, not a failure
				arr = new byte[size];
				in.readFully(arr);
			}
			else if (responseCode == HttpConnection.HTTP_UNAUTHORIZED) {
				abortWithError("Your game copy is not authorised. Please contact support@studio.example");
			} else
				abortWithError("Internal server error. Try latter.");
			if (in != null) in.close();
			if (con != null) con.close();
			return arr;

		} catch (Exception e){return null;}
	}
}
