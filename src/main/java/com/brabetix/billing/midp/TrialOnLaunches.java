/*
 * Limits an application to a set number of launches by keeping a counter in a record store.
 * expirationOnLaunches opens or creates the store and passes it to isExpired, which reads the
 * counter, stores an incremented copy or shows a notice, and closes the store. The setCurrent
 * overloads hold back the latest requested screen until setIsCheckedExpiration shows it. Any
 * command on a notice form ends the MIDlet.
 */
package com.brabetix.billing.midp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 *
 * The trial edition, limited by the number of launches
 *
 */
public class  TrialOnLaunches implements  CommandListener 
{
    protected static final boolean DEBUG_ENABLED = false;
    protected static String _statusMessage = null;
    protected static String _recordStoreName = "MASAPPEXP";
    protected static MIDlet _originalMidlet =null;
    protected static Command _okCommand = null;
    /**
     * Copied from MasUrl when this class initializes, so later changes to MasUrl's field do not
     * reach it.
     */
    public static String  DISPLAY_MESSAGE = MasUrl.DISPLAY_MESSAGE ;
    public static String  MAS_PERMITRUN_URL = MasUrl.MAS_PERMITRUN_URL ;
    /**
     * While false, setCurrent calls are recorded instead of shown, and only the most recent
     * request is kept.
     */
    private static boolean _isCheckedExpiration = false;
    private static Displayable _displayable = null;
    private static Display _display = null;
    private static Alert _alert = null;
    
    protected static void log(String message) {
        _statusMessage = message;
    }
    
    public static void clearIsCheckedExpiration() {
        _isCheckedExpiration = false;
        _display = null;
        _displayable = null;
        _alert = null;
    }
    
    /**
     * Shows the deferred screen, with its alert if one was given, only on the first call after a
     * reset. If no display or screen was recorded, nothing is shown.
     */
    public static void setIsCheckedExpiration() {
        if (!_isCheckedExpiration) {
            if (_display != null && _displayable != null) {
                if (_alert != null) {
                    _display.setCurrent(_alert, _displayable);
                } else {
                    _display.setCurrent(_displayable);
                }
            }
        }
        _isCheckedExpiration = true;
    }
    
    public static void  setCurrent(Display display, Alert alert, Displayable nextDisplayable) {
        if (!_isCheckedExpiration) {
            _display = display;
            _displayable = nextDisplayable;
            _alert = alert;
        } else {        
            display.setCurrent(alert, nextDisplayable);
        }
    }
    
    public static void  setCurrent(Display display, Displayable nextDisplayable) {
        if (!_isCheckedExpiration) {
            _display = display;
            _displayable = nextDisplayable;
            _alert = null;
        } else {        
            display.setCurrent(nextDisplayable);
        }
    }
    
    /**
     * Every command, not only the OK one, ends the MIDlet. _originalMidlet must already have been
     * set by expirationOnLaunches.
     */
    public void commandAction(Command command, Displayable displayable) 
    {   
        _originalMidlet.notifyDestroyed();
        
    }
    
    public static void displayExpiredMessage() 
    {
        
        Form form = new Form("");
        form.append(DISPLAY_MESSAGE);
        _okCommand = new Command("好的",Command.SCREEN,1); 
        form.addCommand(_okCommand);
        form.setCommandListener(new TrialOnLaunches());
        Display.getDisplay(_originalMidlet).setCurrent(form);   
    }
    
    public static void displayMessage(String message) 
    {
        
        Form form = new Form("");
        form.append(message);
        form.addCommand(new Command("好的",Command.SCREEN,1));
        form.setCommandListener(new TrialOnLaunches());
        Display.getDisplay(_originalMidlet).setCurrent(form);   
    }
    
    
    public static boolean isExpired(RecordStore recordStore) {
        // Four bytes hold the single int counter written below.
        ByteArrayOutputStream os= new ByteArrayOutputStream(4);
        DataOutputStream out = new DataOutputStream(os);
        
        try {
            // The counter lives in the newest record. In a new empty store the next ID is 1, so ID
            // 0 is requested, and the resulting InvalidRecordIDException leads to the first-launch
            // branch.
            int entryNumber = recordStore.getNextRecordID() - 1; 
            DataInputStream inputStream = 
                new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(entryNumber)));
            int throwAwayCount = inputStream.readInt();
            
            // With a limit of 3, launches write 1, 2 and 3. The fourth reads 3, fails this test
            // and is refused, so exactly the limit number of launches run.
            if (throwAwayCount < MasUrl.MAS_EXPIRATION_LAUNCHES) {
                out.writeInt(throwAwayCount + 1);
                byte[] bs =os.toByteArray();
                // The new record is added before the old one is deleted, so the newest ID always
                // holds the latest count and the store keeps a single counter record.
                recordStore.addRecord(bs, 0, bs.length);
                recordStore.deleteRecord(entryNumber);
                recordStore.closeRecordStore();
                return false;   
            } else {
                recordStore.closeRecordStore();
                displayMessage("本应用目前仍是试用版，已经超出了允许使用的次数，请您登录百宝箱平台重新下载，谢谢！");
                return true;
            }
            
        } catch (InvalidRecordIDException e) {
            // no counter record yet: start counting
            try {     
                // The first launch counts as 1. Write or close failures here are ignored and the
                // launch is allowed.
                out.writeInt(1);
                byte[] bs =os.toByteArray();
                recordStore.addRecord(bs, 0, bs.length);
                
            } catch (Exception e2) {
            }
            
            try {
                recordStore.closeRecordStore();
            } catch (Exception e2) {
            }
            
            return false;
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e2) {
            }
            
            displayMessage(e.toString());
            return true;
        }
    }
    
    /**
     * Must run before any notice is shown, because it sets the MIDlet that those forms and
     * commandAction use. Returns true when the app should stop.
     */
    public static boolean expirationOnLaunches(MIDlet midlet) 
    {
        
        _originalMidlet = midlet;
        
        RecordStore recordStore = null;
        
        try {
            // Opens without creating, so a missing store is detected here and then created on the
            // second attempt.
            recordStore = RecordStore.openRecordStore(_recordStoreName, false);
            return TrialOnLaunches.isExpired(recordStore);
            
        } catch (RecordStoreNotFoundException e) {
            try {
                recordStore = RecordStore.openRecordStore(_recordStoreName, true);
                return TrialOnLaunches.isExpired(recordStore);
            } catch (Exception e2) {
                //an internal error causes to exit the application
                return true;
            }
        } catch (Exception e) {
            //an internal error causes to exit the application
            return true;
        }
    }

}
