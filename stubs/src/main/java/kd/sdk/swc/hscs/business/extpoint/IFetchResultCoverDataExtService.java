// Stand-in for the platform SDK (kd.sdk.swc): extension point that may cover fetched calculation results.
package kd.sdk.swc.hscs.business.extpoint;

import kd.sdk.swc.hscs.common.events.FetchResultCoverEvent;

public interface IFetchResultCoverDataExtService {
    default void fetchCalResultCoverData(FetchResultCoverEvent event) {
    }
}
