/*
 * Describes an organization's store: ids and names, type and category, address, coordinates,
 * image, status and audit fields.
 */
package com.dorvenex.api.dto;

import java.time.LocalDate;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class OrganizationStoreDto {

	private Integer storeKeyId;

	private String storeUniqueName;

	private String storeDisplayName;

	private String storeUniqueId;

	private String storeType;

	private String storeCategory;

	private String address1;

	private String city;

	private String state;

	private String country;

	private String postalCode;

	/**
	 * Latitude and longitude are kept as strings, not numbers.
	 */
	private String latitude;

	private String longitude;

	private String imageURL;

	private String status;

	/**
	 * createdOn is a LocalDate without time, while the other audit dates are java.util.Date.
	 */
	private LocalDate createdOn;

	private Integer createdBy;

	private Date modifiedOn;

	private Integer modifiedBy;

	private Date deletedOn;

	private Integer deletedBy;
}
