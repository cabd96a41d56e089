/*
 * Manages brands for the signed-in user's organization: creating, paged and filtered listing,
 * fetching by id, updating, soft-deleting, switching status and building a dropdown list. Every
 * service method first resolves the current user from the Spring Security context. All of them
 * except the dropdown then check the user's first role against the access row for the Brands
 * feature before touching the repository. Lookups by id are narrowed to the user's organization,
 * so a brand owned by another organization surfaces as not found. Status is a short code shared by
 * all methods (1 active, 0 inactive, -1 deleted), and the list and dropdown leave out deleted
 * rows.
 */
package com.dorvenex.api.service.impl;

import com.dorvenex.api.config.UserInfoUserDetails;
import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.BrandDTO;
import com.dorvenex.api.dto.BrandDropdownDTO;
import com.dorvenex.api.dto.BrandListDTO;
import com.dorvenex.api.entity.Brand;
import com.dorvenex.api.entity.PlatformRole;
import com.dorvenex.api.entity.PlatformRoleAccessLevel;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.exception.EmailAlreadyExistsException;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.repo.BrandRepository;
import com.dorvenex.api.repo.OrganizationRepository;
import com.dorvenex.api.repo.PlatformRoleAccessLevelRepository;
import com.dorvenex.api.service.BrandService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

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

/**
 * Registered as a Spring service bean; its dependencies arrive through the single constructor near
 * the end of the class.
 */
@Service
public class BrandServiceImpl implements BrandService {

    /**
     * Persists Brand entities and serves the organization-scoped, name-based and
     * specification-based queries used below.
     */
    private final BrandRepository brandRepository;

    private final OrganizationRepository orgRepo;

    /**
     * Reads the principal bound to the current request thread; any principal that is not a
     * UserInfoUserDetails, such as an anonymous one, ends in a RuntimeException.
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
     * Matches on organization key ids rather than entity identity, so two separately loaded copies
     * of the same organization still match; a null organization on either side gives false.
     */
    private boolean belongsToOrganization(Brand brand, PlatformUser user) {
        return brand.getOrganization() != null && user.getOrganization() != null
                && Objects.equals(brand.getOrganization().getOrganizationKeyId(), user.getOrganization().getOrganizationKeyId());
    }

    /**
     * Finds the permission row linking the given role to the feature named Brands, matched
     * case-insensitively; when no row exists it returns null.
     */
    private PlatformRoleAccessLevel getAccessLevel(PlatformRole platformRole) {
        Optional<PlatformRoleAccessLevel> brands = platformRoleAccessLevelRepository.findByPlatformRoleAndRoleFeatures_FeatureNameIgnoreCase(platformRole, "Brands");
        if (brands.isPresent()) {
            return brands.get();
        }
        return null;
    }

    /**
     * Builds the id, name and image address shown in a dropdown, taking name and image from the
     * linked master brand when the brand is marked master.
     */
    private BrandDropdownDTO mapToDropdown(Brand brand) {
        BrandDropdownDTO dto = new BrandDropdownDTO();

        // A non-master brand uses its own name and image; a master brand reads them through
        // getMasterBrand, so it needs that link to be set.
        if(!brand.isMaster()) {
            dto.setBrandId(brand.getBrandId());
            dto.setName(brand.getName());

            String s = brand.getImageURL();

            if (s != null && !s.isEmpty()) {
                // Keeps only the text after the last slash, so a stored path such as
                // /var/www/x/images/t_logo.png becomes t_logo.png; a value without a slash gives
                // index -1 + 1 = 0 and is used whole.
                String filename = s.substring(s.lastIndexOf("/") + 1); // cv80uhjn31_logo2.png
                dto.setImageURL("https://media.brandhub.example/images/" + filename);
            } else {
                dto.setImageURL("https://media.brandhub.example/images/profile/default.png");
            }
        } else {
            // For a master brand the id is still this brand's own, while the name and image come
            // from the master.
            dto.setBrandId(brand.getBrandId());
            dto.setName(brand.getMasterBrand().getName());
            String s = brand.getMasterBrand().getImageURL();

            if (s != null && !s.isEmpty()) {
                String filename = s.substring(s.lastIndexOf("/") + 1); // cv80uhjn31_logo2.png
                dto.setImageURL("https://media.brandhub.example/images/" + filename);
            } else {
                dto.setImageURL("https://media.brandhub.example/images/profile/default.png");
            }
        }

        return dto;
    }

