/*
 * Carries one product's details as a flat, mutable object, bundling plain fields with lists of
 * attribute, image, video and store entities; Lombok's @Data supplies the accessors, equals,
 * hashCode and toString.
 */
package com.dorvenex.api.dto;

import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.ProductAttribute;
import com.dorvenex.api.entity.ProductImage;
import com.dorvenex.api.entity.ProductVideo;
import lombok.Data;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

@Data
public class ProductDetailsDTOs {
    /**
     * Every field uses a wrapper type, so any of them can be null when unset, and callers must
     * check before unboxing.
     */
    private Long productKeyId;
    private Integer organizationKeyId;
    private String productCode;
    private String barCode;
    private String productName;
    private String productDescription;
    private String sku;
    private List<String> categories;
    private List<ProductAttribute> attributes;
    private BigDecimal sellingPrice;
    private Boolean spInclusiveTax;
    private List<ProductImage> productImages;
    private List<ProductVideo> productVideos;
    private List<OrganizationStore> stores;
    private String visibility;
    private Boolean stockStatus;
    private Short status;
    private Integer availableQty;
    private Boolean enabledProduct;
    private String hsnCode;
    private String sellingUOM;
    private Integer noUnitInBox;
    private Boolean weightStatus;
    private Double weight;
    private Date createdOn;
    private Integer createdBy;
    private Date modifiedOn;
    private Integer modifiedBy;
    private Date deletedOn;
    private Integer deletedBy;
}
