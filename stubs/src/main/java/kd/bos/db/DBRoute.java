// Stand-in for the platform (kd.bos): a named database route; every route goes to the one embedded database.
package kd.bos.db;

public class DBRoute {

    private DBRoute() {
    }

    public static DBRoute of(String name) {
        return new DBRoute();
    }
}
