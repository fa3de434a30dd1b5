/*
 * Enumerates the screens the main activity can show, and through isDetailOf tells which screens
 * pair as list and detail.
 */
package com.mileza.halaapp;

/**
 * The screens LinphoneActivity can show in its panes.
 */
public enum FragmentsAvailable {
	UNKNOW,
	EMPTY,
	DIALER,
	HISTORY_LIST,
	HISTORY_DETAIL,
	CONTACTS_LIST,
	CONTACT_DETAIL,
	CONTACT_EDITOR,
	SETTINGS,
	ACCOUNT_SETTINGS,
	ABOUT,
	CHAT_LIST,
	CHAT;

	/**
	 * True when this screen details an item of the other one, so on a tablet it goes in the
	 * second pane beside it.
	 */
	public boolean isDetailOf(FragmentsAvailable other) {
		// A detail is also the detail of itself and of its sibling details, so
		// CONTACT_EDITOR.isDetailOf(CONTACT_DETAIL) is true, while list screens return false for
		// any argument.
		switch (this) {
			case HISTORY_DETAIL:
				return other == HISTORY_LIST || other == HISTORY_DETAIL;
			case CONTACT_DETAIL:
			case CONTACT_EDITOR:
				return other == CONTACTS_LIST || other == CONTACT_DETAIL || other == CONTACT_EDITOR;
			case CHAT:
				return other == CHAT_LIST || other == CHAT;
			default:
				return false;
		}
	}
}
