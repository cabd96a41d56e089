/*
 * Pairs an organization subscription's Long key id with the subscription's name.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class OrganizationSubscriptionKeyIdDTO {
    private Long organizationSubscriptionKeyId;
    private String name;
}
