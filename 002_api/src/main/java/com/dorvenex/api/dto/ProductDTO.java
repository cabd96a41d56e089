/*
 * Carries one product's data as a mutable bean; Lombok generates getters, setters, equals,
 * hashCode, toString and both constructors, with the all-args parameters in field order.
 */
package com.dorvenex.api.dto;

import com.dorvenex.api.entity.Brand;
import com.dorvenex.api.entity.CategoryManager;
import com.dorvenex.api.entity.ProductImage;
import com.dorvenex.api.entity.ProductVideo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ProductDTO {
    private Long productKeyId;

    private Integer organizationKeyId;

    private String productCode;

    private String barCode;

    private String productName;

    private String productDescription;

    private String sku;

    private Brand brand;

    /**
     * These lists start empty only through the no-args constructor; the all-args constructor
     * stores whatever is passed, null included.
     */
    private List<ProductAttrDTO> attributes = new ArrayList<>();

    private BigDecimal sellingPrice;

    private boolean spInclusiveTax;

    private List<ProductVideo> productVideos = new ArrayList<>();

    private List<ProductImage> productImages = new ArrayList<>();

    private List<CategoryManager> categories = new ArrayList<>();

    private List<OrganizationStoreEntityDto> stores = new ArrayList<>();
    /**
     * These id lists have no initializer, so they stay null until set, and nothing here keeps them
     * matching stores or categories.
     */
    private List<Integer> storeKeyId;
    private List<Integer> categoryId;

    private Integer brandId;

    /**
     * Boxed, so it can be null, unlike primitive flags such as spInclusiveTax, which default to
     * false.
     */
    private Boolean stockStatus;

    private String status;

    private Integer quantity;

    private String manufacturerIn;

    private BigDecimal spPerUnit;

    private String hsnCode;

    private String sellingUOM;

    private Integer noUnitInBox;

    private Boolean weightStatus;

    private Double weight;

    private boolean configure;

    private Date createdOn;

    private Integer createdBy;

    private Date modifiedOn;

    private Integer modifiedBy;

    private Date deletedOn;

    private Integer deletedBy;

    private Long taxClassId;
    
    private boolean edit;
    
    private boolean editStore;

    private BigDecimal minSellingPrice;
    
    private BigDecimal purchasePrice;
}
