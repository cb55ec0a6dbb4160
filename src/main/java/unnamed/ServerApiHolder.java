/*
 * Holds one shared ServerApi reference, which is null until some caller assigns the public field.
 */
package unnamed;

public final class ServerApiHolder {
    public ServerApi serverApi;
    private static ServerApiHolder instance = new ServerApiHolder();

    private ServerApiHolder() {
        this.serverApi = null;
    }

    public static ServerApiHolder getInstance() {
        return instance;
    }

}
