/*
 * Maps catalog_product_parameters: a parameter's name, description, value and status for one
 * organization, linked to categories through the join table catalog_product_parameter_categories.
 * The category list loads eagerly, and each CategoryManager brings its organization and parent
 * chain with it by default.
 */
package com.dorvenex.api.entity;

import jakarta.persistence.Column;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A named product parameter of one organization, offered for products of the linked categories.
 */
@Entity
@Table(name = "catalog_product_parameters")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ProductParameters {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "parameter_id")
    private Long parameterId;

    @ManyToOne
    @JoinColumn(name = "organization_id")
    private Organization organization;

    @Column(name = "name")
    private String name;

    @Column(name = "description")
    private String description;

    @Column(name = "value")
    private String value;

    /**
     * The initializer gives a parameter built with the no-arg constructor an empty list, so adding
     * categories there needs no null check; the all-args constructor replaces it with whatever is
     * passed. Removing an entry deletes only the join row.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "catalog_product_parameter_categories",
            joinColumns = @JoinColumn(name = "parameter_id"),
            inverseJoinColumns = @JoinColumn(name = "category_id"))
    private List<CategoryManager> categories = new ArrayList<>();

    /**
     * Primitive, 0 until set.
     */
    @Column(name = "status")
    private short status;

    /**
     * Date with TIMESTAMP keeps the time of day; the acting users are Integer ids.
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
