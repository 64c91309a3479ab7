package codes;

/**
 * Turns a string of (hexadecimal) digits into one int per character.
 */
public abstract class CodeParser {

    /**
     * Throws NumberFormatException for a character that is not a digit.
     */
    public static int[] toIntArray(String code) {
        int[] digits = new int[code.length()];
        for (int i = 0; i < digits.length; i++) {
            digits[i] = Character.digit(code.charAt(i), 16);
            if (digits[i] < 0)
                throw new NumberFormatException(code);
        }
        return digits;
    }
}
