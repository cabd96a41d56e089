/*
 * Maps catalog_categories_temp, a staging row holding a category name, a comment and a nullable
 * status for one import.
 */
package com.dorvenex.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A category named in a product import, staged until the import is approved.
 */
@Entity
@Table(name = "catalog_categories_temp")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class CategoryManagerTemp {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "category_id")
    private Integer categoryId;

    @Column(name = "name")
    private String name;

    @Column(name = "comment")
    private String comment;

    /**
     * Short wrapper, so null is possible before a status is assigned.
     */
    @Column(name = "status")
    private Short status;

    /**
     * Lazy, so the import row is only queried when this field is read while the persistence
     * context is open.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "import_id")
    private Import anImport;
}
