/*
 * Maps one row of the import table: a named file import for an organization, requested by a
 * platform user, with processed, approved and active flags, a short status code, and request and
 * approval timestamps. The organization and user links are lazy many-to-one associations, so they
 * load on first access and need an open persistence context at that point.
 */
package com.dorvenex.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

@Entity
@Data
@AllArgsConstructor
@NoArgsConstructor
@Table(name="import")
public class Import {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "import_id")
    private int importId;

    /**
     * Lazy fetching keeps the organization row out of the initial query and loads it only when the
     * getter is first used.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "org_id")
    private Organization organization;

    @Column(name = "import_name")
    private String importName;

    @Column(name = "ref_no ")
    private String refNo;

    @Column(name = "import_type")
    private String importType;

    @Column(name = "file_name")
    private String fileName;

    @Column(name = "requested_at")
    @Temporal(TemporalType.TIMESTAMP)
    private Date requestedAt;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "requested_by")
    private PlatformUser requestedBy;

    /**
     * Because the field name starts with "is", Lombok names the accessors isProcessed() and
     * setProcessed(), and isApproved and isActive follow the same pattern.
     */
    @Column(name = "is_processed")
    private boolean isProcessed;


    @Column(name = "is_approved")
    private boolean isApproved;

    /**
     * The join column accepts null, so an import can exist with no approving user, and approvedAt
     * holds the approval time in its own column.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "approved_by", nullable = true)
    private PlatformUser approvedBy;

    @Column(name = "status")
    private short status;

    @Column(name = "approved_at")
    @Temporal(TemporalType.TIMESTAMP)
    private Date approvedAt;

    @Column(name = "is_active")
    private boolean isActive;

}
