/*
 * Mutable holder for one adaptation set's role, its representations and supplemental properties,
 * with at most one property per type.
 */
package com.obtetra.libampplayer.AMPModel

class AdaptationSetInfo {
    var roleInfo: RoleInfo? = null
    var supplementalPropertiesInfo = hashMapOf<SupplementalPropertyInfo.TYPE, SupplementalPropertyInfo>()
    var representationInfos = arrayListOf<RepresentationInfo>()
}
