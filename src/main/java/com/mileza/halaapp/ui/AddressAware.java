/*
 * Lets the dialer give each key view the one shared address field.
 */
package com.mileza.halaapp.ui;

/**
 * A view that works on the dialer's address field.
 */
public interface AddressAware {

	void setAddressWidget(AddressText address);
}
