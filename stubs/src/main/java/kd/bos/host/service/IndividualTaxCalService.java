// Stand-in for another application's service (sitcs IndividualTaxCalService): a plain tax engine over entity
// "sitcs_taxdata" (one row per pushed calculation person) and tax files in "sitcs_taxfile".
package kd.bos.host.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Params;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.TaxDataBizStatusEnum;

public class IndividualTaxCalService {
    private static final String TAX_DATA = "sitcs_taxdata";

    // Trial (validate) answers status 200 without storing, or 400 when the entry has no tax file.
    // A real push stores each entry and answers the requested after-tax items (dataDirect "2"): the sum of the
    // pushed values (dataDirect "1") of the same tax category times the rate in param app "sitcs" key "taxrate".
    @SuppressWarnings("unchecked")
    public Map<String, Object> calculate(Map<String, Object> request) {
        boolean validate = Boolean.TRUE.equals(request.get("validate"));
        BigDecimal rate = Params.app("sitcs", "taxrate") == null ? BigDecimal.ZERO
                : new BigDecimal(String.valueOf(Params.app("sitcs", "taxrate")));
        List<Map<String, Object>> answers = new ArrayList<>();
        for (Map<String, Object> entry : (List<Map<String, Object>>) request.get("data")) {
            Map<String, Object> answer = new HashMap<>();
            answer.put("dataKey", entry.get("srcDataKey"));
            List<Map<String, Object>> outItems = new ArrayList<>();
            answer.put("items", outItems);
            String taxFile = String.valueOf(entry.get("taxFile"));
            if (taxFile.isEmpty() || "null".equals(taxFile)) {
                answer.put("status", 400);
                answer.put("message", "No tax file.");
                answers.add(answer);
                continue;
            }
            answer.put("status", 200);
            answer.put("message", "");
            answers.add(answer);
            if (validate) {
                continue;
            }
            List<Map<String, Object>> items = (List<Map<String, Object>>) entry.get("items");
            Map<Object, BigDecimal> categorySums = new HashMap<>();
            for (Map<String, Object> item : items) {
                if ("1".equals(item.get("dataDirect")) && item.get("itemValue") != null) {
                    categorySums.merge(item.get("taxCategory"), new BigDecimal(String.valueOf(item.get("itemValue"))),
                            BigDecimal::add);
                }
            }
            for (Map<String, Object> item : items) {
                if ("2".equals(item.get("dataDirect"))) {
                    Map<String, Object> out = new HashMap<>();
                    out.put("taxItem", item.get("taxItem"));
                    out.put("taxCategory", item.get("taxCategory"));
                    out.put("itemValue", categorySums.getOrDefault(item.get("taxCategory"), BigDecimal.ZERO)
                            .multiply(rate).toPlainString());
                    outItems.add(out);
                }
            }
            saveTaxData(String.valueOf(entry.get("srcDataKey")), request, outItems);
        }
        Map<String, Object> response = new HashMap<>();
        response.put("success", Boolean.TRUE);
        response.put("message", "");
        response.put("currency", request.get("currency"));
        response.put("data", answers);
        return response;
    }

