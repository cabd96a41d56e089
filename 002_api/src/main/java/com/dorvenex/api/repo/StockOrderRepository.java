package com.dorvenex.api.repo;

import com.dorvenex.api.entity.StockOrder;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

/**
 * Stock orders of stores; a deleted order keeps its row with deletedOn set.
 */
public interface StockOrderRepository extends JpaRepository<StockOrder, Long>, JpaSpecificationExecutor<StockOrder> {

    /**
     * Empty both when the order is missing and when it was deleted.
     */
    Optional<StockOrder> findByOrderIdAndDeletedOnIsNull(long orderId);
}
