/*
 * Pairs a tax rule's id and name with its list of TaxClassDTO entries in one response.
 */
package com.dorvenex.api.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class TaxConfigurationResponseDTO {
    private Long taxRuleId;
    private String taxName;
    private List<TaxClassDTO> taxClasses;
}
