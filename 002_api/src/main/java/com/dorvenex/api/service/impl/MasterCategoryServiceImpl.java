/*
 * Registers a service bean that receives the master category repository through its constructor
 * and holds it in a final field; it defines no operations of its own.
 */
package com.dorvenex.api.service.impl;

import com.dorvenex.api.repo.MasterCategoryRepository;
import com.dorvenex.api.service.MasterCategoryService;

import org.springframework.stereotype.Service;

@Service
public class MasterCategoryServiceImpl implements MasterCategoryService {

    private final MasterCategoryRepository masterCategoryRepository;

    public MasterCategoryServiceImpl(final MasterCategoryRepository masterCategoryRepository) {
        this.masterCategoryRepository = masterCategoryRepository;
    }

}
