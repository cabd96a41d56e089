/*
 * Carries product data with category, store, attribute, media and promotion lists plus audit
 * fields; Lombok generates the accessors, equals, hashCode and toString.
 */
package com.dorvenex.api.dto;

import com.dorvenex.api.entity.ProductPromotion;
import lombok.Data;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

@Data
public class ProductDTO {

    private Long productKeyId;
    private Integer organizationKeyId;
    private String productCode;
    private String barCode;
    private String productName;
    private String productDescription;
    private String sku;
    private BigDecimal sellingPrice;
    private String manufacturerIn;
    private Boolean stockStatus;
    /**
     * Held as a Short, so compare it with Status codes through getValue, e.g. ACTIVE yields 1.
     */
    private Short status;
    /**
     * Primitive, so it defaults to false and is never null, unlike the Boolean flags; Lombok names
     * its getter isConfigure.
     */
    private boolean configure;
    private String hsnCode;
    private String sellingUOM;
    private Integer noUnitInBox;
    private Boolean weightStatus;
    private BigDecimal spPerUnit;
    private Double weight;
    private Boolean spInclusiveTax;
    private Integer availableQty;
    private List<String> categories;
    private List<OrganizationStoreDto> stores;
    private List<AttributeDTO> productAttributes;
    private List<String> productImages;
    private List<String> productVideos;
    private Date createdOn;
    private Integer createdBy;
    private Date modifiedOn;
    private Integer modifiedBy;
    private Date deletedOn;
    private Integer deletedBy;
    private List<ProductPromotion> promotions;

    public enum Status {
        /**
         * Codes don't follow declaration order: DELETED is -1, NON_ACTIVE 0, ACTIVE 1.
         */
        DELETED(-1), ACTIVE(1), NON_ACTIVE(0);
        private final int value;

        Status(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

}
