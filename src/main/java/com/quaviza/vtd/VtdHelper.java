package com.quaviza.vtd;

import com.ximpleware.NavException;

/**
 * Helpers over the VTD-XML navigator that the sheet reader walks.
 */
public final class VtdHelper {
    private VtdHelper() {
    }

    /**
     * The value of the named attribute ("r:id", as written) of the navigator's current element,
     * with entities resolved, or null when the element has no such attribute.
     */
    public static String getAttribute(com.ximpleware.bc nav, String name) throws com.ximpleware.s {
        try {
            int index = nav.nav.getAttrVal(name);
            return index == -1 ? null : nav.nav.toString(index);
        } catch (NavException ex) {
            throw new com.ximpleware.s(ex);
        }
    }
}