    /**
     * Maps a brand to the full list view, including organization fields; like the dropdown mapper,
     * it reads name, description and image from the master brand when the brand is marked master.
     */
    private BrandListDTO mapToList(Brand brand) {
        BrandListDTO dto = new BrandListDTO();

        if(!brand.isMaster()) {
            dto.setBrandId(brand.getBrandId());
            dto.setName(brand.getName());
            dto.setDescription(brand.getDescription());
            // The raw stored path set here is overwritten a few lines below by the public media
            // address.
            dto.setImageURL(brand.getImageURL());
            // Only codes 1 and 0 get a label; any other code, such as -1 for a deleted brand,
            // leaves the status unset.
            if (brand.getStatus() == 1) {
                dto.setStatus("Active");
            } else if (brand.getStatus() == 0) {
                dto.setStatus("InActive");
            }
            // Reads the organization without a null check, so every brand passed to this mapper
            // needs an organization.
            dto.setOrganizationKeyId(brand.getOrganization().getOrganizationKeyId());
            dto.setOrganizationName(brand.getOrganization().getOrganizationName());
            dto.setOrganizationDisplayName(brand.getOrganization().getDisplayName());

            String s = brand.getImageURL();

            if (s != null && !s.isEmpty()) {
                String filename = s.substring(s.lastIndexOf("/") + 1); // cv80uhjn31_logo2.png
                dto.setImageURL("https://media.brandhub.example/images/" + filename);
            } else {
                dto.setImageURL("https://media.brandhub.example/images/profile/default.png");
            }
        } else {
            dto.setBrandId(brand.getBrandId());
            dto.setName(brand.getMasterBrand().getName());
            dto.setDescription(brand.getMasterBrand().getDescription());
            dto.setImageURL(brand.getMasterBrand().getImageURL());
            if (brand.getStatus() == 1) {
                dto.setStatus("Active");
            } else if (brand.getStatus() == 0) {
                dto.setStatus("InActive");
            }
            dto.setOrganizationKeyId(brand.getOrganization().getOrganizationKeyId());
            dto.setOrganizationName(brand.getOrganization().getOrganizationName());
            dto.setOrganizationDisplayName(brand.getOrganization().getDisplayName());

            String s = brand.getMasterBrand().getImageURL();

            if (s != null && !s.isEmpty()) {
                String filename = s.substring(s.lastIndexOf("/") + 1); // cv80uhjn31_logo2.png
                dto.setImageURL("https://media.brandhub.example/images/" + filename);
            } else {
                dto.setImageURL("https://media.brandhub.example/images/profile/default.png");
            }
        }

        return dto;
    }

