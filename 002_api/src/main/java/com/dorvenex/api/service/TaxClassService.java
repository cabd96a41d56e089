/*
 * Declares create, update, delete and lookup by Integer id for tax classes, plus a list filtered
 * by productName and hsnCode and returned as maps.
 */
package com.dorvenex.api.service;

import com.dorvenex.api.dto.TaxClassDTO;

import java.util.List;
import java.util.Map;

public interface TaxClassService {

    TaxClassDTO createTaxClass(TaxClassDTO taxClassDTO);

    TaxClassDTO updateTaxClass(Integer id, TaxClassDTO taxClassDTO);

    void deleteTaxClass(Integer id);

    TaxClassDTO getTaxClassById(Integer id);

    List<Map<String, Object>> getTaxClasses(String productName, String hsnCode);
}
