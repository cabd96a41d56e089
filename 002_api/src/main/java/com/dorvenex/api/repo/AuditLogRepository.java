/*
 * Spring Data repository for AuditLog with Long ids, offering only inherited CRUD.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.AuditLog;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AuditLogRepository extends JpaRepository<AuditLog, Long> {

}
