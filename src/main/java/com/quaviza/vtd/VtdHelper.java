package com.quaviza.vtd;

import com.ximpleware.NavException;
import com.ximpleware.VTDNav;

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
    public static String getAttribute(VTDNav nav, String name) throws NavException {
        int index = nav.getAttrVal(name);
        return index == -1 ? null : nav.toString(index);
    }
}
