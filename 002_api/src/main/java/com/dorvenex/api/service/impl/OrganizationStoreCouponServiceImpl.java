/*
 * Manages store coupons for organizations. It converts coupons between entity and DTO, and
 * validates and saves created or edited coupons, including an optional image file written to a
 * local directory. Creation counts each coupon against the organization's subscription limit and
 * notifies the organization admin when the count nears that limit. It also lists coupons with
 * filters and paging, soft-deletes them, and moves them in and out of Excel sheets through Apache
 * POI. The only state is the injected repositories, and each public method reads the logged-in
 * user from the Spring security context. Create and update both run mapToEntity before setting
 * audit fields and saving; export writes the header row, then the data rows, then the styles.
 */
package com.dorvenex.api.service.impl;

import com.dorvenex.api.config.UserInfoUserDetails;
import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.OrganizationStoreCouponsDto;
import com.dorvenex.api.dto.OrganizationStoreDto;
import com.dorvenex.api.entity.CategoryManager;
import com.dorvenex.api.entity.Notification;
import com.dorvenex.api.entity.NotificationReadStatus;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.OrganizationStoreCoupons;
import com.dorvenex.api.entity.OrganizationSubscription;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.Products;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.repo.CategoryManagerRepository;
import com.dorvenex.api.repo.NotificationReadStatusRepository;
import com.dorvenex.api.repo.NotificationRepository;
import com.dorvenex.api.repo.OrganizationRepository;
import com.dorvenex.api.repo.OrganizationStoreCouponsRepository;
import com.dorvenex.api.repo.OrganizationStoreRepository;
import com.dorvenex.api.repo.OrganizationSubscriptionRepository;
import com.dorvenex.api.repo.PlatformUserRepository;
import com.dorvenex.api.repo.ProductsRepository;
import com.dorvenex.api.service.OrganizationStoreCouponService;

import jakarta.persistence.criteria.Predicate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * Lombok builds the constructor for every final repository field, so Spring injects them all. The
 * class keeps no mutable fields, so the result of each call depends only on the repositories, the
 * arguments and the current security context.
 */
@RequiredArgsConstructor
@Service
public class OrganizationStoreCouponServiceImpl implements OrganizationStoreCouponService{

    private static final Logger logger = LoggerFactory.getLogger(OrganizationStoreCouponServiceImpl.class);
    /**
     * Repository for the coupons themselves: code uniqueness checks, lookups by key, store or
     * organization, Specification paging, and every save in this class.
     */
    private final OrganizationStoreCouponsRepository orgCouponsRepo;

    private final OrganizationStoreRepository orgStoreRepo;

    private final OrganizationRepository orgRepo;

    private final PlatformUserRepository platformUserRepository;

    private final ProductsRepository productsRepository;

    private final NotificationRepository notificationRepository;

    private final NotificationReadStatusRepository notificationReadStatusRepository;

    /**
     * Used only after a coupon is created, to store the organization's incremented count of added
     * coupons.
     */
    private final OrganizationSubscriptionRepository organizationSubscriptionRepository;

    /**
     * Resolves category names to categories that exist for a given organization when a coupon
     * targets categories.
     */
    private final CategoryManagerRepository categoryManagerRepository;
    /*-----------------------------------Mapping Methods----------------------------*/
    public OrganizationStoreCouponsDto mapToDto(OrganizationStoreCoupons coupons) {
        // Builds the outward view of a coupon entity. Status, store and product lists and the
        // image path are turned into display values, and the audit fields are left null. The
        // coupon must have an organization, because its unique id and key are read without a null
        // check.
        OrganizationStoreCouponsDto couponsDto = new OrganizationStoreCouponsDto();

        couponsDto.setCouponName(coupons.getCouponName());
        logger.info("coupons.getCouponName(): "+coupons.getCouponName());
        couponsDto.setCouponAmount(coupons.getCouponAmount());
        couponsDto.setCouponCode(coupons.getCouponCode());
        couponsDto .setCouponDescription(coupons.getCouponDescription());
        couponsDto.setCouponKeyId(coupons.getCouponKeyId());

        // Only status 1 shows as "Active". Both 0 and the soft-delete marker -1 show as
        // "InActive", so callers must filter out deleted coupons themselves.
        if(coupons.getCouponStatus() == 1){
            couponsDto.setCouponStatus("Active");
        }
        else{
            couponsDto.setCouponStatus("InActive");
        }
        couponsDto.setOrgUniqueId(coupons.getOrganization().getOrgUniqueId());
        couponsDto.setCity(coupons.getCity());
        couponsDto.setCategories(coupons.getCategories());
        couponsDto.setCountry(coupons.getCountry());
        couponsDto.setState(coupons.getState());
        couponsDto.setScope(coupons.getScope());
        couponsDto.setCouponStartDate(coupons.getCouponStartDate());
        couponsDto.setCouponEndDate(coupons.getCouponEndDate());
        couponsDto.setCouponPercentage(coupons.getCouponPercentage());
        couponsDto.setCouponType(coupons.getCouponType());
        couponsDto.setCanBeClubbed(coupons.isCanBeClubbed());
        couponsDto.setBillAmountBased(coupons.isBillAmountBased());
        couponsDto.setBillAmountBased(coupons.isBillAmountBased());

        couponsDto.setBillAmountFrom(coupons.getBillAmountFrom());
        couponsDto.setBillAmountTo(coupons.getBillAmountTo());


        // Map products
        if (coupons.getProduct() != null && !coupons.getProduct().isEmpty()) {
            // Only product ids go out, never whole product entities. An empty or null product list
            // leaves the DTO field at its default.
            couponsDto.setProductKeyId(
                    coupons.getProduct()
                            .stream()
                            .map(Products::getProductId)  // Only get the IDs of the products
                            .collect(Collectors.toList())
            );
        }

        couponsDto.setCanBeClubbed(coupons.isCanBeClubbed());
        couponsDto.setFlagType(coupons.getFlagType());
        // Audit fields are cleared on purpose, so they never appear in this view even when the
        // entity holds them.
        couponsDto.setModifiedBy(null);
        couponsDto.setModifiedOn(null);
        couponsDto.setDeletedBy(null);
        couponsDto.setDeletedOn(null);
        // The stored value is a local file path, as written by mapToEntity. It is read here and
        // rewritten to a public address at the end of the method.
        String imgurl=coupons.getImageURL();
        if (coupons.getStore() != null && !coupons.getStore().isEmpty()) {
            // Store entities are reduced to their key ids, in the same order as the coupon's store
            // list.
            List<Integer> storeIds = coupons.getStore()
                    .stream()
                    .map(OrganizationStore::getStoreKeyId)
                    .collect(Collectors.toList());
            couponsDto.setStoreKeyId(storeIds);
        }


        if (coupons.getProduct() != null && !coupons.getProduct().isEmpty()) {
            List<Long> productIds = coupons.getProduct()
                    .stream()
                    .map(Products::getProductId)
                    .collect(Collectors.toList());
            couponsDto.setProductKeyId(productIds);
        }
        couponsDto.setOrganizationKeyId(coupons.getOrganization().getOrganizationKeyId());

        // Only the text after the last slash is kept and appended to the fixed public image base.
        // For example, a stored path ending in "/SAVE10_1700_a.png" yields base plus
        // "SAVE10_1700_a.png". A value with no slash gives lastIndexOf -1, so the whole string is
        // kept. The step can run twice on the same value and give the same result.
        if(imgurl!=null && !imgurl.isEmpty()) {
            String filename=imgurl.substring(imgurl.lastIndexOf("/")+1);
            couponsDto.setImageURL("https://media.example/images/"+filename);
        }
        return couponsDto;
    }

