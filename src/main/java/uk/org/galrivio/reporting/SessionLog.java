/*
 * Builds an info log line with the recorded session start and the layout id XmdsClient holds at
 * construction time, not at run time.
 */
package uk.org.galrivio.reporting;

import android.content.Context;

import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.XmdsClient;

public class SessionLog extends LogMessage {

    public SessionLog(Context context) {
        super(context, INFO, "XFA:SessionLog", "Session started " + Xibo.started + ", current layout " + XmdsClient.getCurrentLayoutId());
    }
}
