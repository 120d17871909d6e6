/*
 * Keeps the app's catalog of gateways, sites, cameras, alarms, saved views and credentials in two
 * in-memory stores, and persists each one as JSON through Settings. load replaces both stores with
 * their archived copies and calls init on each. Most reads, adds, updates and deletes pass
 * straight to the system store. The async getters and the async gateway delete run their work on a
 * thread pool, wrap the result or error in a ResponseObject, and post it through a Handler. That
 * Handler then calls the caller's listener on the thread that built the catalog.
 */
package com.obtetra.acc_mobile.data;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.annimon.stream.function.Predicate;
import com.obtetra.acc_mobile.commons.ACCApplication;
import com.obtetra.acc_mobile.commons.AsyncResponse;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.commons.Settings;
import com.obtetra.acc_mobile.data.gid.GidAlarm;
import com.obtetra.acc_mobile.data.gid.GidCamera;
import com.obtetra.acc_mobile.data.gid.GidFactory;
import com.obtetra.acc_mobile.data.gid.GidGateway;
import com.obtetra.acc_mobile.data.gid.GidSavedView;
import com.obtetra.acc_mobile.data.gid.GidSite;
import com.obtetra.acc_mobile.data.gid.IGidWithSite;
import com.obtetra.acc_mobile.data.objects.Alarm;
import com.obtetra.acc_mobile.data.objects.Blue.BlueProfile;
import com.obtetra.acc_mobile.data.objects.Camera;
import com.obtetra.acc_mobile.data.objects.Gateway;
import com.obtetra.acc_mobile.data.objects.SavedView.SavedView;
import com.obtetra.acc_mobile.data.objects.Site;
import com.obtetra.acc_mobile.models.deserializer.GatewayDeserializer;
import com.obtetra.acc_mobile.models.deserializer.SiteDeserializer;
import com.obtetra.acc_mobile.models.response.AlarmInfo;
import com.obtetra.acc_mobile.models.response.CameraInfo;
import com.obtetra.acc_mobile.models.response.SiteInfo;
import com.obtetra.acc_mobile.models.serializer.AlertSerializer;
import com.obtetra.acc_mobile.models.serializer.CameraSerializer;
import com.obtetra.acc_mobile.models.serializer.SiteSerializer;
import com.obtetra.acc_mobile.networks.rest.ObtetraService;
import com.obtetra.acc_mobile.utils.LogUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SystemCatalog {
    /**
     * Built from this object's runtime class, so log lines name the concrete catalog class.
     */
    private LogUtils m_logger = new LogUtils(getClass());

    //System information stored in system state store
    private CredentialInfoStore m_credentialInfoStore;
    /**
     * Holds gateways, sites, cameras, alarms, saved views and the Blue profile; it is persisted by
     * archive and read back by load.
     */
    private SystemInfoStore m_systemInfoStore;

    /**
     * Shared by archive, archiveCredential and load, so stores are read back with the same
     * adapters and rules they were written with.
     */
    private Gson m_gson;
    /**
     * A cached pool creates threads on demand and reuses idle ones, so several async requests can
     * run at once.
     */
    private ExecutorService m_executorService;
    /**
     * Delivers ResponseObjects from pool threads back to the thread that created this catalog.
     */
    private Handler m_handler;

    public SystemCatalog() {
        m_credentialInfoStore = new CredentialInfoStore();
        m_systemInfoStore = new SystemInfoStore();
        m_executorService  = Executors.newCachedThreadPool();
        // Handler's no-argument constructor binds to the current thread's Looper, so the catalog
        // must be built on a thread that has one, such as the main thread.
        m_handler = new CallbackHandler(this);

        // Site gets both a custom serializer and a custom deserializer. Only fields marked with
        // Gson's Expose annotation are written or read. Maps with non-primitive keys are stored as
        // arrays of key/value pairs, so they can be read back.
        m_gson = new GsonBuilder()
                .registerTypeAdapter(Alarm.class, new AlertSerializer())
                .registerTypeAdapter(Camera.class, new CameraSerializer())
                .registerTypeAdapter(Site.class, new SiteSerializer())
                .registerTypeAdapter(Site.class, new SiteDeserializer())
                .registerTypeAdapter(Gateway.class, new GatewayDeserializer())
                .enableComplexMapKeySerialization()
                .excludeFieldsWithoutExposeAnnotation()
                .create();
    }

    public void archive(Context context){
        // Runs on the caller's thread. Adds, updates and deletes on the system store stay in
        // memory until this is called.
        Settings.setSystemCatalogStateJson(context, m_gson.toJson(m_systemInfoStore));
    }

    public void archiveCredential(){
        // Runs on a pool thread with the application context, so the write may finish after this
        // method returns. Failures are only logged, and the caller is not told.
        m_executorService.execute(() -> {
            try {
                Settings.setCredentialStateJson(ACCApplication.getInstance(), m_gson.toJson(m_credentialInfoStore));
            }
            catch (Exception e){
                m_logger.error("Error archiving CredentialStore");
            }
        });
    }

    public void load(Context context) {
        // True only when the legacy key holds a non-empty string; this selects the migration
        // branch below.
        boolean hasExistingValue = false;


        try {
            String legacyStore = Settings.getCredentialStateJsonLegacy(context);
            hasExistingValue = (legacyStore != null && !legacyStore.isEmpty());

            if (hasExistingValue) {
                // since the data is stored in blob, have to load the entire store out
                String jsonCredStore =  MainController.Companion.getInstance().decryptedString(legacyStore, "credential_store");
                m_credentialInfoStore = m_gson.fromJson(jsonCredStore, CredentialInfoStore.class);

                // move to the current key, then clear out legacy
                Settings.setCredentialStateJson(context, m_gson.toJson(m_credentialInfoStore));
                // An empty string makes hasExistingValue false on the next load, so the migration
                // runs only once.
                Settings.setCredentialStateJsonLegacy(context, "");
            } else {
                m_credentialInfoStore = m_gson.fromJson(Settings.getCredentialStateJson(context), CredentialInfoStore.class);
            }

            // Gson returns null for null or empty JSON, as on a first run, so a fresh empty store
            // is used instead.
            if (m_credentialInfoStore == null) {
                m_credentialInfoStore = new CredentialInfoStore();
            }

        }
        catch (Exception e) {
            // Any failure while reading or decrypting drops all saved credentials for this
            // session, and only a log line is left.
            m_logger.error(e.getMessage());
            m_credentialInfoStore = new CredentialInfoStore();
        }


        // Loaded separately from credentials, so a corrupt catalog does not discard the
        // credentials, and the reverse also holds.
        try {
            String cachedJsonAccSystem = Settings.getSystemCatalogStateJson(context);
            m_systemInfoStore = m_gson.fromJson(cachedJsonAccSystem, SystemInfoStore.class);
            if (m_systemInfoStore == null) {
                m_systemInfoStore = new SystemInfoStore();
            }

        }
        catch (Exception e) {
            m_logger.error(e.getMessage());
            m_systemInfoStore = new SystemInfoStore();
        }

        // init runs on every path, including freshly created stores, so the stores can rely on it
        // before first use.
        m_systemInfoStore.init();
        m_credentialInfoStore.init();
    }

    //==============================================================================================
    // Add Methods
    //==============================================================================================
    public GidGateway addGateway(ObtetraService service, String ip, String port, Gateway.GatewayStatus status, Gateway.ConnectionType connectionType) {
        // Gateway is added only to memory; call archive to persist it.
        return m_systemInfoStore.addGateway(service, ip, port, status, connectionType);
    }

    public GidSite addSite(GidGateway gatewayGid, SiteInfo siteInfo) {
        return m_systemInfoStore.addServer(gatewayGid, siteInfo);
    }

    public GidSite addManualSite(GidGateway gatewayGid, SiteInfo siteInfo) {
        return m_systemInfoStore.addManualSite(gatewayGid, siteInfo);
    }

    public GidSite addPlaceholderSite(String name) {
        return m_systemInfoStore.addManualSitePlaceholder(name);
    }

    public GidAlarm addAlarm(GidSite serverUid, AlarmInfo alarmInfo) {
        return m_systemInfoStore.addAlarm(serverUid, alarmInfo);
    }

    public GidCamera addCamera(GidSite serverUid, CameraInfo cameraInfo) {
        return m_systemInfoStore.addCamera(serverUid, cameraInfo);
    }

    public GidSavedView addSavedView(SavedView savedView) {
        return m_systemInfoStore.addSavedView(savedView);
    }

    //==============================================================================================
    // Saved Credentials
    //==============================================================================================
    public void setUsername(String serverGuId, String username) {
        // Like the other credential setters, this changes only memory until archiveCredential
        // runs.
        m_credentialInfoStore.setUsername(serverGuId, username);
    }

    public void setPassword(String serverGuId, String password) {
        m_credentialInfoStore.setPassword(serverGuId, password);
    }

    public void setBlueCredential(String username, String fedUpn, String domain, String password) {
        m_credentialInfoStore.setBlueCredentials(username, fedUpn, domain, password);
    }

    public void setBlueProfile(BlueProfile blueProfile) {
        // Stored in the system store, not the credential store, so it is persisted by archive.
        m_systemInfoStore.setBlueProfile(blueProfile);
    }

    //==============================================================================================
    // Gateway Get Methods
    //==============================================================================================
    public boolean gatewayExist(String ip, String port) {
        // Linear scan with exact string equality on both fields. For example, port "8080" does not
        // match "08080".
        for (Gateway gateway : m_systemInfoStore.getGateways()) {
            if (gateway.getGatewayIp().equals(ip) && gateway.getGatewayPort().equals(port)) {
                return true;
            }
        }
        return false;
    }

    public Collection<Gateway> getAllGatewaysSync() {
        return m_systemInfoStore.getGateways();
    }

    public void getGateways(AsyncResponse.Listener<Collection<Gateway>> response, AsyncResponse.ErrorListener errorListener) {
        // The Thread object is used only as a Runnable: the pool thread runs its body, and the
        // Thread itself is never started.
        m_executorService.submit(new Thread(() -> {
            Message m = new Message();
            try {
                // A successful result goes in object and leaves errorObject null; handleMessage
                // uses this to pick the listener.
                m.obj = new ResponseObject<>(m_systemInfoStore.getGateways(), response, errorListener);
            } catch (Exception e) {
                m_logger.error(e.getMessage());
                // Any exception becomes an Error carrying only the message text, which is sent to
                // errorListener.
                m.obj = new ResponseObject<>(new Error(e.getMessage()), response, errorListener);
            }
            m_handler.sendMessage(m);
        }));
    }

    public Gateway getGatewaySync(final GidGateway gwUid) {
        return m_systemInfoStore.getGateway(gwUid);
    }

    public Collection<Gateway> getGatewaysSync(Predicate<Gateway> predicate) {
        return m_systemInfoStore.getGatewayWithPredicate(predicate);
    }

    public int getGatewayCount() {
        return m_systemInfoStore.getGatewayCount();
    }

    public int getSiteCount() {
        return m_systemInfoStore.getSiteCount();
    }

    public int getSavedViewCount() { return m_systemInfoStore.getSavedViewCount(); }

    //
    // Server Get Methods
    //

    public Site getServerSync(GidSite serverUid) {
        return m_systemInfoStore.getServer(serverUid);
    }

    public Site getServerUsedByServerObjectSync(IGidWithSite serverObjectUid) {
        // Turns the object's site id string into a GidSite through GidFactory, then looks up the
        // site.
        return m_systemInfoStore.getServer(GidFactory.getInstance().getGidServer(serverObjectUid.getServerGid()));
    }

    public Collection<Site> getServersSync() {
        return m_systemInfoStore.getServers();
    }

    public void getServers(AsyncResponse.Listener<Collection<Site>> response, AsyncResponse.ErrorListener errorListener) {
        m_executorService.submit(new Thread(() -> {
            Message m = new Message();
            try {
                m.obj = new ResponseObject<>(m_systemInfoStore.getServers(), response, errorListener);
            } catch (Exception e) {
                m_logger.error(e.getMessage());
                m.obj = new ResponseObject<>(new Error(e.getMessage()), response, errorListener);
            }
            m_handler.sendMessage(m);
        }));
    }

    public Site getSiteAssociatedWithSiteObject(IGidWithSite serverObjectGid) {
        // Same lookup as getServerUsedByServerObjectSync, but it builds a new GidSite directly
        // instead of going through GidFactory.
        GidSite serverGid = new GidSite(serverObjectGid.getServerGid());
        return m_systemInfoStore.getServer(serverGid);
    }

    /**
     * Gets the sites reachable through the given gateway
     */
    public Collection<Site> getSitesForGateway(GidGateway gwUid){
        // contains uses GidGateway.equals, so a site matches when any of its listed gateways
        // equals gwUid.
        Predicate<Site> predicate = site -> site.getGateways().contains(gwUid);
        return m_systemInfoStore.getSitesWithPredicate(predicate);
    }

    public Collection<Site> getSite(Predicate<Site> predicate) {
        return m_systemInfoStore.getSitesWithPredicate(predicate);
    }

    //
    // Alerts Get Methods
    //
    public void getAlarms(AsyncResponse.Listener<Collection<Alarm>> response, AsyncResponse.ErrorListener errorListener) {
        m_executorService.submit(new Thread(() -> {
            Message m = new Message();
            try {
                m.obj = new ResponseObject<>(m_systemInfoStore.getAlarms(), response, errorListener);
            } catch (Exception e) {
                m_logger.error(e.getMessage());
                m.obj = new ResponseObject<>(new Error(e.getMessage()), response, errorListener);
            }
            m_handler.sendMessage(m);
        }));
    }
    public Collection<Alarm> getAlertsForSiteSync(GidSite server) {
        return m_systemInfoStore.getAlarmsForSite(server);
    }

    public Camera getCameraSync(GidCamera cmUid) {
        return m_systemInfoStore.getCamera(cmUid);
    }

    public Alarm getAlarmSync(GidAlarm soUid) {
        return m_systemInfoStore.getAlarm(soUid);
    }

    public Collection<Camera> getCamerasSync() {
        return m_systemInfoStore.getCameras();
    }

    public Collection<Alarm> getAlertsSync() {
        return m_systemInfoStore.getAlarms();
    }

    /**
     * Gets saved views in sorted order
     */
    public ArrayList<SavedView> getSavedViewsSync() {
        // Sorts a copy by SavedView's natural order, so the store's own collection is left as it
        // was.
        ArrayList<SavedView> savedViews = new ArrayList<SavedView>(m_systemInfoStore.getSavedViews());
        Collections.sort(savedViews);
        return savedViews;
    }

    /**
     * Note: Gets saved view index in ordered list
     */
    public int getSavedViewIndex(SavedView savedView) {
        ArrayList<SavedView> savedViews = new ArrayList<SavedView>(m_systemInfoStore.getSavedViews());
        Collections.sort(savedViews);
        // Rebuilds and sorts the list on each call, so the index matches getSavedViewsSync's
        // order. For example, if the sorted order is [A, B, C], B gives 1. A view that is not
        // found, by equals, gives -1.
        return savedViews.indexOf(savedView);
    }

    public BlueProfile getBlueProfile() {
        return m_systemInfoStore.getBlueProfile();
    }

    public Collection<Camera> getCamerasForSiteSync(final GidSite server) {
        return m_systemInfoStore.getCamerasForSite(server);
    }

    //
    // Server Credential Get Properties
    //
    public String getUsername(final String serverGuid) {
        // Credentials are keyed by the site's id string, the same key deleteSite uses through
        // getServerGid.
        return m_credentialInfoStore.getUsername(serverGuid);
    }

    public String getPassword(final String serverGuid) {
        return m_credentialInfoStore.getPassword(serverGuid);
    }

    public String getUsernameBlue() {
        return m_credentialInfoStore.getUsernameBlue();
    }

    public String getFedUpnBlue() {
        return m_credentialInfoStore.getFedUpnBlue();
    }

    public String getPasswordBlue() {
        return m_credentialInfoStore.getPasswordBlue();
    }

    public String getDomainBlue() {
        return m_credentialInfoStore.getDomainBlue();
    }


    //==============================================================================================
    // Update Methods
    //==============================================================================================

    public void updateSiteCredentials(GidSite serverUid, String username, String password) {
        m_systemInfoStore.updateServerUsernamePassword(serverUid, username, password);
    }

    public void updateSiteStatus(GidSite serverUid, Site.SiteStatus status) {
        m_systemInfoStore.updateServerStatus(serverUid, status);
    }

    /**
     * shouldClearCredentials is passed on to the system store; the credential store here is not
     * changed.
     */
    public void updateSiteAsLoggedOut(GidSite serverUid, boolean shouldClearCredentials) {
        m_systemInfoStore.updateServerAsLoggedOut(serverUid, shouldClearCredentials);
    }

    //==============================================================================================
    // Delete Methods
    //==============================================================================================

    public void processDeleteGatewayAndConnectedSites(GidGateway guid, AsyncResponse.Listener<Integer> listener, AsyncResponse.ErrorListener errorListener) {
        m_executorService.submit(new Thread(() -> {
            Message m = new Message();
            try {
                // Push registration for every site behind the gateway is removed first, so no site
                // is deleted while it is still registered.
                boolean unregisterPushDevices = MainController.Companion.getInstance().unRegisterPushForSitesSynchronous(getSitesForGateway(guid));
                if (unregisterPushDevices) {
                    // The count from the store is what the listener receives.
                    Integer result = m_systemInfoStore.processDeleteGatewayAndConnectedSites(guid);
                    m.obj = new ResponseObject<>(result, listener, errorListener);
                }
                else {
                    // Nothing is deleted when unregistering fails, and the error listener is
                    // called.
                    m.obj = new ResponseObject<>(new Error("Unregister from Hermes failed"), listener, errorListener);
                }
            } catch (Exception e) {
                m_logger.error(e.getMessage());
                m.obj = new ResponseObject<>(new Error(e.getMessage()), listener, errorListener);
            }
            m_handler.sendMessage(m);
        }));
    }

    public boolean processDeleteGatewayAndConnectedSites(GidGateway guid){
        // Blocks the caller while push registrations are removed. Sites are deleted only if that
        // succeeds, and then the gateway itself is also removed through deleteGateway.
        boolean unregisterPushDevices = MainController.Companion.getInstance().unRegisterPushForSitesSynchronous(getSitesForGateway(guid));
        if (unregisterPushDevices) {
            m_systemInfoStore.processDeleteGatewayAndConnectedSites(guid);
            deleteGateway(guid);
            return true;
        }
        // false means nothing was deleted.
        return false;
    }

    public void deleteGateway(GidGateway guid){
        m_systemInfoStore.deleteGateway(guid);
    }

    public void deleteSite(final GidSite serverUid, boolean deleteCredentials){
        // Credentials are removed only on request, but the credential store is archived in either
        // case.
        if (deleteCredentials)
            m_credentialInfoStore.deleteSiteCredentials(serverUid.getServerGid());
        // Starts an async write, so the site may be deleted from memory before the credentials
        // reach storage.
        archiveCredential();
        // The deletion is in memory only until archive is called.
        m_systemInfoStore.deleteSite(serverUid);
    }

    public void deleteCamera(final GidCamera guid){
        m_systemInfoStore.deleteCamera(guid);
    }

    public void deleteCamerasFromSite(GidSite serverGuid) {
        m_systemInfoStore.deleteCamerasInSite(serverGuid);
    }

    public void deleteAlarm(final GidAlarm soUid){
        m_systemInfoStore.deleteAlert(soUid);
    }

    public void deleteAlarms(final GidSite serverUid) {
        m_systemInfoStore.deleteAlarmsInSite(serverUid);
    }

    public void deleteAllAlarms() {
        m_systemInfoStore.deleteAllAlerts();
    }

    public void deleteAllCameras() {
        m_systemInfoStore.deleteAllCameras();
    }

    public void deleteSiteCredential(final String serverGuid) {
        // Unlike the setters, this persists at once by calling archiveCredential.
        m_credentialInfoStore.deleteSiteCredentials(serverGuid);
        archiveCredential();
    }

    public void deleteSavedView(GidSavedView savedView) {
        m_systemInfoStore.deleteSavedView(savedView);
    }

    //==============================================================================================
    // Others
    //==============================================================================================

    static class CallbackHandler extends Handler {
        /**
         * A weak reference, so queued messages do not keep the catalog alive. If it has been
         * collected, pending results are dropped and no listener is called.
         */
        private final WeakReference<SystemCatalog> mService;

        public CallbackHandler(SystemCatalog service) {
            mService = new WeakReference<SystemCatalog>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            SystemCatalog service = mService.get();
            if (service != null) {
                service.handleMessage(msg);
            }
        }
    }

    private void handleMessage(Message msg) {
        ResponseObject rspObj = (ResponseObject)msg.obj;
        // A non-null object goes to listener. Otherwise errorListener receives errorObject, so a
        // task whose result is null is reported as an error.
        if (rspObj.object != null) {
            rspObj.listener.onResponse(rspObj.object);
        } else {
            rspObj.errorListener.onErrorResponse(rspObj.errorObject);
        }
    }

    /**
     * Carries one async result to the Handler. Each constructor sets only one of object or
     * errorObject, and the other stays null.
     */
    public class ResponseObject<T> {
        public T object;
        public Error errorObject;
        public AsyncResponse.Listener<T> listener;
        public AsyncResponse.ErrorListener errorListener;
        public ResponseObject(T object,
                              AsyncResponse.Listener<T> listener,
                              AsyncResponse.ErrorListener errorListener) {
            this.object = object;
            this.listener = listener;
            this.errorListener = errorListener;
        }

        /**
         * Picked when an Error is passed; object stays null, which sends handleMessage to
         * errorListener.
         */
        public ResponseObject(Error errorObject,
                              AsyncResponse.Listener<T> listener,
                              AsyncResponse.ErrorListener errorListener) {
            this.errorObject = errorObject;
            this.listener = listener;
            this.errorListener = errorListener;
        }
    }
}