    /**
     * Moves a date to the start or end of its calendar day in the JVM's default zone. The start is
     * 00:00. The end is LocalTime.MAX, which Date truncates to 23:59:59.999, so an end date covers
     * its whole last day.
     */
    private Date convertDay(Date date,boolean startOfDay){
        LocalDate localDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDateTime dateTime = startOfDay
                ? localDate.atStartOfDay()
                : localDate.atTime(LocalTime.MAX);

        return Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
    }


    /**
     * Copies and validates DTO fields onto a new coupon (coupon null, as in creation) or an
     * existing one (update). It returns the entity without saving it and without setting the
     * organization or audit fields; the callers add those. Validation runs in order:
     * product/category choice, organization, code uniqueness, dates, bill range, stores, products
     * or categories. Then the image is stored.
     */
    public OrganizationStoreCoupons mapToEntity(OrganizationStoreCouponsDto couponDto, MultipartFile imageFile , OrganizationStoreCoupons coupon) throws IOException {

        // If no coupon is provided, create a new one
        if (coupon == null) {
            coupon = new OrganizationStoreCoupons();
        }

        // Ensure either Product OR Category is provided, not both, and at least one must be provided.
        boolean hasProducts = couponDto.getProductKeyId() != null && !couponDto.getProductKeyId().isEmpty();
        boolean hasCategories = couponDto.getCategories() != null && !couponDto.getCategories().isEmpty();

        // Validation: Only one of Product OR Category should be provided
        if (hasProducts && hasCategories) {
            throw new ResourceNotFoundException("Please provide only one: Product OR Category, not both!");
        }

        // Validation: At least one of Product OR Category must be provided
        if (!hasProducts && !hasCategories) {
            throw new ResourceNotFoundException("Please provide at least one: Product OR Category!");
        }
        // Fetch the organization based on the provided organizationKeyId
        Organization organization = orgRepo.findById(couponDto.getOrganizationKeyId())
                .orElseThrow(() -> new ResourceNotFoundException("organization not found"));

        if (coupon == null) {
            // Check if couponCode already exists for Creation.
            Optional<OrganizationStoreCoupons> byCouponCodeAndOrganization = orgCouponsRepo.findByCouponCodeAndOrganization(couponDto.getCouponName(), organization);
            if (byCouponCodeAndOrganization.isPresent()) {
                throw new ResourceNotFoundException("Your coupon Code is already exit in organization ");
            }
        } else {
            // Check if couponCode already exists in the organization, excluding the current coupon for Updation.
            boolean existsInOrganization = orgCouponsRepo.existsByCouponCodeAndAndOrganizationAndCouponKeyIdNot(
                    couponDto.getCouponCode(), organization, coupon.getCouponKeyId());
            // The check leaves out the coupon's own key. An update that keeps its code therefore
            // passes, while a code already held by another coupon in the same organization is
            // rejected.
            if (existsInOrganization) {
                throw new ResourceNotFoundException("Your coupon Code is already exit in organization ");
            }
        }

        // Validate coupon start and end dates
        // Check Coupon DTO StartDate and EndDate are not Null
        if (couponDto.getCouponStartDate() != null && couponDto.getCouponEndDate() != null) {
            if (!couponDto.getCouponStartDate().before(couponDto.getCouponEndDate())) {
                throw new ResourceNotFoundException("Coupon start date should be less than end date!");
            }
            // Set basic coupon details
            coupon.setCouponName(couponDto.getCouponName());
            coupon.setCouponCode(couponDto.getCouponCode());
            coupon.setCouponDescription(couponDto.getCouponDescription());
            // The start is widened to 00:00 of its day and the end to 23:59:59.999 of its day,
            // both in the default zone.
            coupon.setCouponStartDate(convertDay(couponDto.getCouponStartDate(),true));
            coupon.setCouponEndDate(convertDay(couponDto.getCouponEndDate(),false));
            coupon.setCouponType(couponDto.getCouponType());
            coupon.setCouponPercentage(couponDto.getCouponPercentage());
            coupon.setCouponAmount(couponDto.getCouponAmount());
            coupon.setCountry(couponDto.getCountry());
            coupon.setState(couponDto.getState());
            coupon.setCity(couponDto.getCity());

            coupon.setCountry(couponDto.getCountry());
            coupon.setState(couponDto.getState());
            coupon.setCity(couponDto.getCity());
            // Set coupon status
            if ("Active".equalsIgnoreCase(couponDto.getCouponStatus())) {
                coupon.setCouponStatus((short) 1);
            } else {
                coupon.setCouponStatus((short) 0);
            }

            // Set flag type
            if (couponDto.getStoreKeyId() != null && !couponDto.getStoreKeyId().isEmpty()) {
                coupon.setFlagType("store");
            } else if (couponDto.getCity() != null && !couponDto.getCity().isEmpty() && !couponDto.getCity().get(0).equalsIgnoreCase("all")) {
                coupon.setFlagType("city");
            } else if (couponDto.getState() != null && !couponDto.getState().isEmpty() && !couponDto.getState().get(0).equalsIgnoreCase("all")) {
                coupon.setFlagType("state");
            } else {
                coupon.setFlagType("country");
            }

            // The scope is "location" whenever a country list is given and "product" otherwise.
            // The listing filter in getAllCouponsByOrganizationId matches exactly these two
            // values.
            if (couponDto.getCountry() != null && !couponDto.getCountry().isEmpty()) {
                coupon.setScope("location");
            } else {
                coupon.setScope("product");
            }

            // Handle stores
            if (couponDto.getStoreKeyId() != null && !couponDto.getStoreKeyId().isEmpty()) {
                List<OrganizationStore> stores = orgStoreRepo.findAllById(couponDto.getStoreKeyId());
                if (stores.isEmpty()) {
                    throw new ResourceNotFoundException("Store not found.");
                }
                coupon.setStore(stores);
            }

            // Set bill amount-related fields
            coupon.setBillAmountBased(couponDto.isBillAmountBased());

            // When the flag is on, both bounds are required and from must be strictly below to.
            // For example, 100 to 100 is rejected and 100 to 500 is accepted. When the flag is
            // off, both bounds are cleared to null so old values do not remain after an update.
            if (couponDto.isBillAmountBased()) {
                if (couponDto.getBillAmountFrom() == null || couponDto.getBillAmountTo() == null) {
                    throw new IllegalArgumentException("Bill amount from and to cannot be null when BillAmountBased is true.");
                }

                if (couponDto.getBillAmountFrom().compareTo(couponDto.getBillAmountTo()) >= 0) {
                    throw new IllegalArgumentException("Bill amount from must be less than to amount.");
                }

                coupon.setBillAmountFrom(couponDto.getBillAmountFrom());
                coupon.setBillAmountTo(couponDto.getBillAmountTo());

            } else {
                coupon.setBillAmountFrom(null);
                coupon.setBillAmountTo(null);
            }

            // Handle stores
            if (couponDto.getStoreKeyId() != null && !couponDto.getStoreKeyId().isEmpty()) {
                List<OrganizationStore> stores = orgStoreRepo.findAllById(couponDto.getStoreKeyId());
                if (stores.isEmpty() || stores.stream().anyMatch(s -> s.getOrganization() == null
                        || !organization.getOrganizationKeyId().equals(s.getOrganization().getOrganizationKeyId()))) {
                    throw new ResourceNotFoundException("Store not found in your organization.");
                }
                coupon.setStore(stores); // Set the stores in the coupon
            }

            // Handle products or categories based on provided data
            if (hasProducts) {
                // Handle products if product ids are provided
                if(couponDto.getProductKeyId() != null && !couponDto.getProductKeyId().isEmpty()) {
                    // Products replace any earlier category target, so a coupon switched from
                    // categories to products loses its categories. Only an empty lookup result is
                    // rejected.
                    List<Products> products = productsRepository.findAllById(couponDto.getProductKeyId());
                    if (products.isEmpty()) {
                        throw new ResourceNotFoundException("Product not found in your organization.");
                    }
                    coupon.setProduct(products); // Set the products in the coupon
                    coupon.setCategories(null);  // No categories if products are provided
                }
            } else if (hasCategories) {

                if(couponDto.getCategories() != null  && !couponDto.getCategories().isEmpty()) {

                    // Names are kept only if a category with that name exists for this
                    // organization. Unknown names are dropped without an error, and if none match
                    // an empty list is stored. The caller's DTO list is also overwritten with the
                    // filtered names.
                    List<CategoryManager> categoryList = categoryManagerRepository.findByOrganizationAndNameIn(
                            organization, couponDto.getCategories());
                    couponDto.setCategories(categoryList.stream().map(CategoryManager::getName).collect(Collectors.toList()));
                    coupon.setCategories(couponDto.getCategories()); // Set the categories in the coupon
                    coupon.setProduct(null);  // No products if categories are provided

                }
            }

            // Handle image upload
            if (imageFile != null && !imageFile.isEmpty()) {
                String fileName = StringUtils.cleanPath(imageFile.getOriginalFilename());
                String uploadPath = "/var/www/media.example/images/";
                String uniqueFileName = couponDto.getCouponCode()+"_"+System.currentTimeMillis()+"_"+fileName.replace(" ", "_");

                // Shorten big file to 55
                if (uniqueFileName.length() > 100) {
                    uniqueFileName = uniqueFileName.substring(0, 55);
                }

                // The upload directory is created on first use. The mkdirs result is not checked,
                // so a failure shows up only when the file is written.
                File uploadDir = new File(uploadPath);
                if (!uploadDir.exists()) {
                    uploadDir.mkdirs();
                }

                String filePath = uploadPath + uniqueFileName;
                File dest = new File(filePath);
                // Both paths are made canonical, so a name whose "..", links or separators resolve
                // outside the upload directory is rejected before anything is written.
                if (!dest.getCanonicalFile().toPath().startsWith(uploadDir.getCanonicalFile().toPath())) {
                    throw new IllegalArgumentException("Invalid image file name.");
                }


                // The file is written to disk and the entity stores the full local path. mapToDto
                // later keeps only its last segment for the public address.
                imageFile.transferTo(dest);
                coupon.setImageURL(filePath);
            }

            return coupon;
        } else {
            throw new ResourceNotFoundException("Coupon start date and end date cannot be null!");
        }
    }





