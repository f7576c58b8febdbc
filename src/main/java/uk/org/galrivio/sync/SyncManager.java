/*
 * Keeps a sync group together over ZeroMQ publish/subscribe once syncEnabled is set. On the
 * leader, start() binds a PUB socket at syncAddress and registers on the EventBus, so
 * scheduled-layout and sub-widget events are republished as JSON; syncFiles and refresh publish
 * the file list. On a follower, start() launches a thread that subscribes to the same address and
 * turns each message back into a local event or file count. stop() clears running, which ends the
 * follower loop within its one-second receive timeout, and closes the leader's context. getStatus
 * summarises the role, the last layout and, on followers, how many listed files exist locally.
 */
package uk.org.galrivio.sync;

import android.content.Context;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;
import uk.org.galrivio.events.LayoutSwitchEvent;
import uk.org.galrivio.events.ScheduledLayoutEvent;
import uk.org.galrivio.events.SubWidgetStartEvent;
import uk.org.galrivio.player.AssetStore;
import uk.org.galrivio.reporting.LogMessage;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.LogSink;

/**
 * Keeps the displays of a sync group together: the leader publishes its layouts and widgets at
 * syncAddress, followers subscribe there and switch with it
 */
public class SyncManager {
    private final Context context;
    private boolean leader;
    private String address;
    private ZContext zmq;
    private ZMQ.Socket publisher;
    /**
     * The follower thread reads this on every loop pass, so it is volatile; clearing it is what
     * ends follow().
     */
    private volatile boolean running;
    /**
     * Holds layout file names. On the leader syncFiles sets it; on a follower each files message
     * replaces it.
     */
    private ArrayList<String> files = new ArrayList<>();
    /**
     * The leader sets it from scheduled events and a follower from received layout messages; it is
     * only reported by getStatus.
     */
    private String lastLayout = "none";
    /**
     * On a follower, counts how many names in the last files message AssetStore already has on
     * disk; only getStatus uses it.
     */
    private int filesHeld;

    public SyncManager(Context context) {
        this.context = context;
    }

    public synchronized void start() {
        // Returning here leaves running false, so getStatus reports Sync off.
        if (!AppSettings.isSyncEnabled())
            return;

        running = true;
        leader = AppSettings.is("syncLeader");
        address = AppSettings.get("syncAddress", "");
        if (leader) {
            zmq = new ZContext();
            publisher = zmq.createSocket(SocketType.PUB);
            publisher.bind(address);
            EventBus.getDefault().register(this);
        } else {
            // Runs on its own thread because follow() blocks in its receive loop until running is
            // cleared.
            new Thread(this::follow).start();
        }
    }

    public synchronized void stop() {
        running = false;
        // Only the leader sets zmq; a follower's context lives inside follow() and is closed when
        // that loop exits.
        if (zmq != null) {
            EventBus.getDefault().unregister(this);
            zmq.close();
            zmq = null;
        }
    }

    public void syncFiles(ArrayList<String> layoutFiles) {
        // The new list is published at once. On a follower publisher is null, so only the local
        // list changes.
        files = layoutFiles;
        refresh();
    }

    public void refresh() {
        publish("type", "files", "files", new JSONArray(files));
    }

    public String getStatus() {
        if (!running)
            return "Sync off";
        String status = (leader ? "Leader at " : "Follower of ") + address + ", last layout " + lastLayout;
        return leader ? status : status + ", files held " + filesHeld + " of " + files.size();
    }

    public void onEvent(ScheduledLayoutEvent event) {
        lastLayout = String.valueOf(event.layoutId);
        // Sends delay as the uptime milliseconds left until runAt, because uptime differs per
        // device; for example runAt 5000 at uptime 4200 sends 800, which the follower adds to its
        // own uptime.
        publish("type", "layout", "file", event.layoutFile, "eventId", event.eventId, "layoutId", event.layoutId, "delay", event.runAt - SystemClock.uptimeMillis());
    }

    public void onEvent(SubWidgetStartEvent event) {
        publish("type", "widget", "eventId", event.getEventId(), "layoutId", event.getLayoutId(), "regionId", event.getRegionId(),
                "widgetId", event.getWidgetId(), "sequence", event.getSequence());
    }

    /**
     * pairs must alternate a String key and its value; for example ("type", "files", "files",
     * array) becomes {"type":"files","files":[...]}. It is synchronized so sends from EventBus
     * handlers and syncFiles never use the socket at the same time.
     */
    private synchronized void publish(Object... pairs) {
        if (publisher == null)
            return;

        try {
            JSONObject message = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2)
                message.put((String) pairs[i], pairs[i + 1]);
            publisher.send(message.toString());
        } catch (JSONException e) {
            LogSink.submit(new LogMessage(context, LogMessage.ERROR, "XFA:SyncManager", "Cannot publish: " + e.getMessage()));
        }
    }

    private void follow() {
        try (ZContext zmq = new ZContext()) {
            ZMQ.Socket subscriber = zmq.createSocket(SocketType.SUB);
            // The timeout makes recvStr return null every second with no traffic, so the loop can
            // notice running turning false.
            subscriber.setReceiveTimeOut(1000);
            subscriber.setHandshakeIvl(1000);
            subscriber.connect(address);
            // An empty prefix subscribes to every message on the address.
            subscriber.subscribe(new byte[0]);
            while (running) {
                String text = subscriber.recvStr();
                if (text != null)
                    receive(new JSONObject(text));
            }
        } catch (Exception e) {
            LogSink.submit(new LogMessage(context, LogMessage.ERROR, "XFA:SyncManager", "Sync failed: " + e.getMessage()));
        }
    }

    /**
     * A missing key or a wrongly typed value throws out of the loop, ending follow() with a single
     * Sync failed log.
     */
    private void receive(JSONObject message) throws Exception {
        EventBus bus = EventBus.getDefault();
        switch (message.getString("type")) {
            case "layout":
                lastLayout = message.getString("layoutId");
                // Turns the relative delay back into an absolute uptime on this device before
                // posting the switch.
                bus.post(new LayoutSwitchEvent(message.getString("file"), message.getInt("eventId"), message.getInt("layoutId"), SystemClock.uptimeMillis() + message.getLong("delay")));
                break;
            case "widget":
                bus.post(new SubWidgetStartEvent(message.getInt("eventId"), message.getInt("layoutId"), message.getString("regionId"), message.getString("widgetId"), message.getInt("sequence")));
                break;
            default:
                // Any type other than layout or widget is treated as a files list; the count
                // checks each name against local storage.
                ArrayList<String> listed = new ArrayList<>();
                int held = 0;
                JSONArray names = message.getJSONArray("files");
                for (int i = 0; i < names.length(); i++) {
                    listed.add(names.getString(i));
                    if (AssetStore.getFile(context, names.getString(i)).exists())
                        held++;
                }
                files = listed;
                filesHeld = held;
        }
    }
}
