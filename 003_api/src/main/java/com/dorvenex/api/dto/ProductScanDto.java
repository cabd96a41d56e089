/*
 * Mutable product record whose accessors, equals, hashCode and toString are generated by Lombok
 * from all nine fields.
 */
package com.dorvenex.api.dto;

import com.dorvenex.api.entity.CategoryManager;
import lombok.Data;

import java.math.BigDecimal;
import java.util.List;

@Data
public class ProductScanDto {
	private Long productKeyId;
	private String productName;
	private String productDescription;
	private String sellingPriceCurrency;
	private String sellingUOM;
	private BigDecimal sellingPrice;
	private BigDecimal originalPrice;
	private Integer availableQty;	
	/**
	 * Category entities are held directly, not as separate DTOs.
	 */
	private List<CategoryManager> category;
}
