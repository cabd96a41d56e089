/*
 * Maps catalog_category_labels, pairing a label name with the organization that owns it.
 */
package com.dorvenex.api.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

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
 * A category label of one organization.
 */
@Entity
@Table(name = "catalog_category_labels")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class CategoryLabel {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "label_id")
    private Long labelId;

    /**
     * Left out of JSON in both directions, so a serialized label shows only its id and name, and
     * an organization in posted JSON is ignored.
     */
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "organization_id")
    private Organization organization;

    @Column(name = "name")
    private String name;
}
