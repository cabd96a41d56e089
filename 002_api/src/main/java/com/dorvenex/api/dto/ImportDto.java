/*
 * Carries one import request's file, status, requester and approval details; Lombok generates
 * accessors, equality and both constructors.
 */
package com.dorvenex.api.dto;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Data Transfer Object for an import request.
 * This class represents the import details.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ImportDto {

  /**
   * The all-args constructor takes fields in this declaration order, so reordering them silently
   * changes positional callers.
   */
  private int importId;
  private String refNo;
  private String importName;
  private String importType;
  private String fileName;
  private String status;
  private Date requestedAt;
  private Long requestedBy;
  private String requestedName;
  private String requestedEmail;
  /**
   * Boxed flags allow null, distinct from false.
   */
  private Boolean isProcessed;
  private Boolean isApproved;
  private Long approvedBy;
  private String approvedName;
  private String approvedEmail;
  private Date approvedAt;
  private Boolean isActive;


}
