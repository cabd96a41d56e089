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
 * A unit of measure products are sold in, such as Kilogram with unit kg.
 */
@Entity
@Table(name = "weight")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class Weight {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "weight_id")
    private Integer weightId;

    /**
     * The database rejects a second weight with the same name; the unit may repeat.
     */
    @Column(name = "name", unique = true)
    private String name;

    @Column(name = "unit")
    private String unit;
}
