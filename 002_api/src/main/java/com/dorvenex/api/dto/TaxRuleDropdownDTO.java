/*
 * Carries a tax rule's id, name and rate as a single dropdown entry.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class TaxRuleDropdownDTO {
    private Long taxRuleId;
    private String taxName;
    private double taxRate;
}
