// Stand-in for the platform SDK (kd.sdk.swc): a custom fetcher named by a fetch configuration.
package kd.sdk.swc.hscs.service.api;

import java.util.List;
import java.util.Map;

public interface ICustFetchService {
    // calPersonId -> {field: value} for the given persons; paramsMap holds each person's parameters.
    Map<Long, Map<String, Object>> fetchDataCalPerson(List<Long> calPersonIdList, Map<Long, Map<String, Object>> paramsMap);

    // {field: value} for the whole task.
    Map<String, Object> fetchDataCalTask(Long calTaskId, Map<String, Object> paramsMap);
}
