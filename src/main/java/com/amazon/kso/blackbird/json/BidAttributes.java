/*
 * Holds the five identifiers of one bid as an immutable value that Jackson builds through the
 * annotated constructor, ignoring unknown fields. equals, hashCode and toString all walk the
 * fields in the same order (campaignId, adRequestId, adId, bidId, creativeId) and treat a null
 * field as a value of its own. Two instances with the same strings, including matching nulls, are
 * therefore equal and hash alike. The class and these methods are final, so no subclass can change
 * the equality rules.
 */
package com.amazon.kso.blackbird.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class BidAttributes {
    private static final String PROP_AD_ID = "adId";
    private static final String PROP_AD_REQUEST_ID = "adRequestId";
    private static final String PROP_BID_ID = "bidId";
    private static final String PROP_CAMPAIGN_ID = "campaignId";
    private static final String PROP_CREATIVE_ID = "creativeId";
    private final String adId;
    private final String adRequestId;
    private final String bidId;
    private final String campaignId;
    private final String creativeId;

    /**
     * Parameter order is adRequestId then adId, not the field declaration order, so positional
     * callers must follow it; Jackson matches by the annotated names, so JSON field order does not
     * matter.
     */
    @JsonCreator
    public BidAttributes(
            @JsonProperty(PROP_AD_REQUEST_ID) String adRequestId,
            @JsonProperty(PROP_AD_ID) String adId,
            @JsonProperty(PROP_BID_ID) String bidId,
            @JsonProperty(PROP_CAMPAIGN_ID) String campaignId,
            @JsonProperty(PROP_CREATIVE_ID) String creativeId) {
        this.adRequestId = adRequestId;
        this.adId = adId;
        this.bidId = bidId;
        this.campaignId = campaignId;
        this.creativeId = creativeId;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof BidAttributes)) {
            return false;
        }
        BidAttributes other = (BidAttributes) o;
        String this$campaignId = this.getCampaignId(), other$campaignId = other.getCampaignId();
        if (this$campaignId == null ?
                other$campaignId != null :
                !this$campaignId.equals(other$campaignId)) {
            return false;
        }
        String this$adRequestId = this.getAdRequestId(), other$adRequestId = other.getAdRequestId();
        if (this$adRequestId == null ?
                other$adRequestId != null :
                !this$adRequestId.equals(other$adRequestId)) {
            return false;
        }
        String this$adId = this.getAdId(), other$adId = other.getAdId();
        if (this$adId == null ?
                other$adId != null :
                !this$adId.equals(other$adId)) {
            return false;
        }
        String this$bidId = this.getBidId(), other$bidId = other.getBidId();
        if (this$bidId == null ?
                other$bidId != null :
                !this$bidId.equals(other$bidId)) {
            return false;
        }
        String this$creativeId = this.getCreativeId(), other$creativeId = other.getCreativeId();
        if (this$creativeId == null ?
                other$creativeId != null :
                !this$creativeId.equals(other$creativeId)) {
            return false;
        }
        return true;
    }

    public final String getAdId() {
        return this.adId;
    }

    public final String getAdRequestId() {
        return this.adRequestId;
    }

    public final String getBidId() {
        return this.bidId;
    }

    public final String getCampaignId() {
        return this.campaignId;
    }

    public final String getCreativeId() {
        return this.creativeId;
    }

    @Override
    public final int hashCode() {
        int PRIME = 59, result = 1;
        String $campaignId = this.getCampaignId();
        result = result * PRIME + ($campaignId == null ? 43 : $campaignId.hashCode());
        String $adRequestId = this.getAdRequestId();
        result = result * PRIME + ($adRequestId == null ? 43 : $adRequestId.hashCode());
        String $adId = this.getAdId();
        result = result * PRIME + ($adId == null ? 43 : $adId.hashCode());
        String $bidId = this.getBidId();
        result = result * PRIME + ($bidId == null ? 43 : $bidId.hashCode());
        String $creativeId = this.getCreativeId();
        result = result * PRIME + ($creativeId == null ? 43 : $creativeId.hashCode());
        return result;
    }

    @Override
    public final String toString() {
        return "BidAttributes(campaignId=" + this.getCampaignId() +
               ", adRequestId=" + this.getAdRequestId() +
               ", adId=" + this.getAdId() +
               ", bidId=" + this.getBidId() +
               ", creativeId=" + this.getCreativeId() + ")";
    }
}
