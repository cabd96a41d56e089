/*
 * Every public write method runs in a single transaction and goes through saveOrder or deleteItem,
 * both of which call changeStock, so an exception part-way rolls back the order rows and the stock
 * counts together. updateOrder must reverse the old stock before it calls saveOrder, because
 * changeStock reads the store from the order entity that saveOrder then overwrites. Totals are
 * never taken from the DTO; updateTotalAmount recomputes them from the live items after each
 * change. The acting user for the audit columns and the default organization for listings both
 * come from the Spring Security principal.
 */
package com.dorvenex.api.service.impl;

import com.dorvenex.api.config.UserInfoUserDetails;
import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.ListStockOrderDTO;
import com.dorvenex.api.dto.ListStockOrderItemDTO;
import com.dorvenex.api.dto.StockOrderDTO;
import com.dorvenex.api.dto.StockOrderItemDTO;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.ProductAttribute;
import com.dorvenex.api.entity.Products;
import com.dorvenex.api.entity.StockInventory;
import com.dorvenex.api.entity.StockOrder;
import com.dorvenex.api.entity.StockOrderItem;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.repo.OrganizationRepository;
import com.dorvenex.api.repo.OrganizationStoreRepository;
import com.dorvenex.api.repo.ProductAttributeRepository;
import com.dorvenex.api.repo.ProductsRepository;
import com.dorvenex.api.repo.StockInventoryRepository;
import com.dorvenex.api.repo.StockOrderItemRepository;
import com.dorvenex.api.repo.StockOrderRepository;
import com.dorvenex.api.service.StockOrderService;

import jakarta.persistence.criteria.Predicate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stock orders of a store. The quantity of each item of an order is added to the store's stock inventory of its
 * product (or product attribute); updating an order moves the stock along with its items, and deleting an item or
 * the order takes its quantity off again. Deleted orders and items keep their rows with deletedOn set.
 */
@Service
@RequiredArgsConstructor
public class StockOrderServiceImpl implements StockOrderService {

    /**
     * Lombok's RequiredArgsConstructor turns these final fields into constructor parameters, so
     * Spring injects all seven repositories at construction.
     */
    private final StockOrderRepository stockOrderRepository;
    private final StockOrderItemRepository stockOrderItemRepository;
    private final StockInventoryRepository stockInventoryRepository;
    private final OrganizationRepository organizationRepository;
    private final OrganizationStoreRepository organizationStoreRepository;
    private final ProductsRepository productsRepository;
    private final ProductAttributeRepository productAttributeRepository;

    @Override
    @Transactional
    public String createOrder(StockOrderDTO stockOrderDTO) {
        StockOrder stockOrder = new StockOrder();
        stockOrder.setCreatedOn(new Date());
        stockOrder.setCreatedBy(getAuthenticatedUserId());
        // The empty, mutable list makes every item in the DTO a new one; an item DTO that carries
        // an orderItemId finds no match, throws ResourceNotFoundException and rolls the order
        // back.
        StockOrder savedOrder = saveOrder(stockOrder, stockOrderDTO, new ArrayList<>());
        // The order number reported is the one copied from the DTO, not one generated here.
        return "Stock order " + savedOrder.getOrderNo() + " created successfully.";
    }

    @Override
    @Transactional
    public String updateOrder(StockOrderDTO stockOrderDTO, long orderId) {
        StockOrder stockOrder = findOrder(orderId);
        // These live items are handed to saveOrder so that item DTOs with an orderItemId update
        // them in place; items the DTO leaves out stay on the order and get their stock added back
        // unchanged. Example: an item updated from 5 to 8 moves stock by -5 and then +8, a net +3.
        List<StockOrderItem> items = stockOrderItemRepository.findByStockOrderAndDeletedOnIsNull(stockOrder);
        // take the stock of the items off, then add it back with the new items, quantities and store
        items.forEach(item -> changeStock(item, -item.getQuantityOrdered()));
        stockOrder.setModifiedOn(new Date());
        stockOrder.setModifiedBy(getAuthenticatedUserId());
        StockOrder savedOrder = saveOrder(stockOrder, stockOrderDTO, items);
        return "Stock order " + savedOrder.getOrderNo() + " updated successfully.";
    }

    @Override
    @Transactional
    public String deleteStockOrder(long orderId) {
        StockOrder stockOrder = findOrder(orderId);
        Integer userId = getAuthenticatedUserId();
        // Each live item goes through deleteItem, which takes its quantity off the store stock;
        // items already deleted are not returned by the query, so their stock is not removed
        // twice.
        stockOrderItemRepository.findByStockOrderAndDeletedOnIsNull(stockOrder).forEach(item -> deleteItem(item, userId));
        stockOrder.setDeletedOn(new Date());
        stockOrder.setDeletedBy(userId);
        stockOrderRepository.save(stockOrder);
        return "Stock order " + stockOrder.getOrderNo() + " deleted successfully.";
    }

