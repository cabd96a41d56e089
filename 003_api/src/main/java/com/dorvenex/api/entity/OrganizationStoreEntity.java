/*
 * Maps one row of catalog_product_stores, which records a product's listing at a store. Each row
 * holds a selling price, status, quantity, merchant and tax rates. Its composite key of store and
 * product ids is filled from the two linked entities.
 */
package com.dorvenex.api.entity;

import com.fasterxml.jackson.annotation.JsonBackReference;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MapsId;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.math.BigDecimal;

@Entity @Table(name = "catalog_product_stores") @Data @NoArgsConstructor
@AllArgsConstructor
public class OrganizationStoreEntity
{

    @EmbeddedId private OrganizationStoreEntityId organizationStoreEntityId;

    // Mapping OrganizationStore from storeKeyId
    @ManyToOne(fetch = FetchType.EAGER)
    @MapsId("storeKeyId")
    @JoinColumn(name = "store_key_id")
    private OrganizationStore store;

    // Mapping Products from productId
    @ManyToOne(fetch = FetchType.EAGER)
    @MapsId("productId")
    @JoinColumn(name = "product_id")
    @JsonBackReference
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private Products products;

    @Column(name = "selling_price")
    private BigDecimal sellingPrice;

    @Column(name = "status")
    private Short status;

    @Column(name = "quantity")
    private Integer quantity;

    /**
     * Loaded eagerly with every row. Despite its name, this field holds the whole Organization
     * entity, not just its id.
     */
    @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "merchant_id")
    private Organization merchantId;

    /**
     * Primitive, so a newly built entity defaults to false rather than null.
     */
    @Column(name = "merchant_in") private boolean merchantIn;

    @Column(name = "cgst") private Double cgst;

    @Column(name = "sgst") private Double sgst;

}
