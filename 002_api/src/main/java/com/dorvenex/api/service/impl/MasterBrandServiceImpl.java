/*
 * Serves a paged, sortable, optionally searched list of master brands as DTOs. getMasterBrand
 * builds the sort, page and search criteria, runs one repository query, maps each entity through
 * mapToList, and copies the page counts into the response.
 */
package com.dorvenex.api.service.impl;

import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.MasterBrandDTO;
import com.dorvenex.api.entity.MasterBrand;
import com.dorvenex.api.repo.MasterBrandRepository;
import com.dorvenex.api.service.MasterBrandService;

import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class MasterBrandServiceImpl implements MasterBrandService {

    private final MasterBrandRepository masterBrandRepository;

    /**
     * Keeps only the part of the stored image path after the last slash and appends it to a fixed
     * images base, so "uploads/brands/logo.png" yields base plus "logo.png". A path without a
     * slash is kept whole because lastIndexOf gives -1. A null or empty path gets the default
     * picture link.
     */
    private MasterBrandDTO mapToList(MasterBrand masterBrand) {
        MasterBrandDTO masterBrandDTO = new MasterBrandDTO();
        masterBrandDTO.setMasterBrandId(masterBrand.getMasterBrandId());
        masterBrandDTO.setName(masterBrand.getName());
        masterBrandDTO.setDescription(masterBrand.getDescription());
        masterBrandDTO.setImageURL(masterBrand.getImageURL());

        // Status values other than 1 and 0 leave the DTO status unset.
        if (masterBrand.getStatus() == 1) {
            masterBrandDTO.setStatus("Active");
        } else if (masterBrand.getStatus() == 0) {
            masterBrandDTO.setStatus("InActive");
        }
        String imageUrl = masterBrand.getImageURL();
        if (imageUrl != null && !imageUrl.isEmpty()) {
            String fileName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
            String url = "https://dev-api.storefront.example/images/" + fileName;
            masterBrandDTO.setImageURL(url); // Overwrite with actual accessible URL
        } else {
            // Use placeholder if no image is provided
            String defaultImageUrl = "https://dev-api.storefront.example/images/profile/default.png";
            masterBrandDTO.setImageURL(defaultImageUrl);
        }

        return masterBrandDTO;
    }


    public ApiResponsePage<List<MasterBrandDTO>> getMasterBrand(int page, int size, String sortField, String sortOrder, String search) {
        // Any sortOrder other than "asc", in any case, sorts descending, and sortField must name
        // an entity property.
        Sort sort = sortOrder.equalsIgnoreCase("asc") ?
                Sort.by(sortField).ascending() :
                Sort.by(sortField).descending();

        // The caller's page is 1-based and Spring's is 0-based, so page 1 reads the first slice,
        // and page 0 or less is rejected by PageRequest.
        Pageable pageable = PageRequest.of(page - 1, size, sort);

        Specification<MasterBrand> spec = (root, query, criteriaBuilder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (search != null && !search.trim().isEmpty()) {
                Predicate searchPredicate = criteriaBuilder.or(
                        criteriaBuilder.like(root.get("name"), "%" + search + "%"),
                        criteriaBuilder.like(root.get("description"), "%" + search + "%")
                );
                predicates.add(searchPredicate);
            }
            // With no search text the list is empty, and the empty conjunction matches every row.
            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };

        Page<MasterBrand> masterBrands = masterBrandRepository.findAll(spec, pageable);

        ApiResponsePage<List<MasterBrandDTO>> response = new ApiResponsePage<>();
        response.setData(masterBrands.getContent().stream()
                .map(this::mapToList)
                .collect(Collectors.toList()));
        response.setTotalElements(masterBrands.getTotalElements());
        response.setTotalPages(masterBrands.getTotalPages());
        // Converts back to the caller's 1-based numbering.
        response.setPageNumber(masterBrands.getNumber() + 1);
        response.setPageSize(masterBrands.getSize());

        return response;
    }


    public MasterBrandServiceImpl(final MasterBrandRepository masterBrandRepository) {
        this.masterBrandRepository = masterBrandRepository;
    }

}
