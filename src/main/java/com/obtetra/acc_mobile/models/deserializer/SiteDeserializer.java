/*
 * Rebuilds a Site from its stored JSON. The server id, server info, gateway ids and intercom names
 * are parsed through the Gson context, and the name and manual flag are read directly. The session
 * token, user id, domain id and blue access token pass through decryptString. All of these values
 * are then copied into a new Site through its setters.
 */
package com.obtetra.acc_mobile.models.deserializer;

import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.data.gid.GidGateway;
import com.obtetra.acc_mobile.data.gid.GidSite;
import com.obtetra.acc_mobile.data.objects.Site;
import com.obtetra.acc_mobile.models.response.SiteInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashSet;

public class SiteDeserializer implements JsonDeserializer<Site> {
    @Override
    public Site deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject outer = json.getAsJsonObject();
        GidSite mGidSite = context.deserialize(outer.getAsJsonObject("gidServer"), GidSite.class);
        SiteInfo mSiteInfo = context.deserialize(outer.getAsJsonObject("serverInfo"), SiteInfo.class);
        String mSiteName = outer.get("siteName").getAsString();
        boolean mIsManual = outer.get("manual").getAsBoolean();

        JsonElement subscribedElement = outer.get("hasSubscribedPushNotification");
        JsonElement blueAccessTokenElement = outer.get("blueAccessToken");

        // These two fields may be absent; a missing push flag reads as false and a missing token
        // as an empty string.
        boolean hasSubscribedPushNotification = subscribedElement == null ? false : subscribedElement.getAsBoolean();
        String blueAccessToken = blueAccessTokenElement == null ? "" : blueAccessTokenElement.getAsString();

        // The TypeToken keeps the generic element type, so the context builds GidGateway entries
        // rather than generic maps.
        Type gidGatewayToken = new TypeToken<HashSet<GidGateway>>() {
        }.getType();
        HashSet<GidGateway> mGateways = context.deserialize(outer.getAsJsonArray("Gateways"), gidGatewayToken);

        JsonArray intercoms = outer.getAsJsonArray("intercoms");
        Type intercomToken = new TypeToken<HashSet<String>>() {
        }.getType();
        // Records without an intercoms array get an empty set rather than null.
        HashSet<String> mIntercoms = intercoms == null ? new HashSet<String>() : context.deserialize(intercoms, intercomToken);

        // sessionToken, userId and domainId are required; a missing one throws before decryption
        // is tried.
        String mSessionToken = decryptString(outer.get("sessionToken").getAsString(), "sessionToken");
        String mUserId = decryptString(outer.get("userId").getAsString(), "userId");
        String mDomainId = decryptString(outer.get("domainId").getAsString(), "domainId");
        String decryptedBlueAccessToken = decryptString(blueAccessToken, "blueAccessToken");

        Site site = new Site(mGidSite, mSiteInfo);
        site.setName(mSiteName);
        site.setGateways(mGateways);
        site.setIntercoms(mIntercoms);
        site.setSessionToken(mSessionToken);
        site.setUserId(mUserId);
        site.setDomainId(mDomainId);
        site.setBlueAccessToken(decryptedBlueAccessToken);
        site.setIsManual(mIsManual);
        site.setHasSubscribedPushNotification(hasSubscribedPushNotification);
        return site;
    }

    /**
     * Delegates to the MainController singleton. Any exception becomes an empty string, so one
     * value that fails to decrypt leaves that field empty instead of failing the whole Site parse.
     */
    public String decryptString(String encryptedToken, String type) {
        try {
            return MainController.Companion.getInstance().decryptedString(encryptedToken, type);
        } catch (Exception e) {
            //Something must have gone wrong with our cipher, just return "";
            return "";
        }
    }
}
