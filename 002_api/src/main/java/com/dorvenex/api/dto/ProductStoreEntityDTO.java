/*
 * Carries one store's id and names with a selling price and quantity; Lombok generates accessors,
 * equality and both constructors.
 */
package com.dorvenex.api.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ProductStoreEntityDTO {

  private Integer storeKeyId;

  private String storeUniqueName;

  private String storeDisplayName;  

  private BigDecimal sellingPrice;

  private Integer quantity;

}
