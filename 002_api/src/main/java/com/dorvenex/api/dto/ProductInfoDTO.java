/*
 * Carries one product's id, name, codes, prices, quantity, stock flag, weight and brand; Lombok
 * generates accessors, equality, toString and both constructors.
 */
package com.dorvenex.api.dto;

import com.dorvenex.api.entity.Brand;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ProductInfoDTO {

  private Long productKeyId;

  private String productName;

  private BigDecimal price;

  private String productCode;

  private String barCode;

  private String sku;

  private Integer quantity;

  private BigDecimal sellingPrice;

  private Boolean stockStatus;

  private Double weight;

  /**
   * Holds the Brand entity object itself rather than its key.
   */
  private Brand brand;

}
