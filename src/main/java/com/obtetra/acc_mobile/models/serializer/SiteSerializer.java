/*
 * Gson serializer that writes a Site as one flat JSON object. The server id, server info, gateways
 * and intercoms are written as nested trees, while the name, manual flag and push subscription
 * flag are plain properties. The session token, user id, domain id and access token are passed
 * through the shared MainController's encryptString, each with its own entity label, and only the
 * results are written.
 */
package com.obtetra.acc_mobile.models.serializer;

import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.data.objects.Site;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class SiteSerializer implements JsonSerializer<Site> {
    @Override
    public JsonElement serialize(Site src, Type typeOfSrc, JsonSerializationContext context) {

        // A new Gson is built on every call and the passed context is unused. Nested objects keep
        // only their @Expose fields, and maps with non-primitive keys become arrays of key/value
        // pairs.
        Gson gson = new GsonBuilder()
                .enableComplexMapKeySerialization()
                .excludeFieldsWithoutExposeAnnotation()
                .create();

        JsonObject o = new JsonObject();
        o.add("gidServer", gson.toJsonTree(src.getGidServer()));
        o.add("serverInfo", gson.toJsonTree(src.getServerInfo()));
        // Unlike the other keys, this one is capitalised, so any reader must look for "Gateways"
        // exactly.
        o.add("Gateways", gson.toJsonTree(src.getGateways()));
        o.add("intercoms", gson.toJsonTree(src.getIntercoms()));
        o.addProperty("siteName", src.getName());

        o.addProperty("manual", src.isManual());

        // Each value is paired with the label named after its own property. Because the four calls
        // are independent, one failure blanks only that field.
        String encryptedSessionToken = encrypt(src.getSessionToken(), "sessionToken");
        String encryptedUserId = encrypt(src.getUserId(), "userId");
        String encryptedDomainId = encrypt(src.getDomainId(), "domainId");
        String encryptedBlueAccessToken = encrypt(src.getBlueAccessToken(), "blueAccessToken");

        o.addProperty("sessionToken", encryptedSessionToken);
        o.addProperty("userId", encryptedUserId);
        o.addProperty("domainId", encryptedDomainId);
        o.addProperty("blueAccessToken", encryptedBlueAccessToken);

        o.addProperty("hasSubscribedPushNotification", src.getHasSubscribedPushNotification());


        return o;
    }

    /**
     * Returns MainController's encrypted form of the string. Any exception is caught, so the rest
     * of the site still serializes.
     */
    private String encrypt(String unencryptedString, String entity) {
        String encryptedString = "";
        try {
            encryptedString = MainController.Companion.getInstance().encryptString(unencryptedString, entity);
        } catch (Exception err) {
            // An empty value is stored when encryption fails
        }
        return encryptedString;
    }
}
