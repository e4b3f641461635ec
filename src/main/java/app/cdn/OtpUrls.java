/*
 * Provides a pattern for text marked with an "[otp]" prefix and a helper that URL-encodes values
 * as UTF-8.
 */
package app.cdn;

import kotlin.text.Regex;

import java.net.URLEncoder;
import java.util.regex.Pattern;

public abstract class OtpUrls {
    public static final Regex OTP_PATTERN;

    static {
        // Allows leading spaces and spaces after the tag and ignores case; for " [OTP] 1234",
        // group 1 captures "1234". The rest must hold at least one character.
        Pattern pattern = Pattern.compile("^\\s*\\[otp]\\s*(.+)$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
        OTP_PATTERN = new Regex(pattern);
    }

    public static String encode(String value) {
        try {
            // URLEncoder uses form encoding, so a space becomes "+" and "a&b" becomes "a%26b".
            String encoded = URLEncoder.encode(value, "UTF-8");
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(encoded, "encode(...)");
            return encoded;
        } catch (Throwable thrown) {
            // Any failure, such as an unsupported charset, is passed on unchanged rather than
            // wrapped in another exception.
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable is thrown, checked exceptions
        // included.
        throw (T) thrown;
    }
}
