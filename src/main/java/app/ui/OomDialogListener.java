/*
 * Handles the commands of the out-of-memory dialog. Exit quits the application. The other command
 * first opens a download page whose query names the device from Theme, and then quits as well.
 */
package app.ui;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.Theme;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class OomDialogListener implements CommandListener {

    private final Command exitCommand;
    private final Command openSiteCommand;
    
    OomDialogListener(MainCanvas canvas, Command exitCommand, Command openSiteCommand) {
        this.exitCommand = exitCommand;
        this.openSiteCommand = openSiteCommand;
    }
    
    public final void commandAction(Command cmd, Displayable replacedBy) {
        if (cmd == exitCommand) {
            AppMIDlet.getInstance().requestExit();
        } else if (cmd == openSiteCommand) {
            try {
                // Any failure of platformRequest is swallowed, so the exit below still runs.
                AppMIDlet.getInstance().platformRequest("http://download.example/index.php?&v=0.94&reason=oom&dev=" + Theme.getInstance().getString("device"));
            } catch (Exception e) {
            }
            AppMIDlet.getInstance().requestExit();
        }
    }
}
