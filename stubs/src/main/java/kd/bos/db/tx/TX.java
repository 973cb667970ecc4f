// Stand-in for the platform (kd.bos): transaction scopes; each statement commits on its own, so these are plain handles.
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
