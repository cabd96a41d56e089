/*
 * Describes a promotion briefly: id, code, description, image, validity window, percentage and
 * amount as BigDecimal, and type and flag strings, a subset of ProductPromotionDTO's fields.
 */
package com.dorvenex.api.dto;

import java.math.BigDecimal;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ProdPromotionDTO {

	private Integer promotionKeyId;
	private String promotionCode;
	private String promotionDesc;
	private String imageURL;
	private Date validFrom;
	private Date validTill;
	private BigDecimal promotionPercentage;
	private BigDecimal promotionAmount;
	private String promotionType;
	private String flagType;
}
