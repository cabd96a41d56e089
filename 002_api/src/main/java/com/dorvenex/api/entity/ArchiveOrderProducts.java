/*
 * Maps one row of the archive_order_products table: a product line of an order, with its store,
 * quantity, price, discount and tax figures. The row is identified by an embedded composite key
 * whose order and product parts come from the two @MapsId associations, while store and promotion
 * are plain foreign keys outside the key. Otherwise the class only holds state: the constructors
 * and setters store values without checks, and equals, hashCode and toString each read all 29
 * fields in a fixed order, associated entities included.
 */
package com.dorvenex.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MapsId;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.Date;

@Entity
@Table(name = "archive_order_products")
public class ArchiveOrderProducts {
    @EmbeddedId
    private OrderProductsKeyId id;

    @ManyToOne
    @MapsId("orderKeyId")
    @JoinColumn(name = "orderKeyId")
    private ArchiveOrder order;

    /**
     * Store of the line, not part of the key. The association keeps the default optional setting,
     * so a null store writes NULL to storeKeyId.
     */
    @ManyToOne
    @JoinColumn(name = "storeKeyId")
    private OrganizationStore store;

    @ManyToOne
    @MapsId("productKeyId")
    @JoinColumn(name = "productKeyId")
    private Products products;

    /**
     * Count of the product on this line. As an Integer it may be null, and nothing in this class
     * rejects zero or negative values.
     */
    @Column(name = "quantity")
    private Integer quantity;

    @Column(name = "sellingPriceCurrency")
    private String sellingPriceCurrency;

    /**
     * Unit of measure for the price, stored as free text with no check against any list.
     */
    @Column(name = "sellingUOM")
    private String sellingUOM;

    /**
     * BigDecimal column with no precision or scale declared, so its size is left to the provider
     * default or the existing schema. The same holds for the other undeclared BigDecimal columns.
     */
    @Column(name = "actualSellingPrice")
    private BigDecimal actualSellingPrice;

    /**
     * Optional promotion of the line; null writes NULL to promotionKeyId. The promotion amount is
     * held separately in promoDiscountAmount, and this class does not keep the two in step.
     */
    @ManyToOne
    @JoinColumn(name = "promotionKeyId")
    private ProductPromotion promotion;

    /**
     * java.util.Date is mutable and the getter returns this same instance, so a caller that
     * modifies the returned Date changes this entity's value. The same holds for
     * expectedDeliveryDate.
     */
    @Column(name = "createdOn")
    private Date createdOn;

    /**
     * discountPercentage and discountAmount are stored independently; nothing here derives one
     * from the other.
     */
    @Column(name = "discountPercentage")
    private BigDecimal discountPercentage;

    @Column(name = "discountAmount")
    private BigDecimal discountAmount;

    /**
     * Single tax rate held as BigDecimal, while the split rates below are Double, so the two kinds
     * follow different equality rules in equals.
     */
    @Column(name = "taxRate")
    private BigDecimal taxRate;

    /**
     * Net amount as supplied by the caller; this class never computes it from price, quantity,
     * discount or tax.
     */
    @Column(name = "netAmount")
    private BigDecimal netAmount;

    // Displayed Tax included amount for customer
    @Column(name = "displayAmount",precision = 11,scale = 2)
    private BigDecimal displayAmount;

    @Column(name = "expectedDeliveryDate")
    private Date expectedDeliveryDate;

    /**
     * Cart session the line came from, stored as a plain number and not as a relation.
     */
    @Column(name = "cartSessionID")
    private Long cartSessionID;

    /**
     * Rates are Double, and Double.equals compares bit patterns: in equals below, 0.0 and -0.0
     * count as different and NaN counts as equal to NaN. This applies to sgstRate, igstRate and
     * tax2Rate as well.
     */
    @Column(name = "cgstRate")
    private Double cgstRate;

    @Column(name = "sgstRate")
    private Double sgstRate;

    @Column(name = "igstRate")
    private Double igstRate;

