/*
 * Describes a ticket: number, date, category, priority, two status strings, subject, description,
 * assigned staff id, last change time, documents as raw byte arrays and its TicketCommentsDto
 * comments.
 */
package com.dorvenex.api.dto;

import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class TicketViewDTO {
    private Integer ticketKeyId;
    private String ticketNo;
    private LocalDateTime ticketDate;
    private String category;
    private String priority;
    private String dorvenexStatus;
    private String subject;
    private String description;
    private String status;
    private Integer assignedToStaffKeyId;
    private LocalDateTime modifiedOn;
    private List<byte[]> document;
    private List<TicketCommentsDto> comments;
}
