/*
 * Manages product promotions for the signed-in user's organization. One validating DTO-to-entity
 * mapper serves both create and update, and it can also store an uploaded image. Promotions are
 * soft deleted and restored through their status, listed and paged, and exported to or imported
 * from an Excel workbook with Apache POI. Most methods read the current user from the Spring
 * Security context, and the guarded ones first check the "Promotions" access level of that user's
 * first role. Status 1 means active, 0 inactive and -1 soft-deleted. Type-0 organizations are
 * matched by a promotion's createdType; other organizations are matched by its owning organization
 * or stores.
 */
package com.dorvenex.api.service.impl;

import com.dorvenex.api.config.UserInfoUserDetails;
import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.ProdPromotionDTO;
import com.dorvenex.api.dto.ProductPromotionDTO;
import com.dorvenex.api.entity.CategoryManager;
import com.dorvenex.api.entity.Notification;
import com.dorvenex.api.entity.NotificationReadStatus;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.OrganizationStoreEntity;
import com.dorvenex.api.entity.OrganizationSubscription;
import com.dorvenex.api.entity.PlatformRole;
import com.dorvenex.api.entity.PlatformRoleAccessLevel;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.ProductPromotion;
import com.dorvenex.api.entity.Products;
import com.dorvenex.api.exception.EmailAlreadyExistsException;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.repo.CategoryManagerRepository;
import com.dorvenex.api.repo.NotificationReadStatusRepository;
import com.dorvenex.api.repo.NotificationRepository;
import com.dorvenex.api.repo.OrganizationRepository;
import com.dorvenex.api.repo.OrganizationStoreEntityRepository;
import com.dorvenex.api.repo.OrganizationStoreRepository;
import com.dorvenex.api.repo.OrganizationSubscriptionRepository;
import com.dorvenex.api.repo.PlatformRoleAccessLevelRepository;
import com.dorvenex.api.repo.PlatformUserRepository;
import com.dorvenex.api.repo.ProductPromotionRepository;
import com.dorvenex.api.repo.ProductsRepository;
import com.dorvenex.api.service.ProductPromotionService;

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
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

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
import org.modelmapper.ModelMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
public class ProductPromotionServiceImpl implements ProductPromotionService {
    /**
     * Set through the constructor; in the shown code it is used only to find the organization
     * admin who receives the near-limit notification in createProductPromotion.
     */
    private final PlatformUserRepository platformUserRepository;
    private static final Logger logger = LoggerFactory.getLogger(ProductPromotionServiceImpl.class);
    @Autowired
    private ProductsServiceImpl productimpl;

    @Autowired
    private CategoryManagerRepository categoryManagerRepository;
    @Autowired
    private ProductPromotionRepository productPromotionRepository;

    @Autowired
    private ProductsRepository productsRepository;

    @Autowired
    private OrganizationRepository organizationRepository;

    @Autowired
    private OrganizationStoreRepository organizationStoreRepository;

    @Autowired
    private OrganizationStoreEntityRepository organizationStoreEntityRepository;
    @Autowired
    private PlatformRoleAccessLevelRepository platformRoleAccessLevelRepository;

    @Autowired
    private ModelMapper modelMapper;

    @Autowired
    private NotificationRepository notificationRepository;

    @Autowired
    private NotificationReadStatusRepository notificationReadStatusRepository;

    @Autowired
    private OrganizationSubscriptionRepository organizationSubscriptionRepository;


