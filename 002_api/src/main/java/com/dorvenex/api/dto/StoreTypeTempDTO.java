package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A store type read from an import, as it is corrected before the import is approved. */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class StoreTypeTempDTO {
	private Integer typeId;
	private String type;
	/**
	 * Status travels as text here, while staged rows such as OrganizationStoreTemp keep a Short
	 * status.
	 */
	private String status;
}
