/*
 * Maps catalog_master_brands, a brand with name, description, image URL and status but no owning
 * organization; Brand rows point here through masterBrand.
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
 * A platform-wide brand that organizations can take over as their own.
 */
@Entity
@Table(name = "catalog_master_brands")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class MasterBrand {

    /**
     * Assigned by the database on insert; null before the first save.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "master_brand_id")
    private Integer masterBrandId;

    @Column(name = "name")
    private String name;

    @Column(name = "description")
    private String description;

    @Column(name = "image_url")
    private String imageURL;

    /**
     * Primitive, so a new master brand has status 0 unless set.
     */
    @Column(name = "status")
    private short status;
}
