/*
 * Keeps the app's in-memory catalog of gateways, sites, alarms, cameras and saved views, plus one
 * blue profile, with each collection held in a ConcurrentHashMap keyed by its own Gid type and
 * exposed to Gson. The add methods build a domain object, usually from a response info object,
 * store it, and return its key for later lookups. Alarms and cameras are tied to a site only
 * through the server gid inside their keys, so the per-site queries and deletes scan those maps
 * and compare that gid. Removing a gateway cascades: sites left with no gateway are deleted
 * together with their cameras and alarms, and manual sites return as name-only placeholders.
 */
package com.obtetra.acc_mobile.data;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Predicate;
import com.obtetra.acc_mobile.data.gid.GidAlarm;
import com.obtetra.acc_mobile.data.gid.GidCamera;
import com.obtetra.acc_mobile.data.gid.GidGateway;
import com.obtetra.acc_mobile.data.gid.GidSavedView;
import com.obtetra.acc_mobile.data.gid.GidSite;
import com.obtetra.acc_mobile.data.objects.Alarm;
import com.obtetra.acc_mobile.data.objects.Blue.BlueProfile;
import com.obtetra.acc_mobile.data.objects.Camera;
import com.obtetra.acc_mobile.data.objects.Gateway;
import com.obtetra.acc_mobile.data.objects.SavedView.SVPanel;
import com.obtetra.acc_mobile.data.objects.SavedView.SavedView;
import com.obtetra.acc_mobile.data.objects.Site;
import com.obtetra.acc_mobile.models.response.AlarmInfo;
import com.obtetra.acc_mobile.models.response.CameraInfo;
import com.obtetra.acc_mobile.models.response.SiteInfo;
import com.obtetra.acc_mobile.networks.rest.ObtetraService;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements ICatalog; every lookup by key delegates to ConcurrentHashMap.get, so an unknown key
 * yields null rather than an exception.
 */
public class SystemInfoStore implements ICatalog {

    @SerializedName("gateways")
    @Expose
    private ConcurrentHashMap<GidGateway, Gateway> m_gateways = new ConcurrentHashMap<>();

    @SerializedName("alarms")
    @Expose
    private ConcurrentHashMap<GidAlarm, Alarm> m_alarms = new ConcurrentHashMap<>();

    @SerializedName("servers")
    @Expose
    private ConcurrentHashMap<GidSite, Site> m_servers = new ConcurrentHashMap<>();

    @SerializedName("cameras")
    @Expose
    private ConcurrentHashMap<GidCamera, Camera> m_cameras = new ConcurrentHashMap<>();

    @SerializedName("saved_views")
    @Expose
    private ConcurrentHashMap<GidSavedView, SavedView> m_savedViews = new ConcurrentHashMap<>();

    /**
     * Single value rather than a map; init does not recreate it, so it stays null until
     * setBlueProfile is called or deserialization fills it.
     */
    @SerializedName("blue_profile")
    @Expose
    private BlueProfile mBlueProfile;

    /**
     * Recreates any collection that is null, e.g. after deserialization.
     */
    public void init() {
        // The other methods dereference these maps without null checks, so init must run after
        // deserialization and before any other call.
        if (m_gateways == null)
             m_gateways      = new ConcurrentHashMap<>();

        if (m_servers == null)
            m_servers       = new ConcurrentHashMap<>();

        if (m_alarms == null)
            m_alarms        = new ConcurrentHashMap<>();

        if (m_cameras == null)
            m_cameras       = new ConcurrentHashMap<>();

        if (m_savedViews == null)
            m_savedViews    = new ConcurrentHashMap<>();
    }

    public GidGateway addGateway(final ObtetraService obtetraService,
                                 final String ipAddress, final String port,
                                 Gateway.GatewayStatus status,
                                 final Gateway.ConnectionType connectionType) {
        GidGateway gidGateway = new GidGateway(ipAddress + ":" + port);
        Gateway gateway = new Gateway(gidGateway, obtetraService, ipAddress, port, status, connectionType);
        m_gateways.put(gidGateway, gateway);
        return gidGateway;
    }

