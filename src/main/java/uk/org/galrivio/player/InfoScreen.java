package uk.org.galrivio.player;

import android.app.Dialog;
import android.widget.TextView;

import uk.org.galrivio.xmds.XmdsClient;

/**
 * The info screen that a key press opens over the player
 */
public class InfoScreen extends Dialog {
    private final DisplayManager displayManager;

    public InfoScreen(Player player, DisplayManager displayManager) {
        super(player);
        this.displayManager = displayManager;
        TextView text = new TextView(player);
        text.setText(getStatusText());
        setContentView(text);
        setOnDismissListener(dialog -> player.infoScreen = null);
    }

    public String getStatusText() {
        return "Schedule: " + displayManager.scheduleId
                + "\nLast heartbeat: " + displayManager.lastHeartBeat
                + "\nLast schedule check: " + displayManager.lastScheduleCheck
                + "\nSync: " + displayManager.getSyncStatus()
                + "\nCurrent layout: " + XmdsClient.getCurrentLayoutId();
    }
}
