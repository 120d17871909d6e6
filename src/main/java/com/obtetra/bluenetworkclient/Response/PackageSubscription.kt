/*
 * Subscription record linking a service package to tenant, site and dealer ids, with term dates,
 * state, an auto-renew flag and two remote monitoring flags; dates and term length stay plain
 * strings.
 */
package com.obtetra.bluenetworkclient.Response

data class PackageSubscription(
	val Id: String,
	val StartDate : String,
	val EndDate: String,
	val BillingCycleId : String,
	val ServicePackageId : String,
	val TenantId : String,
	val SiteId : String,
	val DealerId : String,
	val RemoteHealthMonitoringEnabled : Boolean,
	val RemoteSecurityhMonitoringEnabled : Boolean,
	val TermLength : String,
	val TermStartDate : String,
	val TermEndDate: String,
	val SuspendDate: String,
	val State :String,
	val IsAutoRenewable : Boolean

)
