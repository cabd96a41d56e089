package com.dorvenex.api.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A store row of an import, as it is read and corrected before the import is approved. */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class StoreImport {
	private Integer storeTempId;
	private String storeDisplayName;
	private String storeUniqueName;
	private String storeCategory;
	private String address;
	private String city;
	private String state;
	private String country;
	private String postalCode;
	/**
	 * A row may carry several messages at once, so they are kept as a list rather than one string.
	 */
	private List<String> comment;
	private String status;
}
