/*
 * Maps catalog_product_attributes: each row belongs to one product and holds a SKU, a price and a
 * list of name and value pairs stored in catalog_product_attribute_values.
 */
package com.dorvenex.api.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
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
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.math.BigDecimal;
import java.util.List;

/**
 * One variant of a product, identified by its own SKU, with its attribute values and price.
 */
@Entity
@Table(name = "catalog_product_attributes")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ProductAttribute {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "attribute_id")
    private Long attributeId;

    /**
     * Left out of JSON, toString, equals and hashCode, so a variant serializes and compares
     * without its product.
     */
    @JsonIgnore
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    @ManyToOne
    @JoinColumn(name = "product_id")
    private Products product;

    /**
     * unique=true adds a unique constraint when the schema is generated, so a second variant with
     * the same SKU then fails on insert.
     */
    @Column(name = "sku", unique = true)
    private String sku;

    @Column(name = "price", precision = 38, scale = 2)
    private BigDecimal price;

    /**
     * Loaded eagerly with the variant, one row per pair keyed by attribute_id.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "catalog_product_attribute_values", joinColumns = @JoinColumn(name = "attribute_id"))
    private List<AttributeValue> attribute;
}
