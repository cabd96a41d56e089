/*
 * Maps one row of shopping_cart_products, which stands for a single product in a single cart and
 * is identified by a composite key of cart and product ids. Besides the links to cart and product,
 * each row stores the line's price, discount, promotion, tax rates and amounts, stock flag and
 * owning session. Lombok generates the accessors, constructors, equals, hashCode and toString.
 */
package com.dorvenex.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MapsId;
import jakarta.persistence.Table;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.util.Date;

@Entity
@Data
@AllArgsConstructor
@NoArgsConstructor
@Table(name = "shopping_cart_products")
public class ShoppingCartProducts {

  @EmbeddedId
  private ShoppingCartProductsKey id;

  @ManyToOne
  @MapsId("cartKeyId")
  @JoinColumn(name = "cartKeyId")
  private ShoppingCart shoppingCart;

  @ManyToOne
  @MapsId("productKeyId")
  @JoinColumn(name ="productKeyId")
  private Products product;

  @Column(name ="quantity", precision = 10, scale = 2)
  private Integer quantity;

  @Column(name="sellingPriceCurrency", length=10)
  private String sellingPriceCurrency;

  @Column(name="sellingUOM", length=20)
  private String sellingUOM;

  @Column(name="actualSellingPrice")
  private BigDecimal actualSellingPrice;

  /**
   * The promotion link is not part of the key, and its join column is nullable by default, so a
   * line may have no promotion.
   */
  @ManyToOne
  @JoinColumn(name="promotionKeyId")
  private ProductPromotion promotion;

  @Column(name="discountPercentage")
  private BigDecimal discountPercentage;

  @Column(name="discountAmount")
  private BigDecimal discountAmount;

  @Column(name="totalAmount")
  private BigDecimal totalAmount;

  @Column(name="createdOn")
  private Date createdOn;

  @Column(name="cgstRate")
  private Double cgstRate;

  @Column(name="sgstRate")
  private Double sgstRate;

  @Column(name="igstRate")
  private Double igstRate;

  @Column(name="spInclusiveTax")
  private Boolean spInclusiveTax;

  @Column(name="tax2Rate")
  private Double tax2Rate;

  /**
   * This is a primitive boolean, so an unset value is false and never null, unlike the Boolean
   * spInclusiveTax.
   */
  @Column(name="inStock")
  private  boolean inStock;

  @Column(name="orignalPrice")
  private  BigDecimal orignalPrice;

  @Column(name="taxableAmount")
  private BigDecimal taxableAmount;

  @Column(name="cgstAmount")
  private Double cgstAmount;

  @Column(name="sgstAmount")
  private Double sgstAmount;

  @Column(name="igstAmount")
  private Double igstAmount;

  @Column(name="tax2Amount")
  private Double tax2Amount;

  @Column(name="displayAmount")
  private BigDecimal displayAmount;

  @ManyToOne
  @JoinColumn(name="sessionID")
  private SessionHistory sessionHistory;

  @Column(name="promoDiscountAmount")
  private BigDecimal promoDiscountAmount;

  // Note: Lombok is used to generate getters and setters
}
