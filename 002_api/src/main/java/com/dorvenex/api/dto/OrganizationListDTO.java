/*
 * Mirrors OrganizationDTO with a text status instead of a Short, and adds a subscription start
 * date and an infinitePlan flag. It carries identifiers, contact and address fields, subscription
 * state, audit columns and UploadedFile documents.
 */
package com.dorvenex.api.dto;

import java.util.Date;
import java.util.List;

import com.dorvenex.api.entity.UploadedFile;

import org.springframework.format.annotation.DateTimeFormat;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class OrganizationListDTO {
	private Integer organizationKeyId;
	private String orgUniqueId;
	private String organizationName;
	private String displayName;
	private Boolean emailVerified;
	private String organizationType;
	private String gstNumber;
	private String address;
	private String city;
	private String logoURL;
	private String state;
	private String country;
	private String postalCode;
	private String status;
	private String firstName;
	private String contact;
	private String designation;
	private String primaryEmailId;
	private Boolean autoSubscription;
	private Long activeSubscriptionKeyId;
	private String activeSubscriptionName;
	/**
	 * Both subscription dates bind from year-month-day text; the audit dates have no pattern.
	 */
	@DateTimeFormat(pattern = "yyyy-MM-dd")
	private Date subscriptionValidFrom;
	@DateTimeFormat(pattern = "yyyy-MM-dd")
	private Date subscriptionValidTill;
	private Date createdOn;
	private Integer createdBy;
	private Date modifiedOn;
	private Integer modifiedBy;
	private Date deletedOn;
	private Integer deletedBy;
	/**
	 * infinitePlan is a nullable Boolean, so null stays distinct from false.
	 */
	private Boolean infinitePlan;
	private List<UploadedFile> documents;
}
