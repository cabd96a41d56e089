/*
 * JPA entity that stages a catalog product in catalog_products_temp and links it to its
 * organization, brand, import record, store entries and categories. Scalar columns hold pricing,
 * stock, packaging and tax data, while categories and free-text comments sit in side tables keyed
 * by product_id.
 */
package com.dorvenex.api.entity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.math.BigDecimal;
import java.util.List;

/**
 * Lombok generates private fields, accessors, equals, hashCode, toString and both constructors;
 * JPA needs the no-argument one to create instances from rows.
 */
@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
@Entity
@AllArgsConstructor
@NoArgsConstructor
@Table(name = "catalog_products_temp")
public class ProductsTemp {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "product_id")
    Long productId;

    @ManyToOne
    @JoinColumn(name = "organization_id")
    Organization organization;

    @ManyToOne
    @JoinColumn(name = "brand_1d")
    BrandTemp brand;

    @Column(name = "code", length = 100)
    String productCode;

    @Column(name = "bar_code", length = 100)
    String barCode;

    @Column(name = "name", length = 50)
    String productName;

    @Column(name = "description", length = 100)
    String productDescription;

    @Column(name = "sku", length = 100)
    String sku;

    /**
     * Scale 2 gives the column two decimal places, so a price such as 199.99 fits exactly.
     */
    @Column(name = "selling_price", precision = 38, scale = 2)
    BigDecimal sellingPrice;

    @Column(name = "manufacturer_in")
    String manufacturerIn;

    @Column(name = "stock_status")
    Boolean stockStatus;

    @Column(name = "status")
    @NotNull(message = "Status is mandatory")
    Short status;

    @Column(name = "quantity")
    Integer quantity;

    /**
     * Being primitive, it defaults to false and is never null, unlike the Boolean flags.
     */
    @Column(name = "is_configure")
    boolean configure;

    @Column(name = "hsn_code", length = 10)
    String hsnCode;

    @Column(name = "selling_uom", length = 10)
    String sellingUOM;

    @Column(name = "no_unit_in_box")
    Integer noUnitInBox;

    @Column(name = "weight_status")
    Boolean weightStatus;

    @Column(name = "sp_per_unit")
    BigDecimal spPerUnit;

    @Column(name = "weight")
    Double weight;

    /**
     * Categories load together with the product and are stored as rows of the side table joined on
     * product_id.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "catalog_product_categories_temp", joinColumns = @JoinColumn(name = "product_id"))
    @Column(name = "category")
    private List<CategoryManagerTemp> categories;

    /**
     * The store side owns the link through its products field, and orphan removal deletes a store
     * row on flush once it is dropped from this list.
     */
    @OneToMany(mappedBy = "products", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    List<OrganizationStoreEntityTemp> stores;

    @Column(name = "sp_inclusive_tax") // Sale Price Inclusive Tax
    Boolean spInclusiveTax;

    @Column(name = "min_order_quantity")
    Integer minOrderQuantity;

    @ElementCollection(targetClass = String.class, fetch = FetchType.EAGER)
    @CollectionTable(name = "catalog_products_temp_comment", joinColumns = @JoinColumn(name = "product_id"))
    @Column(name = "comment")
    List<String> comment;

    /**
     * This loads lazily, so reading it outside an open persistence context can fail.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "import_id")
    Import anImport;

    @Column(name = "min_selling_price", precision = 38, scale = 2)
    BigDecimal minSellingPrice;

    @Column(name = "purchase_price", precision = 38, scale = 2)
    BigDecimal purchasePrice;

}
