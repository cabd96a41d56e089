/*
 * Bundles a ticket's details with its documents, held as entities, and its comments, held as DTOs;
 * with the no-argument constructor, both lists stay null until set.
 */
package com.dorvenex.api.dto;

import com.dorvenex.api.entity.TicketDocuments;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class TicketDTO {
    private Integer ticketKeyId;
    private String category;
    private String priority;
    private String subject;
    private String description;
    private String organizationName;
    private String ticketNo;
    /**
     * Kept as text, like ticketDate, so these values are neither parsed nor checked here.
     */
    private String daysPending;
    private String ticketDate;
    private String status;
    private String dorvenexStatus;
    private String createdBy;
    private String assignedToStaff;
    private List<TicketDocuments> documents;
    private List<TicketCommentsDto> comments;
}