    /**
     * The new Site starts with only this gateway, so re-adding a site with an existing id replaces
     * the stored entry and its earlier gateway list. A reachable site gets this gateway selected
     * and waits for login, while an unreachable one is marked UNREACHABLE with no gateway
     * selected.
     */
    public GidSite addServer(final GidGateway gateway, final SiteInfo siteInfo) {
        Site site = new Site(new GidSite(siteInfo.getId()), siteInfo);
        m_servers.put(site.getGidServer(), site);
        site.addGateway(gateway);
        if (siteInfo.isReachable()) {
            site.setGatewaySelected(gateway);
            site.setStatus(Site.SiteStatus.AUTHENTICATION_REQUIRE);
        } else {
            site.setStatus(Site.SiteStatus.UNREACHABLE);
        }
        return site.getGidServer();
    }

    /**
     * Same setup as addServer, except the site is flagged manual and is only stored once its
     * gateway and status are set.
     */
    public GidSite addManualSite(final GidGateway gateway, final SiteInfo siteInfo) {
        Site site = new Site(new GidSite(siteInfo.getId()), siteInfo);
        site.addGateway(gateway);
        if (siteInfo.isReachable()) {
            site.setGatewaySelected(gateway);
            site.setStatus(Site.SiteStatus.AUTHENTICATION_REQUIRE);
        } else {
            site.setStatus(Site.SiteStatus.UNREACHABLE);
        }
        site.setIsManual(true);
        m_servers.put(site.getGidServer(), site);
        return site.getGidServer();
    }

    /**
     * Keyed by the site name instead of a server id and created with no gateway;
     * deleteSitesInGateway uses it to keep a manual site listed after its last gateway is gone.
     */
    public GidSite addManualSitePlaceholder(final String name){
        Site site = new Site(name, new GidSite(name), true);
        m_servers.put(site.getGidServer(), site);
        return site.getGidServer();
    }

    /**
     * The key carries the site gid, which getAlarmsForSite and deleteAlarmsInSite read back
     * through getServerGid.
     */
    public GidAlarm addAlarm(final GidSite gidSite, final AlarmInfo alarmInfo) {
        Alarm alarm = new Alarm(new GidAlarm(gidSite, alarmInfo.getId()), alarmInfo);
        m_alarms.put(alarm.getGidAlarm(), alarm);
        return alarm.getGidAlarm();
    }

    /**
     * As with alarms, the site gid stored in the key is the only link between a camera and its
     * site.
     */
    public GidCamera addCamera(final GidSite gidSite, final CameraInfo cameraInfo) {
        Camera camera = new Camera(new GidCamera(gidSite, cameraInfo.getId()), cameraInfo);
        m_cameras.put(camera.getGidCamera(), camera);
        return camera.getGidCamera();
    }

    /**
     * The caller supplies the key, so a view added under an existing key replaces the stored one.
     */
    public GidSavedView addSavedView(final GidSavedView gidSavedView, final String name, final ArrayList<SVPanel> svPanels, int order) {
        SavedView savedView = new SavedView(gidSavedView, name, svPanels, order);
        m_savedViews.put(savedView.getmGidSavedView(), savedView);
        return savedView.getmGidSavedView();
    }

    public GidSavedView addSavedView(final SavedView savedView) {
        m_savedViews.put(savedView.getmGidSavedView(), savedView);
        return savedView.getmGidSavedView();
    }

    public void setBlueProfile(final BlueProfile blueProfile) {
        mBlueProfile = blueProfile;
    }

    public int getGatewayCount() {
        return m_gateways.size();
    }

    public int getSiteCount() {
        return m_servers.size();
    }

    /**
     * Returns the map's live values view, which reflects later adds and deletes instead of a copy.
     */
    public Collection<Gateway> getGateways() {
        return m_gateways.values();
    }

    @Override
    public Gateway getGateway(final GidGateway gidGateway) {
        return m_gateways.get(gidGateway);
    }

    public Collection<Gateway> getGatewayWithPredicate(final Predicate<Gateway> predicate) {
        // Unlike getGateways, the predicate variants collect into a new list, a snapshot that
        // later map changes do not alter.
        return Stream.of(m_gateways.values()).filter(predicate).collect(Collectors.toList());
    }

    public BlueProfile getBlueProfile() {
        return mBlueProfile;
    }

    @Override
    public Site getServer(final GidSite gidSite) {
        return m_servers.get(gidSite);
    }

