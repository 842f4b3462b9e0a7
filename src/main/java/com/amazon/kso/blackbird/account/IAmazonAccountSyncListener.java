/*
 * Sync callbacks; completion reports whether an account exists and its info.
 */
package com.amazon.kso.blackbird.account;

public interface IAmazonAccountSyncListener {
    void onPreSync();

    void onSyncComplete(boolean hasAmazonAccount, AmazonAccountInfo amazonAccountInfo);
}
