/*
 * Maps one catalog_products row as a JPA entity that is also serialized to JSON. Plain columns
 * hold codes, prices, stock flags and audit data, and many-to-one links point to organization,
 * brand, weight unit and tax class rows. Categories sit in their own collection table and load
 * eagerly along with stores. Attributes, images and videos are lazy inverse sides whose child rows
 * own the foreign key.
 */
package com.dorvenex.api.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonManagedReference;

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
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Entity
@Table(name = "catalog_products")
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
@Data
@AllArgsConstructor
@NoArgsConstructor
public class Products {

    // IDENTITY leaves the id null until the database assigns it on insert.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "product_id")
    private Long productId;

    @ManyToOne
    @JoinColumn(name = "organization_id")
    private Organization organization;

    @ManyToOne
    @JoinColumn(name = "brand_id")
    private Brand brand;

    @Column(name = "code", length = 100)
    private String productCode;

    @Column(name = "bar_code", length = 100)
    private String barCode;

    @Column(name = "name", length = 50)
    private String productName;

    @Column(name = "description", length = 100)
    private String productDescription;

    @Column(name = "sku", length = 100)
    private String sku;

    // Precision 38 with scale 2 allows 36 digits before the point and two after, for example
    // 1234.50.
    @Column(name = "selling_price", precision = 38, scale = 2)
    private BigDecimal sellingPrice;

    @Column(name = "manufacturer_in")
    private String manufacturerIn;

    @Column(name = "stock_status")
    private Boolean stockStatus;

    @Column(name = "status")
    private Short status;

    @Column(name = "quantity")
    private Integer quantity;

    // This is a primitive, so it reads false rather than null when unset, unlike the Boolean
    // flags.
    @Column(name = "is_configure")
    private boolean configure;

    @Column(name = "hsn_code", length = 10)
    private String hsnCode;

    // Joins on the Weight row's name column instead of its key, so selling_uom stores the unit
    // name.
    @ManyToOne
    @JoinColumn(name = "selling_uom", referencedColumnName = "name")
    private Weight sellingUOM;

    @Column(name = "no_unit_in_box")
    private Integer noUnitInBox;

    @Column(name = "weight_status")
    private Boolean weightStatus;

    @Column(name = "sp_per_unit")
    private BigDecimal spPerUnit;

    @Column(name = "weight")
    private Double weight;

    // Each entry is one catalog_product_categories row keyed by product_id, and all entries load
    // with the product.
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "catalog_product_categories", joinColumns = @JoinColumn(name = "product_id"))
    @Column(name = "category")
    private List<CategoryManager> categories;

    // The store's products field owns the foreign key, so adding to this list alone stores no
    // link. Jackson writes this side of the managed/back pair.
    @OneToMany(mappedBy = "products", fetch = FetchType.EAGER)
    @JsonManagedReference
    private List<OrganizationStoreEntity> stores = new ArrayList<>();

    @Column(name = "sp_inclusive_tax")
    private Boolean spInclusiveTax;

    // TIMESTAMP keeps both the date and the time of day.
    @Column(name = "created_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdOn;

    @Column(name = "created_by")
    private Integer createdBy;

    @Column(name = "modified_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date modifiedOn;

    @Column(name = "modified_by")
    private Integer modifiedBy;

    @Column(name = "deleted_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date deletedOn;

    @Column(name = "deleted_by")
    private Integer deletedBy;

    @Column(name = "min_order_quantity")
    private Integer minOrderQuantity;

    // Lazy by default. Ignoring product in each child's JSON stops serialization from looping back
    // here, and images and videos below follow the same pattern.
    @OneToMany(mappedBy = "product")
    @JsonIgnoreProperties({"handler", "hibernateLazyInitializer", "product"})
    private List<ProductAttribute> productAttributes = new ArrayList<>();

    @OneToMany(mappedBy = "product")
    @JsonIgnoreProperties({"handler", "hibernateLazyInitializer", "product"})
    private List<ProductImage> productImages = new ArrayList<>();

    @OneToMany(mappedBy = "product")
    @JsonIgnoreProperties({"handler", "hibernateLazyInitializer", "product"})
    private List<ProductVideo> productVideos = new ArrayList<>();

    @ManyToOne
    @JoinColumn(name = "tax_class_id")
    private TaxClass taxClass;

    @Column(name = "min_selling_price", precision = 38, scale = 2)
    private BigDecimal minSellingPrice;

    @Column(name = "purchase_price", precision = 38, scale = 2)
    private BigDecimal purchasePrice;
}
