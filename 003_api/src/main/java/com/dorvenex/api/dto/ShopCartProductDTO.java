/*
 * Wraps a single product key and can be built empty or with that key.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class ShopCartProductDTO {
	private Long productKeyId;
}
