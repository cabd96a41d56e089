/*
 * JPA entity for one row of order_products: a line item joining an order to a product under a
 * composite key, plus the store, an optional promotion and the item's own quantity, price,
 * discount and tax columns. Lombok generates the accessors, equals/hashCode and both constructors.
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

@Data
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name="order_products")
public class OrderProducts {

    @EmbeddedId
    private OrderProductsKeyId id ;

    @ManyToOne
    @MapsId("orderKeyId")
    @JoinColumn(name ="orderKeyId")
    private Order order;

    @ManyToOne
    @JoinColumn(name ="storeKeyId")
    private OrganizationStore store;

    @ManyToOne
    @MapsId("productKeyId")
    @JoinColumn(name ="productKeyId")
    private Products products;

    @Column(name ="quantity")
    private Integer quantity ;

    @Column(name ="weight")
    private Double weight ;

    /**
     * sku, name and description are stored in this row alongside the products link.
     */
    @Column(name = "sku", length = 100)
    private String sku;

    @Column(name = "name", length = 50)
    private String productName;

    @Column(name = "description", length = 100)
    private String productDescription;

    @Column(name = "selling_price")
    private BigDecimal sellingPrice;

    @Column(name = "promotion_amount")
    private BigDecimal promotionAmount;

    @Column(name = "promotion_percentage")
    private BigDecimal promotionPercentage;

    @Column(name = "sellingPriceCurrency")
    private String sellingPriceCurrency;

    @Column(name = "sellingUOM")
    private String sellingUOM;

    @Column(name = "actualSellingPrice")
    private BigDecimal actualSellingPrice;

    @ManyToOne
    @JoinColumn(name = "promotionKeyId")
    private ProductPromotion promotion;

    @Column(name = "createdOn")
    private Date createdOn;

    @Column(name = "discountPercentage")
    private BigDecimal discountPercentage;

    @Column(name = "discountAmount")
    private BigDecimal discountAmount;

    @Column(name = "taxRate")
    private BigDecimal taxRate;

    @Column(name = "netAmount")
    private BigDecimal netAmount;

    @Column(name = "displayAmount")
    private BigDecimal displayAmount;

    @Column(name = "expectedDeliveryDate")
    private Date expectedDeliveryDate;

    @Column(name = "cartSessionID")
    private Long cartSessionID;

    @Column(name = "cgstRate")
    private Double cgstRate;

    @Column(name = "sgstRate")
    private Double sgstRate;

    @Column(name = "igstRate")
    private Double igstRate;

    @Column(name = "spInclusiveTax")
    private Boolean spInclusiveTax;

    @Column(name = "tax2Rate")
    private Double tax2Rate;

    /**
     * The string is the database column name as it stands; editing it changes which column is read
     * and written.
     */
    @Column(name = "orignalPrice")
    private BigDecimal orignalPrice;

    @Column(name = "taxableAmount")
    private BigDecimal taxableAmount;

    /**
     * These tax amounts are Double while the price and discount fields are BigDecimal, so
     * arithmetic mixing them needs a conversion.
     */
    @Column(name = "cgstAmount")
    private Double cgstAmount;

    @Column(name = "sgstAmount")
    private Double sgstAmount;

    @Column(name = "igstAmount")
    private Double igstAmount;

    @Column(name = "tax2Amount")
    private Double tax2Amount;


    @Column(name = "promoDiscountAmount")
    private BigDecimal promoDiscountAmount;



}
