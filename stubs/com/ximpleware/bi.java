/*
 * Stand-in for outside code (stubs/): an obfuscated VTD-XML name that SheetProvider calls. It is a
 * thin adapter over the real com.ximpleware:vtd-xml library, which does all the work.
 */
package com.ximpleware;

/** Carries the real library's {@link XPathParseException}. */
public class bi extends Exception {
    public bi(XPathParseException cause) {
        super(cause.getMessage(), cause);
    }
}
