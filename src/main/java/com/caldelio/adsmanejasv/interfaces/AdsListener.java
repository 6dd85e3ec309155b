/*
 * Callback that AdsCaldeLio invokes whenever fetching or loading an ad fails.
 */
package com.caldelio.adsmanejasv.interfaces;

public interface AdsListener {
    public void onFailLoad();
}
