/*
 * Cart line pairing a quantity with product and promotion key wrappers; it can be built empty or
 * with all three fields.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class ShopCartDTO {
	private Integer quantity;
	private ShopCartProductDTO product;
	private ShopCartPromotionDTO promotion;
	
}
