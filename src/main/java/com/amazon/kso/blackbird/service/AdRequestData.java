/*
 * Carries ad requests, each an ad role and placement name pair, shaped for Jackson as an "ads"
 * array of objects with "adRole" and "placementName" keys. Requests arrive as a Set, so
 * AdRequest's equals and hashCode decide which pairs count as duplicates.
 */
package com.amazon.kso.blackbird.service;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AdRequestData
{
   static final String ROLE_FIELD = "adRole";
   static final String PLACEMENT_FIELD = "placementName";
   static final String ADS_FIELD = "ads";
   private List<AdRequest> mRequests;

   public static class AdRequest {
      private String mAdRole;
      private String mPlacementName;

      public AdRequest(String adRole, String placementName) {
         mAdRole = adRole;
         mPlacementName = placementName;
      }

      @JsonProperty(ROLE_FIELD)
      public String getAdRole() { return mAdRole; }

      @JsonProperty(PLACEMENT_FIELD)
      public String getPlacementName() { return mPlacementName; }

      @Override
      public int hashCode() {
         final int prime = 31;
         // Null fields hash as 0, and the next step gives 32 × role hash + placement hash; for
         // example, role hash 1 and placement hash 2 give 1 + 31·1 + 2 = 34.
         int result = (mAdRole == null) ? 0 : mAdRole.hashCode();

         result = result + prime *
                  result + ((mPlacementName == null) ? 0 : mPlacementName.hashCode());

         return result;
      }

      @Override
      public boolean equals(Object obj) {
         if (obj == null)
            return false;

         if (obj instanceof AdRequest) {
            AdRequest request = (AdRequest) obj;
            // Both fields must match, with null matching only null, which are the same fields that
            // hashCode uses.
            if ((mAdRole == null ? request.mAdRole == null : mAdRole.equals(request.mAdRole))
                  && (mPlacementName == null ? request.mPlacementName == null
                        : mPlacementName.equals(request.mPlacementName)))
               return true;
         }

         return false;
      }
   }

   public AdRequestData(Set<AdRequest> requests) {
      if (requests == null) {
         mRequests = null;
         return;
      }
      // The list follows the set's iteration order, and a null set leaves the list null. NON_EMPTY
      // then drops "ads" from the JSON, as it does for an empty list.
      mRequests = new ArrayList<AdRequest>(requests);
   }

   @JsonProperty(ADS_FIELD)
   @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
   public List<AdRequest> getAds() {
      return mRequests;
   }
}
