/*
 * Declares coupon operations over OrganizationStoreCoupons: create and update take an image as
 * MultipartFile and declare IOException, listings return DTOs, and export and import work with
 * byte arrays and uploaded files per organization id.
 */
package com.dorvenex.api.service;

import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.OrganizationStoreCouponsDto;
import com.dorvenex.api.dto.OrganizationStoreDto;
import com.dorvenex.api.entity.OrganizationStoreCoupons;

import java.io.IOException;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public interface OrganizationStoreCouponService {

	OrganizationStoreCoupons createCoupon(OrganizationStoreCouponsDto couponDto, MultipartFile imageFile) throws IOException;

	ApiResponsePage<List<OrganizationStoreCouponsDto>> getAllCouponsByOrganizationId(Integer orgId, int page, int size,
			String sortField, String sortOrder, String search, String scope);

	List<OrganizationStoreCouponsDto> getAllCouponsByStoreId(Integer storeId, String search);

	OrganizationStoreCouponsDto getCouponById(Integer id);

	void softDeleteCoupon(Integer id);

	/**
	 * Ids are Long here and in the export and import methods but Integer in getCouponById and
	 * softDeleteCoupon, so callers convert between the two.
	 */
	OrganizationStoreCouponsDto updateCoupon(Long id, OrganizationStoreCouponsDto couponsDto, MultipartFile file) throws IOException;

	byte[] exportToExcel(Long orgId);

	List<OrganizationStoreCouponsDto> importCouponsFromExcel(Long orgId, MultipartFile file);

	List<OrganizationStoreDto> getAllStoresByOrganizationId(int organizationId);
}