    /**
     * Returns the user held by a UserInfoUserDetails principal and throws a RuntimeException for
     * any other principal type. The other methods repeat this lookup inline with a nullable local,
     * so there a principal of another type surfaces as a NullPointerException on first use.
     */
    private PlatformUser getAuthenticatedUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        Object principal = authentication.getPrincipal();
        if (principal instanceof UserInfoUserDetails) {
            return ((UserInfoUserDetails) principal).getUser();
        }
        throw new RuntimeException("Unable to retrieve authenticated user from the security context");
    }

    /**
     * Finds the access row that links the given role to the feature named "Promotions", matched
     * ignoring case, and returns null when the role has none. Callers read getRead, getWrite or
     * getDelete on the result directly, so a role without that row ends in a NullPointerException
     * rather than the access message.
     */
    private PlatformRoleAccessLevel getAccessLevel(PlatformRole platformRole) {
        Optional<PlatformRoleAccessLevel> productPromotion=platformRoleAccessLevelRepository.findByPlatformRoleAndRoleFeatures_FeatureNameIgnoreCase(platformRole,"Promotions");
        if(productPromotion.isPresent()){
            return productPromotion.get();
        }
        return null;
    }




    /**
     * Marks a promotion as deleted instead of removing it. The caller's first role needs delete
     * access, and EmailAlreadyExistsException signals when it is missing. The promotion is then
     * loaded by the id narrowed to int and gets status -1 plus the deleting user and time. An
     * empty roles list throws IndexOutOfBoundsException at get(0), and an unknown id gives
     * ResourceNotFoundException.
     */
    @Override
    public void softDeleteProductPromotion(Long id) {
        PlatformUser user=getAuthenticatedUser();
        PlatformRoleAccessLevel accessLevel=getAccessLevel(user.getRoles().get(0));
        if (!accessLevel.getDelete()) {
            throw  new EmailAlreadyExistsException("You do not have delete access to delete a promotion.");
        }
        ProductPromotion productPromotion = productPromotionRepository.findById(id.intValue())
                .orElseThrow(() -> new ResourceNotFoundException("Promotion not found with ID: " + id));
        // Status -1 is what getSoftDeletedProductPromotions selects, and what the list, export,
        // import result and paging queries leave out.
        productPromotion.setStatus((short) -1);
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        Object principal = authentication.getPrincipal();
        PlatformUser user1 = null;
        if (principal instanceof UserInfoUserDetails) {
            UserInfoUserDetails userDetails = (UserInfoUserDetails) principal;
            user1 = userDetails.getUser();
        }
        // Math.toIntExact throws ArithmeticException if the user key exceeds the int range, rather
        // than silently truncating it.
        productPromotion.setDeletedBy(Math.toIntExact(user1.getPUserKeyId()));
        productPromotion.setDeletedOn(new Date());
        productPromotionRepository.save(productPromotion);
    }

    /**
     * Reverses softDeleteProductPromotion under the same delete-access rule, but only for a
     * promotion inside the caller's scope. Anything outside that scope is reported with the same
     * not-found message as a missing id, so the two cases look alike to the caller.
     */
    @Override
    public void restoreSoftDeletedProductPromotion(Long id) {
        PlatformUser user=getAuthenticatedUser();
        PlatformRoleAccessLevel accessLevel=getAccessLevel(user.getRoles().get(0));
        if (!accessLevel.getDelete()) {
            throw  new EmailAlreadyExistsException("You do not have delete access to restore a promotion.");
        }
        ProductPromotion productPromotion = productPromotionRepository.findById(id.intValue())
                .orElseThrow(() -> new ResourceNotFoundException("Promotion not found with ID: " + id));
        Organization organization = user.getOrganization();
        // For a type-0 organization the promotion must have createdType 0, meaning a type-0 user
        // created it. For any other organization the promotion's organization must be the
        // caller's, and a promotion with no organization never matches.
        if (organization.getOrganizationType().equals((short) 0) ? !organization.getOrganizationType().equals(productPromotion.getCreatedType())
                : productPromotion.getOrganization() == null || !organization.getOrganizationKeyId().equals(productPromotion.getOrganization().getOrganizationKeyId())) {
            throw new ResourceNotFoundException("Promotion not found with ID: " + id);
        }
        // Restoring always sets status 1, so a promotion that was inactive (0) before deletion
        // comes back active.
        productPromotion.setStatus((short) 1);
        productPromotionRepository.save(productPromotion);
    }

    /**
     * Loads every soft-deleted promotion across all organizations and filters them in memory with
     * the same scope rule as restoreSoftDeletedProductPromotion, then maps the survivors with
     * mapToDTO.
     */
    @Override
    public List<ProductPromotionDTO> getSoftDeletedProductPromotions() {
        Organization organization = getAuthenticatedUser().getOrganization();
        List<ProductPromotion> softDeletedProductPromotions = productPromotionRepository.findByStatus((short) -1);

        return softDeletedProductPromotions.stream()
                .filter(p -> organization.getOrganizationType().equals((short) 0) ? organization.getOrganizationType().equals(p.getCreatedType())
                        : p.getOrganization() != null && organization.getOrganizationKeyId().equals(p.getOrganization().getOrganizationKeyId()))
                .map(this::mapToDTO)
                .collect(Collectors.toList());
    }



    /**
     * Creates a promotion for the organization named in the DTO. The organization must exist and
     * the caller needs write access. mapToEntity then validates the DTO, builds a new entity and
     * may already write the image file to disk. Audit fields are set next, and the subscription's
     * marketing counter is charged for organizations not of type 0. The promotion is saved last,
     * so any throw before that point leaves no promotion row.
     */
    @Override
    public ProductPromotion createProductPromotion(ProductPromotionDTO productPromotionDTO, MultipartFile imageFile) throws IOException {
        // Looked up by key id here; mapToEntity later looks the same key up again with findById
        // and throws its own not-found error.
        Organization organization=organizationRepository.findByOrganizationKeyId(productPromotionDTO.getOrganizationKeyId());
        if(organization==null){
            throw new EmailAlreadyExistsException("Organization not found for the given Organization Key ID: " + productPromotionDTO.getOrganizationKeyId());
        }

        PlatformUser user=getAuthenticatedUser();
        PlatformRoleAccessLevel accessLevel=getAccessLevel(user.getRoles().get(0));
        if (!accessLevel.getWrite()) {
            throw  new EmailAlreadyExistsException("You do not have write access to create a promotion.");
        }

        logger.info("create promotion.."+productPromotionDTO.getPromotionCode());

        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        Object principal = authentication.getPrincipal();
        PlatformUser user1 = null;

        if (principal instanceof UserInfoUserDetails) {
            UserInfoUserDetails userDetails = (UserInfoUserDetails) principal;
            user1 = userDetails.getUser();
        }
        // A null id makes mapToEntity build a fresh entity and check the promotion code against
        // the whole organization, without excluding any existing id.
        ProductPromotion productPromotion = mapToEntity(productPromotionDTO,null,imageFile);
        productPromotion.setCreatedBy(Math.toIntExact(user1.getPUserKeyId()));
        productPromotion.setCreatedOn(new Date());
        productPromotion.setDeletedBy(null);
        productPromotion.setDeletedOn(null);
        productPromotion.setModifiedBy(null);
        productPromotion.setModifiedOn(null);
        productPromotion.setOrganization(organization);
        // createdType comes from the creating user's organization, not the target one. The type-0
        // filters in restore, the soft-deleted list and paging rely on this value.
        productPromotion.setCreatedType(user1.getOrganization().getOrganizationType().shortValue());
        //Make changes to organization subscription details for marketing

        if(!Short.valueOf((short) 0).equals(organization.getOrganizationType())){
            // Organizations of type 0 skip this whole block, so their promotions are never counted
            // against a quota.
            OrganizationSubscription organizationSubscription = organization.getOrganizationSubscription();
            // The counter is raised before the limit check, so the check sees the count including
            // this promotion. With 10 eligible and 10 already added, the count becomes 11, and 11
            // > 10 throws.
            organizationSubscription.setAddedMarketing(organizationSubscription.getAddedMarketing() + 1L);
            if(organizationSubscription.getEligibleMarketing() != null) {
                // A null infinitePlan counts as false. With an infinite plan the limit is never
                // enforced and no warning is sent.
                if ((organization.getInfinitePlan() == null || organization.getInfinitePlan() == false)
                        && organizationSubscription.getAddedMarketing() > organizationSubscription.getEligibleMarketing()) {
                    throw new BadCredentialsException("Your organization's subscription has exceeded the eligible promotion limit - " +
                            organizationSubscription.getAddedMarketing() + "/" + organizationSubscription.getEligibleMarketing() + ".");
                }

                // A negative value is the number of promotions still allowed: eligible 10 and
                // added 6 give -4.
                long marketingValve = organizationSubscription.getAddedMarketing() - organizationSubscription.getEligibleMarketing();

                if (organization.getInfinitePlan() == null || !organization.getInfinitePlan()) {
                    long BUFFER_LIMIT = 5L;

                    // Warns only inside the last five slots before the limit. A value of -4 (6 of
                    // 10) notifies, while 0 (exactly 10 of 10) and -6 (4 of 10) do not, so each
                    // creation inside that window posts another warning.
                    if (marketingValve >= -BUFFER_LIMIT && marketingValve < 0) {

                        // The notification is created already approved and active, not scheduled,
                        // not emailed, with plain-text content, and expires ten days after today.
                        var notification = new Notification();
                        notification.setOrganization(organization);
                        notification.setCategory("Organization");
                        notification.setTitle("Plans/Packages");
                        notification.setExpiryDate(LocalDate.now().plusDays(10));
                        notification.setContent("Your organization's subscription is nearing the eligible promotion limit: " + organizationSubscription.getAddedMarketing() + "/" + organizationSubscription.getEligibleMarketing() + ". Please upgrade your plan to accommodate more promotions.");
                        notification.setEnableHTML(false);
                        notification.setScheduled(false);
                        notification.setIsApproved(true);
                        notification.setStatus((short) 1);
                        notification.setIsEmail(false);
                        notification.setApprovedDate(LocalDate.now());
                        var savedNotification = notificationRepository.save(notification);
                        // Only the user flagged as admin of the organization gets a read-status
                        // row. If there is no such user, the notification is saved without one.
                        Optional<PlatformUser> adminUser = platformUserRepository.findByOrganizationAndAdmin(organization, true);
                        if (adminUser.isPresent()) {
                            var notificationReadStatus = new NotificationReadStatus();
                            notificationReadStatus.setUser(adminUser.get());
                            notificationReadStatus.setNotification(savedNotification);
                            notificationReadStatus.setExpiryDate(savedNotification.getExpiryDate());
                            notificationReadStatus.setRead(false);
                            notificationReadStatus.setCustomer(false);
                            notificationReadStatusRepository.save(notificationReadStatus);
                        }
                    }
                }
                // Saved only inside the eligibleMarketing check, so when eligibleMarketing is null
                // the raised counter is not saved here.
                organizationSubscriptionRepository.save(organizationSubscription);
            }
        }

        // The promotion is persisted only after all the quota work above has succeeded.
        return productPromotionRepository.save(productPromotion);
    }



    /**
     * Loads the promotion by id, throwing ResourceNotFoundException when it is absent, and returns
     * the result of saving it back unchanged.
     */
    @Override
    public ProductPromotion getProductPromotionById(Integer id) {
        ProductPromotion iddata=productPromotionRepository.findById(id).orElseThrow(()-> new ResourceNotFoundException("Promotion Id not Found"+id));

        return productPromotionRepository.save(iddata);
    }

    /**
     * Collects the codes of active products (status 1) linked to a store through its store-entity
     * rows, throwing ResourceNotFoundException when the store has none. No de-duplication is done,
     * so a product reached through more than one row appears once per row.
     */
    @Override
    public List<String> getProductsByStoreId(Integer storeKeyId) {
        List<String> productCode=new ArrayList<>();

        short activeValue=1;

        List<Products> products = organizationStoreEntityRepository.findByStore_StoreKeyId(storeKeyId).stream()
                .map(OrganizationStoreEntity::getProducts)
                .collect(Collectors.toList()).stream().filter(p->p.getStatus()==activeValue)
                .collect(Collectors.toList());

        if(products.isEmpty()){
            throw new ResourceNotFoundException("Products not available in the store "+storeKeyId);
        }


        for(Products prod:products){

            try{

                productCode.add(prod.getProductCode());
            }catch(Exception e){

            }
        }


        return productCode;
    }


    /**
     * Lists the caller's promotions by going through stores, not through the promotion's
     * organization. Type-0 callers cover every store that is not deleted, including inactive ones.
     * Other callers cover only their organization's stores with status 1. An empty store list
     * throws, while an empty promotion list is returned as it is.
     */
    @Override
    public List<ProductPromotionDTO> getAllProductPromotions(Integer organizationKeyId, String search) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        Object principal = authentication.getPrincipal();
        PlatformUser user = null;

        if (principal instanceof UserInfoUserDetails) {
            UserInfoUserDetails userDetails = (UserInfoUserDetails) principal;
            user = userDetails.getUser();
        }

        Organization organization = user.getOrganization();
        List<OrganizationStore> organizationStores = new ArrayList<>();
        if(organization.getOrganizationType() == 0){
            organizationStores = organizationStoreRepository.findByStatusNot((short) -1)
                    .stream()
                    .collect(Collectors.toList());
        }else{
            organizationStores = organizationStoreRepository
                    .findByOrganizationOrganizationKeyIdAndStatusNot(
                            organization.getOrganizationKeyId(), (short) -1)
                    .stream().filter(f->f.getStatus() == 1)
                    .collect(Collectors.toList());
        }
        if (organizationStores.isEmpty()) {
            throw new ResourceNotFoundException("No Organization Stores Found for Organization!");
        }


        // One query runs per store and the results are concatenated without de-duplication, so a
        // promotion linked to two listed stores appears twice.
        List<ProductPromotion> productPromotions = organizationStores.stream()
                .map(organizationStore -> productPromotionRepository.findByStore(organizationStore))
                .flatMap(Collection::stream)
                .filter(promotion -> promotion.getStatus() != -1)  // Filter out promotions with status -1
                .collect(Collectors.toList());
         productPromotions = productPromotions.stream()
                .filter(promotion -> promotion.getStatus() != -1)
                .collect(Collectors.toList());

        logger.info("size: "+productPromotions.size());
        logger.info("search: "+search+"1");
        // A null, empty or single-space search keeps everything. Otherwise a promotion stays when
        // its code or type starts with the search, ignoring case: "sum" keeps code "SUMMER10" but
        // not "XSUM".
        productPromotions = productPromotions.stream()
                .filter(promotion ->
                        (search == null || search.isEmpty() || search.equals("") || search.equals(" ")) ||
                                (promotion.getPromotionCode() != null && promotion.getPromotionCode().toLowerCase().startsWith(search.toLowerCase())) ||
                                (promotion.getPromotionType() != null && promotion.getPromotionType().toLowerCase().startsWith(search.toLowerCase())))
                .collect(Collectors.toList());

        logger.info("size: "+productPromotions.size());
        // mapToListDTO gives the lighter list shape, without location, category, scope or
        // organization fields.
        List<ProductPromotionDTO> productPromotionDTOS =
                productPromotions.stream()
                .map(this::mapToListDTO)
                .collect(Collectors.toList());

        logger.info("productPromotionDTOS size: "+productPromotionDTOS.size());



        return productPromotionDTOS;
    }


    /**
     * Builds an .xlsx export of the promotions reachable through the caller's active stores and
     * returns the file bytes. Type-0 callers take every store with status 1. Other callers take
     * the stores returned for their organization or merchant id, again only those with status 1.
     * Having no stores or no promotions throws ResourceNotFoundException instead of producing an
     * empty sheet.
     */
    @Override
    public byte[] exportToExcel(Long orgId) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        Object principal = authentication.getPrincipal();
        PlatformUser user = null;

        if (principal instanceof UserInfoUserDetails) {
            UserInfoUserDetails userDetails = (UserInfoUserDetails) principal;
            user = userDetails.getUser();
        }

        Organization org = user.getOrganization();
        if (org == null) {
            throw new ResourceNotFoundException("Organization not found for user: " + user.getEmail());
        }

        List<OrganizationStore> organizationStores = new ArrayList<>();
        if (org.getOrganizationType() == 0) {
            organizationStores = organizationStoreRepository.findAll()
                    .stream()
                    .filter(f -> f.getStatus() == 1)
                    .collect(Collectors.toList());
        } else {
            organizationStores = organizationStoreRepository.findByOrganizationOrMerchantId(org)
                    .stream()
                    .filter(f -> f.getStatus() == 1)
                    .collect(Collectors.toList());
        }
        logger.info("promotion Export ");

        if (organizationStores.isEmpty()) {
            throw new ResourceNotFoundException("No Organization Stores Found for Organization!");
        }

        logger.info("promotion org retived ");
        // Fetch all promotions for these stores
        List<ProductPromotion> productPromotions = organizationStores.stream()
                .map(organizationStore -> productPromotionRepository.findByStore(organizationStore))
                .flatMap(Collection::stream)
                .filter(f -> f.getStatus() != -1)
                .collect(Collectors.toList());
        productPromotions = productPromotions.stream()
                .filter(promotion -> promotion.getStatus() != -1)
                .collect(Collectors.toList());
        productPromotions = productPromotions.stream()
                .filter(promotions -> promotions.getStatus() != -1)
                .collect(Collectors.toList());
        logger.info("promotion list retrived");
        if (productPromotions.size() == 0) {
            logger.info("promotion list no data");
            throw new ResourceNotFoundException("Promotions not found for organization: " + org.getOrganizationKeyId());
        }
        logger.info("promotion list proceed!");
        // The workbook is closed by try-with-resources after its bytes are copied out. Any
        // IOException from it is rethrown as a RuntimeException.
        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("Organization_Promotions");

            // Create the header row
            createHeaderRow(sheet);

            // Fill in data rows
            int rowNum = 1;
            // Only columns 0, 3, 13 and 14 (organization, promotion code, valid from, valid till)
            // are filled, and the other header columns stay empty. Missing values are written as
            // the text "null", which the import reads back as no date.
            for (ProductPromotion promotion : productPromotions) {
                // Any exception while filling a row is swallowed. The row number was already
                // taken, so the sheet keeps a partial row rather than a gap.
                try{
                if (promotion.getStatus() != -1) {
                    Row row = sheet.createRow(rowNum++);
                    // The name written is always the caller's organization, even when a type-0
                    // caller exports promotions belonging to other organizations' stores.
                    row.createCell(0).setCellValue(org.getOrganizationName() != null ? org.getOrganizationName() : "null");
                    row.createCell(3).setCellValue(promotion.getPromotionCode() != null ? promotion.getPromotionCode() : "null");
                    // SimpleDateFormat uses the JVM default time zone, the same zone convertDay
                    // used to pin dates to day boundaries. A date set there therefore prints as
                    // the day it was set for while that zone is unchanged.
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
                    row.createCell(13).setCellValue(promotion.getValidFrom() != null ? dateFormatter.format(promotion.getValidFrom()) : "null");
                    row.createCell(14).setCellValue(promotion.getValidTill() != null ? dateFormatter.format(promotion.getValidTill()) : "null");

                }
                }catch (Exception e) {
                }
                // If status is -1, skip this row and move to the next one without updating the row number
            }

            // Apply styles
            applyStyles(workbook, sheet);

            logger.info("promotion Excel generated!");
            // Write the workbook to a byte array and return it
            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                workbook.write(outputStream);
                return outputStream.toByteArray();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }



    /**
     * Reads the first sheet of the uploaded workbook and hands each row after the header to
     * createPromotionsFromRow, which saves promotions one row at a time. A validation error in any
     * row stops the rest, after earlier rows have already been passed to save. The result is not
     * just the imported rows but every non-deleted promotion of the caller's active stores.
     */
    @Override
    public List<ProductPromotionDTO> importPromotionFromExcel(Long orgId, MultipartFile file) {
        List<ProductPromotion> importedPromotions = new ArrayList<>();
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        Object principal = authentication.getPrincipal();
        PlatformUser user = null;

        if (principal instanceof UserInfoUserDetails) {
            UserInfoUserDetails userDetails = (UserInfoUserDetails) principal;
            user = userDetails.getUser();
        }

        Organization org = user.getOrganization();
        if (org == null) {
            throw new ResourceNotFoundException("Organization not found for user: " + user.getEmail() );
        }

        try (Workbook workbook = WorkbookFactory.create(file.getInputStream())) {
            Sheet sheet = workbook.getSheetAt(0); // Assuming you're importing from the first sheet

            // The following next() consumes the header row; on a sheet with no rows it throws
            // NoSuchElementException.
            Iterator<Row> rowIterator = sheet.iterator();
            // Skip the header row
            rowIterator.next();

            while (rowIterator.hasNext()) {
                Row row = rowIterator.next();
                 var  promotion = createPromotionsFromRow(row, org);
                 if (promotion != null) {
                    importedPromotions.add(promotion);
                }

            }

        } catch (IOException e) {
            // Only I/O failures are wrapped here. ResourceNotFoundException and
            // NumberFormatException raised by a row pass straight out.
            throw new RuntimeException(e);
        }

        logger.info("importedPromotions :"+importedPromotions.size());
        // Re-reads from the repository, so the response shows the stored state, including
        // promotions that were not in the file.
        List<ProductPromotion> productPromotions = organizationStoreRepository.findByOrganizationOrMerchantId(org)
                .stream()
                .filter(f -> f.getStatus() == 1)
                .map(organizationStore -> productPromotionRepository.findByStore(organizationStore))
                .flatMap(Collection::stream)
                .filter(f -> f.getStatus() != -1)
                .collect(Collectors.toList());

        return productPromotions.stream()
                .map(this::mapToDTO)
                .collect(Collectors.toList());

    }

     /**
      * Turns one sheet row into a saved promotion using the export's column layout. Column 1 holds
      * the store unique name, 2 the product code, 3 the promotion code, 6 the percentage, 7 the
      * amount, and 13 and 14 the validity dates. It returns null and saves nothing when the code
      * is empty or no store is found for the organization. Otherwise it updates the promotion with
      * that code in that store, or creates a new one.
      */
     ProductPromotion createPromotionsFromRow(Row row, Organization org) {
         ProductPromotion promotion=null;
        // getStringCellValue gives "" for blank or non-text cells, so productCode is never null
        // here, and a numeric product code cell counts as empty.
        String productCode = getStringCellValue(row.getCell(2)); // Product Code
        logger.info("product code: "+productCode);


         String promotioncode=getStringCellValue(row.getCell(3));
         if(promotioncode==null || promotioncode.equals("")){
            return promotion;
         }


        Products product=null;
         // "null" is what the export writes for missing text, so both it and "" mean no product
         // for this row.
         if(productCode.equals("null") || productCode.equals("")) {
             logger.info("product code null");
             productCode=null;
         }else{
             product=productsRepository.findByProductCode(productCode);
         }

        logger.info("product Retrived");

         // This fresh entity is used only when no promotion with the code exists in the store;
         // otherwise it is replaced below.
         promotion=new ProductPromotion();

        String Storename = getStringCellValue(row.getCell(1));
        logger.info("Storename "+Storename);

        // The store is looked up by the Store Name column within the caller's organization. The
        // export leaves that column empty, so an exported file needs it filled before it can be
        // imported again.
        OrganizationStore store = organizationStoreRepository.findByOrganizationAndStoreUniqueName(org, Storename);
        if (store == null) {
            return null;
        }

        logger.info("store Retrived");

        if(store!=null) {
            // Existing promotions are matched by code within this store, not across the
            // organization. The same code under another store name therefore creates a separate
            // promotion.
            ProductPromotion promotion11 = productPromotionRepository.findByPromotionCodeAndStore(promotioncode, store);
            logger.info("promotion Retrived");
            if (promotion11 != null) {
                // An update keeps the existing stores, products, status and organization, and
                // changes only the fields set after this branch.
                promotion = promotion11;
                Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
                Object principal = authentication.getPrincipal();
                PlatformUser user1 = null;

                if (principal instanceof UserInfoUserDetails) {
                    UserInfoUserDetails userDetails = (UserInfoUserDetails) principal;
                    user1 = userDetails.getUser();
                }
                promotion.setModifiedBy(Math.toIntExact(user1.getPUserKeyId()));
                promotion.setModifiedOn(new Date());
                // Backfills createdOn for a stored promotion that lacks one.
                if (promotion.getCreatedOn()==null){
                    promotion.setCreatedOn(new Date());
                }

            }else {

                Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
                Object principal = authentication.getPrincipal();
                PlatformUser user1 = null;

                if (principal instanceof UserInfoUserDetails) {
                    UserInfoUserDetails userDetails = (UserInfoUserDetails) principal;
                    user1 = userDetails.getUser();
                }

                promotion.setCreatedBy(Math.toIntExact(user1.getPUserKeyId()));
                promotion.setCreatedOn(new Date());
                promotion.setOrganization(org);
                // List.of results are immutable, so they are copied into ArrayLists before being
                // handed to the entity.
                promotion.setStore(new ArrayList<>(List.of(store)));
                promotion.setProduct(product == null ? null : new ArrayList<>(List.of(product)));
                // Imported new promotions start active. flagType and scope are not set on this
                // path.
                promotion.setStatus((short) 1);
                promotion.setCreatedType(user1.getOrganization().getOrganizationType().shortValue());
            }


            logger.info("Complete 1");

            promotion.setPromotionCode(promotioncode);
            // getNumericCellValue reads numeric cells directly and parses text cells, so "12.5"
            // gives 12.5 and a blank cell gives 0. Non-numeric text throws NumberFormatException
            // out of the whole import.
            promotion.setPromotionPercentage(BigDecimal.valueOf(getNumericCellValue(row.getCell(6))));
            promotion.setPromotionAmount(BigDecimal.valueOf(getNumericCellValue(row.getCell(7))));

            logger.info("Complete 1");
            // Numeric cells come back as yyyy-MM-dd and text cells as typed, which matches how the
            // export writes these two columns.
            String validStart = getDateStringCellValue(row.getCell(13));
            String ValidTill = getDateStringCellValue(row.getCell(14));

            // SimpleDateFormat is lenient by default, so out-of-range day or month numbers roll
            // over into the next month or year instead of failing.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

            // Dates change only when both cells hold something other than the text "null";
            // otherwise the stored dates stay as they were. Any other value must parse as
            // yyyy-MM-dd, or the import stops with ResourceNotFoundException.
            if (!validStart.equals("null") && !ValidTill.equals("null")) {

                Date d = null;
                try {
                    d = dateFormatter.parse(validStart);
                } catch (ParseException ex) {
                    throw new ResourceNotFoundException("Invalid promotion valid from date: " + validStart);
                }
                promotion.setValidFrom(d);

                // Set the validTill date
                try {
                    d = dateFormatter.parse(ValidTill);
                } catch (ParseException ex) {
                    throw new ResourceNotFoundException("Invalid promotion valid till date: " + ValidTill);
                }
                promotion.setValidTill(d);

                // Ensure the valid from date is before the valid till date
                if(!promotion.getValidFrom().before(promotion.getValidTill())){
                    // Unlike mapToEntity, imported dates are not moved to day boundaries, so both
                    // parse to midnight. A one-day promotion with the same from and till date is
                    // therefore rejected here.
                    throw new ResourceNotFoundException("promotion valid from date should be less than end date!");
                }

            logger.info("Complete 3");

            }
        }
        // A failed save is only logged by exception class; the promotion is still returned and
        // counted as imported.
        try{
        productPromotionRepository.save(promotion);
        }catch (Exception e){
            logger.info("Exception: "+e.getClass());
        }


        return promotion;
    }


    /**
     * Styles the export after its rows exist. The header gets bold white text on a solid grey
     * fill, centered across the selection, and every present data cell gets centered, wrapped
     * text; each header column is then auto-sized. It expects row 0 to be the header and every row
     * from 1 to the last to exist, as exportToExcel creates them one after another.
     */
    private void applyStyles(Workbook workbook, Sheet sheet) {
        // Create a bold font for the header row
        CellStyle headerCellStyle = workbook.createCellStyle();
        Font headerFont = workbook.createFont();
        headerFont.setBold(true);
        headerFont.setColor(IndexedColors.WHITE.getIndex());
        headerCellStyle.setFont(headerFont);
        headerCellStyle.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.getIndex());
        headerCellStyle.setAlignment(HorizontalAlignment.CENTER_SELECTION);
        headerCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        // Apply style to header row
        Row headerRow = sheet.getRow(0);
        // getLastCellNum is one past the last cell index, so for 15 headers the loop covers
        // indexes 0 to 14.
        for (int i = 0; i < headerRow.getLastCellNum(); i++) {
            Cell cell = headerRow.getCell(i);
            cell.setCellStyle(headerCellStyle);
        }

        // Apply style to data cells
        CellStyle dataCellStyle = workbook.createCellStyle();
        dataCellStyle.setAlignment(HorizontalAlignment.CENTER_SELECTION);
        dataCellStyle.setWrapText(true); // Enable text wrapping
        for (int i = 1; i <= sheet.getLastRowNum(); i++) {
            Row dataRow = sheet.getRow(i);
            // Data rows reach index 14, so their getLastCellNum is also 15, but the cells between
            // the filled columns were never created.
            for (int j = 0; j < dataRow.getLastCellNum(); j++) {

                Cell cell = dataRow.getCell(j);
                // Data rows only fill some columns
                if (cell != null) {
                    cell.setCellStyle(dataCellStyle);
                }

            }
        }

        // Auto-size columns for both header and data
        for (int i = 0; i < headerRow.getLastCellNum(); i++) {
            // autoSizeColumn measures the current cell contents and styles, so it runs after every
            // row and style is in place.
            sheet.autoSizeColumn(i);
        }
    }

    /**
     * Writes the 15 column titles of row 0. Export and import both address columns by index, such
     * as 3 for PromotionCode and 13 and 14 for the validity dates, so reordering the titles would
     * shift what both of them read and write.
     */
    private void createHeaderRow(Sheet sheet) {
        Row headerRow = sheet.createRow(0);
        String[] headers = {"Organization","Store Name", "ProductCode", "PromotionCode", "PromotionDesc", "DiscountType", "DiscountPercentage", "DiscountAmount", "Category1", "Category2","Category3","Category4",
                "Category5",   "ValidFrom", "ValidTill"};

        for (int i = 0; i < headers.length; i++) {
            Cell cell = headerRow.createCell(i);
            cell.setCellValue(headers[i]);
        }
    }

    /**
     * Any numeric cell is read as a date, because Excel stores dates as day-count numbers. A plain
     * number in a date column therefore also turns into a date rather than failing.
     */
    private Date getDateTimeCellValue(Cell cell) {
        return cell != null && cell.getCellType() == CellType.NUMERIC ? cell.getDateCellValue() : null;
    }

    /** A date cell's day as yyyy-MM-dd, else the cell's text. */
    private String getDateStringCellValue(Cell cell) {
        Date date = getDateTimeCellValue(cell);
        // Null cells and cells that are neither numeric nor text fall through to
        // getStringCellValue and give an empty string.
        return date != null ? new SimpleDateFormat("yyyy-MM-dd").format(date) : getStringCellValue(cell);
    }

    private boolean getBooleanCellValue(Cell cell) {
        return cell != null && cell.getCellType() == CellType.BOOLEAN ? cell.getBooleanCellValue() : false;
    }

    /**
     * Numeric cells are read directly and text cells are parsed with Double.valueOf, which throws
     * NumberFormatException on non-numeric text. Null cells and other cell types give 0.
     */
    private double getNumericCellValue(Cell cell) {
        return cell != null && cell.getCellType() == CellType.NUMERIC ? cell.getNumericCellValue() :
                cell != null && cell.getCellType() == CellType.STRING ? Double.valueOf(cell.getStringCellValue()) : 0;
    }

    /**
     * Only text cells yield content; numeric, formula, boolean, blank and null cells all give "".
     */
    private String getStringCellValue(Cell cell) {
        return cell != null && cell.getCellType() == CellType.STRING ? cell.getStringCellValue() : "";
    }

    /**
     * Updates an existing promotion after a write-access check. mapToEntity loads it by id,
     * revalidates the DTO and checks the code only against the organization's other promotions.
     * Deletion fields are cleared and status comes from the DTO, so updating a soft-deleted
     * promotion also brings it back as active or inactive.
     */
    @Override
    public ProductPromotion updateProductPromotion(Integer id, ProductPromotionDTO productPromotionDTO, MultipartFile imageFile) throws IOException {
        PlatformUser user=getAuthenticatedUser();
        PlatformRoleAccessLevel accessLevel=getAccessLevel(user.getRoles().get(0));
        if (!accessLevel.getWrite()) {
            throw  new EmailAlreadyExistsException("You do not have write access to update a store.");
        }
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        Object principal = authentication.getPrincipal();
        PlatformUser user1 = null;

        if (principal instanceof UserInfoUserDetails) {
            UserInfoUserDetails userDetails = (UserInfoUserDetails) principal;
            user1 = userDetails.getUser();
        }

        ProductPromotion productPromotion = mapToEntity(productPromotionDTO, id,imageFile);

        productPromotion.setDeletedBy(null);
        productPromotion.setDeletedOn(null);
        productPromotion.setModifiedBy(Math.toIntExact(user1.getPUserKeyId()));
        productPromotion.setModifiedOn(new Date());


        return productPromotionRepository.save(productPromotion);
    }

    /**
     * Returns one page of promotions filtered by scope, organization, status and a free-text
     * search, after a read-access check. Page numbers are 1-based: page 2 with size 10 becomes
     * PageRequest.of(1, 10), covering rows 11 to 20, and the response reports page 2 again. Page 0
     * makes PageRequest.of throw IllegalArgumentException. sortField is used as an entity property
     * name, and the order is ascending only for "asc" in any case.
     */
    @Override
    public ApiResponsePage<List<ProductPromotionDTO>> getProductPromationBaseOrganisation(int page, int size, String sortField, String sortOrder, Integer organizationKeyId, String search, String scope) {
        PlatformUser user=getAuthenticatedUser();
        PlatformRoleAccessLevel accessLevel=getAccessLevel(user.getRoles().get(0));
        if (!accessLevel.getRead()) {
            throw  new EmailAlreadyExistsException("You do not have read access to read a prmotions.");
        }
        Sort sort = sortOrder.equalsIgnoreCase("asc") ? Sort.by(sortField).ascending() : Sort.by(sortField).descending();
        Pageable pageable = PageRequest.of(page - 1, size, sort);
        Organization organization;
        if(organizationKeyId!=null){
            // Callers not of type 0 may ask only for their own organization; naming another gives
            // the same not-found error as a missing one. Type-0 callers may name any organization,
            // and a null key means the caller's own.
            if (!user.getOrganization().getOrganizationType().equals((short) 0)
                    && organizationKeyId.longValue() != user.getOrganization().getOrganizationKeyId().longValue()) {
                throw new ResourceNotFoundException("Organization Not Found!");
            }
            organization = organizationRepository.findById(organizationKeyId).orElseThrow(() -> new ResourceNotFoundException("Organization Not Found!"));
        }else{
            organization=user.getOrganization();
        }
        Specification<ProductPromotion> spec = (root, query, criteriaBuilder) -> {
            List<Predicate> predicates = new ArrayList<>();
            query.distinct(true);

            // A null scope or "all" adds no scope filter, and values other than "location" or
            // "product" add none either.
            if (scope != null && !scope.equalsIgnoreCase("all")) {
                if (scope.equalsIgnoreCase("location")) {
                    predicates.add(criteriaBuilder.equal(root.get("scope"), "location"));
                } else if (scope.equalsIgnoreCase("product")) {
                    predicates.add(criteriaBuilder.equal(root.get("scope"), "product"));
                }
            }
            if (organization != null) {
                // For a type-0 target organization the filter is createdType 0, not the owning
                // organization, matching the scope rule used by restore and the soft-deleted list.
                if (!organization.getOrganizationType().equals((short) 0)) {
                    predicates.add(criteriaBuilder.equal(root.get("organization"), organization));

                }else{

                    predicates.add(criteriaBuilder.equal(root.get("createdType"),organization.getOrganizationType()));
                }
            }
            predicates.add(criteriaBuilder.notEqual(root.get("status"), (short) -1));
            // The search is wrapped as %search% and matched anywhere in the text fields, and in
            // the numeric, date and status fields cast to text. Any % or _ in the search acts as a
            // wildcard, and case handling is left to the database.
            if (search != null && !search.isEmpty()) {
                predicates.add(criteriaBuilder.or(
                        criteriaBuilder.like(root.get("promotionName"), "%" + search + "%"),
                        criteriaBuilder.like(root.get("promotionCode"), "%" + search + "%"),
                        criteriaBuilder.like(root.get("description"), "%" + search + "%"),
                        criteriaBuilder.like(root.get("promotionType"), "%" + search + "%"),
                        criteriaBuilder.like(root.get("status").as(String.class), "%" + search + "%"),
                        criteriaBuilder.like(root.get("validFrom").as(String.class), "%" + search + "%"),
                        criteriaBuilder.like(root.get("validTill").as(String.class), "%" + search + "%"),
                        criteriaBuilder.like(root.get("promotionPoints").as(String.class), "%" + search + "%"),
                        criteriaBuilder.like(root.get("promotionAmount").as(String.class), "%" + search + "%"),
                        criteriaBuilder.like(root.get("promotionPercentage").as(String.class), "%" + search + "%"),
                        criteriaBuilder.like(root.get("flagType").as(String.class), "%" + search + "%")
                ));
            }



            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };

        Page<ProductPromotion> promotionPage = productPromotionRepository.findAll(spec, pageable);
        var promotionDTOs = promotionPage.getContent()
                .stream()
                .map(this::mapToDTO)
                .collect(Collectors.toList());
        // Page.getNumber is zero-based, so 1 is added back to report the same 1-based page the
        // caller asked for.
        return new ApiResponsePage<>(promotionDTOs, promotionPage.getTotalElements(),
                promotionPage.getTotalPages(), promotionPage.getNumber() + 1, promotionPage.getSize());
    }

    /**
     * Removes the row outright by id, unlike softDeleteProductPromotion, which only sets status
     * -1.
     */
    @Override
    public void deleteProductPromotion(Integer id) {
        productPromotionRepository.deleteById(id);
    }

    /**
     * Moves a date to the first or last instant of its calendar day in the JVM default time zone.
     * LocalTime.MAX is 23:59:59.999999999 and Date keeps only milliseconds, so an end date becomes
     * 23:59:59.999 on that day.
     */
    private Date convertDay(Date date, boolean startOfDay) {
        LocalDate localDate=date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

        LocalDateTime dateTime=startOfDay ? localDate.atStartOfDay() : localDate.atTime(LocalTime.MAX);

        return Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());

    }


    /**
     * Validates the DTO and builds the entity for both create (null id) and update without saving
     * it; the caller saves. The checks run in order: the organization exists, exactly one of
     * products or categories is given, the code is non-empty and unique in the organization, and
     * both dates are present with from before till. Only then is the promotion loaded or created
     * and filled. An uploaded image is written to disk here, before the caller's own save or its
     * later checks.
     */
    private ProductPromotion mapToEntity(ProductPromotionDTO productPromotionDTO,Integer id, MultipartFile imageFile) throws IOException {
       Organization organization = organizationRepository.findById(productPromotionDTO.getOrganizationKeyId()).orElseThrow(() -> new ResourceNotFoundException("Organization not found"));

       boolean hasProducts = productPromotionDTO.getProductKeyId() != null && !productPromotionDTO.getProductKeyId().isEmpty();
       boolean hasCategories = productPromotionDTO.getCategories() != null && !productPromotionDTO.getCategories().isEmpty();
       ProductPromotion productPromotion=null;

       // Products and categories exclude each other, so a DTO with both, or with neither, is
       // rejected.
       if (hasProducts && hasCategories) {
           throw new ResourceNotFoundException("Please provide only one: Product OR Category, not both!");
       }
       if (!hasProducts && !hasCategories) {
           throw new ResourceNotFoundException("Please provide at least one: Product OR Category!");
       }

       if(productPromotionDTO.getPromotionCode() == null || productPromotionDTO.getPromotionCode().equals("")){
           throw new ResourceNotFoundException("Invalid Promotion Code!");
       }
        // On create, any promotion with this code in the organization blocks it. On update, the
        // promotion's own id is excluded, so keeping its current code is allowed.
        if (id == null) {
            Optional<ProductPromotion> promotionCode = productPromotionRepository.findByPromotionCodeAndOrganization(
                    productPromotionDTO.getPromotionCode(),
                    organization
            );
            if (promotionCode.isPresent()) {
                throw new ResourceNotFoundException("Your Promotion Code is already exit in organization ");
            }
        } else {
            // Update scenario
            boolean codeExists = productPromotionRepository.existsByPromotionCodeAndOrganizationAndPromotionIdNot(
                    productPromotionDTO.getPromotionCode(),
                    organization,
                    id
            );
            if (codeExists) {
                throw new ResourceNotFoundException("Your Promotion Code is already exit in organization ");
            }
        }


       if(!(productPromotionDTO.getProductKeyId()!=null && !productPromotionDTO.getProductKeyId().isEmpty()) && !(productPromotionDTO.getCategories()!=null && !productPromotionDTO.getCategories().isEmpty())) {
           throw new ResourceNotFoundException("product or Categories at least one value must be provided");
       }

       if(productPromotionDTO.getValidFrom()==null || productPromotionDTO.getValidTill()==null){
           throw new ResourceNotFoundException("Coupon start date and end date cannot be null!");
       }

        // Compared before convertDay moves them to day boundaries. A from of 09:00 and a till of
        // 18:00 on the same day pass and become that day's start and end, while equal instants
        // fail.
        if(!productPromotionDTO.getValidFrom().before(productPromotionDTO.getValidTill())){
            throw new ResourceNotFoundException("promotion start date should be less than end date!");
        }


        // An update edits the loaded entity in place. Fields not set below, such as createdBy,
        // organization and createdType, keep their stored values.
        if(id!=null){
            productPromotion = productPromotionRepository.findById(id)
                    .orElseThrow(() -> new ResourceNotFoundException("Promotion not found"));
        }else{
            productPromotion=new ProductPromotion();
        }

            // Picks the narrowest location level given: stores first, then city, then state, else
            // country. A list whose first entry is "all" counts as no restriction, so empty
            // stores, city ["all"] and state ["X"] give "state". getStoreKeyId, getCity and
            // getState must be non-null lists, because they are read without a null check.
            if (!productPromotionDTO.getStoreKeyId().isEmpty()) {
                productPromotion.setFlagType("store");
            } else if (!productPromotionDTO.getCity().isEmpty() && !productPromotionDTO.getCity().get(0).equalsIgnoreCase("all")) {
                productPromotion.setFlagType("city");
            } else if (!productPromotionDTO.getState().isEmpty() && !productPromotionDTO.getState().get(0).equalsIgnoreCase("all")) {
                productPromotion.setFlagType("state");
            } else {
                productPromotion.setFlagType("country");
            }


            // Scope is location when countries are given
            if (productPromotionDTO.getCountry() != null && !productPromotionDTO.getCountry().isEmpty()) {
                // Scope depends only on the country list and is independent of flagType: any
                // countries make it "location", and none make it "product".
                productPromotion.setScope("location");
            } else {
                productPromotion.setScope("product");
            }
            productPromotion.setPromotionCode(productPromotionDTO.getPromotionCode());
            productPromotion.setPromotionName(productPromotionDTO.getPromotionName());
            productPromotion.setDescription(productPromotionDTO.getPromotionDesc());
            // From is moved to the start of its day and till to the end of its day, so a promotion
            // covers whole days.
            productPromotion.setValidFrom(convertDay(productPromotionDTO.getValidFrom(),true));
            productPromotion.setValidTill(convertDay(productPromotionDTO.getValidTill(),false));
            productPromotion.setCountry(productPromotionDTO.getCountry());
            productPromotion.setState(productPromotionDTO.getState());
            productPromotion.setCity(productPromotionDTO.getCity());
            productPromotion.setPromotionType(productPromotionDTO.getPromotionType());
            // Bill amount range
            productPromotion.setBillAmountBased(productPromotionDTO.isBillAmountBased());
            // A bill-based promotion needs both bounds, and from must be strictly below to, so 100
            // to 100 is rejected. Promotions that are not bill-based have both bounds cleared.
            if (productPromotionDTO.isBillAmountBased()) {
                if (productPromotionDTO.getBillAmountFrom() == null || productPromotionDTO.getBillAmountTo() == null) {
                    throw new IllegalArgumentException("Bill amount from and to cannot be null when BillAmountBased is true.");
                }
                if (productPromotionDTO.getBillAmountFrom().compareTo(productPromotionDTO.getBillAmountTo()) >= 0) {
                    throw new IllegalArgumentException("Bill amount from must be less than to amount.");
                }
                productPromotion.setBillAmountFrom(productPromotionDTO.getBillAmountFrom());
                productPromotion.setBillAmountTo(productPromotionDTO.getBillAmountTo());
            }else{
                productPromotion.setBillAmountFrom(null);
                productPromotion.setBillAmountTo(null);
            }
            productPromotion.setPromotionAmount(productPromotionDTO.getPromotionAmount());
            productPromotion.setPromotionPercentage(productPromotionDTO.getPromotionPercentage());
            productPromotion.setPromotionPoints(productPromotionDTO.getPromotionPoints());

            // Map and convert status
            if (productPromotionDTO.getStatus().equalsIgnoreCase("InActive")) {
                // Only "InActive", ignoring case, gives status 0; every other text, including
                // unknown values, gives status 1.
                productPromotion.setStatus((short) 0); // Inactive
            } else {
                productPromotion.setStatus((short) 1); // Active
            }



            // findAllById drops unknown store ids. Callers not of type 0 keep only the stores
            // returned for their own organization or merchant id, compared by store key, and the
            // request fails if nothing remains. With no store ids, an updated promotion keeps its
            // current stores.
            if (productPromotionDTO.getStoreKeyId() != null && !productPromotionDTO.getStoreKeyId().isEmpty()) {
                List<OrganizationStore> store = organizationStoreRepository.findAllById((Iterable) productPromotionDTO.getStoreKeyId());
                // The caller's organization decides this filter, not the organization named in the
                // DTO.
                Organization userOrganization = getAuthenticatedUser().getOrganization();
                if (!userOrganization.getOrganizationType().equals((short) 0)) {
                    var ownStores = organizationStoreRepository.findByOrganizationOrMerchantId(userOrganization);
                    store = store.stream()
                            .filter(s -> ownStores.stream().anyMatch(o -> o.getStoreKeyId().equals(s.getStoreKeyId())))
                            .collect(Collectors.toList());
                }

                if(store.isEmpty()) {
                    throw new ResourceNotFoundException("Store not found in your Organization: ");
                }

                productPromotion.setStore(store);
            }

           // findAllById drops unknown product ids, and the request fails only when none remain.
           // Choosing products clears any categories.
           if (hasProducts) {
               List<Products> products = productsRepository.findAllById(productPromotionDTO.getProductKeyId());

               if(products.isEmpty()) {
                   throw new ResourceNotFoundException("Product not found in your Organization");
               }

               productPromotion.setProduct(products);
               productPromotion.setCategories(null);
           } else if (hasCategories) {
               // Keep only the category names known to the organization
               List<CategoryManager> categoryList = categoryManagerRepository.findByOrganizationAndNameIn(organization, productPromotionDTO.getCategories());

               // Requested names unknown to the organization are dropped silently, so a list
               // holding only unknown names stores an empty category list instead of failing.
               // Products are cleared on this branch.
               productPromotion.setCategories(categoryList.stream()
                       .map(CategoryManager::getName)
                       .collect(Collectors.toList()));
               productPromotion.setProduct(null);
           }

            productPromotion.setCountry(productPromotionDTO.getCountry());
            productPromotion.setCity(productPromotionDTO.getCity());
            productPromotion.setState(productPromotionDTO.getState());


        // Only jpg, jpeg, png, gif or webp extensions are accepted, ignoring case. The stored name
        // joins the promotion code, the current milliseconds and the original name with spaces
        // turned into underscores. A name over 100 characters, say 120, is cut to its first 55.
        if (imageFile != null && !imageFile.isEmpty()) {
            String fileName = StringUtils.cleanPath(imageFile.getOriginalFilename());
            String extension = StringUtils.getFilenameExtension(fileName);
            if (extension == null || !List.of("jpg", "jpeg", "png", "gif", "webp").contains(extension.toLowerCase())) {
                throw new ResourceNotFoundException("Invalid image file type!");
            }
            String uploadPath = "/var/www/static.storefront.example/images/";
            String uniqueFileName = productPromotion.getPromotionCode() + "_" + System.currentTimeMillis() + "_" + fileName.replace(" ", "_");
            if (uniqueFileName.length() > 100) {
                uniqueFileName = uniqueFileName.substring(0, 55);
            }
            File uploadDir = new File(uploadPath);
            if (!uploadDir.exists()) {
                uploadDir.mkdirs();
            }

            String filePath = uploadPath + uniqueFileName;
            File dest = new File(filePath);
            // Rejects any name that resolves outside the upload directory once canonicalized, such
            // as a promotion code holding ".." segments.
            if (!dest.getCanonicalFile().toPath().startsWith(uploadDir.getCanonicalFile().toPath())) {
                throw new ResourceNotFoundException("Invalid image file name!");
            }
            imageFile.transferTo(dest);

            // The full file-system path is stored; the mappers keep only its last segment to build
            // the public image URL.
            productPromotion.setImageURL(filePath);
        }


        return productPromotion;
    }





    /**
     * Maps a promotion to the full DTO used by paging, import and the soft-deleted list. It
     * includes the ids of linked products and stores, the location lists, categories, bill range,
     * scope and the owning organization's ids. Status 1 becomes "Active", and every other value,
     * -1 included, becomes "InActive". The promotion must have an organization, since that is read
     * without a null check.
     */
    private ProductPromotionDTO mapToDTO(ProductPromotion productPromotion) {
        ProductPromotionDTO dto = new ProductPromotionDTO();
        dto.setPromotionKeyId(productPromotion.getPromotionId()); //set to promotionid for update
        if (productPromotion.getProduct() != null) {
            dto.setProductKeyId(productPromotion.getProduct().stream()
                    .map(Products::getProductId)
                    .collect(Collectors.toList()));
        }
        if (productPromotion.getStore() != null) {
            dto.setStoreKeyId(productPromotion.getStore().stream()
                    .map(OrganizationStore::getStoreKeyId)
                    .collect(Collectors.toList()));
        }
        dto.setPromotionCode(productPromotion.getPromotionCode());
        dto.setPromotionDesc(productPromotion.getDescription());
        String s=productPromotion.getImageURL();
        if (s != null && !s.isEmpty()) {
            // Keeps only the text after the last "/" of the stored path, so the directory part is
            // replaced by the public image base. A null or empty path gets the default image
            // instead.
            String filename = s.substring(s.lastIndexOf("/") + 1);
            dto.setImageURL("https://static.storefront.example/images/"+filename);
        }else{
            dto.setImageURL("https://static.storefront.example/images/profile/default.png");
        }
        dto.setValidFrom(productPromotion.getValidFrom());
        dto.setValidTill(productPromotion.getValidTill());
        dto.setPromotionType(productPromotion.getPromotionType());
        dto.setPromotionPercentage(productPromotion.getPromotionPercentage());
        dto.setPromotionAmount(productPromotion.getPromotionAmount());
        dto.setFlagType(productPromotion.getFlagType());
        dto.setCreatedOn(productPromotion.getCreatedOn());
        dto.setCreatedBy(productPromotion.getCreatedBy());
        dto.setDeletedBy(productPromotion.getDeletedBy());
        dto.setDeletedOn(productPromotion.getDeletedOn());
        dto.setModifiedBy(productPromotion.getModifiedBy());
        dto.setBillAmountBased(productPromotion.isBillAmountBased());
        dto.setBillAmountFrom(productPromotion.getBillAmountFrom());
        dto.setBillAmountTo(productPromotion.getBillAmountTo());
        dto.setCity(productPromotion.getCity());
        dto.setCategories(productPromotion.getCategories());
        dto.setCountry(productPromotion.getCountry());

        dto.setState(productPromotion.getState());

        dto.setScope(productPromotion.getScope());
        dto.setPromotionName(productPromotion.getPromotionName());
        dto.setPromotionPoints(productPromotion.getPromotionPoints());
        // Set the organization ID (organizationKeyId)
        dto.setOrganizationKeyId(productPromotion.getOrganization().getOrganizationKeyId());
        dto.setOrgUniqueId(productPromotion.getOrganization().getOrgUniqueId());
        dto.setModifiedOn(productPromotion.getModifiedOn());

        // Convert status
        if (productPromotion.getStatus() == 1) {
            dto.setStatus("Active");
        } else {
            dto.setStatus("InActive");
        }

        return dto;
    }


    /**
     * Builds the smaller ProdPromotionDTO with code, description, image URL by the same rule as
     * mapToDTO, validity dates, amounts, type and flagType. It carries no stores, products, audit
     * fields or status.
     */
    private ProdPromotionDTO mapToDTOD(ProductPromotion promotion) {
        ProdPromotionDTO dto = new ProdPromotionDTO();
        dto.setPromotionKeyId(promotion.getPromotionId());
        dto.setPromotionCode(promotion.getPromotionCode());
        dto.setPromotionDesc(promotion.getDescription());
        String s= promotion.getImageURL();
        if (s != null && !s.isEmpty()) {
            String filename = s.substring(s.lastIndexOf("/") + 1);
            dto.setImageURL("https://static.storefront.example/images/"+filename);
        }else{
            dto.setImageURL("https://static.storefront.example/images/profile/default.png");
        }
        dto.setValidFrom(promotion.getValidFrom());
        dto.setValidTill(promotion.getValidTill());
        dto.setPromotionPercentage(promotion.getPromotionPercentage());
        dto.setPromotionAmount(promotion.getPromotionAmount());
        dto.setPromotionType(promotion.getPromotionType());
        dto.setFlagType(promotion.getFlagType());


        return dto;
    }

    /**
     * Maps a promotion for getAllProductPromotions. It carries product and store ids, code, dates,
     * amounts, bill range, audit fields and status text, but not flagType, location lists,
     * categories, scope, name, points or organization ids. Each promotion code is logged at info
     * level.
     */
    public ProductPromotionDTO mapToListDTO(ProductPromotion productPromotion) {
        ProductPromotionDTO dto = new ProductPromotionDTO();
        dto.setPromotionKeyId(productPromotion.getPromotionId()); //set to promotionid for update
        if (productPromotion.getProduct() != null) {
            dto.setProductKeyId(productPromotion.getProduct().stream()
                    .map(Products::getProductId)
                    .collect(Collectors.toList()));
        }
        if (productPromotion.getStore() != null) {
            dto.setStoreKeyId(productPromotion.getStore().stream()
                    .map(OrganizationStore::getStoreKeyId)
                    .collect(Collectors.toList()));
        }
        dto.setPromotionCode(productPromotion.getPromotionCode());
        dto.setPromotionDesc(productPromotion.getDescription());
        String s=productPromotion.getImageURL();
        if (s != null && !s.isEmpty()) {
            String filename = s.substring(s.lastIndexOf("/") + 1);
            dto.setImageURL("https://static.storefront.example/images/"+filename);
        }else{
            dto.setImageURL("https://static.storefront.example/images/profile/default.png");
        }
        dto.setValidFrom(productPromotion.getValidFrom());
        dto.setValidTill(productPromotion.getValidTill());
        dto.setPromotionType(productPromotion.getPromotionType());
        dto.setPromotionPercentage(productPromotion.getPromotionPercentage());
        dto.setPromotionAmount(productPromotion.getPromotionAmount());
        if (productPromotion.getProduct() != null) {
            dto.setProductKeyId(productPromotion.getProduct().stream()
                    .map(Products::getProductId)
                    .collect(Collectors.toList()));
        }

        dto.setCreatedOn(productPromotion.getCreatedOn());
        dto.setCreatedBy(productPromotion.getCreatedBy());
        dto.setDeletedBy(productPromotion.getDeletedBy());
        dto.setDeletedOn(productPromotion.getDeletedOn());
        dto.setModifiedBy(productPromotion.getModifiedBy());
        dto.setModifiedOn(productPromotion.getModifiedOn());
        dto.setBillAmountBased(productPromotion.isBillAmountBased());
        dto.setBillAmountFrom(productPromotion.getBillAmountFrom());
        dto.setBillAmountTo(productPromotion.getBillAmountTo());
        // Convert status
        if (productPromotion.getStatus() == 1) {
            dto.setStatus("Active");
        } else {
            dto.setStatus("InActive");
        }
        dto.setDeletedBy(productPromotion.getDeletedBy());
        logger.info("productPromotion.getPromotionCode(): "+productPromotion.getPromotionCode());

        return dto;
    }


    /**
     * Turns each product returned by the repository's common-products query for these store ids
     * into a map of id, code and name. Collecting into a Set drops maps that are equal in all
     * three entries.
     */
    @Override
    public Set<Map<String, Object>> getCommonProductsByStores(List<Integer> storeIds) {
        return productsRepository.findCommonProductsByStores(storeIds, (long) storeIds.size()).stream()
                .map(map -> {
                    Map<String, Object> objectMap = new HashMap<>();
                    objectMap.put("productKeyId", map.getProductId());
                    objectMap.put("productCode", map.getProductCode());
                    objectMap.put("productName", map.getProductName());
                    return objectMap;
                })
                .collect(Collectors.toSet());
    }
    /**
     * Gathers the category names of the products returned by the same common-products query; the
     * Set keeps each name once.
     */
    @Override
    public Set<String> getCommonCategoryByStores(List<Integer> storeIds) {
        // Retrieve the common products associated with the provided store IDs
        List<Products> commonProducts = productsRepository.findCommonProductsByStores(storeIds, storeIds.size());

        // Extract the categories from these products and return as a set of names
        return commonProducts.stream()
                .flatMap(product -> product.getCategories().stream())
                .map(CategoryManager::getName)
                .collect(Collectors.toSet());
    }


    public ProductPromotionServiceImpl(final PlatformUserRepository platformUserRepository) {
        this.platformUserRepository = platformUserRepository;
    }
}
