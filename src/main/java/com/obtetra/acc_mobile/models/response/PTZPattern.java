/*
 * Declares a type that inherits everything from PTZControl and adds no members.
 */
package com.obtetra.acc_mobile.models.response;

public class PTZPattern extends PTZControl {
}
