/*
 * Interface with no methods that extends no Spring Data repository type.
 */
package com.dorvenex.api.repo;

public interface ParameterLabelRepository {
}
