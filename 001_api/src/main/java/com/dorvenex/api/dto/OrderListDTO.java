/*
 * Groups one order's summary values in a Lombok-generated holder with getters, setters, equals,
 * hashCode and toString.
 */
package com.dorvenex.api.dto;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor takes the fields in declaration order, so reordering them changes its
 * parameter order for callers.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class OrderListDTO {

	private String orderNumber;

	private int itemCount;

	private List<String> images;
	
	private String couponName;

	private BigDecimal couponOffAmount;

	private BigDecimal couponOffPercentage;

	private BigDecimal couponOffer;

	private String storeName;

	private String storeLocation;

	private String place;

	private String boughtOn;
	
	private BigDecimal totalAmount;
	
	private short status;
	
	private BigDecimal discountAmount;
	
	private long orderId;
 
	private String paymentType;
}
