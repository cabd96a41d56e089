/*
 * Gathers the fields for a merchant organization: names, type, contact person, address, tax
 * number, subscription id and validity, plan and status flags, and a list of UploadDocumentDTO
 * documents. All fields are plain mutable properties with Lombok accessors and constructors.
 */
package com.dorvenex.api.dto;

import java.util.Date;
import java.util.List;

import org.springframework.format.annotation.DateTimeFormat;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class CreateMerchantDTO {
	private String organizationName;
	private String displayName;
	private String organizationType;
	private String firstName;
	private String contact;
	private String designation;
	private String primaryEmailId;
	private String address;
	private String city;
	private String state;
	private String country;
	private String postalCode;
	private String gstNumber;
	private Integer subscriptionKeyId;
	/**
	 * Spring binds this date from year-month-day text, four-digit year first, when it comes
	 * through data binding.
	 */
	@DateTimeFormat(pattern = "yyyy-MM-dd")
	private Date subscriptionValidTill;
	private Boolean infinitePlan;
	private Boolean status;
	private List<UploadDocumentDTO> document;
}
