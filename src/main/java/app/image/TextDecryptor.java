package app.image;

public final class TextDecryptor {
    private static final byte[] key = "com.example.util".getBytes();

    public static String decrypt(String encryptedString) {
        try {
            String str = encryptedString;
            byte[] bytes = ByteDecoder.decode(str);
            transform(bytes, -2, -1);
            return new String(bytes, "UTF-8");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * For each byte: subtract 2, XOR with the key byte, then subtract 1. The key index starts at 1
     * and wraps to 0.
     */
    private static void transform(byte[] instance, int sign, int sign2) {
        int i = 0;
        int len = instance.length;
        for (int j = 0; j < len; ++j) {
            ++i;
            if (i >= key.length)
                i = 0;
            instance[j] += sign; //-2
            instance[j] ^= key[i];
            instance[j] += sign2;//-1
        }
    }
}
