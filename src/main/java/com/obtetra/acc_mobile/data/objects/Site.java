/*
 * Models one server site: its identity, optional server info, gateway and intercom sets,
 * credentials, notification flags and connection status. Both constructors start the status at
 * UNKNOWN and call commonInit, which creates empty sets and loads any stored username and password
 * from MainController, keyed by the site's server gid. Selecting a gateway starts a login through
 * MainController when credentials exist. Removing or disconnecting the selected gateway falls back
 * to the first connected gateway found in the set. Sites sort by display name using locale-aware,
 * primary-strength collation.
 */
package com.obtetra.acc_mobile.data.objects;

import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.data.gid.GidGateway;
import com.obtetra.acc_mobile.data.gid.GidSite;
import com.obtetra.acc_mobile.models.response.SiteInfo;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.Collator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Field class which represents an Acc Server object.
 * Holds the server's gateways, intercoms, credentials and status.
 */

public class Site implements Comparable<Site> {
    static public final String minimumRequiredAccVersion = "6.02";
    //Notification Information
    private int receivedCameraNotificationsCount = 0;
    private boolean hasReceivedFirstCameraNotification = false;
    private int receivedAlertNotificationsCount = 0;
    private boolean hasReceivedFirstAlertNotification = false;
    private boolean hasReceivedEndOfCatalog = false;

    //Json deserialization data
    @Expose
    @SerializedName("gidServer")
    private GidSite mGidSite;
    @Expose
    @SerializedName("serverInfo")
    private SiteInfo mSiteInfo;
    @Expose
    @SerializedName("siteName")
    private String mSitename; //Name used when there is no server info.
    @Expose
    @SerializedName("manual")
    private boolean isManual;
    @Expose
    @SerializedName("Gateways")
    private HashSet<GidGateway> mGateways;
    @Expose
    @SerializedName("intercoms")
    private HashSet<String> mIntercoms;


    //Runtime data.
    private GidGateway mGatewaySelected;
    /**
     * commonInit sets these three to an empty string rather than null, and setGatewaySelected
     * calls isEmpty on the username and token, so they must stay non-null.
     */
    private String mUsername;
    private String mPassword;
    private String mBlueAccessToken;

    //Credentials
    @Expose
    @SerializedName("sessionToken")
    private String mSessionToken;
    @Expose
    @SerializedName("userId")
    private String mUserId;
    @Expose
    @SerializedName("domainId")
    private String mDomainId;
    @Expose
    @SerializedName("hasSubscribedPushNotification")
    private boolean hasSubscribedPushNotification;

    /**
     * isConnected counts only AUTHENTICATED and AUTHENTICATED_WITH_NOTIFICATION as connected;
     * losing the last usable gateway resets the status to UNKNOWN.
     */
    public enum SiteStatus{
        CONNECTING,
        AUTHENTICATED_WITH_NOTIFICATION,
        AUTHENTICATED,
        AUTHENTICATING,
        AUTHENTICATION_REQUIRE,
        INVALID_CREDENTIALS,
        INCOMPATIBLE,
        NETWORK_ERROR,
        UNKNOWN,
        UNREACHABLE
    }
    private SiteStatus mStatus;

    public Site(GidSite  gidSite, SiteInfo serverInfo){
        mGidSite = gidSite;
        mSiteInfo = serverInfo;
        mStatus = SiteStatus.UNKNOWN;

        commonInit();
    }

    public Site(String siteName, GidSite gidServer, boolean isManual) {
        mGidSite = gidServer;
        mSitename = siteName;
        mStatus = SiteStatus.UNKNOWN;
        this.isManual = isManual;

        commonInit();
    }

    public GidSite getGidServer() { return mGidSite; };
    public void setGidServer(GidSite gidSite) {this.mGidSite = gidSite;};

    public SiteInfo getServerInfo() {
        return mSiteInfo;
    }
    /**
     * Prefers the name from server info and falls back to the stored site name only while server
     * info is null.
     */
    public String getName() {
        if(mSiteInfo == null){
            return mSitename;
        }
        return mSiteInfo.getName();
    }

    public void setName(String name) { this.mSitename = name; }

    /**
     * serverInfo must be non-null because its name is read at once; copying that name into
     * mSitename keeps the fallback name current.
     */
    public void setServerInfo(SiteInfo serverInfo) {
        this.mSiteInfo = serverInfo;
        mSitename = serverInfo.getName();
    }

    public void setGateways(HashSet<GidGateway> gids) { mGateways = gids; }

