package com.dorvenex.api.service.impl;

import com.dorvenex.api.dto.OrganizationStoreDto;
import com.dorvenex.api.dto.OrganizationStoreListDto;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.ShoppingCart;
import com.dorvenex.api.entity.User;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.repo.OrganizationRepository;
import com.dorvenex.api.repo.OrganizationStoreRepository;
import com.dorvenex.api.repo.ShoppingCartRepository;
import com.dorvenex.api.repo.UserRepository;
import com.dorvenex.api.service.OrganizationStoreService;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Service;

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

    @Override
    public OrganizationStoreDto createOrganizationStore(int organizationId, OrganizationStoreDto organizationStoreDto) {
        Organization organization = organizationRepository.findById(organizationId)
                .orElseThrow(() -> new ResourceNotFoundException("Organization not found with id " + organizationId));

        OrganizationStore organizationStore = convertToEntity(organizationStoreDto);
        // The organization from the path replaces whatever the mapped DTO carried, so a store is
        // always attached to an existing organization.
        organizationStore.setOrganization(organization);
        OrganizationStore savedStore = organizationStoreRepository.save(organizationStore);
        return convertToDto(savedStore);
    }

    private OrganizationStore convertToEntity(OrganizationStoreDto organizationStoreDto) {
        // A new mapper is built on every call; fields are matched by ModelMapper's default naming
        // rules.
        ModelMapper modelMapper = new ModelMapper();
        return modelMapper.map(organizationStoreDto, OrganizationStore.class);
    }

    private OrganizationStoreDto convertToDto(OrganizationStore organizationStore) {
        ModelMapper modelMapper = new ModelMapper();
        return modelMapper.map(organizationStore, OrganizationStoreDto.class);
    }

    @Override
    public List<OrganizationStoreListDto> getAllStores() {
        // Stores are listed only for organizations that are not of type zero and whose
        // subscription is still running or that have an unlimited plan.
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

    private OrganizationStoreListDto convertToListDto(OrganizationStore store, Map<Integer, Integer> activeCartsByStore) {
        OrganizationStoreListDto dto = new OrganizationStoreListDto();
        dto.setStoreKeyId(store.getStoreKeyId());
        // The label falls back from city to the organization name, or the merchant name when the
        // store belongs to a merchant; for "main" in "Pune" it reads "main (Pune)".
        String displayName = store.getStoreUniqueName() + " (" + (store.getCity() != null ? store.getCity() :
                !store.isMerchantIn() ? store.getOrganization().getDisplayName() : store.getMerchantId().getDisplayName()) + ")";
        dto.setStoreDisplayName(displayName);
        // Zero means the user has no active cart at this store.
        dto.setActiveCartKeyId(activeCartsByStore.getOrDefault(store.getStoreKeyId(), 0));
        return dto;
    }


}
