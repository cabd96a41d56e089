/*
 * Maps organization_store_coupons: one coupon per row with its organization, code, dates, amount
 * or percentage, bill-amount range and flags. Its scope lists live in side tables keyed by
 * coupon_key_id; coupon_state, coupon_city and coupon_categories hold plain strings, while
 * coupon_store and coupon_product join to store and product rows. These five collections use JPA's
 * default lazy loading, so they must be read while the persistence context is still open.
 */
package com.dorvenex.api.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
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
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * A coupon of an organization, scoped to stores, cities, states or a country and to products or
 * category names; its lazy collections stay out of equals, hashCode and toString.
 */
@Entity
@Table(name = "organization_store_coupons")
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class OrganizationStoreCoupons {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "coupon_key_id")
    private Long couponKeyId;

    @ManyToOne
    @JoinColumn(name = "organization_id")
    private Organization organization;

    @Column(name = "coupon_name")
    private String couponName;

    @Column(name = "coupon_code")
    private String couponCode;

    @Column(name = "coupon_description")
    private String couponDescription;

    @Column(name = "coupon_type")
    private String couponType;

    @Column(name = "image_url")
    private String imageURL;

    // TIMESTAMP keeps the time of day, so a coupon's validity window can start and end mid-day.
    @Column(name = "coupon_start_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date couponStartDate;

    @Column(name = "coupon_end_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date couponEndDate;

    // Both a percentage and an amount column exist; nothing in the mapping enforces that only one
    // is filled.
    @Column(name = "coupon_percentage")
    private BigDecimal couponPercentage;

    @Column(name = "coupon_amount")
    private BigDecimal couponAmount;

    // Primitive flag, false by default; billAmountFrom and billAmountTo are nullable BigDecimals,
    // so either end of the range can be null.
    @Column(name = "bill_amount_based")
    private boolean billAmountBased;

    @Column(name = "bill_amount_from")
    private BigDecimal billAmountFrom;

    @Column(name = "bill_amount_to")
    private BigDecimal billAmountTo;

    @Column(name = "can_be_clubbed")
    private boolean canBeClubbed;

    @Column(name = "flag_type")
    private String flagType;

    @Column(name = "scope")
    private String scope;

    @Column(name = "country")
    private String country;

    // Each element is one row of coupon_state; a List without an order column maps as a bag, so
    // duplicates are kept and order is not guaranteed.
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    @ElementCollection
    @CollectionTable(name = "coupon_state", joinColumns = @JoinColumn(name = "coupon_key_id"))
    @Column(name = "state")
    private List<String> state;

    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    @ElementCollection
    @CollectionTable(name = "coupon_city", joinColumns = @JoinColumn(name = "coupon_key_id"))
    @Column(name = "city")
    private List<String> city;

    // Join rows in coupon_store link to OrganizationStore by store_key_id; removing a store from
    // this list deletes only the join row, not the store.
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    @ManyToMany
    @JoinTable(name = "coupon_store",
            joinColumns = @JoinColumn(name = "coupon_key_id"),
            inverseJoinColumns = @JoinColumn(name = "store_key_id"))
    private List<OrganizationStore> store;

    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    @ManyToMany
    @JoinTable(name = "coupon_product",
            joinColumns = @JoinColumn(name = "coupon_key_id"),
            inverseJoinColumns = @JoinColumn(name = "product_id"))
    private List<Products> product;

    // Category names are kept as strings, not as links to CategoryManager, so renaming a category
    // leaves these values unchanged.
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    @ElementCollection
    @CollectionTable(name = "coupon_categories", joinColumns = @JoinColumn(name = "coupon_key_id"))
    @Column(name = "categories")
    private List<String> categories;

    // Primitive shorts, so a new coupon starts with couponStatus and createdType at 0.
    @Column(name = "coupon_status")
    private short couponStatus;

    // A boolean deleted flag sits beside deletedOn and deletedBy; the mapping does not tie them
    // together.
    @Column(name = "deleted")
    private boolean deleted;

    @Column(name = "created_type")
    private short createdType;

    @Column(name = "created_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdOn;

    @Column(name = "created_by")
    private Long createdBy;

    @Column(name = "modified_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date modifiedOn;

    @Column(name = "modified_by")
    private Long modifiedBy;

    @Column(name = "deleted_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date deletedOn;

    @Column(name = "deleted_by")
    private Long deletedBy;
}
