/*
 * Carries one organization's profile, primary contact, active subscription and audit fields as a
 * plain data object; Lombok generates accessors, equality, toString and both constructors.
 */
package com.dorvenex.api.dto;

import java.util.Date;

import org.springframework.format.annotation.DateTimeFormat;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor takes fields in declaration order, so reordering or inserting fields
 * changes its parameter list for every caller.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class OrganizationList {
	
	private Integer organizationKeyId;
	private String organizationName;
	private String displayName;
	private Boolean emailVerified;
	private String organizationType;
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
	 * When Spring binds these two dates, they accept only the date part in year-month-day form.
	 */
	@DateTimeFormat(pattern = "yyyy-MM-dd")
	private Date subscriptionValidFrom;
	@DateTimeFormat(pattern = "yyyy-MM-dd")
	private Date subscriptionValidTill;
	/**
	 * The audit dates carry no format annotation, so Spring binding falls back to its default Date
	 * conversion.
	 */
	private Date createdOn;
	private Integer createdBy;
	private Date modifiedOn;
	private Integer modifiedBy;
	private Date deletedOn;
	private Integer deletedBy;
	private Boolean infinitePlan;
}
