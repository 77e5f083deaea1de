/*
 * Turns an encoded string into text by passing it to ByteDecoder.decode, undoing a per-byte
 * arithmetic and XOR step with a fixed key, and reading the result as UTF-8.
 */
package app.image;

/**
 * Any failure, whether in decoding or in building the string, is wrapped in a RuntimeException.
 */
public final class TextDecryptor {
    private static final byte[] key = "com.example.util".getBytes();

    public static String decrypt(String encryptedString) {
        try {
            byte[] bytes = ByteDecoder.decode(encryptedString);
            transform(bytes, -2, -1);
            return new String(bytes, "UTF-8");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private static void transform(byte[] bytes, int sign, int sign2) {
        int i = 0;
        int len = bytes.length;
        // The index is raised before it is used, so the key is read from position 1 onward and
        // position 0 is used only after it wraps around. Each byte then has 2 subtracted, is XORed
        // with the key byte, and has 1 subtracted, with byte overflow wrapping.
        for (int j = 0; j < len; ++j) {
            ++i;
            if (i >= key.length)
                i = 0;
            bytes[j] += sign; //-2
            bytes[j] ^= key[i];
            bytes[j] += sign2;//-1
        }
    }
}
