/*
 * Holds one provider's name, type and three URLs; Lombok's all-args constructor takes them in
 * declared order, so reordering fields changes its signature.
 */
package com.amazon.kso.sponsoredtiles.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ThreePProvider {
    private String        providerName;
    private String        type;
    private String        impressionURL;
    private String        clickURL;
    private String        jsFileURL;
}
