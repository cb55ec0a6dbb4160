/*
 * Reads one framed message [type, length, body] from a DataChannel and hands it to a subclass.
 * receive runs readMessage, which collects chunks until the declared length plus two header bytes
 * are in body. It then calls parseBody, which reads fields out of the shared body and bodyLength.
 * A type mismatch or a short first chunk clears the channel's receive buffer and fails, so later
 * reads start fresh.
 */
package unnamed;

import com.sellaren.ulocksdk.util.ByteUtils;

public abstract class ResponseReader extends Message {
    private static String TAG = "co";

    private DataChannel channel;

    private int received;
    private int messageLength;
    private int expectedBodyLength;

    public ResponseReader(byte type, DataChannel channel, int expectedBodyLength)
    {
        super(type);
        this.channel = channel;
        this.expectedBodyLength = -1;
    }

    protected abstract boolean parseBody();

    /**
     * Reset the body and read the message from raw bytes.
     *
     * @return true if an expected message is received successfully, otherwise false.
     */
    private boolean readMessage(long timeout)
    {
        // The reset means a failed read leaves no bytes from an earlier message in body.
        body = null;
        bodyLength = 0;

        try {
            byte[] first = channel.receiveData(timeout);
            if (first == null || first.length < 2)
            {
                Logger.error(TAG, "Wrong Message size.");
                channel.clearReceiveBuffer();
                return false;
            }
            if (Logger.isEnabled())
                Logger.debug(TAG, "Receive first byte: " + ByteUtils.bytesToHex(first));

            if (first[0] != type) {
                Logger.error(TAG, "Message Type Error, expected: " + type
                        + ", found: " + (first[0]&0xff));
                channel.clearReceiveBuffer();
                return false;
            }

            // The length is read as unsigned, so 0xC8 means 200; messageLength adds the type and
            // length bytes, e.g. 5 gives 7.
            bodyLength = first[1] & 0xff;

            if (expectedBodyLength != -1) {
                if (bodyLength != expectedBodyLength) {
                    Logger.error(TAG, "Message body size Error: " + bodyLength);
                    channel.clearReceiveBuffer();
                    return false;
                }
            }

            messageLength = bodyLength+2;
            body = new byte[messageLength];

            received = 0;
            int firstToCopy = first.length;
            // Surplus bytes beyond the declared length are logged and dropped rather than failing
            // the read.
            if (firstToCopy > messageLength) {
                Logger.error(TAG, "Too much bytes for message, exceed: " + (first.length - messageLength));
                firstToCopy = messageLength;
            }
            System.arraycopy(first, 0, body, received, firstToCopy);
            // received advances by the full chunk length even when part was dropped, so the loop
            // ends once enough bytes have arrived.
            received += first.length;

            while (received < messageLength) {
                int remaining = messageLength - received;

                byte[] read = channel.receiveData(timeout);

                // A missing or empty chunk before the message is complete fails without clearing
                // the buffer.
                if (read == null || read.length == 0) {
                    Logger.error(TAG, "Cannot get enough bytes for message. ");
                    return false;
                }
                int expectedToCopy = read.length;
                if (remaining < read.length) {
                    Logger.error(TAG, "Too much bytes for message, exceed: " + (read.length - remaining));
                    expectedToCopy = remaining;
                }

                System.arraycopy(read, 0, body, received, expectedToCopy);
                received += read.length;
            }

            if (Logger.isEnabled())
                Logger.debug(TAG, "Receive message: " + ByteUtils.bytesToHex(body));
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Read the bytes received to check if it is an expected message, and parse it.
     *
     * @return true if an expected message is received successfully, otherwise false.
     */
    public final boolean receive(long timeout)
    {
        // parseBody runs only after a complete, type-checked message is in body.
        if (!readMessage(timeout))
            return false;

        return parseBody();
    }

}
