/*
 * Wraps a single promotion key; the all-args constructor takes just that key.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class ShopCartPromotionDTO {
	private  Integer promotionKeyId;
}
