/*
 * Maps a row of organization_documents, so the table name differs from the class name. Each row is
 * one document record for an organization, with its type, name, number and URL. The organization
 * link loads lazily and is hidden from both JSON and toString.
 */
package com.dorvenex.api.entity;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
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
@Table(name = "organization_documents")
@AllArgsConstructor
@NoArgsConstructor
@Data
@ToString
public class UploadedFile {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "organizationDocumentId")
    private Integer id;

    /**
     * JsonBackReference marks the child side of a managed pair, and JsonIgnore then drops the
     * field outright. ToString.Exclude stops toString from touching the lazy proxy.
     */
    @JsonBackReference
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "organizationKeyId")
    @JsonIgnoreProperties({"handler", "hibernateLazyInitializer", "documents"})
    @JsonIgnore
    @ToString.Exclude
    private Organization organization;

    @Column(name = "documentType")
    private String documentType;

    @Column(name = "documentName")
    private String documentName;

    @Column(name = "documentNumber")
    private String documentNumber;

    @Column(name = "documentURL")
    private String documentUrl;
}
