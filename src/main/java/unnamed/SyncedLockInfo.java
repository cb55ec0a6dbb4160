/*
 * Lock info built from an id, MAC and public key, with keyId passed as the name and type 0; a key
 * set and a session key are set later, and the getters return the stored arrays themselves. getKey
 * adds " (未同步)" to the base key only when wrongCode is set and synced is false.
 */
package unnamed;

public final class SyncedLockInfo extends AbstractLockInfo {
    private byte[][] keys;
    private byte[] publicKey;
    private byte[] sessionKey;
    public boolean synced = true;

    public SyncedLockInfo(byte[] id, byte[] mac, byte[] publicKey, String keyId) {
        super(id, mac, keyId, 0, 1);
        this.publicKey = publicKey;
    }

    public final byte[] getPublicKey() {
        return publicKey;
    }

    public final byte[][] getKeys() {
        return keys;
    }

    public final void setKeys(byte[][] keys) {
        this.keys = keys;
    }

    public final byte[] getSessionKey() {
        return sessionKey;
    }

    public final void setSessionKey(byte[] sessionKey) {
        this.sessionKey = sessionKey;
    }

    public final synchronized void setSynced(boolean synced) {
        this.synced = synced;
    }

    @Override
    public final String getKey() {
        if (!wrongCode) {
            return super.getKey();
        }
        return synced ? super.getKey() : super.getKey() + " (未同步)";
    }
}
