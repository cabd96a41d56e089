/*
 * Carries a subscription's name, price, period, start and end dates, status and per-resource
 * limits as a Lombok bean with getters, setters, equals, hashCode and both constructors.
 */
package com.dorvenex.api.dto;

import com.dorvenex.api.entity.Subscription;

import java.math.BigDecimal;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.format.annotation.DateTimeFormat;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class SubscriptionsDTO {
    private String name;
    private String description;
    private String timePeriod;
    private Integer durationInMonths;
    private int currencyKeyID;
    private BigDecimal price;
    private Long maxStaff;
    private Long maxProducts;
    private Long maxStores;
    private Long maxOrder;
    private Long maxCustomer;
    private Long maxMarketing;
    /**
     * Spring's data binding parses these request values with the yyyy-MM-dd pattern; endDate uses
     * the same pattern.
     */
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    private Date startDate;
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    private Date endDate;
    private BigDecimal sellingPrice;
    /**
     * Only the no-args constructor leaves this Active; the all-args constructor stores whatever is
     * passed, even null.
     */
    private Subscription.Status status = Subscription.Status.Active;
}
