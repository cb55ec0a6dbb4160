/*
 * Makes itself the shared SessionManager instance, created by the static initializer, getInstance
 * or init, whichever first finds the field null. getInstance casts the shared field to Singleton,
 * and isEnabled always returns true.
 */
package unnamed;

public final class Singleton extends SessionManager {
    private Singleton() {
        new Object();
    }

    static {
        if (instance == null) {
            instance = new Singleton();
        }
    }

    public static Singleton getInstance() {
        if (instance == null) {
            instance = new Singleton();
        }
        return (Singleton) instance;
    }

    public static void init() {
        if (instance == null) {
            instance = new Singleton();
        }
    }

    @Override
    public final boolean isEnabled() {
        return true;
    }
}