    @Override
    public Collection<Site> getServers() {
        return m_servers.values();
    }

    public Collection<Site> getSitesWithPredicate(final Predicate<Site> predicate) {
        return Stream.of(m_servers.values()).filter(predicate).collect(Collectors.toList());
    }

    @Override
    public Alarm getAlarm(final GidAlarm gidAlarm) {
        return m_alarms.get(gidAlarm);
    }

    @Override
    public Alarm getAlarmById(final String alarmId) {
        // Matches only the alarm part of the key, ignoring the site, so when several sites share
        // an alarm id the result follows map iteration order.
        return Stream.of(m_alarms.values())
                .filter(alarm -> alarm.getGidAlarm().getAlarmGid().equals(alarmId))
                .findFirst().get();
    }

    @Override
    public Collection<Alarm> getAlarms() {
        return m_alarms.values();
    }

    @Override
    public Collection<Alarm> getAlarmsForSite(final GidSite gidSite) {
        // Compares server gid strings rather than whole GidSite objects, so any key whose site
        // part matches is included.
        return Stream.of(m_alarms.values())
                .filter(alarm -> alarm.getGidAlarm().getServerGid().equals(gidSite.getServerGid()))
                .collect(Collectors.toList());
    }

    @Override
    public Collection<Alarm> getAlarmsForSubstring(final String alarmName) {
        // Uses String.contains, so the match is case-sensitive and can hit anywhere in the alarm
        // name.
        return Stream.of(m_alarms.values())
                .filter(alarm -> alarm.getAlarmInfo().getName().contains(alarmName))
                .collect(Collectors.toList());
    }

    @Override
    public Camera getCamera(final GidCamera gidCamera) {
        return m_cameras.get(gidCamera);
    }

    @Override
    public Collection<Camera> getCameras() {
        return m_cameras.values();
    }

    public Collection<Camera> getCamerasWithPredicate(final Predicate<Camera> predicate) {
        return Stream.of(m_cameras.values()).filter(predicate).collect(Collectors.toList());
    }

    @Override
    public Collection<Camera> getCamerasForSite(final GidSite gidSite) {
        return Stream.of(m_cameras.values())
                .filter(camera -> camera.getGidCamera().getServerGid().equals(gidSite.getServerGid()))
                .collect(Collectors.toList());
    }

    public SavedView getSavedView(final GidSavedView gidSavedView) {
        return m_savedViews.get(gidSavedView);
    }

    public Collection<SavedView> getSavedViews() {
        return m_savedViews.values();
    }

    public Collection<SavedView> getSavedViewsWithPredicate(final Predicate<SavedView> predicate) {
        return Stream.of(m_savedViews.values()).filter(predicate).collect(Collectors.toList());
    }

    public int getSavedViewCount() {
        return m_savedViews.size();
    }

    /**
     * The site must already be stored; for an unknown key get returns null and the setter call
     * throws NullPointerException.
     */
    public void updateServerUsernamePassword(final GidSite gidSite, String username, final String password) {
        m_servers.get(gidSite).setUsername(username);
        m_servers.get(gidSite).setPassword(password);
    }

    public void updateServerStatus(final GidSite gidSite, Site.SiteStatus status) {
        m_servers.get(gidSite).setStatus(status);
    }

    /**
     * Clears the session fields and drops the site's cameras and alarms but keeps the site entry
     * and its gateways, so it can log in again. The credentials are only blanked when requested.
     */
    public void updateServerAsLoggedOut(final GidSite gidSite, boolean clearUsernamePassword) {
        if (clearUsernamePassword) {
            m_servers.get(gidSite).setUsername("");
            m_servers.get(gidSite).setPassword("");
        }
        m_servers.get(gidSite).setSessionToken("");
        m_servers.get(gidSite).setUserId("");
        m_servers.get(gidSite).setDomainId("");

        deleteCamerasInSite(gidSite);
        deleteAlarmsInSite(gidSite);
    }

    /**
     * Only the sites are pruned; the gateway entry itself stays until deleteGateway is called, and
     * deleteSitesInGateway does nothing unless the gateway is still stored.
     */
    public int processDeleteGatewayAndConnectedSites(final GidGateway gidGateway) {
        return deleteSitesInGateway(gidGateway);
    }

