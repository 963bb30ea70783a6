/*
 * Orders records by procedure code alone; records with a null code sort after all others.
 */
package com.dalvelia.arc.handler.appc;

import java.util.Comparator;

class AppcDcmInfoComparator implements Comparator<AppcUtils.AppcDcmInfo> {

    /**
     * The nullsLast wrapper handles null codes, so the inner comparator only ever sees two
     * non-null strings.
     */
    protected final Comparator<String> comparatorString = Comparator.nullsLast(new NullsLastStringComparator());

    @Override
    public int compare(AppcUtils.AppcDcmInfo o1, AppcUtils.AppcDcmInfo o2) {
        return comparatorString.compare(o1.getProcedureCode(), o2.getProcedureCode());
    }

}
