/*
 * Writes one AuditLog row per call: the full log overload copies its arguments, stamps the
 * server's current time and saves the row through AuditLogRepository. The shorter overload fills
 * the address from the current servlet request via RequestService, and logUpdate fixes the action
 * to "UPDATE". Nothing is kept between calls.
 */
package com.dorvenex.api.service.impl;

import com.dorvenex.api.entity.AuditLog;
import com.dorvenex.api.repo.AuditLogRepository;
import com.dorvenex.api.service.RequestService;

import java.time.LocalDateTime;

import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/** Records who did what to which entity, from which address, in the audit log. */
@Service
public class AuditService {

	private final AuditLogRepository auditLogRepository;
	private final RequestService requestService;

	public AuditService(AuditLogRepository auditLogRepository, RequestService requestService) {
		this.auditLogRepository = auditLogRepository;
		this.requestService = requestService;
	}

	/** The address of the caller of the current request; null outside a request. */
	public String getClientIp() {
		// instanceof is false both when no attributes are bound to the thread and when they are
		// not servlet-based, so both cases fall through to the null return.
		if (RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes) {
			return requestService.getClientIp(attributes.getRequest());
		}
		return null;
	}

	public void log(String action, String entityName, Long entityId, String performedBy, String details,
			String ipAddress) {
		AuditLog auditLog = new AuditLog();
		auditLog.setAction(action);
		auditLog.setEntityName(entityName);
		auditLog.setEntityId(entityId);
		auditLog.setPerformedBy(performedBy);
		auditLog.setDetails(details);
		auditLog.setIpAddress(ipAddress);
		// The timestamp is taken here at save time rather than passed in, so an entry always
		// carries the moment it was written.
		auditLog.setTimestamp(LocalDateTime.now());
		auditLogRepository.save(auditLog);
	}

	public void log(String action, String entityName, Long entityId, String performedBy, String details) {
		// The address is resolved at call time from thread-bound request attributes, so this
		// overload must run on the request's thread for the address to be filled.
		log(action, entityName, entityId, performedBy, details, getClientIp());
	}

	public void logUpdate(String entityName, Long entityId, String username, String details, String ipAddress) {
		log("UPDATE", entityName, entityId, username, details, ipAddress);
	}
}
