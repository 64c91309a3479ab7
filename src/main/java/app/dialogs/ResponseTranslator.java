/*
 * Turns English response text into Arabic. A fixed list of regex rewrites runs in order, each on
 * the output of the one before, and then a phrase map replaces any listed substrings. Text that is
 * null, empty or already holds a character in the Arabic block is returned unchanged. The class is
 * a lazily built singleton: initialize must run before getInstance, which otherwise throws.
 */
package app.dialogs;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResponseTranslator {

    private static ResponseTranslator instance;
    private final Context appContext;

    private final static Map<String, String> phraseMap = new HashMap<>();
    private final static List<RegexReplacer> patterns = new ArrayList<>();

    static {
        // Numbers are carried over through groups $1 and $2. Matching ignores case, so Post 500
        // Done 0933 also becomes إرسال 500 إلى 0933 تمت.
        patterns.add(new RegexReplacer("post\\s+(\\d+)\\s+done\\s+(\\d+)", "إرسال $1 إلى $2 تمت"));
        patterns.add(new RegexReplacer("(\\d+)\\s+postpaid\\s+SYP\\s+was\\s+transferred\\s+to\\s+the\\s+number\\s+(\\d+)", "تم تسديد $1 لاحق الدفع إلى الرقم $2"));
        patterns.add(new RegexReplacer("(\\d+)\\s+prepaid\\s+SYP\\s+was\\s+transferred\\s+to\\s+the\\s+number\\s+(\\d+)", "تم تسديد $1 مسبق الدفع إلى الرقم $2"));
        patterns.add(new RegexReplacer("(\\d+)\\s+prepaid\\s+NSYP\\s+was\\s+transferred\\s+to\\s+the\\s+number\\s+(\\d+)", "تم تسديد $1 مسبق الدفع إلى الرقم $2"));
        patterns.add(new RegexReplacer("(\\d+)\\s+postpaid\\s+NSYP\\s+was\\s+transferred\\s+to\\s+the\\s+number\\s+(\\d+)", "تم تسديد $1 لاحق الدفع إلى الرقم $2"));
    }

    private ResponseTranslator(Context context) {
        appContext = context.getApplicationContext();
    }

    private boolean containsArabic(String text) {
        return text.matches(".*[\\u0600-\\u06FF]+.*");
    }

    public static ResponseTranslator getInstance() {
        if (instance == null) {
            throw new IllegalStateException(
                    "ResponseTranslator not initialized. Call getInstance(Context) first."
            );
        }
        return instance;
    }

    public static void initialize(Context context) {
        // Later calls with another context are ignored: only the first call builds the instance,
        // which keeps that context's application context.
        if (instance == null) {
            instance = new ResponseTranslator(context);
        }
    }

    private String applyPatterns(String text) {
        String result = text;
        for (RegexReplacer pattern : patterns) {
            // A pattern with no match leaves the text as it is, and the next pattern sees it
            // unchanged.
            if (pattern.containsMatch(result)) {
                result = pattern.replaceAll(result);
            }
        }
        return result;
    }

    private String applyPhraseMap(String text) {
        String result = text;
        // HashMap iteration order is not fixed, so when one phrase contains another, which of them
        // is replaced first can vary.
        for (Map.Entry<String, String> entry : phraseMap.entrySet()) {
            String phrase = entry.getKey();
            String replacement = entry.getValue();
            if (result.contains(phrase)) {
                result = result.replace(phrase, replacement);
            }
        }
        return result;
    }



    public String translate(String response) {
        if (response == null || response.isEmpty()) {
            return response;
        }
        if (containsArabic(response)) {
            return response;
        }
        String afterRegex = applyPatterns(response);
        String finalText = applyPhraseMap(afterRegex);
        return finalText;
    }

}
