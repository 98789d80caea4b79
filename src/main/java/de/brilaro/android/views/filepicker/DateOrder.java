/*
 * Maps a date sort choice to ASC or DESC; NONE or null returns the given fallback order.
 */
package de.brilaro.android.views.filepicker;

import de.brilaro.android.core.ui.model.Order;

public enum DateOrder {

	NONE, FROM_NEW_TO_OLD, FROM_OLD_TO_NEW;

	public static Order getSQLOrder(DateOrder dateSort, Order fromNewToOld) {
		if (dateSort == DateOrder.FROM_OLD_TO_NEW) {
			return Order.ASC;
		}
		if (dateSort == DateOrder.FROM_NEW_TO_OLD) {
			return Order.DESC;
		}
		return fromNewToOld;
	}
}
