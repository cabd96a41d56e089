/*
 * Maps catalog_master_categories with only its database-generated id; no other column of that
 * table is read or written through this class.
 */
package com.dorvenex.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A platform-wide product category.
 */
@Entity
@Table(name = "catalog_master_categories")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class MasterCategory {

    /**
     * Integer wrapper, null until the database assigns it on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "master_category_id")
    private Integer masterCategoryId;
}
