/*
 * Maps import_types, a lookup of import kinds held as free text in importType with a
 * database-generated id.
 */
package com.dorvenex.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A kind of import, such as Store or Product.
 */
@Entity
@Table(name = "import_types")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ImportType {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "import_type_id")
    private Integer importTypeId;

    /**
     * No length or uniqueness is declared, so the mapping alone does not stop two rows with the
     * same text.
     */
    @Column(name = "import_type")
    private String importType;
}
