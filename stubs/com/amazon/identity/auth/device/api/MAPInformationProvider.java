// Stand-in for the sign-in library's information provider base class, which the app subclasses
// without adding anything (account/BlackbirdMAPInformationProvider).
package com.amazon.identity.auth.device.api;

public class MAPInformationProvider {
}
