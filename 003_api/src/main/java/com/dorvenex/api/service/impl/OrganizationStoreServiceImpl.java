/*
 * Manages organization stores: creating, updating, enabling, disabling and soft-deleting them,
 * paged and filtered listing, drop-down lists, spreadsheet export and import, and turning
 * addresses or a DIGIPIN into coordinates. Store creation through the form with an image and
 * through the import both go through newStore. newStore charges the organization's subscription
 * and takes the next unique id from its order-number counter before the fields are set and the
 * store is saved. Audit fields use the signed-in PlatformUser's key id from the security context.
 * Geocoding sends requests to the configured search URL through one shared RestTemplate. Status 1
 * marks active, 0 disabled and -1 deleted stores.
 */
package com.dorvenex.api.service.impl;

import com.dorvenex.api.config.UserInfoUserDetails;
import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.GeolocationResponse;
import com.dorvenex.api.dto.OrganizationStoreDropDown;
import com.dorvenex.api.dto.OrganizationStoreDto;
import com.dorvenex.api.dto.OrganizationStoreListDto;
import com.dorvenex.api.entity.OrderNumber;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.OrganizationSubscription;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.ShoppingCart;
import com.dorvenex.api.entity.StoreType;
import com.dorvenex.api.entity.SupportCategory;
import com.dorvenex.api.entity.User;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.repo.OrderNumberRepository;
import com.dorvenex.api.repo.OrganizationRepository;
import com.dorvenex.api.repo.OrganizationStoreRepository;
import com.dorvenex.api.repo.OrganizationSubscriptionRepository;
import com.dorvenex.api.repo.ShoppingCartRepository;
import com.dorvenex.api.repo.StoreTypeRepository;
import com.dorvenex.api.repo.UserRepository;
import com.dorvenex.api.service.ImportService;
import com.dorvenex.api.service.OrganizationService;
import com.dorvenex.api.service.OrganizationStoreService;

