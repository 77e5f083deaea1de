// Stand-in: the strings that TextDecryptor takes are hidden on purpose, and by the house rule no
// working decoder is written for them. Every call refuses.
package app.image;

public final class ByteDecoder {
    public static byte[] decode(String text) {
        throw new UnsupportedOperationException("hidden strings are not decoded");
    }
}
