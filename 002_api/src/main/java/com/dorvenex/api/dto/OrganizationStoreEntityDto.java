/*
 * Carries a store's identity with its selling price, quantity, status and CGST and SGST rates as a
 * plain Lombok data object.
 */
package com.dorvenex.api.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class OrganizationStoreEntityDto {

    private Integer storeKeyId;

    private String storeUniqueName;

    private String storeDisplayName;

    private BigDecimal sellingPrice;

    private Integer quantity;

    /**
     * Status is a primitive short, so it reads 0 when never set, while every boxed field here
     * reads null.
     */
    private short status;

    private Double cgst;

    private Double sgst;


}
