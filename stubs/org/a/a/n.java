// Stand-in for the date-time library that the player calls under obfuscated names (no registry
// serves it): an instant in epoch milliseconds.
package org.a.a;

import java.text.SimpleDateFormat;
import java.util.Date;

public class n {
    final long millis;

    n(long millis) {
        this.millis = millis;
    }

    public static n d() {
        return new n(System.currentTimeMillis());
    }

    public n h(int minutes) {
        return new n(millis - minutes * 60000L);
    }

    public n j(int seconds) {
        return new n(millis - seconds * 1000L);
    }

    public boolean b(n other) {
        return millis > other.millis;
    }

    @Override
    public String toString() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date(millis));
    }
}
