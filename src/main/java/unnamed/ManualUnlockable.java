package unnamed;

/**
 * Marks a task that unlocks on the user's request; the scheduler refuses it while the lock was
 * unlocked a moment ago or is being configured.
 */
public interface ManualUnlockable {
}
