/*
 * Stand-in for outside code (stubs/): an obfuscated VTD-XML name that SheetProvider calls. It is a
 * thin adapter over the real com.ximpleware:vtd-xml library, which does all the work.
 */
package com.ximpleware;

/** The navigator: hands on to {@link VTDNav}. */
public class bc {
    /** The real navigator, for the project's own readers (VtdHelper, ParseKeys, RowLayer). */
    public final VTDNav nav;

    bc(VTDNav nav) {
        this.nav = nav;
    }

    /** The current token index. */
    public int bX() {
        return nav.getCurrentIndex();
    }

    /** The text of token index. */
    public String C_2(int index) throws s {
        try {
            return nav.toString(index);
        } catch (NavException ex) {
            throw new s(ex);
        }
    }
}
