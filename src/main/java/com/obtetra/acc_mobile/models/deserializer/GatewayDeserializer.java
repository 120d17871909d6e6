/*
 * Rebuilds a Gateway from its stored JSON. The gateway id is parsed through the surrounding Gson
 * context, and the address, port and fingerprint are read as plain strings. If any of those three
 * fields is missing, get returns null and the getAsString call throws.
 */
package com.obtetra.acc_mobile.models.deserializer;

import com.obtetra.acc_mobile.data.gid.GidGateway;
import com.obtetra.acc_mobile.data.objects.Gateway;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class GatewayDeserializer implements JsonDeserializer<Gateway> {
    @Override
    public Gateway deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject gatewayObj = json.getAsJsonObject();
        GidGateway mGidGateway = context.deserialize(gatewayObj.getAsJsonObject("gidGateway"), GidGateway.class);
        String gatewayIp = gatewayObj.get("gatewayIp").getAsString();
        String gatewayPort = gatewayObj.get("gatewayPort").getAsString();
        String gatewayFingerPrint = gatewayObj.get("gatewayFingerPrint").getAsString();
        JsonElement typeObj = gatewayObj.get("connectionType");
        // Records without connectionType fall back to SOCKET.
        Gateway.ConnectionType connectionType = typeObj == null ? Gateway.ConnectionType.SOCKET : context.deserialize(typeObj, Gateway.ConnectionType.class);

        // Status always starts as unknown. The fingerprint is not a constructor argument, so it is
        // set afterwards.
        Gateway gateway = new Gateway(mGidGateway, null, gatewayIp, gatewayPort, Gateway.GatewayStatus.unknown, connectionType);
        gateway.setFingerPrint(gatewayFingerPrint);
        return gateway;
    }
}
