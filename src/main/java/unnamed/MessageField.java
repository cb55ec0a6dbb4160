/*
 * A typed field that reports its encoded bytes and their length; EncryptedMessage concatenates
 * these into its extra data.
 */
package unnamed;

public abstract class MessageField {
    final byte type;

    public MessageField(byte type) {
        super();
        this.type = type;
    }

    public abstract int length();

    public abstract byte[] bytes();

}
