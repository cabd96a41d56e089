/*
 * Holds one store type row staged from an import, with a per-row comment and status and a lazy
 * link to its import record.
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
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A store type read from an import file, held until the import is confirmed.
 */
@Entity
@Table(name = "store_types_temp")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class StoreTypeTemp {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "type_id")
    private Integer typeId;

    @Column(name = "type")
    private String type;

    /**
     * Per-row note kept together with the staged value.
     */
    @Column(name = "comment")
    private String comment;

    @Column(name = "status")
    private Short status;

    /**
     * The Import row loads on first access, which must happen while the persistence context is
     * open or Hibernate throws LazyInitializationException.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "import_id")
    private Import anImport;
}
