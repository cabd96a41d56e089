/*
 * Carries a promotion's id, name and validity window as a Lombok data holder, with accessors plus
 * no-argument and four-argument constructors in field order.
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
public class PromotionDto {
    private Long promotionId;

    private String promotionName;

    private Date validFrom;

    private Date validTill;

    public PromotionDto(Integer promotionId, String promotionName, BigDecimal promotionPercentage, Date validFrom, Date validTill) {
    }
}
