/*
 * Maps organization_stores: identity, type, address, coordinates, image and audit columns of a
 * store owned by one organization. Two separate ManyToOne links both point at Organization, the
 * owner through organization_key_id and a merchant through merchant_id; with StoreType, all three
 * load eagerly by JPA default. JsonIgnoreProperties drops Hibernate proxy internals when a lazy
 * reference to a store is serialized.
 */
package com.dorvenex.api.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

/**
 * A store of an organization, optionally run for a merchant organization.
 */
@Entity
@Table(name = "organization_stores")
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class OrganizationStore {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "store_key_id")
    private Integer storeKeyId;

    @ManyToOne
    @JoinColumn(name = "organization_key_id")
    private Organization organization;

    // Holds a whole Organization entity, loaded eagerly and joined through merchant_id; the join
    // column is nullable by default.
    @ManyToOne
    @JoinColumn(name = "merchant_id")
    private Organization merchantId;

    // A primitive flag stored beside the merchant link; it defaults to false, and nothing here
    // ties it to merchantId being set.
    @Column(name = "merchant_in")
    private boolean merchantIn;

    @Column(name = "store_unique_name")
    private String storeUniqueName;

    @Column(name = "store_display_name")
    private String storeDisplayName;

    @Column(name = "store_unique_id")
    private String storeUniqueId;

    @ManyToOne
    @JoinColumn(name = "store_type_id")
    private StoreType storeType;

    @Column(name = "store_category")
    private String storeCategory;

    @Column(name = "address")
    private String address;

    @Column(name = "city")
    private String city;

    @Column(name = "state")
    private String state;

    @Column(name = "country")
    private String country;

    @Column(name = "postal_code")
    private String postalCode;

    // Coordinates are stored as text, so the mapping gives them no numeric type or range check.
    @Column(name = "latitude")
    private String latitude;

    @Column(name = "longitude")
    private String longitude;

    @Column(name = "image_url")
    private String imageURL;

    // Primitive boolean and short default to false and 0 on a new store, so neither can be null.
    @Column(name = "enable")
    private boolean enable;

    @Column(name = "status")
    private short status;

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
}
