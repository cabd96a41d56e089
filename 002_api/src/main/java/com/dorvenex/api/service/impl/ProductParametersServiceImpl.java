/*
 * Manages product parameters for the signed-in user's organization: create, paged search, fetch by
 * id, update, soft delete, enable/disable, and a dropdown listing. Each service operation except
 * getDropDown follows the same steps. It resolves the current user from the Spring Security
 * context, loads the access level of that user's first role for the "Product Parameter" feature,
 * and checks one flag (write, read, delete or action) before touching the repository. Lookups by
 * id go through findByIdInOrganization, and status codes mean 1 active, 0 inactive and -1 deleted
 * throughout.
 */
package com.dorvenex.api.service.impl;

import com.dorvenex.api.config.UserInfoUserDetails;
import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.ProductParameterListDTO;
import com.dorvenex.api.entity.CategoryManager;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.PlatformRole;
import com.dorvenex.api.entity.PlatformRoleAccessLevel;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.ProductParameters;
import com.dorvenex.api.exception.EmailAlreadyExistsException;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.repo.CategoryManagerRepository;
import com.dorvenex.api.repo.PlatformRoleAccessLevelRepository;
import com.dorvenex.api.repo.ProductParametersRepository;
import com.dorvenex.api.service.ProductParametersService;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Spring service bean whose three repositories arrive through the single constructor at the bottom
 * of the class.
 */
@Service
public class ProductParametersServiceImpl implements ProductParametersService {

    private static final Logger log = LoggerFactory.getLogger(ProductParametersServiceImpl.class);
    private final ProductParametersRepository productParametersRepository;
    private final PlatformRoleAccessLevelRepository platformRoleAccessLevelRepository;
    /**
     * Turns the categoryId lists on incoming DTOs into CategoryManager entities during create and
     * update.
     */
    private final CategoryManagerRepository categoryManagerRepository;

    /**
     * Reads the principal of the current Authentication; only a UserInfoUserDetails principal
     * yields a PlatformUser, and any other principal type ends in a RuntimeException.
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
     * Finds the access row for the given role whose feature name equals "Product Parameter"
     * ignoring case. When none exists it throws EmailAlreadyExistsException, the same exception
     * every permission failure in this class raises.
     */
    private PlatformRoleAccessLevel getAccessLevel(PlatformRole platformRole) {
        Optional<PlatformRoleAccessLevel> productParameter = platformRoleAccessLevelRepository
                .findByPlatformRoleAndRoleFeatures_FeatureNameIgnoreCase(platformRole, "Product Parameter");

        if (productParameter.isPresent()) {
            return productParameter.get();
        }
        throw new EmailAlreadyExistsException("You do not have access to product parameters.");
    }

    // Convert from entity to DTO
    private ProductParameterListDTO mapToDto(ProductParameters productParameter) {
        ProductParameterListDTO dto = new ProductParameterListDTO();
        dto.setParameterId(productParameter.getParameterId());
        dto.setName(productParameter.getName());
        dto.setDescription(productParameter.getDescription());
        dto.setValue(productParameter.getValue());
        // Flattens the category entities into their ids in iteration order, e.g. categories with
        // ids 3 and 7 give [3, 7], while the full entities are copied alongside.
        dto.setCategoryId(
                productParameter.getCategories().stream().map(CategoryManager::getCategoryId).collect(Collectors.toList()));
        dto.setCategories(productParameter.getCategories());
        // Only status 1 maps to "Active"; 0 and also -1 (deleted) both map to "InActive".
        dto.setStatus(productParameter.getStatus() == 1 ? "Active" : "InActive");
        return dto;
    }

