/*
 * Maps one row of the tax_class table to a JPA entity, with Lombok generating the accessors,
 * equals, hashCode, toString and both constructors.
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
import lombok.ToString;

@Entity
@Table(name = "tax_class")
@AllArgsConstructor
@NoArgsConstructor
@Data
@ToString
public class TaxClass {
    /**
     * The database assigns this key through an identity column on insert, so it stays null on a
     * new instance until it is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "tax_class_id")
    private Integer taxClassId;

    @Column(name = "class_name", nullable = false)
    private String className;

    @Column(name = "hsn_code", length = 10)
    private String hsnCode;

    @Column(name = "tax_rate")
    private Double taxRate;

    @Column(name = "class_type", nullable = false)
    private String classType;

}
