/*
 * Sends the device to a web address through platformRequest and then exits. If the X-Disclaimer
 * application property is set, startApp first shows it in an alert with Accept and Decline. Accept
 * leads to openBrowser, and any other command ends the MIDlet. openBrowser keeps a launch counter
 * in a single-record store. It picks the welcome address on the first launch, or the X-URL address
 * with the counter appended on later launches, and destroys the MIDlet afterwards.
 */
package net.velvafen.j2me;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ChangeRingtone extends MIDlet implements CommandListener {

    /**
     * Default target, used only when neither X-Welcome-URL nor X-URL decides the address.
     */
    private String url = "http://mobile-store.example/?am_src_prv=store_icon&am_src_cmp=j2me&am_src_adv=app";
    /**
     * commandAction switches on the command type, not the label, so OK and CANCEL decide the
     * outcome.
     */
    private static final Command CMD_ACCEPT = new Command("Accept",Command.OK, 1);
    private static final Command CMD_DECLINE = new Command("Decline",Command.CANCEL, 1);
    /**
     * Set only on the disclaimer path; openBrowser does not use it.
     */
    private Display theDisplay;

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {    }

    protected void pauseApp() {    }

    protected void startApp() throws MIDletStateChangeException {
        String disclaimer = getAppProperty("X-Disclaimer");

        // Without the property, the browser opens at once and no dialog is shown.
        if(disclaimer != null)
        {
            try {
                Image icon = Image.createImage("/icon.png");
                Alert alert = new Alert("Disclaimer",disclaimer,icon,AlertType.CONFIRMATION);
                // FOREVER keeps the alert up until a command is chosen, so commandAction decides
                // what follows.
                alert.setTimeout(Alert.FOREVER);
                alert.addCommand(CMD_ACCEPT);
                alert.addCommand(CMD_DECLINE);
                alert.setCommandListener(this);
                theDisplay = Display.getDisplay(this);
                theDisplay.setCurrent(alert);
            } catch (IOException e) {
                e.printStackTrace();  
            }
        }
        else
            openBrowser();
        
        
    }

    private void openBrowser() throws MIDletStateChangeException
    {
        boolean firstVisit = false;
        RecordStore rs = null;
        // Stays 0 on the first launch, so no counter is appended then.
        int visits = 0;
        try {
            rs = RecordStore.openRecordStore("ChangeRing", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // An empty store means a first launch, and the record is created holding the int 1.
            if (rs.getNumRecords() == 0) {
                firstVisit = true;
                dos.writeInt(1);
                rs.addRecord(baos.toByteArray(), 0, baos.size());
            } else {
                // one record
                // The store holds a single record, and the first addRecord into a new store gets
                // id 1.
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                visits = dis.readInt();
                // Example: a stored 1 becomes 2, is written back, and "2" is appended to X-URL.
                visits++;
                dos.writeInt(visits);
                rs.setRecord(1, baos.toByteArray(), 0, baos.size());
            }
            rs.closeRecordStore();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
            firstVisit = false;
        } catch (IOException e) {
            firstVisit = false;
			e.printStackTrace();}

        try{
            // A first launch without X-Welcome-URL falls through to X-URL with visits at 0, so
            // nothing is appended.
            if(firstVisit && getAppProperty("X-Welcome-URL") != null)
                url = getAppProperty("X-Welcome-URL");
            else
            if(getAppProperty("X-URL") != null)
            {
                url = getAppProperty("X-URL");
                if(visits > 0)
                    url = url+visits;
            }
            // If neither property is set, the default url field is opened.
            platformRequest(url);
        } catch (ConnectionNotFoundException ex) {
            ex.printStackTrace();
        }
        // Reached whether or not platformRequest fails, so the MIDlet exits once either way.
        destroyApp(true);
        notifyDestroyed();
    }
    
    public void commandAction(Command command, Displayable displayable) {
        try {
            switch(command.getCommandType())
            {
            // Accept is the only OK command, and openBrowser ends the MIDlet itself.
            case Command.OK:openBrowser();break;
            // Decline (CANCEL) ends the MIDlet without opening anything.
            default:
                destroyApp(true);
                notifyDestroyed();
            }
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
    }
}
