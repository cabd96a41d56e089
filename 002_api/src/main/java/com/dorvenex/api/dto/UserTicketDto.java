/*
 * Holds the fields of a user ticket; all are text except createdBy, an Integer that may be null.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class UserTicketDto {
    private String category;
    private String description;
    private String priority;
    private String subject;
    private Integer createdBy;
}
