/*
 * Exposes HTTP endpoints for store coupons: create, update, soft delete, lookups by id and by
 * store, a paged organization listing, Excel import and export, and a fixed type dropdown. Each
 * endpoint delegates to OrganizationStoreCouponService, and several first decode the bearer token
 * through JwtService to read organization claims from it. Create, update, delete and the single
 * and per-store lookups wrap their result in a map under the key data, while the paged list,
 * import and dropdown return their payload bare. Both collaborators are final and set by
 * constructor injection.
 */
package com.dorvenex.api.controller;

import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.OrganizationStoreCouponsDto;
import com.dorvenex.api.entity.OrganizationStoreCoupons;
import com.dorvenex.api.service.JwtService;
import com.dorvenex.api.service.OrganizationStoreCouponService;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/coupons")
public class OrganizationStoreCouponController {
		
	private final JwtService jwtService;
    private final OrganizationStoreCouponService orgCouponService;

    public OrganizationStoreCouponController(JwtService jwtService,OrganizationStoreCouponService orgCouponService) {
        this.jwtService = jwtService;
        this.orgCouponService = orgCouponService;
    }

    @PostMapping
    public ResponseEntity<?> createCoupon(
            @RequestHeader("Authorization") String authorizationHeader,
            @ModelAttribute OrganizationStoreCouponsDto coupon,
            @RequestParam(required = false) MultipartFile image) throws IOException {

        Map<Object, Object> map = new HashMap<>();
        // Drops the "Bearer " prefix, the first seven characters, before the token is decoded into
        // claims.
        String jwtToken = authorizationHeader.substring(7);
        Map<String, Object> claims = jwtService.extractClaims(jwtToken);
        
        Object orgKeyId = claims.get("organizationKeyId");
        Long orgId = null;
        if (orgKeyId instanceof Integer) {
            orgId = ((Integer) orgKeyId).longValue();
        } else if (orgKeyId instanceof Long) {
            orgId = (Long) orgKeyId;
        }        

        OrganizationStoreCoupons newCoupon = orgCouponService.createCoupon(coupon, image);

        // The created entity, not a DTO, is wrapped under data and returned with 200 rather than
        // 201.
        map.put("data", newCoupon);
        return ResponseEntity.ok(map);
    }

    @PutMapping("/update/{couponId}")
    public ResponseEntity<?> updateCoupon(
    		@PathVariable Long couponId,
    		@ModelAttribute OrganizationStoreCouponsDto coupon,
            @RequestParam(required = false) MultipartFile image) throws IOException {
    	
    	    Map<Object, Object> map = new HashMap<>(); 
            
            System.out.println(coupon);
            // The service returns a DTO for the update, so unlike create the body under data is
            // the mapped form.
            OrganizationStoreCouponsDto newCoupon= orgCouponService.updateCoupon(couponId, coupon, image);
            map.put("data", newCoupon);
            return ResponseEntity.ok(map);
            
    }
    
    @DeleteMapping("/delete/{couponId}")
    public ResponseEntity<?> deleteCoupon(@PathVariable(value = "couponId") Integer couponId)
    {
        Map<Object, Object> map = new HashMap<>();    	
        // The coupon is soft-deleted by the service; the reply only echoes the id, so couponId 7
        // gives "Coupon 7 deleted!".
        orgCouponService.softDeleteCoupon(couponId);
        map.put("data", "Coupon "+couponId+" deleted!");
        return ResponseEntity.ok(map);
    }
    
    
    @GetMapping("/store/{storeId}")
    public ResponseEntity<?> getAllCouponsByStoreId(@PathVariable Integer storeId,  @RequestParam(required = false) String search) {
        Map<Object, Object> map = new HashMap<>();    	
    	// search is optional and passed on as null when absent.
    	List<OrganizationStoreCouponsDto> allCoupon = orgCouponService.getAllCouponsByStoreId(storeId,search);
        map.put("data", allCoupon);
        return ResponseEntity.ok(map);
    }


