/*
 * Maps organization_stores_temp, a staged store row tied to its import, with its own StoreTypeTemp
 * link and a list of comments. The comments load eagerly together with the row, while the import
 * loads only on first access.
 */
package com.dorvenex.api.entity;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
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

import java.util.List;

/**
 * A store row read from an import file, held until the import is confirmed.
 */
@Entity
@Table(name = "organization_stores_temp")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class OrganizationStoreTemp {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "store_key_id")
    private Integer storeKeyId;

    /**
     * ManyToOne with the default eager fetch, unlike anImport below.
     */
    @ManyToOne
    @JoinColumn(name = "organization_key_id")
    private Organization organization;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "import_id")
    private Import anImport;

    @Column(name = "store_unique_name")
    private String storeUniqueName;

    @Column(name = "store_display_name")
    private String storeDisplayName;

    /**
     * Points at StoreTypeTemp, not StoreType, so a staged store refers to a staged type row.
     */
    @ManyToOne
    @JoinColumn(name = "store_type_id")
    private StoreTypeTemp storeType;

    @Column(name = "store_category")
    private String storeCategory;

    @Column(name = "address")
    private String address;

    @Column(name = "city")
    private String city;

    @Column(name = "state")
    private String state;

    @Column(name = "country")
    private String country;

    @Column(name = "postal_code")
    private String postalCode;

    /**
     * Stored one comment per row in organization_stores_temp_comments, keyed by store_key_id and
     * fetched eagerly, so they stay readable after the persistence context closes.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "organization_stores_temp_comments", joinColumns = @JoinColumn(name = "store_key_id"))
    @Column(name = "comment")
    private List<String> comment;

    /**
     * Short wrapper, nullable until a status is set.
     */
    @Column(name = "status")
    private Short status;
}
