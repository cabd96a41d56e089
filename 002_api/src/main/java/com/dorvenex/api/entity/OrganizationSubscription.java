/*
 * Maps one row of organization_subscriptions. Each row links an organization to a subscription
 * plan and holds a quantity, validity dates, limits and usage counts per resource, a status,
 * payment details and a selling price. Lombok generates the accessors, equals, hashCode and
 * toString, a no-argument constructor, and an all-field constructor whose parameters follow the
 * field order below.
 */
package com.dorvenex.api.entity;

import jakarta.persistence.Column;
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
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.util.Date;

/**
 * @descriptions OrganizationSubscription.java.
 *               <p>
 *               the class is used to mapping the data from the subscription
 *               plan.
 *               </p>
 */
@Entity
@Table(name = "organization_subscriptions")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OrganizationSubscription {
    /**
     * The database identity column assigns this key on insert, so it stays null on a new object
     * until the object is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "org_plan_id")
    private Long organizationSubscriptionKeyId;

    /**
     * Loaded lazily on first access; the org_id join column refers to the organizationKeyId column
     * of the organization table.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "org_id", referencedColumnName = "organizationKeyId")
    private Organization organization;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "plan_id", referencedColumnName = "plan_id")
    private Subscription subscription;

    @Column(name = "qty")
    private Integer qty;

    @Column(name = "start_date")
    private Date startDate;

    @Column(name = "end_date")
    private Date endDate;

    /**
     * The no_of_* columns hold limits for stores, products, orders, customers, coupon promotions
     * and staff; each one pairs with a current_* count further down.
     */
    @Column(name = "no_of_stores")
    private Long eligibleStores;

    @Column(name = "no_of_products")
    private Long eligibleProducts;

    @Column(name = "no_of_order")
    private Long eligibleOrder;

    @Column(name = "no_of_customer")
    private Long eligibleCustomer;

    @Column(name = "no_of_coupon_promotion")
    private Long eligibleMarketing;

    @Column(name = "no_of_staff")
    private Long eligibleStaff;

    /**
     * Usage counts that match the limits above, in the same order.
     */
    @Column(name = "current_stores")
    private Long addedStores;

    @Column(name = "current_products")
    private Long addedProducts;

    @Column(name = "current_order")
    private Long addedOrder;

    @Column(name = "current_customer")
    private Long addedCustomer;

    @Column(name = "current_coupon_promotion")
    private Long addedMarketing;

    @Column(name = "current_staffs")
    private Long addedStaff;

    @Column(name = "status")
    private Short status;

    // Payment information
    @Column(name = "payment_id")
    private int paymentKeyId;

    @Column(name = "payment_date")
    private Date paymentDate;

    @Column(name = "payment_method_type")
    private String paymentmethodType;

    @Column(name = "payment_transaction")
    private String paymentTransaction;

    @Column(name = "payment_status")
    private Short paymenStatus;

    // Price for Subscription
    @Column(name = "selling_price")
    private BigDecimal sellingPrice;
}
