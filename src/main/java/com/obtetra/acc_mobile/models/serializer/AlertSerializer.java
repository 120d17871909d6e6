/*
 * Gson serializer that writes an Alarm as a JSON object with a fixed is_stall_card flag and three
 * nested trees: the alarm id, the alarm info and the state.
 */
package com.obtetra.acc_mobile.models.serializer;

import com.obtetra.acc_mobile.data.objects.Alarm;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class AlertSerializer implements JsonSerializer<Alarm> {
    @Override
    public JsonElement serialize(Alarm src, Type typeOfSrc, JsonSerializationContext context) {
        // A new Gson is built on every call and the passed context is unused. It skips fields
        // without @Expose and writes maps with non-primitive keys as arrays of key/value pairs.
        Gson gson = new GsonBuilder()
                .enableComplexMapKeySerialization()
                .excludeFieldsWithoutExposeAnnotation()
                .create();
        JsonObject o = new JsonObject();
        // Always written as true, whatever the alarm holds.
        o.addProperty("is_stall_card", true);
        o.add("gidAlarm", gson.toJsonTree(src.getGidAlarm()));
        o.add("alarmInfo", gson.toJsonTree(src.getAlarmInfo()));
        o.add("status", gson.toJsonTree(src.getState()));
        return o;
    }

}
