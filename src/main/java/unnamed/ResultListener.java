/*
 * Callback that receives a lock's base information.
 */
package unnamed;

public interface ResultListener {

	void onResult(LockBase baseInfo);
}