    /**
     * Boolean wrapper, so it has three states: true, false, or null when unset.
     */
    @Column(name = "spInclusiveTax")
    private Boolean spInclusiveTax;

    @Column(name = "tax2Rate")
    private Double tax2Rate;

    /**
     * <p><code>orignalPrice</code> originalPrice of product without tax</p>
     * <p><code>taxableAmount</code> taxableAmount of product is calculated based Inclusive or Exclusive Tax Settings</p>
     **/
    @Column(name = "orignalPrice", precision = 11, scale = 2)
    private BigDecimal orignalPrice;

    /**
     * Precision 11 with scale 2 leaves at most nine digits before the decimal point: 123456789.99
     * fits, 1234567890.00 does not. How extra decimals are handled depends on the database.
     * displayAmount and orignalPrice carry the same limits.
     */
    @Column(name = "taxableAmount", precision = 11, scale = 2)
    private BigDecimal taxableAmount;

    /**
     * Tax amounts are Double, unlike the BigDecimal money fields. Converting between the two can
     * bring in binary rounding, since a value such as 0.1 has no exact double form.
     */
    @Column(name = "cgstAmount")
    private Double cgstAmount;

    @Column(name = "sgstAmount")
    private Double sgstAmount;

    @Column(name = "igstAmount")
    private Double igstAmount;

    @Column(name = "tax2Amount")
    private Double tax2Amount;

    /**
     * Promotion discount for the line, kept apart from discountAmount; this class does not combine
     * them.
     */
    @Column(name = "promoDiscountAmount")
    private BigDecimal promoDiscountAmount;

    /**
     * All-field constructor whose parameters follow the field declaration order. Several
     * neighbours share a type (three Double rates, four Double amounts, runs of BigDecimal), so
     * two swapped arguments still compile and land in the wrong columns. The id passed in should
     * match order and products.
     */
    public ArchiveOrderProducts(OrderProductsKeyId id, ArchiveOrder order, OrganizationStore store, Products products, Integer quantity, String sellingPriceCurrency, String sellingUOM, BigDecimal actualSellingPrice, ProductPromotion promotion, Date createdOn, BigDecimal discountPercentage, BigDecimal discountAmount, BigDecimal taxRate, BigDecimal netAmount, BigDecimal displayAmount, Date expectedDeliveryDate, Long cartSessionID, Double cgstRate, Double sgstRate, Double igstRate, Boolean spInclusiveTax, Double tax2Rate, BigDecimal orignalPrice, BigDecimal taxableAmount, Double cgstAmount, Double sgstAmount, Double igstAmount, Double tax2Amount, BigDecimal promoDiscountAmount) {
        this.id = id;
        this.order = order;
        this.store = store;
        this.products = products;
        this.quantity = quantity;
        this.sellingPriceCurrency = sellingPriceCurrency;
        this.sellingUOM = sellingUOM;
        this.actualSellingPrice = actualSellingPrice;
        this.promotion = promotion;
        this.createdOn = createdOn;
        this.discountPercentage = discountPercentage;
        this.discountAmount = discountAmount;
        this.taxRate = taxRate;
        this.netAmount = netAmount;
        this.displayAmount = displayAmount;
        this.expectedDeliveryDate = expectedDeliveryDate;
        this.cartSessionID = cartSessionID;
        this.cgstRate = cgstRate;
        this.sgstRate = sgstRate;
        this.igstRate = igstRate;
        this.spInclusiveTax = spInclusiveTax;
        this.tax2Rate = tax2Rate;
        this.orignalPrice = orignalPrice;
        this.taxableAmount = taxableAmount;
        this.cgstAmount = cgstAmount;
        this.sgstAmount = sgstAmount;
        this.igstAmount = igstAmount;
        this.tax2Amount = tax2Amount;
        this.promoDiscountAmount = promoDiscountAmount;
    }

    /**
     * No-argument constructor that the persistence provider needs to create instances when it
     * loads rows. Every field starts out null.
     */
    public ArchiveOrderProducts() {
    }

