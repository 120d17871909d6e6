/*
 * Checks that a camera gid equals one rebuilt from the same site name and camera id, differs when
 * only the site differs or when compared with its own site gid, and keeps both equality and hash
 * code through a Gson round trip limited to @Expose fields.
 */
package com.obtetra.acc_mobile.data.gid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.obtetra.host.HostTestRunner;

/** Cameras and alarms are matched by gid across sites: equality must hold type, site and camera. */
@RunWith(HostTestRunner.class)
public class GidTest {

    @Test
    public void cameraGidMatchesOnlyItsOwnSiteAndSurvivesGson() {
        GidSite site = GidFactory.getInstance().getGidServer("site-1");
        GidCamera camera = new GidCamera(site, "cam-1");

        assertEquals(camera, new GidCamera(GidFactory.getInstance().getGidServer("site-1"), "cam-1"));
        assertNotEquals(camera, new GidCamera(GidFactory.getInstance().getGidServer("site-2"), "cam-1"));
        assertNotEquals(site, camera);

        // Fields without @Expose are left out of the JSON and come back at their defaults, so if
        // equals or hashCode read such a field, the asserts below would fail.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        GidCamera back = gson.fromJson(gson.toJson(camera), GidCamera.class);
        assertEquals(camera, back);
        assertEquals(camera.hashCode(), back.hashCode());
    }
}
