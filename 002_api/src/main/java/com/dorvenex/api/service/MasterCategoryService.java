package com.dorvenex.api.service;

/**
 * Declares no methods, so it adds no operations to an implementing class.
 */
public interface MasterCategoryService {
}
