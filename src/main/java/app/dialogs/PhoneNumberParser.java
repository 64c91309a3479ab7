/*
 * Splits text into digit runs and picks a main number (ten digits starting with 09) plus one other
 * run as optional, or returns null when no main is found.
 */
package app.dialogs;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class PhoneNumberParser {

    public static String[] extractPhoneNumbers(String input) {
        Pattern pattern = Pattern.compile("\\d+");
        Matcher matcher = pattern.matcher(input);
        ArrayList<String> numbers = new ArrayList<>();

        while (matcher.find()) {
            numbers.add(matcher.group());
        }

        String main = null;
        String optional = null;

        // Either slot can be overwritten until both are filled; "0912345678 or 55" gives
        // {"0912345678", "55"}, and optional stays null if no other run exists.
        for (String num : numbers) {
            if (num.startsWith("09") && num.length() == 10) {
                main = num;
            } else {
                optional = num;
            }
            if (main != null && optional != null) break;
        }

        if (main == null) return null;

        return new String[] { main, optional };
    }
}