    // Per salary file: the first stored tax file (by boid) among the related ones, with its taxpayer type and unit.
    @SuppressWarnings("unchecked")
    public Map<String, Object> matchCalTaxFiles(Map<String, Object> request) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("sitcs_taxfile");
        List<Map<String, Object>> answers = new ArrayList<>();
        for (Map<String, Object> entry : (List<Map<String, Object>>) request.get("data")) {
            Map<String, Object> answer = new HashMap<>();
            answer.put("salaryFile", entry.get("salaryFile"));
            answer.put("srcDataKey", entry.get("srcDataKey"));
            DynamicObject[] files = helper.query("id,boid,taxpayertype,taxunit",
                    new QFilter[] {new QFilter("boid", "in", entry.get("taxFiles"))}, "id asc");
            answer.put("success", files.length > 0);
            if (files.length > 0) {
                answer.put("boid", files[0].getLong("boid"));
                answer.put("taxpayertype", files[0].getDynamicObject("taxpayertype"));
                answer.put("taxunit", files[0].getDynamicObject("taxunit"));
            }
            answers.add(answer);
        }
        return success(answers);
    }

    // The stored after-tax items of each requested person (calculation person ids).
    public Map<String, Object> getDataValue(Map<String, Object> request) {
        List<Map<String, Object>> answers = new ArrayList<>();
        for (DynamicObject row : taxRows((Collection<?>) request.get("data"))) {
            List<Map<String, Object>> items = new ArrayList<>();
            for (Object o : JSON.parseArray(row.getString("items"))) {
                JSONObject item = (JSONObject) o;
                Map<String, Object> out = new HashMap<>();
                out.put("taxItemId", item.get("taxItem"));
                out.put("taxCategoryId", item.get("taxCategory"));
                out.put("itemValue", item.get("itemValue"));
                items.add(out);
            }
            Map<String, Object> answer = new HashMap<>();
            answer.put("srcDataKey", row.getString("srcdatakey"));
            answer.put("currency", row.getString("currency"));
            answer.put("items", items);
            answers.add(answer);
        }
        return success(answers);
    }

    // {srcDataKey: {srcDataKey, dataStatus}} for the requested persons that have tax data.
    public Map<String, Object> getDataStatus(Map<String, Object> request) {
        Map<String, Object> answers = new HashMap<>();
        for (DynamicObject row : taxRows((Collection<?>) request.get("data"))) {
            Map<String, Object> answer = new HashMap<>();
            answer.put("srcDataKey", row.getString("srcdatakey"));
            answer.put("dataStatus", row.getString("datastatus"));
            answers.put(row.getString("srcdatakey"), answer);
        }
        return success(answers);
    }

    public Map<String, Object> updateSrcDataStatus(Map<String, Object> request) {
        DynamicObject[] rows = taxRows((Collection<?>) request.get("data"));
        for (DynamicObject row : rows) {
            row.set("datastatus", request.get("status"));
            row.set("modifytime", new Date());
        }
        new SWCDataServiceHelper(TAX_DATA).update(rows);
        return success(null);
    }

    // Deletes the persons' tax data; locked data cannot be cancelled.
    @SuppressWarnings("unchecked")
    public Map<String, Object> cancelCalculate(Map<String, Object> request) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(TAX_DATA);
        List<Map<String, Object>> answers = new ArrayList<>();
        for (Map<String, Object> entry : (List<Map<String, Object>>) request.get("data")) {
            String key = String.valueOf(entry.get("srcDataKey"));
            QFilter filter = new QFilter("srcdatakey", "=", key);
            DynamicObject row = helper.queryOne("id,datastatus", new QFilter[] {filter});
            boolean locked = row != null && TaxDataBizStatusEnum.LOCK.getCode().equals(row.getString("datastatus"));
            if (!locked) {
                helper.deleteByFilter(new QFilter[] {filter});
            }
            Map<String, Object> answer = new HashMap<>();
            answer.put("dataKey", key);
            answer.put("success", !locked);
            answer.put("message", locked ? "Tax data is locked." : "");
            answers.add(answer);
        }
        return success(answers);
    }

    // The engine holds no operation resources of its own; the call is only recorded.
    public Map<String, Object> releaseOpResource(Map<String, Object> request) {
        return success(null);
    }

    private static Map<String, Object> success(Object data) {
        Map<String, Object> response = new HashMap<>();
        response.put("success", Boolean.TRUE);
        response.put("message", "");
        response.put("data", data);
        return response;
    }

    private static DynamicObject[] taxRows(Collection<?> calPersonIds) {
        List<String> keys = new ArrayList<>();
        for (Object id : calPersonIds) {
            keys.add(String.valueOf(id));
        }
        return new SWCDataServiceHelper(TAX_DATA).query("id,srcdatakey,currency,datastatus,items",
                new QFilter[] {new QFilter("srcdatakey", "in", keys)}, "id asc");
    }

    // One row per person: a new push replaces the earlier one.
    private static void saveTaxData(String srcDataKey, Map<String, Object> request, List<Map<String, Object>> items) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(TAX_DATA);
        helper.deleteByFilter(new QFilter[] {new QFilter("srcdatakey", "=", srcDataKey)});
        DynamicObject row = helper.generateEmptyDynamicObject();
        row.set("srcdatakey", srcDataKey);
        row.set("operatekey", request.get("operateKey"));
        row.set("caltasknumber", request.get("calTaskNumber"));
        row.set("country", String.valueOf(request.get("country")));
        row.set("currency", String.valueOf(request.get("currency")));
        row.set("paydate", request.get("payDate"));
        row.set("datastatus", TaxDataBizStatusEnum.NEW.getCode());
        row.set("items", new JSONArray(new ArrayList<Object>(items)).toJSONString());
        row.set("modifytime", new Date());
        helper.saveOne(row);
    }
}
