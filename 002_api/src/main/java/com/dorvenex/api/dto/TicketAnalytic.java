/*
 * Holds ticket summary figures; when left unset, the Long counts stay null while percentage and
 * responseTime default to zero.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class TicketAnalytic {
    private int percentage;
    private double responseTime;
    private Long newTickets;
    private Long totalTickets;
    private Long openTickets;
}
