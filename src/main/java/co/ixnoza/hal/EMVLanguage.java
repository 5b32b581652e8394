/*
 * Names seven reader languages by a two-letter code and a display name. GetLanguage decodes the
 * given bytes as ASCII and returns the first constant whose code matches without regard to case.
 */
package co.ixnoza.hal;

import java.nio.charset.StandardCharsets;

/**
 * Languages that a reader names by their two-letter ISO 639-1 code in a language selection.
 */
public enum EMVLanguage {
    ENGLISH("en", "English"),
    GERMAN("de", "Deutsch"),
    FRENCH("fr", "Français"),
    SPANISH("es", "Español"),
    ITALIAN("it", "Italiano"),
    PORTUGUESE("pt", "Português"),
    DUTCH("nl", "Nederlands");

    private final String code;
    private final String name;

    EMVLanguage(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The language that the code names, in either case, or null for an unknown code.
     */
    public static EMVLanguage GetLanguage(byte[] code) {
        if (code == null) {
            return null;
        }
        // Every byte is kept, so a code with anything more, such as a trailing zero after "en",
        // matches no constant and gives null.
        String text = new String(code, StandardCharsets.US_ASCII);
        for (EMVLanguage language : values()) {
            if (language.code.equalsIgnoreCase(text)) {
                return language;
            }
        }
        return null;
    }
}
