/*
 * Per-organization order counter: a row keyed by a caller-supplied orderNo holds the next number
 * to issue and links one-to-one to an organization through orgId.
 */
package com.dorvenex.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import lombok.Data;

@Entity
@Data
@Table(name = "order_number")
public class OrderNumber {

	/**
	 * Not generated, so the key must be set before saving.
	 */
	@Id
	@Column(name = "orderNo")
	private String orderNo;
	
	@Column(name = "nextOrderNumber")
	private int nextOrderNumber;
	
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "orgId")
	private Organization organization;

	public OrderNumber(String orderNo, int nextOrderNumber, Organization organization) {
		super();
		this.orderNo = orderNo;
		this.nextOrderNumber = nextOrderNumber;
		this.organization = organization;
	}
	
	
	/**
	 * JPA needs this no-argument constructor to build instances when loading rows.
	 */
	public OrderNumber() {
		super();
	}
}
