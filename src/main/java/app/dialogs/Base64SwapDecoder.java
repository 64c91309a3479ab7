/*
 * Reverses an encoding by Base64-decoding the input with the platform default charset and then
 * swapping each pair of adjacent characters.
 */
package app.dialogs;

import android.util.Base64;

public abstract class Base64SwapDecoder {
    private static String decodeBase64(String encodedBase) {
        byte[] data = Base64.decode(encodedBase, Base64.DEFAULT);
        return new String(data);
    }

    private static String unswapText(String input) {
        char[] charArray = input.toCharArray();
        // Swaps positions 0 and 1, then 2 and 3, and so on; an odd last character stays put, so
        // abcde becomes badce.
        for (int i = 0; i < charArray.length; i += 2) {
            if (i + 1 < charArray.length) {
                char temp = charArray[i];
                charArray[i] = charArray[i + 1];
                charArray[i + 1] = temp;
            }
        }
        return new String(charArray);
    }

    public static String decodeText(String encodedText) {
        return unswapText(decodeBase64(encodedText));
    }
}
