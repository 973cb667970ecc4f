// Stand-in for the sister module (kd.swc.hsbp): filters on versioned (history) base data.
package kd.swc.hsbp.business.historynew;

import kd.bos.orm.query.QFilter;

/**
 * Versioned base data keeps one current row per business object (iscurrentversion true) and its version rows
 * (iscurrentversion false, valid from bsed to bsled), all sharing the business object id "boid".
 */
public class BaseDataHisHelper {

    public static QFilter getHisCurrFilter() {
        return new QFilter("iscurrentversion", "=", Boolean.TRUE);
    }

    public static QFilter getHisVerFilter() {
        return new QFilter("iscurrentversion", "=", Boolean.FALSE);
    }

    public static void addHisCurrFilter(QFilter filter) {
        filter.and(getHisCurrFilter());
    }

    public static void addHisVerFilter(QFilter filter) {
        filter.and(getHisVerFilter());
    }
}