    public void setIntercoms(HashSet<String> ids) { mIntercoms = ids; }

    /**
     * A non-null gateway is stored and then triggers a login with the stored credentials, passing
     * the site's gid rather than the gateway's; with no username and no token the status becomes
     * AUTHENTICATION_REQUIRE instead. A null argument only clears the selection and leaves the
     * status alone.
     */
    public void setGatewaySelected(GidGateway gid) {
        if(gid != null) {
            this.mGatewaySelected = gid;

            if(!mUsername.isEmpty() || !mBlueAccessToken.isEmpty()) {
                MainController.Companion.getInstance().loginToSite(mGidSite, mUsername, mPassword, mBlueAccessToken, null, null);
            }else{
                setStatus(SiteStatus.AUTHENTICATION_REQUIRE);
            }
        }else{
            this.mGatewaySelected = null;
        }
    }

    @Override
    public int compareTo(Site another) {
        // PRIMARY strength compares base letters only, so names such as "Lobby" and "lobby", or
        // "Cafe" and "Café", return 0. A new collator is built on every call.
        Collator collator = Collator.getInstance(Locale.getDefault());
        collator.setStrength(Collator.PRIMARY);
        return collator.compare(getName(), another.getName());
    }

    public GidGateway getGatewaySelected() { return mGatewaySelected; }

    public Set<GidGateway> getGateways() {

        return mGateways;
    }

    public Set<String> getIntercoms() {

        return mIntercoms;
    }

    public SiteStatus getStatus() { return mStatus; }

    public void setStatus(SiteStatus status) {this.mStatus = status;}

    public String getPassword() {return mPassword;}

    /**
     * Writes the password both to this object and to MainController storage under the site's
     * server gid, so commonInit can reload it later.
     */
    public void setPassword(String password)
    {
        mPassword = password;
        MainController.Companion.getInstance().setPassword(mGidSite.getServerGid(), password);
    }

    public String getUsername() {
        return mUsername;
    }

    /**
     * Like setPassword, this also stores the value in MainController under the server gid.
     */
    public void setUsername(String username) {
        mUsername = username;
        MainController.Companion.getInstance().setUsername(mGidSite.getServerGid(), username);
    }

    public String getBlueAccessToken() { return mBlueAccessToken; }

    public void setBlueAccessToken(String blueAccessToken){ mBlueAccessToken = blueAccessToken; }

    public void setSessionToken(String sessionToken) { mSessionToken = sessionToken; }
    public String getSessionToken() { return mSessionToken; }

    public String getUserId() { return mUserId; }
    public void setUserId(String userId) {this.mUserId = userId; }

    public String getDomainId() { return mDomainId; }
    public void setDomainId(String domainId) { this.mDomainId = domainId; }

    public boolean isManual() {
        return isManual;
    }

    public void setIsManual(boolean isManual) {
        this.isManual = isManual;
    }

    public void setHasReceivedFirstCameraNotification(boolean received){hasReceivedFirstCameraNotification = received;}

    public void setHasReceivedFirstAlertNotification(boolean received){hasReceivedFirstAlertNotification = received;}

    public int getReceivedCameraNotificationsCount() {
        return receivedCameraNotificationsCount;
    }

    public void setReceivedCameraNotificationsCount(int receivedCameraNotificationsCount) {
        this.receivedCameraNotificationsCount = receivedCameraNotificationsCount;
    }

    public int getReceivedAlertNotificationsCount() {
        return receivedAlertNotificationsCount;
    }

    public void setReceivedAlertNotificationsCount(int receivedAlertNotificationsCount) {
        this.receivedAlertNotificationsCount = receivedAlertNotificationsCount;
    }

    public boolean getHasReceivedFirstCameraNotification(){ return hasReceivedFirstCameraNotification; }

    public boolean getHasReceivedFirstAlertNotification(){ return hasReceivedFirstAlertNotification; }

    public boolean getHasReceivedEndOfCatalogNotification() { return hasReceivedEndOfCatalog; }

    public void setHasReceivedEndOfCatalogNotification(boolean received){hasReceivedEndOfCatalog = received;}

    public void setHasSubscribedPushNotification(boolean received){hasSubscribedPushNotification = received;}

    public boolean getHasSubscribedPushNotification(){ return hasSubscribedPushNotification; }

    public boolean isConnected() { return mStatus == SiteStatus.AUTHENTICATED || mStatus == SiteStatus.AUTHENTICATED_WITH_NOTIFICATION; }