    @Override
    public ProductParameterListDTO createProductParameter(ProductParameterListDTO productParameterDTO) {
        PlatformUser authenticatedUser = getAuthenticatedUser();
        // Only the first role is consulted; a user with an empty role list fails here with
        // IndexOutOfBoundsException from get(0).
        PlatformRoleAccessLevel accessLevel = getAccessLevel(authenticatedUser.getRoles().get(0));
        if (!accessLevel.getWrite()) {
            throw new EmailAlreadyExistsException("You do not have write access to create a product parameter.");
        }
        // Name uniqueness is checked only within the caller's organization, so two organizations
        // may each hold a parameter with the same name.
        Optional<ProductParameters> productParameters = productParametersRepository
                .findByOrganizationAndName(authenticatedUser.getOrganization(), productParameterDTO.getName());
        if (productParameters.isPresent()) {
            throw new RuntimeException("Product Parameter already exists with name: " + productParameterDTO.getName());
        }
        ProductParameters productParameter = new ProductParameters();
        productParameter.setName(productParameterDTO.getName());
        productParameter.setDescription(productParameterDTO.getDescription());
        productParameter.setOrganization(authenticatedUser.getOrganization());
        productParameter.setValue(productParameterDTO.getValue());
        // New parameters start active (1), regardless of any status on the incoming DTO.
        productParameter.setStatus((short) 1);
        // Categories are attached only when a non-empty id list is supplied; a null or empty list
        // leaves the entity's categories untouched.
        if (productParameterDTO.getCategoryId() != null && !productParameterDTO.getCategoryId().isEmpty()) {
            productParameter.setCategories(categoryManagerRepository.findAllById(productParameterDTO.getCategoryId()));
        }
        // Math.toIntExact throws ArithmeticException if the user key id does not fit in an int, so
        // the save is never reached in that case.
        productParameter.setCreatedBy(Math.toIntExact(authenticatedUser.getPUserKeyId()));
        productParameter.setCreatedOn(new Date());

        var savedParameter = productParametersRepository.save(productParameter);

        // Maps the saved instance rather than the local object so the DTO carries whatever
        // parameterId the save assigned.
        return mapToDto(savedParameter);
    }

    @Override
    public ApiResponsePage<List<ProductParameterListDTO>> getProductParametersByOrganization(int page, int size,
                                                                                             String sortField, String sortOrder, String search, String status) {
        PlatformUser authenticatedUser = getAuthenticatedUser();
        PlatformRoleAccessLevel accessLevel = getAccessLevel(authenticatedUser.getRoles().get(0));
        if (!accessLevel.getRead()) {
            throw new EmailAlreadyExistsException("You do not have read access to read a product parameter.");
        }
        // Any sortOrder other than "asc" in any case sorts descending; sortField is used as an
        // entity property name for Sort.by.
        Sort sort = sortOrder.equalsIgnoreCase("asc") ? Sort.by(sortField).ascending()
                : Sort.by(sortField).descending();
        // Callers pass 1-based pages while PageRequest is 0-based, so page 1 becomes index 0; page
        // 0 would give -1, which PageRequest.of rejects with IllegalArgumentException.
        Pageable pageable = PageRequest.of(page - 1, size, sort);

        Specification<ProductParameters> spec = (Root<ProductParameters> root, CriteriaQuery<?> query,
                                                 CriteriaBuilder criteriaBuilder) -> {
            List<Predicate> predicates = new ArrayList<>();
            query.distinct(true);
            // Add the organization filter
            predicates.add(criteriaBuilder.equal(root.get("organization"), authenticatedUser.getOrganization()));
            // Exclude deleted parameters
            predicates.add(criteriaBuilder.notEqual(root.get("status"), (short) -1));
            // Filter by name
            if (search != null && !search.isEmpty()) {
                // The search text is wrapped in % without escaping, so a % or _ typed by the
                // caller acts as a wildcard; e.g. "size" matches "Max size".
                predicates.add(criteriaBuilder.like(root.get("name"), "%" + search + "%"));
            }
            // If status is provided, add the status filter
            if (status != null) {
                // A status string other than active or inactive, such as "all", adds no filter,
                // returning both states while deleted rows stay excluded by the earlier predicate.
                if ("active".equalsIgnoreCase(status)) {
                    predicates.add(criteriaBuilder.equal(root.get("status"), (short) 1));
                } else if ("inactive".equalsIgnoreCase(status)) {
                    predicates.add(criteriaBuilder.equal(root.get("status"), (short) 0));
                }
            }
            // Return the combined predicate
            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };

        Page<ProductParameters> resultPage = productParametersRepository.findAll(spec, pageable);
        List<ProductParameterListDTO> parameterListDTOs = resultPage.getContent().stream().map(this::mapToDto)
                .toList();
        // Converts the page number back to 1-based, so a request for page 2 reads index 1 and
        // reports 2.
        return new ApiResponsePage<>(parameterListDTOs, resultPage.getTotalElements(), resultPage.getTotalPages(),
                resultPage.getNumber() + 1, resultPage.getSize());
    }

