/*
 * Manages product categories that belong to the signed-in user's organization, covering create,
 * paged listing, lookup, update, soft delete, enable/disable and dropdown lists. Each public
 * operation first reads the current user from the Spring Security context, then checks the
 * "Category Manager" feature flags of that user's first role before it touches the repository.
 * Single-record operations go through an ownership check that treats another organization's
 * category as not found. Entities are mapped to list or dropdown DTOs, which turn the stored image
 * file path into a public image address built from the file name. Status is stored as a short,
 * with 1 for active, 0 for inactive and -1 for deleted.
 */
package com.dorvenex.api.service.impl;

import com.dorvenex.api.config.UserInfoUserDetails;
import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.CategoryManagerDTO;
import com.dorvenex.api.dto.CategoryManagerDropdownDTO;
import com.dorvenex.api.dto.CategoryManagerListDTO;
import com.dorvenex.api.entity.CategoryManager;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.PlatformRole;
import com.dorvenex.api.entity.PlatformRoleAccessLevel;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.exception.EmailAlreadyExistsException;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.repo.CategoryManagerRepository;
import com.dorvenex.api.repo.OrganizationRepository;
import com.dorvenex.api.repo.PlatformRoleAccessLevelRepository;
import com.dorvenex.api.service.CategoryManagerService;

import jakarta.persistence.criteria.Predicate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

@RequiredArgsConstructor
@Service
public class CategoryManagerServiceImpl implements CategoryManagerService  {


    private final CategoryManagerRepository categoryManagerRepository;
    private final OrganizationRepository orgRepo;
    /**
     * Used to look up the per-role read, write, delete and action flags for the "Category Manager"
     * feature.
     */
    private final PlatformRoleAccessLevelRepository platformRoleAccessLevelRepository;



