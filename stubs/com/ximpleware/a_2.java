/*
 * Stand-in for outside code (stubs/): an obfuscated VTD-XML name that SheetProvider calls. It is a
 * thin adapter over the real com.ximpleware:vtd-xml library, which does all the work.
 */
package com.ximpleware;

/** The XPath pilot: hands on to {@link AutoPilot}. */
public class a_2 {
    private final AutoPilot pilot;

    public a_2(bc nav) {
        pilot = new AutoPilot(nav.nav);
    }

    /** Selects an XPath expression, starting a new evaluation. */
    public void ar(String xpath) throws bi {
        try {
            pilot.selectXPath(xpath);
        } catch (XPathParseException ex) {
            throw new bi(ex);
        }
    }

    /** Moves the navigator to the next match and returns its index, or -1 at the end. */
    public int bC() throws bh, s {
        try {
            return pilot.evalXPath();
        } catch (XPathEvalException ex) {
            throw new bh(ex);
        } catch (NavException ex) {
            throw new s(ex);
        }
    }
}