    /**
     * Create brand
     *
     * @param brandDTO
     * @param image
     * @return BrandListDTO
     * @throws IOException
     */
    @Override
    public BrandListDTO createBrand(BrandDTO brandDTO, MultipartFile image) throws IOException {

        PlatformUser authenticatedUser = getAuthenticatedUser();

        // Only the first role in the user's role list decides access; getWrite must be true to
        // continue, otherwise the request fails before any brand is built.
        PlatformRoleAccessLevel accessLevel = getAccessLevel(authenticatedUser.getRoles().get(0));
        if (!accessLevel.getWrite()) {
            throw new EmailAlreadyExistsException("You do not have write access to create a brand.");
        }

        Brand brand = new Brand();
        brand.setCreatedOn(new Date());
        // Math.toIntExact throws ArithmeticException if the user key id does not fit in an int,
        // rather than silently truncating it.
        brand.setCreatedBy(Math.toIntExact(authenticatedUser.getPUserKeyId()));

        // A request flagged as master stores only the organization, audit fields and status; name,
        // description and image are ignored on this path.
        if(brandDTO.getIsMaster() != null && brandDTO.getIsMaster()) {
            brand.setOrganization(authenticatedUser.getOrganization());
        } else {
            brand.setName(brandDTO.getName());
            brand.setDescription(brandDTO.getDescription());
            brand.setOrganization(authenticatedUser.getOrganization());

            // Names must be unique within one organization; the same name under a different
            // organization does not count as a duplicate.
            Optional<Brand> optionalBrand = brandRepository.findByOrganizationAndName(brand.getOrganization(), brandDTO.getName());

            if (optionalBrand.isPresent()) {
                throw new RuntimeException("Brand already exists with name: " + brandDTO.getName());
            }

            // The image step is skipped when no file is sent or the upload is empty, leaving the
            // image path null so the mappers fall back to the default picture.
            if(image != null && !image.isEmpty()) {
                String fileName = StringUtils.cleanPath(image.getOriginalFilename());
                String uploadPath = "/var/www/media.brandhub.example/images/";
                // Prefixes the cleaned name with the current millisecond count and turns spaces
                // into underscores, so "My Logo.png" becomes t_My_Logo.png, where t is that count.
                String uniqueFileName = System.currentTimeMillis() + "_" + fileName.replace(" ", "_");

                // The millisecond prefix plus underscore takes 14 characters, so an original name
                // longer than 86 characters pushes the total over 100, and the result is cut to
                // its first 55 characters.
                if (uniqueFileName.length() > 100) {
                    uniqueFileName = uniqueFileName.substring(0, 55);
                }

                File uploadDir = new File(uploadPath);
                if (!uploadDir.exists()) {
                    uploadDir.mkdirs();
                }


                String filePath = uploadPath + uniqueFileName;
                File dest = new File(filePath);
                // The file is written to disk before the entity is saved, and the stored value is
                // the full server path, not a public address.
                image.transferTo(dest);
                brand.setImageURL(filePath);
            }
        }

        // New brands always start as active (code 1), whatever the request carries.
        brand.setStatus((short) 1);
        Brand savedBrand = brandRepository.save(brand);
        return mapToList(savedBrand);
    }

    /**
     * Get all brands of the user's organization, checked against the role's read permission
     *
     * @param page
     * @param size
     * @param sortField
     * @param sortOrder
     * @param search
     * @param status
     * @return ApiResponsePage<List<BrandListDTO>>
     */
    @Override
    public ApiResponsePage<List<BrandListDTO>> getBrandsByOrganization(int page, int size, String sortField, String sortOrder, String search, String status) {

        // Paging is 1-based for callers: page 1 maps to index 0 in PageRequest. Any sortOrder
        // other than "asc", in any case, sorts descending on sortField.
        PlatformUser authenticatedUser = getAuthenticatedUser();
        PlatformRoleAccessLevel accessLevel = getAccessLevel(authenticatedUser.getRoles().get(0));
        if (!accessLevel.getRead()) {
            throw new EmailAlreadyExistsException("You do not have read access to read a brand.");
        }

        // Define sorting
        Sort sort = sortOrder.equalsIgnoreCase("asc") ?
                Sort.by(sortField).ascending() :
                Sort.by(sortField).descending();

        // Pageable: page index starts from 0
        Pageable pageable = PageRequest.of(page - 1, size, sort);

        // The specification ANDs all predicates, so each filter added below narrows the result
        // further.
        Specification<Brand> spec = (root, query, criteriaBuilder) -> {
            // Distinct keeps a brand from appearing more than once when the query involves joins.
            query.distinct(true);

            List<jakarta.persistence.criteria.Predicate> predicates = new ArrayList<>();

            // Filter by organization, skipping deleted brands
            predicates.add(criteriaBuilder.equal(root.get("organization"), authenticatedUser.getOrganization()));
            // Soft-deleted brands (status -1) are always excluded, even when no status filter is
            // given.
            predicates.add(criteriaBuilder.notEqual(root.get("status"), (short) -1));
            // Filter by search if provided
            if (search != null && !search.isEmpty()) {
                // Matches the search text anywhere in the name through a SQL LIKE with wildcards
                // on both sides; an empty or null search adds no filter.
                predicates.add(criteriaBuilder.like(root.get("name"), "%" + search + "%"));
            }

            // Filter by status if provided
            if (status != null) {
                // Only "active" or "inactive", in any case, adds a status filter; any other
                // non-null value is ignored and both states are returned.
                if ("active".equalsIgnoreCase(status)) {
                    predicates.add(criteriaBuilder.equal(root.get("status"), (short) 1));
                } else if ("inactive".equalsIgnoreCase(status)) {
                    predicates.add(criteriaBuilder.equal(root.get("status"), (short) 0));
                }
            }

            return criteriaBuilder.and(predicates.toArray(new jakarta.persistence.criteria.Predicate[0]));
        };

        // Fetch data and build the response
        Page<Brand> resultPage = brandRepository.findAll(spec, pageable);

        // Mapping happens after paging, so the page totals reflect stored rows, not mapped DTOs.
        List<BrandListDTO> brandListDTOs = resultPage.getContent().stream()
                .map(this::mapToList)
                .toList();
        ApiResponsePage<List<BrandListDTO>> response = new ApiResponsePage<>();
        response.setData(brandListDTOs);
        response.setTotalElements(resultPage.getTotalElements());
        response.setTotalPages(resultPage.getTotalPages());
        response.setPageNumber(resultPage.getNumber() + 1); // +1 to make it 1-based
        response.setPageSize(resultPage.getSize());

        return response;
    }

