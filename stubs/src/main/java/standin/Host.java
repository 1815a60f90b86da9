// Stand-in's runner: does the platform's part of one run — loads a data file, runs a task or delivers an event, prints the result.
package standin;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataIdProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * {@code Host <data.json> task <task class> [params.json]} or {@code Host <data.json> event <plugin class> <entity> <key,...>}.
 * The data file: {"user": id, "org": id, "records": {entity: [record, ...]}, "tables": {raw table: [row, ...]}}; a record holds
 * its fields by name, references as ids, entries as arrays of rows, multi-basedata as arrays of ids, dates as yyyy-MM-dd,
 * yyyy-MM-dd HH:mm:ss or today[+-days].
 */
public final class Host {
    private Host() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: Host <data.json> task <class> [params.json] | Host <data.json> event <class> <entity> <key,...>");
            System.exit(2);
        }
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), "UTF-8"));
        load(data);
        Map<String, Object> report = new LinkedHashMap<>();
        if ("task".equals(args[1])) {
            Map<String, Object> params = args.length > 3
                    ? JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[3])), "UTF-8")) : new HashMap<>();
            String taskId = TaskRunner.run(args[2], params);
            report.put("task", Db.query("SELECT FID, FSTATUS, FPROGRESS, FSTATUSDESC FROM T_SCH_TASK WHERE FID = ?",
                    Arrays.asList(taskId), rs -> rs.next() ? Arrays.asList(rs.getString(1), rs.getString(2), rs.getInt(3),
                            rs.getString(4)) : null));
        } else {
            IEventServicePlugin plugin = (IEventServicePlugin) Class.forName(args[2]).getDeclaredConstructor().newInstance();
            plugin.handleEvent(new EntityEvent(args[3], Arrays.asList(args[4].split(","))));
        }
        JSONObject records = data.getJSONObject("records");
        for (String entity : records == null ? new ArrayList<String>() : records.keySet()) {
            report.put(entity, dump(entity));
        }
        report.put("views", FormView.getShownLog());
        report.put("messages", dump("standin_message"));
        System.out.println(JSON.toJSONString(report, SerializerFeature.PrettyFormat));
    }

    /** Loads a data file's user, org, records and raw table rows into the stand-in. */
    public static void load(JSONObject data) {
        RequestContext.get().setCurrUserId(data.getLongValue("user"));
        RequestContext.get().setOrgId(data.getLongValue("org"));
        JSONObject records = data.getJSONObject("records");
        for (String entity : records == null ? new ArrayList<String>() : records.keySet()) {
            JSONArray list = records.getJSONArray(entity);
            DynamicObject[] objects = new DynamicObject[list.size()];
            for (int i = 0; i < list.size(); i++) {
                objects[i] = BusinessDataServiceHelper.newDynamicObject(entity);
                fill(objects[i], list.getJSONObject(i));
            }
            SaveServiceHelper.save(objects);
        }
        JSONObject tables = data.getJSONObject("tables");
        for (String table : tables == null ? new ArrayList<String>() : tables.keySet()) {
            for (Object row : tables.getJSONArray(table)) {
                Map<String, Object> values = ((JSONObject) row);
                Db.update("INSERT INTO " + table + " (" + String.join(", ", values.keySet()) + ") VALUES ("
                        + "?, ".repeat(values.size() - 1) + "?)", new ArrayList<>(values.values()));
            }
        }
    }

    private static void fill(DynamicObject record, JSONObject values) {
        for (Map.Entry<String, Object> field : values.entrySet()) {
            IDataEntityProperty p = record.getDynamicObjectType().getProperties().get(field.getKey());
            if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(field.getKey());
                for (Object row : (JSONArray) field.getValue()) {
                    if (p instanceof EntryProp) {
                        fill(rows.addNew(), (JSONObject) row);
                    } else {
                        rows.addNew().set("fbasedataid", row);
                    }
                }
            } else {
                record.set(field.getKey(), relativeDate(field.getValue()));
            }
        }
    }

    private static Object relativeDate(Object value) {
        if (value instanceof String && ((String) value).matches("today([+-]\\d+)?")) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_MONTH, ((String) value).length() > 5 ? Integer.parseInt(((String) value).substring(5)
                    .replace("+", "")) : 0);
            return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
        }
        return value;
    }

    private static List<Object> dump(String entity) {
        List<Object> list = new ArrayList<>();
        for (DynamicObject record : BusinessDataServiceHelper.load(entity, "id", null, "id")) {
            list.add(map(record));
        }
        return list;
    }

    private static Map<String, Object> map(DynamicObject record) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : record.getDynamicObjectType().getProperties()) {
            Object value = p instanceof BasedataIdProp ? null : record.get(p.getName());
            if (value instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(p instanceof MulBasedataProp ? row.getLong("fbasedataid") : map(row));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof Date) {
                value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            }
            if (value != null && !(p instanceof BasedataIdProp)) {
                map.put(p.getName(), value);
            }
        }
        return map;
    }
}
