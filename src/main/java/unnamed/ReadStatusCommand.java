/*
 * Parses a response of type byte 15 from a DataChannel, keeping body byte 2 as status.
 */
package unnamed;

public final class ReadStatusCommand extends ResponseReader {
    public byte status;

    public ReadStatusCommand(DataChannel channel) {
        super((byte)15, channel, -1);
    }

    @Override
    protected final boolean parseBody() {
        this.status = this.body[2];
        return true;
    }
}
