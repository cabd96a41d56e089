/*
 * Spring service that creates, updates and reads stock inventory records, which tie a product to a
 * store, with an optional product attribute and an optional user to notify. createStockInventory
 * passes the DTOs one at a time to addStockInventory, which loads the related entities, reuses an
 * existing inventory row or starts a new one, overwrites its fields and saves it. The read methods
 * load the product (and store) first and convert the rows with mapToDTO, which flattens the
 * related entities and rewrites image paths onto a fixed asset host. getProduct (when given no id)
 * and getPlatformUser limit their results to the organization of the user in the security context.
 */
package com.dorvenex.api.service.impl;

import com.dorvenex.api.config.UserInfoUserDetails;
import com.dorvenex.api.dto.OrganizationStoreDropDown;
import com.dorvenex.api.dto.ProductStockDTo;
import com.dorvenex.api.dto.StockInventoryDTO;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.ProductAttribute;
import com.dorvenex.api.entity.Products;
import com.dorvenex.api.entity.StockInventory;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.repo.OrganizationRepository;
import com.dorvenex.api.repo.OrganizationStoreRepository;
import com.dorvenex.api.repo.PlatformUserRepository;
import com.dorvenex.api.repo.ProductAttributeRepository;
import com.dorvenex.api.repo.ProductsRepository;
import com.dorvenex.api.repo.StockInventoryRepository;
import com.dorvenex.api.service.StockInventoryService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class StockInventoryServiceImpl implements StockInventoryService {
    private final StockInventoryRepository stockInventoryRepository;
    private final ProductAttributeRepository productAttributeRepository;
    private final ProductsRepository productsRepository;
    private final OrganizationRepository organizationRepository;
    private final PlatformUserRepository platformUserRepository;
    private final OrganizationStoreRepository organizationStoreRepository;

    /**
     * All related entities are resolved before any inventory row is touched, so a missing product,
     * attribute, user or store throws ResourceNotFoundException and nothing is saved for that DTO;
     * attribute and notify user are only looked up when their ids are non-null.
     */
    private void addStockInventory(StockInventoryDTO stockInventoryDTO) {
        Products existingProduct = productsRepository.findById(stockInventoryDTO.getProductId()).orElseThrow(() -> new ResourceNotFoundException("Product not found"));
        ProductAttribute productAttribute = null;
        if (stockInventoryDTO.getAttributeId() != null) {
            productAttribute = productAttributeRepository.findById(stockInventoryDTO.getAttributeId())
                    .orElseThrow(() -> new ResourceNotFoundException("Product Attribute not found"));
        }
        PlatformUser platformUser = null;
        if (stockInventoryDTO.getPUserKeyId() != null) {
            platformUser = platformUserRepository.findById(stockInventoryDTO.getPUserKeyId())
                    .orElseThrow(() -> new ResourceNotFoundException("PlatformUser not found"));
        }
        OrganizationStore organizationStore = organizationStoreRepository.findById(stockInventoryDTO.getStoreKeyId())
                .orElseThrow(() -> new ResourceNotFoundException("organization Store not found"));
        // The new object is kept only when no existing row is matched below; when inventoryId is
        // null no lookup happens at all, so a new row is always built.
        StockInventory stockInventory = new StockInventory();
        // check if we already have inventoryId in the request object -> means we need to update the stock
        if (stockInventoryDTO.getInventoryId() != null) {
            // ID is available, try to fetch the existing inventory by it
            Optional<StockInventory> inventory = stockInventoryRepository.findById(stockInventoryDTO.getInventoryId());
            // A row found by inventoryId is reused even if its product or store differ from the
            // request, because every field is overwritten afterwards.
            if (inventory.isPresent()) {
                // same product + same variation
                stockInventory = inventory.get();
            } else if (productAttribute != null) {
                // fall back to an existing inventory for the same attribute, product and store
                Optional<StockInventory> byProductAttribute = stockInventoryRepository
                        .findByProductAttribute(productAttribute);
                // The attribute fallback reuses a row only when it belongs to the requested
                // product and store; e.g. inventoryId 7 is not found and attribute 3 has a row for
                // product 10 in store 2: a request for product 10 and store 2 updates that row,
                // while one for store 5 builds a new row.
                if (byProductAttribute.isPresent() && byProductAttribute.get().getProduct() != null
                        && byProductAttribute.get().getStore() != null
                        && Objects.equals(byProductAttribute.get().getProduct().getProductId(), existingProduct.getProductId())
                        && Objects.equals(byProductAttribute.get().getStore().getStoreKeyId(), organizationStore.getStoreKeyId())) {
                    stockInventory = byProductAttribute.get();
                }
            }
        }
        // Every field is replaced, so a missing attributeId or pUserKeyId sets those links to null
        // on an updated row, and quantityOnHand is overwritten rather than added to; quantitySold
        // is left as it was.
        stockInventory.setProduct(existingProduct);
        stockInventory.setNotifyStockQty(stockInventoryDTO.getNotifyStockQty());
        stockInventory.setNotify(stockInventoryDTO.isNotify());
        stockInventory.setStore(organizationStore);
        stockInventory.setNotifyUser(platformUser);
        stockInventory.setSku(stockInventoryDTO.isSku());
        // The timestamp is refreshed on both insert and update paths.
        stockInventory.setLastUpdated(new Date());
        stockInventory.setProductAttribute(productAttribute);
        stockInventory.setQuantityOnHand(stockInventoryDTO.getQuantityOnHand());
        stockInventoryRepository.save(stockInventory);
    }

    /**
     * Throws when the product id is unknown; otherwise returns that product's attributes, which
     * may be an empty list.
     */
    @Override
    public List<ProductAttribute> getProductAttribute(long id) {
        Products existingProduct = productsRepository.findById(id).orElseThrow(() -> new ResourceNotFoundException("Product not found"));
        return productAttributeRepository.findByProduct(existingProduct);
    }

    /**
     * With an id, the list holds at most that one product; without one, it holds every product of
     * the caller's organization, which requires the principal to be a UserInfoUserDetails.
     */
    @Override
    public List<ProductStockDTo> getProduct(Long id) {
        List<Products> products = new ArrayList<>();
        if (id != null) {
            Products existingProduct = productsRepository.findById(id).orElseThrow(() -> new ResourceNotFoundException("Product not found"));
            products.add(existingProduct);
        } else {
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            Object principal = authentication.getPrincipal();
            PlatformUser user1 = null;
            if (principal instanceof UserInfoUserDetails userDetails) {
                user1 = userDetails.getUser();
            }
            products.addAll(productsRepository.findByOrganization(user1.getOrganization()));
        }
        // Products with status -1 are dropped in both branches, so even a valid id can give an
        // empty list.
        return products.stream().filter(f->f.getStatus().shortValue()!=(short)-1).map(map -> {
            ProductStockDTo productStockDTo = new ProductStockDTo();
            productStockDTo.setProductCode(map.getProductCode());
            productStockDTo.setProductName(map.getProductName());
            productStockDTo.setProductKeyId(map.getProductId());
            productStockDTo.setSku(map.getSku());
            productStockDTo.setBarCode(map.getBarCode());
            return productStockDTo;
        }).toList();
    }

    @Override
    public List<OrganizationStoreDropDown> getOrganizationStore(Long id) {
        Products existingProduct = productsRepository.findById(id).orElseThrow(() -> new ResourceNotFoundException("Product not found"));
        // The status -1 filter applies to the product-store link returned by getStores(), not to
        // the store entity reached through getStore().
        return existingProduct.getStores().stream().filter(f->f.getStatus().shortValue()!=(short)-1).map(map -> {
            OrganizationStoreDropDown organizationStoreDropDown = new OrganizationStoreDropDown();
            organizationStoreDropDown.setStoreKeyId(map.getStore().getStoreKeyId());
            organizationStoreDropDown.setStoreDisplayName(map.getStore().getStoreDisplayName());
            organizationStoreDropDown.setStoreUniqueName(map.getStore().getStoreUniqueName());
            return organizationStoreDropDown;
        }).toList();
    }

    /**
     * Returns the non-deleted users of the caller's organization as maps with the keys pUserKeyId,
     * firstName, username and imageURL; like getProduct it reads the organization through a
     * UserInfoUserDetails principal.
     */
    @Override
    public List<Map<String, Object>> getPlatformUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        Object principal = authentication.getPrincipal();
        PlatformUser user1 = null;
        if (principal instanceof UserInfoUserDetails userDetails) {
            user1 = userDetails.getUser();
        }
        return platformUserRepository.findByOrganization(user1.getOrganization()).stream().filter(f->!f.isDeleted()).map(map -> {
            Map<String, Object> objectMap = new HashMap<>();
            objectMap.put("pUserKeyId", map.getPUserKeyId());
            objectMap.put("firstName", map.getFirstName());
            objectMap.put("username", map.getUsername());

            // Only the text after the last "/" is kept and appended to the asset host; e.g.
            // "uploads/users/42.png" becomes ".../images/42.png", and a value with no slash gives
            // lastIndexOf -1, so substring(0) keeps it whole. A null or empty value gets the
            // default profile image.
            String s = map.getImageURL();
            if(s != null && !s.isEmpty()) {
                String filename = s.substring(s.lastIndexOf("/") + 1);
                s = "https://assets.example/images/" + filename;
            } else {
                s = "https://assets.example/images/profile/default.png";
            }
            objectMap.put("imageURL", s);
            return objectMap;
        }).toList();
    }

    /**
     * DTOs are processed in list order; an exception from one stops the loop, so later DTOs are
     * not handled. The returned text is fixed, including for an empty list.
     */
    @Override
    public String createStockInventory(List<StockInventoryDTO> stockInventoryDTOS) {
        stockInventoryDTOS.forEach(this::addStockInventory);
        return " stock items added successfully.";
    }

    @Override
    public List<StockInventoryDTO> getStockInventory(Long id) {
        // Throws when the product id is unknown; otherwise maps all inventory rows for that
        // product across all stores.
        Products existingProduct = productsRepository.findById(id).orElseThrow(() -> new ResourceNotFoundException("Product not found"));
        return stockInventoryRepository.findByProduct(existingProduct).stream().map(this::mapToDTO).toList();
    }

    @Override
    public List<StockInventoryDTO> getStockInventorybyStore(Long id, Integer storeKeyId) {
        Products existingProduct = productsRepository.findById(id)
                .orElseThrow(() -> new ResourceNotFoundException("Product not found"));
        OrganizationStore existingOrganizationStore=organizationStoreRepository.findById(storeKeyId)
                .orElseThrow(() -> new ResourceNotFoundException("Organization store not found with id " + storeKeyId));
        return stockInventoryRepository.findByProductAndStore(existingProduct,existingOrganizationStore).stream().map(this::mapToDTO).toList();
    }
    /**
     * Unlike the inline lookups in getProduct and getPlatformUser, this throws a RuntimeException
     * when the principal is not a UserInfoUserDetails instead of leaving the user null.
     */
    private PlatformUser getAuthenticatedUser() {

        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        Object principal = authentication.getPrincipal();
        if (principal instanceof UserInfoUserDetails) {
            return ((UserInfoUserDetails) principal).getUser();
        } else {
            throw new RuntimeException("Unable to retrieve authenticated user from the security context");
        }
    }

    /**
     * Each related entity is copied only when present, so a row with no product, notify user,
     * store or attribute leaves those DTO fields unset instead of failing.
     */
    private StockInventoryDTO mapToDTO(StockInventory map) {
        StockInventoryDTO stockInventoryDTO = new StockInventoryDTO();
        stockInventoryDTO.setInventoryId(map.getInventoryId());
        stockInventoryDTO.setNotify(map.isNotify());
        stockInventoryDTO.setNotifyStockQty(map.getNotifyStockQty());
        stockInventoryDTO.setSku(map.isSku());

        // Product
        if (map.getProduct() != null) {
            stockInventoryDTO.setProductId(map.getProduct().getProductId());
            stockInventoryDTO.setProductName(map.getProduct().getProductName());
            stockInventoryDTO.setProductCode(map.getProduct().getProductCode());
            stockInventoryDTO.setProductDescription(map.getProduct().getProductDescription());
            stockInventoryDTO.setProductSKU(map.getProduct().getSku());
            stockInventoryDTO.setBarCode(map.getProduct().getBarCode());
            stockInventoryDTO.setBrand(map.getProduct().getBrand());
        }

        // Notify User
        if (map.getNotifyUser() != null) {
            stockInventoryDTO.setPUserKeyId(map.getNotifyUser().getPUserKeyId());
            stockInventoryDTO.setFirstName(map.getNotifyUser().getFirstName());
            stockInventoryDTO.setUsername(map.getNotifyUser().getUsername());
            // Same rewrite as in getPlatformUser: keep the last path segment on the asset host, or
            // fall back to the default profile image when null or empty.
            String s = map.getNotifyUser().getImageURL();
            if(s != null && !s.isEmpty()) {
                String filename = s.substring(s.lastIndexOf("/") + 1);
                s = "https://assets.example/images/" + filename;
            } else {
                s = "https://assets.example/images/profile/default.png";
            }
            stockInventoryDTO.setUserImageURL(s);
            stockInventoryDTO.setEmail(map.getNotifyUser().getEmail());
        }

        // Stock information
        stockInventoryDTO.setQuantitySold(map.getQuantitySold());
        stockInventoryDTO.setQuantityOnHand(map.getQuantityOnHand());

        // Store information
        if (map.getStore() != null) {
            stockInventoryDTO.setStoreKeyId(map.getStore().getStoreKeyId());
            stockInventoryDTO.setStoreUniqueName(map.getStore().getStoreUniqueName());
            stockInventoryDTO.setStoreDisplayName(map.getStore().getStoreDisplayName());
            // Unlike the user images, a null or empty store image is passed through unchanged with
            // no default.
            String imgurl = map.getStore().getImageURL();
            if (imgurl != null && !imgurl.isEmpty()) { // 22.png
                String filename = imgurl.substring(imgurl.lastIndexOf("/") + 1); // keep only the file name
                imgurl = "https://assets.example/images/" + filename;
            }
            stockInventoryDTO.setStoreImageURL(imgurl);
        }

        // product Attribute
        if (map.getProductAttribute() != null) {
            stockInventoryDTO.setAttributeId(map.getProductAttribute().getAttributeId());
            // The whole attribute entity goes into the DTO along with its id, so callers see its
            // fields, not just the key.
            stockInventoryDTO.setProductAttribute(map.getProductAttribute());
        }
        return stockInventoryDTO;
    }


    /**
     * Constructor injection: Spring supplies all six repositories, and the final fields are set
     * once here.
     */
    public StockInventoryServiceImpl(final StockInventoryRepository stockInventoryRepository, final ProductAttributeRepository productAttributeRepository, final ProductsRepository productsRepository, final OrganizationRepository organizationRepository, final PlatformUserRepository platformUserRepository, final OrganizationStoreRepository organizationStoreRepository) {
        this.stockInventoryRepository = stockInventoryRepository;
        this.productAttributeRepository = productAttributeRepository;
        this.productsRepository = productsRepository;
        this.organizationRepository = organizationRepository;
        this.platformUserRepository = platformUserRepository;
        this.organizationStoreRepository = organizationStoreRepository;
    }
}
