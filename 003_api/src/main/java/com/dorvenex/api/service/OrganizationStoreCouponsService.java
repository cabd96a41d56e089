/*
 * Declares store coupon lookups: one coupon by key, returned as a string, and all coupons for a
 * store and user.
 */
package com.dorvenex.api.service;

import com.dorvenex.api.dto.OrganizationStoreCouponsDto;

import java.util.Set;

public interface OrganizationStoreCouponsService {
	String getCoupon(Integer storeKeyId, Long couponKeyId);

	Set<OrganizationStoreCouponsDto> getCouponsByStoreKeyId(Integer storeKeyId, Integer userKeyId);

}