    @Override
    @Transactional
    public String deleteStockOrderItem(long orderItemId) {
        // Only a live item is found, so deleting the same item a second time throws instead of
        // taking its stock off again.
        StockOrderItem item = stockOrderItemRepository.findByOrderItemIdAndDeletedOnIsNull(orderItemId)
                .orElseThrow(() -> new ResourceNotFoundException("Stock order item not found"));
        deleteItem(item, getAuthenticatedUserId());
        // Runs after deleteItem has saved deletedOn, so the recomputed total no longer includes
        // the removed item's subtotal.
        updateTotalAmount(item.getStockOrder());
        return "Stock order item deleted successfully.";
    }

    @Override
    public ApiResponsePage<List<ListStockOrderDTO>> getStockOrderByOrg(int page, int size, String sortField,
            String sortOrder, String search, Integer organizationKeyId, Integer storeKeyId) {
        // A null organizationKeyId falls back to the caller's organization; an explicit id is used
        // as given.
        Integer orgKeyId = organizationKeyId != null ? organizationKeyId
                : getAuthenticatedUser().getOrganization().getOrganizationKeyId();
        // sortOrder must not be null; "asc" in any letter case sorts ascending, and any other
        // value sorts descending. sortField must name a StockOrder property.
        Sort sort = sortOrder.equalsIgnoreCase("asc") ? Sort.by(sortField).ascending() : Sort.by(sortField).descending();
        // page is 1-based: page 1 with size 10 becomes PageRequest.of(0, 10), rows 1 to 10, while
        // page 0 gives a negative index, which PageRequest rejects.
        Pageable pageable = PageRequest.of(page - 1, size, sort);
        Specification<StockOrder> specification = (root, query, criteriaBuilder) -> {
            List<Predicate> predicates = new ArrayList<>();
            // Soft-deleted orders are always excluded, and only orders of the resolved
            // organization are listed.
            predicates.add(criteriaBuilder.isNull(root.get("deletedOn")));
            predicates.add(criteriaBuilder.equal(root.get("organization").get("organizationKeyId"), orgKeyId));
            if (storeKeyId != null) {
                predicates.add(criteriaBuilder.equal(root.get("store").get("storeKeyId"), storeKeyId));
            }
            if (search != null && !search.isEmpty()) {
                // The text is wrapped for a substring LIKE, so any % or _ it contains acts as a
                // wildcard; a match in any one of the four fields is enough.
                String searchPattern = "%" + search + "%";
                predicates.add(criteriaBuilder.or(
                        criteriaBuilder.like(root.get("orderNo"), searchPattern),
                        criteriaBuilder.like(root.get("deliveryLocation"), searchPattern),
                        criteriaBuilder.like(root.get("paymentMode"), searchPattern),
                        criteriaBuilder.like(root.get("store").get("storeDisplayName"), searchPattern)));
            }
            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };
        Page<StockOrder> stockOrderPage = stockOrderRepository.findAll(specification, pageable);
        List<ListStockOrderDTO> orders = stockOrderPage.getContent().stream().map(this::mapToListDTO).toList();
        // The page echoed back is the caller's 1-based number, not Spring's 0-based index.
        return new ApiResponsePage<>(orders, stockOrderPage.getTotalElements(), stockOrderPage.getTotalPages(), page, size);
    }

    @Override
    public List<ListStockOrderItemDTO> getOrderItem(long orderId) {
        // A deleted or unknown order throws ResourceNotFoundException; only the order's live items
        // are mapped.
        StockOrder stockOrder = findOrder(orderId);
        return stockOrderItemRepository.findByStockOrderAndDeletedOnIsNull(stockOrder).stream().map(item -> {
            ListStockOrderItemDTO itemDTO = new ListStockOrderItemDTO();
            itemDTO.setOrderItemId(item.getOrderItemId());
            itemDTO.setProductId(item.getProduct().getProductId());
            itemDTO.setProductName(item.getProduct().getProductName());
            itemDTO.setProductCode(item.getProduct().getProductCode());
            // For an item without an attribute, attributeId and sku stay unset in the DTO.
            if (item.getProductAttribute() != null) {
                itemDTO.setAttributeId(item.getProductAttribute().getAttributeId());
                itemDTO.setSku(item.getProductAttribute().getSku());
            }
            itemDTO.setQuantityOrdered(item.getQuantityOrdered());
            itemDTO.setUnitPrice(item.getUnitPrice());
            itemDTO.setSubtotal(item.getSubtotal());
            return itemDTO;
        }).toList();
    }

