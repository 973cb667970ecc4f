// Stand-in for the sister module (kd.hr.hbp): hands out business logs by log entity name.
package kd.hr.hbp.common.log;

public class HRLogFactory {
    public static HRLog getLog(String entityName, Class<?> type) {
        return new HRLog(entityName);
    }
}