    /**
     * Returns the key object itself, so changes made to it through the returned reference affect
     * this entity.
     */
    public OrderProductsKeyId getId() {
        return id;
    }

    public ArchiveOrder getOrder() {
        return order;
    }

    public OrganizationStore getStore() {
        return store;
    }

    public Products getProducts() {
        return products;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public String getSellingPriceCurrency() {
        return sellingPriceCurrency;
    }

    public String getSellingUOM() {
        return sellingUOM;
    }

    public BigDecimal getActualSellingPrice() {
        return actualSellingPrice;
    }

    public ProductPromotion getPromotion() {
        return promotion;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public BigDecimal getDiscountPercentage() {
        return discountPercentage;
    }

    public BigDecimal getDiscountAmount() {
        return discountAmount;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public BigDecimal getNetAmount() {
        return netAmount;
    }

    public BigDecimal getDisplayAmount() {
        return displayAmount;
    }

    public Date getExpectedDeliveryDate() {
        return expectedDeliveryDate;
    }

    public Long getCartSessionID() {
        return cartSessionID;
    }

    public Double getCgstRate() {
        return cgstRate;
    }

    public Double getSgstRate() {
        return sgstRate;
    }

    public Double getIgstRate() {
        return igstRate;
    }

    /**
     * May return null, so unboxing it straight into a boolean throws NullPointerException when the
     * flag was never set.
     */
    public Boolean getSpInclusiveTax() {
        return spInclusiveTax;
    }

    public Double getTax2Rate() {
        return tax2Rate;
    }

    public BigDecimal getOrignalPrice() {
        return orignalPrice;
    }

    public BigDecimal getTaxableAmount() {
        return taxableAmount;
    }

    public Double getCgstAmount() {
        return cgstAmount;
    }

    public Double getSgstAmount() {
        return sgstAmount;
    }

    public Double getIgstAmount() {
        return igstAmount;
    }

    public Double getTax2Amount() {
        return tax2Amount;
    }

    public BigDecimal getPromoDiscountAmount() {
        return promoDiscountAmount;
    }

    public void setId(OrderProductsKeyId id) {
        this.id = id;
    }

    /**
     * Changing the order also changes the orderKeyId part of the derived key (see the order
     * field).
     */
    public void setOrder(ArchiveOrder order) {
        this.order = order;
    }

    public void setStore(OrganizationStore store) {
        this.store = store;
    }

    /**
     * Changing the product also changes the productKeyId part of the derived key.
     */
    public void setProducts(Products products) {
        this.products = products;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public void setSellingPriceCurrency(String sellingPriceCurrency) {
        this.sellingPriceCurrency = sellingPriceCurrency;
    }

    public void setSellingUOM(String sellingUOM) {
        this.sellingUOM = sellingUOM;
    }

    public void setActualSellingPrice(BigDecimal actualSellingPrice) {
        this.actualSellingPrice = actualSellingPrice;
    }

    public void setPromotion(ProductPromotion promotion) {
        this.promotion = promotion;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public void setDiscountPercentage(BigDecimal discountPercentage) {
        this.discountPercentage = discountPercentage;
    }

    public void setDiscountAmount(BigDecimal discountAmount) {
        this.discountAmount = discountAmount;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public void setNetAmount(BigDecimal netAmount) {
        this.netAmount = netAmount;
    }

    public void setDisplayAmount(BigDecimal displayAmount) {
        this.displayAmount = displayAmount;
    }

    public void setExpectedDeliveryDate(Date expectedDeliveryDate) {
        this.expectedDeliveryDate = expectedDeliveryDate;
    }

    public void setCartSessionID(Long cartSessionID) {
        this.cartSessionID = cartSessionID;
    }

    public void setCgstRate(Double cgstRate) {
        this.cgstRate = cgstRate;
    }

    public void setSgstRate(Double sgstRate) {
        this.sgstRate = sgstRate;
    }

    public void setIgstRate(Double igstRate) {
        this.igstRate = igstRate;
    }

    public void setSpInclusiveTax(Boolean spInclusiveTax) {
        this.spInclusiveTax = spInclusiveTax;
    }

    public void setTax2Rate(Double tax2Rate) {
        this.tax2Rate = tax2Rate;
    }

    public void setOrignalPrice(BigDecimal orignalPrice) {
        this.orignalPrice = orignalPrice;
    }

    public void setTaxableAmount(BigDecimal taxableAmount) {
        this.taxableAmount = taxableAmount;
    }

    public void setCgstAmount(Double cgstAmount) {
        this.cgstAmount = cgstAmount;
    }

    public void setSgstAmount(Double sgstAmount) {
        this.sgstAmount = sgstAmount;
    }

    public void setIgstAmount(Double igstAmount) {
        this.igstAmount = igstAmount;
    }

    public void setTax2Amount(Double tax2Amount) {
        this.tax2Amount = tax2Amount;
    }

    public void setPromoDiscountAmount(BigDecimal promoDiscountAmount) {
        this.promoDiscountAmount = promoDiscountAmount;
    }

    /**
     * Value equality over all 29 fields, returning false at the first field that differs. Two
     * nulls count as equal, null against a value does not, and associated entities are compared
     * with their own equals.
     */
    @Override
    public boolean equals(final Object o) {
        // The same reference is equal without comparing any field.
        if (o == this) return true;
        // instanceof is false for null, so a null argument returns false here.
        if (!(o instanceof ArchiveOrderProducts)) return false;
        final ArchiveOrderProducts other = (ArchiveOrderProducts) o;
        // canEqual lets a subclass that overrides it refuse equality with plain instances, so
        // a.equals(b) and b.equals(a) give the same answer.
        if (!other.canEqual((Object) this)) return false;
        // Wrapper-typed fields are compared first and object fields after; the order only affects
        // how soon a mismatch is found.
        final Object this$quantity = this.getQuantity();
        final Object other$quantity = other.getQuantity();
        if (this$quantity == null ? other$quantity != null : !this$quantity.equals(other$quantity)) return false;
        final Object this$cartSessionID = this.getCartSessionID();
        final Object other$cartSessionID = other.getCartSessionID();
        if (this$cartSessionID == null ? other$cartSessionID != null : !this$cartSessionID.equals(other$cartSessionID))
            return false;
        final Object this$cgstRate = this.getCgstRate();
        final Object other$cgstRate = other.getCgstRate();
        if (this$cgstRate == null ? other$cgstRate != null : !this$cgstRate.equals(other$cgstRate)) return false;
        final Object this$sgstRate = this.getSgstRate();
        final Object other$sgstRate = other.getSgstRate();
        if (this$sgstRate == null ? other$sgstRate != null : !this$sgstRate.equals(other$sgstRate)) return false;
        final Object this$igstRate = this.getIgstRate();
        final Object other$igstRate = other.getIgstRate();
        if (this$igstRate == null ? other$igstRate != null : !this$igstRate.equals(other$igstRate)) return false;
        final Object this$spInclusiveTax = this.getSpInclusiveTax();
        final Object other$spInclusiveTax = other.getSpInclusiveTax();
        if (this$spInclusiveTax == null ? other$spInclusiveTax != null : !this$spInclusiveTax.equals(other$spInclusiveTax))
            return false;
        final Object this$tax2Rate = this.getTax2Rate();
        final Object other$tax2Rate = other.getTax2Rate();
        if (this$tax2Rate == null ? other$tax2Rate != null : !this$tax2Rate.equals(other$tax2Rate)) return false;
        final Object this$cgstAmount = this.getCgstAmount();
        final Object other$cgstAmount = other.getCgstAmount();
        if (this$cgstAmount == null ? other$cgstAmount != null : !this$cgstAmount.equals(other$cgstAmount))
            return false;
        final Object this$sgstAmount = this.getSgstAmount();
        final Object other$sgstAmount = other.getSgstAmount();
        if (this$sgstAmount == null ? other$sgstAmount != null : !this$sgstAmount.equals(other$sgstAmount))
            return false;
        final Object this$igstAmount = this.getIgstAmount();
        final Object other$igstAmount = other.getIgstAmount();
        if (this$igstAmount == null ? other$igstAmount != null : !this$igstAmount.equals(other$igstAmount))
            return false;
        final Object this$tax2Amount = this.getTax2Amount();
        final Object other$tax2Amount = other.getTax2Amount();
        if (this$tax2Amount == null ? other$tax2Amount != null : !this$tax2Amount.equals(other$tax2Amount))
            return false;
        // Key and associations are compared like any other field, so two lines with the same id
        // but one differing amount are not equal.
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        final Object this$order = this.getOrder();
        final Object other$order = other.getOrder();
        if (this$order == null ? other$order != null : !this$order.equals(other$order)) return false;
        final Object this$store = this.getStore();
        final Object other$store = other.getStore();
        if (this$store == null ? other$store != null : !this$store.equals(other$store)) return false;
        final Object this$products = this.getProducts();
        final Object other$products = other.getProducts();
        if (this$products == null ? other$products != null : !this$products.equals(other$products)) return false;
        final Object this$sellingPriceCurrency = this.getSellingPriceCurrency();
        final Object other$sellingPriceCurrency = other.getSellingPriceCurrency();
        if (this$sellingPriceCurrency == null ? other$sellingPriceCurrency != null : !this$sellingPriceCurrency.equals(other$sellingPriceCurrency))
            return false;
        final Object this$sellingUOM = this.getSellingUOM();
        final Object other$sellingUOM = other.getSellingUOM();
        if (this$sellingUOM == null ? other$sellingUOM != null : !this$sellingUOM.equals(other$sellingUOM))
            return false;
        // BigDecimal.equals also compares scale, so 10.0 and 10.00 are unequal here, unlike with
        // compareTo. The same holds for every BigDecimal field below.
        final Object this$actualSellingPrice = this.getActualSellingPrice();
        final Object other$actualSellingPrice = other.getActualSellingPrice();
        if (this$actualSellingPrice == null ? other$actualSellingPrice != null : !this$actualSellingPrice.equals(other$actualSellingPrice))
            return false;
        final Object this$promotion = this.getPromotion();
        final Object other$promotion = other.getPromotion();
        if (this$promotion == null ? other$promotion != null : !this$promotion.equals(other$promotion)) return false;
        // Date.equals compares the millisecond values returned by getTime.
        final Object this$createdOn = this.getCreatedOn();
        final Object other$createdOn = other.getCreatedOn();
        if (this$createdOn == null ? other$createdOn != null : !this$createdOn.equals(other$createdOn)) return false;
        final Object this$discountPercentage = this.getDiscountPercentage();
        final Object other$discountPercentage = other.getDiscountPercentage();
        if (this$discountPercentage == null ? other$discountPercentage != null : !this$discountPercentage.equals(other$discountPercentage))
            return false;
        final Object this$discountAmount = this.getDiscountAmount();
        final Object other$discountAmount = other.getDiscountAmount();
        if (this$discountAmount == null ? other$discountAmount != null : !this$discountAmount.equals(other$discountAmount))
            return false;
        final Object this$taxRate = this.getTaxRate();
        final Object other$taxRate = other.getTaxRate();
        if (this$taxRate == null ? other$taxRate != null : !this$taxRate.equals(other$taxRate)) return false;
        final Object this$netAmount = this.getNetAmount();
        final Object other$netAmount = other.getNetAmount();
        if (this$netAmount == null ? other$netAmount != null : !this$netAmount.equals(other$netAmount)) return false;
        final Object this$displayAmount = this.getDisplayAmount();
        final Object other$displayAmount = other.getDisplayAmount();
        if (this$displayAmount == null ? other$displayAmount != null : !this$displayAmount.equals(other$displayAmount))
            return false;
        final Object this$expectedDeliveryDate = this.getExpectedDeliveryDate();
        final Object other$expectedDeliveryDate = other.getExpectedDeliveryDate();
        if (this$expectedDeliveryDate == null ? other$expectedDeliveryDate != null : !this$expectedDeliveryDate.equals(other$expectedDeliveryDate))
            return false;
        final Object this$orignalPrice = this.getOrignalPrice();
        final Object other$orignalPrice = other.getOrignalPrice();
        if (this$orignalPrice == null ? other$orignalPrice != null : !this$orignalPrice.equals(other$orignalPrice))
            return false;
        final Object this$taxableAmount = this.getTaxableAmount();
        final Object other$taxableAmount = other.getTaxableAmount();
        if (this$taxableAmount == null ? other$taxableAmount != null : !this$taxableAmount.equals(other$taxableAmount))
            return false;
        final Object this$promoDiscountAmount = this.getPromoDiscountAmount();
        final Object other$promoDiscountAmount = other.getPromoDiscountAmount();
        if (this$promoDiscountAmount == null ? other$promoDiscountAmount != null : !this$promoDiscountAmount.equals(other$promoDiscountAmount))
            return false;
        // Reached only when every one of the 29 fields matched.
        return true;
    }

    /**
     * Base version accepts any ArchiveOrderProducts, subclasses included.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ArchiveOrderProducts;
    }

    /**
     * Hashes the same fields in the same order as equals, so equal objects get equal hashes.
     * Because it depends on mutable fields, changing any field of an instance held in a HashSet or
     * used as a HashMap key makes it impossible to find there.
     */
    @Override
    public int hashCode() {
        // Each step multiplies the running value by 59 and adds the field's hash, or 43 when the
        // field is null.
        final int PRIME = 59;
        int result = 1;
        final Object $quantity = this.getQuantity();
        // With quantity null the first step gives 1 * 59 + 43 = 102. If cartSessionID is also
        // null, the next gives 102 * 59 + 43 = 6061. Over 29 steps the int overflows and wraps
        // without error.
        result = result * PRIME + ($quantity == null ? 43 : $quantity.hashCode());
        final Object $cartSessionID = this.getCartSessionID();
        result = result * PRIME + ($cartSessionID == null ? 43 : $cartSessionID.hashCode());
        final Object $cgstRate = this.getCgstRate();
        result = result * PRIME + ($cgstRate == null ? 43 : $cgstRate.hashCode());
        final Object $sgstRate = this.getSgstRate();
        result = result * PRIME + ($sgstRate == null ? 43 : $sgstRate.hashCode());
        final Object $igstRate = this.getIgstRate();
        result = result * PRIME + ($igstRate == null ? 43 : $igstRate.hashCode());
        final Object $spInclusiveTax = this.getSpInclusiveTax();
        result = result * PRIME + ($spInclusiveTax == null ? 43 : $spInclusiveTax.hashCode());
        final Object $tax2Rate = this.getTax2Rate();
        result = result * PRIME + ($tax2Rate == null ? 43 : $tax2Rate.hashCode());
        final Object $cgstAmount = this.getCgstAmount();
        result = result * PRIME + ($cgstAmount == null ? 43 : $cgstAmount.hashCode());
        final Object $sgstAmount = this.getSgstAmount();
        result = result * PRIME + ($sgstAmount == null ? 43 : $sgstAmount.hashCode());
        final Object $igstAmount = this.getIgstAmount();
        result = result * PRIME + ($igstAmount == null ? 43 : $igstAmount.hashCode());
        final Object $tax2Amount = this.getTax2Amount();
        result = result * PRIME + ($tax2Amount == null ? 43 : $tax2Amount.hashCode());
        // Key and associated entities contribute through their own hashCode methods.
        final Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $order = this.getOrder();
        result = result * PRIME + ($order == null ? 43 : $order.hashCode());
        final Object $store = this.getStore();
        result = result * PRIME + ($store == null ? 43 : $store.hashCode());
        final Object $products = this.getProducts();
        result = result * PRIME + ($products == null ? 43 : $products.hashCode());
        final Object $sellingPriceCurrency = this.getSellingPriceCurrency();
        result = result * PRIME + ($sellingPriceCurrency == null ? 43 : $sellingPriceCurrency.hashCode());
        final Object $sellingUOM = this.getSellingUOM();
        result = result * PRIME + ($sellingUOM == null ? 43 : $sellingUOM.hashCode());
        final Object $actualSellingPrice = this.getActualSellingPrice();
        result = result * PRIME + ($actualSellingPrice == null ? 43 : $actualSellingPrice.hashCode());
        final Object $promotion = this.getPromotion();
        result = result * PRIME + ($promotion == null ? 43 : $promotion.hashCode());
        final Object $createdOn = this.getCreatedOn();
        result = result * PRIME + ($createdOn == null ? 43 : $createdOn.hashCode());
        final Object $discountPercentage = this.getDiscountPercentage();
        result = result * PRIME + ($discountPercentage == null ? 43 : $discountPercentage.hashCode());
        final Object $discountAmount = this.getDiscountAmount();
        result = result * PRIME + ($discountAmount == null ? 43 : $discountAmount.hashCode());
        final Object $taxRate = this.getTaxRate();
        // BigDecimal hashes depend on scale, which matches the scale-sensitive equals above.
        result = result * PRIME + ($taxRate == null ? 43 : $taxRate.hashCode());
        final Object $netAmount = this.getNetAmount();
        result = result * PRIME + ($netAmount == null ? 43 : $netAmount.hashCode());
        final Object $displayAmount = this.getDisplayAmount();
        result = result * PRIME + ($displayAmount == null ? 43 : $displayAmount.hashCode());
        final Object $expectedDeliveryDate = this.getExpectedDeliveryDate();
        result = result * PRIME + ($expectedDeliveryDate == null ? 43 : $expectedDeliveryDate.hashCode());
        final Object $orignalPrice = this.getOrignalPrice();
        result = result * PRIME + ($orignalPrice == null ? 43 : $orignalPrice.hashCode());
        final Object $taxableAmount = this.getTaxableAmount();
        result = result * PRIME + ($taxableAmount == null ? 43 : $taxableAmount.hashCode());
        final Object $promoDiscountAmount = this.getPromoDiscountAmount();
        result = result * PRIME + ($promoDiscountAmount == null ? 43 : $promoDiscountAmount.hashCode());
        // Result of all 29 steps; only equality matters, not the value itself.
        return result;
    }

    /**
     * Joins every field into one string in declaration order. Null fields print as "null", and
     * associated entities print through their own toString, so the output grows with theirs.
     */
    @Override
    public String toString() {
        return "ArchiveOrderProducts(id=" + this.getId() + ", order=" + this.getOrder() + ", store=" + this.getStore() + ", products=" + this.getProducts() + ", quantity=" + this.getQuantity() + ", sellingPriceCurrency=" + this.getSellingPriceCurrency() + ", sellingUOM=" + this.getSellingUOM() + ", actualSellingPrice=" + this.getActualSellingPrice() + ", promotion=" + this.getPromotion() + ", createdOn=" + this.getCreatedOn() + ", discountPercentage=" + this.getDiscountPercentage() + ", discountAmount=" + this.getDiscountAmount() + ", taxRate=" + this.getTaxRate() + ", netAmount=" + this.getNetAmount() + ", displayAmount=" + this.getDisplayAmount() + ", expectedDeliveryDate=" + this.getExpectedDeliveryDate() + ", cartSessionID=" + this.getCartSessionID() + ", cgstRate=" + this.getCgstRate() + ", sgstRate=" + this.getSgstRate() + ", igstRate=" + this.getIgstRate() + ", spInclusiveTax=" + this.getSpInclusiveTax() + ", tax2Rate=" + this.getTax2Rate() + ", orignalPrice=" + this.getOrignalPrice() + ", taxableAmount=" + this.getTaxableAmount() + ", cgstAmount=" + this.getCgstAmount() + ", sgstAmount=" + this.getSgstAmount() + ", igstAmount=" + this.getIgstAmount() + ", tax2Amount=" + this.getTax2Amount() + ", promoDiscountAmount=" + this.getPromoDiscountAmount() + ")";
    }
}
