package com.amazon.kso.blackbird.backend;

/**
 * AuthTokenTask reports token failures as "-8" and cancellation as "-9". Success passes the token
 * with the account's pfm and guest flag.
 */
public interface AuthCallback {
    /**
     * Callback method called when auth token generation process has an error
     *
     * @param errorCode error code ("-9" when the task is cancelled)
     */
    void onError(String errorCode);

    /**
     * Callback method called when auth token is generated
     * @param authToken the generated auth token
     * @param pfm pfm of the account
     * @param isAnonymize indicator if the user account is a guest account
     */
    void onSuccess(String authToken, String pfm, boolean isAnonymize);
}
