/*
 * Maps a promotion and the places and goods it applies to onto JPA tables. Scalar settings sit in
 * the promotion table. States, cities and category names are plain string collections in their own
 * tables, each keyed by a promotionId column. Stores and products are entities linked through join
 * tables keyed by promotion_id. Every collection is fetched eagerly, so a loaded promotion carries
 * all its scope lists even after its session closes, for example during JSON serialization. Lombok
 * generates accessors, equals, hashCode and both constructors, and the all-args constructor takes
 * the fields in declaration order.
 */
package com.dorvenex.api.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * A promotion of an organization, scoped to stores, cities, states or a country and to products or category names.
 */
@Entity
@Table(name = "promotion")
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class ProductPromotion {

    // The database identity column fills the key on insert, so a new promotion has a null
    // promotionId until it is persisted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "promotion_id")
    private Integer promotionId;

    // Owning organization; a many-to-one is fetched eagerly by default, so it loads together with
    // the promotion.
    @ManyToOne
    @JoinColumn(name = "organization_id")
    private Organization organization;

    @Column(name = "promotion_code")
    private String promotionCode;

    @Column(name = "promotion_name")
    private String promotionName;

    @Column(name = "description")
    private String description;

    @Column(name = "image_url")
    private String imageURL;

    @Column(name = "promotion_type")
    private String promotionType;

    @Column(name = "flag_type")
    private String flagType;

    // Scope is a plain string, and the mapping does not tie it to which of country, state, city or
    // store is filled, so any combination of them can be set at once.
    @Column(name = "scope")
    private String scope;

    // The validity window is stored as full timestamps in two separate nullable columns.
    @Column(name = "valid_from")
    @Temporal(TemporalType.TIMESTAMP)
    private Date validFrom;

    @Column(name = "valid_till")
    @Temporal(TemporalType.TIMESTAMP)
    private Date validTill;

    @Column(name = "country")
    private String country;

    // This collection table's join column is promotionId, unlike promotion_id in the store and
    // product join tables; a schema change must keep each table's own column name.
    @ElementCollection(targetClass = String.class, fetch = FetchType.EAGER)
    @CollectionTable(name = "promotion_state", joinColumns = @JoinColumn(name = "promotionId"))
    @Column(name = "state")
    private List<String> state;

    @ElementCollection(targetClass = String.class, fetch = FetchType.EAGER)
    @CollectionTable(name = "promotion_city", joinColumns = @JoinColumn(name = "promotionId"))
    @Column(name = "city")
    private List<String> city;

    // Removing a store from this list deletes only its promotion_store row, not the store itself.
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "promotion_store",
            joinColumns = @JoinColumn(name = "promotion_id"),
            inverseJoinColumns = @JoinColumn(name = "store_key_id"))
    private List<OrganizationStore> store;

    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "promotion_product",
            joinColumns = @JoinColumn(name = "promotion_id"),
            inverseJoinColumns = @JoinColumn(name = "product_id"))
    private List<Products> product;

    // Categories are held as name strings, not as links to category rows.
    @ElementCollection(targetClass = String.class, fetch = FetchType.EAGER)
    @CollectionTable(name = "promotion_product_categories", joinColumns = @JoinColumn(name = "promotionId"))
    @Column(name = "categories")
    private List<String> categories;

    // This is a primitive boolean, so a new promotion starts as false and the field cannot hold
    // null.
    @Column(name = "bill_amount_based")
    private boolean billAmountBased;

    @Column(name = "bill_amount_from")
    private BigDecimal billAmountFrom;

    @Column(name = "bill_amount_to")
    private BigDecimal billAmountTo;

    // Amount, percentage and points are independent nullable columns; the mapping does not require
    // that only one of them is set.
    @Column(name = "promotion_amount")
    private BigDecimal promotionAmount;

    @Column(name = "promotion_percentage")
    private BigDecimal promotionPercentage;

    @Column(name = "promotion_points")
    private Integer promotionPoints;

    // Short status code; its values are not defined in this class.
    @Column(name = "status")
    private Short status;

    @Column(name = "created_type")
    private Short createdType;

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

    // deletedOn and deletedBy record a deletion in the row itself.
    @Column(name = "deleted_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date deletedOn;

    @Column(name = "deleted_by")
    private Integer deletedBy;
}