    private StockOrder findOrder(long orderId) {
        // Soft-deleted orders count as not found, so each method that takes an orderId refuses to
        // act on them.
        return stockOrderRepository.findByOrderIdAndDeletedOnIsNull(orderId)
                .orElseThrow(() -> new ResourceNotFoundException("Stock order not found"));
    }

    /**
     * Sets the order from the DTO, saves it with its items (an item with an orderItemId updates that one of the
     * order's items, one without is added), adds the stock of all its items and sets its total amount.
     */
    private StockOrder saveOrder(StockOrder stockOrder, StockOrderDTO stockOrderDTO, List<StockOrderItem> items) {
        // The organization and store are looked up before anything is set, so a bad id throws with
        // the order untouched; in updateOrder the stock already reversed is rolled back with the
        // transaction.
        Organization organization = organizationRepository.findById(stockOrderDTO.getOrganizationKeyId())
                .orElseThrow(() -> new ResourceNotFoundException("Organization not found"));
        OrganizationStore organizationStore = organizationStoreRepository.findById(stockOrderDTO.getStoreKeyId())
                .orElseThrow(() -> new ResourceNotFoundException("Organization store not found"));
        stockOrder.setOrganization(organization);
        stockOrder.setStore(organizationStore);
        stockOrder.setOrderNo(stockOrderDTO.getOrderNo());
        stockOrder.setOrderDate(stockOrderDTO.getOrderDate());
        stockOrder.setExpectedDeliveryDate(stockOrderDTO.getExpectedDeliveryDate());
        // A null status keeps the current one; text that is not a number throws
        // NumberFormatException.
        if (stockOrderDTO.getStatus() != null) {
            stockOrder.setStatus(Short.parseShort(stockOrderDTO.getStatus()));
        }
        stockOrder.setPaymentMode(stockOrderDTO.getPaymentMode());
        stockOrder.setDeliveryLocation(stockOrderDTO.getDeliveryLocation());
        // The order is saved before its items so that each item can point to the saved instance.
        StockOrder savedOrder = stockOrderRepository.save(stockOrder);

        Integer userId = getAuthenticatedUserId();
        // getStockOrderItemDTOS must not be null; an empty list adds no items, but on update the
        // existing items are still saved and their stock added back.
        for (StockOrderItemDTO itemDTO : stockOrderDTO.getStockOrderItemDTOS()) {
            StockOrderItem item;
            if (itemDTO.getOrderItemId() != null) {
                // Only the order's live items are searched, so an orderItemId belonging to another
                // order or to a deleted item throws ResourceNotFoundException.
                item = items.stream().filter(f -> f.getOrderItemId() == itemDTO.getOrderItemId()).findFirst()
                        .orElseThrow(() -> new ResourceNotFoundException("Stock order item not found"));
                item.setModifiedOn(new Date());
                item.setModifiedBy(userId);
            } else {
                item = new StockOrderItem();
                item.setCreatedOn(new Date());
                item.setCreatedBy(userId);
                // Adding the item to the shared list puts it in the saveAll and the stock step
                // below.
                items.add(item);
            }
            Products product = productsRepository.findById(itemDTO.getProductId())
                    .orElseThrow(() -> new ResourceNotFoundException("Product not found"));
            // With no attributeId the item stays at product level, and its stock goes to the
            // product's row that has no attribute.
            ProductAttribute productAttribute = null;
            if (itemDTO.getAttributeId() != null) {
                productAttribute = productAttributeRepository.findById(itemDTO.getAttributeId())
                        .orElseThrow(() -> new ResourceNotFoundException("Product Attribute not found"));
            }
            item.setStockOrder(savedOrder);
            item.setProduct(product);
            item.setProductAttribute(productAttribute);
            item.setQuantityOrdered(itemDTO.getQuantityOrdered());
            item.setUnitPrice(itemDTO.getUnitPrice());
            // The subtotal is unitPrice times quantity, for example 12.50 × 4 = 50.00; unitPrice
            // must not be null.
            item.setSubtotal(itemDTO.getUnitPrice().multiply(BigDecimal.valueOf(itemDTO.getQuantityOrdered())));
        }
        stockOrderItemRepository.saveAll(items);
        // Stock is added for every item in the list, including those the DTO did not mention,
        // which balances the reversal updateOrder made for them.
        items.forEach(item -> changeStock(item, item.getQuantityOrdered()));
        // Reads the items back from the repository, so the items just saved count towards the
        // total.
        updateTotalAmount(savedOrder);
        return savedOrder;
    }

