/*
 * Default, empty implementation of the result-cover extension point; the plugin proxy falls back
 * to it, so nothing extra is fetched.
 */
package kd.swc.hscs.business.cal.fetchdata;

import kd.sdk.swc.hscs.business.extpoint.IFetchResultCoverDataExtService;
import kd.sdk.swc.hscs.common.events.FetchResultCoverEvent;

public class FetchResultCoverDataExtService implements IFetchResultCoverDataExtService {

    /**
     * 扩展点默认实现，不做处理
     */
    @Override
    public void fetchCalResultCoverData(FetchResultCoverEvent event) {

    }
}
