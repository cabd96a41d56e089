/*
 * Holds one order's organisation, store, customer, dates, item count and status, with Lombok
 * generating accessors, equals, hashCode, toString and both constructors.
 */
package com.dorvenex.api.dto;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class  OrderDTO {
	private Long orderKeyId;
	private String orgName;
	private String orgUniqueId;
	private String storeName;
	private String storeUniqueId;
	private String orderNo;
	private Date orderDate;
	private Date orderCompletedOn;
	/**
	 * Primitive, so it defaults to 0 when unset, unlike userKeyId, which stays null.
	 */
	private int noOfItems;
	private String billValue;
	private String consumerName;
	private String cusUniqueId;
	private Integer userKeyId;
	private String mobileNumber;
	private String status;
}
