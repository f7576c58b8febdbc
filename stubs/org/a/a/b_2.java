// Stand-in for the date-time library that the player calls under obfuscated names (no registry
// serves it): a date-time in epoch milliseconds.
package org.a.a;

public class b_2 extends n {
    b_2(long millis) {
        super(millis);
    }

    public static b_2 a() {
        return new b_2(System.currentTimeMillis());
    }

    public b_2 b(int minutes) {
        return new b_2(millis + minutes * 60000L);
    }

    public b_2 d(int seconds) {
        return new b_2(millis + seconds * 1000L);
    }

    public boolean a(b_2 other) {
        return millis < other.millis;
    }
}