    @Override
    public BrandListDTO getBrandById(Integer id) {
        PlatformUser authenticatedUser = getAuthenticatedUser();
        PlatformRoleAccessLevel accessLevel = getAccessLevel(authenticatedUser.getRoles().get(0));
        if (!accessLevel.getRead()) {
            throw new EmailAlreadyExistsException("You do not have read access to read a brand.");
        }
        // A brand that exists but belongs to another organization is filtered out and reported
        // with the same not-found message as a missing id.
        return mapToList(brandRepository.findById(id)
                .filter(b -> belongsToOrganization(b, authenticatedUser))
                .orElseThrow(() -> new ResourceNotFoundException("Brand not found with id " + id)));
    }

    /**
     * Update brand
     *
     * @param id
     * @param updatedBrand
     * @param image
     * @return BrandListDTO
     * @throws IOException
     */
    @Override
    public BrandListDTO updateBrand(Integer id, BrandDTO updatedBrand, MultipartFile image) throws IOException {
        PlatformUser authenticatedUser = getAuthenticatedUser();
        PlatformRoleAccessLevel accessLevel = getAccessLevel(authenticatedUser.getRoles().get(0));
        if (!accessLevel.getWrite()) {
            throw new EmailAlreadyExistsException("You do not have write access to write a brand.");
        }

        // Loads the brand scoped to the user's organization, so updating another organization's
        // brand reports it as not found.
        Brand brand = brandRepository.findById(id)
                .filter(b -> belongsToOrganization(b, authenticatedUser))
                .orElseThrow(() -> new ResourceNotFoundException("Brand not found with id " + id));

        // When the request marks the brand as master, name, description and image stay unchanged,
        // and only the modification audit fields below are written.
        if(updatedBrand.getIsMaster() == null || !updatedBrand.getIsMaster()) {
            // The uniqueness check excludes this brand's own id, so saving a brand under its
            // current name passes.
            if (brandRepository.existsByNameAndOrganizationAndBrandIdNot(updatedBrand.getName(), brand.getOrganization(), id)) {
                throw new RuntimeException("Brand already exists with name: " + updatedBrand.getName());
            }


            brand.setName(updatedBrand.getName());
            brand.setDescription(updatedBrand.getDescription());
            // Without a new image the existing stored path is kept; with one, a new file is
            // written under the same naming rule as in creation and replaces the stored path.
            if (image != null && !image.isEmpty()) {
                String fileName = StringUtils.cleanPath(image.getOriginalFilename());
                String uploadPath = "/var/www/media.brandhub.example/images/";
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
                brand.setImageURL(filePath);
            }
        }
        // Audit fields are set on every update, including the master path where nothing else
        // changes.
        brand.setModifiedOn(new Date());
        brand.setModifiedBy(Math.toIntExact(authenticatedUser.getPUserKeyId()));
        return mapToList(brandRepository.save(brand));
    }

