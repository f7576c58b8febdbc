// Stand-in for the date-time library that the player calls under obfuscated names (no registry
// serves it): the period between two date-times.
package org.a.a;

import org.a.a.e.p;

public class r {
    public final long millis;

    public r(b_2 start, b_2 end) {
        millis = end.millis - start.millis;
    }

    public String a(p formatter) {
        return formatter.a(this);
    }
}
