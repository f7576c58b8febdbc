// Stand-in for the date-time library that the player calls under obfuscated names (no registry
// serves it): the formatter that writes a period as text.
package org.a.a.e;

import org.a.a.r;

public class p {
    public static p a() {
        return new p();
    }

    public String a(r period) {
        long seconds = period.millis / 1000;
        return String.format("%d hours %d minutes %d seconds", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
