package unnamed;

/**
 * Message carrying a status byte at index 2 of its body.
 */
public final class ByteStatusMessage extends ResponseReader {
	
	public byte status;
	
	public ByteStatusMessage(DataChannel channel) {
		super((byte) 22, channel, -1);
	}

	@Override
	protected final boolean parseBody() {
		// body must hold at least three bytes; status is the third.
		status = body[2];
		return true;
	}
}
