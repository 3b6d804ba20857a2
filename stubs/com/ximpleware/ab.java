/*
 * Stand-in for outside code (stubs/): an obfuscated VTD-XML name that SheetProvider calls. It is a
 * thin adapter over the real com.ximpleware:vtd-xml library, which does all the work.
 */
package com.ximpleware;

/** The generator: hands on to {@link VTDGen}. */
public class ab {
    private final VTDGen gen = new VTDGen();

    /** Sets the document bytes. */
    public void i(byte[] doc) {
        gen.setDoc(doc);
    }

    /** Parses the document; the context argument is the caller's and is not used here. */
    public void a(Object context, boolean namespaceAware) throws g, e, h, u {
        try {
            gen.parse(namespaceAware);
        } catch (EncodingException ex) {
            throw new g(ex);
        } catch (EOFException ex) {
            throw new e(ex);
        } catch (EntityException ex) {
            throw new h(ex);
        } catch (ParseException ex) {
            throw new u(ex);
        }
    }

    /** The navigator over the parsed document. */
    public bc b() {
        return new bc(gen.getNav());
    }

    public void clear() {
        gen.clear();
    }
}
