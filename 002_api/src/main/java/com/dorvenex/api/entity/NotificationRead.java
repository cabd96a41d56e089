/*
 * Records, for one Notification, the lists of organizations, stores, staff users, users, roles,
 * states, cities and organization types it is linked to. Each list sits in its own table keyed by
 * notification_read_id: entity lists go through join tables, while plain strings and shorts use
 * element-collection tables. Every list is fetched eagerly, so loading one row also loads all
 * seven collections. The parent notification is loaded lazily and is kept out of JSON output.
 */
package com.dorvenex.api.entity;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The ignored "handler" and "hibernateLazyInitializer" properties belong to Hibernate proxies and
 * would fail or add noise when a lazy instance is serialized; "notification" is also dropped from
 * JSON.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "notification_read")
@JsonIgnoreProperties(value = { "handler", "hibernateLazyInitializer", "notification"})
public class NotificationRead {
	/**
	 * primary key of table
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "notification_read_id")
	private Long notificationReadId;

	
	// Loaded only when first accessed; @JsonBackReference leaves this parent link out of
	// serialization so JSON output does not loop back to the notification.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "notification_id")
	@JsonBackReference
	private Notification notification;

	// Each join table row pairs a notification_read_id with a target id, so the same organization
	// may appear under many rows of this entity.
	@ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "notification_org", 
    		joinColumns = @JoinColumn(name = "notification_read_id"), 
    		inverseJoinColumns = @JoinColumn(name = "org_id"))
    private List<Organization> organizations;
	
	@ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "notification_store", 
    		joinColumns = @JoinColumn(name = "notification_read_id"), 
    		inverseJoinColumns = @JoinColumn(name = "store_id"))
    private List<OrganizationStore> stores;
	
	@ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "notification_staff", 
    		joinColumns = @JoinColumn(name = "notification_read_id"), 
    		inverseJoinColumns = @JoinColumn(name = "staff_id"))
    private List<PlatformUser> platformUsers;
	
	@ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "notification_user", 
    		joinColumns = @JoinColumn(name = "notification_read_id"), 
    		inverseJoinColumns = @JoinColumn(name = "user_id"))
    private List<User> users;
	
	// Element collections store bare values, one table row per string, with no entity or id of
	// their own; replacing the list rewrites those rows.
	@ElementCollection(targetClass = String.class, fetch = FetchType.EAGER)
	@CollectionTable(name = "notification_state", joinColumns = @JoinColumn(name = "notification_read_id"))
	@Column(name = "state")
	private List<String> state;
	
	@ElementCollection(targetClass = String.class, fetch = FetchType.EAGER)
	@CollectionTable(name = "notification_city", joinColumns = @JoinColumn(name = "notification_read_id"))
	@Column(name = "city")
	private List<String> city;
	
	@ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "notification_role", 
    		joinColumns = @JoinColumn(name = "notification_read_id"), 
    		inverseJoinColumns = @JoinColumn(name = "role_id"))
    private List<PlatformRole> role;
	
	// Organization types are kept as raw short codes rather than references to another table.
	@ElementCollection(targetClass = Short.class, fetch = FetchType.EAGER)
	@CollectionTable(name = "notification_org_type", joinColumns = @JoinColumn(name = "notification_read_id"))
	@Column(name = "org_type")
	private List<Short> orgType;
}
