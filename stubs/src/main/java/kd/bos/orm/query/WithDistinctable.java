// Stand-in for the platform (kd.bos): the "distinct rows" option of a data set query.
package kd.bos.orm.query;

public class WithDistinctable {

    private static final WithDistinctable DISTINCT = new WithDistinctable();

    public static WithDistinctable get() {
        return DISTINCT;
    }
}
