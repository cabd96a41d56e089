/*
 * Maps catalog_brands, each row owned by one organization and optionally linked to a master brand;
 * the two ManyToOne links carry no fetch setting, so JPA loads both eagerly with the brand.
 */
package com.dorvenex.api.entity;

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
 * A product brand of one organization, either its own or taken from a master brand.
 */
@Entity
@Table(name = "catalog_brands")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class Brand {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "brand_id")
    private Integer brandId;

    @ManyToOne
    @JoinColumn(name = "organization_id")
    private Organization organization;

    @Column(name = "name")
    private String name;

    @Column(name = "description")
    private String description;

    @Column(name = "image_url")
    private String imageURL;

    /**
     * A primitive, so a brand built with the no-arg constructor has status 0, never null.
     */
    @Column(name = "status")
    private short status;

    /**
     * Lombok generates isMaster and setMaster for this flag; it is stored apart from masterBrand,
     * and nothing in the mapping keeps the two consistent.
     */
    @Column(name = "is_master")
    private boolean master;

    @ManyToOne
    @JoinColumn(name = "master_brand_id")
    private MasterBrand masterBrand;

    /**
     * Temporal TIMESTAMP keeps both date and time of day in the java.util.Date audit columns.
     */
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
