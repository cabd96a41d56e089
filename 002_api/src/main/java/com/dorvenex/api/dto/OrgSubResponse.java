/*
 * Groups one organization's id, name and primary email with its list of subscription details.
 */
package com.dorvenex.api.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class OrgSubResponse {
    private Integer organizationId;
    private String organizationName;
    private String primaryEmailId;
    /**
     * The no-args constructor leaves this as an empty list, while the all-args constructor
     * replaces it with the list passed in.
     */
    List<OrganizationSubscriptionResp>subscriptionsDetails=new ArrayList<>();
}
