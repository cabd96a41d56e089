/*
 * Holds a subset of organization fields: names, address, tax number, contact and autoSubscription,
 * with no id, status or subscription dates.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class OrganizationUpdateDTO {
	private String organizationName;
	private String displayName;
	private String address;
	private String city;
	private String state;
	private String country;
	private String postalCode;
	private String gstNumber;
	private String contact;
	private Boolean autoSubscription;
}
