/*
 * Declares a class with no fields or methods, so it carries no data.
 */
package com.obtetra.acc_mobile.models.response;

public class SavedViewInfo {
}
