/*
 * Pairs store labels and key with its organization's name and key; the all-arguments constructor
 * follows field order.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class StoreDropDown {
    private Integer storeKeyId;
    private String storeDisplayName;
    private String state;
    private String city;
    private String organizationName;
    private Integer organizationKeyId;
    
}
