/*
 * Keeps tax classes in the database through TaxClassRepository, its only state. Create starts from
 * a new entity and update from the stored one; both copy the DTO fields with setTaxClass, save,
 * and turn the saved entity into a DTO with mapToDTO. Update, delete and get all go through
 * findTaxClass, so an unknown id ends in ResourceNotFoundException before anything is written.
 * getTaxClasses filters every row in memory and returns plain maps rather than DTOs.
 */
package com.dorvenex.api.service.impl;

import com.dorvenex.api.dto.TaxClassDTO;
import com.dorvenex.api.entity.TaxClass;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.repo.TaxClassRepository;
import com.dorvenex.api.service.TaxClassService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class TaxClassServiceImpl implements TaxClassService {

    private final TaxClassRepository taxClassRepository;

    @Override
    public TaxClassDTO createTaxClass(TaxClassDTO taxClassDTO) {
        TaxClass taxClass = new TaxClass();
        // The entity returned by save is the one mapped, so the id the database assigns reaches
        // the DTO.
        return mapToDTO(taxClassRepository.save(setTaxClass(taxClass, taxClassDTO)));
    }

    @Override
    public TaxClassDTO updateTaxClass(Integer id, TaxClassDTO taxClassDTO) {
        // Every field is overwritten from the DTO, so a field the caller leaves null becomes null
        // in the stored class.
        TaxClass taxClass = findTaxClass(id);
        return mapToDTO(taxClassRepository.save(setTaxClass(taxClass, taxClassDTO)));
    }

    @Override
    public void deleteTaxClass(Integer id) {
        taxClassRepository.delete(findTaxClass(id));
    }

    @Override
    public TaxClassDTO getTaxClassById(Integer id) {
        return mapToDTO(findTaxClass(id));
    }

    /**
     * The tax classes for the drop-down: those whose class name holds the product name and whose HSN code holds the
     * given code; a filter left out matches every class.
     */
    @Override
    public List<Map<String, Object>> getTaxClasses(String productName, String hsnCode) {
        // Loads all rows and filters in Java: the product name matches case-insensitively and the
        // HSN code case-sensitively, both as substrings. For example productName "MILK" keeps a
        // class named "Toned milk", and hsnCode "0401" keeps "04011000"; a class with a null name
        // or code drops out once that filter is given.
        return taxClassRepository.findAll().stream()
                .filter(f -> productName == null || productName.isEmpty()
                        || (f.getClassName() != null && f.getClassName().toLowerCase().contains(productName.toLowerCase())))
                .filter(f -> hsnCode == null || hsnCode.isEmpty() || (f.getHsnCode() != null && f.getHsnCode().contains(hsnCode)))
                .map(map -> {
                    Map<String, Object> objectMap = new LinkedHashMap<>();
                    objectMap.put("taxClassId", map.getTaxClassId());
                    objectMap.put("className", map.getClassName());
                    objectMap.put("classType", map.getClassType());
                    objectMap.put("hsnCode", map.getHsnCode());
                    objectMap.put("taxRate", map.getTaxRate());
                    return objectMap;
                }).toList();
    }

    private TaxClass findTaxClass(Integer id) {
        return taxClassRepository.findById(id).orElseThrow(() -> new ResourceNotFoundException("Tax class not found"));
    }

    private TaxClass setTaxClass(TaxClass taxClass, TaxClassDTO taxClassDTO) {
        taxClass.setClassName(taxClassDTO.getClassName());
        taxClass.setClassType(taxClassDTO.getClassType());
        taxClass.setHsnCode(taxClassDTO.getHsnCode());
        taxClass.setTaxRate(taxClassDTO.getTaxRate());
        return taxClass;
    }

    private TaxClassDTO mapToDTO(TaxClass taxClass) {
        TaxClassDTO taxClassDTO = new TaxClassDTO();
        taxClassDTO.setTaxClassId(taxClass.getTaxClassId().longValue());
        taxClassDTO.setClassName(taxClass.getClassName());
        taxClassDTO.setClassType(taxClass.getClassType());
        taxClassDTO.setHsnCode(taxClass.getHsnCode());
        // a class saved without a rate reads as 0.0
        taxClassDTO.setTaxRate(taxClass.getTaxRate() != null ? taxClass.getTaxRate() : 0.0);
        return taxClassDTO;
    }
}