    @Override
    public ProductParameterListDTO getProductParameterById(Long id) {
        PlatformUser authenticatedUser = getAuthenticatedUser();
        PlatformRoleAccessLevel accessLevel = getAccessLevel(authenticatedUser.getRoles().get(0));
        if (!accessLevel.getRead()) {
            throw new EmailAlreadyExistsException("You do not have read access to read a product parameter.");
        }
        // An id belonging to another organization fails with the same not-found error as a missing
        // id; a soft-deleted (-1) record is still found here because status is not filtered.
        ProductParameters productParameter = findByIdInOrganization(id, authenticatedUser.getOrganization())
                .orElseThrow(() -> new ResourceNotFoundException("Product Parameter not found with id " + id));
        return mapToDto(productParameter);
    }

    @Override
    public ProductParameterListDTO updateProductParameter(Long id, ProductParameterListDTO updatedProductParameter) {
        PlatformUser authenticatedUser = getAuthenticatedUser();
        PlatformRoleAccessLevel accessLevel = getAccessLevel(authenticatedUser.getRoles().get(0));
        if (!accessLevel.getWrite()) {
            throw new EmailAlreadyExistsException("You do not have write access to update a product parameter.");
        }
        ProductParameters productParameter = findByIdInOrganization(id, authenticatedUser.getOrganization())
                .orElseThrow(() -> new ResourceNotFoundException("Product Parameter not found with id " + id));

        // Check for Product Parameter name exists for other Product Parameters in the same organization
        if (productParameterExistsByNameAndOrganization(updatedProductParameter.getName(),
                productParameter.getOrganization(), id)) {
            throw new RuntimeException(
                    "Product Parameter already exists with name: " + updatedProductParameter.getName());
        }

        productParameter.setName(updatedProductParameter.getName());
        productParameter.setDescription(updatedProductParameter.getDescription());
        productParameter.setValue(updatedProductParameter.getValue());
        // A null or empty categoryId keeps the existing categories, so this path cannot clear
        // them; a non-empty list replaces them with whichever of those ids exist.
        if (updatedProductParameter.getCategoryId() != null && !updatedProductParameter.getCategoryId().isEmpty()) {
            productParameter.setCategories(categoryManagerRepository.findAllById(updatedProductParameter.getCategoryId()));
        }
        productParameter.setModifiedBy(Math.toIntExact(authenticatedUser.getPUserKeyId()));
        productParameter.setModifiedOn(new Date());

        // The entity was loaded in this call, so save writes the changed fields back to the same
        // row.
        var savedParameter = productParametersRepository.save(productParameter);
        return mapToDto(savedParameter);
    }

    @Override
    public void deleteProductParameter(long id) {
        PlatformUser authenticatedUser = getAuthenticatedUser();
        PlatformRoleAccessLevel accessLevel = getAccessLevel(authenticatedUser.getRoles().get(0));
        if (!accessLevel.getDelete()) {
            throw new EmailAlreadyExistsException("You do not have delete access to delete a product parameter.");
        }
        ProductParameters productParameter = findByIdInOrganization(id, authenticatedUser.getOrganization())
                .orElseThrow(() -> new ResourceNotFoundException("Product Parameter not found with id " + id));
        // Deletion is soft: the row stays with status -1, which the paged listing excludes, plus
        // deletion audit fields.
        productParameter.setStatus((short) -1);
        productParameter.setDeletedBy(Math.toIntExact(authenticatedUser.getPUserKeyId()));
        productParameter.setDeletedOn(new Date());
        productParametersRepository.save(productParameter);
    }

    /**
     * Matches id and organization in one query, so records of other organizations are invisible to
     * every id-based operation.
     */
    private Optional<ProductParameters> findByIdInOrganization(Long id, Organization organization) {
        Specification<ProductParameters> spec = (root, query, criteriaBuilder) -> criteriaBuilder.and(
                criteriaBuilder.equal(root.get("parameterId"), id),
                criteriaBuilder.equal(root.get("organization"), organization));
        return productParametersRepository.findOne(spec);
    }

