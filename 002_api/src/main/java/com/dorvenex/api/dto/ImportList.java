/*
 * Pairs an import id with its ImportListDTO rows; the int id defaults to 0.
 */
package com.dorvenex.api.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ImportList {
  private int importId;
  private List<ImportListDTO> importListDTO;
}
