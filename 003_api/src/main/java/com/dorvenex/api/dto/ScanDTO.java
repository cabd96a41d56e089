/*
 * Pairs a barcode string with a store key; Lombok generates the accessors.
 */
package com.dorvenex.api.dto;

import lombok.Data;

@Data
public class ScanDTO {
	private String barcode;
	private Integer storeKeyId;
}
