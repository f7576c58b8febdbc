/*
 * Defines an in-process binder: Stub is a Binder that also implements registerListener, and
 * asInterface simply casts the IBinder it is given, so this works only when the service runs in
 * the caller's process.
 */
package uk.org.galrivio.xmr;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import uk.org.galrivio.xmr.XmrMessageCallback.XmrMessageListener;

/**
 * The in-process binder of XmrSubscriberService
 */
public interface XmrInterface {

    void registerListener(XmrMessageListener listener) throws RemoteException;

    abstract class Stub extends Binder implements XmrInterface {

        public static XmrInterface asInterface(IBinder binder) {
            return (XmrInterface) binder;
        }
    }
}
