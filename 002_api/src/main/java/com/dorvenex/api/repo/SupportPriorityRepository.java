package com.dorvenex.api.repo;

import com.dorvenex.api.entity.SupportPriority;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Plain CRUD for support priority labels.
 */
public interface SupportPriorityRepository extends JpaRepository<SupportPriority, Integer> {
}
