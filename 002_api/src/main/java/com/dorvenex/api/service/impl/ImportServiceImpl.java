/*
 * Runs a three-stage spreadsheet import of stores or products for the signed-in user's
 * organization. createAndGetHeader reads the first row of the upload and records an Import. It
 * returns the sheet's columns together with fixed target labels, so the client can map one onto
 * the other. importOrganizationStoresValidate rereads the file with that mapping, scores every row
 * and writes it to staging (temp) tables with comments. getImportData returns the staged rows
 * grouped into titled sections, and setApprovedImport turns the reviewed sections into real stores
 * or products before clearing staging. The organization taken from the security context scopes the
 * lookups, and the Import status code moves through 2, 4, 5, 8 and 9 along the way.
 */
package com.dorvenex.api.service.impl;

import com.dorvenex.api.config.UserInfoUserDetails;
import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.GeolocationResponse;
import com.dorvenex.api.dto.ImportDto;
import com.dorvenex.api.dto.ImportHeaderDTO;
import com.dorvenex.api.dto.ImportList;
import com.dorvenex.api.dto.ImportListDTO;
import com.dorvenex.api.dto.StoreImport;
import com.dorvenex.api.dto.StoreTypeTempDTO;
import com.dorvenex.api.entity.AttributeValue;
import com.dorvenex.api.entity.Brand;
import com.dorvenex.api.entity.BrandTemp;
import com.dorvenex.api.entity.CategoryManager;
import com.dorvenex.api.entity.CategoryManagerTemp;
import com.dorvenex.api.entity.Import;
import com.dorvenex.api.entity.Notification;
import com.dorvenex.api.entity.NotificationReadStatus;
import com.dorvenex.api.entity.OrderNumber;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.OrganizationStoreEntity;
import com.dorvenex.api.entity.OrganizationStoreEntityId;
import com.dorvenex.api.entity.OrganizationStoreEntityIdTemp;
import com.dorvenex.api.entity.OrganizationStoreEntityTemp;
import com.dorvenex.api.entity.OrganizationStoreTemp;
import com.dorvenex.api.entity.OrganizationSubscription;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.ProductAttribute;
import com.dorvenex.api.entity.Products;
import com.dorvenex.api.entity.ProductsTemp;
import com.dorvenex.api.entity.StoreType;
import com.dorvenex.api.entity.StoreTypeTemp;
import com.dorvenex.api.entity.SupportCategory;
import com.dorvenex.api.entity.Weight;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.repo.BrandRepository;
import com.dorvenex.api.repo.BrandTempRepository;
import com.dorvenex.api.repo.CategoryManagerRepository;
import com.dorvenex.api.repo.CategoryManagerTempRepository;
import com.dorvenex.api.repo.ImportRepository;
import com.dorvenex.api.repo.NotificationReadStatusRepository;
import com.dorvenex.api.repo.NotificationRepository;
import com.dorvenex.api.repo.OrderNumberRepository;
import com.dorvenex.api.repo.OrganizationRepository;
import com.dorvenex.api.repo.OrganizationStoreEntityRepository;
import com.dorvenex.api.repo.OrganizationStoreEntityRepositoryTemp;
import com.dorvenex.api.repo.OrganizationStoreRepository;
import com.dorvenex.api.repo.OrganizationStoreRepositoryTemp;
import com.dorvenex.api.repo.OrganizationSubscriptionRepository;
import com.dorvenex.api.repo.PlatformUserRepository;
import com.dorvenex.api.repo.ProductAttributeRepository;
import com.dorvenex.api.repo.ProductImageRepository;
import com.dorvenex.api.repo.ProductVideoRepository;
import com.dorvenex.api.repo.ProductsRepository;
import com.dorvenex.api.repo.ProductsTempRepository;
import com.dorvenex.api.repo.StoreTypeRepository;
import com.dorvenex.api.repo.StoreTypeRepositoryTemp;
import com.dorvenex.api.repo.SupportCategoryRepository;
import com.dorvenex.api.repo.WeightRepo;
import com.dorvenex.api.service.ImportService;

import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Spring service bean whose repositories all arrive through the constructor at the end of the
 * class; only the logger, the RestTemplate and the geocoding URL are set up elsewhere.
 */
@Service
public class ImportServiceImpl implements ImportService {
	private static final Logger logger = LoggerFactory.getLogger(ImportServiceImpl.class);
	private final ImportRepository importRepository;
	private final PlatformUserRepository platformUserRepository;
	private final OrganizationRepository organizationRepository;
	private final OrganizationStoreRepository organizationStoreRepository;
	/**
	 * Created per instance rather than injected; the store validation step and the store approval
	 * step use it for the postal-code geocoding lookups.
	 */
	private final RestTemplate restTemplate = new RestTemplate();
	/**
	 * Base URL of the geocoding search endpoint, read from configuration; the code appends
	 * postalcode, country and format=json query parameters and treats an empty JSON array in the
	 * response as no match.
	 */
	@Value("${geocoding.search-url}")
	private String searchUrl;
	private final CategoryManagerRepository categoryManagerRepository;
	/**
	 * Staged product-to-store links; importOrganizationStoresValidate fills them, and
	 * setApprovedImport deletes them for the import once the real links are written.
	 */
	private final OrganizationStoreEntityRepositoryTemp organizationStoreEntityRepositoryTemp;
	private final OrganizationStoreEntityRepository organizationStoreEntityRepository;
	private final SupportCategoryRepository supportCategoryRepository;
	/**
	 * The *Temp repositories all hold staging rows tied to one Import: validation fills them,
	 * getImportData reads them for review, and approval or delete removes them for that import.
	 */
	private final BrandTempRepository brandTempRepository;
	private final CategoryManagerTempRepository categoryManagerTempRepository;
	private final ProductsTempRepository productsTempRepository;
	private final WeightRepo weightRepo;
	private final OrganizationSubscriptionRepository organizationSubscriptionRepository;
	private final OrderNumberRepository orderNumberRepository;
	private final StoreTypeRepository storeTypeRepository;
	private final NotificationRepository notificationRepository;
	private final NotificationReadStatusRepository notificationReadStatusRepository;
	private final OrganizationStoreRepositoryTemp organizationStoreRepositoryTemp;
	private final StoreTypeRepositoryTemp storeTypeRepositoryTemp;
	private final ProductsRepository productsRepository;
	private final ProductImageRepository productImageRepository;
	private final ProductVideoRepository productVideoRepository;
	private final BrandRepository brandRepository;
	private final ProductAttributeRepository productAttributeRepository;

