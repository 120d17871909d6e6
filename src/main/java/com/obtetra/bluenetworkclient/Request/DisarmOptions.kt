package com.obtetra.bluenetworkclient.Request

/**
 * No caller sets any option, so the body is sent as an empty JSON object.
 */
class DisarmOptions
