package com.obtetra.acc_mobile.commons

import com.annimon.stream.function.Predicate
import com.obtetra.acc_mobile.data.objects.Site

/** Filter for sites marked as manual. **/
object ManualSitePredicate : Predicate<Site> {
    /**
     * Keeps only sites whose isManual flag is true; stateless, so one shared instance serves.
     */
    override fun test(s: Site): Boolean = s.isManual
}