    /*---------------------------------End Mappin Methods-----------------------*/

    @Override
    public OrganizationStoreCoupons createCoupon(OrganizationStoreCouponsDto couponDto, MultipartFile imageFile) throws IOException {
        // Creates and saves a coupon. It checks the code, dates, organization and code uniqueness,
        // builds the entity with mapToEntity, stamps creation fields and applies the subscription
        // quota. The principal must be UserInfoUserDetails; otherwise user stays null and the
        // later user calls throw.
        logger.info("Creating coupon: " + couponDto.getCouponCode());
        // Check if coupon code is valid
        if (couponDto.getCouponCode() == null || couponDto.getCouponCode().isEmpty()) {
            throw new ResourceNotFoundException("Invalid Coupon Code!");
        }
        Authentication authentication=SecurityContextHolder.getContext().getAuthentication();
        Object principal = authentication.getPrincipal();
        PlatformUser user=null;
        if (principal instanceof UserInfoUserDetails userDetails) {
            user = userDetails.getUser();
        }

        // Check if start date is before end date
        if (!couponDto.getCouponStartDate().before(couponDto.getCouponEndDate())) {
            throw new ResourceNotFoundException("Coupon start date should be less than end date!");
        }

        // Fetch the organization by key
        Organization organization = orgRepo.findById(couponDto.getOrganizationKeyId())
                .orElseThrow(() -> new ResourceNotFoundException("Organization not found."));

        // Check if coupon code already exists in the organization
        Optional<OrganizationStoreCoupons> existingCoupon = orgCouponsRepo.findByCouponCodeAndOrganization(couponDto.getCouponCode(), organization);
        if (existingCoupon.isPresent()) {
            throw new ResourceNotFoundException("Coupon code already exists in organization.");
        }

        // Set basic coupon details
        OrganizationStoreCoupons coupon = mapToEntity(couponDto,imageFile,null);

        // Set createdBy and createdOn properties
        coupon.setCreatedBy(Long.valueOf(Math.toIntExact(user.getPUserKeyId()))); // Setting the logged-in user ID
        // The organization is attached here because mapToEntity leaves it unset. createdBy goes
        // through Math.toIntExact, which throws ArithmeticException when the user key is outside
        // int range.
        coupon.setOrganization(organization);
        coupon.setCreatedOn(new Date());
        coupon.setModifiedBy(null);
        coupon.setModifiedOn(null);
        coupon.setDeletedBy(null);
        coupon.setDeletedOn(null);
        // createdType comes from the logged-in user's organization, not the coupon's organization.
        // The listing filter relies on this value to separate type-0 coupons from the others.
        coupon.setCreatedType(user.getOrganization().getOrganizationType().shortValue());

        // Check the organization's subscription eligibility before proceeding
        if (!Short.valueOf((short) 0).equals(organization.getOrganizationType())) {
            OrganizationSubscription organizationSubscription = organization.getOrganizationSubscription();
            organizationSubscription.setAddedMarketing(organizationSubscription.getAddedMarketing()+1);
            // Counting and warnings apply only when an eligible limit is set. Without a limit the
            // incremented count is not saved through the subscription repository.
            if (organizationSubscription.getEligibleMarketing() != null) {
                // Check if the organization exceeds the eligible coupon limit
                if ((organization.getInfinitePlan() == null || !organization.getInfinitePlan())
                        && organizationSubscription.getAddedMarketing() > organizationSubscription.getEligibleMarketing()) {
                    // The check uses the already incremented count. With a limit of 10 and 10
                    // already added, the count becomes 11 > 10 and creation is refused, unless
                    // infinitePlan is true.
                    throw new BadCredentialsException(
                            "Your organization's subscription has exceeded the eligible coupon limit - "
                                    + organizationSubscription.getAddedMarketing()
                                    + "/"
                                    + organizationSubscription.getEligibleMarketing()
                                    + "."
                    );
                }
                // The count minus the limit, where a negative value means room is left. For
                // example, 7 added with a limit of 10 gives -3.
                long couponValve =organizationSubscription.getAddedMarketing() - organizationSubscription.getEligibleMarketing();

                if (organization.getInfinitePlan() == null || !organization.getInfinitePlan()) { // Ensure it's not an infinite plan
                    // A warning is sent when the new count is 1 to 5 below the limit. With a limit
                    // of 10, counts 5 through 9 warn; count 10 gives 0 and no warning, and count 4
                    // gives -6 and no warning.
                    long bufferLimit = 5;

                    // Condition: Warn only when crossing from -5 and above but below 0
                    if (couponValve >= -bufferLimit && couponValve < 0) {
                        // Create and save a notification
                        Notification notification = new Notification();
                        // The notification is stored as approved and active for ten days, with no
                        // HTML, scheduling or email. It is saved first so the read-status row can
                        // refer to the stored instance.
                        notification.setOrganization(organization);
                        notification.setCategory("Organization");
                        notification.setTitle("Plans/Packages");
                        notification.setExpiryDate(LocalDate.now().plusDays(10));
                        notification.setContent("Your organization's subscription is nearing the eligible coupon limit: "
                                + organizationSubscription.getAddedMarketing() + "/" + organizationSubscription.getEligibleMarketing()
                                + ". Please upgrade your plan to accommodate more coupons.");
                        notification.setEnableHTML(false);
                        notification.setScheduled(false);
                        notification.setIsApproved(true);
                        notification.setStatus((short) 1);
                        notification.setIsEmail(false);
                        notification.setApprovedDate(LocalDate.now());

                        // Save the notification to the database
                        Notification savedNotification = notificationRepository.save(notification);

                        // Notify the organization admin user
                        Optional<PlatformUser> adminUser = platformUserRepository.findByOrganizationAndAdmin(organization, true);
                        // Only the one admin user the repository returns is linked. With no admin,
                        // the notification is saved with no read-status row.
                        if (adminUser.isPresent()) {
                            // Create and save NotificationReadStatus entry
                            NotificationReadStatus notificationReadStatus = new NotificationReadStatus();
                            notificationReadStatus.setUser(adminUser.get());
                            notificationReadStatus.setNotification(savedNotification);
                            notificationReadStatus.setExpiryDate(savedNotification.getExpiryDate());
                            notificationReadStatus.setRead(false);
                            notificationReadStatus.setCustomer(false);

                            // Save the read status entry
                            notificationReadStatusRepository.save(notificationReadStatus);
                        }
                    }
                }

                // Save the updated subscription back to the database
                organizationSubscriptionRepository.save(organizationSubscription);
            }
        }

        // Save the coupon to the repository
        return orgCouponsRepo.save(coupon);
    }

