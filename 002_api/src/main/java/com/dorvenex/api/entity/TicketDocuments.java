/*
 * Maps a row of ticket_documents, linking a ticket to the URL of one attached document, and
 * several rows may share the same ticketKeyId.
 */
package com.dorvenex.api.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Entity
@Table(name = "ticket_documents")
@AllArgsConstructor
@NoArgsConstructor
@Data
@ToString
public class TicketDocuments {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ticketDocumentsKeyId")
    private Integer ticketDocumentsKeyId;

    /**
     * Default ManyToOne fetching applies here, and JsonIgnore keeps the ticket out of JSON, so a
     * serialized document carries only its key and URL.
     */
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "ticketKeyId")
    private Ticket ticket;

    @Column(name = "documentURL")
    private String documentUrl;

}
