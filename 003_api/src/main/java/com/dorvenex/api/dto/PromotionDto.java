/*
 * Mutable promotion record with store identity, code, description, image URL, a validity window
 * and both percentage and amount discounts; Lombok generates its accessors.
 */
package com.dorvenex.api.dto;

import lombok.Data;

import java.math.BigDecimal;
import java.util.Date;

@Data
public class PromotionDto {
	private Integer storeKeyId;
	private String storeName;
	private Integer promotionKeyId;
	private String promotionCode;
	private String promotionDesc;
	private String imageURL;
	private Date validFrom;
	private Date validTill;
	private BigDecimal discountPercentage;
	private BigDecimal discountAmount;
}
