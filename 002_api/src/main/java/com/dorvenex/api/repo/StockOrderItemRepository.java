package com.dorvenex.api.repo;

import com.dorvenex.api.entity.StockOrder;
import com.dorvenex.api.entity.StockOrderItem;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Items of stock orders; a deleted item keeps its row with deletedOn set.
 */
public interface StockOrderItemRepository extends JpaRepository<StockOrderItem, Long> {

    List<StockOrderItem> findByStockOrderAndDeletedOnIsNull(StockOrder stockOrder);

    /**
     * Empty both when the item is missing and when it was deleted.
     */
    Optional<StockOrderItem> findByOrderItemIdAndDeletedOnIsNull(long orderItemId);
}
