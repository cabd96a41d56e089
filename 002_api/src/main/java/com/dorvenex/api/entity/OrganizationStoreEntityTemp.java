/*
 * JPA entity for one row of catalog_product_stores_temp, tying a store to a temporary product
 * under a composite key, with price, status, quantity, merchant, tax and import data for that
 * pairing.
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

@Entity
@AllArgsConstructor
@NoArgsConstructor
@Data
@Table(name = "catalog_product_stores_temp")
public class OrganizationStoreEntityTemp {

  @EmbeddedId private OrganizationStoreEntityIdTemp organizationStoreEntityIdTemp;

  @ManyToOne(fetch = FetchType.EAGER)
  @MapsId("storeKeyId")
  @JoinColumn(name = "store_key_id")
  private OrganizationStore store;

  /**
   * Jackson skips this back reference when serializing, and Lombok's toString, equals and hashCode
   * leave it out.
   */
  @ManyToOne(fetch = FetchType.EAGER)
  @MapsId("productId")
  @JoinColumn(name = "product_id")
  @JsonBackReference
  @ToString.Exclude
  @EqualsAndHashCode.Exclude
  private ProductsTemp products;

  @Column(name = "selling_price")
  private BigDecimal sellingPrice;

  @Column(name = "status")
  private Short status;

  @Column(name = "quantity")
  private Integer quantity;

  @ManyToOne(fetch = FetchType.EAGER)
  @JoinColumn(name = "merchant_id")
  private Organization merchantId;

  @Column(name = "merchant_in")
  private boolean merchantIn;

  @Column(name = "cgst")
  private Double cgst;

  @Column(name = "sgst")
  private Double sgst;

  /**
   * Unlike the other associations this is lazy, so the import is loaded only when first accessed.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "import_id")
  private Import anImport;
}
