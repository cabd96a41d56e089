/*
 * Maps catalog_categories; each category belongs to one organization and may point to a parent
 * category in the same table, forming a hierarchy.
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
 * A product category of one organization, optionally below a parent category.
 */
@Entity
@Table(name = "catalog_categories")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class CategoryManager {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "category_id")
    private Integer categoryId;

    @ManyToOne
    @JoinColumn(name = "organization_id")
    private Organization organization;

    @Column(name = "name")
    private String name;

    /**
     * A plain string, not a link to a CategoryLabel row.
     */
    @Column(name = "label")
    private String label;

    @Column(name = "description")
    private String description;

    @Column(name = "image_url")
    private String imageURL;

    /**
     * Primitive short, so an unset status reads as 0.
     */
    @Column(name = "status")
    private short status;

    /**
     * Null for a top-level category; as an eager ManyToOne, loading a category also loads every
     * ancestor up the chain, and Lombok's equals, hashCode and toString walk that chain too.
     */
    @ManyToOne
    @JoinColumn(name = "parent_category_id")
    private CategoryManager parentCategory;

    /**
     * Audit columns use java.util.Date with TIMESTAMP to keep date and time; the acting users are
     * plain Integer ids, not links.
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
