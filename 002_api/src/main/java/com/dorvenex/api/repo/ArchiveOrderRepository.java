/*
 * Spring Data repository for ArchiveOrder with Long ids, offering only inherited CRUD.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.ArchiveOrder;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ArchiveOrderRepository extends JpaRepository<ArchiveOrder, Long> {
}
