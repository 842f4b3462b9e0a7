/*
 * Holds the connect and read timeouts, in milliseconds, that HttpManager applies to each
 * connection it builds.
 */
package com.amazon.kso.blackbird.http;

import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Builder
@ToString
public class HttpConnectionContext {
    /**
     * Unless set on the builder, this is read from the BLACKBIRD Arcus manager on each build(), so
     * later builds pick up changed values.
     */
    @Getter
    @Builder.Default
    private int httpConnectionTimeoutMs = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getInteger(
            BlackbirdArcusManagedProperty.HTTP_CONNECTION_TIMEOUT_MS);
    @Getter
    @Builder.Default
    private int httpReadTimeoutMs = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getInteger(
            BlackbirdArcusManagedProperty.HTTP_READ_TIMEOUT_MS);

}
