/*
 * Wraps one regex, compiled case-insensitively, with a replacement string that may refer to groups
 * as $1, $2 and so on. replaceAll rewrites every match, and containsMatch reports whether any
 * match exists.
 */
package app.dialogs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexReplacer {

    private final Pattern pattern;
    private final String replacement;

    public RegexReplacer(String regex, String replacement) {
        this.pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        this.replacement = replacement;
    }

    public String replaceAll(String input) {
        Matcher matcher = pattern.matcher(input);
        return matcher.replaceAll(replacement);
    }

    public boolean containsMatch(String input) {
        Matcher matcher = pattern.matcher(input);
        return matcher.find();
    }
}