    /**
     * Returns one page of coupons for an organization. orgId null means the caller's own
     * organization; a given id must exist or a RuntimeException is raised. The page number is
     * 1-based and is passed to PageRequest as page-1, so page 0 gives a negative index, which
     * PageRequest rejects. The response turns the index back to 1-based. Sorting is descending
     * only for "desc" in any case, otherwise ascending, and sortField must name an entity
     * attribute.
     */
    @Override
    public ApiResponsePage<List<OrganizationStoreCouponsDto>> getAllCouponsByOrganizationId(Integer orgId,int page,int size,String sortField,String sortOrder,String search,String scope) {
        System.out.println("Fetching coupons for organization ID: " + orgId);
        Authentication authentication=SecurityContextHolder.getContext().getAuthentication();
        Object principal = authentication.getPrincipal();
        PlatformUser user=null;
        if (principal instanceof UserInfoUserDetails userDetails) {
            user = userDetails.getUser();
        }

        Organization org1 = null;
        if (orgId == null) {
            org1 = user.getOrganization();
        } else {
            org1 = orgRepo.findById(orgId).orElseThrow(() -> new RuntimeException("Organization not found with id: " + orgId));
        }



        // This is reached only when orgId was null and the logged-in user has no organization.
        if (org1 == null) {
            throw new ResourceNotFoundException("Organization not found for user: " + user.getEmail());
        }
        Organization finalOrg = org1;
        // The Specification is a list of ANDed predicates, and distinct prevents repeated rows
        // from joins.
        Specification<OrganizationStoreCoupons> spec = (root, query, criteriaBuilder) -> {
            // Ensure distinct results
            query.distinct(true);

            // Create an empty list of predicates
            List<Predicate> predicates = new ArrayList<>();

            // Handle scope filter
            if (scope != null && !scope.equalsIgnoreCase("all")) {
                // Scope values other than "location" and "product" add no filter, just like "all"
                // or null.
                if (scope.equalsIgnoreCase("location")) {
                    predicates.add(criteriaBuilder.equal(root.get("scope"), "location"));
                } else if (scope.equalsIgnoreCase("product")) {
                    predicates.add(criteriaBuilder.equal(root.get("scope"), "product"));
                }
            }

            // Handle organization filter
            if (finalOrg != null) {
                // Type-0 organizations see every coupon created by a type-0 user in any
                // organization. Other organizations see only their own coupons not created by
                // type-0 users.
                if (!finalOrg.getOrganizationType().equals((short) 0)) {
                    // Organization type other than 0: filter by organization and exclude coupons created by type 0
                    predicates.add(criteriaBuilder.equal(root.get("organization"), finalOrg));
                    predicates.add(criteriaBuilder.notEqual(root.get("createdType"), (short) 0));
                } else {
                    // Organization type 0: filter by created type
                    predicates.add(criteriaBuilder.equal(root.get("createdType"), finalOrg.getOrganizationType()));
                }
            }

            // Filter out deleted coupons
            predicates.add(criteriaBuilder.notEqual(root.get("couponStatus"), (short) -1));

            // Handle global search
            if (search != null && !search.isEmpty()) {
                // A case-insensitive substring match over five text fields. For example, "sum"
                // matches code "SUMMER10". A % or _ in the search text also acts as a LIKE
                // wildcard.
                String searchPattern = "%" + search.toLowerCase() + "%";

                // Search in basic fields
                predicates.add(
                        criteriaBuilder.or(
                                criteriaBuilder.like(criteriaBuilder.lower(root.get("couponName")), searchPattern),
                                criteriaBuilder.like(criteriaBuilder.lower(root.get("couponCode")), searchPattern),
                                criteriaBuilder.like(criteriaBuilder.lower(root.get("couponDescription")), searchPattern),
                                criteriaBuilder.like(criteriaBuilder.lower(root.get("couponType")), searchPattern),
                                criteriaBuilder.like(criteriaBuilder.lower(root.get("flagType")), searchPattern)
                        )
                );
            }

            // Combine all predicates
            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };

        // Create sort object
        Sort sort = Sort.by(sortOrder.equalsIgnoreCase("desc") ?
                Sort.Direction.DESC : Sort.Direction.ASC, sortField);

        // Create PageRequest from the 1-based page number
        PageRequest pageRequest = PageRequest.of(page - 1, size, sort);

        // Get paginated results
        Page<OrganizationStoreCoupons> couponPage = orgCouponsRepo.findAll(spec, pageRequest);

        // Convert to DTOs
        List<OrganizationStoreCouponsDto> couponDtos = couponPage.getContent().stream()
                .map(this::mapToDto)
                .collect(Collectors.toList());

        // Create and return ApiResponsePage
        return new ApiResponsePage<>(
                couponDtos,
                couponPage.getTotalElements(),
                couponPage.getTotalPages(),
                couponPage.getNumber() + 1,  // Adjust back to 1-based indexing
                couponPage.getSize()
        );
    }

