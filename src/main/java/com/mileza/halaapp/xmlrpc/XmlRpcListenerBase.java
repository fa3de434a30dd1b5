/*
 * Empty default callbacks, so a subclass overrides only the results it cares about.
 */
package com.mileza.halaapp.xmlrpc;

/**
 * Receives the results of XmlRpcHelper's account requests on the main thread; override the ones
 * you need.
 */
public class XmlRpcListenerBase {
	public void onAccountLinkedFetched(boolean linked) {
	}

	public void onAccountExpireFetched(String expire) {
	}

	public void onError(String error) {
	}
}