    private void deleteItem(StockOrderItem item, Integer userId) {
        // The quantity stays on the soft-deleted row; only the store's stock count goes down.
        changeStock(item, -item.getQuantityOrdered());
        item.setDeletedOn(new Date());
        item.setDeletedBy(userId);
        stockOrderItemRepository.save(item);
    }

    /**
     * Adds the quantity (taken off when negative) to the stock of the item's product and attribute in the order's
     * store; a product or attribute without stock in the store gets its stock row.
     */
    private void changeStock(StockOrderItem item, int quantity) {
        OrganizationStore organizationStore = item.getStockOrder().getStore();
        // Among the product's stock rows in this store, the one whose attribute id equals the
        // item's is taken; Objects.equals lets a null attribute match the row without one, so the
        // product-level row and each attribute's row stay separate.
        StockInventory stockInventory = stockInventoryRepository.findByProductAndStore(item.getProduct(), organizationStore)
                .stream().filter(f -> Objects.equals(attributeId(f.getProductAttribute()), attributeId(item.getProductAttribute())))
                .findFirst().orElseGet(() -> {
                    StockInventory newInventory = new StockInventory();
                    newInventory.setProduct(item.getProduct());
                    newInventory.setStore(organizationStore);
                    newInventory.setProductAttribute(item.getProductAttribute());
                    // The sku flag is true exactly when the new row belongs to an attribute.
                    newInventory.setSku(item.getProductAttribute() != null);
                    return newInventory;
                });
        // The count has no lower bound here: 3 on hand less 5 leaves -2.
        stockInventory.setQuantityOnHand(stockInventory.getQuantityOnHand() + quantity);
        stockInventory.setLastUpdated(new Date());
        stockInventoryRepository.save(stockInventory);
    }

    private Long attributeId(ProductAttribute productAttribute) {
        // Null-safe, so two product-level sides compare as null to null.
        return productAttribute != null ? productAttribute.getAttributeId() : null;
    }

    private void updateTotalAmount(StockOrder stockOrder) {
        // Adds up the subtotals of live items only; an order with none gets BigDecimal.ZERO, and
        // subtotals of 50.00 and 20.00 give 70.00.
        stockOrder.setTotalAmount(stockOrderItemRepository.findByStockOrderAndDeletedOnIsNull(stockOrder).stream()
                .map(StockOrderItem::getSubtotal).reduce(BigDecimal.ZERO, BigDecimal::add));
        stockOrderRepository.save(stockOrder);
    }

    private ListStockOrderDTO mapToListDTO(StockOrder stockOrder) {
        // The order's organization and store must both be set, because their ids and names are
        // read for the DTO.
        ListStockOrderDTO listStockOrderDTO = new ListStockOrderDTO();
        listStockOrderDTO.setOrderId(stockOrder.getOrderId());
        listStockOrderDTO.setOrderNo(stockOrder.getOrderNo());
        listStockOrderDTO.setOrderDate(stockOrder.getOrderDate());
        listStockOrderDTO.setExpectedDeliveryDate(stockOrder.getExpectedDeliveryDate());
        listStockOrderDTO.setStatus(String.valueOf(stockOrder.getStatus()));
        listStockOrderDTO.setPaymentMode(stockOrder.getPaymentMode());
        listStockOrderDTO.setDeliveryLocation(stockOrder.getDeliveryLocation());
        listStockOrderDTO.setOrganizationKeyId(stockOrder.getOrganization().getOrganizationKeyId());
        listStockOrderDTO.setOrganizationName(stockOrder.getOrganization().getOrganizationName());
        listStockOrderDTO.setDisplayName(stockOrder.getOrganization().getDisplayName());
        listStockOrderDTO.setStoreKeyId(stockOrder.getStore().getStoreKeyId());
        listStockOrderDTO.setStoreUniqueName(stockOrder.getStore().getStoreUniqueName());
        listStockOrderDTO.setStoreDisplayName(stockOrder.getStore().getStoreDisplayName());
        listStockOrderDTO.setTotalAmount(stockOrder.getTotalAmount());
        return listStockOrderDTO;
    }

    private PlatformUser getAuthenticatedUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // With no authentication in the context, getAuthentication() returns null and this line
        // throws NullPointerException.
        Object principal = authentication.getPrincipal();
        // Any other principal, such as the anonymous-user string, ends in the RuntimeException
        // below.
        if (principal instanceof UserInfoUserDetails userDetails) {
            return userDetails.getUser();
        } else {
            throw new RuntimeException("Unable to retrieve authenticated user from the security context");
        }
    }

    private Integer getAuthenticatedUserId() {
        // Math.toIntExact throws ArithmeticException for an id outside the int range rather than
        // truncating it.
        return Math.toIntExact(getAuthenticatedUser().getPUserKeyId());
    }
}