    /**
     * Reads the principal from the current thread's security context, so it works only inside a
     * request that has already been authenticated. Any principal type other than
     * UserInfoUserDetails raises a RuntimeException rather than returning null.
     */
    private PlatformUser getAuthenticatedUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        Object principal = authentication.getPrincipal();
        if (principal instanceof UserInfoUserDetails) {
            return ((UserInfoUserDetails) principal).getUser();
        }
        throw new RuntimeException("Unable to retrieve user from security context");
    }

    /**
     * Matches the feature name "Category Manager" without regard to case. It returns null when the
     * role has no access entry for that feature, and the callers call getRead, getWrite and
     * similar methods directly on the result.
     */
    private PlatformRoleAccessLevel getAccessLevel(PlatformRole platformRole) {
        Optional<PlatformRoleAccessLevel> categoryManager = platformRoleAccessLevelRepository
                .findByPlatformRoleAndRoleFeatures_FeatureNameIgnoreCase(platformRole, "Category Manager");

        if (categoryManager.isPresent()) {
            return categoryManager.get();
        } else {
            return null;
        }
    }

    /**
     * The extensions are lower case, so validateImage lowercases the incoming extension with
     * Locale.ROOT before checking it against this set.
     */
    private static final Set<String> ALLOWED_IMAGE_EXTENSIONS = Set.of("png", "jpg", "jpeg", "gif", "webp");

    /**
     * Checks only the extension of the client-supplied file name, not the file content. For
     * example, "Logo.PNG" passes as "png", while a name with no dot yields a null extension and is
     * rejected.
     */
    private void validateImage(MultipartFile image) {
        String extension = StringUtils.getFilenameExtension(image.getOriginalFilename());
        if (extension == null || !ALLOWED_IMAGE_EXTENSIONS.contains(extension.toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException("Unsupported image file type");
        }
    }

    /**
     * Loads the category by id and then compares organization key ids with the caller's
     * organization. A category owned by another organization, or a caller or category with no
     * organization, raises the same not-found exception as a missing id, so the two cases look the
     * same to the caller.
     */
    private CategoryManager findOwnedCategory(Integer id, PlatformUser user) {
        CategoryManager categoryManager = categoryManagerRepository.findById(id)
                .orElseThrow(() -> new ResourceNotFoundException("CategoryManager not found with id " + id));
        Organization organization = user.getOrganization();
        if (organization == null || categoryManager.getOrganization() == null
                || !Objects.equals(categoryManager.getOrganization().getOrganizationKeyId(), organization.getOrganizationKeyId())) {
            throw new ResourceNotFoundException("CategoryManager not found with id " + id);
        }
        return categoryManager;
    }

    /**
     * Produces the id, name and image address used by the dropdown methods. The stored image value
     * is a full server path, so only the part after the last "/" is kept and appended to the
     * public images base. When the category has no image, a default image address is used instead.
     */
    private CategoryManagerDropdownDTO mapToDropdown(CategoryManager categoryManager) {
        CategoryManagerDropdownDTO dto = new CategoryManagerDropdownDTO();
        dto.setCategoryManagerId(categoryManager.getCategoryId());
        dto.setName(categoryManager.getName());
        String imageUrl = categoryManager.getImageURL();
        if (imageUrl != null && !imageUrl.isEmpty()) {
            // lastIndexOf returns -1 when there is no slash, and adding one gives 0, so a bare
            // file name is kept whole.
            String filename = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
            dto.setImageURL("https://dev-api.example/images/" + filename);
        } else {
            dto.setImageURL("https://dev-api.example/images/profile/default.png");
        }
        return dto;
    }

    /**
     * Builds the full list DTO. It reads the organization without a null check, so every category
     * passed here must have an organization set.
     */
    private CategoryManagerListDTO mapToList(CategoryManager categoryManager) {
        CategoryManagerListDTO dto = new CategoryManagerListDTO();
        dto.setCategoryManagerId(categoryManager.getCategoryId());
        dto.setName(categoryManager.getName());
        dto.setLabel(categoryManager.getLabel());
        dto.setDescription(categoryManager.getDescription());
        if (categoryManager.getStatus() == 1) {
            dto.setStatus("Active");
        } else if (categoryManager.getStatus()==0) {
            dto.setStatus("InActive");
        }
        String imageUrl = categoryManager.getImageURL();
        if (imageUrl != null && !imageUrl.isEmpty()) {
            String filename = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
            dto.setImageURL("https://dev-api.example/images/" + filename);
        } else {
            dto.setImageURL("https://dev-api.example/images/profile/default.png");
        }

        dto.setStatus(String.valueOf(categoryManager.getStatus()));

        // Top-level categories have no parent, and in that case the parent id and name stay unset
        // in the DTO.
        if (categoryManager.getParentCategory() != null) {
            dto.setParentCategoryId(categoryManager.getParentCategory().getCategoryId());
            dto.setParentCategoryName(categoryManager.getParentCategory().getName());
        }

        dto.setOrganizationKeyId(categoryManager.getOrganization().getOrganizationKeyId());
        dto.setOrganizationName(categoryManager.getOrganization().getOrganizationName());
        dto.setOrganizationDisplayName(categoryManager.getOrganization().getDisplayName());

        return dto;
    }

    @Override
    public CategoryManagerListDTO createCategoryManager(CategoryManagerDTO categoryManagerDTO, MultipartFile image) throws IOException {
        // Only the first role in the user's role list decides the permissions for every operation
        // in this service.
        PlatformUser authenticatedUser = getAuthenticatedUser();

        PlatformRoleAccessLevel accessLevel = getAccessLevel(authenticatedUser.getRoles().get(0));

        // A missing write flag is reported through EmailAlreadyExistsException, which is the
        // exception type this class uses for every denied permission.
        if (!accessLevel.getWrite()) {
            throw new EmailAlreadyExistsException("You do not have write access to create a category manager.");
        }

        CategoryManager categoryManager = new CategoryManager();

        categoryManager.setName(categoryManagerDTO.getName());
        categoryManager.setDescription(categoryManagerDTO.getDescription());
        categoryManager.setOrganization(authenticatedUser.getOrganization());
        categoryManager.setLabel(categoryManagerDTO.getLabel());

        // Checks that the name is unique within the caller's organization before any image is
        // written to disk. This means a duplicate name is rejected without leaving a stored file
        // behind.
        Optional<CategoryManager> optionalBrand = categoryManagerRepository.findByOrganizationAndName(authenticatedUser.getOrganization(), categoryManagerDTO.getName());
        if (optionalBrand.isPresent()) {
            throw new RuntimeException("Category already exists with name: " + categoryManagerDTO.getName());
        }

        // The image is optional. A null or empty upload leaves imageURL unset, and the mappers
        // then return the default image address.
        if (image != null && !image.isEmpty()) {
            validateImage(image);
            String fileName = StringUtils.cleanPath(image.getOriginalFilename());
            String uploadPath = "/var/www/dev-api.example/images/";
            // Prefixing the current time in milliseconds keeps two uploads with the same name from
            // overwriting each other. For example, "my logo.png" becomes "<millis>_my_logo.png".
            String uniqueFileName = System.currentTimeMillis() + "_" + fileName.replace(" ", "_");

            if (uniqueFileName.length() > 100) {
                uniqueFileName = uniqueFileName.substring(0, 55);
            }

            File uploadDir = new File(uploadPath);
            // mkdirs creates any missing parent directories. Its boolean result is not checked, so
            // a failure only shows up later, when transferTo throws an IOException.
            if (!uploadDir.exists()) {
                uploadDir.mkdirs();
            }

            String filePath = uploadPath + uniqueFileName;
            File dest = new File(filePath);
            image.transferTo(dest);

            // The absolute disk path is stored, not a URL. The mappers rebuild the public address
            // from the file name at read time.
            categoryManager.setImageURL(filePath);
        }


        // The parent is looked up by id alone. An unknown id raises ResourceNotFoundException, and
        // a null id creates a top-level category.
        if (categoryManagerDTO.getParentCategoryId() != null) {
            categoryManager.setParentCategory(categoryManagerRepository.findById(categoryManagerDTO.getParentCategoryId())
                    .orElseThrow(() -> new ResourceNotFoundException("Parent Category not found")));
        }

        categoryManager.setCreatedOn(new Date());
        // toIntExact throws ArithmeticException if the user key does not fit in an int, and in
        // that case nothing is saved.
        categoryManager.setCreatedBy(Math.toIntExact(authenticatedUser.getPUserKeyId()));
        // New categories start as active (1).
        categoryManager.setStatus((short) 1);

        CategoryManager savedCategoryManager = categoryManagerRepository.save(categoryManager);
        return mapToList(savedCategoryManager);
    }


    @Override
    public ApiResponsePage<List<CategoryManagerListDTO>> getCategoryManagersByOrganization(
            int page, int size, String sortField, String sortOrder, String search, String status) {

        PlatformUser authenticatedUser = getAuthenticatedUser();

        PlatformRoleAccessLevel accessLevel = getAccessLevel(authenticatedUser.getRoles().get(0));

        if (!accessLevel.getRead()) {
            throw new EmailAlreadyExistsException("You do not have read access to read a category manager.");
        }

        // Define sorting
        Sort sort = sortOrder.equalsIgnoreCase("asc") ? Sort.by(sortField).ascending() : Sort.by(sortField).descending();
        // The page parameter is 1-based, while Spring Data pages start at 0. For example, page=1
        // becomes index 0, and the response adds one back with getNumber()+1. A page value below 1
        // gives a negative index, which PageRequest rejects.
        Pageable pageable = PageRequest.of(page - 1, size, sort);

        // The Criteria specification always limits results to the caller's organization and
        // removes soft-deleted rows (status -1). It then adds a name filter and a status filter
        // only when those inputs are present.
        Specification<CategoryManager> spec = (root, query, criteriaBuilder) -> {
            query.distinct(true);

            List<Predicate> predicates = new ArrayList<>();

            predicates.add(criteriaBuilder.equal(root.get("organization"), authenticatedUser.getOrganization()));

            predicates.add(criteriaBuilder.notEqual(root.get("status"), (short) -1));

            if (search != null && !search.isEmpty()) {
                // The search text is wrapped in % on both sides, so it matches anywhere in the
                // name. For example, "shoe" matches "Running Shoes".
                predicates.add(criteriaBuilder.like(root.get("name"), "%" + search + "%"));
            }

            // Only the values "active" and "inactive" narrow the results, compared without regard
            // to case. Any other status value returns both active and inactive rows.
            if (status != null) {
                if ("active".equalsIgnoreCase(status)) {
                    predicates.add(criteriaBuilder.equal(root.get("status"), (short) 1));
                } else if ("inactive".equalsIgnoreCase(status)) {
                    predicates.add(criteriaBuilder.equal(root.get("status"), (short) 0));
                }
            }

            // The collected predicates are combined with AND, so every condition must hold for a
            // row to be returned.
            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };


        Page<CategoryManager> resultPage = categoryManagerRepository.findAll(spec, pageable);

        List<CategoryManagerListDTO> categoryManagerListDTOs = resultPage.getContent().stream()
                .map(this::mapToList)
                .toList();

        return new ApiResponsePage<>(
                categoryManagerListDTOs,
                resultPage.getTotalElements(),
                resultPage.getTotalPages(),
                resultPage.getNumber() + 1,
                resultPage.getSize()
        );
    }


    @Override
    public CategoryManagerListDTO getCategoryManagerById(Integer id) {
        PlatformUser authenticatedUser = getAuthenticatedUser();

        PlatformRoleAccessLevel accessLevel = getAccessLevel(authenticatedUser.getRoles().get(0));

        if (!accessLevel.getRead()) {
            throw new EmailAlreadyExistsException("You do not have read access to read a category manager.");
        }

        // Permission is checked before ownership. This means a caller without read access is
        // refused even for an id that does not exist.
        return mapToList(findOwnedCategory(id, authenticatedUser));
    }


    @Override
    public CategoryManagerListDTO updateCategoryManager(Integer id, CategoryManagerDTO updatedCategoryManager, MultipartFile image) throws IOException {

        PlatformUser authenticatedUser = getAuthenticatedUser();

        PlatformRoleAccessLevel accessLevel = getAccessLevel(authenticatedUser.getRoles().get(0));

        if (!accessLevel.getWrite()) {
            throw new EmailAlreadyExistsException("You do not have write access to update a category manager.");
        }

        CategoryManager categoryManager = findOwnedCategory(id, authenticatedUser);

        // The CategoryIdNot condition leaves the record being edited out of the duplicate check.
        // Saving a category under its own unchanged name therefore passes, while taking another
        // category's name in the same organization fails.
        if (categoryManagerRepository.existsByNameAndOrganizationAndCategoryIdNot(updatedCategoryManager.getName(), categoryManager.getOrganization(), id)) {
            throw new RuntimeException("Category already exists with name: " + updatedCategoryManager.getName());
        }

        // Unlike label, name and description, the parent is always set here. A null parent id in
        // the request turns the category into a top-level one.
        if (updatedCategoryManager.getParentCategoryId() != null) {
            categoryManager.setParentCategory(categoryManagerRepository.findById(updatedCategoryManager.getParentCategoryId())
                    .orElseThrow(() -> new ResourceNotFoundException("Parent Category not found")));
        } else {
            categoryManager.setParentCategory(null);
        }

        categoryManager.setLabel(updatedCategoryManager.getLabel());
        categoryManager.setName(updatedCategoryManager.getName());
        categoryManager.setDescription(updatedCategoryManager.getDescription());
        // With no new image, the stored image path is kept as it was. A new upload replaces the
        // path but does not remove the old file from disk.
        if (image != null && !image.isEmpty()) {
            validateImage(image);
            String fileName = StringUtils.cleanPath(image.getOriginalFilename());
            String uploadPath = "/var/www/dev-api.example/images/";
            String uniqueFileName = System.currentTimeMillis() + "_" + fileName.replace(" ", "_");

            if (uniqueFileName.length() > 100) {
                uniqueFileName = uniqueFileName.substring(0, 55);
            }

            File uploadDir = new File(uploadPath);
            if (!uploadDir.exists()) {
                uploadDir.mkdirs();
            }

            String filePath = uploadPath + uniqueFileName;
            File dest = new File(filePath);
            image.transferTo(dest);

            categoryManager.setImageURL(filePath);
        }
        categoryManager.setModifiedOn(new Date());
        categoryManager.setModifiedBy(Math.toIntExact(authenticatedUser.getPUserKeyId()));

        return mapToList(categoryManagerRepository.save(categoryManager));
    }


    @Override
    public void deleteCategoryManager(Integer id) {
        PlatformUser authenticatedUser = getAuthenticatedUser();

        PlatformRoleAccessLevel accessLevel = getAccessLevel(authenticatedUser.getRoles().get(0));


        if (!accessLevel.getDelete()) {
            throw new EmailAlreadyExistsException("You do not have delete access to delete category manager.");
        }
        // Permission is checked before ownership, so a caller without delete rights gets the
        // permission error even when the id does not exist.
        CategoryManager categoryManager = findOwnedCategory(id, authenticatedUser);

        // Deletion is soft. The row stays with status -1 plus deletion time and user, and the
        // paged list filters it out through its notEqual predicate.
        categoryManager.setStatus((short) -1);
        categoryManager.setDeletedOn(new Date());
        categoryManager.setDeletedBy(Math.toIntExact(authenticatedUser.getPUserKeyId()));
        categoryManagerRepository.save(categoryManager);
    }


    @Override
    public void statusUpdateCategoryManager(Integer id,String action) {
        PlatformUser authenticatedUser = getAuthenticatedUser();

        PlatformRoleAccessLevel accessLevel = getAccessLevel(authenticatedUser.getRoles().get(0));


        // Enabling and disabling are gated by the separate action flag, not by the write flag.
        if (!accessLevel.getAction()) {
            throw new EmailAlreadyExistsException("You do not have write access to update status for  a category manager.");
        }
        CategoryManager categoryManager = findOwnedCategory(id, authenticatedUser);
        short status=1;
        // The action is matched without regard to case, so "enable" and "ENABLE" both set status
        // 1. An unknown action throws before any modified fields are set or anything is saved.
        if ("Enable".equalsIgnoreCase(action)) {
            status=1;
            categoryManager.setStatus(status);
        } else if ("Disable".equalsIgnoreCase(action)) {
            status=0;
            categoryManager.setStatus(status);
        } else {
            throw new IllegalArgumentException("Invalid action: " + action);
        }
        categoryManager.setModifiedOn(new Date());
        categoryManager.setModifiedBy(Math.toIntExact(authenticatedUser.getPUserKeyId()));
        categoryManagerRepository.save(categoryManager);
    }

    /**
     * Delegates directly to the repository, and no permission or user check runs here.
     */
    public boolean categoryManagerExistsByNameAndNotInOrganization(String name, Organization organization) {
        return categoryManagerRepository.existsByNameAndOrganizationNot(name, organization);
    }

    @Override
    public List<CategoryManagerDropdownDTO> dropdown() {

        // This method needs an authenticated user for the organization but does not check any role
        // flags. It filters for active categories (status 1) in memory after loading every
        // category in the organization.
        PlatformUser authenticatedUser = getAuthenticatedUser();
        return categoryManagerRepository.findByOrganization(authenticatedUser.getOrganization())
                .stream()
                .filter(f -> f.getStatus() == 1)
                .map(this::mapToDropdown)
                .toList();
    }

    @Override
    public List<CategoryManagerDropdownDTO> dropdownCategoryProduct(String name) {
        // A short local is used so the comparisons with getStatus below are plain numeric
        // comparisons against 1.
        short activeStatus = 1;

        // A null name returns the top-level categories. Any other name returns the categories
        // whose parent has that name. Neither branch reads the security context, and both keep
        // only active rows.
        if (name == null) {
            return categoryManagerRepository.findAllParentCategories()
                    .stream()
                    .filter(category -> category.getStatus() == activeStatus)
                    .map(this::mapToDropdown)
                    .toList();
        } else {
            return categoryManagerRepository.findAllByParentCategoryName(name)
                    .stream()
                    .filter(category -> category.getStatus() == activeStatus)
                    .map(this::mapToDropdown)
                    .toList();
        }
    }



}
