package dev.torneria;

final class TextSanitizer {
    private TextSanitizer() {}

    /**
     * Returns only printable text plus LF. Line breaks are normalized to LF and tabs become a space. All
     * other ISO control characters and lone surrogates are removed; when requested, a Minecraft formatting
     * code and the character after it are removed too.
     */
    static String clean(String text, boolean dropFormattingCodes) {
        // CRLF must be replaced before a lone CR, or "\r\n" would turn into two line breaks.
        String normalized = text.replace("\r\n", "\n").replace('\r', '\n').replace('\t', ' ');
        StringBuilder out = new StringBuilder(normalized.length());
        int[] points = normalized.codePoints().toArray();
        for (int i = 0; i < points.length; i++) {
            int point = points[i];
            // Skipping index i as well drops the formatting code and the code point after it; a
            // trailing 0xA7 just ends the loop.
            if (dropFormattingCodes && point == 0xA7) {
                i++;
                continue;
            }
            // codePoints() joins valid surrogate pairs, so a value in D800–DFFF here is always a
            // lone surrogate.
            if (point == '\n' || (!Character.isISOControl(point) && (point < 0xD800 || point > 0xDFFF))) {
                out.appendCodePoint(point);
            }
        }
        return out.toString();
    }
}
