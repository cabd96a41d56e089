/*
 * Describes one coupon with its validity dates, discount values, bill range and the regions,
 * categories, stores and products it covers, as a Lombok holder with an empty and an all-fields
 * constructor.
 */
package com.dorvenex.api.dto;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class OrganizationStoreCouponsDto {

	private Long couponKeyId;

	private String couponName;

	private String couponCode;

	private String couponDescription;

	/**
	 * Lombok's getters and setters pass this Date object itself, not a copy.
	 */
	private Date couponStartDate;

	private Date couponEndDate;

	private BigDecimal couponPercentage;

	private BigDecimal couponAmount;

	private String imageURL;

	private String couponType;

	/**
	 * Since this boolean starts with "is", Lombok names its accessors isBillAmountBased and
	 * setBillAmountBased.
	 */
	private boolean isBillAmountBased;

	private BigDecimal billAmountFrom;

	private BigDecimal billAmountTo;

	private boolean coupon;

	private boolean applied;

	private String couponStatus;

	private Integer organizationKeyId;

	private String orgUniqueId;

	private String country;

	private List<String> state;

	private List<String> city;

	private List<String> categories;

	private String scope;

	private String flagType;

	private boolean canBeClubbed;

	private List<Integer> storeKeyId;

	private List<Long> productKeyId;

	private Long modifiedBy;

	private Date modifiedOn;

	private Long deletedBy;

	private Date deletedOn;
}