    /**
     * Lists the non-deleted coupons linked to one store, optionally filtered by a search prefix.
     * An unknown store id raises ResourceNotFoundException.
     */
    @Override
    public List<OrganizationStoreCouponsDto> getAllCouponsByStoreId(Integer storeId, String search) {
        logger.info("Fetching all coupons for store id {}", storeId);
        OrganizationStore store=orgStoreRepo.findById(storeId).orElseThrow(()-> new ResourceNotFoundException("Store not found for the give Id :"+storeId));
        List<OrganizationStoreCoupons> Coupon=orgCouponsRepo.findByStore(store);
        List<OrganizationStoreCouponsDto> Coupons=new ArrayList<>();
        if(Coupon==null){
            logger.info("Coupons Not found for the store id"+ storeId);
            throw new ResourceNotFoundException("Coupons Not found for the store Id:"+storeId);
        }
        for(int i=0;i<Coupon.size();i++){
            OrganizationStoreCoupons temp =Coupon.get(i);
            String imgurl=temp.getImageURL();

            // The image path is turned into the public address and saved back for every coupon,
            // deleted ones included. Later calls take the same file name from that address, so the
            // stored value stays the same.
            if(imgurl!=null && !imgurl.isEmpty()) {
                String filename=imgurl.substring(imgurl.lastIndexOf("/")+1);
                temp.setImageURL("https://media.example/images/"+filename);
            }
            temp =orgCouponsRepo.save(temp);
            System.out.println(temp.isDeleted());
            // Deletion is judged by the deleted flag here, not by status -1.
            if (temp.isDeleted()==false) {
                Coupons.add(mapToDto(temp));
            }
            else {
                System.out.println("Coupons  id"+ temp.getCouponKeyId() +"is "+temp.isDeleted());
                logger.info("Coupons  id"+ temp.getCouponKeyId() +"is "+temp.isDeleted());

            }
        }
        // A null search keeps all coupons. Otherwise a coupon is kept when its code, name or type
        // starts with the search text, ignoring case. An empty search string matches every coupon,
        // since every string starts with "".
        return Coupons.stream()
                .filter(coupon -> search == null ||
                        (coupon.getCouponCode() != null && coupon.getCouponCode().toLowerCase().startsWith(search.toLowerCase())) ||
                        (coupon.getCouponName() != null && coupon.getCouponName().toLowerCase().startsWith(search.toLowerCase())) ||
                        (coupon.getCouponType() != null && coupon.getCouponType().toLowerCase().startsWith(search.toLowerCase())))
                .toList();
    }

    /**
     * Loads a coupon by key and maps it. A missing key raises ResourceNotFoundException.
     */
    @Override
    public OrganizationStoreCouponsDto getCouponById(Integer id) {
        OrganizationStoreCoupons Coupon=orgCouponsRepo.findByCouponKeyId(id);
        if(Coupon==null){
            throw new ResourceNotFoundException("Coupon Not found for the Id:"+id);
        }
        if(Coupon==null){
            throw new ResourceNotFoundException("Coupon:" +id +" deleted");
        }
        // The address is rewritten before mapToDto, which repeats the same step on the last path
        // segment, so the DTO gets the same value either way.
        String imgurl=Coupon.getImageURL();
        if(imgurl!=null && !imgurl.isEmpty()) {
            String filename=imgurl.substring(imgurl.lastIndexOf("/")+1);
            Coupon.setImageURL("https://media.example/images/"+filename);
        }
        return mapToDto(Coupon);
    }

    /**
     * Marks a coupon as deleted but keeps its row: status -1 hides it from the listing, import
     * result and export, and the deleted flag hides it from the store listing. The caller must be
     * a UserInfoUserDetails principal, or the deletedBy step fails.
     */
    @Override
    public void softDeleteCoupon(Integer id) {
        OrganizationStoreCoupons coupon=orgCouponsRepo.findByCouponKeyId(id);
        if(coupon==null){
            throw new ResourceNotFoundException("Coupon not found for the Id: "+id);
        }
        Authentication authentication=SecurityContextHolder.getContext().getAuthentication();
        Object principal=authentication.getPrincipal();
        PlatformUser user=null;
        if(principal instanceof UserInfoUserDetails userDetails){
            user=userDetails.getUser();
        }
        coupon.setCouponStatus((short) -1);
        coupon.setDeleted(true);
        coupon.setDeletedOn(new Date());
        coupon.setDeletedBy(user.getPUserKeyId());
        orgCouponsRepo.save(coupon);
    }

    /**
     * Updates an existing coupon in place. It checks dates and code uniqueness, pins the
     * organization, reapplies the DTO through mapToEntity, stamps modification fields and returns
     * the saved coupon's view. Start must be strictly before end, and both dates must be non-null.
     */
    @Override
    public OrganizationStoreCouponsDto updateCoupon(Long id, OrganizationStoreCouponsDto couponsDto, MultipartFile file) throws IOException {
        if(!(couponsDto.getCouponStartDate()).before(couponsDto.getCouponEndDate())){
            throw new ResourceNotFoundException("Coupon StartDate should be less than EndDate!");
        }

        Authentication authentication=SecurityContextHolder.getContext().getAuthentication();
        Object principal=authentication.getPrincipal();
        PlatformUser user=null;
        if(principal instanceof UserInfoUserDetails userDetails){
            user=userDetails.getUser();
        }

        OrganizationStoreCoupons oldCoupon =orgCouponsRepo.findById(id).orElseThrow(()-> new ResourceNotFoundException("Coupon not found for the Id: "+id));

        // A code already used by another coupon in the same organization is rejected, while
        // keeping the coupon's own code is allowed.
        boolean CouponExist = orgCouponsRepo.existsByCouponCodeAndAndOrganizationAndCouponKeyIdNot(couponsDto.getCouponCode(), oldCoupon.getOrganization(), id);

        if (CouponExist) {
            throw new ResourceNotFoundException("The CouponCode '" + couponsDto.getCouponCode() + "' already exists in your store.");
        }
        // Set the organizationKeyId from the old coupon to the DTO
        couponsDto.setOrganizationKeyId(oldCoupon.getOrganization().getOrganizationKeyId());

        // The organization key is first copied from the stored coupon, so a DTO cannot move the
        // coupon to another organization. mapToEntity then overwrites the fields on the loaded
        // entity.
        oldCoupon=mapToEntity(couponsDto,file,oldCoupon);
        oldCoupon.setModifiedOn(new Date());
        oldCoupon.setModifiedBy(user.getPUserKeyId());

        // This repeats the status rule from mapToEntity: "Active" in any case becomes 1, anything
        // else 0.
        if ("Active".equalsIgnoreCase(couponsDto.getCouponStatus())) {
            oldCoupon.setCouponStatus((short) 1);
        } else {
            oldCoupon.setCouponStatus((short) 0);
        }


        oldCoupon=orgCouponsRepo.save(oldCoupon);
        return mapToDto(oldCoupon); // Return the updated DTO
    }


