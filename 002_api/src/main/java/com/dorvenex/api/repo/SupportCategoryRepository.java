package com.dorvenex.api.repo;

import com.dorvenex.api.entity.SupportCategory;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Support categories, grouped by the model they apply to (Ticket, Store, Notification).
 */
public interface SupportCategoryRepository extends JpaRepository<SupportCategory, Integer> {

    List<SupportCategory> findByModelCategory(String modelCategory);

    /**
     * Model category must match exactly; only the category name ignores case.
     */
    Optional<SupportCategory> findByModelCategoryAndCategoryIgnoreCase(String modelCategory, String category);
}
