/*
 * Reads a reply of type 10 into a status byte and, when the body length is 3, a sub-status byte.
 */
package unnamed;

public final class ResponsePacket10 extends ResponseReader {

	public byte status;
	public byte subStatus;
	
	public ResponsePacket10(DataChannel channel) {
		super((byte) 10, channel, -1);
	}
	
	@Override
	protected final boolean parseBody() {
		// parseBody always returns true; any other length reads only body[2].
		if (this.bodyLength == 3) {
			this.status = this.body[2];
			this.subStatus = this.body[3];
		} else {
			this.status = this.body[2];
		}
		return true;
	}
}
