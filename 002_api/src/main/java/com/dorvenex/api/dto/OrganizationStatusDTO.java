/*
 * Lombok-built row giving one organization's key, name, type, email and a days-ago value held as
 * text.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class OrganizationStatusDTO {
    private Long organizationKeyId;
    private String organizationName;
    private String OrganizationType;
    private String email;
    private String daysAgo;

}
