package com.dorvenex.api.repo;

import com.dorvenex.api.entity.SupportStatus;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Plain CRUD for client-side support status labels.
 */
public interface SupportStatusRepository extends JpaRepository<SupportStatus, Integer> {
}
