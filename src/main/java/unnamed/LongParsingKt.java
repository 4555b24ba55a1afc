/*
 * Parses a string as a signed long in a given radix, returning null instead of throwing for empty
 * input, a lone sign, a character that is not a digit of the radix, or a value out of range.
 * Digits accumulate as a negative number so that Long.MIN_VALUE can be reached, and overflow is
 * caught before each multiply and subtract. toLongOrNull is the base-10 form.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.CharsKt;

public class LongParsingKt extends ln0 {
    public static final Long toLongOrNull(String str) {
        Intrinsics.checkNotNullParameter(str, "<this>");
        return parseLongOrNull(str, 10);
    }

    public static final Long parseLongOrNull(String str, int radix) {
        boolean isNegative;
        long limit;
        Intrinsics.checkNotNullParameter(str, "<this>");
        // Kotlin's checkRadix throws IllegalArgumentException for a radix outside 2..36.
        CharsKt.checkRadix(radix);
        int length = str.length();
        if (length == 0) {
            return null;
        }
        int index = 0;
        // Any first character below '0' must be a sign: '-' allows values down to Long.MIN_VALUE,
        // while '+' or no sign caps at minus Long.MAX_VALUE so that the final negation fits.
        if (Intrinsics.compare(str.charAt(0), 48) < 0) {
            if (length == 1) {
                return null;
            }
            char firstChar = str.charAt(0);
            if (firstChar == '-') {
                isNegative = true;
                limit = Long.MIN_VALUE;
                index = 1;
            } else if (firstChar == '+') {
                isNegative = false;
                limit = -9223372036854775807L;
                index = 1;
            } else {
                return null;
            }
        } else {
            limit = -9223372036854775807L;
            isNegative = false;
        }
        // Long.MIN_VALUE / 36; narrowed to the real radix once the accumulated value passes it
        long limitBeforeMul = -256204778801521550L;
        // Digits are accumulated as a negative number
        long result = 0;
        while (index < length) {
            int digit = CharsKt.digitOf(str.charAt(index), radix);
            if (digit < 0) {
                return null;
            }
            // The first time the value passes the radix-36 bound, the bound is recomputed for the
            // real radix; passing an already recomputed bound means the multiply would overflow.
            if (result < limitBeforeMul) {
                if (limitBeforeMul != -256204778801521550L) {
                    return null;
                }
                limitBeforeMul = limit / radix;
                if (result < limitBeforeMul) {
                    return null;
                }
            }
            long multiplied = result * radix;
            // Radix 10, "9223372036854775808": before the last digit, result is
            // -922337203685477580, multiplied is -9223372036854775800 and limit + 8 is
            // -9223372036854775799, so null; with '-' the limit is Long.MIN_VALUE and the same
            // digits give exactly Long.MIN_VALUE.
            if (multiplied < limit + digit) {
                return null;
            }
            index++;
            result = multiplied - digit;
        }
        return isNegative ? Long.valueOf(result) : Long.valueOf(-result);
    }
}