    @Override
    public byte[] exportToExcel(Long orgId) {
        ((UserDetails) (SecurityContextHolder.getContext().getAuthentication().getPrincipal())).getUsername();
        // The export scope comes from the logged-in user's organization. The principal must be
        // UserInfoUserDetails.
        Authentication authentication=SecurityContextHolder.getContext().getAuthentication();
        Object principal=authentication.getPrincipal();
        PlatformUser user=null;
        if(principal instanceof UserInfoUserDetails userDetails){
            user=userDetails.getUser();
        }
        Organization org1=user.getOrganization();
        if(org1==null){
            throw new ResourceNotFoundException("Organization not found for user: "+user.getEmail());
        }
        List<OrganizationStoreCoupons> coupons=new ArrayList<>();
        // Type-0 organizations export every non-deleted coupon of every organization, and other
        // organizations only their own. Rows with the deleted flag or status -1 are left out.
        if(org1.getOrganizationType().shortValue()==0){
            coupons= orgCouponsRepo.findAll().stream().filter(f->!f.isDeleted()).filter(f->f.getCouponStatus()!=-1).collect(Collectors.toList());
        }
        else{
            coupons= orgCouponsRepo.findByOrganization(org1).stream().filter(f->!f.isDeleted()).filter(f->f.getCouponStatus()!=-1).collect(Collectors.toList());
        }


        // An empty selection raises an error instead of returning a sheet with only a header.
        if (coupons.size()==0) {
            throw new ResourceNotFoundException(
                    "Coupons not found for the organization " +
                            org1.getOrganizationKeyId());
        }
        // The workbook is closed by try-with-resources. The header goes in row 0 and data starts
        // at row 1, and the column order must match createHeaderRow and the import's column
        // positions.
        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("Organization Coupons");
            createHeaderRow(sheet);

            int rowNum=1;
            logger.info("1");
            for(OrganizationStoreCoupons coupon : coupons) {
                if(!coupon.isDeleted()) {
                    // An exception while filling a row is caught and the loop moves on, so one bad
                    // coupon does not stop the export. The row keeps the cells written before the
                    // failure.
                    try {
                        Row row=sheet.createRow(rowNum++);
                        logger.info("coupons deleted: "+coupon.isDeleted());
                        logger.info("coupons status: "+coupon.getCouponStatus());
                        logger.info("2");
                        // Missing values are written as the text "null". On import, the bill and
                        // amount parsers read that text back as null, and the date reader stops
                        // the row.
                        row.createCell(0).setCellValue(coupon.getOrganization()!=null?coupon.getOrganization().getOrganizationName():"null");
                        // Only the first linked store's unique name is exported. Coupons without
                        // stores leave column 1 without a cell, which applyStyles allows for.
                        if (coupon.getStore() != null && !coupon.getStore().isEmpty()) {
                            row.createCell(1).setCellValue(coupon.getStore().get(0).getStoreUniqueName());
                        }
                        row.createCell(2).setCellValue(coupon.getCouponName()!= null? coupon.getCouponName():"null");
                        row.createCell(3).setCellValue(coupon.getCouponCode()!=null?coupon.getCouponCode():"null");
                        row.createCell(4).setCellValue(coupon.getCouponType()!=null?coupon.getCouponType():"null");
                        row.createCell(5).setCellValue(coupon.getCouponDescription()!=null?coupon.getCouponDescription():"null");

                        // Format the date-only values for start and end date
                        SimpleDateFormat customFormat = new SimpleDateFormat("yyyy-MM-dd");
                        // Dates are written as yyyy-MM-dd text in the default zone. An end stored
                        // as 23:59:59.999 therefore still prints its own day.
                        row.createCell(6).setCellValue(coupon.getCouponStartDate() != null ? customFormat.format(coupon.getCouponStartDate()) : "null");
                        row.createCell(7).setCellValue(coupon.getCouponEndDate() != null ? customFormat.format(coupon.getCouponEndDate()) : "null");

                        // Written as a real boolean cell, which getBooleanCellValue reads back on
                        // import.
                        row.createCell(8).setCellValue(coupon.isBillAmountBased());
                        row.createCell(9).setCellValue(coupon.getBillAmountFrom() != null ? coupon.getBillAmountFrom().toString() : "null");
                        row.createCell(10).setCellValue(coupon.getBillAmountTo() != null ? coupon.getBillAmountTo().toString() : "null");
                        row.createCell(11).setCellValue(coupon.getCouponAmount() != null ? coupon.getCouponAmount().toString() : "null");
                        row.createCell(12).setCellValue(coupon.getCouponPercentage() != null ? coupon.getCouponPercentage().toString() : "null");
                        // Lists are written using their toString form, for example "[A, B]".
                        row.createCell(13).setCellValue(coupon.getCity() != null ? coupon.getCity().toString() : "null");
                        row.createCell(14).setCellValue(coupon.getState() != null ? coupon.getState().toString() : "null");

                        PlatformUser users1=null;
                        try {
                            // Any exception from the creator lookup, such as a null id or a
                            // missing user, is caught and leaves users1 null.
                            users1=platformUserRepository.findById(coupon.getCreatedBy()).get();
                        }
                        catch (Exception e){
                        }
                        PlatformUser user1 = users1;
                        row.createCell(15).setCellValue(coupon.getCreatedBy() != null ? users1.getUsername() : "null");
                        row.createCell(16).setCellValue(coupon.getCreatedOn() != null ? coupon.getCreatedOn().toString() : "null");

                        logger.info("3");
                    } catch (Exception e) {
                    }
                }
            }

            // Styles are applied after all rows exist, so every created row and column is covered.
            applyStyles(workbook, sheet);

            // The whole workbook is written to memory and returned as bytes. An IOException is
            // wrapped in a RuntimeException below.
            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                workbook.write(outputStream);
                return outputStream.toByteArray();
            }

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }



    /**
     * Writes 17 header titles in row 0, in columns 0 to 16. Their order sets the meaning of each
     * column for export and import.
     */
    private void createHeaderRow(Sheet sheet) {
        Row headerRow = sheet.createRow(0);
        //create heading
        String[] headers = {"Organization","Store","Coupon Name", "Coupon Code", "coupon Type","Coupon Description","Start Date", "End Date",
                "IsBillAmountBased", "Bill Amount From","BillAmountTo","CouponAmount",
                "couponPercentage", "City", "State", "Created By", "CreatedOn"};

        for(int i = 0; i<headers.length; i++) {
            Cell cell = headerRow.createCell(i);
            cell.setCellValue(headers[i]);
        }
    }
    /**
     * Styles the header bold and white on solid grey, and centers and wraps the data cells. It
     * then auto-sizes as many columns as the header has. Row 0 must already exist, so
     * createHeaderRow must run first.
     */
    private void applyStyles(Workbook workbook, Sheet sheet) {
        CellStyle headerCellStyle = workbook.createCellStyle();
        Font headerFont = workbook.createFont();
        headerFont.setBold(true);
        headerFont.setColor(IndexedColors.WHITE.getIndex());
        headerCellStyle.setFont(headerFont);
        headerCellStyle.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.getIndex());
        headerCellStyle.setAlignment(HorizontalAlignment.CENTER_SELECTION);
        headerCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        Row headerRow = sheet.getRow(0);
        for(int i=0; i<headerRow.getLastCellNum(); i++) {
            headerRow.getCell(i).setCellStyle(headerCellStyle);
        }

        CellStyle dataCellStyle = workbook.createCellStyle();
        dataCellStyle.setAlignment(HorizontalAlignment.CENTER_SELECTION);
        dataCellStyle.setWrapText(true);

        // Data rows are created one after another, so each index from 1 to the last row has a row.
        // Cells may still be missing, which the null check covers.
        for(int i=1; i<=sheet.getLastRowNum(); i++) {
            Row dataRow = sheet.getRow(i);
            for(int j=0; j<dataRow.getLastCellNum(); j++) {
                // Data rows may leave columns empty (e.g. the store column)
                Cell dataCell = dataRow.getCell(j);
                if (dataCell != null) {
                    dataCell.setCellStyle(dataCellStyle);
                }
            }
        }

        // Auto-sizing uses the header's cell count, because data rows may have fewer cells.
        for(int i=0; i<headerRow.getLastCellNum(); i++) {
            sheet.autoSizeColumn(i);
        }
    }
    /**
     * Imports coupons from the first sheet of an Excel file into the logged-in user's
     * organization. Each row is saved inside createCouponsFromRow. The result is the
     * organization's full list of non-deleted coupons, not only the rows just read.
     */
    @Override
    public List<OrganizationStoreCouponsDto> importCouponsFromExcel(Long orgId, MultipartFile file)
    {
        List<OrganizationStoreCoupons> importedCoupons = new ArrayList<>();
        Authentication authentication=SecurityContextHolder.getContext().getAuthentication();
        Object principal=authentication.getPrincipal();
        PlatformUser user=null;
        if(principal instanceof UserInfoUserDetails userDetails){
            user=userDetails.getUser();
        }
        Organization org1=user.getOrganization();
        if(org1==null){
            throw new ResourceNotFoundException("Organization not found for user: "+user.getEmail());
        }

        try (Workbook workbook = WorkbookFactory.create(file.getInputStream())) {

            Sheet sheet = workbook.getSheetAt(0);
            Iterator<Row> rowIterator = sheet.iterator();
            // The first row is always skipped as the header. A sheet with no rows makes next()
            // throw NoSuchElementException.
            rowIterator.next(); // Skip header row

            while (rowIterator.hasNext()) {
                Row row = rowIterator.next();
                // An exception thrown for any row stops the whole import, while rows saved before
                // it stay saved.
                OrganizationStoreCoupons coupon = createCouponsFromRow(row,org1);
                if (coupon != null) {
                    coupon.setOrganization(org1);
                    importedCoupons.add(coupon);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The coupons are read again from the repository, so the result shows what was actually
        // stored, including coupons from earlier imports.
        return orgCouponsRepo.findByOrganization(org1).stream().filter(f->!f.isDeleted()).filter(f->f.getCouponStatus()!=-1).map(this::mapToDto).collect(Collectors.toList());
    }

    /**
     * Turns one sheet row into a saved coupon, using the export's columns: 1 store, 2 name, 3
     * code, 4 type, 5 description, 6 and 7 dates, 8 bill flag, 9 to 12 bill range, amount and
     * percentage. A row with a code that already exists for the named store updates that coupon; a
     * new code creates one. Rows without a code, without a known store, or without dates are
     * returned unsaved.
     */
    OrganizationStoreCoupons createCouponsFromRow(Row row,Organization org1) {
        logger.info("----Create Coupon------- ");
        OrganizationStoreCoupons coupon = new OrganizationStoreCoupons();

        ///  Checking Code Null

        String code=getStringCellValue(row.getCell(3));
        logger.info("---Import Excl getting code -"+code +"-");
        System.out.println(code != null && !code.equals(""));

        // The code must be a text cell. A numeric code cell reads as "", so the row is skipped.
        if (code == null || code.equals("")) {
            return coupon;
        }
        String storeName=getStringCellValue(row.getCell(1));
        logger.info("---Import Excl getting store storeName:-"+storeName);

        // The store is matched by unique name within the organization. An unknown name returns a
        // coupon that is never filled or saved.
        OrganizationStore store=orgStoreRepo.findByOrganizationAndStoreUniqueName(org1,storeName);
        if(!(store==null )) {
            logger.info("---Import Excl getting store done-");
            coupon.setCouponStatus((short) 1);
            // Duplicates are looked up by code within the named store, not across the
            // organization.
            OrganizationStoreCoupons newCoupon = orgCouponsRepo.findByCouponCodeAndStore(code, store);
            coupon.setOrganization(org1);

            logger.info("---Import Excl  Checking for code duplicate--");
            if (!(newCoupon == null)) {
                logger.info("Couponcode exists with Code: {}", code);
                // The stored coupon is reused only when it belongs to the importing organization.
                // From here on the setters update that stored row.
                if(newCoupon.getOrganization().getOrganizationKeyId().equals(org1.getOrganizationKeyId())) {
                    coupon=newCoupon;
                    logger.info("store: "+store.getStoreUniqueName());
                    logger.info("store: "+store.getStoreUniqueName());
                    logger.info("org: "+org1.getOrganizationName());


                    coupon.setCouponKeyId(newCoupon.getCouponKeyId());
                    coupon.setCouponStatus(newCoupon.getCouponStatus());
                    coupon.setDeleted(newCoupon.isDeleted());




                }
                Authentication authentication=SecurityContextHolder.getContext().getAuthentication();
                Object principal=authentication.getPrincipal();
                PlatformUser user1=null;
                if(principal instanceof UserInfoUserDetails userDetails){
                    user1=userDetails.getUser();
                }
                // Changes from the import are stamped as modified by the logged-in user.
                coupon.setModifiedBy(user1.getPUserKeyId());
                coupon.setModifiedOn(new Date());
            } else {
                Authentication authentication=SecurityContextHolder.getContext().getAuthentication();
                Object principal=authentication.getPrincipal();
                PlatformUser user1=null;
                if(principal instanceof UserInfoUserDetails userDetails){
                    user1=userDetails.getUser();
                }
                // A new coupon records its creator and creation type, and links only the named
                // store, in a mutable list.
                coupon.setCreatedBy(user1.getPUserKeyId());
                coupon.setCreatedOn(new Date());
                coupon.setCreatedType(user1.getOrganization().getOrganizationType().shortValue());
                coupon.setStore(new ArrayList<>(List.of(store)));
            }
            logger.info("---Import Excl creating..");
            coupon.setCouponCode(code);
            coupon.setCouponName(getStringCellValue(row.getCell(2)));
            coupon.setCouponType(getStringCellValue(row.getCell(4)));
            coupon.setCouponDescription(getStringCellValue(row.getCell(5)));
            // Real date cells become yyyy-MM-dd text and text cells pass through unchanged. The
            // text "null", as written by the export for a missing date, or an empty value ends the
            // row without saving it.
            String CouponStart=getDateStringCellValue(row.getCell(6));
            String end=getDateStringCellValue(row.getCell(7));
            if (CouponStart.equals("null") || end.equals("null") ||CouponStart.equals("") || end.equals("")) {
                return coupon;
            }
            // Dates are parsed to midnight in the default zone, with no end-of-day widening as in
            // mapToEntity. Text that does not parse aborts the whole import through a
            // RuntimeException.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
            Date d;
            try {
                d = dateFormatter.parse(CouponStart);
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }


            coupon.setCouponStartDate(d);
            try {
                d = dateFormatter.parse(end);
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
            coupon.setCouponEndDate(d);
            // Only a boolean-typed cell counts. The text "true" reads as false.
            coupon.setBillAmountBased(this.getBooleanCellValue(row.getCell(8)));
            // The export writes amounts as text, such as "150.00". Double.valueOf reads that as
            // 150.0, and BigDecimal.valueOf stores 150.0. The text "null" becomes null, and a
            // missing or blank cell becomes 0.0.
            coupon.setBillAmountFrom(this.getDecimalCellValue(row.getCell(9)));
            coupon.setBillAmountTo(this.getDecimalCellValue(row.getCell(10)));
            coupon.setCouponAmount(this.getDecimalCellValue(row.getCell(11)));
            coupon.setCouponPercentage(this.getDecimalCellValue(row.getCell(12)));
            // Start must be strictly before end, so equal dates are rejected and the whole import
            // stops.
            if(!coupon.getCouponStartDate().before(coupon.getCouponEndDate())){
                throw new ResourceNotFoundException("Coupon StartDate should be less than EndDate!");
            }

            // A save failure is logged by exception class and rethrown, which stops the rest of
            // the import.
            try {
                orgCouponsRepo.save(coupon);
            }catch (Exception e){
                logger.info("Exception: "+e.getClass());
                throw new RuntimeException(e);
            }

            logger.info("---Import Excl creating done..");
        }
        return coupon;
    }

    /**
     * Returns the stores of one organization. It loads every store and keeps those whose
     * organization equals the requested one, using entity equality. An unknown organization or an
     * organization with no stores raises ResourceNotFoundException.
     */
    @Override
    public List<OrganizationStoreDto> getAllStoresByOrganizationId(int organizationId) {
        Organization organization = orgRepo.findById(organizationId).orElseThrow(()->new ResourceNotFoundException("Organization not found with id "+organizationId));
        // Fetch all stores
        List<OrganizationStore> allStores = orgStoreRepo.findAll();
        // Filter stores for the specified organization
        List<OrganizationStore> storesForOrganization = allStores.stream()
                .filter(store -> store.getOrganization().equals(organization))
                .collect(Collectors.toList());
        if(storesForOrganization.size()==0) {
            throw new ResourceNotFoundException("Stores not found for organization : "+organizationId);
        }
        // Convert to DTOs
        return storesForOrganization.stream()
                .map(this::convertToDto)
                .collect(Collectors.toList());
    }

    /**
     * Maps a store to its DTO. The address goes into address1, and createdOn is reduced to a
     * LocalDate in the default zone.
     */
    private OrganizationStoreDto convertToDto(OrganizationStore organizationStore) {
        OrganizationStoreDto organizationStoreDto = new OrganizationStoreDto();
        organizationStoreDto.setStoreKeyId(organizationStore.getStoreKeyId());
        organizationStoreDto.setStoreDisplayName(organizationStore.getStoreDisplayName());
        organizationStoreDto.setAddress1(organizationStore.getAddress());
        organizationStoreDto.setCity(organizationStore.getCity());
        organizationStoreDto.setState(organizationStore.getState());
        organizationStoreDto.setCountry(organizationStore.getCountry());
        organizationStoreDto.setPostalCode(organizationStore.getPostalCode());
        // Convert Date to LocalDate for createdOn
        Date createdOn = organizationStore.getCreatedOn();
        if (createdOn != null) {
            LocalDate localDate = createdOn.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            organizationStoreDto.setCreatedOn(localDate);
        }
        organizationStoreDto.setCreatedBy(organizationStore.getCreatedBy());
        organizationStoreDto.setModifiedOn(organizationStore.getModifiedOn());
        organizationStoreDto.setModifiedBy(organizationStore.getModifiedBy());
        organizationStoreDto.setDeletedOn(organizationStore.getDeletedOn());
        organizationStoreDto.setDeletedBy(organizationStore.getDeletedBy());
        return organizationStoreDto;
    }
    /**
     * Only numeric cells give a date, through POI's date reading of the cell value. Text, blank
     * and missing cells give null.
     */
    private Date getDateTimeCellValue(Cell cell) {
        return cell != null && cell.getCellType() == CellType.NUMERIC ? cell.getDateCellValue() : null;
    }

    /** A date cell's day as yyyy-MM-dd, else the cell's text. */
    private String getDateStringCellValue(Cell cell) {
        // A missing cell has no date and goes to getStringCellValue, giving "". Any numeric cell,
        // even a plain number, is formatted as a day.
        Date date = getDateTimeCellValue(cell);
        return date != null ? new SimpleDateFormat("yyyy-MM-dd").format(date) : getStringCellValue(cell);
    }

    /**
     * Only boolean-typed cells are read. Any other type, and a missing cell, gives false.
     */
    private boolean getBooleanCellValue(Cell cell) {
        return cell != null && cell.getCellType() == CellType.BOOLEAN ? cell.getBooleanCellValue() : false;
    }

    /**
     * Numeric cells give their value and text cells are parsed with Double.valueOf. Text such as
     * "abc" throws NumberFormatException. Missing, blank, boolean and formula cells give 0.0.
     */
    private double getNumericCellValue(Cell cell) {
        return cell != null && cell.getCellType() == CellType.NUMERIC ? cell.getNumericCellValue() : (cell != null && cell.getCellType() == CellType.STRING ? Double.valueOf(cell.getStringCellValue()) : 0.0);
    }

    /**
     * Only the exact text "null" maps to null. "NULL" goes on to Double.valueOf and throws
     * NumberFormatException.
     */
    private BigDecimal getDecimalCellValue(Cell cell) {
        if (cell != null && cell.getCellType() == CellType.STRING && "null".equals(cell.getStringCellValue())) {
            return null;
        }
        return BigDecimal.valueOf(getNumericCellValue(cell));
    }

    /**
     * Only text cells give their text. Numeric, formula, boolean, blank and missing cells all give
     * "", which callers treat as "no value".
     */
    private String getStringCellValue(Cell cell) {
        return cell != null && cell.getCellType() == CellType.STRING ? cell.getStringCellValue() : "";
    }
}
