/*
 * Gson serializer that writes a Camera as a JSON object with a fixed is_stall_card flag, the
 * camera id and info as nested trees, and the PTZ lock session.
 */
package com.obtetra.acc_mobile.models.serializer;

import com.obtetra.acc_mobile.data.objects.Camera;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class CameraSerializer implements JsonSerializer<Camera> {
    @Override
    public JsonElement serialize(Camera src, Type typeOfSrc, JsonSerializationContext context) {
        // A new Gson is built on every call and the context is unused. Only @Expose fields of the
        // nested objects are written.
        Gson gson = new GsonBuilder()
                .enableComplexMapKeySerialization()
                .excludeFieldsWithoutExposeAnnotation()
                .create();
        JsonObject o = new JsonObject();
        o.addProperty("is_stall_card", true);
        o.add("gidCamera", gson.toJsonTree(src.getGidCamera()));
        o.add("cameraInfo", gson.toJsonTree(src.getCameraInfo()));
        // The value goes through the same Gson, so a null session becomes JSON null.
        o.add("ptz_lock_session", gson.toJsonTree(src.getPTZLockSession()));
        return o;
    }

}
