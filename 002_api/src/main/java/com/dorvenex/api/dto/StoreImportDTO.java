/*
 * Groups store import rows with store type rows; storeImports and imports share the StoreImport
 * element type.
 */
package com.dorvenex.api.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class StoreImportDTO {
    private List<StoreImport> storeImports;
    private List<StoreTypeTempDTO> storeTypeTempDTOS;
    private List<StoreImport> imports;
}
