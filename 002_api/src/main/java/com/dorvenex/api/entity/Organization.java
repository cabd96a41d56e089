/*
 * Maps a row of the organizations table. Each row holds profile, contact, audit, soft-delete and
 * subscription columns, plus links to the active subscription, the uploaded documents and another
 * organization acting as manufacturer. Lombok supplies the accessors, toString and both
 * constructors. getId exposes the generated key under a second name.
 */
package com.dorvenex.api.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonManagedReference;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;
import java.util.List;

@Getter
@Setter
@ToString
@Entity
@AllArgsConstructor
@NoArgsConstructor
@Table(name = "organizations")
public class Organization {
	/**
	 * The key comes from a database identity column, so it is null on a new instance until the
	 * entity is persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "organizationKeyId")
	private Integer organizationKeyId;

	@Column(name = "organizationName")
	private String organizationName;

	@Column(name = "displayName")
	private String displayName;

	@Column(name = "organizationType")
	private Short organizationType;

	@Column(name = "address")
	private String address;

	@Column(name = "firstName")
	private String firstName;

	@Column(name = "contact")
	private String contact;

	@Column(name = "designation")
	private String designation;

	@Column(name = "city")
	private String city;

	@Column(name = "emailVerified")
	private Boolean emailVerified;

	@Column(name = "logoURL")
	private String logoURL;

	@Column(name = "state")
	private String state;

	@Column(name = "country")
	private String country;

	@Column(name = "postalCode")
	private String postalCode;

	@Column(name = "status")
	private Short status;

	/**
	 * With updatable=false, Hibernate leaves this column out of UPDATE statements, so changing it
	 * after insert is never written. The default in columnDefinition only matters when the schema
	 * is generated from this mapping.
	 */
	@Column(name = "createdOn", nullable = false, updatable = false, columnDefinition = "TIMESTAMP DEFAULT CURRENT_TIMESTAMP")
	@Temporal(TemporalType.TIMESTAMP)
	private Date createdOn;

	@Column(name = "createdBy")
	private Integer createdBy;

	@Column(name = "modifiedOn")
	@Temporal(TemporalType.TIMESTAMP)
	private Date modifiedOn;

	@Column(name = "modifiedBy")
	private Integer modifiedBy;
	
	@Column(name = "deletedOn")
	@Temporal(TemporalType.TIMESTAMP)
	private Date deletedOn;
	
	@Column(name = "deletedBy")
	private Integer deletedBy;

	@Column(name = "primaryEmailId", unique = true)
	private String primaryEmailId;

	@Column(name = "autoSubscription")
	private Boolean autoSubscription;

	/**
	 * The subscription joins from this table's activeSubscriptionKeyId to org_plan_id on the
	 * subscription side. It is skipped in JSON and in toString, so neither one loads the lazy
	 * proxy.
	 */
	@JsonIgnore
	@JsonManagedReference
	@ToString.Exclude
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "activeSubscriptionKeyId", referencedColumnName = "org_plan_id")
	private OrganizationSubscription organizationSubscription;
	
	@Column(name = "subscriptionValidTill")
	private Date subscriptionValidTill;
	
	/**
	 * UploadedFile.organization owns the foreign key, and cascade ALL carries persist, merge and
	 * remove from the organization to its files. The ignored properties keep proxy internals and
	 * the back-reference out of JSON, which avoids a serialization cycle.
	 */
	@OneToMany(mappedBy = "organization", cascade = CascadeType.ALL)
	@JsonIgnoreProperties(value = { "handler", "hibernateLazyInitializer", "organization" })
	private List<UploadedFile> documents;

	@Column(name = "deleted")
	private Boolean deleted;
	
	private Boolean infinitePlan;
	private String gstNumber;
	
	private Long nextPlan;
	
	
	/**
	 * This self-reference goes through manufacture_id and is fetched lazily. Proxy handler fields
	 * are dropped when it is serialized.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "manufacture_id")
	@JsonIgnoreProperties(value = { "handler", "hibernateLazyInitializer" })
	private Organization manufactureOrg;
	
	/**
	 * This field is a primitive, so a new instance starts as false rather than null.
	 */
	@Column(name = "manufacture_action")
	private boolean manufactureAction;
	
	
	private String orgUniqueId;
	
	/** The key under the name that 003's services call it by. */
	@JsonIgnore
	public Integer getId() {
		// Returns null before persistence, because the identity column supplies the value.
		// @JsonIgnore keeps the key from appearing twice in JSON.
		return organizationKeyId;
	}

}
