/*
 * Runs as a bound service. Each bind starts a thread that subscribes to the XMR address and
 * channel from the intent extras. Received text reaches every listener registered through the
 * returned binder as an XmrMessage. Unbinding clears bound, which ends the loop within the
 * one-second receive timeout. A failure is delivered to listeners as non-JSON text, so they see it
 * as an error message.
 */
package uk.org.galrivio.xmr;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import java.util.concurrent.CopyOnWriteArrayList;

import uk.org.galrivio.xmr.XmrMessageCallback.XmrMessageListener;

/**
 * Subscribes to the CMS's XMR channel and hands each message to the registered listeners
 */
public class XmrSubscriberService extends Service {
    /**
     * Copy-on-write lets the receive thread iterate while binder calls add listeners concurrently.
     */
    private final CopyOnWriteArrayList<XmrMessageListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The receive thread reads this on every pass, so it is volatile.
     */
    private volatile boolean bound;

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        String address = intent.getStringExtra("XMR_ADDRESS");
        String channel = intent.getStringExtra("XMR_CHANNEL");
        new Thread(() -> receive(address, channel)).start();

        return new XmrInterface.Stub() {
            @Override
            public void registerListener(XmrMessageListener listener) {
                listeners.add(listener);
            }
        };
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        return false;
    }

    private void receive(String address, String channel) {
        try (ZContext zmq = new ZContext()) {
            ZMQ.Socket socket = zmq.createSocket(SocketType.SUB);
            // Without traffic recvStr returns null every second, so the loop can see bound turning
            // false.
            socket.setReceiveTimeOut(1000);
            socket.setHandshakeIvl(1000);
            socket.connect(address);
            // ZeroMQ matches by prefix, so only messages starting with the channel bytes arrive.
            socket.subscribe(channel.getBytes());
            while (bound) {
                if (socket.recvStr() != null)
                    publish(new XmrMessage(socket.recvStr()));
            }
        } catch (Exception e) {
            // The exception text is not JSON, so listeners receive it with isError true.
            publish(new XmrMessage("XMR subscriber failed: " + e));
        }
    }

    private void publish(XmrMessage message) {
        for (XmrMessageListener listener : listeners)
            listener.onMessage(message);
    }
}
