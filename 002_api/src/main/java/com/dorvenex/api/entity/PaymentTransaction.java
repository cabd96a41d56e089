/*
 * Maps payment_transaction: one row per payment with its amount, method, status, two external id
 * strings and timestamps, linked to user, store and organization. orderNo is a separate text
 * column beside the order link, and nothing in the mapping keeps the two in step.
 */
package com.dorvenex.api.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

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

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * One payment of a shopping cart in a store, later linked to the order it paid for.
 */
@Entity
@Table(name = "payment_transaction")
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class PaymentTransaction {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "transaction_id")
    private Long transactionId;

    @ManyToOne
    @JoinColumn(name = "order_id")
    private Order order;

    @Column(name = "order_no")
    private String orderNo;

    @ManyToOne
    @JoinColumn(name = "user_id")
    private User user;

    @ManyToOne
    @JoinColumn(name = "store_id")
    private OrganizationStore store;

    @ManyToOne
    @JoinColumn(name = "organization_id")
    private Organization organization;

    @Column(name = "method_type")
    private String methodType;

    // Precision 38 and scale 2 allow up to 36 digits before the point and exactly 2 after, for
    // example 1499.50.
    @Column(name = "amount", precision = 38, scale = 2)
    private BigDecimal amount;

    // A Short wrapper, so null is allowed.
    @Column(name = "status")
    private Short status;

    @Column(name = "payment_id")
    private String paymentId;

    @Column(name = "order_payment_id")
    private String orderPaymentId;

    // java.time types, so these need no Temporal annotation; they store date and time without a
    // zone.
    @Column(name = "transaction_date")
    private LocalDateTime transactionDate;

    @Column(name = "created_at")
    private LocalDateTime createdAt;

    @Column(name = "updated_at")
    private LocalDateTime updatedAt;
}