    private boolean productParameterExistsByNameAndOrganization(String name, Organization organization,
                                                                Long parameterId) {
        // Follows the Spring Data derived-query naming, true when a parameter in the organization
        // has this name and a parameterId different from the given one.
        return productParametersRepository.existsByNameAndOrganizationAndParameterIdNot(name, organization,
                parameterId);
    }

    @Override
    public List<Map<String, Object>> getDropDown(List<Integer> categoryId) {
        List<Map<String, Object>> mapList = new LinkedList<>();
        Map<String, Object> object = new HashMap<>();
        // Rows from the query that takes categoryId, mapped to small maps so no entity or category
        // graph reaches the caller.
        List<Map<String, Object>> list = productParametersRepository.findByOrganizationAndStatusAndCategories(
                                getAuthenticatedUser().getOrganization(), (short) 1, categoryId).stream().map(m -> {
                    Map<String, Object> objectMap = new HashMap<>();
                    objectMap.put("parameterId", m.getParameterId());
                    objectMap.put("name", m.getName());
                    objectMap.put("value", m.getValue());
                    return objectMap;
                })
                .toList();
        object.put("categories", list);
        // Second query over the same organization and status with the same categoryId list, stored
        // under "others" for the dropdown.
        List<Map<String, Object>> lists = productParametersRepository.findByOrganizationAndStatusAndNotCategories(
                                getAuthenticatedUser().getOrganization(), (short) 1, categoryId).stream().map(m -> {
                    Map<String, Object> objectMap = new HashMap<>();
                    objectMap.put("parameterId", m.getParameterId());
                    objectMap.put("name", m.getName());
                    objectMap.put("value", m.getValue());
                    return objectMap;
                })
                .toList();
        object.put("others", lists);
        mapList.add(object);
        return mapList;
    }

    @Override
    public void statusUpdateProductParameter(Long id, String action) {
        PlatformUser authenticatedUser = getAuthenticatedUser();
        PlatformRoleAccessLevel accessLevel = getAccessLevel(authenticatedUser.getRoles().get(0));
        // Guarded by the action flag rather than write, so a role may toggle status without being
        // allowed to edit.
        if (!accessLevel.getAction()) {
            throw new EmailAlreadyExistsException(
                    "You do not have write access to change status of  a product parameter.");
        }
        // Find product parameter by ID or throw an exception if not found
        ProductParameters productParameter = findByIdInOrganization(id, authenticatedUser.getOrganization())
                .orElseThrow(() -> new ResourceNotFoundException("productParameter not found with id " + id));

        // Determine status based on action (Enable or Disable)
        short i = 1;
        // Only "Enable" or "Disable", ignoring case, are accepted. A null action fails both
        // equalsIgnoreCase checks and reaches the IllegalArgumentException, so no audit fields
        // change for a bad action.
        if ("Enable".equalsIgnoreCase(action)) {
            productParameter.setStatus(i);
        } else if ("Disable".equalsIgnoreCase(action)) {
            i = 0;
            productParameter.setStatus(i);
        } else {
            // Throw exception for invalid action
            throw new IllegalArgumentException("Invalid action: " + action);
        }

        // Update audit fields
        productParameter.setModifiedBy(Math.toIntExact(authenticatedUser.getPUserKeyId()));
        // Status changes record modifiedBy and modifiedOn, the same fields update uses, with no
        // separate audit trail.
        productParameter.setModifiedOn(new Date());

        // Save the updated product parameter
        productParametersRepository.save(productParameter);
    }

    public ProductParametersServiceImpl(final ProductParametersRepository productParametersRepository,
                                        final PlatformRoleAccessLevelRepository platformRoleAccessLevelRepository, final CategoryManagerRepository categoryManagerRepository) {
        this.productParametersRepository = productParametersRepository;
        this.platformRoleAccessLevelRepository = platformRoleAccessLevelRepository;
        this.categoryManagerRepository = categoryManagerRepository;
    }

}
