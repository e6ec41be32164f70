// The host's part for a run by hand: loads a scenario's bills into the in-memory store, runs its
// operations in order as the host would, prints each result and then the store as JSON.

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Runs a scenario file from the command line; its static load method is also what the test base
 * class calls to reset the store before every test.
 */
public class RunOperation {

    /**
     * Date-only pattern: load uses it for 10-character date strings, and toJson's output for a
     * midnight time has the same shape.
     */
    private static final String DAY = "yyyy-MM-dd";
    /**
     * Pattern for strings that carry a time; toJson also formats every Date with it before any
     * shortening.
     */
    private static final String TIME = "yyyy-MM-dd HH:mm:ss";

    /**
     * args[0] is the scenario path. The runs execute in file order, each printed as its result
     * line followed by its messages, and the whole store is printed once after the last run.
     */
    public static void main(String[] args) throws IOException {
        JSONObject scenario = load(args[0]);
        for (Object run : scenario.getJSONArray("run")) {
            JSONObject operation = (JSONObject)run;
            OperateOption option = OperateOption.create();
            JSONObject variables = operation.getJSONObject("option");
            if (variables != null) {
                // Every option value is passed as text, so a JSON true becomes "true" and a number
                // 5 becomes "5", the same form the tests pass for ignorewarn.
                variables.forEach((name, value) -> option.setVariableValue(name, String.valueOf(value)));
            }
            // The ids go to the operation exactly as fastjson parsed them, with no conversion to
            // Long.
            OperationResult result = OperationServiceHelper.executeOperate(operation.getString("operation"),
                operation.getString("entity"), operation.getJSONArray("ids").toArray(), option);
            System.out.println(operation.getString("entity") + " " + operation.getString("operation") + ": "
                + (result.isSuccess() ? "success" : "failed"));
            // Messages are printed for failed and successful runs alike, so warnings on a
            // successful run still show.
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                System.out.println("  " + info.getLevel() + ": " + info.getMessage());
            }
        }
        // A LinkedHashMap keeps the table order from MemoryStore.tables() in the printed JSON.
        Map<String, List<Object>> store = new LinkedHashMap<>();
        MemoryStore.tables().forEach((entity, bills) -> {
            List<Object> rows = new ArrayList<>();
            bills.values().forEach(bill -> rows.add(toJson(bill)));
            store.put(entity, rows);
        });
        System.out.println(JSON.toJSONString(store, SerializerFeature.PrettyFormat));
    }

    /** Reads a scenario file and puts its data, and nothing else, into the store. */
    public static JSONObject load(String file) throws IOException {
        // OrderedField keeps the file's key order, so bills are stored and fields set in the order
        // written; the bytes are decoded as UTF-8.
        JSONObject scenario = JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8),
            Feature.OrderedField);
        // Clearing first makes every load replace the store instead of adding to earlier data; the
        // tests depend on this to start from the same bills each time.
        MemoryStore.clear();
        JSONObject data = scenario.getJSONObject("data");
        for (String entity : data.keySet()) {
            for (Object bill : data.getJSONArray(entity)) {
                MemoryStore.save(toDynamicObject(entity, (JSONObject)bill));
            }
        }
        return scenario;
    }

    private static DynamicObject toDynamicObject(String entity, JSONObject json) {
        DynamicObject object = new DynamicObject(new DynamicObjectType(entity));
        // Each JSON field becomes a property of the same name, and nested objects and arrays take
        // the field name as their type name, so a "treeentryentity" array becomes a collection of
        // objects typed "treeentryentity".
        json.forEach((name, value) -> object.getProperties().put(name, toValue(name, value)));
        return object;
    }

    private static Object toValue(String name, Object value) {
        if (value instanceof JSONArray) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            ((JSONArray)value).forEach(row -> rows.add(toDynamicObject(name, (JSONObject)row)));
            return rows;
        }
        if (value instanceof JSONObject) {
            return toDynamicObject(name, (JSONObject)value);
        }
        // fastjson reads decimals as BigDecimal and keeps them; other numbers become long, except
        // a field named seq, which becomes int, e.g. "seq": 3 gives Integer 3 and "id": 300 gives
        // Long 300.
        if (value instanceof Number && !(value instanceof BigDecimal)) {
            return "seq".equals(name) ? (Object)((Number)value).intValue() : (Object)((Number)value).longValue();
        }
        // Only strings in exactly the 10-character date form or the 19-character date-time form
        // become Dates; a length over 10 selects TIME, otherwise DAY.
        if (value instanceof String && ((String)value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            try {
                return new SimpleDateFormat(((String)value).length() > 10 ? TIME : DAY).parse((String)value);
            } catch (ParseException e) {
                // The checked ParseException is rethrown unchecked because this runs inside the
                // forEach lambdas of toDynamicObject.
                throw new IllegalArgumentException(e);
            }
        }
        return value;
    }

    /**
     * Reverses toValue for printing: objects become ordered maps, collections become lists and
     * Dates become text; every other value is returned as is.
     */
    private static Object toJson(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> json = new LinkedHashMap<>();
            ((DynamicObject)value).getProperties().forEach((name, property) -> json.put(name, toJson(property)));
            return json;
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            ((DynamicObjectCollection)value).forEach(row -> rows.add(toJson(row)));
            return rows;
        }
        if (value instanceof Date) {
            String time = new SimpleDateFormat(TIME).format((Date)value);
            // A midnight time is cut to its first 10 characters, so a date loaded from date-only
            // text prints back the same way; a genuine midnight time is shortened too.
            return time.endsWith(" 00:00:00") ? time.substring(0, 10) : time;
        }
        return value;
    }
}