    @GetMapping("/{couponId}")
    public ResponseEntity<?> getCouponById(@PathVariable(value = "couponId") Integer couponId)
    {
        Map<Object, Object> map = new HashMap<>();    	
    	// Whatever the service returns, including null, is placed under data with 200; this method
    	// itself never answers 404.
    	OrganizationStoreCouponsDto Coupon = orgCouponService.getCouponById(couponId);
        map.put("data", Coupon);
        return ResponseEntity.ok(map);
        
    }
    
    
    @GetMapping("/exportExcel")
    public ResponseEntity<byte[]> exportCouponsToExcel(
            @RequestHeader("Authorization") String authorizationHeader) throws IOException {
        
        Map<Object, Object> map = new HashMap<>();

        String jwtToken = authorizationHeader.substring(7);
        Map<String, Object> claims = jwtService.extractClaims(jwtToken);
        
        Object orgKeyId = claims.get("organizationKeyId");
        Long orgId = null;
        if (orgKeyId instanceof Integer) {
            orgId = ((Integer) orgKeyId).longValue();
        } else if (orgKeyId instanceof Long) {
            orgId = (Long) orgKeyId;
        }        

        byte[] excelContent = orgCouponService.exportToExcel(orgId);
        
        // Only a null byte array from the service yields 404; an empty array is still sent as a
        // 200 download.
        if (excelContent != null) {
            HttpHeaders headers = new HttpHeaders();
            // Sent as an attachment so browsers save the workbook rather than try to display it.
            headers.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=Members.xlsx");
            
            return ResponseEntity.ok()
                    .headers(headers)
                    .contentType(MediaType.APPLICATION_OCTET_STREAM)
                    .body(excelContent);
        } else {
            return ResponseEntity.notFound().build();
        }
    }
    
    @PostMapping("/import")
    public ResponseEntity<?> importCoupons(
            @RequestHeader("Authorization") String authorizationHeader,
            @RequestParam("file") MultipartFile file) {

        String jwtToken = authorizationHeader.substring(7);
        Map<String, Object> claims = jwtService.extractClaims(jwtToken);
        Object orgKeyId = claims.get("organizationKeyId");
        // The claim is widened to Long whether it decoded as Integer or Long; a missing or
        // differently typed claim leaves orgId null for the import.
        Long orgId = null;
        if (orgKeyId instanceof Integer) {
            orgId = ((Integer) orgKeyId).longValue();
        } else if (orgKeyId instanceof Long) {
            orgId = (Long) orgKeyId;
        }

    	List<OrganizationStoreCouponsDto> importedcoupons = orgCouponService.importCouponsFromExcel(orgId,file);
        // The imported coupons come back as DTOs directly, without the data wrapper the
        // single-coupon endpoints use.
        return new ResponseEntity<>(importedcoupons, HttpStatus.OK);
    	
    }
    
    @GetMapping("/organization")
    public ResponseEntity<ApiResponsePage<List<OrganizationStoreCouponsDto>>> getAllCouponsByOrganizationId(
            @RequestHeader("Authorization") String authorizationHeader,
            @RequestParam(required = false) Integer organizationKeyId, // Optional request parameter
            @RequestParam(required = false, defaultValue = "1") Integer pageNo,
            @RequestParam(required = false, defaultValue = "10") Integer pageSize,
            @RequestParam(required = false) String search,
            @RequestParam(required = false, defaultValue = "couponKeyId") String sortField,
            @RequestParam(required = false, defaultValue = "desc") String sortOrder,
            @RequestParam(defaultValue = "all") String scope) {

        // Defaults are page 1 of size 10, sorted by couponKeyId descending, with scope "all"; the
        // token is decoded here only to read organizationType.
        String jwtToken = authorizationHeader.substring(7);
        Map<String, Object> claims = jwtService.extractClaims(jwtToken);
        // the platform's staff (type 0) may list another organization's coupons, others list their own
        Object orgType = claims.get("organizationType");
        // Traced: organizationType 0 with organizationKeyId=42 passes 42; organizationType 3 with
        // 42 passes null, as does type 0 with no parameter or a token lacking the claim.
        Integer orgId = orgType instanceof Number type && type.shortValue() == 0 ? organizationKeyId : null;

        ApiResponsePage<List<OrganizationStoreCouponsDto>> response =
           orgCouponService.getAllCouponsByOrganizationId(orgId, pageNo, pageSize, sortField, sortOrder, search,scope);

        return ResponseEntity.ok(response);
    }
    @GetMapping("/type/dropdown")
    public ResponseEntity<?> getType() {
    	// A new list is built per call, always holding Percentage then Amount in that order.
    	List<String> strings = new LinkedList<>();
    	strings.add("Percentage");
    	strings.add("Amount");
    	return ResponseEntity.ok(strings);
    }
}
