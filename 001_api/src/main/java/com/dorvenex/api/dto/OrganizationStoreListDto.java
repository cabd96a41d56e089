/*
 * Holds a store's key, display name and active cart key via Lombok.
 */
package com.dorvenex.api.dto;

import lombok.Data;

@Data
public class OrganizationStoreListDto {

	private Integer storeKeyId;
	
	private String storeDisplayName;
	
	private Integer activeCartKeyId;
}
