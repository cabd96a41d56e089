/*
 * Maps a named store type that belongs to one organization. Lombok supplies accessors and
 * constructors, and Jackson skips the Hibernate proxy fields when a lazily loaded instance is
 * serialized.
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
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A store type name defined per organization.
 */
@Entity
@Table(name = "store_types")
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class StoreType {

    // Generated by the database identity column on insert.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "type_id")
    private Integer typeId;

    @Column(name = "type")
    private String type;

    // A many-to-one with default eager fetch; the mapping declares no uniqueness of type names per
    // organization.
    @ManyToOne
    @JoinColumn(name = "organization_id")
    private Organization organization;
}
