/*
 * Declares a package-private catalog of alarms, cameras, gateways and sites. It offers single
 * lookups by typed gid, or by string id for alarms, and full collections. It also offers per-site
 * filtered alarm and camera collections and an alarm substring search. Sites are returned by the
 * server methods.
 */
package com.obtetra.acc_mobile.data;

import com.obtetra.acc_mobile.data.gid.GidAlarm;
import com.obtetra.acc_mobile.data.gid.GidCamera;
import com.obtetra.acc_mobile.data.gid.GidGateway;
import com.obtetra.acc_mobile.data.gid.GidSite;
import com.obtetra.acc_mobile.data.objects.Alarm;
import com.obtetra.acc_mobile.data.objects.Camera;
import com.obtetra.acc_mobile.data.objects.Gateway;
import com.obtetra.acc_mobile.data.objects.Site;

import java.util.Collection;

interface ICatalog {

    Alarm getAlarm(GidAlarm gid);

    Alarm getAlarmById(String id);

    Collection<Alarm> getAlarms();

    Collection<Alarm> getAlarmsForSite(GidSite siteGid);

    Collection<Alarm> getAlarmsForSubstring(String token);

    Camera getCamera(GidCamera gid);

    Collection<Camera> getCameras();

    Collection<Camera> getCamerasForSite(GidSite siteGid);

    Gateway getGateway(GidGateway gid);

    Site getServer(GidSite gid);

    Collection<Site> getServers();

}
