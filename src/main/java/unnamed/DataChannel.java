/*
 * Byte-level send, receive and buffer-clearing contract for a device link.
 */
package unnamed;

public interface DataChannel {

	boolean sendData(byte[] preApduData);
	
	byte[] receiveData(long timeoutMs);
	
	void clearReceiveBuffer();
	
}
