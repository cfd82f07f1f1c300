/*
 * Applies the text transform picked by kind: kind 8 decodes HTML character references in a string,
 * and every other kind returns the input unchanged.
 */
package androidx.constraintlayout.core.state;

import app.text.StringTransformer;

/**
 * Text transforms chosen by kind. Kind 8 is the link parser's shared state: it decodes the HTML
 * character references of an attribute value (&amp;amp; &amp;quot; &amp;#39; &amp;#x2F; ...) so a
 * link written in a page can be resolved.
 */
public final class b_2 implements StringTransformer {
    public final int kind;

    public b_2(int kind) {
        this.kind = kind;
    }

    @Override
    public String transform(String input) {
        switch (kind) {
            case 8:
                return decodeEntities(input);
            default:
                return input;
        }
    }

    private static String decodeEntities(String text) {
        // Null, or text with no '&', is returned as the same object without building a copy.
        if (text == null || text.indexOf('&') < 0)
            return text;
        StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char ch = text.charAt(i);
            int semi = ch == '&' ? text.indexOf(';', i) : -1;
            // A reference needs a name of 1 to 9 characters between '&' and the first ';' after
            // it: "&amp;" gives semi - i = 4, while "&;" or a ';' farther away leaves the '&' as
            // written.
            if (semi > i + 1 && semi - i <= 10) {
                String ref = text.substring(i + 1, semi);
                String decoded = null;
                if (ref.equals("amp")) decoded = "&";
                else if (ref.equals("quot")) decoded = "\"";
                else if (ref.equals("apos")) decoded = "'";
                else if (ref.equals("lt")) decoded = "<";
                else if (ref.equals("gt")) decoded = ">";
                else if (ref.equals("nbsp")) decoded = " ";
                else if (ref.startsWith("#")) {
                    try {
                        // "&#x2F;" parses 2F as hex to 47, a slash, and "&#39;" parses 39 to an
                        // apostrophe; an unparsable number or invalid code point throws, is
                        // swallowed, and the reference is kept as written.
                        int code = ref.startsWith("#x") || ref.startsWith("#X")
                                ? Integer.parseInt(ref.substring(2), 16)
                                : Integer.parseInt(ref.substring(1));
                        decoded = new String(Character.toChars(code));
                    } catch (Exception e) {
                    }
                }
                if (decoded != null) {
                    sb.append(decoded);
                    i = semi + 1;
                    continue;
                }
            }
            // Unknown names such as "&copy;" land here: only the '&' is copied, and the scan moves
            // on by one character.
            sb.append(ch);
            i++;
        }
        return sb.toString();
    }
}
