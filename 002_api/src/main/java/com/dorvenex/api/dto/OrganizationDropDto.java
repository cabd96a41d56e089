/*
 * Carries an organization's key id, name, state and city, and is built only through the
 * four-argument constructor in field order.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class OrganizationDropDto {
    private Integer organizationKeyId;
    private String organizationName;
    private String state;
    private String city;
}
