/*
 * Compares strings in natural lexicographic order; nulls are handled by the nullsLast wrapper in
 * AppcDcmInfoComparator.
 */
package com.dalvelia.arc.handler.appc;

import java.util.Comparator;

class NullsLastStringComparator implements Comparator<String> {
    @Override
    public int compare(String o1, String o2) {
        return o1.compareTo(o2);
    }
}
