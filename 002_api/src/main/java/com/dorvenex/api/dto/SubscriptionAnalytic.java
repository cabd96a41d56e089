/*
 * Lombok data holder pairing a total amount with per-plan entries and a month-by-month breakdown,
 * built with the builder or either constructor.
 */
package com.dorvenex.api.dto;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class SubscriptionAnalytic {
    /**
     * Boxed Double, so it stays null when the builder leaves it unset.
     */
    Double totalAmount;
     Premium premium;
     EnterpriseData enterprise;
     Free free;
     SubscriptionMonthAnalytic monthAnalytic;
}
