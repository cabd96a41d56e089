package com.dorvenex.api.repo;

import com.dorvenex.api.entity.SupportDorvenexStatus;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Plain CRUD for the platform-side support status labels.
 */
public interface SupportDorvenexStatusRepository extends JpaRepository<SupportDorvenexStatus, Integer> {
}
