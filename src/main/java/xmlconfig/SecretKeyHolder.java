/*
 * Holds key bytes with their size, algorithm and encoding format, and exposes a password.
 */
package xmlconfig;

public interface SecretKeyHolder {
    void setKeySize(int i);

    void setAlgorithm(String algorithm);

    void setEncoding(String format);

    void setKey(byte[] key);

    String getPassword();

    byte[] getKeyBytes();
    String getFormat();
    String getAlgorithm();
}
