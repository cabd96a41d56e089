/*
 * Describes a promotion in full: owner organization, codes and texts, type, flag and scope, a
 * validity window, the country, states, cities, stores, products and categories it names, and its
 * reward as amount, percentage or points.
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
public class ProductPromotionDTO {

	private Integer promotionKeyId;
	private Integer organizationKeyId;
	private String orgUniqueId;
	private String promotionCode;
	private String promotionName;
	private String promotionDesc;
	private String imageURL;
	private String promotionType;
	private String flagType;
	private String scope;
	private Date validFrom;
	private Date validTill;
	private String country;
	private List<String> state;
	private List<String> city;
	private List<Integer> storeKeyId;
	private List<Long> productKeyId;
	private List<String> categories;
	/**
	 * billAmountBased is a primitive defaulting to false, while billAmountFrom and billAmountTo
	 * are nullable BigDecimals.
	 */
	private boolean billAmountBased;
	private BigDecimal billAmountFrom;
	private BigDecimal billAmountTo;
	private BigDecimal promotionAmount;
	private BigDecimal promotionPercentage;
	private Integer promotionPoints;
	private String status;
	private Date createdOn;
	private Integer createdBy;
	private Date modifiedOn;
	private Integer modifiedBy;
	private Date deletedOn;
	private Integer deletedBy;
}
