/*
 * Holds one ticket comment and any status changes it carries; Lombok names the two boolean getters
 * isShowCustomer and isResponse, and both start as false.
 */
package com.dorvenex.api.dto;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class TicketCommentsDto {
    private Integer Id;
    private Integer ticketKeyId;
    private Date commentDate;
    private String commentedBy;
    private boolean showCustomer;
    private String Comments;
    private String NewStatus;
    private String NewDorvenexStatus;
    private boolean response;
}
