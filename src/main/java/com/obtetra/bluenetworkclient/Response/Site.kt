/*
 * Describes one site: its location, contact, admin user, time zone and nested package
 * subscription.
 */
package com.obtetra.bluenetworkclient.Response

/**
 * DeviceCount and CameraCount are Strings, so callers must parse them as numbers.
 */
data class Site(val Id: String,val Name: String,val Address: String,val Address2: String,val City: String,val RegionSettings: String,val Country: String,val PostalCode: String,
                val PhoneNumber: String,val AdminUserId:String,val TimeZone:String,val DeviceCount:String,val CameraCount:String,val PackageSubscription:PackageSubscription)