	/**
	 * Resolves the current PlatformUser from the Spring Security context; the methods that stamp
	 * or scope data by user or organization call it. A principal of any type other than
	 * UserInfoUserDetails raises IllegalArgumentException instead of returning a user.
	 */
	private PlatformUser getAuthenticatedUser() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		Object principal = authentication.getPrincipal();
		if (principal instanceof UserInfoUserDetails user) {
			return user.getUser();
		} else {
			throw new IllegalArgumentException("Authenticated user is not of expected type.");
		}
	}

	/**
	 * Lists the caller's imports one page at a time. page is 1-based, and sortField must be a
	 * property name of Import because it goes straight into Sort.by; the three Boolean filters are
	 * applied only when not null.
	 */
	@Override
	public ApiResponsePage<List<ImportDto>> getImportByOrg(int page, int size, String sortField, String sortOrder,
			String search, String type, Boolean isApproved, Boolean isProcessed, Boolean isActive) {
		PlatformUser user = getAuthenticatedUser();
		// Any sortOrder other than "asc" (in any case) sorts descending, so "ASC" sorts ascending
		// while "up" or "desc" sorts descending.
		Sort sort = sortOrder.equalsIgnoreCase("asc") ? Sort.by(sortField).ascending() : Sort.by(sortField).descending();
		// Converts the 1-based page to Spring's 0-based index: page=1, size=10 asks for rows 0 to
		// 9.
		Pageable pageable = PageRequest.of(page - 1, size, sort);
		// The Specification always restricts to the caller's organization, then ANDs each optional
		// filter onto it.
		Specification<Import> spec = (root, query, criteriaBuilder) -> {
			List<Predicate> predicates = new ArrayList<>();
			// Distinct results are requested because the search branch adds joins to the requester
			// and approver users.
			query.distinct(true);
			predicates.add(criteriaBuilder.equal(root.get("organization"), user.getOrganization()));
			if (isApproved != null) {
				predicates.add(criteriaBuilder.equal(root.get("isApproved"), isApproved));
			}
			if (isProcessed != null) {
				predicates.add(criteriaBuilder.equal(root.get("isProcessed"), isProcessed));
			}
			if (isActive != null) {
				predicates.add(criteriaBuilder.equal(root.get("isActive"), isActive));
			}
			// An empty type or "All" (any case) means no type filter; any other value must equal
			// importType exactly.
			if (type != null && !type.equals("") && !type.equalsIgnoreCase("All")) {
				predicates.add(criteriaBuilder.equal(root.get("importType"), type));
			}
			// The search term is trimmed, lower-cased and wrapped in % wildcards, then matched
			// case-insensitively against import fields and the requester's and approver's names
			// and email. LEFT joins keep imports with no approver matchable on their other fields.
			// Example: " abc " becomes "%abc%".
			if (search != null && !search.trim().isEmpty()) {
				String searchTerm = "%" + search.trim().toLowerCase() + "%";
				predicates.add(criteriaBuilder.or(
						criteriaBuilder.like(criteriaBuilder.lower(root.get("importName")), searchTerm),
						criteriaBuilder.like(criteriaBuilder.lower(root.get("fileName")), searchTerm),
						criteriaBuilder.like(criteriaBuilder.lower(root.get("refNo")), searchTerm),
						criteriaBuilder.like(criteriaBuilder.lower(root.get("importType")), searchTerm),
						criteriaBuilder.like(
								criteriaBuilder.lower(root.join("requestedBy", JoinType.LEFT).get("firstName")),
								searchTerm),
						criteriaBuilder.like(
								criteriaBuilder.lower(root.join("requestedBy", JoinType.LEFT).get("lastName")),
								searchTerm),
						criteriaBuilder.like(criteriaBuilder.lower(root.join("requestedBy", JoinType.LEFT).get("email")),
								searchTerm),
						criteriaBuilder.like(
								criteriaBuilder.lower(root.join("approvedBy", JoinType.LEFT).get("firstName")),
								searchTerm),
						criteriaBuilder.like(
								criteriaBuilder.lower(root.join("approvedBy", JoinType.LEFT).get("lastName")),
								searchTerm),
						criteriaBuilder.like(criteriaBuilder.lower(root.join("approvedBy", JoinType.LEFT).get("email")),
								searchTerm)));
			}
			return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
		};

		// Each entity on the page is mapped through convertToDto, and the paging totals are copied
		// from the Spring Page.
		Page<Import> result = importRepository.findAll(spec, pageable);
		List<ImportDto> importDtos = result.stream().map(this::convertToDto).collect(Collectors.toList());

		ApiResponsePage<List<ImportDto>> response = new ApiResponsePage<>();
		response.setData(importDtos);
		response.setTotalElements(result.getTotalElements());
		response.setTotalPages(result.getTotalPages());
		// Reports the page number back as 1-based, mirroring the conversion above.
		response.setPageNumber(result.getNumber() + 1);
		response.setPageSize(result.getSize());
		return response;
	}

	/**
	 * Flattens an Import into its DTO, replacing the requester and approver entities with their
	 * id, email and first name, null-safe when either user is absent.
	 */
	public ImportDto convertToDto(Import importEntity) {
		ImportDto importDto = new ImportDto();
		importDto.setImportId(importEntity.getImportId());
		importDto.setImportName(importEntity.getImportName());
		importDto.setImportType(importEntity.getImportType());
		importDto.setFileName(importEntity.getFileName());
		importDto.setRequestedAt(importEntity.getRequestedAt());
		importDto.setRefNo(importEntity.getRefNo());
		importDto.setRequestedBy(
				importEntity.getRequestedBy() != null ? importEntity.getRequestedBy().getPUserKeyId() : null);
		importDto.setRequestedEmail(
				importEntity.getRequestedBy() != null ? importEntity.getRequestedBy().getEmail() : null);
		importDto.setRequestedName(
				importEntity.getRequestedBy() != null ? importEntity.getRequestedBy().getFirstName() : null);
		importDto.setIsProcessed(importEntity.isProcessed());
		importDto.setIsApproved(importEntity.isApproved());
		// Status codes map to labels: 2 Open (set by createAndGetHeader), 4 InProcess (validation
		// start), 5 Hold and 9 Rejected (changeStatus, or 9 when validation stages nothing), 8
		// Done (approval). Any other code leaves the DTO status null.
		if (importEntity.getStatus() == 2) {
			importDto.setStatus("Open");
		} else if (importEntity.getStatus() == 4) {
			importDto.setStatus("InProcess");
		} else if (importEntity.getStatus() == 5) {
			importDto.setStatus("Hold");
		} else if (importEntity.getStatus() == 8) {
			importDto.setStatus("Done");
		} else if (importEntity.getStatus() == 9) {
			importDto.setStatus("Rejected");
		}
		importDto.setApprovedBy(
				importEntity.getApprovedBy() != null ? importEntity.getApprovedBy().getPUserKeyId() : null);
		importDto.setApprovedEmail(importEntity.getApprovedBy() != null ? importEntity.getApprovedBy().getEmail() : null);
		importDto.setApprovedName(importEntity.getApprovedBy() != null ? importEntity.getApprovedBy().getFirstName() : null);
		importDto.setApprovedAt(importEntity.getApprovedAt());
		importDto.setIsActive(importEntity.isActive());
		return importDto;
	}

	/**
	 * First stage of an import. Reads the workbook's first sheet, lists the header cells as
	 * label/column-index pairs, saves a new Import for the caller's organization, and returns the
	 * import id with both the sheet columns and the fixed target labels.
	 */
	@Override
	public ImportHeaderDTO createAndGetHeader(MultipartFile file, ImportDto importDto) throws IOException {
		Workbook workbook = WorkbookFactory.create(file.getInputStream());
		Sheet sheet = workbook.getSheetAt(0);
		// A sheet with no rows stops the call here, before any Import record is written.
		if (sheet.getPhysicalNumberOfRows() == 0) {
			throw new ResourceNotFoundException("The uploaded file is empty or has no header row.");
		}
		Row headerRow = sheet.getRow(0);
		if (headerRow == null) {
			throw new ResourceNotFoundException("The uploaded file does not contain a valid header row.");
		}
		List<Map<String, Object>> mapList = new ArrayList<>();
		// POI's getLastCellNum is one past the last cell index, so the loop visits every header
		// column. Missing cells are skipped but keep their index: headers in columns A and C give
		// values 0 and 2.
		int headerLastColumn = headerRow.getLastCellNum();
		for (int col = 0; col < headerLastColumn; col++) {
			Cell cell = headerRow.getCell(col);
			if (cell != null) {
				Map<String, Object> columnMap = new HashMap<>();
				// getStringCellValue throws IllegalStateException on a numeric header cell, so the
				// header row must contain text cells.
				String cellValue = cell.getStringCellValue();
				columnMap.put("label", cellValue);
				columnMap.put("value", col);
				mapList.add(columnMap);
			}
		}
		Import anImport = new Import();
		PlatformUser user = getAuthenticatedUser();
		Organization organization = user.getOrganization();
		anImport.setImportName(importDto.getImportName());
		anImport.setRefNo(importDto.getRefNo());
		anImport.setImportType(importDto.getImportType());
		anImport.setFileName(importDto.getFileName());
		anImport.setOrganization(organization);
		anImport.setRequestedAt(new Date());
		anImport.setRequestedBy(user);
		// An import whose header row yielded no cells is still saved, but with status 9 (Rejected)
		// and inactive rather than status 2 (Open) and active.
		if (!mapList.isEmpty()) {
			anImport.setStatus((short) 2);
			anImport.setActive(true);
		} else {
			anImport.setStatus((short) 9);
			anImport.setActive(false);
		}

		anImport.setProcessed(false);
		anImport.setApproved(false);
		Import save = importRepository.save(anImport);
		ImportHeaderDTO importHeaderDTO = new ImportHeaderDTO();
		importHeaderDTO.setImportId(save.getImportId());
		// The target labels depend on importType: Store and Product get their fixed lists, and any
		// other type gets no sources.
		if (save.getImportType().equalsIgnoreCase("Store")) {
			importHeaderDTO.setSources(getSampleHeader());
		} else if (save.getImportType().equalsIgnoreCase("Product")) {
			importHeaderDTO.setSources(getProductHeader());
		}
		importHeaderDTO.setMap(mapList);
		return importHeaderDTO;
	}

	/**
	 * Builds the fixed store field labels, each with value -1 meaning not yet mapped. The client
	 * replaces each -1 with a sheet column index, and importOrganizationStoresValidate looks the
	 * labels up by exact text, so the strings here and there must match.
	 */
	public List<Map<String, Object>> getSampleHeader() {
		String[] sampleHeader = { "Store Unique Name", "Store Display Name", "Store Type", "Store Category", "Address", "City",
				"State", "Country", "Postal Code" };

		List<Map<String, Object>> mapList = new ArrayList<>();
		for (int col = 0; col < sampleHeader.length; col++) {
			Map<String, Object> columnMap = new HashMap<>();
			String headerValue = sampleHeader[col];
			columnMap.put("label", headerValue);
			columnMap.put("value", -1);
			mapList.add(columnMap);
		}
		return mapList;
	}

	/**
	 * Builds the 20 fixed product field labels with value -1, on the same contract as
	 * getSampleHeader; the product branch of validation looks up these exact strings.
	 */
	public List<Map<String, Object>> getProductHeader() {
		String[] sampleHeader = { "Product Code", "Bar Code", "Product Name", "Product Description", "HSN Code", "Brand",
				"SKU", "Category", "Store Unique Name", "Store Selling Price", "Selling Price", "Quantity", "SP Inclusive Tax",
				"Weight", "Selling Unit Of Measure", "No Unit In Box", "Selling Price Per Unit", "Manufacturer In", "Min Selling Price", "Purchase Price" };
		List<Map<String, Object>> mapList = new ArrayList<>();
		for (int col = 0; col < sampleHeader.length; col++) {
			Map<String, Object> columnMap = new HashMap<>();
			String headerValue = sampleHeader[col];
			columnMap.put("label", headerValue);
			columnMap.put("value", -1);
			mapList.add(columnMap);
		}
		return mapList;
	}

	/**
	 * Second stage of an import. Rereads the uploaded file, applies the client's label-to-column
	 * mapping from importHeaderDTO.sources, scores each data row and writes it to staging tables
	 * with its comments. It returns the same fixed message whether or not rows were staged; the
	 * outcome shows in the Import's processed flag and status.
	 */
	@Override
	public String importOrganizationStoresValidate(MultipartFile file, ImportHeaderDTO importHeaderDTO)
			throws IOException, ParseException {
		Workbook workbook = WorkbookFactory.create(file.getInputStream());
		Sheet sheet = workbook.getSheetAt(0);
		PlatformUser user = getAuthenticatedUser();
		Organization organization = user.getOrganization();
		Import anImport = importRepository.findById(importHeaderDTO.getImportId())
				.orElseThrow(() -> new ResourceNotFoundException("Import not found"));
		// Marks the import as in process (4) and saves it before reading any rows.
		anImport.setStatus((short) 4);
		importRepository.save(anImport);
		// Label to column index; a label left at -1 or missing from the map means that column was
		// not mapped, and every lookup below defaults to -1 and checks the index before reading.
		Map<String, Integer> headerColumns = createHeaderColumnMap(importHeaderDTO.getSources());
		boolean hasValidRecord = false;
		// Rows are scored additively: a serious problem adds 5 and a minor one adds 1 or 2. The
		// total later decides the staged status.
		if (anImport.getImportType().equalsIgnoreCase("Store")) {
			int address1Index = headerColumns.getOrDefault("Address", -1);
			int cityIndex = headerColumns.getOrDefault("City", -1);
			int stateIndex = headerColumns.getOrDefault("State", -1);
			int countryIndex = headerColumns.getOrDefault("Country", -1);
			int postalCodeIndex = headerColumns.getOrDefault("Postal Code", -1);
			int storeCategoryIndex = headerColumns.getOrDefault("Store Category", -1);
			int storeTypeIndex = headerColumns.getOrDefault("Store Type", -1);
			List<OrganizationStore> getOrganizationStores = new ArrayList<>();
			// Rows 1 through getLastRowNum inclusive, skipping the header at row 0; rows POI never
			// created come back null and are skipped.
			for (int i = 1; i <= sheet.getLastRowNum(); i++) {
				Row row = sheet.getRow(i);
				if (row != null) {
					List<String> comments = new ArrayList<>();
					int error = 0;
					OrganizationStoreTemp organizationStore = new OrganizationStoreTemp();
					// processStoreRow fills the unique and display names on the fresh staged
					// object and returns the updated score.
					error = processStoreRow(row, headerColumns, organization, comments, error, organizationStore);
					String storeUniqueName = organizationStore.getStoreUniqueName();
					// When this import already has a staged store with the same unique name, that
					// record is reused, so a repeated name or a re-run validation updates one
					// staged row instead of adding another.
					if(storeUniqueName!=null) {
						Optional<OrganizationStoreTemp> organizationStorestemp = organizationStoreRepositoryTemp
								.findByAnImportAndStoreUniqueName(anImport, storeUniqueName);
						if(organizationStorestemp.isPresent()) {
							organizationStore = organizationStorestemp.get();
						}
					}
					String storeCategory = null;
					if (storeCategoryIndex >= 0) {
						storeCategory = getCellValue(row, storeCategoryIndex);
					}
					// Adds comments only; the category check never changes the score.
					validateStoreCategory(storeCategory, organizationStore, comments, error);
					String country = null;
					if (countryIndex >= 0) {
						country = getCellValue(row, countryIndex);
					}
					String state = null;
					if (stateIndex >= 0) {
						state = getCellValue(row, stateIndex);
					}
					String city = null;
					if (cityIndex >= 0) {
						city = getCellValue(row, cityIndex);
					}
					// Adds 5 for a missing or unknown country and 1 each for a state or city not
					// found under its parent.
					error = validateLocation(country, state, city, organizationStore, comments, error);
					String storeType = null;
					if (storeTypeIndex >= 0) {
						storeType = getCellValue(row, storeTypeIndex);
					}
					// A missing store type costs 5; otherwise assignStoreType links a staged
					// StoreTypeTemp, creating one per type name per import.
					if (storeType == null) {
						comments.add("Store Type must be provided");
						error += 5;
					} else {
						assignStoreType(organization, storeType, organizationStore, comments, anImport);
					}
					String postalCode = null;
					if (postalCodeIndex >= 0) {
						// Uses the postal-code reader so that a numeric cell holding 560001 gives
						// "560001" rather than "560001.0".
						postalCode = getCellValueOFPostCode(row, postalCodeIndex);
					}
					if (postalCode != null) {
						try {
							organizationStore.setPostalCode(postalCode);
						} catch (NumberFormatException e) {
							comments.add("Invalid Postal Code: " + postalCode);
							error++;
						}
					} else {
						comments.add("Invalid Postal Code: " + postalCode);
						error++;
					}
					if (address1Index >= 0) {
						organizationStore.setAddress(getCellValue(row, address1Index));
					}
					organizationStore.setOrganization(organization);
					organizationStore.setAnImport(anImport);
					// The geocoding check runs only when both postal code and country are present.
					// An empty or null response adds a mismatch comment but does not change the
					// score.
					if (organizationStore.getPostalCode() != null && country != null) {
						String url = searchUrl;
						UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromHttpUrl(url)
								.queryParam("postalcode", organizationStore.getPostalCode()).queryParam("country", country)
								.queryParam("format", "json");
						GeolocationResponse[] response = restTemplate.getForObject(uriBuilder.toUriString(),
								GeolocationResponse[].class);
						if (response == null || response.length <= 0) {
							comments.add("Country, city, and postal code are mismatched.");
						}
					}
					organizationStore.setComment(comments);
					// Score to status: 0 or 1 gives 1 (Active), 2 or 3 gives 3 (Inactive), 5 or
					// more gives 5 (Risk). A score of exactly 4 matches no branch and keeps
					// whatever status the object already had.
					if (error <= 1) {
						organizationStore.setStatus((short) 1);
					} else if (error <= 3) {
						organizationStore.setStatus((short) 3);
					} else if (error >= 5) {
						organizationStore.setStatus((short) 5);
					}
					// A row is staged only when it has both a unique name and a store type; any
					// other row is dropped and does not count toward hasValidRecord.
					if (organizationStore.getStoreType() != null && organizationStore.getStoreUniqueName() != null) {
						hasValidRecord = true;
						organizationStoreRepositoryTemp.save(organizationStore);
						 organizationStore = null;
					}
				}
			}
		} else if (anImport.getImportType().equalsIgnoreCase("Product")) {
			// Column indices for every product field; -1 means the client did not map that label.
			int storeUniqueNameIndex = headerColumns.getOrDefault("Store Unique Name", -1);
			int storeSellingPriceIndex = headerColumns.getOrDefault("Store Selling Price", -1);
			int productCodeIndex = headerColumns.getOrDefault("Product Code", -1);
			int barCodeIndex = headerColumns.getOrDefault("Bar Code", -1);
			int productNameIndex = headerColumns.getOrDefault("Product Name", -1);
			int productDescriptionIndex = headerColumns.getOrDefault("Product Description", -1);
			int hsnCodeIndex = headerColumns.getOrDefault("HSN Code", -1);
			int brandIndex = headerColumns.getOrDefault("Brand", -1);
			int skuIndex = headerColumns.getOrDefault("SKU", -1);
			int categoryIndex = headerColumns.getOrDefault("Category", -1);
			int sellingPriceIndex = headerColumns.getOrDefault("Selling Price", -1);
			int availableQtyIndex = headerColumns.getOrDefault("Quantity", -1);
			int spInclusiveTaxIndex = headerColumns.getOrDefault("SP Inclusive Tax", -1);
			int weightIndex = headerColumns.getOrDefault("Weight", -1);
			int sellingUOMIndex = headerColumns.getOrDefault("Selling Unit Of Measure", -1);
			int noUnitInBoxIndex = headerColumns.getOrDefault("No Unit In Box", -1);
			int spPerUnitIndex = headerColumns.getOrDefault("Selling Price Per Unit", -1);
			int minSellingPriceIndex = headerColumns.getOrDefault("Min Selling Price", -1);
			int purchasePriceIndex = headerColumns.getOrDefault("Purchase Price", -1);
			int manufacturerInIndex = headerColumns.getOrDefault("Manufacturer In", -1);
			// The Row iterator yields only physically present rows; the header is skipped by its
			// row number.
			for (Row row : sheet) {
				if (row.getRowNum() == 0)
					continue;
				ProductsTemp product = new ProductsTemp();
				String barCode = null;
				if(barCodeIndex>-1) {
					// The bar code goes through getCellValues, so a numeric cell 1234567890 gives
					// "1234567890" instead of the "1.23456789E9" that getCellValue(Cell) would
					// give.
					barCode = getCellValues(row.getCell(barCodeIndex));
				}
				String productCode = null;
				if(productCodeIndex>-1) {
					// getCellValue(Cell) renders numeric cells as double text, so a numeric
					// product code 101 becomes "101.0".
					productCode = getCellValue(row.getCell(productCodeIndex));
				}
				String sku = null;
				if(skuIndex>-1) {
					sku = getCellValue(row.getCell(skuIndex));
				}
				List<String> productComments = new ArrayList<>();
				int productError = 0;
				BigDecimal bigDecimalValuepurchasePriceIndex = null;
				if(purchasePriceIndex>-1) {
					 bigDecimalValuepurchasePriceIndex = getBigDecimalValue(row.getCell(purchasePriceIndex));
				}
				// A missing purchase price adds 1. A present one is parsed a second time through
				// the commenting reader, which notes negative or unparsable values.
				if (bigDecimalValuepurchasePriceIndex==null) {
					productComments.add("Purchase Price is missing.");
					productError++;
				} else {
					product.setPurchasePrice(getBigDecimalValue(row.getCell(purchasePriceIndex), productComments,
							"Purchase Price must be a decimal number", productError));
				}
				BigDecimal bigDecimalValueminSellingPriceIndex = null;
				if(minSellingPriceIndex>-1) {
					 bigDecimalValueminSellingPriceIndex = getBigDecimalValue(row.getCell(minSellingPriceIndex));
				}
				// A missing minimum selling price adds 2, so it and a missing purchase price
				// together give a score of 3 and status 3.
				if (bigDecimalValueminSellingPriceIndex==null) {
					productComments.add("min Selling Price is missing.");
					productError+=2;
				} else {
					product.setMinSellingPrice(getBigDecimalValue(row.getCell(minSellingPriceIndex), productComments,
							"min Selling Price must be a decimal number", productError));
				}
				// A missing product code, bar code or SKU each adds 5, which alone puts the row at
				// status 5.
				if (productCode == null || productCode.isEmpty()) {
					productComments.add("Product Code is missing.");
					productError += 5;
				}
				if (barCode == null || barCode.isEmpty()) {
					productComments.add("Bar Code is missing.");
					productError += 5;
				} else {
					// A bar code is a duplicate only if another product in the organization has it
					// under a different product code, so re-importing an existing product with its
					// own bar code is not flagged.
					if (productsRepository.existsByBarCodeAndOrganizationAndProductCodeNot(barCode, organization,
							productCode)) {
						productComments.add("This Product barCode already exists your Organization.");
						productError += 5;
					}
				}
				if (sku == null || sku.isEmpty()) {
					productComments.add("sku is missing.");
					productError += 5;
				} else {
					if (productsRepository.existsBySkuAndOrganizationAndProductCodeNot(sku, organization,
							productCode)) {
						productComments.add("This Product sku already exists your Organization.");
						productError += 5;
					}
				}
				// Finds an existing live product with the same code in the organization; such a
				// row only gets an "updating" comment, and only new products get the organization
				// set here.
				Optional<Products> existingProduct = Optional.empty();
				if (!existingProduct.isPresent() && productCode != null) {
					existingProduct = productsRepository.findByProductCodeAndOrganization(productCode, organization);
				}
				if (existingProduct.isPresent()) {
					productComments.add("Product already exists, updating existing record.");
				} else {
					product.setOrganization(organization);
				}
				// When this import already has a staged product with the same code, that record is
				// reused so the row updates it instead of adding a duplicate.
				if (productCode != null) {
					Optional<ProductsTemp> productsTemps = productsTempRepository.findByAnImportAndProductCode(anImport,
							productCode);
					if (productsTemps.isPresent()) {
						product = productsTemps.get();
					}
				}
				String hsnCode = null;
				if(hsnCodeIndex>-1) {
					hsnCode = getCellValue(row.getCell(hsnCodeIndex));
				}
				// Any decimal part is dropped ("1234.0" becomes "1234"). A non-numeric HSN code is
				// still stored but commented, and a missing one gets a comment only; neither
				// changes the score.
				if (hsnCode != null && !hsnCode.trim().isEmpty()) {
					hsnCode = hsnCode.contains(".") ? hsnCode.split("\\.")[0] : hsnCode;
					if (hsnCode.matches("\\d+")) {
						product.setHsnCode(hsnCode);
					} else {
						product.setHsnCode(hsnCode);
						productComments.add("HSN code must contain only numbers");
					}
				} else {
					productComments.add("HSNCode is missing.");
				}
				// A fractional numeric value such as 5.5 gives null without a comment, while
				// unparsable text is commented.
				if(noUnitInBoxIndex>-1) {
					product.setNoUnitInBox(getIntegerValue(row.getCell(noUnitInBoxIndex), productComments,
							"NoUnitInBox must be a number", productError));
				}
				Double weightValue = null;
				if(weightIndex>-1) {
					weightValue = getCellValueAsDouble(row.getCell(weightIndex), productComments,
							"weightValue must be a decimal number", productError);
				}
				// weightStatus records whether a weight value was read; an unmatched selling unit
				// below can turn it back to false.
				if (weightValue != null) {
					product.setWeightStatus(true);
					product.setWeight(weightValue);
				} else {
					product.setWeightStatus(false);
				}
				if(spPerUnitIndex>-1) {
					product.setSpPerUnit(getBigDecimalValue(row.getCell(spPerUnitIndex), productComments,
							"spPerUnit must be a decimal number", productError));
				}
				String productName = null;
				if(productNameIndex>-1) {
					productName = getCellValue(row.getCell(productNameIndex));
				}
				// A missing product name adds 5, but only rows whose name is not null are staged
				// below; a name that trims to "" is still staged, with the 5 added.
				if (productName == null || productName.isEmpty()) {
					productComments.add("Product Name is missing.");
					productError += 5;
				}
				product.setProductName(productName);
				// Everything from here to the second save happens only for rows with a name, and
				// each such row sets hasValidRecord.
				if (productName != null) {
					hasValidRecord = true;
					product.setProductCode(productCode);
					product.setBarCode(barCode);
					product.setSku(sku);
					if(productDescriptionIndex>-1) {
						product.setProductDescription(getCellValue(row.getCell(productDescriptionIndex)));
					}
					if(manufacturerInIndex>-1) {
						product.setManufacturerIn(getCellValue(row.getCell(manufacturerInIndex)));
					}
					BigDecimal bigDecimalValue = null;
					if(sellingPriceIndex>-1) {
						bigDecimalValue = getBigDecimalValue(row.getCell(sellingPriceIndex));
					}
					// A missing selling price adds 5. A price below the minimum adds 2 and a
					// comment: selling 90 with minimum 100 gives "Product selling price (90) is
					// below minimum selling price (100)."
					if (bigDecimalValue == null) {
						productComments.add("Selling Price is missing.");
						productError += 5;
					} else {
						product.setSellingPrice(getBigDecimalValue(row.getCell(sellingPriceIndex), productComments,
								"Selling Price must be a decimal number", productError));
						if (product.getSellingPrice() != null && product.getMinSellingPrice() != null
								&& product.getSellingPrice().compareTo(product.getMinSellingPrice()) < 0) {
							productComments.add("Product selling price (" + product.getSellingPrice()
									+ ") is below minimum selling price (" + product.getMinSellingPrice() + ").");
							productError+=2;
						}
					}
					// A mapped column is read through DataFormatter and must read "true" or
					// "false" in any case; an unmapped column defaults to false with a comment.
					if(spInclusiveTaxIndex>-1) {
						product.setSpInclusiveTax(getBooleanValue(row.getCell(spInclusiveTaxIndex), productComments,
								"Selling Price inclusive of tax must be a boolean value", productError));
					}else {
						product.setSpInclusiveTax(false);
						productComments.add("Check SpInclusive tax valve.");
					}
					String sellingUOM = null;
					if(sellingUOMIndex>-1) {
						logger.info("sellingUOMIndex: "+sellingUOMIndex);
						sellingUOM = getCellValue(row.getCell(sellingUOMIndex));
						logger.info("getCellValue(row.getCell(sellingUOMIndex)): "+getCellValue(row.getCell(sellingUOMIndex)));
						logger.info("sellingUOM: "+sellingUOM);
					}
					// The selling unit is matched against the Weight table by name first, then by
					// unit, both case-insensitive. A match stores the canonical name; no match
					// keeps the raw text, clears weightStatus and adds a comment.
					if (sellingUOM != null) {
						Weight weight = getWeight(sellingUOM);
						if (weight == null) {
							weight = getWeightUnit(sellingUOM);
						}
						if (weight == null) {
							product.setWeightStatus(false);
							product.setSellingUOM(sellingUOM);
							productComments.add("Invalid SellingUOM: " + sellingUOM
									+ " (must match one of the Dorvenex weight values)");
						} else {
							product.setSellingUOM(weight != null ? weight.getName() : null);
						}
					}

					String brandName = null;
					if(brandIndex>-1) {
						brandName = getCellValue(row.getCell(brandIndex));
					}
					// A brand known to the organization (case-insensitive) is staged with status 1
					// under its canonical name; an unknown one is staged with status -1 and "Needs
					// to be created". One BrandTemp exists per name per import and later rows
					// reuse it. A missing brand adds 5.
					if (brandName != null && !brandName.isEmpty()) {
						Optional<Brand> brandOptional = brandRepository.findByOrganizationAndNameIgnoreCase(organization,
								brandName);
						if (brandOptional.isPresent()) {
							Brand brand = brandOptional.get();
							Optional<BrandTemp> brandTemps = brandTempRepository.findByNameAndAnImport(brand.getName(),
									anImport);
							if (brandTemps.isEmpty()) {
								BrandTemp brandTemp = new BrandTemp();
								brandTemp.setName(brand.getName());
								brandTemp.setAnImport(anImport);
								brandTemp.setStatus((short) 1);
								product.setBrand(brandTempRepository.save(brandTemp));
							} else {
								product.setBrand(brandTemps.get());
							}
						} else {
							Optional<BrandTemp> brandTemps = brandTempRepository.findByNameAndAnImport(brandName,
									anImport);
							if (brandTemps.isEmpty()) {
								BrandTemp brandTemp = new BrandTemp();
								brandTemp.setName(brandName);
								brandTemp.setAnImport(anImport);
								brandTemp.setStatus((short) -1);
								brandTemp.setComment("Needs to be created");
								product.setBrand(brandTempRepository.save(brandTemp));
							} else {
								product.setBrand(brandTemps.get());
							}
						}
					} else {
						productComments.add("Brand must be provided.");
						productError += 5;
					}
					// Provisional status; it is recomputed from the score below.
					product.setStatus((short) 1);
					String categoriesData = null;
					if(categoryIndex>-1) {
						categoriesData = getCellValue(row.getCell(categoryIndex));
					}
					// Parentheses are stripped and the text split on commas, so "(Category1,
					// Category2)" gives two trimmed names. Each is staged like brands: status 1 if
					// the organization has it, status -1 with a comment if not, one
					// CategoryManagerTemp per name per import.
					if (categoriesData != null && !categoriesData.isEmpty()) {
						categoriesData = categoriesData.replace("(", "").replace(")", "").trim();
						String[] categoriesArray = categoriesData.split(",");
						List<CategoryManagerTemp> categoryList = new ArrayList<>();
						for (String categoryName : categoriesArray) {
							categoryName = categoryName.trim();
							if (!categoryName.isEmpty()) {
								Optional<CategoryManager> categoryOptional = categoryManagerRepository
										.findByOrganizationAndNameIgnoreCase(organization, categoryName);
								CategoryManagerTemp categoryManagerTemp = null;

								if (categoryOptional.isPresent()) {
									CategoryManager categoryManager = categoryOptional.get();
									Optional<CategoryManagerTemp> existingCategoryTemp = categoryManagerTempRepository
											.findByNameAndAnImport(categoryManager.getName(), anImport);
									if (existingCategoryTemp.isEmpty()) {
										categoryManagerTemp = new CategoryManagerTemp();
										categoryManagerTemp.setName(categoryManager.getName());
										categoryManagerTemp.setStatus((short) 1);
										categoryManagerTemp.setAnImport(anImport);
										categoryManagerTemp = categoryManagerTempRepository.save(categoryManagerTemp);
									} else {
										categoryManagerTemp = existingCategoryTemp.get();
									}
								} else {
									Optional<CategoryManagerTemp> existingCategoryTemp = categoryManagerTempRepository
											.findByNameAndAnImport(categoryName, anImport);
									if (existingCategoryTemp.isEmpty()) {
										categoryManagerTemp = new CategoryManagerTemp();
										categoryManagerTemp.setName(categoryName);
										categoryManagerTemp.setAnImport(anImport);
										categoryManagerTemp.setStatus((short) -1);
										categoryManagerTemp.setComment("Needs to be created");
										categoryManagerTemp = categoryManagerTempRepository.save(categoryManagerTemp);
									} else {
										categoryManagerTemp = existingCategoryTemp.get();
									}
								}
								categoryList.add(categoryManagerTemp);
							}
						}
						product.setCategories(categoryList);
					}
					product.setConfigure(false);
					// A missing or unreadable quantity becomes 0 and clears stockStatus; a present
					// quantity keeps stockStatus true and adds a reminder comment.
					Integer availableQty = null;
					if(availableQtyIndex>-1) 
				    availableQty = getIntegerValue(row.getCell(availableQtyIndex), productComments,
							"Quantity must be a number", productError);
					product.setStockStatus(true);
					if (availableQty == null) {
						availableQty = 0;
						product.setStockStatus(false);
					} else {
						productComments.add("check available QTY.");
					}
					product.setQuantity(availableQty);
					// Same thresholds as stores. A score of 4 matches no branch, so the product
					// keeps status 1 from the provisional setting above.
					if (productError <= 1) {
						product.setStatus((short) 1);
					} else if (productError <= 3) {
						product.setStatus((short) 3);
					} else if (productError >= 5) {
						product.setStatus((short) 5);
					}
					product.setAnImport(anImport);
					product.setComment(productComments);
					// The first save gives a new staged product its id, which the staged store
					// links below need in their composite key; the product is saved again after
					// the store comments are appended.
					productsTempRepository.save(product);
					List<String> invalidStores = new ArrayList<>();
					List<String> missingPriceStores = new ArrayList<>();
					List<String> belowMinPriceStores = new ArrayList<>();
					List<String> aboveProductPriceStores = new ArrayList<>();
					String storeData = storeUniqueNameIndex>-1 ?  getCellValue(row.getCell(storeUniqueNameIndex)) :  null;
					String storePriceData = storeSellingPriceIndex>-1 ?  getCellValue(row.getCell(storeSellingPriceIndex)) :  null;
					// Parses the store price column: "(Store1:110,Store2:120)" gives {Store1=110,
					// Store2=120}. Pairs without exactly one colon are ignored, and a non-numeric
					// price adds a comment instead of an entry.
					Map<String, BigDecimal> storePriceMap = new HashMap<>();
					if (storePriceData != null && !storePriceData.isEmpty()) {
						storePriceData = storePriceData.replace("(", "").replace(")", "");
						for (String pair : storePriceData.split(",")) {
							String[] kv = pair.split(":");
							if (kv.length == 2) {
								try {
									storePriceMap.put(kv[0].trim(), new BigDecimal(kv[1].trim()));
								} catch (NumberFormatException e) {
									productComments
											.add("Invalid price format for store '" + kv[0].trim() + "'.");
								}
							}
						}
					}
					// Each listed store must exist in the organization, matched
					// case-insensitively, or it goes to the invalid list. Price lookup in the map
					// uses the exact trimmed name. Example: stores "(Store1,Store2)", prices
					// "(Store1:110)", product price 100.50: Store1 gets 110 and is listed above
					// the product price, Store2 falls back to 100.50 and is listed as missing a
					// price.
					if (storeData != null && !storeData.isEmpty()) {
						storeData = storeData.replace("(", "").replace(")", "");
						String[] stores = storeData.split(",");
						for (String storeName : stores) {
							storeName = storeName.trim();
							if (!storeName.isEmpty()) {
								OrganizationStore store = organizationStoreRepository
										.findByOrganizationAndStoreUniqueNameIgnoreCase(organization, storeName);
								if (store == null) {
									invalidStores.add(storeName);
									continue;
								}
								BigDecimal storeSellingPrice;
								if (!storePriceMap.containsKey(storeName)) {
									missingPriceStores.add(storeName);
									storeSellingPrice = product.getSellingPrice();
								} else {
									storeSellingPrice = storePriceMap.get(storeName);
								}
								// Stores priced below the minimum or above the product price are
								// still linked; they are only reported in the comments.
								if (storeSellingPrice != null && product.getMinSellingPrice() != null
										&& storeSellingPrice.compareTo(product.getMinSellingPrice()) < 0) {
									belowMinPriceStores.add(storeName);
								}
								if (storeSellingPrice != null && product.getSellingPrice() != null
										&& storeSellingPrice.compareTo(product.getSellingPrice()) > 0) {
									aboveProductPriceStores.add(storeName);
								}
								// The staged link is keyed by the real store's id and the staged
								// product's id, with the product's quantity and zero CGST and
								// SGST.
								OrganizationStoreEntityIdTemp id = new OrganizationStoreEntityIdTemp(
										store.getStoreKeyId(), product.getProductId());
								OrganizationStoreEntityTemp entity = new OrganizationStoreEntityTemp();
								entity.setOrganizationStoreEntityIdTemp(id);
								entity.setProducts(product);
								entity.setStore(store);
								entity.setSellingPrice(storeSellingPrice);
								entity.setQuantity(product.getQuantity());
								entity.setStatus((short) 1);
								entity.setCgst(0.0);
								entity.setSgst(0.0);
								entity.setAnImport(anImport);
								organizationStoreEntityRepositoryTemp.save(entity);
							}
						}
					}
					// Summary comments are appended to the same list already set on the product,
					// and the save below persists them.
					if (!invalidStores.isEmpty()) {
						productComments.add("Invalid stores: " + String.join(", ", invalidStores) + ".");
					}
					if (!missingPriceStores.isEmpty()) {
						productComments.add("Stores without selling price (" + String.join(", ", missingPriceStores)
								+ ") used product selling price.");
					}
					if (!belowMinPriceStores.isEmpty()) {
						productComments.add(
								"Stores below minimum selling price: " + String.join(", ", belowMinPriceStores) + ".");
					}
					if (!aboveProductPriceStores.isEmpty()) {
						productComments.add(
								"Stores above product selling price: " + String.join(", ", aboveProductPriceStores) + ".");
					}
					product.setComment(productComments);
					productsTempRepository.save(product);
				}
			}
		}
		// An import that staged no row is marked unprocessed with status 9, and getImportData then
		// refuses it.
		if (hasValidRecord) {
			anImport.setProcessed(true);
		} else {
			anImport.setProcessed(false);
			anImport.setStatus((short) 9);
		}
		importRepository.save(anImport);
		return "imported successfully!";
	}
	/**
	 * Splits a parenthesized, comma-separated list of store unique names and looks each one up
	 * case-insensitively in the organization. Names not found add a "Store not found" comment
	 * rather than failing, and a null input gives an empty list.
	 */
	private List<OrganizationStore> parseStores(String storeData, Organization organization, List<String> comments) {
	    List<OrganizationStore> stores = new ArrayList<>();
	    if (storeData == null) return stores;

	    storeData = storeData.replace("(", "").replace(")", "");
	    for (String name : storeData.split(",")) {
	    	OrganizationStore store =
                    organizationStoreRepository
                            .findByOrganizationAndStoreUniqueNameIgnoreCase(organization, name.trim());
	        if (store != null) {
	            stores.add(store);
	        } else {
	            comments.add("Store not found: " + name);
	        }
	    }
	    return stores;
	}

	/**
	 * Parses "(name:price,...)" into a map the same way as the inline parsing in validation,
	 * except that an unparsable price throws NumberFormatException out of this method instead of
	 * adding a comment.
	 */
	private Map<String, BigDecimal> parseStoreSellingPrices(String value) {
	    Map<String, BigDecimal> map = new HashMap<>();
	    if (value == null) return map;

	    value = value.replace("(", "").replace(")", "");
	    for (String part : value.split(",")) {
	        String[] kv = part.split(":");
	        if (kv.length == 2) {
	            map.put(kv[0].trim(), new BigDecimal(kv[1].trim()));
	        }
	    }
	    return map;
	}
	/**
	 * Scans every data row's store column and collects the distinct store names missing from the
	 * organization, in first-seen order. It returns null when all exist, otherwise a message
	 * listing each missing name on its own line.
	 */
	private String validateAllStoresExist(Sheet sheet, int storeUniqueNameIndex, Organization organization) {
	    List<String> missingStores = new ArrayList<>();
	    Map<Integer, List<String>> rowMissingStores = new HashMap<>();
	    
	    for (Row row : sheet) {
	        if (row.getRowNum() == 0) continue; 
	        String storeUniqueNameData = getCellValue(row.getCell(storeUniqueNameIndex));
	        if (storeUniqueNameData != null && !storeUniqueNameData.isEmpty()) {
	            storeUniqueNameData = storeUniqueNameData.replace("(", "").replace(")", "").trim();
	            String[] storeNamesArray = storeUniqueNameData.split(",");
	            List<String> rowMissing = new ArrayList<>();
	            
	            for (String storeName : storeNamesArray) {
	                storeName = storeName.trim();
	                if (!storeName.isEmpty()) {
	                    OrganizationStore existingStore = organizationStoreRepository
	                            .findByOrganizationAndStoreUniqueNameIgnoreCase(organization, storeName);
	                    if (existingStore == null) {
	                        rowMissing.add(storeName);
	                        if (!missingStores.contains(storeName)) {
	                            missingStores.add(storeName);
	                        }
	                    }
	                }
	            }
	            if (!rowMissing.isEmpty()) {
	                rowMissingStores.put(row.getRowNum(), rowMissing);
	            }
	        }
	    }
	    if (missingStores.isEmpty()) {
	        return null;
	    }
	    
	    StringBuilder errorMsg = new StringBuilder();
	    errorMsg.append("stores do not exist in your organization. Please create before uploading:\n");
	    for (String missingStore : missingStores) {
	        errorMsg.append("- ").append(missingStore).append("\n");
	    }
	    return errorMsg.toString();
	}


	/**
	 * Renders a postal-code cell as text. A whole-number numeric value loses its decimal part
	 * (560001.0 gives "560001") while a fractional one keeps it. A formula returns its cached
	 * numeric value, or its formula text when that value is not numeric. A blank or absent cell
	 * gives null.
	 */
	private String getCellValueOFPostCode(Row row, int cellIndex) {
	    Cell cell = row.getCell(cellIndex);
	    if (cell == null || cell.getCellType() == CellType.BLANK) {
	        return null;
	    }
	    switch (cell.getCellType()) {
	        case STRING:
	            return cell.getStringCellValue().trim();
	        case NUMERIC:
	            if (DateUtil.isCellDateFormatted(cell)) {
	                return cell.getDateCellValue().toString();
	            } else {
	                double numericValue = cell.getNumericCellValue();
	                if (numericValue == ((long) numericValue)) {
	                    return String.valueOf((long) numericValue); // Return as long
	                } else {
	                    return String.valueOf(numericValue); // Return as decimal
	                }
	            }
	        case BOOLEAN:
	            return String.valueOf(cell.getBooleanCellValue());
	        case FORMULA:
	            try {
	            	logger.info("value "+ String.valueOf(cell.getNumericCellValue()));
	                return String.valueOf(cell.getNumericCellValue()); 
	            } catch (IllegalStateException e) {
	            	logger.info("values "+cell.getCellFormula());
	                return cell.getCellFormula();
	            }
	        default:
	            return cell.toString().trim();
	    }
	}

	/**
	 * Turns the client's label/value list into label to column index; when a label appears twice,
	 * the later entry wins.
	 */
	private Map<String, Integer> createHeaderColumnMap(List<Map<String, Object>> mapList) {
		Map<String, Integer> headerColumns = new HashMap<>();
		for (Map<String, Object> map : mapList) {
			headerColumns.put((String) map.get("label"), (Integer) map.get("value"));
		}
		return headerColumns;
	}

	/**
	 * Renders a cell as text without trimming. A whole-number numeric value is printed as a long
	 * (1234567890.0 gives "1234567890"), dates use Date.toString, and blank or unsupported cells
	 * give null.
	 */
	public static String getCellValues(Cell cell) {
	    if (cell == null) {
	        return null;
	    }
	    switch (cell.getCellType()) {
	        case STRING:
	            return cell.getStringCellValue();
	        case NUMERIC:
	            if (DateUtil.isCellDateFormatted(cell)) {
	                return cell.getDateCellValue().toString();
	            } else {
	                double value = cell.getNumericCellValue();
	                if (value == Math.floor(value)) { 
	                    return String.valueOf((long) value); 
	                }
	                return String.valueOf(value); 
	            }
	        case BOOLEAN:
	            return String.valueOf(cell.getBooleanCellValue());
	        case FORMULA:
	            try {
	            	logger.info("value "+ String.valueOf(cell.getNumericCellValue()));
	                return String.valueOf(cell.getNumericCellValue()); 
	            } catch (IllegalStateException e) {
	            	logger.info("values "+cell.getCellFormula());
	                return cell.getCellFormula();
	            }
	        case BLANK:
	            return null;
	        default:
	            return null;
	    }
	}

	/**
	 * Reads the unique and display names for one store row and returns the score with its
	 * penalties added.
	 */
	private int processStoreRow(Row row, Map<String, Integer> headerColumns, Organization organization,
			List<String> comments, int error, OrganizationStoreTemp organizationStore) {
		int storeUniqueNameIndex = headerColumns.getOrDefault("Store Unique Name", -1);
		int storeDisplayNameIndex = headerColumns.getOrDefault("Store Display Name", -1);
		String storeUniqueName = null;
		if (storeUniqueNameIndex >= 0) {
			storeUniqueName = getCellValue(row, storeUniqueNameIndex);
		}
		String storeDisplayName = null;
		if (storeDisplayNameIndex >= 0) {
			storeDisplayName = getCellValue(row, storeDisplayNameIndex);
		}
		// With no unique name, the display name is used instead: unique blank and display "Store
		// A" gives a unique name of "Store A" with no penalty.
		if (storeUniqueName == null) {
			storeUniqueName = storeDisplayName;
		}
		if (storeUniqueName != null) {
			OrganizationStore existingStore = organizationStoreRepository
					.findByOrganizationAndStoreUniqueNameIgnoreCase(organization, storeUniqueName);
			// A name that already exists in the organization is kept in the existing store's
			// spelling and case, with a comment that the store must be updated.
			if (existingStore != null) {
				comments.add("Store with unique name '" + storeUniqueName + "' already exists. You need to update it.");
				organizationStore.setStoreUniqueName(existingStore.getStoreUniqueName());
			} else {
				organizationStore.setStoreUniqueName(storeUniqueName);
			}
			if (storeDisplayName != null) {
				organizationStore.setStoreDisplayName(storeDisplayName);
			} else {
				// A missing display name adds 1, and missing both names adds 5.
				error += 1;
				comments.add("Store display name must be provided.");
			}
			logger.info("Processed organizationStore with uniqueName: " + organizationStore.getStoreUniqueName());
			logger.info("Display:" + organizationStore.getStoreDisplayName());
		} else {
			comments.add("Store unique name must be provided.");
			error += 5;
			logger.warn("Row skipped due to missing unique store name.");
		}
		return error;
	}

	/**
	 * Resolves a store category against the support categories with model "Store", ignoring case:
	 * a match stores the canonical text, and an unknown one stores the raw text with a "needs to
	 * be created" comment.
	 */
	private void validateStoreCategory(String storeCategory, OrganizationStoreTemp organizationStore,
			List<String> comments, int error) {
		if (organizationStore == null) {
			logger.error("OrganizationStore is null, cannot set store category.");
			return;
		}
		if (storeCategory != null) {
			Optional<SupportCategory> category = supportCategoryRepository
					.findByModelCategoryAndCategoryIgnoreCase("Store", storeCategory);
			if (category.isPresent()) {
				logger.info("Category exists: " + category.get().getCategory());
				organizationStore.setStoreCategory(category.get().getCategory());
			} else {
				logger.info("New category: " + storeCategory);
				organizationStore.setStoreCategory(storeCategory);
				logger.info("New category2: " + storeCategory);
				comments.add("Store Category needs to be created");
			}
		} else {
			comments.add("Store Category is missing");
			logger.warn("Store Category is null.");
		}
	}

	/**
	 * Checks country, state and city against the bundled JSON lists by exact, case-sensitive
	 * equality, rereading the files on each call. The state is checked whenever it and the country
	 * are non-null, even if the country failed; the city likewise whenever it and the state are
	 * non-null. Only values that pass are written to the staged store.
	 */
	private int validateLocation(String country, String state, String city, OrganizationStoreTemp organizationStore,
			List<String> comments, int error) throws IOException, ParseException {
		Set<String> validCountries = getLocationCountry();
		if (country == null || !validCountries.contains(country)) {
			error += 5;
			comments.add("Invalid country: " + country);
			logger.info("Invalidcountry:" + country);
		} else {
			organizationStore.setCountry(country);
			logger.info("country:" + country);
		}
		if (state != null && country != null) {
			Set<String> validStates = getLocationStates(country);
			if (!validStates.contains(state)) {
				error += 1;
				comments.add("Invalid state: " + state + " for country: " + country);
				logger.info("Invalidstate:" + state);
			} else {
				organizationStore.setState(state);
				logger.info("state:" + state);
			}
		}
		if (city != null && state != null) {
			Set<String> validCities = getLocationCities(state);
			if (!validCities.contains(city)) {
				error += 1;
				comments.add("Invalid city: " + city + " for state: " + state);
				logger.info("Invalidcity:" + city);
			} else {
				organizationStore.setCity(city);
				logger.info("city:" + city);
			}
		}
		return error;
	}

	/**
	 * Links a staged store type for this import. A type the organization already has
	 * (case-insensitive) is staged with status 1 under its canonical text; an unknown one with
	 * status 0 and "Needs to be created". An existing StoreTypeTemp with the same text in this
	 * import is reused instead of creating a second.
	 */
	private void assignStoreType(Organization organization, String storeType, OrganizationStoreTemp organizationStore,
			List<String> comments, Import anImport) {
		logger.info("storeType:" + storeType);
		Optional<StoreType> storeTypeOptional = storeTypeRepository.findByOrganizationAndTypeIgnoreCase(organization,
				storeType);
		StoreTypeTemp storeTypeTemp = new StoreTypeTemp();
		if (storeTypeOptional.isPresent()) {
			Optional<StoreTypeTemp> type = storeTypeRepositoryTemp.findByAnImportAndType(anImport,
					storeTypeOptional.get().getType());
			if (type.isEmpty()) {
				storeTypeTemp.setStatus((short) 1);
				storeTypeTemp.setAnImport(anImport);
				storeTypeTemp.setType(storeTypeOptional.get().getType());
				logger.info("storeTypeOptional.get().getType():" + storeTypeOptional.get().getType());
				organizationStore.setStoreType(storeTypeRepositoryTemp.save(storeTypeTemp));
			} else {
				organizationStore.setStoreType(type.get());
			}
		} else {
			Optional<StoreTypeTemp> type = storeTypeRepositoryTemp.findByAnImportAndType(anImport, storeType);
			if (type.isEmpty()) {
				storeTypeTemp.setStatus((short) 0);
				storeTypeTemp.setType(storeType);
				storeTypeTemp.setAnImport(anImport);
				logger.info("storeType:" + storeType);
				storeTypeTemp.setComment("Needs to be created");
				organizationStore.setStoreType(storeTypeRepositoryTemp.save(storeTypeTemp));
			} else {
				organizationStore.setStoreType(type.get());
			}
		}
	}

	/**
	 * Accepts only exactly six digits: "560001" is set, "56001" or "560 001" gets a comment
	 * instead.
	 */
	private void validatePostalCode(String postalCode, OrganizationStoreTemp organizationStore, List<String> comments,
			int error) {
		if (postalCode != null && postalCode.matches("\\d{6}")) {
			organizationStore.setPostalCode(postalCode);
			logger.info("postalCode:" + postalCode);
		} else {
			error += 5;
			comments.add("Invalid postal code. It should be exactly 6 digits long.");
		}
	}

	/**
	 * Row-and-index cell reader that trims strings. Numeric values keep the double form (42 gives
	 * "42.0"), dates use Date.toString, and formulas fall back to their formula text when the
	 * cached value is not numeric.
	 */
	private String getCellValue(Row row, int cellIndex) {
		Cell cell = row.getCell(cellIndex);
		if (cell == null || cell.getCellType() == CellType.BLANK) {
			return null;
		}
		switch (cell.getCellType()) {
		case STRING:
			return cell.getStringCellValue().trim();
		case NUMERIC:
			if (DateUtil.isCellDateFormatted(cell)) {
				return cell.getDateCellValue().toString();
			} else {
				return String.valueOf(cell.getNumericCellValue());
			}
		case BOOLEAN:
			return String.valueOf(cell.getBooleanCellValue());
		case FORMULA:
			try {
				return String.valueOf(cell.getNumericCellValue());
			} catch (IllegalStateException e) {
				return cell.getCellFormula();
			}
		default:
			return cell.toString().trim();
		}
	}

	/**
	 * Loads countries.json from the classpath on every call and returns the set of its "name"
	 * fields.
	 */
	public Set<String> getLocationCountry() throws IOException, ParseException {
		Set<String> countryList = new HashSet<>();
		ClassPathResource resource = new ClassPathResource("countries.json");
		byte[] data = FileCopyUtils.copyToByteArray(resource.getInputStream());
		String content = new String(data, StandardCharsets.UTF_8);
		JSONArray jsonArray = new JSONArray(content);
		Iterator iterator = jsonArray.iterator();
		while (iterator.hasNext()) {
			JSONObject jsonObject = (JSONObject) iterator.next();
			String name = (String) jsonObject.get("name");
			countryList.add(name);
		}
		return countryList;
	}

	/**
	 * Loads states.json on every call and returns the names of entries whose country_name equals
	 * the argument exactly.
	 */
	public Set<String> getLocationStates(String countryname) throws IOException, ParseException {
		JSONParser parser = new JSONParser();
		String name = "";
		String country = "";
		Set<String> countryList = new HashSet<>();
		ClassPathResource resource = new ClassPathResource("states.json");
		byte[] data = FileCopyUtils.copyToByteArray(resource.getInputStream());
		String content = new String(data, StandardCharsets.UTF_8);
		JSONArray jsonArray = new JSONArray(content);
		Iterator iterator = jsonArray.iterator();
		while (iterator.hasNext()) {
			JSONObject jsonObject = (JSONObject) iterator.next();
			country = (String) jsonObject.get("country_name");
			if (country.equals(countryname)) {
				name = (String) jsonObject.get("name");
				countryList.add(name);
			}
		}
		return countryList;
	}

	/**
	 * Returns the current time in the given zone formatted as "yyyy-MM-dd HH:mm:ss"; an unknown
	 * zone id makes ZoneId.of throw.
	 */
	public String GetTimefromZoneId(String zone_id) {
		ZonedDateTime now = ZonedDateTime.now(ZoneId.of(zone_id));
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
		String formattedTime = now.format(formatter);
		return formattedTime;
	}

	/**
	 * Loads cities.json on every call and merges the "cities" arrays of all entries whose
	 * state_name equals the argument exactly.
	 */
	public Set<String> getLocationCities(String stateName) throws IOException, ParseException {
		JSONParser parser = new JSONParser();
		Set<String> cityList = new HashSet<>();
		ClassPathResource resource = new ClassPathResource("cities.json");
		byte[] data = FileCopyUtils.copyToByteArray(resource.getInputStream());
		String content = new String(data, StandardCharsets.UTF_8);
		JSONArray jsonArray = new JSONArray(content);
		for (Object obj : jsonArray) {
			JSONObject jsonObject = (JSONObject) obj;
			String state = (String) jsonObject.get("state_name");
			if (state.equals(stateName)) {
				JSONArray citiesArray = (JSONArray) jsonObject.get("cities");
				for (Object city : citiesArray) {
					cityList.add((String) city);
				}
			}
		}
		return cityList;
	}

	/**
	 * Parses attribute groups written as "(color:red,price:10),(size:M)": splitting on "),(" gives
	 * two groups. Inside a group, a "price" key (any case) sets the BigDecimal price and every
	 * other key becomes an AttributeValue. Pairs without exactly one colon are ignored.
	 */
	private List<ProductAttribute> parseAttributes(String attributesData, Products product) {
	    List<ProductAttribute> attributes = new ArrayList<>();
	    if (attributesData == null || attributesData.isEmpty()) {
	        return attributes;
	    }
	    String[] attributeGroups = attributesData.split("\\),\\(");
	    for (String group : attributeGroups) {
	        group = group.replace("(", "").replace(")", "");
	        ProductAttribute productAttribute = new ProductAttribute();
	        String[] keyValuePairs = group.split(",");
	        List<AttributeValue> attributeValues = new ArrayList<>();
	        for (String pair : keyValuePairs) {
	            String[] keyValue = pair.split(":");
	            if (keyValue.length == 2) {
	                String key = keyValue[0].trim();
	                String value = keyValue[1].trim();
	                if (key.equalsIgnoreCase("price")) {
	                    productAttribute.setPrice(new BigDecimal(value));
	                } else {
	                    attributeValues.add(new AttributeValue(key, value));
	                }
	            }
	        }
	        productAttribute.setAttribute(attributeValues);
	        productAttribute.setProduct(product);
	        attributes.add(productAttribute);
	    }
	    return attributes;
	}

	/**
	 * Tries the string value first, which POI refuses with IllegalStateException for non-text
	 * cells, then falls back by type. Numbers come back as double text ("101.0"), date cells as
	 * ISO-style local date-time text, booleans as "true" or "false", and error cells as null. The
	 * cell type is logged on every call.
	 */
	private String getCellValue(Cell cell) {
	    if (cell == null || cell.getCellType() == CellType.BLANK) {
	        return null;
	    }
	    try {
			logger.info("type: "+String.valueOf(cell.getCellType()));
			return cell.getStringCellValue().trim().toString(); 
		} catch (IllegalStateException e) {
			switch (cell.getCellType()) {
			case NUMERIC:
				if (DateUtil.isCellDateFormatted(cell)) {
					 return cell.getLocalDateTimeCellValue().toString(); 
				} else {
					return String.valueOf(cell.getNumericCellValue()); 
				}
			case BOOLEAN:
				return String.valueOf(cell.getBooleanCellValue());
			case FORMULA:
				try {
					logger.info("value "+ String.valueOf(cell.getNumericCellValue()));
					return String.valueOf(cell.getNumericCellValue());
				} catch (IllegalStateException ee) {
					logger.info("values "+cell.getCellFormula());
					return cell.getCellFormula();
				}
			default:
				return null; 
			}
		}
	}

	/**
	 * Parses the cell text as a BigDecimal. Negative values are returned, with a comment, rather
	 * than rejected; unparsable text adds a comment and gives null; blank gives null.
	 */
	private BigDecimal getBigDecimalValue(Cell cell, List<String> productComments, String errorMessage,
			int productError) {
		String value = getCellValue(cell);
		if (value != null && !value.isEmpty()) {
			try {
				BigDecimal bigDecimal = new BigDecimal(value);
				if (bigDecimal.compareTo(BigDecimal.ZERO) < 0) {
					productComments.add("Invalid value for " + errorMessage + ": " + value + " positive ");
				}
				return bigDecimal;
			} catch (NumberFormatException e) {
				productComments.add("Invalid value for " + errorMessage + ": " + value);
				productError++;
				return null;
			}
		}
		return null;
	}

	/**
	 * Numeric cells give an int only when whole (5.0 gives 5, 5.5 gives null with no comment);
	 * text is parsed with Integer.parseInt, and failure adds a comment with the raw text. Other
	 * cell types give null.
	 */
	private Integer getIntegerValue(Cell cell, List<String> productComments, String errorMessage, int productError) {
		if (cell == null || cell.getCellType() == CellType.BLANK) {
			return null;
		}
		try {
			if (cell.getCellType() == CellType.NUMERIC) {
				double numericValue = cell.getNumericCellValue();
				if (numericValue == Math.floor(numericValue)) {
					return (int) numericValue;
				} else {
					return null;
				}
			} else if (cell.getCellType() == CellType.STRING) {
				String value = cell.getStringCellValue().trim();
				return Integer.parseInt(value);
			} else {
				return null;
			}
		} catch (NumberFormatException e) {
			productComments.add("Invalid " + errorMessage + ": " + cell.getStringCellValue());
			productError++;
			return null;
		}
	}

	/**
	 * Same conversion as the commenting overload, but every failure simply gives null.
	 */
	private Integer getIntegerValue(Cell cell) {
		if (cell == null || cell.getCellType() == CellType.BLANK) {
			return null;
		}
		try {
			if (cell.getCellType() == CellType.NUMERIC) {
				double numericValue = cell.getNumericCellValue();
				if (numericValue == Math.floor(numericValue)) {
					return (int) numericValue;
				} else {
					return null;
				}
			} else if (cell.getCellType() == CellType.STRING) {
				String value = cell.getStringCellValue().trim();
				return Integer.parseInt(value);
			} else {
				return null;
			}
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * A null cell gives false. Text is read with Boolean.parseBoolean, so only "true" in any case
	 * is true; numeric and other cells give false.
	 */
	private Boolean getBooleanValue(Cell cell) {
		if (cell == null)
			return false;
		if (cell.getCellType() == CellType.BOOLEAN) {
			return cell.getBooleanCellValue();
		} else if (cell.getCellType() == CellType.STRING) {
			return Boolean.parseBoolean(cell.getStringCellValue());
		}
		return false;
	}

	/**
	 * DataFormatter renders the cell as displayed, so a boolean TRUE cell and the text "True" both
	 * lower-case to "true". Anything other than "true" or "false", and an absent cell, gives false
	 * plus a comment.
	 */
	private Boolean getBooleanValue(Cell cell, List<String> productComments, String errorMessage, int productError) {
		if (cell == null) {
			productComments.add("Cell is null for " + errorMessage);
			productError++;
			return false;
		}
		DataFormatter formatter = new DataFormatter();
		String value = formatter.formatCellValue(cell).trim().toLowerCase();
		if ("true".equals(value)) {
			return true;
		} else if ("false".equals(value)) {
			return false;
		} else {
			productComments.add("Invalid boolean value: " + value + " for " + errorMessage);
			productError++;
			return false;
		}
	}

	/**
	 * A numeric value is cast to short, dropping any fraction; unparsable text and other types
	 * give 0, as does a null cell.
	 */
	private Short getShortValue(Cell cell) {
		if (cell == null)
			return 0;
		if (cell.getCellType() == CellType.NUMERIC) {
			return (short) cell.getNumericCellValue();
		} else if (cell.getCellType() == CellType.STRING) {
			try {
				return Short.parseShort(cell.getStringCellValue());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	/**
	 * Numeric cells are returned as they are, without a sign check. Text is parsed, and a negative
	 * result is returned with a comment. Formula, boolean and other types give null with an
	 * "invalid cell type" comment.
	 */
	private Double getCellValueAsDouble(Cell cell, List<String> productComments, String errorMessage, int productError) {
		if (cell == null || cell.getCellType() == CellType.BLANK) {
			return null;
		}
		switch (cell.getCellType()) {
		case NUMERIC:
			double numericValue = cell.getNumericCellValue();
			return numericValue;
		case STRING:
			try {
				Double aDouble = Double.valueOf(cell.getStringCellValue().trim());
				if (aDouble < 0) {
					productComments.add("Invalid " + errorMessage + ": " + cell.getStringCellValue() + " positive");
				}
				return aDouble;
			} catch (NumberFormatException e) {
				productComments.add("Invalid " + errorMessage + ": " + cell.getStringCellValue());
				productError++;
				return null;
			}
		default:
			productComments.add("Invalid cell type for " + errorMessage);
			productError++;
			return null;
		}
	}

	/**
	 * Silent presence check used before the commenting parse: getCellValue turns a numeric 100.5
	 * into "100.5", which parses; text that is not a number gives null.
	 */
	private BigDecimal getBigDecimalValue(Cell cell) {
		String value = getCellValue(cell);
		if (value != null && !value.isEmpty()) {
			try {
				return new BigDecimal(value);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Third stage: returns an import's staged rows for review. The import must not yet be approved
	 * and must have been processed by validation, otherwise this throws.
	 */
	@Override
	public ImportList getImportData(int importId) {
		Import anImport = importRepository.findById(importId)
				.orElseThrow(() -> new ResourceNotFoundException("Import not found"));
		if (anImport.isApproved()) {
			throw new ResourceNotFoundException("Import is already approved");
		}
		if (!anImport.isProcessed()) {
			throw new IllegalStateException("Import needs validation");
		}
		ImportList importList = new ImportList();
		importList.setImportId(anImport.getImportId());
		List<ImportListDTO> importListDTO = new ArrayList<>();
		// Store imports give two sections titled "Store" and "StoreType"; product imports give
		// "Products", "Brands" and "Categories". setApprovedImport finds the sections by these
		// titles, so they must stay in step.
		if (anImport.getImportType().equalsIgnoreCase("Store")) {
			List<OrganizationStoreTemp> storeTypeTempList = organizationStoreRepositoryTemp.findByAnImport(anImport);
			List<Map<String, Object>> storeImportsMap = new LinkedList<>();
			// A LinkedHashSet of HashMaps deduplicates by content, so several stores sharing one
			// staged type produce a single StoreType row, in first-seen order.
			Set<Map<String, Object>> storeTypeTempMap = new LinkedHashSet<>();
			for (OrganizationStoreTemp storeTemp : storeTypeTempList) {
				Map<String, Object> storeImportMap = new HashMap<>();
				storeImportMap.put("storeTempId", storeTemp.getStoreKeyId());
				storeImportMap.put("storeDisplayName", storeTemp.getStoreDisplayName());
				storeImportMap.put("storeUniqueName", storeTemp.getStoreUniqueName());
				storeImportMap.put("storeCategory", storeTemp.getStoreCategory());
				storeImportMap.put("storeTypeId",
						storeTemp.getStoreType() != null ? storeTemp.getStoreType().getTypeId() : null);
				storeImportMap.put("address", storeTemp.getAddress());
				storeImportMap.put("city", storeTemp.getCity());
				storeImportMap.put("state", storeTemp.getState());
				storeImportMap.put("country", storeTemp.getCountry());
				storeImportMap.put("postalCode", storeTemp.getPostalCode());
				storeImportMap.put("comment", storeTemp.getComment());
				storeImportMap.put("status", getStoreStatus(storeTemp.getStatus()));
				storeImportsMap.add(storeImportMap);
				Map<String, Object> storeTypeMap = new HashMap<>();
				// The store type is dereferenced without a null check; validation stages a store
				// only when it has a type.
				storeTypeMap.put("typeId", storeTemp.getStoreType().getTypeId());
				storeTypeMap.put("type", storeTemp.getStoreType().getType());
				storeTypeMap.put("comment", storeTemp.getStoreType().getComment());
				storeTypeMap.put("status", getStoreTypeStatus(storeTemp.getStoreType().getStatus()));
				storeTypeTempMap.add(storeTypeMap);
			}
			ImportListDTO storeImportDTO = new ImportListDTO();
			storeImportDTO.setTitle("Store");
			storeImportDTO.setHeader(createHeaders("Store"));
			storeImportDTO.setMap(storeImportsMap);
			importListDTO.add(storeImportDTO);
			ImportListDTO storeImportDTOStoreType = new ImportListDTO();
			storeImportDTOStoreType.setTitle("StoreType");
			storeImportDTOStoreType.setHeader(createHeaders("StoreType"));
			storeImportDTOStoreType.setMap(storeTypeTempMap.stream().toList());
			importListDTO.add(storeImportDTOStoreType);
			importList.setImportListDTO(importListDTO);
		} else if (anImport.getImportType().equalsIgnoreCase("Product")) {
			List<ProductsTemp> productsTemps = productsTempRepository.findByAnImport(anImport);
			List<Map<String, Object>> productsTempsMap = new LinkedList<>();
			Set<Map<String, Object>> brandMap = new LinkedHashSet<>();
			Set<Map<String, Object>> categoryMap = new LinkedHashSet<>();
			for (ProductsTemp product : productsTemps) {
				Map<String, Object> productMap = new HashMap<>();
				productMap.put("productId", product.getProductId());
				productMap.put("productCode", product.getProductCode());
				productMap.put("barCode", product.getBarCode());
				productMap.put("productName", product.getProductName());
				productMap.put("productDescription", product.getProductDescription());
				productMap.put("sku", product.getSku());
				productMap.put("sellingPrice", product.getSellingPrice());
				productMap.put("manufacturerIn", product.getManufacturerIn());
				productMap.put("status", getStoreStatus(product.getStatus()));
				productMap.put("quantity", product.getQuantity());
				productMap.put("configure", product.isConfigure());
				productMap.put("hsnCode", product.getHsnCode());
				productMap.put("sellingUOM", product.getSellingUOM());
				productMap.put("noUnitInBox", product.getNoUnitInBox());
				productMap.put("weightStatus", product.getWeightStatus());
				productMap.put("spPerUnit", product.getSpPerUnit());
				// brandId and categoryIds are staging ids. Approval resolves them to names through
				// the Brands and Categories sections, not through the staging tables.
				productMap.put("brandId", product.getBrand() != null ? product.getBrand().getBrandId() : null);
				productMap.put("categoryIds",
						product.getCategories().stream().map(CategoryManagerTemp::getCategoryId).collect(Collectors.toSet()));
				productMap.put("weight", product.getWeight());
				Set<String> storeNames = new LinkedHashSet<>();
				List<String> storeSellingPriceList = new ArrayList<>();
				// Store selling prices are emitted as "uniqueName:price" strings, the format
				// approval splits on the colon.
				for (OrganizationStoreEntityTemp storeEntity : product.getStores()) {
					String storeName = storeEntity.getStore().getStoreUniqueName();
					BigDecimal sellingPrice = storeEntity.getSellingPrice();
					storeNames.add(storeName);
					storeSellingPriceList.add(storeName + ":" + sellingPrice);
				}
				productMap.put("stores", storeNames);
				productMap.put("storesSellingPrice", storeSellingPriceList);
				productMap.put("spInclusiveTax", product.getSpInclusiveTax());
				productMap.put("manufacturerIn", product.getManufacturerIn());
				productMap.put("minSellingPrice", product.getMinSellingPrice());
				productMap.put("purchasePrice", product.getPurchasePrice());
				productMap.put("comment", product.getComment());
				productsTempsMap.add(productMap);
				// Brand and category rows are deduplicated the same way as store types, so a brand
				// shared by many products appears once.
				if (product.getBrand() != null) {
					Map<String, Object> brandDetails = new HashMap<>();
					brandDetails.put("brandId", product.getBrand().getBrandId());
					brandDetails.put("name", product.getBrand().getName());
					brandDetails.put("comment", product.getBrand().getComment());
					brandDetails.put("status", getStoreTypeStatus(product.getBrand().getStatus()));
					brandMap.add(brandDetails);
				}
				if (product.getCategories() != null) {
					for (CategoryManagerTemp category : product.getCategories()) {
						Map<String, Object> categoryDetails = new HashMap<>();
						categoryDetails.put("categoryId", category.getCategoryId());
						categoryDetails.put("name", category.getName());
						categoryDetails.put("comment", category.getComment());
						categoryDetails.put("status", getStoreTypeStatus(category.getStatus()));
						categoryMap.add(categoryDetails);
					}
				}
			}
			ImportListDTO productDTO = new ImportListDTO();
			productDTO.setTitle("Products");
			productDTO.setHeader(createHeaders("product"));
			productDTO.setMap(productsTempsMap);
			importListDTO.add(productDTO);

			ImportListDTO brandDTO = new ImportListDTO();
			brandDTO.setTitle("Brands");
			brandDTO.setHeader(createHeaders("Brand"));
			brandDTO.setMap(brandMap.stream().toList());
			importListDTO.add(brandDTO);

			ImportListDTO categoryDTO = new ImportListDTO();
			categoryDTO.setTitle("Categories");
			categoryDTO.setHeader(createHeaders("Categories"));
			categoryDTO.setMap(categoryMap.stream().toList());
			importListDTO.add(categoryDTO);
			importList.setImportListDTO(importListDTO);
		}
		return importList;
	}

	/**
	 * Maps the row status to a label: 3 Inactive, 5 Risk, and 1 or any other value Active; null
	 * stays null.
	 */
	private String getStoreStatus(Short status) {
		if (status == null) {
			return null;
		}
		switch (status) {
		case 3:
			return "Inactive";
		case 5:
			return "Risk";
		case 1:
		default:
			return "Active";
		}
	}

	/**
	 * Only 0 reads Inactive, so brands and categories staged with -1 ("Needs to be created") are
	 * labelled Active.
	 */
	private String getStoreTypeStatus(Short status) {
		if (status == null) {
			return null;
		}
		return status == 0 ? "Inactive" : "Active";
	}

	/**
	 * Builds the column list for a review section. Each column is a one-element list holding a
	 * label and the key of that field in the row maps. The type match ignores case, and an unknown
	 * type gives an empty list.
	 */
	private List<List<Map<String, Object>>> createHeaders(String entityType) {
		List<List<Map<String, Object>>> headers = new LinkedList<>();
		switch (entityType.toLowerCase()) {
		case "store":
			headers.add(List.of(Map.of("label", "Id", "value", "storeTempID")));
			headers.add(List.of(Map.of("label", "Id", "value", "storeTypeId")));
			headers.add(List.of(Map.of("label", "Store Display Name", "value", "storeDisplayName")));
			headers.add(List.of(Map.of("label", "Store Unique Name", "value", "storeUniqueName")));
			headers.add(List.of(Map.of("label", "Store Category", "value", "storeCategory")));
			headers.add(List.of(Map.of("label", "Address", "value", "address")));
			headers.add(List.of(Map.of("label", "City", "value", "city")));
			headers.add(List.of(Map.of("label", "State", "value", "state")));
			headers.add(List.of(Map.of("label", "Country", "value", "country")));
			headers.add(List.of(Map.of("label", "Postal Code", "value", "postalCode")));
			headers.add(List.of(Map.of("label", "Comment", "value", "comment")));
			headers.add(List.of(Map.of("label", "Status", "value", "status")));
			break;
		case "storetype":
			headers.add(List.of(Map.of("label", "Id", "value", "storeTypeId")));
			headers.add(List.of(Map.of("label", "Type", "value", "type")));
			headers.add(List.of(Map.of("label", "Comment", "value", "comment")));
			headers.add(List.of(Map.of("label", "Status", "value", "status")));
			break;
		case "product":
			headers.add(List.of(Map.of("label", "Id", "value", "productId")));
			headers.add(List.of(Map.of("label", "Id", "value", "brandId")));
			headers.add(List.of(Map.of("label", "Id", "value", "categoryIds")));
			headers.add(List.of(Map.of("label", "Product Code", "value", "productCode")));
			headers.add(List.of(Map.of("label", "Bar Code", "value", "barCode")));
			headers.add(List.of(Map.of("label", "Product Name", "value", "productName")));
			headers.add(List.of(Map.of("label", "Description", "value", "productDescription")));
			headers.add(List.of(Map.of("label", "SKU", "value", "sku")));
			headers.add(List.of(Map.of("label", "Selling Price", "value", "sellingPrice")));
			headers.add(List.of(Map.of("label", "HSN Code", "value", "hsnCode")));
			headers.add(List.of(Map.of("label", "Selling UOM", "value", "sellingUOM")));
			headers.add(List.of(Map.of("label", "No of Units In Box", "value", "noUnitInBox")));
			headers.add(List.of(Map.of("label", "Weight", "value", "weight")));
			headers.add(List.of(Map.of("label", "Store", "value", "stores")));
			headers.add(List.of(Map.of("label", "Store Selling Price", "value", "storesSellingPrice")));
			headers.add(List.of(Map.of("label", "Quantity", "value", "quantity")));
			headers.add(List.of(Map.of("label", "SP Inclusive Tax", "value", "spInclusiveTax")));
			headers.add(List.of(Map.of("label", "Manufacturer In", "value", "manufacturerIn")));
			headers.add(List.of(Map.of("label", "Comment", "value", "comment")));
			headers.add(List.of(Map.of("label", "Min Selling Price", "value", "minSellingPrice")));
			headers.add(List.of(Map.of("label", "Purchase Price", "value", "purchasePrice")));
			headers.add(List.of(Map.of("label", "Status", "value", "status")));
			break;
		case "brand":
			headers.add(List.of(Map.of("label", "Id", "value", "brandId")));
			headers.add(List.of(Map.of("label", "Brand Name", "value", "name")));
			headers.add(List.of(Map.of("label", "Brand Comment", "value", "comment")));
			headers.add(List.of(Map.of("label", "Status", "value", "status")));
			break;
		case "categories":
			headers.add(List.of(Map.of("label", "Id", "value", "categoryId")));
			headers.add(List.of(Map.of("label", "Category Name", "value", "name")));
			headers.add(List.of(Map.of("label", "Category Comment", "value", "comment")));
			headers.add(List.of(Map.of("label", "Status", "value", "status")));
			break;
		default:
			break;
		}
		return headers;
	}

	/**
	 * Edits one staged store from the review screen and recomputes its score from scratch using
	 * only the fields the request supplies. Unlike validation, an existing live store with the
	 * same unique name costs 5 here. Returns the saved row converted for the client.
	 */
	public StoreImport updateStoreImport(int id, StoreImport storeTemp) throws IOException, ParseException {
		OrganizationStoreTemp organizationStoreTemp = organizationStoreRepositoryTemp.findById(id)
				.orElseThrow(() -> new ResourceNotFoundException("Organization Store not found"));
		List<String> comment = new ArrayList<>();
		int errors = 0;
		if (storeTemp.getStoreUniqueName() != null) {
			OrganizationStore existingStore = organizationStoreRepository
					.findByOrganizationAndStoreUniqueNameIgnoreCase(organizationStoreTemp.getOrganization(),
							storeTemp.getStoreUniqueName());
			if (existingStore != null) {
				comment.add("This Store already exists. You need to update it.");
				errors += 5;
			}
			organizationStoreTemp.setStoreUniqueName(storeTemp.getStoreUniqueName());
		} else {
			comment.add("Store unique name must be provided");
			errors += 5;
		}
		if (storeTemp.getStoreDisplayName() != null) {
			organizationStoreTemp.setStoreDisplayName(storeTemp.getStoreDisplayName());
		}
		if (storeTemp.getStoreCategory() != null) {
			validateStoreCategorys(storeTemp.getStoreCategory(), organizationStoreTemp, comment, errors);
		}
		if (storeTemp.getAddress() != null) {
			organizationStoreTemp.setAddress(storeTemp.getAddress());
		}
		// Each supplied location field triggers validateLocations, with missing values filled from
		// the staged row, so a change to any one of country, state or city rechecks the chain.
		if (storeTemp.getCountry() != null) {
			organizationStoreTemp.setCountry(storeTemp.getCountry());
			errors = validateLocations(storeTemp.getCountry(),
					storeTemp.getState() != null ? storeTemp.getState() : organizationStoreTemp.getState(),
					storeTemp.getCity() != null ? storeTemp.getCity() : organizationStoreTemp.getCity(),
					organizationStoreTemp, comment, errors);
		}
		if (storeTemp.getCity() != null) {
			organizationStoreTemp.setCity(storeTemp.getCity());
			errors = validateLocations(
					storeTemp.getCountry() != null ? storeTemp.getCountry() : organizationStoreTemp.getCountry(),
					storeTemp.getState() != null ? storeTemp.getState() : organizationStoreTemp.getState(),
					storeTemp.getCity(), organizationStoreTemp, comment, errors);
		}
		if (storeTemp.getState() != null) {
			organizationStoreTemp.setState(storeTemp.getState());
			errors = validateLocations(
					storeTemp.getCountry() != null ? storeTemp.getCountry() : organizationStoreTemp.getCountry(),
					storeTemp.getState(), storeTemp.getCity() != null ? storeTemp.getCity() : organizationStoreTemp.getCity(),
					organizationStoreTemp, comment, errors);
		}
		// Here the postal code must be exactly six digits or it costs 5, a stricter rule than
		// validation, which accepts any non-null code.
		if (storeTemp.getPostalCode() != null) {
			errors = validatePostalCodes(storeTemp.getPostalCode(), organizationStoreTemp, comment, errors);
		}
		// The saved comment is the caller's text from the request.
		organizationStoreTemp.setComment(storeTemp.getComment());
		if (errors <= 1) {
			organizationStoreTemp.setStatus((short) 1);
		} else if (errors <= 3) {
			organizationStoreTemp.setStatus((short) 3);
		} else if (errors >= 5) {
			organizationStoreTemp.setStatus((short) 5);
		}
		return covertToStoreTemp(organizationStoreRepositoryTemp.save(organizationStoreTemp));
	}

	/**
	 * Renames a staged store type and marks it status 1, reported as "Active", whatever it held
	 * before.
	 */
	public StoreTypeTempDTO updateStoreType(int id, StoreTypeTempDTO storeTypeTempDTO) {
		StoreTypeTemp storeTypeTemp = storeTypeRepositoryTemp.findById(id)
				.orElseThrow(() -> new ResourceNotFoundException("Organization Store not found"));
		storeTypeTemp.setType(storeTypeTempDTO.getType());
		storeTypeTemp.setStatus((short) 1);
		storeTypeRepositoryTemp.save(storeTypeTemp);
		storeTypeTempDTO.setTypeId(storeTypeTemp.getTypeId());
		storeTypeTempDTO.setStatus("Active");
		return storeTypeTempDTO;
	}

	/**
	 * Converts a staged store for the client, with status 5 Risk, 3 Inactive, any other value
	 * Active, and null kept as null.
	 */
	private StoreImport covertToStoreTemp(OrganizationStoreTemp storeTemp) {
		StoreImport storeImportDTO = new StoreImport();
		storeImportDTO.setStoreTempId(storeTemp.getStoreKeyId());
		storeImportDTO.setStoreDisplayName(storeTemp.getStoreDisplayName());
		storeImportDTO.setStoreUniqueName(storeTemp.getStoreUniqueName());
		storeImportDTO.setStoreCategory(storeTemp.getStoreCategory());
		storeImportDTO.setAddress(storeTemp.getAddress());
		storeImportDTO.setCity(storeTemp.getCity());
		storeImportDTO.setState(storeTemp.getState());
		storeImportDTO.setCountry(storeTemp.getCountry());
		storeImportDTO.setPostalCode(storeTemp.getPostalCode());
		storeImportDTO.setComment(storeTemp.getComment());
		Short status = storeTemp.getStatus();
		if (status != null) {
			if (status.shortValue() == 5) {
				storeImportDTO.setStatus("Risk");
			} else if (status.shortValue() == 3) {
				storeImportDTO.setStatus("Inactive");
			} else {
				storeImportDTO.setStatus("Active");
			}
		} else {
			storeImportDTO.setStatus(null);
		}
		return storeImportDTO;
	}

	/**
	 * Same category resolution as validateStoreCategory, for the review edit path.
	 */
	private void validateStoreCategorys(String storeCategory, OrganizationStoreTemp organizationStoreTemp,
			List<String> comment, int errors) {
		Optional<SupportCategory> category = supportCategoryRepository
				.findByModelCategoryAndCategoryIgnoreCase("Store", storeCategory);
		if (category.isPresent()) {
			organizationStoreTemp.setStoreCategory(category.get().getCategory());
		} else {
			organizationStoreTemp.setStoreCategory(storeCategory);
			comment.add("Store Category needs to be created");
		}
	}

	/**
	 * Same country, state and city checks as validateLocation, returning the score with 5 added
	 * for a bad country and 1 each for a bad state or city.
	 */
	private int validateLocations(String country, String state, String city,
			OrganizationStoreTemp organizationStoreTemp, List<String> comment, int errors)
			throws IOException, ParseException {
		Set<String> validCountries = getLocationCountry();
		if (country != null && validCountries.contains(country)) {
			organizationStoreTemp.setCountry(country);
		} else {
			errors += 5;
			comment.add("Invalid country: " + country);
		}
		if (state != null && country != null) {
			Set<String> validStates = getLocationStates(country);
			if (validStates.contains(state)) {
				organizationStoreTemp.setState(state);
			} else {
				errors += 1;
				comment.add("Invalid state: " + state + " for country: " + country);
			}
		}
		if (city != null && state != null) {
			Set<String> validCities = getLocationCities(state);
			if (validCities.contains(city)) {
				organizationStoreTemp.setCity(city);
			} else {
				errors += 1;
				comment.add("Invalid city: " + city + " for state: " + state);
			}
		}
		return errors;
	}

	/**
	 * Six-digit rule for the edit path: a valid code is stored, anything else adds 5 and a
	 * comment.
	 */
	private int validatePostalCodes(String postalCode, OrganizationStoreTemp organizationStoreTemp,
			List<String> comment, int errors) {
		if (postalCode != null && postalCode.matches("\\d{6}")) {
			organizationStoreTemp.setPostalCode(postalCode);
		} else {
			errors += 5;
			comment.add("Invalid postal code. It should be exactly 6 digits long.");
		}
		return errors;
	}

	/**
	 * Final stage: writes the reviewed rows as live stores or products, clears the import's
	 * staging rows and stamps the approval. It reads the client's edited sections rather than the
	 * staged rows. Because it rolls back on any exception, a subscription failure partway leaves
	 * no stores saved and no staging deleted.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public String setApprovedImport(ImportList importList) throws IOException, ParseException {
		Import anImport = importRepository.findById(importList.getImportId())
				.orElseThrow(() -> new ResourceNotFoundException("Import not found"));
		PlatformUser user = getAuthenticatedUser();
		logger.info("call api in approved by " + user.getPUserKeyId());
		// The organization is reloaded from the repository so the subscription fields checked
		// below are current.
		Organization organization = organizationRepository.findById(user.getOrganization().getOrganizationKeyId())
				.orElseThrow(() -> new ResourceNotFoundException("Organization not found"));
		logger.info("organization:" + organization.getOrganizationKeyId());
		if (anImport.getImportType().equalsIgnoreCase("Store")) {
			List<OrganizationStoreTemp> organizationStoreTemps = organizationStoreRepositoryTemp.findByAnImport(anImport);
			List<Map<String, Object>> importListDTOs = importList.getImportListDTO().stream()
					.filter(f -> f.getTitle().equalsIgnoreCase("Store")).flatMap(dto -> dto.getMap().stream()).toList();
			logger.info("importListDTOs: " + importListDTOs.size());
			List<Map<String, Object>> types = importList.getImportListDTO().stream()
					.filter(f -> f.getTitle().equalsIgnoreCase("StoreType")).flatMap(dto -> dto.getMap().stream()).toList();
			logger.info("types: " + types.size());
			// The organization's admin is looked up once; it must exist when a near-limit
			// notification is created, since get() is called on it there.
			Optional<PlatformUser> byOrganizationAndAdmin = platformUserRepository.findByOrganizationAndAdmin(organization, true);
			for (Map<String, Object> importListDTO : importListDTOs) {
				OrganizationStore organizationStore = new OrganizationStore();
				// storeTempId and storeTypeId must arrive as Integer values; any other type fails
				// the cast.
				Integer storeTempId = (Integer) importListDTO.get("storeTempId");
				String storeUniqueName = (String) importListDTO.get("storeUniqueName");
				String storeDisplayName = (String) importListDTO.get("storeDisplayName");
				Integer storeTypeStr = (Integer) importListDTO.get("storeTypeId");
				String address = (String) importListDTO.get("address");
				String storeCategory = (String) importListDTO.get("storeCategory");
				String city = (String) importListDTO.get("city");
				String state = (String) importListDTO.get("state");
				String country = (String) importListDTO.get("country");
				String postalCode = (String) importListDTO.get("postalCode");
				// The row's type id is matched as text against the StoreType section: storeTypeId
				// 7 matches the entry whose typeId prints as "7", and the first match supplies the
				// type name.
				List<Map<String, Object>> filteredList = types.stream().filter(f -> f.get("typeId") != null
						&& String.valueOf(storeTypeStr).equalsIgnoreCase(String.valueOf(f.get("typeId")))).toList();
				String storeType = null;
				if (!filteredList.isEmpty()) {
					Map<String, Object> type = filteredList.get(0);
					storeType = (String) type.get("type");
				}
				// Rows without a unique name or a resolvable type are skipped without a message.
				if (storeUniqueName == null || storeType == null) {
					continue;
				}
				OrganizationStore existingStore = organizationStoreRepository
						.findByOrganizationAndStoreUniqueNameIgnoreCase(organization, storeUniqueName);
				// An existing store with the same unique name (case-insensitive) is updated in
				// place rather than duplicated.
				organizationStore = existingStore != null ? existingStore : organizationStore;
				logger.info("storeUniqueName:" + storeUniqueName);
				organizationStore.setStoreUniqueName(storeUniqueName);
				organizationStore.setStoreDisplayName(storeDisplayName);
				logger.info("storeDisplayName:" + storeDisplayName);
				// Finds or creates the organization's real store type and the "Store" support
				// category, so types and categories staged as "Needs to be created" come into
				// existence here.
				organizationStore.setStoreType(createStoreType(storeType, organization));
				logger.info("storeType:" + storeType);
				organizationStore.setStoreCategory(createCategory(storeCategory).getCategory());
				logger.info("storeCategory:" + storeCategory);
				organizationStore.setStatus((short) 1);
				organizationStore.setOrganization(organization);
				organizationStore.setAddress(address);
				organizationStore.setEnable(true);
				organizationStore.setCountry(country);
				organizationStore.setCreatedBy(Math.toIntExact(user.getPUserKeyId()));
				organizationStore.setCreatedOn(new Date());
				// The state is set only if it is valid for the country, and the city only if it is
				// valid for that state; otherwise those fields keep their previous values.
				if (country != null && state != null) {
					Set<String> validStates = getLocationStates(country);
					if (validStates.contains(state)) {
						organizationStore.setState(state);
						if (city != null) {
							Set<String> validCities = getLocationCities(state);
							if (validCities.contains(city)) {
								organizationStore.setCity(city);
							}
						}
					}
				}
				if (postalCode != null && postalCode.matches("\\d{6}")) {
					organizationStore.setPostalCode(postalCode);
				}
				organizationStore.setCreatedOn(new Date());
				organizationStore.setOrganization(organization);
				boolean hasLocation = false;
				// The first geocoding result's latitude and longitude are stored, and only a hit
				// sets hasLocation.
				if (organizationStore.getPostalCode() != null && country != null) {
					String url = searchUrl;
					UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromHttpUrl(url)
							.queryParam("postalcode", organizationStore.getPostalCode()).queryParam("country", country)
							.queryParam("format", "json");
					GeolocationResponse[] response = restTemplate.getForObject(uriBuilder.toUriString(),
							GeolocationResponse[].class);
					if (response != null && response.length > 0) {
						logger.info("lat and long response " + organizationStore.getStoreUniqueName());
						organizationStore.setLatitude(response[0].getLat());
						organizationStore.setLongitude(response[0].getLon());
						hasLocation = true;
					}
				}
				// Only stores with coordinates are saved; rows that fail geocoding are not
				// written.
				if (hasLocation) {
					organizationStore.setStoreUniqueId(generateUniqueId(organizationStore.getOrganization()));
					short organizationType = 0;
					// Organizations of type 0 skip the subscription checks. Any other type needs
					// subscriptionValidTill in the future, or the whole approval rolls back.
					if (organization.getOrganizationType() != organizationType) {
						if (organization.getSubscriptionValidTill() == null
								|| organization.getSubscriptionValidTill().before(new Date())) {
							throw new ResourceNotFoundException(
									"Your organization does not have an active subscription plan.");
						}
						OrganizationSubscription organizationSubscription = organization.getOrganizationSubscription();
						// The count is raised before the limit check, so with 10 eligible stores
						// and 10 already added the new total of 11 exceeds the limit and throws,
						// unless the organization has an infinite plan.
						organizationSubscription.setAddedStores(organizationSubscription.getAddedStores() + 1);
						if (organization.getInfinitePlan() == null || !organization.getInfinitePlan()) {
							if (organizationSubscription.getAddedStores() > organizationSubscription.getEligibleStores()) {
								throw new BadCredentialsException(
										"Your organiation's szubscription has exceeded the eligible Stores limit -"
												+ organizationSubscription.getAddedStores() + "/"
												+ organizationSubscription.getEligibleStores() + ".");
							}
						}
						// The difference is added minus eligible. A notice goes to the admin when
						// it falls in -5 to -1: with 10 eligible, totals of 5 through 9 notify,
						// while reaching 10 gives 0 and does not.
						long valve = organizationSubscription.getAddedStores() - organizationSubscription.getEligibleStores();
						if (!organization.getInfinitePlan()) {
							long bufferLimit = 5;
							if (valve >= -bufferLimit && valve < 0) {
								// The notice expires after ten days, is created already approved,
								// and gets an unread status row for the admin.
								Notification notification = new Notification();
								notification.setOrganization(organization);
								notification.setCategory("Organization");
								notification.setTitle("Plans/Packages");
								notification.setExpiryDate(LocalDate.now().plusDays(10));
								notification.setIsApproved(true);
								notification.setStatus((short) 1);
								notification.setContent(
										"Your organization's subscription is nearing the eligible store limit: "
												+ organizationSubscription.getAddedStores() + "/"
												+ organizationSubscription.getEligibleStores()
												+ ". Please upgrade your plan to accommodate more stores.");
								Notification notificationsaved = notificationRepository.save(notification);
								NotificationReadStatus notificationReadStatus = new NotificationReadStatus();
								notificationReadStatus.setUser(byOrganizationAndAdmin.get());
								notificationReadStatus.setNotification(notificationsaved);
								notificationReadStatus.setExpiryDate(notificationsaved.getExpiryDate());
								notificationReadStatus.setRead(false);
								notificationReadStatusRepository.save(notificationReadStatus);
							}
						}
						organizationSubscriptionRepository.save(organizationSubscription);
					}
					organizationStoreRepository.save(organizationStore);
					organizationStore = null;
				}
			}
			// After the loop, the staged stores and store types of this import are deleted.
			organizationStoreRepositoryTemp.deleteAll(organizationStoreRepositoryTemp.findByAnImport(anImport));
			storeTypeRepositoryTemp.deleteAll(storeTypeRepositoryTemp.findByAnImport(anImport));
		} else if (anImport.getImportType().equalsIgnoreCase("Product")) {
			List<Map<String, Object>> products = importList.getImportListDTO().stream()
					.filter(f -> f.getTitle().equalsIgnoreCase("Products")).flatMap(dto -> dto.getMap().stream()).toList();
			List<Map<String, Object>> brands = importList.getImportListDTO().stream()
					.filter(f -> f.getTitle().equalsIgnoreCase("Brands")).flatMap(dto -> dto.getMap().stream()).toList();
			List<Map<String, Object>> categories = importList.getImportListDTO().stream()
					.filter(f -> f.getTitle().equalsIgnoreCase("Categories")).flatMap(dto -> dto.getMap().stream()).toList();
			// Products are rebuilt from the reviewed maps, converting JSON-typed values: numbers
			// may arrive as Integer, Long or Double, and unsupported types become null.
			for (Map<String, Object> productDTO : products) {
				Products product = new Products();
				String productCode = (String) productDTO.get("productCode");
				String barCode = (String) productDTO.get("barCode");
				// A bar code is kept only if it is all digits; anything else becomes null, which
				// validateProductFields then penalizes so the row is skipped. Example: "12345" is
				// kept, "AB-1" is not.
				if (barCode != null) {
					if (barCode.matches("^[0-9]+$")) {
						barCode = barCode.trim();
					} else {
						barCode = null;
					}
				} else {
					barCode = null;
				}
				String sku = (String) productDTO.get("sku");
				String productName = (String) productDTO.get("productName");
				Boolean stockStatus = true;
				Object weightObj = productDTO.get("weight");
				Double weight = null;
				if (weightObj instanceof Double) {
					weight = (Double) weightObj;
				} else if (weightObj instanceof Integer) {
					weight = ((Integer) weightObj).doubleValue();
				} else if (weightObj instanceof Long) {
					weight = ((Long) weightObj).doubleValue();
				}
				String manufacturerIn = (String) productDTO.get("manufacturerIn");
				String sellingUOM = null;
				Object sellingUOMObj = productDTO.get("sellingUOM");

				if (sellingUOMObj != null) {
					if (sellingUOMObj instanceof String) {
						sellingUOM = (String) sellingUOMObj;
						System.out.println("sellingUOM value: " + sellingUOM);
						logger.info("sellingUOM value: " + sellingUOM);
					}
				} else {
					System.out.println("sellingUOM value is null.");
					logger.info("sellingUOM value is null.");
				}
				Integer brandId = (Integer) productDTO.get("brandId");
				logger.info("brandId: " + brandId);
				// categoryIds must be a list of Integer values.
				List<Integer> categoryIds = (List<Integer>) productDTO.get("categoryIds");
				logger.info("categoryIds: " + brandId);
				List<String> store = new ArrayList<>();
				Object storesObject = productDTO.get("stores");
				if (storesObject instanceof List) {
					store = (List<String>) storesObject;
					System.out.println("Stores list: ");
				} else {
					System.out.println("Stores is not a List.");
				}
				if (categoryIds == null) {
					categoryIds = new ArrayList<>();
				}
				if (store == null) {
					store = new ArrayList<>();
				}
				logger.info("store: " + store.size());
				String productDescription = (String) productDTO.get("productDescription");
				Boolean configure = (Boolean) productDTO.get("configure");
				Boolean spInclusiveTax = (Boolean) productDTO.get("spInclusiveTax");
				Boolean weightStatus = (Boolean) productDTO.get("weightStatus");
				Integer quantity = null;
				Object quantityObj = productDTO.get("quantity");
				if (quantityObj instanceof Integer) {
					quantity = (Integer) quantityObj;
				} else if (quantityObj instanceof Double) {
					quantity = ((Double) quantityObj).intValue();
				}
				Integer noUnitInBox = null;
				Object noUnitInBoxObj = productDTO.get("noUnitInBox");
				if (noUnitInBoxObj instanceof Integer) {
					noUnitInBox = (Integer) noUnitInBoxObj;
				} else if (noUnitInBoxObj instanceof Double) {
					noUnitInBox = ((Double) noUnitInBoxObj).intValue();
				}
				BigDecimal sellingPrice = null;
				Object sellingPriceObj = productDTO.get("sellingPrice");
				// A selling price that is not a Double or Integer becomes null, which
				// validateProductFields counts as a failure.
				if (sellingPriceObj instanceof Double) {
					sellingPrice = BigDecimal.valueOf((Double) sellingPriceObj);
				} else if (sellingPriceObj instanceof Integer) {
					sellingPrice = BigDecimal.valueOf(((Integer) sellingPriceObj).doubleValue());
				}
				BigDecimal spPerUnit = null;
				Object spPerUnitObj = productDTO.get("spPerUnit");
				if (spPerUnitObj instanceof Double) {
					spPerUnit = BigDecimal.valueOf((Double) spPerUnitObj);
				} else if (spPerUnitObj instanceof Integer) {
					spPerUnit = BigDecimal.valueOf(((Integer) spPerUnitObj).doubleValue());
				}
				System.out.println("Quantity: " + quantity);
				System.out.println("No. of Units in Box: " + noUnitInBox);
				System.out.println("Selling Price: " + sellingPrice);
				System.out.println("SP Per Unit: " + spPerUnit);
				// Every failed check adds 5, so a product is written only when all checks pass, it
				// has a brand id and it has at least one category id.
				int productError =validateProductFields(productCode, barCode, sku, productName, sellingPrice, organization);
				if (productError < 5 && brandId != null && (categoryIds != null && !categoryIds.isEmpty())) {
					Optional<Products> existingProduct = Optional.empty();
					if (productCode != null) {
						existingProduct = productsRepository.findByProductCodeAndOrganization(productCode, organization);
					}
					// An existing product with the same code is updated in place; otherwise the
					// new product is tied to the organization.
					if (existingProduct.isPresent()) {
						product = existingProduct.get();
					} else {
						product.setOrganization(organization);
					}
					product.setProductCode(productCode);
					product.setBarCode(barCode);
					product.setSku(sku);
					product.setProductName(productName);
					product.setManufacturerIn(manufacturerIn);
					product.setSellingPrice(sellingPrice);
					BigDecimal minSellingPrice = null;
					Object minSellingPriceObj = productDTO.get("minSellingPrice");
					if (minSellingPriceObj instanceof Double) {
						minSellingPrice = BigDecimal.valueOf((Double) minSellingPriceObj);
					} else if (minSellingPriceObj instanceof Integer) {
						minSellingPrice = BigDecimal.valueOf(((Integer) minSellingPriceObj).doubleValue());
					}
					// A missing minimum or purchase price is stored as 0.
					if (minSellingPrice != null) {
						product.setMinSellingPrice(minSellingPrice);
					} else {
						product.setMinSellingPrice(new BigDecimal(0));
					}
					BigDecimal purchasePrice = null;
					Object purchasePriceObj = productDTO.get("purchasePrice");
					if (purchasePriceObj instanceof Double) {
						purchasePrice = BigDecimal.valueOf((Double) purchasePriceObj);
					} else if (purchasePriceObj instanceof Integer) {
						purchasePrice = BigDecimal.valueOf(((Integer) purchasePriceObj).doubleValue());
					}
					if (purchasePrice != null) {
						product.setPurchasePrice(purchasePrice);
					} else {
						product.setPurchasePrice(new BigDecimal(0));
					}
					String hsnCode = productDTO.get("hsnCode") != null ? productDTO.get("hsnCode").toString().trim() : null;
					if (hsnCode != null) {
						// Any decimal part is dropped from the HSN code; a value that is still not
						// all digits is only logged and not set.
						hsnCode = hsnCode.contains(".") ? hsnCode.split("\\.")[0] : hsnCode;
						if (hsnCode.matches("\\d+")) {
							product.setHsnCode(hsnCode);
						} else {
							logger.info("Invalid HSN Code: " + hsnCode);
						}
					}
					// The selling unit is considered only when a weight is present: a matching
					// Weight entity is linked, and no match clears weightStatus.
					if (weight != null) {
						product.setWeight(weight);
						product.setWeightStatus(true);
						if (sellingUOM != null) {
							Weight weights = getWeight(sellingUOM);
							if (weights == null) {
								weights = getWeightUnit(sellingUOM);
							}
							if (weights == null) {
								product.setWeightStatus(false);
							} else {
								product.setSellingUOM(weights);
							}
						}
					} else {
						product.setWeightStatus(false);
					}
					product.setStockStatus(stockStatus != null ? stockStatus : false);
					// Live products get a fixed quantity of 1000.
					product.setQuantity(1000);
					// Brand and categories are found or created as real records by resolving the
					// staging ids to names through the reviewed sections.
					product.setBrand(processBrand(brands, brandId, organization));
					if (categories != null && !categories.isEmpty()) {
						product.setCategories(processCategories(categories, categoryIds, organization));
					}
					if (store != null && !store.isEmpty()) {
						// Links built from store names carry a selling price of 0 and quantity
						// 1000.
						product.setStores(processStores(store, organization, product));
					}
					product.setProductDescription(productDescription);
					product.setConfigure(configure);
					product.setSpInclusiveTax(spInclusiveTax);
					product.setNoUnitInBox(noUnitInBox);
					product.setStatus((short) 1);
					product.setSpPerUnit(spPerUnit);
					product.setOrganization(organization);
					product.setCreatedBy(Math.toIntExact(user.getPUserKeyId()));
					product.setCreatedOn(new Date());
					Products	savedProduct = productsRepository.save(product);
					Object storePriceObj = productDTO.get("storesSellingPrice");
					if (!(storePriceObj instanceof List<?> storePriceList)) {
						return "Import approved and processed successfully.";
					}
					// Each "name:price" entry is parsed, skipping malformed entries, bad numbers
					// and unknown stores. A price below the minimum or above the product price is
					// replaced by the product price: with selling 100 and minimum 80, 70 and 120
					// both become 100 while 90 stays 90.
					for (Object storePriceObjItem : storePriceList) {
						if (storePriceObjItem == null) {
							continue;
						}
						String[] parts = storePriceObjItem.toString().split(":");
						if (parts.length != 2) {
							continue;
						}
						String storeUniqueName = parts[0].trim();
						BigDecimal storeSellingPrice;
						try {
							storeSellingPrice = new BigDecimal(parts[1].trim());
						} catch (NumberFormatException e) {
							continue;
						}
						OrganizationStore store1 = organizationStoreRepository
								.findByOrganizationAndStoreUniqueNameIgnoreCase(organization, storeUniqueName);
						if (store1 == null) {
							continue;
						}
						if (minSellingPrice != null && storeSellingPrice.compareTo(minSellingPrice) < 0) {
							storeSellingPrice = sellingPrice;
						}
						if (sellingPrice != null && storeSellingPrice.compareTo(sellingPrice) > 0) {
							storeSellingPrice = sellingPrice;
						}
		                // The link's key is the saved product's id plus the store's key. The tax
		                // rate is split evenly into CGST and SGST, so a rate of 18 gives 9 and 9,
		                // and a product without a tax class gets 0 for both.
		                OrganizationStoreEntity entity = new OrganizationStoreEntity();
		                OrganizationStoreEntityId id = new OrganizationStoreEntityId();
		                id.setProductId(savedProduct.getProductId());
		                id.setStoreKeyId(store1.getStoreKeyId());
		                entity.setOrganizationStoreEntityId(id);
		                entity.setProducts(savedProduct);
		                entity.setStore(store1);
		                entity.setQuantity(1000);
		                entity.setSellingPrice(storeSellingPrice);
		                entity.setStatus((short) 1);
		                if (savedProduct.getTaxClass() != null) {
		                    double taxRate = savedProduct.getTaxClass().getTaxRate();
		                    double halfTax = taxRate / 2.0;
		                    entity.setCgst(halfTax);
		                    entity.setSgst(halfTax);
		                } else {
		                    entity.setCgst(0.0);
		                    entity.setSgst(0.0);
		                }
						organizationStoreEntityRepository.save(entity);
					}
				}
			}
			// The product import's staged products, brands, categories and store links are removed
			// once the loop has finished.
			productsTempRepository.deleteAll(productsTempRepository.findByAnImport(anImport));
			brandTempRepository.deleteAll(brandTempRepository.findByAnImport(anImport));
			categoryManagerTempRepository.deleteAll(categoryManagerTempRepository.findByAnImport(anImport));
			organizationStoreEntityRepositoryTemp.deleteAll(organizationStoreEntityRepositoryTemp.findByAnImport(anImport));
			
		}
		// Stamps the approver and time and sets status 8, which convertToDto shows as Done.
		anImport.setApproved(true);
		anImport.setApprovedAt(new Date());
		anImport.setApprovedBy(user);
		anImport.setStatus((short) 8);
		importRepository.save(anImport);
		return "Import approved and processed successfully.";
	}
	/**
	 * Collects the distinct store names referenced by the Products section that do not exist in
	 * the organization; it returns null when there are none, otherwise a message listing them, in
	 * HashSet order.
	 */
	private String validateAllStoresExistForProducts(ImportList importList, Organization organization) {
	    Set<String> missingStores = new HashSet<>();
	    List<Map<String, Object>> products = importList.getImportListDTO().stream()
	            .filter(f -> f.getTitle().equalsIgnoreCase("Products"))
	            .flatMap(dto -> dto.getMap().stream())
	            .toList();
	    
	    for (Map<String, Object> productDTO : products) {
	        Object storesObj = productDTO.get("stores");
	        if (storesObj instanceof List<?> stores) {
	            for (Object storeObj : stores) {
	                if (storeObj != null) {
	                    String storeName = storeObj.toString().trim();
	                    if (!storeName.isEmpty()) {
	                        OrganizationStore existingStore = organizationStoreRepository
	                                .findByOrganizationAndStoreUniqueNameIgnoreCase(organization, storeName);
	                        if (existingStore == null) {
	                            missingStores.add(storeName);
	                        }
	                    }
	                }
	            }
	        }
	    }
	    
	    if (missingStores.isEmpty()) {
	        return null; 
	    }
	    StringBuilder errorMsg = new StringBuilder();
	    errorMsg.append("Store(s) not created. Please create before approve:\n");
	    for (String store : missingStores) {
	        errorMsg.append("- ").append(store).append("\n");
	    }
	    return errorMsg.toString();
	}

	/**
	 * Each failed check adds 5, so the result is 0 or a multiple of 5. A negative selling price
	 * fails but zero passes, and the duplicate bar code and SKU checks run only when a product
	 * code is present. Example: an empty SKU plus a bar code used by another product gives 10.
	 */
	private int validateProductFields(String productCode, String barCode, String sku, String productName, BigDecimal sellingPrice, Organization organization) {
	    int productError = 0;
	    if (productCode == null || productCode.isEmpty()) {
	        productError += 5;
	    }
	    if (barCode == null || barCode.isEmpty()) {
	        productError += 5;
	    }
	    if (sku == null || sku.isEmpty()) {
	        productError += 5;
	    }
	    if (productName == null || productName.isEmpty()) {
	        productError += 5;
	    }
	    if (sellingPrice == null || sellingPrice.compareTo(BigDecimal.ZERO) < 0) {
	        productError += 5;
	    }
	    if (productCode != null && barCode != null && !productCode.isEmpty() && !barCode.isEmpty()) {
	        if (productsRepository.existsByBarCodeAndOrganizationAndProductCodeNot(barCode, organization, productCode)) {
	            productError += 5;
	        }
	    }
	    if (productCode != null && sku != null && !productCode.isEmpty() && !sku.isEmpty()) {
	        if (productsRepository.existsBySkuAndOrganizationAndProductCodeNot(sku, organization, productCode)) {
	            productError += 5;
	        }
	    }
	    return productError;
	}
	/**
	 * Builds the next store id from the organization's OrderNumber: the prefix plus the counter,
	 * padded to two digits below 10. Prefix "ST" with counter 7 gives "ST07", and 12 gives "ST12".
	 * The counter is advanced on the loaded entity with no explicit save, relying on the
	 * surrounding transaction; without an OrderNumber the result is null.
	 */
	private String generateUniqueId(Organization organization) {
		OrderNumber orderNumber = orderNumberRepository.findByOrganization(organization);
		String uniqueId = null;
		if (orderNumber != null) {
			uniqueId = orderNumber.getOrderNo();
			if (orderNumber.getNextOrderNumber() < 10) {
				uniqueId = uniqueId + "0" + orderNumber.getNextOrderNumber();
			} else {
				uniqueId = uniqueId + orderNumber.getNextOrderNumber();
			}
			orderNumber.setNextOrderNumber(orderNumber.getNextOrderNumber() + 1);
		}
		return uniqueId;
	}

	/**
	 * Deletes an import together with its staged stores and store types, or its staged products,
	 * brands and categories, depending on its type, and then the Import record itself.
	 */
	@Override
	public String delete(int importId) {
		Import anImport = importRepository.findById(importId)
				.orElseThrow(() -> new ResourceNotFoundException("Import not found "));
		if (anImport.getImportType().equalsIgnoreCase("Store")) {
			organizationStoreRepositoryTemp.deleteAll(organizationStoreRepositoryTemp.findByAnImport(anImport));
			storeTypeRepositoryTemp.deleteAll(storeTypeRepositoryTemp.findByAnImport(anImport));
		} else if (anImport.getImportType().equalsIgnoreCase("Product")) {
			productsTempRepository.deleteAll(productsTempRepository.findByAnImport(anImport));
			brandTempRepository.deleteAll(brandTempRepository.findByAnImport(anImport));
			categoryManagerTempRepository.deleteAll(categoryManagerTempRepository.findByAnImport(anImport));
		}
		importRepository.delete(anImport);
		return "Import was successfully deleted.";
	}

	/**
	 * Returns the unit only if weight.json lists it with exactly the same text; otherwise null.
	 */
	private String validateSellingUOM(String sellingUOM) throws IOException {
		List<String> weightList = loadWeightList();
		return sellingUOM != null && weightList.contains(sellingUOM) ? sellingUOM : null;
	}

	/**
	 * Reads weight.json from the classpath on every call and collects each entry's "weight"
	 * string.
	 */
	private List<String> loadWeightList() throws IOException {
		ClassPathResource resource = new ClassPathResource("weight.json");
		byte[] data = FileCopyUtils.copyToByteArray(resource.getInputStream());
		String content = new String(data, StandardCharsets.UTF_8);
		JSONArray jsonArray = new JSONArray(content);
		List<String> weightList = new ArrayList<>();
		for (Object obj : jsonArray) {
			JSONObject jsonObject = (JSONObject) obj;
			weightList.add(jsonObject.getString("weight"));
		}
		return weightList;
	}

	// Helper method to process the brand
	private Brand processBrand(List<Map<String, Object>> brands, Integer brandId, Organization organization) {

		// Finds the first Brands row whose brandId prints the same as the argument; if none
		// matches, get() throws NoSuchElementException and the approval rolls back. The name is
		// then matched case-insensitively, and a new brand is created for the organization and
		// credited to the current user when none exists.
		String brandName = (String) brands.stream()
				.filter(f -> String.valueOf(brandId).equalsIgnoreCase(String.valueOf(f.get("brandId")))).findFirst()
				.get().get("name");
		logger.info("brandName:" + brandName);
		if (brandName != null && !brandName.equalsIgnoreCase("")) {
			return brandRepository.findByOrganizationAndNameIgnoreCase(organization, brandName).orElseGet(() -> {
				Brand newBrand = new Brand();
				newBrand.setName(brandName);
				newBrand.setOrganization(organization);
				newBrand.setStatus((short) 1);
				PlatformUser user = getAuthenticatedUser();
				newBrand.setCreatedBy(Math.toIntExact(user.getPUserKeyId()));
				newBrand.setCreatedOn(new Date());
				return brandRepository.save(newBrand);
			});
		}
		return null;
	}

	/**
	 * Keeps the Categories rows whose id is in categoryIds, then finds or creates each named
	 * category for the organization. Example: ids [3,5] with rows 3 Tea, 4 Milk and 5 Snacks give
	 * Tea and Snacks. A null categoryId makes Integer.valueOf throw.
	 */
	private List<CategoryManager> processCategories(List<Map<String, Object>> categories,
			List<Integer> categoryIds, Organization organization) {
		List<CategoryManager> categoryList = new ArrayList<>();
		List<String> categoryNames = categories.stream()
				.filter(f -> categoryIds.contains(Integer.valueOf(String.valueOf(f.get("categoryId")))))
				.map(f -> (String) f.get("name")).collect(Collectors.toList());
		logger.info("categoryNames:" + categoryNames.size());
		for (String categoryName : categoryNames) {
			CategoryManager category = categoryManagerRepository
					.findByOrganizationAndNameIgnoreCase(organization, categoryName).orElseGet(() -> {
						CategoryManager newCategory = new CategoryManager();
						newCategory.setOrganization(organization);
						logger.info("categoryName:" + categoryName);
						newCategory.setName(categoryName);
						newCategory.setStatus((short) 1);
						PlatformUser user = getAuthenticatedUser();
						newCategory.setCreatedBy(Math.toIntExact(user.getPUserKeyId()));
						newCategory.setCreatedOn(new Date());
						return categoryManagerRepository.save(newCategory);
					});
			categoryList.add(category);
		}
		return categoryList;
	}
	/**
	 * Looks up each name trimmed and case-insensitive, skips unknown stores, and builds unsaved
	 * links with quantity 1000, price 0 and status 1.
	 */
	private List<OrganizationStoreEntity> processStores(List<String> storeIds,
            Organization organization, Products product) {
        List<OrganizationStoreEntity> stores = new ArrayList<>();
        for (String storeId : storeIds) {
            OrganizationStore store = organizationStoreRepository
                    .findByOrganizationAndStoreUniqueNameIgnoreCase(organization, storeId.trim());
            if (store != null) {
                OrganizationStoreEntity organizationStore = new OrganizationStoreEntity();
                organizationStore.setProducts(product);
                organizationStore.setStore(store);
                organizationStore.setQuantity(1000);
                organizationStore.setSellingPrice(new BigDecimal(0));
                organizationStore.setStatus((short) 1);
                stores.add(organizationStore);
            }
        }
        return stores;
    }

	/**
	 * Finds a "Store" support category by name ignoring case, or saves a new one with the given
	 * text.
	 */
	public SupportCategory createCategory(String categoryName) {
		Optional<SupportCategory> category = supportCategoryRepository
				.findByModelCategoryAndCategoryIgnoreCase("Store", categoryName);
		if (category.isPresent()) {
			return category.get();
		}
		SupportCategory supportCategory = new SupportCategory();
		supportCategory.setCategory(categoryName);
		supportCategory.setModelCategory("Store");
		return supportCategoryRepository.save(supportCategory);
	}

	/**
	 * Finds the organization's store type by name ignoring case, or saves a new one for that
	 * organization.
	 */
	public StoreType createStoreType(String typeName, Organization organization) {
		Optional<StoreType> storeTypeOptional = storeTypeRepository
				.findByOrganizationAndTypeIgnoreCase(organization, typeName);
		if (storeTypeOptional.isPresent()) {
			return storeTypeOptional.get();
		}
		StoreType storeType = new StoreType();
		storeType.setType(typeName);
		storeType.setOrganization(organization);
		return storeTypeRepository.save(storeType);
	}

	/**
	 * Builds a downloadable template workbook. Column order does not matter to validation, which
	 * uses the client's label-to-column mapping, but the labels must match the target labels. An
	 * unknown type writes a workbook with no sheets.
	 */
	@Override
	public byte[] downloadSampleExcel(String type) throws IOException {
		Workbook workbook = new XSSFWorkbook();
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		if (type.equalsIgnoreCase("Store")) {
			Sheet sheet = workbook.createSheet("Organization Stores");
			Row headerRow = sheet.createRow(0);
			String[] headers = { "Store Unique Name", "Store Display Name", "Store Type", "Address", "City", "State",
					"Country", "Postal Code", "Store Category" };
			for (int i = 0; i < headers.length; i++) {
				Cell cell = headerRow.createCell(i);
				cell.setCellValue(headers[i]);
			}
			String[][] sampleData = { { "Store001", "Store A", "Franchice Store", "123 MG Road", "Bengaluru", "Karnataka",
					"India", "560001", "Electronics" },
					{ "Store002", "Store B", "Company Owned", "456 Connaught Place", "New Delhi", "Delhi", "India",
							"110001", "Clothing" },
					{ "Store003", "Store C", "Franchice Store", "789 Marina Beach Road", "Chennai", "Tamil Nadu", "India",
							"600001", "Food" },
					{ "Store004", "Store D", "Company Owned", "1010 FC Road", "Pune", "Maharashtra", "India", "411001",
							"Automotive" } };
			for (int rowIndex = 0; rowIndex < sampleData.length; rowIndex++) {
				Row row = sheet.createRow(rowIndex + 1);
				for (int colIndex = 0; colIndex < sampleData[rowIndex].length; colIndex++) {
					row.createCell(colIndex).setCellValue(sampleData[rowIndex][colIndex]);
				}
			}
			for (int i = 0; i < headers.length; i++) {
				sheet.autoSizeColumn(i);
			}
		} else if (type.equalsIgnoreCase("Product")) {
			Sheet sheet = workbook.createSheet("Products");
			String[] headers = { "Product Code", "Bar Code", "Product Name", "Product Description", "HSN Code", "Brand",
					"SKU", "Category", "Store Unique Name", "Store Selling Price", "Selling Price", "Quantity",
					"SP Inclusive Tax", "Weight", "Selling Unit Of Measure", "No Unit In Box", "Selling Price Per Unit", "Manufacturer In", "Min Selling Price", "Purchase Price" };
			Row headerRow = sheet.createRow(0);
			for (int i = 0; i < headers.length; i++) {
				Cell cell = headerRow.createCell(i);
				cell.setCellValue(headers[i]);
			}
			Row sampleRow = sheet.createRow(1);
			sampleRow.createCell(0).setCellValue("P001");
			sampleRow.createCell(1).setCellValue("1234567890");
			sampleRow.createCell(2).setCellValue("Sample Product");
			sampleRow.createCell(3).setCellValue("This is a sample product description.");
			sampleRow.createCell(4).setCellValue("1234");
			sampleRow.createCell(5).setCellValue("BrandX");
			sampleRow.createCell(6).setCellValue("SKU001");
			// The category, store and store-price cells show the parenthesized comma format that
			// validation parses; the bar code is written as text so it keeps all its digits.
			sampleRow.createCell(7).setCellValue("(Category1,Category2)");
			sampleRow.createCell(8).setCellValue("(Store1,Store2)");
			sampleRow.createCell(9).setCellValue("(Store1:110,Store2:120)");
			sampleRow.createCell(10).setCellValue(100.50);
			sampleRow.createCell(11).setCellValue(50);
			sampleRow.createCell(12).setCellValue(true);
			sampleRow.createCell(13).setCellValue(1.25);
			sampleRow.createCell(14).setCellValue("kg");
			sampleRow.createCell(15).setCellValue(5);
			sampleRow.createCell(16).setCellValue(20.50);
			sampleRow.createCell(17).setCellValue("India");
			sampleRow.createCell(18).setCellValue(700.50);
			sampleRow.createCell(19).setCellValue(50.50);
			for (int i = 0; i < headers.length; i++) {
				sheet.autoSizeColumn(i);
			}
		}
		// The workbook is written to memory, closed, and returned as the byte array of an .xlsx
		// file.
		workbook.write(outputStream);
		workbook.close();
		return outputStream.toByteArray();
	}

	/**
	 * Only "Hold" (5) and "Rejected" (9), in any case, are accepted; any other value throws
	 * without saving. The import's current status is not consulted.
	 */
	@Override
	public String changeStatus(int id, String status) {
		Import anImport = importRepository.findById(id)
				.orElseThrow(() -> new ResourceNotFoundException("Import not found with ID: " + id));
		if (status.equalsIgnoreCase("Hold")) {
			anImport.setStatus((short) 5);
		} else if (status.equalsIgnoreCase("Rejected")) {
			anImport.setStatus((short) 9);
		} else {
			throw new IllegalArgumentException("Invalid status value: " + status);
		}
		importRepository.save(anImport);
		return "Status changed to " + status + " successfully";
	}

	/**
	 * Case-insensitive lookup by weight name; null when none matches.
	 */
	private Weight getWeight(String name) {
		return weightRepo.findByNameIgnoreCase(name).orElse(null);
	}

	/**
	 * Case-insensitive lookup by weight unit, the fallback after the name lookup; null when none
	 * matches.
	 */
	private Weight getWeightUnit(String name) {
		return weightRepo.findByUnitIgnoreCase(name).orElse(null);
	}

	/**
	 * Spring constructor injection of every repository field.
	 */
	public ImportServiceImpl(final ImportRepository importRepository,
			final PlatformUserRepository platformUserRepository, final OrganizationRepository organizationRepository,
			final OrganizationStoreRepository organizationStoreRepository,
			final CategoryManagerRepository categoryManagerRepository,
			final OrganizationStoreEntityRepositoryTemp organizationStoreEntityRepositoryTemp,
			final OrganizationStoreEntityRepository organizationStoreEntityRepository,
			final SupportCategoryRepository supportCategoryRepository, final BrandTempRepository brandTempRepository,
			final CategoryManagerTempRepository categoryManagerTempRepository,
			final ProductsTempRepository productsTempRepository, final WeightRepo weightRepo,
			final OrganizationSubscriptionRepository organizationSubscriptionRepository,
			final OrderNumberRepository orderNumberRepository, final StoreTypeRepository storeTypeRepository,
			final NotificationRepository notificationRepository,
			final NotificationReadStatusRepository notificationReadStatusRepository,
			final OrganizationStoreRepositoryTemp organizationStoreRepositoryTemp,
			final StoreTypeRepositoryTemp storeTypeRepositoryTemp, final ProductsRepository productsRepository,
			final ProductImageRepository productImageRepository,
			final ProductVideoRepository productVideoRepository, final BrandRepository brandRepository,
			final ProductAttributeRepository productAttributeRepository) {
		this.importRepository = importRepository;
		this.platformUserRepository = platformUserRepository;
		this.organizationRepository = organizationRepository;
		this.organizationStoreRepository = organizationStoreRepository;
		this.categoryManagerRepository = categoryManagerRepository;
		this.organizationStoreEntityRepositoryTemp = organizationStoreEntityRepositoryTemp;
		this.organizationStoreEntityRepository = organizationStoreEntityRepository;
		this.supportCategoryRepository = supportCategoryRepository;
		this.brandTempRepository = brandTempRepository;
		this.categoryManagerTempRepository = categoryManagerTempRepository;
		this.productsTempRepository = productsTempRepository;
		this.weightRepo = weightRepo;
		this.organizationSubscriptionRepository = organizationSubscriptionRepository;
		this.orderNumberRepository = orderNumberRepository;
		this.storeTypeRepository = storeTypeRepository;
		this.notificationRepository = notificationRepository;
		this.notificationReadStatusRepository = notificationReadStatusRepository;
		this.organizationStoreRepositoryTemp = organizationStoreRepositoryTemp;
		this.storeTypeRepositoryTemp = storeTypeRepositoryTemp;
		this.productsRepository = productsRepository;
		this.productImageRepository = productImageRepository;
		this.productVideoRepository = productVideoRepository;
		this.brandRepository = brandRepository;
		this.productAttributeRepository = productAttributeRepository;
	}

}