    /**
     * Delete brand
     *
     * @param id
     */
    @Override
    public void deleteBrand(Integer id) {
        PlatformUser authenticatedUser = getAuthenticatedUser();
        PlatformRoleAccessLevel accessLevel = getAccessLevel(authenticatedUser.getRoles().get(0));
        if (!accessLevel.getDelete()) {
            throw new EmailAlreadyExistsException("You do not have delete access to delete a brand.");
        }

        Brand brand = brandRepository.findById(id)
                .filter(b -> belongsToOrganization(b, authenticatedUser))
                .orElseThrow(() -> new ResourceNotFoundException("Brand not found with id " + id));
        // Deletion is soft: the row stays, and status -1 hides it from the list and the dropdown,
        // which both filter that code out.
        brand.setStatus((short) -1);
        brand.setDeletedOn(new Date());
        brand.setDeletedBy(Math.toIntExact(authenticatedUser.getPUserKeyId()));
        brandRepository.save(brand);
    }

    /**
     * Brand dropdown
     * @return List<BrandDropdownDTO>
     */
    @Override
    public List<BrandDropdownDTO> dropdown() {
        // Loads all of the organization's brands and drops deleted ones in memory, with no paging
        // or sorting applied.
        PlatformUser authenticatedUser = getAuthenticatedUser();
        // Fetch the organization's brands that are not deleted
        return brandRepository.findByOrganization(authenticatedUser.getOrganization()).stream()
                .filter(f -> f.getStatus() != (short) -1)
                .map(this::mapToDropdown)
                .toList();
    }

    /**
     * Update status
     *
     * @param brandId
     * @param status
     */
    @Override
    public String updateStatus(Integer brandId, String status) {
        PlatformUser authenticatedUser = getAuthenticatedUser();
        PlatformRoleAccessLevel accessLevel = getAccessLevel(authenticatedUser.getRoles().get(0));
        if (!accessLevel.getAction()) {
            throw new EmailAlreadyExistsException("You do not have status access to change status on a brand.");
        }
        // Requires the action permission rather than write; the brand is scoped to the user's
        // organization like the other id lookups.
        Optional<Brand> brand = brandRepository.findById(brandId)
                .filter(b -> belongsToOrganization(b, authenticatedUser));
        if (brand.isPresent()){
            Brand existingBrand = brand.get();
            // Only "active", in any case, sets code 1; any other value, such as "paused", sets the
            // brand to inactive (0).
            if (status.equalsIgnoreCase("active")){
                existingBrand.setStatus((short) 1);
            } else {
                existingBrand.setStatus((short) 0);
            }
            existingBrand.setModifiedOn(new Date());
            existingBrand.setModifiedBy(Math.toIntExact(authenticatedUser.getPUserKeyId()));
            brandRepository.save(existingBrand);
            return "Status updated successfully";
        } else {
            throw new ResourceNotFoundException("Brand not found for this ID: " +
                    brandId);
        }
    }

    /**
     * Spring uses this single constructor for injection, supplying all three repositories.
     */
    public BrandServiceImpl(final BrandRepository brandRepository, final OrganizationRepository orgRepo, final PlatformRoleAccessLevelRepository platformRoleAccessLevelRepository) {
        this.brandRepository = brandRepository;
        this.orgRepo = orgRepo;
        this.platformRoleAccessLevelRepository = platformRoleAccessLevelRepository;
    }

    /**
     * Source of the per-role feature permissions read by getAccessLevel.
     */
    private final PlatformRoleAccessLevelRepository platformRoleAccessLevelRepository;
}
