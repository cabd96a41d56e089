/*
 * Lombok data class holding one amount per calendar month, which Jackson maps to three-letter
 * title-case JSON keys such as "Jan" instead of the upper-case field names.
 */
package com.dorvenex.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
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
public class SubscriptionMonthAnalytic {
    /**
     * Each month is a primitive double, so a month absent from JSON or the builder reads as 0.0,
     * never null.
     */
    @JsonProperty("Jan")
    double JAN;

    @JsonProperty("Feb")
    double FEB;

    @JsonProperty("Mar")
    double MAR;

    @JsonProperty("Apr")
    double APR;

    @JsonProperty("May")
    double MAY;

    @JsonProperty("Jun")
    double JUN;

    @JsonProperty("Jul")
    double JUL;

    @JsonProperty("Aug")
    double AUG;

    @JsonProperty("Sep")
    double SEP;

    @JsonProperty("Oct")
    double OCT;

    @JsonProperty("Nov")
    double NOV;

    @JsonProperty("Dec")
    double DEC;
}
