/*
 * Maps a row of ticket_comments: one comment a platform user wrote on a ticket, with the status
 * values it set and flags for customer visibility and whether it is a response. Both owners load
 * eagerly with each comment, and both are left out of JSON output.
 */
package com.dorvenex.api.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.Date;

@Entity
@Table(name = "ticket_comments")
@AllArgsConstructor
@NoArgsConstructor
@Data
@ToString
public class TicketComments {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ticketCommentKeyId")
    private Integer Id ;
    /**
     * JsonIgnore drops this field from JSON entirely, so the JsonIgnoreProperties list only takes
     * effect if JsonIgnore is removed.
     */
    @JsonIgnore
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "commentBy", referencedColumnName = "pUserKeyId")
    @JsonIgnoreProperties({"handler", "hibernateLazyInitializer","ticketcomments"})
    private PlatformUser commentBy;
    @JsonIgnore
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "ticketKeyId", referencedColumnName = "ticketKeyId")
    @JsonIgnoreProperties({"handler", "hibernateLazyInitializer","ticketcomments"})
    private Ticket ticket;
    /**
     * No default or timestamp annotation is set, so this stays null unless a caller assigns it.
     */
    @Column(name = "commentDate")
    private Date commentDate;
    /**
     * A primitive boolean starts as false on a new instance, and it can never be written as null.
     */
    @Column(name = "showCustomer")
    private boolean showCustomer;
    /**
     * Lob maps the text to a large-object column, so it is not held to a default string length.
     */
    @Lob
    @Column(name = "comments")
    private String Comments;
    @Column(name = "newStatus")
    private String NewStatus;
    @Column(name = "newDorvenexStatus")
    private String NewDorvenexStatus;
    @Column(name = "response")
    private boolean response;




}
