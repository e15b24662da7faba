// Stands in for Cling 2.0 (org.fourthline.cling): a small replacement written for this project.
package org.fourthline.cling.model.types;

/** Unique device name; toString() gives "uuid:<id>". */
public class UDN {
    private final String identifierString;

    public UDN(String identifierString) {
        this.identifierString = identifierString;
    }

    /** Accepts "uuid:<id>" or a bare id. */
    public static UDN valueOf(String s) {
        s = s.trim();
        return new UDN(s.startsWith("uuid:") ? s.substring(5) : s);
    }

    public String getIdentifierString() {
        return identifierString;
    }

    @Override
    public String toString() {
        return "uuid:" + identifierString;
    }
}
