package parsing;

import download.Checks;

public class LongParser extends NumberParser {

    /**
     * Parses a decimal {@code long}.
     *
     * @param string the {@code String} containing the {@code long}
     *               representation to be parsed
     * @return the {@code long} represented by the string, or {@code null}
     *          if it is not a valid decimal {@code long}.
     */
    
    public static final Long parse(String string) {

            // Only radix 10 is ever parsed here.
            Checks.checkRadix(10);

            long result = 0;
            boolean negative = false;
            int i = 0, len = string.length();
            // Positive results are built as negatives, so the bound is -MAX_VALUE unless a '-'
            // sign switches it to MIN_VALUE.
            long limit = -Long.MAX_VALUE;
            long multmin;
            int digit;

            if ((len <= 0)) {
                return null;
            }
            char firstChar = string.charAt(0);
            // Any first character below '0' must be a sign; anything else returns null.
            if (firstChar < '0') { // Possible leading "+" or "-"
                if (firstChar == '-') {
                    negative = true;
                    limit = Long.MIN_VALUE;
                } else if (firstChar != '+') {
                    return null;
                }

                if (len == 1) // Cannot have lone "+" or "-"
                    return null;
                i++;
            }
            // The largest magnitude that can still take one more digit, e.g. -922337203685477580
            // for positive input.
            multmin = limit / 10;
            while (i < len) {
                // Accumulating negatively avoids surprises near MAX_VALUE
                digit = Character.digit(string.charAt(i),10);
                if (digit < 0) {
                    return null;
                }
                // Multiplying by 10 from here would overflow.
                if (result < multmin) {
                    return null;
                }
                result *= 10;
                // Subtracting this digit would pass the limit; "9223372036854775808" returns null
                // here, while "-9223372036854775808" parses.
                if (result < limit + digit) {
                    return null;
                }
                result -= digit;
                i++;
            }
            // The negative accumulator is flipped back only for unsigned or '+' input.
            return negative ? Long.valueOf(result) : Long.valueOf(-result);
    }
}
