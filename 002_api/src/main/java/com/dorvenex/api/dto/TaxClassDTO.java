/*
 * Holds one tax class's id, name, type, HSN code and rate; the primitive taxRate defaults to zero.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class TaxClassDTO {
    private Long taxClassId;
    private String className;
    private String classType;
    private String hsnCode;
    private double taxRate;
}
