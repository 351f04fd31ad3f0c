/*
 * Keeps the registration and trial state in the record store r: a generated 10-digit phone ID, the
 * activation code once registered, and a count of trial attempts. The constructor loads that store
 * and builds a new ID if none exists. For an unregistered copy, it uses up one attempt per
 * construction and saves the result. The form shows the ID and a code field. Register checks the
 * typed code with checkCode against digit sums, New ID generates another ID, and Back returns to
 * the menu.
 */
package ixtemex;

import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RegistrationForm extends Form implements CommandListener {
    Ixtemex game = null;

    static final byte STATE_NEW = 0;
    static final byte STATE_ENTER_CODE = 2;
    static final byte STATE_CHECK = 6;
    static final byte STATE_DONE = 10;

    static final byte STATE_LIMIT = 10;

    String phoneId = "";
    String activationCode = "";
    boolean registered = false;
    byte expectedCode = 0;
    TextField codeField = new TextField("", "", 10, TextField.NUMERIC);
    /**
     * Trial attempts left. The value 15 applies only when no attempts record exists, since
     * loadRegistration overwrites it. MenuCanvas offers New game to an unregistered user only
     * while this is above zero.
     */
    byte attempts = 15;

    public RegistrationForm(Ixtemex game) {
        super("Registration");
        this.game = game;
        loadRegistration();
        showForm();
        // Each construction of an unregistered copy uses up one attempt, stopping at zero. The
        // count is saved at once so that it survives restarts.
        if (!registered) {
            if (attempts > 0) {
                --attempts;
            }
            saveRegistration();
        }
    }

    /**
     * Builds a new 10-digit ID from random digits, with the digit at index 6 set to 0, and saves
     * it at once. expectedCode comes from the digit sum: a sum of 23 gives 23 % 9 + 1 = 6, and the
     * result always lies between 1 and 9.
     */
    void generateId() {
        Random r = new Random();
        byte sum = 0;
        phoneId = "";
        for (int i = 0; i < 10; ++i) {
            byte b = (byte) ((i != 6) ? (Math.abs(r.nextInt()) % 10) : 0);
            sum += b;
            phoneId += String.valueOf(b);
        }
        expectedCode = (byte) ((sum % 9) + 1);
        saveRegistration();
        showForm();
    }

    /**
     * Clears and rebuilds the form on each call, because the constructor can reach it twice, once
     * through generateId and once directly. It does nothing once registered.
     */
    void showForm() {
        if (registered) {
            return;
        }
        int n = size();
        while (--n >= 0) {
            delete(n);
        }
        append("Please register on http://www.register.example/\n\n");
        append("Your phone ID is ");
        append(new StringItem(phoneId, null));
        append("\nEnter activation code: ");
        append(codeField);
        removeCommand(Commands.registerCommand);
        addCommand(Commands.registerCommand);
        removeCommand(Commands.newIdCommand);
        addCommand(Commands.newIdCommand);
        removeCommand(Commands.backCommand);
        addCommand(Commands.backCommand);
        setCommandListener(this);
    }

    /**
     * Checks a 10-character code against phoneId. The digits at index 2 and 6 are check digits,
     * and the other eight are summed. Index 6 must equal the value derived from the ID's digit
     * sum, as in generateId, and index 2 must equal that eight-digit sum % 8 + 1. readCode chooses
     * the typed field over the stored activationCode, and any code whose length is not 10 gives
     * false.
     */
    boolean checkCode(boolean readCode) {
        byte sum = 0;
        byte checkSum1 = 0;
        byte checkSum2 = 0;
        String _activationCode = readCode ? codeField.getString() : activationCode;
        if (_activationCode == null || _activationCode.length() != 10) {
            return false;
        }
        for (int i = 0; i < 10; ++i) {
            sum += Byte.parseByte(phoneId.substring(i, i+1));
        }
        // Recomputed here because an ID loaded from the store never passed through generateId in
        // this run.
        expectedCode = (byte) ((sum % 9) + 1);
        sum = 0;
        for (int i = 0; i < 10; ++i) {
            byte b = Byte.parseByte(_activationCode.substring(i, i+1));
            if (i == 2) {
                checkSum1 = b;
            } else if (i == 6) {
                checkSum2 = b;
            } else {
                sum += b;
            }
        }
        if (checkSum2 == expectedCode && checkSum1 == ((sum % 8) + 1)) {
            return true;
        }
        return false;
    }

    /**
     * Record 1 holds the ID, followed by the code when registered, and record 2 holds the attempts
     * byte. A missing store or record leaves the arrays empty. So 20 or more bytes means ID plus
     * code, at least 10 bytes means ID only, and fewer means a new ID is made.
     */
    void loadRegistration() {
        RecordStore rs = null;
        byte[] data = new byte[0];
        byte[] dataAtt = new byte[0];
        String dataString = new StringBuffer().append(phoneId).append(codeField.getString()).toString();
        try {
            rs = RecordStore.openRecordStore("r", false);
            data = rs.getRecord(1);
            dataAtt = rs.getRecord(2);
            rs.closeRecordStore();
        } catch (Exception e) {
            // No data saved
        }
        if (data.length >= 20) {
            phoneId = new String(data, 0, 10);
            activationCode = new String(data, 10, 10);
            registered = checkCode(false);
        } else if (data.length >= 10) {
            phoneId = new String(data, 0, 10);
        } else {
            generateId();
        }
        if (dataAtt.length > 0) {
            attempts = dataAtt[0];
        }
    }

    /**
     * Rewrites the store from scratch. Deleting it first means the new records again get IDs 1 and
     * 2, which is what loadRegistration reads.
     */
    void saveRegistration() {
        try {
            RecordStore.deleteRecordStore("r");
        } catch (RecordStoreException e) {
            // nothing to delete
        }
        try {
            String data = phoneId;
            if (registered) {
                // The saved code is whatever the text field holds, which after a successful
                // Register is the code just checked.
                data += codeField.getString();
            }
            RecordStore rs = RecordStore.openRecordStore("r", true);
            rs.addRecord(data.getBytes(), 0, data.length());
            byte[] attData = new byte[1];
            attData[0] = attempts;
            rs.addRecord(attData, 0, attData.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * New ID stays on this form. A wrong code shows a 2-second alert and also stays. A correct
     * code is saved, the menu commands are refreshed to drop Register, and the menu is shown, as
     * it also is for Back.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == Commands.newIdCommand) {
            generateId();
            return;
        } else if (c == Commands.registerCommand) {
            registered = checkCode(true);
            if (!registered) {
                Alert alert = new Alert("Error", "Wrong activation code", null, AlertType.ERROR);
                alert.setTimeout(2000);
                Display display = Display.getDisplay(game);
                display.setCurrent(alert);
                return;
            }
            saveRegistration();
            game.menuCanvas.updateCommands();
        }
        game.showMenu();
    }
}
