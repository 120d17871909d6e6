/*
 * Builds a CapabilityInfo from a JSON object; arrays, primitives and JSON null give null rather
 * than an exception.
 */
package com.obtetra.acc_mobile.models.deserializer;

import com.obtetra.acc_mobile.models.response.CapabilityInfo;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class CapabilityInfoTypeDeserializer implements JsonDeserializer<CapabilityInfo> {
    private Gson mGson = new Gson();

    @Override
    public CapabilityInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (!json.isJsonObject()) return null;
        // A separate default Gson maps the fields, so adapters registered on the caller's Gson do
        // not apply here.
        return mGson.fromJson(json, CapabilityInfo.class);
    }
}
