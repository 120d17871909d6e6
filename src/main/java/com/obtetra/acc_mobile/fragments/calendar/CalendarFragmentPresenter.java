/*
 * Requests a camera's recorded timeline for a date range and sends the result to the attached
 * view. The request is made only when the site's selected gateway is present, a session token
 * exists and the site is in one of the two authenticated states. Otherwise it returns with no
 * callback at all.
 */
package com.obtetra.acc_mobile.fragments.calendar;

import com.obtetra.acc_mobile.commons.BasePresenter;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.data.objects.Site;
import com.obtetra.acc_mobile.data.objects.Timeline.Timeline;

import org.joda.time.DateTime;

public class CalendarFragmentPresenter extends BasePresenter<CalendarFragmentMvpView> {

    public void fetchTimeline(String siteId, Site site, String cameraId, DateTime startDate, DateTime endDate) {

        // no gateway for the site, nothing to fetch
        if (MainController.Companion.getInstance().getGateway(site.getGatewaySelected()) == null) {
            return;
        }

        // Asks for every storage layer only when the gateway reports multi-layer timeline support.
        Timeline.Storage layer = MainController.Companion.getInstance().getGateway(site.getGatewaySelected()).isTimelineMultiLayerSupported() ?
                                    Timeline.Storage.ALL : Timeline.Storage.NOT_SUPPORTED;

        if (site.getSessionToken() != null &&
                (Site.SiteStatus.AUTHENTICATED == site.getStatus() || Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION == site.getStatus())) {

            // The startDate and endDate passed back are the same objects received here. The
            // fragment relies on this to match a response to the month it asked for.
            MainController.Companion.getInstance().getRecordedTimelineForCamera(site, cameraId, 0L, startDate.getMillis(), endDate.getMillis(),
                    "10000_SECONDS", layer, response -> {
                        // The view is cleared by detachView in the fragment's onDestroy, so a late
                        // response or error is dropped instead of reaching a destroyed fragment.
                        if (getMvpView() != null) {
                            getMvpView().onGetTimelineDateSuccess(response, startDate, endDate);
                        }
                    }, error -> {
                        if (getMvpView() != null) {
                            getMvpView().onGetTimelineDateFail();
                        }
            });
        }
    }
}
