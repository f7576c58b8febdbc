/*
 * Declares the listener type through which XmrSubscriberService hands each XmrMessage to its
 * clients.
 */
package uk.org.galrivio.xmr;

public interface XmrMessageCallback {

    interface XmrMessageListener {
        void onMessage(XmrMessage message);
    }
}