import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class OrganizationStoreServiceImpl implements OrganizationStoreService {

    @Autowired
    private OrganizationStoreRepository organizationStoreRepository;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private ShoppingCartRepository shoppingCartRepository;

    @Autowired
    private OrganizationRepository organizationRepository;

    @Autowired
    private OrganizationSubscriptionRepository organizationSubscriptionRepository;

    @Autowired
    private StoreTypeRepository storeTypeRepository;

    @Autowired
    private OrderNumberRepository orderNumberRepository;

    @Autowired
    private OrganizationService organizationService;

    @Autowired
    private ImportService importService;

    /**
     * Base of every geocoding request; format=json and the caller's non-empty pairs are added per
     * call.
     */
    @Value("${geocoding.search-url}")
    private String searchUrl;

    /**
     * A single client shared by all geocoding calls of this service.
     */
    private final RestTemplate restTemplate = new RestTemplate();

    /**
     * Uploaded pictures are written under this directory, and the stored image URL is this path
     * plus the saved file name.
     */
    private static final String IMAGE_PATH = "/var/www/media.example/images/";

    /**
     * Column order of the export and the header texts the import looks up by name; an imported
     * sheet whose header text differs leaves that field null for every row.
     */
    private static final String[] EXCEL_HEADERS = { "Store Unique Name", "Store Display Name", "Store Type", "Address",
            "City", "State", "Country", "Postal Code", "Store Category" };

    /** DIGIPIN's 4x4 grid of characters, north row first. */
    private static final String[] DIGIPIN_GRID = { "FC98", "J327", "K456", "LMPT" };

    /**
     * Maps the whole DTO with ModelMapper and saves it. It skips the duplicate-name check, the
     * subscription charge and the unique-id step that the image overload runs through newStore.
     */
    @Override
    public OrganizationStoreDto createOrganizationStore(int organizationId, OrganizationStoreDto organizationStoreDto) {
        Organization organization = organizationRepository.findById(organizationId)
                .orElseThrow(() -> new ResourceNotFoundException("Organization not found with id " + organizationId));

        OrganizationStore organizationStore = convertToEntity(organizationStoreDto);
        organizationStore.setOrganization(organization);
        OrganizationStore savedStore = organizationStoreRepository.save(organizationStore);
        return convertToDto(savedStore);
    }

    /**
     * A new ModelMapper with default settings on each call, matching fields by name.
     */
    private OrganizationStore convertToEntity(OrganizationStoreDto organizationStoreDto) {
        ModelMapper modelMapper = new ModelMapper();
        return modelMapper.map(organizationStoreDto, OrganizationStore.class);
    }

    private OrganizationStoreDto convertToDto(OrganizationStore organizationStore) {
        ModelMapper modelMapper = new ModelMapper();
        return modelMapper.map(organizationStore, OrganizationStoreDto.class);
    }

    /**
     * Returns the active stores of organizations whose type is not 0 and whose subscription ends
     * after now or is unlimited. Results are sorted by store display name, then organization
     * display name. Each entry carries the current user's active cart for that store, or 0.
     */
    @Override
    public List<OrganizationStoreListDto> getAllStores() {
        final short ACTIVE_STATUS = 1;
        final short ZERO = 0;
        final Date now = new Date();

        // Fetch valid organization stores with specified conditions
        List<OrganizationStore> organizationStores = organizationStoreRepository.findValidOrganizationStores(ACTIVE_STATUS);

        // Get current user from security context
        String username = ((UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUsername();
        User currentUser = userRepository.findByMobileNumber(username)
                .orElseThrow(() -> new ResourceNotFoundException("User not found"));

        // Preload active carts for the current user, keyed by store
        Map<Integer, Integer> activeCartsByStore = shoppingCartRepository.findActiveCartsByUser(currentUser.getUserKeyId())
                .parallelStream()
                .collect(Collectors.toMap(
                        cart -> cart.getStore().getStoreKeyId(),
                        ShoppingCart::getCartKeyId));

        // Process organization stores in parallel and collect the result
        return organizationStores.parallelStream()
                .filter(store -> store.getOrganization().getOrganizationType() != ZERO)
                .filter(store -> store.getOrganization().getSubscriptionValidTill().after(now) || store.getOrganization().getInfinitePlan())
                .sorted(Comparator.comparing(OrganizationStore::getStoreDisplayName)
                        .thenComparing(store -> store.getOrganization().getDisplayName()))

                .map(store -> convertToListDto(store, activeCartsByStore))
                .collect(Collectors.toList());
    }

    /**
     * The label is the unique name plus, in parentheses, the city. When the city is null it uses
     * the organization's display name for a store not run by a merchant, and the merchant's
     * otherwise, e.g. store North in Springfield reads North (Springfield).
     */
    private OrganizationStoreListDto convertToListDto(OrganizationStore store, Map<Integer, Integer> activeCartsByStore) {
        OrganizationStoreListDto dto = new OrganizationStoreListDto();
        dto.setStoreKeyId(store.getStoreKeyId());
        String displayName = store.getStoreUniqueName() + " (" + (store.getCity() != null ? store.getCity() :
                !store.isMerchantIn() ? store.getOrganization().getDisplayName() : store.getMerchantId().getDisplayName()) + ")";
        dto.setStoreDisplayName(displayName);
        dto.setActiveCartKeyId(activeCartsByStore.getOrDefault(store.getStoreKeyId(), 0));
        return dto;
    }

    /**
     * Only a UserInfoUserDetails principal is accepted; any other principal throws
     * IllegalArgumentException. Every audit stamp and organization lookup that calls this needs
     * that login type.
     */
    private PlatformUser getAuthenticatedUser() {
        Object principal = SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        if (principal instanceof UserInfoUserDetails user) {
            return user.getUser();
        }
        throw new IllegalArgumentException("Authenticated user is not of expected type.");
    }

    /**
     * Checks the file type before any lookup and rejects a unique name already used in the
     * organization. It then builds the store through newStore, so the subscription is charged and
     * the counter advanced before the store itself is saved.
     */
    @Override
    public OrganizationStoreDto createOrganizationStore(int organizationId, OrganizationStoreDto organizationStoreDto,
            MultipartFile imageFile) throws IOException {
        checkImageFile(imageFile);
        Organization organization = organizationRepository.findById(organizationId)
                .orElseThrow(() -> new ResourceNotFoundException("Organization not found with id " + organizationId));
        if (organizationStoreRepository.findByOrganizationAndStoreUniqueName(organization,
                organizationStoreDto.getStoreUniqueName()) != null) {
            throw new ResourceNotFoundException("Store unique name already exists in organization.");
        }
        OrganizationStore store = newStore(organization);
        mapToEntity(organizationStoreDto, store, imageFile);
        store.setCreatedBy(Math.toIntExact(getAuthenticatedUser().getPUserKeyId()));
        return toDto(organizationStoreRepository.save(store));
    }

    /**
     * A new active store of the organization with the next unique id of its counter. A store of any
     * organization but the platform's own counts against its subscription's eligible stores, as the
     * store import does.
     */
    private OrganizationStore newStore(Organization organization) {
        // Organizations of type 0 skip both the subscription date check and the store count.
        if (organization.getOrganizationType() != 0) {
            if (organization.getSubscriptionValidTill() == null
                    || organization.getSubscriptionValidTill().before(new Date())) {
                throw new ResourceNotFoundException("Your organization does not have an active subscription plan.");
            }
            OrganizationSubscription subscription = organization.getOrganizationSubscription();
            // The count is raised before the limit test, e.g. with 5 eligible stores a sixth store
            // makes 6 > 5 and throws. An unlimited plan only skips the test; its count still goes
            // up and is saved.
            subscription.setAddedStores(subscription.getAddedStores() + 1);
            if ((organization.getInfinitePlan() == null || !organization.getInfinitePlan())
                    && subscription.getAddedStores() > subscription.getEligibleStores()) {
                throw new BadCredentialsException("Your organization's subscription has exceeded the eligible stores limit - "
                        + subscription.getAddedStores() + "/" + subscription.getEligibleStores() + ".");
            }
            organizationSubscriptionRepository.save(subscription);
        }
        OrganizationStore store = new OrganizationStore();
        store.setOrganization(organization);
        // Without a counter row the store gets no unique id. Numbers below 10 get a leading zero:
        // prefix ABC with next 7 gives ABC07 and the counter moves to 8, while next 12 gives
        // ABC12.
        OrderNumber orderNumber = orderNumberRepository.findByOrganization(organization);
        if (orderNumber != null) {
            int next = orderNumber.getNextOrderNumber();
            store.setStoreUniqueId(orderNumber.getOrderNo() + (next < 10 ? "0" : "") + next);
            orderNumber.setNextOrderNumber(next + 1);
            orderNumberRepository.save(orderNumber);
        }
        // New stores start active and enabled; the caller sets names and the creator.
        store.setStatus((short) 1);
        store.setEnable(true);
        store.setCreatedOn(new Date());
        return store;
    }

    /** The store's picture may only be an image: a jpg, jpeg, png, gif or webp file. */
    private void checkImageFile(MultipartFile imageFile) {
        if (imageFile != null && !imageFile.isEmpty()) {
            // Only the extension of the client's file name is tested, ignoring case, so PHOTO.JPG
            // passes and a name without an extension fails. A null or empty file passes, and the
            // picture is left unchanged.
            String extension = StringUtils.getFilenameExtension(imageFile.getOriginalFilename());
            if (extension == null || !List.of("jpg", "jpeg", "png", "gif", "webp").contains(extension.toLowerCase(Locale.ROOT))) {
                throw new IllegalArgumentException("Only image files are allowed.");
            }
        }
    }

    /**
     * Copies every form field onto the store, so fields absent from the DTO overwrite stored
     * values with null. The store type is resolved through the import service for the store's
     * organization, which must already be set.
     */
    private void mapToEntity(OrganizationStoreDto dto, OrganizationStore store, MultipartFile imageFile)
            throws IOException {
        store.setStoreUniqueName(dto.getStoreUniqueName());
        store.setStoreDisplayName(dto.getStoreDisplayName());
        store.setStoreType(dto.getStoreType() != null ? importService.createStoreType(dto.getStoreType(), store.getOrganization()) : null);
        store.setStoreCategory(dto.getStoreCategory());
        store.setAddress(dto.getAddress1());
        store.setCity(dto.getCity());
        store.setState(dto.getState());
        store.setCountry(dto.getCountry());
        store.setPostalCode(dto.getPostalCode());
        store.setLatitude(dto.getLatitude());
        store.setLongitude(dto.getLongitude());
        // The saved name is the current millis, an underscore, and the last path segment of the
        // uploaded name with spaces turned into underscores, e.g. my shop.png at 123 ms becomes
        // 123_my_shop.png.
        if (imageFile != null && !imageFile.isEmpty()) {
            File uploadDir = new File(IMAGE_PATH);
            uploadDir.mkdirs();
            String fileName = System.currentTimeMillis() + "_"
                    + StringUtils.getFilename(imageFile.getOriginalFilename()).replace(" ", "_");
            imageFile.transferTo(new File(uploadDir, fileName));
            store.setImageURL(IMAGE_PATH + fileName);
        }
    }

    /**
     * Status 1 shows as Active; any other value, including 0 and -1, shows as Inactive. createdOn
     * becomes a date in the server's default time zone.
     */
    private OrganizationStoreDto toDto(OrganizationStore store) {
        OrganizationStoreDto dto = new OrganizationStoreDto();
        dto.setStoreKeyId(store.getStoreKeyId());
        dto.setStoreUniqueName(store.getStoreUniqueName());
        dto.setStoreDisplayName(store.getStoreDisplayName());
        dto.setStoreUniqueId(store.getStoreUniqueId());
        dto.setStoreType(store.getStoreType() != null ? store.getStoreType().getType() : null);
        dto.setStoreCategory(store.getStoreCategory());
        dto.setAddress1(store.getAddress());
        dto.setCity(store.getCity());
        dto.setState(store.getState());
        dto.setCountry(store.getCountry());
        dto.setPostalCode(store.getPostalCode());
        dto.setLatitude(store.getLatitude());
        dto.setLongitude(store.getLongitude());
        dto.setImageURL(store.getImageURL());
        dto.setStatus(store.getStatus() == 1 ? "Active" : "Inactive");
        if (store.getCreatedOn() != null) {
            dto.setCreatedOn(store.getCreatedOn().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
        }
        dto.setCreatedBy(store.getCreatedBy());
        dto.setModifiedOn(store.getModifiedOn());
        dto.setModifiedBy(store.getModifiedBy());
        dto.setDeletedOn(store.getDeletedOn());
        dto.setDeletedBy(store.getDeletedBy());
        return dto;
    }

    /**
     * The duplicate check leaves out this store's own key, so keeping the same name passes. The
     * picture is replaced only when a new file is sent.
     */
    @Override
    public OrganizationStoreDto updateOrganizationStore(Integer storeId, OrganizationStoreDto organizationStoreDto,
            MultipartFile imageFile) throws IOException {
        checkImageFile(imageFile);
        OrganizationStore store = organizationStoreRepository.findById(storeId)
                .orElseThrow(() -> new ResourceNotFoundException("Store not found with id " + storeId));
        if (organizationStoreRepository.existsByStoreUniqueNameAndOrganizationAndStoreKeyIdNot(
                organizationStoreDto.getStoreUniqueName(), store.getOrganization(), storeId)) {
            throw new ResourceNotFoundException("Store unique name already exists in organization.");
        }
        mapToEntity(organizationStoreDto, store, imageFile);
        store.setModifiedOn(new Date());
        store.setModifiedBy(Math.toIntExact(getAuthenticatedUser().getPUserKeyId()));
        return toDto(organizationStoreRepository.save(store));
    }

    /**
     * The store must belong to the given organization. It is marked -1, disabled, and stamped with
     * the deletion time and the deleting user, and it stays in the table. storePage and the
     * drop-down queries leave it out by status.
     */
    @Override
    public void SoftDeleteStore(Integer organizationId, Integer storeId) {
        OrganizationStore store = organizationStoreRepository
                .findByOrganizationOrganizationKeyIdAndStoreKeyId(organizationId, storeId);
        if (store == null) {
            throw new ResourceNotFoundException("Store not found in organization: " + storeId);
        }
        store.setStatus((short) -1);
        store.setEnable(false);
        store.setDeletedOn(new Date());
        store.setDeletedBy(Math.toIntExact(getAuthenticatedUser().getPUserKeyId()));
        organizationStoreRepository.save(store);
    }

    /**
     * Accepts only Enable or Disable, in any case. findById also finds a store with status -1,
     * which then moves to 1 or 0 like any other store.
     */
    @Override
    public OrganizationStoreDto updateStoreStatus(Integer id, String action) {
        OrganizationStore store = organizationStoreRepository.findById(id)
                .orElseThrow(() -> new ResourceNotFoundException("Store not found with id " + id));
        if ("Enable".equalsIgnoreCase(action)) {
            store.setStatus((short) 1);
            store.setEnable(true);
        } else if ("Disable".equalsIgnoreCase(action)) {
            store.setStatus((short) 0);
            store.setEnable(false);
        } else {
            throw new IllegalArgumentException("Invalid action: " + action);
        }
        store.setModifiedOn(new Date());
        store.setModifiedBy(Math.toIntExact(getAuthenticatedUser().getPUserKeyId()));
        return toDto(organizationStoreRepository.save(store));
    }

    /**
     * page is 1-based: page 1 requests the first page, ordered by newest key id first.
     */
    @Override
    public ApiResponsePage<List<OrganizationStoreDto>> getAllStoresByOrganizationId(int organizationId, String search,
            int page, int size, String storeType, String status) {
        return storePage(organizationId, search, storeType, status,
                PageRequest.of(page - 1, size, Sort.by(Sort.Direction.DESC, "storeKeyId")));
    }

    @Override
    public ApiResponsePage<List<OrganizationStoreDto>> getAllStoresByOrganization(int page, int size, String sortField,
            String sortOrder, String search, int organizationId, String type) {
        // sortField is passed to Sort.by as a property name; any sortOrder other than desc, in any
        // case, sorts ascending.
        Sort sort = Sort.by(sortOrder.equalsIgnoreCase("desc") ? Sort.Direction.DESC : Sort.Direction.ASC, sortField);
        return storePage(organizationId, search, type, null, PageRequest.of(page - 1, size, sort));
    }

    /**
     * The stores, not deleted, that the organization owns or runs as merchant; the search matches
     * unique name, display name, city or state, the type its store type's name, the status
     * "Active" or "Inactive".
     */
    private ApiResponsePage<List<OrganizationStoreDto>> storePage(int organizationId, String search, String storeType,
            String status, PageRequest pageRequest) {
        Specification<OrganizationStore> spec = (root, query, criteriaBuilder) -> {
            List<Predicate> predicates = new ArrayList<>();
            // The left join on merchantId keeps stores without a merchant, which then match only
            // through their own organization.
            predicates.add(criteriaBuilder.or(
                    criteriaBuilder.equal(root.get("organization").get("organizationKeyId"), organizationId),
                    criteriaBuilder.equal(root.join("merchantId", JoinType.LEFT).get("organizationKeyId"), organizationId)));
            // Deleted stores (-1) are excluded and disabled ones (0) are kept, unless a status
            // filter is given.
            predicates.add(criteriaBuilder.notEqual(root.get("status"), (short) -1));
            if (search != null && !search.isEmpty()) {
                // The lowered text is wrapped in % so it matches anywhere, e.g. nor finds North
                // Street; a % or _ typed by the user also acts as a LIKE wildcard.
                String searchPattern = "%" + search.toLowerCase() + "%";
                predicates.add(criteriaBuilder.or(
                        criteriaBuilder.like(criteriaBuilder.lower(root.get("storeUniqueName")), searchPattern),
                        criteriaBuilder.like(criteriaBuilder.lower(root.get("storeDisplayName")), searchPattern),
                        criteriaBuilder.like(criteriaBuilder.lower(root.get("city")), searchPattern),
                        criteriaBuilder.like(criteriaBuilder.lower(root.get("state")), searchPattern)));
            }
            if (storeType != null && !storeType.isEmpty()) {
                predicates.add(criteriaBuilder.equal(root.join("storeType", JoinType.LEFT).get("type"), storeType));
            }
            if (status != null && !status.isEmpty()) {
                // Any status text other than Active, in any case, filters for 0, so Inactive and
                // unknown words both return disabled stores.
                predicates.add(criteriaBuilder.equal(root.get("status"), "Active".equalsIgnoreCase(status) ? (short) 1 : (short) 0));
            }
            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };
        Page<OrganizationStore> storePage = organizationStoreRepository.findAll(spec, pageRequest);
        // The zero-based page number is turned back into a 1-based one for the response.
        return new ApiResponsePage<>(storePage.getContent().stream().map(this::toDto).collect(Collectors.toList()),
                storePage.getTotalElements(), storePage.getTotalPages(), storePage.getNumber() + 1, storePage.getSize());
    }

    private OrganizationStoreDropDown toDropDown(OrganizationStore store) {
        return new OrganizationStoreDropDown(store.getStoreKeyId(), store.getStoreUniqueName(),
                store.getStoreDisplayName(), store.getState(), store.getCity());
    }

    @Override
    public List<OrganizationStoreDropDown> getOrganizationStoreDropDown(Integer organizationKeyId) {
        return organizationStoreRepository.findByOrganization_OrganizationKeyIdAndStatus(organizationKeyId, (short) 1)
                .stream().map(this::toDropDown).collect(Collectors.toList());
    }

    /**
     * Active stores in the given states and cities, of the organization when an id is given, of
     * every organization otherwise; then those of the country, when one is given.
     */
    @Override
    public List<OrganizationStoreDropDown> getOrganizationStoreDropDown(String country, List<String> state,
            List<String> city, Integer id) {
        // Empty lists count as absent, so each branch picks one of four repository methods. The
        // country is filtered in memory afterwards, ignoring case, and a null country keeps all
        // stores.
        boolean byState = state != null && !state.isEmpty();
        boolean byCity = city != null && !city.isEmpty();
        Short active = 1;
        List<OrganizationStore> stores;
        if (id == null) {
            stores = byState && byCity ? organizationStoreRepository.findByStateInAndCityInAndStatus(state, city, active)
                    : byState ? organizationStoreRepository.findByStateInAndStatus(state, active)
                    : byCity ? organizationStoreRepository.findByCityInAndStatus(city, active)
                    : organizationStoreRepository.findByStatus(active);
        } else {
            stores = byState && byCity
                    ? organizationStoreRepository.findByStateInAndCityInAndOrganization_OrganizationKeyIdAndStatus(state, city, id, active)
                    : byState ? organizationStoreRepository.findByStateInAndOrganization_OrganizationKeyIdAndStatus(state, id, active)
                    : byCity ? organizationStoreRepository.findByCityInAndOrganization_OrganizationKeyIdAndStatus(city, id, active)
                    : organizationStoreRepository.findByOrganization_OrganizationKeyIdAndStatus(id, active);
        }
        return stores.stream().filter(store -> country == null || country.equalsIgnoreCase(store.getCountry()))
                .map(this::toDropDown).collect(Collectors.toList());
    }

    /**
     * Writes the values into cells 0, 1, 2 and on of a newly created row at rowIndex.
     */
    private static void writeRow(Sheet sheet, int rowIndex, String... values) {
        Row row = sheet.createRow(rowIndex);
        for (int i = 0; i < values.length; i++) {
            row.createCell(i).setCellValue(values[i]);
        }
    }

    /**
     * The workbook is closed after it is written, so it cannot be used after this call.
     */
    private static byte[] toBytes(Workbook workbook) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        workbook.write(outputStream);
        workbook.close();
        return outputStream.toByteArray();
    }

    /**
     * The header row gets a Status column after the shared headers, so the export has one column
     * more than the import reads. Status uses the same Active and Inactive words as toDto.
     */
    @Override
    public byte[] generateExcelForOrganizationStores(Integer organizationKeyId) throws IOException {
        Workbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet("Organization Stores");
        writeRow(sheet, 0, EXCEL_HEADERS);
        sheet.getRow(0).createCell(EXCEL_HEADERS.length).setCellValue("Status");
        int rowIndex = 1;
        for (OrganizationStore store : organizationStoreRepository.findStoresByOrganizationOrMerchant(organizationKeyId)) {
            writeRow(sheet, rowIndex++, store.getStoreUniqueName(), store.getStoreDisplayName(),
                    store.getStoreType() != null ? store.getStoreType().getType() : null, store.getAddress(),
                    store.getCity(), store.getState(), store.getCountry(), store.getPostalCode(),
                    store.getStoreCategory(), store.getStatus() == 1 ? "Active" : "Inactive");
        }
        return toBytes(workbook);
    }

    @Override
    public byte[] downloadSampleExcel() throws IOException {
        return importService.downloadSampleExcel("Store");
    }

    /**
     * Reads the sheet's columns by the headers of the sample sheet: a row updates the store of the
     * same unique name in the organization or adds one, placed by its postal code and country.
     */
    @Override
    public List<OrganizationStore> importStoresFromExcel(Long organizationKeyId, MultipartFile file) {
        // The Long id is narrowed with intValue for the repository's Integer key.
        Organization organization = organizationRepository.findById(organizationKeyId.intValue())
                .orElseThrow(() -> new ResourceNotFoundException("Organization not found with id " + organizationKeyId));
        // try-with-resources closes the workbook; an IOException reading the upload is rethrown as
        // UncheckedIOException.
        try (Workbook workbook = WorkbookFactory.create(file.getInputStream())) {
            Sheet sheet = workbook.getSheetAt(0);
            // Columns are found by header text, so the sheet's columns may come in any order.
            Map<String, Integer> headerColumns = OrganizationServiceImpl.getHeaderColumns(sheet.getRow(0));
            DataFormatter formatter = new DataFormatter();
            List<OrganizationStore> stores = new ArrayList<>();
            for (Row row : sheet) {
                if (row.getRowNum() == 0) {
                    continue;
                }
                String[] values = new String[EXCEL_HEADERS.length];
                for (int i = 0; i < values.length; i++) {
                    Integer column = headerColumns.get(EXCEL_HEADERS[i]);
                    // A missing header gives an empty value, and an empty trimmed cell becomes
                    // null, e.g. a blank Postal Code cell gives null and no postal code in the
                    // search.
                    String value = column != null ? formatter.formatCellValue(row.getCell(column)).trim() : "";
                    values[i] = value.isEmpty() ? null : value;
                }
                // Rows without a unique name are skipped, which also drops blank rows.
                if (values[0] == null) {
                    continue;
                }
                // This name match ignores case, unlike the check in the form's create path.
                OrganizationStore store = organizationStoreRepository
                        .findByOrganizationAndStoreUniqueNameIgnoreCase(organization, values[0]);
                if (store == null) {
                    // Only new rows go through newStore, so only they charge the subscription and
                    // take a unique id; a row over the limit throws and ends the import.
                    store = newStore(organization);
                    store.setStoreUniqueName(values[0]);
                }
                store.setStoreDisplayName(values[1]);
                store.setStoreType(values[2] != null ? importService.createStoreType(values[2], organization) : null);
                store.setAddress(values[3]);
                store.setCity(values[4]);
                store.setState(values[5]);
                store.setCountry(values[6]);
                store.setPostalCode(values[7]);
                store.setStoreCategory(values[8]);
                // One geocoding request per row, by postal code and country. With no result, the
                // store keeps whatever coordinates it had.
                GeolocationResponse[] places = searchPlaces("postalcode", values[7], "country", values[6]);
                if (places != null && places.length > 0) {
                    store.setLatitude(places[0].getLat());
                    store.setLongitude(places[0].getLon());
                }
                stores.add(organizationStoreRepository.save(store));
            }
            return stores;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void importOrganizationStore(MultipartFile file) throws IOException {
        organizationService.importOrganization(file);
    }

    @Override
    public SupportCategory createCategory(String categoryName) {
        return importService.createCategory(categoryName);
    }

    /**
     * Store types are created under the signed-in user's organization, which must exist.
     */
    @Override
    public StoreType createStoreType(String storeTypeName) {
        Integer organizationKeyId = getAuthenticatedUser().getOrganization().getOrganizationKeyId();
        return importService.createStoreType(storeTypeName, organizationRepository.findById(organizationKeyId)
                .orElseThrow(() -> new ResourceNotFoundException("Organization not found with id " + organizationKeyId)));
    }

    @Override
    public List<String> getDowndropStoreType() {
        return storeTypeRepository.findByOrganization(getAuthenticatedUser().getOrganization()).stream()
                .map(StoreType::getType).collect(Collectors.toList());
    }

    /**
     * Nominatim's /search (the geocoding.search-url setting) with the given name and value pairs; a
     * pair without a value is left out.
     */
    private GeolocationResponse[] searchPlaces(String... parameters) {
        // Takes name and value pairs; pairs whose value is null or blank are left out, e.g. a call
        // without a city sends only postalcode and country.
        UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(searchUrl).queryParam("format", "json");
        for (int i = 0; i < parameters.length; i += 2) {
            if (parameters[i + 1] != null && !parameters[i + 1].isBlank()) {
                uriBuilder.queryParam(parameters[i], parameters[i + 1]);
            }
        }
        // The URI is built and encoded once here; getForObject with a URI object sends it without
        // encoding it again.
        return restTemplate.getForObject(uriBuilder.build().encode().toUri(), GeolocationResponse[].class);
    }

    /**
     * Only the first match is used; no match throws ResourceNotFoundException. The coordinates are
     * put in the map exactly as GeolocationResponse returns them.
     */
    private Map<String, Object> firstPlace(String... parameters) {
        GeolocationResponse[] places = searchPlaces(parameters);
        if (places == null || places.length == 0) {
            throw new ResourceNotFoundException("Location not found.");
        }
        Map<String, Object> location = new HashMap<>();
        location.put("latitude", places[0].getLat());
        location.put("longitude", places[0].getLon());
        return location;
    }

    @Override
    public Map<String, Object> getLatLongFromCityAndPincode(String city, String pincode, String country) {
        return firstPlace("city", city, "postalcode", pincode, "country", country);
    }

    @Override
    public Map<String, Object> geocodeAddress(String address, String city, String state, String postalCode,
            String country) {
        return firstPlace("street", address, "city", city, "state", state, "postalcode", postalCode, "country", country);
    }

    /**
     * Decodes a DIGIPIN (ten characters, dashes ignored) to the centre of its cell: each character
     * picks one of 4x4 parts of the area left, starting from latitude 2.5 to 38.5 and longitude 63.5
     * to 99.5.
     */
    @Override
    public Map<String, Object> geocodeByDigiPin(String digipin, String country) {
        // Dashes are removed and letters upper-cased before the length check, so lower-case input
        // with dashes is accepted when ten characters remain.
        String pin = digipin.replace("-", "").toUpperCase(Locale.ROOT);
        if (pin.length() != 10) {
            throw new IllegalArgumentException("Invalid DIGIPIN: " + digipin);
        }
        // Decoding starts from a 36-degree square: 38.5 − 2.5 and 99.5 − 63.5.
        double minLat = 2.5, maxLat = 38.5, minLon = 63.5, maxLon = 99.5;
        for (char c : pin.toCharArray()) {
            int row = 0;
            // The row is the grid string that holds the character; a character in no row throws
            // IllegalArgumentException.
            while (row < 4 && DIGIPIN_GRID[row].indexOf(c) < 0) {
                row++;
            }
            if (row == 4) {
                throw new IllegalArgumentException("Invalid DIGIPIN: " + digipin);
            }
            int column = DIGIPIN_GRID[row].indexOf(c);
            // Each character cuts the current box into quarters. For a first character in row 1,
            // column 2, the step is 9 degrees, latitude becomes 20.5 to 29.5 and longitude 81.5 to
            // 90.5. Rows count down from the north edge, and after ten characters each side is 36
            // / 4^10 degrees.
            double latStep = (maxLat - minLat) / 4;
            double lonStep = (maxLon - minLon) / 4;
            maxLat -= latStep * row;
            minLat = maxLat - latStep;
            minLon += lonStep * column;
            maxLon = minLon + lonStep;
        }
        Map<String, Object> location = new HashMap<>();
        location.put("digipin", digipin);
        // The centre is formatted to six decimals with the root locale, so the decimal mark is
        // always a dot. The map keeps the input code as given, dashes included.
        location.put("latitude", String.format(Locale.ROOT, "%.6f", (minLat + maxLat) / 2));
        location.put("longitude", String.format(Locale.ROOT, "%.6f", (minLon + maxLon) / 2));
        return location;
    }

    /** Counts of the signed-in user's organization's stores, its own and those it runs as merchant. */
    @Override
    public Map<String, Long> getStatusCounts() {
        // Three separate count queries for the same organization, stored under the keys total,
        // active and inActive.
        Integer organizationKeyId = getAuthenticatedUser().getOrganization().getOrganizationKeyId();
        Map<String, Long> statusCounts = new HashMap<>();
        statusCounts.put("total", organizationStoreRepository.countTotalOrganizationStoresByOrganizationKeyIdOrMerchantId(organizationKeyId));
        statusCounts.put("active", organizationStoreRepository.countActiveOrganizationStoresByOrganizationKeyIdOrMerchantId(organizationKeyId));
        statusCounts.put("inActive", organizationStoreRepository.countInactiveOrganizationStoresByOrganizationKeyIdOrMerchantId(organizationKeyId));
        return statusCounts;
    }
}
