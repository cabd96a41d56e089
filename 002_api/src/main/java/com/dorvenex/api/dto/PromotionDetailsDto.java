/*
 * Holds the display details of one promotion as a Lombok data object with getters, setters,
 * equality and toString. It can be built empty, with all nine fields in declaration order, or
 * through the seven-parameter constructor below.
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
public class PromotionDetailsDto {
    private String promotionName;
    private String promotionType;
    private BigDecimal discountAmount;
    private String promotionCode;
    private String description;
    private String imageURL;
    private Date validFrom;
    private Date validTill;
    private BigDecimal promotionPercentage;
    /**
     * Takes no promotion name or discount amount parameter, so callers that need those two fields
     * use the setters or the nine-argument constructor.
     */
    public PromotionDetailsDto(String promotionType,  String promotionCode, String description, String imageURL, Date validFrom, Date validTill, BigDecimal promotionPercentage) {
        this.promotionType = promotionType;
        this.discountAmount = discountAmount;
        this.promotionCode = promotionCode;
        this.description = description;
        this.imageURL = imageURL;
        this.validFrom = validFrom;
        this.validTill = validTill;
        this.promotionPercentage = promotionPercentage;

        this.promotionName = promotionName;
    }
}