    /**
     * Returns false when the gateway is already in the set, since HashSet keeps duplicates out.
     */
    public boolean addGateway(GidGateway gw) { return mGateways.add(gw); }

    /**
     * Returns true when the caller should refresh the site. No selection: reports an update and
     * sets UNKNOWN. The selected gateway disconnecting with only one gateway in the set clears the
     * selection and sets UNKNOWN. With more gateways, the first connected one in HashSet iteration
     * order, which is unordered, is selected (and logs in again) and false is returned; if none is
     * connected, the selection is cleared, UNKNOWN is set and true is returned. A non-selected
     * gateway changes nothing.
     */
    public boolean disconnectGateway(GidGateway gw) {
        boolean isToUpdate = false;

        if (mGatewaySelected != null) {
            if (mGatewaySelected.equals(gw)) {
                if (mGateways.size() == 1) {
                    isToUpdate = true;
                    mGatewaySelected = null;
                    setStatus(SiteStatus.UNKNOWN);
                } else {
                    boolean found = false;
                    for (GidGateway structGw : mGateways) {
                        Gateway tmpGw = MainController.Companion.getInstance().getGateway(structGw);
                        if (Gateway.GatewayStatus.connected == tmpGw.getStatus()) {
                            setGatewaySelected(structGw);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        mGatewaySelected = null;
                        setStatus(SiteStatus.UNKNOWN);
                        isToUpdate = true;
                    }
                }
            }
        } else {
            isToUpdate = true;
            setStatus(SiteStatus.UNKNOWN);
        }

        return isToUpdate;
    }

    /**
     * Remove a structure Gateway from site.
     * @param gw Gateway to remove.
     * @return true If site needs to be updated.
     */

    public boolean removeGateway(GidGateway gw) {
        // Removes the gateway first, so the size checks below see the set after removal. Example:
        // gateways {A, B}, A selected, remove A with B connected: B is selected and false is
        // returned. If B is not connected, the status becomes UNKNOWN but false is still returned.
        // Removing the last gateway returns true in either branch. Objects.equals lets a null
        // selection fall to the else branch without a null check.
        boolean isToUpdate = false;
        mGateways.remove(gw);
        if (Objects.equals(mGatewaySelected, gw)) {
            if (mGateways.size() == 0) {
                isToUpdate = true;
            } else {
                boolean found = false;
                for (GidGateway structGw : mGateways) {
                    Gateway tmpGw = MainController.Companion.getInstance().getGateway(structGw);
                    if (Gateway.GatewayStatus.connected == tmpGw.getStatus()) {
                        setGatewaySelected(structGw);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    setStatus(SiteStatus.UNKNOWN);
                }
            }
        } else {
            if (mGateways.size() == 0) {
                isToUpdate = true;
            }
        }

        return isToUpdate;
    }

    /**
     * Add unique intercom to a Site.
     * @param cameraId Camera id from intercom.
     */
    public synchronized void addIntercomCamera(String cameraId) {
        // Null or empty ids are dropped silently; a repeated id leaves a single entry because
        // mIntercoms is a HashSet.
        if (cameraId == null || cameraId.isEmpty()) {
            return;
        }

        mIntercoms.add(cameraId);
    }

    /**
     * Performs some common initialization actions used by constructors
     */
    private void commonInit(){
        // mGidSite must already be set, since its server gid keys the credential lookups; both
        // constructors assign it before calling this. Each lookup runs twice, once for the null
        // test and once for the value, and a missing stored value becomes an empty string.
        mGateways = new HashSet<GidGateway>();

        //Load stored credentials, blank if none
        mUsername = MainController.Companion.getInstance().getUsername(mGidSite.getServerGid())
                == null ? "" : MainController.Companion.getInstance().getUsername(mGidSite.getServerGid());
        mPassword = MainController.Companion.getInstance().getPassword(mGidSite.getServerGid())
                == null ? "" : MainController.Companion.getInstance().getPassword(mGidSite.getServerGid());
        // Token, session and id fields start empty rather than null and are never loaded from
        // storage here.
        mBlueAccessToken = "";
        mSessionToken = "";
        mUserId = "";
        mDomainId = "";

        hasSubscribedPushNotification = false;
        mIntercoms = new HashSet<>();
    }

    @Override
    public String toString() {
        // Prints only the gid and server info, so credentials and tokens stay out of log output
        // built from toString.
        return "Server{" +
                "m_gidServer=" + mGidSite +
                ", m_serverInfo=" + mSiteInfo +
                '}';
    }
}
