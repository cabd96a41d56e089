/*
 * Holds a message plus cart rows as string-keyed maps, whose keys and value types the class leaves
 * unfixed.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class ShoppingCartDTO {
	private String message;
	private List<Map<String, Object>> shoppingCart;
}
