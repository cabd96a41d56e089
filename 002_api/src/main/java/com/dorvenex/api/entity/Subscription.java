/*
 * Maps a subscription plan with its pricing, currency, usage limits, date window and active flag.
 * Status is stored by constant name, and the currency is a many-to-one link to a Currency row.
 */
package com.dorvenex.api.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A subscription plan with its price, duration and limits.
 */
@Entity
@Table(name = "subscriptions")
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class Subscription {

    // Stored by name, so renaming Active or InActive leaves existing rows unreadable.
    public enum Status {
        Active, InActive
    }

    // The field is named subscriptionKeyId but maps to column plan_id; JPQL and derived queries
    // must use the field name.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "plan_id")
    private Integer subscriptionKeyId;

    @Column(name = "name")
    private String name;

    @Column(name = "description")
    private String description;

    // The text period and the month count are separate columns, and this entity does not keep them
    // consistent.
    @Column(name = "time_period")
    private String timePeriod;

    @Column(name = "duration_in_months")
    private Integer durationInMonths;

    // Price and sellingPrice are BigDecimal, so money values avoid binary floating-point rounding.
    @Column(name = "price")
    private BigDecimal price;

    @Column(name = "selling_price")
    private BigDecimal sellingPrice;

    @ManyToOne
    @JoinColumn(name = "currency_id")
    private Currency currency;

    // Limits are nullable Long wrappers, so a null limit is distinct from zero.
    @Column(name = "max_staff")
    private Long maxStaff;

    @Column(name = "max_products")
    private Long maxProducts;

    @Column(name = "max_stores")
    private Long maxStores;

    @Column(name = "max_order")
    private Long maxOrder;

    @Column(name = "max_customer")
    private Long maxCustomer;

    @Column(name = "max_marketing")
    private Long maxMarketing;

    // Start and end are stored as full timestamps, not dates only.
    @Column(name = "start_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date startDate;

    @Column(name = "end_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date endDate;

    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private Status status;
}
