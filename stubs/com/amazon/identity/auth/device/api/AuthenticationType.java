// Stand-in for the sign-in library's authentication types.
package com.amazon.identity.auth.device.api;

public enum AuthenticationType {
    OAuth
}
