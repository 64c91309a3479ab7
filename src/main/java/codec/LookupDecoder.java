package codec;

/**
 * STAND-IN: the original decodes a hidden string from a lookup table. Hidden strings are not
 * decoded in this build, so this decodes nothing and always returns an empty string.
 */
public abstract class LookupDecoder {

    public static String decode(int[] table) {
        return "";
    }
}