    public void deleteGateway(final GidGateway gidGateway) {
        if (m_gateways.containsKey(gidGateway)) {
            m_gateways.remove(gidGateway);
        }
    }

    /**
     * Returns 0 without touching sites when the gateway is not stored. ConcurrentHashMap iterators
     * allow iter.remove during the loop. Example: a site reachable through gateways A and B loses
     * only A and stays, while a site reachable only through A is removed with its cameras and
     * alarms and counted, giving 1.
     */
    public int deleteSitesInGateway(final GidGateway gidGateway) {
        int removedSites = 0;
        ArrayList<String> manualSiteNames = new ArrayList<>();
        if (m_gateways.containsKey(gidGateway)) {
            Iterator<Map.Entry<GidSite, Site>> iter = m_servers.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<GidSite, Site> entry = iter.next();
                Site site = entry.getValue();
                if (site.getGateways().contains(gidGateway)) {
                    site.removeGateway(gidGateway);
                    // if there are no more gateways connected to this site, delete it
                    if (site.getGateways().size() == 0) {
                        removedSites++;
                        if(site.isManual()){
                            //remember the site name
                            manualSiteNames.add(site.getName());
                        }
                        deleteCamerasInSite(entry.getKey());
                        deleteAlarmsInSite(entry.getKey());
                        iter.remove();
                    }
                }
            }
            //Re-add the placeholder for Manual Sites
            for (String siteName : manualSiteNames) {
                // Placeholders are added after the loop so the map is not written to
                // mid-iteration; they come back keyed by name, with no gateways and none of the
                // old site data.
                addManualSitePlaceholder(siteName);
            }
        }
        return removedSites;
    }

    /**
     * Removing an absent site is harmless, and the camera and alarm sweeps still run by its server
     * gid.
     */
    public void deleteSite(final GidSite gidSite) {
        m_servers.remove(gidSite);
        deleteCamerasInSite(gidSite);
        deleteAlarmsInSite(gidSite);
    }

    public int deleteCamerasInSite(final GidSite gidSite) {
        int removedCams = 0;
        Iterator<Map.Entry<GidCamera, Camera>> iter = m_cameras.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<GidCamera, Camera> entry = iter.next();
            // Matching is by server gid string, so this also clears cameras whose site entry is
            // already gone.
            if (entry.getKey().getServerGid().equals(gidSite.getServerGid())) {
                iter.remove();
                removedCams++;
            }
        }
        return removedCams;
    }

    /**
     * Compares only the camera part of the key, so a camera with the same id under any site is
     * removed too.
     */
    public void deleteCamera(final GidCamera gidCamera) {
        Iterator<Map.Entry<GidCamera, Camera>> iter = m_cameras.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<GidCamera, Camera> entry = iter.next();
            if (entry.getKey().getCameraGid().equals(gidCamera.getCameraGid())) {
                iter.remove();
            }
        }
    }

    public void deleteAllCameras(){
        m_cameras.clear();
    }

    /**
     * Like deleteCamera, this matches the alarm gid alone and can remove same-id alarms from
     * several sites.
     */
    public void deleteAlert(final GidAlarm gidAlarm) {
        Iterator<Map.Entry<GidAlarm, Alarm>> iter = m_alarms.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<GidAlarm, Alarm> entry = iter.next();
            if (entry.getKey().getAlarmGid().equals(gidAlarm.getAlarmGid())) {
                iter.remove();
            }
        }
    }

    public int deleteAlarmsInSite(final GidSite gidSite) {
        int removedAlarms = 0;
        Iterator<Map.Entry<GidAlarm, Alarm>> iter = m_alarms.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<GidAlarm, Alarm> entry = iter.next();
            if (entry.getKey().getServerGid().equals(gidSite.getServerGid())) {
                iter.remove();
                removedAlarms++;
            }
        }
        return removedAlarms;
    }

    /**
     * Returns how many saved views remain, not how many were removed; an unknown key leaves the
     * count unchanged.
     */
    public int deleteSavedView(GidSavedView gidSavedView) {
        m_savedViews.remove(gidSavedView);
        int savedViewsRemaining  = m_savedViews.size();
        return savedViewsRemaining;
    }

    /**
     * Clears alarms for every site at once, without checking which site each belongs to.
     */
    public void deleteAllAlerts() {
        m_alarms.clear();
    }
}
